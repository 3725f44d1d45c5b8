package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 13 (auto format eTable3).
 */
public class IndentLayout13 extends MelroTixFactory {
    /**
     * Adds nothing to the base constructor; the settings are passed on unchanged.
     */
    public IndentLayout13(PivotViewSettings settings) {
        super(settings);
    }
}
