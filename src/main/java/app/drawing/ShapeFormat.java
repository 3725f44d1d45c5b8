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
		drawingGroup = (DrawingGroup) ColorConverter.getDstCopy(source.drawingGroup, cc);
	}

	@Override
	protected ResettableCopyable sharedNewInstance(CopyContext cc)
	{
		return new ShapeFormat(this, cc);
	}

	@Override
	protected void sharedCopy(ValueComparable source, CopyContext cc)
	{
		super.sharedCopy(source, cc);
	}

	public DrawingGroup getDrawingGroup()
	{
		return drawingGroup;
	}
}
