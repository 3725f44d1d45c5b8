package app.drawing;

import app.richtext.IntRect;

public class ShapeAction extends actions.UserAction
{
	public final static actions.UserAction.EContext eContextShape = new actions.UserAction.EContext();
	public final static actions.UserAction.EContext eContextDragShape = new actions.UserAction.EContext();

	public ShapeAction(app.printing.MouseHandler mouseAction, actions.UserAction.EAction actionType)
	{
		super(mouseAction, actionType);
	}

	public ShapeAction(Object oOwner, actions.UserAction.EAction actionType,
		EContext context, int eAnchor, int extra, IntRect autoScaleRect)
	{
		super(oOwner, actionType, context, eAnchor, extra, autoScaleRect);
	}
}
