/*
 * Defines what the animation code needs from the host system: language settings, URL input
 * streams, animator components and access to a native drawing surface that must be locked before
 * it is used and unlocked afterwards. It also provides static integer helpers that clamp to the
 * int range instead of wrapping.
 */
package fi.lansabex.m2g;

import java.io.IOException;
import java.io.InputStream;

public abstract class Platform
{
	public abstract String getSystemLanguages();
	public abstract InputStream openURLInputStream(String url) throws IOException;

	public abstract AnimatorComponent createAnimatorComponent(SVGImageImpl image, String interactionMode);

	public abstract boolean isGraphicsValid(Object nativeGraphics);
	public abstract void lockGraphics(Object nativeGraphics,
			int x, int y, int width, int height);
	public void unlockGraphics()
	{}

	public abstract int[] getOriginOnSurface();
	public abstract int[] getSurfaceClip();
	/**
	 * Subclasses with no directly addressable pixel buffer can keep these defaults: a null array,
	 * zero stride and non-premultiplied pixels.
	 */
	public int[] getSurfacePixelArray()
	{ return null; }
	public int getSurfacePixelArrayStride()
	{ return 0; }
	public boolean isSurfacePremultiplied()
	{ return false; }


	/**
	 * Two values of opposite sign can never overflow, so only same-sign pairs are checked; for
	 * example safeAdd(Integer.MAX_VALUE, 1) wraps negative and so returns Integer.MAX_VALUE.
	 */
	public static int safeAdd(int a, int b)
	{
		int result = a + b;

		if ((a < 0) && (b < 0)) {
			// If sum of two negative numbers is >= 0, there was an
			// underflow.
			if (result >= 0)
				return Integer.MIN_VALUE;
		}
		else if ((a > 0) && (b > 0)) {
			// If sum of two positive numbers is <= 0, there was an
			// overflow.
			if (result <= 0)
				return Integer.MAX_VALUE;
		}
		
		return result;
	}

	/**
	 * Subtracting a positive value from a negative one can only wrap to non-negative, and the
	 * reverse case can only wrap to non-positive; safeSub(Integer.MIN_VALUE, 1) gives
	 * Integer.MIN_VALUE.
	 */
	public static int safeSub(int a, int b)
	{
		int result = a - b;

		if ((a < 0) && (b > 0)) {
			if (result >= 0)
				return Integer.MIN_VALUE;
		}
		else if ((a > 0) && (b < 0)) {
			if (result <= 0)
				return Integer.MAX_VALUE;
		}
		
		return result;
	}
}
