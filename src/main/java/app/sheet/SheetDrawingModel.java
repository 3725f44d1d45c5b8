package app.sheet;

import app.drawing.DrawingEditor;
import app.drawing.DrawingModel;
import app.drawing.ShapeFactory;
import app.drawing.ShapeImpl;
import sheet.core.EncryptionException;
import sheet.core.StringException;

/**
 * The drawing model of a sheet view. Besides shapes and pictures its entry points add charts and
 * form controls to the active sheet and make shape anchors from cell positions.
 */
public class SheetDrawingModel extends DrawingModel {

    private final SheetView sheetView;
    private HostAPI hostApi;

    public SheetDrawingModel(SheetView sheetView) {
        super(sheetView.getClientView());
        this.sheetView = sheetView;
    }

    @Override
    public DrawingEditor getAPI() {
        // The API object is built on the first request and then reused, so every call returns the
        // same HostAPI.
        if (hostApi == null)
            hostApi = new HostAPI();
        return hostApi;
    }

    public class HostAPI extends DrawingModel.API implements DrawingHost {

        public ShortValue getDrawingModeFormControl() {
            ShapeFactory factory = m_dgController.getDrawingModeFormControlFactory();
            // Null when the drawing mode's factory is not a form control factory, including when
            // no such factory is set.
            return factory instanceof FormControlFactory
                ? new ShortValue(((FormControlFactory) factory).formType) : null;
        }

        public ShapeImpl addFormControl(ShortValue type, ShapeAnchor anchor) throws EncryptionException {
            return getSheetShapes().addFormControl(type, anchor);
        }

        public ChartObject2 addChart(ShapeAnchor anchor) throws EncryptionException {
            return getSheetShapes().addChart(anchor);
        }

        /**
         * Columns and rows with their fractions, as (x1, y1) to (x2, y2); coordinates outside the
         * sheet or reversed are refused.
         */
        public ShapeAnchor createShapeAnchor(double x1, double y1, double x2, double y2) {
            ObjectClientAnchor anchor = new ObjectClientAnchor();
            try {
                anchor.setPosition(x1, y1, x2, y2);
            } catch (StringException e) {
                // A refused position surfaces as an unchecked IllegalArgumentException, so callers
                // handle no checked exception here.
                throw new IllegalArgumentException(e);
            }
            return anchor;
        }

        /**
         * The next shape drawn with the mouse is a form control of the type.
         */
        public void drawFormControl(ShortValue type) throws EncryptionException {
            // The check runs before the factory is handed to the controller, so the drawing mode
            // is set only after it has passed.
            m_clientView.getActiveDrawingClient().checkAllowNewShapes();
            m_dgController.drawFormControl(
                new FormControlFactory(sheetView, type.getValue()));
        }

        private SheetShapeCollection getSheetShapes() {
            // The active drawing's API is assumed to be a SheetShapeCollection; any other type
            // fails the cast.
            return (SheetShapeCollection) m_clientView.getActiveDrawing().getAPI();
        }
    }
}
