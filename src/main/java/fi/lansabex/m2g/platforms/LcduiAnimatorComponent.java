/*
 * Provides an LCDUI Canvas that shows an SVGImageImpl through its own ScalableGraphicsImpl. It
 * forwards key, pointer, show, hide and resize events to an optional SVGEventListener. A pointer
 * press is also sent into the image as a "click" event. paint fills the canvas area outside the
 * image viewport with white, renders the image at the origin, and always leaves the graphics
 * unbound, swallowing any error.
 */
package fi.lansabex.m2g.platforms;

import fi.lansabex.commons.HGContext;
import fi.lansabex.m2g.AnimatorComponent;
import fi.lansabex.m2g.SVGImageImpl;
import fi.lansabex.m2g.ScalableGraphicsImpl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m2g.SVGEventListener;

/*
* Animator component implementation using
* javax.microedition.lcdui.Canvas
*/
public class LcduiAnimatorComponent extends Canvas implements AnimatorComponent {
    private SVGImageImpl m_image;
    /**
     * One renderer per canvas, kept for the component's lifetime and reused by every paint.
     */
    private final ScalableGraphicsImpl m_graphics = new ScalableGraphicsImpl();
    private SVGEventListener m_listener;

    private static final int BACKGROUND_COLOR = 0xFFFFFFFF; // opaque white

    public LcduiAnimatorComponent() {
        // The colour's alpha byte is 0xFF, so the renderer treats the background as opaque.
        m_graphics.setBackgroundColor(BACKGROUND_COLOR);
    }

    public void init(String canvasClass) {
        // Null or exactly the Canvas class name is accepted; any other base class throws.
        if (canvasClass != null && !canvasClass.equals("javax.microedition.lcdui.Canvas")) {
            throw new IllegalArgumentException("unsupported componentBaseClass");
        }
    }

    public void setSVGImage(SVGImageImpl image) {
        m_image = image;
    }

    public void setSVGEventListener(SVGEventListener listener) {
        m_listener = listener;
    }

    /*
    * Key and pointer events must propagate to the SVGEventListener
    */
    protected void keyPressed(int keyCode) {
        // The field is read once, so the null check and the call use the same listener even if it
        // is replaced meanwhile.
        SVGEventListener listener = m_listener;
        if (listener != null) {
            listener.keyPressed(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        SVGEventListener listener = m_listener;
        if (listener != null) {
            listener.keyReleased(keyCode);
        }
    }

    protected void pointerPressed(int x,int y) {
        SVGEventListener listener = m_listener;
        if (listener != null) {
            listener.pointerPressed(x, y);
        }
        // Sent whether or not a listener exists, using the canvas coordinates; m_image must be set
        // before a pointer press arrives.
        m_image.dispatchMouseEvent("click", x, y);
    }

    protected void pointerReleased(int x,int y) {
        SVGEventListener listener = m_listener;
        if (listener != null) {
            listener.pointerReleased(x, y);
        }
    }

    /*
    * Show, hide and size changed propagate to the SVGEventListener
    */

    protected void showNotify() {
        SVGEventListener listener = m_listener;
        if (listener != null) {
            listener.showNotify();
        }
    }

    protected void hideNotify() {
        SVGEventListener listener = m_listener;
        if (listener != null) {
            listener.hideNotify();
        }
    }

    protected void sizeChanged(int w,int h) {
        SVGEventListener listener = m_listener;
        if (listener != null) {
            listener.sizeChanged(w, h);
        }
    }

    protected void paint(Graphics g) {
        // Holding the same lock that ScalableGraphicsImpl uses keeps the release, bind, render and
        // release steps together.
        synchronized (HGContext.class) {
            // release any target that is still bound

            try {
                // Clears any binding left by an earlier paint that failed midway, since bindTarget
                // would otherwise throw. The IllegalStateException raised when nothing is bound is
                // ignored.
                m_graphics.releaseTarget();
            } catch (Throwable t) {
            }

            // paint

            try {
                int canvasWidth = getWidth();
                int canvasHeight = getHeight();
                int imageWidth = m_image.getViewportWidth();
                int imageHeight = m_image.getViewportHeight();
                // LCDUI's setColor ignores the high byte, so this gives white.
                g.setColor(BACKGROUND_COLOR);
                // For a 240x320 canvas and a 200x300 image, this fills a 40x320 strip at x=200,
                // and the next fill covers a 240x20 strip at y=300.
                if (imageWidth < canvasWidth) {
                    g.fillRect(imageWidth, 0, canvasWidth - imageWidth, canvasHeight);
                }
                if (imageHeight < canvasHeight) {
                    g.fillRect(0, imageHeight, canvasWidth, canvasHeight - imageHeight);
                }
                m_graphics.bindTarget(g);
                // The image always sits at the top-left corner, covering the area the fills above
                // leave untouched.
                m_graphics.render(0, 0, m_image);
            } catch (Throwable t) {
                // intentional
            }

            // release the target again

            try {
                // Leaves no binding behind after paint returns.
                m_graphics.releaseTarget();
            } catch (Throwable t) {
            }
        }
    }

    public void repaintImage() {
        // Only schedules a repaint; paint runs later on the UI thread.
        repaint();
    }
}
