/*
 * Draws a chart field as a combo-style button: the shape keeps the field name and whether an arrow
 * is shown, and its View paints a bevelled frame with the name, painting the base combo arrow only
 * when the arrow flag is set. The Controller swaps in the nested ClickerMouser, which forwards
 * each mouse call to the base combo handling. getPreferredSize measures the name in the chart
 * label font and adds room for the arrow when one is shown.
 */
package app.sheet;

import app.richtext.DeviceContext;
import app.richtext.Font;
import app.richtext.IntSize;
import chart.Chart2;
import numerics.MathUtil;
import sheet.core.MutableText;

public class FieldButton extends ComboShape
{

    /**
     * A button that shows the name of a field and, with showArrow set, the drop-down arrow of
     * the combo box it is.
     */
    public FieldButton (Sheet sheet, app.drawing.ShapeContainer parent, app.drawing.Boundable anchor,
            String fieldName, boolean showArrow)
    {
        super (sheet, parent, anchor, (short) 20, false);
        this.fieldName = fieldName;
        this.showArrow = showArrow;
    }

    public Chart2 getChart ()
    {
        // The drawing group's client is cast to Chart2, so this works only while that client is a
        // chart.
        return (Chart2) m_dg.getClient ();
    }

    public String getFieldName ()
    {
        return fieldName;
    }

    public static class View extends ComboShape.View
    {
        public View (SheetTool view)
        {
            super (view);
        }

        private ChartFieldShape fieldView ()
        {
            // The viewed shape is cast to ChartFieldShape, whose FieldButton supplies the name and
            // arrow flag in paint.
            return (ChartFieldShape) m_fcv;
        }

        /**
         * Subtracted from both view dimensions in getArrowSize.
         */
        public static int kMargin = 2;

        /**
         * Reused by every paint call to hold the name and its measured size.
         */
        private MutableText text = new MutableText ();
        private IntSize textSize = new IntSize ();

        protected int getArrowOffset (int i)
        {
            // Returns -1 for every index.
            return -1;
        }

        public Chart2 getChart ()
        {
            return fieldView ().getChart ();
        }

        public Font getPaintFont ()
        {
            return getChart ().getLabel ().getFont ();
        }

        public int getPaintFontColor ()
        {
            return getChart ().getLabel ().getFontColorIndex ();
        }

        public boolean hit (int x, int y)
        {
            return super.hit (x, y);
        }

        /**
         * Paints a bevel with one color on the top and left edges and another on the bottom and
         * right, fills the inside and frames the whole rect. The name is clipped to the button and
         * centred vertically: y 10, cy 20, text 14 high, ascent 11 gives baseline 10 + 10 - 7 + 11
         * = 24. Nothing beyond the frame is drawn when the name is null.
         */
        public void paint (DeviceContext dc, int x, int y, int cx, int cy)
        {
            dc.fillWithColor (x + 1, y + 1, cx - 1, 1, 67);
            dc.fillWithColor (x + 1, y + 1, 1, cy - 1, 67);
            dc.fillWithColor (x + 1, y + cy - 2, cx - 2, 1, 72);
            dc.fillWithColor (x + cx - 2, y + 1, 1, cy - 2, 72);
            dc.fillWithColor (x + 2, y + 2, cx - 4, cy - 4, 2);
            dc.setFill (71);
            dc.frameRect (x, y, cx, cy);
            FieldButton field = fieldView ().getFcFieldButton ();
            String fieldName = field.getFieldName ();
            if (fieldName != null)
            {
                dc.setFont (getPaintFont ());
                dc.setTextColor (getPaintFontColor ());
                text.init (fieldName);
                dc.getTextExtent (text, textSize);
                dc.saveClip ();
                dc.setClipRect (x, y, cx, cy);
                dc.drawText (text.getChars (), 0, text.getLength (), x + 3, y + cy / 2 - textSize.cy / 2
                        + dc.getTextAscent ());
                dc.restoreClip ();
                if (field.isShowArrow ())
                    super.paint (dc, x, y, cx, cy);
            }
        }

        protected int getArrowSize ()
        {
            // The arrow is the smallest of the view width and height less the margin and the
            // maximum simple size, e.g. 80x18, margin 2, maximum 16 gives 16.
            int newHeight = MathUtil.min (getViewRect ().getWidth () - kMargin, getViewRect ().getHeight () - kMargin,
                    getMaxSimpleSize ());
            return newHeight;
        }
    }

    public static class Controller extends ComboShape.Controller
    {
        public Controller (View fcv)
        {
            super (fcv);
        }

        public ComboShape.ClickerMouser createClickerMouser ()
        {
            // Makes this controller use the nested mouser instead of the base one.
            return new ClickerMouser (this);
        }
    }

    public static class ClickerMouser extends ComboShape.ClickerMouser
    {
        ClickerMouser (Controller fcc)
        {
            super (fcc);
        }

        public boolean down ()
        {
            return super.down ();
        }

        public boolean move ()
        {
            return super.move ();
        }

        public boolean up ()
        {
            return super.up ();
        }

        public boolean hit ()
        {
            return super.hit ();
        }
    }

    /**
     * Leaves the label font selected on the device context. Width is 6 pixels plus the name width
     * plus, when an arrow is shown, the sheet's default row height in device pixels plus 1. Height
     * is 180% of the font height in twips, e.g. 200 twips becomes 360 before conversion.
     */
    public void getPreferredSize (DeviceContext dc, IntSize ptOut)
    {
        int
                cx,
                cy;
        Font font = getChart ().getLabel ().getFont ();
        dc.setFont (font);
        int gap = showArrow ? dc.twips2DeviceY (m_sheet.m_rowInfo.getDefaultSize ()) + 1 : 0;
        cx = 6 + dc.getTextExtentX (getFieldName ()) + gap;
        cy = dc.twips2DeviceY ((font.getHeight () * 180) / 100);
        ptOut.cx = cx;
        ptOut.cy = cy;
    }

    public boolean isShowArrow ()
    {
        return showArrow;
    }

    private String fieldName;
    private boolean showArrow;
}
