package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout made apart from the indent level; adds no rules.
 */
public class DrawingGroup extends MelroTixFactory {
    /**
     * Adds nothing to the base constructor; the settings are passed on unchanged.
     */
    public DrawingGroup(PivotViewSettings settings) {
        super(settings);
    }
}
