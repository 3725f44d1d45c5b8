/*
 * Selection of drawing shapes: an ordered list, a focus shape and a selection type, kept for one
 * drawing and reported to a listener on each change. Readers call update first, which, when
 * needsUpdate is set, drops deleted or nested shapes and substitutes their top-level parent or
 * regrouped shapes. A nesting counter defers those updates while shapes are being changed, and the
 * deferred update runs when the outermost level is released. delete uses this to delete all
 * selected shapes under the drawing's lock and reconcile once afterwards.
 */
package app.drawing;

import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

public class ShapeSelection extends DstCopyable
{
	boolean needsUpdate = true;
	int lockDepth = 0;
	/**
	 * Set when update is requested while lockDepth is non-zero, so the update runs once the depth
	 * returns to zero.
	 */
	boolean add;
	short selectionType;
	final DrawingSelectionListener addSelection;
	ShapeContainer drawing;
	sheet.core.ObjectArray2 shapes = new sheet.core.ObjectArray2(ShapeImpl.class);
	/**
	 * update sets this to the first shape when it is null and the list is not empty.
	 */
	ShapeImpl focus = null;
	public ShapeSelection(DrawingSelectionListener listener)
	{
		addSelection = listener;
		drawing = listener.getDrawing();
	}

	protected ShapeSelection(ShapeSelection other, CopyContext ctx)
	{
		super(other, ctx);
		addSelection = (DrawingSelectionListener)ColorConverter.getDstCopy(other.addSelection, ctx);
	}

	@Override
	public sheet.core.ResettableCopyable sharedNewInstance(CopyContext ctx)
	{
		return new ShapeSelection(this, ctx);
	}

	@Override
	public void sharedCopy(ValueComparable other, CopyContext ctx)
	{
		ShapeSelection old = (ShapeSelection)other;
		selectionType = old.selectionType;
		super.sharedCopy(other, ctx);
		drawing = (ShapeContainer)ColorConverter.getDstCopy(old.drawing, ctx);
		this.shapes.shallowCopy(old.shapes, ctx);
		focus = (ShapeImpl)ColorConverter.getDstCopy(old.focus, ctx);
		// Copies made for undo keep needsUpdate as it is; any other copy forces a reconcile on the
		// next read.
		if (!ctx.isUndo())
			needsUpdate = true;
	}

	public ShapeImpl[] getShapes()
	{
		ShapeImpl[] ret = new ShapeImpl[shapes.getSize()];
		System.arraycopy(shapes.getObjects(), 0, ret, 0, shapes.getSize());
		return ret;
	}

	private void addToSelection(ShapeImpl shape)
	{
		// A shape already in the list just becomes the focus, so it is never added twice; a new
		// shape is appended and focused.
		if ((focus != shape) && (shapes.find(shape) >= 0))
			focus = shape;
		if (focus != shape)
		{
			shapes.add(focus = shape);
		}
	}

	public void addSelection(ShapeImpl shape, short type) throws sheet.core.EncryptionException
	{
		update();
		checkSelectable(shape, type);
		if ((focus != shape) || (type != selectionType))
		{
			if (focus != null)
				focus.invalidate();
			addToSelection(shape);
			// The last argument tells pickSelectionType whether more than one shape is now
			// selected.
			selectionType = shape.pickSelectionType(selectionType, type, shapes.getSize() > 1);
			shape.invalidate();
			addSelection.drawingSelectionChanged();
		}
	}

	@Override
	public void clear()
	{
	}

	public boolean clearSelection()
	{
		update();
		if (!shapes.isEmpty())
		{
			invalidateShapes();
			shapes.clear();
			selectionType = 0;
			focus = null;
			addSelection.drawingSelectionChanged();
			return true;
		}
		return false;
	}

	public ShapeImpl getFocus()
	{
		update();
		return focus;
	}

	public ShapeImpl getSelection(int i)
	{
		update();
		return (ShapeImpl)shapes.getObject(i);
	}

	public int getSelectionCount()
	{
		update();
		return shapes.getSize();
	}

	public short getSelectionType()
	{
		update();
		return selectionType;
	}

	public boolean isSelected(ShapeImpl shape)
	{
		update();
		return shapes.find(shape) >= 0;
	}

	public void removeSelection(ShapeImpl shape, boolean checkAllowSelection) throws sheet.core.EncryptionException
	{
		update();
		if (checkAllowSelection)
			drawing.getClient().checkAllowSelection(shape, (short)0);
		int i = shapes.find(shape);
		if (i >= 0)
		{
			shapes.delete(i, 1);

			if (focus == shape)
			{
				// Removing the focus moves it to the first remaining shape, or clears it when none
				// remain.
				if (shapes.isEmpty())
				{
					focus = null;
				}
				else
				{
					focus = (ShapeImpl)shapes.getObject(0);
					focus.invalidate();
				}
			}

			shape.invalidate();
			addSelection.drawingSelectionChanged();
		}
	}

	public void setNeedsUpdate()
	{
		needsUpdate = true;
	}

	void invalidateShapes()
	{
		update();
		for (int i = shapes.getSize(); i-- > 0; )
			((ShapeImpl)shapes.getObject(i)).invalidate();
	}

