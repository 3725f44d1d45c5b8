/*
 * Group shape holding an ordered list of child shapes and a coordinate space that spans their
 * child anchors. Grouping adds children one at a time, growing the group's client anchor and
 * coordinate space. Ungrouping moves every child back into the patriarch group at the group's own
 * position and then deletes the group. Pending-add, removed and ref-count state is pushed down to
 * every child. Undo copying of the patriarch marks shapes so that the copied children can be told
 * apart from the ones being replaced.
 */
package app.drawing;

import app.richtext.IntRect;

import sheet.core.CopyContext;
import sheet.core.FileRecoverable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

public class GroupShape extends ShapeImpl
{
	public sheet.core.ObjectArray2 m_shapes = new sheet.core.ObjectArray2(ShapeImpl.class);
	private IntRect coordinateSpace = new IntRect();

	protected GroupShape(GroupShape other, CopyContext ctx)
	{
		super(other, ctx);
	}

	GroupShape(ShapeContainer dg)
	{
		super(dg, dg.getIdAllocator().nextId(), dg.getPatriarchGroupShape(), (short)4, false);
		initDefaultName();
	}

	GroupShape(ShapeContainer dg, GroupShape parent)
	{
		super(dg, dg.getIdAllocator().nextId(), parent, (short)4, false);
		initDefaultName();
	}

	GroupShape(ShapeContainer dg, int shapeID, GroupShape parent, FileRecoverable recoverer) throws Exception
	{
		super(dg, shapeID, parent, (short)4, false);
		initDefaultName();
	}

	@Override
	protected sheet.core.ResettableCopyable sharedNewInstance(CopyContext ctx)
	{
		return new GroupShape(this, ctx);
	}

	@Override
	protected void sharedCopy(ValueComparable other, CopyContext ctx)
	{
		super.sharedCopy(other, ctx);
		GroupShape old = (GroupShape)other;
		// During an undo rollback of the patriarch, the shapes being restored are flagged as
		// pending and the current ones as removed before the child list is copied; the pending
		// flag is cleared once the copy is in place.
		if (isPatriarchGroup() && ctx.isUndoRollback())
		{
			old.setAddShapePending();
			markRemoved();
		}
		m_shapes.copy(old.m_shapes, ctx);
		coordinateSpace.copy(old.coordinateSpace, ctx);
		if (isPatriarchGroup() && ctx.isUndoRollback())
			clearAddShapePending();
	}

	@Override
	void setAddShapePending()
	{
		super.setAddShapePending();
		for (int i = m_shapes.getSize(); i-- > 0; )
			((ShapeImpl)m_shapes.getObject(i)).setAddShapePending();
	}

	@Override
	void clearAddShapePending()
	{
		super.clearAddShapePending();
		for (int i = m_shapes.getSize(); i-- > 0; )
			((ShapeImpl)m_shapes.getObject(i)).clearAddShapePending();
	}

	@Override
	void markRemoved()
	{
		super.markRemoved();
		for (int i = m_shapes.getSize(); i-- > 0; )
			((ShapeImpl)m_shapes.getObject(i)).markRemoved();
	}

	public void addShape(ShapeImpl shape)
	{
		addShape(shape, getShapeCount());
	}

	public void addShape(ShapeImpl shape, int i)
	{
		shape.setParentGroupShape(this);
		insertShapeAt(shape, i, true);
		m_dg.setModified();
	}

	public void addShape(ShapeImpl shape, RegroupContext regroupContext) throws sheet.core.EncryptionException
	{
		// empty is read before the child is added, so the first child sets the group's anchor and
		// coordinate space outright, while later children are united into them.
		boolean empty = getShapeCount() == 0;
		addShape(shape);
		Boundable bounds = shape.getClientAnchorReadOnly();
		m_dg.getClient().onGroupShape(shape);
		regroupContext.initChildAnchor(shape);
		if (empty)
		{
			setClientAnchorDirect(bounds);
			coordinateSpace.copy(shape.getChildAnchorReadOnly());
			releaseClientAnchor();
		}
		else
		{
			getClientAnchor().union(bounds);
			releaseClientAnchor();
			coordinateSpace.union(shape.getChildAnchorReadOnly());
		}
	}

