package com.selnotia;

import app.drawing.DrawingEditor;
import app.printing.ChartSetup;

import javax.swing.JComponent;

/**
 * interface for implementing drawing support in another component
 */
public interface DrawingHost {
    ChartSetup getAdapter();
    DrawingEditor getDrawingDrawing();
    JComponent getComponent();
    void childIsActive();
    boolean hasDrawing();
}
