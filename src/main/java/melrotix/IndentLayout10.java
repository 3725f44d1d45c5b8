package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 10 (auto format eReport10).
 */
public class IndentLayout10 extends MelroTixFactory {
    /**
     * Adds nothing to the base constructor; the settings are passed on unchanged.
     */
    public IndentLayout10(PivotViewSettings settings) {
        super(settings);
    }
}
