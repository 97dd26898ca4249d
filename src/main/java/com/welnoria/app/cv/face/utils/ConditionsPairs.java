/*
 * Holds four condition flags and reports whether all of them are true.
 */
package com.welnoria.app.cv.face.utils;

public class ConditionsPairs {
  Boolean faceInFrame;
  Boolean faceDistance;
  Boolean lighting;
  Boolean movement;

  public ConditionsPairs(Boolean faceInFrame, Boolean faceDistance, Boolean lighting, Boolean movement) {
    this.faceInFrame = faceInFrame;
    this.faceDistance = faceDistance;
    this.lighting = lighting;
    this.movement = movement;
  }

  /**
   * Unboxing means a null flag throws; evaluation stops at the first false.
   */
  public boolean checksPassed() {
    return this.faceDistance && this.faceInFrame && this.lighting && this.movement;
  }
}
