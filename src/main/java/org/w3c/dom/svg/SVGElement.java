/*
 * An SVG element: tree navigation, id and traits read and written by name.
 */
package org.w3c.dom.svg;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.events.EventTarget;

public interface SVGElement extends Element, EventTarget {
  Element getFirstElementChild();
  Element getNextElementSibling();
  String getId();
  /**
   * An id already used in the document is refused with INVALID_ACCESS_ERR, as DomTest shows.
   */
  void setId(String id) throws DOMException;
  /**
   * An unknown trait name raises NOT_SUPPORTED_ERR. A known trait asked for as the wrong type,
   * such as fill read as a float or a matrix, raises TYPE_MISMATCH_ERR.
   */
  String getTrait(String name) throws DOMException;
  String getTraitNS(String namespaceURI, String name) throws DOMException;
  void setTrait(String name, String value) throws DOMException;
  void setTraitNS(String namespaceURI, String name, String value) throws DOMException;
  float getFloatTrait(String name) throws DOMException;
  /**
   * Values out of range for the trait, such as a width of -1, raise SVGException with
   * SVG_INVALID_VALUE_ERR.
   */
  void setFloatTrait(String name, float value) throws DOMException;
  SVGMatrix getMatrixTrait(String name) throws DOMException;
  void setMatrixTrait(String name, SVGMatrix matrix) throws DOMException;
  SVGRect getRectTrait(String name) throws DOMException;
  void setRectTrait(String name, SVGRect rect) throws DOMException;
  SVGPath getPathTrait(String name) throws DOMException;
  void setPathTrait(String name, SVGPath path) throws DOMException;
  SVGRGBColor getRGBColorTrait(String name) throws DOMException;
  void setRGBColorTrait(String name, SVGRGBColor color) throws DOMException;
}
