package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 17 (auto format eTable7).
 */
public class Font extends MelroTixFactory {
    public Font(PivotViewSettings settings) {
        super(settings);
    }
}
