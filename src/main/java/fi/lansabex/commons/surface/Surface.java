/*
 * Wraps one native drawing surface whose target is a graphics object, a back buffer or a caller's
 * int array, and works out the clip and viewport handed to the native side. A SurfaceManager
 * creates and recycles instances and calls one init method for each use. Callers then set the
 * clip, viewport and flags while unbound, bind, draw, flush and unbind, and finally unrefer to
 * give the surface back. bind intersects the viewport, the target clip and the user clip, shifts
 * the result by a native offset, and passes the geometry to native code. Indirect graphics
 * surfaces draw into a pooled pixel array, which flushSurfaceToTarget copies to the target through
 * the manager. Most public methods lock the HGContext class object, the same monitor
 * SurfaceManager uses.
 */
package fi.lansabex.commons.surface;

import fi.lansabex.commons.HGContext;
import fi.lansabex.commons.NativeProxy;

/**
 * Graphics surface.
 * <p>
 * The Surface class provides abstraction for a graphics target. It allows a
 * number of elements, such as the graphics target and pixel array, to be
 * combined together into a single object.
 * <p>
 * <b>Operating</b>
 * <p>
 * Before the surface can be used for drawing, it needs to be bound using the
 * method {@link #bind}. When drawing
 * has been finished and before: a) the drawing surface is connected to another
 * surface, b) the surface state is altered, or c) the target is manually
 * modified, the surface needs to be unbound using the method {@link #unbind}.
 * <p>
 * A surface also has a <i>viewport</i>, which controls the final drawing
 * location of the graphics surface within the target. The viewport can be
 * smaller, larger, or equal to the actual size of the surface. The default
 * value of the viewport is infinite. Viewport is set using method
 * {@link #setUserViewport}.
 * <p>
 * A surface also has <i>clip</i>, which controls the area of the surface that
 * can be modified. By default, the clip covers the whole surface. Clip can be
 * modified using methods {@link #setUserClip},
 * and can be read using the method {@link #getNativeClip}.
 * <p>
 * Clip and viewport are given in user-space coordinates. When the surface is
 * bound, they are converted to native-space coordinates, which are used
 * internally in drawing. Methods {@link #getNativeClip} and
 * {@link #getNativeViewport} return the values in native-space.
 */
public final class Surface {
	// Surface types
	private static final int TYPE_NONE = 0;
	/**
	 * Direct surfaces draw straight into the graphics target through native code, while indirect
	 * ones draw into a pixel array that the manager paints onto the graphics object on flush.
	 */
	private static final int TYPE_DIRECT_GRAPHICS = 1;
	private static final int TYPE_INDIRECT_GRAPHICS = 2;
	private static final int TYPE_BACK_BUFFER = 3;
	private static final int TYPE_INT_ARRAY = 4;

	// Static fields
	private static final int[] s_tempInts = new int[4];

	// Members
	private final NativeProxy m_peer;
	private final SurfaceManager m_manager;

	// Surface references
	private int m_type;
	/**
	 * Zero only while the surface sits on the manager's free list, where checkRefCount rejects
	 * every use; m_nextFree links that list and is managed by SurfaceManager.
	 */
	int m_refCount;
	Surface m_nextFree;

	// Target qualifiers
	private Object m_graphics;

	// Native window
	private final Rectangle m_nativeOfs;
	/**
	 * Geometry reported by the native initAsGraphics: its position is folded into m_nativeOfs,
	 * which is added to user coordinates to get native ones, and for direct surfaces bind also
	 * intersects the native clip with it.
	 */
	private final Rectangle m_nativeBounds;

	// Java geometry
	private final Rectangle m_javaOrigClip;
	/**
	 * m_javaOrigClip is the target's own clip and m_javaUserClip the caller's; init makes both,
	 * and the viewport, infinite so that none of them narrows bind's intersection until set.
	 */
	private final Rectangle m_javaUserClip;
	private final Rectangle m_javaViewport;

	// Draw parameters
	private boolean m_trashOldContents;
	private boolean m_pixelArrayAlpha;
	private boolean m_pixelArrayPremult;
	private boolean m_callSwapBuffers;

