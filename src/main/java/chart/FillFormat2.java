package chart;

import app.drawing.DrawingGroupHolder;
import app.richtext.ColorValue;
import sheet.core.StringException;

/**
 * Fill of a series format: the drawing fill, read from and written to a chart element's fill, with
 * the palette colors an automatic fill takes from the chart.
 */
public class FillFormat2 extends app.drawing.ShapeFillFormat
{
    /** palette index of the fore color an automatic fill shows */
    private int autoFore = 1;
    /** palette index of the back color an automatic fill shows */
    private int autoBack = 1;

    public FillFormat2(DrawingGroupHolder holder)
    {
        super(holder);
    }

    /** take the settings of the chart element's fill */
    void set(FillFormat fill)
    {
        if (!fill.isVisible())
        {
            setVisible(false);
            return;
        }
        if (fill.isAuto())
        {
            setAuto(true);
            // the system colour marks the fill automatic, so it shows and writes back the chart's colours
            setForeColorIndex(new ColorValue(64));
            return;
        }
        int pattern = fill.getPattern();
        ColorValue fore = new ColorValue(fill.getForeColor());
        ColorValue back = new ColorValue(fill.getBackColor());
        if (pattern <= 1)
        {
            setSolid();
            setForeColorIndex(fore);
            setBackColorIndex(back);
            return;
        }
        try
        {
            setPattern((short) pattern, fore, back);
        }
        catch (StringException e)
        {
            // a code the drawing fill does not know is shown solid
            setSolid();
            setForeColorIndex(fore);
            setBackColorIndex(back);
        }
    }

    /** write my settings into the chart element's fill */
    void get(FillFormat fill)
    {
        if (!isVisible())
        {
            fill.setNone();
            return;
        }
        if (isAuto())
        {
            fill.setAuto();
            return;
        }
        int fore = getForeColorIndex().getIndex();
        int back = getBackColorIndex().getIndex();
        if (isSolid() || getPattern() == null)
            fill.setSolid(fore, back);
        else
            fill.setPattern(getPattern().getValue(), fore, back);
    }

    /** the palette colors of an automatic fill: fore from the series palette, back as given */
    void setDefaults(int fore, int back)
    {
        setAutoColors(fore, back);
    }

    /** the palette colors of an automatic stock bar: its own bar color over the other bar's */
    void setBarIndex(int bar, int otherBar)
    {
        setAutoColors(bar, otherBar);
    }

    /** the palette colors of an automatic 3-D layer: the layer color over the offset color */
    void setLayer(int layer, int offset)
    {
        setAutoColors(layer, offset);
    }

    private void setAutoColors(int fore, int back)
    {
        autoFore = fore;
        autoBack = back;
    }

    /** an automatic fill shows the fore color the chart gives it */
    @Override
    public ColorValue getForeColorIndex()
    {
        return isAuto() ? new ColorValue(autoFore) : super.getForeColorIndex();
    }

    /** an automatic fill shows the back color the chart gives it */
    @Override
    public ColorValue getBackColorIndex()
    {
        return isAuto() ? new ColorValue(autoBack) : super.getBackColorIndex();
    }
}
