package com.selnotia;

import chart.BorderFormat;
import app.drawing.ShapeFillFormat;
import chart.SeriesFormat;

import app.richtext.CharFormat;
import app.richtext.ColorValue;
import com.selnotia.enums.GradientStyle;

/**
 * Public wrapper over a SeriesFormat; every accessor forwards to the delegate or to its fill,
 * line, font, number or align sub-objects, so this class holds no state of its own. It is built
 * only inside this package, and a null delegate makes every call throw NullPointerException.
 */
public class ChartFormat{
	private SeriesFormat delegate=null;
	ChartFormat(SeriesFormat delegate){this.delegate=delegate;}
	SeriesFormat getDelegate(){return this.delegate;}

	//legend placement
	public static final short LegendPlacementBottom = 0;
	/**
	 * Legend placement codes are plain shorts with no validation here; any value outside 0 to 4 is
	 * passed through unchanged to whatever consumes it.
	 */
	public static final short LegendPlacementCorner = 1;
	public static final short LegendPlacementTop = 2;
	public static final short LegendPlacementRight = 3;
	public static final short LegendPlacementLeft = 4;
	//data marker styles
	public static final short MarkerNone = 0;
	/**
	 * Marker style codes 0 to 11 are the values accepted by setMarkerStyle and returned by
	 * getMarkerStyle; 0 means no marker is drawn.
	 */
	public static final short MarkerSquare = 1;
	public static final short MarkerDiamond = 2;
	public static final short MarkerTriangle = 3;
	public static final short MarkerX = 4;
	public static final short MarkerStar = 5;
	public static final short MarkerDowJonesClose = 6;
	public static final short MarkerStdDeviation = 7;
	public static final short MarkerCircle = 8;
	public static final short MarkerPlus = 9;
	public static final short MarkerDownTriangle = 10;
	public static final short MarkerDowJonesOpen = 11;
	//Data label position
	public static final short DataLabelPositionDefault = 0;
	/**
	 * Positions run from 0 to 9 and are forwarded as-is to setDataLabelPosition, which declares
	 * Exception for values it rejects.
	 */
	public static final short DataLabelPositionOutside = 1;
	public static final short DataLabelPositionInside = 2;
	public static final short DataLabelPositionCenter = 3;
	public static final short DataLabelPositionAxis = 4;
	public static final short DataLabelPositionAbove = 5;
	public static final short DataLabelPositionBelow = 6;
	public static final short DataLabelPositionLeft = 7;
	public static final short DataLabelPositionRight = 8;
	public static final short DataLabelPositionAuto = 9;
	//Data label value
	public static final short DataLabelNone = 0;
	/**
	 * Single label content choice used by setDataLabelType, unlike the bit masks below, which are
	 * combined for setDataLabelTypes.
	 */
	public static final short DataLabelValue = 1;
	public static final short DataLabelPercent = 2;
	public static final short DataLabelCategory = 3;
	public static final short DataLabelCategoryAndPercent = 4;
	public static final short DataLabelBubbleSize = 5;
	//data label mask
	public static final short DataLabelSeriesNameMask = 0x1;
	/**
	 * Each mask is a distinct bit, so they can be OR-ed together; for example series name plus
	 * percentage gives 0x1 | 0x8 = 0x9 for setDataLabelTypes.
	 */
	public static final short DataLabelXValueMask = 0x2;
	public static final short DataLabelYValueMask = 0x4;
	public static final short DataLabelPercentageMask = 0x8;
	public static final short DataLabelSizeValueMask = 0x10;
	//Line Format
	public static final short LineNull = (short)0xff;
	/**
	 * Line style codes are not sequential: solid is 1, dot is 3, dash is 6, and the null style is
	 * 0xff, which still fits in a short as 255.
	 */
	public static final short LineSolid = 1;
	public static final short LineDash = 6; // ---------
	public static final short LineDot = 3;  // ..........
	public static final short LineDashDot = 7; // _._._._._._.
	public static final short LineDashDotDot = 8; // _.._.._.._.
	//Line Width
	public static final short Hairline = 0;
	/**
	 * Width steps go up by 15, from hairline at 0 to wide at 45; setLineWeight takes an int, so
	 * these short constants widen without loss.
	 */
	public static final short Narrow = 15;
	public static final short Medium = 30;
	public static final short Wide = 45;

