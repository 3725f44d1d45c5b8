package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 9 (auto format eReport9).
 */
public class IndentLayout9 extends MelroTixFactory {
    /**
     * Adds nothing to the base constructor; the settings are passed on unchanged.
     */
    public IndentLayout9(PivotViewSettings settings) {
        super(settings);
    }
}
