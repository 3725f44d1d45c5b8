package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 19 (auto format eTable9).
 */
public class Comparator2 extends MelroTixFactory {
    public Comparator2(PivotViewSettings settings) {
        super(settings);
    }
}
