/*
 * Decodes one pivot field from a binary record stream into a PivotField3. readFieldRecords is the
 * entry point. readFields first applies defaults, then reads a fixed 20-byte header and up to
 * three int-prefixed strings. The loop then walks the following records, creating an item for each
 * 0x11a record, until record ID -1 or 0x11e. All reading goes through one RecordReader whose
 * position moves with each read, so the reads must stay in this exact order.
 */
package pivot;

import app.sheet.RecordReader;

import sheet.core.FileException;
import sheet.core.MutableText;
import sheet.core.SheetException;

import java.io.IOException;

import org.w3c.dom.Element;

public class XlsbPivotFieldReader {
    private final XlsbPivotCacheReader owner;
    /**
     * Shared cursor: each get and readString call here takes the next bytes, as the offset notes
     * in readFields show.
     */
    private RecordReader reader;

    public XlsbPivotFieldReader(XlsbPivotCacheReader owner, RecordReader reader) {
        this.owner = owner;
        this.reader = reader;
    }

    /**
     * readFields sets every one of these values again in its final block. These defaults therefore
     * remain only if an exception leaves readFields earlier, for example while reading one of the
     * optional strings.
     */
    private void applyDefaults(PivotField3 field) {
        field.setIsInDataArea(false);
        field.setShowDropDowns(true);
        field.setHasHiddenLevel(false);
        field.setWantCompact(true);
        field.setAllItemsAreExpanded(false);
        field.setWantOutline(true);
        field.setWantTopSubtotals(true);
        field.setAllowDragToRow(true);
        field.setAllowDragToColumn(true);
        field.setAllowMultipleItemsSelection(false);
        field.setAllowDragToPage(true);
        field.setAllowDragToData(true);
        field.setAllowDragOff(true);
        field.setWantAllItemsShown(true);
        field.setWantBlankRows(false);
        field.setIsServerField(false);
        field.setFieldNotInPageArea(false);
        field.setCustom(false);
        field.setWantTopAutoShow(true);
        field.setWantNewItemsHidden(false);
        field.setHasMeasureFilter(false);
        field.setWantNewItemsInFilter(false);
        field.setItemPageCount(10);
        field.setWantDataSourceOrder(false);
        field.setIsNonAutoSortDefault(false);
        field.setWantDefaultSubtotal(true);
        field.setWantSumSubtotal(false);
        field.setWantCountASubtotal(false);
        field.setWantAverageSubtotal(false);
        field.setWantMaxSubtotal(false);
        field.setWantMinSubtotal(false);
        field.setWantProductSubtotal(false);
        field.setWantCountSubtotal(false);
        field.setWantStdDevSubtotal(false);
        field.setWantStdDevPSubtotal(false);
        field.setWantVarSubtotal(false);
        field.setWantVarPSubtotal(false);
        field.setShowPropertyCell(false);
        field.setShowPropertyTip(false);
    }