	/**
	 * Returns the data label position.
	 * @return the data label position.
	 */
	public short getDataLabelPosition(){return this.delegate.getDataLabelPosition();}
	/**
	 * Sets the data label position.
	 * @param labelPosition the data label position.
	 * @exception Exception
	 */
	public void setDataLabelPosition(short labelPosition) throws Exception{this.delegate.setDataLabelPosition(labelPosition);}
	/**
	 * Returns the data label text separator for the series.
	 * @return the data label text separator for the series.
	 */
	public String getDataLabelSeparator(){return this.delegate.getDataLabelSeparator();}
	/**
	 * Sets the data label text separator for the series.
	 * @param text the data label text separator for the series.
	 */
	public void setDataLabelSeparator(String text){this.delegate.setDataLabelSeparator(text);}
	/**
	 * Returns the data point label value.
	 * @return the data point label value.
	 */
	public short getDataLabelType(){return this.delegate.getDataLabelType();}
	/**
	 * Sets the data point label value.
	 * @param labelType the data point label value.
	 * @exception Exception
	 */
	public void setDataLabelType(short labelType) throws Exception{this.delegate.setDataLabelType(labelType);}
    /**
     * Returns data labels type selection (combination of values).
     * @return data labels type selection.
     */
    public int getDataLabelTypes(){return this.delegate.getDataLabelTypes();}

    /**
     * Sets data labels type selection (combination of values).
     * @param nLabelType - data labels type selection.
     * @exception Exception
     */
	public void setDataLabelTypes(int nLabelType)throws Exception{this.delegate.setDataLabelTypes(nLabelType);}
	/**
	 * Returns the data marker background color.
	 * @return the data marker background color.
	 */
	public int getMarkerBackground(){return this.delegate.getMarkerBackground();}
	/**
	 * Sets the data marker background color, passed through as an int the same way as the
	 * foreground color.
	 */
	public void setMarkerBackground(int background){this.delegate.setMarkerBackground(background);}
	/**
	 * Returns the data marker foreground color.
	 * @return the data marker foreground color.
	 */
	public int getMarkerForeground(){return this.delegate.getMarkerForeground();}
	/**
	 * Sets the data marker foreground color.
	 * @param foreground the foreground color as rgb.
	 */
	public void setMarkerForeground(int foreground){this.delegate.setMarkerForeground(foreground);}
	/**
	 * Returns the data marker size in pixels.
	 * @return the data marker size in pixels.
	 */
	public int getMarkerSize(){return this.delegate.getMarkerSize();}
	/**
	 * Sets the data marker size.
	 * @param size the data marker size in pixels.
	 * @exception Exception
	 */
	public void setMarkerSize(int size) throws Exception{this.delegate.setMarkerSize(size);}
	/**
	 * Specifies the data marker style.
	 * @return the marker style.
	 */
	public short getMarkerStyle(){return this.delegate.getMarkerStyle();}
	/**
	 * Specifies the data marker style.
	 * @param markerStyle the marker style.
	 * @exception Exception
	 */
	public void setMarkerStyle(short markerStyle) throws Exception{this.delegate.setMarkerStyle(markerStyle);}
	/**
	 * Whether shadow is turned on
	 * @return if shadow is turned on
	 */
	public boolean isFillShadow(){return this.delegate.isFillShadow();}
	/**
	 * Sets whether the interior of the drawing object has a shadow
	 * @param shadow whether the interior of the drawing object has a shadow.
	 */
	public void setFillShadow(boolean shadow){this.delegate.setFillShadow(shadow);}
	/**
	 * Returns whether automatic data markers are used.
	 * @return whether automatic data markers are used
	 */
	public boolean isMarkerAuto(){return this.delegate.isMarkerAuto();}
	/**
	 * Specifies the data marker automatically.
	 * @param auto the marker automatic flag.
	 */
	public void setMarkerAuto(boolean auto){this.delegate.setMarkerAuto(auto);}
	/**
	 * Get the value format linked to data source
	 * @return if value format is linked to data source
	 */
	public boolean isValueFormatLinkedToDataSource(){return this.delegate.isValueFormatLinkedToDataSource();}
	/**
	 * Set the format value linked to data source
	 * @param linked AutoFormatting(format linked to data source)
	 */
	public void setValueFormatLinkedToDataSource(boolean linked){this.delegate.setValueFormatLinkedToDataSource(linked);}

