package color;

import app.richtext.ExcelPalette;

public abstract class AbstractColor
{
	private final TransformModel m_transformModel;

	/**
	 * The model is kept by reference, so it must already be read-only. Null means the color has no
	 * transformations.
	 */
	protected AbstractColor(final TransformModel transformModel)
	{
		if (transformModel != null && !transformModel.isReadOnly())
			throw new AssertionError("the transformation model must be read-only: "
				+ "call setReadOnly() before creating the color");
		m_transformModel = transformModel;
	}
	
	protected AbstractColor()
	{
		this(null);
	}
	
	/**
	 * Creates the clone.
	 * Subclasses must implement this method by calling a constructor -
	 * shallow clones are unlikely to be useful.
	 */
	protected abstract AbstractColor clone(TransformModel m);

	/**
	 * Returns a copy of this color with the given transformations applied
	 * after the transformations of this color.
	 */
	public AbstractColor transform(/*@non_null@*/ TransformModel transformModel)
	{
		if (transformModel == null)
			throw new AssertionError();
		// A read-only model can be shared as is. Otherwise a merged copy is made, with this
		// color's steps first, so neither input model changes.
		if (m_transformModel == null && transformModel.isReadOnly())
			return clone(transformModel);
		else
		{
			// Combine the existing and the new transformations into a new read-only model.
			final TransformModel union = new TransformModel();
			if (m_transformModel != null)
				union.add(m_transformModel);
			union.add(transformModel).setReadOnly();
			return clone(union);
		}
	}

	/**
	 * Does not consider transformations.
	 */
	public int getRGB()
	{
		return 0;
	}

	protected abstract int getRGBA(ExcelPalette palette, TransformModel transformModel);

	public int hashCode()
	{
		// The hash depends only on the transform model, so a color without one hashes to 0.
		return (m_transformModel != null) ? m_transformModel.hashCode() : 0;
	}

	public String toString()
	{
		return "ColorImpl(m_transformModel=" + (m_transformModel != null
			? m_transformModel.toString() : "null") + ")";
	}
}
