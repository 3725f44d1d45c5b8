package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 10 (auto format eReport10).
 */
public class Axis extends MelroTixFactory {
    public Axis(PivotViewSettings settings) {
        super(settings);
    }
}
