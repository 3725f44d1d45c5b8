package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 20 (auto format eTable10).
 */
public class DataPoint extends MelroTixFactory {
    public DataPoint(PivotViewSettings settings) {
        super(settings);
    }
}
