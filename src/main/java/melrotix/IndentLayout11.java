package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 11 (auto format eTable1).
 */
public class IndentLayout11 extends MelroTixFactory {
    /**
     * Adds nothing to the base constructor; the settings are passed on unchanged.
     */
    public IndentLayout11(PivotViewSettings settings) {
        super(settings);
    }
}
