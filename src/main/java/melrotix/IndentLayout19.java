package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 19 (auto format eTable9).
 */
public class IndentLayout19 extends MelroTixFactory {
    /**
     * Adds nothing to the base constructor; the settings are passed on unchanged.
     */
    public IndentLayout19(PivotViewSettings settings) {
        super(settings);
    }
}
