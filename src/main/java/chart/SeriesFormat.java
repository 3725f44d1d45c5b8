package chart;

import app.drawing.DrawingGroup;
import app.drawing.DrawingGroupHolder;
import app.drawing.FillFormat;
import app.richtext.AbstractStyle;
import app.richtext.ArtifactFormat;
import app.richtext.ExcelPalette;
import app.richtext.FillFormatBase;
import app.richtext.FillFormatImpl;
import app.richtext.CellFont;
import app.richtext.LineStyleValidator;
import sheet.core.CellNumberFormat;
import sheet.core.CopyContext;
import sheet.core.NumberFormatSpec;
import sheet.core.PropertyFlags;
import sheet.core.PropertyStateBase;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.StringException;
import sheet.core.ValueComparable;

/**
 * Formatting for one chart series: fill, line, marker, font, alignment, number format and data
 * labels. Every part is owned by this object and built once in the constructor. Copying is not
 * supported.
 */
public class SeriesFormat extends ArtifactFormat implements DrawingGroupHolder
{
   AutoOrientationProperty alignFormat;
    FillFormat2            fillFormat;
    AutoScaleProperties    fontFormat;
   DataLabelProperties    dataLabelFormat;
    LinkableNumberFormat   numberFormat;
    MarkerFormat           markerFormat;
    BorderFormat           lineFormat;
    Chart2            chart;

    /**
     * The property objects must exist before init runs, so initFormats is called first.
     */
    SeriesFormat(Chart2 chart)
    {
        this.chart = chart;
        initFormats();
        init();
    }


    /**
     * @see sheet.core.ResettableCopyable#sharedNewInstance(sheet.core.CopyContext)
     */
    @Override
    protected ResettableCopyable sharedNewInstance(CopyContext context)
    {
        throw new UnsupportedOperationException();
    }


    /**
     * @see sheet.core.ValueComparable#sharedCopy(sheet.core.ValueComparable, sheet.core.CopyContext)
     */
    @Override
    protected void sharedCopy(ValueComparable other, CopyContext context)
    {
        throw new UnsupportedOperationException();
    }


    public AutoOrientationProperty align()
    {
        return alignFormat;
    }


    public DataLabelProperties dataLabel()
    {
        return dataLabelFormat;
    }


    public FillFormat2 fill()
    {
        return fillFormat;
    }


    public AutoScaleProperties font()
    {
        return fontFormat;
    }


    /**
     * @see app.richtext.ArtifactFormat#getAlignFormat()
     */
    @Override
    public AbstractStyle getAlignFormat()
    {
        return alignFormat;
    }


    public Chart2 getChart()
    {
        return chart;
    }


    /**
     * Returns data label position.
     * 
     * @return data label position.
     */
    public short getDataLabelPosition()
    {
        return dataLabelFormat.getPosition().getValue();
    }


    /**
     * Returns the separator to use between data label text items.
     * 
     * @return the separator to use between data label text items.
     */
    public String getDataLabelSeparator()
    {
        return dataLabelFormat.getSeparator();
    }


    /**
     * Returns data label type.
     * 
     * @return data label type, 0 if the stored type has no matching value.
     */
    public short getDataLabelType()
    {
        switch (dataLabelFormat.getType())
        {
            case 2:
                return 3;

            case 4:
                return 1;

            case 8:
                return 2;

            case 10:
                return 4;

            case 16:
                return 5;

            default:
                return 0;
        }
    }


    /**
     * Returns data label types.
     * 
     * @return data label types.
     */
    public int getDataLabelTypes()
    {
        return dataLabelFormat.getType();
    }


    public DrawingGroup getDrawingGroup()
    {
        return chart.getModelSource().getDrawingGroupImpl();
    }


    /**
     * @see app.richtext.ArtifactFormat#getFillFormat()
     */
    @Override
    protected FillFormatImpl getFillFormat()
    {
        return fillFormat;
    }


