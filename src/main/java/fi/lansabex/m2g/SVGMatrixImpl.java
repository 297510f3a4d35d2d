/*
 * Wraps a native matrix object behind the SVGMatrix interface. Each public method locks the
 * HGContext class, passes this object's handle to a static native routine, and calls
 * Library.get().returnFromNative() before the lock is released. A matrix comes either from an
 * existing NativeProxy peer or from six float components created natively in the current context.
 * getImpl turns a foreign SVGMatrix into a native copy so that mMultiply can hand a handle to
 * native code. The m-methods change this matrix in place and return this, so calls can be chained.
 */
package fi.lansabex.m2g;

import fi.lansabex.commons.HGContext;
import fi.lansabex.commons.NativeProxy;

import org.w3c.dom.svg.SVGMatrix;

final class SVGMatrixImpl extends NativeObject implements SVGMatrix {
	
	SVGMatrixImpl(NativeProxy peer) {
		setPeer(peer);
	}

	/**
	 * The components go to createValues in the order a to f, with the current context handle. The
	 * returned int is turned into the peer proxy before the lock is released.
	 */
	SVGMatrixImpl(float a, float b, float c, float d, float e, float f) {
		synchronized (HGContext.class) {
			setPeer(Library.get().returnFromNative(createValues(Library.getCtxHandle(), a, b, c, d, e, f)));
		}
	}	

	private static native int createValues(int ctxHandle, float a, float b, float c, float d, float e, float f);

	/**
	 * A native matrix is returned unchanged and null gives null. Any other implementation is
	 * copied by reading components 0 to 5 into a new native matrix, so later changes to the source
	 * are not seen by the copy.
	 */
	static SVGMatrixImpl getImpl(SVGMatrix svgMatrix) {
		if (svgMatrix instanceof SVGMatrixImpl) {
			return (SVGMatrixImpl)svgMatrix;
		}
		else if (svgMatrix == null) {
			return null;
		}

		return new SVGMatrixImpl(
			svgMatrix.getComponent(0), svgMatrix.getComponent(1), svgMatrix.getComponent(2),
			svgMatrix.getComponent(3), svgMatrix.getComponent(4), svgMatrix.getComponent(5));
	}

	/**
	 * index picks one of the six components, in the same a-to-f order that the float constructor
	 * and getImpl use.
	 */
	public float getComponent(int index) {
		synchronized (HGContext.class) {
			float value = getComponent(getHandle(), index);
			Library.get().returnFromNative();
			return value;
		}
	}
	
	private static native float getComponent(int handle, int index);

	public SVGMatrix mMultiply(SVGMatrix secondMatrix) {
		// The conversion runs before the lock is taken, and a foreign argument becomes a native
		// copy here. A null argument reaches native code as handle 0.
		SVGMatrixImpl impl = getImpl(secondMatrix);
		synchronized (HGContext.class) {
			mMultiply(getHandle(), impl == null ? 0 : impl.getHandle());
			Library.get().returnFromNative();
			return this;
		}
	}

	private static native void mMultiply(int handle, int implHandle);

	/**
	 * Like mMultiply, translate, scale and rotate change this matrix in native code and return
	 * this rather than a new object.
	 */
	public SVGMatrix mTranslate(float x, float y) {
		synchronized (HGContext.class) {
			mTranslate(getHandle(), x, y);
			Library.get().returnFromNative();
			return this;
		}
	}

	private static native void mTranslate(int handle, float x, float y);

	public SVGMatrix mScale(float scale) {
		synchronized (HGContext.class) {
			mScale(getHandle(), scale);
			Library.get().returnFromNative();
			return this;
		}
	}

	private static native void mScale(int handle, float scale);

	public SVGMatrix mRotate(float angle) {
		synchronized (HGContext.class) {
			mRotate(getHandle(), angle);
			Library.get().returnFromNative();
			return this;
		}
	}

	private static native void mRotate(int handle, float angle);

	public SVGMatrix inverse() {
		NativeProxy peer;
		synchronized (HGContext.class) {
			peer = Library.get().returnFromNative(inverse(getHandle()));
			// A null proxy gives null. Otherwise the proxy's Java peer is cast to SVGMatrixImpl.
			return peer == null ? null : (SVGMatrixImpl)peer.getJavaPeer();
		}
	}

	private static native int inverse(int handle);
}
