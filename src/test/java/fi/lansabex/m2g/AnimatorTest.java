/*
 * Runs an animator over a one-rectangle image on the headless MIDlet's display and checks its life
 * cycle end to end. A static Listener writes key, pointer and show events into the shared seen
 * list, and the DOM click listener writes there too; the test polls that list through await. After
 * the show event it plays the animator and checks that document time advances, that invokeAndWait
 * runs its task on another thread, that invokeLater runs, and that a pointer press reaches both
 * listeners. It then checks that pause freezes time, and that a stopped animator and bad arguments
 * throw.
 */
package fi.lansabex.m2g;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.m2g.*;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.w3c.dom.svg.*;

class AnimatorTest {
	/**
	 * Copy-on-write because the animator's thread adds entries while the test thread reads them.
	 */
	static final List<String> seen = new CopyOnWriteArrayList<>();

	static class Listener implements SVGEventListener {
		public void keyPressed(int keyCode) { seen.add("key " + keyCode); }
		public void keyReleased(int keyCode) {}
		public void pointerPressed(int x, int y) { seen.add("pointer " + x + "," + y); }
		public void pointerReleased(int x, int y) {}
		public void hideNotify() {}
		public void showNotify() { seen.add("show"); }
		public void sizeChanged(int width, int height) {}
	}

	/**
	 * Polls up to 200 times at 10 ms, about two seconds, then asserts once more so that a timeout
	 * fails with the given message.
	 */
	private static void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(done.getAsBoolean(), what);
	}

	@Test
	void playsPausesStopsAndRunsTasks() throws Exception {
		TestMIDlet midlet = TestMIDlet.start();
		SVGImage img = TestMIDlet.load("width='50' height='50'", "<rect id='r' width='10' height='10'/>");
		SVGSVGElement root = (SVGSVGElement) img.getDocument().getDocumentElement();
		((SVGElement) img.getDocument().getElementById("r")).addEventListener("click", e -> seen.add("click"), false);
		SVGAnimator animator = SVGAnimator.createAnimator(img);
		animator.setSVGEventListener(new Listener());
		// With 0.01 s steps, time passes the 0.05 s threshold below after more than five ticks.
		animator.setTimeIncrement(0.01f);
		Display.getDisplay(midlet).setCurrent((Canvas) animator.getTargetComponent());
		await("shown", () -> seen.contains("show"));

		animator.play();
		await("time moves", () -> root.getCurrentTime() > 0.05f);
		Thread[] ran = new Thread[1];
		animator.invokeAndWait(() -> ran[0] = Thread.currentThread());
		assertNotSame(Thread.currentThread(), ran[0]);
		CountDownLatch later = new CountDownLatch(1);
		animator.invokeLater(later::countDown);
		assertTrue(later.await(2, TimeUnit.SECONDS));

		// The point (5,5) lies inside the 10 by 10 rectangle at the origin, so the press also
		// produces a click on r.
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().pointerPressed(5, 5);
		await("pointer and click", () -> seen.contains("pointer 5,5") && seen.contains("click"));

		animator.pause();
		float paused = root.getCurrentTime();
		Thread.sleep(100);
		assertEquals(paused, root.getCurrentTime());
		animator.stop();
		assertThrows(IllegalStateException.class, animator::stop);
		assertThrows(IllegalStateException.class, animator::pause);
		assertThrows(IllegalStateException.class, () -> animator.invokeLater(() -> {}));
		assertThrows(IllegalArgumentException.class, () -> animator.setTimeIncrement(0));
		assertThrows(IllegalArgumentException.class, () -> SVGAnimator.createAnimator(img, "java.awt.Canvas"));
	}
}
