/*
 * An element with a bounding box and a transform to the screen.
 */
package org.w3c.dom.svg;

public interface SVGLocatableElement extends SVGElement {
  SVGRect getBBox();
  SVGMatrix getScreenCTM();
  SVGRect getScreenBBox();
}
