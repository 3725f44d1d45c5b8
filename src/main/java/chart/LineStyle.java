package chart;

import app.richtext.LineFormatBase;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/** line formatting style with a shadow flag */
public class LineStyle extends LineFormatBase implements app.richtext.LineFormat {

	/** shadow instructions for shape */
	private boolean shadow;

	/** construct a default line style */
	public LineStyle() {
		super();
	}

	/** copy constructor */
	protected LineStyle(LineStyle other, CopyContext agent) {
		super(other, agent);
	}

/**************** INTERFACE Copyable ****************/

	/** return a new copy of me made with agent */
	public ResettableCopyable newInstance(CopyContext agent) {
		return new LineStyle(this, agent);
	}

	/** copy from pos using agent */
	public void copy(ValueComparable pos, CopyContext agent) {
		LineStyle other = (LineStyle)pos;
		// The shadow flag is copied before the base state, and equals() compares both.
		this.shadow = other.shadow;
		super.copy(pos, agent);
	}

/**************** CLASS LineStyle ****************/

	/** compare this and other */
	public boolean equals(LineStyle other) {
		return super.equals(other) && shadow == other.shadow;
	}

	/** delete me */
	public void delete() {
		setNone();
	}

	/** is my style to have no stroke */
	public boolean isNone() {
		return super.isNull();
	}

	/** is my style to have a shadow */
	public boolean isShadow() {
		return shadow;
	}

	/** set shadow */
	public void setShadow(boolean fShadow) {
		shadow = fShadow;
	}

	/** color the line has when nothing else is set */
	private int defaultColor;

	public boolean isDefaultColor() {
		return getColor() == defaultColor;
	}

	public void setDefaultColor(int color) {
		defaultColor = color;
	}

	public boolean isTransparent() {
		return isNull();
	}

	public void setTransparent() {
		setNone();
	}

	/** width in EMUs, 635 to the twip */
	public int getWidthEMUs() {
		return getWeight() * 635;
	}

	public void setWidthEMUs(int emus) {
		setWeight(emus / 635);
	}

	/** the hairline is the default width */
	public boolean isDefaultWidth() {
		return getWeight() == 0;
	}

	/** is my stroke a solid line */
	public boolean isSolid() {
		return getStyle() == 1;
	}

	/** show an automatic line, or none */
	public void setVisible(boolean visible) {
		if (visible)
			setAuto();
		else
			setNone();
	}

	/** set this pen to no stroke, or else to a shown line (ChartFormat.init: true means none) */
	public void setAutoOrNull(boolean none) {
		setVisible(!none);
	}

	/** back to a thin automatic line without shadow, with no stroke if fStroke is set */
	public void reset(boolean fStroke) {
		set(1, 0, 0, false);
		resetStyle(fStroke);
	}

	/** set this pen to auto */
	public void setAuto() {
		setAuto(true);
	}

	/** set this pen to have no stroke */
	public void setNone() {
		// Style 255 means no stroke. It maps to Excel style 5 and back.
		setStyle(255);
	}

	/** returns the pen style equivalent to an excel line style */
	public static final short excelToPenStyle(int iStyle) {
		short sStyle = 1;
		// Unknown Excel styles fall back to pen style 1. Styles 6 to 8 all map to 3, so the
		// reverse mapping cannot return them.
		switch (iStyle) {
		case 1:			sStyle = 6;
			break;
		case 2:			sStyle = 3;
			break;
		case 3:			sStyle = 7;
			break;
		case 4:			sStyle = 8;
			break;
		case 5:			sStyle = 255;
			break;
		case 6:
		case 7:
		case 8:			sStyle = 3;
			break;
		}
		return sStyle;
	}

	/** returns the excel line style equivalent to a pen style */
	public static final short penToExcelStyle(int nPenStyle) {
		short nStyle = 0;
		// Pen styles without a case map to 0.
		switch (nPenStyle) {
		case 3:			nStyle = 2;
			break;
		case 6:			nStyle = 1;
			break;
		case 7:			nStyle = 3;
			break;
		case 8:			nStyle = 4;
			break;
		case 255:		nStyle = 5;
			break;
		}
		return nStyle;
	}

	/** returns the pen width equivalent to an excel line weight */
	public static final short excelToPenWeight(int nWeight) {
		// Weights other than 0 to 2 give width 0.
		short nPenWeight = 0;
		switch (nWeight) {
		case 0:	nPenWeight = 15;
			break;
		case 1:	nPenWeight = 30;
			break;
		case 2:	nPenWeight = 45;
			break;
		}
		return nPenWeight;
	}

	/** returns the excel line weight equivalent to a pen width */
	public static final short penToExcelWeight(int nPenWeight) {
		// Widths other than 15, 30 or 45 give -1, which callers have to handle.
		short nWeight = -1;
		switch (nPenWeight) {
		case 15:	nWeight = 0;
			break;
		case 30:	nWeight = 1;
			break;
		case 45:	nWeight = 2;
			break;
		}
		return nWeight;
	}

	/** resets me to auto, with no stroke if fStroke is set, and no shadow */
	void resetStyle(boolean fStroke) {
		setAuto();
		// setNone after setAuto keeps auto mode but removes the stroke.
		if (fStroke)
			setNone();
		shadow = false;
	}

	/** initialize me from other */
	public void init(LineStyle other) {
		super.copy(other);
		shadow = other.shadow;
	}

}
