package app.edit;

import app.richtext.IntRect;

/**
 * A mouse action in a view that its listeners may answer, for example with a context menu: what
 * was done (the action), where (the context, the position and the rectangle of the selection) and
 * by whom (the source).
 */
public class EditEvent
{
	/** What was done with the mouse. Each constant is its own instance. */
	public static class EAction
	{
		/**
		 * An action has no fields, so actions are told apart only by identity; compare them with
		 * ==.
		 */
		public EAction()
		{
		}
	}

	/** Where the action happened, telling which menu or dialog it calls for. */
	public static class EContext
	{
		/**
		 * Contexts also have no fields and are told apart only by identity.
		 */
		public EContext()
		{
		}
	}

	public static final EAction
		eActionLBtnDown = new EAction(),
		eActionLBtnUp = new EAction(),
		eActionLBtnDblClk = new EAction(),
		eActionRBtnDown = new EAction(),
		eActionRBtnUp = new EAction();

	public Object m_source;
	/**
	 * Only the action is fixed. The other fields are public and may be changed after the event is
	 * made.
	 */
	public final EAction m_eAction;
	public EContext m_eContext;
	/** Position of the action in the coordinates of the source. */
	public int m_x;
	public int m_y;
	public IntRect m_rcSelection;
	/** Number of times the event was passed on to an enclosing client. */
	public int m_nRecursion;
	/** A number the context needs, such as a column of an autofilter range. */
	public int m_iIndex;

	/**
	 * Leaves the context and selection null, and the position and counters at zero.
	 */
	public EditEvent(Object source, EAction action)
	{
		m_source = source;
		m_eAction = action;
	}

	public EditEvent(Object source, EAction action, EContext context, int x, int y, IntRect selection)
	{
		this(source, action);
		m_eContext = context;
		m_x = x;
		m_y = y;
		m_rcSelection = selection;
	}

}
