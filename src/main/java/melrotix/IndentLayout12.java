package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 12 (auto format eTable2).
 */
public class IndentLayout12 extends MelroTixFactory {
    /**
     * Adds nothing to the base constructor; the settings are passed on unchanged.
     */
    public IndentLayout12(PivotViewSettings settings) {
        super(settings);
    }
}
