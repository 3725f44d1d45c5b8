/*
 * Declares the placement style and print-object properties, each a property flag whose position
 * comes from a counter shared by every EProperty.
 */
package app.sheet;

import sheet.core.PropertyFlags;

public interface PlacementProperties extends PropertyFlags
{

	public final static class EProperty extends PropertyFlags.EProperty
	{
		/**
		 * Static, so every instance draws from one sequence of positions.
		 */
		private static int positionCounter = 0;

		/*
		 * Hands out consecutive positions to new properties.
		 */
		@Override
		public int getNextPosition()
		{
			return positionCounter++;
		}
	}

	public static final EProperty ePlacement = new EProperty();
	public static final EProperty ePrintObject = new EProperty();

	public ShapeAnchor.EPlacement getPlacementStyle();
	public boolean isPrintObject();

	public void setPlacementStyle(ShapeAnchor.EPlacement newPlacementStyle);
	public void setPrintObject(boolean printObject);
}