    private void readFields(PivotField3 field, Element xml) throws FileException, IOException {
        applyDefaults(field);
        
        // Byte offsets 0 to 19 are read strictly in stream order. Reordering or dropping any get
        // shifts every value after it, including the optional strings.
        byte data0 = reader.getByte(); //0
        short subtotals = reader.getShort(); //1-2
        byte data1 = reader.getByte();       //3: 8 boolean flags
        int numFmtId = reader.getInt();         //4-7
        short data2 = reader.getShort(); //8-9
        short data3 = reader.getShort(); // 10-11
        int pageCount = reader.getInt(); //12-15
        int autoShowCount = reader.getInt(); //16-19

        boolean wantDefaultSubtotal = false;
        boolean wantSumSubtotal = false;
        boolean wantCountASubtotal = false;
        boolean wantAverageSubtotal = false;
        boolean wantMaxSubtotal = false;
        boolean wantMinSubtotal = false;
        boolean wantProductSumSubtotal = false;
        boolean wantCountSubtotal = false;
        boolean wantStdDevSubtotal = false;
        boolean wantStdDevPSubtotal = false;
        boolean wantVarSubtotal = false;
        boolean wantVarPSubtotal = false;

        // Each of the twelve low bits of subtotals turns on one subtotal function. For example,
        // subtotals 0x0003 enables the default and sum subtotals and leaves the other ten off.
        if ((subtotals & 0x01) != 0) { wantDefaultSubtotal = true; }
        if ((subtotals & 0x02) != 0) { wantSumSubtotal = true; }
        if ((subtotals & 0x04) != 0) { wantCountASubtotal = true; }
        if ((subtotals & 0x08) != 0) { wantAverageSubtotal = true; }
        if ((subtotals & 0x10) != 0) { wantMaxSubtotal = true; }
        if ((subtotals & 0x20) != 0) { wantMinSubtotal = true; }
        if ((subtotals & 0x40) != 0) { wantProductSumSubtotal = true; }
        if ((subtotals & 0x80) != 0) { wantCountSubtotal = true; }
        if ((subtotals & 0x100) != 0) { wantStdDevSubtotal = true; }
        if ((subtotals & 0x200) != 0) { wantStdDevPSubtotal = true; }
        if ((subtotals & 0x400) != 0) { wantVarSubtotal = true; }
        if ((subtotals & 0x800) != 0) { wantVarPSubtotal = true; }

        boolean allItemsAreExpanded = false;
        boolean showAllItems = false;
        boolean hasHiddenLevel = false;
        boolean xmlUniqueMemberPropertiesWanted = false;
        boolean wantCompact = false;
        boolean xmlSubtotalCaptionWanted = false;
        boolean xmlNameWanted = false;
        boolean xmlDataSourceOrder = false;

        // data1 mixes field options with three presence bits, 0x08, 0x20 and 0x40, which decide
        // which strings follow the header.
        if ((data1 & 0x01) != 0) { allItemsAreExpanded = true; }
        if ((data1 & 0x02) != 0) { showAllItems = true; }
        if ((data1 & 0x04) != 0) { hasHiddenLevel = true; }
        if ((data1 & 0x08) != 0) { xmlUniqueMemberPropertiesWanted = true; }
        if ((data1 & 0x10) != 0) { wantCompact = true; }
        if ((data1 & 0x20) != 0) { xmlSubtotalCaptionWanted = true; }
        if ((data1 & 0x40) != 0) { xmlNameWanted = true; }

        if ((data1 & 0x80) != 0) { xmlDataSourceOrder = true; }

        boolean wantOutline = false;
        boolean wantAllItemsShown = false;
        boolean wantBlankRows = false;
        boolean wantTopSubtotals = false;
        boolean dragToRow = false;
        boolean dragToColumn = false;
        boolean dragToPage = false;
        boolean dragOff = false;
        boolean dragToData = false;
        boolean wantTopAutoShow = false;
        boolean isServerField = false;
        boolean fieldNotInPageArea = false;
        int flag1000;
        int xmlSortOrder = 0;
        boolean xmlUserCustomList = false;

        // data2 is a short, so 0x8000 is its sign bit. Promotion to int sign-extends it, and data2
        // & 0x8000 is still 0x8000 when that bit is set, so wantTopAutoShow is still detected.
        if ((data2 & 0x01) != 0) { dragToRow = true; }
        if ((data2 & 0x02) != 0) { dragToColumn = true; }
        if ((data2 & 0x04) != 0) { dragToPage = true; }
        if ((data2 & 0x08) != 0) { dragOff = true; }
        if ((data2 & 0x10) != 0) { dragToData = true; }
        if ((data2 & 0x20) != 0) { wantAllItemsShown = true; }
        if ((data2 & 0x40) != 0) { wantOutline = true; }
        if ((data2 & 0x80) != 0) { wantBlankRows = true; }
        if ((data2 & 0x100) != 0) { wantTopSubtotals = true; }
        if ((data2 & 0x200) != 0) { isServerField = true; }
        if ((data2 & 0x800) != 0) { fieldNotInPageArea = true; }
        if ((data2 & 0x1000) != 0) { flag1000 = 1; }
        if ((data2 & 0x2000) != 0) { xmlSortOrder = 1; }
        if ((data2 & 0x4000) != 0) { xmlUserCustomList = true; }
        if ((data2 & 0x8000) != 0) { wantTopAutoShow = true; }

        boolean wantNewItemsHidden = false;
        boolean wantNewItemsInFilter = false;
        boolean hasMeasureFilter = false;
        boolean allowMultipleItemsSelection = false;
        boolean wantAutoSorting = false;
        boolean showPropertyCell = false;
        boolean showPropertyTip = false;
        boolean showDropDowns = false;
        int flag108;

        // applyDefaults sets show-drop-downs to true, but a clear 0x80 bit here ends with false on
        // the field.
        if ((data3 & 0x01) != 0) { wantNewItemsHidden = true; }
        if ((data3 & 0x02) != 0) { wantNewItemsInFilter = true; }
        if ((data3 & 0x04) != 0) { hasMeasureFilter = true; }
        if ((data3 & 0x08) != 0) { allowMultipleItemsSelection = true; }
        if ((data3 & 0x10) != 0) { wantAutoSorting = true; }
        if ((data3 & 0x20) != 0) { showPropertyCell = true; }
        if ((data3 & 0x40) != 0) { showPropertyTip = true; }
        if ((data3 & 0x80) != 0) { showDropDowns = true; }
        if ((data3 & 0x100) != 0) { flag108 = 1; }

        // The optional strings come in a fixed order (name, subtotal caption, unique member
        // property), each preceded by an int character count. A string whose bit is clear occupies
        // no bytes, so the next one starts right after the previous one. For caption and property,
        // a null result is stored as an empty string.
        if (xmlNameWanted != false) {
            int charCount = reader.getInt();
            MutableText tmpName = reader.readString(null, 0, charCount);
            field.setName(tmpName);
        }

        if (xmlSubtotalCaptionWanted != false) {
            int len1 = reader.getInt();
            MutableText tmpCaption = reader.readString(null, 0, len1);
            field.setSubtotalCaption(tmpCaption != null ? tmpCaption.toString() : "");
        }

        if (xmlUniqueMemberPropertiesWanted != false) {
            int len1 = reader.getInt();
            MutableText tmpUMP = reader.readString(null, 0, len1);
            field.setUniqueMemberProperty(tmpUMP != null ? tmpUMP.toString() : "");
        }

            // data0 is stored as the axis unchanged, and only the value 8 marks the field as being
            // in the data area.
            field.setAxis(data0);
            field.setIsInDataArea(data0 == 8);
            field.setShowDropDowns(showDropDowns);
            field.setHasHiddenLevel(hasHiddenLevel);
            field.setWantCompact(wantCompact);
            field.setAllItemsAreExpanded(allItemsAreExpanded);
            field.setNumFmtId(numFmtId);
            field.setWantOutline(wantOutline);
            field.setWantTopSubtotals(wantTopSubtotals);
            field.setAllowDragToRow(dragToRow);
            field.setAllowDragToColumn(dragToColumn);
            field.setAllowMultipleItemsSelection(allowMultipleItemsSelection);
            field.setAllowDragToPage(dragToPage);
            field.setAllowDragToData(dragToData);
            field.setAllowDragOff(dragOff);
            field.setWantAllItemsShown(wantAllItemsShown);
            field.setWantBlankRows(wantBlankRows);
            field.setIsServerField(isServerField);
            field.setFieldNotInPageArea(fieldNotInPageArea);
            field.setCustom(xmlUserCustomList);
            field.setWantTopAutoShow(wantTopAutoShow);
            field.setWantNewItemsHidden(wantNewItemsHidden);
            field.setHasMeasureFilter(hasMeasureFilter);
            field.setWantNewItemsInFilter(wantNewItemsInFilter);
            // pageCount replaces the default item page count of 10, and autoShowCount becomes the
            // auto-show rank.
            field.setItemPageCount(pageCount);
            // Sort type is 1 when bit 0x2000 of data2 was set and 0 otherwise.
            field.setSortType(xmlSortOrder != 0 ? 1 : 0);
            field.setWantDataSourceOrder(xmlDataSourceOrder);
            field.setIsNonAutoSortDefault(wantAutoSorting);
            field.setAutoShowRankBy(autoShowCount);
            field.setWantDefaultSubtotal(wantDefaultSubtotal);
            field.setWantSumSubtotal(wantSumSubtotal);
            field.setWantCountASubtotal(wantCountASubtotal);
            field.setWantAverageSubtotal(wantAverageSubtotal);
            field.setWantMaxSubtotal(wantMaxSubtotal);
            field.setWantMinSubtotal(wantMinSubtotal);
            field.setWantProductSubtotal(wantProductSumSubtotal);
            field.setWantCountSubtotal(wantCountSubtotal);
            field.setWantStdDevSubtotal(wantStdDevSubtotal);
            field.setWantStdDevPSubtotal(wantStdDevPSubtotal);
            field.setWantVarSubtotal(wantVarSubtotal);
            field.setWantVarPSubtotal(wantVarPSubtotal);
            field.setShowPropertyCell(showPropertyCell);
            field.setShowPropertyTip(showPropertyTip);
    }

