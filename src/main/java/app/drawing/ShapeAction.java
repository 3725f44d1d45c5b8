/*
 * Edit event for shape actions: both constructors pass every argument unchanged to EditEvent, and
 * the class adds two shared context objects.
 */
package app.drawing;

import app.richtext.IntRect;

public class ShapeAction extends app.edit.EditEvent
{
	/**
	 * Each context is a separate no-argument EContext instance, so the two are distinct objects.
	 */
	public final static app.edit.EditEvent.EContext eContextShape = new app.edit.EditEvent.EContext();
	public final static app.edit.EditEvent.EContext eContextDragShape = new app.edit.EditEvent.EContext();

	public ShapeAction(app.printing.MouseHandler mouseAction, app.edit.EditEvent.EAction actionType)
	{
		super(mouseAction, actionType);
	}

	public ShapeAction(Object oOwner, app.edit.EditEvent.EAction actionType,
		EContext context, int eAnchor, int extra, IntRect autoScaleRect)
	{
		super(oOwner, actionType, context, eAnchor, extra, autoScaleRect);
	}
}