	void insertShape(ShapeImpl shape, boolean initShape)
	{
		insertShapeAt(shape, m_shapes.getSize(), initShape);
	}

	void insertShapeAt(ShapeImpl shape, int position, boolean initShape)
	{
		// Clearing deleted lets a previously removed shape be reinserted as live.
		shape.deleted = false;
		if (initShape)
			m_dg.getClient().initNewShape(shape);
		m_shapes.insert(shape, position);
		m_dg.getClient().onAddShape(shape);
	}

	public IntRect getCoordinateSpaceReadOnly()
	{
		return coordinateSpace;
	}

	@Override
	public String getDefaultName(int number)
	{
		return app.fillpattern.FillPatternResources.getResources(getGroup())
				.formatString(1073741877, Integer.toString(number));
	}

	public ShapeImpl getShape(int index)
	{
		return (ShapeImpl)m_shapes.getObject(index);
	}

	public int getShapeCount()
	{
		return m_shapes.getSize();
	}

	public int findShapeIndex(ShapeImpl shape)
	{
		for (int i = getShapeCount(); i-- > 0; )
			if (shape == m_shapes.getObject(i))
				return i;
		return -1;
	}

	public int findShapeIndexWithException(ShapeImpl shape) throws sheet.core.StringException
	{
		int i = getShapeCount();
		while ((i-- > 0) && (shape != m_shapes.getObject(i)));
		if (i < 0)
			throw new sheet.core.StringException();
		else
			return i;
	}

	@Override
	public boolean isAllowTransform()
	{
		// A group can be transformed only if every child can and the group's own check also
		// passes.
		for (int i = getShapeCount(); i-- > 0; )
			if (!getShapeImpl(i).isAllowTransform())
				return false;
		return super.isAllowTransform();
	}

	public ShapeImpl getShapeImpl(int i)
	{
		return (ShapeImpl)m_shapes.getObject(i);
	}

	public void setCoordinateSpace(IntRect coordinateSpace)
	{
		this.coordinateSpace.copy(coordinateSpace);
	}

	@Override
	public void setRefCounts(DrawingGroup dg)
	{
		for (int i = getShapeCount(); i-- > 0; )
		{
			ShapeImpl shape = getShapeImpl(i);
			shape.setRefCounts(dg);
		}
		super.setRefCounts(dg);
	}

	@Override
	public void ungroupShapes(RegroupContext regroupContext) throws SheetException
	{
		m_dg.getClient().checkAllowChanges(this);
		short oldRegroupID = (short)getRegroupID();
		short regroupID = m_dg.addRegroupItem(oldRegroupID);
		// Children are reinserted into the patriarch starting at the group's own index, so with
		// the group at index 3 and children A, B, they land at 3 and 4 in their original order,
		// pushing the group to 5.
		int index = m_dg.getPatriarchGroupShape().findShapeIndex(this);
		// Taking index 0 and deleting it each time walks the children in order until the list is
		// empty.
		while (getShapeCount() > 0)
		{
			ShapeImpl shape = getShapeImpl(0);
			if (shape != null)
			{
				regroupContext.updateClientAnchor(shape);
				m_dg.getPatriarchGroupShape().m_shapes.insert(shape, index++);
				m_shapes.delete(0, 1);
				m_dg.getClient().onUngroupShape(shape);
				// The group's flips and any positive group rotation are folded into each child, so
				// its appearance is kept after it leaves the group.
				if (m_bFlipH)
					shape.m_bFlipH = (!shape.m_bFlipH);
				if (m_bFlipV)
					shape.m_bFlipV = (!shape.m_bFlipV);
				if (getRotation() > 0.0D)
					shape.setRotation(shape.getRotation() + getRotation());
				shape.setParentGroupShape(getParentGroupShape());
				// All released children and the group share the new regroup ID, which
				// ShapeSelection.update uses to select the children when the deleted group was
				// selected.
				shape.setRegroupID(regroupID);
			}
		}
		setRegroupID(regroupID);
		delete();
		invalidateObjLayout();
	}

	@Override
	public void setFontsAsUsed()
	{
		for (int i = 0; i < getShapeCount(); i++)
		{
			ShapeImpl shape = getShapeImpl(i);
			shape.setFontsAsUsed();
		}
	}
}
