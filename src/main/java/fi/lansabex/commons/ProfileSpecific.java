/*
 * Declares the profile services the shared code calls: system languages, URL streams, image
 * loading and pixel access, graphics translation and clip, ARGB pixel drawing, and creating images
 * with their graphics. Images and graphics pass as plain Object.
 */
package fi.lansabex.commons;

import java.io.IOException;
import java.io.InputStream;

// Interface to profile specific services

public interface ProfileSpecific
{
	public String getSystemLanguages();

	public InputStream openURLInputStream(String url) throws IOException;

	public boolean isImageValid(Object image);
	public Object loadImage(byte[] data) throws IOException;
	public ImageData getImageData(Object image);

  public boolean isValidGraphics(Object graphics); 
  /**
   * Implementations fill the given array and return a success flag; MidpProfile writes translate x
   * and y into slots 0 and 1, and clip x, y, width and height into slots 0 to 3.
   */
  public boolean getGraphicsTranslate(int[] parameters, Object graphics);
  public boolean getGraphicsClip(int[] parameters, Object graphics);
  public boolean supportsPremultBlending(Object graphics);
  public Object drawPixelArray(Object graphics, int[] pixelData, int x, int y, int width,
      int height, boolean processAlpha, boolean useTexture, Object caps);

  public Object createImage(int width, int height);
  public Object createImageGraphics(Object image);
  public void disposeImageGraphics(Object graphics);
}
