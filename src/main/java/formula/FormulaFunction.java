/*
 * Implements a set of spreadsheet worksheet functions. A small variant number picks the behaviour,
 * with one evaluate overload for a fixed argument list and one for a variable count k. Arguments
 * arrive as Operand slots from the evaluator, and in most branches the first argument's slot is
 * overwritten with the result or an error code. The variable path covers statistics over ranges,
 * roman numerals, sums of products, cell information, text search and slicing, and pivot-table
 * lookups. The fixed path covers angle conversion, area and blank counting, environment
 * information, date differences and text replacement, extraction and length. Statistics keep their
 * running count, sum, sum of squares, product, minimum and maximum in evaluator scratch fields, so
 * aggregate, aggregateArea, accumulate and storeResult form one pass per call.
 */
package formula;

import app.sheet.CellArray;
import app.sheet.CellFormat;
import app.sheet.CellRange2;
import app.sheet.CopyUtil;
import app.sheet.Sheet;
import app.sheet.SheetCell;
import app.sheet.Workbook;
import pivot.PivotRangeImpl;
import sheet.core.CellGrid;
import sheet.core.CellValue;
import sheet.core.CharScanner;
import sheet.core.CollationWeightTable;
import sheet.core.ExcelDateTime;
import sheet.core.MutableText;

class FormulaFunction extends FormulaFunction2
{
	/**
	 * Chooses the branch in both evaluate overloads, and the same number means different work in
	 * each: for example, 0 raises to a power in the fixed path but computes a statistic in the
	 * variable one.
	 */
	byte variant;

	/**
	 * Keyword table for the cell-information branch, searched case-insensitively. The matching
	 * index (0 to 41) selects the case in that switch and 42 means no match, so the order and
	 * count of entries must stay as they are.
	 */
	private final static MutableText keywords[] =
	{
		new MutableText("across"),
		new MutableText("address"),
		new MutableText("backgroundcolor"),
		new MutableText("bold"),
		new MutableText("bottomborder"),
		new MutableText("bottombordercolor"),
		new MutableText("col"),
		new MutableText("color"),
		new MutableText("contents"),
		new MutableText("coord"),
		new MutableText("datatype"),
		new MutableText("filedate"),
		new MutableText("filename"),
		new MutableText("fontface"),
		new MutableText("fontsize"),
		new MutableText("format"),
		new MutableText("formulatype"),
		new MutableText("halign"),
		new MutableText("height"),
		new MutableText("italic"),
		new MutableText("leftborder"),
		new MutableText("leftbordercolor"),
		new MutableText("orientation"),
		new MutableText("parentheses"),
		new MutableText("pattern"),
		new MutableText("patterncolor"),
		new MutableText("prefix"),
		new MutableText("protect"),
		new MutableText("rightborder"),
		new MutableText("rightbordercolor"),
		new MutableText("rotation"),
		new MutableText("row"),
		new MutableText("sheet"),
		new MutableText("sheetname"),
		new MutableText("textcolor"),
		new MutableText("topborder"),
		new MutableText("topbordercolor"),
		new MutableText("type"),
		new MutableText("underLine"),
		new MutableText("valign"),
		new MutableText("width"),
		new MutableText("wrap")
	};

	/**
	 * Names for the environment-information branch. The index found (0 to 30, or 31 for no match)
	 * drives its switch, so reordering entries changes results.
	 */
	private final static MutableText infoNames[] =
	{
		new MutableText("author"),
		new MutableText("creation-date"),
		new MutableText("editing-time"),
		new MutableText("dbreturncode"),
		new MutableText("dbdrivermessage"),
		new MutableText("dbrecordcount"),
		new MutableText("directory"),
		new MutableText("last-revision-by"),
		new MutableText("last-revision-date"),
		new MutableText("macro-step"),
		new MutableText("macro-trace"),
		new MutableText("memavail"),
		new MutableText("memused"),
		new MutableText("mode"),
		new MutableText("numfile"),
		new MutableText("origin"),
		new MutableText("osreturncode"),
		new MutableText("osversion"),
		new MutableText("recalc"),
		new MutableText("release"),
		new MutableText("setup-user-name"),
		new MutableText("screen-height"),
		new MutableText("screen-width"),
		new MutableText("selection"),
		new MutableText("selection-part"),
		new MutableText("selection-type"),
		new MutableText("system"),
		new MutableText("totmem"),
		new MutableText("windir"),
		new MutableText("worksheet-number"),
		new MutableText("worksheet-size")
	};

	/**
	 * Date-difference units in the order the date branch switches on: Y=0, M=1, D=2, MD=3, YM=4,
	 * YD=5, with 6 meaning an unknown unit.
	 */
	private final static MutableText dateUnitNames[] =
	{
		new MutableText("Y"),
		new MutableText("M"),
		new MutableText("D"),
		new MutableText("MD"),
		new MutableText("YM"),
		new MutableText("YD")
	};

	/**
	 * Prefix text returned for a text cell, indexed by the cell format's horizontal alignment
	 * value.
	 */
	private final static String alignmentPrefixes[] = { "'", "'", "^", "\"", "\\", "'", "^" };

