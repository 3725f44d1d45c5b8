/*
 * Holds a shape's fixed id together with a name that can change; the copy made through
 * sharedNewInstance carries both.
 */
package app.drawing;

import sheet.core.CopyContext;
import sheet.core.DstCopyable;

public class ShapeIdentity extends DstCopyable
{
	/**
	 * Final, so a shape's id never changes after construction.
	 */
	private final int shapeId;
	private String name;

	public ShapeIdentity(int id)
	{
		this.shapeId = id;
	}

	protected ShapeIdentity(ShapeIdentity other, CopyContext ic)
	{
		super(other, ic);
		this.shapeId = other.shapeId;
		this.name = other.name;
	}

	@Override
	protected ShapeIdentity sharedNewInstance(CopyContext ic)
	{
		return new ShapeIdentity(this, ic);
	}

	public int getID()
	{
		return shapeId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
