/*
 * Drives CSoccer end to end from JUnit: a fresh applet and AppletHost are built before each test,
 * fed synthetic key and mouse events, and checked through the applet's own fields. Key and mouse
 * effects are asserted right after the call. Ball physics, scoring and timing are asserted only
 * after step(), which edits fields during the game thread's sleep and then waits for the next tick
 * to finish. Sound checks read the per-file play counts that the host keeps.
 */
import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Hosts the applet as javaws does, starts it with init() and start(), and acts through AWT events
 * that the applet turns into keyDown, mouseDown and mouseDrag. The game thread ticks every 40 ms;
 * step() sets a state between two ticks and lets exactly one tick run on it.
 */
public class CSoccerTest {

	/**
	 * Angle that one tick of mouse steering is expected to turn a piece by, in either direction.
	 */
	static final double TURN = 0.157079633;

	CSoccer game;
	AppletHost host;

	@Before
	public void startApplet() throws Exception {
		// The host is built before init(), so the stub is already set when init() runs; the sound
		// test expects init() to have loaded the three clips through it.
		game = new CSoccer();
		host = new AppletHost(game);
		game.init();
		game.start();
	}

	@After
	public void stopApplet() throws Exception {
		// The thread is read before stop() and joined for up to 2 s, so it has ended before the
		// frame is disposed and destroy() runs.
		Thread runner = game.runner;
		game.stop();
		if (runner != null)
			runner.join(2000);
		host.frame.dispose();
		game.destroy();
	}

	void press(int keyCode, char keyChar) {
		// Component.dispatchEvent handles the event on the calling thread, so its effect is
		// visible as soon as press() returns.
		game.dispatchEvent(new KeyEvent(game, KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, keyChar));
	}

	void press(int keyCode) {
		press(keyCode, CHAR_UNDEFINED);
	}

	void type(String text) {
		// Each character is sent with the key code for that character together with the character
		// itself.
		for (char c : text.toCharArray())
			press(getExtendedKeyCodeForChar(c), c);
	}

