/*
 * Implements ProfileSpecific on MIDP. The locale comes from the microedition.locale property, URLs
 * open through Connector, and images and graphics are LCDUI Image and Graphics cast straight from
 * Object arguments. isImageValid and isValidGraphics are the type checks for those casts, which
 * otherwise throw ClassCastException. Pixels are copied out with getRGB and drawn with drawRGB.
 */
package fi.lansabex.commons.profiles;

import fi.lansabex.commons.ImageData;
import fi.lansabex.commons.ProfileSpecific;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Implements profile specific stuff for MIDP.

public class MidpProfile implements ProfileSpecific
{
	public MidpProfile()
	{
	}

	/**
	 * Returns the part before the first '_', or failing that before the first '-', so "fi_FI"
	 * gives "fi". A missing locale, one with no separator such as "fi", or one that starts with a
	 * separator gives "en,eng".
	 */
	public String getSystemLanguages()
	{
		String languageCode;

		String locale = System.getProperty("microedition.locale");
		int offset = (locale == null ? -1 : locale.indexOf('_'));
		if(offset == -1 && locale != null)
		{
			offset = locale.indexOf('-');
		}

		if(offset < 1)
		{
			languageCode = "en,eng";
		}
		else
		{
			languageCode = locale.substring(0, offset);
		}

		return languageCode;
	}

	/**
	 * ConnectionNotFoundException becomes IllegalArgumentException; other IOExceptions pass
	 * through unchanged.
	 */
	public InputStream openURLInputStream(String url) throws IOException
	{
		try
		{
			return Connector.openInputStream(url);
		}
		catch(ConnectionNotFoundException e)
		{
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public Object loadImage(byte[] data) throws IOException
	{
		return Image.createImage(data, 0, data.length);
	}

	public boolean isImageValid(Object image)
	{
		return (image instanceof Image);
	}

	public ImageData getImageData(Object image)
	{
		final Image lcduiImage = (Image) image;
		final ImageData imageData = new ImageData();
		imageData.width = lcduiImage.getWidth();
		imageData.height = lcduiImage.getHeight();
		// Immutable images, such as those from loadImage, are marked as having alpha; mutable ones
		// from createImage are not.
		imageData.hasAlpha = !lcduiImage.isMutable();
		// Copies all pixels with a scan length equal to the width, giving a row-major array of
		// width * height entries.
		imageData.rgbArray = new int[imageData.width * imageData.height];
		lcduiImage.getRGB(imageData.rgbArray, 0, imageData.width, 0, 0, imageData.width, imageData.height);

		return imageData;
	}

  public boolean isValidGraphics(Object graphics) 
  {
    return (graphics instanceof Graphics); 
  }

  /**
   * parameters needs at least two slots, and the result is always true.
   */
  public boolean getGraphicsTranslate(int[] parameters, Object graphics) 
  {
    final Graphics g = (Graphics) graphics;
    parameters[0] = g.getTranslateX ();
    parameters[1] = g.getTranslateY ();
    return true; 
  }

  /**
   * parameters needs at least four slots, and the result is always true.
   */
  public boolean getGraphicsClip(int[] parameters, Object graphics) 
  {
    final Graphics g = (Graphics) graphics;
    parameters[0] = g.getClipX ();
    parameters[1] = g.getClipY ();
    parameters[2] = g.getClipWidth ();
    parameters[3] = g.getClipHeight ();
    return true; 
  }




  public boolean supportsPremultBlending(Object graphics)
  {
    return false;
  }


    /**
    * Draws the ARGB pixel array directly onto the given Graphics.
    *
    * @return always null
    */
  public Object drawPixelArray(Object graphics, int[] pixelData, int x, int y, int width,
    int height, boolean processAlpha, boolean useTexture, Object imageCache)
  {
    // Offset 0 and a scan length of width read pixelData as tightly packed rows from its start;
    // useTexture and imageCache are ignored.
    final Graphics gr = (Graphics) graphics;
    gr.drawRGB(pixelData, 0, width, x, y,
      width, height, processAlpha);

    return null;
  }



  public Object createImage(int width, int height) 
  {
    return Image.createImage(width,height);
  }

  /**
   * A non-Image argument yields null rather than an exception.
   */
  public Object createImageGraphics(Object image) 
  {
    if(isImageValid(image))
    {
      return ((Image)image).getGraphics();
    }
    else
    {
      return null;
    }
  }



  /**
   * LCDUI Graphics has no release call, so there is nothing to do here.
   */
  public void disposeImageGraphics(Object graphics) 
  {
  }
}
