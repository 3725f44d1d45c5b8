/*
 * Declares the size, scale, original-size, aspect-lock and rotation properties of a shape together
 * with their accessors. Height and width are doubles, while scales and rotation are ints. Setters
 * for the numeric values may throw StringException or SheetException, while the boolean setters
 * declare none.
 */
package app.drawing;

import sheet.core.PropertyFlags;
import sheet.core.SheetException;
import sheet.core.StringException;

public interface SizeProperties
	extends PropertyFlags {

	/**
	 * getNextPosition returns 0, 1, 2, … from this class's own static counter, independent of
	 * CropProperties.
	 */
	final class EProperty extends PropertyFlags.EProperty {

		private static int positionCounter = 0;

		@Override
		public int getNextPosition() {
			return positionCounter++;
		}
	}

	EProperty eHeight = new EProperty();
	EProperty eWidth = new EProperty();
	EProperty eScaleHeight = new EProperty();
	EProperty eScaleWidth = new EProperty();
	EProperty eOriginalHeight = new EProperty();
	EProperty eOriginalWidth = new EProperty();
	EProperty eLockAspectRatio = new EProperty();
	EProperty eScaleRelativeToOriginalSize = new EProperty();
	EProperty eRotation = new EProperty();

	double getHeight();

	void setHeight(double m) throws StringException, SheetException;

	double getOriginalHeight();

	double getOriginalWidth();

	int getRotation();

	void setRotation(int rot) throws StringException, SheetException;

	int getScaleHeight();

	void setScaleHeight(int m) throws StringException, SheetException;

	int getScaleWidth();

	void setScaleWidth(int m) throws StringException, SheetException;

	double getWidth();

	void setWidth(double m) throws StringException, SheetException;

	boolean isLockAspectRatio();

	void setLockAspectRatio(boolean flag);

	boolean isScaleRelativeToOriginalSize();

	void setScaleRelativeToOriginalSize(boolean flag);
}
