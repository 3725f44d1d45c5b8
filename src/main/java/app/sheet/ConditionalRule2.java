/*
 * Holds one conditional formatting rule as a cell style: a rule type, an operator, up to two
 * parsed formulas, and an optional color scale, data bar or icon set. setCellFormat copies the
 * font, border and fill properties that a RangeFormat marks as defined into the inherited style
 * flags, and getCellFormat builds a RangeFormat back from them. matches evaluates the formulas at
 * a cell and tests the result against the type and operator, and applyStyle lays the defined
 * properties over a CellFormat. Formula parsing, unparsing and format transfer run between the
 * workbook's getLock and releaseLock.
 */
package app.sheet;

import app.richtext.ColorValue;
import app.richtext.Font;
import app.sheet.BorderProperties;
import app.sheet.CalcEngine;
import app.sheet.CellFormat;
import app.sheet.RangeFormat;
import app.sheet.CellStyle;
import app.sheet.ConditionalColorScale;
import app.sheet.CopyOptions;
import app.sheet.DataBarRule;
import app.sheet.DataCache;
import app.sheet.FormulaHolder;
import app.sheet.IconSetRule;
import app.sheet.ResolvableFormula;
import app.sheet.Sheet;
import app.sheet.SheetCell;
import app.sheet.WorkSheet;
import app.sheet.Workbook;
import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.NumberFormatSettings;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

public class ConditionalRule2 extends CellStyle {
	/**
	 * Holder for the first condition formula; its m_formula is null when no formula is set, and
	 * every reader here checks for that.
	 */
	public CalcFormulaContainerImpl m_formula1;
	public CalcFormulaContainerImpl m_formula2;
	public boolean m_stopIfTrue = false;
	/**
	 * Copied by copy but not compared by equals.
	 */
	public int m_priority;

	/**
	 * Rule kind: 1 compares the cell with formula values using operator, 2 uses the first
	 * formula's logical result; setType creates the color scale, data bar or icon set for 3, 4 and
	 * 6.
	 */
	private short type;
	/**
	 * Read by matches only for type 1: codes 1 and 2 test inside or outside the two values, and 3
	 * to 8 test the sign of the cell's comparison with the first value (equal, not equal, greater,
	 * less, greater or equal, less or equal).
	 */
	private short operator;
	private String containText;
	private ConditionalColorScale colorScale;
	private IconSetRule iconSet;
	private DataBarRule databar;
	/**
	 * Scratch results reused by every matches call; each is created once from the engine and then
	 * overwritten, and being transient they are left out of serialization.
	 */
	transient CellValue value;
	transient CellValue secondValue;

	/**
	 * Element class for Array, looked up on first construction and cached here.
	 */
	static Class arrayClass;

	public static class Array extends ObjectArray2 {
		@Override
		public ResettableCopyable newInstance(CopyContext cio) {
			return new Array();
		}

		@Override
		protected void setElements(Object[] in) {
			super.setElements(in);
			// Keeps a typed view of the same element array so get needs no cast.
			items = (ConditionalRule2[]) in;
		}

		public Array() {
			// Looks the class up only while the cache is null; if classForName returns null the
			// next construction tries again.
			super((arrayClass != null) ? arrayClass : (arrayClass = classForName("app.sheet.ConditionalRule2")));
		}

		public ConditionalRule2 get(int i) {
			return items[i];
		}

		private ConditionalRule2[] items;
	}

	public ConditionalRule2(WorkSheet ws) {
		this((Sheet) ws);
	}

	/**
	 * Builds the format from the inherited style and marks bold, italic, strikeout, underline,
	 * font color, fill pattern, foreground and background (the property codes setCellFormat reads)
	 * as used, whether or not the rule defines them. Any exception while marking is swallowed so
	 * the lock is still released.
	 */
	public RangeFormat getCellFormat() {
		Workbook bk = getBook();
		bk.getLock();
		RangeFormat out = super.getCellFormat();
		try {
			out.setUndefinedAlwaysAllowed(true);
			out.setUsed((short) 2, true);
			out.setUsed((short) 3, true);
			out.setUsed((short) 5, true);
			out.setUsed((short) 4, true);
			out.setUsed((short) 6, true);
			out.setUsed((short) 13, true);
			out.setUsed((short) 14, true);
			out.setUsed((short) 15, true);
		} catch (Throwable ignored) {
		}
		bk.releaseLock();
		return out;
	}

