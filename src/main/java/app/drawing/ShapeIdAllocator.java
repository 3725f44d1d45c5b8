package app.drawing;

import sheet.core.CopyContext;
import sheet.core.DstCopyable;

/**
 * Hands out shape ids that are unique within one container.
 */
public class ShapeIdAllocator extends DstCopyable
{
	private final ShapeContainer container;
	private int lastId = 0;	// newly created shapes have an incremented ID.

	ShapeIdAllocator(ShapeContainer container)
	{
		this.container = container;
	}

	protected ShapeIdAllocator(ShapeIdAllocator other, CopyContext ic)
	{
		super(other, ic);
		// The copy points at the copy of the container, so ids are checked against the copied
		// shapes.
		this.container = (ShapeContainer)ColorConverter.getDstCopy(other.container, ic);
	}

	@Override
	protected ShapeIdAllocator sharedNewInstance(CopyContext ic)
	{
		return new ShapeIdAllocator(this, ic);
	}

	// skips ids that are already taken by shapes in the container
	int nextId()
	{
		// Ids only go up. Example: with lastId 3 and id 4 already used, the next call returns 5.
		while (container.findShapeNoAssert(++lastId)!=null)
		{
		}
		return lastId;
	}
}
