package chart;

import app.tools.ToolContext;

public class ChartContext extends ToolContext
{
    /**
     * Shared context key that identifies chart tools.
     */
    public static final EContext eContextChart = new EContext();

    public ChartContext(SelectionTool selectionTool, EAction selectAction)
    {
        super(selectionTool, selectAction);
    }
}
