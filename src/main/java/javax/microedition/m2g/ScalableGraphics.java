/*
 * Thin facade that forwards each drawing and setting call unchanged to the one
 * ScalableGraphicsImpl it creates with itself.
 */
package javax.microedition.m2g;

import fi.lansabex.m2g.ScalableGraphicsImpl;

public class ScalableGraphics
{
  final ScalableGraphicsImpl m_impl = new ScalableGraphicsImpl();

  public static ScalableGraphics createInstance()
  {
    return new ScalableGraphics();
  }

  /**
   * Package-private, so code outside this package gets instances only through createInstance.
   */
  ScalableGraphics()
  {
  }

  public void bindTarget(Object target)
  {
    m_impl.bindTarget(target);
  }

  public void releaseTarget()
  {
    m_impl.releaseTarget();
  }

  public void render(int x, int y, ScalableImage image)
  {
    m_impl.render(x, y, image);
  }

  /**
   * Passed straight to setRenderingQuality; no value is checked here.
   */
  public static final int RENDERING_QUALITY_LOW  = 0x01;
  public static final int RENDERING_QUALITY_HIGH = 0x02;

  public void setRenderingQuality(int quality)
  {
    m_impl.setRenderingQuality(quality);
  }

  public void setTransparency(float transparency)
  {
    m_impl.setTransparency(transparency);
  }

}
