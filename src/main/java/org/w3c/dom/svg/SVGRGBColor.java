/*
 * A colour with 0..255 components.
 */
package org.w3c.dom.svg;

public interface SVGRGBColor {
  int getRed();
  int getGreen();
  int getBlue();
}
