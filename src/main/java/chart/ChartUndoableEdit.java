package chart;

import app.printing.UndoableEdit;

/**
 * Undo/redo edit for chart changes. A full copy of the chart is kept
 * for each change.
 * 
 */

public class ChartUndoableEdit implements UndoableEdit
{

   private Chart2 chart;
   private Chart2 workingChart;
   private String presentationName; //for this edit, at this time
   public ChartUndoableEdit(Chart2 chart, String name)
   {
      this.chart = chart;
      workingChart = new Chart2();
      // The edit keeps a full copy of the chart state at creation time.
      workingChart.copy(this.chart);
      presentationName = name;
   }
   public void die()
   {
      // release the held charts
      workingChart = null;
      chart = null;
   }

   public String getPresentationName()
   {
      // Return a description of the edit that is reasonable for
      // presentation to the end-user
      return presentationName;
   }

   public void redo()
   {
      swapChartState();
   }

   public void undo()
   {
      swapChartState();
   }

   public void setSecondaryUndo(UndoableEdit secondaryUndo)
   {
    // not supported
   }

   public UndoableEdit getSecondaryUndo()
   {
      return null;
   }

   /**
    * Undo and redo are the same swap: the live chart and the stored copy exchange contents, so
    * each call reverses the one before.
    */
   private void swapChartState()
   {
      // The chart stays locked across all three copies so no reader sees a half-swapped state.
      this.chart.getLock();
      // A temporary copy is needed because copying into the live chart overwrites its current
      // state.
      Chart2 tmp = new Chart2();
      tmp.copy(this.chart);
      // swap chart and workingChart
      this.chart.copy(this.workingChart);
      this.workingChart.copy(tmp);

      this.chart.releaseLock();
   }

}