	// Bind parameters
	private boolean m_isBound;
	/**
	 * User-space clip computed by bind; flushSurfaceToTarget uses it as the landing area of the
	 * indirect pixel array.
	 */
	private final Rectangle m_javaFinalClip;

	private final Rectangle m_nativeClip;
	private final Rectangle m_nativeViewport;

	// Image buffer
	private int[] m_pixelArray;
	private int m_pixelArrayOffset;
	private int m_pixelArrayStride;
	/**
	 * Three-slot array reused by every getLockParam call; slot 0 holds a one-element int array for
	 * the peer handle.
	 */
	private final Object[] m_nativeParam;

	/**
	 * Constructor.
	 */
	Surface(SurfaceManager manager) {
		// The native peer is created against the manager's native handle before any Java state is
		// set up.
		int nativeHandle = create(manager.getHandle());
		m_peer = HGContext.getInstance().returnFromNative(nativeHandle);
		m_manager = manager;
		// A new surface starts with one reference, the same count a recycled surface gets from
		// allocSurface.
		m_refCount = 1;
		m_nativeOfs = new Rectangle();
		m_nativeBounds = new Rectangle();
		m_javaOrigClip = new Rectangle();
		m_javaUserClip = new Rectangle();
		m_javaViewport = new Rectangle();
		m_javaFinalClip = new Rectangle();
		m_nativeClip = new Rectangle();
		m_nativeViewport = new Rectangle();
		m_nativeParam = new Object[3];
		m_nativeParam[0] = new int[1];
	}

	private static native int create(int managerHandle);

	/**
	 * A zero count means the surface was freed and is waiting on the free list, so any use is
	 * rejected.
	 */
	private void checkRefCount() {
		if (m_refCount == 0)
			throw new OutOfMemoryError("HGJ: surface freed");
	}

	/**
	 * Rejects freed surfaces first, then throws when the bound state differs from the one the
	 * caller requires.
	 */
	private void checkBound(boolean bound) {
		checkRefCount();
		if (m_isBound != bound)
			throw new OutOfMemoryError(bound ? "HGJ: surface not bound" : "HGJ: surface already bound");
	}

	/**
	 * Get the peer handle.
	 *
	 * @return handle to the native class instance
	 */
	public int getHandle() {
		return m_peer.getHandle();
	}

	/**
	 * Get the associated surface manager.
	 *
	 * @return the surface manager
	 */
	public SurfaceManager getManager() {
		return m_manager;
	}

	/**
	 * Increment the reference count of the surface.
	 */
	public void refer() {
		// Reference counts and bind state change only under the HGContext class lock, which
		// SurfaceManager's factories hold too.
		synchronized (HGContext.class) {
			checkRefCount();
			m_refCount += 1;
		}
	}

	/**
	 * Decrement the reference count of the object. If the last reference is
	 * released, the surface is deinitialized and returned to its manager.
	 */
	public void unrefer() {
		synchronized (HGContext.class) {
			checkRefCount();
			// Releasing the last reference deinitializes the native peer, drops any binding
			// without flushing, clears the type so a later init is accepted, and pushes the
			// surface onto the free list, which sets the count to zero.
			if (m_refCount <= 1) {
				try {
					deinit(getHandle());
					HGContext.getInstance().returnFromNative();
					unbindNoFlush();
					m_type = TYPE_NONE;
					m_graphics = null;
					m_manager.freeSurface(this);
				} catch (Throwable t) {
					// Ignore crashes during deinitialization
				}
			}
			else
				m_refCount -= 1;
		}
	}

	// Initialize this object
	private void init() {
		checkRefCount();
		if (m_type != TYPE_NONE)
			throw new OutOfMemoryError("HGJ: already initialized");
		// Infinite rectangles are neutral in bind's intersection until an init method or a setter
		// replaces them.
		m_javaOrigClip.setInfinite();
		m_javaUserClip.setInfinite();
		m_javaViewport.setInfinite();
	}

