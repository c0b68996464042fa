import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.sound.sampled.AudioSystem;

/**
 * The host's part for the tests, as javaws gives it to an applet: a frame of 800 x 500 that holds
 * it, the build's target folder as its code base (the three .au files lie there), and audio clips
 * that count how often they are played.
 */
class AppletHost implements AppletStub, AppletContext {

	final Frame frame = new Frame("CSoccer");
	final URL codeBase;
	final Map<String, AtomicInteger> plays = new ConcurrentHashMap<>();

	AppletHost(Applet applet) throws MalformedURLException {
		codeBase = new File("target").getAbsoluteFile().toURI().toURL();
		applet.setStub(this);
		frame.add(applet);
		frame.setSize(800, 500);
		frame.setVisible(true);
	}

	int plays(String file) {
		AtomicInteger count = plays.get(file);
		return count == null ? 0 : count.get();
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return codeBase; }
	public URL getCodeBase() { return codeBase; }
	public String getParameter(String name) { return null; }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) {}

	/** Like a real host, this gives no clip for a file that is missing or holds no sound. */
	public AudioClip getAudioClip(URL url) {
		try {
			AudioSystem.getAudioFileFormat(url);
		}
		catch (Exception e) {
			return null;
		}
		AtomicInteger count = plays.computeIfAbsent(new File(url.getPath()).getName(), file -> new AtomicInteger());
		return new AudioClip() {
			public void play() { count.incrementAndGet(); }
			public void loop() {}
			public void stop() {}
		};
	}

	public Image getImage(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
	public void showDocument(URL url) {}
	public void showDocument(URL url, String target) {}
	public void showStatus(String status) {}
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
