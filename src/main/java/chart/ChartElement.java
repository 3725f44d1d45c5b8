package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.Point3;
import app.richtext.Region;
import app.richtext.TextFormat;
import sheet.core.FormatBuffer;

/**
 * Base class for selectable chart elements that draw a label with a backdrop.
 */
public abstract class ChartElement extends ImmutableRect implements Selectable, FontReducible
{
    public ChartView m_painter;
    protected int fontHeight;

    ChartElement(ChartView painter)
    {
        m_painter = painter;
    }
    /**
     * Adds the bounding rect of this element, grown by its line style,
     * to the passed rect if this element is visible.
     *
     * @param accumRect Frame2 accumulator.
     */
    public void add2PlotPaintRect(Frame2 accumRect)
    {
    	if(isVisible())
    	{
    		// The global rectangle is borrowed from the painter and must be released after use;
    		// the grown copy is added to the accumulator before release.
    		Frame2 m = expandForLineStyle(m_painter.getGlobalRectangle());
    		accumRect.add(m);
    		m_painter.releaseGlobalRectangle();
    	}
    }
    /** the derived class determines whether invalidate should be called after endOnScreenDrag. */
    public boolean doInvalidateAfterOnScreenDrag()
    {
	    return false;
    }    
    /**
     * Paint this ChartElement's backdrop.
     */
    public void drawBackDrop(DeviceContext dc)
    {
	drawShape(dc, this);
    }

    /** returns the margin for text */
    public void getMargin(DeviceContext dc, Point3 margin)
    {
	// margins depend on the text orientation
	int xpercent, ypercent;
	TextFormat tf = getLabel().getTextStyle();

	// Orientations 0 and 1 get a smaller horizontal margin, 2 and 3 a smaller vertical one; any
	// other orientation uses 30 percent both ways.
	switch(tf.getOrientationType())
	{
	case 0:
	case 1:
		xpercent = 20;
		ypercent = 30;
	    break;
	case 2:
	case 3:
		xpercent = 30;
		ypercent = 20;
	    break;
	default:
	    xpercent = 30;
	    ypercent = 30;
	    break;
	};
	margin.x = dc.getPercentOfTextHeight(xpercent, false);
	margin.y = dc.getPercentOfTextHeight(ypercent, false);
    }
    /**
     * Determine if this chart element is visible. 
     * 
     * @return true if visible
     */
    public boolean isVisible()
    {
        return true;
    }
    /**
     * justify text and resize frame
     */
    public void layoutWithFontManager(DeviceContext dc)
    {
        m_painter.getGlobalFontManager().layout(dc, this);
    }
    /**
     * Convert from model coordinates to screen coordinates.
     * Derived classes should override if they don't want the default
     * model-screen coordinate conversion
     */
    public void model2View()
    {
    	Location label_model = getModelLocation();
    	if (label_model.isUseOffset())
    	    model2ViewXYOffset(label_model);
    	else
    	{
    	    // The painter's shared point is borrowed; values are copied out before release so
    	    // later calls cannot overwrite them.
    	    Point3 size = m_painter.getGlobalPoint();
    	    m_painter.getInnerSize(size);
    	    int global_x = size.x;
    	    int global_y = size.y;
    	    m_painter.releaseGlobalPoint();

    	    model2ViewLocation(label_model,global_x,global_y);
    	    model2ViewSize(label_model,global_x,global_y);
    	    // After converting to screen, the offset is recomputed from the new view position so
    	    // model and view stay in step.
    	    view2ModelXYOffset(label_model);
    	}
    	repaintChart();       
    }
    protected void toModelLocation(Location label_model)
    {
    	// Percent coordinates lie in 0..1 and are scaled by the twips size before converting to
    	// model units; the cast truncates toward zero.
    	if (label_model.hasPercentCoordinates()) //convert from 0 - 1 range into model coordinates
    	{
    		Frame2 twv = m_painter.getModel().getTwipsCoordinates();
    		Frame2 fr = new Frame2();
    		fr.x = (int)(twv.width * label_model.getPercentCoordinates().getX());
    		fr.y = (int)(twv.height *label_model.getPercentCoordinates().getY());
    		Frame2 out = new Frame2();
    		m_painter.getModel().twipsToModelCoordinates(fr, out);
    		label_model.x =out.x;
    		label_model.y = out.y;
    	}    	
    }
    protected void toModelSize(Location label_model)
    {
    	if (label_model.hasPercentCoordinates()) //convert from 0 - 1 range into model coordinates
    	{
    		Frame2 twv = m_painter.getModel().getTwipsCoordinates();
    		Frame2 fr = new Frame2();
    		fr.width = (int)(twv.width * label_model.getPercentCoordinates().getWidth());
    		fr.height = (int)(twv.height *label_model.getPercentCoordinates().getHeight());
    		Frame2 out = new Frame2();
    		m_painter.getModel().twipsToModelCoordinates(fr, out);
    		label_model.width =out.width;
    		label_model.height = out.height;
    	}    	
    }    
    public void model2ViewLocation(Location label_model, int global_x, int global_y)
    {
    	toModelLocation(label_model);
    	//convert to screen
    	int ratio = 4000;
    	// The model stores positions in units of 1/4000 of the inner size; adding ratio/2 rounds
    	// to nearest. Example: model x 1000 with inner width 800 gives 200 pixels past the m_iX72
    	// inset.
    	x = m_painter.m_iX72 + (label_model.x * global_x + ratio/2) / ratio;
    	y = m_painter.m_iY72 + (label_model.y * global_y + ratio/2) / ratio;
    }

