package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 8 (auto format eReport8).
 */
public class IndentLayout8 extends MelroTixFactory {
    /**
     * Adds nothing to the base constructor; the settings are passed on unchanged.
     */
    public IndentLayout8(PivotViewSettings settings) {
        super(settings);
    }
}