	/**
	 * Turns the stored first formula back into text relative to row and col; returns null when no
	 * formula is set.
	 */
	public String getFormula1(int row, int col) {
		String formula = null;
		Workbook bk = getBook();
		bk.getLock();
		if (m_formula1.m_formula != null) {
			Object out = bk.getCalcEngine().unparse(m_formula1.m_formula, bk, null, row, col, bk.getGroup().getBasicLocaleInfo(536870912));
			formula = out.toString();
		}
		bk.releaseLock();
		return formula;
	}

	/**
	 * Same as getFormula1 for the second formula.
	 */
	public String getFormula2(int row, int col) {
		String formula = null;
		Workbook bk = getBook();
		bk.getLock();
		if (m_formula2.m_formula != null) {
			Object out = bk.getCalcEngine().unparse(m_formula2.m_formula, bk, null, row, col, bk.getGroup().getBasicLocaleInfo(536870912));
			formula = out.toString();
		}
		bk.releaseLock();
		return formula;
	}

	public short getType() {
		return type;
	}

	public short getOperator() {
		return operator;
	}

	/**
	 * Clears the font, border and fill flags, then for each group the format uses, copies a
	 * property only when the format marks it defined, and sets the group flag when any part is
	 * defined. Example: a format defining only bold gives font style defined, bold true, italic
	 * false and font defined, while border and pattern stay undefined.
	 */
	public void setCellFormat(RangeFormat format) throws SheetException {
		Workbook bk = getBook();
		bk.getLock();
		try {
		format.values2Indexes();
		setIsFontDefined(false);
		setIsBorderDefined(false);
		setIsPatternDefined(false);
		if (format.isFontUsed()) {
			// Bold and italic share one defined flag, so each value is kept true only when its own
			// property is defined; defining only italic leaves bold false.
			setIsFontStyleDefined(format.isDefineProp((short) 2) | format.isDefineProp((short) 3));
			if (isFontStyleDefined()) {
				setIsFontItalic(format.isFontItalic() && format.isDefineProp((short) 3));
				setIsFontBold(format.isFontBold() && format.isDefineProp((short) 2));
			}
			setIsFontStrikeoutDefined(format.isDefineProp((short) 5));
			if (isFontStrikeoutDefined()) {
				setIsFontStrikeout(format.isFontStrikeout());
			}
			setIsFontUnderlineDefined(format.isDefineProp((short) 4));
			if (isFontUnderlineDefined()) {
				// Underline is stored as 1 or 0.
				setFontUnderline((short) (format.isFontUnderline() ? 1 : 0));
			}
			setIsFontColorDefined(format.isDefineProp((short) 6));
			if (isFontColorDefined()) {
				setFontColor(format.getFontColorIndex());
			}
			setIsFontDefined(isFontStyleDefined() | isFontStrikeoutDefined() | isFontUnderlineDefined() | isFontColorDefined());
		}
		if (format.getBorderFormat().isUsed()) {
			setIsTopBorderDefined(format.getBorderFormat().isDefineProp(BorderProperties.eBorderTop));
			setIsLeftBorderDefined(format.getBorderFormat().isDefineProp(BorderProperties.eBorderLeft));
			setIsBottomBorderDefined(format.getBorderFormat().isDefineProp(BorderProperties.eBorderBottom));
			setIsRightBorderDefined(format.getBorderFormat().isDefineProp(BorderProperties.eBorderRight));
			setIsBorderDefined(isTopBorderDefined() || isLeftBorderDefined() || isBottomBorderDefined() || isRightBorderDefined());
			// Passes the left, top, right and bottom styles, then the diagonal-up style, then the
			// colors in the same order; the last two arguments say whether the diagonal up and
			// down are defined.
			getBorder().set(format.border().getStyle(BorderProperties.eBorderLeft).getValue(), format.border().getStyle(BorderProperties.eBorderTop).getValue(),
					format.border().getStyle(BorderProperties.eBorderRight).getValue(), format.border().getStyle(BorderProperties.eBorderBottom).getValue(),
					format.border().getStyle(BorderProperties.eBorderDiagUp).getValue(), new ColorValue(format.border().getColorIndex(BorderProperties.eBorderLeft)),
					new ColorValue(format.border().getColorIndex(BorderProperties.eBorderTop)), new ColorValue(format.border().getColorIndex(BorderProperties.eBorderRight)),
					new ColorValue(format.border().getColorIndex(BorderProperties.eBorderBottom)), new ColorValue(format.border().getColorIndex(BorderProperties.eBorderDiagUp)),
					format.getBorderFormat().isDefineProp(BorderProperties.eBorderDiagUp), format.getBorderFormat().isDefineProp(BorderProperties.eBorderDiagDown));
		}
		if (format.isBrushUsed()) {
			setIsFillPatternDefined(format.isDefineProp((short) 13));
			if (isFillPatternDefined()) {
				setFillPattern((byte) format.getPattern());
			}
			setIsPatternFGDefined(format.isDefineProp((short) 14));
			if (isPatternFGDefined()) {
				// Prefers the explicit color and falls back to the format's palette index when
				// there is none.
				ColorValue fg = format.getFG();
				if (fg == null) {
					fg = format.getPatternFGIndex();
				}
				setFGColor(fg);
			}
			setIsPatternBGDefined(format.isDefineProp((short) 15));
			if (isPatternBGDefined()) {
				ColorValue bg = format.getBG();
				if (bg == null) {
					bg = format.getPatternBGIndex();
				}
				setBGColor(bg);
			}
			setIsPatternDefined(isFillPatternDefined() || isPatternFGDefined() || isPatternBGDefined());
		}
		}
		finally {
			bk.releaseLock();
		}
	}

