/*
 * Writes one pivot field as a "pivotField" XML element through an XmlWriter. The element holds the
 * field's attributes and, when the field has items, a nested "items" list. writePivotField is the
 * entry point. It opens the element, calls onUpdate on the field, then writes the attributes, then
 * the items, and closes the element. Private switch helpers turn the field's integer codes into
 * the text written: the axis, the item type and the sort type. Any code outside a helper's cases
 * comes back as null.
 */
package pivot;

import java.io.IOException;
import sheet.core.XmlWriter;

public class PivotFieldWriter {
    PivotFieldWriter() {
        super();
    }

    protected void writePivotField(PivotField3 pivotField, XmlWriter buffer)
            throws IOException, PivotException {
        // The attributes must be written after the start tag and before any child element, because
        // XML places attributes inside the start tag. That is why writeFieldAttributes runs before
        // writeItems.
        buffer.startElement("pivotField");

        // onUpdate runs before any getter is called, so every value written is read after the
        // update.
        pivotField.onUpdate();

        writeFieldAttributes(pivotField, buffer);

        writeItems(pivotField, buffer);

        writeSortType(pivotField, buffer);

        buffer.finishElement();
    }

    private void writeSortType(PivotField3 pivotField, XmlWriter buffer)
            throws IOException {
        int sortType = pivotField.getSortType();

        if (sortType == 0)
            return;
    }

    private boolean writeItems(PivotField3 pivotField,
            XmlWriter buffer) throws IOException, PivotException {
        boolean wroteItems = false;

        // The count comes from getItemCount000. When it is zero or negative, no "items" element is
        // written at all and the method returns false.
        int realCount = pivotField.getItemCount000();

        if (realCount > 0) {
            buffer.startElement("items");
            // The count attribute repeats the number of "item" children written below, because
            // both come from the same realCount.
            buffer.writeAttribute("count", realCount, 0);

            for (int i = 0; i < realCount; i++) {
                PivotItem2 item = pivotField.getItem(i);

                buffer.startElement("item");
                buffer.writeAttribute("", item.getUserCaption(), null);

                // An add index of 0 writes no type attribute. Any other value goes through
                // itemTypeName; for example, 2 becomes "sum" and 14 becomes "blank".
                int index = item.getAddIndex();
                if (index != 0) {
                    buffer.writeAttribute("", itemTypeName(index));
                }

                buffer.writeAttribute("", item
                        .isHidden(), false);
                buffer.writeAttribute("", item
                        .isString(), false);
                buffer.writeAttribute("", item
                        .isShowingDetail(), true);
                buffer.writeAttribute("", item
                        .isCalculated(), false);
                buffer.writeAttribute("", item
                        .isFlagEight(), false);
                buffer.writeAttribute("", item
                        .hasChildItems(), false);
                buffer.writeAttribute("", item
                        .getCacheIndex(), -1);
                buffer.writeAttribute("", item
                        .isExpanded(), false);
                buffer.writeAttribute("", item
                        .allowsDrilling(), true);

                buffer.finishElement();

                // The flag is set inside the loop, so the return value is true exactly when
                // realCount is positive.
                wroteItems = true;
            }

            buffer.finishElement();
        }

        return wroteItems;
    }

    /**
     * Maps an item type code from 0 to 14 onto its text. Any other code falls to the default case,
     * and the method returns null.
     */
    private String itemTypeName(int axis) {
        String dragOff = null;

        switch (axis) {
        case 0: {
            dragOff = "data";
            break;
        }

        case 1: {
            dragOff = "default";
            break;
        }

        case 2: {
            dragOff = "sum";
            break;
        }

        case 3: {
            dragOff = "countA";
            break;
        }

        case 4: {
            dragOff = "avg";
            break;
        }

        case 5: {
            dragOff = "max";
            break;
        }

        case 6: {
            dragOff = "min";
            break;
        }

        case 7: {
            dragOff = "product";
            break;
        }

        case 8: {
            dragOff = "count";
            break;
        }

        case 9: {
            dragOff = "";
            break;
        }

        case 10: {
            dragOff = "";
            break;
        }

        case 11: {
            dragOff = "var";
            break;
        }

        case 12: {
            dragOff = "varP";
            break;
        }

        case 13: {
            dragOff = "grand";
            break;
        }

        case 14: {
            dragOff = "blank";
            break;
        }

        default: {
        }
        }

        return dragOff;
    }

    /**
     * Maps an axis code onto its name: 1 is row, 2 is column, 4 is page and 8 is values. Codes are
     * single bits, so a value such as 3 matches no case and gives null.
     */
    private String axisName(int axis) {
        String allowDrag = null;

        switch (axis) {
        case 0: {
            allowDrag = "axisNone";
            break;
        }

        case 1: {
            allowDrag = "axisRow";
            break;
        }

        case 2: {
            allowDrag = "axisCol";
            break;
        }

        case 4: {
            allowDrag = "axisPage";
            break;
        }

        case 8: {
            allowDrag = "axisValues";
            break;
        }

        default: {
            break;
        }
        }

        return allowDrag;
    }

