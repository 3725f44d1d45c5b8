package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 1 (auto format eReport1).
 */
public class IndentLayout1 extends MelroTixFactory {
    /**
     * Adds nothing to the base constructor; the settings are passed on unchanged.
     */
    public IndentLayout1(PivotViewSettings settings) {
        super(settings);
    }
}
