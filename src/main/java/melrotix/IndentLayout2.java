package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 2 (auto format eReport2).
 */
public class IndentLayout2 extends MelroTixFactory {
    /**
     * Adds nothing to the base constructor; the settings are passed on unchanged.
     */
    public IndentLayout2(PivotViewSettings settings) {
        super(settings);
    }
}
