package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 8 (auto format eReport8).
 */
public class SolidBrush extends MelroTixFactory {
    public SolidBrush(PivotViewSettings settings) {
        super(settings);
    }
}
