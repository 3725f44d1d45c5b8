/*
 * Gives access to the drawing group behind an ObjectBase implementation.
 */
package app.drawing;

import app.richtext.ObjectBase;

public interface DrawingGroupHolder
	extends ObjectBase {

	DrawingGroup getDrawingGroup();

}
