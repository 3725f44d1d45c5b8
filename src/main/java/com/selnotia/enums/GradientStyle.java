/*
 * Gradient directions; GradientFill switches on these to pick blobs, angle, rectangle and path
 * type.
 */
package com.selnotia.enums;

public enum GradientStyle {
    Horizontal,
    Vertical,
    Diagonl_Up,
    Diagonl_Down,
    From_Corner,
    From_Center
}
