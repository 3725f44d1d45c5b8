package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 14 (auto format eTable4).
 */
public class IndentLayout14 extends MelroTixFactory {
    /**
     * Adds nothing to the base constructor; the settings are passed on unchanged.
     */
    public IndentLayout14(PivotViewSettings settings) {
        super(settings);
    }
}
