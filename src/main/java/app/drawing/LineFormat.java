/*
 * Defines line settings over PropertyFlags: ten property keys, code sets for arrowhead length,
 * style and width and for dash style, and getter and setter pairs for color, visibility,
 * arrowheads at both ends, dash style and weight. The keys are instances of a nested EProperty
 * whose positions come from a counter that only that class holds.
 */
package app.drawing;

import sheet.core.PropertyFlags;
import sheet.core.ShortValue;

public interface LineFormat extends PropertyFlags
{
	public final static LineFormat.EProperty eBeginArrowheadLength = new LineFormat.EProperty();
	public final static LineFormat.EProperty eBeginArrowheadStyle = new LineFormat.EProperty();
	public final static LineFormat.EProperty eBeginArrowheadWidth = new LineFormat.EProperty();
	public final static LineFormat.EProperty eDashStyle = new LineFormat.EProperty();
	public final static LineFormat.EProperty eEndArrowheadLength = new LineFormat.EProperty();
	public final static LineFormat.EProperty eEndArrowheadStyle = new LineFormat.EProperty();
	public final static LineFormat.EProperty eEndArrowheadWidth = new LineFormat.EProperty();
	public final static LineFormat.EProperty eForeColor = new LineFormat.EProperty();
	public final static LineFormat.EProperty eVisible = new LineFormat.EProperty();
	public final static LineFormat.EProperty eWeight = new LineFormat.EProperty();
	/**
	 * Arrowhead length and width codes run 0 to 2 and style codes 0 to 5; the begin and end
	 * setters take the same types, so any of these constants may be used at either end.
	 */
	public final static EArrowheadLength eArrowheadLengthShort = new EArrowheadLength(0);
	public final static EArrowheadLength eArrowheadLengthMedium = new EArrowheadLength(1);
	public final static EArrowheadLength eArrowheadLengthLong = new EArrowheadLength(2);
	public final static EArrowheadStyle eArrowheadNone = new EArrowheadStyle(0);
	public final static EArrowheadStyle eArrowheadSolid = new EArrowheadStyle(1);
	public final static EArrowheadStyle eArrowheadStealth = new EArrowheadStyle(2);
	public final static EArrowheadStyle eArrowheadDiamond = new EArrowheadStyle(3);
	public final static EArrowheadStyle eArrowheadOval = new EArrowheadStyle(4);
	public final static EArrowheadStyle eArrowheadOpen = new EArrowheadStyle(5);
	public final static EArrowheadWidth eArrowheadWidthNarrow = new EArrowheadWidth(0);
	public final static EArrowheadWidth eArrowheadWidthMedium = new EArrowheadWidth(1);
	public final static EArrowheadWidth eArrowheadWidthWide = new EArrowheadWidth(2);
	public final static EDashStyle eDash = new EDashStyle(6);
	public final static EDashStyle eDashDot = new EDashStyle(8);
	public final static EDashStyle eLongDash = new EDashStyle(7);
	public final static EDashStyle eLongDashDot = new EDashStyle(9);
	public final static EDashStyle eLongDashDotDot = new EDashStyle(10);
	public final static EDashStyle eRoundDot = new EDashStyle(2);
	public final static EDashStyle eSolid = new EDashStyle(0);
	public final static EDashStyle eSquareDot = new EDashStyle(2);

	/**
	 * Color has two int forms, an index through getForeColorIndex and setForeColorIndex and a
	 * value through getForeColor and setForeColor; this boolean query sits beside both pairs.
	 */
	boolean isForeColorIndex();

	int getForeColorIndex();

	void setForeColorIndex(int ix);

	int getForeColor();

	void setForeColor(int color);

	boolean isVisible();

	void setVisible(boolean visible);

	void setBeginArrowheadLength(LineFormat.EArrowheadLength value);

	LineFormat.EArrowheadLength getBeginArrowheadLength();

	void setBeginArrowheadStyle(LineFormat.EArrowheadStyle value);

	LineFormat.EArrowheadStyle getBeginArrowheadStyle();

	void setBeginArrowheadWidth(LineFormat.EArrowheadWidth value);

	LineFormat.EArrowheadWidth getBeginArrowheadWidth();

	void setDashStyle(LineFormat.EDashStyle value);

	LineFormat.EDashStyle getDashStyle();

	void setEndArrowheadLength(LineFormat.EArrowheadLength value);

	LineFormat.EArrowheadLength getEndArrowheadLength();

	void setEndArrowheadStyle(LineFormat.EArrowheadStyle value);

	LineFormat.EArrowheadStyle getEndArrowheadStyle();

	void setEndArrowheadWidth(LineFormat.EArrowheadWidth value);

	LineFormat.EArrowheadWidth getEndArrowheadWidth();

	double getWeight();

	void setWeight(double weight);

	public static final class EProperty extends PropertyFlags.EProperty
	{
		/**
		 * Static, so every LineFormat.EProperty shares this one counter, which starts at 0 and
		 * only grows; it is a field of this class alone.
		 */
		private static int nextValue = 0;

		@Override
		public int getNextPosition()
		{
			// Returns the counter and then increments it, so the first call yields 0, the second
			// 1, and so on; a call whose result goes unused still uses up a number.
			return nextValue++;
		}
	};
	public static final class EArrowheadLength extends ShortValue
	{
		public EArrowheadLength(int value)
		{
			// The cast keeps only the low 16 bits: 2 stays 2, but 32768 would become -32768, so
			// codes must fit in a short.
			super((short) value);
		}
	};

	public static final class EArrowheadStyle extends ShortValue
	{
		public EArrowheadStyle(int value)
		{
			super((short) value);
		}
	};

	public static final class EArrowheadWidth extends ShortValue
	{
		public EArrowheadWidth(int value)
		{
			super((short) value);
		}
	};

	/**
	 * Same int-to-short narrowing as the arrowhead code classes above.
	 */
	public static final class EDashStyle extends ShortValue
	{
		public EDashStyle(int value)
		{
			super((short) value);
		}
	};
}
