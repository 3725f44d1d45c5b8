/*
 * Line pen for drawn shapes, loaded from a property set by set or copied from another ShapePen. It
 * carries color, opacity, width, dashing, cap, join and the start and end arrowhead kind, width
 * and length that ArrowheadPainter reads. The reported color is built on each call from the stored
 * value through a drawing client, which is looked up from the view on first use and cached until
 * set replaces the view. isNull stays true until a property set marks the color as set.
 */
package app.drawing;

import app.richtext.Pen;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class ShapePen extends Pen {

   /**
    * Package-private, so painters in this package can change them directly on a scratch copy.
    */
   int dashing;
   int endCapStyle;
   int joinStyle;

   private int startArrowhead;
   private int startArrowWidth;
   private int startArrowLength;
   private int endArrowhead;
   private int endArrowWidth;
   private int endArrowLength;
   private int colorValue;
   private double opacity;
   private int width;
   private int colorSource;
   private int extraValue;
   private boolean colorSet;

   DrawingView view;
   DrawingClient client;

   @Override
   public int getColor() {
      return getArgbColor();
   }

   @Override
   public boolean isNull() {
      return !colorSet;
   }

    @Override
    public void copy(ValueComparable src, CopyContext cc) {
        copy((ShapePen)src);
    }

    @Override
    public ResettableCopyable newInstance(CopyContext cc) {
        return new ShapePen();
    }

    /**
     * Copies every field declared here, sharing the view and client references; fields inherited
     * from Pen are not assigned by this method.
     */
    public void copy(ShapePen s) {
    	this.view = s.view;
        this.client = s.client;
        this.colorValue = s.colorValue;
        this.opacity = s.opacity;
        this.width = s.width;
        this.colorSource = s.colorSource;
        this.extraValue = s.extraValue;
        this.dashing = s.dashing;
        this.endCapStyle = s.endCapStyle;
        this.joinStyle = s.joinStyle;
        this.colorSet = s.colorSet;
        this.startArrowhead = s.startArrowhead;
        this.startArrowWidth = s.startArrowWidth;
        this.startArrowLength = s.startArrowLength;
        this.endArrowhead = s.endArrowhead;
        this.endArrowWidth = s.endArrowWidth;
        this.endArrowLength = s.endArrowLength;
    }

    public int getEndCapStyle() {
        return endCapStyle;
    }

    public int getDashing() {
        return dashing;
    }

    public int getJoinStyle() {
        return joinStyle;
    }

    public int getStyle() {
        return 0;
    }

    public int getWidthTwips()
	{
		// Integer division truncates: a width of 6350 gives 10, and any width below 635 gives 0.
		return width / 635;
	}

    public int getEndArrowhead() {
        return endArrowhead;
    }

    public int getEndArrowWidth() {
        return endArrowWidth;
    }

    public int getEndArrowLength() {
        return endArrowLength;
    }

    public int getStartArrowhead() {
        return startArrowhead;
    }

    public int getStartArrowWidth() {
        return startArrowWidth;
    }

	public int getStartArrowLength() {
       return startArrowLength;
   	}

   	public boolean isArrowheads() {
      return startArrowhead != 0 || endArrowhead != 0;
   	}

	private final int getArgbColor() {
   		// Opacity scaled to 0..255 is shifted into the top byte: 1.0 gives 0xFF000000 and 0.5
   		// gives 127 there.
   		return ColorConverter.getRGB(getClient(), colorValue, 0x00FFFFFF) | (((int)(opacity * 255))<<24);
	}

	public void set(DrawingView view, PropertySet ps) {
        this.view = view;
        // Clearing the cached client makes getClient look it up again from the new view.
        this.client = null;

        copy(ps);
    }

    private void copy(PropertySet s) {
    	// Each field is read by a numeric property id; opacity is read as a double and colorSet as
    	// a boolean.
    	colorValue = s.getInt((short) 448);
		width = s.getInt((short) 459);
		colorSource = s.getInt((short) 452);
		extraValue = s.getInt((short) 461);
		dashing = s.getInt((short) 462);
		endCapStyle = s.getInt((short) 471);
		joinStyle = s.getInt((short) 470);
    	opacity = s.getDouble((short) 449);
		colorSet = s.getBool((short) 508);

        startArrowhead = s.getInt((short) 464);
        startArrowWidth = s.getInt((short) 466);
        startArrowLength = s.getInt((short) 467);
        endArrowhead = s.getInt((short) 465);
        endArrowWidth = s.getInt((short) 468);
        endArrowLength = s.getInt((short) 469);
	}

    private final DrawingClient getClient() {
    	if (client != null) {
        	return this.client;
        }

        // The view must be set before the first color lookup, otherwise this dereference throws a
        // NullPointerException.
        client = view.drawingGroup.m_client;

        return this.client;
    }
}
