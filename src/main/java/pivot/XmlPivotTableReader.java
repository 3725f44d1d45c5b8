/*
 * Builds a pivot range from one pivot table DOM element. read first applies fixed defaults and
 * then the element's own attributes to the given PivotRangeImpl, and resolves the pivot cache by
 * id through the CacheRegistry; if that lookup fails it returns null and no child element is read.
 * Otherwise it reads the known child sections in a fixed order: location, pivot fields, row and
 * column fields with their items, page fields, data fields, formats and table style. It then
 * attaches the range to its sheet. Later sections look fields up by index among those created from
 * the pivotFields section, and three small parsers turn enum text into short codes.
 */
package pivot;

import app.sheet.CellRange2;
import app.sheet.CellRange4;
import app.sheet.CellStyle;
import app.sheet.Sheet;
import app.sheet.StyleReader;

import ooxml.opc.DomUtil;

import sheet.core.FileException;
import sheet.core.MutableText;
import sheet.core.SheetException;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads one pivot table element into a PivotRangeImpl. It resolves caches through the registry and
 * styles through the style reader.
 */
public class XmlPivotTableReader {
    /**
     * Used only for differential styles: readFormats gets a CellStyle per dxfId, and
     * readDataFields gets a value format per numFmtId.
     */
    private final StyleReader styles;
    /**
     * Shared by every section that needs workbook-level lookups: cache ids, the location formula,
     * and the field and format rule readers, which each receive this same registry.
     */
    private final CacheRegistry cacheRegistry;

    /**
     * Only the style reader and the cache registry are kept, so one instance can read any number
     * of pivot table elements against the same styles and caches.
     */
    public XmlPivotTableReader(StyleReader styles, Sheet sheet, CacheRegistry cacheMap) {
        this.styles = styles;
        this.cacheRegistry = cacheMap;
    }

    /**
     * Returns the same pivotRange object it was given, filled in, or null when the cacheId
     * attribute names a cache the registry doesn't return; in that case the attributes have still
     * been written to pivotRange. Child sections that are absent are skipped, so a bare element
     * with only attributes still gets attached to the sheet.
     */
    public PivotRangeImpl read(PivotRangeImpl pivotRange, Element node) throws SheetException, IOException {
        boolean attributesOk = readAttributes(pivotRange, node);
        // Stopping here skips every child section and attachToSheet, so a range whose cache can't
        // be resolved is never attached.
        if (!attributesOk) return null;
        Element locationNode = DomUtil.getChildNodeByTagName(node, "location");
        if (locationNode != null) readLocation(pivotRange, locationNode);
        // This must run before the row, column, page and data sections, because they resolve their
        // x and fld indexes with getFieldAt and getField000 against the fields made here.
        Element fieldsNode = DomUtil.getChildNodeByTagName(node, "pivotFields");
        if (fieldsNode != null) readPivotFields(pivotRange, fieldsNode);
        Element rowFieldsNode = DomUtil.getChildNodeByTagName(node, "rowFields");
        if (rowFieldsNode != null) readFields(true, pivotRange, rowFieldsNode);
        // Row items are read after row fields because readItems pairs each x value with
        // fields.getItemAt(index) on the same axis set that readFields has just filled.
        Element rowItemsNode = DomUtil.getChildNodeByTagName(node, "rowItems");
        if (rowItemsNode != null) readItems(true, pivotRange, rowItemsNode);
        // Column fields and items follow the same two-step order as rows, on the column area set
        // instead.
        Element colFieldsNode = DomUtil.getChildNodeByTagName(node, "colFields");
        if (colFieldsNode != null) readFields(false, pivotRange, colFieldsNode);
        Element colItemsNode = DomUtil.getChildNodeByTagName(node, "colItems");
        if (colItemsNode != null) readItems(false, pivotRange, colItemsNode);
        // Page fields are added to the page area set, and each one takes its fld index from the
        // fields made by readPivotFields.
        Element pageFieldsNode = DomUtil.getChildNodeByTagName(node, "pageFields");
        if (pageFieldsNode != null) readPageFields(pivotRange, pageFieldsNode);
        Element dataFieldsNode = DomUtil.getChildNodeByTagName(node, "dataFields");
        if (dataFieldsNode != null) readDataFields(pivotRange, dataFieldsNode);
        // Format rules need the style reader for their dxfId, so they depend on styles but on no
        // earlier section of this element.
        Element formatsNode = DomUtil.getChildNodeByTagName(node, "formats");
        if (formatsNode != null) readFormats(pivotRange, formatsNode);
        Element tableStyleInfoNode = DomUtil.getChildNodeByTagName(node, "pivotTableStyleInfo");
        if (tableStyleInfoNode != null) readTableStyle(pivotRange, tableStyleInfoNode);
        // Runs only after every section has been read, so the range is fully populated when it is
        // attached.
        pivotRange.attachToSheet();
        return pivotRange;
    }

    /**
     * Only the name attribute is read, wrapped in a MutableText; if it is absent the range's table
     * style is left as it was.
     */
    private void readTableStyle(PivotRangeImpl pivotRange, Element node) {
        if (DomUtil.hasAttribute(node, "name")) {
            MutableText name = new MutableText(DomUtil.getAttribute(node, "name"));
            pivotRange.setTableStyle(name);
        }
    }

