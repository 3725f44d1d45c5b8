/*
 * Provides the item list for an AutoFilter column's drop-down combo box. The list has fixed
 * entries (all, top ten, custom), then the unique values of the linked AutoFilterRecord, then
 * blanks and non-blanks entries. setModel reads the column from the control's anchor and loads the
 * labels from resources. setItems links the record, which must happen before items or counts are
 * asked for. Selection positions map to unique-value indexes with an offset of 4.
 */
package app.filter;

import sheet.core.SheetResources;
import app.sheet.DrawingAnchor;
import app.sheet.ListControlProxy;
import app.sheet.ComboShape;

import sheet.core.ObjectCopier;
import sheet.core.ResettableCopyable;
import sheet.core.FormatBuffer;
import sheet.core.MutableText;
import sheet.core.CopyContext;
import sheet.core.ValueComparable;

public class ComboBoxFilterHandler extends ListControlProxy {

    // === scratch buffer (reused) ===
    private final FormatBuffer scratch = new FormatBuffer();

    // === cached columns/labels (shared copy) ===
    private int cellColumn;
    /**
     * These labels are loaded by setModel, and copies share the same objects.
     */
    private MutableText allLabel;
    private MutableText topTenLabel;
    private MutableText customLabel;
    private MutableText blanksLabel;
    private MutableText nonBlanksLabel;

    // === per-instance state ===
    private AutoFilterRecord filterRecord;

    protected ComboBoxFilterHandler(ComboBoxFilterHandler o, CopyContext ctx) {
        super(o, ctx);
    }

    public ComboBoxFilterHandler(ComboShape.Model combo) {
        super(combo, (short) 3);
        filterRecord = null;
    }

    @Override
    protected void setModel(ComboShape.Model model) {
        // A null model keeps the column and labels cached from earlier.
        super.setModel(model);
        if (model != null) {
            // The first column of the control's client anchor. attachFilterControls subtracts the
            // database's first column from it to pick the record.
            cellColumn = ((DrawingAnchor) getModel().getFormControl().getClientAnchorReadOnly()).getCol1();

            allLabel = loadLabel(1073741904);
            topTenLabel = loadLabel(1073741905);
            customLabel = loadLabel(1073741906);
            blanksLabel = loadLabel(1073741907);
            nonBlanksLabel = loadLabel(1073741908);
        }
    }

    @Override
    public ResettableCopyable sharedNewInstance(CopyContext ctx) {
        return new ComboBoxFilterHandler(this, ctx);
    }

    @Override
    public void sharedCopy(ValueComparable o, CopyContext ctx) {
        ComboBoxFilterHandler other = (ComboBoxFilterHandler) o;

        cellColumn = other.cellColumn;
        allLabel = other.allLabel;
        topTenLabel = other.topTenLabel;
        customLabel = other.customLabel;
        blanksLabel = other.blanksLabel;
        nonBlanksLabel = other.nonBlanksLabel;

        super.sharedCopy(o, ctx);

        // per-instance (mapped via DstCopy)
        filterRecord = (AutoFilterRecord) ObjectCopier.getDstCopy(other.filterRecord, ctx);
    }

    protected int getCellColumn() {
        return cellColumn;
    }

    protected void setCellColumn(int c) {
        cellColumn = c;
    }

    @Override
    protected MutableText getItemText(int index, boolean singleLine) {
        MutableText s;

        switch (index) {
            case 0:
            // fall through
            case 1:
                s = allLabel;
                break;

            case 2:
                s = topTenLabel;
                break;

            case 3:
                s = customLabel;
                break;

            // Example: with 5 unique values, items 4..8 are data, 9 is blanksLabel and 10
            // is nonBlanksLabel.
            default: {
                // Items:
                // 0,1 -> allLabel
                // 2 -> topTenLabel
                // 3 -> customLabel
                // 4..(4+uniqueCount-1) -> unique item labels
                // then blanksLabel and nonBlanksLabel
                int dataItemCount = filterRecord.getUniqueCount();
                int firstDataIndex = 4;
                int lastDataIndex = firstDataIndex + dataItemCount - 1;

                if (index <= lastDataIndex) {
                    int logical = index - firstDataIndex; // 0..
                    filterRecord.getItem(logical).getFormattedText(scratch, getModel().getGroup());
                    // Line breaks are removed only for single-line display. For example, index 6
                    // shows unique item 2.
                    if (singleLine) {
                        scratch.removeCRLFs();
                    }
                    s = scratch;
                } else if (index == lastDataIndex + 1) {
                    s = blanksLabel;
                } else {
                    // last entry
                    s = nonBlanksLabel;
                }
                break;
            }
        }

        return s;
    }

    @Override
    protected int getMaxLines() {
        return 20;
    }

    @Override
    protected int getMinWidth() {
        return 87;
    }

    @Override
    protected int getNumItems() {
        int numItems = 3 + filterRecord.getUniqueCount();
        if (filterRecord.isShapeDeleted()) {
            numItems += 2;
        }
        return numItems;
    }

    /**
     * Reads the string id from resource set 0 of the model's group, wrapped in a new MutableText.
     */
    private MutableText loadLabel(int id) {
        return new MutableText(SheetResources.getResources(getModel().getGroup(), 0).getString(id));
    }

    @Override
    protected int getSelection() {
        int s = getModel().superGetSelection();
        if (s <= 0) {
            s = 1; // first item
        }
        return s;
    }

    protected int getSelectedItemIndex() {
        // items 0,1 -> allLabel
        // item 2 -> topTen
        // item 3 -> custom
        // item 4+ -> unique items
        int s = getSelection();
        switch (s) {
            case 0:
            // fall through
            case 1:
            // fall through
            case 2:
            // fall through
            case 3:
                return -1;
            default:
                // s-3-1 => unique index (since first unique starts at 4)
                return s - 3 - 1;
        }
    }

    /**
     * Inverse of getSelectedItemIndex: index 2 selects position 6. For -1, both calls select
     * position 3.
     */
    protected void selectItem(int index) {
        if (index == -1) {
            setSelection(3, false);
        }
        // unique item index -> logical selection
        // logical = 3 + 1 + index => (s-3-1) inverse => 3 + index + 1
        setSelection(3 + index + 1, false);
    }

    /**
     * Also true when nothing is selected, because getSelection maps 0 and below to 1.
     */
    protected boolean isFirstItemSelected() {
        return getSelection() == 1;
    }

    protected void setItems(AutoFilterRecord afr) {
        filterRecord = afr;
    }
}
