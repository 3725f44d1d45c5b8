package melrotix;

import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

/**
 * Layout of indent level 16 (auto format eTable6).
 */
public class TextBuffer extends MelroTixFactory {
    public TextBuffer(PivotViewSettings settings) {
        super(settings);
    }
}