    /**
     * Returns false only when a cacheId attribute is present and the registry gives null for it;
     * without a cacheId the result stays true and no cache is set. The lookup failure doesn't stop
     * the method, so every later attribute is still applied.
     */
    private boolean readAttributes(PivotRangeImpl pivotRange, Element node) throws SheetException, IOException {
        // Defaults go in first because each attribute below is applied only when present; without
        // this step a missing attribute would leave whatever value the range held before.
        setDefaults(pivotRange);
        boolean readOk = true;
        if (DomUtil.hasAttribute(node, "name")) {
            pivotRange.setName(DomUtil.getAttribute(node, "name"));
        }
        if (DomUtil.hasAttribute(node, "cacheId")) {
            // A non-numeric cacheId surfaces from getAttributeAsInt before any cache lookup is
            // made.
            int cacheId = DomUtil.getAttributeAsInt(node, "cacheId");
            SheetCache cache = cacheRegistry.getCache(cacheId);
            readOk = cache != null;
            if (readOk) pivotRange.setCache(cache);
        }
        if (DomUtil.hasAttribute(node, "dataOnRows")) {
            // Absent, this stays false from setDefaults.
            boolean dataOnRows = DomUtil.getAttributeAsBoolean(node, "dataOnRows");
            pivotRange.setIsDataOnRows(dataOnRows);
        }
        if (DomUtil.hasAttribute(node, "dataPosition")) {
            int dataPosition = DomUtil.getAttributeAsInt(node, "dataPosition");
            pivotRange.setDataPosition(dataPosition);
        }
        if (DomUtil.hasAttribute(node, "autoFormatId")) {
            // The narrowing cast keeps only the low 16 bits: for example 70000 becomes 70000 -
            // 65536 = 4464, and 40000 becomes 40000 - 65536 = -25536.
            short autoFormatId = (short) DomUtil.getAttributeAsInt(node, "autoFormatId");
            pivotRange.setAutoFormat(autoFormatId);
        }
        if (DomUtil.hasAttribute(node, "applyNumberFormats")) {
            boolean applyNumberFormats = DomUtil.getAttributeAsBoolean(node, "applyNumberFormats");
            pivotRange.setApplyNumberFormats(applyNumberFormats);
        }
        if (DomUtil.hasAttribute(node, "applyBorderFormats")) {
            boolean applyBorderFormats = DomUtil.getAttributeAsBoolean(node, "applyBorderFormats");
            pivotRange.setApplyBorderFormats(applyBorderFormats);
        }
        if (DomUtil.hasAttribute(node, "applyFontFormats")) {
            boolean applyFontFormats = DomUtil.getAttributeAsBoolean(node, "applyFontFormats");
            pivotRange.setApplyFontFormats(applyFontFormats);
        }
        if (DomUtil.hasAttribute(node, "applyPatternFormats")) {
            boolean applyPatternFormats = DomUtil.getAttributeAsBoolean(node, "applyPatternFormats");
            pivotRange.setApplyPatternFormats(applyPatternFormats);
        }
        if (DomUtil.hasAttribute(node, "applyAlignmentFormats")) {
            boolean applyAlignmentFormats = DomUtil.getAttributeAsBoolean(node, "applyAlignmentFormats");
            pivotRange.setApplyAlignmentFormats(applyAlignmentFormats);
        }
        if (DomUtil.hasAttribute(node, "applyWidthHeightFormats")) {
            boolean applyWidthHeightFormats = DomUtil.getAttributeAsBoolean(node, "applyWidthHeightFormats");
            pivotRange.setApplyWidthHeightFormats(applyWidthHeightFormats);
        }
        // Caption strings have no default in setDefaults, so an absent caption leaves the range's
        // prior value.
        if (DomUtil.hasAttribute(node, "dataCaption")) {
            String dataCaption = DomUtil.getAttribute(node, "dataCaption");
            pivotRange.setDataCaption(dataCaption);
        }
        if (DomUtil.hasAttribute(node, "grandTotalCaption")) {
            String grandTotalCaption = DomUtil.getAttribute(node, "grandTotalCaption");
            pivotRange.setGrandTotalCaption(grandTotalCaption);
        }
        // The error caption is stored whether or not showError is set; the two are independent,
        // and showError defaults to false.
        if (DomUtil.hasAttribute(node, "errorCaption")) {
            String errorCaption = DomUtil.getAttribute(node, "errorCaption");
            pivotRange.setErrorCaption(errorCaption);
        }
        if (DomUtil.hasAttribute(node, "showError")) {
            boolean showError = DomUtil.getAttributeAsBoolean(node, "showError");
            pivotRange.setUseErrorCaption(showError);
        }
        // The missing caption is likewise kept apart from its flag, but showMissing defaults to
        // true, so a missing caption is in use unless showMissing says otherwise.
        if (DomUtil.hasAttribute(node, "missingCaption")) {
            String missingCaption = DomUtil.getAttribute(node, "missingCaption");
            pivotRange.setMissingCaption(missingCaption);
        }
        if (DomUtil.hasAttribute(node, "showMissing")) {
            boolean showMissing = DomUtil.getAttributeAsBoolean(node, "showMissing");
            pivotRange.setUseMissingCaption(showMissing);
        }
        if (DomUtil.hasAttribute(node, "pageStyle")) {
            String pageStyle = DomUtil.getAttribute(node, "pageStyle");
            pivotRange.setPageStyle(pageStyle);
        }
        if (DomUtil.hasAttribute(node, "pivotTableStyle")) {
            String pivotTableStyle = DomUtil.getAttribute(node, "pivotTableStyle");
            pivotRange.setPivotRangeStyle(pivotTableStyle);
        }
        if (DomUtil.hasAttribute(node, "vacatedStyle")) {
            String vacatedStyle = DomUtil.getAttribute(node, "vacatedStyle");
            pivotRange.setVacatedStyle(vacatedStyle);
        }
        if (DomUtil.hasAttribute(node, "tag")) {
            String tag = DomUtil.getAttribute(node, "tag");
            pivotRange.setTag(tag);
        }
        // Version numbers, like pageWrap, chartFormat and dataPosition, receive no default, so
        // they change only when the attribute is present.
        if (DomUtil.hasAttribute(node, "updatedVersion")) {
            int updatedVersion = DomUtil.getAttributeAsInt(node, "updatedVersion");
            pivotRange.setUpdatedVersion(updatedVersion);
        }
        if (DomUtil.hasAttribute(node, "minRefreshableVersion")) {
            int minRefreshableVersion = DomUtil.getAttributeAsInt(node, "minRefreshableVersion");
            pivotRange.setMinRefreshableVersion(minRefreshableVersion);
        }
        if (DomUtil.hasAttribute(node, "showItems")) {
            boolean showItems = DomUtil.getAttributeAsBoolean(node, "showItems");
            pivotRange.setShowItems(showItems);
        }
        if (DomUtil.hasAttribute(node, "disableFieldList")) {
            boolean disableFieldList = DomUtil.getAttributeAsBoolean(node, "disableFieldList");
            pivotRange.setIsFieldListDisabled(disableFieldList);
        }
        if (DomUtil.hasAttribute(node, "showMultipleLabel")) {
            boolean showMultipleLabel = DomUtil.getAttributeAsBoolean(node, "showMultipleLabel");
            pivotRange.setWantShowMultipleLabel(showMultipleLabel);
        }
        if (DomUtil.hasAttribute(node, "showDataDropDown")) {
            boolean showDataDropDown = DomUtil.getAttributeAsBoolean(node, "showDataDropDown");
            pivotRange.setShowDataDropDown(showDataDropDown);
        }
        if (DomUtil.hasAttribute(node, "showDrill")) {
            boolean showDrill = DomUtil.getAttributeAsBoolean(node, "showDrill");
            pivotRange.setShowDrill(showDrill);
        }
        if (DomUtil.hasAttribute(node, "printDrill")) {
            boolean printDrill = DomUtil.getAttributeAsBoolean(node, "printDrill");
            pivotRange.setPrintDrill(printDrill);
        }
        if (DomUtil.hasAttribute(node, "showMemberPropertyTips")) {
            boolean showMemberPropertyTips = DomUtil.getAttributeAsBoolean(node, "showMemberPropertyTips");
            pivotRange.setShowMemberPropertyTips(showMemberPropertyTips);
        }
        if (DomUtil.hasAttribute(node, "showDataTips")) {
            boolean showDataTips = DomUtil.getAttributeAsBoolean(node, "showDataTips");
            pivotRange.setShowDataTips(showDataTips);
        }
        if (DomUtil.hasAttribute(node, "enableWizard")) {
            boolean enableWizard = DomUtil.getAttributeAsBoolean(node, "enableWizard");
            pivotRange.setEnableWizard(enableWizard);
        }
        if (DomUtil.hasAttribute(node, "enableDrill")) {
            boolean isDrillingEnabled = DomUtil.getAttributeAsBoolean(node, "enableDrill");
            pivotRange.setIsDrillingEnabled(isDrillingEnabled);
        }
        if (DomUtil.hasAttribute(node, "enableFieldProperties")) {
            boolean enableFieldProperties = DomUtil.getAttributeAsBoolean(node, "enableFieldProperties");
            pivotRange.setFieldPropertiesEnabled(enableFieldProperties);
        }
        if (DomUtil.hasAttribute(node, "preserveFormatting")) {
            boolean preserveFormatting = DomUtil.getAttributeAsBoolean(node, "preserveFormatting");
            pivotRange.setPreserveFormatting(preserveFormatting);
        }
        if (DomUtil.hasAttribute(node, "useAutoFormatting")) {
            boolean useAutoFormatting = DomUtil.getAttributeAsBoolean(node, "useAutoFormatting");
            pivotRange.setUseAutoFormatting(useAutoFormatting);
        }
        // pageWrap is read as an int with no range check.
        if (DomUtil.hasAttribute(node, "pageWrap")) {
            int pageWrap = DomUtil.getAttributeAsInt(node, "pageWrap");
            pivotRange.setPageWrap(pageWrap);
        }
        if (DomUtil.hasAttribute(node, "pageOverThenDown")) {
            boolean pageOverThenDown = DomUtil.getAttributeAsBoolean(node, "pageOverThenDown");
            pivotRange.setPageOverThenDown(pageOverThenDown);
        }
        if (DomUtil.hasAttribute(node, "subtotalHiddenItems")) {
            boolean subtotalHiddenItems = DomUtil.getAttributeAsBoolean(node, "subtotalHiddenItems");
            pivotRange.setSubtotalHiddenItems(subtotalHiddenItems);
        }
        if (DomUtil.hasAttribute(node, "rowGrandTotals")) {
            boolean rowGrandTotals = DomUtil.getAttributeAsBoolean(node, "rowGrandTotals");
            pivotRange.setWantRowGrandTotals(rowGrandTotals);
        }
        if (DomUtil.hasAttribute(node, "colGrandTotals")) {
            boolean colGrandTotals = DomUtil.getAttributeAsBoolean(node, "colGrandTotals");
            pivotRange.setWantColumnGrandTotals(colGrandTotals);
        }
        if (DomUtil.hasAttribute(node, "fieldPrintTitles")) {
            boolean fieldPrintTitles = DomUtil.getAttributeAsBoolean(node, "fieldPrintTitles");
            pivotRange.setWantFieldPrintTitles(fieldPrintTitles);
        }
        if (DomUtil.hasAttribute(node, "itemPrintTitles")) {
            boolean itemPrintTitles = DomUtil.getAttributeAsBoolean(node, "itemPrintTitles");
            pivotRange.setWantItemPrintTitles(itemPrintTitles);
        }
        if (DomUtil.hasAttribute(node, "mergeItem")) {
            boolean mergeItem = DomUtil.getAttributeAsBoolean(node, "mergeItem");
            pivotRange.setWantMergedItems(mergeItem);
        }
        if (DomUtil.hasAttribute(node, "showDropZones")) {
            boolean showDropZones = DomUtil.getAttributeAsBoolean(node, "showDropZones");
            pivotRange.setShowDropZones(showDropZones);
        }
        if (DomUtil.hasAttribute(node, "createdVersion")) {
            int createdVersion = DomUtil.getAttributeAsInt(node, "createdVersion");
            pivotRange.setCreatedVersion(createdVersion);
        }
        // Absent, the indent level stays at 1 from setDefaults.
        if (DomUtil.hasAttribute(node, "indent")) {
            int indent = DomUtil.getAttributeAsInt(node, "indent");
            pivotRange.setIndentLevel(indent);
        }
        if (DomUtil.hasAttribute(node, "showEmptyRow")) {
            boolean showEmptyRow = DomUtil.getAttributeAsBoolean(node, "showEmptyRow");
            pivotRange.setShowEmptyRow(showEmptyRow);
        }
        if (DomUtil.hasAttribute(node, "showEmptyCol")) {
            boolean showEmptyCol = DomUtil.getAttributeAsBoolean(node, "showEmptyCol");
            pivotRange.setShowEmptyColumn(showEmptyCol);
        }
        if (DomUtil.hasAttribute(node, "showHeaders")) {
            boolean showHeaders = DomUtil.getAttributeAsBoolean(node, "showHeaders");
            pivotRange.setShowHeaders(showHeaders);
        }
        // compact and compactData default to true, while outline and outlineData default to false.
        if (DomUtil.hasAttribute(node, "compact")) {
            boolean isCompact = DomUtil.getAttributeAsBoolean(node, "compact");
            pivotRange.setWantCompact(isCompact);
        }
        if (DomUtil.hasAttribute(node, "outline")) {
            boolean isOutline = DomUtil.getAttributeAsBoolean(node, "outline");
            pivotRange.setWantOutline(isOutline);
        }
        if (DomUtil.hasAttribute(node, "outlineData")) {
            boolean isOutlineData = DomUtil.getAttributeAsBoolean(node, "outlineData");
            pivotRange.setWantOutlineData(isOutlineData);
        }
        if (DomUtil.hasAttribute(node, "compactData")) {
            boolean isCompactData = DomUtil.getAttributeAsBoolean(node, "compactData");
            pivotRange.setWantCompactData(isCompactData);
        }
        if (DomUtil.hasAttribute(node, "published")) {
            boolean isPublished = DomUtil.getAttributeAsBoolean(node, "published");
            pivotRange.setIsPublished(isPublished);
        }
        if (DomUtil.hasAttribute(node, "gridDropZones")) {
            boolean isInGridDropZones = DomUtil.getAttributeAsBoolean(node, "gridDropZones");
            pivotRange.setWantInGridDropZones(isInGridDropZones);
        }
        if (DomUtil.hasAttribute(node, "immersive")) {
            boolean isImmersiveUI = DomUtil.getAttributeAsBoolean(node, "immersive");
            pivotRange.setWantImmersiveUI(isImmersiveUI);
        }
        if (DomUtil.hasAttribute(node, "multipleFieldFilters")) {
            boolean allowMultipleFieldFilters = DomUtil.getAttributeAsBoolean(node, "multipleFieldFilters");
            pivotRange.setAllowMultipleFieldFilters(allowMultipleFieldFilters);
        }
        if (DomUtil.hasAttribute(node, "chartFormat")) {
            int chartFormat = DomUtil.getAttributeAsInt(node, "chartFormat");
            pivotRange.setChartFormat(chartFormat);
        }
        if (DomUtil.hasAttribute(node, "rowHeaderCaption")) {
            String rowHeaderCaption = DomUtil.getAttribute(node, "rowHeaderCaption");
            pivotRange.setRowHeaderCaption(rowHeaderCaption);
        }
        if (DomUtil.hasAttribute(node, "colHeaderCaption")) {
            String columnHeaderCaption = DomUtil.getAttribute(node, "colHeaderCaption");
            pivotRange.setColumnHeaderCaption(columnHeaderCaption);
        }
        if (DomUtil.hasAttribute(node, "fieldListSortAscending")) {
            boolean isFieldListSortAscending = DomUtil.getAttributeAsBoolean(node, "fieldListSortAscending");
            pivotRange.setIsFieldListSortAscending(isFieldListSortAscending);
        }
        if (DomUtil.hasAttribute(node, "customListSort")) {
            boolean allowCustomSorting = DomUtil.getAttributeAsBoolean(node, "customListSort");
            pivotRange.setAllowCustomSorting(allowCustomSorting);
        }

        return readOk;
    }


