package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 7 (auto format eReport7).
 */
public class ClientPainter extends MelroTixFactory {
    public ClientPainter(PivotViewSettings settings) {
        super(settings);
    }
}
