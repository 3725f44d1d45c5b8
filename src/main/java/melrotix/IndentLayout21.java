package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 21 (auto format eNone).
 */
public class IndentLayout21 extends MelroTixFactory {
    /**
     * Adds nothing to the base constructor; the settings are passed on unchanged.
     */
    public IndentLayout21(PivotViewSettings settings) {
        super(settings);
    }
}