    /**
     * Merges one more font into the font properties: a property stays defined only while every
     * merged font agrees on it.
     */
    void addFont(app.richtext.Font font)
    {
        fontFormat.add(font);
    }

    /**
     * @see app.richtext.ArtifactFormat#getFontFormat()
     */
    @Override
    protected CellFont getFontFormat()
    {
        return fontFormat;
    }


    public SharedContext getGroup()
    {
        return chart.getGroup();
    }


    /**
     * Returns the line color associated with this object.
     * 
     * @return line color associated with this object.
     */
    @Override
    public int getLineColor()
    {
        return lineFormat.getColor();
    }


    /**
     * Returns the index of the color style associated with this object.
     * 
     * @return index of the color style associated with this object.
     */
    @Override
    public int getLineColorIndex()
    {
        return lineFormat.getColorIndex();
    }


    /**
     * Returns the line style associated with this line.
     * 
     * @return line style associated with this line.
     */
    @Override
    public short getLineStyle()
    {
        return lineFormat.getStyleValue();
    }


    /**
     * Returns the line weight.
     * 
     * @return line weight.
     */
    @Override
    public int getLineWeight()
    {
        return lineFormat.getWeightValue();
    }


    /**
     * Returns marker style background color.
     * 
     * @return marker style background color.
     */
    public int getMarkerBackground()
    {
        return markerFormat.getBackColor();
    }


    /**
     * Returns marker style foreground color.
     * 
     * @return marker style foreground color.
     */
    public int getMarkerForeground()
    {
        return markerFormat.getForeColor();
    }


    /**
     * Returns marker size.
     * 
     * @return marker size.
     */
    public int getMarkerSize()
    {
        return markerFormat.getSizeTwips();
    }


    /**
     * Returns marker style.
     * 
     * @return marker style.
     */
    public short getMarkerStyle()
    {
        return markerFormat.getStyleValue();
    }


    /**
     * Returns this object's number format.
     * 
     * @return This object's number format.
     */
    @Override
    public CellNumberFormat getNumberFormat()
    {
        return numberFormat;
    }


    /**
     * Returns the applied pattern.
     * 
     * @return the applied pattern.
     */
    @Override
    public short getPattern()
    {
        FillFormat2.EType type = fillFormat.getType();

        // A user texture reports 89 in place of a preset constant. Gradients report their
        // compatible gradient code, and every other fill type falls back to the base pattern.
        if (type == FillFormat.eFillTextured)
        {
            if (fillFormat.isTextureTypeUser())
            {
                return 89;
            }
            else
            {
                // return the preset constant value
                return fillFormat.getPresetTexture()
                                             .getValue();
            }
        }
        if (type == FillFormat.eFillGradient)
        {
            return fillFormat.getCompatGradient();
        }

        // Others
        return super.getPattern();
    }


    public ExcelPalette getPalette()
    {
        return chart.getModelSource().getPalette();
    }


    /**
     * Returns user defined pattern URL if the texture pattern is a user defined texture.
     * 
     * @return user defined pattern URL if the texture pattern is a user defined texture.
     */
    @Override
    public String getPatternURL()
    {
        return fillFormat.getTextureName();
    }


    /**
     * Initializes all the format properties.
     */
    @Override
    public void init()
    {
        alignFormat.init();
        fillFormat.init();
        fontFormat.init();
        dataLabelFormat.init();
        numberFormat.init();
        markerFormat.init();
        lineFormat.init();
    }


    /**
     * Returns whether anything is defined.
     * 
     * @return true if anything is defined.
     */
    @Override
    public boolean isAnythingDefined()
    {
        return dataLabelFormat.isDefined()
            || markerFormat.isDefined()
            || lineFormat.isDefined()
            || super.isAnythingDefined();
    }


    /**
     * Returns whether anything is used.
     * 
     * @return true if anything is used.
     */
    @Override
    public boolean isAnythingUsed()
    {
        return dataLabelFormat.isUsed()
            || markerFormat.isUsed()
            || lineFormat.isUsed()
            || super.isAnythingUsed();
    }


