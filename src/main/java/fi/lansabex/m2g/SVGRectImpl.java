/*
 * Wraps a native rectangle behind SVGRect, locking the HGContext class around each static native
 * call and calling returnFromNative before unlocking. A rectangle comes from an existing peer or
 * is created empty in the current context. getImpl copies a foreign rectangle by creating an empty
 * native one and setting x, y, width and height one call at a time. The getters and setters then
 * read and write single fields of the native object by its handle.
 */
package fi.lansabex.m2g;

import fi.lansabex.commons.HGContext;
import fi.lansabex.commons.NativeProxy;

import org.w3c.dom.svg.SVGRect;

final class SVGRectImpl extends NativeObject implements SVGRect {

	SVGRectImpl(NativeProxy peer) {
		setPeer(peer);
	}

	/**
	 * The int from create becomes the peer proxy while the lock is held, so no other call that
	 * takes this lock runs in between.
	 */
	SVGRectImpl() {
		synchronized (HGContext.class) {
			setPeer(Library.get().returnFromNative(create(Library.getCtxHandle())));
		}
	}	

	private static native int create(int ctxHandle);

	/**
	 * A native rectangle is returned as it is and null gives null. Only other implementations are
	 * copied.
	 */
	static SVGRectImpl getImpl(SVGRect rect) {
		if (rect instanceof SVGRectImpl) {
			return (SVGRectImpl)rect;
		}
		else if (rect == null) {
			return null;
		}

	    // The four setters run in sequence on the new native rectangle. The floats are copied, so
	    // later changes to the source rectangle do not reach the copy.
	    SVGRectImpl svgRect = new SVGRectImpl();
	    svgRect.setX(rect.getX());
	    svgRect.setY(rect.getY());
	    svgRect.setWidth(rect.getWidth());
	    svgRect.setHeight(rect.getHeight());
	    return svgRect;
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

	public float getWidth() {
		synchronized (HGContext.class) {
			float value = getWidth(getHandle());
			Library.get().returnFromNative();
			return value;
		}
	}
	
	private static native float getWidth(int handle);

	public float getHeight() {
		synchronized (HGContext.class) {
			float value = getHeight(getHandle());
			Library.get().returnFromNative();
			return value;
		}
	}
	
	private static native float getHeight(int handle);

	/**
	 * The value goes to native code unchanged. Unlike the setters in SVGPointImpl, no proxy comes
	 * back and no callbacks are processed afterwards.
	 */
	public void setX(float x) {
		synchronized (HGContext.class) {
			setX(getHandle(), x);
			Library.get().returnFromNative();
		}
	}

    private static native void setX(int handle, float x);

	public void setY(float y) {
		synchronized (HGContext.class) {
			setY(getHandle(), y);
			Library.get().returnFromNative();
		}
	}

	private static native void setY(int handle, float y);
	
	public void setWidth(float width) {
		synchronized (HGContext.class) {
			setWidth(getHandle(), width);
			Library.get().returnFromNative();
		}
	}

	private static native void setWidth(int handle, float width);
	
	public void setHeight(float height) {
		synchronized (HGContext.class) {
			setHeight(getHandle(), height);
			Library.get().returnFromNative();
		}
	}

	private static native void setHeight(int handle, float height);
}
