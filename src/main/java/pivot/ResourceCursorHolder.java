/*
 * Sets up an overlay controller over a sheet controller and a pivot overlay. On construction it
 * asks the overlay's chart setup to create six cursors from the pivot resources for the overlay's
 * group, and keeps their ids. Instances cannot be copied, because both copy hooks throw
 * UnsupportedOperationException.
 */
package pivot;

import app.printing.ChartSetup;
import app.printing.MouseHandler;
import app.printing.OverlayController;

import app.sheet.SheetController;

import sheet.core.ResettableCopyable;
import sheet.core.CopyContext;
import sheet.core.ValueComparable;

public class ResourceCursorHolder extends OverlayController {
    private final SheetController dataSource;

    private final PivotOverlay groupSource;

    public ResourceCursorHolder(SheetController dataSource,
            PivotOverlay groupSource) {
        super(dataSource, groupSource);
        this.dataSource = dataSource;
        this.groupSource = groupSource;
        // The chart setup and resource set are fetched once and reused for all six cursor
        // creations.
        ChartSetup chartSetup = groupSource.getAdapter();
        PivotResources strings = PivotResources.getResources(groupSource
                .getGroup());
        cursorTopId = chartSetup.createCursor(strings, 1073741882);
        cursorBottomId = chartSetup.createCursor(strings, 1073741879);
        cursorLeftId = chartSetup.createCursor(strings, 1073741880);
        cursorRightId = chartSetup.createCursor(strings, 1073741878);
        cursorDiagonalId = chartSetup.createCursor(strings, 1073741881);
        cursorIconId = chartSetup.createCursor(strings, 1073741883);
    }

    /**
     * The cursor ids are transient, so Java serialization does not write them.
     */
    private final transient short cursorTopId;

    private final transient short cursorBottomId;

    private final transient short cursorLeftId;

    private final transient short cursorRightId;

    private final transient short cursorDiagonalId;

    private final transient short cursorIconId;

    protected final ResettableCopyable sharedNewInstance(CopyContext copy) {
        throw new UnsupportedOperationException();
    }

    protected final void sharedCopy(ValueComparable _src, CopyContext copy) {
        throw new UnsupportedOperationException();
    }

    protected boolean pickMouser2(MouseHandler[] moveFlags) {
        // The result is the superclass's answer unchanged, so a false result stays false.
        boolean r = super.pickMouser2(moveFlags);

        if (!r) {
            int cursor = 1;
            r = false;
        }

        return r;
    }
}
