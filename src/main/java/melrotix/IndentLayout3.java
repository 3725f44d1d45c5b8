package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 3 (auto format eReport3).
 */
public class IndentLayout3 extends MelroTixFactory {
    /**
     * Adds nothing to the base constructor; the settings are passed on unchanged.
     */
    public IndentLayout3(PivotViewSettings settings) {
        super(settings);
    }
}
