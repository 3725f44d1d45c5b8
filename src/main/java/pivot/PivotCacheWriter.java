/*
 * Serialises a SheetCache's records as a SpreadsheetML pivotCacheRecords part into a StringWriter.
 * writeRecords marks used fields, then writes one r element per record with one child per field:
 * an x element holding the item's index for used fields, or an inline typed value from writeValue
 * for the rest.
 */
package pivot;

import app.sheet.XmlUtil;

import sheet.core.SheetException;
import sheet.core.XmlWriter;

import java.io.IOException;
import java.io.StringWriter;

public class PivotCacheWriter {

    PivotCacheWriter() {
    }

    protected void writeRecords(SheetCache cache, final StringWriter out) throws IOException {
        try {
            // Runs first so isUsed below reflects current usage; a failure is printed and writing
            // goes on.
            cache.findUsedFields();
        } catch(SheetException ex) {
            ex.printStackTrace();
        }
        int records = cache.getRecordCount();
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
            "<pivotCacheRecords " +
            "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" " +
            "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" " +
            "count=\"" + records + "\">");
        for(int i = 0; i < records; i++) {
            out.write("<r>");
            int fields = cache.getFieldCount();
            for(int j = 0; j < fields; j++) {
                CacheField field = cache.getItem(j);
                CacheItem item = field.getValueAt(i);
                // The group is set before the item's index is read.
                item.setGroup(cache.getGroup3());
                if(field.isUsed()) {
                    out.write("<x v=\"" + item.getIndex() + "\"/>");
                } else {
                    writeValue(item, out);
                }
            }
            out.write("</r>");
        }
        out.write("</pivotCacheRecords>");
    }

    private void writeValue(CacheItem item, StringWriter out) throws IOException {
        String tag;
        // The first matching type check picks the tag, so an item reporting several types is
        // written by the earliest; an unmatched item is written as e with no value attribute.
        if(item.isNumber()) {
            tag = "n";
        } else if(item.isString()) {
            tag = "s";
        } else if(item.isDate()) {
            tag = "d";
        } else if(item.isBoolean()) {
            tag = "b";
        } else if(item.isBlank()) {
            tag = "m";
        } else if(item.isError()) {
            tag = "e";
        } else {
            tag = "e";
        }
        out.write("<" + tag + " ");
        // Strings, dates and error text are XML-escaped; numbers and booleans use their Java
        // string form, so true gives <b v="true" /> and a blank gives <m />.
        if(item.isNumber()) {
            out.write("v=\"" + item.getNumberValue() + "\" ");
        } else if(item.isString()) {
            out.write("v=\"" + XmlUtil.encodeXML(item.getStringValue()) + "\" ");
        } else if(item.isDate()) {
            out.write("v=\"" + XmlUtil.encodeXML(XmlWriter.CalendarToString(item.getDateValue())) + "\" ");
        } else if(item.isBoolean()) {
            out.write("v=\"" + item.getBooleanValue() + "\" ");
        } else if(item.isBlank()) {
            //  No value
        } else if(item.isError()) {
            out.write("v=\"" + XmlUtil.encodeXML(item.getErrorValue()) + "\" ");
        }
        out.write("/>");
    }
}