    /**
     * Reads the field header, then consumes records until ID -1 or 0x11e and returns the same
     * field object it received, now filled in.
     */
    protected PivotField3 readFieldRecords(PivotField3 field, Element xml) throws SheetException, IOException {
        readFields(field, xml);

        int pageItemCount = 0;

        for(;;) {
            reader.readRecord();
            int recordID = reader.getRecordID();
            switch (recordID) {
                case -1:
                    return field;
                case 0x11a:
                    readItemRecord(field);
                    break;
                case 0x11b:
                    // The count from 0x11b is used only for the check at 0x11c. If 0x11c arrives
                    // with no earlier 0x11b, the expected count stays 0, so any item already read
                    // makes the check fail.
                    pageItemCount = reader.getInt();
                    break;
                case 0x11c:
                    // For example, 0x11b carrying 3 followed by three 0x11a records passes; with
                    // only two items read, AssertionError is thrown.
                    if (pageItemCount != field.getItemSize()) {
                        throw new AssertionError();
                    }
                    break;
                case 0x11e:
                    return field;
                case 0x119:
                // These two IDs are skipped without reading any of their contents.
                case 0x1cc:
                    break;
                case 0x1cb:
                    checkRecord(field);
                    break;
                default:
                    // Any other record ID is handed to dumpRecord, and the loop continues with the
                    // next record.
                    reader.dumpRecord(recordID);
                    break;
            }
        }
    }

