package app.sheet;

import ooxml.opc.Relation;
import ooxml.opc.RelationSet;

import sheet.core.SheetException;

import support.PathInfo;

import xml.binding.XmlException;
import xml.binding.XmlReader;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Reads worksheet-level parts of the sheet XML into the current sheet and workbook from
 * LocaleFactory. These parts are print settings, page breaks, hyperlinks, conditional formats,
 * validations and VML or drawing relations.
 */
public class StyleSheetReader extends StyleReader {

	private ArrayList dxfStyles; // differential formats, indexed by dxfId

	private PathInfo CombinePath;

	private void contains(XmlReader xr) throws XmlException, SheetException {
		Sheet asi = LocaleFactory.sheetImpl();
		PageHeaderFooter ph = asi.getPrintInfo();

		for (Attribute4Sheet aa : xr.attributes()) {
			switch (aa) {
			case gridLines:
				ph.setShowGridLines(xr.getBoolean());
				break;
			case headings:
				boolean b = xr.getBoolean();
				// One headings flag controls both row and column headings.
				ph.setShowRowHeadings(b);
				ph.setShowColHeadings(b);
				break;
			case horizontalCentered:
				ph.setHorizontalCentered(xr.getBoolean());
				break;
			case verticalCentered:
				ph.setVerticalCentered(xr.getBoolean());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads page setup attributes and applies all of them at the end, so a missing attribute still
	 * resets its setting to the default.
	 */
	private void containsKey(XmlReader xr, RelationSet rels) throws XmlException,
		SheetException {

		// These defaults apply to every attribute the element leaves out.
		int paperSize = 1;
		int scale = 100;
		int firstPageNumber = 1;
		int fitToWidth = 1;
		int fitToHeight = 1;
		String pageOrder = "", orientation = "";
		boolean blackAndWhite = false;
		int copies = 1;

		Workbook wi = LocaleFactory.bookImpl();
		Sheet asi = LocaleFactory.sheetImpl();
		PageHeaderFooter ph = asi.getPrintInfo();

		for (Attribute4Sheet a : xr.attributes()) {
			switch (a) {
			case paperSize:
				paperSize = xr.getInt();
				// values above 41 fall back to the default size
				if (paperSize > 41)
					paperSize = 1;
				break;
			case scale:
				scale = xr.getInt();
				break;
			case firstPageNumber:
				firstPageNumber = xr.getInt();
				break;
			case fitToWidth:
				fitToWidth = xr.getInt();
				break;
			case fitToHeight:
				fitToHeight = xr.getInt();
				break;
			case blackAndWhite:
				blackAndWhite = xr.getBoolean();
				break;
			case copies:
				copies = xr.getInt();
				break;
			case pageOrder:
				pageOrder = xr.getText();
				break;
			case orientation:
				orientation = xr.getText();
				break;
			case r_id:
				String r_id = xr.getText();
				Relation rel = rels.getRelation(r_id);
				ph.setRID(r_id);
				StyleReader.Control c = new StyleReader.Control();
				c.caption = r_id;
				c.target = rel;
				asi.getControls().add(c);

				String rName = rel.getTarget();
				// The relation target is resolved against "xl/worksheets" before it is kept in the
				// workbook's preserve list.
				rName = CombinePath("xl/worksheets", rName);
				wi.getPreserveRelTarget().add(rName);

				break;
			default:
				break;
			}
		}
		// Sizes of zero or below also fall back to 1, so only 1 to 41 reach the short cast.
		ph.setPaperSize((short)(paperSize <= 0 ? 1: paperSize));
		ph.setScale(scale);
		ph.setFirstPageNumber(firstPageNumber);
		ph.setFitToWidth(fitToWidth);
		ph.setFitToHeight(fitToHeight);
		// An absent pageOrder stays empty and gives false; only "overThenDown" in any case gives
		// true.
		ph.setLeftToRight(pageOrder.equalsIgnoreCase("overThenDown"));
		ph.setLandscape(orientation.equalsIgnoreCase("landscape"));
		ph.setNoColor(blackAndWhite);
		ph.setNumberOfCopies(copies);
	}

	private void copy(XmlReader xr) throws XmlException, SheetException {
		Sheet asi = LocaleFactory.sheetImpl();
		PageHeaderFooter ph = asi.getPrintInfo();

		for (Element4Sheet ea : xr.childElements()) {
			switch (ea) {
			case oddHeader:
				ph.setFullHeaderString(xr.getText());
				break;
			case oddFooter:
				ph.setFullFooterString(xr.getText());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Row breaks; createXMLReader below reads column breaks in the same form.
	 */
	private void count(XmlReader xr) throws XmlException, SheetException {
		Sheet asi = LocaleFactory.sheetImpl();
		PageHeaderFooter ph = asi.getPrintInfo();
		PageBreaks pb = ph.getRowBreaks();
		decode(pb, xr);
	}

	private void createXMLReader(XmlReader xr) throws XmlException, SheetException {
		Sheet asi = LocaleFactory.sheetImpl();
		PageHeaderFooter ph = asi.getPrintInfo();
		PageBreaks pb = ph.getColBreaks();
		decode(pb, xr);
	}

	/**
	 * Shared by row and column breaks. The break positions are the id values of the brk children
	 * in document order; an element with no brk yields an empty array.
	 */
	private void decode(PageBreaks pb, XmlReader xr) throws XmlException, SheetException {
		int count = 0;
		int manualBreakCount = 0;
		for (Attribute4Sheet a : xr.attributes()) {
			switch (a) {
			case count:
				count = xr.getInt();
				break;
			case manualBreakCount:
				manualBreakCount = xr.getInt();
				break;
			default:
				break;
			}
		}
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Element4Sheet ea : xr.childElements()) {
			switch (ea) {
			case brk:
				for (Attribute4Sheet a : xr.attributes()) {
					switch (a) {
					case id:
						ids.add(xr.getInt());
						break;
					}
				}
				break;
			default:
				break;
			}
		}
		int[] array = new int[ids.size()];
		for (int id_idx = 0; id_idx < array.length; id_idx++)
			array[id_idx] = ids.get(id_idx);
		pb.setBreaks(array);
	}

	/**
	 * Adds one hyperlink per child element. The ref attribute gives the covered range, and an id
	 * or r:id resolves the target through the relation set.
	 */
	private void dxf(XmlReader xr, RelationSet rels) throws XmlException,
		SheetException {
		Sheet asi = (Sheet) LocaleFactory.sheet();

		for (Element4Sheet ea : xr.childElements()) {
			switch (ea) {
			case hyperlink:
				String ref = null;
				String id = null;
				String tooltip = null;
				String display = null;
				String location = "";
				for (Attribute4Sheet a : xr.attributes()) {
					switch (a) {
					case ref:
						ref = xr.getText();
						break;
					case id:
					case r_id:
						id = xr.getText();
						break;
					case tooltip:
						tooltip = xr.getText();
						break;
					case display:
						display = xr.getText();
						break;
					case location:
						location = xr.getText();
						break;
					default:
						break;
					}
				}
				RangeRef xe = LocaleFactory.formulaToRangeRef(ref);
				int row1 = xe.getRow1();
				int col1 = xe.getCol1();
				int row2 = xe.getRow2();
				int col2 = xe.getCol2();

				// link type: 0 inside the workbook, 1 URL or mail, 3 local file, 4 relative path
				int linkType = 0;
				// A hyperlink without an id or r:id keeps type 0 and uses its location attribute,
				// which defaults to an empty string.
				if (id != null) {
					location = rels.getTarget(id);
					if (location.startsWith("file:///")) {
						location = location.substring("file:///".length());
						linkType = 3;
					}
					else if (location.startsWith("mailto:")
						|| location.indexOf("://") >= 0)
						linkType = 1;
					else
						linkType = 4;
				}
				if (location != null)
					location = location.replaceAll("%20", " ");
				asi.addHyperlink(row1, col1, row2,
					col2, location, linkType, tooltip, false, false).setLinkShowString(display);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Builds one conditional format block. All ranges in sqref share the rules that were read,
	 * sorted by priority.
	 */
	private void eAny(XmlReader xr) throws XmlException, SheetException {
		Sheet asi = LocaleFactory.sheetImpl();
		String sqref = null;
		for (Attribute4Sheet a : xr.attributes()) {
			switch (a) {
			case sqref:
				sqref = xr.getText();
				break;
			default:
				break;
			}
		}
		int anchorRow = 0;
		int anchorCol = 0;

		// The sqref holds ranges separated by spaces. "A1:B2 D4" gives two ranges, and the
		// top-left cell of the first one, A1, anchors every rule formula.
		String[] sqrefs = sqref.split(" ");
		int scount = sqrefs.length;
		CellRange[] srs = new CellRange[scount];
		for (int i = 0; i < scount; i++) {
			String sq = sqrefs[i];
			RangeRef xe = LocaleFactory.formulaToRangeRef(sq);
			srs[i] = new CellRange(xe.getRow1(), xe.getCol1(), xe.getRow2(),
				xe.getCol2());
			if (i == 0) {
				anchorRow = xe.getRow1();
				anchorCol = xe.getCol1();
			}
		}

		ArrayList<ConditionalRule> list = new ArrayList<ConditionalRule>();
		for (Element4Sheet ea : xr.childElements()) {
			switch (ea) {
			case cfRule:
				ConditionalRule rb = new ConditionalRule(asi);
				eBetween(xr, rb, anchorRow, anchorCol);
				list.add(rb);
				break;
			}
		}
		int count = list.size();
		ConditionalRule[] rbs = new ConditionalRule[count];
		for (int i = 0; i < count; i++)
			rbs[i] = list.get(i);
		// Rules are ordered by ascending priority. Arrays.sort on objects is stable, so rules with
		// equal priority keep their document order.
		Arrays.sort(rbs, new Comparator<ConditionalRule>(){

			public int compare(ConditionalRule rb1, ConditionalRule rb2) {
				if (rb1.m_priority > rb2.m_priority)
					return 1;
				if (rb1.m_priority < rb2.m_priority)
					return -1;
				return 0;
			}

		});
		asi.addConditionalFormatsWithoutShrink(rbs, srs);
	}

	/**
	 * Attributes come first, so priority and dxfId are set before the formulas and child rules are
	 * read.
	 */
	private void eBetween(XmlReader xr, ConditionalRule rb, int anchorRow, int anchorCol)
		throws XmlException, SheetException {
		for (Attribute4Sheet a : xr.attributes()) {
			switch (a) {
			case operator:
				rb.setOperatorDrectly(getCFOperator(xr.getText()));
				break;
			case priority:
				rb.m_priority = xr.getInt();
				break;
			case type:
				rb.setType(getCFType(xr.getText()));
				break;
			case text:
				rb.setContainText(xr.getText());
				break;
			case dxfId:
				String text = xr.getText();
				// dxfId indexes dxfStyles, so the differential formats must be loaded before any
				// rule that refers to them.
				if (text != null)
					rb.setCustomFormat((CellStyle)dxfStyles.get(Integer
						.parseInt(text)));
				break;
			default:
				break;
			}
		}

		int formulaCount = 0;
		for (Element4Sheet ea : xr.childElements()) {
			switch (ea) {
			case colorScale:
				eDate(xr, rb.getColorScale());
				break;
			case dataBar:
				eEqual(xr, rb.getDatabar());
				break;
			case formula:
				// Only the first two formula children are used; any further ones are skipped.
				if (formulaCount == 0) {
					rb.setFormula1(xr.getText(), anchorRow, anchorCol);

					formulaCount++;
				}
				else if (formulaCount == 1) {
					rb.setFormula2(xr.getText(), anchorRow, anchorCol);
					formulaCount++;
				}
				break;
			case iconSet:
				eFormula(xr, rb.getIconSet());
				break;
			default:
				break;
			}
		}
	}

	private void eDate(XmlReader xr, ConditionalColorScale bb) throws XmlException,
		SheetException {
		ArrayList criteria = bb.getCriteria();
		// Criteria are rebuilt from scratch. Each color goes to the cfvo at the same position, so
		// the i-th color needs at least i cfvo elements before it.
		criteria.clear();
		int index = 0;
		for (Element4Sheet ea : xr.childElements()) {
			switch (ea) {
			case cfvo:
				ColorFormatItem it = new ColorFormatItem();
				eDecimal(xr, it);
				criteria.add(it);
				break;
			case color:
				ColorFormatItem cfi = (ColorFormatItem)criteria.get(index);
				UnitColor uc = addHyperlink(xr);
				cfi.setFormatColorRGB(new Color(uc.getRGB()));
				index++;
				break;
			default:
				break;
			}
		}
	}

	private void eDecimal(XmlReader xr, CfValue ob) throws XmlException, SheetException {
		String type = null;
		String val = null;
		for (Attribute4Sheet a : xr.attributes()) {
			switch (a) {
			case val:
				val = xr.getText();
				break;
			case type:
				type = xr.getText();
				break;
			default:
				break;
			}
		}
		ob.setType(ParseComments(type));
		ob.setValue(val);
	}

	/**
	 * Reads the data bar length limits, its two end points and the bar color.
	 */
	private void eEqual(XmlReader xr, DataBarRule rd) throws XmlException, SheetException {
		for (Attribute4Sheet a : xr.attributes()) {
			switch (a) {
			case minLength:
				rd.setPercentMin(xr.getInt());
				break;
			case maxLength:
				rd.setPercentMax(xr.getInt());
				break;
			case showValue:
				rd.setShowValue(xr.getBoolean());
				break;
			default:
				break;
			}
		}

		int index = 0;
		for (Element4Sheet ea : xr.childElements()) {
			switch (ea) {
			case cfvo:
				CfValue ob = new CfValue();
				eDecimal(xr, ob);
				// The first cfvo is the minimum and the second the maximum; later ones are read
				// but dropped.
				switch (index) {
				case 0:
					rd.setMinPoint(ob);
					break;
				case 1:
					rd.setMaxPoint(ob);
					break;
				}
				index++;
				break;
			case color:
				UnitColor uc = addHyperlink(xr);
				rd.setBarColor(new Color(uc.getRGB()));
				break;
			default:
				break;
			}
		}
	}

	private void eFormula(XmlReader xr, IconSetRule vs) throws XmlException,
		SheetException {
		for (Attribute4Sheet a : xr.attributes()) {
			switch (a) {
			case iconSet:
				vs.setIconSet(LowestEdited(xr.getText()));
				break;
			case percent:
				vs.setPercentileValues(xr.getBoolean());
				break;
			case reverse:
				vs.setReverseOrder(xr.getBoolean());
				break;
			case showValue:
				vs.setShowIconOnly(xr.getBoolean());
				break;
			default:
				break;
			}
		}

		int index = 0;
		CfValue[] items = vs.getIconCriteria();
		for (Element4Sheet ea : xr.childElements()) {
			switch (ea) {
			case cfvo:
				CfValue ob = new CfValue();
				eDecimal(xr, ob);
				// Entries fill the array returned by getIconCriteria in document order, so its
				// length caps the number of cfvo elements.
				items[index++] = ob;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads the shared prompt window settings. Each dataValidation child then becomes one
	 * validation covering every range in its sqref.
	 */
	private void eGreater(XmlReader xr) throws XmlException, SheetException {
		Sheet asi = LocaleFactory.sheetImpl();
		ValidationPrompt it = new ValidationPrompt();

		for (Attribute4Sheet a : xr.attributes()) {
			switch (a) {
			case disablePrompts:
				it.setPromtBoxVisible(xr.getBoolean());
				break;
			case xWindow:
				it.setPromtBoxHPos(xr.getInt());
				break;
			case yWindow:
				it.setPromtBoxVPos(xr.getInt());
				break;
			}
		}

		for (Element4Sheet ea : xr.childElements()) {
			switch (ea) {
			case dataValidation:
				DataValidation pd = new DataValidation(asi);

				for (Attribute4Sheet a : xr.attributes()) {
					switch (a) {
					case sqref:
						CellRegion dg = new CellRegion();
						String range = xr.getText();
						String[] ranges = range.split(" ");
						int count = ranges.length;
						for (int i = 0; i < count; i++) {
							String sq = ranges[i];
							RangeRef xe = LocaleFactory.formulaToRangeRef(sq);
							CellRange sr = new CellRange(xe.getRow1(), xe.getCol1(),
								xe.getRow2(), xe.getCol2());
							dg.add(sr);
						}
						pd.addAreas(dg);
						break;
					case type:
						String xType = xr.getText();
						pd.setType(LastEdited(xType));
						break;
					case allowBlank:
						xr.getText();
						break;
					case showDropDown:
						xr.getText();
						break;
					case showInputMessage:
						xr.getText();
						break;
					case showErrorMessage:
						xr.getText();
						break;
					case promptTitle:
						String promptTitle = xr.getText();
						pd.setPromtBoxTitle(promptTitle);
						break;
					case prompt:
						String prompt = xr.getText();
						pd.setPromtBoxText(prompt);
						break;
					case errorTitle:
						String errorTitle = xr.getText();
						pd.setErrorBoxTitle(errorTitle);
						break;
					case error:
						String error = xr.getText();
						pd.setErrorBoxText(error);
						break;
					case operator:
						pd.setOperator(IsFirstSymbolApostrophe(xr.getText()));
						break;
					case errorStyle:
						pd.setErrorStyle(parseErrorStyle(xr.getText()));
						break;
					}
				}
				for (Element4Sheet _ea : xr.childElements()) {
					switch (_ea) {
					case formula1:
						// Validation formulas are read relative to cell 0,0, not to the first
						// range as conditional rules are.
						pd.setFormula1(xr.getText(), 0, 0);
						break;
					case formula2:
						pd.setFormula2(xr.getText(), 0, 0);
						break;
					}
				}
				asi.addValidation(pd);
				break;
			}
		}
	}

	private void eGreaterOrEqual(XmlReader xr, RelationSet rels) throws XmlException,
		SheetException {
		Sheet asi = LocaleFactory.sheetImpl();

		for (Attribute4Sheet a : xr.attributes()) {
			switch (a) {
			case r_id:
				String target = rels.getTarget(xr.getText());
				VmlHelper.ParseVmlShapes(LocalizedInstances, LocaleFactory, target);

				// The count is checked after the VML shapes are parsed, and the comments part is
				// looked up only when the sheet already holds comments.
				if (asi.getCommentsCount() > 0) {
					String commentRef = rels.FindRelationByContentType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
					if (commentRef != null)
						VmlHelper.ParseComments(LocalizedInstances, LocaleFactory,
							commentRef, this);
				}
				break;
			}
		}
	}

	private void eInfo(XmlReader xr, RelationSet rels) throws XmlException, SheetException {
		for (Attribute4Sheet a : xr.attributes()) {
			switch (a) {
			case r_id:
				String target = rels.getTarget(xr.getText());
				VmlHelper.ParseVmlShapes(LocalizedInstances, LocaleFactory, target);
				break;
			}
		}
	}

	private void eInteger(XmlReader xr, RelationSet rels) throws XmlException,
		SheetException {
		for (Attribute4Sheet a : xr.attributes()) {
			switch (a) {
			case r_id:
				String target = rels.getTarget(xr.getText());
				VmlHelper.ParseDrawings(LocalizedInstances, LocaleFactory, target);
				break;
			}
		}
	}
}