	// Initialize as direct or indirect graphics
	void initAsGraphics(Object graphics) {
		init();
		// Starts as direct and is demoted to indirect when the profile reports no translation or
		// the native init rejects the graphics.
		m_type = TYPE_DIRECT_GRAPHICS;
		m_graphics = graphics;
		m_nativeOfs.setZero();
		// Premultiplied pixel arrays are used only when the profile can blend them on this
		// graphics object.
		m_pixelArrayPremult = m_manager.m_profile.supportsPremultBlending(graphics);
		m_callSwapBuffers = true;

		// Acquire the graphics clip
		if (m_manager.m_profile.getGraphicsClip(s_tempInts, graphics))
			m_javaOrigClip.set(s_tempInts[0], s_tempInts[1], s_tempInts[2], s_tempInts[3]);
		// The viewport defaults to the target clip, or stays infinite when the profile reports no
		// clip.
		m_javaViewport.set(m_javaOrigClip);

		// Try direct drawing
		if (!m_manager.m_profile.getGraphicsTranslate(s_tempInts, graphics))
			m_type = TYPE_INDIRECT_GRAPHICS;
		// The offset built here is the profile translation plus, below, the native bounds
		// position; bind resets it for every non-direct type, so it only counts for direct
		// surfaces.
		m_nativeOfs.addPosition(s_tempInts[0], s_tempInts[1]);
		if (m_type == TYPE_DIRECT_GRAPHICS) {
			// The native init writes four geometry values into s_tempInts, a static scratch array
			// shared by all surfaces, so this sequence relies on the caller holding the HGContext
			// lock, as getGraphicsSurface does.
			if (!initAsGraphics(getHandle(), graphics, s_tempInts))
				m_type = TYPE_INDIRECT_GRAPHICS;
			HGContext.getInstance().returnFromNative();
			m_nativeBounds.set(s_tempInts[0], s_tempInts[1], s_tempInts[2], s_tempInts[3]);
			m_nativeOfs.addPosition(m_nativeBounds);
		}
	}

	private static native boolean initAsGraphics(int peerHandle, Object graphics, int[] geometry);

	// Initialize as back buffer
	void initAsBackBuffer() {
		init();
		m_type = TYPE_BACK_BUFFER;
		// A back buffer gets only this fixed viewport; its target and user clips stay infinite
		// from init.
		m_javaViewport.set(0, 0, 1, 1);
	}

	// Initialize as int array surface
	void initAsIntArray(int[] array, int offset, int stride, int width, int height, boolean alpha, boolean premult) {
		init();
		m_type = TYPE_INT_ARRAY;
		// The target clip is the array's pixel extent, so bind's intersection cannot reach past
		// the region getIntArraySurface checked.
		m_javaOrigClip.set(0, 0, width, height);
		m_javaViewport.set(m_javaOrigClip);
		m_pixelArray = array;
		m_pixelArrayOffset = offset;
		m_pixelArrayStride = stride;
		m_pixelArrayAlpha = alpha;
		// Premultiplication is kept only when the array has an alpha channel.
		m_pixelArrayPremult = alpha && premult;
	}

	private static native void deinit(int peerHandle);

	/**
	 * Get the original clip area of the target, in user coordinates.
	 *
	 * @param rectangle area rectangle to be updated
	 */
	public void getTargetClip(Rectangle rectangle) {
		checkRefCount();
		rectangle.set(m_javaOrigClip);
	}

	/**
	 * Set the user clip. The values are given in user coordinates.
	 * The surface must not be bound; the clip takes effect when the
	 * {@link #bind} method is called.
	 * <p>
	 * You should call {@link #getNativeClip} and check the result after
	 * binding, because the final clip is the intersection of the user clip,
	 * the viewport and the target clip.
	 *
	 * @param rectangle clipping area
	 */
	public void setUserClip(Rectangle rectangle) {
		synchronized (HGContext.class) {
			checkBound(false);
			m_javaUserClip.set(rectangle);
		}
	}