    /**
     * Sets every boolean option read in readAttributes and the indent level; name, captions,
     * styles, tag, versions, pageWrap, chartFormat, dataPosition and autoFormatId get no value
     * here. The values chosen true are, among others, useMissingCaption, showItems, row and column
     * grand totals, compact, compactData and immersive UI. Flags such as showError, outline,
     * useAutoFormatting and published are chosen false.
     */
    private void setDefaults(PivotRangeImpl pivotRange) {
        pivotRange.setIsDataOnRows(false);
        pivotRange.setUseErrorCaption(false);
        pivotRange.setUseMissingCaption(true);
        pivotRange.setShowItems(true);
        pivotRange.setIsFieldListDisabled(false);
        pivotRange.setWantShowMultipleLabel(true);
        pivotRange.setShowDataDropDown(true);
        pivotRange.setShowDrill(true);
        pivotRange.setPrintDrill(false);
        pivotRange.setShowMemberPropertyTips(true);
        pivotRange.setShowDataTips(true);
        pivotRange.setEnableWizard(true);
        pivotRange.setIsDrillingEnabled(true);
        pivotRange.setFieldPropertiesEnabled(true);
        pivotRange.setPreserveFormatting(true);
        pivotRange.setUseAutoFormatting(false);
        pivotRange.setPageOverThenDown(false);
        pivotRange.setSubtotalHiddenItems(false);
        pivotRange.setWantRowGrandTotals(true);
        pivotRange.setWantColumnGrandTotals(true);
        pivotRange.setWantFieldPrintTitles(false);
        pivotRange.setWantItemPrintTitles(false);
        pivotRange.setWantMergedItems(false);
        pivotRange.setShowDropZones(true);
        // Indent is the one non-boolean given a default.
        pivotRange.setIndentLevel(1);
        pivotRange.setShowEmptyRow(false);
        pivotRange.setShowEmptyColumn(false);
        pivotRange.setShowHeaders(true);
        pivotRange.setWantCompact(true);
        pivotRange.setWantOutline(false);
        pivotRange.setWantOutlineData(false);
        pivotRange.setWantCompactData(true);
        pivotRange.setIsPublished(false);
        pivotRange.setWantInGridDropZones(false);
        pivotRange.setWantImmersiveUI(true);
        pivotRange.setAllowMultipleFieldFilters(true);
        pivotRange.setIsFieldListSortAscending(false);
        pivotRange.setAllowCustomSorting(true);

    }

