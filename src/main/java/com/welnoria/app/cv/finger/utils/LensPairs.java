/*
 * Holds one border's average red, green and blue plus its finger-test result.
 */
package com.welnoria.app.cv.finger.utils;

public class LensPairs {
    Integer R;
    Integer G;
    Integer B;
    Boolean passed;
    public LensPairs(Integer R, Integer G, Integer B, Boolean passed) {
        this.R = R;
        this.G = G;
        this.B = B;
        this.passed = passed;
    }
}
