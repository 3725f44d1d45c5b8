package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 3 (auto format eReport3).
 */
public class AxisHost extends MelroTixFactory {
    public AxisHost(PivotViewSettings settings) {
        super(settings);
    }
}
