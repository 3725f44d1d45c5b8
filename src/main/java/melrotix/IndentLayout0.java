package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 0 (auto format eClassic) and of any level without a layout of its own.
 */
public class IndentLayout0 extends MelroTixFactory {
    /**
     * Adds nothing to the base constructor; the settings are passed on unchanged.
     */
    public IndentLayout0(PivotViewSettings settings) {
        super(settings);
    }
}
