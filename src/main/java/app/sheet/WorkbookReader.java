/*
 * Loads an OOXML spreadsheet package into the book and sheets reached through the shared context.
 * Construct runs a fixed sequence: theme, styles, shared strings, workbook relations and the
 * workbook part, then each worksheet. Style tables, dxfs and shared strings are kept in document
 * order because rows, columns, cells and conditional formats refer to them only by index, so they
 * must be complete before any sheet is read. Each parsed part sits in currentDocument until its
 * stage's finally block clears it, and the array-formula table is reset for every sheet. Most
 * stages catch their own exceptions, so a damaged part usually ends only its own stage, though a
 * failure in the workbook part leaves every sheet unread.
 */
package app.sheet;

import app.richtext.ColorValue;
import app.richtext.Font;
import app.richtext.FontRun;
import app.richtext.FontRuns;
import app.richtext.RichText;

import app.filter.AutoFilterManager;
import app.filter.AutoFilterRecord;

import pivot.CacheRegistry;
import pivot.PivotRangeImpl;
import pivot.XmlPivotTableReader;
import pivot.SheetCache;

import formula.FormulaRef;

import sheet.core.FileException;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.NumberFormatSpec;
import sheet.core.RangeParser;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.StringParser;

import ooxml.opc.DomUtil;
import ooxml.opc.Package;
import ooxml.opc.Relation;
import ooxml.opc.RelationSet;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.ZipEntry;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The fields archive, context and helper, the helpers readColor, readFont, CombinePath,
 * StringToFillPattern and GetCorrespondingRelations, and the nested Control type are all inherited
 * through StyleReader.
 */
public class WorkbookReader extends StyleReader {
	/**
	 * Holds the DOM of whichever part is being read; every stage sets it back to null in a finally
	 * block, so no code may rely on it between calls.
	 */
	private Document currentDocument = null;

	/**
	 * One entry per si element of sharedStrings.xml in document order, either a MutableText or,
	 * for run-formatted strings, a RichText; a cell of type "s" uses its value as an index into
	 * this list, so the order must not change after loading.
	 */
	private ArrayList sharedStrings;
	/**
	 * One CellFormat per xf under cellXfs, indexed by the s attribute of cells and rows and by the
	 * style attribute of columns; every use takes its own copy through newFormat instead of
	 * sharing the entry.
	 */
	private ArrayList cellFormats;
	/**
	 * BordersData entries in the order of the borders element, addressed by an xf's borderId.
	 */
	private ArrayList borderList;
	/**
	 * FillPatternData entries in the order of the fills element, addressed by an xf's fillId.
	 */
	private ArrayList fillList;
	/**
	 * Font entries in the order of the fonts element, addressed by fontId; entry 0 also supplies
	 * the context default font.
	 */
	private ArrayList fonts;
	/**
	 * CellStyle entries, one per dxf element, addressed by a conditional-format rule's dxfId and
	 * by getDxf.
	 */
	private ArrayList dxfs;
	/**
	 * Maps numFmtId text to formatCode text for custom formats; readCellFormat consults it first
	 * and falls back to the book's value format of that number when an id has no entry.
	 */
	private HashMap numFormats;
	/**
	 * Caches parsed differential number formats by integer id so getDxfValueFormat parses each dxf
	 * format code only once; autoboxing makes both the int lookup argument and the stored key an
	 * Integer.
	 */
	private HashMap dxfFormats;
	/**
	 * Starts as an empty model, so getTheme has something to return even when the theme part
	 * cannot be loaded.
	 */
	private ThemeModel theme = new ThemeModel();

	/**
	 * Zero-based tab index taken from the first workbookView; readSheets switches the context to
	 * it after all sheets are read.
	 */
	private int activeTab;
	/**
	 * Number of sheet elements found in workbook.xml, also passed to setNumSheets.
	 */
	int sheetCount;

	/**
	 * Created in readWorkbook before any sheet is read; maps cacheId values to book pivot caches
	 * and is handed to every pivot table reader.
	 */
	private CacheRegistry pivotCaches;

	/**
	 * Maps the external book numbers "1", "2" and so on to decoded file names;
	 * readExternalReferences fills it and resolveString uses it to rewrite "[n]" prefixes.
	 */
	private Hashtable externalRefs;

	/**
	 * Indexed by zero-based column; a slot holds the array formula whose range covers that column
	 * in the rows being read, so cells inside the array without a formula of their own can share
	 * it. Replaced by an empty array at the start of each sheet.
	 */
	private ArrayFormulaInfo[] arrayFormulas;

	/**
	 * Couples a parsed array formula with the range it spans; the inherited range supplies
	 * contains, which readSheetData uses to decide whether a later cell belongs to the array.
	 */
	private static final class ArrayFormulaInfo extends CellRange2 {
		final FormulaRef formula;

		ArrayFormulaInfo(final FormulaRef formula, final CellRange2 range) {
			super(range);
			this.formula = formula;
		}
	}

	/**
	 * Only allocates empty tables; nothing is read from the package until Construct is called.
	 */
	public WorkbookReader(final Package aPack, final BookEngine book) {
		super(aPack, book);
		sharedStrings = new ArrayList();
		cellFormats = new ArrayList();
		fillList = new ArrayList();
		borderList = new ArrayList();
		fonts = new ArrayList();
		dxfs = new ArrayList();
		numFormats = new HashMap();
		dxfFormats = new HashMap();
	}

