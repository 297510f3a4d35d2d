/*
 * Creates, recycles and supplies memory for Surface objects of one native context. Surfaces
 * released by unrefer go onto a singly linked free list and are reused before new ones are built.
 * Pixel arrays for indirect drawing are kept in a two-slot cache, and the image object the profile
 * builds to draw pixels is reused while its inputs match. Each factory allocates a surface under
 * the HGContext class lock, initializes it and uses a refer/unrefer pair, so a surface whose init
 * throws is freed again while a successful one is returned with one reference.
 */
package fi.lansabex.commons.surface;

import fi.lansabex.commons.HGContext;
import fi.lansabex.commons.NativeProxy;
import fi.lansabex.commons.ProfileSpecific;

/**
 * Surface allocator.
 * <p>
 * Surface allocator is a creator class for object of type {@link Surface}.
 * It recycles freed surfaces and caches pixel arrays used for indirect
 * drawing.
 *
 * @see Surface
 */
public final class SurfaceManager {
	// Image array cache
	private static final int NUM_CACHED_PIXEL_ARRAYS = 2;

	// Members
	final NativeProxy m_peer;
	/**
	 * Profile-specific hooks that surfaces use for the clip, translation, premult support and
	 * pixel drawing.
	 */
	final ProfileSpecific m_profile;

	// Surface deallocation queue
	private Surface m_firstFreeSurface;

	// Pixel array cache
	private final int[][] m_cachedPixelArrays;

	// Cache image objects for direct rendering
	private Object m_cachedImageObject;
	/**
	 * Inputs of the last drawPixelArray call; a mismatch in any of them discards
	 * m_cachedImageObject.
	 */
	private int[] m_cachedImagePixels;
	private int m_cachedImageWidth;
	private int m_cachedImageHeight;
	private boolean m_cachedImageBlend;
	private boolean m_cachedImagePremult;

	/**
	 * Constructor.
	 *
	 * @param context context handle reference
	 */
	public SurfaceManager(HGContext context) {
		int nativeHandle = create(context.getHandle());
		m_peer = context.returnFromNative(nativeHandle);
		m_profile = context.getProfileSpecific();
		m_cachedPixelArrays = new int[NUM_CACHED_PIXEL_ARRAYS][];
	}

	private static native int create(int contextHandle);

	/**
	 * Get the peer handle.
	 *
	 * @return handle to the native class instance
	 */
	public int getHandle() {
		return m_peer.getHandle();
	}

	/**
	 * A recycled surface goes from zero to one reference, the count a new Surface starts with. The
	 * free list has no lock of its own, so callers hold the HGContext lock.
	 */
	Surface allocSurface() {
		// Reuse a freed surface if available
		if (m_firstFreeSurface != null) {
			Surface result = m_firstFreeSurface;
			result.m_refCount += 1;
			m_firstFreeSurface = result.m_nextFree;
			result.m_nextFree = null;
			return result;
		}

		// Otherwise create a new object
		return new Surface(this);
	}

	/**
	 * The zero count marks the surface as free, so its own checks reject any use until
	 * allocSurface hands it out again.
	 */
	void freeSurface(Surface surface) {
		// Put on top of free list
		surface.m_refCount = 0;
		surface.m_nextFree = m_firstFreeSurface;
		m_firstFreeSurface = surface;
	}

	/**
	 * Best fit over the cache, where the chosen array leaves its slot: with cached lengths 500 and
	 * 2000, a request for 1200 takes the 2000 array and one for 300 takes the 500 one. The result
	 * may be longer than minSize.
	 */
	int[] allocPixelArray(int minSize) {
		if (m_cachedPixelArrays != null) {
			int smallest = -1;
			// Find smallest cached array that will hold the data
			for (int i = 0; i < m_cachedPixelArrays.length; ++i) {
				if (m_cachedPixelArrays[i] == null || m_cachedPixelArrays[i].length < minSize)
					continue;
				if (smallest == -1 || m_cachedPixelArrays[i].length < m_cachedPixelArrays[smallest].length)
					smallest = i;
			}
			// Do we have a cached data block that is big enough, yes grab it
			if (smallest != -1) {
				int[] result = m_cachedPixelArrays[smallest];
				m_cachedPixelArrays[smallest] = null;
				return result;
			}
		}

		// With no fit, a fresh array of exactly minSize is made, and it joins the cache only when
		// freed.
		return new int[minSize];
	}

	/**
	 * Targets the last empty slot if there is one, otherwise the shortest cached array. The new
	 * array replaces it only when longer: with cached 800 and 3000, freeing 1200 replaces the 800,
	 * while freeing 500 drops the array.
	 */
	void freePixelArray(int[] pixelArray) {
		// Locate an empty location, or the smallest cached array
		int smallest = 0;
		for (int i = 0; i < m_cachedPixelArrays.length; ++i) {
			if (m_cachedPixelArrays[i] == null || m_cachedPixelArrays[smallest] != null && m_cachedPixelArrays[i].length < m_cachedPixelArrays[smallest].length)
				smallest = i;
		}

		// Store the array if the slot is empty or holds a smaller array
		if (m_cachedPixelArrays[smallest] == null || m_cachedPixelArrays[smallest].length < pixelArray.length)
			m_cachedPixelArrays[smallest] = pixelArray;
	}

