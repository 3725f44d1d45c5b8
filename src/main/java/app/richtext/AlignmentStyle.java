package app.richtext;

import sheet.core.PropertyFlags;
import sheet.core.SheetException;
import sheet.core.ShortValue;
import sheet.core.StringException;

/**
 * This interface give access to elements of the alignment style of
 * a certain DataView.
 */
public interface AlignmentStyle extends PropertyFlags {

	/**
	 * Sets the horizontal alignment.
	 *
	 * @param align The horizontal alignment
	 */

	void setHorizontalAlignment(EHorizontal align);
	/**
	 * Gets the horizontal alignment.
	 *
	 * @return value the current horizontal alignment
	 */

	EHorizontal getHorizontalAlignment();

	/**
	 * Sets the vertical alignment.
	 *
	 * @param align The vertical alignment
	 */

	void setVerticalAlignment(EVertical align);

	/**
	 * Gets the vertical alignment.
	 *
	 * @return the current vertical alignment
	 */

	EVertical getVerticalAlignment();

	/**
	 * Sets the orientation of a <code>DataView</code>'s items.
	 *
	 * @param orientation Horizontal, vertical or angled
	 */

	void setOrientation(EOrientation orientation);

	/**
	 * Gets the form of orientation of a <code>DataView</code>'s items.
	 *
	 * @return value The form of orientation
	 */

	EOrientation getOrientation();

	/**
	 * Sets the angle of rotation if the orientation is set to angle.
	 *
	 * @param nAngle the angle of rotation
	 */

	void setRotation(short nAngle) throws StringException, SheetException;

	/**
	 * Gets the angle of rotation
	 */

	short getRotation();

	/**
	 * Sets the word wrapping attribute of a <code>DataView</code>'s items.
	 *
	 * @param bOn <code>true</code> if word wrapping is on
	 */

	void setWordWrap(boolean bOn);

	/**
	 * Gets the word wrapping attribute.
	 *
	 * @return value <code>true</code> if word wrapping is on
	 */

	boolean isWordWrap();

	/**
	 * Sets the reading order used when laying out the items of the DataView.
	 */
	void setReadingOrder(EReadingOrder readingOrder);

	EReadingOrder getReadingOrder();

	/**
	 * Property keys of this style; each new instance takes the next position from a counter shared
	 * by all instances of this class.
	 */
	public final class EProperty extends PropertyFlags.EProperty {

		@Override
		public int getNextPosition() {
			// Hands out 0, 1, 2 and so on in creation order, so the position of each constant
			// below follows its order of declaration.
			return positionCounter++;
		}

		private static int positionCounter=0;
	}

	/**
	 * These keys take positions 0 to 4 in the order declared here; reordering the declarations
	 * changes every position.
	 */
	final public static AlignmentStyle.EProperty eHorizontalAlignment = new AlignmentStyle.EProperty();

	final public static AlignmentStyle.EProperty eOrientation = new AlignmentStyle.EProperty();

	final public static AlignmentStyle.EProperty eReadingOrder = new AlignmentStyle.EProperty();

	final public static AlignmentStyle.EProperty eWordWrap = new AlignmentStyle.EProperty();

	final public static AlignmentStyle.EProperty eVerticalAlignment = new AlignmentStyle.EProperty();

	final public static class EHorizontal extends ShortValue{
		public EHorizontal(short value) {
			super(value);
		}
	}

	/**
	 * The horizontal codes skip 4, so the values are 1, 2, 3 and 5.
	 */
	final public static EHorizontal eHorizontalLeft=new EHorizontal((short)1),
									eHorizontalCenter=new EHorizontal((short)2),
									eHorizontalRight=new EHorizontal((short)3),
									eHorizontalJustify=new EHorizontal((short)5);


	final public static class EVertical  extends ShortValue{
		public EVertical(short value) {
			super(value);
		}
	}

	final public static EVertical eVerticalTop=new EVertical((short)0),
									eVerticalCenter=new EVertical((short)1),
									eVerticalBottom=new EVertical((short)2),
									eVerticalJustify=new EVertical((short)3);

	final public static class EOrientation extends ShortValue{
		public EOrientation(short value) {
			super(value);
		}
	}

	/**
	 * The clockwise and counter-clockwise codes are -90 and 90; top-to-bottom is 91 and custom is
	 * 93, outside that range.
	 */
	final public static EOrientation eOrientationNone=new EOrientation((short)0),
									eOrientationTopToBottom=new EOrientation((short)91),
									eOrientationCounterClockwise=new EOrientation((short)90),
									eOrientationClockwise=new EOrientation((short)-90),
									eOrientationCustom=new EOrientation((short)93);

	final public static class EReadingOrder extends ShortValue {
		public EReadingOrder(short value) {
			super(value);
		}
	}
	final public static EReadingOrder	eReadingOrderContext = new EReadingOrder((short)0),
	eReadingOrderLeftToRight = new EReadingOrder((short)1),
	eReadingOrderRightToLeft = new EReadingOrder((short)2);
}
