package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 4 (auto format eReport4).
 */
public class IndentLayout4 extends MelroTixFactory {
    /**
     * Adds nothing to the base constructor; the settings are passed on unchanged.
     */
    public IndentLayout4(PivotViewSettings settings) {
        super(settings);
    }
}
