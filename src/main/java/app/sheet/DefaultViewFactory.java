package app.sheet;

import app.drawing.ShapeGeometry;
import app.drawing.ShapeImpl;
import app.printing.NullViewAdapter;
import app.printing.RightClickListener;
import app.richtext.IntRect;

import chart.ChartViewListener;

import app.imaging.ImageFormat;

import ui.Axis;

import java.nio.ByteBuffer;

/**
 * Supplies no adapters: every factory method returns null, so callers must cope with a null
 * result.
 */
public class DefaultViewFactory extends NullViewAdapter implements ViewHost {

    @Override public ListPopup createComboBoxPopup( ComboShape.View hostView) {
        return null;
    }

    @Override public ShapeGeometry getShapeAdapter(
        ShapeImpl shape,
        IntRect boundsRect) {
        return null;
    }

    @Override
    public com.selnotia.ImageHolder createImageAdapter(
        ByteBuffer imageDataBuffer,
        ImageFormat formatIn) {
        return null;
    }

    @Override
    public Axis createInCellTextArea(
        SheetView view,
        RightClickListener listener,
        int startCol,
        boolean active) {
        return null;
    }

    @Override public ChartViewListener getChartViewListener() {
        return null;
    }

    @Override public EditableWindow createEditBarTextArea(EditBar editBar) {
        return null;
    }
}// class DefaultViewFactory
