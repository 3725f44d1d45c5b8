/*
 * How a gradient gets its colours: foreColor alone, foreColor to backColor, or a stored preset.
 */
package com.selnotia.enums;

public enum GradientColorType {
    OneColor,
    TwoColor,
    Preset
}
