package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 20 (auto format eTable10).
 */
public class IndentLayout20 extends MelroTixFactory {
    /**
     * Adds nothing to the base constructor; the settings are passed on unchanged.
     */
    public IndentLayout20(PivotViewSettings settings) {
        super(settings);
    }
}