	/**
	 * Null text gives a null formula, so the setters clear a formula when passed null.
	 */
	protected ResolvableFormula parseFormula(String con, int r, int c, NumberFormatSettings localInfo) throws SheetException {
		Workbook bk = getBook();
		bk.getLock();
		try {
			return (con == null) ? null : bk.m_cache.getCalcEngine().parse(con, bk, null, r, c, 12288, null, localInfo);
		}
		finally {
			bk.releaseLock();
		}
	}

	public void setFormula1(String con, int r, int c) throws SheetException {
		Workbook bk = getBook();
		bk.getLock();
		try {
			m_formula1.m_formula = parseFormula(con, r, c, bk.getGroup().getBasicLocaleInfo(536870912));
		}
		finally {
			bk.releaseLock();
		}
	}

	public void setFormula2(String con, int r, int c) throws SheetException {
		Workbook bk = getBook();
		bk.getLock();
		try {
			m_formula2.m_formula = parseFormula(con, r, c, bk.getGroup().getBasicLocaleInfo(536870912));
		}
		finally {
			bk.releaseLock();
		}
	}

	/**
	 * Only a type 1 rule keeps the given operator; for any other type a change resets it to 0, and
	 * passing the current value changes nothing.
	 */
	public void setOperator(short opCode) {
		if (opCode != operator) {
			switch (type) {
			case 1:
				operator = opCode;
				break;
			default:
				operator = 0;
				break;
			}
		}
	}

	/**
	 * Assigns without the type check, so any code is kept whatever the type.
	 */
	public void setOperatorDrectly(short opCode) {
		operator = opCode;
	}