	/**
	 * Basic roman values in ascending order, matched by position to the letters IVXLCDM that
	 * toRoman appends.
	 */
	private final static short romanValues[] = new short[]{ 1, 5, 10, 50, 100, 500, 1000 };
	/**
	 * For each form level, the subtractive values that level adds, ascending and ended by 0. For
	 * example, row 4 holds 499 for ID and 999 for IM.
	 */
	private final static short romanRanges[][] =
	{
		{ 4, 9, 40, 90, 400, 900, 0 },
		{ 45, 95, 450, 950, 0 },
		{ 49, 99, 490, 990, 0 },
		{ 495, 995, 0 },
		{ 499, 999, 0 }
	};
	/**
	 * Upper bound of n for which the matching romanRanges entry's pair may be used; for example,
	 * row 0 lets XL (40) apply for n from 40 through 49.
	 */
	private final static short romanTextRanges[][] =
	{
		{ 4, 9, 49, 99, 499, 999 },
		{ 49, 99, 499, 999 },
		{ 49, 99, 499, 999 },
		{ 499, 999 },
		{ 499, 999 }
	};
	/**
	 * Two-letter subtractive pairs, parallel entry by entry to romanRanges and romanTextRanges.
	 */
	private final static String romanSymbols[][] =
	{
		{
			"IV", "IX", "XL", "XC", "CD", "CM"
		},
		{
			"VL", "VC", "LD", "LM"
		},
		{
			"IL", "IC", "XD", "XM"
		},
		{
			"VD", "VM"
		},
		{
			"ID", "IM"
		}
	};

	// Creates the instances for each function id and its variant.
	FormulaFunction()
	{
		// Each statement pairs a function id with a variant and sets its write flags. Only ids 358
		// and 359 get 4144 plus a delete flag of 16; the rest get 4128. Several ids share a
		// variant, such as 125 and 244 both using 5.
		FormulaFunction cf;
		cf = new FormulaFunction((short)337, (byte)0);
		cf.writeFlags = 4128;
		cf = new FormulaFunction((short)342, (byte)1);
		cf.writeFlags = 4128;
		cf = new FormulaFunction((short)343, (byte)2);
		cf.writeFlags = 4128;
		cf = new FormulaFunction((short)75, (byte)3);
		cf.writeFlags = 4128;
		cf = new FormulaFunction((short)358, (byte)10);
		cf.writeFlags = 4144;
		cf.writeDeleteFlags = 16;
		cf = new FormulaFunction((short)125, (byte)5);
		cf.writeFlags = 4128;
		cf = new FormulaFunction((short)347, (byte)4);
		cf.writeFlags = 4128;
		cf = new FormulaFunction((short)244, (byte)5);
		cf.writeFlags = 4128;
		cf = new FormulaFunction((short)344, (byte)0);
		cf.writeFlags = 4128;
		cf = new FormulaFunction((short)354, (byte)1);
		cf.writeFlags = 4128;
		cf = new FormulaFunction((short)359, (byte)2);
		cf.writeFlags = 4144;
		cf.writeDeleteFlags = 16;
		cf = new FormulaFunction((short)228, (byte)3);
		cf.writeFlags = 4128;
		cf = new FormulaFunction((short)267, (byte)4);
		cf.writeFlags = 4128;
		cf = new FormulaFunction((short)351, (byte)6);
		cf.writeFlags = 4128;
		cf = new FormulaFunction((short)205, (byte)6);
		cf.writeFlags = 4128;
		cf = new FormulaFunction((short)206, (byte)7);
		cf.writeFlags = 4128;
		cf = new FormulaFunction((short)207, (byte)7);
		cf.writeFlags = 4128;
		cf = new FormulaFunction((short)208, (byte)8);
		cf.writeFlags = 4128;
		cf = new FormulaFunction((short)209, (byte)9);
		cf.writeFlags = 4128;
		cf = new FormulaFunction((short)210, (byte)8);
		cf.writeFlags = 4128;
		cf = new FormulaFunction((short)211, (byte)9);
		cf.writeFlags = 4128;
		cf = new FormulaFunction((short)214, (byte)10);
		cf.writeFlags = 4128;
		cf = new FormulaFunction((short)215, (byte)11);
		cf.writeFlags = 4128;
	}

	/**
	 * Hands the function id to the superclass and keeps the variant that selects the behaviour in
	 * evaluate.
	 */
	FormulaFunction(short s, byte b)
	{
		super(s);
		variant = b;
	}

