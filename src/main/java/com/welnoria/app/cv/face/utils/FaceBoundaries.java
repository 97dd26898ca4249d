/*
 * Mutable holder for a face box's left, right, top and bottom edges, taken from boxed Floats.
 */
package com.welnoria.app.cv.face.utils;

public class FaceBoundaries {
  public float left = 0;
  public float right = 0;
  public float top = 0;
  public float bottom = 0;

  public FaceBoundaries(Float left, Float right, Float top, Float bottom) {
    this.left = left;
    this.right = right;
    this.top = top;
    this.bottom = bottom;
  }
}
