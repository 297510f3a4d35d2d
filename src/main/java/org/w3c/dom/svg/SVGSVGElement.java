/*
 * The svg root: the user's zoom, rotation, pan and the document time, and factories for values.
 */
package org.w3c.dom.svg;

import org.w3c.dom.DOMException;

public interface SVGSVGElement extends SVGLocatableElement {
  float getCurrentScale();
  void setCurrentScale(float value) throws DOMException;
  float getCurrentRotate();
  void setCurrentRotate(float value);
  SVGPoint getCurrentTranslate();
  float getCurrentTime();
  void setCurrentTime(float seconds);
  SVGMatrix createSVGMatrixComponents(float a, float b, float c, float d, float e, float f);
  SVGRect createSVGRect();
  SVGPath createSVGPath();
  SVGRGBColor createSVGRGBColor(int red, int green, int blue) throws SVGException;
}