	void mouse(int id, int x, int y) {
		// Always a button-1 event with one click, so a press and a drag are told apart only by the
		// event id.
		game.dispatchEvent(new MouseEvent(game, id, System.currentTimeMillis(), BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	static void await(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before the clock, so a condition that already holds returns at
		// once; otherwise it polls every millisecond and fails with "timed out" once the limit has
		// passed.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(1);
		}
	}

	/** Waits until the game thread has just ended a tick: it then sleeps for about 40 ms. */
	void awaitTick() throws InterruptedException {
		Thread runner = game.runner;
		double time = game.gameTime;
		// Both parts are needed: a changed gameTime alone could be caught mid-tick, and
		// TIMED_WAITING alone could be the same sleep that was running before the call.
		await(() -> game.gameTime != time && runner.getState() == Thread.State.TIMED_WAITING, 2000);
	}

	void step(Runnable setup) throws InterruptedException {
		// The first wait puts setup inside a sleep gap, so no tick sees half of it. The second
		// wait lets exactly one tick run on it.
		awaitTick();
		setup.run();
		awaitTick();
	}

	void play() {
		press(VK_SPACE, ' ');
		// Space on the start page starts a match, which is gameState 1.
		assertEquals(1, game.gameState);
	}

	/** Ball in play as given, past the opening pause, every piece at home and no sound lately. */
	void placeBall(double x, double y, double velX, double velY) {
		game.ballState = 1;
		game.goalPauseTimer = 10;
		// A whistle timer this large keeps the whistle silent during the step.
		game.whistleTimer = 1e9;
		game.lastSoundTime = -1;
		for (int i = 0; i < game.playerCount; i++) {
			game.playerX[i] = game.homeX[i];
			game.playerY[i] = game.homeY[i];
			game.opponentX[i] = game.opponentHomeX[i];
			game.opponentY[i] = game.opponentHomeY[i];
		}
		game.ballX = x;
		game.ballY = y;
		game.ballVelX = velX;
		game.ballVelY = velY;
	}

	/** Piece 4 stands at (500, 250) heading +x, nearest to a ball up and to the left. */
	void pieceFourApart() {
		// The ball is moving away from the piece, so no kick interferes with the steering check.
		placeBall(300, 100, -1, 0.5);
		game.playerX[4] = 500;
		game.playerY[4] = 250;
		game.playerAngle[4] = Math.PI/2;
	}

	/** Piece 4 at (500, 250) runs at the mouse onto a ball at x just left of it moving at velX. */
	void kick(double x, double velX) throws InterruptedException {
		// The mouse is held 20 px to the left of the piece, so it runs toward the ball, which lies
		// on the same row.
		mouse(MouseEvent.MOUSE_PRESSED, 480, 250);
		step(() -> {
			placeBall(x, 250, velX, 1);
			game.playerX[4] = 500;
			game.playerY[4] = 250;
			// With angle π/2 taken as +x, 1.5π points the piece toward -x, at the mouse and the
			// ball.
			game.playerAngle[4] = 1.5*Math.PI;
		});
	}

	@Test
	public void startShowsTheStartPageAndTicksUntilStopped() throws Exception {
		assertEquals(0, game.gameState);
		assertEquals(0, game.screenState);
		assertEquals(3, game.opponentChoice);
		assertEquals("New Comer", game.playerName);
		double time = game.gameTime;
		await(() -> game.gameTime > time + 0.2, 2000);
		Thread runner = game.runner;
		game.stop();
		runner.join(2000);
		assertFalse(runner.isAlive());
	}

	@Test
	public void f1OpensTheHelpPageAndF2GoesBack() {
		press(VK_F1);
		assertEquals(1, game.screenState);
		press(VK_F2);
		assertEquals(0, game.screenState);
		assertEquals(0, game.gameState);
	}

	@Test
	public void digitsOnTheHelpPageChooseTheOpponentAndItsSpeed() {
		// Per-piece factors. For example, choice 3 gives piece 0 a top speed of (0.4 + 0.6) ×
		// baseSpeed × 1.2.
		double[] speeds = {1.2, 1, 1.1, 1.1, 1.2};
		press(VK_F1);
		for (int choice = 1; choice <= 5; choice++) {
			press(VK_0 + choice, (char)('0' + choice));
			assertEquals(choice, game.opponentChoice);
			for (int i = 0; i < game.playerCount; i++)
				assertEquals((0.4 + 0.2*choice)*game.baseSpeed*speeds[i], game.opponentMaxSpeed[i], 1e-9);
		}
		// Once back on the start page, a digit or a letter must change neither the choice nor the
		// speeds.
		double[] before = game.opponentMaxSpeed.clone();
		type("x");
		press(VK_F2);
		type("2");
		assertEquals(5, game.opponentChoice);
		assertArrayEquals(before, game.opponentMaxSpeed, 0);
	}

	@Test
	public void f3TypesTheTeamName() {
		press(VK_F1);
		press(VK_F3);
		assertEquals("", game.playerName);
		type("a b");
		assertEquals("a b", game.playerName);
		assertEquals(0, game.gameState);
		type("cdefghijkl");
		// "a b" plus "cdefghij" makes 11 characters and "k" makes the 12th. The name holds no
		// more, so "l" replaces the last character rather than being appended.
		assertEquals("a bcdefghijl", game.playerName);
		for (int i = 0; i < 13; i++)
			press(VK_LEFT);
		assertEquals("", game.playerName);
		type("Z");
		press(VK_F1);
		assertEquals(0, game.nameState);
		assertEquals("Z", game.playerName);
	}

	@Test
	public void spaceStartsPlayAndTheMouseSteersThePieceNearestTheBall() throws Exception {
		play();
		await(() -> game.ballState == 1, 30000);
		// The throw-in is expected at mid-field, within 60 of a side line.
		assertEquals(game.wTx + game.hW, game.ballX, 20);
		assertTrue(game.ballY < game.wTy + 60 || game.ballY > game.wTy + 2*game.hH - 60);
		double home = 3*game.ballRadius + game.playerRadius + 10;
		for (int i = 0; i < game.playerCount; i++) {
			assertTrue(Math.hypot(game.playerX[i] - game.homeX[i], game.playerY[i] - game.homeY[i]) < home);
			assertTrue(Math.hypot(game.opponentX[i] - game.opponentHomeX[i], game.opponentY[i] - game.opponentHomeY[i]) < home);
		}
		// Y grows downward, so (500, 450) is below piece 4 and should turn it clockwise by TURN.
		// The drag to (500, 50) should turn it the other way.
		mouse(MouseEvent.MOUSE_PRESSED, 500, 450);
		step(this::pieceFourApart);
		assertEquals(4, game.nearestPlayerA);
		assertEquals(Math.PI/2 - TURN, game.playerAngle[4], 1e-9);
		mouse(MouseEvent.MOUSE_DRAGGED, 500, 50);
		step(this::pieceFourApart);
		assertEquals(Math.PI/2 + TURN, game.playerAngle[4], 1e-9);
	}

	@Test
	public void aBallOverAGoalLineScoresAndOneOverAnEndLineBounces() throws Exception {
		play();
		// From x = 45 and moving -300, the ball crosses the left goal line within one tick, so the
		// away side scores and play pauses.
		step(() -> placeBall(45, 250, -300, 1));
		assertEquals(1, game.awayScore);
		assertEquals(0, game.homeScore);
		assertEquals(-1, game.ballState);
		await(() -> game.ballState == 1, 20000);
		step(() -> placeBall(755, 250, 300, 1));
		assertEquals(1, game.homeScore);
		assertEquals(-1, game.ballState);
		// At y = 100 the ball misses the goal mouth, so it should be put back one unit inside the
		// end line with velX reversed.
		step(() -> placeBall(65, 100, -400, 1));
		assertEquals(1, game.ballState);
		assertEquals(game.wTx + game.ballRadius + 1, game.ballX, 1e-9);
		assertTrue(game.ballVelX > 0);
		assertEquals(1, game.awayScore);
		assertEquals(1, game.homeScore);
	}

	@Test
	public void breaksEndsAndTheFinalSet() throws Exception {
		play();
		step(() -> {
			placeBall(400, 250, 1, 1);
			// Only 0.02 of match time is left, so this single tick crosses the half-time mark.
			game.matchTime = game.firstHalfEnd - 0.02;
		});
		assertEquals(-1, game.ballState);
		assertTrue(game.goalPauseTimer < game.goalPauseLimit);
		step(() -> {
			// A tie when the second half ends keeps the game running into the final set. A tie
			// again at the end of the final set puts matchTime back to finalSetStart.
			game.matchTime = game.secondHalfEnd - 0.02;
			game.homeScore = 1;
			game.awayScore = 1;
		});
		assertEquals(1, game.gameState);
		step(() -> game.matchTime = game.finalSetEnd - 0.02);
		assertEquals(1, game.gameState);
		assertEquals(game.finalSetStart, game.matchTime, 0);
		step(() -> {
			game.matchTime = game.secondHalfEnd - 0.02;
			game.homeScore = 2;
		});
		assertEquals(-1, game.gameState);
		// Space is ignored after the final whistle until the goal pause runs past its limit.
		press(VK_SPACE, ' ');
		assertEquals(-1, game.gameState);
		await(() -> game.goalPauseTimer > game.goalPauseLimit, 6000);
		press(VK_SPACE, ' ');
		assertEquals(0, game.gameState);
		assertEquals(0, game.screenState);
		assertEquals(0, game.homeScore);
		assertEquals(0, game.awayScore);
	}

	@Test
	public void f9PlaysADemoThatIgnoresTheMouse() throws Exception {
		press(VK_F1);
		press(VK_F9);
		assertEquals(1, game.gameState);
		// In the demo, selectedPlayer equals playerCount, one past the last piece index.
		assertEquals(game.playerCount, game.selectedPlayer);
		mouse(MouseEvent.MOUSE_PRESSED, 500, 450);
		step(this::pieceFourApart);
		assertEquals(4, game.nearestPlayerA);
		// The piece turns by +TURN although the mouse is below it, so the mouse is not steering.
		assertEquals(Math.PI/2 + TURN, game.playerAngle[4], 1e-9);
		press(VK_F9);
		assertEquals(0, game.gameState);
		assertEquals(1, game.screenState);
		assertEquals(0, game.selectedPlayer);
		press(VK_F9);
		step(() -> {
			game.matchTime = game.secondHalfEnd - 0.02;
			game.homeScore = 1;
		});
		assertEquals(-1, game.gameState);
		await(() -> game.goalPauseTimer > game.goalPauseLimit, 6000);
		// The first space returns to the start page; play() then starts a normal match with piece
		// 0 selected again.
		press(VK_SPACE, ' ');
		play();
		assertEquals(0, game.selectedPlayer);
	}

	@Test
	public void theWhistleRepeatsAndKicksAndGoalsPlayTheirClips() throws Exception {
		assertNotNull(game.whistleSound);
		assertNotNull(game.hitSound);
		assertNotNull(game.goalSound);
		// With 0.1 left, one further full tick passes silently and the next one whistles once and
		// resets the timer to whistleInterval.
		step(() -> game.whistleTimer = 0.1);
		int whistles = host.plays("sl.au");
		awaitTick();
		assertEquals(whistles, host.plays("sl.au"));
		awaitTick();
		assertEquals(whistles + 1, host.plays("sl.au"));
		assertEquals(game.whistleInterval, game.whistleTimer, 1e-9);
		play();
		kick(480, 100);
		assertEquals(1, host.plays("bat.au"));
		step(() -> placeBall(45, 250, -300, 1));
		assertEquals(1, host.plays("base.au"));
	}

	@Test
	public void arrowKeysSteerTheSelectedPieceOnlyInPlay() throws Exception {
		double speed = game.playerSpeed[0];
		double angle = game.playerAngle[0];
		press(VK_UP);
		press(VK_RIGHT);
		press(VK_F1);
		press(VK_DOWN);
		press(VK_LEFT);
		assertEquals(speed, game.playerSpeed[0], 0);
		assertEquals(angle, game.playerAngle[0], 0);
		play();
		awaitTick();
		press(VK_UP);
		assertEquals(game.playerMaxSpeed[0], game.playerSpeed[0], 0);
		press(VK_DOWN);
		assertEquals(game.playerMaxSpeed[0]/20, game.playerSpeed[0], 0);
		angle = game.playerAngle[0];
		press(VK_LEFT);
		// Each left or right press turns the selected piece by 0.174532925 in one direction or the
		// other.
		assertEquals(angle + 0.174532925, game.playerAngle[0], 1e-9);
		press(VK_RIGHT);
		assertEquals(angle, game.playerAngle[0], 1e-9);
	}

	@Test
	public void theBallBouncesOffASideLineAndAPost() throws Exception {
		play();
		step(() -> placeBall(400, 45, 1, -400));
		assertEquals(game.wTy + game.ballRadius, game.ballY, 1e-9);
		// The ball is clamped to the side line and its velocity reflected, then damped twice by
		// friction: 400 × friction².
		assertEquals(400*game.friction*game.friction, game.ballVelY, 1e-9);
		step(() -> placeBall(65, 146, -200, -50));
		// The vector from the post at (wTx, wTy + 0.5·hH) to the ball must have a positive dot
		// product with the new velocity, so the ball leaves the post.
		double awayX = game.ballX - game.wTx, awayY = game.ballY - (game.wTy + 0.5*game.hH);
		assertTrue(game.ballVelX*awayX + game.ballVelY*awayY > 0);
		assertEquals(Math.hypot(200, 50)*game.friction*game.friction, Math.hypot(game.ballVelX, game.ballVelY), 0.5);
		assertEquals(1, game.ballState);
		assertEquals(0, game.awayScore);
	}

	@Test
	public void onlyABallClosingInIsKickedAndItsSpeedIsCapped() throws Exception {
		play();
		// At x = 490 and moving -300, the ball is moving away from the piece at 500, so it keeps
		// its velocity apart from friction and no clip plays.
		kick(490, -300);
		assertEquals(-300*game.friction*game.friction, game.ballVelX, 1e-9);
		assertEquals(0, host.plays("bat.au"));
		kick(480, 100);
		assertTrue(game.ballVelX < -200 && game.ballX < 490);
		// The ball at 470 moving +450 is closing fast; the kick's result must be capped at
		// maxBallSpeed and come within 1 % of it.
		kick(470, 450);
		double speed = Math.hypot(game.ballVelX, game.ballVelY);
		assertTrue(speed <= game.maxBallSpeed && speed > 0.99*game.maxBallSpeed);
	}

	@Test
	public void piecesThatMeetExchangeTheirVelocityAlongTheLineBetweenThem() throws Exception {
		play();
		step(() -> {
			placeBall(400, 250, 1, 1);
			// ballState -1 stops the ball from being kicked while the two pieces meet.
			game.ballState = -1;
			game.playerX[1] = 650;
			game.playerY[1] = 150;
			game.playerAngle[1] = 1.5*Math.PI;
			// The pieces stand 30 apart head-on. After one tick, their headings should be swapped,
			// the player should carry the opponent's speed, and the two should be pushed apart to
			// exactly two radii.
			game.opponentX[1] = 620;
			game.opponentY[1] = 150;
			game.opponentAngle[1] = Math.PI/2;
		});
		assertEquals(Math.PI/2, game.playerAngle[1], 0.3);
		assertEquals(1.5*Math.PI, game.opponentAngle[1], 0.3);
		assertEquals(game.opponentMaxSpeed[1], game.playerSpeed[1], 1);
		assertEquals(2*game.playerRadius, Math.hypot(game.playerX[1] - game.opponentX[1], game.playerY[1] - game.opponentY[1]), 0.1);
	}

	@Test
	public void theTwoPiecesOfEachTeamNearestTheBallAreFound() throws Exception {
		play();
		// Distances to the ball at (400, 250): opponents 300, 100, 50, 200 and 80, so pieces 2 and
		// 4 are nearest. Players 90, 300, 60, 120 and about 70.0, so 2 comes first and 4 second.
		double[][] opponents = {{100, 250}, {400, 150}, {350, 250}, {400, 450}, {400, 330}};
		double[][] players = {{490, 250}, {700, 250}, {400, 190}, {280, 250}, {449.5, 299.5}};
		step(() -> {
			placeBall(400, 250, 1, 1);
			game.ballState = -1;
			for (int i = 0; i < game.playerCount; i++) {
				game.opponentX[i] = opponents[i][0];
				game.opponentY[i] = opponents[i][1];
				game.playerX[i] = players[i][0];
				game.playerY[i] = players[i][1];
			}
		});
		assertEquals(new HashSet<>(Arrays.asList(2, 4)), new HashSet<>(Arrays.asList(game.nearestOpponentA, game.nearestOpponentB)));
		assertEquals(2, game.nearestPlayerA);
		assertEquals(4, game.nearestPlayerB);
	}

	@Test
	public void theThrowInWaitsUntilEveryPieceIsHome() throws Exception {
		play();
		step(() -> {
			placeBall(400, 250, 1, 1);
			game.ballState = -1;
			// Piece 3 is put far from home on the ball, so the throw-in has to wait for it.
			game.playerX[3] = 400;
			game.playerY[3] = 250;
		});
		for (int i = 0; i < 10; i++)
			awaitTick();
		assertEquals(-1, game.ballState);
		await(() -> game.ballState >= 0, 20000);
		double home = 3*game.ballRadius + game.playerRadius + 5;
		assertTrue(Math.hypot(game.playerX[3] - game.homeX[3], game.playerY[3] - game.homeY[3]) < home);
	}

	@Test
	public void theMatchResetsWhileTheCreditTextIsAltered() throws Exception {
		// The test expects run() to set scrollText equal to creditText as the thread starts.
		awaitTick(); // run() completes scrollText as the thread starts
		assertTrue(game.scrollText.equals(game.creditText));
		play();
		step(() -> {
			placeBall(400, 250, 1, 1);
			game.awayScore = 2;
		});
		assertEquals(1, game.gameState);
		assertEquals(2, game.awayScore);
		// Changing creditText resets the match to the start page with zero score and time. It does
		// so again one tick after the next play(), because the two texts still differ.
		step(() -> game.creditText += "!");
		assertEquals(0, game.gameState);
		assertEquals(0, game.awayScore);
		assertEquals(0, game.matchTime, 0);
		play();
		awaitTick();
		assertEquals(0, game.gameState);
	}
}