	/**
	 * Set the viewport rectangle to use for subsequent drawing, in user
	 * coordinates. The surface must not be bound; the viewport takes effect
	 * when the {@link #bind} method is called.
	 * <p>
	 * You should call the {@link #getNativeClip} method after binding,
	 * because the final clip is calculated based on the viewport
	 * geometry and clipping area intersection.
	 *
	 * @param rectangle viewport rectangle
	 */
	public void setUserViewport(Rectangle rectangle) {
		synchronized (HGContext.class) {
			checkBound(false);
			m_javaViewport.set(rectangle);
		}
	}

	/**
	 * Set whether to trash the old target contents, or whether to maintain
	 * the contents. The surface must not be bound.
	 *
	 * @param trashOldContents if <code>true</code>, trash old contents of
	 * the surface, otherwise maintain the contents of the surface
	 */
	public void setTrashOldContents(boolean trashOldContents) {
		synchronized (HGContext.class) {
			checkBound(false);
			m_trashOldContents = trashOldContents;
		}
	}

	/**
	 * Set indirect surface premultiplication parameter.
	 * This has effect only on indirect graphics surfaces, and premultiplication
	 * is enabled only if the profile supports premultiplied blending for the
	 * graphics target. The surface must not be bound.
	 *
	 * @param ok premultiplication is allowed
	 */
	public void setIndirectPremult(boolean ok) {
		synchronized (HGContext.class) {
			checkBound(false);
			// Other types ignore the call; for indirect surfaces the request is still limited by
			// the profile's premult support, as in initAsGraphics.
			if (m_type == TYPE_INDIRECT_GRAPHICS)
				m_pixelArrayPremult = ok && m_manager.m_profile.supportsPremultBlending(m_graphics);
		}
	}

	/**
	 * Set whether flushing the surface to the target requests a buffer swap.
	 *
	 * @param swap request a buffer swap on flush
	 */
	public void setCallSwapBuffers(boolean swap) {
		// Takes no lock and does no bound check; the value is read by the next
		// flushSurfaceToTarget.
		m_callSwapBuffers = swap;
	}

	/**
	 * Returns whether the surface is currently bound.
	 *
	 * @return <code>true</code> if surface is bound
	 */
	public boolean isBound() {
		return m_isBound;
	}

