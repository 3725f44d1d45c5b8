/*
 * Edit event for chart selections, with a shared chart context marker; it passes the tool and
 * action to EditEvent.
 */
package chart;

import app.edit.EditEvent;

public class ChartContext extends EditEvent
{
    public static final EditEvent.EContext eContextChart = new EContext();

    public ChartContext(SelectionTool selectionTool, EditEvent.EAction selectAction)
    {
        super(selectionTool, selectAction);
    }
}