    public void model2ViewSize(Location label_model, int global_x, int global_y)
    {
    	// The base class always reports a locked size, so only subclasses that unlock it get a
    	// recomputed width and height.
    	if(!isSizeLocked())
    	{
    		toModelSize(label_model);
        	int ratio = 4000;
        	width = (label_model.width * global_x + ratio/2) / ratio;
        	height = (label_model.height * global_y + ratio/2) / ratio;
    	}
    }
    /** Derived classes can override. */
    public void model2ViewXYOffset(Location label_model)
    {
    }
    /** Convert from screen coordinates to model coodinates.
     * Derived classes should override if they don't want the default
     * model-screen coordinate conversion
     */
    public void view2Model()
    {
	view2Model(true);
    }
    /**
     * @param invalidateView whether the element is repainted before the conversion
     */
    public void view2Model(boolean invalidateView)
    {
    	// Repainting first invalidates the element's old screen area before the model position
    	// changes.
    	if(invalidateView)
    		repaintChart();
    
   		Location label_model = getModelLocation();
    		toModelFrame(this, label_model);
    		view2ModelXYOffset(label_model);

    }

    /** Derived classes can override */
    public void view2ModelXYOffset(Location label_model)
    {
    }
    void repaintChart()
    {
	m_painter.repaintComponent(this,true, true);
    }

    boolean hitTest(SelectionHandler selecter) 
    {
    	if (contains(selecter.m_x, selecter.m_y)) {
    	    selecter.setNewSelectable(this);
    	    return true;
    	}
    	return false;
    }
    final int getScreenX36()
    {
    	return m_painter.m_iX36;
    }
    final int getScreenY36()
    {
    	return m_painter.m_iY36;
    }
    void drawShape(DeviceContext dc, Frame2 ur)
    {
    	drawShadowAndFill(dc, ur);
    	drawOutline(dc, ur);
    }
    void drawShadowAndFill(DeviceContext dc, Frame2 ur)
    {
    	int x = ur.x;
    	int y = ur.y;
    	int xWidth = ur.width;
    	int yHeight = ur.height;
    	ChartFormat pChartFormat = getBackDrop();
    
    	// draw the shadow
    	if(m_painter != null && pChartFormat.getLineStyle().isShadow())
    	{		
    	    int xShadow = getScreenX36(); 
    	    int yShadow = getScreenY36();
    
    	    // Two black strips offset by one 1/36 screen unit form the shadow along the right and
    	    // bottom edges.
    	    dc.blackness(x + xWidth, y + yShadow,  xShadow, yHeight);
    	    dc.blackness(x + xShadow, y + yHeight, xWidth,  yShadow);
    	}	
    	
    	// Fill is drawn without a pen; the outline is drawn separately by drawOutline with no
    	// fill.
    	dc.setNullPen();
    	dc.setFill(pChartFormat.getFill().getBrush());
    	ChartView.drawRectangleAt(dc, x, y, xWidth, yHeight, false);
    }
    