	/**
	 * Bind the surface to the current drawing target prior to drawing.
	 * If the surface is already bound, it is first flushed and unbound.
	 */
	public void bind() {
		synchronized (HGContext.class) {
			checkRefCount();
			if (m_type == TYPE_NONE)
				throw new OutOfMemoryError("HGJ: surface not initialized");

			// Unbind possible old surface binding
			boolean unbindOK = false;
			// A surface that is still bound is flushed and released first, so bind can be called
			// again without an explicit unbind.
			unbind();
			try {
				// Set before any native call so that unbindNoFlush in the finally block, which
				// returns early when unbound, really releases a half-finished binding.
				m_isBound = true;

				// The final clip is the intersection of the three "clips": the
				// user clip, the viewport, and the original clip area.
				m_javaFinalClip.set(m_javaViewport);
				m_javaFinalClip.intersect(m_javaOrigClip);
				m_javaFinalClip.intersect(m_javaUserClip);

				// Adjust offset to match clip location
				if (m_type != TYPE_DIRECT_GRAPHICS) {
					// Non-direct targets move the final clip's corner to the native origin: a
					// final clip at (10, 20) gives an offset of (-10, -20), so the native clip
					// starts at (0, 0). Int arrays keep a zero offset, so for them native and user
					// coordinates coincide.
					m_nativeOfs.setZero();
					if (m_type != TYPE_INT_ARRAY)
						m_nativeOfs.subPosition(m_javaFinalClip);
				}

				// Get the final clip in native coordinates
				m_nativeClip.set(m_javaFinalClip);
				m_nativeClip.addPosition(m_nativeOfs);
				// Direct surfaces are also limited to the native bounds reported at init.
				if (m_type == TYPE_DIRECT_GRAPHICS)
					m_nativeClip.intersect(m_nativeBounds);
				// An empty result becomes the zero rectangle, whose zero width later makes
				// drawPixelArray return without drawing.
				if (m_nativeClip.isEmpty())
					m_nativeClip.setZero();

				// Map the final clip back to java coordinates and the viewport
				// to native coordinates
				m_javaFinalClip.set(m_nativeClip);
				// Mapping back lets the user-space final clip reflect any cut made by the native
				// bounds.
				m_javaFinalClip.subPosition(m_nativeOfs);
				m_nativeViewport.set(m_javaViewport);
				m_nativeViewport.addPosition(m_nativeOfs);

				// Prepare pixel array for indirect drawing
				final int area = m_javaFinalClip.getArea();
				// Thrown inside the try, so the finally block still releases the binding.
				if (area == Integer.MAX_VALUE)
					throw new OutOfMemoryError();
				if (m_type == TYPE_INDIRECT_GRAPHICS) {
					// The pooled array may be longer than the area; the stride equals the clip
					// width, so for a 30 by 40 clip the rows start every 30 ints and only the
					// first 1200 are used.
					m_pixelArray = m_manager.allocPixelArray(area);
					m_pixelArrayOffset = 0;
					m_pixelArrayStride = m_javaFinalClip.getWidth();
				}

				// Set the final geometry
				setGeometry(getHandle(), m_nativeClip.getMinX(), m_nativeClip.getMinY(), m_nativeClip.getWidth(), m_nativeClip.getHeight(), m_nativeViewport.getMinX(), m_nativeViewport.getMinY(), m_nativeViewport.getWidth(), m_nativeViewport.getHeight());
				HGContext.getInstance().returnFromNative();

				// Perform bind
				switch (m_type) {
				case TYPE_DIRECT_GRAPHICS:
					bindGraphics(getHandle(), m_trashOldContents);
					break;
				case TYPE_BACK_BUFFER:
					bindBackBuffer(getHandle());
					break;
				case TYPE_INDIRECT_GRAPHICS:
					// For indirect binds, getTarget is the negation of trashOldContents and the
					// indirect flag is true.
					bindIntArray(getHandle(), m_pixelArrayOffset, m_pixelArrayStride, m_trashOldContents == false, m_pixelArrayPremult, m_trashOldContents, true);
					break;
				case TYPE_INT_ARRAY:
					bindIntArray(getHandle(), m_pixelArrayOffset, m_pixelArrayStride, m_pixelArrayAlpha, m_pixelArrayPremult, m_trashOldContents, false);
					break;
				}
				HGContext.getInstance().returnFromNative();
				// Marks success so the finally block leaves the new binding in place.
				unbindOK = true;
			} finally {
				if (!unbindOK)
					unbindNoFlush();
			}
		}
	}

	private static native void bindGraphics(int peerHandle, boolean trashOldContents);

	private static native void bindBackBuffer(int peerHandle);

	private static native void bindIntArray(int peerHandle, int pixelArrayOffset, int pixelArrayStride, boolean getTarget, boolean premult, boolean trashOldContents, boolean indirect);

	private static native void setGeometry(int peerHandle, int clipX, int clipY, int clipWidth, int clipHeight, int viewportX, int viewportY, int viewportWidth, int viewportHeight);

	/**
	 * Flush the surface to the target if it is bound, then unbind it.
	 */
	public void unbind() {
		synchronized (HGContext.class) {
			checkRefCount();
			// Only a bound surface is flushed; unbindNoFlush returns early when already unbound,
			// so a second unbind has no further effect.
			if (m_isBound)
				flushSurfaceToTarget();
			unbindNoFlush();
		}
	}

	// Unbind the surface without flushing it to the target
	private void unbindNoFlush() {
		if (!m_isBound)
			return;
		m_isBound = false;
		unbind(getHandle());
		HGContext.getInstance().returnFromNative();
		// The pooled array goes back to the manager's cache; an int array surface keeps
		// m_pixelArray because that array belongs to the caller.
		if (m_type == TYPE_INDIRECT_GRAPHICS && m_pixelArray != null) {
			m_manager.freePixelArray(m_pixelArray);
			m_pixelArray = null;
		}
	}

	private static native void unbind(int peerHandle);

	/**
	 * Flush the target contents to the surface.
	 * The surface must be bound; it is not necessary to unbind between
	 * flush calls.
	 */
	public void flushTargetToSurface() {
		synchronized (HGContext.class) {
			checkBound(true);
			// Copies in the target-to-surface direction, with no buffer swap.
			flush(getHandle(), getLockParam(), true, false);
			HGContext.getInstance().returnFromNative();
		}
	}

