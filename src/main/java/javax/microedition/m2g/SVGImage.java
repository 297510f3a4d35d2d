/*
 * Base class for SVG images whose static factory returns an SVGImageImpl wrapping the given
 * resource handler. Every instance method here does nothing or returns null or zero, so working
 * behaviour must come from a subclass that overrides them.
 */
package javax.microedition.m2g;

import fi.lansabex.m2g.SVGImageImpl;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.svg.SVGElement;

public class SVGImage extends ScalableImage
{
  public static SVGImage createEmptyImage(ExternalResourceHandler erh)
  {
    return new SVGImageImpl(erh);
  }
  protected SVGImage()
  {
  }
  public Document getDocument()
  {
    // Returns null unless a subclass overrides it, so callers must allow for having no document.
    return null;
  }
  public void dispatchMouseEvent(String eventType, int x, int y) throws DOMException
  {
  }
  public void activate()
  {
  }
  public void focusOn(SVGElement element) throws DOMException
  {
  }
  public void incrementTime(float f)
  {
  }
  public int getViewportWidth()
  {
    return 0;
  }
  public int getViewportHeight()
  {
    return 0;
  }
  public void setViewportWidth(int v)
  {
  }
  public void setViewportHeight(int v)
  {
  }
  public void requestCompleted(String url, InputStream data) throws IOException
  {
  }
}