	/**
	 * Whether interior pattern is combination of the background color
	 * and the foreground
	 * @return if the pattern is combination of the background color
	 */
	public boolean isFillAuto(){return this.delegate.fill().isAuto();}
	/**
	 * Sets whether interior pattern is combination of the background color
	 * and the foreground
	 * @param auto if the pattern is combination of the background color
	 */
	public void setFillAuto(boolean auto){this.delegate.fill().setAuto(auto);}
	/**
	 * Returns the interior background color of the drawing object.
	 * @return the interior background color of the drawing object.
	 */
	public int getBackColor(){return this.delegate.fill().getBackColor().getRGB();}
	/**
	 * Sets the interior background color of the drawing object.
	 * @param backColor the interior background color of the drawing object
	 */
	public void setBackColor(int backColor){this.delegate.fill().setBackColor(new ColorValue(backColor,backColor));}
	/**
	 * Returns the interior foreground color of the drawing object.
	 * @return the interior foreground color of the drawing object.
	 */
	public int getForeColor(){return this.delegate.fill().getForeColor().getRGB();}
	/**
	 * Sets the interior foreground color of the drawing object.
	 * @param foreColor the interior foreground color of the drawing object.
	 */
	public void setForeColor(int foreColor){this.delegate.fill().setForeColor(new ColorValue(foreColor,foreColor));}
	/**
	 * Returns whether interior attribute is visible
	 * @return if the interior attribute is visible
	 */
	public boolean isFillVisible(){return this.delegate.fill().isVisible();}
	/**
	 * Sets whether interior attribute is visible
	 * @param visible if the interior attribute is visible
	 */
	public void setFillVisible(boolean visible){this.delegate.fill().setVisible(visible);}
	/**
	 * Specifies the pattern for the specified object.
	 * @param pattern the pattern.
	 * @exception Exception
	 */
	public void setPattern(short pattern)throws Exception {this.delegate.setPattern(pattern);}
	/**
	 * Returns the color of the foreground of a pattern fill.
	 * @return color the color, as rgb.
	 */
	public int getPatternFG(){return this.delegate.getPatternFG().getRGB();}
	/**
	 * Sets the color of the foreground of a pattern fill.
	 * @param color the color.
	 */
	public void setPatternFG(int color){this.delegate.setPatternFG(new ColorValue(color,color));}
	/**
	 * Returns whether it's solid fill for the specified object.
	 * @return whether it's solid fill for the specified object.
	 */
	public boolean isSolid(){return this.delegate.fill().isSolid();}
	/**
	 * Sets whether it's solid fill for the specified object.
	 */
	public void setSolid() {this.delegate.fill().setSolid();}
	/**
	 * Sets the gradient style.
	 */
	public void setGradient(){this.delegate.fill().setTwoColorGradient(ShapeFillFormat.eGradientHorizontal,(short)1);}
	/**
	 * Sets the gradient style
	 * @param gradientStyle the gradient style
	 */
	public void setGradient(GradientStyle gradientStyle){this.delegate.fill().setTwoColorGradient(ShapeFillFormat.convertGradientStyle(gradientStyle),(short)1);}
	/**
	 * Gets the line color of a chart object.
	 * @return color the color, as rgb.
	 */
	public int getLineColor(){return this.delegate.line().getColor();}
	/**
	 * Sets the line color of a chart object.
	 * @param color the color, as rgb.
	 */
	public void setLineColor(int color){this.delegate.line().setColor(color);}
	/**
	 * Returns whether line style is Auto for the specified object.
	 * @return auto
	 */
	 public boolean isLineAuto(){return this.delegate.line().isAuto();}
	/**
	 * Sets the line style to Auto for the specified object.
	 */
	 public void setLineAuto(){this.delegate.line().setAuto();}
	/**
	 * Returns whether line style is None for the specified object.
	 * @return none
	 */
	 public boolean isLineNone(){return this.delegate.line().isNone();}
	/**
	 * Sets the line style to None for the specified object.
	 */
	 public void setLineNone(){this.delegate.line().setNone();}
	/**
	 * Sets the line style to custom for the specified object.
	 */
	 public void setLineCustom(){this.delegate.line().setCustom();}
	/**
	 * Gets the line style a chart object.
	 * @return the line style a chart object.
	 */
	public short getLineStyle(){return this.delegate.line().getStyle().getValue();}
	/**
	 * Sets the style of borders on a chart object.
	 * @param style the style of borders on a chart object
	 */
	public void setLineStyle(short style){this.delegate.line().setStyle(new BorderFormat.EStyle(style));}
	/**
	 * Returns the weight of the line on a chart object.
	 * @return the weight of the line on a chart object.
	 */
	public short getLineWeight(){return this.delegate.line().getWeight().getValue();}
	/**
	 * Sets the weight of the line on a chart object.
	 * @param weight the weight of the line on a chart object.
	 */
	public void setLineWeight(int weight){this.delegate.line().setWeight(new BorderFormat.EWeight(weight));}
	/**
	 * Returns the font name
	 * @return the font name
	 */
	public String getFontName(){return this.delegate.font().getName();}
	/**
	 * Sets the font name
	 * @param fontName the font name
	 */
	public void setFontName(String fontName){this.delegate.font().setName(fontName);}
	/**
	 * Returns the font height in 1/20th of a point.
	 * @return the font height in 1/20th of a point.
	 */
	public int getFontSize(){return this.delegate.font().getSizeTwips();}
	/**
	 * Specifies the font size in 1/20ths of a point.
	 * @param sizeTwips the font size in 20ths of a point
	 */
	public void setFontSize(int sizeTwips){try {this.delegate.font().setSizeTwips(sizeTwips);} catch (Exception e){e.printStackTrace();}}
	/**
	 * Returns whether characters are oblique
	 * @return whether characters are oblique
	 */
	public boolean getFontItalic(){return this.delegate.font().isItalic();}
	/**
	 * Sets whether characters are oblique
	 * @param italic whether characters are oblique
	 */
	public void setFontItalic(boolean italic){this.delegate.font().setItalic(italic);}
	/**
	 * Returns Underline attribute
	 * @return Underline attribute
	 */
	public boolean getFontUnderline(){return (this.delegate.font().getUnderline()!=CharFormat.eUnderlineNone);}
	/**
	 * Sets the underline attribute
	 * @param underline underline attribute
	 */
	public void setFontUnderline(boolean underline){this.delegate.font().setUnderline(underline?CharFormat.eUnderlineSingle:CharFormat.eUnderlineNone);}
	/**
	 * Returns whether characters are bold
	 * @return whether characters are bold
	 */
	public boolean getFontBold(){return this.delegate.font().isBold();}
	/**
	 * Sets whether characters are bold
	 * @param bold whether characters are bold
	 */
	public void setFontBold(boolean bold){this.delegate.font().setBold(bold);}
	/**
	 * Returns the font color
	 * @return the font color
	 */
	public int getFontColor(){return this.delegate.font().getColor();}
	/**
	 * Sets the font color.
	 * @param color the font color
	 */
	public void setFontColor(int color){this.delegate.font().setColor(color);}
	/**
	 * Returns whether this object is auto-scaled
	 * @return whether text scaled automatically
	 */
	public boolean isFontAutoScale(){return this.delegate.font().isAutoScale();}
	/**
	 * Sets whether text scaled automatically.
	 * @param autoScale whether text scaled automatically
	 */
	public void setFontAutoScale(boolean autoScale){this.delegate.font().setAutoScale(autoScale);}
	/**
	 * Whether number format is linked to data source
	 * @return if the number format is linked to data source
	 */
	public boolean isLinkedToDataSource(){return this.delegate.number().isLinkedToDataSource();}
	/**
	 * Sets whether number format is linked to data source
	 * @param linked if the number format is linked to data source
	 */
	public void setLinkedToDataSource(boolean linked){this.delegate.number().setLinkedToDataSource(linked);}
	/**
	 * Returns the custom number format
	 * @return the custom number format
	 */
	public String getCustomFormat(){return this.delegate.number().getCustomFormat();}
	/**
	 * Sets the custom number format
	 * @param fmt the custom number format
	 */
	public void setCustomFormat(String fmt) throws Exception{this.delegate.number().setCustomFormat(fmt);}

    /**
     * Specifies the rotation angle (in degrees) of the text.
     * @param angle the rotation angle of the text
     * @exception Exception
     */
    public void setTextRotation(int angle) throws Exception{this.delegate.align().setRotation((short)angle);}
	/**
	 * Specifies the data label font size in points.
	 * @param pointSize the data label font size in points.
	 */
	public void setFontSizeInPoints(double pointSize) throws Exception{this.delegate.setFontSizeInPoints(pointSize);}
	/**
	 * Returns the data label text orientation.
	 * @return the data label text orientation.
	 */
	public int getOrientation(){return this.delegate.getOrientation();}
	/**
	 * Specifies the data label text orientation.
	 * @param orientation the data label text orientation.
	 */
	public void setOrientation(int orientation) throws Exception{this.delegate.setOrientation((short)orientation);}
}
