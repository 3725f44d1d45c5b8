package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 21 (auto format eNone).
 */
public class Axes extends MelroTixFactory {
    public Axes(PivotViewSettings settings) {
        super(settings);
    }
}
