/*
 * Exposes the native SVG root element's zoom, rotation, pan and animation time to Java, and makes
 * the value objects that go with it. Every native call runs while holding the HGContext.class lock
 * and is followed by Library.get().returnFromNative(). Each setter gets an int back from native
 * code, which returnFromNative turns into the NativeProxy of a callback list. That list goes to
 * Library.processCallbacks only after the lock is released. The factory methods create new native
 * matrices, rectangles and paths in the current context; only colours are plain Java objects.
 */
package fi.lansabex.m2g;

import fi.lansabex.commons.HGContext;
import fi.lansabex.commons.NativeProxy;

import org.w3c.dom.svg.SVGException;
import org.w3c.dom.svg.SVGMatrix;
import org.w3c.dom.svg.SVGPath;
import org.w3c.dom.svg.SVGPoint;
import org.w3c.dom.svg.SVGRGBColor;
import org.w3c.dom.svg.SVGRect;
import org.w3c.dom.svg.SVGSVGElement;

final class SVGSVGElementImpl extends SVGLocatableElementImpl implements SVGSVGElement {

    /**
     * Wraps a native element that already exists; no native object is created here.
     */
    SVGSVGElementImpl(NativeProxy peer) {
        setPeer(peer);
    }

    public float getCurrentScale() {
        synchronized (HGContext.class) {
            // The native call and the no-argument returnFromNative must both run inside the lock,
            // even though the result is only a float.
            float result = getCurrentScale(getHandle());
            Library.get().returnFromNative();
            return result;
        }
    }

    private static native float getCurrentScale(int handle);

    public void setCurrentScale(float scale) {
        NativeProxy callbacks;
        synchronized (HGContext.class) {
            // The native setter returns an int that returnFromNative converts into the NativeProxy
            // of the callback list.
            callbacks = Library.get().returnFromNative(setCurrentScale(getHandle(), scale));
        }
        // Callbacks run after the synchronized block ends, so listener code does not run while
        // this thread holds the HGContext.class lock.
        Library.processCallbacks(callbacks);
    }

    private static native int setCurrentScale(int handle, float scale);

    public float getCurrentRotate() {
        synchronized (HGContext.class) {
            float result = getCurrentRotate(getHandle());
            Library.get().returnFromNative();
            return result;
        }
    }

    private static native float getCurrentRotate(int handle);

    public void setCurrentRotate(float rotate) {
        NativeProxy callbacks;
        synchronized (HGContext.class) {
            callbacks = Library.get().returnFromNative(setCurrentRotate(getHandle(), rotate));
        }
        Library.processCallbacks(callbacks);
    }

    private static native int setCurrentRotate(int handle, float rotate);

    public SVGPoint getCurrentTranslate() {
        synchronized (HGContext.class) {
            NativeProxy result = Library.get().returnFromNative(getCurrentTranslate(getHandle()));
            // A null proxy yields null; otherwise the proxy's Java peer is cast to SVGPointImpl.
            return result == null ? null : (SVGPointImpl) result.getJavaPeer();
        }
    }

    private static native int getCurrentTranslate(int handle);

    public float getCurrentTime() {
        synchronized (HGContext.class) {
            float result = getCurrentTime(getHandle());
            Library.get().returnFromNative();
            return result;
        }
    }

    private static native float getCurrentTime(int handle);

    public void setCurrentTime(float time) {
        NativeProxy callbacks;
        synchronized (HGContext.class) {
            callbacks = Library.get().returnFromNative(setCurrentTime(getHandle(), time));
        }
        Library.processCallbacks(callbacks);
    }

    private static native int setCurrentTime(int handle, float time);

    /**
     * Creates a new native matrix from the six components.
     */
    public SVGMatrix createSVGMatrixComponents(float a, float b, float c, float d, float e, float f) {
        return new SVGMatrixImpl(a, b, c, d, e, f);
    }

    public SVGRect createSVGRect() {
        return new SVGRectImpl();
    }

    public SVGPath createSVGPath() {
        return new SVGPathImpl();
    }

    public SVGRGBColor createSVGRGBColor(int r, int g, int b) {
        // Each channel must be in 0..255; one bad channel, such as g = 256, makes the whole call
        // throw SVG_INVALID_VALUE_ERR.
        if (r < 0 || r > 255 ||
            g < 0 || g > 255 ||
            b < 0 || b > 255) {
            throw new SVGException(SVGException.SVG_INVALID_VALUE_ERR, "invalid color value");
        }
        // Packs the channels as ARGB with alpha forced to 255. For example, r=0x12, g=0x34, b=0x56
        // gives 0xFF123456, which is a negative int.
        int rgb = 255 << 24 | r << 16 | g << 8 | b;
        return new SVGRGBColorImpl(rgb);
    }

}
