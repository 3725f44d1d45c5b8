package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 2 (auto format eReport2).
 */
public class Chart extends MelroTixFactory {
    public Chart(PivotViewSettings settings) {
        super(settings);
    }
}
