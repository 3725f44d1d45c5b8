/*
 * Declares the four crop-edge properties and their getters and setters, whose setters may throw
 * StringException.
 */
package app.drawing;

import sheet.core.PropertyFlags;
import sheet.core.StringException;

public interface CropProperties
	extends PropertyFlags {

	/**
	 * getNextPosition hands out 0, 1, 2, … from a counter owned by this class alone, separate from
	 * SizeProperties' counter.
	 */
	final class EProperty extends PropertyFlags.EProperty {

		private static int positionCounter = 0;

		@Override
		public int getNextPosition() {
			return positionCounter++;
		}
	}

	EProperty eCropBottom = new EProperty();
	EProperty eCropLeft = new EProperty();
	EProperty eCropRight = new EProperty();
	EProperty eCropTop = new EProperty();

	double getCropBottom();

	void setCropBottom(double g) throws StringException;

	double getCropLeft();

	void setCropLeft(double g) throws StringException;

	double getCropRight();

	void setCropRight(double g) throws StringException;

	double getCropTop();

	void setCropTop(double g) throws StringException;

}