	/**
	 * Acts only on a change of type. Type 1 resets the operator to 1 and type 2 to 0; types 3, 4
	 * and 6 replace the color scale, data bar or icon set with a new one, and objects made for
	 * other types are left in place.
	 */
	public void setType(short newType) {
		if (newType != type) {
			type = newType;
			switch (type) {
			case 1:
				operator = 1;
				break;
			case 2:
				operator = 0;
				break;
			case 3:
				colorScale = new ConditionalColorScale();
				break;
			case 4:
				databar = new DataBarRule();
				break;
			case 6:
				iconSet = new IconSetRule();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Empty when both formulas are null or when no font, border or pattern is defined, so a rule
	 * with a formula but no format counts as empty.
	 */
	public boolean isEmpty() {
		return ((m_formula1.m_formula == null) && (m_formula2.m_formula == null)) || !(isFontDefined() | isBorderDefined() | isPatternDefined());
	}

	/**
	 * Undo and cross-sheet copies build the new rule on the destination sheet; other copies stay
	 * on this rule's sheet.
	 */
	public ResettableCopyable newInstance(CopyContext cio) {
		CopyOptions copyInfo = CopyOptions.getCopyInfo(cio, null);
		Sheet s = (!copyInfo.isUndo() && !copyInfo.isCopyBetweenSheets()) ? getSheet() : copyInfo.getDstSheet();
		return new ConditionalRule2(s);
	}

	/**
	 * Formulas are cloned through the copy options, while the color scale, icon set and data bar
	 * references are assigned directly, so source and copy point to the same objects.
	 */
	public void copy(ValueComparable in, CopyContext cio) {
		super.copy(in, cio);
		ConditionalRule2 rb = (ConditionalRule2) in;
		CopyOptions uci = CopyOptions.getCopyInfo(cio, null);
		type = rb.type;
		operator = rb.operator;
		m_stopIfTrue = rb.m_stopIfTrue;
		containText = rb.containText;
		m_priority = rb.m_priority;

		m_formula1.m_formula = (rb.m_formula1.m_formula == null) ? null : rb.m_formula1.m_formula.clone(uci);
		m_formula2.m_formula = (rb.m_formula2.m_formula == null) ? null : rb.m_formula2.m_formula.clone(uci);
		colorScale = rb.colorScale;
		iconSet = (rb.iconSet == null) ? null : rb.iconSet;
		databar = (rb.databar == null) ? null : rb.databar;
	}

	/**
	 * Formulas are compared by reference, and the result is false whenever either rule has a color
	 * scale, icon set or data bar; priority, stop-if-true and contain text are not compared.
	 */
	public boolean equals(ValueComparable in) {
		if (!(in instanceof ConditionalRule2)) {
			return false;
		}
		ConditionalRule2 rb = (ConditionalRule2) in;
		return ((type == rb.type) && (operator == rb.operator) && (m_formula1.m_formula == rb.m_formula1.m_formula) && (m_formula2.m_formula == rb.m_formula2.m_formula)
				&& colorScale == null && rb.colorScale == null && iconSet == null && rb.iconSet == null && databar == null && rb.databar == null && super.equals(rb));
	}

	/**
	 * Gives 0 when equal and 1 otherwise, with no ordering.
	 */
	public int compare(ValueComparable in) {
		return equals(in) ? 0 : 1;
	}

	// Evaluates the rule's condition against the given cell.
	boolean matches(SheetCell cell, int row, int col) {
		// out stays false when there is no engine, for types other than 1 and 2, and for type 1
		// when cell is null.
		boolean out = false;
		CalcEngine engine = getBook().m_cache.getCalcEngine();

		if (engine != null) {
			if (value == null)
				value = (CellValue) engine.getValue();

			// With no first formula, value keeps whatever the previous call left in it.
			if (m_formula1.m_formula != null) {
				((DataCache) value).copy(engine.evaluate(m_formula1.m_formula, getSheet(), row, col, true));
			}

			switch (type) {
			case 1:
				if (cell != null) {
					// The operator cases below read only the sign of t1.
					int t1 = cell.compare(value);
					switch (operator) {
					case 1:
					case 2:
						if (secondValue == null)
							secondValue = (CellValue) engine.getValue();

						if (m_formula2.m_formula != null) {
							((DataCache) secondValue).copy(engine.evaluate(m_formula2.m_formula, getSheet(), row, col, true));
						}

						int t2 = cell.compare(secondValue);
						// Inclusive and order-free: the cell matches when its comparison is at
						// least 0 with one value and at most 0 with the other. For example t1 =
						// -1, t2 = 1 matches, and t1 = 1, t2 = 1 does not.
						if ((t1 >= 0) && (t2 <= 0) || (t2 >= 0) && (t1 <= 0)) {
							out = true;
						}
						// Operator 2 inverts the test to mean outside the bounds.
						if (operator == 2)
							out = !out;
						break;
					case 3:
						if (t1 == 0) {
							out = true;
						}
						break;
					case 4:
						if (t1 != 0) {
							out = true;
						}
						break;
					case 5:
						if (t1 > 0) {
							out = true;
						}
						break;
					case 6:
						if (t1 < 0) {
							out = true;
						}
						break;
					case 7:
						if (t1 >= 0) {
							out = true;
						}
						break;
					case 8:
						if (t1 <= 0) {
							out = true;
						}
						break;
					default:
						break;
					}
				}
				break;
			case 2:
				// Type 2 ignores the cell and uses the first formula's result as a logical value.
				out = value.getLogical(getBook().getGroup());
				break;
			default:
				break;
			}
		}
		return out;
	}

	/**
	 * Overlays only the properties this rule defines onto style and sets the matching use flags;
	 * parts the rule leaves undefined keep their values.
	 */
	void applyStyle(CellFormat style) {
		if (isFontDefined()) {
			// Works on a clone of the style's font, so the font object that style held before is
			// not modified.
			style.m_font = (Font) style.m_font.clone(getSheet().m_book.getNullCopyInfo());
			if (isFontStyleDefined()) {
				style.m_font.m_bBold = isFontBold();
				style.m_font.m_bItalic = isFontItalic();
			}
			if (isFontStrikeoutDefined()) {
				style.m_font.m_bStrikeout = isFontStrikeout();
			}
			if (isFontUnderlineDefined()) {
				style.m_font.m_bUnderline = (getFontUnderline() != 0);
			}
			if (isFontColorDefined()) {
				style.m_font.setColor(getFontColor());
			}
			style.m_bUseFont = true;
		}
		if (isBorderDefined()) {
			if (isTopBorderDefined()) {
				style.m_border.m_nTopStyle = getBorder().m_nTopStyle;
				style.m_border.m_nTopColor = getBorder().m_nTopColor;
			}
			if (isLeftBorderDefined()) {
				style.m_border.m_nLeftStyle = getBorder().m_nLeftStyle;
				style.m_border.m_nLeftColor = getBorder().m_nLeftColor;
			}
			if (isBottomBorderDefined()) {
				style.m_border.m_nBottomStyle = getBorder().m_nBottomStyle;
				style.m_border.m_nBottomColor = getBorder().m_nBottomColor;
			}
			if (isRightBorderDefined()) {
				style.m_border.m_nRightStyle = getBorder().m_nRightStyle;
				style.m_border.m_nRightColor = getBorder().m_nRightColor;
			}
			style.m_bUseBorder = true;
		}
		// Fill is applied only for a non-zero fill pattern, so a rule with pattern 0 changes no
		// fill even when its colors are defined.
		if (isPatternDefined() && (getFillPattern() != 0)) {
			if (isFillPatternDefined()) {
				style.m_nFillPattern = getFillPattern();
			}
			if (isPatternFGDefined()) {
				style.m_nFGColor = getFGColor();
			}
			if (isPatternBGDefined()) {
				style.m_nBGColor = getBGColor();
			}
			style.m_bUsePattern = true;
		}
	}

	public String toString() {
		return super.toString();
	}

	public void setFormulasAsUsed() {
		if (m_formula1.m_formula != null)
			m_formula1.m_formula.setUsed();
		if (m_formula2.m_formula != null)
			m_formula2.m_formula.setUsed();
	}

	/**
	 * Presents one formula slot as a FormulaHolder; it reports the outer rule's sheet, and because
	 * it keeps no change count setLastChangeCount does nothing.
	 */
	public class CalcFormulaContainerImpl implements FormulaHolder {
		public ResolvableFormula m_formula;

		public ResolvableFormula getFormula() {
			return m_formula;
		}

		public Sheet getSheet() {
			return ConditionalRule2.this.getSheet();
		}

		public boolean hasChangeCount() {
			return false;
		}

		/**
		 * Installs nf and returns the previous formula, which may be null.
		 */
		public ResolvableFormula swapFormula(ResolvableFormula nf) {
			ResolvableFormula out = m_formula;
			m_formula = nf;
			return out;
		}

		public void setLastChangeCount(int cc) {
		}
	}

	/**
	 * Each rule starts as type 1 with operator 1 and two empty formula holders; the color scale,
	 * icon set and data bar stay null until setType creates them.
	 */
	ConditionalRule2(Sheet s) {
		super(s);
		m_formula1 = new CalcFormulaContainerImpl();
		m_formula2 = new CalcFormulaContainerImpl();
		type = 1;
		operator = 1;
	}

	/**
	 * Prints the stack trace and returns null if the class is not found.
	 */
	static Class classForName(String name) {
		try {
			return (Class.forName(name));
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public ConditionalColorScale getColorScale() {
		return colorScale;
	}

	public IconSetRule getIconSet() {
		return iconSet;
	}

	public DataBarRule getDatabar() {
		return databar;
	}

	/**
	 * Stored, copied and returned only; matches does not read it.
	 */
	public void setContainText(String containText) {
		this.containText = containText;
	}

	public String getContainText() {
		return containText;
	}
}
