package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 17 (auto format eTable7).
 */
public class IndentLayout17 extends MelroTixFactory {
    /**
     * Adds nothing to the base constructor; the settings are passed on unchanged.
     */
    public IndentLayout17(PivotViewSettings settings) {
        super(settings);
    }
}
