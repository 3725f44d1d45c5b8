package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 16 (auto format eTable6).
 */
public class IndentLayout16 extends MelroTixFactory {
    /**
     * Adds nothing to the base constructor; the settings are passed on unchanged.
     */
    public IndentLayout16(PivotViewSettings settings) {
        super(settings);
    }
}
