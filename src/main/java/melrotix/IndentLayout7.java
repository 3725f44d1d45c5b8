package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 7 (auto format eReport7).
 */
public class IndentLayout7 extends MelroTixFactory {
    /**
     * Adds nothing to the base constructor; the settings are passed on unchanged.
     */
    public IndentLayout7(PivotViewSettings settings) {
        super(settings);
    }
}
