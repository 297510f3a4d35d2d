/*
 * Wraps a native list of queued callbacks. Library.processCallbacks hands the list to the image
 * returned by getImage, and that image can then read the count and each entry's type, element and
 * string, and clear the list. Every method holds the HGContext class lock across the native call
 * and the returnFromNative check that follows, which turns native errors into DOMException or
 * SVGException.
 */
package fi.lansabex.m2g;

import fi.lansabex.commons.HGContext;
import fi.lansabex.commons.NativeProxy;

final class CallbackList extends NativeObject {
    // callback types
    public static final int RESOURCE = 0;
    public static final int IMAGE_MODIFIED = 1;
    public static final int TIME_MODIFIED = 2;
    /**
     * These getType codes and EventImpl's codes are separate numberings and cannot be swapped:
     * CLICK is 3 here but 0 in EventImpl.
     */
    public static final int CLICK = 3;
    public static final int CLICK_INST = 4;
    public static final int ACTIVATE = 5;
    public static final int ACTIVATE_INST = 6;
    public static final int FOCUS_IN = 7;
    public static final int FOCUS_OUT = 8;

    public CallbackList(NativeProxy peer) {
        setPeer(peer);
    }

    public SVGImageImpl getImage() {
        synchronized (HGContext.class) {
            // A null proxy gives null; otherwise the proxy's Java peer must be an SVGImageImpl, or
            // the cast throws.
            NativeProxy proxy = Library.get().returnFromNative(getImage(getHandle()));
            return proxy == null? null: (SVGImageImpl)proxy.getJavaPeer();
        }
    }

    public void clear() {
        synchronized (HGContext.class) {
            clear(getHandle());
            Library.get().returnFromNative();
        }
    }

    public int getNum() {
        synchronized (HGContext.class) {
            int num = getNum(getHandle());
            Library.get().returnFromNative();
            return num;
        }
    }

    public int getType(int index) {
        synchronized (HGContext.class) {
            int type = getType(getHandle(), index);
            Library.get().returnFromNative();
            return type;
        }
    }

    public SVGElementImpl getElement(int index) {
        synchronized (HGContext.class) {
            NativeProxy proxy = Library.get().returnFromNative(getElement(getHandle(), index));
            return proxy == null? null: (SVGElementImpl)proxy.getJavaPeer();
        }
    }

    public String getString(int index) {
        synchronized (HGContext.class) {
            // The error check runs before conversion, so a failed call throws without converting
            // anything; handle 0 converts to null.
            int nativeStr = getString(getHandle(), index);
            Library.get().returnFromNative();
            return Library.get().convertNativeString(nativeStr);
        }
    }

    private static native int getImage(int hapi_cbl);
    private static native void clear(int hapi_cbl);
    private static native int getNum(int hapi_cbl);
    private static native int getType(int hapi_cbl, int index);
    private static native int getElement(int hapi_cbl, int index);
    private static native int getString(int hapi_cbl, int index);
}
