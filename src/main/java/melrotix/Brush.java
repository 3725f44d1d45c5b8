package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 0 (auto format eClassic) and of any level without a layout of its own.
 */
public class Brush extends MelroTixFactory {
    public Brush(PivotViewSettings settings) {
        super(settings);
    }
}
