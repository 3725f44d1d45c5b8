package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 6 (auto format eReport6).
 */
public class IndentLayout6 extends MelroTixFactory {
    /**
     * Adds nothing to the base constructor; the settings are passed on unchanged.
     */
    public IndentLayout6(PivotViewSettings settings) {
        super(settings);
    }
}
