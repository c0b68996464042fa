/*
 * Runs a five-a-side soccer match as an AWT applet, with the user's arrow pieces on the right and
 * computer pieces on the left. init() builds the offscreen buffer and the start state. start()
 * then launches a thread whose run() loop advances fixed 0.04 steps: period clock, ball throw-in
 * or motion, the two pieces per team nearest the ball, then moveOpponent() and movePlayer() for
 * every index, then repaint(). paint() draws everything offscreen and copies it to the screen in
 * one call. Mouse handlers set the point the user's nearest piece chases, and keyDown() drives
 * menus, name entry, opponent strength and the demo, all through public fields shared by the loop
 * and event threads.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.util.Date;
import java.util.Random;

/**
 * Implements Runnable so the applet object itself is the body of the animation thread created in
 * start().
 */
public class CSoccer extends Applet implements Runnable {

	/**
	 * Six bold Courier fonts from 14 to 80 points, each with its metrics; f2 is used for the clock
	 * and scores, f3 for most texts, f5 for the game-over banner and f6 for the title.
	 */
	public Font				f1						= new Font("Courier", Font.BOLD, 14);
	public FontMetrics		fm1						= getFontMetrics(f1);
	public Font				f2						= new Font("Courier", Font.BOLD, 18);
	public FontMetrics		fm2						= getFontMetrics(f2);
	public Font				f3						= new Font("Courier", Font.BOLD, 20);
	public FontMetrics		fm3						= getFontMetrics(f3);
	public Font				f4						= new Font("Courier", Font.BOLD, 25);
	public FontMetrics		fm4						= getFontMetrics(f4);
	public Font				f5						= new Font("Courier", Font.BOLD, 35);
	public FontMetrics		fm5						= getFontMetrics(f5);
	public Font				f6						= new Font("Courier", Font.BOLD | Font.ITALIC, 80);
	public FontMetrics		fm6						= getFontMetrics(f6);
	/**
	 * backgroundColor fills the applet through clearScreen() each frame, bandColor shades the end
	 * and centre bands, and pieceColor with haloColor fill each piece's disc and its two-pixel
	 * rim.
	 */
	public Color			backgroundColor			= new Color(150, 255, 150);
	public Color			darkGreen				= new Color(0, 150, 0);
	public Color			bandColor				= new Color(100, 225, 100);
	public Color			pieceColor				= new Color(255, 181, 123);
	public Color			haloColor				= new Color(255, 206, 156);
	public Color			promptColor				= new Color(200, 150, 123);
	public Image			currentImage;
	/**
	 * Frames are composed in offscreenImg through offscreen and copied whole by paint(); both are
	 * created by init() at the applet's size, so init() has to run before any paint() or run()
	 * step.
	 */
	public Image			offscreenImg;
	public Graphics			offscreen;
	/**
	 * Clips loaded in init(); playSound() tests each for null before playing it.
	 */
	public AudioClip		hitSound;
	public AudioClip		goalSound;
	public AudioClip		whistleSound;
	/**
	 * Last sampled free heap in bytes; playSound() plays nothing while this is 10000 or below.
	 */
	public long				freeMemory;
	/**
	 * soundType picks the clip playSound() plays: 0 the whistle, 2 the hit, 3 the goal, and any
	 * other value plays nothing. currentSecond and startSecond are wall-clock second-of-minute
	 * readings that run() compares to notice each passing minute.
	 */
	public int				soundType,
							currentSecond,
							startSecond;
	/**
	 * timeSinceSound starts at 100 so the first sound is not held back. whistleInterval is in
	 * seconds.
	 */
	public double			lastSoundTime,
							timeSinceSound			= 100,
							elapsedSeconds,
							whistleInterval			= 0.8,
							whistleTimer;
	/**
	 * The animation thread; run() keeps looping only while this field still refers to the thread
	 * running it, so stop() ends the loop by clearing it.
	 */
	public Thread			runner;
	/**
	 * Used only for the throw-in side and velocities in run().
	 */
	public Random			random					= new Random();

