/*
 * A point.
 */
package org.w3c.dom.svg;

public interface SVGPoint {
  /**
   * Setting x on the root's current translate shifts its screen transform.
   */
  void setX(float value);
  void setY(float value);
  float getX();
  float getY();
}
