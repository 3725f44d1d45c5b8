package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 1 (auto format eReport1).
 */
public class Holder extends MelroTixFactory {
    public Holder(PivotViewSettings settings) {
        super(settings);
    }
}