    /**
     * The "ref" formula is turned into a range through the cache registry and then copied into a
     * CellRange2. The offsets are stored as given, with no check against that range.
     */
    private void readLocation(PivotRangeImpl pivotRange, Element node) throws SheetException, IOException {
        // The four bounds are passed in row1, col1, row2, col2 order from the range the registry
        // builds from the ref text; without ref the bounds are left unchanged.
        if (DomUtil.hasAttribute(node, "ref")) {
            String location = DomUtil.getAttribute(node, "ref");
            CellRange4 cellRange = cacheRegistry.formulaToRangeRef(location);
            pivotRange.setBounds(cellRange.getRow1(), cellRange.getCol1(), cellRange.getRow2(), cellRange.getCol2());
        }
        // These offsets and page counts have no default, so each is set only when its attribute is
        // present.
        if (DomUtil.hasAttribute(node, "firstHeaderRow")) {
            int firstHeaderRow = DomUtil.getAttributeAsInt(node, "firstHeaderRow");
            pivotRange.setFirstHeaderRow(firstHeaderRow);
        }
        if (DomUtil.hasAttribute(node, "firstDataRow")) {
            int firstDataRow = DomUtil.getAttributeAsInt(node, "firstDataRow");
            pivotRange.setFirstDataRow(firstDataRow);
        }
        if (DomUtil.hasAttribute(node, "firstDataCol")) {
            int firstDataCol = DomUtil.getAttributeAsInt(node, "firstDataCol");
            pivotRange.setFirstDataCol(firstDataCol);
        }
        if (DomUtil.hasAttribute(node, "rowPageCount")) {
            int rowPageCount = DomUtil.getAttributeAsInt(node, "rowPageCount");
            pivotRange.setRowPageCount(rowPageCount);
        }
        if (DomUtil.hasAttribute(node, "colPageCount")) {
            int columnPageCount = DomUtil.getAttributeAsInt(node, "colPageCount");
            pivotRange.setColumnPageCount(columnPageCount);
        }
    }