	/**
	 * Runs the load stages in dependency order: cell formats index the fonts, fills, borders and
	 * number formats from readStyles, and sheets need both the style tables and the shared
	 * strings. Only SheetException is caught and printed here; the stages catch most other
	 * failures themselves. invalidateOrder runs last, once every sheet has been created.
	 */
	@Override
	public void Construct() throws IOException {
		try {
			loadTheme();
			readStyles();
			readSharedStrings();
			readSheets();
			context.bookImpl().invalidateOrder();
		} catch (SheetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses theme1.xml, loads it into a new ThemeModel, and writes the theme element back out
	 * through an identity Transformer so the book also keeps the raw theme XML as text. A failure
	 * while serialising is printed and keeps the loaded model; any failure before that is dropped
	 * silently and the theme keeps whatever state it had reached.
	 */
	private void loadTheme() {
		try {
			currentDocument = DomUtil.parseXML(archive
					.GetPart("/xl/theme/theme1.xml"));
			final Element themeEl = currentDocument.getDocumentElement();
			theme = new ThemeModel();
			theme.load(themeEl);
			StringWriter stringWriter = new StringWriter();
			try {
				Transformer transformer = TransformerFactory.newInstance()
						.newTransformer();
				transformer.transform(new DOMSource(themeEl),
						new StreamResult(stringWriter));
				String result = stringWriter.toString();
				context.bookImpl().setThemeContent(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
		} finally {
			currentDocument = null;
		}
	}

	@Override
	public ThemeModel getTheme() {
		return theme;
	}

	/**
	 * Builds one CellStyle per dxf in document order, so the list position equals the dxfId used
	 * by conditional-format rules. A styles part without a dxfs element leaves the list empty, and
	 * any later dxfId lookup then throws an index error. The styles are created against the sheet
	 * that is current in the context while the styles part is read.
	 */
	private void readDxfs(final Element styles) throws SheetException {
		final Sheet sheet = context.sheetImpl();
		Element dxfNode = DomUtil.getChildNodeByTagName(styles, "dxfs");
		if (dxfNode == null)
			return;
		DomUtil.getAttribute(dxfNode, "count");
		NodeList nodes = DomUtil.getChildNodesByTagName(dxfNode, "dxf");
		CellStyle style;
		for (int i = 0; i < nodes.getLength(); i++) {
			style = new CellStyle(sheet);
			readDxf((Element) nodes.item(i), style);
			dxfs.add(style);
		}
	}

	/**
	 * Returns the stored style itself, not a copy; the index must be below the number of dxf
	 * elements read, otherwise ArrayList.get throws.
	 */
	@Override
	public CellStyle getDxf(final int aIndex) {
		return (CellStyle) dxfs.get(aIndex);
	}

	/**
	 * A spec cached by the two-argument overload wins; otherwise the book's value format with that
	 * id is returned, and -1, which readDxf uses for a missing or unparsable id, gives null.
	 */
	@Override
	public NumberFormatSpec getDxfValueFormat(final int i) {
		NumberFormatSpec format = (NumberFormatSpec) dxfFormats.get(i);
		Workbook wb = context.bookImpl();
		if (format != null)
			return format;
		if (i != -1)
			return wb.getValueFormat(i);
		return null;
	}

	/**
	 * On the first call for an id that has a format code, the code is parsed with the book's
	 * locale settings, registered through newValueFormat and cached in dxfFormats, so later calls
	 * for the same id return the cached spec at once. With id -1 or a null code nothing is parsed
	 * and the result comes from the book's value-format table.
	 */
	public NumberFormatSpec getDxfValueFormat(final int i,
			final String formatCodeString) {
		NumberFormatSpec format = (NumberFormatSpec) dxfFormats.get(i);
		Workbook wb = context.bookImpl();
		if (format != null)
			return format;
		if (i != -1 && formatCodeString != null) {
			NumberFormatSpec spec = new NumberFormatSpec();
			NumberFormatSettings info = wb.getGroup().getBasicLocaleInfo(
					1073741825);
			StringParser parser = new StringParser(wb.getGroup(),
					new MutableText(formatCodeString));
			spec.parse(wb.getGroup(), parser, null, info);
			NumberFormatSpec newSpec = wb.newValueFormat(spec);
			dxfFormats.put(i, newSpec);
		}
		return wb.getValueFormat(i);
	}

	/**
	 * Fills a differential style from one dxf, setting a defined flag beside every property it
	 * reads so the style records which properties it overrides. The variable border is reused in
	 * turn for the font colour, the fill colours, the alignment element and the numFmt element.
	 * Presence of b, i, u or strike turns that property on without reading any val attribute, and
	 * u always becomes underline code 1. A colour that fails to parse is skipped while its defined
	 * flag stays set.
	 */
	private void readDxf(final Element dxf, final CellStyle style)
			throws SheetException {
		Element font = DomUtil.getChildNodeByTagName(dxf, "font");
		Element fill;
		Element border;
		if (font != null) {
			style.setIsFontDefined(true);
			if (DomUtil.getChildNodeByTagName(font, "b") != null) {
				style.setIsFontStyleDefined(true);
				style.setIsFontBoldDefined(true);
				style.setIsFontBold(true);
			}
			if (DomUtil.getChildNodeByTagName(font, "i") != null) {
				style.setIsFontStyleDefined(true);
				style.setIsFontItalicDefined(true);
				style.setIsFontItalic(true);
			}
			if (DomUtil.getChildNodeByTagName(font, "u") != null) {
				style.setIsFontUnderlineDefined(true);
				style.setFontUnderline((short) 1);
			}
			if (DomUtil.getChildNodeByTagName(font, "strike") != null) {
				style.setIsFontStrikeoutDefined(true);
				style.setIsFontStrikeout(true);
			}
			border = DomUtil.getChildNodeByTagName(font, "color");
			if (border != null) {
				style.setIsFontColorDefined(true);
				try {
					style.setFontColor(readColor(border));
				} catch (NumberFormatException e) {
				}
			}
		}
		fill = DomUtil.getChildNodeByTagName(dxf, "fill");
		if (fill != null) {
			Element patternFill = DomUtil
					.getChildNodeByTagName(fill, "patternFill");
			if (patternFill != null) {
				style.setIsPatternDefined(true);
				style.setIsFillPatternDefined(true);
				String patternName = DomUtil.getAttribute(patternFill,
						"patternType");
				// A patternFill without patternType is taken as pattern 1.
				if (patternName != null) {
					style.setFillPattern((byte) StringToFillPattern(patternName));
				} else {
					style.setFillPattern((byte) 1);
				}
				border = DomUtil.getChildNodeByTagName(patternFill, "fgColor");
				if (border != null) {
					try {
						style.setIsPatternFGDefined(true);
						style.setFGColor(readColor(border));
					} catch (NumberFormatException e) {
					}
				}
				border = DomUtil.getChildNodeByTagName(patternFill, "bgColor");
				// So when a pattern-1 fill carries both fgColor and bgColor, the bgColor read here
				// replaces the foreground colour set just above; any other pattern keeps the two
				// colours apart.
				if (border != null) {
					try {
						// with a solid fill the background color is the visible one
						if (style.getFillPattern() == 1) {
							style.setIsPatternFGDefined(true);
							style.setFGColor(readColor(border));
						} else {
							style.setIsPatternBGDefined(true);
							style.setBGColor(readColor(border));
						}
					} catch (NumberFormatException e) {
					}
				}
			}
		}
		// Each side element present marks itself defined even without a style attribute, because
		// parseBorderStyle turns a missing style into 1; an absent side element leaves that side
		// undefined.
		border = DomUtil.getChildNodeByTagName(dxf, "border");
		if (border != null) {
			style.setIsBorderDefined(true);
			Element left = DomUtil.getChildNodeByTagName(border, "left");
			if (left != null) {
				style.setIsLeftBorderDefined(true);
				int borderStyle = parseBorderStyle(DomUtil.getAttribute(left,
						"style"));
				style.getBorder().m_nLeftStyle = (byte) borderStyle;
				Element color = DomUtil.getChildNodeByTagName(left, "color");
				if (color != null) {
					try {
						style.getBorder().m_nLeftColor = readColor(color);
					} catch (NumberFormatException e) {
					}
				}
			}
			Element right = DomUtil.getChildNodeByTagName(border, "right");
			if (right != null) {
				style.setIsRightBorderDefined(true);
				int borderStyle = parseBorderStyle(DomUtil.getAttribute(right,
						"style"));
				style.getBorder().m_nRightStyle = (byte) borderStyle;
				Element color = DomUtil.getChildNodeByTagName(right, "color");
				if (color != null) {
					try {
						style.getBorder().m_nRightColor = readColor(color);
					} catch (NumberFormatException e) {
					}
				}
			}
			Element top = DomUtil.getChildNodeByTagName(border, "top");
			if (top != null) {
				style.setIsTopBorderDefined(true);
				int borderStyle = parseBorderStyle(DomUtil.getAttribute(top,
						"style"));
				style.getBorder().m_nTopStyle = (byte) borderStyle;
				Element color = DomUtil.getChildNodeByTagName(top, "color");
				if (color != null) {
					try {
						style.getBorder().m_nTopColor = readColor(color);
					} catch (NumberFormatException e) {
					}
				}
			}
			Element bottom = DomUtil.getChildNodeByTagName(border, "bottom");
			if (bottom != null) {
				style.setIsBottomBorderDefined(true);
				int borderStyle = parseBorderStyle(DomUtil.getAttribute(bottom,
						"style"));
				style.getBorder().m_nBottomStyle = (byte) borderStyle;
				Element color = DomUtil.getChildNodeByTagName(bottom, "color");
				if (color != null) {
					try {
						style.getBorder().m_nBottomColor = readColor(color);
					} catch (NumberFormatException e) {
					}
				}
			}
		}
		// An unrecognised vertical or horizontal name still sets the defined flag but leaves the
		// alignment value unchanged. wrapText turns wrapping on by its mere presence, so
		// wrapText="0" enables it too. The numeric attributes use Integer.parseInt, so a
		// non-integer value throws out of readDxf and ends readDxfs at that dxf.
		border = DomUtil.getChildNodeByTagName(dxf, "alignment");
		if (border != null) {
			style.setIsAlignDefined(true);
			String verticalAlignment = DomUtil.getAttribute(border, "vertical");
			String horizontalAlignment = DomUtil.getAttribute(border,
					"horizontal");
			String indent = DomUtil.getAttribute(border, "indent");
			String wrapText = DomUtil.getAttribute(border, "wrapText");
			DomUtil.getAttribute(border, "shrinkToFit");
			String textRotation = DomUtil.getAttribute(border, "textRotation");
			String readingOrder = DomUtil.getAttribute(border, "readingOrder");
			if (verticalAlignment != null) {
				style.setIsVAlignDefined(true);
				if (verticalAlignment.equalsIgnoreCase("Top")) {
					style.setVAlignment(0);
				} else if (verticalAlignment.equalsIgnoreCase("Center")) {
					style.setVAlignment(1);
				} else if (verticalAlignment.equalsIgnoreCase("Bottom")) {
					style.setVAlignment(2);
				} else if (verticalAlignment.equalsIgnoreCase("justify")) {
					style.setVAlignment(3);
				} else if (verticalAlignment.equalsIgnoreCase("distributed")) {
					style.setVAlignment(4);
				}
			}
			if (horizontalAlignment != null) {
				style.setIsHAlignDefined(true);
				if (horizontalAlignment.equalsIgnoreCase("General")) {
					style.setHAlignment(0);
				} else if (horizontalAlignment.equalsIgnoreCase("Left")) {
					style.setHAlignment(1);
				} else if (horizontalAlignment.equalsIgnoreCase("Center")) {
					style.setHAlignment(2);
				} else if (horizontalAlignment.equalsIgnoreCase("Right")) {
					style.setHAlignment(3);
				} else if (horizontalAlignment.equalsIgnoreCase("Fill")) {
					style.setHAlignment(4);
				} else if (horizontalAlignment.equalsIgnoreCase("Justify")) {
					style.setHAlignment(5);
				} else if (horizontalAlignment.equalsIgnoreCase("Across")
						|| horizontalAlignment
								.equalsIgnoreCase("centerContinuous")) {
					style.setHAlignment(6);
				} else if (horizontalAlignment.equalsIgnoreCase("distributed")) {
					style.setHAlignment(7);
				}
			}
			if (wrapText != null) {
				style.setIsWrapDefined(true);
				style.setIsWrap(true);
			}
			// Uses the same mapping as cell formats, so textRotation 135 is stored as -45 by
			// convertRotation.
			if (textRotation != null) {
				style.setIsRotateDefined(true);
				style.setRotation((short) convertRotation(Integer
						.parseInt(textRotation)));
			}
			if (indent != null) {
				style.setIsIndentDefined(true);
				style.setIndent(Integer.parseInt(indent));
			}
			if (readingOrder != null) {
				style.setIsReadingOrderDefined(true);
				style.setReadingOrder((short) Integer.parseInt(readingOrder));
			}
		}
		// A missing or non-numeric numFmtId leaves id at -1, for which getDxfValueFormat parses
		// nothing; otherwise the formatCode is parsed once and cached for that id.
		border = DomUtil.getChildNodeByTagName(dxf, "numFmt");
		if (border != null) {
			style.setIsValueFormatDefined(true);
			String numFmtId = DomUtil.getAttribute(border, "numFmtId");
			String formatCode = DomUtil.getAttribute(border, "formatCode");
			int id = -1;
			try {
				id = Integer.parseInt(numFmtId);
			} catch (Exception e) {
			}
			NumberFormatSpec spec = getDxfValueFormat(id, formatCode);
			style.setValueFormat(spec);
		}
	}

	/**
	 * Maps a border style name to its numeric code ignoring case: "mediumDashed" is lowercased to
	 * "mediumdashed" and yields 8. A missing style or "none" returns 1 before the table is
	 * consulted. A name absent from the table gives a null lookup, and Integer.parseInt(null)
	 * throws NumberFormatException. The table is rebuilt on every call.
	 */
	private static int parseBorderStyle(final String styleString) {
		if (styleString == null || styleString.equalsIgnoreCase("none"))
			return 1;
		final HashMap borders = new HashMap();
		borders.put("none", "0");
		borders.put("thin", "1");
		borders.put("medium", "2");
		borders.put("dashed", "3");
		borders.put("dotted", "4");
		borders.put("thick", "5");
		borders.put("double", "6");
		borders.put("hair", "7");
		borders.put("mediumdashed", "8");
		borders.put("dashdot", "9");
		borders.put("mediumdashdot", "10");
		borders.put("dashdotdot", "11");
		borders.put("mediumdashdotdot", "12");
		borders.put("slantdashdot", "13");
		final String numString = (String) borders.get(styleString
				.toLowerCase());
		return Integer.parseInt(numString);
	}

	/**
	 * Every xf starts from the same baseline before its own attributes are applied: vertical
	 * alignment 2, the book's font 0, value format 0 and validation rule 0, locked and not hidden.
	 * readCellFormat then overlays what the xf specifies, so this must run after fonts, fills,
	 * borders and number formats are loaded. List order equals the xf index used by cells.
	 */
	private void readCellFormats(final Element styles) throws SheetException {
		Element nnode = DomUtil.getChildNodeByTagName(styles, "cellXfs");
		NodeList nodes = DomUtil.getChildNodesByTagName(nnode, "xf");
		CellFormat format;
		Workbook wb = context.bookImpl();
		for (int i = 0; i < nodes.getLength(); i++) {
			format = new CellFormat();
			format.m_eVAlignment = 2;
			format.setFont(wb.getFont(0));
			format.assignValueFormat(wb.getValueFormat(0));
			format.setValidationRule(wb.getValidationRule(0));
			format.m_bLocked = true;
			format.m_bHidden = false;
			readCellFormat((Element) nodes.item(i), format);
			cellFormats.add(format);
		}
	}

	/**
	 * Position codes come from readBorders: 0 top, 1 bottom, 2 left, 3 right. A side whose style
	 * is missing or "none" keeps its style slot unchanged, and readCellFormat skips slots whose
	 * style is 0, though the colour is still read. No NumberFormatException is caught here, unlike
	 * in readDxf, so one from readColor reaches readStyles' catch and skips the style stages after
	 * it.
	 */
	private void readBorderSide(final Element borderElement,
			final BordersData borders, final int position) {
		if (borderElement == null)
			return;
		final String borderStyle = DomUtil.getAttribute(borderElement, "style");
		if (borderStyle != null && !borderStyle.equalsIgnoreCase("none"))
			borders.BorderStyle[position] = parseBorderStyle(borderStyle);

		final Element color = DomUtil.getChildNodeByTagName(borderElement,
				"color");

		if (color != null)
			borders.BorderColorIndex[position] = readColor(color);
	}

	/**
	 * Works like readBorderSide for slot 4, and also stores the diagonal directions even when the
	 * diagonal has no style; readCellFormat copies those directions only when slot 4 has a
	 * non-zero style.
	 */
	private void readDiagonalBorder(final Element borderElement,
			final BordersData borders, final boolean bDiagonalUp,
			final boolean bDiagonalDown) {
		if (borderElement == null)
			return;

		final String borderStyle = DomUtil.getAttribute(borderElement, "style");
		if (borderStyle != null && !borderStyle.equalsIgnoreCase("none"))
			borders.BorderStyle[4] = parseBorderStyle(borderStyle);

		final Element color = DomUtil.getChildNodeByTagName(borderElement,
				"color");

		if (color != null)
			borders.BorderColorIndex[4] = readColor(color);

		borders.m_bDiagonalUp = bDiagonalUp;
		borders.m_bDiagonalDown = bDiagonalDown;
	}

	/**
	 * When neither diagonalUp nor diagonalDown is present both directions default to true; once
	 * either is given, the other stays false unless it is given too, so diagonalUp="1" alone gives
	 * up true and down false. Each border element yields exactly one entry, keeping borderId
	 * indexes aligned.
	 */
	private void readBorders(final Element styles) {
		final Element node = DomUtil.getChildNodeByTagName(styles, "borders");
		final NodeList nodes = DomUtil.getChildNodesByTagName(node, "border");

		for (int i = 0; i < nodes.getLength(); i++) {
			final BordersData bd = new BordersData();
			final Element borderElement = (Element) nodes.item(i);
			boolean bDiagonalUp = false;
			boolean bDiagonalDown = false;
			boolean bEmptyDiagonalDirections = true;

			if (DomUtil.hasAttribute(borderElement, "diagonalUp")) {
				bDiagonalUp = DomUtil.getAttributeAsBoolean(borderElement,
						"diagonalUp");
				bEmptyDiagonalDirections = false;
			}

			if (DomUtil.hasAttribute(borderElement, "diagonalDown")) {
				bDiagonalDown = DomUtil.getAttributeAsBoolean(borderElement,
						"diagonalDown");
				bEmptyDiagonalDirections = false;
			}

			if (bEmptyDiagonalDirections)
				bDiagonalDown = bDiagonalUp = true;

			Element borderSide = DomUtil.getChildNodeByTagName(borderElement,
					"left");
			readBorderSide(borderSide, bd, 2);

			borderSide = DomUtil.getChildNodeByTagName(borderElement, "right");
			readBorderSide(borderSide, bd, 3);

			borderSide = DomUtil.getChildNodeByTagName(borderElement, "top");
			readBorderSide(borderSide, bd, 0);

			borderSide = DomUtil.getChildNodeByTagName(borderElement, "bottom");
			readBorderSide(borderSide, bd, 1);

			borderSide = DomUtil.getChildNodeByTagName(borderElement,
					"diagonal");
			readDiagonalBorder(borderSide, bd, bDiagonalUp, bDiagonalDown);

			borderList.add(bd);
		}
	}

	/**
	 * Each fill yields one FillPatternData in order. A patternFill sets the pattern from
	 * patternType and reads fgColor and bgColor, dropping colours that fail to parse. A
	 * gradientFill overrides the pattern with 51 and takes its first two stop colours as
	 * foreground and background, so a gradient with fewer than two stops throws an index error
	 * that readStyles catches, skipping its later stages.
	 */
	private void readFills(final Element styles) {
		final Element node = DomUtil.getChildNodeByTagName(styles, "fills");
		final NodeList nodes = DomUtil.getChildNodesByTagName(node, "fill");
		for (int i = 0; i < nodes.getLength(); i++) {
			final FillPatternData pd = new FillPatternData();
			final Element fillElement = (Element) nodes.item(i);

			Element colorElement;
			Element patternNode = DomUtil.getChildNodeByTagName(fillElement,
					"patternFill");
			if (patternNode != null) {
				pd.pattern = StringToFillPattern(DomUtil.getAttribute(
						patternNode, "patternType"));
				colorElement = DomUtil.getChildNodeByTagName(patternNode,
						"fgColor");
				if (colorElement != null) {
					try {
						pd.foreground = readColor(colorElement);
					} catch (NumberFormatException e) {
					}
				}
				colorElement = DomUtil.getChildNodeByTagName(patternNode,
						"bgColor");
				if (colorElement != null) {
					try {
						pd.background = readColor(colorElement);
					} catch (NumberFormatException e) {
					}
				}
			}

			Element gradientNode = DomUtil.getChildNodeByTagName(fillElement,
					"gradientFill");
			if (gradientNode != null) {
				String sGrdType = DomUtil.getAttribute(gradientNode, "type");
				ArrayList gradientColors = new ArrayList();
				NodeList stopNodes = DomUtil.getChildNodesByTagName(
						gradientNode, "stop");
				// Stop colours are collected in document order; they are not sorted by their
				// position attribute.
				for (int j = 0; j < stopNodes.getLength(); j++) {
					Element element = DomUtil.getChildNodeByTagName(
							(Element) stopNodes.item(j), "color");
					gradientColors.add(readColor(element));
				}

				// Path gradients are classified by their four insets, each 0 when absent: all 0.5
				// gives From_Center variant 1, all 1 gives From_Corner variant 4, top and bottom 1
				// gives variant 3, left and right 1 gives variant 2, and all 0 gives variant 1.
				// The tests run in this order, so four insets of 1 match variant 4 before variant
				// 3. Other combinations leave style and variant unset.
				if (sGrdType != null && sGrdType.equalsIgnoreCase("path")) {
					double top = 0.0;
					if (DomUtil.hasAttribute(gradientNode, "top"))
						top = DomUtil.getAttributeAsDouble(gradientNode, "top");
					double bottom = 0.0;
					if (DomUtil.hasAttribute(gradientNode, "bottom"))
						bottom = DomUtil.getAttributeAsDouble(gradientNode,
								"bottom");
					double left = 0.0;
					if (DomUtil.hasAttribute(gradientNode, "left"))
						left = DomUtil.getAttributeAsDouble(gradientNode,
								"left");
					double right = 0.0;
					if (DomUtil.hasAttribute(gradientNode, "right"))
						right = DomUtil.getAttributeAsDouble(gradientNode,
								"right");
					if (top == 0.5 && bottom == 0.5 && left == 0.5
							&& right == 0.5) {
						pd.GradientStyle = StringToExcelGradientStyle("From_Center");
						pd.GradientVariant = 1;
					} else if (top == 1 && bottom == 1 && left == 1
							&& right == 1) {
						pd.GradientStyle = StringToExcelGradientStyle("From_Corner");
						pd.GradientVariant = 4;
					} else if (top == 1 && bottom == 1) {
						pd.GradientStyle = StringToExcelGradientStyle("From_Corner");
						pd.GradientVariant = 3;
					} else if (left == 1 && right == 1) {
						pd.GradientStyle = StringToExcelGradientStyle("From_Corner");
						pd.GradientVariant = 2;
					} else if (top == 0 && bottom == 0 && left == 0
							&& right == 0) {
						pd.GradientStyle = StringToExcelGradientStyle("From_Corner");
						pd.GradientVariant = 1;
					}
				} else if (DomUtil.hasAttribute(gradientNode, "degree")) {
					double degree = DomUtil.getAttributeAsDouble(gradientNode,
							"degree");
					if (gradientColors.size() == 3) {
						pd.GradientVariant = 3;
						if (degree == 90)
							pd.GradientStyle = StringToExcelGradientStyle("Horizontal");
						if (degree == 135)
							pd.GradientStyle = StringToExcelGradientStyle("Diagonl_Down");
						if (degree == 0)
							pd.GradientStyle = StringToExcelGradientStyle("Vertical");
						if (degree == 45)
							pd.GradientStyle = StringToExcelGradientStyle("Diagonl_Up");
					} else {
						SetGradientStyleVariant(pd, degree);
					}
				}

				// Runs for every gradientFill, including one with neither type="path" nor a degree
				// attribute.
				pd.foreground = (ColorValue) gradientColors.get(0);
				pd.background = (ColorValue) gradientColors.get(1);
				// pattern code used for gradient fills
				pd.pattern = 51;
			}
			fillList.add(pd);
		}
	}

	/**
	 * Every font starts with the name "Arial" before readFont overlays the element, so a font
	 * element without a name keeps that.
	 */
	private void readFonts(final Element styles) {
		final Element node = DomUtil.getChildNodeByTagName(styles, "fonts");
		final NodeList nodes = DomUtil.getChildNodesByTagName(node, "font");
		Element fontElement;

		for (int i = 0; i < nodes.getLength(); i++) {
			fontElement = (Element) nodes.item(i);
			final Font font = new Font((SharedContext) null);
			font.m_name = "Arial";
			readFont(fontElement, font);
			fonts.add(font);
		}

		// The first font's name and height become the context default font; with no font elements
		// nothing is changed.
		if (fonts.size() >= 1) {
			Font font = (Font) fonts.get(0);
			context.setDefaultFont(font.m_name, font.m_nHeight);
		}
	}

	/**
	 * Overrides palette entries from a custom indexed colour table, entry i taking the i-th
	 * rgbColor. The ARGB text is parsed as a long so values above 7FFFFFFF do not overflow, then
	 * masked to the low 24 bits, dropping alpha: "FF00B050" gives 0x00B050. An rgbColor without
	 * rgb leaves its entry unchanged but still uses its index, so later entries keep their
	 * positions.
	 */
	private void readIndexedColors(final Element styles) {
		final Element colorsNode = DomUtil.getChildNodeByTagName(styles,
				"colors");
		if (colorsNode == null)
			return;

		final Element indexedColorsNode = DomUtil.getChildNodeByTagName(
				colorsNode, "indexedColors");
		if (indexedColorsNode == null)
			return;

		final NodeList rgbColorNodes = DomUtil.getChildNodesByTagName(
				indexedColorsNode, "rgbColor");
		for (int i = 0; i < rgbColorNodes.getLength(); i++) {
			final Element rgbColorNode = (Element) rgbColorNodes.item(i);
			final String rgb = DomUtil.getAttribute(rgbColorNode, "rgb");
			if (rgb != null) {
				final int rgbValue = (int) Long.parseLong(rgb, 16) & 0xFFFFFF;
				context.getBook().getPalette().setRGB(i, rgbValue);
			}
		}
	}

	/**
	 * Registers each custom number format twice: the id text and code go into numFormats for
	 * readCellFormat, and the code is also parsed into the book's value format of that number.
	 * Missing value formats from 0 through id are created first, so for id 164 every absent slot
	 * up to 164 exists before slot 164 is parsed. An id that is not an integer is kept only in
	 * numFormats.
	 */
	private void readNumFormats(final Element styles) {
		Element node = DomUtil.getChildNodeByTagName(styles, "numFmts");
		if (node == null)
			return;
		NodeList nodes = DomUtil.getChildNodesByTagName(node, "numFmt");
		Element fmnode;
		for (int i = 0; i < nodes.getLength(); i++) {
			fmnode = (Element) nodes.item(i);
			String fmntId = DomUtil.getAttribute(fmnode, "numFmtId");
			String formatCode = DomUtil.getAttribute(fmnode, "formatCode");
			numFormats.put(fmntId, formatCode);
			int id = -1;
			try {
				id = Integer.parseInt(fmntId);
			} catch (Exception e) {
			}
			if (id != -1) {
				Workbook wb = context.bookImpl();
				for (int j = 0; j <= id; j++) {
					if (wb.getValueFormat(j) == null) {
						wb.makeValueFormat(j, j, false);
					}
				}
				NumberFormatSpec spec = context.bookImpl().getValueFormat(id);
				NumberFormatSettings info = wb.getGroup()
						.getBasicLocaleInfo(1073741825);
				StringParser parser = new StringParser(wb.getGroup(),
						new MutableText(formatCode));
				spec.parse(wb.getGroup(), parser, null, info);
			}
		}
	}

	/**
	 * Reads sharedStrings.xml so cells can refer to strings by position. An si with a direct t
	 * child becomes a plain MutableText; otherwise its r runs become a RichText. Any failure is
	 * swallowed and the list keeps the strings read before it, so cells pointing past that index
	 * fail later while sheet data is read.
	 */
	private void readSharedStrings() {
		try {
			currentDocument = DomUtil.parseXML(archive
					.GetPart("/xl/sharedStrings.xml"));
			final Element sharedRoot = currentDocument.getDocumentElement();
			final NodeList sharedNodes = DomUtil.getChildNodesByTagName(
					sharedRoot, "si");

			for (int i = 0; i < sharedNodes.getLength(); i++) {
				final Element element = (Element) sharedNodes.item(i);
				Element child = DomUtil.getChildNodeByTagName(element, "t");
				if (child != null) {
					final String str = DomUtil.getValue(child);
					sharedStrings.add(new MutableText(str));
				} else {
					NodeList list = DomUtil.getChildNodesByTagName(element,
							"r");
					RichText richText = new RichText();
					FontRun[] textRuns = new FontRun[list.getLength()];

					// Each run's font starts as a copy of the book default, is overlaid with the
					// run's rPr and registered through newFont; the run starts at the text length
					// before its own text is appended, so runs "Ab" and "cd" give positions 0 and
					// 2 over "Abcd".
					for (int j = 0; j < list.getLength(); j++) {
						textRuns[j] = new FontRun();
						child = (Element) list.item(j);
						Element rPr = DomUtil.getChildNodeByTagName(child,
								"rPr");
						Workbook wb = (Workbook) context.getBook();
						Font font = new Font((SharedContext) null);
						font.copy(wb.getDefaultFont());
						readFont(rPr, font);
						Font newFont = wb.newFont(font);
						textRuns[j].m_font = newFont;
						textRuns[j].m_iPos = richText.length();
						richText.append(DomUtil.getValue(DomUtil
								.getChildNodeByTagName(child, "t")));
					}
					richText.m_textRuns = new FontRuns(textRuns);
					sharedStrings.add(richText);
				}
			}
		} catch (Exception e) {
		} finally {
			currentDocument = null;
		}
	}

	/**
	 * Builds a RichText from inline-string runs the same way shared strings are built, each run
	 * starting at the length of the text before it. Unlike readSharedStrings, the font built for a
	 * run is added to the book with addFont and stored in the run directly, rather than replaced
	 * by the result of newFont.
	 */
	RichText readRichText(final NodeList runs) throws SheetException {
		RichText richText = new RichText();
		FontRun[] textRuns = new FontRun[runs.getLength()];
		for (int j = 0; j < runs.getLength(); j++) {
			textRuns[j] = new FontRun();
			Element runNode = (Element) runs.item(j);
			Element rPr = DomUtil.getChildNodeByTagName(runNode,
					"rPr");
			Workbook wb = (Workbook) context.getBook();
			Font font = new Font((SharedContext) null);
			font.copy(wb.getDefaultFont());
			readFont(rPr, font);
			wb.addFont(font);
			textRuns[j].m_font = font;
			textRuns[j].m_iPos = richText.length();
			richText.append(DomUtil.getValue(DomUtil
					.getChildNodeByTagName(runNode, "t")));
		}
		richText.m_textRuns = new FontRuns(textRuns);
		return richText;
	}

	/**
	 * Collects workbook-level relationships by Id, keeping only worksheet, chartsheet, macro
	 * sheet, external link and pivot cache definition types, the ones that readWorkbook,
	 * readExternalReferences and readPivotCaches look up. The connection target and macro item are
	 * cleared first so a book without them ends with null. A Relationship without Type throws on
	 * equalsIgnoreCase; the exception is printed and the entries gathered so far are returned.
	 */
	private Hashtable readSheetRelations() {
		final Hashtable relations = new Hashtable();
		Workbook wb = context.bookImpl();
		wb.setConnectionTarget(null);
		wb.setMacroZipItem(null);
		try {
			currentDocument = DomUtil.parseXML(archive
					.GetPart("/xl/_rels/workbook.xml.rels"));
			final Element txtboxRoot = currentDocument.getDocumentElement();
			final NodeList nodes = DomUtil.getChildNodesByTagName(txtboxRoot,
					"Relationship");

			for (int i = 0; i < nodes.getLength(); i++) {
				final Element element = (Element) nodes.item(i);
				final String type = DomUtil.getAttribute(element, "Type");

				if (type
						.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet")
						|| type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet")
						|| type.equalsIgnoreCase("http://schemas.microsoft.com/office/2006/relationships/xlMacrosheet")
						|| type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/externalLink")
						|| type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheDefinition")) {
					final String id = DomUtil.getAttribute(element, "Id");
					final String target = DomUtil.getAttribute(element,
							"Target");
					relations.put(id, new Relation(target, type));
				} else if (type
						.equalsIgnoreCase("http://schemas.microsoft.com/office/2006/relationships/vbaProject")) {
					String id = DomUtil.getAttribute(element, "Id");
					String target = DomUtil.getAttribute(element, "Target");
					if (!target.startsWith("/xl/"))
						target = "/xl/" + target;
					ZipEntry entry = archive.GetZipEntry(target);
					final InputStream macroIn = archive.GetPart(target);
					int len = macroIn.available();
					byte[] data = new byte[len];
					int offset = 0;
					int size;
					while ((size = macroIn.read(data, offset, len - offset)) > 0) {
						offset += size;
					}
					wb.setMacroZipItem(new ZipArchiveItem(entry.getName(), data));
				} else if (type
						.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/connections")) {
					String id = DomUtil.getAttribute(element, "Id");
					String target = DomUtil.getAttribute(element, "Target");
					wb.setConnectionTarget(target);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			currentDocument = null;
		}
		return relations;
	}

	/**
	 * Reads any .rels part into a RelationSet keyed by Id, keeping every relationship type. It
	 * returns null only when parseXML returns null; after an exception, which is printed, it
	 * returns the relations added before the failure.
	 */
	private RelationSet readRelations(final String aName) {
		final RelationSet relations = new RelationSet();
		try {
			currentDocument = DomUtil
					.parseXML(archive.GetPart(aName));
			final Element txtboxRoot;
			if (currentDocument == null)
				return null;

			txtboxRoot = currentDocument.getDocumentElement();
			final NodeList nodes = DomUtil.getChildNodesByTagName(txtboxRoot,
					"Relationship");

			for (int i = 0; i < nodes.getLength(); i++) {
				final Element element = (Element) nodes.item(i);
				final String type = DomUtil.getAttribute(element, "Type");
				final String id = DomUtil.getAttribute(element, "Id");
				final String target = DomUtil.getAttribute(element, "Target");
				relations.Add(id, new Relation(target, type));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			currentDocument = null;
		}
		return relations;
	}

	/**
	 * Reads workbook.xml and returns the absolute part path of each sheet in workbook order, after
	 * applying sheet names and states, the book window, file version, code name, iteration
	 * settings, workbook protection, external references, defined names, custom views and pivot
	 * caches. The per-sheet arrays are sized by the relation count, so more sheet elements than
	 * relations, or a sheet whose r:id has no relation, throws. Any exception makes the method
	 * return null, and readSheets then reads no sheet at all.
	 */
	private String[] readWorkbook(final Hashtable relations) {
		final int sz = relations.size();
		int count = 0;
		final String[] sheetNames = new String[sz];
		final String[] sheetFiles = new String[sz];
		final int[] sheetStates = new int[sz];
		final int[] chartSheets = new int[sz];
		int jj = 0;

		try {
			currentDocument = DomUtil.parseXML(archive
					.GetPart("/xl/workbook.xml"));
			final Element workBookRoot = currentDocument.getDocumentElement();
			Element node = DomUtil.getChildNodeByTagName(workBookRoot, "sheets");
			NodeList nodes = DomUtil.getChildNodesByTagName(node, "sheet");

			for (int i = 0; i < nodes.getLength(); i++) {
				final Element element = (Element) nodes.item(i);
				final String name = DomUtil.getAttribute(element, "name");
				final String state = DomUtil.getAttribute(element, "state");
				final String sheetId = DomUtil.getAttribute(element, "sheetId");
				final String rid = DomUtil.getAttribute(element, "r:id");
				jj = Integer.parseInt(sheetId) - 1;
				sheetStates[i] = parseSheetState(state);
				sheetNames[i] = name;
				final Relation relation = (Relation) relations.get(rid);
				// The sheet part name is made absolute with a leading "/" after combining with
				// "xl/"; a chartsheet relation type marks the sheet for chart-sheet setup below.
				sheetFiles[i] = "/" + CombinePath("xl/", relation.getTarget());
				if (relation
						.getType()
						.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet"))
					chartSheets[i] = 1;
				count++;
			}
			// Window geometry defaults to a 100 by 100 window at 0,0 with tab ratio 600. The
			// rectangle is passed as left, top, right, bottom, so xWindow 120 with windowWidth
			// 28800 gives a right edge of 28920, and the ratio is divided by 1000, so 600 becomes
			// 0.6. Only the first workbookView is read.
			int xWin, yWin, dxWin, dyWin;
			activeTab = 0;
			Element bookView = DomUtil.getChildNodeByTagName(workBookRoot, "bookViews");
			if (bookView != null) {
				bookView = DomUtil.getChildNodeByTagName(bookView,"workbookView");
				if (bookView != null) {
					activeTab = 0;
					int firstActiveNode = 0;
					boolean minimized = false;
					boolean displayTabs = true;
					int tabRatio = 600;
					dxWin = 100;
					dyWin = 100;
					xWin = 0;
					yWin = 0;

					if (DomUtil.hasAttribute(bookView, "activeTab"))
						activeTab = DomUtil.getAttributeAsInt(bookView, "activeTab");

					if (DomUtil.hasAttribute(bookView, "firstSheet"))
						firstActiveNode = DomUtil.getAttributeAsInt(bookView, "firstSheet");

					if (DomUtil.hasAttribute(bookView, "minimized"))
						minimized = DomUtil.getAttributeAsBoolean(bookView, "minimized");

					if (DomUtil.hasAttribute(bookView, "showSheetTabs"))
						displayTabs = DomUtil.getAttributeAsBoolean(bookView, "showSheetTabs");

					if (DomUtil.hasAttribute(bookView, "tabRatio"))
						tabRatio = DomUtil.getAttributeAsInt(bookView, "tabRatio");

					if (DomUtil.hasAttribute(bookView, "windowHeight"))
						dyWin = DomUtil.getAttributeAsInt(bookView, "windowHeight");

					if (DomUtil.hasAttribute(bookView, "windowWidth"))
						dxWin = DomUtil.getAttributeAsInt(bookView, "windowWidth");

					if (DomUtil.hasAttribute(bookView, "xWindow"))
						xWin = DomUtil.getAttributeAsInt(bookView, "xWindow");

					if (DomUtil.hasAttribute(bookView, "yWindow"))
						yWin = DomUtil.getAttributeAsInt(bookView, "yWindow");

					context.getBookViewInfo().init(xWin, yWin, xWin + dxWin,
							yWin + dyWin, activeTab, firstActiveNode,
							((double) tabRatio) / 1000, false, minimized,
							displayTabs ? (short) 1 : (short) 0);
				}
			}

			// The count goes to the context first; then each sheet by position gets its name,
			// hidden state and, for chart sheets, chart setup, and the context is returned to
			// sheet 0.
			sheetCount = count;
			final String[] sheetPaths = new String[count];
			context.setNumSheets(count);
			for (int i = 0; i < count; i++) {
				Sheet sheet = context.bookImpl().getSheetImpl(i);
				sheet.setAltSheetName(sheetNames[i], false, false);
				sheet.setHiddenState((short) sheetStates[i]);
				sheetPaths[i] = sheetFiles[i];
				if (chartSheets[i] == 1) {
					sheet.initChartSheet();
				}
			}
			context.setSheet(0);
			Workbook wb = context.bookImpl();
			Element fileVersion = DomUtil.getChildNodeByTagName(workBookRoot, "fileVersion");
			if (fileVersion != null) {
				Workbook.FileVersion FV = wb.getFileVersion();
				if (DomUtil.hasAttribute(fileVersion, "rupBuild"))
					FV.BuildVersion = DomUtil.getAttribute(fileVersion, "rupBuild");
				if (DomUtil.hasAttribute(fileVersion, "lowestEdited"))
					FV.LowestEdited = DomUtil.getAttribute(fileVersion, "lowestEdited");
				if (DomUtil.hasAttribute(fileVersion, "lastEdited"))
					FV.LastEdited = DomUtil.getAttribute(fileVersion, "lastEdited");
				if (DomUtil.hasAttribute(fileVersion, "codeName"))
					FV.CodeName = DomUtil.getAttribute(fileVersion, "codeName");
			}

			Element workbookPr = DomUtil.getChildNodeByTagName(workBookRoot, "workbookPr");
			if (workbookPr != null) {
				if (DomUtil.hasAttribute(workbookPr, "codeName"))
					wb.setCodeName(DomUtil.getAttribute(workbookPr, "codeName"));
			}

			Element calcPr = DomUtil.getChildNodeByTagName(workBookRoot, "calcPr");
			if (calcPr != null) {
				wb.setIterationEnabled(DomUtil.getAttributeAsBoolean(calcPr, "iterate"));
				if (DomUtil.hasAttribute(calcPr, "iterateCount"))
					wb.setIterationMax(DomUtil.getAttributeAsInt(calcPr, "iterateCount"));
				if (DomUtil.hasAttribute(calcPr, "iterateDelta"))
					wb.setIterationMaxChange(DomUtil.getAttributeAsDouble(calcPr, "iterateDelta"));
			}

			// Protection is applied only when structure or windows are locked, so a password alone
			// is ignored. Structure sets bit 31 (Integer.MIN_VALUE) and windows bit 30 of the
			// flags. The hex password is parsed as a long and narrowed to short, so "CC3D" becomes
			// 0xCC3D and is stored as -13251.
			Element workbookProtection = DomUtil.getChildNodeByTagName(workBookRoot, "workbookProtection");
			if (workbookProtection != null) {
				boolean lockStructure = false;
				boolean lockWindows = false;
				int password = 0;
				if (DomUtil.hasAttribute(workbookProtection, "lockStructure"))
					lockStructure = DomUtil.getAttributeAsBoolean(workbookProtection, "lockStructure");
				if (DomUtil.hasAttribute(workbookProtection, "lockWindows"))
					lockWindows = DomUtil.getAttributeAsBoolean(workbookProtection, "lockWindows");
				if (DomUtil.hasAttribute(workbookProtection,
						"workbookPassword"))
					password = (int) Long.parseLong(DomUtil.getAttribute(workbookProtection, "workbookPassword"), 16);
				if (lockStructure || lockWindows) {
					wb.setProtection(true, null, (lockStructure ? Integer.MIN_VALUE : 0) | (lockWindows ? 1073741824 : 0));
					wb.passwordHash = (short) password;
				}
			}

			// Both are created before the defined names are parsed, because resolveString reads
			// externalRefs when it rewrites external book numbers in name formulas.
			pivotCaches = new CacheRegistry(this, wb);
			externalRefs = readExternalReferences(workBookRoot, relations);

			// Built-in names lose their "_xlnm." prefix, so "_xlnm.Print_Area" is stored as
			// "Print_Area"; localSheetId scopes the name to that sheet and -1 means book scope.
			// External book numbers in the formula are resolved first, and any text containing
			// "#REF" is replaced by "#REF!".
			Element definedNames = DomUtil.getChildNodeByTagName(workBookRoot, "definedNames");
			if (definedNames != null) {
				nodes = DomUtil.getChildNodesByTagName(definedNames, "definedName");
				for (int i = 0; i < nodes.getLength(); i++) {
					Element definedName = (Element) nodes.item(i);
					String name = DomUtil.getAttribute(definedName, "name");
					if (name.startsWith("_xlnm.")) {
						name = name.substring(6);
					}
					int localSheetId = -1;
					if (DomUtil.hasAttribute(definedName, "localSheetId")) {
						localSheetId = DomUtil.getAttributeAsInt(definedName, "localSheetId");
					}
					String sNameFormula = DomUtil.getValue(definedName);
					sNameFormula = resolveString(sNameFormula);
					try {
						if (sNameFormula == null
								|| sNameFormula.indexOf("#REF") != -1) {
							sNameFormula = "#REF!";
						}
						if (name.equalsIgnoreCase("BoundsCheck.IPM.RAWR.LOAD.ON")) {
							int a = 0;
							a++;
						}
						Sheet sheet = null;
						if (localSheetId != -1) {
							sheet = (Sheet) wb.getSheet(localSheetId);
						}
						// The name slot is created at the next free index before parsing. When
						// parsing throws FormulaException, the name text and sheet are not set on
						// it, but the hidden, function, group and procedure attributes below are
						// still applied; a RuntimeException only skips the rest of this one name.
						DefinedName n = wb.makeDefinedName(wb.getDefinedNameCount());
						try {
							StringParser pars = wb.getGroup().getStringParser(sNameFormula);
							n.setFormula(wb.getCalcEngine().parse(pars, wb, null, 0, 0,
									4198400, null, wb
											.getGroup()
											.getBasicLocaleInfo(536870912)));
							n.setName(name);
							n.m_sheet = sheet;
						} catch (FormulaException xs) {
							System.out.println("name:" + name
									+ " nameFormula:" + sNameFormula);
						}

						if (DomUtil.hasAttribute(definedName, "hidden"))
							n.setHidden(DomUtil.getAttributeAsBoolean(
									definedName, "hidden"));
						if (DomUtil.hasAttribute(definedName, "function"))
							n.setFunction(DomUtil.getAttributeAsBoolean(
									definedName, "function"));
						if (DomUtil.hasAttribute(definedName,
								"functionGroupId"))
							n.setFunctionGroup(DomUtil.getAttributeAsInt(
									definedName, "functionGroupId"));
						if (DomUtil.hasAttribute(definedName, "vbProcedure"))
							n.setProc(DomUtil.getAttributeAsBoolean(
									definedName, "vbProcedure"));
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
			Element jobViews = DomUtil.getChildNodeByTagName(workBookRoot,
					"customWorkbookViews");
			// The custom views are kept as serialised XML, the leading XML declaration cut off
			// after the first "?>".
			if (jobViews != null) {
				StringWriter writer = new StringWriter();
				Transformer transformer = TransformerFactory.newInstance()
						.newTransformer();
				transformer.transform(new DOMSource(jobViews),
						new StreamResult(writer));
				String result = writer.toString();
				// discard xml directive
				result = result.substring(result.indexOf("?>") + 2);
				context.bookImpl().setCustomWorkbookViews(result);
			}

			// pivot caches
			Element pivotCachesEL = DomUtil.getChildNodeByTagName(
					workBookRoot, "pivotCaches");
			// Read last; an exception here, such as a pivotCache lacking cacheId or r:id, reaches
			// the catch below and makes the whole method return null.
			if (pivotCachesEL != null) {
				readPivotCaches(wb, pivotCachesEL, relations);
			}
			return sheetPaths;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			currentDocument = null;
		}
	}

	/**
	 * Matches case-insensitively: visible 0, hidden 1, veryHidden 2; a missing or unknown state
	 * counts as visible.
	 */
	private int parseSheetState(final String stateName) {
		if (stateName != null) {
			if (stateName.equalsIgnoreCase("visible"))
				return 0;
			if (stateName.equalsIgnoreCase("hidden"))
				return 1;
			if (stateName.equalsIgnoreCase("veryHidden"))
				return 2;
		}
		return 0;
	}

	/**
	 * Works in two passes. The first checks each pivotCache element for a cacheId of 0 or more and
	 * an r:id, creates a book cache, registers it under its cacheId and records the r:id at the
	 * cache's book index, padding the order list with nulls. The second walks the book indexes,
	 * reads each definition part together with its .rels, and removes the cache from both the book
	 * and the registry when the registry's read returns null. Missing attributes throw
	 * FileException to the caller.
	 */
	private void readPivotCaches(Workbook wb, Element pivotCachesEL,
			Hashtable relations) throws Exception {
		ArrayList order = new ArrayList();
		ArrayList cacheId = new ArrayList();
		NodeList list = DomUtil.getChildNodesByTagName(pivotCachesEL,
				"pivotCache");
		for (int i = 0; i < list.getLength(); ++i) {
			Element pivotCache = (Element) list.item(i);
			int id = -1;
			String rId = null;
			if (DomUtil.hasAttribute(pivotCache, "cacheId"))
				id = DomUtil.getAttributeAsInt(pivotCache, "cacheId");
			if (DomUtil.hasAttribute(pivotCache, "r:id"))
				rId = DomUtil.getAttribute(pivotCache, "r:id");
			if (id < 0 || rId == null)
				throw new FileException();
			SheetCache cache = wb.makePivotCache();
			pivotCaches.add(id, cache);
			cacheId.add(id);
			int cachePos = cache.getIndex();
			while (order.size() <= cachePos)
				order.add(null);
			order.set(cachePos, rId);
		}
		for (int i = 0; i < order.size(); ++i) {
			SheetCache cache = wb.getPivotCache(i);
			String name = ((Relation) relations.get(order.get(i))).getTarget();
			name = CombinePath("xl/", name);
			String relName = GetCorrespondingRelations(name);
			relName = "/" + relName;
			RelationSet relSet = readRelations(relName);
			name = "/" + name;
			Document doc = DomUtil.parseXML(archive.GetPart(name));
			Element pivotCacheDefinitionEl = doc.getDocumentElement();
			if (pivotCaches.read(cache, pivotCacheDefinitionEl, relSet,
					archive, name) == null) {
				wb.removePivotCache(cache);
				pivotCaches.removeCache((Integer) cacheId.get(i));
			}
		}
	}

	// replaces "[n]" external book indexes with the book names
	@Override
	String resolveString(String sNameFormula) {
		// Each pass pairs the next "[" and "]" found from fb; the loop ends at the first pair that
		// is missing, misordered or not an integer. "[0]" is removed with the one character after
		// "]", so "[0]!Total" becomes "Total". Other numbers are replaced by their externalRefs
		// name, so "[1]Sheet1!A1" with "1" mapped to "Book.xlsx" becomes "[Book.xlsx]Sheet1!A1",
		// and searching resumes after the inserted name. A number without an entry makes result
		// null, and result.length() throws NullPointerException.
		String result = "";
		String number = "";
		boolean resolved = true;
		int fb, lb, lf;
		fb = 0;
		while (true) {
			resolved = true;
			lb = sNameFormula.indexOf("]", fb);
			fb = sNameFormula.indexOf("[", fb);
			number = "";
			if (fb == -1 || lb == -1 || fb > lb) {
				resolved = false;
			} else {
				try {
					number = sNameFormula.substring(fb + 1, lb);
					int a = Integer.parseInt(number);
				} catch (NumberFormatException e) {
					resolved = false;
				}
			}
			if (!resolved)
				break;
			if (number.equalsIgnoreCase("0")) {
				sNameFormula = sNameFormula.substring(0, fb)
						+ sNameFormula.substring(lb + 2);
				fb = lb;
				continue;
			} else {
				lf = fb;
			}
			result = (String) externalRefs.get(number);
			sNameFormula = sNameFormula.substring(0, lf + 1) + result
					+ sNameFormula.substring(lb);
			fb = lb + result.length();
		}
		return sNameFormula;
	}

	/**
	 * Builds the table behind resolveString's "[n]" numbers. For each externalReference the
	 * workbook relation gives the external link part, whose .rels path is formed from its
	 * directory, "/_rels/" and its file name plus ".rels", so
	 * "/xl/externalLinks/externalLink1.xml" uses "/xl/externalLinks/_rels/externalLink1.xml.rels".
	 * Each externalBook gets the next number, counted from 1 across all links, mapped to its
	 * decoded file name; its sheet names go to readSupBook and to a separate BookEngine named
	 * after the file. Without externalReferences an empty table is returned.
	 */
	private Hashtable readExternalReferences(Element headerEl, Hashtable relMap)
			throws Exception {
		Element exRefs = DomUtil.getChildNodeByTagName(headerEl, "externalReferences");
		if (exRefs == null)
			return new Hashtable();
		Workbook wb = context.bookImpl();
		ExternalReferenceReader exRefReader = wb.getCalcEngine().getReader(wb,
				(short) 11, false);
		String sRelKey, sRelPath, sFilePath, sRelFilePath;
		Hashtable links = new Hashtable();
		String fileName;
		int l;
		NodeList list = DomUtil.getChildNodesByTagName(exRefs, "externalReference");
		int cnt = 1;
		for (int i = 0; i < list.getLength(); i++) {
			sFilePath = null;
			Element exRef = (Element) list.item(i);
			sRelKey = DomUtil.getAttribute(exRef, "r:id");
			Relation exRefRel = (Relation) relMap.get(sRelKey);
			sRelPath = exRefRel.getTarget();
			sFilePath = sRelPath;
			if (!sRelPath.startsWith("/xl/"))
				sFilePath = "/xl/" + sRelPath;
			l = sFilePath.lastIndexOf('/');
			sRelFilePath = sFilePath.substring(0, l) + "/_rels/"
					+ sFilePath.substring(l + 1) + ".rels";
			Element exBookMainEl = DomUtil.parseXML(archive.GetPart(sFilePath))
					.getDocumentElement();
			NodeList exBookList = DomUtil.getChildNodesByTagName(exBookMainEl,
					"externalBook");
			RelationSet exBookRels = readRelations(sRelFilePath);
			for (int j = 0; j < exBookList.getLength(); j++) {
				Element exBook = (Element) exBookList.item(j);
				sRelKey = DomUtil.getAttributeNS(exBook, "id",
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships");
				sRelPath = exBookRels.getTarget(sRelKey);
				// "+" is escaped as %2B before URL decoding so a literal plus stays a plus instead
				// of becoming a space: "My%20Book+1.xlsx" decodes to "My Book+1.xlsx".
				fileName = URLDecoder.decode(sRelPath.replace("+", "%2B"), StandardCharsets.UTF_8);
				BookEngine em = new BookEngine();
				em.bookImpl().setName(fileName);
				Element sheetNamesEl = DomUtil.getChildNodeByTagName(exBook,
						"sheetNames");
				if (sheetNamesEl != null) {
					NodeList sheetList = DomUtil.getChildNodesByTagName(sheetNamesEl, "sheetName");
					int len = sheetList.getLength();
					em.setNumSheets(len);
					String[] pNames = new String[len];
					for (int k = 0; k < len; k++) {
						pNames[k] = DomUtil
								.getAttribute((Element) sheetList
										.item(k), "val");
						em.bookImpl().getSheetImpl(k).setAltSheetName(pNames[k], false,
								false);
					}
					exRefReader.readSupBook(false, false, fileName, pNames);
				}
				Element definedNamesEl = DomUtil.getChildNodeByTagName(exBook,
						"definedNames");
				if (definedNamesEl != null) {
					NodeList nameList = DomUtil.getChildNodesByTagName(
							definedNamesEl, "definedName");
					int len = nameList.getLength();
					for (int k = 0; k < len; k++) {
						String name = DomUtil.getAttribute((Element) nameList
								.item(k), "name");
						em.setDefinedName(name, "1");
					}
				}
				links.put(String.valueOf(cnt++), fileName);
			}
		}
		return links;
	}

	/**
	 * Order matters: custom number formats, fonts, fills and borders must exist before
	 * readCellFormats indexes them, and dxfs come last. An exception in any stage is printed and
	 * skips every stage after it.
	 */
	private void readStyles() {
		try {
			currentDocument = DomUtil
					.parseXML(archive.GetPart("/xl/styles.xml"));
			final Element styles = currentDocument.getDocumentElement();

			readIndexedColors(styles);
			readNumFormats(styles);
			readFonts(styles);
			readFills(styles);
			readBorders(styles);
			readCellFormats(styles);
			readDxfs(styles);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			currentDocument = null;
		}
	}

	/**
	 * Reads each sheet part in workbook order while the context points at that sheet, then
	 * switches to the active tab and saves the view state.
	 */
	private void readSheets() throws SheetException {
		String[] sheetFiles = readWorkbook(readSheetRelations());
		// Null means workbook.xml failed; no sheet is read and neither the active tab switch nor
		// the view save happens.
		if (sheetFiles == null)
			return;
		for (int i = 0; i < sheetFiles.length; i++) {
			// the sheets read before keep their selection; this one is unselected until its view says otherwise
			context.getBookViewInfo().setSheetSelected(i, true, false, false);
			context.setSheet(i);
			context.getBookViewInfo().setSheetSelected(i, false, false, false);
			readSheet(sheetFiles[i]);
		}
		// activeTab defaults to 0 when no workbookView gives one; the switch comes only after all
		// sheets are read, since reading each sheet moves the context to it.
		context.setSheet(activeTab);
		// The active sheet is also selected, so that it takes the edits where the file leaves it
		// unselected.
		context.getBookViewInfo().setActiveSheet(activeTab);
		context.saveViewInfo();
	}

	/**
	 * Reads one worksheet part into the context's current sheet. Per-sheet state is reset first:
	 * the array-formula table, the protection flags, and an empty header and footer for sheets
	 * without headerFooter. The relationship part is derived from the sheet path, so
	 * "/xl/worksheets/sheet1.xml" uses "/xl/worksheets/_rels/sheet1.xml.rels". Any exception is
	 * printed and skips only the remaining sections of this sheet.
	 */
	private void readSheet(final String sheetPath) {
		try {
			Sheet sheet = context.sheetImpl();
			arrayFormulas = new ArrayFormulaInfo[0];
			// start from the default protection flags
			applyDefaultProtection(sheet);

			sheet.getPrintInfo().setHeader("");
			sheet.getPrintInfo().setFooter("");
			// read resources of the sheet
			int n = sheetPath.lastIndexOf("/");
			final RelationSet sheetRelations = readRelations(sheetPath
					.substring(0, n)
					+ "/_rels"
					+ sheetPath.substring(n)
					+ ".rels");
			currentDocument = DomUtil
					.parseXML(archive.GetPart(sheetPath));
			final Element sheetRoot = currentDocument.getDocumentElement();
			// sheetFormatPr is read before sheetData and cols because rows compare their height
			// with the default row height and columns fall back to the default column width.
			// Sections after a failing one are skipped, so a failure in pivot tables, for example,
			// leaves the view, protection, controls and tables of this sheet unread.
			readSheetPr(DomUtil.getChildNodeByTagName(sheetRoot, "sheetPr"));
			readSheetFormatPr(DomUtil.getChildNodeByTagName(sheetRoot, "sheetFormatPr"));
			readSheetData(DomUtil.getChildNodeByTagName(sheetRoot, "sheetData"));
			readAutoFilter(DomUtil.getChildNodeByTagName(sheetRoot, "autoFilter"));
			readPrintOptions(DomUtil.getChildNodeByTagName(sheetRoot, "printOptions"));
			readPageMargins(DomUtil.getChildNodeByTagName(sheetRoot, "pageMargins"));
			readPageSetup(DomUtil.getChildNodeByTagName(sheetRoot, "pageSetup"), sheetRelations);
			readHeaderFooter(DomUtil.getChildNodeByTagName(sheetRoot, "headerFooter"));
			readRowBreaks(DomUtil.getChildNodeByTagName(sheetRoot, "rowBreaks"));
			readColBreaks(DomUtil.getChildNodeByTagName(sheetRoot, "colBreaks"));
			readHyperlinks(DomUtil.getChildNodeByTagName(sheetRoot, "hyperlinks"), sheetRelations);
			readCols(DomUtil.getChildNodeByTagName(sheetRoot, "cols"));
			readCustomSheetViews(DomUtil.getChildNodeByTagName(sheetRoot, "customSheetViews"), sheetRelations);
			readMergeCells(DomUtil.getChildNodeByTagName(sheetRoot, "mergeCells"));
			readConditionalFormats(sheetRoot);
			readDataValidations(sheetRoot);
			readLegacyDrawing(sheetRoot, sheetRelations);
			readLegacyDrawingHF(sheetRoot, sheetRelations);
			readDrawing(sheetRoot, sheetRelations);

			readPivotTables(sheet, sheetRelations);
			readSheetViews(DomUtil.getChildNodeByTagName(sheetRoot, "sheetViews"));
			readSheetProtection(sheet, DomUtil.getChildNodeByTagName(sheetRoot, "sheetProtection"));
			readControls(sheet, DomUtil.getChildNodeByTagName(sheetRoot, "controls"), sheetRelations);
			readTableParts(sheet, DomUtil.getChildNodeByTagName(sheetRoot, "tableParts"), sheetRelations);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			currentDocument = null;
		}
	}

	/**
	 * Records form controls as Control entries on the sheet. A plain control keeps its shapeId,
	 * name, r:id and matching relation. An AlternateContent block is serialised and stored whole
	 * in a Control's tag, with the XML declaration and every default spreadsheetml namespace
	 * declaration removed, and also yields Control entries for the Choice control's r:id and its
	 * controlPr r:id. A failure inside one AlternateContent block is printed and the next child is
	 * processed.
	 */
	private void readControls(Sheet sheet, Element controls,
			RelationSet relations) {
		if (controls == null)
			return;
		NodeList childNodes = controls.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node child = childNodes.item(i);
			if (!(child instanceof Element))
				continue;
			Element childElement = (Element) child;
			if ("control".equals(childElement.getLocalName())) {
				String rId = DomUtil.getAttribute(childElement, "r:id");
				String name = DomUtil.getAttribute(childElement, "name");
				int shapeId = DomUtil.getAttributeAsInt(childElement,
						"shapeId");
				WorkbookReader.Control control = new WorkbookReader.Control();
				control.controlType = shapeId;
				control.caption = rId;
				control.name = name;
				control.target = relations.getRelation(control.caption);
				sheet.getControls().add(control);
			} else if ("AlternateContent".equals(childElement
					.getLocalName())) {
				StringWriter stringWriter = new StringWriter();
				try {
					Transformer transformer = TransformerFactory
							.newInstance().newTransformer();
					transformer
							.setParameter("xmlns",
									"\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"");
					transformer.transform(new DOMSource(child),
							new StreamResult(stringWriter));
					String result = stringWriter.toString();
					result = result.substring(result.indexOf("?>") + 2);
					final String pattern = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"";

					// Each pass removes one occurrence and searches again from the start, ending
					// when none is left.
					for (int p = result.indexOf(pattern); p != -1; p = result
							.indexOf(pattern)) {
						final String prefix = result.substring(0, p);
						final String postfix = result.substring(p
								+ pattern.length());
						result = prefix + postfix;
					}

					sheet.setUseAlternateContent(true);
					WorkbookReader.Control altControl = new WorkbookReader.Control();
					altControl.tag = result;
					Element choiceEl = DomUtil.getElementByLocalName(
							childElement, "Choice");
					if (choiceEl != null) {
						Element controlEl = DomUtil.getElementByLocalName(
								choiceEl, "control");
						if (controlEl != null) {
							altControl.caption = DomUtil.getAttribute(
									controlEl, "r:id");
							altControl.target = relations
									.getRelation(altControl.caption);
							sheet.getControls().add(altControl);

							// relation referenced by the control properties
							Element controlPrEl = DomUtil
									.getElementByLocalName(controlEl,
											"controlPr");
							if (controlPrEl != null) {
								WorkbookReader.Control control = new WorkbookReader.Control();
								String rId = DomUtil.getAttribute(
										controlPrEl, "r:id");
								if (rId != null) {
									control.caption = rId;
									control.target = relations
											.getRelation(control.caption);
									sheet.getControls().add(control);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		String a = "<controls><mc:AlternateContent xmlns:mc=\"http://schemas.openxmlformats.org/markup-compatibility/2006\"><mc:Choice Requires=\"x14\"><control shapeId=\"4128\" r:id=\"rId8\" name=\"cmdRegister\"><controlPr defaultSize=\"0\" autoLine=\"0\" r:id=\"rId9\"><anchor moveWithCells=\"1\"><from><xdr:col>3</xdr:col><xdr:colOff>1752600</xdr:colOff><xdr:row>1</xdr:row><xdr:rowOff>9525</xdr:rowOff></from><to><xdr:col>5</xdr:col><xdr:colOff>9525</xdr:colOff><xdr:row>2</xdr:row><xdr:rowOff>142875</xdr:rowOff></to></anchor></controlPr></control></mc:Choice><mc:Fallback><control shapeId=\"4128\" r:id=\"rId8\" name=\"cmdRegister\"/></mc:Fallback></mc:AlternateContent></controls>";
	}

	/**
	 * Applies sheetProtection on top of the defaults from applyDefaultProtection; each attribute
	 * present overrides its flag and absent ones keep the default. When the sheet is locked but
	 * objects or scenarios are not mentioned, those two are turned off, so a sheetProtection with
	 * only sheet="1" gives a locked sheet with objects and scenarios unlocked and every other flag
	 * at its default. The password is read as a hex short.
	 */
	private void readSheetProtection(Sheet sheet, Element sheetProtection) {
		if (sheetProtection == null)
			return;
		Sheet.RWSheetImpl prot = sheet.getRWSheet();
		boolean hasObjects = false;
		boolean hasScenarios = false;
		if (DomUtil.hasAttribute(sheetProtection, "autoFilter"))
			prot.setAutoFilterLocked(DomUtil.getAttributeAsBoolean(
					sheetProtection, "autoFilter"));
		if (DomUtil.hasAttribute(sheetProtection, "deleteColumns"))
			prot.setDeleteColumnsLocked(DomUtil.getAttributeAsBoolean(
					sheetProtection, "deleteColumns"));
		if (DomUtil.hasAttribute(sheetProtection, "deleteRows"))
			prot.setDeleteRowsLocked(DomUtil.getAttributeAsBoolean(
					sheetProtection, "deleteRows"));
		if (DomUtil.hasAttribute(sheetProtection, "formatCells"))
			prot.setFormatCellsLocked(DomUtil.getAttributeAsBoolean(
					sheetProtection, "formatCells"));
		if (DomUtil.hasAttribute(sheetProtection, "formatColumns"))
			prot.setFormatColumnsLocked(DomUtil.getAttributeAsBoolean(
					sheetProtection, "formatColumns"));
		if (DomUtil.hasAttribute(sheetProtection, "formatRows"))
			prot.setFormatRowsLocked(DomUtil.getAttributeAsBoolean(
					sheetProtection, "formatRows"));
		if (DomUtil.hasAttribute(sheetProtection, "insertColumns"))
			prot.setInsertColumnsLocked(DomUtil.getAttributeAsBoolean(
					sheetProtection, "insertColumns"));
		if (DomUtil.hasAttribute(sheetProtection, "insertHyperlinks"))
			prot.setInsertHyperlinksLocked(DomUtil.getAttributeAsBoolean(
					sheetProtection, "insertHyperlinks"));
		if (DomUtil.hasAttribute(sheetProtection, "insertRows"))
			prot.setInsertRowsLocked(DomUtil.getAttributeAsBoolean(
					sheetProtection, "insertRows"));
		if (DomUtil.hasAttribute(sheetProtection, "objects")) {
			hasObjects = true;
			prot.setObjectsLocked(DomUtil.getAttributeAsBoolean(sheetProtection, "objects"));
		}
		if (DomUtil.hasAttribute(sheetProtection, "password"))
			prot.setProtectionPassword(DomUtil.getAttributeAsHexShort(
					sheetProtection, "password"));
		if (DomUtil.hasAttribute(sheetProtection, "pivotTables"))
			prot.setPivotTablesLocked(DomUtil.getAttributeAsBoolean(
					sheetProtection, "pivotTables"));
		if (DomUtil.hasAttribute(sheetProtection, "scenarios")) {
			hasScenarios = true;
			prot.setScenariosLocked(DomUtil.getAttributeAsBoolean(
					sheetProtection, "scenarios"));
		}
		if (DomUtil.hasAttribute(sheetProtection, "selectLockedCells"))
			prot.setSelectLockedCellsLocked(DomUtil.getAttributeAsBoolean(
					sheetProtection, "selectLockedCells"));
		if (DomUtil.hasAttribute(sheetProtection, "selectUnlockedCells"))
			prot.setSelectUnlockedCellsLocked(DomUtil.getAttributeAsBoolean(
					sheetProtection, "selectUnlockedCells"));
		if (DomUtil.hasAttribute(sheetProtection, "sheet"))
			prot.setSheetLocked(DomUtil.getAttributeAsBoolean(sheetProtection,
					"sheet"));
		if (DomUtil.hasAttribute(sheetProtection, "sort"))
			prot.setSortLocked(DomUtil.getAttributeAsBoolean(sheetProtection,
					"sort"));
		if (prot.isSheetLocked()) {
			if (!hasObjects)
				prot.setObjectsLocked(false);
			if (!hasScenarios)
				prot.setScenariosLocked(false);
		}
	}

	/**
	 * Baseline for every sheet before its sheetProtection is read: the sheet itself unlocked, both
	 * select flags not locked, and every other flag locked.
	 */
	private void applyDefaultProtection(Sheet sheet) {
		Sheet.RWSheetImpl prot = sheet.getRWSheet();
		prot.setObjectsLocked(true);
		prot.setScenariosLocked(true);
		prot.setAutoFilterLocked(true);
		prot.setDeleteColumnsLocked(true);
		prot.setDeleteRowsLocked(true);
		prot.setFormatCellsLocked(true);
		prot.setFormatColumnsLocked(true);
		prot.setFormatRowsLocked(true);
		prot.setInsertColumnsLocked(true);
		prot.setInsertHyperlinksLocked(true);
		prot.setInsertRowsLocked(true);
		prot.setPivotTablesLocked(true);
		prot.setSelectLockedCellsLocked(false);
		prot.setSelectUnlockedCellsLocked(false);
		prot.setSheetLocked(false);
		prot.setSortLocked(true);
	}

	/**
	 * Each string the relation set returns for the pivot table type is combined with
	 * "xl/pivotCache/" to form the part name; the matching .rels part is read, and the pivot table
	 * part is parsed into a new pivot range with the shared cache registry. A null relation set
	 * means no pivot tables; exceptions are not caught here and end readSheet's remaining
	 * sections.
	 */
	private void readPivotTables(Sheet sheet, RelationSet relations)
			throws Exception {
		if (relations == null)
			return;
		final ArrayList pivotTables = relations
				.FindRelationByContentTypes("http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable");
		for (int i = 0; i < pivotTables.size(); i++) {
			PivotRangeImpl pivotRange = sheet.makePivotRange();
			XmlPivotTableReader reader = new XmlPivotTableReader(this, sheet,
					pivotCaches);
			String relid = (String) pivotTables.get(i);
			String relsPath = "";

			String path = "xl/pivotCache/";
			path = CombinePath(path, relid);
			relsPath = GetCorrespondingRelations(path);
			relsPath = "/" + relsPath;
			readRelations(relsPath);
			relsPath = "/" + path;
			Document xmlPivotTableDataDoc = DomUtil.parseXML(archive.GetPart(relsPath));
			Element rootElementPivot = xmlPivotTableDataDoc
					.getDocumentElement();
			reader.read(pivotRange, rootElementPivot);
		}
	}

	/**
	 * Applies fit-to-page, the sheet code name and the tab colour, stored as the palette index of
	 * the colour read; without a tabColor element the method ends there.
	 */
	private void readSheetPr(final Element sheetPr) throws SheetException {
		if (sheetPr == null)
			return;
		Sheet sheet = context.sheetImpl();
		Element pageSetUpPr = DomUtil
				.getChildNodeByTagName(sheetPr, "pageSetUpPr");
		if (pageSetUpPr != null && DomUtil.hasAttribute(pageSetUpPr, "fitToPage"))
			sheet.getPrintInfo().setFitToPage(
					DomUtil.getAttributeAsBoolean(pageSetUpPr, "fitToPage"));
		if (DomUtil.hasAttribute(sheetPr, "codeName"))
			sheet.setCodeNameDirect(DomUtil.getAttribute(sheetPr, "codeName"));
		Element tabColor = DomUtil.getChildNodeByTagName(sheetPr, "tabColor");
		if (tabColor == null)
			return;
		sheet.setSheetTabColor(readColor(tabColor).getIndex());
	}

	/**
	 * Only the first sheetView is read. Flags start at the values an absent attribute implies,
	 * such as grid lines, headers and zeros shown, and each present attribute overrides one.
	 * windowProtection can only switch protection on, never off. The pane and selection are
	 * applied after the view flags and zoom.
	 */
	private void readSheetViews(final Element sheetViews) throws SheetException {
		if (sheetViews == null)
			return;
		Sheet sheet = context.sheetImpl();
		Element sheetView = DomUtil
				.getChildNodeByTagName(sheetViews, "sheetView");
		if (sheetView == null)
			return;
		boolean windowProtection = false;
		boolean showFormulas = false;
		boolean showGridLines = true;
		boolean showRowColHeaders = true;
		boolean showZeros = true;
		boolean rightToLeft = false;
		boolean tabSelected = false;
		// show grid lines color
		boolean defaultGridColor = true;
		// top left cell
		int firstVisibleRow = 0;
		int firstVisibleCol = 0;
		RangeParser parser = new RangeParser();
		// zoom
		int zoom = 100;
		if (DomUtil.hasAttribute(sheetView, "windowProtection"))
			windowProtection = DomUtil.getAttributeAsBoolean(sheetView,
					"windowProtection");
		if (DomUtil.hasAttribute(sheetView, "showFormulas"))
			showFormulas = DomUtil.getAttributeAsBoolean(sheetView,
					"showFormulas");
		if (DomUtil.hasAttribute(sheetView, "showGridLines"))
			showGridLines = DomUtil.getAttributeAsBoolean(sheetView,
					"showGridLines");
		if (DomUtil.hasAttribute(sheetView, "showRowColHeaders"))
			showRowColHeaders = DomUtil.getAttributeAsBoolean(sheetView,
					"showRowColHeaders");
		if (DomUtil.hasAttribute(sheetView, "showZeros"))
			showZeros = DomUtil.getAttributeAsBoolean(sheetView, "showZeros");
		if (DomUtil.hasAttribute(sheetView, "defaultGridColor"))
			defaultGridColor = DomUtil.getAttributeAsBoolean(sheetView,
					"defaultGridColor");
		if (DomUtil.hasAttribute(sheetView, "rightToLeft"))
			rightToLeft = DomUtil.getAttributeAsBoolean(sheetView,
					"rightToLeft");
		if (DomUtil.hasAttribute(sheetView, "tabSelected"))
			tabSelected = DomUtil
					.getAttributeAsBoolean(sheetView, "tabSelected");
		if (DomUtil.hasAttribute(sheetView, "topLeftCell")) {
			CellPosition pos = parser.getCell(DomUtil.getAttribute(sheetView,
					"topLeftCell"));
			firstVisibleRow = pos.getRow();
			firstVisibleCol = pos.getCol();
		}
		if (windowProtection)
			sheet.setEnableProtection(true);
		SheetViewState viewInfo = context.getSheetViewInfo();
		viewInfo.restoreViewFlagsWithTop(showFormulas, showGridLines,
				showRowColHeaders, false, showZeros, defaultGridColor,
				rightToLeft, false, false, tabSelected, firstVisibleRow,
				firstVisibleCol, null);
		if (DomUtil.hasAttribute(sheetView, "zoomScale"))
			viewInfo
					.setScaleFromState(
							(short) DomUtil
									.getAttributeAsInt(sheetView, "zoomScale"),
							null);

		// view="pageBreakPreview" turns on page break preview; page layout mode, or a page layout
		// zoom other than 100, is passed on together with that zoom.
		if (DomUtil.hasAttribute(sheetView, "view")) {
			final String mode = DomUtil.getAttribute(sheetView, "view");
			final boolean bPageLayout = mode.equalsIgnoreCase("pageLayout");
			final boolean bPageBreakPreview = mode
					.equalsIgnoreCase("pageBreakPreview");

			int nScalePageLayout = 100;
			if (DomUtil.hasAttribute(sheetView, "zoomScalePageLayoutView"))
				nScalePageLayout = DomUtil.getAttributeAsInt(sheetView,
						"zoomScalePageLayoutView");
			if (bPageBreakPreview)
				viewInfo.setEndAndGet(true, bPageBreakPreview);
			if (bPageLayout || nScalePageLayout != 100)
				viewInfo.setActiveCellFlag((short) nScalePageLayout,
						bPageLayout);
		}

		// Both "frozen" and "frozenSplit" freeze the panes, but only "frozen" marks the freeze as
		// visible; an absent state passes false for both. The active pane defaults to 3, top left.
		Element pane = DomUtil.getChildNodeByTagName(sheetView, "pane");
		if (pane != null) {
			int xSplit = 0;
			int ySplit = 0;
			int y = 0;
			int x = 0;
			int stActivePane = 3;
			if (DomUtil.hasAttribute(pane, "xSplit"))
				xSplit = DomUtil.getAttributeAsInt(pane, "xSplit");
			if (DomUtil.hasAttribute(pane, "ySplit"))
				ySplit = DomUtil.getAttributeAsInt(pane, "ySplit");
			if (DomUtil.hasAttribute(pane, "topLeftCell")) {
				CellPosition pos = parser.getCell(DomUtil.getAttribute(pane,
						"topLeftCell"));
				y = pos.getRow();
				x = pos.getCol();
			}
			String activePane = DomUtil.getAttribute(pane, "activePane");
			if (activePane != null)
				stActivePane = parsePaneName(activePane);
			String state = DomUtil.getAttribute(pane, "state");
			if (state == null)
				state = "";
			boolean freezeView = state.equalsIgnoreCase("frozen")
					|| state.equalsIgnoreCase("frozenSplit");
			boolean freezeVisible = state.equalsIgnoreCase("frozen");
			viewInfo.setPane(freezeView, freezeVisible, xSplit, ySplit, y, x,
					stActivePane);
		}

		Element selection = DomUtil.getChildNodeByTagName(sheetView,
				"selection");
		// Only the first area of a multi-area sqref is used, so "A1:B2 D4" selects A1:B2. The
		// selection goes to the pane named by the pane attribute, top left when absent, and the
		// active cell is set after the range.
		if (selection != null) {
			CellPosition ActiveCell = null;
			CellRange2 sqref = null;
			if (DomUtil.hasAttribute(selection, "activeCell"))
				ActiveCell = parser.getCell(DomUtil.getAttribute(selection,
						"activeCell"));
			if (DomUtil.hasAttribute(selection, "sqref")) {
				String val = DomUtil.getAttribute(selection, "sqref");
				String strCandWord[] = val.split(" ");
				if (strCandWord.length > 1)
					val = strCandWord[0];
				sqref = parser.getArea(val);
			}
			String paneName = DomUtil.getAttribute(selection, "pane");
			int pane1 = 3;
			if (paneName != null)
				pane1 = parsePaneName(paneName);
			SelectionModel selectionModel = viewInfo.getSelectionDirect(pane1);
			if (sqref != null) {
				selectionModel.setSelection(sqref.getRow1(),
						sqref.getCol1(), sqref.getRow2(), sqref
								.getCol2());
			}
			if (ActiveCell != null)
				selectionModel.setActive(ActiveCell.getRow(),
						ActiveCell.getCol());
		}
	}

	// pane codes: 0 bottom right, 1 top right, 2 bottom left, 3 top left
	int parsePaneName(final String name) {
		if (name.equalsIgnoreCase("bottomRight"))
			return 0;
		if (name.equalsIgnoreCase("topRight"))
			return 1;
		if (name.equalsIgnoreCase("bottomLeft"))
			return 2;
		if (name.equalsIgnoreCase("topLeft"))
			return 3;
		// An unrecognised name falls back to 0, bottom right, while callers use 3 when the
		// attribute is absent.
		return 0;
	}

	/**
	 * Converts sheet defaults to internal units: column width in characters times 256, so 8.43
	 * gives 2158, and row height in points times 20, so 15 gives 300. customHeight="1" turns the
	 * automatic default row height off. zeroHeight hides every row from 0 to 1073741823;
	 * readSheetData later unhides each listed row that is not marked hidden.
	 */
	private void readSheetFormatPr(final Element sheetFmtPr)
			throws SheetException {
		if (sheetFmtPr == null)
			return;
		Sheet sheet = context.sheetImpl();

		if (DomUtil.hasAttribute(sheetFmtPr, "customHeight"))
			sheet.setDefRowHeightAuto(!DomUtil.getAttributeAsBoolean(sheetFmtPr, "customHeight"));

		if (DomUtil.hasAttribute(sheetFmtPr, "defaultColWidth"))
			sheet.setDefaultColumnWidth(
					(int) (DomUtil.getAttributeAsDouble(sheetFmtPr, "defaultColWidth") * 256));

		if (DomUtil.hasAttribute(sheetFmtPr, "defaultRowHeight"))
			sheet.setDefaultRowHeight(
					(int) (DomUtil.getAttributeAsDouble(sheetFmtPr, "defaultRowHeight") * 20));

		if (DomUtil.hasAttribute(sheetFmtPr, "zeroHeight") && DomUtil.getAttributeAsBoolean(sheetFmtPr, "zeroHeight"))
			sheet.setRowHidden(0, 1073741823, true);
	}

	private void readPrintOptions(final Element printOptions)
			throws SheetException {
		if (printOptions == null)
			return;
		PageHeaderFooter printInfo = context.sheetImpl().getPrintInfo();
		if (DomUtil.hasAttribute(printOptions, "gridLines"))
			printInfo.setShowGridLines(DomUtil.getAttributeAsBoolean(
					printOptions, "gridLines"));
		// One headings attribute drives row and column headings together.
		if (DomUtil.hasAttribute(printOptions, "headings")) {
			boolean show = DomUtil.getAttributeAsBoolean(printOptions,
					"headings");
			printInfo.setShowRowHeadings(show);
			printInfo.setShowColHeadings(show);
		}
		if (DomUtil.hasAttribute(printOptions, "horizontalCentered"))
			printInfo.setHorizontalCentered(DomUtil.getAttributeAsBoolean(
					printOptions, "horizontalCentered"));
		if (DomUtil.hasAttribute(printOptions, "verticalCentered"))
			printInfo.setVerticalCentered(DomUtil.getAttributeAsBoolean(
					printOptions, "verticalCentered"));
	}

	private void readRowBreaks(final Element rowBreaks) throws SheetException {
		if (rowBreaks == null)
			return;
		readBreaks(context.sheetImpl().getPrintInfo().getRowBreaks(),
				rowBreaks);
	}

	private void readColBreaks(final Element colBreaks) throws SheetException {
		if (colBreaks == null)
			return;
		readBreaks(context.sheetImpl().getPrintInfo().getColBreaks(),
				colBreaks);
	}

	/**
	 * Breaks are copied into an array sized by the larger of count and manualBreakCount, so with
	 * count 3 and two brk elements the third entry stays 0. More brk elements than that size throw
	 * an index error, which ends the sheet at readSheet's catch.
	 */
	private void readBreaks(final PageBreaks breaks, final Element breaksEl)
			throws SheetException {
		if (breaksEl == null)
			return;
		int count = 0;
		int manualBreakCount = 0;
		if (DomUtil.hasAttribute(breaksEl, "count"))
			count = DomUtil.getAttributeAsInt(breaksEl, "count");
		if (DomUtil.hasAttribute(breaksEl, "manualBreakCount"))
			manualBreakCount = DomUtil.getAttributeAsInt(breaksEl,
					"manualBreakCount");
		int[] pageBreaks = new int[Math.max(count, manualBreakCount)];
		NodeList list = DomUtil.getChildNodesByTagName(breaksEl, "brk");
		for (int i = 0; i < list.getLength(); ++i) {
			pageBreaks[i] = DomUtil.getAttributeAsInt((Element) list.item(i),
					"id");
		}
		breaks.setBreaks(pageBreaks);
	}

	/**
	 * Only the odd-page header and footer are read, each stored as one full string.
	 */
	private void readHeaderFooter(final Element headerFooter)
			throws SheetException {
		if (headerFooter == null)
			return;
		PageHeaderFooter printInfo = context.sheetImpl().getPrintInfo();
		Element oddHeader = DomUtil.getChildNodeByTagName(headerFooter,
				"oddHeader");
		if (oddHeader != null)
			printInfo.setFullHeaderString(DomUtil.getValue(oddHeader));
		Element oddFooter = DomUtil.getChildNodeByTagName(headerFooter,
				"oddFooter");
		if (oddFooter != null)
			printInfo.setFullFooterString(DomUtil.getValue(oddFooter));
	}

	/**
	 * Starts from defaults (paper 1, scale 100, first page 1, fit one by one, one copy, colour
	 * printing) and overrides them with present attributes. Paper sizes above 41 are reset to 1
	 * here, and values of 0 or below become 1 when stored. A printer settings r:id is recorded as
	 * a Control with its relation and its part path is added to the book's preserve list; an r:id
	 * without a matching relation throws when its target is read.
	 */
	private void readPageSetup(final Element pageSetup,
			final RelationSet relations) throws SheetException {
		if (pageSetup == null)
			return;
		Sheet sheet = context.sheetImpl();
		Workbook wb = context.bookImpl();

		int paperSize = 1;
		int scale = 100;
		int firstPageNumber = 1;
		int fitToWidth = 1;
		int fitToHeight = 1;
		int iCopies = 1;
		boolean blackAndWhite = false;
		String pageOrder = "";
		String orientation = "";

		PageHeaderFooter printInfo = sheet.getPrintInfo();

		if (DomUtil.hasAttribute(pageSetup, "paperSize")) {
			paperSize = DomUtil.getAttributeAsInt(pageSetup, "paperSize");
			if (paperSize > 41) {
				paperSize = 1;
			}
		}
		if (DomUtil.hasAttribute(pageSetup, "scale"))
			scale = DomUtil.getAttributeAsInt(pageSetup, "scale");
		if (DomUtil.hasAttribute(pageSetup, "firstPageNumber"))
			firstPageNumber = DomUtil.getAttributeAsInt(pageSetup,
					"firstPageNumber");
		if (DomUtil.hasAttribute(pageSetup, "fitToWidth"))
			fitToWidth = DomUtil.getAttributeAsInt(pageSetup, "fitToWidth");
		if (DomUtil.hasAttribute(pageSetup, "fitToHeight"))
			fitToHeight = DomUtil.getAttributeAsInt(pageSetup, "fitToHeight");
		if (DomUtil.hasAttribute(pageSetup, "blackAndWhite"))
			blackAndWhite = DomUtil.getAttributeAsBoolean(pageSetup,
					"blackAndWhite");
		if (DomUtil.hasAttribute(pageSetup, "copies"))
			iCopies = DomUtil.getAttributeAsInt(pageSetup, "copies");
		if (DomUtil.hasAttribute(pageSetup, "pageOrder"))
			pageOrder = DomUtil.getAttribute(pageSetup, "pageOrder");
		if (DomUtil.hasAttribute(pageSetup, "orientation"))
			orientation = DomUtil.getAttribute(pageSetup, "orientation");
		if (DomUtil.hasAttribute(pageSetup, "r:id")) {
			String rid = DomUtil.getAttribute(pageSetup, "r:id");
			Relation rel = relations.getRelation(rid);
			printInfo.setRID(rid);
			WorkbookReader.Control control = new WorkbookReader.Control();
			control.caption = rid;
			control.target = rel;
			sheet.getControls().add(control);
			String path = "xl/worksheets";
			path = CombinePath(path, rel.getTarget());
			wb.getPreserveRelTarget().add(path);
		}

		printInfo.setPaperSize(paperSize <= 0 ? (short) 1 : (short) paperSize);
		printInfo.setScale(scale);
		printInfo.setFirstPageNumber(firstPageNumber);
		printInfo.setFitToWidth(fitToWidth);
		printInfo.setFitToHeight(fitToHeight);
		// Only "overThenDown" sets left-to-right page order and only "landscape" sets landscape;
		// any other value, or none, gives the opposite setting.
		printInfo.setLeftToRight(pageOrder.equalsIgnoreCase("overThenDown"));
		printInfo.setLandscape(orientation.equalsIgnoreCase("landscape"));
		printInfo.setNoColor(blackAndWhite);
		printInfo.setNumberOfCopies(iCopies);
	}

	/**
	 * Only margins present in the element are overwritten, each passed on unchanged.
	 */
	private void readPageMargins(final Element pageMargins) throws SheetException {
		if (pageMargins == null)
			return;
		PageHeaderFooter printInfo = context.sheetImpl().getPrintInfo();

		if (DomUtil.hasAttribute(pageMargins, "bottom"))
			printInfo.setBottomPageMargin(
					DomUtil.getAttributeAsDouble(pageMargins, "bottom"));
		if (DomUtil.hasAttribute(pageMargins, "footer"))
			printInfo.setFooterPageMargin(
					DomUtil.getAttributeAsDouble(pageMargins, "footer"));
		if (DomUtil.hasAttribute(pageMargins, "header"))
			printInfo.setHeaderPageMargin(
					DomUtil.getAttributeAsDouble(pageMargins, "header"));
		if (DomUtil.hasAttribute(pageMargins, "left"))
			printInfo.setLeftPageMargin(
					DomUtil.getAttributeAsDouble(pageMargins, "left"));
		if (DomUtil.hasAttribute(pageMargins, "right"))
			printInfo.setRightPageMargin(
					DomUtil.getAttributeAsDouble(pageMargins, "right"));
		if (DomUtil.hasAttribute(pageMargins, "top"))
			printInfo.setTopPageMargin(
					DomUtil.getAttributeAsDouble(pageMargins, "top"));
	}

	/**
	 * Starts the filter over the ref range, then for each filterColumn fetches the record for its
	 * colId and applies custom filters, value filters and a top-10 filter, each only when its
	 * element is present.
	 */
	private void readAutoFilter(final Element autoFilter) throws SheetException {
		if (autoFilter == null)
			return;
		Sheet sheet = context.sheetImpl();
		String rangeString = DomUtil.getAttribute(autoFilter, "ref");
		AutoFilterManager manager = sheet.getDataFilter();
		RangeParser parser = new RangeParser();
		manager.startAutoFilter(parser.getArea(rangeString));
		NodeList list = DomUtil.getChildNodesByTagName(autoFilter,
				"filterColumn");
		for (int i = 0; i < list.getLength(); i++) {
			Element el = (Element) list.item(i);
			AutoFilterRecord autoFilterRecord = manager.getAutoFilter(
							DomUtil.getAttributeAsInt(el, "colId"));
			Element customFilters = DomUtil.getChildNodeByTagName(
					el, "customFilters");
			readCustomFilters(autoFilterRecord, customFilters);
			Element filters = DomUtil
					.getChildNodeByTagName(el, "filters");
			readFilters(autoFilterRecord, filters);
			Element top10 = DomUtil.getChildNodeByTagName(el, "top10");
			readTop10Filter(autoFilterRecord, top10);
		}
	}

	/**
	 * Conditions are applied in pairs: every second customFilter, or the last one, triggers
	 * initializeCustomFilter with the pair and the and flag. Operator codes are shifted up by one,
	 * so greaterThan (3) is passed as 4 and an unfilled second slot stays 0 with a null value; a
	 * single filter therefore passes its operator code and 0.
	 */
	private void readCustomFilters(
			final AutoFilterRecord autoFilterRecord,
			final Element customFilters) throws SheetException {
		if (customFilters == null)
			return;
		boolean and = DomUtil.getAttributeAsBoolean(customFilters, "and");
		int[] oper = new int[] { 0, 0 };
		String[] val = new String[] { null, null };
		int j = 0;
		NodeList list = DomUtil.getChildNodesByTagName(customFilters, "customFilter");
		for (int i = 0; i < list.getLength(); i++) {
			Element el = (Element) list.item(i);
			oper[j] = parseFilterOperator(DomUtil.getAttribute(el, "operator")) + 1;
			val[j] = DomUtil.getAttribute(el, "val");
			j++;
			if (j == 2 || i == list.getLength() - 1) {
				autoFilterRecord.initializeCustomFilter(oper[0], oper[1],
						val[0], val[1], and);
				j = 0;
			}
		}
	}

	/**
	 * Unknown or missing operators give 0, the same code as lessThan.
	 */
	private int parseFilterOperator(final String operString) {
		if (operString != null) {
			if (operString.equalsIgnoreCase("lessThan"))
				return 0;
			else if (operString.equalsIgnoreCase("equal"))
				return 1;
			else if (operString.equalsIgnoreCase("lessThanOrEqual"))
				return 2;
			else if (operString.equalsIgnoreCase("greaterThan"))
				return 3;
			else if (operString.equalsIgnoreCase("notEqual"))
				return 4;
			else if (operString.equalsIgnoreCase("greaterThanOrEqual"))
				return 5;
		}
		return 0;
	}

	/**
	 * Values are passed in pairs. blank takes the first slot as null, so blank="1" with one filter
	 * "x" passes (null, "x"), while blank with no filter element makes no call at all.
	 */
	private void readFilters(final AutoFilterRecord autoFilterRecord,
			final Element filters) throws SheetException {
		if (filters == null)
			return;
		boolean blank = DomUtil.getAttributeAsBoolean(filters, "blank");
		NodeList list = DomUtil.getChildNodesByTagName(filters, "filter");
		int j = 0;
		String[] val = new String[2];
		if (blank)
			val[j++] = null;
		for (int i = 0; i < list.getLength(); i++) {
			Element el = (Element) list.item(i);
			val[j++] = DomUtil.getAttribute(el, "val");
			if (j == 2 || i == list.getLength() - 1) {
				autoFilterRecord.initializeFilterCriteriaValues(val[0], val[1]);
				j = 0;
			}
		}
	}

	/**
	 * filterVal is passed as text formatted from a double, so 5 becomes "5.0", and val is
	 * truncated to int; top defaults to true and percent to false.
	 */
	private void readTop10Filter(final AutoFilterRecord autoFilterRecord,
			final Element top10) {
		if (top10 == null)
			return;
		double filterVal = 0.0;
		if (DomUtil.hasAttribute(top10, "filterVal"))
			filterVal = DomUtil.getAttributeAsDouble(top10, "filterVal");
		boolean percent = false;
		if (DomUtil.hasAttribute(top10, "percent"))
			percent = DomUtil.getAttributeAsBoolean(top10, "percent");
		boolean Top = true;
		if (DomUtil.hasAttribute(top10, "top"))
			Top = DomUtil.getAttributeAsBoolean(top10, "top");
		double val = 0.0;
		if (DomUtil.hasAttribute(top10, "val"))
			val = DomUtil.getAttributeAsDouble(top10, "val");
		autoFilterRecord.initializeTop10Filter(String.valueOf(filterVal), Top,
				percent, (int) val);
	}

	/**
	 * Parses the VML shapes named by the legacyDrawing relation, then loads comments from the
	 * sheet's comments relation if one exists and otherwise clears every comment of the sheet.
	 * Without a legacyDrawing element nothing happens.
	 */
	private void readLegacyDrawing(final Element worksheet,
			final RelationSet relations) throws SheetException {
		Element legacyDrawingEl = DomUtil.getChildNodeByTagName(worksheet, "legacyDrawing");
		if (legacyDrawingEl == null)
			return;

		Sheet sheet = context.sheetImpl();

		final String target = relations.getTarget(DomUtil.getAttribute(
				legacyDrawingEl, "r:id"));
		helper.ParseVmlShapes(archive, context, target);

		// read the comments
		String id = relations
				.FindRelationByContentType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
		if (id != null)
			helper.ParseComments(archive, context, id, this);
		else
			sheet.clearAllComments();
	}

	/**
	 * Header and footer drawings go through the same VML parser via their own relation.
	 */
	private void readLegacyDrawingHF(final Element worksheet,
			final RelationSet relations) throws SheetException {
		Element legacyDrawingEl = DomUtil.getChildNodeByTagName(worksheet, "legacyDrawingHF");
		if (legacyDrawingEl == null)
			return;
		final String target = relations.getTarget(DomUtil.getAttribute(
				legacyDrawingEl, "r:id"));
		helper.ParseVmlShapes(archive, context, target);
	}

	/**
	 * DrawingML drawings are handed to the helper through the drawing element's relation.
	 */
	private void readDrawing(final Element worksheet,
			final RelationSet relations) throws SheetException {
		Element legacyDrawingEl = DomUtil.getChildNodeByTagName(worksheet, "drawing");
		if (legacyDrawingEl == null)
			return;
		final String target = relations.getTarget(DomUtil.getAttribute(
				legacyDrawingEl, "r:id"));
		helper.ParseDrawings(archive, context, target);
	}

	/**
	 * Each dataValidation becomes a DataValidation over all areas of its space-separated sqref,
	 * with type, operator, error style, texts and formulas. Elements are processed from last to
	 * first, so the sheet receives them in reverse document order. Unknown operator and error
	 * style names give -1, and an unknown type gives eAny.
	 */
	private void readDataValidations(final Element worksheet)
			throws SheetException {
		final Element dataValidationsRoot = DomUtil.getChildNodeByTagName(worksheet, "dataValidations");

		if (dataValidationsRoot == null)
			return;

		final Sheet sheet = context.sheetImpl();

		// attributes of the dataValidations node:
		// disablePrompts, xWindow, yWindow
		ValidationPrompt promt = new ValidationPrompt();
		String prop = DomUtil.getAttribute(dataValidationsRoot, "disablePrompts");
		if (prop != null)
			promt.setPromtBoxVisible(prop.equalsIgnoreCase("true"));

		prop = DomUtil.getAttribute(dataValidationsRoot, "xWindow");
		if (prop != null)
			promt.setPromtBoxHPos(Integer.parseInt(prop));

		prop = DomUtil.getAttribute(dataValidationsRoot, "yWindow");

		if (prop != null)
			promt.setPromtBoxVPos(Integer.parseInt(prop));

		NodeList validations = DomUtil.getChildNodesByTagName(dataValidationsRoot, "dataValidation");

		for (int i = validations.getLength(); i > 0; i--) {
			DataValidation dataValidation = new DataValidation(sheet);

			Element el = (Element) validations.item(i - 1);

			// read the attributes of the data validation
			final String strCellRange = DomUtil.getAttribute(el, "sqref");

			final String sValType = DomUtil.getAttribute(el, "type");
			final String sAllowBlank = DomUtil.getAttribute(el, "allowBlank");
			String sMessage = DomUtil.getAttribute(el, "error");
			String sStyle = DomUtil.getAttribute(el, "errorStyle");
			String sTitle = DomUtil.getAttribute(el, "errorTitle");
			String sOperator = DomUtil.getAttribute(el, "operator");
			String sPromt = DomUtil.getAttribute(el, "prompt");
			String sPromtTitle = DomUtil.getAttribute(el, "promptTitle");
			final String sShowDropDown = DomUtil.getAttribute(el,
					"showDropDown");
			final String sShowErrMsg = DomUtil.getAttribute(el,
					"showErrorMessage");
			final String sShowInputMsg = DomUtil.getAttribute(el,
					"showInputMessage");

			// nodes formula1 formula2
			Element formula1 = DomUtil.getChildNodeByTagName(el, "formula1");
			Element formula2 = DomUtil.getChildNodeByTagName(el, "formula2");

			// the range may hold several areas separated by spaces
			String[] sqref = strCellRange.split(" ");
			final int len = sqref.length;
			RangeParser rangeParser = new RangeParser();
			CellRegion region = new CellRegion();
			for (int k = 0; k < len; k++) {
				String aString = sqref[k];

				CellRange2 range = rangeParser.getArea(aString);
				region.add(range);
			}
			String sForm1 = DomUtil.getValue(formula1);
			String sForm2 = DomUtil.getValue(formula2);

			// set values to validation object
			dataValidation.addAreas(region);
			dataValidation.setType(parseValidationType(sValType));
			dataValidation.setErrorBoxText(sMessage);

			dataValidation.setErrorBoxTitle(sTitle);
			dataValidation.setPromtBoxText(sPromt);
			dataValidation.setPromtBoxTitle(sPromtTitle);
			dataValidation.setErrorStyle(parseErrorStyle(sStyle));
			dataValidation.setOperator(parseValidationOperator(sOperator));

			if (sForm1 != null) {
				dataValidation.setFormula1(sForm1, 0, 0);
			}
			if (sForm2 != null) {
				dataValidation.setFormula2(sForm2, 0, 0);
			}

			sheet.addValidation(dataValidation);
		}
	}

	private int parseValidationOperator(String attr) {
		if (attr == null)
			return DataValidation.eBetween;
		else if (attr.equalsIgnoreCase("between"))
			return DataValidation.eBetween;
		else if (attr.equalsIgnoreCase("notBetween"))
			return DataValidation.eNotBetween;
		else if (attr.equalsIgnoreCase("equal"))
			return DataValidation.eEqual;
		else if (attr.equalsIgnoreCase("notEqual"))
			return DataValidation.eNotEqual;
		else if (attr.equalsIgnoreCase("greaterThan"))
			return DataValidation.eGreater;
		else if (attr.equalsIgnoreCase("lessThan"))
			return DataValidation.eLess;
		else if (attr.equalsIgnoreCase("greaterThanOrEqual"))
			return DataValidation.eGreaterOrEqual;
		else if (attr.equalsIgnoreCase("lessThanOrEqual"))
			return DataValidation.eLessOrEqual;
		return -1;
	}

	private int parseErrorStyle(String attr) {
		if (attr == null)
			return DataValidation.eStop;
		else if (attr.equalsIgnoreCase("stop"))
			return DataValidation.eStop;
		else if (attr.equalsIgnoreCase("warning"))
			return DataValidation.eWarning;
		else if (attr.equalsIgnoreCase("information"))
			return DataValidation.eInfo;
		return -1;
	}

	private int parseValidationType(String attr) {
		if (attr == null)
			return DataValidation.eAny;
		else if (attr.equalsIgnoreCase("none"))
			return DataValidation.eAny;
		else if (attr.equalsIgnoreCase("whole"))
			return DataValidation.eInteger;
		else if (attr.equalsIgnoreCase("decimal"))
			return DataValidation.eDecimal;
		else if (attr.equalsIgnoreCase("list"))
			return DataValidation.eUser;
		else if (attr.equalsIgnoreCase("date"))
			return DataValidation.eDate;
		else if (attr.equalsIgnoreCase("time"))
			return DataValidation.eTime;
		else if (attr.equalsIgnoreCase("textLength"))
			return DataValidation.eTextLength;
		else if (attr.equalsIgnoreCase("custom"))
			return DataValidation.eFormula;
		return DataValidation.eAny;
	}

	/**
	 * Receives the worksheet root and reads every conditionalFormatting child. The sqref may list
	 * several ranges, all of which receive the rules, and the top-left cell of the first range
	 * anchors relative references in rule formulas. A dxfId is looked up among the dxfs read from
	 * the styles part and passed through paletteFill.
	 */
	private void readConditionalFormats(final Element worksheet)
			throws SheetException {
		final Element condFormatesEl = worksheet;
		if (condFormatesEl == null)
			return;
		final Sheet sheet = context.sheetImpl();
		NodeList condFormats = DomUtil.getChildNodesByTagName(condFormatesEl, "conditionalFormatting");
		for (int p = 0; p < condFormats.getLength(); p++) {
			Element el = (Element) condFormats.item(p);
			final String sqref = DomUtil.getAttribute(el, "sqref");
			NodeList rules = DomUtil.getChildNodesByTagName(el, "cfRule");

			int len = rules.getLength();
			ConditionalRule2[] rulesOfCondFormat = new ConditionalRule2[len];
			RangeParser rangeParser = new RangeParser();
			int row = 0;
			int col = 0;

			CellRange2 range;
			String[] ranges = sqref.split(" ");
			CellRange2[] rangeArray = new CellRange2[ranges.length];
			for (int i = 0; i < ranges.length; i++) {
				range = rangeParser.getArea(ranges[i]);
				rangeArray[i] = range;
				if (i == 0) {
					row = rangeArray[i].getRow1();
					col = rangeArray[i].getCol1();
				}
			}

			for (int i = 0; i < len; i++) {
				rulesOfCondFormat[i] = new ConditionalRule2(sheet);
				Element rule = (Element) rules.item(i);
				final String type = DomUtil.getAttribute(rule, "type");
				rulesOfCondFormat[i].setType(getCFType(type));

				final String dxfId = DomUtil.getAttribute(rule, "dxfId");
				if (DomUtil.hasAttribute(rule, "priority"))
					rulesOfCondFormat[i].m_priority = DomUtil
							.getAttributeAsInt(rule, "priority");
				if (DomUtil.hasAttribute(rule, "stopIfTrue"))
					rulesOfCondFormat[i].m_stopIfTrue = DomUtil
							.getAttributeAsBoolean(rule, "stopIfTrue");
				if (dxfId != null) {
					CellStyle style = (CellStyle) dxfs.get(Integer
							.parseInt(dxfId));
					rulesOfCondFormat[i].setCustomFormat(paletteFill(style));
				}
				final String operator = DomUtil.getAttribute(rule, "operator");

				if (operator != null)
					rulesOfCondFormat[i]
							.setOperatorDrectly(getCFOperator(operator));

				final String text = DomUtil.getAttribute(rule, "text");
				if (text != null)
					rulesOfCondFormat[i].setContainText(text);

				// Only the first two formula children are used, as formula1 and formula2;
				// colorScale, dataBar and iconSet children fill the rule's own objects.
				NodeList formulas = rule.getChildNodes();
				String content = "";

				int j = 0;
				Element iconSetNode = null;
				Element colorScaleNode = null;
				Element dataBarNode = null;
				for (int k = 0; k < formulas.getLength(); k++) {
					Node child = formulas.item(k);
					if (!(child instanceof Element))
						continue;
					Element childElement = (Element) child;
					if ("formula".equals(child.getNodeName())) {
						if (j == 0) {
							content = DomUtil.getValue(childElement);
							rulesOfCondFormat[i].setFormula1(content, row, col);
							j++;
						} else if (j == 1) {
							content = DomUtil.getValue(childElement);
							rulesOfCondFormat[i].setFormula2(content, row, col);
							j++;
						}
					} else if ("colorScale".equals(child.getNodeName())) {
						colorScaleNode = childElement;
						readColorScale(colorScaleNode, rulesOfCondFormat[i]
								.getColorScale());
					} else if ("dataBar".equals(child.getNodeName())) {
						dataBarNode = childElement;
						readDataBar(dataBarNode, rulesOfCondFormat[i]
								.getDatabar());
					} else if ("iconSet".equals(child.getNodeName())) {
						iconSetNode = childElement;
						readIconSet(iconSetNode, rulesOfCondFormat[i]
								.getIconSet());
					}
				}
			}

			// Rules are sorted by ascending priority. Arrays.sort on objects is stable, so rules
			// with equal priority keep document order, and a rule without a priority attribute
			// keeps whatever priority ConditionalRule2 starts with.
			Arrays.sort(rulesOfCondFormat, new Comparator() {
				public int compare(ConditionalRule2 a, ConditionalRule2 b) {
					if (a.m_priority > b.m_priority)
						return 1;
					if (a.m_priority < b.m_priority)
						return -1;
					return 0;
				}

				public int compare(Object a, Object b) {
					return compare((ConditionalRule2) a,
							(ConditionalRule2) b);
				}
			});

			sheet.addConditionalFormatsWithoutShrink(rulesOfCondFormat, rangeArray);
		}
	}

	/**
	 * The icon set type defaults to 3 when absent, the code parseIconSetName gives
	 * "3TrafficLights1". Thresholds are written into the array returned by getIconCriteria in cfvo
	 * order, so more cfvo elements than that array holds throw an index error.
	 */
	private void readIconSet(Element iconSetNode, IconSetRule iconSet) {
		// icon set
		int type = 3;
		if (DomUtil.hasAttribute(iconSetNode, "iconSet"))
			type = parseIconSetName(DomUtil.getAttribute(iconSetNode, "iconSet"));
		iconSet.setIconSet(type);
		//percent
		if (DomUtil.hasAttribute(iconSetNode, "percent"))
			iconSet.setPercentileValues(DomUtil.getAttributeAsBoolean(iconSetNode, "percent"));
		//reverse
		if (DomUtil.hasAttribute(iconSetNode, "reverse"))
			iconSet.setReverseOrder(DomUtil.getAttributeAsBoolean(iconSetNode, "reverse"));
		//showValue
		if (DomUtil.hasAttribute(iconSetNode, "showValue"))
			iconSet.setShowIconOnly(DomUtil.getAttributeAsBoolean(iconSetNode, "showValue"));

		//cfvo for each icon
		CfValue[] valUpperLimiter = iconSet.getIconCriteria();
		NodeList childNodes = iconSetNode.getChildNodes();
		int j = 0;
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node child = childNodes.item(i);
			if (!(child instanceof Element))
				continue;
			Element childElement = (Element) child;

			if ("cfvo".equals(child.getNodeName())) {
				CfValue temp = new CfValue();
				readCfvo(childElement, temp);
				valUpperLimiter[j] = temp;
				j++;
			}
		}
	}

	/**
	 * Only the first two cfvo elements are used, as minimum and maximum; later ones are ignored.
	 * The bar colour is turned into an AWT Color from its RGB value.
	 */
	private void readDataBar(final Element dataBarNode, final DataBarRule dataBar) {
		//minLength
		if (DomUtil.hasAttribute(dataBarNode, "minLength"))
			dataBar.setPercentMin(DomUtil.getAttributeAsInt(dataBarNode, "minLength"));
		//maxLength
		if (DomUtil.hasAttribute(dataBarNode, "maxLength"))
			dataBar.setPercentMax(DomUtil.getAttributeAsInt(dataBarNode, "maxLength"));
		//showValue
		if (DomUtil.hasAttribute(dataBarNode, "showValue"))
			dataBar.setShowValue(DomUtil.getAttributeAsBoolean(dataBarNode, "showValue"));

		//min allowed, max allowed, bar color: cfvo, cfvo, color
		NodeList childNodes = dataBarNode.getChildNodes();
		int j = 0;
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node child = childNodes.item(i);
			if (!(child instanceof Element))
				continue;
			Element childElement = (Element) child;

			if ("cfvo".equals(child.getNodeName())) {
				CfValue cfvoTemp = new CfValue();
				readCfvo(childElement, cfvoTemp);
				switch(j) {
				case 0:
					dataBar.setMinPoint(cfvoTemp);
					break;
				case 1:
					dataBar.setMaxPoint(cfvoTemp);
					break;
				default:
					break;
				}
				j++;
			} else if ("color".equals(child.getNodeName())) {
				dataBar.setBarColor(new Color(readColor(childElement).getRGB()));
			}
		}
	}

	private void readColorScale(final Element colorXml,
			final ConditionalColorScale colorScale) {
		// each color applies to the cfvo at the same position
		ArrayList colorValues = colorScale.getCriteria();
		// Existing criteria are cleared before reading; the j-th colour goes to the j-th cfvo read
		// so far, so three cfvo followed by three colours pair up in order, while a colour that
		// comes before its cfvo throws an index error.
		colorValues.clear();
		NodeList childNodes = colorXml.getChildNodes();
		int j = 0;
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node child = childNodes.item(i);
			if (!(child instanceof Element))
				continue;
			Element childElement = (Element) child;

			if ("cfvo".equals(child.getNodeName())) {
				ColorFormatItem cfvoTemp = new ColorFormatItem();
				readCfvo(childElement, cfvoTemp);
				colorValues.add(cfvoTemp);
			} else if ("color".equals(child.getNodeName())) {
				((ColorFormatItem)colorValues.get(j)).setFormatColorRGB(readColor(childElement));
				j++;
			}
		}
	}

	/**
	 * A type attribute is required: without it parseCfvoType receives null and throws
	 * NullPointerException. val may be absent and is stored as null.
	 */
	private void readCfvo(final Element childElement,final CfValue cfvoTemp) {
		//type value
		String type = null, value = null;
		if (DomUtil.hasAttribute(childElement, "type"))
			type = DomUtil.getAttribute(childElement, "type");
		if (DomUtil.hasAttribute(childElement, "val"))
			value = DomUtil.getAttribute(childElement, "val");
		cfvoTemp.setType(parseCfvoType(type));
		cfvoTemp.setValue(value);
	}

	/**
	 * Unknown names give 0, the code for "3Arrows".
	 */
	private int parseIconSetName(String name) {
		if (name.equalsIgnoreCase("3Arrows"))
			return 0;
		else if (name.equalsIgnoreCase("3ArrowsGray"))
			return 1;
		else if (name.equalsIgnoreCase("3Flags"))
			return 2;
		else if (name.equalsIgnoreCase("3TrafficLights1"))
			return 3;
		else if (name.equalsIgnoreCase("3TrafficLights2"))
			return 4;
		else if (name.equalsIgnoreCase("3Signs"))
			return 5;
		else if (name.equalsIgnoreCase("3Symbols"))
			return 6;
		else if (name.equalsIgnoreCase("3Symbols2"))
			return 7;
		else if (name.equalsIgnoreCase("4Arrows"))
			return 8;
		else if (name.equalsIgnoreCase("4ArrowsGray"))
			return 9;
		else if (name.equalsIgnoreCase("4RedToBlack"))
			return 10;
		else if (name.equalsIgnoreCase("4Rating"))
			return 11;
		else if (name.equalsIgnoreCase("4TrafficLights"))
			return 12;
		else if (name.equalsIgnoreCase("5Arrows"))
			return 13;
		else if (name.equalsIgnoreCase("5ArrowsGray"))
			return 14;
		else if (name.equalsIgnoreCase("5Rating"))
			return 15;
		else if (name.equalsIgnoreCase("5Quarters"))
			return 16;
		else
			return 0;
	}

	/**
	 * Unknown types give 0, the same as "num".
	 */
	private int parseCfvoType(String typeItem) {
		if(typeItem.equalsIgnoreCase("num"))
			return 0;
		else if (typeItem.equalsIgnoreCase("min"))
			return 1;
		else if (typeItem.equalsIgnoreCase("max"))
			return 2;
		else if (typeItem.equalsIgnoreCase("percent"))
			return 3;
		else if (typeItem.equalsIgnoreCase("formula"))
			return 4;
		else if (typeItem.equalsIgnoreCase("percentile"))
			return 5;
		return 0;
	}

	/**
	 * Reads rows and cells. Row numbers are 1-based in the file and become 0-based here. Row
	 * properties are applied only when the row's height differs from the default, it has a custom
	 * format, or it is hidden, collapsed or outlined. Each cell gets its own copy of its style, an
	 * optional formula, and a value whose meaning depends on the t attribute; a cell without a
	 * formula of its own but inside an array formula's range reuses that formula.
	 */
	private void readSheetData(final Element sheetData) throws SheetException {
		if (sheetData == null)
			return;
		Sheet sheet = context.sheetImpl();
		Workbook wb = context.bookImpl();
		RangeParser rangeParser = new RangeParser();
		// shared formulas
		ArrayList si = new ArrayList();
		// ranges of the array formulas read so far
		Map arrayFormulaRanges = new HashMap();
		CellArray ca;

		final NodeList rows = DomUtil.getChildNodesByTagName(sheetData, "row");
		for (int i = 0; i < rows.getLength(); i++) {
			Element row = (Element) rows.item(i);
			int rowHeight;
			int clm = 0;
			int outlineLevel = 0;
			int xfId = 0;
			int iRow = DomUtil.getAttributeAsInt(row, "r");
			boolean bCollapsed = DomUtil.getAttributeAsBoolean(row, "collapsed");
			boolean custFormat = DomUtil.getAttributeAsBoolean(row, "customFormat");
			boolean bCustomHeight = DomUtil.getAttributeAsBoolean(row, "customHeight");
			boolean hidden = DomUtil.getAttributeAsBoolean(row, "hidden");
			// ht is in points and stored in twentieths, so 15.75 gives 315.
			rowHeight = context.sheetImpl().getDefaultRowHeight();
			if (DomUtil.hasAttribute(row, "ht"))
				rowHeight = (int) (DomUtil.getAttributeAsDouble(row, "ht") * 20);
			if (DomUtil.hasAttribute(row, "outlineLevel"))
				outlineLevel = DomUtil.getAttributeAsInt(row, "outlineLevel");
			if (DomUtil.hasAttribute(row, "s"))
				xfId = DomUtil.getAttributeAsInt(row, "s");
			if (iRow >= 0) {
				// spans gives column numbers such as "1:5"; parsing that as an area and
				// transposing turns it into a column range whose last column sizes the row's cell
				// array. Only the first span group before a space is used, and without spans the
				// row starts sized for one cell.
				if (DomUtil.hasAttribute(row, "spans")) {
					String str = DomUtil.getAttribute(row, "spans");
					if (str.indexOf(' ') != -1)
						str = str.substring(0, str.indexOf(' '));
					CellRange2 spanRang = rangeParser.getArea(str);
					spanRang.transpose();
					clm = spanRang.getCol2();
				}
				ca = context.sheetImpl().initRow(iRow - 1);
				ca.setSize(clm + 1, false);
				// Rows not marked hidden are explicitly unhidden, which undoes a zeroHeight
				// default from sheetFormatPr for each row listed.
				if (!hidden)
					context.sheetImpl().setRowHidden(iRow - 1, iRow - 1, false);
				CellFormat style;
				// A height that differs from the default also counts as custom. A row style index
				// above the format count falls back to 0, and the row's format comes from its s
				// attribute only when customFormat is set, otherwise from format 0.
				bCustomHeight |= rowHeight != context.sheetImpl()
						.getDefaultRowHeight();
				int DXFSize = cellFormats.size();
				if (bCustomHeight || custFormat || hidden || bCollapsed
						|| outlineLevel != 0) {
					if (xfId > DXFSize)
						xfId = 0;
					style = wb.newFormat((CellFormat) cellFormats
							.get(custFormat ? xfId : 0));
					context.sheetImpl().setRowInfo(iRow - 1, iRow - 1,
							!bCustomHeight, context.sheetImpl()
									.getDefaultRowHeight() == rowHeight,
							rowHeight, style, outlineLevel, bCollapsed, hidden);
				}
				// The array-formula table is grown to cover every column this row may hold,
				// keeping the existing entries.
				if (arrayFormulas.length <= clm)
					arrayFormulas = (ArrayFormulaInfo[]) makeNewArray(
							arrayFormulas, clm + 1);
				NodeList cells = DomUtil.getChildNodesByTagName(row, "c");
				for (int j = 0; j < cells.getLength(); j++) {
					Element cell = (Element) cells.item(j);
					String r = DomUtil.getAttribute(cell, "r");
					String cellType = DomUtil.getAttribute(cell, "t");
					String cellStyle = DomUtil.getAttribute(cell, "s");
					CellPosition pos;
					// A cell whose reference cannot be parsed is skipped entirely.
					try {
						pos = rangeParser.getCell(r);
					} catch (FileException rc) {
						continue;
					}
					// cell types: 0 bool, 1 error, 2 inline string, 3 number,
					// 4 shared string, 5 formula string
					int t = 3;
					if (cellType != null)
						t = parseCellType(cellType);
					int s = 0;
					if (cellStyle != null)
						s = Integer.parseInt(cellStyle);
					CellFormat cFormat = wb.newFormat((CellFormat) cellFormats.get(s));
					double numVal = Double.NaN;
					boolean hasValue = false;
					SheetCell newCell = null;
					MutableText str = new MutableText();
					if (r.equalsIgnoreCase("C5")) {
						int aa = 0;
					}
					// A formula that fails to parse is skipped, so the cell still receives its
					// cached value and format below.
					Element fEl = DomUtil.getChildNodeByTagName(cell, "f");
					if (fEl != null) {
						try {
							newCell = readCellFormula(sheet, fEl, si, pos,
									arrayFormulaRanges);
						} catch (Exception rc) {
							// skip the incorrect formula
						}
					}
					// An inline string takes its text and runs from the is element.
					Element is = DomUtil.getChildNodeByTagName(cell, "is");
					if (is != null) {
						RichText richTexst = readRichText(DomUtil
								.getChildNodesByTagName(is, "r"));
						str = richTexst;
						hasValue = true;
					}
					Element v = DomUtil.getChildNodeByTagName(cell, "v");
					// Booleans, numbers and shared-string indexes are all read as doubles, error
					// text is mapped through parseErrorValue, and formula strings keep their text;
					// for type 2 the value stored below is the inline text.
					if (v != null) {
						hasValue = true;
						switch (t) {
						case 0:
						case 2:
						case 3:
						case 4:
							numVal = DomUtil.getValueAsDouble(v);
							break;
						case 1:
							String value = DomUtil.getValue(v);
							numVal = parseErrorValue(value);
							break;
						case 5:
							String tempV = DomUtil.getValue(v);
							str = new MutableText(tempV);
							break;
						default:
							hasValue = false;
							break;
						}
					}
					// A cell with no formula of its own is checked against the array formula
					// recorded for its column: inside the range it becomes a formula cell sharing
					// that formula, and outside it the slot is cleared so the array no longer
					// applies to that column.
					if (newCell == null
							&& arrayFormulas.length > pos.getCol()) {
						ArrayFormulaInfo aa = arrayFormulas[pos.getCol()];
						if (aa != null) {
							if (aa.contains(pos))
								newCell = newFormulaCell(sheet,
										pos.getRow(), pos.getCol(),
										aa.formula);
							else
								arrayFormulas[pos.getCol()] = null;
						}
					}
					// Formula cells receive the cached value too. A boolean is true for any
					// non-zero number, and a shared-string index such as v 3 takes entry 3 of
					// sharedStrings, keeping rich text runs through setMFCharBuffer.
					if (hasValue) {
						if (newCell == null)
							newCell = new SheetCell(sheet, cFormat);
						switch (t) {
						case 0:
							newCell.setValue(numVal != 0);
							break;
						case 1:
							newCell.setError((short) numVal);
							break;
						case 2:
							newCell.setValue(str);
							break;
						case 3:
							newCell.setValue(numVal);
							break;
						case 4:
							MutableText value = (MutableText) sharedStrings
									.get((int) numVal);
							if (value instanceof RichText)
								newCell.setMFCharBuffer((RichText) value);
							else
								newCell.setValue(value);
							break;
						case 5:
							newCell.setValue(str);
							break;
						default:
							break;
						}
					}
					// A cell with neither formula nor value is still created so its format is
					// kept; a formula cell gets the format set on it.
					if (newCell == null)
						newCell = new SheetCell(sheet, cFormat);
					else
						newCell.setFormat(cFormat);
					// growCells makes room for the column before the cell is placed; shrink runs
					// once all cells of the row are in.
					ca.growCells(pos.getCol());
					ca.setCell(pos.getCol(), newCell);
				}
				ca.shrink();
			}
		}
	}

	/**
	 * Creates an array of the same runtime component type as old, so the result can be cast back
	 * to the caller's array type; it copies up to the shorter length and leaves extra slots null,
	 * so growing a length-2 array to 5 keeps both entries and adds three nulls.
	 */
	public static Object[] makeNewArray(Object[] old, int nn) {
		Object[] n = (Object[]) java.lang.reflect.Array.newInstance(old
				.getClass().getComponentType(), nn);
		System.arraycopy(old, 0, n, 0, Math.min(old.length, nn));
		return n;
	}

	// formula types: 0 array, 1 data table, 2 normal, 3 shared
	private SheetCell readCellFormula(Sheet sheet, Element fEl,
			ArrayList sharedCands, CellPosition pos, Map afs)
			throws FileException, IOException, FormulaException {
		// Parses one f element into a formula cell. A shared follower, whose si was already seen,
		// reuses the master's parsed formula and returns null when that slot is empty; a master is
		// parsed and stored at its si. An array master records its range in afs and arrayFormulas,
		// while any non-array formula inside a recorded array range returns null so readSheetData
		// links the cell to the array. Parse errors are printed with the cell and rethrown.
		CellRange2 ref = null;
		int si = -1;
		int t = 2;
		RangeParser rangeParser = new RangeParser();
		Workbook wb = context.bookImpl();
		final String refString = DomUtil.getAttribute(fEl, "ref");
		if (refString != null)
			ref = rangeParser.getArea(refString);
		if (DomUtil.hasAttribute(fEl, "si"))
			si = DomUtil.getAttributeAsInt(fEl, "si");
		if (DomUtil.hasAttribute(fEl, "t"))
			t = parseFormulaType(DomUtil.getAttribute(fEl, "t"));

		if (t == 3 && si < sharedCands.size()) {
			Object forCand = sharedCands.get(si);
			return (forCand != null) ? newFormulaCell(
					sheet, pos.getRow(), pos.getCol(), (FormulaRef) forCand)
					: null;
		}
		String strF = DomUtil.getValue(fEl);
		boolean doubt = true;
		// For non-array formulas, any recorded array range containing the cell wins and the
		// formula is dropped; an array master is added to afs keyed by a copy of its range.
		if (t != 0) {
			java.util.Iterator it = afs.keySet().iterator();
			while (it.hasNext()) {
				if (((CellRange2) it.next()).contains(pos))
					doubt = false;
			}
		} else
			afs.put(new CellRange2(ref), strF);
		if (!doubt)
			return null;
		// External book numbers are resolved and "#REF" text replaced before parsing, as for
		// defined names; array formulas add 16384 to the parse flags.
		strF = resolveString(strF);
		if (strF == null || strF.indexOf("#REF") != -1)
			strF = "#REF!";
		if (strF.endsWith("NewLRE(K40,L40)")) {
			int aa = 0;
			aa++;
		}
		StringParser pars = wb.getGroup().getStringParser(strF);
		CalcEngine eng = wb.getCalcEngine();
		ResolvableFormula formulaCand = null;
		try {
			formulaCand = eng
					.parse(
							pars,
							wb,
							sheet,
							pos.getRow(),
							pos.getCol(),
							0x3000
									| (t == 0 ? 16384
											: 0)
									| 0x400000, null, wb
									.getGroup()
									.getBasicLocaleInfo(1073741828));
		} catch (FormulaException xs) {
			System.err.println("Cell address:" + pos.toString()
					+ " Formula:" + strF);
			throw xs;
		} finally {
			// The parser is returned to the group whether or not parsing succeeds.
			wb.getGroup().release(pars);
		}
		// The shared list is padded with nulls up to si, so masters may arrive with any index.
		if (t == 3) {
			while (sharedCands.size() <= si)
				sharedCands.add(null);
			sharedCands.set(si, formulaCand);

		}
		// The column table is widened to the array's last column and every column of the range
		// points to the same info, so "C3:E5" fills columns 2 to 4; the formula is given its array
		// range before it is shared.
		if (t == 0) {
			if (arrayFormulas.length <= ref.getCol2()) {
				ArrayFormulaInfo[] nArrayFormulas = new ArrayFormulaInfo[ref
						.getCol2() + 1];
				if (arrayFormulas.length > 0)
					System.arraycopy(arrayFormulas, 0, nArrayFormulas, 0,
							arrayFormulas.length);
				arrayFormulas = nArrayFormulas;
			}

			((FormulaRef) formulaCand).setArrayRange(eng, ref.getRow1(), ref.getCol1(),
					ref.getRow2(), ref.getCol2());
			ArrayFormulaInfo afi = new ArrayFormulaInfo((FormulaRef) formulaCand, ref);
			for (int i1 = ref.getCol1(); i1 <= ref.getCol2(); i1++)
				arrayFormulas[i1] = afi;
		}
		return (formulaCand != null) ? newFormulaCell(sheet,
				pos.getRow(), pos.getCol(), (FormulaRef) formulaCand)
				: null;
	}

	/**
	 * Creates the calculating cell through the sheet at the given position and attaches the
	 * formula; readSheetData sets the cell's format afterwards.
	 */
	private SheetCell newFormulaCell(Sheet sheet, int row, int col,
			FormulaRef forCand) {
		SheetCell cell = sheet.newCalcCell(row, col, false, true, false);
		cell.setFormula(forCand);
		return cell;
	}

	/**
	 * Unknown types give 0, so they are handled as array formulas.
	 */
	int parseFormulaType(String ft) {
		if (ft.equalsIgnoreCase("array"))
			return 0;
		else if (ft.equalsIgnoreCase("dataTable"))
			return 1;
		else if (ft.equalsIgnoreCase("normal"))
			return 2;
		else if (ft.equalsIgnoreCase("shared"))
			return 3;
		return 0;
	}

	/**
	 * Accepts both the bare names and the displayed error text; anything unknown maps to 7, the
	 * same as #N/A.
	 */
	int parseErrorValue(String val) {
		if (val.equalsIgnoreCase("NULL") || val.equalsIgnoreCase("#NULL!"))
			return 1;
		else if (val.equalsIgnoreCase("DIV0") || val.equalsIgnoreCase("#DIV/0!"))
			return 2;
		else if (val.equalsIgnoreCase("VALUE") || val.equalsIgnoreCase("#VALUE!"))
			return 3;
		else if (val.equalsIgnoreCase("REF") || val.equalsIgnoreCase("#REF!"))
			return 4;
		else if (val.equalsIgnoreCase("NAME") || val.equalsIgnoreCase("#NAME?"))
			return 5;
		else if (val.equalsIgnoreCase("NUM") || val.equalsIgnoreCase("#NUM!"))
			return 6;
		else if (val.equalsIgnoreCase("NA") || val.equalsIgnoreCase("#N/A"))
			return 7;
		return 7;
	}

	/**
	 * Unknown types give 3 and the value is stored as a number.
	 */
	int parseCellType(String attr) {
		if (attr.equalsIgnoreCase("b"))
			return 0;
		else if (attr.equalsIgnoreCase("e"))
			return 1;
		else if (attr.equalsIgnoreCase("inlineStr"))
			return 2;
		else if (attr.equalsIgnoreCase("n"))
			return 3;
		else if (attr.equalsIgnoreCase("s"))
			return 4;
		else if (attr.equalsIgnoreCase("str"))
			return 5;
		return 3;
	}

	private void readHyperlinks(final Element hyperlinks,
			final RelationSet relations) throws SheetException {
		if (hyperlinks == null)
			return;
		Sheet sheet = (Sheet) context.sheet();
		NodeList list = DomUtil.getChildNodesByTagName(hyperlinks,
				"hyperlink");
		for (int i = 0; i < list.getLength(); i++) {
			Element hyperlink = (Element) list.item(i);
			final String refString = DomUtil.getAttribute(hyperlink, "ref");
			final String rid = DomUtil.getAttribute(hyperlink, "r:id");
			final String tooltip = DomUtil.getAttribute(hyperlink, "tooltip");
			final String display = DomUtil.getAttribute(hyperlink, "display");
			String location = DomUtil.getAttribute(hyperlink, "location");
			RangeParser rangeParser = new RangeParser();
			CellRange2 range = rangeParser.getArea(refString);
			// link kinds: 0 inside the book, 1 web or mail, 3 file, 4 path
			int kind;
			if (rid != null) {
				location = relations.getTarget(rid);
				if (location.startsWith("file:///")) {
					location = location.substring("file:///".length());
					kind = 3;
				} else if (location.startsWith("mailto:")) {
					kind = 1;
				} else
					kind = (location.indexOf("://") >= 0) ? 1 : 4;
			} else
				kind = 0;
			if (location == null)
				location = "";
			location = location.replaceAll("%20", " ");
			sheet.addHyperlink(range
					.getRow1(),
					range.getCol1(), range.getRow2(), range
							.getCol2(), location, kind, tooltip, false,
					false).setLinkShowString(display);
		}
	}

	/**
	 * min and max are 1-based and inclusive and become 0-based. Width defaults to the sheet
	 * default converted back to characters and is stored times 256, so width 10.71 gives 2741.
	 * Outline levels above 7 are capped at 7, an entry with min or max of 0 or less is skipped,
	 * and the style index takes a copy of that cell format.
	 */
	private void readCols(final Element cols) throws SheetException {
		if (cols == null)
			return;
		Sheet sheet = (Sheet) context.sheet();
		Workbook wb = context.bookImpl();
		final NodeList colNodes = DomUtil.getChildNodesByTagName(cols, "col");
		for (int i = 0; i < colNodes.getLength(); i++) {
			Element col = (Element) colNodes.item(i);
			int outlineLevel = 0;
			int xfId = 0;
			double dWidth = sheet.getDefaultColWidth() / 256.;
			int min = DomUtil.getAttributeAsInt(col, "min");
			int max = DomUtil.getAttributeAsInt(col, "max");
			boolean hidden = DomUtil.getAttributeAsBoolean(col, "hidden");
			DomUtil.getAttributeAsBoolean(col, "bestFit");
			boolean collapsed = DomUtil.getAttributeAsBoolean(col,"collapsed");
			boolean custom = DomUtil.getAttributeAsBoolean(col, "customWidth");

			if (DomUtil.hasAttribute(col, "outlineLevel"))
				outlineLevel = DomUtil.getAttributeAsInt(col, "outlineLevel");
			if (DomUtil.hasAttribute(col, "style"))
				xfId = DomUtil.getAttributeAsInt(col, "style");
			if (DomUtil.hasAttribute(col, "width"))
				dWidth = DomUtil.getAttributeAsDouble(col, "width");
			if (outlineLevel > 7)
				outlineLevel = 7;
			if (min <= 0 || max <= 0)
				continue;
			sheet.setColFormat(min - 1, max - 1, false, (int) (dWidth * 256),
					wb.newFormat((CellFormat) cellFormats.get(xfId)), outlineLevel,
					collapsed, hidden);
		}
	}

	/**
	 * Keeps the custom sheet views as serialised XML without the declaration, ignoring
	 * serialisation failures, then records each view's printer settings relation as a Control and
	 * adds its part path to the book's preserve list, as readPageSetup does.
	 */
	private void readCustomSheetViews(final Element customViews,
			final RelationSet relations) throws SheetException {
		if (customViews == null)
			return;
		Sheet sheet = (Sheet) context.sheet();
		Workbook wb = sheet.m_book;
		String relName;
		try {
			StringWriter writer = new StringWriter();
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			transformer.transform(new DOMSource(customViews),
					new StreamResult(writer));
			String result = writer.toString();
			sheet.setCustomSheetViews(result.substring(result.indexOf("?>") + 2));
		} catch (TransformerException te) {
		}
		final NodeList views = DomUtil.getChildNodesByTagName(customViews,
				"customSheetView");
		for (int i = 0; i < views.getLength(); i++) {
			Element view = (Element) views.item(i);
			Element pageSetup = DomUtil.getChildNodeByTagName(view, "pageSetup");
			if (pageSetup != null) {
				final String rid = DomUtil.getAttribute(pageSetup, "r:id");
				if (rid != null) {
					Relation rel = relations.getRelation(rid);
					WorkbookReader.Control control = new WorkbookReader.Control();
					control.caption = rid;
					control.target = rel;
					sheet.getControls().add(control);
					String path = "xl/worksheets";
					path = CombinePath(path, rel.getTarget());
					relName = path;
					wb.getPreserveRelTarget().add(relName);
				}
			}
		}
	}

	/**
	 * Each mergeCell with a ref is merged directly; entries without ref are skipped.
	 */
	private void readMergeCells(final Element mergeCells) throws SheetException {
		if (mergeCells == null)
			return;
		Sheet sheet = (Sheet) context.sheet();
		final NodeList mergeCellNodes = DomUtil.getChildNodesByTagName(mergeCells, "mergeCell");
		for (int i = 0; i < mergeCellNodes.getLength(); i++) {
			final String refString = DomUtil.getAttribute((Element) mergeCellNodes.item(i), "ref");
			if (refString != null) {
				RangeParser rangeParser = new RangeParser();
				CellRange2 range = rangeParser.getArea(refString);
				sheet.mergeCellsDirect(range.getRow1(), range.getCol1(),
						range.getRow2(), range.getCol2(), false);
			}
		}
	}

	/**
	 * Marks alignment as used whenever the element exists. Vertical and horizontal names use the
	 * same codes as readDxf, and an unknown name leaves the current value, which for vertical is
	 * the baseline 2 from readCellFormats. wrapText and shrinkToFit are turned on by mere
	 * presence, so a value of "0" also turns them on.
	 */
	private void readCellAlignment(final Element xfNode,final CellFormat aStyle)throws SheetException {
		Element nnode = DomUtil.getChildNodeByTagName(xfNode, "alignment");
		if (nnode == null)
			return;
		aStyle.m_bUseAlignmentAndWrap = true;
		final String verticalAlignment = DomUtil.getAttribute(nnode, "vertical");
		final String horizontalAlignment = DomUtil.getAttribute(nnode, "horizontal");
		final String indent = DomUtil.getAttribute(nnode, "indent");
		final String wrapText = DomUtil.getAttribute(nnode, "wrapText");
		final String shrinkToFit = DomUtil.getAttribute(nnode, "shrinkToFit");
		final String textRotation = DomUtil.getAttribute(nnode, "textRotation");
		final String readingOrder = DomUtil.getAttribute(nnode, "readingOrder");
		if (verticalAlignment != null) {
			if (verticalAlignment.equalsIgnoreCase("Top")) {
				aStyle.m_eVAlignment = 0;
			}else if (verticalAlignment.equalsIgnoreCase("Center")) {
				aStyle.m_eVAlignment = 1;
			}else if (verticalAlignment.equalsIgnoreCase("Bottom")) {
				aStyle.m_eVAlignment = 2;
			}else if (verticalAlignment.equalsIgnoreCase("justify")) {
				aStyle.m_eVAlignment = 3;
			}else if (verticalAlignment.equalsIgnoreCase("distributed")) {
				aStyle.m_eVAlignment = 4;
			}
		}
		if (horizontalAlignment != null) {
			if (horizontalAlignment.equalsIgnoreCase("General")) {
				aStyle.setHorizontalAlignment((short) 0);
			} else if (horizontalAlignment.equalsIgnoreCase("Left")) {
				aStyle.setHorizontalAlignment((short) 1);
			} else if (horizontalAlignment.equalsIgnoreCase("Center")) {
				aStyle.setHorizontalAlignment((short) 2);
			} else if (horizontalAlignment.equalsIgnoreCase("Right")) {
				aStyle.setHorizontalAlignment((short) 3);
			} else if (horizontalAlignment.equalsIgnoreCase("Fill")) {
				aStyle.setHorizontalAlignment((short) 4);
			} else if (horizontalAlignment.equalsIgnoreCase("Justify")) {
				aStyle.setHorizontalAlignment((short) 5);
			} else if (horizontalAlignment.equalsIgnoreCase("Across")
					|| horizontalAlignment.equalsIgnoreCase("centerContinuous")) {
				aStyle.setHorizontalAlignment((short) 6);
			} else if (horizontalAlignment.equalsIgnoreCase("distributed")) {
				aStyle.setHorizontalAlignment((short) 7);
			}
		}
		if (wrapText != null) {
			aStyle.m_bWrap = true;
		}
		if (shrinkToFit != null) {
			aStyle.m_bShrinkToFit = true;
		}
		if (textRotation != null) {
			aStyle.m_eOrientation =	(short) convertRotation(Integer.parseInt(textRotation));
		}
		if (indent != null) {
			aStyle.setIndent(Integer.parseInt(indent));
		}
		if (readingOrder != null) {
			aStyle.m_eReadingOrder = (short) Integer.parseInt(readingOrder);
		}
	}

	/**
	 * Maps the file's rotation to the internal value: values up to 90 pass through, 91 to 180
	 * become 90 minus the value, so 135 gives -45, 255 becomes 91, and any other value above 180
	 * becomes 0.
	 */
	private int convertRotation(int rotation) {
		int newRotation;
		if (rotation > 90) {
			if (rotation > 180) {
				if (rotation == 255)
					newRotation = 91;// stacked text
				else
					newRotation = 0;
			} else
				newRotation = 90 - rotation;
		} else {
			newRotation = rotation;
		}

		return newRotation;
	}

	/**
	 * Overlays one xf on the baseline format built by readCellFormats. A numFmtId of "0", or none,
	 * keeps value format 0; a custom code found in numFormats is parsed into a newly registered
	 * spec, and any other id takes the book's value format with that number. Font, fill and border
	 * ids index the lists read earlier and throw an index error when out of range.
	 */
	private CellFormat readCellFormat(final Element xfNode,final CellFormat aStyle) throws SheetException {
		Workbook wb = context.bookImpl();
		final String numFmtId = DomUtil.getAttribute(xfNode, "numFmtId");
		final String fontId = DomUtil.getAttribute(xfNode, "fontId");
		final String fillId = DomUtil.getAttribute(xfNode, "fillId");
		final String borderId = DomUtil.getAttribute(xfNode, "borderId");
		DomUtil.getAttribute(xfNode, "xfId");
		final String quotePrefix = DomUtil.getAttribute(xfNode, "quotePrefix");
		DomUtil.getAttribute(xfNode, "applyNumberFormat");
		DomUtil.getAttribute(xfNode, "applyFont");
		DomUtil.getAttribute(xfNode, "applyFill");
		DomUtil.getAttribute(xfNode, "applyBorder");
		DomUtil.getAttribute(xfNode, "applyAlignment");
		DomUtil.getAttribute(xfNode, "applyProtection");
		if (numFmtId != null && !numFmtId.equalsIgnoreCase("0")) {
			aStyle.m_bUseFormat = true;
			String formatCode = (String) numFormats.get(numFmtId);
			NumberFormatSpec spec;
			if (formatCode != null) {
				spec = new NumberFormatSpec(0, false);
				NumberFormatSettings info = wb.getGroup().getBasicLocaleInfo(
						1073741825);
				StringParser parser = new StringParser(wb.getGroup(),
						new MutableText(formatCode));
				spec.parse(wb.getGroup(), parser, null, info);
				aStyle.assignValueFormat(wb.newValueFormat(spec));
			} else {
				aStyle.assignValueFormat(wb.getValueFormat(Integer
						.parseInt(numFmtId)));
			}
		}
		if (fontId != null) {
			aStyle.m_bUseFont = true;
			final int iFontId = Integer.parseInt(fontId);
			Font font = wb.newFont((Font) fonts.get(iFontId));
			aStyle.setFont(font);
			// A font whose colour index is 4 has that colour replaced with ColorValue(0) on the
			// cell format's font.
			if (font.getColor().getIndex() == 4) {
				aStyle.m_font.setColor(new ColorValue(0));
			}
		}
		if (fillId != null) {
			final int iFillId = Integer.parseInt(fillId);
			FillPatternData fill = (FillPatternData) fillList.get(iFillId);
			aStyle.gradientStyle = fill.GradientStyle;
			aStyle.gradientVar = fill.GradientVariant;
			aStyle.setPattern(fill.pattern, fill.foreground, fill.background);
			aStyle.m_bUsePattern = true;
		}
		// Only border slots with a non-zero style are copied, so a side given as none keeps the
		// baseline border; the diagonal directions are copied only together with a diagonal style.
		if (borderId != null) {
			aStyle.m_bUseBorder = true;
			context.bookImpl().getPalette();
			final int iBorderId = Integer.parseInt(borderId);
			BordersData borders = (BordersData) borderList.get(iBorderId);
			if (borders.BorderStyle[0] != 0) {
				aStyle.m_border.m_nTopStyle = (byte) borders.BorderStyle[0];
				aStyle.m_border.m_nTopColor = borders.BorderColorIndex[0];
			}
			if (borders.BorderStyle[1] != 0) {
				aStyle.m_border.m_nBottomStyle = (byte) borders.BorderStyle[1];
				aStyle.m_border.m_nBottomColor = borders.BorderColorIndex[1];
			}
			if (borders.BorderStyle[2] != 0) {
				aStyle.m_border.m_nLeftStyle = (byte) borders.BorderStyle[2];
				aStyle.m_border.m_nLeftColor = borders.BorderColorIndex[2];
			}
			if (borders.BorderStyle[3] != 0) {
				aStyle.m_border.m_nRightStyle = (byte) borders.BorderStyle[3];
				aStyle.m_border.m_nRightColor = borders.BorderColorIndex[3];
			}
			if (borders.BorderStyle[4] != 0) {
				aStyle.m_border.m_nDiagonalStyle = (byte) borders.BorderStyle[4];
				aStyle.m_border.m_nDiagonalColor = borders.BorderColorIndex[4];
				aStyle.m_border.m_bDiagonalUp = borders.m_bDiagonalUp;
				aStyle.m_border.m_bDiagonalDown = borders.m_bDiagonalDown;
			}
		}
		if (xfNode != null)
			readCellAlignment(xfNode, aStyle);
		final Element protection = DomUtil.getChildNodeByTagName(xfNode, "protection");
		// Protection is marked used whenever the element exists; locked and hidden change only
		// when their attributes are present, otherwise keeping the baseline of locked and not
		// hidden.
		if (protection != null) {
			aStyle.m_bUseLockedAndHidden = true;
			if (DomUtil.hasAttribute(protection, "locked"))
				aStyle.m_bLocked = DomUtil.getAttributeAsBoolean(protection,
						"locked");
			if (DomUtil.hasAttribute(protection, "hidden"))
				aStyle.m_bHidden = DomUtil.getAttributeAsBoolean(protection,
						"hidden");
		}
		// Only the value "1" sets the apostrophe flag; "true" does not.
		if (quotePrefix != null && quotePrefix.equalsIgnoreCase("1"))
			aStyle.IsFirstSymbolApostrophe = true;
		return aStyle;
	}

	/**
	 * Each tablePart child with an r:id is resolved through the sheet's relations and parsed by
	 * the helper; other children and text nodes are ignored.
	 */
	private void readTableParts(final Sheet sheet, final Element ealement,
			RelationSet relations) {
		if (ealement==null) return;
		NodeList list = ealement.getChildNodes();
		for (int i = 0; i < list.getLength(); ++i) {
			Node child = list.item(i);
			if (!(child instanceof Element)) continue;
			Element childElement1 = (Element)child;
			if ("tablePart".equals(child.getNodeName())) {
				String rId = DomUtil.getAttribute(childElement1, "r:id");
				if (rId != null) {
					relations.getRelation(rId);
					String target = relations.getTarget(rId);
					helper.ParseTableParts(archive, context, target);
				}
			}
		}
	}
}
