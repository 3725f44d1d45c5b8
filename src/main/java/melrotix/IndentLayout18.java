package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 18 (auto format eTable8).
 */
public class IndentLayout18 extends MelroTixFactory {
    /**
     * Adds nothing to the base constructor; the settings are passed on unchanged.
     */
    public IndentLayout18(PivotViewSettings settings) {
        super(settings);
    }
}
