/*
 * Fills PivotFieldSettings from an XML reference-rule element. Defaults are set first and only the
 * attributes present overwrite them. Then each "references" child adds its "reference" entries to
 * the same settings, each entry's "x" children set cache indexes, and the declared count is
 * checked against the settings' reference count.
 */
package pivot;

import app.sheet.CellRange2;
import app.sheet.CellRange4;

import ooxml.opc.DomUtil;

import sheet.core.FileException;
import sheet.core.SheetException;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the reference rule of a pivot format from XML
 */
public class FormatRuleReader {

	/**
	 * Used only to turn the "offset" attribute's formula text into a range.
	 */
	private CacheRegistry rangeParser;

	FormatRuleReader(CacheRegistry rangeParser){
		this.rangeParser = rangeParser;
	}

	private void setDefaultReferenceValues (PivotFieldSettings settings){
		settings.setType(1);
		settings.setIsDataOnly(true);
		settings.setIsLabelOnly(false);
		settings.setIsRowGrandTotal(false);
		settings.setIsColumnGrandTotal(false);
		settings.setIsCacheIndex(false);
		settings.setIsOutline(true);
		settings.setCollapsedLevelsAreSubtotals(false);
		settings.setAxis(0);
	}

	private void readReferenceAttributes(
			PivotFieldSettings settings,
			Element elem)
	throws SheetException, IOException {
		// Runs before any attribute so an absent attribute keeps its default, such as type 1 and
		// outline true.
		setDefaultReferenceValues (settings);
		if (DomUtil.hasAttribute(elem, "field"))
			settings.setField(DomUtil.getAttributeAsInt(elem, "field"));
		if (DomUtil.hasAttribute(elem, "type"))
			settings.setType(parseType(DomUtil.getAttribute(elem, "type")));
		if (DomUtil.hasAttribute(elem, "dataOnly"))
			settings.setIsDataOnly(DomUtil.getAttributeAsBoolean(elem, "dataOnly"));
		if (DomUtil.hasAttribute(elem, "labelOnly"))
			settings.setIsLabelOnly(DomUtil.getAttributeAsBoolean(elem, "labelOnly"));
		if (DomUtil.hasAttribute(elem, "grandRow"))
			settings.setIsRowGrandTotal(DomUtil.getAttributeAsBoolean(elem, "grandRow"));
		if (DomUtil.hasAttribute(elem, "grandCol"))
			settings.setIsColumnGrandTotal(DomUtil.getAttributeAsBoolean(elem, "grandCol"));
		if (DomUtil.hasAttribute(elem, "cacheIndex"))
			settings.setIsCacheIndex(DomUtil.getAttributeAsBoolean(elem, "cacheIndex"));
		if (DomUtil.hasAttribute(elem, "outline"))
			settings.setIsOutline(DomUtil.getAttributeAsBoolean(elem, "outline"));
		if (DomUtil.hasAttribute(elem, "offset")){
			String offsetRef = DomUtil.getAttribute(elem, "offset");
			// Only the rows and columns of the parsed range are kept, passed in the order row1,
			// col1, row2, col2.
			CellRange4 range = this.rangeParser.formulaToRangeRef(offsetRef);
			settings.setOffset(new CellRange2(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2()));
		}
		if (DomUtil.hasAttribute(elem, "collapsedLevelsAreSubtotals"))
			settings.setCollapsedLevelsAreSubtotals(DomUtil.getAttributeAsBoolean(elem, "collapsedLevelsAreSubtotals"));
		if (DomUtil.hasAttribute(elem, "axis"))
			settings.setAxis(parseAxis(DomUtil.getAttribute(elem, "axis")));
		if (DomUtil.hasAttribute(elem, "fieldPosition"))
			settings.setFieldPosition(DomUtil.getAttributeAsInt(elem, "fieldPosition"));
	}

	/**
	 * Matching ignores case; a null or unknown value gives 0, the same as "none".
	 */
	private short parseType(String value){
		if (value != null){
			if (value.equalsIgnoreCase("none"))
				return 0;
			if (value.equalsIgnoreCase("normal"))
				return 1;
			if (value.equalsIgnoreCase("data"))
				return 2;
			if (value.equalsIgnoreCase("all"))
				return 3;
			if (value.equalsIgnoreCase("origin"))
				return 4;
			if (value.equalsIgnoreCase("button"))
				return 5;
			if (value.equalsIgnoreCase("topRight"))
				return 6;
		}
		return 0;
	}

	/**
	 * Matching ignores case; a null or unknown value gives 0, the same as "axisNone".
	 */
	private short parseAxis(
			String value) {
		if (value != null) {
			if (value.equalsIgnoreCase("axisNone"))
				return 0;
			if (value.equalsIgnoreCase("axisRow"))
				return 1;
			if (value.equalsIgnoreCase("axisCol"))
				return 2;
			if (value.equalsIgnoreCase("axisPage"))
				return 3;
			if (value.equalsIgnoreCase("axisValues"))
				return 4;
		}
		return 0;
	}

	protected PivotFieldSettings readReferences(
			PivotFieldSettings settings,
			Element elem)
	throws SheetException, IOException {
		this.readReferenceAttributes(settings, elem);
		// Every "references" child is read in document order into the same settings.
		NodeList referencesNodes = DomUtil.getChildNodesByTagName(elem, "references");
		int nodeCount = referencesNodes.getLength();
		for (int i = 0; i < nodeCount; ++i) {
			Element referencesElem = (Element) referencesNodes.item(i);
			this.readReferencesElement(settings, referencesElem);
		}
		return settings;
	}

	private void readReferencesElement(
			PivotFieldSettings settings,
			Element elem)
	throws FileException, IOException{
		int count = -1;
		if (DomUtil.hasAttribute(elem, "count"))
			count = DomUtil.getAttributeAsInt(elem, "count");
		// A missing "count" leaves -1, so both a missing and a negative count throw FileException.
		if (count < 0)
			throw new FileException();
		NodeList referenceNodes = DomUtil.getChildNodesByTagName(elem, "reference");
		int nodeCount = referenceNodes.getLength();
		for (int i = 0; i < nodeCount; ++i) {
			Element referenceElem = (Element) referenceNodes.item(i);
			// A reference without "field" is added with field -1; the long is cast to int when
			// added.
			long field = -1L;
			int itemCount = -1;
			boolean selected = true;
			if (DomUtil.hasAttribute(referenceElem, "field"))
				field = DomUtil.getAttributeAsLong(referenceElem, "field");
			if (DomUtil.hasAttribute(referenceElem, "count"))
				itemCount = DomUtil.getAttributeAsInt(referenceElem, "count");
			if (DomUtil.hasAttribute(referenceElem, "selected"))
				selected = DomUtil.getAttributeAsBoolean(referenceElem, "selected");
			PivotFieldReference reference = settings.addReference((int) field, selected);
			reference.setItemIndexCount(itemCount);
			NodeList xNodes = DomUtil.getChildNodesByTagName(referenceElem, "x");
			int xCount = xNodes.getLength();
			for (int j = 0; j < xCount; ++j) {
				Element xElem = (Element) xNodes.item(j);
				if (DomUtil.hasAttribute(xElem, "v"))
					field = DomUtil.getAttributeAsInt(xElem, "v");
				reference.setCacheIndex((int) field);
			}
		}
		// Compares the declared count with the reference count the settings report after this
		// element, throwing AssertionError on a mismatch.
		if (count != settings.getReferenceCount())
			throw new AssertionError();
	}
}
