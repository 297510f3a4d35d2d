/*
 * A rectangle.
 */
package org.w3c.dom.svg;

public interface SVGRect {
  void setX(float value);
  void setY(float value);
  /**
   * A negative width is stored here; setRectTrait then refuses it with SVG_INVALID_VALUE_ERR.
   */
  void setWidth(float value);
  void setHeight(float value);
  float getX();
  float getY();
  float getWidth();
  float getHeight();
}
