package fi.lansabex.m2g;

import java.util.concurrent.CountDownLatch;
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

	protected void startApp() {
		instance = this;
		started.countDown();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
