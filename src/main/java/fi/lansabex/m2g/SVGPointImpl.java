/*
 * Exposes a native point through SVGPoint. The only constructor takes an existing peer, so points
 * are never created here. The getters read coordinates under the HGContext lock, as the other
 * wrappers do. The setters differ: the native call returns an int, returnFromNative turns it into
 * a proxy, and that proxy is passed to Library.processCallbacks.
 */
package fi.lansabex.m2g;

import fi.lansabex.commons.HGContext;
import fi.lansabex.commons.NativeProxy;

import org.w3c.dom.svg.SVGPoint;

final class SVGPointImpl extends NativeObject implements SVGPoint {
	
	SVGPointImpl(NativeProxy peer) {
		setPeer(peer);
	}

	public float getX() {
		synchronized (HGContext.class) {
			float value = getX(getHandle());
			Library.get().returnFromNative();
			return value;
		}
	}
	
	private static native float getX(int handle);

	public float getY() {
		synchronized (HGContext.class) {
			float value = getY(getHandle());
			Library.get().returnFromNative();
			return value;
		}
	}
	
	private static native float getY(int handle);

	public void setX(float x) {
		NativeProxy callbacks;
        synchronized (HGContext.class) {
			callbacks = Library.get().returnFromNative(setX(getHandle(), x));
        }
        // This runs after the synchronized block, so the HGContext lock is not held while
        // callbacks are processed.
        Library.processCallbacks(callbacks);
    }

    private static native int setX(int handle, float x);

	public void setY(float y) {
		NativeProxy callbacks;
        synchronized (HGContext.class) {
			callbacks = Library.get().returnFromNative(setY(getHandle(), y));
        }
        // setY follows the same order as setX: the native write and conversion happen under the
        // lock, and callbacks run after it.
        Library.processCallbacks(callbacks);
    }

    private static native int setY(int handle, float y);
}
