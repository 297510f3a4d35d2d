/*
 * Abstract base for scalable images whose two factories each build an SVGImageImpl, one reading
 * from a stream and one from an href, both with the caller's resource handler.
 */
package javax.microedition.m2g;

import fi.lansabex.m2g.SVGImageImpl;

import java.io.IOException;
import java.io.InputStream;

public abstract class ScalableImage {
  
  public static ScalableImage createImage(InputStream data, ExternalResourceHandler erh) throws IOException {
    return new SVGImageImpl(data, erh);
  }
  public static ScalableImage createImage(String href, ExternalResourceHandler erh) throws IOException
  {
    return new SVGImageImpl(href, erh);
  }

  /**
   * Protected, so instances exist only through subclasses such as the one the factories build.
   */
  protected ScalableImage()
  {
  }

  public abstract void setViewportWidth(int width);
  public abstract void setViewportHeight(int height);
  
  public abstract int getViewportWidth();
  public abstract int getViewportHeight();
  
  public abstract void requestCompleted(String url, InputStream data) throws IOException;
  
}
