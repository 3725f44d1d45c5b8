package app.drawing;

import app.printing.UndoableEdit;
import app.sheet.CopyOptions;
import app.sheet.FormulaVisitor;
import sheet.core.CopyContext;

/**
 * An undoable drawing edit. It keeps a copy of every drawing of the view's drawing group, taken
 * before the edit; undo and redo swap the drawings with that copy, so one swap serves both
 * directions. The selection is swapped with the drawings.
 */
public class PropertiesEdit implements UndoableEdit
{
	/** Copy type of a copy taken out of the live drawings. */
	private static final short COPY_OUT = (short) 0x8001;
	/** Copy type of a copy written back into the live drawings. */
	private static final short COPY_BACK = (short) 0x4001;

	private final DrawingView view;
	private final DrawingGroup group;
	private final String presentationName;
	private ShapeContainer[] drawings;
	private ShapeContainer[] snapshot;
	private final boolean insertDelete;
	private UndoableEdit secondaryUndo;
	private FormulaVisitor undoClient;
	private boolean disposed;

	protected PropertiesEdit(DrawingView view, int resourceId, boolean insertDelete)
	{
		this.view = view;
		this.group = view.getDrawingGroup();
		this.insertDelete = insertDelete;
		this.presentationName = DrawingResources.getResources(group.getGroup()).getString(resourceId);
		int n = group.getShapeCount();
		drawings = new ShapeContainer[n];
		snapshot = new ShapeContainer[n];
		for (int i = 0; i < n; i++) {
			drawings[i] = group.getShape(i);
			// The copy is taken here, so the edit must be built before the drawings change.
			snapshot[i] = copyOf(drawings[i]);
		}
		if (group.m_client != null)
			undoClient = group.m_client.getUndoClient(this);
	}

	/**
	 * An edit of the properties (place, size, rotation, format) of the selected shapes.
	 */
	public static PropertiesEdit getPropertiesEdit(DrawingView view, int resourceId)
	{
		return new PropertiesEdit(view, resourceId, false);
	}

	/**
	 * An edit that inserts or deletes shapes.
	 */
	public static PropertiesEdit getInsDelShapeEdit(DrawingView view, int resourceId)
	{
		return new PropertiesEdit(view, resourceId, true);
	}

	private static ShapeContainer copyOf(ShapeContainer drawing)
	{
		CopyOptions out = new CopyOptions();
		out.setCopyType(COPY_OUT);
		return (ShapeContainer) drawing.clone(out);
	}

	/**
	 * Swaps each live drawing with the kept copy.
	 */
	private void swap()
	{
		for (int i = 0; i < drawings.length; i++) {
			// The live state is copied before it is overwritten, so the next swap restores it.
			// This is what lets one swap serve both undo and redo.
			ShapeContainer current = copyOf(drawings[i]);
			CopyOptions back = new CopyOptions();
			back.setCopyType(COPY_BACK);
			drawings[i].copy(snapshot[i], back);
			snapshot[i] = current;
			drawings[i].invalidateObjLayout();
		}
		// Only insert and delete edits clear the selection, since the swap can remove shapes it
		// holds.
		if (insertDelete)
			view.getSelection().clearSelection();
		view.invalidateObjLayout();
	}

	public DrawingGroup getDrawingGroup()
	{
		return group;
	}

	/**
	 * The kept drawings, which the undo client visits.
	 */
	public int getDrawingCount()
	{
		return snapshot.length;
	}

	public ShapeContainer getDrawing(int i)
	{
		return snapshot[i];
	}

	public void undo()
	{
		swap();
		// Undo swaps first and then undoes the secondary edit. Redo runs the same steps in
		// reverse, so the two stay mirror images.
		if (secondaryUndo != null)
			secondaryUndo.undo();
	}

	public void redo()
	{
		if (secondaryUndo != null)
			secondaryUndo.redo();
		swap();
	}

	public void die()
	{
		// Only the first call releases the undo client, the secondary edit and the copies.
		if (disposed)
			return;
		disposed = true;
		if (undoClient != null)
			undoClient.die();
		if (secondaryUndo != null)
			secondaryUndo.die();
		// After die the edit reports zero drawings.
		snapshot = new ShapeContainer[0];
	}

	public String getPresentationName()
	{
		return presentationName;
	}

	public void setSecondaryUndo(UndoableEdit undo)
	{
		secondaryUndo = undo;
	}

	public UndoableEdit getSecondaryUndo()
	{
		return secondaryUndo;
	}
}