	/**
	 * Fixed-argument entry point, where i is the first argument's slot in avals. Variants 7 and 8
	 * instead read their operands from the evaluator's current and preceding stack values, and 9
	 * to 11 take one text operand through ev.getText.
	 */
	@Override
	public void evaluate(FormulaEvaluator ev, Operand avals[], int i)
	{
		switch(variant)
		{
		case 0: // '\0'
			ev.power();
			break;

		case 1: // '\001'
			// Converts degrees to radians in place on a numeric argument.
			Operand cd = avals[i];
			if(cd.checkNumber(ev))
				cd.m_nNumber = toRadians(cd.m_nNumber);
			break;

		case 2: // '\002'
			Operand cd1 = avals[i];
			if(cd1.checkNumber(ev))
				cd1.m_nNumber = toDegrees(cd1.m_nNumber);
			break;

		case 3: // '\003'
			Operand cd2 = avals[i];
			// A region argument yields its area count, and zero areas gives error code 1. A
			// non-region becomes a value error unless it already holds an error, which is then
			// kept.
			if(cd2.getRegion(ev.regionTemp)) {
				if(ev.regionTemp.getAreaCount() > 0) {
					cd2.setValue(ev.regionTemp.getAreaCount());
				} else {
					cd2.setError((short)1);
				}
			} else {
				if(!cd2.isError()) {
					cd2.setError(CellValue.ERROR_VALUE);
				}
			}
			break;

		case 4: // '\004'
			Operand cd3 = avals[i];
			if (!cd3.checkRange())
				break;
			// The cell total is taken before ev.aggregate overwrites the operand with the count,
			// so the result is cells minus counted cells; for example, a 3-by-4 range with 5
			// counted gives 12 - 5 = 7.
			double cellCount = cd3.getColCount() * cd3.getRowCount();
			ev.aggregate(ev.m_calcEngine.countFunction, 1, i, true);
			// The subtraction is done only when counting produced a number; an error from the
			// count stays as the result.
			if(cd3.isNumber())
				cd3.m_nNumber = cellCount - cd3.m_nNumber;
			break;

		case 5: // '\005'
			Operand text = avals[i];
			int idx = 0;
			if(!text.checkText(ev)) {
				text.setError(CellValue.ERROR_VALUE);
			} else {
				MutableText what = text.m_text;
				// Case-insensitive linear search; idx stops at 31 when nothing matches.
				for(idx = 0; idx < 31 && !infoNames[idx].equalsIgnoreCase(what); idx++);
				switch(idx) {
				case 6: // '\006'
					// The directory name reports the JVM working-directory system property.
					setPropertyValue(text, "user.dir");
					break;

				case 31: // '\037'
					text.setError(CellValue.ERROR_VALUE);
					break;

				case 16: // '\020'
					// osreturncode is answered with 0 here.
					text.setValue(0.0D);
					break;

				case 17: // '\021'
					setPropertyValue(text, "os.version");
					break;

				case 26: // '\032'
					setPropertyValue(text, "os.name");
					break;

				case 18: // '\022'
					// recalc reports the workbook's auto-recalculation setting as text.
					text.setValueWithoutException(ev.m_book.isAutoRecalc() ? "Automatic" : "Manual");
					break;

				case 19: // '\023'
					text.setValueWithoutException("2.2.8");
					break;

				// Recognized names without a branch here, such as author or memavail, yield
				// not-available.
				default:
					text.setError(CellValue.ERROR_NA);
					break;
				}
			}
			break;

		case 6: // '\006'
			Operand cd9 = avals[i];
			// Arguments are start serial, end serial and unit text at i, i+1 and i+2; a failure in
			// any of them propagates an error over the three slots.
			if(!ev.checkTwoNumbers(i)) {
				ev.propagateError(3);
			} else {
				if(!avals[2 + i].checkText(ev))
					ev.propagateError(3);
				else {
					Operand cd10 = avals[i + 1];
					int s3 = (int)cd9.m_nNumber;
					int s1 = (int)cd10.m_nNumber;
					MutableText text3 = avals[2 + i].m_text;
					ExcelDateTime cy = ev.areaScratch;
					ExcelDateTime cy1 = ev.areaScratch2;
					// Serials are truncated to whole days and decoded into the evaluator's two
					// scratch date objects. An undecodable serial, or an end before the start,
					// gives error code 6.
					if(!cy.numberToDate(s3, 0) || !cy1.numberToDate(s1, 0) || s1 < s3) {
						cd9.setError((short)6);
					} else {
						for(idx = 0; idx < 6 && !dateUnitNames[idx].equalsIgnoreCase(text3); idx++);
						switch(idx) {
						case 6: // '\006'
							cd9.setError((short)6);
							break;

						case 2: // '\002'
							// D: plain day count between the two serials.
							cd9.setValue(s1 - s3);
							break;

						case 3: // '\003'
							// MD: day-of-month difference, ignoring months and years. When the end
							// day is smaller, the length of the month before the end month is
							// added (December of the end year for a January end); for example, Jan
							// 31 to Mar 5 in a non-leap year gives 5 + 28 - 31 = 2.
							short s4 = cy.m_nDay;
							short s6 = cy1.m_nDay;
							if(s6 >= s4) {
								cd9.setValue(s6 - s4);
							} else {
								int d6 = cy1.m_nMonth - 1;
								if(d6 == 0)
									d6 = 12;
								cd9.setValue((s6 + ExcelDateTime.getDaysInMonth(d6, cy1.m_nYear)) - s4);
							}
							break;

						case 0: // '\0'
							// Y: whole years, one less when the end's month and day fall before
							// the start's; for example, 2020-03-15 to 2023-03-14 gives 3 - 1 = 2.
							cd9.setValue((cy1.m_nYear - cy.m_nYear) - ((cy1.m_nMonth < cy.m_nMonth) || ((cy1.m_nMonth == cy.m_nMonth) && (cy1.m_nDay < cy.m_nDay)) ? 1 : 0));
							break;

						case 1: // '\001'
							// M: whole months, one less when the end day is earlier; for example,
							// Jan 31 to Mar 1 of the same year gives 2 - 1 = 1.
							cd9.setValue(((12 * (cy1.m_nYear - cy.m_nYear) + cy1.m_nMonth) - cy.m_nMonth) - (cy1.m_nDay < cy.m_nDay ? 1 : 0));
							break;

						case 4: // '\004'
							// YM: months past the last whole year. 12 is added when the end month
							// is not after the start month, and a result of 12 folds back to 0.
							// For example, May 10 to May 20 a year later gives 0 + 12 - 0 = 12,
							// reported as 0, while May 20 to May 10 gives 11.
							int d2 = ((cy1.m_nMonth - cy.m_nMonth) + (cy1.m_nMonth <= cy.m_nMonth ? 12 : 0)) - (cy1.m_nDay < cy.m_nDay ? 1 : 0);
							if(d2 == 12)
								d2 = 0;
							cd9.setValue(d2);
							break;

						case 5: // '\005'
							// YD: day-of-year difference as if both dates lay in one year. The
							// leap adjustments drop 29 February when only one of the two years is
							// leap and the end is past February. A wrap-around adds the start
							// year's length, 365 or 366.
							int d3 = cy.getDayOfYear();
							int d4 = cy1.getDayOfYear();
							if(d4 >= d3) {
								if(ExcelDateTime.isLeapYear(cy.m_nYear) && !ExcelDateTime.isLeapYear(cy1.m_nYear) && cy1.m_nMonth > 2)
									d3--;
								if(!ExcelDateTime.isLeapYear(cy.m_nYear) && ExcelDateTime.isLeapYear(cy1.m_nYear) && cy1.m_nMonth >= 3)
									d4--;
								cd9.setValue(d4 - d3);
							} else {
								int d7 = 365;
								if(ExcelDateTime.isLeapYear(cy.m_nYear))
									d7++;
								cd9.setValue((d4 + d7) - d3);
							}
							break;
						}
					}
				}
			}
			break;

		case 7: // '\007'
			// Operands are taken from the stack in reverse: new text, character count, start
			// position, then the original text, which receives the result.
			Operand cd3_1 = ev.getCurVal();
			Operand cd11 = ev.getPreDecVal();
			Operand cd5 = ev.getPreDecVal();
			Operand cd6 = ev.getPreDecVal();
			if(!cd6.checkText(ev) || !cd5.checkWord(ev) || !cd11.checkWord(ev) || !cd3_1.checkText(ev)) {
				ev.propagateError(4);
			} else {
				int i1 = (int)cd5.m_nNumber;
				int j1 = (int)cd11.m_nNumber;
				// The position is 1-based, and 0 is rejected. Otherwise, count characters from
				// position-1 are replaced by the new text inside the original's buffer.
				if(i1 == 0) {
					cd6.setError(CellValue.ERROR_VALUE);
				} else {
					cd6.m_text.replace(i1 - 1, j1, cd3_1.m_text);
				}
			}
			break;

		case 8: // '\b'
			// Same stack order with length, start and text. The text is cut in place to length
			// characters from the 1-based start, and a start below 1 is a value error.
			Operand cd2_9 = ev.getCurVal();
			Operand cd13 = ev.getPreDecVal();
			Operand cd14 = ev.getPreDecVal();
			if(!cd14.checkText(ev) || !cd13.checkWord(ev) || !cd2_9.checkWord(ev)) {
				ev.propagateError(3);
			} else {
				int i2 = (int)cd13.m_nNumber - 1;
				int j2 = (int)cd2_9.m_nNumber;
				if(i2 < 0) {
					cd14.setError(CellValue.ERROR_VALUE);
				} else {
					cd14.m_text.mid(i2, j2);
				}
			}
			break;

		case 9: // '\t'
			Operand cd29;
			// The result is the text's character count; when ev.getText gives null, nothing is
			// written.
			if((cd29 = ev.getText()) != null)
				cd29.setValue(cd29.m_text.getLength());
			break;

		case 10: // '\n'
			// Rebuilds the text from the characters a mode-1 CharScanner yields, stopping at the
			// first '\0' it returns; the scanner is cleared afterwards.
			Operand cd30 = ev.getText();
			if (cd30 == null)
				break;
			MutableText t = new MutableText();
			CharScanner is = new CharScanner(cd30.getText(), (short)1);
			char c;
			while((c = is.getNextChar()) != '\0')
				t.append(c);
			cd30.setValue(t);
			is.clear();
			break;

		case 11: // '\013'
			// Same as the previous branch, but with scanner mode 2.
			Operand cd31 = ev.getText();
			if (cd31 == null)
				break;
			MutableText t1 = new MutableText();
			CharScanner is1 = new CharScanner(cd31.getText(), (short)2);
			char c1;
			while((c1 = is1.getNextChar()) != '\0')
				t1.append(c1);
			cd31.setValue(t1);
			is1.clear();
			break;

		default:
			break;
		}
	}

