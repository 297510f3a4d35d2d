/*
 * Example MIDlet: plays example.svg through an SVGAnimator on its target Canvas. A click on the
 * ball, or the fire key, changes the ball's fill; the commands pause, play and stop the animator.
 */
package example;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.m2g.SVGAnimator;
import javax.microedition.m2g.SVGEventListener;
import javax.microedition.m2g.SVGImage;
import javax.microedition.m2g.ScalableImage;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGRGBColor;
import org.w3c.dom.svg.SVGSVGElement;

/**
 * Acts as the MIDlet, as the command listener of the animator's canvas, as the SVG event listener
 * fed by the animator, and as the DOM listener registered on the ball element.
 */
public class ExampleMIDlet extends MIDlet implements CommandListener, SVGEventListener, EventListener {
	private final Command play = new Command("Play", Command.SCREEN, 1);
	private final Command pause = new Command("Pause", Command.SCREEN, 2);
	private final Command stop = new Command("Stop", Command.STOP, 3);
	private SVGImage image;
	private SVGAnimator animator;
	private SVGElement ball;
	private Canvas canvas;

	protected void startApp() throws MIDletStateChangeException {
		// startApp runs again after a resume; once the animator exists, the image, listeners and
		// canvas are kept rather than built a second time.
		if (animator != null) {
			return;
		}
		try {
			// A parse failure raises IOException, which is rethrown as MIDletStateChangeException
			// with the same message so the MIDlet does not start.
			image = (SVGImage) ScalableImage.createImage(getClass().getResourceAsStream("/example.svg"), null);
		} catch (IOException e) {
			throw new MIDletStateChangeException(e.getMessage());
		}
		ball = (SVGElement) image.getDocument().getElementById("ball");
		// A pointer click and a fire-key activation both reach handleEvent: keyPressed focuses the
		// ball and calls activate, which fires DOMActivate.
		ball.addEventListener("click", this, false);
		ball.addEventListener("DOMActivate", this, false);

		animator = SVGAnimator.createAnimator(image);
		animator.setSVGEventListener(this);
		// The factory without a base class is used here, and its target component is cast to an
		// LCDUI Canvas so it can carry the commands.
		canvas = (Canvas) animator.getTargetComponent();
		canvas.addCommand(pause);
		canvas.addCommand(stop);
		canvas.setCommandListener(this);
		// Sizes the viewport to the canvas before the first frame; later size changes arrive
		// through sizeChanged from the animator.
		sizeChanged(canvas.getWidth(), canvas.getHeight());
		Display.getDisplay(this).setCurrent(canvas);
		animator.play();
	}

	/** The ball was clicked or activated: swap its fill between red and blue. */
	public void handleEvent(Event evt) {
		SVGSVGElement root = (SVGSVGElement) image.getDocument().getDocumentElement();
		SVGRGBColor fill = ball.getRGBColorTrait("fill");
		// A fill whose red is 255 becomes blue (0,0,255) and any other fill becomes red, so each
		// event alternates the ball between red and blue.
		ball.setRGBColorTrait("fill", fill.getRed() == 255
			? root.createSVGRGBColor(0, 0, 255) : root.createSVGRGBColor(255, 0, 0));
	}

	public void commandAction(Command c, Displayable d) {
		// Both toggle commands are removed first, so after any command exactly one of Play or
		// Pause is on the canvas.
		canvas.removeCommand(play);
		canvas.removeCommand(pause);
		if (c == pause) {
			animator.pause();
			canvas.addCommand(play);
		} else if (c == play) {
			animator.play();
			canvas.addCommand(pause);
		} else {
			// Stop is the only other command added, and after it Play restarts the animator.
			animator.stop();
			canvas.addCommand(play);
		}
	}

	public void keyPressed(int keyCode) {
		// Only the fire game action is handled; all other keys are ignored.
		if (canvas.getGameAction(keyCode) == Canvas.FIRE) {
			image.focusOn(ball);
			image.activate();
		}
	}

	public void keyReleased(int keyCode) {
	}

	public void pointerPressed(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
	}

	public void hideNotify() {
	}

	public void showNotify() {
	}

	public void sizeChanged(int width, int height) {
		image.setViewportWidth(width);
		image.setViewportHeight(height);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