    /**
     * A count attribute is required, and one field is made per pivotField child in document order
     * and filled by a single PivotFieldReader. After the loop, count must equal getFieldCount2:
     * for example count="3" with two pivotField children and no earlier fields ends in an
     * AssertionError, not a FileException.
     */
    private void readPivotFields(PivotRangeImpl pivotRange, Element node) throws SheetException, IOException {
        int countAttribute = -1;
        if (DomUtil.hasAttribute(node, "count")) {
            countAttribute = DomUtil.getAttributeAsInt(node, "count");
        }
        // Without a count attribute the value stays -1, so a missing count and an explicit
        // negative count both throw FileException.
        if (countAttribute < 0) throw new FileException();
        NodeList children = DomUtil.getChildNodesByTagName(node, "pivotField");
        PivotFieldReader pivotFieldReader = new PivotFieldReader(cacheRegistry);
        for (int index = 0; index < children.getLength(); index++) {
            Element n = (Element) children.item(index);
            // The field is created on the range before it is read, so a failure inside readField
            // leaves a partly filled field already on the range.
            PivotField3 sourceRef = pivotRange.makeField();
            pivotFieldReader.readField(sourceRef, n);
        }
        if (countAttribute != pivotRange.getFieldCount2())
            throw new AssertionError();
    }