    /**
     * Returns if shadow option is set.
     * 
     * @return true if shadow option is set, false otherwise.
     */
    public boolean isFillShadow()
    {
        return lineFormat.isShadow();
    }


    /**
     * Returns whether line is auto.
     * 
     * @return true if this object is set to an automatically calculated value.
     */
    @Override
    public boolean isLineAuto()
    {
        return lineFormat.isAuto();
    }


    /**
     * Returns whether marker is auto.
     * 
     * @return whether marker is auto.
     */
    public boolean isMarkerAuto()
    {
        return markerFormat.isAuto();
    }


    /**
     * Returns if this object is automatically calculated.
     * 
     * @return true if this object is automatically calculated.
     */
    @Override
    public boolean isPatternAuto()
    {
        return fillFormat.isAuto();
    }


    /**
     * Returns whether value format is linked to data source.
     * 
     * @return true if the value format is linked to data source.
     */
    public boolean isValueFormatLinkedToDataSource()
    {
        return numberFormat.isLinkedToDataSource();
    }


    /**
     * Gets a reference to format for border object.
     * 
     * @return format for border object.
     */
    public BorderFormat line()
    {
        return lineFormat;
    }


    public MarkerFormat marker()
    {
        return markerFormat;
    }


    public LinkableNumberFormat number()
    {
        return numberFormat;
    }


    /**
     * @see app.richtext.ArtifactFormat#setAllDefined(boolean)
     */
    @Override
    public void setAllDefined(boolean defined)
    {
        dataLabelFormat.setAllDefined(defined);
        markerFormat.setAllDefined(defined);
        lineFormat.setAllDefined(defined);
        super.setAllDefined(defined);
    }


    /**
     * @see app.richtext.ArtifactFormat#setAllUsed(boolean)
     */
    @Override
    public void setAllUsed(boolean used)
    {
        dataLabelFormat.setAllUsed(used);
        markerFormat.setAllUsed(used);
        lineFormat.setAllUsed(used);
        super.setAllUsed(used);
    }


    /**
     * Sets data label position.
     * 
     * @param position data label position.
     */
    public void setDataLabelPosition(short position) throws SheetException
    {
        dataLabelFormat.setPosition(position);
    }


    /**
     * Sets the separator to use between data label text items.
     * 
     * @param separator the separator to use between data label text items
     */
    public void setDataLabelSeparator(String separator)
    {
        dataLabelFormat.setSeparator(separator);
    }


    /**
     * Sets data label type.
     * 
     * @param type data label type.
     * @exception SheetException Illegal type value.
     */
    public void setDataLabelType(short type) throws SheetException
    {
        // This is the inverse of getDataLabelType, so each code from 0 to 5 survives a round trip.
        // Code 0 stores 0. Codes outside 0 to 5 raise through throwBadArgument before anything is
        // stored.
        int value = 0;
        switch (type)
        {
            case 0:
                value = 0;
                break;

            case 1:
                value = 4;
                break;

            case 2:
                value = 8;
                break;

            case 3:
                value = 2;
                break;

            case 4:
                value = 10;
                break;

            case 5:
                value = 16;
                break;

            default:
                throwBadArgument();
        }
        // The mapped value always comes from the table above, so the checking setter is bypassed.
        // setDataLabelTypes keeps the checked path for raw values.
        dataLabelFormat.setTypeNoCheck(value);
    }


    /**
     * Sets data label types.
     * 
     * @param types data label types.
     * @exception SheetException Illegal type value.
     */
    public void setDataLabelTypes(int types) throws SheetException
    {
        dataLabelFormat.setType(types);
    }


    /**
     * Sets if shadow option is set.
     * 
     * @param fillShadow shadow option.
     */
    public void setFillShadow(boolean fillShadow)
    {
        lineFormat.setShadow(fillShadow);
    }


    /**
     * Sets the line to be automatically set or custom.
     * 
     * @param lineAuto whether line is auto or custom.
     */
    @Override
    public void setLineAuto(boolean lineAuto)
    {
        if (lineAuto)
        {
            lineFormat.setAuto();
        }
        else if (!lineFormat.isNone())
        {
            lineFormat.setCustom();
        }
    }


