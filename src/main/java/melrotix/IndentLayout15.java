package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 15 (auto format eTable5).
 */
public class IndentLayout15 extends MelroTixFactory {
    /**
     * Adds nothing to the base constructor; the settings are passed on unchanged.
     */
    public IndentLayout15(PivotViewSettings settings) {
        super(settings);
    }
}