    /**
     * Adds one field reference per field child to the row area set when boolIsRowNode is true,
     * otherwise to the column area set. Each x index is resolved against the range's fields, and
     * the final number of entries in the set must equal count.
     */
    private void readFields(boolean boolIsRowNode, PivotRangeImpl pivotRange, Element node) throws FileException, IOException {
        AxisFields fields = boolIsRowNode ? pivotRange.getRowAreaSet() : pivotRange.getColumnAreaSet();
        int countAttribute = -1;
        if (DomUtil.hasAttribute(node, "count")) {
            countAttribute = DomUtil.getAttributeAsInt(node, "count");
        }
        if (countAttribute < 0) throw new FileException();
        NodeList children = DomUtil.getChildNodesByTagName(node, "field");
        for (int index = 0; index < children.getLength(); index++) {
            Element n = (Element) children.item(index);
            // An absent x attribute falls back to index 0, the first field.
            int fieldIndex = 0;
            FieldReference fieldReference = null;
            if (DomUtil.hasAttribute(n, "x")) {
                fieldIndex = DomUtil.getAttributeAsInt(n, "x");
            }
            // -2 refers to the data field rather than a source field
            if (fieldIndex == -2) {
                fieldReference = pivotRange.getDataField2();
            } else {
                fieldReference = pivotRange.getFieldAt(fieldIndex);
            }
            // An x index for which getFieldAt gives no field throws FileException.
            if (fieldReference == null) throw new FileException();
            fields.add(fieldReference);
        }
        // getCount is taken on the whole area set, so the check also counts any entries that were
        // already in it before this call.
        if (countAttribute != fields.getCount())
            throw new AssertionError();
    }

    /**
     * Each i child becomes one line item on the row or column area set, made with the type code
     * from t. The r attribute is stored as the repeated items count and also becomes the start
     * position for the item's x values. The i attribute is stored as the data field index, and
     * absent attributes give 0.
     */
    private void readItems(boolean boolIsRowNode, PivotRangeImpl pivotRange, Element node) throws FileException, IOException {
        AxisFields fields = boolIsRowNode ? pivotRange.getRowAreaSet() : pivotRange.getColumnAreaSet();
        int countAttribute = -1;
        if (DomUtil.hasAttribute(node, "count")) {
            countAttribute = DomUtil.getAttributeAsInt(node, "count");
        }
        if (countAttribute < 0) throw new FileException();
        NodeList children = DomUtil.getChildNodesByTagName(node, "i");
        for (int index = 0; index < children.getLength(); index++) {
            Element n = (Element) children.item(index);
            short truetypeValue = 0;
            int rValue = 0;
            int firstSourceIndexValue = 0;
            if (DomUtil.hasAttribute(n, "t")) {
                String tString = DomUtil.getAttribute(n, "t");
                // parseItemType returns 0 for both "data" and any text it doesn't recognise.
                truetypeValue = parseItemType(tString);
            }
            // Positions start at r, so for r="2" with two x children the values go to positions 2
            // and 3, paired with getItemAt(2) and getItemAt(3).
            int indice = 0;
            if (DomUtil.hasAttribute(n, "r")) {
                rValue = DomUtil.getAttributeAsInt(n, "r");
                indice = rValue;
            }
            if (DomUtil.hasAttribute(n, "i")) {
                firstSourceIndexValue = DomUtil.getAttributeAsInt(n, "i");
            }
            PivotField2 subfielditem = fields.makeLineItem(truetypeValue);
            subfielditem.setRepeatedItemsCount(rValue);
            subfielditem.setDataFieldIndex(firstSourceIndexValue);
            NodeList grandchildren = DomUtil.getChildNodesByTagName(n, "x");
            for (int prop = 0; prop < grandchildren.getLength(); prop++) {
                Element p = (Element) grandchildren.item(prop);
                int tuplesValue = 0;
                if (DomUtil.hasAttribute(p, "v")) {
                    tuplesValue = DomUtil.getAttributeAsInt(p, "v");
                }
                // An absent v gives 0; the value 1048832 is stored as -5, and every other value is
                // stored unchanged.
                subfielditem.setElement(indice, tuplesValue != 1048832 ? tuplesValue : -5, fields.getItemAt(indice));
                indice++;
            }
        }
    }

    /**
     * Matching ignores case, so "SUM" and "sum" both give 2. A null or unrecognised string gives
     * 0, the same code as "data", so an unknown type is indistinguishable from a data item.
     */
    private short parseItemType(String tString) {
        short returnValue = 0;
        if (tString == null) return returnValue;
        if (tString.equalsIgnoreCase("data")) {
            returnValue = 0;
        } else if (tString.equalsIgnoreCase("default")) {
            returnValue = 1;
        } else if (tString.equalsIgnoreCase("sum")) {
            returnValue = 2;
        } else if (tString.equalsIgnoreCase("countA")) {
            returnValue = 3;
        } else if (tString.equalsIgnoreCase("avg")) {
            returnValue = 4;
        } else if (tString.equalsIgnoreCase("max")) {
            returnValue = 5;
        } else if (tString.equalsIgnoreCase("min")) {
            returnValue = 6;
        } else if (tString.equalsIgnoreCase("product")) {
            returnValue = 7;
        } else if (tString.equalsIgnoreCase("count")) {
            returnValue = 8;
        } else if (tString.equalsIgnoreCase("stdDev")) {
            returnValue = 9;
        } else if (tString.equalsIgnoreCase("stdDevP")) {
            returnValue = 10;
        } else if (tString.equalsIgnoreCase("var")) {
            returnValue = 11;
        } else if (tString.equalsIgnoreCase("varP")) {
            returnValue = 12;
        } else if (tString.equalsIgnoreCase("grand")) {
            returnValue = 13;
        } else if (tString.equalsIgnoreCase("blank")) {
            returnValue = 14;
        }
        return returnValue;
    }

