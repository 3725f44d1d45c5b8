package app.drawing;

import sheet.core.SheetException;

import java.util.ArrayList;

/**
 * A set of shapes of one drawing that is grouped, regrouped, ungrouped or selected together.
 */
public class ShapeCollection
{
	private final ShapeContainer drawing;
	private final ArrayList<ShapeImpl> shapes = new ArrayList<ShapeImpl>();

	public ShapeCollection(ShapeContainer drawing)
	{
		this.drawing = drawing;
	}

	/**
	 * The selected shapes.
	 */
	public ShapeCollection(ShapeSelection selection)
	{
		this.drawing = selection.drawing;
		for (int i = 0; i < selection.getSelectionCount(); i++)
			add(selection.getSelection(i));
	}

	public void add(ShapeImpl shape)
	{
		shapes.add(shape);
	}

	public int getShapeCount()
	{
		return shapes.size();
	}

	public ShapeImpl getShape(int i)
	{
		return shapes.get(i);
	}

	private ShapeContainer getDrawing()
	{
		if (drawing != null)
			return drawing;
		// Without a drawing, the drawing of the first non-null shape is used.
		for (ShapeImpl s : shapes)
			if (s != null)
				return s.m_dg;
		return null;
	}

	/**
	 * Puts the shapes, all top-level shapes of one drawing, in a new group that takes the place of
	 * the uppermost of them; the shapes keep their order and their place on the sheet.
	 */
	public ShapeImpl groupShapes(DrawingView view) throws SheetException
	{
		ShapeContainer dg = getDrawing();
		if (dg == null || shapes.size() < 2)
			throw new UnsupportedShapeError(UnsupportedShapeError.eNotSupportedByShapeRange);
		GroupShape patriarch = dg.getPatriarchGroupShape();
		int n = shapes.size();
		int[] index = new int[n];
		ShapeImpl[] ordered = new ShapeImpl[n];
		for (int i = 0; i < n; i++) {
			ShapeImpl s = shapes.get(i);
			// Null, nested or foreign shapes refuse the whole group before anything is moved.
			if (s == null || s.m_dg != dg || !s.isTopLevel())
				throw new UnsupportedShapeError(UnsupportedShapeError.eNotSupportedByGroupedShape);
			dg.getClient().checkAllowChanges(s);
			index[i] = patriarch.findShapeIndex(s);
			if (index[i] < 0)
				throw new UnsupportedShapeError(UnsupportedShapeError.eNotSupportedByShapeRange);
		}
		// order the shapes from bottom to top
		Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++)
			order[i] = i;
		// Positions are sorted rather than shapes, so index and shapes stay paired. Positions are
		// non-negative, so the subtraction cannot overflow.
		java.util.Arrays.sort(order, (a, b) -> index[a] - index[b]);
		for (int i = 0; i < n; i++)
			ordered[i] = shapes.get(order[i]);
		int top = index[order[n - 1]];

		GroupShape group = new GroupShape(dg);
		// Removal runs from the highest position down, so each removal leaves the positions still
		// to remove unchanged.
		for (int i = n; i-- > 0;)
			patriarch.m_shapes.delete(index[order[i]], 1);
		for (int i = 0; i < n; i++)
			group.addShape(ordered[i], view);
		// The n - 1 removed shapes below the uppermost one move it down. For example, shapes at 2,
		// 5 and 7 put the group at 5.
		dg.addShape(group, top - (n - 1));
		group.invalidateObjLayout();
		return group;
	}

	/**
	 * True when the shapes are top-level shapes of a drawing that keeps the groups it ungrouped.
	 */
	public boolean canRegroup()
	{
		ShapeContainer dg = getDrawing();
		if (dg == null || shapes.isEmpty() || dg.getRegroupItems().getSize() == 0)
			return false;
		for (ShapeImpl s : shapes)
			if (s == null || !s.isTopLevel() || !s.canRegroup())
				return false;
		return true;
	}

	/**
	 * Groups again the shapes that were ungrouped together with the first shape.
	 */
	public ShapeImpl regroupShapes(DrawingView view) throws SheetException
	{
		if (!canRegroup())
			throw new RegroupUnavailableError(RegroupUnavailableError.eRegroupUnavailable);
		ShapeImpl first = shapes.get(0);
		first.m_dg.getClient().checkAllowChanges(first);
		return first.regroupShapes(view);
	}

	/**
	 * True when at least one of the shapes is a group.
	 */
	public boolean canUngroup()
	{
		for (ShapeImpl s : shapes)
			if (s != null && s.canUngroup())
				return true;
		return false;
	}

	/**
	 * Ungroups each group of the set; its shapes keep their place on the sheet.
	 */
	public void ungroupShapes(DrawingView view) throws SheetException
	{
		// The loop runs over a copy, so any change to the list during ungrouping leaves it
		// unaffected.
		for (ShapeImpl s : new ArrayList<ShapeImpl>(shapes))
			if (s != null && s.isGroup())
				s.ungroupShapes(view);
	}
}
