/*
 * Wraps a native path behind the SVGPath interface. It uses the same pattern as the other
 * wrappers: lock the HGContext class, call a static native routine with the handle, then call
 * returnFromNative before unlocking. A path is built either from an existing peer or as an empty
 * native path in the current context. It is then extended by moveTo, lineTo, quadTo, curveTo and
 * close. getImpl copies a foreign path by replaying its segments through those same builders, so
 * the copy keeps the source's segment order.
 */
package fi.lansabex.m2g;

import fi.lansabex.commons.HGContext;
import fi.lansabex.commons.NativeProxy;

import org.w3c.dom.svg.SVGPath;

final class SVGPathImpl extends NativeObject implements SVGPath {

	SVGPathImpl(NativeProxy peer) {
		setPeer(peer);
	}

	/**
	 * The new native path has no segments until the builder methods add them. The int from create
	 * becomes the peer proxy while the lock is still held.
	 */
	SVGPathImpl() {
		synchronized (HGContext.class) {
			setPeer(Library.get().returnFromNative(create(Library.getCtxHandle())));
		}
	}	

	private static native int create(int ctxHandle);

	static SVGPathImpl getImpl(SVGPath path) {
		if (path instanceof SVGPathImpl) {
			return (SVGPathImpl)path;
		}
		else if (path == null) {
			return null;
		}

	    // The copy starts empty and gains one native call per segment. Each builder call takes and
	    // releases the lock on its own, so the copy is not built in one locked step.
	    SVGPathImpl copy = new SVGPathImpl();
	    int segments = path.getNumberOfSegments();
	    for (int i = 0; i < segments; i++) {
	    	// Each command letter decides how many parameters are read: M and L read two, Q reads
	    	// four, C reads six and Z reads none. For example, a foreign path M(0,0) L(10,0) Z
	    	// becomes moveTo(0,0), lineTo(10,0), close(). Commands other than these five are
	    	// skipped.
	    	switch (path.getSegment(i)) {
    		case SVGPath.MOVE_TO:
    			copy.moveTo(path.getSegmentParam(i, 0), path.getSegmentParam(i, 1));
	    		break;

    		case SVGPath.LINE_TO:
    			copy.lineTo(path.getSegmentParam(i, 0), path.getSegmentParam(i, 1));
	    		break;

    		case SVGPath.QUAD_TO:
    			copy.quadTo(
    				path.getSegmentParam(i, 0), path.getSegmentParam(i, 1),
    				path.getSegmentParam(i, 2), path.getSegmentParam(i, 3));
	    		break;

    		case SVGPath.CURVE_TO:
    			copy.curveTo(
    				path.getSegmentParam(i, 0), path.getSegmentParam(i, 1),
    				path.getSegmentParam(i, 2), path.getSegmentParam(i, 3),
    				path.getSegmentParam(i, 4), path.getSegmentParam(i, 5));
	    		break;
	    		
    		case SVGPath.CLOSE:
    			copy.close();
	    	}
	    }
	    return copy;
	}

	public int getNumberOfSegments() {
		synchronized (HGContext.class) {
			int value = getNumberOfSegments(getHandle());
			Library.get().returnFromNative();
			return value;
		}
	}
	
	private static native int getNumberOfSegments(int handle);

	/**
	 * The native routine returns an int that is narrowed to the short that SVGPath requires.
	 * getImpl compares this value with the command letters.
	 */
	public short getSegment(int index) {
		synchronized (HGContext.class) {
			int value = getSegment(getHandle(), index);
			Library.get().returnFromNative();
			return (short)value;
		}
	}
	
	private static native int getSegment(int handle, int index);

	/**
	 * param counts from 0 within segment index, and how many parameters a segment has depends on
	 * its command, as getImpl shows.
	 */
	public float getSegmentParam(int index, int param) {
		synchronized (HGContext.class) {
			float value = getSegmentParam(getHandle(), index, param);
			Library.get().returnFromNative();
			return value;
		}
	}

	private static native float getSegmentParam(int handle, int index, int param);

	public void moveTo(float x, float y) {
		synchronized (HGContext.class) {
			moveTo(getHandle(), x, y);
			Library.get().returnFromNative();
		}
	}

	private static native void moveTo(int handle, float x, float y);

	public void lineTo(float x, float y) {
		synchronized (HGContext.class) {
			lineTo(getHandle(), x, y);
			Library.get().returnFromNative();
		}
	}

	private static native void lineTo(int handle, float x, float y);

	public void quadTo(float x1, float y1, float x, float y) {
		synchronized (HGContext.class) {
			quadTo(getHandle(), x1, y1, x, y);
			Library.get().returnFromNative();
		}
	}

	private static native void quadTo(int handle, float x1, float y1, float x, float y);

	public void curveTo(float x1, float y1, float x2, float y2, float x, float y) {
		synchronized (HGContext.class) {
			curveTo(getHandle(), x1, y1, x2, y2, x, y);
			Library.get().returnFromNative();
		}
	}

	private static native void curveTo(int handle, float x1, float y1, float x2, float y2, float x, float y);

	public void close() {
		synchronized (HGContext.class) {
			close(getHandle());
			Library.get().returnFromNative();
		}
	}

	private static native void close(int handle);
}
