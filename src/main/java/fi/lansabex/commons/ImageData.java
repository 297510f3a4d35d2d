/*
 * Mutable holder for image pixels as ints, dimensions and alpha flag.
 */
package fi.lansabex.commons;

public class ImageData {
	public int[] rgbArray;
	public int width;
	public int height;
	public boolean hasAlpha;
}