	/**
	 * Flush the surface contents to the target. For indirect surfaces, the
	 * pixel array is drawn to the graphics target.
	 * The surface must be bound; it is not necessary to unbind between
	 * flush calls.
	 * <p>
	 * The surface is automatically flushed when the {@link #unbind}
	 * method is called.
	 */
	public void flushSurfaceToTarget() {
		synchronized (HGContext.class) {
			checkBound(true);
			// An indirect surface draws its pixel array only after a successful native flush, at
			// the user-space final clip, with blending on when old contents were kept.
			boolean success = flush(getHandle(), getLockParam(), false, m_callSwapBuffers);
			HGContext.getInstance().returnFromNative();
			if (m_type == TYPE_INDIRECT_GRAPHICS && success)
				m_manager.drawPixelArray(m_graphics, m_pixelArray, m_javaFinalClip, m_trashOldContents == false, m_pixelArrayPremult);
		}
	}

	private static native boolean flush(int peerHandle, Object lockParam, boolean toSurface, boolean swapBuffers);

	/**
	 * Get a parameter that can be passed to the native-side lock method
	 * to obtain a native surface handle.
	 *
	 * @return an object with parameters for obtaining the native surface handle
	 */
	public Object getLockParam() {
		// Peer handle
		((int[])m_nativeParam[0])[0] = m_peer.getHandle();
		// This contains the graphics object
		m_nativeParam[1] = m_graphics;
		// The pixel array is relevant for indirect target
		m_nativeParam[2] = m_pixelArray;
		// The same array instance comes back every time, its slots overwritten by each call.
		return m_nativeParam;
	}

	/**
	 * Returns whether the native clipping area is empty.
	 * The surface must be bound.
	 *
	 * @return <code>true</code> if the clipping area is empty
	 */
	public boolean isEmpty() {
		synchronized (HGContext.class) {
			checkBound(true);
			return m_nativeClip.isEmpty();
		}
	}

	/**
	 * Get the final clip area in native coordinate space, as it was
	 * computed by the last {@link #bind} call.
	 *
	 * @param rectangle will hold the area rectangle
	 */
	public void getNativeClip(Rectangle rectangle) {
		synchronized (HGContext.class) {
			checkBound(true);
			rectangle.set(m_nativeClip);
		}
	}

	/**
	 * Get the final viewport area in native coordinate space, as it was
	 * computed by the last {@link #bind} call.
	 *
	 * @param rectangle will hold the area rectangle
	 */
	public void getNativeViewport(Rectangle rectangle) {
		synchronized (HGContext.class) {
			checkBound(true);
			rectangle.set(m_nativeViewport);
		}
	}

	/**
	 * Translate a rectangle by the native offset of the bound surface.
	 * The surface must be bound, since the offset can vary every time
	 * the surface is bound.
	 *
	 * @param rectangle rectangle to be translated in place
	 */
	public void translateUserRectToNative(Rectangle rectangle) {
		synchronized (HGContext.class) {
			checkBound(true);
			rectangle.addPosition(m_nativeOfs);
		}
	}

	/**
	 * Returns whether the surface is an indirect graphics surface, which
	 * draws through an intermediate pixel array. The surface must be bound.
	 *
	 * @return <code>true</code> if the surface is an indirect one
	 */
	public boolean isIndirect() {
		synchronized (HGContext.class) {
			checkBound(true);
			return m_type == TYPE_INDIRECT_GRAPHICS;
		}
	}

	/**
	 * Returns whether the indirect surface is premultiplied.
	 * The surface must be bound and indirect.
	 *
	 * @return <code>true</code> if the indirect surface is premultiplied
	 */
	public boolean isIndirectPremult() {
		synchronized (HGContext.class) {
			checkBound(true);
			if (m_type != TYPE_INDIRECT_GRAPHICS)
				throw new OutOfMemoryError("HGJ: not indirect");
			return m_pixelArrayPremult;
		}
	}
}