	public void setFocus(ShapeImpl shape, short type) throws sheet.core.EncryptionException
	{
		update();
		checkSelectable(shape, type);
		if (isSelected(shape))
		{
			if (shape != focus)
			{
				focus.invalidate();
				focus = shape;
				focus.invalidate();
			}
		}
		else
		{
			setSelection(shape, type);
		}
	}

	public void setSelection(ShapeImpl shape, short type) throws sheet.core.EncryptionException
	{
		update();
		checkSelectable(shape, type);
		// Nothing happens when the shape is already the only selection with the same type.
		if ((shapes.getSize() != 1) || (shapes.getObject(0) != shape) || (selectionType != type))
		{
			invalidateShapes();
			shapes.clear();
			shapes.add(focus = shape);
			selectionType = shape.pickSelectionType(selectionType, type, false);
			shape.invalidate();
			addSelection.drawingSelectionChanged();
		}
	}

	public void toggleSelection(ShapeView shapeView, short contextTarget) throws sheet.core.EncryptionException
	{
		update();
		checkSelectable(shapeView.getShape(), contextTarget);
		if (isSelected(shapeView.getShape()))
		{
			// A selected shape in a private state has that state cleared instead of being
			// deselected.
			if (shapeView.isPrivateState())
				shapeView.clearPrivateState();
			else
				removeSelection(shapeView.getShape(), true);
		}
		else
			addSelection(shapeView.getShape(), contextTarget);
	}

	public void update()
	{
		if (lockDepth == 0)
		{
			boolean selectionChanged = false;
			if (needsUpdate)
			{
				// Drop deleted or nested shapes, selecting their top-level parent or regrouped shapes instead.
				for (int i = shapes.getSize(); i-- > 0; )
				{
					// Walking backwards keeps unvisited indices valid after delete, and shapes
					// appended by addToSelection land past the index and are not rechecked in this
					// pass.
					ShapeImpl shape = (ShapeImpl)shapes.getObject(i);
					if (shape.deleted || !shape.isTopLevel())
					{
						if (focus == shape)
						{
							selectionType = 0;
							focus = null;
						}
						GroupShape parent = null;
						if (!shape.isTopLevel())
							parent = shape.getParentGroupShape();
						shapes.delete(i, 1);
						// A nested shape is replaced by its parent only when that parent is itself
						// top-level and not the patriarch.
						if ((parent != null) && parent.isTopLevel() && !parent.isPatriarchGroup())
							addToSelection(parent);
						if (shape.isGroup() && shape.deleted)
						{
							// A deleted group is replaced by every shape in the drawing that
							// shares its regroup ID, which covers the children released by
							// ungrouping.
							int regroupID = shape.getRegroupID();

							for (int count = 0; count < drawing.getShapeCount(); count++)
							{
								ShapeImpl child = drawing.getShapeImpl(count);
								if (child.getRegroupID() == regroupID)
									addToSelection(child);
							}
						}
						selectionChanged = true;
					}
				}
				if (shapes.isEmpty())
				{
					// An empty selection resets the type to 0.
					selectionChanged |= selectionType != 0;
					if (selectionChanged)
						selectionType = 0;
				}
				else
				{
					selectionChanged |= focus == null;
					if (focus == null)
						focus = (ShapeImpl)shapes.getObject(0);
				}
				needsUpdate = false;
			}
			if (selectionChanged)
				addSelection.drawingSelectionChanged();
		}
		else
		{
			add = true;
		}
	}

	void add() throws sheet.core.EncryptionException
	{
		// The client checks every selected shape before any of them is deleted, so a refusal
		// throws with none deleted.
		for (int i = 0; i < shapes.getSize(); i++)
		{
			ShapeImpl shape = (ShapeImpl)shapes.getObject(i);
			drawing.getClient().checkAllowChanges(shape);
		}
	}

	void checkSelectable(ShapeImpl shape, short contextTarget) throws sheet.core.EncryptionException
	{
		drawing.getClient().checkAllowSelection(shape, contextTarget);
	}

	void checkAllowChanges()
	{
		// Only the outermost call clears add.
		if (lockDepth++ == 0)
			add = false;
	}

	void checkAllowSelection()
	{
		// Reaching zero runs any update that was requested while the depth was raised.
		if (--lockDepth == 0)
			if (add)
				update();
	}

	public void delete() throws sheet.core.EncryptionException, SheetException
	{
		getLock();
		try
		{
			add();
			// lockDepth is raised around the deletes so that selection reconciliation waits until
			// all shapes are deleted; the finally block lowers it even if a delete throws, and
			// update then drops the deleted shapes.
			checkAllowChanges();
			try
			{
				for (int i = 0; i < shapes.getSize(); i++)
				{
					ShapeImpl shape = (ShapeImpl)shapes.getObject(i);
					shape.delete();
				}
			}
			finally
			{
				checkAllowSelection();
			}
			update();
		}
		finally
		{
			releaseLock();
		}
	}

	public void getLock()
	{
		drawing.getLock();
	}

	public void releaseLock()
	{
		drawing.releaseLock();
	}
}
