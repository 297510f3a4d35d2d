package fi.lansabex.m2g;

import java.io.ByteArrayInputStream;
import java.util.concurrent.CountDownLatch;
import javax.microedition.m2g.ScalableImage;
import javax.microedition.m2g.SVGImage;
import javax.microedition.midlet.MIDlet;
import org.microemu.app.Headless;

/** Started under MicroEmulator's Headless runner so that tests call the library from a running MIDlet. */
public class TestMIDlet extends MIDlet {
	static final CountDownLatch started = new CountDownLatch(1);
	static TestMIDlet instance;

	static synchronized TestMIDlet start() throws InterruptedException {
		if (instance == null) {
			Headless.main(new String[] { "--appclassloader", "system", TestMIDlet.class.getName() });
			started.await();
		}
		return instance;
	}

	/** Loads an SVG document with the given root attributes and children through the public factory. */
	static SVGImage load(String rootAttributes, String children) throws java.io.IOException {
		String svg = "<svg xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink' "
			+ rootAttributes + ">" + children + "</svg>";
		return (SVGImage) ScalableImage.createImage(new ByteArrayInputStream(svg.getBytes()), null);
	}

	protected void startApp() {
		instance = this;
		started.countDown();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