    /**
     * Sets line color.
     * 
     * @param lineColor line color.
     */
    @Override
    public void setLineColor(int lineColor)
    {
        // Retain the line type across the color change
        BorderFormat.EType eType = lineFormat.getType();
        lineFormat.setColor(lineColor);
        lineFormat.setType(eType);
    }


    /**
     * Sets index of color style.
     * 
     * @param lineColorIndex index of color style.
     */
    @Override
    public void setLineColorIndex(int lineColorIndex)
    {
        // Retain the line type across the color index change
        BorderFormat.EType eType = lineFormat.getType();
        lineFormat.setColorIndex(lineColorIndex);
        lineFormat.setType(eType);
    }


    /**
     * Sets line style.
     * 
     * @param lineStyle line style.
     * @exception SheetException Illegal lineStyle argument.
     */
    @Override
    public void setLineStyle(short lineStyle) throws SheetException
    {
        LineStyleValidator.checkStyle(lineStyle);
        lineFormat.setStyleFromValue(lineStyle);
    }


    /**
     * Sets weight value for the line.
     * 
     * @param lineWeight weight for the line.
     * @exception SheetException Illegal lineWeight argument.
     */
    @Override
    public void setLineWeight(int lineWeight) throws SheetException
    {
        if (!ChartValidator.checkLineWeight(lineWeight))
        {
            throwBadArgument();
        }
        // The type is captured before the weight changes and restored after it, for the same
        // reason as in setLineColor.
        BorderFormat.EType current = lineFormat.getType();
        lineFormat.setWeightFromValue(lineWeight);
        lineFormat.setType(current);
    }


    /**
     * Sets a marker to be automatic or custom.
     * 
     * @param markerAuto whether marker is auto or custom.
     */
    public void setMarkerAuto(boolean markerAuto)
    {
        if (markerAuto)
        {
            markerFormat.setAuto();
        }
        else if (!markerFormat.isNone())
        {
            markerFormat.setCustom();
        }
    }


    /**
     * Sets marker style background color.
     * 
     * @param markerBackground marker style background color.
     */
    public void setMarkerBackground(int markerBackground)
    {
        markerFormat.setBackColor(markerBackground);
    }


    /**
     * Sets index of a marker style background color.
     * 
     * @param colorIndex index of a marker style background color.
     */
    public void setMarkerBackgroundIndex(int colorIndex)
    {
        // The type is saved before the index change and restored after it, so the index change
        // does not switch the marker type.
        MarkerFormat.EType current = markerFormat.getType();
        markerFormat.setBackColorIndex(colorIndex);
        markerFormat.setType(current);
    }


    /**
     * Sets marker style foreground color.
     * 
     * @param markerForeground marker style foreground color.
     */
    public void setMarkerForeground(int markerForeground)
    {
        markerFormat.setForeColor(markerForeground);
    }


    /**
     * Sets index of a marker style foreground color.
     * 
     * @param colorIndex index of a marker style foreground color.
     */
    public void setMarkerForegroundIndex(int colorIndex)
    {
        MarkerFormat.EType current = markerFormat.getType();
        markerFormat.setForeColorIndex(colorIndex);
        markerFormat.setType(current);
    }


    /**
     * Sets marker size.
     * 
     * @param markerSize marker size.
     * @exception SheetException illegal markerSize argument.
     */
    public void setMarkerSize(int markerSize) throws SheetException
    {
        // The type is restored after the size change. If setSizeTwips throws, the type is left
        // untouched.
        MarkerFormat.EType current = markerFormat.getType();
        markerFormat.setSizeTwips(markerSize);
        markerFormat.setType(current);
    }


    /**
     * Sets marker style.
     * 
     * @param markerStyle marker style.
     * @exception SheetException Illegal markerStyle value.
     */
    public void setMarkerStyle(short markerStyle) throws SheetException
    {
        markerFormat.setStyleValue(markerStyle);
    }


