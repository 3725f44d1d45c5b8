/*
 * Captures a chart selection's type and its two index parameters so they can be written back
 * later, along with an enabled flag set separately. load splits the handler's high and low index
 * into per-type fields, and store rebuilds the pair from those fields before passing it to
 * setCurSelectedType. Calling load before store is what fills the fields; otherwise store writes
 * the reset values.
 */
package chart;

import sheet.core.SheetException;
import sheet.core.StringException;

///////
// Saves and restores the current selection.
///////
public class FormatRuleReader {
    private short selectedType;

    private int itemIndexHigh;

    private int seriesIndexHigh;

    private int groupIndexHigh;

    private int index;

    private boolean enabled;

    public FormatRuleReader() {
        reset();
    }

    /**
     * Type 0 with every index at -1 is the empty state; -1 is also what store passes for an unused
     * index.
     */
    void reset() {
        enabled = false;
        selectedType = 0;
        index = -1;
        groupIndexHigh = -1;
        seriesIndexHigh = -1;
        itemIndexHigh = -1;
    }

    void load(SelectionHandler selection) {
        // Copy the state from the selection handler.
        int []params = selection.getSelectionParams();

        int indexHigh = params[0];
        int indexLow = params[1];

        // Setup the members.
        selectedType = selection.getCurSelectedType();
        // Types 9, 10 and 22 keep only the high index and drop the low one. Any unlisted type
        // leaves the fields as they were, since load does not clear them.
        switch (selectedType) {
        case 5:
        case 6:
        case 7:
        case 8:
            itemIndexHigh = indexHigh;
            index = indexLow;
            break;
        case 9:
        case 10:
            index = indexHigh;
            break;
        case 11:
        case 12:
            seriesIndexHigh = indexHigh;
            index = indexLow;
            break;
        case 19:
            groupIndexHigh = indexHigh;
            index = indexLow;
            break;
        case 22:
            index = indexHigh;
            break;
        }
    }

    /**
     * Throws before the selection is touched when the type is rejected.
     */
    void store(SelectionHandler selection) throws SheetException {
        if (! ChartValidator.
            checkSelectionType(selectedType)) {
            throw new StringException();
        }

        int indexHigh = -1;
        int indexLow = -1;

        // Mirrors load. For example, type 9 with index 4 writes (4, -1), and unlisted types write
        // (-1, -1).
        switch (selectedType) {
        case 5:
        case 6:
        case 7:
        case 8:
            indexHigh = itemIndexHigh;
            indexLow = index;
            break;
        case 9:
        case 10:
            indexHigh = index;
            break;
        case 11:
        case 12:
            indexHigh = seriesIndexHigh;
            indexLow = index;
            break;
        case 19:
            indexHigh = groupIndexHigh;
            indexLow = index;
            break;
        case 22:
            indexHigh = index;
            break;
        }

        // Write the selection.  This assumes the selectedType has been
        // read in.
        selection.setCurSelectedType(selectedType, indexHigh, indexLow,
                                     enabled);
    }

    /**
     * load never reads this flag, so store writes whatever was last set here or by reset.
     */
    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