    private void writeFieldAttributes(PivotField3 pivotField, XmlWriter buffer)
            throws IOException {
        buffer.writeAttribute("name", pivotField.getCaption(), null);

        int axis = pivotField.getAxis();
        // The axis attribute is left out for codes 0 and 8. Only the row, column and page codes,
        // or an unmatched code, reach axisName.
        if (axis != 0
                && axis != 8)
            buffer.writeAttribute("axis", axisName(axis));

        buffer.writeAttribute("dataField", pivotField.isDataField(), false);

        buffer.writeAttribute("subtotalCaption", pivotField
                .getSubtotalCaption(), null);

        buffer.writeAttribute("showDropDowns", pivotField.showDropDowns(), true);
        buffer.writeAttribute("hiddenLevel", pivotField.hasHiddenLevel(), false);

        buffer.writeAttribute("uniqueMemberProperty",
                pivotField.getUniqueMemberProperty(), null);

        buffer.writeAttribute("compact", pivotField.wantCompact(), true);
        buffer.writeAttribute("allDrilled", pivotField
                .allItemsAreExpanded(), false);
        // When the field has no default format, 0 is written in place of the format's legacy
        // index.
        buffer.writeAttribute("", pivotField.getDefaultFormat() != null ? pivotField
                .getDefaultFormat().getLegacyNewIndex()
                : 0, 0);

        buffer.writeAttribute("outline", pivotField.wantOutline(), true);
        buffer.writeAttribute("subtotalTop", pivotField.wantTopSubtotals(), true);
        buffer.writeAttribute("dragToRow", pivotField.allowDragToRow(), true);

        buffer.writeAttribute("dragToCol", pivotField.allowDragToColumn(), true);
        buffer.writeAttribute("multipleItemSelectionAllowed", pivotField
                .allowMultipleItemsSelection(), false);
        buffer.writeAttribute("dragToPage", pivotField.allowDragToPage(), true);
        buffer.writeAttribute("dragToData", pivotField.allowDragToData(), true);
        buffer.writeAttribute("dragOff", pivotField.allowDragOff(), true);
        buffer.writeAttribute("showAll", pivotField.wantAllItemsShown(), true);
        buffer.writeAttribute("insertBlankRow", pivotField.wantBlankRows(), false);
        buffer.writeAttribute("serverField", pivotField.isServerField(), false);
        buffer
                .writeAttribute("insertPageBreak", pivotField
                        .isNotInPageArea(), false);

        // isCustom is read only once. The same value drives both the autoShow attribute and
        // whether rankBy is written further down.
        boolean autoShow = pivotField.isCustom();
        buffer.writeAttribute("autoShow", autoShow, false);

        buffer.writeAttribute("topAutoShow", pivotField
                .wantTopAutoShow(), true);
        buffer.writeAttribute("hideNewItems", pivotField
                .wantNewItemsHidden(), false);
        buffer.writeAttribute("measureFilter", pivotField
                .hasMeasureFilter(), false);
        buffer.writeAttribute("includeNewItemsInFilter", pivotField
                .wantNewItemsInFilter(), false);
        buffer.writeAttribute("itemPageCount", pivotField
                .getItemPageCount(), 10);

        int sortType = pivotField.getSortType();
        // A sort type of 0 writes nothing, so the "manual" case in sortTypeName is never reached
        // from here. Example: 2 writes "descending".
        if (sortType != 0)
            buffer.writeAttribute("sortType", sortTypeName(sortType));

        buffer.writeAttribute("dataSourceSort", pivotField
                .wantDataSourceOrder(), false);
        buffer.writeAttribute("nonAutoSortDefault", pivotField
                .isNonAutoSortDefault(), false);

        // the rank is only meaningful when auto show is on
        if (autoShow) {
            buffer.writeAttribute("rankBy", pivotField.getAutoShowRankBy());
        }

        buffer.writeAttribute("defaultSubtotal", pivotField
                .wantDefaultSubtotal(), true);
        buffer.writeAttribute("sumSubtotal", pivotField.wantSumSubtotal(), false);
        buffer.writeAttribute("countASubtotal", pivotField
                .wantCountASubtotal(), false);
        buffer.writeAttribute("avgSubtotal", pivotField
                .wantAverageSubtotal(), false);
        buffer.writeAttribute("maxSubtotal", pivotField
                .wantMaxSubtotal(), false);
        buffer.writeAttribute("minSubtotal", pivotField
                .wantMinSubtotal(), false);
        buffer.writeAttribute("productSubtotal", pivotField
                .wantProductSubtotal(), false);
        buffer.writeAttribute("countSubtotal", pivotField
                .wantCountSubtotal(), false);
        buffer.writeAttribute("stdDevSubtotal", pivotField
                .wantStdDevSubtotal(), false);
        buffer.writeAttribute("stdDevPSubtotal", pivotField
                .wantStdDevPSubtotal(), false);
        buffer.writeAttribute("varSubtotal", pivotField.wantVarSubtotal(), false);
        buffer.writeAttribute("varPSubtotal", pivotField
                .wantVarPSubtotal(), false);

        buffer.writeAttribute("showPropCell", pivotField
                .showPropertyCell(), false);
        buffer.writeAttribute("showPropTip", pivotField
                .showPropertyTip(), false);
    }

    /**
     * Maps sort codes 0 to 2 onto "manual", "ascending" and "descending". Any other code returns
     * null.
     */
    private String sortTypeName(int sortType) {
        String temp = null;

        switch (sortType) {
        case 0: {
            temp = "manual";
            break;
        }

        case 1: {
            temp = "ascending";
            break;
        }

        case 2: {
            temp = "descending";
            break;
        }

        default: {
            break;
        }
        }

        return temp;
    }
}
