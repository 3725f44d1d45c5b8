/*
 * A Swing panel that shows a chart through a ChartWrapper and its ChartView2, and can write the
 * chart as an image. encode takes the panel lock and reads format keywords from the type string
 * into a reusable ImageWriter. It then sets the layout resolution, lets the writer draw back
 * through encodeDraw, and releases the lock in a finally block. create builds a fixed-size pane at
 * half scale with selections and font scaling turned off.
 */
package com.selnotia;

import chart.Chart2;
import chart.ChartView2;
import chart.ChartWrapper;

import app.drawing.DrawingEditor;

import app.richtext.DeviceContext;

import sheet.core.LocaleUtils;
import sheet.core.SharedContext;
import sheet.core.SheetException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.OutputStream;

import javax.swing.JComponent;

/**
 * Component that displays and encodes a chart.
 */
public class ChartPane extends ViewPanel implements DrawEncodable, DrawingHost {


    /**
     * contains the Chart model;
     */
    private transient ChartWrapper chartModel;
    public static final long serialVersionUID = 1L;


    /**
     * reusable image writer object used by encode.
     */
    private ImageWriter imageWriter = null;

    public ChartPane() {
        this((SharedContext) null);
    }

    public ChartPane(SharedContext context) {
        this((Chart2) null, context);
    }

    /**
     * ChartUIAdapter is passed to the superclass because it casts its container to ChartPane.
     * viewHandle is set to the chart view so that the cast in getChartView holds.
     */
    public ChartPane(Chart2 model, SharedContext group) {
        super(new ChartUIAdapter());
        LocaleUtils.setDefaultLocaleInfoFactory();
        chartModel = new ChartWrapper(model, group, delegate);
        viewHandle = chartModel.getChartView();
        setOpaque(false);
    }

    /**
     * After this, methods that read chartModel, such as hasDrawing and encode, must not be called.
     */
    public void destroy() {
        chartModel = null;
        super.destroy();
    }

    /**
     * Provides access to the underlying chart model wrapper.
     *
     * @return the chart wrapper
     */
    public ChartWrapper getChartModel() {
        return chartModel;
    }

    /**
     * Size is the screen resolution times a percentage; at 96 dpi, percentX 150 gives 96*150/100 =
     * 144 pixels. The group lock taken first is released before either return, and a
     * SheetException while setting up gives null.
     */
    public static ChartPane create(Chart2 m, int percentX, int percentY) {
        m.getGroup().getLock();
        ChartPane cp = new ChartPane(m, m.getGroup());
        final int res = RenderContext.getScreenResolution(cp);
        Dimension d = new Dimension(res * percentX / 100, res * percentY / 100);
        cp.setPreferredSize(d);
        cp.setSize(d);
        try {
            cp.setViewScale(50);
            cp.getChartModel().setAllowSelections(false);
            cp.getChartModel().setAllowFontScale(false);
            m.getGroup().releaseLock();
            return cp;
        }
        catch (SheetException e) {
            cp = null;
            m.getGroup().releaseLock();
            return cp;
        }
    }

    public void setLayoutResolution(int xLayoutRes, int yLayoutRes) {
        getChartView().setLayoutResolution(xLayoutRes, yLayoutRes);
    }

    public void setViewScale(int scale) throws SheetException {
        getChartView().setScale(scale);
    }

    /**
     * The cast depends on the constructor having stored the chart view in viewHandle.
     */
    private ChartView2 getChartView() {
        return (ChartView2) viewHandle;
    }

    /**
     * Returns the reusable image writer, creating it on first use.
     */
    private ImageWriter getImageWriter() {
        // The writer is given this pane as its image drawer, so it draws through encodeDraw.
        if (imageWriter == null) {
            imageWriter = new ImageWriter();
            imageWriter.setImageDrawer(this);
        }
        return imageWriter;
    }


    /**
     * Keywords are removed in the order 24, PACK, RLE, TRANSPARENT, and what remains is the format
     * name. For example, "png24transparent" becomes "PNG24TRANSPARENT", then "PNGTRANSPARENT" with
     * all colors, then "PNG" with the near-white background. The scale and backgroudTransparency
     * arguments also become the x and y layout resolutions. The writer's palette is returned.
     */
    public int[] encode(String type, int[] palette,
                             OutputStream oStream, OutputStream ceStream,
                             int scale, int backgroudTransparency) throws Exception {
        if (oStream == null && ceStream == null)
            return null;
        // The early return below comes before the try, so it releases the lock itself.
        getLock();
        ImageWriter writer = getImageWriter();
        if (writer == null) {
            releaseLock();
            return null;
        }
        try {
        // The view scale is set to 100 for encoding and is not put back here.
        setViewScale(100);
        writer.setDestroyImage(true);
        writer.setAntiAliasing(chartModel.isAntialiasing());

        // Upper-casing makes the keyword match case-insensitive; only the first occurrence of each
        // keyword is removed.
        type = type.toUpperCase();
        int index = type.indexOf("24");
        if (index >= 0) {
            type = type.substring(0, index) + type.substring(index + 2);
            writer.useAllColors();
        } else
        {
            // Without 24 and without a palette, the writer builds an optimized palette of 256
            // colors.
            if (palette == null)
                writer.setOptimizedPalette(256);
            else
                writer.setPalette(palette);
        }

        index = type.indexOf("PACK");
        if (index >= 0) {
            type = type.substring(0, index) + type.substring(index + 4);
            writer.setPackBits(true);
        } else {
            writer.setPackBits(false);
        }

        index = type.indexOf("RLE");
        if (index >= 0) {
            writer.setRLE(true);
            type = type.substring(0, index) + type.substring(index + 3);
        } else {
            writer.setRLE(false);
        }

        index = type.indexOf("TRANSPARENT");
        if (index >= 0) {
            type = type.substring(0, index) + type.substring(index + 11);
            // TRANSPARENT gives the writer a background of RGB 255, 255, 254.
            writer.setBackgroundColor(new Color(255, 255, 254));
        } else {
            writer.setBackgroundColor(null);
        }

        setLayoutResolution(scale, backgroudTransparency);
        writer.encode((SwingComponentView) getAdapter(), getWidth(), getHeight(), scale, backgroudTransparency, type, oStream, ceStream);
        palette = writer.getPalette();
        return palette;
        } finally {
            releaseLock();
        }
    }


    /**
     * Drawing goes through the chart view at the given size, and the result is always true.
     */
    public boolean encodeDraw(DeviceContext dc, int width, int height) {
        getChartView().draw(dc, width, height);
        return true;
    }

    public boolean encodeDraw(DeviceContext dc) {
        return encodeDraw(dc, getWidth(), getHeight());
    }

    /**
     * The Graphics path draws nothing and reports false.
     */
    public boolean encodeDraw(Graphics g) {
        return false;
    }


    public JComponent getComponent() {
        return this;
    }


    public boolean hasDrawing() {
        return chartModel.hasDrawing();
    }

    public DrawingEditor getDrawingDrawing() {
        return chartModel.getDrawing();
    }


}
