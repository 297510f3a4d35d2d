/*
 * Drives an SVGImage over time on a target component; both factories hand out the library's own
 * animator for the given interaction mode.
 */
package javax.microedition.m2g;

import fi.lansabex.m2g.SVGAnimatorImpl;

public abstract class SVGAnimator {
  public static SVGAnimator createAnimator(SVGImage svgImage) {
    return new SVGAnimatorImpl(svgImage, null);
  }
  public static SVGAnimator createAnimator(SVGImage svgImage, String componentBaseClass) {
    return new SVGAnimatorImpl(svgImage, componentBaseClass);
  }

  public abstract void setSVGEventListener(SVGEventListener svgEventListener);
  public abstract void setTimeIncrement(float timeIncrement);
  public abstract float getTimeIncrement();
  public abstract void play();
  public abstract void pause();
  public abstract void stop();
  public abstract Object getTargetComponent();
  public abstract void invokeAndWait(Runnable runnable) throws InterruptedException;
  public abstract void invokeLater(Runnable runnable);
}
