/*
 * Part of a small replacement of the unavailable page indicator library (see PageIndicatorView).
 */
package com.rd.animation.type;

public enum AnimationType {
    WORM
}
