package app.sheet;

import app.drawing.ShapeGeometry;
import app.drawing.ShapeImpl;
import app.printing.NullViewAdapter;
import app.printing.RightClickListener;
import app.richtext.IntRect;

import chart.ChartViewListener;

import app.imaging.ImageFormat;

import ui.TextArea;

import java.nio.ByteBuffer;

/**
 * Supplies no adapters: every factory method but the text areas' returns null, so callers must
 * cope with a null result. The text areas hold their text without a windowing system.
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
    public TextArea createInCellTextArea(
        SheetView view,
        RightClickListener listener,
        int startCol,
        boolean active) {
        return new InCellTextArea();
    }

    @Override
    public TextArea createMultiFontTextArea(
        RightClickListener listener,
        int maxLength,
        boolean useDefaultFont) {
        return new InCellTextArea();
    }

    @Override public ChartViewListener getChartViewListener() {
        return null;
    }

    @Override public EditableWindow createEditBarTextArea(EditBar editBar) {
        return null;
    }
}// class DefaultViewFactory
