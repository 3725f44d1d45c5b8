/*
 * Serializes a pivot range as a SpreadsheetML pivotTableDefinition XML document into a
 * StringWriter. write opens the root element and calls prepareLayout on the table. It then emits
 * the child elements in the schema's sequence: location, pivotFields, row fields and items, column
 * fields and items, pageFields, dataFields, formats and pivotTableStyleInfo. Each private writer
 * reads the table only through its getters, and optional groups are skipped when their count is
 * zero. Format rules that define some formatting are registered in the shared dxf table, and the
 * ids it returns are written as dxfId references.
 */
package pivot;

import app.sheet.DxfTable;
import sheet.core.MutableText;
import sheet.core.XmlWriter;

import java.io.IOException;
import java.io.StringWriter;

public class PivotTableWriter {

    /**
     * Shared dxf table that collects the differential formats of the format rules; it is given at
     * construction and filled during each write call.
     */
    private DxfTable dxfTable;

    public PivotTableWriter(DxfTable dxfTable) {
        this.dxfTable = dxfTable;
    }

    /**
     * Writes one complete definition document for the given pivot range into writer, starting with
     * the XML declaration.
     */
    public void write(PivotRangeImpl pivotTable, StringWriter writer)
            throws IOException, PivotException {

        XmlWriter xmlWriter = new XmlWriter(writer);
        // The declaration is written before any element so that it is the first text of the
        // output.
        xmlWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xmlWriter.startElement("pivotTableDefinition");
        // Both namespaces are written on the root before any child: the main spreadsheetml
        // namespace as the default, and the relationships namespace bound to the r prefix.
        xmlWriter.writeAttribute("xmlns",
                "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
        xmlWriter.writeAttribute("xmlns:r",
                "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
        // prepareLayout runs before the remaining root attributes and all children, so the
        // location, first rows and the row and column line items are read after the layout has
        // been prepared.
        pivotTable.prepareLayout();
        // Root attributes have to follow the namespaces and precede the first child element, so
        // this call sits between the namespace attributes and writeLocation.
        this.writeDefinitionAttributes(pivotTable, xmlWriter);
        this.writeLocation(pivotTable, xmlWriter);
        // The child elements follow the schema's sequence order; moving one of these calls would
        // produce elements out of sequence.
        this.writePivotFields(pivotTable, xmlWriter);
        this.writeAxisFields(true, pivotTable, xmlWriter);
        this.writeAxisItems(true, pivotTable, xmlWriter);
        this.writeAxisFields(false, pivotTable, xmlWriter);
        this.writeAxisItems(false, pivotTable, xmlWriter);
        this.writePageFields(pivotTable, xmlWriter);
        this.writeDataFields(pivotTable, xmlWriter);
        this.writeFormats(pivotTable, xmlWriter);
        // The root is closed only after the style info, which is its last child here.
        writeStyleInfo(pivotTable, xmlWriter);
        xmlWriter.finishElement();

    }

    /**
     * Writes the formats group. Nothing is written when no rule defines formatting; otherwise it
     * writes a count and one format element per qualifying rule, each with a dxfId and its pivot
     * area.
     */
    private void writeFormats(PivotRangeImpl pivotTable, XmlWriter xmlWriter) {
        // The count comes from a separate pass that uses the same test as the loop below, so the
        // count attribute equals the number of format children; both tests have to change
        // together.
        int formatCount = this.countFormats(pivotTable);
        if (formatCount == 0) {
            return;
        }

        xmlWriter.startElement("formats");
        xmlWriter.writeAttribute("count", String.valueOf(formatCount));

        // Rule index i is also used to fetch the pivot area, so rules and areas are paired by
        // position, and a skipped rule still consumes its index.
        for (int i = 0; i < pivotTable.getFormatRulesCount(); i++) {

            PivotRule rule = pivotTable.getFormatRule(i);
            rule.getType();
            // The rule data is cast to ConditionalFormat; data of any other type throws
            // ClassCastException here.
            ConditionalFormat cx = (ConditionalFormat) rule.getData();

            // Only rules that define some formatting get a dxf entry.
            if (cx.isFontDefined() == true || cx.isBorderDefined() == true
                    || cx.isPatternDefined() == true
                    || cx.isAlignDefined() == true
                    || cx.isValueFormatDefined() == true) {
                xmlWriter.startElement("format");
                // Each qualifying rule adds an entry to the dxf table, and the returned id is
                // written as this format's dxfId. Example: if rules 0 and 2 qualify, two entries
                // are added and the area of rule 1 is never written.
                int id = this.dxfTable.addDFX(cx);
                xmlWriter.writeAttribute("dxfId", String.valueOf(id));

                // A new PivotAreaWriter is created for each format and writes the area as a child
                // of the open format element.
                new PivotAreaWriter().writePivotArea(
                        pivotTable.getPivotArea(i), xmlWriter);
                xmlWriter.finishElement();
            }
        }
        xmlWriter.finishElement();
    }

    /**
     * Counts the rules that define at least one of font, border, pattern, alignment or value
     * format. Example: with three rules where only the second defines nothing, the result is 2;
     * with no rules it returns 0 without entering the loop.
     */
    private int countFormats(PivotRangeImpl pivotTable) {
        int count = pivotTable.getFormatRulesCount();
        if (count == 0) {
            return 0;
        }

        int formatCount = 0;
        for (int i = 0; i < count; i++) {

            PivotRule rule = pivotTable.getFormatRule(i);
            rule.getType();
            ConditionalFormat cx = (ConditionalFormat) rule.getData();

            if (cx.isFontDefined() == true || cx.isBorderDefined() == true
                    || cx.isPatternDefined() == true
                    || cx.isAlignDefined() == true
                    || cx.isValueFormatDefined() == true) {
                formatCount++;
            }
        }

        return formatCount;
    }

    /**
     * Writes the root element's attributes. name and cacheId, the cache's index, are written
     * unconditionally; every other value is taken directly from the matching getter on the table.
     */
    private void writeDefinitionAttributes(PivotRangeImpl pivotTable,
            XmlWriter xmlWriter) {
        xmlWriter.writeAttribute("name", pivotTable.getName());
        xmlWriter.writeAttribute("cacheId",
                String.valueOf(pivotTable.getCache().getIndex()));
        xmlWriter.writeAttribute("dataOnRows", pivotTable.isDataOnRows(), false);
        xmlWriter.writeAttribute("dataPosition", pivotTable.getDataPosition(),
                -1);
        xmlWriter.writeAttribute("autoFormatId",
                pivotTable.getAutoFormatId(), -1);
        // These six flags are converted to the strings "1" or "0" and passed through the
        // two-argument form, so they appear in every written definition.
        xmlWriter.writeAttribute("applyNumberFormats",
                pivotTable.applyNumberFormats() ? "1" : "0");
        xmlWriter.writeAttribute("applyBorderFormats",
                pivotTable.applyBorderFormats() ? "1" : "0");
        xmlWriter.writeAttribute("applyFontFormats",
                pivotTable.applyFontFormats() ? "1" : "0");
        xmlWriter.writeAttribute("applyPatternFormats",
                pivotTable.applyPatternFormats() ? "1" : "0");
        xmlWriter.writeAttribute("applyAlignmentFormats",
                pivotTable.applyAlignmentFormats() ? "1" : "0");
        xmlWriter.writeAttribute("applyWidthHeightFormats",
                pivotTable.applyWidthHeightFormats() ? "1" : "0");
        xmlWriter.writeAttribute("dataCaption", pivotTable.getDataCaption(),
                null);
        xmlWriter.writeAttribute("grandTotalCaption",
                pivotTable.getGrandTotalCaption(), null);
        xmlWriter.writeAttribute("errorCaption",
                pivotTable.getErrorCaption(), null);
        xmlWriter.writeAttribute("showError",
                pivotTable.useErrorCaption(), false);
        xmlWriter.writeAttribute("missingCaption",
                pivotTable.getMissingCaption(), null);
        xmlWriter.writeAttribute("showMissing",
                pivotTable.useMissingCaption(), true);
        xmlWriter.writeAttribute("pageStyle", pivotTable.getPageStyle(), null);
        xmlWriter.writeAttribute("pivotTableStyle",
                pivotTable.getPivotRangeStyle(), null);
        xmlWriter.writeAttribute("vacatedStyle",
                pivotTable.getVacatedStyle(), null);
        xmlWriter.writeAttribute("tag", pivotTable.getTag(), null);
        xmlWriter.writeAttribute("updatedVersion",
                pivotTable.getUpdatedVersion(), 0);
        xmlWriter.writeAttribute("minRefreshableVersion",
                pivotTable.getMinRefreshableVersion(), 0);
        xmlWriter.writeAttribute("showItems", pivotTable.showItems(), true);
        xmlWriter.writeAttribute("showMultipleLabel",
                pivotTable.wantShowMultipleLabel(), true);
        xmlWriter.writeAttribute("showDataDropDown",
                pivotTable.showDataDropDown(), true);
        xmlWriter.writeAttribute("showDrill", pivotTable.showDrill(), true);
        xmlWriter.writeAttribute("printDrill", pivotTable.printDrill(), false);
        xmlWriter.writeAttribute("showMemberPropertyTips",
                pivotTable.showMemberPropertyTips(), true);
        xmlWriter.writeAttribute("showDataTips",
                pivotTable.showDataTips(), true);
        xmlWriter.writeAttribute("enableWizard", pivotTable.isWizardEnabled(), true);
        xmlWriter.writeAttribute("enableDrill",
                pivotTable.isDrillingEnabled(), true);
        xmlWriter.writeAttribute("enableFieldProperties",
                pivotTable.areFieldPropertiesEnabled(), true);
        xmlWriter.writeAttribute("preserveFormatting",
                pivotTable.preserveFormatting(), true);
        xmlWriter.writeAttribute("useAutoFormatting",
                pivotTable.useAutoFormatting(), false);
        xmlWriter.writeAttribute("pageWrap", pivotTable.getPageWrap(), 0);
        xmlWriter.writeAttribute("pageOverThenDown",
                pivotTable.pageOverThenDown(), false);
        xmlWriter.writeAttribute("subtotalHiddenItems",
                pivotTable.subtotalHiddenItems(), false);
        xmlWriter.writeAttribute("rowGrandTotals",
                pivotTable.wantRowGrandTotals(), true);
        xmlWriter.writeAttribute("colGrandTotals",
                pivotTable.wantColumnGrandTotals(), true);
        xmlWriter.writeAttribute("fieldPrintTitles",
                pivotTable.wantFieldPrintTitles(), false);
        xmlWriter.writeAttribute("itemPrintTitles",
                pivotTable.wantItemPrintTitles(), false);
        xmlWriter.writeAttribute("mergeItem", pivotTable.wantMergedItems(),
                false);
        xmlWriter.writeAttribute("showDropZones", pivotTable.showDropZones(),
                true);
        xmlWriter.writeAttribute("createdVersion",
                pivotTable.getCreatedVersion(), 0);
        xmlWriter.writeAttribute("indent", pivotTable.getIndentLevel(), 1);
        xmlWriter.writeAttribute("showEmptyRow", pivotTable.showEmptyRow(),
                false);
        xmlWriter.writeAttribute("showEmptyCol",
                pivotTable.showEmptyColumn(), false);
        xmlWriter.writeAttribute("showHeaders", pivotTable.showHeaders(), true);
        xmlWriter.writeAttribute("compact", pivotTable.wantCompact(), true);
        xmlWriter.writeAttribute("outline", pivotTable.wantOutline(), false);
        xmlWriter.writeAttribute("outlineData", pivotTable.wantOutlineData(),
                false);
        xmlWriter.writeAttribute("compactData", pivotTable.wantCompactData(),
                true);
        xmlWriter.writeAttribute("published", pivotTable.isPublished(), false);
        xmlWriter.writeAttribute("gridDropZones",
                pivotTable.wantInGridDropZones(), false);
        xmlWriter.writeAttribute("immersive", pivotTable.wantImmersiveUI(),
                true);
        xmlWriter.writeAttribute("multipleFieldFilters",
                pivotTable.allowMultipleFieldFilters(), true);
        xmlWriter.writeAttribute("chartFormat", pivotTable.getChartFormat(), 0);
        xmlWriter.writeAttribute("rowHeaderCaption",
                pivotTable.getRowHeaderCaption(), null);
        xmlWriter.writeAttribute("colHeaderCaption",
                pivotTable.getColumnHeaderCaption(), null);
        xmlWriter.writeAttribute("fieldListSortAscending",
                pivotTable.isFieldListSortAscending(), false);
        xmlWriter.writeAttribute("customListSort",
                pivotTable.allowCustomSorting(), true);
    }

    /**
     * Writes the location element. ref is the location's text form; the first header row, first
     * data row and first data column are always written, and the row and column page counts pass 0
     * as the third argument.
     */
    private void writeLocation(PivotRangeImpl pivotTable,
            XmlWriter xmlWriter) {
        xmlWriter.startElement("location");
        xmlWriter.writeAttribute("ref", pivotTable.getLocation().toString());
        xmlWriter.writeAttribute("firstHeaderRow",
                pivotTable.getFirstHeaderRow());
        xmlWriter.writeAttribute("firstDataRow", pivotTable.getFirstDataRow());
        xmlWriter.writeAttribute("firstDataCol",
                pivotTable.getFirstDataColumnX());
        xmlWriter.writeAttribute("rowPageCount",
                pivotTable.getRowPageCount(), 0);
        xmlWriter.writeAttribute("colPageCount",
                pivotTable.getColumnPageCount(), 0);
        xmlWriter.finishElement();
    }

    /**
     * The pivotFields element is written even when the table has no fields, in which case it holds
     * count 0; a single PivotFieldWriter writes every field in index order from 0.
     */
    private void writePivotFields(PivotRangeImpl pivotTable,
            XmlWriter xmlWriter) throws IOException, PivotException {

        xmlWriter.startElement("pivotFields");
        int fieldCount = pivotTable.getFieldCount2();
        xmlWriter.writeAttribute("count", String.valueOf(fieldCount));
        PivotFieldWriter fieldWriter = new PivotFieldWriter();

        for (int i = 0; i < fieldCount; i++) {
            fieldWriter.writePivotField(pivotTable.getFieldAt(i), xmlWriter);
        }
        xmlWriter.finishElement();
    }

    /**
     * Writes rowFields or colFields depending on isRowField, and nothing when the axis has no
     * fields. Each child is an empty field element whose x is the field's index, with -1 as the
     * third argument.
     */
    private void writeAxisFields(boolean isRowField,
            PivotRangeImpl pivotTable, XmlWriter xmlWriter) {
        AxisFields set = isRowField ? pivotTable.getRowAreaSet() : pivotTable
                .getColumnAreaSet();
        int fieldCount = set.getFieldCount();
        if (fieldCount > 0) {
            xmlWriter.startElement(isRowField ? "rowFields" : "colFields");
            xmlWriter.writeAttribute("count", String.valueOf(fieldCount));
            for (int i = 0; i < fieldCount; i++) {
                FieldReference field = set.getField(i);
                xmlWriter.startElement("field");
                xmlWriter.writeAttribute("x", field.getIndex(), -1);
                xmlWriter.finishElement();
            }
            xmlWriter.finishElement();
        }
    }

    /**
     * Writes rowItems or colItems, one i element per line item of the axis. The r attribute is the
     * line item's repeated item count, and x children are written only for the fields from that
     * count up to the axis field count.
     */
    private void writeAxisItems(boolean isRowField,
            PivotRangeImpl pivotTable, XmlWriter xmlWriter) {
        AxisFields lineItemSet = isRowField ? pivotTable.getRowAreaSet()
                : pivotTable.getColumnAreaSet();
        int fieldItemCount = lineItemSet.getFieldCount();
        int lineItemCount = lineItemSet.getLineItemCount();
        // Only the line item count decides whether the group is written, so an axis that has
        // fields but no line items produces no element.
        if (lineItemCount == 0) {
            return;
        }

        xmlWriter.startElement(isRowField ? "rowItems" : "colItems");
        xmlWriter.writeAttribute("count", String.valueOf(lineItemCount));
        for (int i = 0; i < lineItemCount; i++) {
            xmlWriter.startElement("i");
            PivotField2 pivotField2 = lineItemSet.getLineItem(i);
            short type = pivotField2.getRowType();
            // Type 0 gets no t attribute; every other code is translated by getItemTypeName.
            if (type != 0) {
                xmlWriter.writeAttribute("t", this.getItemTypeName(type));
            }
            int repeatedItemCount = pivotField2.getRepeatedItemsCount();
            xmlWriter.writeAttribute("r", repeatedItemCount, 0);
            xmlWriter.writeAttribute("i", pivotField2.getDataFieldIndex(), 0);

            // Example: with three fields on the axis and r = 1, j takes the values 1 and 2, so at
            // most two x children follow.
            for (int j = repeatedItemCount; j < fieldItemCount; j++) {
                int lineItemIndex = pivotField2.getElement(j,
                        lineItemSet.getField(j));
                // An element index of -1 produces no x child; -5 is written as 1048832, and every
                // other index is written as it stands.
                if (lineItemIndex != -1) {
                    xmlWriter.startElement("x");
                    xmlWriter
                            .writeAttribute(
                                    "v",
                                    lineItemIndex != -5 ? lineItemIndex
                                            : 1048832,
                                    0);
                    xmlWriter.finishElement();
                }
            }
            xmlWriter.finishElement();
        }
        xmlWriter.finishElement();

    }

    /**
     * Maps a line item type code to its XML name; codes outside 0 to 14 leave result null.
     */
    private String getItemTypeName(int type) {
        String result = null;
        switch (type) {
        case 4:
            result = "avg";
            break;
        case 14:
            result = "blank";
            break;
        case 8:
            result = "count";
            break;
        case 3:
            result = "countA";
            break;
        case 0:
            result = "data";
            break;
        case 1:
            result = "default";
            break;
        case 13:
            result = "grand";
            break;
        case 5:
            result = "max";
            break;
        case 6:
            result = "min";
            break;
        case 7:
            result = "product";
            break;
        case 9:
            result = "stdDev";
            break;
        case 10:
            result = "stdDevP";
            break;
        case 2:
            result = "sum";
            break;
        case 11:
            result = "var";
            break;
        case 12:
            result = "varP";
            break;
        }
        return result;
    }

    /**
     * Writes pageFields with one pageField per page field, and nothing when there are none. fld
     * and hier are always written, while item, name and cap pass -1 or null as the third argument.
     */
    private void writePageFields(PivotRangeImpl pivotTable,
            XmlWriter xmlWriter) {
        DataFieldLayout set = pivotTable.getPageFieldSet();
        int pageFieldCount = set.getFieldCount();
        if (pageFieldCount > 0) {
            xmlWriter.startElement("pageFields");
            xmlWriter.writeAttribute("count", String.valueOf(pageFieldCount));
            for (int i = 0; i < pageFieldCount; i++) {
                xmlWriter.startElement("pageField");
                // The cast throws ClassCastException if the page field set holds a field of
                // another type.
                PivotField3 pivotField3 = (PivotField3) set.getField(i);
                xmlWriter.writeAttribute("fld", pivotField3.getIndex());
                xmlWriter.writeAttribute("item", pivotField3.getPageItemIndex(),
                        -1);
                xmlWriter.writeAttribute("hier",
                        pivotField3.getPageHierarchyIndex());
                xmlWriter.writeAttribute("name", pivotField3.getPageName(),
                        null);
                xmlWriter.writeAttribute("cap", pivotField3.getPageCaption(),
                        null);
                xmlWriter.finishElement();
            }
            xmlWriter.finishElement();
        }
    }

    /**
     * Writes dataFields with one dataField per data item, and nothing when there are none. name
     * and fld always appear; subtotal and showDataAs appear only when their codes are non-zero.
     */
    private void writeDataFields(PivotRangeImpl pivotTable,
            XmlWriter xmlWriter) {
        PivotTable set = pivotTable.getDataFieldSet();
        int dataFieldCount = set.getDataFieldCount();

        if (dataFieldCount > 0) {
            xmlWriter.startElement("dataFields");
            xmlWriter
                    .writeAttribute("count", String.valueOf(dataFieldCount));
            for (int i = 0; i < dataFieldCount; i++) {
                xmlWriter.startElement("dataField");
                DA field = set.getDataItem(i);
                xmlWriter.writeAttribute("name", field.getName());
                xmlWriter.writeAttribute("fld", field.getIndex());
                int subtotal = field.getSubtotal();
                // Code 0 maps to sum in getSubtotalName but is never passed to it, so a data field
                // with subtotal code 0 is written without a subtotal attribute.
                if (subtotal != 0) {
                    xmlWriter.writeAttribute("subtotal", getSubtotalName(subtotal));
                }
                int showAs = field.getShowDataAs();
                if (showAs != 0) {
                    xmlWriter.writeAttribute("showDataAs",
                            getShowDataAsName(showAs));
                }

                xmlWriter.writeAttribute("baseField", field.getBaseField(), -1);

                // Base item codes -1 and -2 are replaced by 1048828 and 1048829 before writing;
                // any other value, including a non-negative item index, is written unchanged with
                // 1048832 as the third argument.
                int itemIndex = field.getBaseItem();
                switch (itemIndex) {
                case -1:
                    itemIndex = 1048828;
                    break;
                case -2:
                    itemIndex = 1048829;
                    break;
                }
                xmlWriter.writeAttribute("baseItem", itemIndex,
                        1048832);

                // numFmtId is 0 when the field has no number format, and otherwise that format's
                // legacy index.
                xmlWriter.writeAttribute("numFmtId",
                        field.getNumberFormat() != null ? field.getNumberFormat()
                                .getLegacyNewIndex() : 0, 0);
                xmlWriter.finishElement();
            }
            xmlWriter.finishElement();
        }
    }

    /**
     * Maps a show-data-as code to its XML name; codes outside 0 to 8 give null. Code 0 maps to
     * normal, but writeDataFields never passes it.
     */
    private String getShowDataAsName(int value) {
        String result = null;
        switch (value) {
        case 1:
            result = "difference";
            break;
        case 3:
            result = "percentDiff";
            break;
        case 8:
            result = "index";
            break;
        case 0:
            result = "normal";
            break;
        case 6:
            result = "percentOfCol";
            break;
        case 7:
            result = "percentOfTotal";
            break;
        case 5:
            result = "percentOfRow";
            break;
        case 2:
            result = "percent";
            break;
        case 4:
            result = "runTotal";
            break;
        }
        return result;
    }

    /**
     * Maps a subtotal code to its XML name; codes outside 0 to 10 give null.
     */
    private String getSubtotalName(int value) {
        String result = null;
        switch (value) {
        case 2:
            result = "average";
            break;
        case 1:
            result = "count";
            break;
        case 6:
            result = "countNums";
            break;
        case 3:
            result = "max";
            break;
        case 4:
            result = "min";
            break;
        case 5:
            result = "product";
            break;
        case 7:
            result = "stdDev";
            break;
        case 8:
            result = "stdDevp";
            break;
        case 0:
            result = "sum";
            break;
        case 9:
            result = "var";
            break;
        case 10:
            result = "varp";
            break;
        }
        return result;
    }

    /**
     * Writes pivotTableStyleInfo as the last child. The name is written only when the table has a
     * style name; the five header, stripe and last-column flags are fixed constants, independent
     * of the table's state.
     */
    private void writeStyleInfo(PivotRangeImpl pivotTable, XmlWriter xmlWriter) {
        // A null table raises AssertionError before any element is started here.
        if (pivotTable == null) {
            throw new AssertionError();
        }
        MutableText styleName = pivotTable.getStyleName();
        String styleText = null;
        if (styleName != null) {
            styleText = styleName.toString();
        }
        xmlWriter.startElement("pivotTableStyleInfo");
        if (styleText != null) {
            xmlWriter.writeAttribute("name", styleText);
        }
        xmlWriter.writeAttribute("showRowHeaders", "1");
        xmlWriter.writeAttribute("showColHeaders", "1");
        xmlWriter.writeAttribute("showRowStripes", "0");
        xmlWriter.writeAttribute("showColStripes", "0");
        xmlWriter.writeAttribute("showLastColumn", "1");
        xmlWriter.finishElement();
    }
}
