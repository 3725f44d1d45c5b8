package com.selnotia;

import event.UIEvent;

public class ChartUIAdapter extends SwingComponentView {

    public void convertUIEventSource(UIEvent etarget)
    {
        // Retargets the event to the chart wrapper. The container must be a ChartPane or the cast
        // fails.
        etarget.m_source = (( ChartPane ) getContainer()).getChartModel();
    }


}
