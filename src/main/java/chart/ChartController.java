package chart;

import app.drawing.DrawingView;
import app.drawing.TextboxEditor;
import app.events.InputEvent;
import app.printing.MouseHandler;
import app.printing.OverlayDispatcher;
import app.richtext.IntRect;
import app.sheet.TextObject;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * Routes the input of a chart view: a drop target picked by the controller source comes first,
 * otherwise the selection tool selects, drags and resizes the chart's elements. Chart text is not
 * edited in place, so no text box is ever being edited.
 */
public class ChartController extends OverlayDispatcher implements TextboxEditor
{
    private final ChartView2 chartView;
    private final SelectionTool selectionTool;
    private DropTargetPicker controllerSource;

    public ChartController(ChartView2 chartView)
    {
        super(chartView);
        this.chartView = chartView;
        this.selectionTool = new SelectionTool(chartView, this);
        this.controllerSource = new NoDropTargetPicker();
    }

    /**
     * Not supported.
     */
    @Override
    protected ResettableCopyable sharedNewInstance(CopyContext context)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     */
    @Override
    protected void sharedCopy(ValueComparable o, CopyContext context)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * The source is used as given and pickMouser2 calls it without a check, so it must not be
     * null.
     */
    public void setControllerSource(DropTargetPicker source)
    {
        controllerSource = source;
    }

    public ChartView2 getChartView()
    {
        return chartView;
    }

    /**
     * The base dispatcher is asked first, then the controller source; the selection tool takes
     * whatever is left.
     */
    @Override
    protected boolean pickMouser2(MouseHandler x[])
    {
        // Short-circuit: the controller source is asked only when the base dispatcher picked
        // nothing, so base handlers win over drop targets.
        if (super.pickMouser2(x) || controllerSource.pickDropTarget(x))
            return true;
        // The selection tool is the fallback, so this method always fills x[0] and always returns
        // true.
        x[0] = selectionTool;
        return true;
    }

    /**
     * Shapes drawn on the chart get a plain dispatcher of their own view.
     */
    public OverlayDispatcher createDrawingController(DrawingView drawingView)
    {
        return new OverlayDispatcher(drawingView);
    }

    public void endEditTextbox(boolean commit)
    {
    }

    public ui.TextArea getEditTextboxArea()
    {
        // Null because no text box is ever edited; isEditTextbox is always false to match.
        return null;
    }

    public boolean isEditTextbox(TextObject textObject)
    {
        return false;
    }

    public boolean isEditTextbox(InputEvent event)
    {
        return false;
    }

    public void setEditTextboxBounds(IntRect bounds)
    {
    }

    public void startEditTextbox(TextObject textObject, IntRect bounds)
    {
    }
}
