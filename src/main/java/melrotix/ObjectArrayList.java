package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 4 (auto format eReport4).
 */
public class ObjectArrayList extends MelroTixFactory {
    public ObjectArrayList(PivotViewSettings settings) {
        super(settings);
    }
}