    void drawOutline(DeviceContext dc, Frame2 ur)
    {
    	ChartFormat pChartFormat = getBackDrop();
    	dc.setPen(pChartFormat.getLineStyle());
    	dc.setNullFill();
    	ChartView.drawRectangleAt(dc,
    					  ur.x, ur.y,
    					  ur.width, ur.height, false);
    }
    /** 
     * Draws the backdrop and the label text of this element.
     * @param iFont font index, or -1 to select the label's own font
     */
    void drawLabel(DeviceContext dc, int iFont)
    {
    	drawBackDrop(dc);
    
    	AbstractLabel label = getLabel();
    	TextFormat labelTextStyle = label.getTextStyle();
    
    	// -1 selects the label's own font; any other value is passed to the painter as a font
    	// index for painting.
    	if(iFont == -1)
    	    m_painter.selectFontAndColor(dc, label);
    	else
    	    m_painter.selectFontForPaint(dc, label, iFont);
    
    	// The text is drawn inside the frame shrunk by the margin, and the margin is added back so
    	// the element's bounds are unchanged after drawing.
    	removeMargin(dc);
    	dc.drawText(getBuffer(), this, labelTextStyle);
    	addMargin(dc);
    }

/**
 * @return label for this object.
 * Derived classes will overload
 */
abstract protected AbstractLabel getLabel();
/**
 * @return ChartFormat the format for the backdrop of this element.
 */
abstract protected ChartFormat getBackDrop();

/**
 * get the Model's location for this
 */
abstract protected Location getModelLocation();

    int getFontHeight() 
    {
        return fontHeight;
    }

    /**
     * Area to repaint when this element changes: its frame grown by its line.
     */
    Frame2 getUpdateRect(Frame2 rect)
    {
        return expandForLineStyle(rect);
    }
    Frame2 expandForLineStyle(Frame2 accumRect)
    {	
        accumRect.copy(this);
    	int nmaxdx = 0;
    	int nmaxdy = 0;
		LineStyle ls = getBackDrop().getLineStyle();
		if (!ls.isNull())
		{
			int nlineWeight = ls.getWeight();
			// nmaxdy is still zero here, so this compares the device line width against zero
			// rather than against a previous x value.
			nmaxdx = Math.max(m_painter.toDeviceX(nlineWeight), nmaxdy);  // use actual line weight for rectangle
			nmaxdy = Math.max(m_painter.toDeviceY(nlineWeight), nmaxdy);  // use actual line weight for rectangle
		}
		// Shadows and elements redrawn after a drag need at least the m_iX72/m_iY72 extra border
		// so the shadow strip is included in the repaint area.
		if (doInvalidateAfterOnScreenDrag() || ls.isShadow())
		{
			nmaxdx = Math.max(nmaxdx, m_painter.m_iX72);
			nmaxdy = Math.max(nmaxdy, m_painter.m_iY72);
		}
		accumRect.grow(nmaxdx, nmaxdy);
        return accumRect;
    }
    /**
     * Set font height to label's font height
     */ 
    void updateFontHeight() 
    {
        AbstractLabel label = getLabel();
        fontHeight = label.getFont().m_nHeight;
    }
    boolean isSizeLocked()
    {
    	return true;
    }
    void addMargin(DeviceContext dc)
    {
        final Point3 margin = m_painter.getGlobalPoint(); //this should not be further changed here in inner methods
        getMargin(dc, margin);
        grow(margin.x, margin.y);
        m_painter.releaseGlobalPoint();
    }

