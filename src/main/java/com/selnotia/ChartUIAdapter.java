/*
 * Redirects edit events so their source is the chart pane's ChartWrapper.
 */
package com.selnotia;

import app.edit.EditEvent;

public class ChartUIAdapter extends SwingComponentView {

    public void convertUIEventSource(EditEvent event)
    {
        event.m_source = (( ChartPane ) getContainer()).getChartModel();
    }


}
