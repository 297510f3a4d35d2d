/*
 * Interface for building a path segment by segment and reading it back, where each segment's type
 * is a short holding one of the command letters below and parameters are found by segment and
 * parameter index.
 */
package org.w3c.dom.svg;

import org.w3c.dom.DOMException;

public interface SVGPath {
  int getNumberOfSegments();
  short getSegment(int index) throws DOMException;
  float getSegmentParam(int i, int k) throws DOMException;
  void moveTo(float x, float y);
  void lineTo(float x, float y);
  void quadTo(float x1, float y1, float x, float y);
  void curveTo(float x1, float y1, float x2, float y2, float x, float y);
  void close();
  /**
   * Each constant is its letter's character code, so MOVE_TO equals 77.
   */
  public static final short MOVE_TO  = 'M';
  public static final short LINE_TO  = 'L';
  public static final short QUAD_TO  = 'Q';
  public static final short CURVE_TO = 'C';
  public static final short CLOSE    = 'Z';
}