	/**
	 * Variable-argument entry point with k arguments from slot i. j2 is the first argument's slot
	 * computed from the evaluator's stack top; for example, a top of 10 with k = 3 gives 8.
	 * Branches 6 to 9 and error spreading use j2.
	 */
	@Override
	public void evaluate(FormulaEvaluator ev, Operand avals[], int i, int k)
	{
		int j2 = ev.m_val.m_nVal - (k - 1);
		switch(variant) {
		case 0: // '\0'
			Operand cd = avals[i];
			if(!cd.checkNumber(ev))
				break;
			int k1 = (int)cd.m_nNumber;
			// The first argument picks statistic 1 to 11 (see storeResult). The other k-1 operands
			// are linked through getNext and aggregated, and the result is written into the second
			// operand and then copied back to the first.
			if(k1 < 1 || k1 > 11) {
				cd.setError(CellValue.ERROR_VALUE);
				break;
			}
			Operand cd2 = cd.getNext();
			aggregate(ev, k1, k - 1, cd2);
			cd.copy(cd2);
			break;

		case 1: // '\001'
			Operand cd3 = avals[i];
			if (!cd3.checkInt(ev))
				break;
			// The integer is read first, then the optional form. A logical false means the loosest
			// form 4 and true the classic form 0; a number must be 0 to 4. A bad form is reported
			// before the 0 to 3999 range check, and 0 yields an empty text.
			int i1 = (int)cd3.m_nNumber;
			int form = 0;
			if(k == 2) {
				Operand cd3_1 = avals[i + 1];
				if(cd3_1.isLogical()) {
					if(cd3_1.m_nNumber == 0.0D)
						form = 4; else
						form = 0;
				} else {
					if(!cd3_1.checkNumber(ev)) {
						cd3.setError(CellValue.ERROR_VALUE);
						break;
					}
					form = (int)cd3_1.m_nNumber;
					if(form < 0 || form > 4) {
						cd3.setError(CellValue.ERROR_VALUE);
						break;
					}
				}
			}

			if(i1 < 0 || i1 > 3999) {
				cd3.setError(CellValue.ERROR_VALUE);
				break;
			}

			// The numeral is appended into the operand's fresh text; for example, 1999 gives
			// MCMXCIX with form 0 and MIM with form 4.
			cd3.makeEmptyText(15);
			toRoman(i1, form, cd3.m_text);
			break;

		case 2: // '\002'
			Operand cd4 = avals[i];
			if(!cd4.checkText(ev)) {
				// A non-text first argument keeps its own error, or otherwise gets code 3.
				cd4.setError(cd4.isError() ? cd4.getError() : 3);
			} else {
				// With a second argument and hyperlink mode off, the result becomes that argument:
				// its text when the text is non-empty and not numeric, otherwise its number. In
				// all other cases the first text is returned.
				if(k == 2 && !ev.m_bHyperlink) {
					Operand cd5 = avals[i + 1];
					if(cd5.checkText(ev)) {
						if(!cd5.m_text.equals("") && !cd5.checkNumber(ev)) {
							cd4.setValue(cd5.m_text);
						} else {
							cd4.setValue(cd5.m_nNumber);
						}
					} else {
						cd4.setError(cd5.isError() ? cd5.getError() : 3);
					}
				}
			}
			break;

		case 3: // '\003'
			Operand cd6 = avals[i];
			int i2;
			// Every argument must be an array of the first one's size. Each later array is
			// multiplied element by element into the first, which is changed in place, and a
			// non-numeric factor sets that element to 0.
			for(i2 = 0; i2 < k; i2++)
				if(!avals[i + i2].checkRWArray()) {
					cd6.setError(CellValue.ERROR_VALUE);
					return;
				}

			CellGrid r = cd6.m_rwArray;
			i2 = r.getRowCount();
			int j4 = r.getColCount();
			int k4 = 1;
			for(; k4 < k; k4++) {
				CellGrid r2 = avals[i + k4].m_rwArray;
				if(r2.getRowCount() != i2 || r2.getColCount() != j4) {
					cd6.setError(CellValue.ERROR_VALUE);
					return;
				}
				for(int j5 = 0; j5 < i2; j5++) {
					CellValue hs9[] = r.getRow(j5);
					CellValue hs11[] = r2.getRow(j5);
					for(int l5 = 0; l5 < j4; l5++)
						if((j5 == 1 && !hs9[l5].isNumber()) || !hs11[l5].isNumber())
							hs9[l5].setValue(0.0D);
						else
							hs9[l5].m_nNumber *= hs11[l5].m_nNumber;
				}
			}

			// Adds up the numeric elements of the product array and skips the rest.
			double d = 0.0D;
			for(int k5 = 0; k5 < i2; k5++) {
				CellValue hs10[] = r.getRow(k5);
				for(int i6 = 0; i6 < j4; i6++)
					if(hs10[i6].isNumber()) {
						d += hs10[i6].m_nNumber;
					}
			}

			cd6.setValue(d);
			break;

		case 4: // '\004'
			avals[i].setError(CellValue.ERROR_NA);
			break;

		case 5: // '\005'
			Operand infoType = avals[i];
			Operand reference = avals[i + 1];
			int row;
			int col;
			if(!infoType.checkText(ev))
				break;
			// With two arguments, the reference must be a range, otherwise its content is copied
			// as the result. With one argument, the cell being calculated is used on the
			// evaluator's sheet, or the relative offsets when no cell is being calculated.
			if(k == 2) {
				if(!reference.checkRange()) {
					infoType.copy(reference);
					break;
				}

			} else {
				if(ev.m_calcCell != null) {
					row = ev.m_calcCell.m_iRow;
					col = ev.m_calcCell.m_iCol;
				} else {
					row = ev.m_iRelativeRowOffset;
					col = ev.m_iRelativeColOffset;
				}
				reference.setCell(ev.m_sheet, row, col);
			}
			MutableText keyword = infoType.m_text;
			int keywordIndex = 0;
			// Case-insensitive keyword lookup, giving 42 for no match. Only the reference's
			// top-left cell is examined, and a missing cell falls back to the workbook's default
			// format.
			for(keywordIndex = 0; keywordIndex < 42 && !keywords[keywordIndex].equalsIgnoreCase(keyword); keywordIndex++);
			row = reference.getRow1();
			col = reference.getCol1();
			Sheet sheet = reference.getSheet();
			if(sheet == null) {
				infoType.setError((short)4);
			} else {
				Workbook book = sheet.m_book;
				SheetCell sc = sheet.getCell(row, col);
				CellFormat cf = sc != null ? sc.m_format : book.getDefaultFormat();
				switch(keywordIndex) {
				default:
					break;

				case 6: // '\006'
					// Row and column are 0-based internally, hence the +1.
					infoType.setValue(col + 1);
					break;

				case 31: // '\037'
					infoType.setValue(row + 1);
					break;

				case 8: // '\b'
					sheet.getValue(row, col, infoType);
					break;

				case 1: // '\001'
					// The address text is built in the info type's own buffer, replacing the
					// keyword.
					keyword.clear();
					CopyUtil.formatRCNr(reference.getRow1(), reference.getCol1(), true, true, keyword);
					break;

				case 40: // '('
					// The width is returned as stored when the book uses twips, otherwise divided
					// by 256; for example, 2560 becomes 10.
					int w = sheet.getColWidth(col);
					infoType.setValue(book.isColWidthInTwips() ? w / 1 : w / 256);
					break;

				case 37: // '%'
					// b for a missing or empty cell, v for a formula or any non-text value, l for
					// plain text.
					String s;
					if(sc == null || sc.isEmpty())
						s = "b";
					else
					if(sc.isFormula() || !sc.isText())
						s = "v";
					else
						s = "l";
					infoType.setValueWithoutException(s);
					break;

				case 27: // '\033'
					SheetCell sc1 = sheet.getCell(row, col);
					CellFormat cf1 = sc1 != null ? sc1.m_format : book.getDefaultFormat();
					// 1 or 0, from the cell format's locked flag.
					infoType.setValue(cf1.isLocked() ? 1 : 0);
					break;

				case 7: // '\007'
					SheetCell sc2 = sheet.getCell(row, col);
					CellFormat cf2 = sc2 != null ? sc2.m_format : book.getDefaultFormat();
					// 1 or 0, from whether the value format uses color.
					infoType.setValue(cf2.m_valueFormat.isColor() ? 1 : 0);
					break;

				case 23: // '\027'
					SheetCell sc3 = sheet.getCell(row, col);
					CellFormat cf3 = sc3 != null ? sc3.m_format : book.getDefaultFormat();
					// 1 or 0, from whether the value format uses parentheses.
					infoType.setValue(cf3.m_valueFormat.isParens() ? 1 : 0);
					break;

				case 26: // '\032'
					// Text cells report the prefix for their horizontal alignment; all other cells
					// give an empty string.
					if(sc != null && sc.isText())
						infoType.setValueWithoutException(alignmentPrefixes[cf.getHorizontalAlignment()]);
					else
						infoType.setValueWithoutException("");
					break;

				case 0: // '\0'
				case 2: // '\002'
				case 3: // '\003'
				case 4: // '\004'
				case 5: // '\005'
				case 9: // '\t'
				case 10: // '\n'
				case 11: // '\013'
				case 12: // '\f'
				case 13: // '\r'
				case 14: // '\016'
				case 15: // '\017'
				case 16: // '\020'
				case 17: // '\021'
				case 18: // '\022'
				case 19: // '\023'
				case 20: // '\024'
				case 21: // '\025'
				case 22: // '\026'
				case 24: // '\030'
				case 25: // '\031'
				case 28: // '\034'
				case 29: // '\035'
				case 30:
				case 32: // ' '
				case 33: // '!'
				case 34: // '"'
				case 35: // '#'
				case 36: // '$'
				case 38: // '&'
				case 39: // '\''
				case 41: // ')'
					// Known keywords without a branch here give not-available.
					infoType.setError(CellValue.ERROR_NA);
					break;

				case 42: // '*'
					// Index 42 means the keyword matched nothing.
					infoType.setError(CellValue.ERROR_VALUE);
					break;
				}
			}
			break;

		case 6: // '\006'
			// Arguments are search text, searched text and an optional 1-based start that defaults
			// to 1; a bad start spreads the error over three slots. The 0-based hit is returned
			// 1-based, so finding b in abc gives 2. A start outside the searched text, or no hit,
			// is a value error.
			Operand cd14 = avals[j2];
			int k7 = 1;
			if(k == 3) {
				if(!avals[j2 + 2].checkIntWithDefaultValue(ev, 1)) {
					ev.spreadErrors(3, j2);
					break;
				}
				k7 = (int)avals[j2 + 2].m_nNumber;
			}
			if(!ev.checkTextRange(2, j2))
				break;
			MutableText text1 = cd14.m_text;
			MutableText text2 = avals[j2 + 1].m_text;
			int l7 = -1;
			k7--;
			if (k7 >= 0 && k7 < text2.getLength())
				l7 = text2.find(k7, text1);
			if(l7 >= 0) {
				cd14.setValue(l7 + 1);
			} else {
				cd14.setError(CellValue.ERROR_VALUE);
			}
			break;

		case 7: // '\007'
			// Like the previous branch, but matched by findWildcard using the collation weight
			// table of the calc engine's group.
			Operand cd15 = avals[j2];
			Operand cd16 = avals[j2 + 1];
			Operand cd17 = avals[j2 + 2];
			int l8 = 1;
			if(k == 3) {
				if(!cd17.checkIntWithDefaultValue(ev, 1)) {
					ev.spreadErrors(3, j2);
					break;
				}
				l8 = (int)cd17.m_nNumber;
			}
			if(!ev.checkTextRange(2, j2))
				break;
			l8--;
			int l9 = -1;
			if (l8 >= 0 && l8 < cd16.m_text.getLength())
				l9 = cd16.m_text.findWildcard(CollationWeightTable.getWeightTable(ev.m_calcEngine.m_group), l8, cd15.m_text, 0, true, true, null);
			if(l9 >= 0) {
				cd15.setValue(l9 + 1);
			} else {
				cd15.setError(CellValue.ERROR_VALUE);
			}
			break;

		case 8: // '\b'
			Operand cd18 = avals[j2];
			// Keeps the leftmost count characters in place, with the count defaulting to 1 when
			// omitted; a failed check spreads errors over all k slots.
			if(!cd18.checkText(ev) || (k != 1 && !avals[j2 + 1].checkWordWithDefaultValue(ev, 1))) {
				ev.spreadErrors(k, j2);
				break;
			}
			cd18.m_text.left(k < 2 ? 1 : (int)avals[j2 + 1].m_nNumber);
			break;

		case 9: // '\t'
			// Same as the previous branch, but keeps the rightmost characters.
			Operand cd19 = avals[j2];
			if(!cd19.checkText(ev) || (k != 1 && !avals[j2 + 1].checkWordWithDefaultValue(ev, 1))) {
				ev.spreadErrors(k, j2);
				break;
			}
			cd19.m_text.right(k < 2 ? 1 : (int)avals[j2 + 1].m_nNumber);
			break;

		case 10: // '\n'
			Operand cd20 = avals[i];
			// Two layouts are handled. Unless there are exactly two arguments with a reference
			// first, the first argument is the data field name, the second the pivot range, and
			// the rest field/item pairs. Otherwise the first is the pivot range and the second the
			// text to look up.
			if(k != 2 || !cd20.isRef()) {
				// Field names and items are gathered into arrays held on the evaluator, created
				// once with 30 slots and reused across calls.
				if(ev.refArray == null) {
					ev.refArray = new MutableText[30];
				}
				if(ev.operandRows == null) {
					ev.operandRows = new Operand[30];
				}
				Operand cd10_6 = avals[i + 1];
				Sheet sheet1;
				if(!cd20.checkText(ev) || !cd10_6.checkRange()) {
					ev.spreadErrors(k, j2);
				} else {
					sheet1 = cd10_6.getSheet();
					cd10_6.getArea(ev.rangeA);
					PivotRangeImpl pv = sheet1 != null ? sheet1.getPivotRange(ev.rangeA, true) : null;
					// The pair count is (k - 2) / 2; for example, k = 6 gives 2 pairs in slots i+2
					// to i+5. An odd k, more than 14 pairs, or no pivot at the range gives error
					// code 4.
					int cnt = (k - 2) / 2;
					MutableText name = cd20.m_text;
					if (pv == null || cnt > 14 || (k & 1) != 0) {
						cd20.setError((short)4);
					} else {
						int h;
						for (h = 0; h < cnt; h++) {
							Operand field = avals[i + 2 + h * 2];
							Operand db = avals[i + 3 + h * 2];
							if(!field.checkText(ev)) {
								cd20.setError((short)4);
								return;
							}
							db.checkValue(ev);
							ev.refArray[h] = field.m_text;
							ev.operandRows[h] = db;
						}

						// A missing body entry gives error code 4 and an empty one counts as 0;
						// otherwise the entry's value is copied.
						CellValue hsh = pv.findBodyEntry(cnt, name, ev.refArray, ev.operandRows);
						if(hsh == null) {
							cd20.setError((short)4);
						} else if(hsh.isEmpty()) {
							cd20.setValue(0.0D);
						} else {
							cd20.copy(hsh);
						}
					}
				}
			} else {
				Operand cd10 = avals[i + 1];
				if(!cd20.checkRange() || !cd10.checkText(ev)) {
					ev.spreadErrors(k, j2);
				} else {
					Sheet pivotSheet = cd20.getSheet();
					cd20.getArea(ev.rangeA);
					PivotRangeImpl pv = pivotSheet != null ? pivotSheet.getPivotRange(ev.rangeA, true) : null;
					if(pv == null || !cd10.isText()) {
						cd20.setError((short)4);
					} else {
						// Same result rules as the other layout, looked up by the text and the
						// range operand.
						CellValue hsh2 = pv.findBodyEntry(cd10.m_text, cd20);
						if(hsh2 == null) {
							cd20.setError((short)4);
						} else if(hsh2.isEmpty()) {
							cd20.setValue(0.0D);
						} else {
							cd20.copy(hsh2);
						}
					}
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * System.getProperty can throw a SecurityException; any throwable here becomes error code 10.
	 */
	private final static void setPropertyValue(Operand dest, String propName) {
		try {
			dest.setValueWithoutException(System.getProperty(propName));
		} catch(Throwable e) {
			dest.setError((short)10);
		}
	}

	private final static double toDegrees(double d)
	{
		// The factor is 180/π.
		return d * 57.295779513082323D;
	}

	private final static double toRadians(double d)
	{
		// The factor is π/180.
		return d * 1.7453292519943295E-002D;
	}

	// Appends the roman numeral for n; form selects how far subtractive shortcuts are allowed.
	private MutableText toRoman(int n, int form, MutableText tb)
	{
		// Works from the largest basic value down. At each basic value that fits, the subtractive
		// pairs of form levels form down to 0 are tried, and a pair is used when n lies between
		// its value and its bound. The basic letter is then repeated while it still fits. For
		// example, 1999 with form 4 takes M to leave 999, then at D the pair IM matches, giving
		// MIM.
		int basicInd = 6;
		while(n > 0) {
			int small = romanValues[basicInd];
			if(n < small) {
				basicInd--;
				continue;
			}
			// Once a pair brings n below the current basic value, no lower form levels are tried.
			for(int k = form; k >= 0; k--) {
				for(int m = 0; romanRanges[k][m] > 0 && romanRanges[k][m] <= n; m++) {
					if(n >= romanRanges[k][m] && n <= romanTextRanges[k][m]) {
						tb.append(romanSymbols[k][m]);
						n -= romanRanges[k][m];
						break;
					}
				}

				if(n < small)
					break;
			}

			// The letter's index in this string matches romanValues.
			while(n >= small) {
				tb.append("IVXLCDM".charAt(basicInd));
				n -= small;
			}
			basicInd--;
		}
		return tb;
	}

	// Collects count, sum, sum of squares, product, minimum and maximum over k operands.
	private void aggregate(FormulaEvaluator ev, int i, int k, Operand cd)
	{
		// cd2 keeps the first operand, which receives the result or the first error met, while cd
		// walks the chain. Count, sum, sum of squares and product are reset, and minimum and
		// maximum start at the largest double magnitudes so the first value replaces them.
		Operand cd2 = cd;
		ev.lastTime = 0L;
		ev.scratchA = 0.0D;
		ev.scratchB = 0.0D;
		ev.scratchC = 1.0D;
		ev.scratchD = 1.7976931348623157E+308D;
		ev.scratchE = -1.7976931348623157E+308D;
		for(; k-- > 0; cd = cd.getNext()) {
			if (cd.isCell()) {
				if(cd.m_sheet == null) {
					cd2.setError((short)4);
					return;
				}
				SheetCell c = cd.m_sheet.getCell(cd.getRow1(), cd.getCol1());
				if(c != null) {
					if(c.isError()) {
						cd2.setError(c.getError());
						return;
					}
					// Cells marked as holding a subtotal are left out.
					if(!c.hasSubtotal())
						accumulate(ev, i, c);
				}
			} else if(cd.isArea()) {
				if (!aggregateArea(ev, i, cd.m_sheet, cd.getRow1(), cd.getCol1(), cd.getRow2(), cd.getCol2(), cd2)) {
					return;
				}
			} else if (cd.isRegion()) {
				for(int k1 = 0; k1 < cd.m_region.getAreaCount(); k1++) {
					CellRange2 sr = cd.m_region.getArea(k1);
					if (!aggregateArea(ev, i, cd.m_region.m_sheet, sr.getRow1(), sr.getCol1(), sr.getRow2(), sr.getCol2(), cd2)) {
						return;
					}
				}
			} else if(cd.isArea3d()) {
				// 3-D areas are not aggregated and give a value error.
				cd2.setError(CellValue.ERROR_VALUE);
				return;
			} else if(cd.isEitherArray()) {
				CellGrid r = cd.getEitherArray();
				int l = r.getRowCount();
				int i2 = r.getColCount();
				for(int j2 = 0; j2 < l; j2++) {
					CellValue hs[] = r.getRow(j2);
					for(int k2 = 0; k2 < i2; k2++) {
						CellValue hs1 = hs[k2];
						if(hs1.isError()) {
							cd2.copy(hs1);
							return;
						}
						// Every array element goes through accumulate, which applies its own
						// filtering.
						accumulate(ev, i, hs1);
					}

				}

			} else
			if(cd.isError()) {
				cd2.copy(cd);
				return;
			} else if(cd.isNumber() || i == 3)
				accumulate(ev, i, cd);
		}
		// Reached only when no error stopped the walk.
		storeResult(ev, i, cd2);
	}

	/**
	 * Visits the existing cells of a rectangle. The last row is clipped to the sheet's last row
	 * and each row's end column to that row's last cell, so large ranges skip empty space. Returns
	 * false after writing an error into cd, which tells the caller to stop.
	 */
	private boolean aggregateArea(FormulaEvaluator ev, int i, Sheet sheet, int r1, int c1, int r2, int c2,
			Operand cd)
	{
		if (sheet == null) {
			cd.setError((short)4);
			return false;
		}
		if (r2 > sheet.getRow2()) {
			r2 = sheet.getRow2();
		}
		for (int i1 = r1; i1 <= r2; i1++) {
			CellArray r = sheet.getRow(i1);
			if(r != null) {
				int lastCol = c2;
				if (lastCol > r.getCell2()) {
					lastCol = r.getCell2();
				}
				for (int k1 = c1; k1 <= lastCol; k1++) {
					SheetCell c = r.getCell(k1);
					if(c != null) {
						if(c.isError()) {
							cd.setError(c.getError());
							return false;
						}
						if(!c.hasSubtotal())
							accumulate(ev, i, c);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Numbers add their value. Other values are skipped unless the statistic is 3, or the sheet
	 * uses Lotus evaluation with statistic 6 or 9. Those count as 1 or 0 when logical and as 0
	 * otherwise, so text counted under statistic 6 makes the product 0.
	 */
	private void accumulate(FormulaEvaluator ev, int i, CellValue c)
	{
		double d = 0.0D;
		if(c.isNumber()) {
			d = c.m_nNumber;
		} else if(i != 3 && (!ev.m_sheet.m_bLotusEvaluation || (i != 9 && i != 6)))
			return;
		else if(c.isLogical())
			d = c.m_nNumber != 0.0D ? 1.0D : 0.0D;
		// lastTime serves as the running count of accepted values.
		ev.lastTime++;
		ev.scratchA += d;
		ev.scratchB += d * d;
		ev.scratchC *= d;
		if(d < ev.scratchD)
			ev.scratchD = d;
		if(d > ev.scratchE)
			ev.scratchE = d;
	}

	/**
	 * Turns the accumulators into the chosen statistic, with n the count: 1 mean, 2 and 3 count, 4
	 * maximum, 5 minimum, 6 product, 7 and 10 sample standard deviation and variance, 8 and 11
	 * population ones, 9 sum. Error code 2 marks too few values; maximum, minimum and product give
	 * 0 when nothing was counted.
	 */
	private void storeResult(FormulaEvaluator ev, int i, Operand cd)
	{
		switch(i) {
		case 2: // '\002'
		case 3: // '\003'
			cd.setValue(ev.lastTime);
			break;

		case 5: // '\005'
			cd.setValue(ev.lastTime <= 0L ? 0.0D : ev.scratchD);
			break;

		case 4: // '\004'
			cd.setValue(ev.lastTime <= 0L ? 0.0D : ev.scratchE);
			break;

		case 9: // '\t'
			cd.setValue(ev.scratchA);
			break;

		case 1: // '\001'
			if(ev.lastTime <= 0L)
				cd.setError((short)2);
			else
				cd.setValue(ev.scratchA / ev.lastTime);
			break;

		case 10: // '\n'
			if(ev.lastTime < 2L)
				cd.setError((short)2);
			else
				cd.setValue((ev.lastTime * ev.scratchB - ev.scratchA * ev.scratchA) / (ev.lastTime * (ev.lastTime - 1L)));
			break;

		case 8: // '\b'
			if(ev.lastTime < 1L)
				cd.setError((short)2);
			else
				cd.setValue(Math.sqrt((ev.lastTime * ev.scratchB - ev.scratchA * ev.scratchA) / (ev.lastTime * ev.lastTime)));
			break;

		case 11: // '\013'
			if(ev.lastTime < 1L)
				cd.setError((short)2);
			else
				cd.setValue((ev.lastTime * ev.scratchB - ev.scratchA * ev.scratchA) / (ev.lastTime * ev.lastTime));
			break;

		case 7: // '\007'
			if(ev.lastTime < 2L)
				cd.setError((short)2);
			else
				cd.setValue(Math.sqrt((ev.lastTime * ev.scratchB - ev.scratchA * ev.scratchA) / (ev.lastTime * (ev.lastTime - 1L))));
			break;

		case 6: // '\006'
			cd.setValue(ev.lastTime <= 0L ? 0.0D : ev.scratchC);
			break;

		default:
			break;
		}
	}
}