    /**
     * Sets this object's fill values to be auto calculated or custom.
     * 
     * @param patternAuto whether this object's values are auto calculated or custom.
     */
    @Override
    public void setPatternAuto(boolean patternAuto)
    {
        fillFormat.setAuto(patternAuto);
    }


    /**
     * Sets user defined pattern URL if the texture pattern is a user defined texture.
     * 
     * @param patternURL user defined pattern URL if the texture pattern is a user defined texture.
     */
    @Override
    public void setPatternURL(String patternURL)
    {
        fillFormat.setUserTexture(patternURL);
    }


    /**
     * Sets whether value format is linked to data source.
     * 
     * @param linkedToDataSource whether the value format is linked to data source.
     */
    public void setValueFormatLinkedToDataSource(boolean linkedToDataSource)
    {
        numberFormat.setLinkedToDataSource(linkedToDataSource);
    }


    /**
     * Resolves the value format object through the chart's model source when the number format is
     * used.
     */
    @Override
    public void values2Indexes()
    {
        // The base conversion runs first. The number format is then swapped for the model source's
        // own instance of the spec, but only when the number format is used and a spec exists.
        super.values2Indexes();
        if (numberFormat.isUsed() && getValueFormatObject() != null)
        {
            NumberFormatSpec oldFormat = getValueFormatObject();
          numberFormat.setValueFormatObject(chart.getModelSource().makeValueFormat(oldFormat));
        }
    }

    /**
     * Has an effect only when the number format is linked to the data source.
     */
    void applyValueFormat(NumberFormatSpec valueFormat)
    {
        numberFormat.applyValueFormatIfLinked(valueFormat);
    }


    /**
     * Instantiates all the Format properties
     */
    private void initFormats()
    {
       alignFormat = new AutoOrientationProperty(this);
        fillFormat = new FillFormat2(this);
        fontFormat = new AutoScaleProperties(this);
       dataLabelFormat = new DataLabelProperties(this, this);
        numberFormat = new LinkableNumberFormat(this);        
        markerFormat = new MarkerFormat(this);
        lineFormat = new BorderFormat(this);
    }

    @Override
    protected PropertyFlags.EProperty findProperty(short name) throws StringException
    {
        switch (name)
        {
            case 18:
                return FillFormat.eFillType;

            case 34:
                return BorderFormat.eStyle;

            case 35:
                return BorderFormat.eColor;

            case 36:
                return BorderFormat.eWeight;

            case 37:
                return BorderFormat.eType;

            case 38:
                return FillFormat.eAuto;

            case 500:
                return DataLabelProperties.eType;

            case 501:
                return DataLabelProperties.ePosition;

            case 502:
                return MarkerFormat.eStyle;

            case 503:
                return MarkerFormat.eForeColor;

            case 504:
                return MarkerFormat.eBackColor;

            case 505:
                return MarkerFormat.eSize;

            case 506:
                return MarkerFormat.eType;

            case 507:
                return LinkableNumberFormat.eLinked;

            case 508:
                return BorderFormat.eShadow;

            case 509:
                return AutoScaleProperties.eAutoScale;

            case 510:
                return DataLabelProperties.eSeparator;
        }

        return super.findProperty(name);
    }
    /**
     * @see app.richtext.ArtifactFormat#getPropertyHolder(short)
     */
    @Override
    protected PropertyStateBase getPropertyHolder(short name)
    {
        switch (name)
        {
            case 18 :
            case 38 :
                return fillFormat;
                
            case 34 :
            case 35 :
            case 36 :
            case 37 :
            case 508 :
                return lineFormat;
                
            case 500 :
            case 501 :
            case 510 :
                return dataLabelFormat;
                
            case 502 :
            case 503 :
            case 504 :
            case 505 :
            case 506 :
                return markerFormat;
                
            case 507 :
                return numberFormat;

            case 509 :
                return fontFormat;
        }
        return super.getPropertyHolder(name);
    }

}
