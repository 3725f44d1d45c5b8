package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 15 (auto format eTable5).
 */
public class BarPointLabelInfo extends MelroTixFactory {
    public BarPointLabelInfo(PivotViewSettings settings) {
        super(settings);
    }
}