    /**
     * Each pageField child must name a field by fld; the field is added to the page area set and
     * then takes its optional item, hier, name and cap values. After the loop the set's count must
     * equal the count attribute.
     */
    private void readPageFields(PivotRangeImpl pivotRange, Element node) throws FileException, IOException, PivotException {
        DataFieldLayout fields = pivotRange.getPageAreaSet();
        int countAttribute = -1;
        if (DomUtil.hasAttribute(node, "count")) {
            countAttribute = DomUtil.getAttributeAsInt(node, "count");
        }
        if (countAttribute < 0) throw new FileException();
        NodeList children = DomUtil.getChildNodesByTagName(node, "pageField");
        for (int index = 0; index < children.getLength(); index++) {
            Element n = (Element) children.item(index);
            PivotField3 field = null;
            int cValue = -1;
            int hiervalue = -1;
            String nameValue = null;
            String capvalue = null;
            // The field is added to the page set as soon as it is found, before the remaining
            // attributes are read.
            if (DomUtil.hasAttribute(n, "fld")) {
                int sourceIndex = DomUtil.getAttributeAsInt(n, "fld");
                if (field != null) throw new AssertionError();
                field = pivotRange.getField000(sourceIndex);
                fields.add(field);
            }
            if (DomUtil.hasAttribute(n, "item")) {
                cValue = DomUtil.getAttributeAsInt(n, "item");
            }
            if (DomUtil.hasAttribute(n, "hier")) {
                hiervalue = DomUtil.getAttributeAsInt(n, "hier");
            }
            if (DomUtil.hasAttribute(n, "name")) {
                nameValue = DomUtil.getAttribute(n, "name");
            }
            if (DomUtil.hasAttribute(n, "cap")) {
                capvalue = DomUtil.getAttribute(n, "cap");
            }
            // A pageField without fld throws FileException here.
            if (field == null) throw new FileException();
            // item and hier start at -1, so an absent or negative value leaves the field's cache
            // index or hierarchy index untouched, while 0 is applied.
            if (cValue >= 0)
                field.setCacheIndex(cValue);
            if (hiervalue >= 0)
                field.setPageHierarchyIndex(hiervalue);
            if (nameValue != null) {
                field.setPageName(nameValue);
            }
            if (capvalue != null) {
                field.setPageCaption(capvalue);
            }
        }
        // As in readFields, the comparison uses the whole page set's count.
        if (countAttribute != fields.getCount())
            throw new AssertionError();
    }

    /**
     * Each format child may name a dxfId, looked up once through the style reader. Every pivotArea
     * inside it becomes a new PivotArea, filled by a single shared FormatRuleReader, and a format
     * rule pairing that area with the style. A format without dxfId gives rules with a null style.
     */
    private void readFormats(PivotRangeImpl pivotRange, Element node) throws SheetException, IOException {
        int countAttribute = -1;
        if (DomUtil.hasAttribute(node, "count")) {
            countAttribute = DomUtil.getAttributeAsInt(node, "count");
        }
        if (countAttribute < 0) throw new FileException();
        NodeList children = DomUtil.getChildNodesByTagName(node, "format");
        FormatRuleReader formatRuleReader = new FormatRuleReader(cacheRegistry);
        for (int index = 0; index < children.getLength(); index++) {
            Element n = (Element) children.item(index);
            CellStyle dxfStyle = null;
            if (DomUtil.hasAttribute(n, "dxfId")) {
                int dxfIdIndex = DomUtil.getAttributeAsInt(n, "dxfId");
                dxfStyle = styles.getDxf(dxfIdIndex);
            }
            NodeList pivotAreaElements = DomUtil.getChildNodesByTagName(n, "pivotArea");
            for (int prop = 0; prop < pivotAreaElements.getLength(); prop++) {
                Element p = (Element) pivotAreaElements.item(prop);
                // A format with two pivotArea children therefore yields two rules sharing the same
                // CellStyle object.
                PivotArea pivotArea = pivotRange.makePivotArea();
                formatRuleReader.readReferences(pivotArea, p);
                pivotRange.createFormatRule(dxfStyle, pivotArea);
            }
        }
    }