	/**
	 * Draw pixels directly to a graphics target using the platform-specific
	 * pixel array drawer. The image object created by the drawer is cached
	 * and reused as long as the pixel array, dimensions, blend mode and
	 * premultiplication stay the same.
	 * <p>
	 * Nothing is drawn if the area is empty.
	 * 
	 * @param graphics graphics target
	 * @param pixels image data
	 * @param area area rectangle to land into drawing target
	 * @param blend blend mode
	 * @param premult data is premultiplied to the alpha channel
	 */
	public void drawPixelArray(Object graphics, int[] pixels, Rectangle area, boolean blend, boolean premult) {
		final int x = area.getMinX();
		final int y = area.getMinY();
		final int width = area.getWidth();
		final int height = area.getHeight();

		// A zero-size area, as bind produces for an empty clip, draws nothing and leaves the cache
		// untouched.
		if (width == 0 || height == 0)
			return;

		// Does our cached image match the parameters?
		if (m_cachedImagePixels != pixels || m_cachedImageWidth != width || m_cachedImageHeight != height || m_cachedImageBlend != blend || m_cachedImagePremult != premult)
			m_cachedImageObject = null;

		// Invoke and cache the platform-specific pixel array drawer
		m_cachedImageObject = m_profile.drawPixelArray(graphics, pixels, x, y, width, height, blend, premult, m_cachedImageObject);
		// The profile got the previous image object, or null after a mismatch. Pixel arrays are
		// compared by reference, so the image is reused only for the same array instance, size and
		// flags.
		m_cachedImagePixels = pixels;
		m_cachedImageWidth = width;
		m_cachedImageHeight = height;
		m_cachedImageBlend = blend;
		m_cachedImagePremult = premult;
	}

	/**
	 * Obtain a surface instance associated to a <code>Graphics</code>
	 * object.
	 * <p>
	 * Based on {@link ProfileSpecific#getGraphicsTranslate} and the native
	 * initialization, the implementation chooses whether to do either direct
	 * or indirect drawing.
	 *
	 * @param graphics the <code>Graphics</code> object
	 * @return a <code>Surface</code> instance, or <code>null</code> if the
	 * graphics object is not valid
	 *
	 * @see Surface
	 */
	public Surface getGraphicsSurface(Object graphics) {
		// Invalid graphics objects get null before any surface is taken from the pool.
		if (!m_profile.isValidGraphics(graphics))
			return null;

		// Allocate a new Surface
		synchronized (HGContext.class) {
			Surface surface = allocSurface();
			try {
				// If init throws, the finally unrefer finds the single reference and frees the
				// surface; on success refer raises the count to two and unrefer brings it back to
				// the one reference the caller owns.
				surface.initAsGraphics(graphics);
				surface.refer();
				return surface;
			} finally {
				surface.unrefer();
			}
		}
	}

	/**
	 * Obtain a surface instance that is associated to a back-buffer image.
	 *
	 * @return a <code>Surface</code> instance
	 *
	 * @see Surface
	 */
	public Surface getBackBufferSurface() {
		synchronized (HGContext.class) {
			Surface surface = allocSurface();
			try {
				// Same reference handling as getGraphicsSurface.
				surface.initAsBackBuffer();
				surface.refer();
				return surface;
			} finally {
				surface.unrefer();
			}
		}
	}

	/**
	 * Obtain a <code>Surface</code> instance associated to a
	 * system memory buffer.
	 *
	 * @param pixels <code>int</code> array
	 * @param offset offset into the array
	 * @param stride scanline stride in pixels
	 * @param width width in pixels
	 * @param height height in pixels
	 * @param alpha the array has an alpha channel
	 * @param premult the array is premultiplied, if it has an alpha channel
	 * @return a <code>Surface</code> instance
	 * @exception java.lang.OutOfMemoryError array is <code>null</code>,
	 * width or height is negative, or the extents of
	 * <code>array</code> cannot hold the image data
	 */
	public Surface getIntArraySurface(int[] pixels, int offset, int stride, int width, int height, boolean alpha, boolean premult) {
		if (pixels == null)
			throw new OutOfMemoryError("HGJ: null array");
		if (width < 0 || height < 0)
			throw new OutOfMemoryError("HGJ: negative dimensions");
		// Check using long math that the row span fits in an int and that
		// all rows fit inside the pixel array.
		final long strideMult = ((long)stride) * (height - 1);
		if (strideMult != (int)strideMult || offset + Math.min(strideMult, 0) < 0 || offset + Math.max(strideMult, 0) + width > pixels.length)
			throw new OutOfMemoryError("HGJ: array index overflow");

		synchronized (HGContext.class) {
			Surface surface = allocSurface();
			try {
				surface.initAsIntArray(pixels, offset, stride, width, height, alpha, premult);
				surface.refer();
				return surface;
			} finally {
				surface.unrefer();
			}
		}
	}
}