    void removeMargin(DeviceContext dc)
    {
        final Point3 margin = m_painter.getGlobalPoint(); //this should not be further changed here in inner methods
        getMargin(dc, margin);
        grow(-margin.x, -margin.y);
        m_painter.releaseGlobalPoint();
    }
    /**
     * Set font height
     */ 
    void setFontHeight(int nHeight) 
    {
        fontHeight = nHeight;
    }
	/**
	 * convert from view to model coordinates
	 */
	void toModelFrame(Frame2 fr, Frame2 LabelBounds)
	{
        //	convert from pixels to model coordinates
		final Point3 size = m_painter.getGlobalPoint(); //this should not be further changed here in inner methods
	    m_painter.getInnerSize(size);
	    int global_x = size.x;
	    int global_y = size.y;
	    m_painter.releaseGlobalPoint();

		// Inverse of model2ViewLocation, rounding to nearest. Example: screen x 210 with m_iX72 10
		// and inner width 800 gives (200*4000+400)/800 = 1000. A zero inner size would divide by
		// zero.
		LabelBounds.x = ((fr.x - m_painter.m_iX72) * 4000 + global_x / 2) / global_x;
		LabelBounds.y = ((fr.y - m_painter.m_iY72) * 4000 + global_y / 2) / global_y;
		
		// Sizes carry no inset, only the 1/4000 scaling, so width and height round-trip with
		// model2ViewSize.
		LabelBounds.width = (fr.width * 4000 + global_x / 2) / global_x;
		LabelBounds.height = (fr.height * 4000 + global_y / 2) / global_y;
	}


/** the element is placed and sized automatically, or not */
void setAutoBounds(boolean isAuto)
{
	setAutoLocation(isAuto);
	setAutoSize(isAuto);
}

/** follows the chart's automatic layout setting */
void updateAutoBounds(boolean isAutoLayout)
{
	setAutoBounds(isAutoLayout);
}

void setAutoLocation(boolean b)
{
	getModelLocation().setAutoLocation(b);
}

void setAutoSize(boolean b)
{
	getModelLocation().setAutoSize(b);
}
    void drawFormattedText(DeviceContext dc, int rgTextFormatFlags, int nFont, int justStack, boolean isONoData, boolean bResize)
    {
        AbstractLabel label = getLabel();
        FormatBuffer fb = getBuffer();


        m_painter.drawLabelText(dc, label, this, fb, rgTextFormatFlags, nFont, justStack, isONoData, bResize);
		// Only the margin is added here, so the painter call is expected to leave the frame
		// without it.
		addMargin(dc);
    }
FormatBuffer getBuffer()
{
	// The label value is written into the painter's shared buffer, so the result is overwritten by
	// the next getBuffer call.
	return getLabel().valueToBuffer(m_painter.getGlobalBuffer());
}
    public SelectionDraggable createSelectionDraggable(SelectionTool cc)
    {
    	return new PlotAreaResizer(cc, this);
    }
    public void delete()
    {
    }
    public void getAPISelectionParams(int[] aParam)
    {
    }
    /** 
     * By default, draw my bounding rect.
     */
    public void getSelectionRgn(Region rgn)
    {
    	SelectionHandler.addRectHandles(rgn, this);
    }
    public boolean isSelectionPaintable()
    {
    	return isVisible();
    }
	public boolean doReduceFonts(DeviceContext dc)
	{
		return false;
	}

    public int getFontHeightReduceMin()
    {
        return getLabel().getFontHeightMinReduce();
    }
	public int getFontItemCount()
	{
		return 1;
	}
	public int getFontItemHeight(int nItem)
	{
		return fontHeight;
	}
	public int getOptimalFontReductionPercent()
	{
		return 100;
	}
	public void initFontItem(DeviceContext dc, int nItem)
	{
		updateFontHeight();
	}
	public boolean isOptimalFontReduction()
	{
		return false;
	}
	public void layoutWithCurrentFonts(DeviceContext dc)
	{
	}

/**
 * Does nothing.
 */
	public void reduceFontFailed(DeviceContext dc)
	{
    }
	public void setFontItemHeight(int nItem, int nHeight)
	{
	    fontHeight = nHeight;
	}
}
