/*
 * Gradient path kinds; the writer emits Liniar as a:lin and the others as a:path.
 */
package com.selnotia.enums;

public enum GradientPathType {
	Liniar,
	Circle,
	Rect,
	Shape
}