    /**
     * Reads one item: a 1-byte type, a 2-byte flag word and a 4-byte index, followed by a caption
     * only when flag 0x10 is set.
     */
    private void readItemRecord(PivotField3 field) throws FileException, IOException, PivotException {
        byte xmlType = reader.getByte();
        short data = reader.getShort();
        int index = reader.getInt();

        boolean hidden = false;
        int flag2 = 0;
        boolean missing = false;
        int flag8 = 0;
        boolean hasUserCaption = false;
        boolean isDrillable = false;
        boolean hasChildItems = false;
        boolean isExpanded = false;
        int flag100;

        if ((data & 0x01) != 0) { hidden = true; }
        if ((data & 0x02) != 0) { flag2 = 1; }
        if ((data & 0x04) != 0) { missing = true; }
        if ((data & 0x08) != 0) { flag8 = 1; }
        if ((data & 0x10) != 0) { hasUserCaption = true; }
        if ((data & 0x20) != 0) { isDrillable = true; }
        if ((data & 0x40) != 0) { hasChildItems = true; }
        if ((data & 0x80) != 0) { isExpanded = true; }
        if ((data & 0x100) != 0) { flag100 = 1; }


        // The item comes from the field's makeItem using the raw type byte and index; the caption,
        // if present, is read afterwards and set on this item.
        PivotItem2 item = field.makeItem(xmlType, index);

        if (hasUserCaption != false) {
            int len1 = reader.getInt();
            MutableText tmpCaption = reader.readString(null, 0, len1);
            item.setUserCaption(tmpCaption != null ? tmpCaption.toString() : "");
        }

        // Bit 0x02 is inverted: a flag word of 0x02 gives isShowingDetail false, and 0x00 gives
        // true. Every item is marked as a string regardless of its flags.
        item.setIsHidden(hidden);
        item.setIsString(true);
        item.setIsShowingDetail(flag2 == 0);
        item.setIsCalculated(missing);
        item.setFlagEight(flag8 != 0);
        item.setHasChildItems(hasChildItems);
        item.setIsExpanded(isExpanded);
        item.setAllowsDrilling(isDrillable);
    }

    private void checkRecord(PivotField3 field) throws FileException, IOException {
        boolean ok = true;

        if (!ok) {
            throw new AssertionError();
        }
    }
}