    /**
     * Each dataField child adds one summary for the field named by fld, then applies subtotal,
     * showDataAs, base field and item, name and number format. After the loop, count must equal
     * the body entry set's count.
     */
    private void readDataFields(PivotRangeImpl pivotRange, Element node) throws FileException, IOException {
        PivotTable fields = pivotRange.getBodyEntrySet();
        int countAttribute = -1;
        if (DomUtil.hasAttribute(node, "count")) {
            countAttribute = DomUtil.getAttributeAsInt(node, "count");
        }
        if (countAttribute < 0) throw new FileException();
        NodeList children = DomUtil.getChildNodesByTagName(node, "dataField");
        for (int index = 0; index < children.getLength(); index++) {
            Element n = (Element) children.item(index);
            String nameField = null;
            DA dataField = null;
            short subtotalValue = 0;
            short datashowsubtotal = 0;
            int baseField = -1;
            // baseItem starts at 1048832, the value treated below as "no base item", so an absent
            // attribute and an explicit 1048832 are handled alike.
            int baseItem = 1048832;
            int numFmtId = 0;
            if (DomUtil.hasAttribute(n, "fld")) {
                int fldIndex = DomUtil.getAttributeAsInt(n, "fld");
                PivotField3 fieldReference = pivotRange.getFieldAt(fldIndex);
                if (dataField != null) throw new AssertionError();
                // The source field of the new summary is flagged as used in the pivot range as
                // soon as the summary exists.
                dataField = fields.addSummary(fieldReference);
                dataField.getSourceField().getSourceField().setUsedInPivotRange(true);
            }
            if (DomUtil.hasAttribute(n, "name")) {
                nameField = DomUtil.getAttribute(n, "name");
            }
            if (DomUtil.hasAttribute(n, "subtotal")) {
                String subtotalString = DomUtil.getAttribute(n, "subtotal");
                subtotalValue = parseSubtotal(subtotalString);
            }
            // A dataField without fld throws FileException before anything else is applied to it.
            if (dataField == null) throw new FileException();
            // The subtotal is always set; an absent or unrecognised subtotal gives code 0, the
            // same as "sum".
            dataField.setSubtotal(subtotalValue);
            if (DomUtil.hasAttribute(n, "showDataAs")) {
                String showAsString = DomUtil.getAttribute(n, "showDataAs");
                datashowsubtotal = parseShowDataAs(showAsString);
                dataField.setShowDataAs(datashowsubtotal);
            }
            if (DomUtil.hasAttribute(n, "baseField")) {
                baseField = DomUtil.getAttributeAsInt(n, "baseField");
            }
            if (DomUtil.hasAttribute(n, "baseItem")) {
                baseItem = DomUtil.getAttributeAsInt(n, "baseItem");
            }
            if (DomUtil.hasAttribute(n, "numFmtId")) {
                numFmtId = DomUtil.getAttributeAsInt(n, "numFmtId");
            }
            if (nameField != null) {
                dataField.setName(new MutableText(nameField));
            }
            // Base field and base item are applied only when showDataAs maps to a nonzero code;
            // with no showDataAs, "normal" or unrecognised text, both are ignored even when
            // present.
            if (baseField >= 0 && datashowsubtotal != 0) {
                dataField.setBaseField(baseField);
            }
            // Before storing, 1048828 becomes -1 and 1048829 becomes -2. For example
            // baseItem="1048829" with showDataAs="difference" (code 1) calls setBaseItem(-2), and
            // baseItem="4" is passed through as 4.
            if (baseItem != 1048832 && datashowsubtotal != 0) {
                baseItem = baseItem == 1048828 ? -1 : baseItem;
                baseItem = baseItem == 1048829 ? -2 : baseItem;
                dataField.setBaseItem(baseItem);
            }
            // numFmtId 0, the default, sets no format; any positive id is resolved through the
            // style reader's value format lookup.
            if (numFmtId > 0) {
                dataField.setFormatRef(styles.getDxfValueFormat(numFmtId));
            }
        }
        if (countAttribute != fields.getCount())
            throw new AssertionError();
    }

    /**
     * Maps subtotal text to codes 0 to 10 ignoring case, so "stdDevp" also matches "stdDevP". A
     * null or unknown string gives 0, the same code as "sum".
     */
    private short parseSubtotal(String subtotalString) {
        short returnValue = 0;
        if (subtotalString == null) return returnValue;
        if (subtotalString.equalsIgnoreCase("sum")) {
            returnValue = 0;
        } else if (subtotalString.equalsIgnoreCase("count")) {
            returnValue = 1;
        } else if (subtotalString.equalsIgnoreCase("average")) {
            returnValue = 2;
        } else if (subtotalString.equalsIgnoreCase("max")) {
            returnValue = 3;
        } else if (subtotalString.equalsIgnoreCase("min")) {
            returnValue = 4;
        } else if (subtotalString.equalsIgnoreCase("product")) {
            returnValue = 5;
        } else if (subtotalString.equalsIgnoreCase("countNums")) {
            returnValue = 6;
        } else if (subtotalString.equalsIgnoreCase("stdDev")) {
            returnValue = 7;
        } else if (subtotalString.equalsIgnoreCase("stdDevp")) {
            returnValue = 8;
        } else if (subtotalString.equalsIgnoreCase("var")) {
            returnValue = 9;
        } else if (subtotalString.equalsIgnoreCase("varp")) {
            returnValue = 10;
        }
        return returnValue;
    }

    /**
     * Maps showDataAs text to codes 0 to 8 ignoring case. A null or unknown string gives 0, the
     * same code as "normal", which makes readDataFields skip the base field and base item.
     */
    private short parseShowDataAs(String showAsString) {
        short returnValue = 0;
        if (showAsString == null) return returnValue;
        if (showAsString.equalsIgnoreCase("normal")) {
            returnValue = 0;
        } else if (showAsString.equalsIgnoreCase("difference")) {
            returnValue = 1;
        } else if (showAsString.equalsIgnoreCase("percent")) {
            returnValue = 2;
        } else if (showAsString.equalsIgnoreCase("percentDiff")) {
            returnValue = 3;
        } else if (showAsString.equalsIgnoreCase("runTotal")) {
            returnValue = 4;
        } else if (showAsString.equalsIgnoreCase("percentOfRow")) {
            returnValue = 5;
        } else if (showAsString.equalsIgnoreCase("percentOfCol")) {
            returnValue = 6;
        } else if (showAsString.equalsIgnoreCase("percentOfTotal")) {
            returnValue = 7;
        } else if (showAsString.equalsIgnoreCase("index")) {
            returnValue = 8;
        }
        return returnValue;
    }

}
