/*
 * Serializes one pivot cache to SpreadsheetML. write builds the pivotCacheDefinition XML into the
 * caller's StringWriter. When the cache has records, it also creates the records part in the
 * package and returns the relation that points to it. The root element's attributes come first,
 * followed by cacheSource, cacheFields and calculatedItems in that order. Depending on whether a
 * field is grouped and whether it is a database field, it is written as sharedItems, as a
 * fieldGroup, or as both. Every item becomes a one-letter element chosen by its kind.
 */
package pivot;

import app.sheet.DefinedName;
import app.sheet.Workbook;
import app.sheet.XmlUtil;

import ooxml.opc.Package;
import ooxml.opc.Relation;
import ooxml.opc.RelationSet;

import sheet.core.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

public class PivotCacheDefinitionWriter {
    private final Workbook workbook;
    /**
     * Set at the start of each write and read only by writeCalculatedItems later in the same call.
     */
    private int calculatedItemCount;

    public PivotCacheDefinitionWriter(Workbook workbook) {
        this.workbook = workbook;
    }

    public RelationSet write(SheetCache sheetCache, StringWriter externalRecords, Package inPackage) throws IOException {
        XmlWriter xmlWriter = new XmlWriter(externalRecords);
        this.calculatedItemCount = sheetCache.getCalculatedItemCount();
        xmlWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xmlWriter.write("<pivotCacheDefinition xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" ");
        RelationSet relationSet = new RelationSet();
        // The records part is generated here, while the root start tag is still open, because the
        // r:id attribute naming it must appear before the closing ">" written below. With zero
        // records, neither the part nor the relation is created.
        if (sheetCache.getRecordCount() > 0) {
            // Index 0 yields pivotCacheRecords1.xml. The relation targets this bare name while the
            // part is created under xl/pivotCache/, so the two agree only when the definition part
            // sits in that same folder.
            String pivotCacheRecordName = "pivotCacheRecords" + (sheetCache.getIndex() + 1) + ".xml";
            String relationId = relationSet.GenerateRelationId();
            relationSet.Add(relationId, new Relation(pivotCacheRecordName, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheRecords"));
            xmlWriter.write("r:id=\"" + relationId + "\" ");
            String partName = "xl/pivotCache/" + pivotCacheRecordName;
            PivotCacheWriter pivotCacheWriter = new PivotCacheWriter();
            OutputStream part = inPackage.CreatePart(partName, "application/vnd.openxmlformats-officedocument.spreadsheetml.pivotCacheRecords+xml");
            // Records stream through DirectStringWriter, which pushes its buffer to the part after
            // every 1001 string writes. The write after writeRecords sends whatever remains.
            StringWriter stringWriter = new DirectStringWriter(part);
            pivotCacheWriter.writeRecords(sheetCache, stringWriter);
            part.write(stringWriter.toString().getBytes("UTF-8"));
        }
        if (!sheetCache.isSaveData()) {
            xmlWriter.write("saveData=\"0\" ");
        }
        xmlWriter.writeAttribute("refreshOnLoad", true, false);
        // An unrecognized source type disables refresh here, and writeCacheSource writes it as a
        // worksheet source.
        if (isUnknownSourceType(sheetCache)) {
            xmlWriter.write("enableRefresh=\"0\" ");
        }
        xmlWriter.write("refreshedBy=\"" + encodeAttribute(sheetCache.getRefreshedBy()) + "\" ");
        xmlWriter.write("refreshedDate=\"" + String.valueOf(sheetCache.getRefreshedDate()) + "\" ");
        xmlWriter.write("createdVersion=\"" + sheetCache.getCreatedVersion() + "\" ");
        xmlWriter.write("refreshedVersion=\"" + sheetCache.getRefreshedVersion() + "\" ");
        xmlWriter.write("minRefreshableVersion=\"" + sheetCache.minRefreshableVersion() + "\" ");
        xmlWriter.write("recordCount=\"" + sheetCache.getRecordCount() + "\" ");
        xmlWriter.write(">");
        writeCacheSource(sheetCache, xmlWriter);
        writeCacheFields(sheetCache, xmlWriter);
        writeCalculatedItems(sheetCache, xmlWriter);
        xmlWriter.write("</pivotCacheDefinition>");
        return relationSet;
    }

    /**
     * String.valueOf turns a null value into the literal text null before XML escaping, so an
     * attribute never receives an actual null.
     */
    private static String encodeAttribute(Object value) {
        return XmlUtil.encodeXML(String.valueOf(value));
    }

    private boolean isUnknownSourceType(SheetCache sheetCache) {
        return sourceTypeName(sheetCache.getSourceType()) == null;
    }

    /**
     * Types 0 and 3 both map to worksheet. Any value outside 0..4 returns null, which the callers
     * treat as an unknown type.
     */
    private String sourceTypeName(int sourceType) {
        switch (sourceType) {
            case 0:
                return "worksheet";
            case 1:
                return "external";
            case 2:
                return "consolidation";
            case 3:
                return "worksheet";
            case 4:
                return "scenario";
            default:
                return null;
        }
    }

    private void writeCacheSource(SheetCache sheetCache, XmlWriter xmlWriter) throws IOException {
        xmlWriter.write("<cacheSource ");
        int sourceType = sheetCache.getSourceType();
        String sourceTypeName = sourceTypeName(sourceType);
        String connectionID = sheetCache.getConnectionID();
        // Unknown types fall back to worksheet, so the type attribute never prints null.
        if (isUnknownSourceType(sheetCache)) {
            sourceTypeName = "worksheet";
        }
        // A connection ID takes priority over the source type: the source is written as external
        // and no worksheetSource follows.
        if (connectionID != null) {
            xmlWriter.write("type=\"external\" connectionId=\"" + encodeAttribute(connectionID) + "\">");
        } else {
            xmlWriter.write("type=\"" + sourceTypeName + "\">");
        }
        // Only worksheet-type sources without a connection get a worksheetSource. A defined name
        // is preferred, and when present it replaces the ref and sheet attributes.
        if ((sourceType == 0 || sourceType == 3) && connectionID == null) {
            DefinedName definedName = sheetCache.getDefinedName();
            if (definedName != null) {
                xmlWriter.write("<worksheetSource name=\"" + encodeAttribute(definedName.getName()) + "\"/>");
            } else {
                xmlWriter.write("<worksheetSource ");
                String ref = sheetCache.getRef().toString();
                xmlWriter.write("ref=\"" + encodeAttribute(ref) + "\" ");
                String sheet = sheetCache.getSheet();
                xmlWriter.write("sheet=\"" + encodeAttribute(sheet) + "\">");
                xmlWriter.write("</worksheetSource>");
            }
        }
        xmlWriter.write("</cacheSource>");
    }

    private void writeCacheFields(SheetCache sheetCache, XmlWriter xmlWriter) throws IOException {
        xmlWriter.write("<cacheFields ");
        int fieldCount = sheetCache.getFieldCount();
        xmlWriter.write("count=\"" + fieldCount + "\">");
        for (int i = 0; i < fieldCount; i++) {
            writeCacheField(sheetCache.getField(i), xmlWriter);
        }
        xmlWriter.write("</cacheFields>");
    }

    private void writeCacheField(CacheField cacheField, XmlWriter xmlWriter) throws IOException {
        // Prepares the field's items before any of its counts, flags or items are read below.
        cacheField.prepareItems();
        xmlWriter.write("<cacheField ");
        xmlWriter.write("name=\"" + encodeAttribute(cacheField.getName()) + "\" ");
        // With no number format, the id falls back to 0.
        xmlWriter.write("numFmtId=\"" + (cacheField.getNumberFormat() != null ? cacheField.getNumberFormat().getLegacyNewIndex() : 0) + "\" ");
        if (cacheField.hasFormula()) {
            xmlWriter.write("formula=\"" + encodeAttribute(cacheField.getFormula00()) + "\" ");
        }
        // Formula fields, and grouped fields that are not database fields, are marked with
        // databaseField="0".
        if (cacheField.hasFormula() || (cacheField.isGrouped() && !cacheField.isDatabaseField())) {
            xmlWriter.write("databaseField=\"0\" ");
        }
        xmlWriter.write(">");
        // A grouped database field gets both sharedItems and fieldGroup. A grouped non-database
        // field gets only fieldGroup, and an ungrouped field gets only sharedItems.
        if (!cacheField.isGrouped() || cacheField.isDatabaseField()) {
            writeSharedItems(cacheField, xmlWriter);
        }
        if (cacheField.isGrouped()) {
            writeFieldGroup(cacheField, xmlWriter);
        }
        xmlWriter.write("</cacheField>");
    }

    private void writeFieldGroup(CacheField cacheField, XmlWriter xmlWriter) throws IOException {
        xmlWriter.write("<fieldGroup ");
        if (cacheField.hasParent()) {
            xmlWriter.write("par=\"" + cacheField.getParent() + "\" ");
        }
        // Fields holding dates or numbers use their own index as base. Other fields use getBase00,
        // except a text group on a database field, which gets no base at all.
        if (cacheField.containsDate() || cacheField.containsNumber()) {
            xmlWriter.write("base=\"" + cacheField.getIndex() + "\" ");
        } else if (!cacheField.isTextGroup() || !cacheField.isDatabaseField()) {
            xmlWriter.write("base=\"" + cacheField.getBase00() + "\" ");
        }
        xmlWriter.write(">");
        // A text group on a non-database field lists discrete items, and a non-text group writes a
        // rangePr. A text group on a database field writes neither and also skips groupItems
        // below, which keeps the assertion in writeGroupItems from being reached.
        if (cacheField.isTextGroup() && !cacheField.isDatabaseField()) {
            writeDiscreteItems(cacheField, xmlWriter);
        } else if (!cacheField.isTextGroup()) {
            writeRangePr(cacheField, xmlWriter);
        }
        if (!cacheField.isTextGroup() || !cacheField.isDatabaseField()) {
            writeGroupItems(cacheField, xmlWriter);
        }
        xmlWriter.write("</fieldGroup>");
    }

    private void writeGroupItems(CacheField cacheField, XmlWriter xmlWriter) throws IOException {
        xmlWriter.write("<groupItems ");
        // Text groups list the field's own items and other groups list the group labels, so in
        // each case the count and the children come from the same source.
        if (cacheField.isTextGroup()) {
            if (cacheField.isDatabaseField()) {
                throw new AssertionError();
            }
            int itemCount = cacheField.getItemCount();
            xmlWriter.write("count=\"" + itemCount + "\" >");
            for (int i = 0; i < itemCount; i++) {
                writeItem(cacheField.getItem(i), xmlWriter);
            }
        } else {
            int groupLabelCount = cacheField.getGroupLabelCount();
            xmlWriter.write("count=\"" + groupLabelCount + "\" >");
            for (int i2 = 0; i2 < groupLabelCount; i2++) {
                writeItem(cacheField.getGroupLabel(i2), xmlWriter);
            }
        }
        xmlWriter.write("</groupItems>");
    }

    private void writeRangePr(CacheField cacheField, XmlWriter xmlWriter) throws IOException {
        xmlWriter.write("<rangePr ");
        xmlWriter.write("autoStart=\"" + (cacheField.wantAutoStart() ? "1" : "0") + "\" ");
        xmlWriter.write("autoEnd=\"" + (cacheField.wantAutoEnd() ? "1" : "0") + "\" ");
        if (cacheField.isDateGroup()) {
            int groupBy = cacheField.getGroupBy();
            xmlWriter.write("groupBy=\"" + groupByName(groupBy) + "\" ");
            xmlWriter.write("startDate=\"" + XmlWriter.CalendarToString(cacheField.getStartDate()) + "\" ");
            xmlWriter.write("endDate=\"" + XmlWriter.CalendarToString(cacheField.getEndDate()) + "\" ");
            double groupInterval = cacheField.getGroupInterval();
            // A date group writes groupInterval only when grouping by hours on a database field
            // with no parent and an interval other than 1.
            if (groupBy == DateGrouping.eHours && cacheField.isDatabaseField() && !cacheField.hasParent() && groupInterval != 1.0d) {
                xmlWriter.write("groupInterval=\"" + groupInterval + "\" ");
            }
        } else {
            xmlWriter.write("startNum=\"" + cacheField.getStartNum() + "\" ");
            xmlWriter.write("endNum=\"" + cacheField.getEndNum() + "\" ");
            double groupInterval2 = cacheField.getGroupInterval();
            // An interval of 1 is left out. Any other value uses Java's double formatting, so an
            // interval of 5 appears as "5.0".
            if (groupInterval2 != 1.0d) {
                xmlWriter.write("groupInterval=\"" + groupInterval2 + "\" ");
            }
        }
        xmlWriter.write("/>");
    }

    /**
     * Maps the DateGrouping constants to their attribute words. Unknown values return null.
     */
    private String groupByName(int groupBy) {
        switch (groupBy) {
            case DateGrouping.eRange:
                return "range";
            case DateGrouping.eSeconds:
                return "seconds";
            case DateGrouping.eMinutes:
                return "minutes";
            case DateGrouping.eHours:
                return "hours";
            case DateGrouping.eDays:
                return "days";
            case DateGrouping.eMonths:
                return "months";
            case DateGrouping.eQuarters:
                return "quarters";
            case DateGrouping.eYears:
                return "years";
            default:
                return null;
        }
    }

    private void writeDiscreteItems(CacheField cacheField, XmlWriter xmlWriter) throws IOException {
        xmlWriter.write("<discretePr ");
        // Each discrete entry becomes an empty x element whose v attribute is the escaped text of
        // the value.
        int discreteItemCount = cacheField.getDiscreteItemCount();
        xmlWriter.write("count=\"" + discreteItemCount + "\">");
        for (int i = 0; i < discreteItemCount; i++) {
            xmlWriter.write("<x ");
            xmlWriter.write("v=\"" + encodeAttribute(cacheField.getDiscreteItem(i)) + "\" ");
            xmlWriter.write("/>");
        }
        xmlWriter.write("</discretePr>");
    }

    private void writeSharedItems(CacheField cacheField, XmlWriter xmlWriter) throws IOException {
        int itemCount = cacheField.getItemCount();
        // A field without items writes no sharedItems element at all.
        if (itemCount < 1) {
            return;
        }
        xmlWriter.write("<sharedItems ");
        xmlWriter.writeAttribute("containsSemiMixedTypes", cacheField.getIncrementFlag(), true);
        xmlWriter.writeAttribute("containsNonDate", cacheField.getFinalValueAsLongFlag(), true);
        xmlWriter.writeAttribute("containsDate", cacheField.containsDate(), false);
        xmlWriter.writeAttribute("containsString", cacheField.getInitialValueFlag(), true);
        xmlWriter.writeAttribute("containsBlank", cacheField.getKeyFlag(), false);
        xmlWriter.writeAttribute("containsMixedTypes", cacheField.getGroupFlag(), false);
        xmlWriter.writeAttribute("containsNumber", cacheField.containsNumber(), false);
        xmlWriter.writeAttribute("containsInteger", cacheField.getItemFromRecordFlag(), false);
        // Only grouped fields get bounds. Date bounds win when the field holds dates, and numeric
        // bounds are written only when it holds numbers but no dates.
        if (!cacheField.isGrouped() || !cacheField.containsDate()) {
            if (!cacheField.isGrouped() || !cacheField.containsNumber()) {
            } else {
                xmlWriter.write("minValue=\"" + cacheField.getMinValue() + "\" ");
                xmlWriter.write("maxValue=\"" + cacheField.getMaxValue() + "\" ");
            }
        } else {
            xmlWriter.write("minDate=\"" + cacheField.getMinDate() + "\" ");
            xmlWriter.write("maxDate=\"" + cacheField.getMaxDate() + "\" ");
        }
        boolean hasSharedItemsOnly = false;
        // When shared items are listed, the count attribute is followed by the ">" that closes the
        // start tag. Otherwise the bare ">" below closes it, and the element has no children.
        if (cacheField.hasSharedItems()) {
            hasSharedItemsOnly = true;
            xmlWriter.write(" count=\"" + itemCount + "\">");
            for (int i = 0; i < itemCount; i++) {
                CacheItem item = cacheField.getItem(i);
                // String and error values are formatted through the item's group, so the
                // workbook's context is attached before the item is written.
                item.setGroup(this.workbook.getGroup());
                writeItem(item, xmlWriter);
            }
        }
        if (!hasSharedItemsOnly) {
            xmlWriter.write(">");
        }
        xmlWriter.write("</sharedItems>");
    }

    private void writeItem(CacheItem cacheItem, XmlWriter xmlWriter) throws IOException {
        // The element name follows the first kind that matches. A value matching no kind is
        // written as e with no v attribute, because none of the value branches below match it
        // either.
        String name;
        if (cacheItem.isNumber()) {
            name = "n";
        } else if (cacheItem.isString()) {
            name = "s";
        } else if (cacheItem.isDate()) {
            name = "d";
        } else if (cacheItem.isBoolean()) {
            name = "b";
        } else if (cacheItem.isBlank()) {
            name = "m";
        } else if (cacheItem.isError()) {
            name = "e";
        } else {
            name = "e";
        }
        xmlWriter.write("<" + name + " ");
        if (cacheItem.isNumber()) {
            // Numbers use Java's double formatting, so 3 is written as "3.0".
            xmlWriter.write("v=\"" + cacheItem.getNumberValue() + "\" ");
        } else if (cacheItem.isString()) {
            xmlWriter.write("v=\"" + XmlUtil.encodeXML(cacheItem.getStringValue()) + "\" ");
            if (cacheItem.isCalculated()) {
                xmlWriter.write("f=\"1\" ");
            }
        } else if (cacheItem.isDate()) {
            xmlWriter.write("v=\"" + XmlUtil.encodeXML(XmlWriter.CalendarToString(cacheItem.getDateValue())) + "\" ");
        } else if (cacheItem.isBoolean()) {
            xmlWriter.write("v=\"" + (cacheItem.getBooleanValue() ? "1" : "0") + "\" ");
        } else if (!cacheItem.isBlank() && cacheItem.isError()) {
            xmlWriter.write("v=\"" + XmlUtil.encodeXML(cacheItem.getErrorValue()) + "\" ");
        }
        xmlWriter.write(">");
        xmlWriter.write("</" + name + ">");
    }

    private void writeCalculatedItems(SheetCache sheetCache, XmlWriter xmlWriter) throws IOException {
        // Nothing is written when the cache reports no calculated items.
        if (this.calculatedItemCount > 0) {
            xmlWriter.write("<calculatedItems ");
            xmlWriter.write("count=\"" + this.calculatedItemCount + "\">");
            for (int i = 0; i < this.calculatedItemCount; i++) {
                writeCalculatedItem(sheetCache, xmlWriter, i);
            }
            xmlWriter.write("</calculatedItems>");
        }
    }

    private void writeCalculatedItem(SheetCache sheetCache, XmlWriter xmlWriter, int i) throws IOException {
    }

    class DirectStringWriter extends StringWriter {
        OutputStream stream;
        int writeCount;

        /**
         * Only write(String) is counted, so other write overloads still fill the buffer but never
         * trigger a send. After the 1001st counted call, the whole buffer is sent as UTF-8 and
         * then removed up to the length measured before sending.
         */
        @Override // java.io.StringWriter, java.io.Writer
        public void write(String str) {
            super.write(str);
            this.writeCount++;
            if (this.writeCount > 1000) {
                try {
                    this.writeCount = 0;
                    int length = getBuffer().length();
                    this.stream.write(toString().getBytes("UTF-8"));
                    getBuffer().delete(0, length);
                } catch (IOException e) {
                    // A failed send is only printed. The counter has already been reset but the
                    // buffer is not cleared, so its text stays for the next send or for the final
                    // write.
                    e.printStackTrace();
                }
            }
        }

        DirectStringWriter(OutputStream outputStream) {
            this.stream = outputStream;
        }
    }
}
