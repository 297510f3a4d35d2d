/*
 * An animation element started and ended from code.
 */
package org.w3c.dom.svg;

public interface SVGAnimationElement extends SVGElement {
  void beginElementAt(float offset);
  void endElementAt(float offset);
}
