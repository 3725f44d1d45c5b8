package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout made apart from the indent level with the indent and subtotal placement it is given.
 */
public class Pen extends MelroTixFactory {
    /**
     * Blank lines are always placed with EBlankLines.firstRow, whatever indent or subtotal
     * placement is given.
     */
    public Pen(PivotViewSettings settings, boolean indented, boolean topSubtotals) {
        super(settings, indented, topSubtotals, EBlankLines.firstRow);
    }
}
