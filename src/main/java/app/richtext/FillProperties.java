/*
 * Declares the fill contract: property flags for auto, both colours, fill type and visibility,
 * pattern constants keyed by a short code, two fill types, and the getters and setters that
 * FillFormatImpl implements.
 */
package app.richtext;

import sheet.core.PropertyFlags;
import sheet.core.ShortValue;

public interface FillProperties extends PropertyFlags {

	EProperty eAuto = new EProperty();

	EProperty eBackColor = new EProperty();

	EProperty eForeColor = new EProperty();

	EProperty eFillType = new EProperty();

	EProperty eVisible = new EProperty();

	/**
	 * Each pattern holds the code that FillFormatImpl.getEPattern maps from. Codes 0 and 1 have no
	 * constant, since there they mean no fill and solid.
	 */
	EPattern ePattern10Percent = new EPattern((short) 18);

	EPattern ePattern20Percent = new EPattern((short) 17);

	EPattern ePattern25Percent = new EPattern((short) 4);

	EPattern ePattern30Percent = new EPattern((short) 16);

	EPattern ePattern50Percent = new EPattern((short) 2);

	EPattern ePattern70Percent = new EPattern((short) 3);

	EPattern ePatternDarkDownwardDiagonal = new EPattern((short) 7);

	EPattern ePatternDarkHorizontal = new EPattern((short) 5);

	EPattern ePatternDarkUpwardDiagonal = new EPattern((short) 8);

	EPattern ePatternDarkVertical = new EPattern((short) 6);

	EPattern ePatternLightDownwardDiagonal = new EPattern((short) 13);

	EPattern ePatternLightHorizontal = new EPattern((short) 11);

	EPattern ePatternLightUpwardDiagonal = new EPattern((short) 14);

	EPattern ePatternLightVertical = new EPattern((short) 12);

	EPattern ePatternSmallCheckerBoard = new EPattern((short) 9);

	EPattern ePatternSmallGrid = new EPattern((short) 15);

	EPattern ePatternTrellis = new EPattern((short) 10);

	/**
	 * Fill types carry no value and are told apart by identity; isSolid compares them with ==.
	 */
	EType eFillPatterned = new EType();

	EType eFillSolid = new EType();

	ColorValue getBackColor();

	ColorValue getBackColorIndex();

	ColorValue getForeColor();

	ColorValue getForeColorIndex();

	EPattern getPattern();

	EType getType();

	boolean isAuto();

	boolean isBackColorIndex();

	boolean isForeColorIndex();

	boolean isSolid();

	boolean isVisible();

	void setAuto(boolean auto);

	void setBackColor(ColorValue rgbColor);

	void setBackColorIndex(ColorValue backClr);

	void setForeColor(ColorValue rgbColor);

	void setForeColorIndex(ColorValue foreClr);

	void setPattern(EPattern pattern);

	void setSolid();

	void setVisible(boolean fillVisible);

	final class EPattern extends ShortValue {

		public EPattern(short value) {
			super(value);
		}
	}

	final class EProperty extends PropertyFlags.EProperty {
		/**
		 * The counter is static, so every EProperty shares it, and each getNextPosition call
		 * returns the current number and then advances it.
		 */
		private static int nextPosition = 0;

		public int getNextPosition() {
			return nextPosition++;
		}
	}

	final class EType extends ShortValue {
	}
}
