/*
 * Answers bounding-box and screen-transform queries for locatable SVG elements by calling native
 * code under the HGContext.class lock. Each query returns the Java peer of the resulting native
 * object, or null when native code returns none.
 */
package fi.lansabex.m2g;

import fi.lansabex.commons.HGContext;
import fi.lansabex.commons.NativeProxy;

import org.w3c.dom.svg.SVGLocatableElement;
import org.w3c.dom.svg.SVGMatrix;
import org.w3c.dom.svg.SVGRect;

class SVGLocatableElementImpl extends SVGElementImpl implements SVGLocatableElement {
    SVGLocatableElementImpl() {
        super();
    }

    /**
     * Binds this element to an existing native proxy through setPeer.
     */
    SVGLocatableElementImpl(NativeProxy peer) {
        setPeer(peer);
    }

    public SVGRect getBBox() {
        synchronized (HGContext.class) {
            NativeProxy peer = Library.get().returnFromNative(getBBox(getHandle()));
            return (peer == null) ? null : (SVGRectImpl)peer.getJavaPeer();
        }
    }

    private static native int getBBox(int handle);

    public SVGMatrix getScreenCTM() {
        synchronized (HGContext.class) {
            NativeProxy peer = Library.get().returnFromNative(getScreenCTM(getHandle()));
            return (peer == null) ? null : (SVGMatrixImpl)peer.getJavaPeer();
        }
    }

    private static native int getScreenCTM(int handle);

    /**
     * Same lookup as getBBox, but for the box in screen space.
     */
    public SVGRect getScreenBBox() {
        synchronized (HGContext.class) {
            NativeProxy peer = Library.get().returnFromNative(getScreenBBox(getHandle()));
            return (peer == null) ? null : (SVGRectImpl)peer.getJavaPeer();
        }
    }

    private static native int getScreenBBox(int handle);
}
