/*
 * Sheet drawing container that creates chart and combo form controls and converts anchor offsets
 * between EMUs and cell-relative units. The nested API class runs control creation between getLock
 * and releaseLock and turns its ShapeAnchor into the client's own anchor. Offsets are stored
 * relative to the anchor's first and last column and row: in 1024 parts of a column width and 256
 * parts of a row height, with the sizes taken from getRCSize and scaled by 635.
 */
package app.sheet;

import app.drawing.Boundable;
import app.drawing.DrawingGroup;
import app.drawing.ShapeContainer;
import app.drawing.ShapeEventHandler;
import app.drawing.ShapeImpl;
import app.richtext.IntRect;
import app.richtext.LongRect;
import sheet.core.CopyContext;
import sheet.core.EncryptionException;
import sheet.core.FileRecoverable;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class ShapeDrawing extends ShapeContainer {

    public ShapeDrawing(ShapeEventHandler rootApi, DrawingGroup parentDrawing) {
        super(rootApi, parentDrawing);
    }

    public ShapeDrawing(ShapeEventHandler rootApi, DrawingGroup parentDrawing,
            int typecode, FileRecoverable reader) {
        super(rootApi, parentDrawing, typecode, reader);
    }

    protected ShapeDrawing(ShapeDrawing rhs, CopyContext context) {
        super(rhs, context);
    }

    @Override
    protected ResettableCopyable sharedNewInstance(CopyContext context) {
        return new ShapeDrawing(this, context);
    }

    @Override
    protected void sharedCopy(ValueComparable src, CopyContext srcCopy) {
        super.sharedCopy(src, srcCopy);
    }

    /**
     * The client must allow new shapes before anything is built; type 5 makes a chart and type 20
     * a combo box, each initialised before it is added, and any other type returns null without
     * adding a shape.
     */
    public ShapeImpl addFormControl(short type, Boundable anchor) throws EncryptionException {
        getClient().checkAllowNewShapes();

        switch (type) {
            case 5: {
                ChartObject2 chart = new ChartObject2(Sheet.fromDrawingClient(getClient()), anchor);
                chart.setDefaults();
                addShape(chart);
                return chart;
            }
            case 20: {
                ComboShape combo = new ComboShape(Sheet.fromDrawingClient(getClient()), anchor);
                combo.initProperties();
                addShape(combo);
                return combo;
            }
            default:
                return null;
        }
    }

    @Override
    protected ShapeContainer.API createApi() {
        return new ShapeDrawing.API();
    }

    public class API extends ShapeContainer.API implements SheetShapeCollection {

        public ChartObject2 addChart(ShapeAnchor anchor) throws EncryptionException {
            return (ChartObject2) addFormControl(ControlTypes.eControlChart,
                    anchor);
        }

        public ShapeImpl addFormControl(ShortValue type,
                ShapeAnchor anchor) throws EncryptionException {
            // releaseLock sits in the finally block, so the lock is freed even when creation
            // throws.
            getLock();
            ShapeImpl picture;
            try {
                picture = ShapeDrawing.this.addFormControl(type.getValue(),
                        ShapeDrawing.this.getClient().getClientAnchor(null, anchor));
            } finally {
                releaseLock();
            }
            return picture;
        }

    }

    /**
     * Each offset becomes offset * 1024 / (width * 635) for columns or offset * 256 / (height *
     * 635) for rows, truncated to short, and a zero-sized column or row yields 0 instead of
     * dividing by zero; a 20320 left offset in a column of width 64 gives 20320 * 1024 / 40640 =
     * 512.
     */
    @Override
    public void convertShapeOffsetsFromEmus(DrawingAnchor pAnchor,
            IntRect rectAreaOffset) {
        LongRect rcas = new LongRect();
        getRCSize(pAnchor, rcas);

        if (rcas.left == 0) {
            pAnchor.m_nC1 = 0;
        } else {
            pAnchor.m_nC1 = (short) (rectAreaOffset.left
                    * 1024d
                    / (rcas.left * 635L));
        }
        if (rcas.right == 0) {
            pAnchor.m_nC2 = 0;
        } else {
            pAnchor.m_nC2 = (short) (rectAreaOffset.right
                    * 1024d
                    / (rcas.right * 635L));
        }
        if (rcas.top == 0) {
            pAnchor.m_nR1 = 0;
        } else {
            pAnchor.m_nR1 = (short) (rectAreaOffset.top
                    * 256d
                    / (rcas.top * 635L));
        }
        if (rcas.bottom == 0) {
            pAnchor.m_nR2 = 0;
        } else {
            // The bottom multiplies by the int 256, so the division is done in long arithmetic and
            // truncates before the short cast.
            pAnchor.m_nR2 = (short) (rectAreaOffset.bottom
                    * 256
                    / (rcas.bottom * 635L));
        }

    }

    /**
     * Widths come from convertColWidth of the first and last anchored columns, heights straight
     * from getRowHeight of the first and last rows.
     */
    public void getRCSize(DrawingAnchor anchor, LongRect size) {
        Sheet sheet = Sheet.fromDrawingClient(getClient());
        size.left = sheet.convertColWidth(sheet.getColWidth(anchor.getCol1()),
                true);
        size.right = sheet.convertColWidth(sheet.getColWidth(anchor.getCol2()),
                true);
        size.top = sheet.getRowHeight(anchor.getRow1());
        size.bottom = sheet.getRowHeight(anchor.getRow2());
    }

    /**
     * Reverses convertShapeOffsetsFromEmus: 512 / 1024 * 64 * 635 turns the example offset back
     * into 20320, with each result truncated to int.
     */
    @Override
    public void convertShapeOffsetsToEmus(DrawingAnchor pAnchor,
            IntRect rectAreaOffset) {
        LongRect lRCAs = new LongRect();
        getRCSize(pAnchor, lRCAs);

        int left = (int) (pAnchor.m_nC1
                / 1024d
                * lRCAs.left
                * 635.0);
        int right = (int) (pAnchor.m_nC2
                / 1024d
                * lRCAs.right
                * 635.0);
        int top = (int) (pAnchor.m_nR1
                / 256d
                * lRCAs.top
                * 635.0);
        int bottom = (int) (pAnchor.m_nR2
                / 256d
                * lRCAs.bottom
                * 635.0);

        rectAreaOffset.set(left, top, right, bottom);
    }
}