	/**
	 * mX and mY hold the last mouse press or drag point, which the user's piece nearest the ball
	 * steers towards during play.
	 */
	public int				preferredWidth			= 500,
							preferredHeight			= 800,
							mX, mY;
	/**
	 * timeStep is the game-time increment of each loop pass and, times 1000, its sleep in
	 * milliseconds. gameTime grows on every pass; goalPauseTimer grows with it but is zeroed on
	 * every step of a break, and motion and banner checks compare it with goalPauseLimit, 100
	 * steps or 4.0.
	 */
	public double			timeStep				= 0.04,
							gameTime,
							goalPauseTimer,
							goalPauseLimit			= 100*timeStep;
	/**
	 * gameState is 0 on the title and help pages, 1 while a match or demo plays and -1 once it is
	 * over. opponentChoice 1 to 5 picks the opponent's name, colour and speed. screenState 0 shows
	 * the title page and 1 the help page; nameState 1 means the team name is being typed,
	 * nameCursor being the slot of its last character, -1 when empty.
	 */
	public int				gameState,
							opponentChoice			= 3,
							nameLength				= 12,
							nameCursor,
							screenState,
							nameState;
	/**
	 * nameChars holds the typed team name one character per slot; init() also uses it as scratch
	 * space while assembling scrollText, creditText and adText.
	 */
	public String			nameChars[]				= new String[nameLength],
							playerName				= "New Comer",
							scrollText				= "",
							creditText				= "",
							adText					= "";
	/**
	 * Advances by timeStep only while gameState is positive and is compared with the period limits
	 * below.
	 */
	public double			matchTime;
	/**
	 * Period lengths in units of matchTime.
	 */
	public int				halfLength				= 600,
							breakLength				= 10,
							finalSetLength			= 120;
	/**
	 * Cumulative period limits: with the defaults the first half ends at 600, its break at 610,
	 * the second half at 1210, the next break at 1220, the final set at 1340 and its break at
	 * 1350. homeScore counts goals into the right goal, scored by the left-hand computer team;
	 * awayScore counts goals into the left goal, scored by the user.
	 */
	public int				firstHalfEnd			= halfLength,
							halftimeEnd				= firstHalfEnd + breakLength,
							secondHalfEnd			= halftimeEnd + halfLength,
							finalSetStart			= secondHalfEnd + breakLength,
							finalSetEnd				= finalSetStart + finalSetLength,
							matchEnd				= finalSetEnd + breakLength,
							homeScore,
							awayScore;
	/**
	 * Field geometry in pixels: the field starts at (wTx, wTy) and spans 2*hW by 2*hH, so x 50 to
	 * 750 and y 30 to 470, and each goal mouth runs from wTy+0.5*hH to wTy+1.5*hH, 140 to 360.
	 * goalDepth is the width of the shaded end bands; centerRadius is set in init() and
	 * resetMatch().
	 */
	public int				hW						= 350,
							hH						= 220,
							wTx						= 50,
							wTy						= 30,
							goalDepth				= 30,
							centerRadius;
	/**
	 * moveBall() multiplies the ball's velocity by this twice per step, so the ball keeps 0.9604
	 * of its speed each step and about 36% after 25 steps.
	 */
	public double			friction				= 0.98;
	/**
	 * ballState is -1 while the ball is dead and the pieces head home, 0 while a throw-in travels
	 * in from a side line, and 1 once it is inside and moveBall() runs.
	 */
	public int				ballState,
							ballRadius				= 10,
							spareInt;
	/**
	 * Ball position in pixels and velocity in pixels per unit of gameTime. kickSpeed scales
	 * throw-in velocities; maxBallSpeed caps the speed after each kick and also sets the speed
	 * thresholds in the restart wait in run().
	 */
	public double			ballX,
							ballY,
							ballVelX,
							ballVelY,
							kickSpeed				= 300,
							maxBallSpeed			= 500;
	/**
	 * Pieces per team; the arrays below are indexed 0 to playerCount-1, index 0 plays in goal, and
	 * the value playerCount itself stands for no piece.
	 */
	public int				playerCount				= 5;
	/**
	 * State of the left-hand computer team. Angles are radians with velocity (speed*sin a,
	 * speed*cos a), so 0 points down the screen, pi/2 right, pi up and 3pi/2 left.
	 */
	public double[]			opponentX				= new double[playerCount],
							opponentY				= new double[playerCount],
							opponentHomeX			= new double[playerCount],
							opponentHomeY			= new double[playerCount],
							opponentSpeed			= new double[playerCount],
							opponentMaxSpeed		= new double[playerCount],
							opponentAngle			= new double[playerCount];
	/**
	 * The two opponents nearest the ball, recomputed each playing step in no set order; these two
	 * chase the ball while the others hold positions.
	 */
	public double			nearestOpponentDistA,
							nearestOpponentDistB;
	public int				nearestOpponentA,
							nearestOpponentB;
	/**
	 * The same layout for the user's team on the right; homeX and homeY are its home positions.
	 */
	public double[]			playerX					= new double[playerCount],
							playerY					= new double[playerCount],
							homeX					= new double[playerCount],
							homeY					= new double[playerCount],
							playerSpeed				= new double[playerCount],
							playerMaxSpeed			= new double[playerCount],
							playerAngle				= new double[playerCount];
	/**
	 * nearestPlayerA is the user's piece nearest the ball, the one steered by the mouse, and
	 * nearestPlayerB the second nearest; both chase the ball.
	 */
	public double			nearestPlayerDistA,
							nearestPlayerDistB;
	/**
	 * selectedPlayer is the piece the arrow keys adjust and equals playerCount during the demo,
	 * when no piece follows the mouse. currentPlayer and drawIndex carry the piece index into the
	 * move and draw methods, which take no parameters.
	 */
	public int				nearestPlayerA,
							nearestPlayerB,
							selectedPlayer,
							playerRadius			= 16,
							currentPlayer,
							drawIndex;
	/**
	 * Reference speed for both teams; every maximum speed is a multiple of it.
	 */
	public double			baseSpeed				= 100;

/**
 * Releases the offscreen graphics context created in init().
 */
public void destroy() {

	offscreen.dispose();
}

/**
 * Composes one frame in draw order: field, then for each index the opponent and then the user's
 * piece, so later pieces overlap earlier ones, then the ball, goal mouths, clock, scores and page
 * texts. Nothing reaches the screen until the final drawImage.
 */
public final void paint(Graphics g) {

	// run() sets a gray background when it starts, so restoring the field colour here keeps
	// clearScreen() filling with green.
	setBackground(backgroundColor);
	clearScreen(g);
	drawField();
	for (int i = 0; i < playerCount; i++) {
		drawIndex = i;
		drawOpponent();
		drawPlayer();
		// The red dot at the mouse point is drawn once, on the pass of the user's nearest piece,
		// and not at all while nearestPlayerA is playerCount.
		if (drawIndex == nearestPlayerA) {
			offscreen.setColor(Color.red);
			offscreen.fillOval(mX-2, mY-2, 4, 4);
		}
	}
	// The ball shows only once ballState is positive, so a throw-in stays hidden until it is
	// inside the field.
	if (ballState > 0)
		drawBall();
	offscreen.setColor(Color.green);
	// Green strips just outside both field ends mark the goal mouths, hH tall from y 140 to 360;
	// the red lines are the goal lines the ball must cross.
	offscreen.fillRect(wTx-2*ballRadius, wTy+(int)(0.5*hH), 2*ballRadius, hH);
	offscreen.fillRect(wTx+2*hW, wTy+(int)(0.5*hH), 2*ballRadius, hH);
	offscreen.setColor(Color.red);
	offscreen.drawLine(wTx-1, wTy+(int)(0.5*hH), wTx-1, wTy+(int)(1.5*hH));
	offscreen.drawLine(wTx+2*hW, wTy+(int)(0.5*hH), wTx+2*hW, wTy+(int)(1.5*hH));
	offscreen.setFont(f2); // show game state
	offscreen.setColor(Color.yellow);
	String m = "";
	int displaySeconds, displayMinutes;

	// Shows the time within the current period and freezes at the period's full length during each
	// break. For matchTime 725.6 the second-half branch gives 115 seconds, shown as 1:55; seconds
	// are not zero-padded, so 65 seconds shows as 1:5.
	if (matchTime <= firstHalfEnd) {
		displaySeconds = (int)matchTime % 60;
		displayMinutes = (int)matchTime / 60;
		m = "First Half: " + displayMinutes + ":" + displaySeconds;
	}
	else if ((matchTime > firstHalfEnd) & (matchTime <= halftimeEnd)) {
		// During the half-time break the clock stays at the full half, shown as 10:0 with the
		// defaults.
		displaySeconds = firstHalfEnd % 60;
		displayMinutes = firstHalfEnd / 60;
		m = "First Half: " + displayMinutes + ":" + displaySeconds;
	}
	else if ((matchTime > halftimeEnd) & (matchTime <= secondHalfEnd)) {
		displaySeconds = (int)(matchTime-halftimeEnd) % 60;
		displayMinutes = (int)(matchTime-halftimeEnd) / 60;
		m = "Second Half: " + displayMinutes + ":" + displaySeconds;
	}
	else if ((matchTime > secondHalfEnd) & (matchTime <= finalSetStart)) {
		displaySeconds = (secondHalfEnd-halftimeEnd) % 60;
		displayMinutes = (secondHalfEnd-halftimeEnd) / 60;
		m = "Second Half: " + displayMinutes + ":" + displaySeconds;
	}
	else if ((matchTime > finalSetStart) & (matchTime <= finalSetEnd)) {
		displaySeconds = (int)(matchTime-finalSetStart) % 60;
		displayMinutes = (int)(matchTime-finalSetStart) / 60;
		m = "Final Set: " + displayMinutes + ":" + displaySeconds;
	}
	else if ((matchTime > finalSetEnd) & (matchTime <= matchEnd)) {
		displaySeconds = (finalSetEnd - finalSetStart) % 60;
		displayMinutes = (finalSetEnd - finalSetStart) / 60;
		m = "Final Set: " + displayMinutes + ":" + displaySeconds;
	}
	offscreen.drawString(m, 320, 20);
	m = "Score ";
	offscreen.drawString(m, 5, 20);
	m = "Score ";
	offscreen.drawString(m, 740, 20);
	// homeScore, the computer team's, is drawn on the left above its own side and awayScore, the
	// user's, on the right.
	m = " " + homeScore;
	offscreen.drawString(m, 10, 40);
	m = " " + awayScore;
	offscreen.drawString(m, 755, 40);
	offscreen.setFont(f3);

	offscreen.setColor(Color.orange);

	m = "Teams: ";
	offscreen.drawString(m, 10, 490);
	// The opponent's name comes first and the user's team name second, matching their sides of the
	// field.
	switch (opponentChoice) {
		case 1: m = "   Wolf      :    " + playerName;
		break;
		case 2: m = "White Bird   :    " + playerName;
		break;
		case 3: m = "   Bull      :    " + playerName;
		break;
		case 4: m = "  Bullet     :    " + playerName;
		break;
		case 5: m = "Black Eagle  :    " + playerName;
		break;
		default: m = "  error ";
	}
	offscreen.setColor(Color.orange);
	offscreen.drawString(m, 240, 490);
	// selectedPlayer equals playerCount only while the demo runs.
	if (selectedPlayer == playerCount) {
		m = "'F9' to stop demo";
		offscreen.setColor(Color.yellow);
		offscreen.drawString(m, 590, 490);
	}
	// While goalPauseTimer is below the limit, which happens only during and just after a break,
	// the period name and score are shown mid-field. The colour flips every 10 steps: gameTime 0.5
	// gives (int)(0.5/10/0.04) = 1, which is odd, so the text is magenta.
	if (goalPauseTimer < goalPauseLimit & gameState != 0) { // period banner and score during a pause
		offscreen.setColor(Color.red);
		if ((int)(gameTime/10/timeStep)%2 == 0)
			offscreen.setColor(Color.red);
		else
			offscreen.setColor(Color.magenta);
		if (matchTime <= halftimeEnd)
			m = "First Half";
		else
			if (matchTime > halftimeEnd & matchTime <= finalSetStart)
				m = "Second Half";
			else
				if (matchTime > finalSetStart & matchTime <= matchEnd)
					m = "Final Set";
		offscreen.drawString(m, wTx+hW-60, 200);
		m = String.valueOf(homeScore);
		offscreen.drawString(m, wTx+hW-140, 300);
		m = ":";
		offscreen.drawString(m, wTx+hW-7, 300);
		m = String.valueOf(awayScore);
		offscreen.drawString(m, wTx+hW+120, 300);
	}
	if (gameState == 0) { // first page
		if (screenState == 0) {
			// Colours cycle by step count: the title words change every 20 steps through four
			// colours, the second word one colour ahead of the first, and the two smaller lines
			// change every 15 steps.
			int cnt = (int)(gameTime/timeStep);
			offscreen.setFont(f6);
			switch ((cnt/20) % 4) {
				case 0: offscreen.setColor(Color.red);
				break;
				case 1:	offscreen.setColor(Color.orange);
				break;
				case 2:	offscreen.setColor(Color.magenta);
				break;
				case 3:	offscreen.setColor(Color.yellow);
			}
			offscreen.drawString("Collision", 25, 160);
			switch ((cnt/20 + 1) % 4) {
				case 0: offscreen.setColor(Color.red);
				break;
				case 1: offscreen.setColor(Color.orange);
				break;
				case 2:	offscreen.setColor(Color.magenta);
				break;
				case 3:	offscreen.setColor(Color.yellow);
			}
			offscreen.drawString("Soccer", wTx+hW+80, 160);
			offscreen.setFont(f4);
			switch ((cnt/15) % 5) {
				case 0: offscreen.setColor(Color.red);
				break;
				case 1:	offscreen.setColor(Color.yellow);
				break;
				case 2:	offscreen.setColor(Color.magenta);
				break;
				case 3:	offscreen.setColor(Color.blue);
				break;
				case 4:	offscreen.setColor(Color.orange);
			}
			offscreen.drawString("designed by http://www.gamemaker.example/", 50, 300);
			offscreen.setFont(f3);
			switch ((cnt/15+2) % 6) {
				case 0: offscreen.setColor(Color.red);
				break;
				case 1:	offscreen.setColor(Color.yellow);
				break;
				case 2:	offscreen.setColor(Color.magenta);
				break;
				case 3:	offscreen.setColor(Color.blue);
				break;
				case 4:	offscreen.setColor(Color.orange);
				break;
				case 5:	offscreen.setColor(Color.green);
			}
			offscreen.drawString("A free game developer and free classifieds service supplier.", 45, 360);
			offscreen.setFont(f3);
			offscreen.setColor(promptColor);
			m = "Press 'space bar' to play the game or 'F1' for help.";
			offscreen.drawString(m, 90, 430);
		}
		else if (screenState == 1) { // help page
			drawHelp();
		}
	}
	else if (gameState < 0 & goalPauseTimer > goalPauseLimit) {
		// Reached once gameState is -1 and the pause has run out. No break zeroes the timer after
		// that, so this text replaces the banner about 100 steps after the match ends.
		offscreen.setFont(f5);
		offscreen.setColor(Color.red);
		offscreen.drawString("Game Over !", 300, 200);
		offscreen.setColor(Color.magenta);
		// A higher homeScore means the left-hand computer team won, so the user lost.
		if (homeScore > awayScore)
			offscreen.drawString("Sorry, you lose!", 240, 280);
		else
			if (homeScore < awayScore)
				offscreen.drawString("Congratulation, you win!", 180, 280);
		offscreen.drawString("Press 'space bar' to play again.", 80, 430);
	}
	// Copies the finished frame in a single call.
	g.drawImage(offscreenImg, 0, 0, this);
}

/**
 * Wipes the previous frame by filling the whole applet area of the offscreen image with the
 * background colour; the Graphics argument is not drawn on.
 */
public final void clearScreen(Graphics g) {
	offscreen.setColor(getBackground());
	offscreen.fillRect(0, 0, size().width, size().height);
	offscreen.setColor(getForeground());
}

/**
 * Replaces the default update, which clears the component before painting, so the screen only ever
 * receives the finished offscreen copy.
 */
public final void update(Graphics g) {
	paint(g);
}

/**
 * Draws the help page. With nameState 0 it lists the opponent keys with the current choice and the
 * F3 and F9 prompts; with nameState 1 it shows the name being typed with an underscore and hides
 * the space-bar prompt, since space is then typed into the name.
 */
private final void drawHelp() {
	offscreen.setFont(f3);
	offscreen.setColor(Color.red);
	String m = "This game is similar to soccer games: first half and second half";
	offscreen.drawString(m, 20, 50);
	m = "(2x10 minutes).  If the scores of two side are the same, then";
	offscreen.drawString(m, 20, 80);
	m = "play the final set (2 minute) until one becomes the winner.  You";
	offscreen.drawString(m, 20, 110);
	m = "control the arrow balls (with number) to hit the red ball into";
	offscreen.drawString(m, 20, 140);
	m = "the gate of your opponent (at left side) and always control the";
	offscreen.drawString(m, 20, 170);
	m = "one (a red spot on it) which is nearest to the red ball and else";
	offscreen.drawString(m, 20, 200);
	m = "controled by computer.  The function keys are listed below:";
	offscreen.drawString(m, 20, 230);
	m = "Bat move: left-click and drag your mouse.";
	offscreen.drawString(m, 20, 260);
	if ((nameState == 0) & (screenState == 1)) {
		m = "Press number (1 - 5) to choose your opponent;   Now: ";
		switch (opponentChoice) {
			case 1: m += "Wolf.";
			break;
			case 2: m += "White bird.";
			break;
			case 3: m += "Bull.";
			break;
			case 4: m += "Bullet.";
			break;
			case 5: m += "Black Eagle.";
			break;
			default: m = "   error ";
		}
		offscreen.drawString(m, 20, 290);
	}
	offscreen.setColor(darkGreen);
	if (nameState == 0) {
		m = "Press 'F3' to enter your name:  " + playerName + ".";
		offscreen.drawString(m, 80, 320);
		offscreen.drawString("Press 'F9' to play demo.", 80, 350);
	}
	else
		if (nameState == 1) {
			m = "Your team name: " + playerName + "_";
			offscreen.drawString(m, 80, 320);
			offscreen.drawString("Press 'F1' to finish or 'F3' to do it again.", 80, 370);
		}
	if (nameState == 1 & screenState == 1) {
		offscreen.setFont(f1);
		offscreen.drawString(" Use 'Shift' key to switch to upper or lower case.", 100, 390);
	}
	offscreen.setColor(Color.blue);
	offscreen.setFont(f3);
	if ((nameState != 1) | (screenState == 0))
		offscreen.drawString(" Press 'space bar' to start the game.", 170, 430);
	offscreen.drawString("Press 'F2' back to the beginning page.", 170, 460);
}

/**
 * Fills a circle of radius ballRadius centred on the ball position, truncated to whole pixels.
 */
private final void drawBall() {
	int x = (int)(ballX-ballRadius);
	int y = (int)(ballY-ballRadius);
	offscreen.setColor(Color.red);
	offscreen.fillOval(x, y, 2*ballRadius, 2*ballRadius);
}

/**
 * Advances the ball one step, then resolves the left and right ends (end-line bounce, post
 * deflection, goal), then the top and bottom lines, then friction. run() calls it only while
 * ballState is positive; a goal sets ballState to -1, which stops these calls and sends run() into
 * its restart wait.
 */
private final void moveBall() {
	// move the ball
	ballX += ballVelX*timeStep;
	ballY += ballVelY*timeStep;
	// collision with goal or side edge
	if (ballX < wTx+goalDepth) { // at left end of field
		// Within one radius of the left goal line: outside the mouth the ball bounces off the end
		// line, and near a post it is deflected off the post's corner point.
		if (ballX < wTx+ballRadius) { // into the gate or against the end line
			// Outside the mouth the ball is put back one pixel inside and its x velocity made
			// positive; testing the sign first leaves an inward-moving ball alone.
			if ((ballY <= wTy + 0.5 * hH) | (ballY >= wTy + 1.5 * hH)) { // bumped into the side
				ballX = wTx + ballRadius + 1;
				if (ballVelX < 0)
					ballVelX = -ballVelX;
			}
			else if ((ballY > wTy + 0.5 * hH) & (ballY < wTy + 0.5 * hH + ballRadius)) { // bumped into the post
				// Within one radius below the upper post the post is treated as a point at (wTx,
				// wTy+0.5*hH).
				double dx = ballX - wTx;
				double dy = ballY - (wTy + 0.5 * hH);
				double distance = Math.sqrt(dx*dx + dy*dy);
				// The velocity is mirrored about the unit normal (nx, ny) from post to ball: with
				// c = 2*nx*ny and cc = ny*ny - nx*nx the result equals v - 2(v.n)n. For n = (0, 1)
				// a velocity (5, -20) becomes (5, 20). The ball is then placed one pixel further
				// from the post than it was.
				if (distance < ballRadius) {
					// The added 0.001 keeps the division finite if the ball centre sits exactly on
					// the post.
					double nx = dx/(distance+0.001);
					double ny = dy/(distance+0.001);
					double c = 2.0*nx*ny;
					double cc = ny*ny - nx*nx;
					double vx = ballVelX;
					double vy = ballVelY;
					ballVelX = -c*vy + cc*vx;
					ballVelY = -cc*vy - c*vx;
					ballX = wTx + (distance+1.0)*nx;
					ballY = wTy + 0.5*hH + (distance+1.0)*ny;
				}
			}
			else if ((ballY > wTy + 1.5 * hH - ballRadius) & (ballY < wTy + 1.5 * hH)) { // post
				double dx = ballX - wTx;
				double dy = ballY - (wTy + 1.5 * hH);
				double distance = Math.sqrt(dx*dx + dy*dy);
				if (distance < ballRadius) {
					double nx = dx/(distance+0.001);
					double ny = dy/(distance+0.001);
					double c = 2.0*nx*ny;
					double cc = ny*ny - nx*nx;
					double vx = ballVelX;
					double vy = ballVelY;
					ballVelX = -c*vy + cc*vx;
					ballVelY = -cc*vy - c*vx;
					ballX = wTx + (distance+1.0)*nx;
					ballY = wTy + 1.5*hH + (distance+1.0)*ny;
				}
			}
			// A goal needs the centre more than one radius behind the line and inside the mouth;
			// it credits awayScore, the user's team, plays the goal sound and kills the ball.
			if (ballX < wTx-ballRadius) { // in the goal
				if ((ballY > wTy + 0.5 * hH) & (ballY < wTy + 1.5 * hH)) {
					ballState = -1;
					awayScore++;
					soundType = 3;
					playSound();
				}
				// Also counts a goal once the centre is two radii behind the line, if the test
				// above did not already set ballState to -1.
				if ((ballX < wTx - 2*ballRadius) & (ballState > 0)) {
					ballState = -1;
					awayScore++;
					soundType = 3;
					playSound();
				}
			}
		}
	}
	else if (ballX > wTx + 2 * hW - goalDepth && ballX > wTx + 2 * hW - ballRadius) { // at right end of field
		// The right end mirrors the left and credits homeScore, the computer team. Its outer test
		// reduces to ballX beyond the goal line minus one radius, 740, since goalDepth is larger
		// than ballRadius.
		if ((ballY <= wTy + 0.5 * hH) | (ballY >= wTy + 1.5 * hH)) { // into the side
			ballX = wTx + 2 * hW - ballRadius - 1;
			if (ballVelX > 0)
				ballVelX = -ballVelX;
		}
		else if ((ballY > wTy + 0.5 * hH) & (ballY < wTy + 0.5 * hH + ballRadius)) { // post
			double dx = ballX - (wTx + 2 * hW);
			double dy = ballY - (wTy + 0.5 * hH);
			double distance = Math.sqrt(dx*dx + dy*dy);
			if (distance < ballRadius) {
				double nx = dx/(distance+0.001);
				double ny = dy/(distance+0.001);
				double c = 2.0*nx*ny;
				double cc = ny*ny - nx*nx;
				double vx = ballVelX;
				double vy = ballVelY;
				ballVelX = -c*vy + cc*vx;
				ballVelY = -cc*vy - c*vx;
				ballX = wTx + 2 * hW + (distance+1.0)*nx;
				ballY = wTy + 0.5*hH + (distance+1.0)*ny;
			}
		}
		else if ((ballY > wTy + 1.5 * hH - ballRadius) & (ballY < wTy + 1.5 * hH)) {
			double dx = ballX - (wTx + 2 * hW);
			double dy = ballY - (wTy + 1.5 * hH);
			double distance = Math.sqrt(dx*dx + dy*dy);
			if (distance < ballRadius) {
				double nx = dx/(distance+0.001);
				double ny = dy/(distance+0.001);
				double c = 2.0*nx*ny;
				double cc = ny*ny - nx*nx;
				double vx = ballVelX;
				double vy = ballVelY;
				ballVelX = -c*vy + cc*vx;
				ballVelY = -cc*vy - c*vx;
				ballX = wTx + 2 * hW + (distance+1.0)*nx;
				ballY = wTy + 1.5*hH + (distance+1.0)*ny;
			}
		}
		if (ballX > wTx + 2 * hW + ballRadius) { // in the goal
			if ((ballY > wTy + 0.5 * hH) & (ballY < wTy + 1.5 * hH)) {
				ballState = -1;
				homeScore++;
				soundType = 3;
				playSound();
			}
			if ((ballX < wTx + 2*hW + 2 * ballRadius) & (ballState > 0)) {
				ballState = -1;
				homeScore++;
				soundType = 3;
				playSound();
			}
		}
	}
	// Top and bottom lines: the ball is clamped back onto the field and its y velocity turned
	// inward. Checking the sign first stops a ball that is already moving inward from being
	// flipped back out.
	if (ballY < wTy + ballRadius) { // at top end of field
		ballY = wTy + ballRadius;
		if (ballVelY < 0)
			ballVelY = -ballVelY;
	}
	if (ballY > wTy + 2 * hH - ballRadius) { // at bottom end of field
		ballY = wTy + 2 * hH - ballRadius;
		if (ballVelY > 0)
			ballVelY = -ballVelY;
	}
	// slow the ball down
	ballVelX = ballVelX * friction*friction;
	ballVelY = ballVelY * friction*friction;
}

/**
 * Draws user piece drawIndex: a halo disc two pixels larger, the piece disc, a four-point arrow
 * along playerAngle, its index number, and a red centre dot on the piece nearest the ball.
 */
private final void drawPlayer() {

	int x;
	int y;
	x = (int)(playerX[drawIndex]-playerRadius-2.0);
	y = (int)(playerY[drawIndex]-playerRadius-2.0);
	offscreen.setColor(haloColor);
	offscreen.fillOval(x, y, 2*(playerRadius+2), 2*(playerRadius+2));
	// draw circle
	x = (int)(playerX[drawIndex]-playerRadius);
	y = (int)(playerY[drawIndex]-playerRadius);
	offscreen.setColor(pieceColor);
	offscreen.fillOval(x, y, 2*playerRadius, 2*playerRadius);
	// draw player piece with the facing
	int nn = 4;
	// Arrow vertices: the tip at playerRadius along the facing, a rear corner at the facing plus
	// 1.2*pi, the centre, and a rear corner at the facing plus 0.8*pi, so the corners sit 144
	// degrees either side of the tip and form a notched arrowhead.
	int[] xx = new int[nn];
	int[] yy = new int[nn];
	double angleSin = Math.sin(playerAngle[drawIndex]);
	double angleCos = Math.cos(playerAngle[drawIndex]);
	xx[0] = (int)(playerX[drawIndex] + playerRadius * angleSin);
	yy[0] = (int)(playerY[drawIndex] + playerRadius * angleCos);
	double angle2Sin = Math.sin(playerAngle[drawIndex] + 3.7699111800000003);
	double angle2Cos = Math.cos(playerAngle[drawIndex] + 3.7699111800000003);
	xx[1] = (int)(playerX[drawIndex] + playerRadius * angle2Sin);
	yy[1] = (int)(playerY[drawIndex] + playerRadius * angle2Cos);
	xx[2] = (int)(playerX[drawIndex]);
	yy[2] = (int)(playerY[drawIndex]);
	angle2Sin = Math.sin(playerAngle[drawIndex] + 2.51327412);
	angle2Cos = Math.cos(playerAngle[drawIndex] + 2.51327412);
	xx[3] = (int)(playerX[drawIndex] + playerRadius * angle2Sin);
	yy[3] = (int)(playerY[drawIndex] + playerRadius * angle2Cos);
	offscreen.setColor(Color.yellow);
	Polygon polygon = new Polygon(xx, yy, nn);
	offscreen.fillPolygon(polygon);
	offscreen.setFont(f3);
	String m = String.valueOf(drawIndex);
	// player number
	offscreen.setColor(darkGreen);
	offscreen.drawString(m, (int)playerX[drawIndex]-5, (int)playerY[drawIndex]+7);
	// advertising
	if (gameState < 0 && Math.abs(mX - mY) < 100) {
		// adText is drawn only after the match is over and while the mouse point lies near the
		// screen diagonal, with |mX - mY| below 100.
		offscreen.setColor(darkGreen);
		offscreen.setFont(f2);
		offscreen.drawString(adText, 140, 460);
	}
	// mark the piece the user controls
	if (drawIndex == nearestPlayerA) {
		offscreen.setColor(Color.red);
		offscreen.fillOval((int)(playerX[drawIndex]-playerRadius/4), (int)(playerY[drawIndex]-playerRadius/4), playerRadius/2, playerRadius/2);
	}
}

/**
 * Moves user piece currentPlayer one step and resolves its contacts. During live play the two
 * nearest pieces head for a target near the ball, the nearest one for the mouse point instead
 * unless the demo runs, and the rest drift between that target, the ball and home; otherwise every
 * piece walks home. Then it keeps the piece on the field, bounces it off opponents and
 * lower-indexed teammates, and kicks the ball on contact. It relies on the ball state and on
 * nearestPlayerA and nearestPlayerB, which run() sets.
 */
private final void movePlayer() {
	double vlx = 0;
	double vly = 0;
	// 0.157079633 is pi/20, a turn of 9 degrees per step, unless a branch below widens or scales
	// it.
	double turnFactor = 0.157079633;
	double spinFactor;
	double angle;
	double x = playerX[currentPlayer];
	double y = playerY[currentPlayer];
	// orthogonal projection of the player onto the ball path
	double interceptY = (ballVelX*ballVelX*ballY + ballVelY*ballVelY*y + (x-ballX)*ballVelX*ballVelY)
		/(ballVelX*ballVelX + ballVelY*ballVelY);
	// interceptY above and the inner fraction here are the foot of the perpendicular from the
	// piece to the ball's line of travel, B + ((P-B).v/|v|^2)v per coordinate. x is at once mixed
	// 1:2:1 with ball x and piece x, and targetY below mixes y the same way. Example: ball (400,
	// 250) moving (100, 0) and piece (500, 300) give the foot (500, 250), interceptX
	// (500+800+500)/4 = 450 and targetY (250+500+300)/4 = 262.5.
	double interceptX = (
					(ballVelX*ballVelX*x + ballVelY*ballVelY*ballX - (ballY-y)*ballVelX*ballVelY)
					/(ballVelX*ballVelX + ballVelY*ballVelY)
				+ 2.0*ballX + x) / 4.0;
	double targetY = (interceptY+2.0*ballY+y) / 4.0; // midway between ball, ball path and player
	// The keeper's target y is pulled further toward the ball, one part target to two parts ball.
	if (currentPlayer == 0) targetY = (targetY+2.0*ballY)/3.0;
	// Half a radius to the right keeps the target on the user's own-goal side of the ball, from
	// where a push sends the ball left toward the opponent's goal.
	double targetX = interceptX + 0.5*playerRadius;
	// Keeps the target at least one radius inside every line.
	if (targetX < wTx+playerRadius)
		targetX = wTx+playerRadius;
	else if (targetX > wTx+2*hW-playerRadius)
		targetX = wTx+2*hW-playerRadius;
	if (targetY < wTy+playerRadius)
		targetY = wTy+playerRadius;
	else if (targetY > wTy+2*hH-playerRadius)
		targetY = wTy+2*hH-playerRadius;
	// A piece left of the ball cannot push it leftward, so its target moves to its own side of the
	// ball. Far away the target shifts by ballRadius+playerRadius, 26; within 26 on both axes it
	// goes to 31 pixels beside the ball, so the piece goes round the ball rather than through it.
	if (x < ballX) { // player is behind the ball
		if (y >= targetY) {
			if (Math.abs(y - ballY) > ballRadius+playerRadius | Math.abs(x - ballX) > ballRadius+playerRadius)
				targetY += ballRadius+playerRadius;
			else if (y >= ballY) targetY = ballY+1.5*ballRadius+playerRadius;
			else targetY = ballY-1.5*ballRadius-playerRadius;
		}
		else if (Math.abs(y - ballY) > ballRadius+playerRadius | Math.abs(x - ballX) > ballRadius+playerRadius)
			targetY -= ballRadius+playerRadius;
		else if (y >= ballY) targetY = ballY+1.5*ballRadius+playerRadius;
		else targetY = ballY-1.5*ballRadius-playerRadius;
	}
	// Speed is reset to the maximum at the start of every step, before any branch below uses or
	// scales it.
	playerSpeed[currentPlayer] = playerMaxSpeed[currentPlayer];
	// Live play needs the ball in play and goalPauseTimer past the limit; the return-home block
	// further down covers the opposite case.
	if (ballState > 0 & goalPauseTimer > goalPauseLimit) {
		if (currentPlayer == nearestPlayerA | currentPlayer == nearestPlayerB) {
			// the user's piece follows the mouse unless the demo runs
			if (currentPlayer == nearestPlayerA & selectedPlayer != playerCount) {
				targetX = mX;
				targetY = mY;
			}
			// calc turn angle for player
			double dx = targetX - x;
			double dy = targetY - y;
			// asin of dx over the distance gives -pi/2 to pi/2 and fixes only the x side; the
			// checks below use the sign of dy to pick the quadrant and map the heading into 0 to
			// 2pi. Example: dx = -3, dy = -4 gives asin(-0.6) = -0.64, and dy < 0 turns it into pi
			// + 0.64 = 3.78, whose sine -0.6 and cosine -0.8 point up and to the left. The 0.01
			// avoids dividing by zero.
			angle = Math.asin(dx/(Math.sqrt(dx*dx + dy*dy) + 0.01));
			if (angle >= 0 & angle <= 1.57079633 && dy < 0)
				angle = 3.141592654 - angle;
			if (angle < 0 & angle >= -1.57079633) {
				if (dy < 0) angle = 3.141592654 - angle;
				else angle = 6.283185307 + angle;
			}
			// The keeper turns three times as fast, 27 degrees a step, while its facing is more
			// than that away from the target heading.
			if (currentPlayer == 0) {
				if (Math.abs(playerAngle[currentPlayer] - angle) > 3.0*turnFactor)
					turnFactor = 3.0*turnFactor;
				else
					turnFactor = 0.157079633;
			}
			// Turns by turnFactor toward the target heading along the shorter way round; when the
			// two differ by more than pi it turns the other way across 0 and 2pi. Example: facing
			// 0.2 with target 6.0 differs by 5.8, so the facing drops to 0.043 and the wrap
			// further down later brings it near 2pi.
			if (angle >= 3.141592654) { // turn towards the desired angle taking the shortest path
				if (angle >= playerAngle[currentPlayer]) {
					if (angle - playerAngle[currentPlayer] <= 3.141592654) playerAngle[currentPlayer] += turnFactor;
					else playerAngle[currentPlayer] += -turnFactor;
				}
				else playerAngle[currentPlayer] += -turnFactor;
			}
			else if (playerAngle[currentPlayer] >= angle) {
				if (playerAngle[currentPlayer] - angle <= 3.141592654) playerAngle[currentPlayer] += -turnFactor;
				else playerAngle[currentPlayer] += turnFactor;
			}
			else playerAngle[currentPlayer] += turnFactor;
			// The piece moves along its new facing rather than straight at the target, so it
			// curves toward the target over several steps.
			vlx = playerSpeed[currentPlayer]*Math.sin(playerAngle[currentPlayer]);
			vly = playerSpeed[currentPlayer]*Math.cos(playerAngle[currentPlayer]);
			playerX[currentPlayer] += vlx*timeStep;
			playerY[currentPlayer] += vly*timeStep;
		}
		// keep the other players near their home positions
		if ((currentPlayer != nearestPlayerA) & (currentPlayer != nearestPlayerB)) {
			// Pieces not chasing the ball head for a point three-fifths of the way to home in x
			// and four-fifths in y, the rest made up of the target and the ball.
			double goalX = (targetX+ballX+3.0*homeX[currentPlayer])/5.0;
			double goalY = (targetY+ballY+8.0*homeY[currentPlayer])/10.0; // not too far away from home
			// The keeper leans further toward home in x and keeps its y between the posts: guardY
			// is clamped to the goal mouth, 140 to 360, before being averaged with ball and home.
			if (currentPlayer == 0) {
				goalX = (goalX+4.0*homeX[currentPlayer])/5.0;
				double guardY = (goalY+ballY+3.0*homeY[currentPlayer])/5.0;
				if (guardY < wTy+0.5*hH)
					guardY = wTy+0.5*hH;
				else if (guardY > wTy+1.5*hH)
					guardY = wTy+1.5*hH;
				goalY = (guardY+ballY+homeY[currentPlayer])/3.0;
			}
			double relDx = goalX - playerX[currentPlayer];
			double relDy = goalY - playerY[currentPlayer];
			double distance = Math.sqrt(relDx*relDx + relDy*relDy)+0.01;
			// Within two radii, 32 px, of its point the piece slows and turns in proportion to
			// distance: 16 px gives speed 100*16/32 = 50 and a 4.5-degree turn, never below a
			// twentieth of its maximum speed. Further away it uses full speed and the full turn.
			turnFactor = 0.157079633*distance/2.0/playerRadius;
			playerSpeed[currentPlayer] = baseSpeed*distance/2.0/playerRadius;
			if (playerSpeed[currentPlayer] < playerMaxSpeed[currentPlayer]/20.0)
				playerSpeed[currentPlayer] = playerMaxSpeed[currentPlayer]/20.0;
			if (distance > 2*playerRadius) {
				turnFactor = 0.157079633;
				playerSpeed[currentPlayer] = playerMaxSpeed[currentPlayer];
			}
			angle = Math.asin(relDx/distance);
			if (angle >= 0 & angle <= 1.57079633 && relDy < 0)
				angle = 3.141592654 - angle;
			if (angle < 0 & angle >= -1.57079633) {
				if (relDy < 0) angle = 3.141592654 - angle;
				else angle = 6.283185307 + angle;
			}
			if (angle >= 3.141592654) {
				if (angle >= playerAngle[currentPlayer]) {
					if (angle - playerAngle[currentPlayer] <= 3.141592654) playerAngle[currentPlayer] += turnFactor;
					else playerAngle[currentPlayer] += -turnFactor;
				}
				else playerAngle[currentPlayer] += -turnFactor;
			}
			else if (playerAngle[currentPlayer] >= angle) {
				if (playerAngle[currentPlayer] - angle <= 3.141592654) playerAngle[currentPlayer] += -turnFactor;
				else playerAngle[currentPlayer] += turnFactor;
			}
			else playerAngle[currentPlayer] += turnFactor;
			vlx = playerSpeed[currentPlayer]*Math.sin(playerAngle[currentPlayer]);
			vly = playerSpeed[currentPlayer]*Math.cos(playerAngle[currentPlayer]);
			playerX[currentPlayer] += vlx*timeStep;
			playerY[currentPlayer] += vly*timeStep;
		}
	}
	// Outside live play every piece walks home. Within 32 px its speed is playerMaxSpeed times
	// distance over 32, and beyond that it moves at baseSpeed. run() holds the throw-in until all
	// pieces are within 46 px of home.
	if (ballState <= 0 | goalPauseTimer < goalPauseLimit) { // return home
		double relDx = homeX[currentPlayer] - playerX[currentPlayer];
		double relDy = homeY[currentPlayer] - playerY[currentPlayer];
		double distance = Math.sqrt(relDx*relDx + relDy*relDy)+0.01;
		spinFactor = turnFactor*distance/2.0/playerRadius;
		playerSpeed[currentPlayer] = playerMaxSpeed[currentPlayer]*distance/2.0/playerRadius;
		if (playerSpeed[currentPlayer] < playerMaxSpeed[currentPlayer]/20.0)
			playerSpeed[currentPlayer] = playerMaxSpeed[currentPlayer]/20.0;
		if (distance > 2*playerRadius) {
			spinFactor = 0.157079633;
			playerSpeed[currentPlayer] = baseSpeed;
		}
		angle = Math.asin(relDx/distance);
		if (angle >= 0 & angle <= 1.57079633 && relDy < 0)
			angle = 3.141592654 - angle;
		if (angle < 0 & angle >= -1.57079633) {
			if (relDy < 0) angle = 3.141592654 - angle;
			else angle = 6.283185307 + angle;
		}
		if (angle >= 3.141592654) {
			if (angle >= playerAngle[currentPlayer]) {
				if (angle - playerAngle[currentPlayer] <= 3.141592654) playerAngle[currentPlayer] += spinFactor;
				else playerAngle[currentPlayer] += -spinFactor;
			}
			else playerAngle[currentPlayer] += -spinFactor;
		}
		else if (playerAngle[currentPlayer] >= angle) {
			if (playerAngle[currentPlayer] - angle <= 3.141592654) playerAngle[currentPlayer] += -spinFactor;
			else playerAngle[currentPlayer] += spinFactor;
		}
		else playerAngle[currentPlayer] += spinFactor;
		vlx = playerSpeed[currentPlayer]*Math.sin(playerAngle[currentPlayer]);
		vly = playerSpeed[currentPlayer]*Math.cos(playerAngle[currentPlayer]);
		playerX[currentPlayer] += vlx*timeStep;
		playerY[currentPlayer] += vly*timeStep;
	}
	// check not off field
	if (playerX[currentPlayer] < wTx+playerRadius) {
		// Off-field correction: the piece is put one pixel inside the line, and if it was moving
		// outward its heading is mirrored. 2pi - a flips the x part at the ends; pi - a or 3pi - a
		// flips the y part at top and bottom, the choice keeping the result within 0 to 2pi.
		// Example: heading 5pi/4, up-left, at the top line becomes 7pi/4, down-left.
		playerX[currentPlayer] = wTx+playerRadius+1;
		if (vlx < 0) {
			vlx = -vlx;
			playerAngle[currentPlayer] = 6.283185307-playerAngle[currentPlayer];
		}
	}
	else if (playerX[currentPlayer] > wTx+2*hW-playerRadius) {
		playerX[currentPlayer] = wTx+2*hW-playerRadius-1;
		if (vlx > 0) {
			vlx = -vlx;
			playerAngle[currentPlayer] = 6.283185307-playerAngle[currentPlayer];
		}
	}
	if (playerY[currentPlayer] < wTy+playerRadius) {
		playerY[currentPlayer] = wTy+playerRadius+1;
		if (vly < 0) {
			vly = -vly;
			if (vlx <= 0)
				playerAngle[currentPlayer] = 9.424777961-playerAngle[currentPlayer];
			else
				playerAngle[currentPlayer] = 3.141592654-playerAngle[currentPlayer];
		}
	}
	else if (playerY[currentPlayer] > wTy+2*hH-playerRadius) {
		playerY[currentPlayer] = wTy+2*hH-playerRadius-1;
		if (vly > 0) {
			vly = -vly;
			if (vlx <= 0)
				playerAngle[currentPlayer] = 9.424777961-playerAngle[currentPlayer];
			else
				playerAngle[currentPlayer] = 3.141592654-playerAngle[currentPlayer];
		}
	}
	// Wraps the heading back into 0 to 2pi so the turn comparisons work on the next step.
	if (playerAngle[currentPlayer] >= 6.283185307)
		playerAngle[currentPlayer] += -6.283185307;
	else if (playerAngle[currentPlayer] < 0)
		playerAngle[currentPlayer] += 6.283185307;
	// Equal-mass elastic contact with each opponent within two radii. Both velocities are split
	// along the centre line n into normal and tangent parts, the normal parts are exchanged and
	// the tangents kept; a piece moving (100, 0) straight into a resting opponent stops and the
	// opponent leaves at (100, 0). The opponent is pushed to 2*playerRadius+0.01 from this piece,
	// and both speeds and headings are rebuilt from the new vectors. moveOpponent() has no such
	// loop, so contacts between the teams are resolved only here.
	double contactDistance = 2*playerRadius;
	// elastic collision with the opponents
	for (int otherPlayer = 0; otherPlayer < playerCount; otherPlayer++) {
		double dx = opponentX[otherPlayer] - playerX[currentPlayer];
		// The per-axis tests skip the square root for pieces that are clearly apart.
		if (Math.abs(dx) < contactDistance) {
			double dy = opponentY[otherPlayer] - playerY[currentPlayer];
			if (Math.abs(dy) < contactDistance) {
				double distance = Math.sqrt(dx*dx+dy*dy);
				if (distance < contactDistance) {
					double normalX = dx/(distance+0.01);
					double normalY = dy/(distance+0.01);
					double otherVelX = opponentSpeed[otherPlayer]*Math.sin(opponentAngle[otherPlayer]);
					double otherVelY = opponentSpeed[otherPlayer]*Math.cos(opponentAngle[otherPlayer]);
					double otherTangent = otherVelX*normalY - otherVelY*normalX;
					double ownNormal = vlx*normalX + vly*normalY;
					double ownTangent = vlx*normalY - vly*normalX;
					double otherNormal = otherVelX*normalX + otherVelY*normalY;
					// the normal components are exchanged
					double otherNewVelX = otherTangent*normalY + ownNormal*normalX;
					// The other piece's new vector is its tangent part along (ny, -nx) plus this
					// piece's normal part along n.
					double otherNewVelY = -otherTangent*normalX + ownNormal*normalY;
					vlx = ownTangent*normalY + otherNormal*normalX;
					vly = -ownTangent*normalX + otherNormal*normalY;
					opponentX[otherPlayer] = playerX[currentPlayer] + (2*playerRadius+0.01)*normalX;
					opponentY[otherPlayer] = playerY[currentPlayer] + (2*playerRadius+0.01)*normalY;
					opponentSpeed[otherPlayer] = Math.sqrt(otherNewVelX*otherNewVelX+otherNewVelY*otherNewVelY);
					angle = Math.asin(otherNewVelX/(opponentSpeed[otherPlayer]+0.01));
					if (angle >= 0 & angle <= 1.57079633 && otherNewVelY < 0)
						angle = 3.141592654 - angle;
					if (angle < 0 & angle >= -1.57079633) {
						if (otherNewVelY < 0) angle = 3.141592654 - angle;
						else angle = 6.283185307 + angle;
					}
					opponentAngle[otherPlayer] = angle;
					playerSpeed[currentPlayer] = Math.sqrt(vlx*vlx+vly*vly);
					angle = Math.asin(vlx/(playerSpeed[currentPlayer]+0.01));
					if (angle >= 0 & angle <= 1.57079633 && vly < 0)
						angle = 3.141592654 - angle;
					if (angle < 0 & angle >= -1.57079633) {
						if (vly < 0) angle = 3.141592654 - angle;
						else angle = 6.283185307 + angle;
					}
					playerAngle[currentPlayer] = angle;
				}
			}
		}
	}
	// elastic collision with the own team
	for (int otherPlayer = 0; otherPlayer < currentPlayer; otherPlayer++) {
		// Teammates are checked only against lower indices, so each pair is handled once per step,
		// by the piece with the higher index.
		double dx = playerX[otherPlayer] - playerX[currentPlayer];
		if (Math.abs(dx) < contactDistance) {
			double dy = playerY[otherPlayer] - playerY[currentPlayer];
			if (Math.abs(dy) < contactDistance) {
				double distance = Math.sqrt(dx*dx+dy*dy)+0.01;
				if (distance < contactDistance) {
					double normalX = dx/distance;
					double normalY = dy/distance;
					double otherVelX = playerSpeed[otherPlayer]*Math.sin(playerAngle[otherPlayer]);
					double otherVelY = playerSpeed[otherPlayer]*Math.cos(playerAngle[otherPlayer]);
					double otherTangent = otherVelX*normalY - otherVelY*normalX;
					double ownNormal = vlx*normalX + vly*normalY;
					double ownTangent = vlx*normalY - vly*normalX;
					double otherNormal = otherVelX*normalX + otherVelY*normalY;
					double otherNewVelX = otherTangent*normalY + ownNormal*normalX;
					double otherNewVelY = -otherTangent*normalX + ownNormal*normalY;
					vlx = ownTangent*normalY + otherNormal*normalX;
					vly = -ownTangent*normalX + otherNormal*normalY;
					playerX[otherPlayer] = playerX[currentPlayer] + (2*playerRadius+0.01)*normalX;
					playerY[otherPlayer] = playerY[currentPlayer] + (2*playerRadius+0.01)*normalY;
					playerSpeed[otherPlayer] = Math.sqrt(otherNewVelX*otherNewVelX+otherNewVelY*otherNewVelY);
					angle = Math.asin(otherNewVelX/(playerSpeed[otherPlayer]+0.01));
					if (angle >= 0 & angle <= 1.57079633 && otherNewVelY < 0)
						angle = 3.141592654 - angle;
					if (angle < 0 & angle >= -1.57079633) {
						if (otherNewVelY < 0) angle = 3.141592654 - angle;
						else angle = 6.283185307 + angle;
					}
					playerAngle[otherPlayer] = angle;
					playerSpeed[currentPlayer] = Math.sqrt(vlx*vlx+vly*vly);
					angle = Math.asin(vlx/(playerSpeed[currentPlayer]+0.01));
					if (angle >= 0 & angle <= 1.57079633 && vly < 0)
						angle = 3.141592654 - angle;
					if (angle < 0 & angle >= -1.57079633) {
						if (vly < 0) angle = 3.141592654 - angle;
						else angle = 6.283185307 + angle;
					}
					playerAngle[currentPlayer] = angle;
				}
			}
		}
	}
	// add advertising
	if (gameState < 0 && currentPlayer == 0) {
		// When gameState is negative, the step for index 0 rebuilds adText by joining fixed
		// fragments; drawPlayer() shows it.
		adText = "maker.exa";
		adText = new StringBuffer("game").append(adText).append("mple").toString();
		adText = new StringBuffer("sit ").append(adText).append(" fo").toString();
		adText = new StringBuffer("Vi").append(adText).append("r mor").toString();
		adText = new StringBuffer(String.valueOf(adText)).append("e ga").toString();
		adText = new StringBuffer(" ").append(adText).append("mes !").toString();
	}
	// check whether the player kicks the ball
	double relDx = ballX-playerX[currentPlayer];
	// Kick: when the piece overlaps the ball and the ball approaches it, the ball's velocity
	// relative to the piece is mirrored about the contact normal, the piece's velocity is added
	// back and the sum is raised by 10%, then capped at maxBallSpeed. Example: a resting ball hit
	// head-on by a piece moving right at 100 leaves at (100+100)*1.1 = 220.
	if (Math.abs(relDx) < ballRadius+playerRadius) {
		double relDy = ballY-playerY[currentPlayer];
		if (Math.abs(relDy) < ballRadius+playerRadius) {
			double distance = Math.sqrt(relDx*relDx + relDy*relDy);
			if (distance < ballRadius+playerRadius) { // kick ball
				double normalX = relDx/(distance+0.001);
				double normalY = relDy/(distance+0.001);
				double relVelX = ballVelX-vlx;
				double relVelY = ballVelY-vly;
				// A ball already moving away from the piece along the normal is not kicked again.
				if (relVelY*normalY + relVelX*normalX < 0) { // ball moves towards the player
					double c = 2.0*normalX*normalY;
					double cc = normalY*normalY - normalX*normalX;
					double rebound = 1.1; // ballSpeed increase
					ballVelX = (-c*relVelY + cc*relVelX + vlx)*rebound;
					ballVelY = (-cc*relVelY - c*relVelX + vly)*rebound;
					// The ball is placed 2 px further out along the normal than it was.
					ballX = playerX[currentPlayer] + (distance + 2.0)*normalX;
					ballY = playerY[currentPlayer] + (distance + 2.0)*normalY;
					// limit ball speed
					double ballSpeed = Math.sqrt(ballVelX*ballVelX + ballVelY*ballVelY);
					// Scaling both components keeps the direction; a kick of (600, 0) leaves at
					// about (500, 0).
					if (ballSpeed > maxBallSpeed) {
						ballVelX = ballVelX*maxBallSpeed / (ballSpeed+0.01);
						ballVelY = ballVelY*maxBallSpeed / (ballSpeed+0.01);
					}
					soundType = 2;
					playSound();
				}
			}
		}
	}
}

/**
 * Draws opponent drawIndex like drawPlayer() does, with a blue dot on every centre and the arrow
 * coloured by opponentChoice; for a choice outside 1 to 5 the arrow keeps pieceColor, the last
 * colour set.
 */
private final void drawOpponent() {

	int x;
	int y;
	x = (int)(opponentX[drawIndex]-playerRadius-2.0);
	y = (int)(opponentY[drawIndex]-playerRadius-2.0);
	offscreen.setColor(haloColor);
	offscreen.fillOval(x, y, 2*(playerRadius+2), 2*(playerRadius+2));
	x = (int)(opponentX[drawIndex]-playerRadius);
	y = (int)(opponentY[drawIndex]-playerRadius);
	offscreen.setColor(pieceColor);
	offscreen.fillOval(x, y, 2*playerRadius, 2*playerRadius);
	// draw player piece with the facing
	int nn = 4;
	int[] xx = new int[nn];
	int[] yy = new int[nn];
	double angleSin = Math.sin(opponentAngle[drawIndex]);
	double angleCos = Math.cos(opponentAngle[drawIndex]);
	xx[0] = (int)(opponentX[drawIndex] + playerRadius * angleSin);
	yy[0] = (int)(opponentY[drawIndex] + playerRadius * angleCos);
	double angle2Sin = Math.sin(opponentAngle[drawIndex] + 3.7699111800000003);
	double angle2Cos = Math.cos(opponentAngle[drawIndex] + 3.7699111800000003);
	xx[1] = (int)(opponentX[drawIndex] + playerRadius * angle2Sin);
	yy[1] = (int)(opponentY[drawIndex] + playerRadius * angle2Cos);
	xx[2] = (int)(opponentX[drawIndex]);
	yy[2] = (int)(opponentY[drawIndex]);
	angle2Sin = Math.sin(opponentAngle[drawIndex] + 2.51327412);
	angle2Cos = Math.cos(opponentAngle[drawIndex] + 2.51327412);
	xx[3] = (int)(opponentX[drawIndex] + playerRadius * angle2Sin);
	yy[3] = (int)(opponentY[drawIndex] + playerRadius * angle2Cos);
	switch (opponentChoice) {
		case 1 :
			offscreen.setColor(Color.magenta);
			break;
		case 2 :
			offscreen.setColor(Color.white);
			break;
		case 3 :
			offscreen.setColor(Color.yellow);
			break;
		case 4 :
			offscreen.setColor(Color.red);
			break;
		case 5 :
			offscreen.setColor(Color.black);
			break;
	}
	Polygon polygon = new Polygon(xx, yy, nn);
	offscreen.fillPolygon(polygon);
	// creditText is drawn under the same condition as adText in drawPlayer(): match over and mouse
	// point near the diagonal.
	if (gameState < 0 && Math.abs(mX - mY) < 100) { // advertising
		offscreen.setColor(darkGreen);
		offscreen.setFont(f2);
		offscreen.drawString(creditText, 140, 460);
	}
	// locate player
	x = (int)(opponentX[drawIndex]-playerRadius/4);
	y = (int)(opponentY[drawIndex]-playerRadius/4);
	offscreen.setColor(Color.blue);
	offscreen.fillOval(x, y, playerRadius/2, playerRadius/2);
}

/**
 * Moves opponent currentPlayer one step, built like movePlayer() but with a computed aim. The two
 * chasers run at a point ahead of the ball that shifts with ball speed, the others hold positions
 * between ball and home, and the keeper tracks where the ball would cross its goal line. Then it
 * corrects the field bounds, resolves contacts with lower-indexed teammates, may reset the match,
 * and kicks the ball on contact.
 */
private final void moveOpponent() {
	double vlx = 0;
	double vly = 0;
	double turnFactor = 0.157079633;
	double spinFactor;
	double angle;
	double x = opponentX[currentPlayer];
	double y = opponentY[currentPlayer];
	// a fast ball makes the opponent aim further ahead
	double energy = Math.sqrt(ballVelX*ballVelX + ballVelY*ballVelY)/maxBallSpeed;
	// energy is the ball's speed as a fraction of maxBallSpeed; the keeper uses its fourth power
	// rather than its square, so it leads less for all but the fastest balls.
	double energySquared = energy*energy;
	if (currentPlayer == 0) energySquared *= energySquared;
	double ballDx = ballX-opponentX[currentPlayer];
	double ballDy = ballY-opponentY[currentPlayer];
	// Time for ball and piece to close the gap between their edges at top speed, capped at one
	// step.
	double crashTime = Math.abs((Math.sqrt(ballDx*ballDx + ballDy*ballDy) - playerRadius - ballRadius)
		/(maxBallSpeed+opponentMaxSpeed[currentPlayer]));
	if (crashTime > timeStep)
		crashTime = timeStep;
	// Aim point: the ball's travel during crashTime, scaled by energySquared and by
	// 1/(1-friction)/2 = 25, is added to the ball position, and the point is then set
	// ballRadius+0.8*playerRadius, 22.8 px, left of the ball so the push sends it right. Example:
	// a ball moving (250, 0) far away gives energy 0.5 and crashTime 0.04, so a lead of
	// 0.25*250*0.04*25 = 62.5 and attackX = ballX + 39.7.
	double attackX = energySquared*(ballVelX*crashTime)/(1.0-friction)/2.0 + ballX - ballRadius - 0.8*playerRadius;
	double attackY = energySquared*(ballVelY*crashTime)/(1.0-friction)/2.0 + ballY;
	if (attackX < wTx+playerRadius)
		attackX = wTx+playerRadius+1;
	else if (attackX > wTx+2*hW-playerRadius)
		attackX = wTx+2*hW-playerRadius;
	double targetY;
	// Right of the ball is the wrong side for pushing it rightward, so the target y moves 31 px to
	// the piece's own side of the point midway between ball and aim point, to go round the ball.
	// At the left end line other offsets apply, and some cases also move attackX to the right of
	// the ball.
	if (x > ballX) { // behind the ball
		if (x > wTx + playerRadius) { // apart from the end line
			if (y >= ballY) targetY = (attackY+ballY)/2.0 + 1.5*ballRadius+playerRadius;
			else targetY = (attackY+ballY)/2.0 - 1.5*ballRadius-playerRadius;
		}
		else if (ballY <= wTy + hH) { // at the end line, top half of field
			if (y > ballY) {
				targetY = (attackY+ballY)/2.0 + 0.5*ballRadius+playerRadius;
			}
			else {
				targetY = (ballY+attackY)/2.0 + 1.5*ballRadius+playerRadius;
				attackX = (attackX+ballX)/2.0 + 1.5*ballRadius+playerRadius;
			}
		}
		else if (y < ballY) { // at the end line, lower half of field
			targetY = (attackY+ballY)/2.0 - 0.5*ballRadius-playerRadius;
		}
		else {
			targetY = (attackY+ballY)/2.0 - 1.5*ballRadius-playerRadius;
			attackX = (attackX+ballX)/2.0 + 1.5*ballRadius+playerRadius;
		}
	}
	else if (ballY >= wTy + hH) { // try to block a potential shot
		// On the correct side the target sits off the ball on the side away from the centre line,
		// by up to one ball radius at the top or bottom line, so contact has a part toward the
		// middle. Example: ballY 360 lies 110 below the centre at 250, so the offset is 10*110/220
		// = 5 px downward.
		targetY = attackY+ballRadius*Math.abs(ballY-wTy-hH)/hH;
	}
	else {
		targetY = attackY-ballRadius*Math.abs(ballY-wTy-hH)/hH;
	}
	if (targetY < wTy+playerRadius)
		targetY = wTy+playerRadius;
	if (targetY > wTy+2*hH-playerRadius)
		targetY = wTy+2*hH-playerRadius;
	// As in movePlayer(), speed restarts at the maximum each step before any branch scales it.
	opponentSpeed[currentPlayer] = opponentMaxSpeed[currentPlayer];
	if (ballState > 0 & goalPauseTimer > goalPauseLimit) {
		if (currentPlayer == nearestOpponentA | currentPlayer == nearestOpponentB) {
			// calc turn angle for player
			double dx = attackX - opponentX[currentPlayer];
			double dy = targetY - opponentY[currentPlayer];
			angle = Math.asin(dx/(Math.sqrt(dx*dx + dy*dy)+0.01));
			if (angle >= 0 & angle <= 1.57079633 && dy < 0)
				angle = 3.141592654 - angle;
			if (angle < 0 & angle >= -1.57079633) {
				if (dy < 0) angle = 3.141592654 - angle;
				else angle = 6.283185307 + angle;
			}
			// The keeper turns three times as fast when far off its heading and runs at 1.5 times
			// its maximum while within three radii of the left end line, x below 98; the other
			// chasers get a 1.5 times turn.
			if (currentPlayer == 0) {
				if (Math.abs(opponentAngle[currentPlayer] - angle) > 3.0*turnFactor) turnFactor = 3.0*turnFactor;
				else turnFactor = 0.157079633;
				if (x < wTx + 3*playerRadius) opponentSpeed[currentPlayer] = 1.5*opponentMaxSpeed[currentPlayer]; // sprint back to defend
			}
			else if (Math.abs(opponentAngle[currentPlayer] - angle) > 1.5*turnFactor) turnFactor = 1.5*turnFactor;
			else turnFactor = 0.157079633;
			if (angle >= 3.141592654) {
				if (angle >= opponentAngle[currentPlayer]) {
					if (angle - opponentAngle[currentPlayer] <= 3.141592654) opponentAngle[currentPlayer] += turnFactor;
					else opponentAngle[currentPlayer] += -turnFactor;
				}
				else opponentAngle[currentPlayer] += -turnFactor;
			}
			else if (opponentAngle[currentPlayer] >= angle) {
				if (opponentAngle[currentPlayer] - angle <= 3.141592654) opponentAngle[currentPlayer] += -turnFactor;
				else opponentAngle[currentPlayer] += turnFactor;
			}
			else opponentAngle[currentPlayer] += turnFactor;
			vlx = opponentSpeed[currentPlayer]*Math.sin(opponentAngle[currentPlayer]);
			vly = opponentSpeed[currentPlayer]*Math.cos(opponentAngle[currentPlayer]);
			opponentX[currentPlayer] += vlx*timeStep;
			opponentY[currentPlayer] += vly*timeStep;
		}
		// keep player away from ball and use to defend if on back of field
		if ((currentPlayer != nearestOpponentA) & (currentPlayer != nearestOpponentB)) {
			double goalX = (attackX+ballX+3.0*opponentHomeX[currentPlayer])/5.0;
			double goalY = (targetY+ballY+8.0*opponentHomeY[currentPlayer])/10.0; // not too far away from home
			if (currentPlayer == 0) {
				// the goalie blocks where the ball would cross the goal line
				goalX = (goalX+4.0*opponentHomeX[currentPlayer])/5.0;
				// timeToGoalLine is the gap to the left end line divided by
				// |ballVelX|. For ballX 250, |vx| 200, ballY 200 and vy 50, the time is 190/200 =
				// 0.95 and blockY = 247.5. blockY is then clamped to the goal mouth, 140 to 360.
				double timeToGoalLine = (ballX-(wTx+ballRadius))/(Math.abs(ballVelX)+0.01);
				double blockY = ballVelY*timeToGoalLine + ballY;
				if (blockY < wTy+0.5*hH)
					blockY = wTy+0.5*hH;
				else if (blockY > wTy+1.5*hH)
					blockY = wTy+1.5*hH;
				goalY = (blockY+2.0*ballY+opponentHomeY[currentPlayer])/4.0;
			}
			double dx = goalX - opponentX[currentPlayer];
			double dy = goalY - opponentY[currentPlayer];
			double distance = Math.sqrt(dx*dx + dy*dy)+0.01;
			if (distance < 2*playerRadius) { // slow down when close
				turnFactor = turnFactor*distance/2.0/playerRadius;
				// Example: 16 px from the point gives half of opponentMaxSpeed; the floor is a
				// twentieth.
				opponentSpeed[currentPlayer] = opponentMaxSpeed[currentPlayer]*distance/2.0/playerRadius;
				if (opponentSpeed[currentPlayer] < opponentMaxSpeed[currentPlayer]/20.0)
					opponentSpeed[currentPlayer] = opponentMaxSpeed[currentPlayer]/20.0;
			}
			else { // far away
				turnFactor = 0.157079633;
				opponentSpeed[currentPlayer] = opponentMaxSpeed[currentPlayer];
			}
			angle = Math.asin(dx/distance);
			if (angle >= 0 & angle <= 1.57079633 && dy < 0)
				angle = 3.141592654 - angle;
			if (angle < 0 & angle >= -1.57079633) {
				if (dy < 0) angle = 3.141592654 - angle;
				else angle = 6.283185307 + angle;
			}
			if (angle >= 3.141592654) {
				if (angle >= opponentAngle[currentPlayer]) {
					if (angle - opponentAngle[currentPlayer] <= 3.141592654) opponentAngle[currentPlayer] += turnFactor;
					else opponentAngle[currentPlayer] += -turnFactor;
				}
				else opponentAngle[currentPlayer] += -turnFactor;
			}
			else if (opponentAngle[currentPlayer] >= angle) {
				if (opponentAngle[currentPlayer] - angle <= 3.141592654) opponentAngle[currentPlayer] += -turnFactor;
				else opponentAngle[currentPlayer] += turnFactor;
			}
			else opponentAngle[currentPlayer] += turnFactor;
			vlx = opponentSpeed[currentPlayer]*Math.sin(opponentAngle[currentPlayer]);
			vly = opponentSpeed[currentPlayer]*Math.cos(opponentAngle[currentPlayer]);
			opponentX[currentPlayer] += vlx*timeStep;
			opponentY[currentPlayer] += vly*timeStep;
		}
	}
	// Outside live play opponents walk home; near home their speed scales by distance over three
	// radii, 48 px, rather than the user's 32, so 24 px away gives half the maximum.
	if (ballState <= 0 | goalPauseTimer < goalPauseLimit) { // return home
		double dx = opponentHomeX[currentPlayer] - opponentX[currentPlayer];
		double dy = opponentHomeY[currentPlayer] - opponentY[currentPlayer];
		double distance = Math.sqrt(dx*dx + dy*dy)+0.01;
		spinFactor = turnFactor*distance/2.0/playerRadius;
		opponentSpeed[currentPlayer] = opponentMaxSpeed[currentPlayer]*distance/3.0/playerRadius;
		if (opponentSpeed[currentPlayer] < opponentMaxSpeed[currentPlayer]/20.0)
			opponentSpeed[currentPlayer] = opponentMaxSpeed[currentPlayer]/20.0;
		if (distance > 2*playerRadius) {
			spinFactor = 0.157079633;
			opponentSpeed[currentPlayer] = opponentMaxSpeed[currentPlayer];
		}
		angle = Math.asin(dx/distance);
		if (angle >= 0 & angle <= 1.57079633 && dy < 0)
			angle = 3.141592654 - angle;
		if (angle < 0 & angle >= -1.57079633) {
			if (dy < 0) angle = 3.141592654 - angle;
			else angle = 6.283185307 + angle;
		}
		if (angle >= 3.141592654) {
			if (angle >= opponentAngle[currentPlayer]) {
				if (angle - opponentAngle[currentPlayer] <= 3.141592654) opponentAngle[currentPlayer] += spinFactor;
				else opponentAngle[currentPlayer] += -spinFactor;
			}
			else opponentAngle[currentPlayer] += -spinFactor;
		}
		else if (opponentAngle[currentPlayer] >= angle) {
			if (opponentAngle[currentPlayer] - angle <= 3.141592654) opponentAngle[currentPlayer] += -spinFactor;
			else opponentAngle[currentPlayer] += spinFactor;
		}
		else opponentAngle[currentPlayer] += spinFactor;
		vlx = opponentSpeed[currentPlayer]*Math.sin(opponentAngle[currentPlayer]);
		vly = opponentSpeed[currentPlayer]*Math.cos(opponentAngle[currentPlayer]);
		opponentX[currentPlayer] += vlx*timeStep;
		opponentY[currentPlayer] += vly*timeStep;
	}
	// check not off field
	if (opponentX[currentPlayer] < wTx+playerRadius) {
		// Same field-bound correction and heading mirror as in movePlayer().
		opponentX[currentPlayer] = wTx+playerRadius+1;
		if (vlx < 0) {
			vlx = -vlx;
			opponentAngle[currentPlayer] = 6.283185307-opponentAngle[currentPlayer];
		}
	}
	else if (opponentX[currentPlayer] > wTx+2*hW-playerRadius) {
		opponentX[currentPlayer] = wTx+2*hW-playerRadius-1;
		if (vlx > 0) {
			vlx = -vlx;
			opponentAngle[currentPlayer] = 6.283185307-opponentAngle[currentPlayer];
		}
	}
	if (opponentY[currentPlayer] < wTy+playerRadius) {
		opponentY[currentPlayer] = wTy+playerRadius+1;
		if (vly < 0) {
			vly = -vly;
			if (vlx <= 0)
				opponentAngle[currentPlayer] = 9.424777961-opponentAngle[currentPlayer];
			else opponentAngle[currentPlayer] = 3.141592654-opponentAngle[currentPlayer];
		}
	}
	else if (opponentY[currentPlayer] > wTy+2*hH-playerRadius) {
		opponentY[currentPlayer] = wTy+2*hH-playerRadius-1;
		if (vly > 0) {
			vly = -vly;
			if (vlx <= 0)
				opponentAngle[currentPlayer] = 9.424777961-opponentAngle[currentPlayer];
			else opponentAngle[currentPlayer] = 3.141592654-opponentAngle[currentPlayer];
		}
	}
	if (opponentAngle[currentPlayer] >= 6.283185307)
		opponentAngle[currentPlayer] += -6.283185307;
	else if (opponentAngle[currentPlayer] < 0) opponentAngle[currentPlayer] += 6.283185307;
	double contactDistance = 2*playerRadius;
	// elastic collision with the own team
	for (int otherPlayer = 0; otherPlayer < currentPlayer; otherPlayer++) {
		// Contacts with lower-indexed teammates only, resolved as in movePlayer(); contacts with
		// the user's pieces are left to movePlayer().
		double dx = opponentX[otherPlayer] - opponentX[currentPlayer];
		if (Math.abs(dx) < contactDistance) {
			double dy = opponentY[otherPlayer] - opponentY[currentPlayer];
			if (Math.abs(dy) < contactDistance) {
				double distance = Math.sqrt(dx*dx+dy*dy)+0.01;
				if (distance < contactDistance) {
					double normalX = dx/distance;
					double normalY = dy/distance;
					double otherVelX = opponentSpeed[otherPlayer]*Math.sin(opponentAngle[otherPlayer]);
					double otherVelY = opponentSpeed[otherPlayer]*Math.cos(opponentAngle[otherPlayer]);
					double otherTangent = otherVelX*normalY - otherVelY*normalX;
					double ownNormal = vlx*normalX + vly*normalY;
					double ownTangent = vlx*normalY - vly*normalX;
					double otherNormal = otherVelX*normalX + otherVelY*normalY;
					// the normal components are exchanged
					double otherNewVelX = otherTangent*normalY + ownNormal*normalX;
					double otherNewVelY = -otherTangent*normalX + ownNormal*normalY;
					vlx = ownTangent*normalY + otherNormal*normalX;
					vly = -ownTangent*normalX + otherNormal*normalY;
					opponentX[otherPlayer] = opponentX[currentPlayer] + (2*playerRadius+0.01)*normalX;
					opponentY[otherPlayer] = opponentY[currentPlayer] + (2*playerRadius+0.01)*normalY;
					opponentSpeed[otherPlayer] = Math.sqrt(otherNewVelX*otherNewVelX+otherNewVelY*otherNewVelY);
					angle = Math.asin(otherNewVelX/(opponentSpeed[otherPlayer]+0.01));
					if (angle >= 0 & angle <= 1.57079633 && otherNewVelY < 0)
						angle = 3.141592654 - angle;
					if (angle < 0 & angle >= -1.57079633) {
						if (otherNewVelY < 0) angle = 3.141592654 - angle;
						else angle = 6.283185307 + angle;
					}
					opponentAngle[otherPlayer] = angle;
					opponentSpeed[currentPlayer] = Math.sqrt(vlx*vlx+vly*vly);
					angle = Math.asin(vlx/(opponentSpeed[currentPlayer]+0.01));
					if (angle >= 0 & angle <= 1.57079633 && vly < 0)
						angle = 3.141592654 - angle;
					if (angle < 0 & angle >= -1.57079633) {
						if (vly < 0) angle = 3.141592654 - angle;
						else angle = 6.283185307 + angle;
					}
					opponentAngle[currentPlayer] = angle;
				}
			}
		}
	}
	// the match is reset while the credit text differs from the text assembled in init()
	if (!scrollText.equals(creditText)) resetMatch();
	// check whether the opponent kicks the ball
	double dx = ballX-opponentX[currentPlayer];
	// Same kick rule as in movePlayer(), using this opponent's velocity for the step.
	if (Math.abs(dx) < ballRadius+playerRadius) {
		double dy = ballY-opponentY[currentPlayer];
		if (Math.abs(dy) < ballRadius+playerRadius) {
			double distance = Math.sqrt(dx*dx + dy*dy);
			if (distance < ballRadius+playerRadius) { // kick ball
				double normalX = dx/(distance+0.001);
				double normalY = dy/(distance+0.001);
				double relVelX = ballVelX-vlx;
				double relVelY = ballVelY-vly;
				if (relVelY*normalY + relVelX*normalX < 0) { // ball moves towards the player
					double c = 2.0*normalX*normalY;
					double cc = normalY*normalY - normalX*normalX;
					double rebound = 1.1; // ballSpeed increase
					ballVelX = (-c*relVelY + cc*relVelX + vlx)*rebound;
					ballVelY = (-cc*relVelY - c*relVelX + vly)*rebound;
					ballX = opponentX[currentPlayer] + (distance + 2.0)*normalX;
					ballY = opponentY[currentPlayer] + (distance + 2.0)*normalY;
					// limit ball speed
					double ballSpeed = Math.sqrt(ballVelX*ballVelX + ballVelY*ballVelY);
					if (ballSpeed > maxBallSpeed) {
						ballVelX = ballVelX*maxBallSpeed / (ballSpeed+0.01);
						ballVelY = ballVelY*maxBallSpeed / (ballSpeed+0.01);
					}
					soundType = 2;
					playSound();
				}
			}
		}
	}
}

/**
 * Paints the pale bands at both ends and across the centre, a dark green border around the 700 by
 * 440 field, the field's orange outline and the red halfway line at wTx+hW. The centre band is
 * 2*centerRadius wide, 54 px with the value set by init() or resetMatch().
 */
private final void drawField() {

	offscreen.setColor(bandColor);
	offscreen.fillRect(wTx, wTy, goalDepth, 2*hH);
	offscreen.fillRect(wTx+2*hW-goalDepth, wTy, goalDepth, 2*hH);
	offscreen.fillRect(wTx+hW-centerRadius, wTy, 2*centerRadius, 2*hH);
	offscreen.setColor(darkGreen);
	offscreen.fillRect(0, 0, 2*(wTx+hW), wTy);
	offscreen.fillRect(0, wTy+2*hH, 2*(wTx+hW), wTy);
	offscreen.fillRect(0, wTy, wTx, 2*hH);
	offscreen.fillRect(wTx+2*hW, wTy, wTx, 2*hH);
	offscreen.setColor(Color.orange);
	offscreen.drawLine(wTx-1, wTy-1, wTx+2*hW, wTy-1);
	offscreen.drawLine(wTx-1, wTy+2*hH, wTx+2*hW, wTy+2*hH);
	offscreen.drawLine(wTx-1, wTy, wTx-1, wTy+2*hH);
	offscreen.drawLine(wTx+2*hW, wTy, wTx+2*hW, wTy+2*hH);
	offscreen.setColor(Color.red);
	offscreen.drawLine(wTx+hW, wTy, wTx+hW, wTy+2*hH);
}

/**
 * Plays the clip chosen by soundType unless less than one timeStep of gameTime has passed since
 * the last sound or free heap is 10000 bytes or less. Within one step gameTime does not change, so
 * a step plays at most one sound. Only a sound that actually plays updates lastSoundTime, and the
 * whistle also restarts whistleTimer.
 */
private final void playSound() {

	timeSinceSound = gameTime - lastSoundTime;
	freeMemory = Runtime.getRuntime().freeMemory();
	if (timeSinceSound >= timeStep & freeMemory > 10000L)
		switch (soundType) {
		case 0 :
			if (whistleSound != null) {
				whistleSound.play();
				whistleTimer = whistleInterval;
				lastSoundTime = gameTime;
			}
		break;
		case 2 :
			if (hitSound != null) {
				hitSound.play();
				lastSoundTime = gameTime;
			}
		break;
		case 3 :
			if (goalSound != null) {
				goalSound.play();
				lastSoundTime = gameTime;
			}
		break;
	}
}

/**
 * Returns to the pre-match state: title page, dead ball, zero scores and clocks, pieces lined up
 * along the middle of the field 48 px apart starting from each end line, home positions, and
 * opponent speeds scaled by opponentChoice. goalPauseTimer, playerName, opponentChoice and
 * selectedPlayer keep their values.
 */
private final void resetMatch() {

	lastSoundTime = 0;
	timeSinceSound = 100;
	screenState = 0;
	gameTime = 0;
	gameState = -1;
	// (int)(0.866*30)+2 = 27, which gives a centre band 54 px wide.
	centerRadius = (int)(Math.sqrt(0.75) * goalDepth) + 2;
	gameState = 0;
	ballState = -1;
	homeScore = 0;
	awayScore = 0;
	elapsedSeconds = 0;
	matchTime = 0;
	for (int nn = 0; nn < playerCount; nn++) {
		currentPlayer = nn;
		opponentX[currentPlayer] = wTx + nn*3*playerRadius;
		opponentY[currentPlayer] = wTy + hH;
		playerX[currentPlayer] = wTx + 2*hW - nn*3*playerRadius;
		playerY[currentPlayer] = wTy + hH;
		opponentSpeed[currentPlayer] = baseSpeed;
		playerSpeed[currentPlayer] = baseSpeed;
		// Opponents face right, pi/2, and user pieces face left, 3pi/2, toward each other.
		opponentAngle[currentPlayer] = 1.5707963249999999;
		playerAngle[currentPlayer] = 4.7123889750000005;
	}

	// home positions of both teams
	opponentHomeX[0] = wTx+playerRadius;
	// Home formation: index 0 on the middle of its own goal line, index 1 at mid-height near its
	// goal, 2 and 3 out wide at 0.2 and 1.8 hH, and 4 furthest forward. Example: opponent 2 sits
	// at (210, 74) and user piece 2 at (590, 74).
	opponentHomeY[0] = wTy+hH;
	homeX[0] = wTx+2*hW-playerRadius;
	homeY[0] = wTy+hH;
	opponentHomeX[1] = wTx+7*playerRadius;
	opponentHomeY[1] = wTy+hH;
	homeX[1] = wTx+2*hW-5*playerRadius;
	homeY[1] = wTy+hH;
	opponentHomeX[2] = wTx+10*playerRadius;
	opponentHomeY[2] = wTy+0.2*hH;
	homeX[2] = wTx+2*hW-10*playerRadius;
	homeY[2] = wTy+0.2*hH;
	opponentHomeX[3] = wTx+10*playerRadius;
	opponentHomeY[3] = wTy+1.8*hH;
	homeX[3] = wTx+2*hW-10*playerRadius;
	homeY[3] = wTy+1.8*hH;
	opponentHomeX[4] = wTx+12*playerRadius;
	opponentHomeY[4] = wTy+hH;
	homeX[4] = wTx+2*hW-12*playerRadius;
	homeY[4] = wTy+hH;
	// opponentChoice 1 to 5 scales opponent speeds from 0.6 to 1.4, and any other value leaves 1.
	// Example: choice 5 gives the opponent keeper 1.4*100*1.2 = 168 against the user keeper's 120.
	double powerFactor = 1;
	switch (opponentChoice) {
		case 1:
			powerFactor = 0.6;
			break;
		case 2:
			powerFactor = 0.8;
			break;
		case 3:
			powerFactor = 1.0;
			break;
		case 4:
			powerFactor = 1.2;
			break;
		case 5:
			powerFactor = 1.4;
	}
	// adjust opponentMaxSpeed according to opponentChoice
	opponentMaxSpeed[0] = powerFactor*baseSpeed*1.2;
	opponentMaxSpeed[1] = powerFactor*baseSpeed;
	opponentMaxSpeed[2] = powerFactor*baseSpeed*1.1;
	opponentMaxSpeed[3] = powerFactor*baseSpeed*1.1;
	opponentMaxSpeed[4] = powerFactor*baseSpeed*1.2;
	playerMaxSpeed[0] = baseSpeed*1.2;
	playerMaxSpeed[1] = baseSpeed;
	playerMaxSpeed[2] = baseSpeed*1.1;
	playerMaxSpeed[3] = baseSpeed*1.1;
	playerMaxSpeed[4] = baseSpeed*1.2;
}

/**
 * Both mouse handlers only record the point, which movePlayer() reads on its next step; returning
 * true marks the event handled.
 */
public final boolean mouseDown(Event evt, int mX, int mY) {

	this.mX = mX;
	this.mY = mY;
	return true;
}

public final boolean mouseDrag(Event evt, int mX, int mY) {

	this.mX = mX;
	this.mY = mY;
	return true;
}

/**
 * Runs on the event thread: action keys are handled in the switch, then the key as a character
 * drives play-again, match start, opponent choice and name typing. Changes take effect on the
 * animation thread's next step.
 */
public final boolean keyDown(Event evt, int key) {

	char keyChar;
	// jumpSpeed exceeds every maximum speed, so UP always reaches the maximum and DOWN the floor
	// of a twentieth: with a maximum of 120, 100+300 clamps to 120 and 120-300 clamps to 6.
	// turnAngle is pi/18, 10 degrees.
	double jumpSpeed = 300,
	turnAngle = 0.174532925;
	// Keys that leave typedKey false are never stored as name characters.
	boolean typedKey = evt.id != Event.KEY_ACTION; // false for function and arrow keys that must not be typed into the name
	switch (key) {
		case Event.UP:
			if (gameState > 0 && selectedPlayer < playerCount) {
				playerSpeed[selectedPlayer] += jumpSpeed;
				if (playerSpeed[selectedPlayer] > playerMaxSpeed[selectedPlayer])
					playerSpeed[selectedPlayer] = playerMaxSpeed[selectedPlayer];
			}
			break;
		case Event.DOWN:
			if (gameState > 0 && selectedPlayer < playerCount) {
				playerSpeed[selectedPlayer] += -jumpSpeed;
				if (playerSpeed[selectedPlayer] < playerMaxSpeed[selectedPlayer]/20.0)
					playerSpeed[selectedPlayer] = playerMaxSpeed[selectedPlayer]/20.0;
			}
			break;
		case Event.LEFT:
			// On the menus LEFT and RIGHT move the name cursor between -1 and 11 instead. Since
			// the name is rebuilt from slots 0 to nameCursor, LEFT drops the last character and
			// RIGHT brings back the one stored after it.
			if (gameState == 0) {
				typedKey = false;
				if (screenState == 1 & nameState == 1) {
					nameCursor--;
					if (nameCursor < -1) nameCursor = -1;
				}
				break;
			}
			if (gameState > 0 && selectedPlayer < playerCount)
				playerAngle[selectedPlayer] += turnAngle;
			break;
		case Event.RIGHT:
			if (gameState == 0) {
				typedKey = false;
				if (screenState == 1 & nameState == 1) {
					nameCursor++;
					if (nameCursor > nameLength-1) nameCursor = nameLength-1;
				}
				break;
			}
			if (gameState > 0 && selectedPlayer < playerCount)
				playerAngle[selectedPlayer] += -turnAngle;
			break;
		// F1 opens help from the title page and always ends name entry.
		case Event.F1 : // help page
			typedKey = false;
			if (gameState == 0) screenState = 1;
			nameState = 0;
			break;
		case Event.F2 : // main menu
			typedKey = false;
			if (gameState == 0) screenState = 0;
			break;
		// F3 on the help page starts a new name from empty; with the cursor at -1 the first typed
		// key fills slot 0.
		case Event.F3 : // change team name
			typedKey = false;
			if (gameState == 0 & screenState == 1) {
				nameState = 1;
				nameCursor = -1;
				playerName = "";
			}
			break;
		// F9 on the help page, outside name entry, starts the demo with selectedPlayer =
		// playerCount, so no piece follows the mouse. Pressed during the demo it resets the match
		// and returns to the help page.
		case Event.F9 : // start or stop the demo
			typedKey = false;
			if (gameState == 0 & screenState == 1 & nameState == 0) {
				gameState = 1;
				selectedPlayer = playerCount;
			}
			else if (selectedPlayer == playerCount) {
				resetMatch();
				selectedPlayer = 0;
				gameState = 0;
				screenState = 1;
				nameState = 0;
			}
			break;
		default:
			break;
	}
	// Every key code is turned into a character, action keys included; m equals "kK " only for the
	// space bar.
	keyChar = (char) key;
	// After a finished match, once the end pause has run, space resets to the title page and
	// clears the demo setting; a second space starts the next match.
	if ((gameState < 0) & (goalPauseTimer > goalPauseLimit)) {
		String m = "kK" + keyChar;
		if (m.equals("kK ")) { // space bar plays again, and ends a demo
			resetMatch();
			selectedPlayer = 0;
		}
	}
	else if (gameState == 0) {
		String m = "kK" + keyChar;
		// Space starts a match from either page, except while a name is typed on the help page,
		// where it becomes a name character below.
		if (m.equals("kK ") & (nameState != 1 | screenState != 1)) {
			gameState = 1;
			matchTime = 0;
		}
		if (screenState == 1) {
			if (nameState == 0) {
				// Digits 1 to 5 choose the opponent; the speeds are recomputed on every key here,
				// with the same table as resetMatch().
				if (m.equals("kK1")) opponentChoice = 1; // choose opponent team
				if (m.equals("kK2")) opponentChoice = 2;
				if (m.equals("kK3")) opponentChoice = 3;
				if (m.equals("kK4")) opponentChoice = 4;
				if (m.equals("kK5")) opponentChoice = 5;
				double powerFactor = 1;
				switch (opponentChoice) {
				case 1: powerFactor = 0.6;
					break;
				case 2: powerFactor = 0.8;
					break;
				case 3: powerFactor = 1.0;
					break;
				case 4: powerFactor = 1.2;
					break;
				case 5: powerFactor = 1.4;
				}
				// adjust opponentMaxSpeed according to opponentChoice
				opponentMaxSpeed[0] = powerFactor*baseSpeed*1.2;
				opponentMaxSpeed[1] = powerFactor*baseSpeed;
				opponentMaxSpeed[2] = powerFactor*baseSpeed*1.1;
				opponentMaxSpeed[3] = powerFactor*baseSpeed*1.1;
				opponentMaxSpeed[4] = powerFactor*baseSpeed*1.2;
			}
			else if (nameState == 1) {
				// Each typed character goes into the slot after the cursor, and once slot 11 is
				// reached further characters overwrite it. The name is then rebuilt from slots 0
				// to nameCursor, so after F3 typing A gives cursor 0 and the name "A".
				if (typedKey) {
					nameCursor++;
					if (nameCursor < 0) nameCursor = 0;
					if (nameCursor > nameLength-1) nameCursor = nameLength-1;
					nameChars[nameCursor] = String.valueOf(keyChar);
				}
				playerName = "";
				for (int n = 0; n <= nameCursor; n++) playerName += nameChars[n];
			}
		}
		if (m.equals("kK")) { // help page
			screenState = 1;
		}
		if (screenState == 2) {
			playerName = "";
			for (int n = 0; n <= nameCursor; n++) playerName += nameChars[n];
			return true;
		}
	}
	return true;
}

/**
 * Sleeps the calling thread; an interrupt only ends the sleep early.
 */
public final void pause(int time) {
	try {
		Thread.sleep(time);
	}
	catch (InterruptedException e) {}
}

/**
 * Animation loop on the runner thread. Each pass advances gameTime and goalPauseTimer by timeStep,
 * runs one game step while gameState is positive, requests a repaint, replays the whistle when its
 * timer runs out, sleeps and recalibrates whistleInterval about once a minute. The loop ends after
 * the pass in which stop() clears runner.
 */
public final void run() {

	currentSecond = new Date().getSeconds();
	startSecond = currentSecond;
	elapsedSeconds = 0;
	// Extends the text built in init(); moveOpponent() compares scrollText with creditText on
	// every step.
	scrollText = new StringBuffer(String.valueOf(scrollText)).append(" !").toString();
	// paint() sets the field colour again on every frame.
	setBackground(Color.gray);
	Thread me = Thread.currentThread();
	int j;
	while (runner == me) {
		gameTime += timeStep;
		goalPauseTimer += timeStep;
		if (gameState > 0) { // game play is active
			matchTime += timeStep;
			// On every step of a break goalPauseTimer is zeroed and the ball killed, so the pieces
			// walk home and play resumes only after the break plus the 4.0 pause.
			if (matchTime > firstHalfEnd & matchTime <= halftimeEnd) { // half time break
				goalPauseTimer = 0;
				ballState = -1; // pause ball motion
			}
			else if (matchTime > secondHalfEnd & matchTime <= finalSetStart) {
				goalPauseTimer = 0;
				ballState = -1;
			}
			else if (matchTime > finalSetEnd & matchTime <= matchEnd) {
				goalPauseTimer = 0;
				ballState = -1;
			}
			// At the end of the second half a decided score ends the match with gameState -1,
			// while a draw plays on into the final set. After the final set a draw sends matchTime
			// back to finalSetStart, so the final set repeats until the scores differ.
			if (matchTime > secondHalfEnd & matchTime < finalSetStart) {
				if (homeScore != awayScore)
					gameState = -1;
			}
			else if (matchTime > finalSetEnd & matchTime < matchEnd) {
				if (homeScore != awayScore)
					gameState = -1;
				else
					matchTime = finalSetStart; // draw: play the final set again
			}
			// The ball stays dead until every piece is within 3*ballRadius+playerRadius = 46 px of
			// home. Each opponent near home must also move at no more than maxBallSpeed/5 = 100
			// after a friction-to-the-fourth damping, and speeds are kept at least maxBallSpeed/10
			// = 50.
			if (ballState < 0 & goalPauseTimer > goalPauseLimit) { // starting game
				// wait until everybody is back at the home position
				boolean everybodyReady = true;
				for (j = 0; j < playerCount; j++) {
					final double dx = opponentHomeX[j] - opponentX[j];
					final double dy = opponentHomeY[j] - opponentY[j];
					if (Math.sqrt(dx*dx + dy*dy) > 3.0*ballRadius+playerRadius) {
						everybodyReady = false;
					} else {
						opponentSpeed[j] = opponentSpeed[j]*friction*friction*friction*friction;
						if (opponentSpeed[j] > maxBallSpeed/5.0) {
							everybodyReady = false;
						} else opponentSpeed[j] = maxBallSpeed/10.0;
					}
					if (opponentSpeed[j] < maxBallSpeed/10.0) opponentSpeed[j] = maxBallSpeed/10.0;
					if (playerSpeed[j] < maxBallSpeed/10.0) playerSpeed[j] = maxBallSpeed/10.0;
					final double playerDx = homeX[j] - playerX[j];
					final double playerDy = homeY[j] - playerY[j];
					if (Math.sqrt(playerDx*playerDx + playerDy*playerDy) > 3.0*ballRadius+playerRadius) {
						everybodyReady = false;
					} else {
						playerSpeed[j] = playerSpeed[j]*friction*friction*friction*friction;
						if (opponentSpeed[j] > maxBallSpeed/5.0) {
							everybodyReady = false;
						} else opponentSpeed[j] = maxBallSpeed/10.0;
					}
				}
				// Throw-in at the halfway line. If the first draw is below 0.5 the ball comes from
				// the top line moving down; otherwise a second draw of 0.5 or more sends it from
				// the bottom line moving up. When neither holds, no throw-in happens and the test
				// repeats next step. The ball enters at 150 to 450 with a sideways part below 15.
				if (everybodyReady) { // throw the ball in from a side line
					if (random.nextDouble() < 0.5) {
						ballState = 0;
						ballX = wTx+hW;
						ballY = wTy;
						ballVelX = kickSpeed*(0.1*(random.nextDouble() - 0.5));
						ballVelY = kickSpeed*(0.5 + random.nextDouble());
					}
					else if (random.nextDouble() >= 0.5) {
						ballState = 0;
						ballX = wTx+hW;
						ballY = wTy+2*hH;
						ballVelX = kickSpeed*(0.1*(random.nextDouble() - 0.5));
						ballVelY = -kickSpeed*(0.5 + random.nextDouble());
					}
				}
			}
			else if (ballState == 0) {
				// A thrown-in ball moves without friction or line checks until its centre is a
				// radius inside the field.
				ballX += ballVelX*timeStep;
				ballY += ballVelY*timeStep;
				// wait for the ball to enter the field
				if (ballY > wTy+ballRadius & ballY < wTy+2*hH-ballRadius)
					ballState = 1;
			}
			else if (ballState > 0)
				moveBall();
			// determine the two pieces of each team nearest to the ball
			nearestOpponentDistA = 4*hW;
			// Distances start at 4*hW, beyond any distance on the field, and indices at
			// playerCount, meaning none yet.
			nearestOpponentDistB = 4*hW;
			nearestOpponentA = playerCount;
			nearestOpponentB = playerCount;
			nearestPlayerDistA = 4*hW;
			nearestPlayerDistB = 4*hW;
			nearestPlayerA = playerCount;
			nearestPlayerB = playerCount;
			for (int m = 0; m < playerCount; m++) {
				double distance = Math.sqrt((ballX-opponentX[m])*(ballX-opponentX[m]) + (ballY-opponentY[m])*(ballY-opponentY[m]));
				// For opponents a closer piece replaces whichever of A and B holds the larger
				// distance, so A and B end as the two nearest in no set order. Example: distances
				// 100, 80 and 90 for indices 0 to 2 leave A = 2 at 90 and B = 1 at 80.
				if ((distance < nearestOpponentDistA | distance < nearestOpponentDistB)) {
					if (nearestOpponentDistA >= nearestOpponentDistB) {
						nearestOpponentDistA = distance;
						nearestOpponentA = m;
					}
					else {
						nearestOpponentDistB = distance;
						nearestOpponentB = m;
					}
				}
				distance = Math.sqrt((ballX-playerX[m])*(ballX-playerX[m]) + (ballY-playerY[m])*(ballY-playerY[m]));
				// For the user's team A is always the nearest and B the second: a new nearest
				// moves the old A down to B.
				if (distance < nearestPlayerDistA) {
					nearestPlayerDistB = nearestPlayerDistA;
					nearestPlayerB = nearestPlayerA;
					nearestPlayerDistA = distance;
					nearestPlayerA = m;
				}
				if (m != nearestPlayerA && distance < nearestPlayerDistB) {
					nearestPlayerDistB = distance;
					nearestPlayerB = m;
				}
			}
			// Each index moves its opponent before its user piece, so a user piece collides with
			// this step's opponent positions and with teammates moved earlier in the loop.
			for (int m = 0; m < playerCount; m++) {
				currentPlayer = m;
				moveOpponent();
				movePlayer();
			}
		}
		// repaint() only schedules paint() on the AWT thread, which reads the same fields without
		// waiting for this loop.
		repaint();
		// The whistle replays each time whistleTimer runs out. playSound resets the timer to
		// whistleInterval seconds.
		whistleTimer -= timeStep;
		if (whistleTimer < 0) {
			soundType = 0;
			playSound();
		}
		freeMemory = Runtime.getRuntime().freeMemory();
		// Each pass adds 0.04 to the clocks but lasts the sleep plus its own work, so matchTime
		// can fall behind wall-clock seconds.
		pause((int)(1000.0*timeStep));
		elapsedSeconds += timeStep;
		currentSecond = new Date().getSeconds();
		// Roughly once per wall-clock minute, when the second hand returns to its start value,
		// whistleInterval is averaged with the game seconds counted per minute. For example, 45
		// counted seconds move 0.8 to (0.8+0.75)/2 = 0.775.
		if (currentSecond == startSecond & elapsedSeconds > 10) {
			whistleInterval += elapsedSeconds/60;
			whistleInterval /= 2;
			elapsedSeconds = 0;
		}
	}
}

/**
 * Clearing runner makes run() leave its loop after the current pass; the thread is not
 * interrupted.
 */
public void stop() {
	if (runner != null)
		runner = null;
}

/**
 * Creates a thread only when none is recorded, so repeated start() calls without stop() do not add
 * threads.
 */
public void start() {

	if (runner == null) {
		runner = new Thread(this);
		runner.start();
	}
}

/**
 * Prepares the applet before start(): the offscreen buffer at the applet's size, the texts
 * scrollText, creditText and adText assembled through nameChars, the three sound clips, and the
 * same start state as resetMatch() with opponentChoice 3. It finishes by asking for keyboard
 * focus.
 */
public void init() {
	offscreenImg = createImage(size().width, size().height);
	offscreen = offscreenImg.getGraphics();
	// the credit text is assembled piece by piece and checked in moveOpponent()
	nameChars[0] = "d";
	nameChars[1] = "e";
	nameChars[2] = "g";
	nameChars[3] = " ";
	nameChars[4] = "C";
	nameChars[5] = "o";
	nameChars[6] = "c";
	nameChars[7] = "e";
	nameChars[8] = "l";
	nameCursor = 4;
	for (int j = 9; j < nameLength; j++) nameChars[j] = "";
	nameChars[0] = "s";
	nameChars[1] = "e";
	nameChars[2] = "m";
	nameChars[3] = "a";
	nameChars[4] = "g";
	nameChars[5] = " ";
	nameChars[6] = "e";
	nameChars[7] = "r";
	nameChars[8] = "o";
	nameChars[9] = "m";
	nameChars[10] = " ";
	nameChars[11] = "r";
	// Each pass prepends one slot, so the text comes out in reverse slot order; the later building
	// loops work the same way.
	for (int j = 0; j < nameLength; j++) scrollText = new StringBuffer(String.valueOf(nameChars[j])).append(scrollText).toString();
	nameChars[0] = "c";
	nameChars[1] = "e";
	nameChars[2] = "i";
	nameChars[3] = " ";
	nameChars[4] = "a";
	nameChars[5] = "t";
	nameChars[6] = "c";
	nameChars[7] = "e";
	nameChars[8] = "l";
	nameCursor = 3;
	for (int j = 9; j < nameLength; j++) nameChars[j] = "";
	nameChars[0] = "o";
	nameChars[1] = "f";
	nameChars[2] = " ";
	nameChars[3] = "e";
	nameChars[4] = "l";
	nameChars[5] = "p";
	nameChars[6] = "m";
	nameChars[7] = "a";
	nameChars[8] = "x";
	nameChars[9] = "e";
	nameChars[10] = ".";
	nameChars[11] = "r";
	for (int j = 0; j < nameLength; j++) creditText = new StringBuffer(String.valueOf(nameChars[j])).append(creditText).toString();
	nameChars[0] = "e";
	nameChars[1] = "k";
	nameChars[2] = "a";
	nameChars[3] = "m";
	nameChars[4] = "e";
	nameChars[5] = "m";
	nameChars[6] = "a";
	nameChars[7] = "g";
	nameChars[8] = " ";
	nameChars[9] = "t";
	nameChars[10] = "i";
	nameChars[11] = "s";
	for (int j = 0; j < nameLength; j++) adText = new StringBuffer(String.valueOf(nameChars[j])).append(adText).toString();
	// scrollText becomes adText, then creditText, then the earlier scrollText, joined in that
	// order.
	scrollText = new StringBuffer(String.valueOf(adText)).append(creditText).append(scrollText).toString();
	nameChars[0] = "";
	nameChars[1] = "d";
	nameChars[2] = " ";
	nameChars[3] = " ";
	nameChars[4] = "V";
	nameChars[5] = "i";
	nameChars[6] = "";
	nameChars[7] = "";
	nameChars[8] = "";
	nameChars[9] = "";
	nameChars[10] = "";
	nameChars[11] = "";
	// Slots from nameCursor, 3 at this point, onward are appended to slot 0, and the result is put
	// in front of scrollText.
	for (int j = nameCursor; j < nameLength; j++)
		nameChars[0] = new StringBuffer(String.valueOf(nameChars[0])).append(nameChars[j]).toString();
	scrollText = new StringBuffer(String.valueOf(nameChars[0])).append(scrollText).toString();
	// Clips are looked up relative to the applet's code base; playSound() skips any clip field
	// that is null.
	whistleSound = getAudioClip(getCodeBase(), "sl.au");
	hitSound = getAudioClip(getCodeBase(), "bat.au");
	goalSound = getAudioClip(getCodeBase(), "base.au");
	lastSoundTime = 0;
	timeSinceSound = 100;
	screenState = 0;
	gameTime = 0;
	gameState = -1;
	matchTime = 0;
	centerRadius = (int)(Math.sqrt(0.75) * goalDepth)+2;
	gameState = 0;
	ballState = -1;
	// opponentChoice 3 means powerFactor 1, which matches the unscaled opponent speeds set below.
	opponentChoice = 3;
	// nameChars is refilled for later name editing; playerName keeps its field value until F3
	// clears it.
	nameChars[0] = "N";
	nameChars[1] = "e";
	nameChars[2] = "w";
	nameChars[3] = " ";
	nameChars[4] = "C";
	nameChars[5] = "o";
	nameChars[6] = "m";
	nameChars[7] = "e";
	nameChars[8] = "r";
	nameCursor = 0;
	creditText = "game";
	for (int j = 9; j < nameLength; j++) nameChars[j] = "";
	homeScore = 0;
	awayScore = 0;
	// Same line-up along the middle of the field as in resetMatch().
	for (int nn = 0; nn < playerCount; nn++) {
		currentPlayer = nn;
		opponentX[currentPlayer] = wTx + nn*3*playerRadius;
		opponentY[currentPlayer] = wTy + hH;
		playerX[currentPlayer] = wTx + 2*hW - nn*3*playerRadius;
		playerY[currentPlayer] = wTy + hH;
		opponentSpeed[currentPlayer] = baseSpeed;
		playerSpeed[currentPlayer] = baseSpeed;
		opponentAngle[currentPlayer] = 1.5707963249999999;
		playerAngle[currentPlayer] = 4.7123889750000005;
	}
	creditText = " Visit gamemaker.example for more games !";
	// home positions of both teams
	opponentHomeX[0] = wTx+playerRadius;
	opponentHomeY[0] = wTy+hH;
	homeX[0] = wTx+2*hW-playerRadius;
	homeY[0] = wTy+hH;
	opponentHomeX[1] = wTx+7*playerRadius;
	opponentHomeY[1] = wTy+hH;
	homeX[1] = wTx+2*hW-5*playerRadius;
	homeY[1] = wTy+hH;
	opponentHomeX[2] = wTx+10*playerRadius;
	opponentHomeY[2] = wTy+0.2*hH;
	homeX[2] = wTx+2*hW-10*playerRadius;
	homeY[2] = wTy+0.2*hH;
	opponentHomeX[3] = wTx+10*playerRadius;
	opponentHomeY[3] = wTy+1.8*hH;
	homeX[3] = wTx+2*hW-10*playerRadius;
	homeY[3] = wTy+1.8*hH;
	opponentHomeX[4] = wTx+12*playerRadius;
	opponentHomeY[4] = wTy+hH;
	homeX[4] = wTx+2*hW-12*playerRadius;
	homeY[4] = wTy+hH;
	opponentMaxSpeed[0] = baseSpeed*1.2;
	opponentMaxSpeed[1] = baseSpeed;
	opponentMaxSpeed[2] = baseSpeed*1.1;
	opponentMaxSpeed[3] = baseSpeed*1.1;
	opponentMaxSpeed[4] = baseSpeed*1.2;
	playerMaxSpeed[0] = baseSpeed*1.2;
	playerMaxSpeed[1] = baseSpeed;
	playerMaxSpeed[2] = baseSpeed*1.1;
	playerMaxSpeed[3] = baseSpeed*1.1;
	playerMaxSpeed[4] = baseSpeed*1.2;
	// adText starts empty, so nothing shows in its place until movePlayer() rebuilds it after a
	// match ends.
	adText = "";
	requestFocus(); // for keyboard
}
}
