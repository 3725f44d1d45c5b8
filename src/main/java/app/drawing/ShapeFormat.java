package app.drawing;

import sheet.core.CopyContext;
import sheet.core.CopyHintedObject;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * The format settings that a host keeps for the shapes of a drawing group; a host makes its own
 * kind through ShapeEventHandler.createShapeFormat.
 */
public class ShapeFormat extends CopyHintedObject
{
	protected DrawingGroup drawingGroup;

	public ShapeFormat(DrawingGroup group)
	{
		drawingGroup = group;
	}

	protected ShapeFormat(ShapeFormat source, CopyContext cc)
	{
		super(source, cc);
		// The group comes through ColorConverter.getDstCopy with the same copy context, not
		// straight from the source.
		drawingGroup = (DrawingGroup) ColorConverter.getDstCopy(source.drawingGroup, cc);
	}

	@Override
	protected ResettableCopyable sharedNewInstance(CopyContext cc)
	{
		return new ShapeFormat(this, cc);
	}

	/**
	 * Adds nothing to the base copy; this class holds no settings beyond the group.
	 */
	@Override
	protected void sharedCopy(ValueComparable source, CopyContext cc)
	{
		super.sharedCopy(source, cc);
	}

	public DrawingGroup getDrawingGroup()
	{
		return drawingGroup;
	}

	/**
	 * Reads a shape's settings into this format. The base keeps no settings of its own; the
	 * kinds a host makes read theirs and then call this.
	 */
	public void get(ShapeImpl shape)
	{
	}

	/** Writes this format's settings to a shape; the base has none to write. */
	public void put(ShapeImpl shape) throws sheet.core.SheetException
	{
	}

	/** Merges a further selected shape's settings into this format; the base has none. */
	public void add(ShapeImpl shape) throws sheet.core.SheetException
	{
	}
}
