/*
 * A series number format that can follow the number format of its data source. Each explicit
 * format setter first runs the base setter and then clears the linked flag, so choosing a format
 * by hand unlinks it. While the flag is on, applyValueFormatIfLinked copies in a supplied
 * data-source format. SeriesFormat owns one instance, exposes the flag through its
 * ValueFormatLinkedToDataSource accessors, and routes property id 507 both to eLinked and to this
 * object. Copy and new-instance requests throw UnsupportedOperationException.
 */
package chart;

import sheet.core.NumberFormatProps;
import sheet.core.CellNumberFormat;
import sheet.core.CopyContext;
import sheet.core.DefaultGenericType;
import sheet.core.NumberFormatSpec;
import sheet.core.PropertyFlags;
import sheet.core.ResettableCopyable;
import sheet.core.StringException;
import sheet.core.ValueComparable;

public class LinkableNumberFormat extends CellNumberFormat
{
    /**
     * Property key for the linked flag, shared by all instances; setLinkedToDataSource marks it
     * defined on every write.
     */
    public static final NumberFormatProps.EProperty eLinked = new NumberFormatProps.EProperty();    
    /**
     * Starts false, so a new format stays unlinked until setLinkedToDataSource(true) is called.
     */
    private boolean                         linkedToDataSource;   
    private SeriesFormat seriesFormat;


    public LinkableNumberFormat(SeriesFormat seriesFormat)
    {
        super(seriesFormat);
        this.seriesFormat = seriesFormat;
    }


    /**
     * @see sheet.core.CellNumberFormat#newInstance(sheet.core.CopyContext)
     */
    @Override
    public ResettableCopyable newInstance(CopyContext context)
    {
        // Both copy operations throw on every call, so an instance cannot be duplicated through a
        // CopyContext.
        throw new UnsupportedOperationException();
    }


    /**
     * @see sheet.core.CellNumberFormat#copy(sheet.core.ValueComparable, sheet.core.CopyContext)
     */
    @Override
    public void copy(ValueComparable other, CopyContext context)
    {
        throw new UnsupportedOperationException();
    }


    public boolean isLinkedToDataSource()
    {
        return linkedToDataSource;
    }


    /**
     * @see sheet.core.CellNumberFormat#setAccountingFormat(int)
     */
    @Override
    public void setAccountingFormat(int places)
    {
        // The base setter runs first; if it throws, setLinkedToDataSource is never reached and the
        // flag keeps its old value.
        super.setAccountingFormat(places);
        setLinkedToDataSource(false);
    }


    /**
     * @see sheet.core.CellNumberFormat#setAccountingFormat(int, int)
     */
    @Override
    public void setAccountingFormat(int places, int country)
    {
        super.setAccountingFormat(places, country);
        setLinkedToDataSource(false);
    }


    /**
     * @see sheet.core.CellNumberFormat#setCurrencyFormat(int, sheet.core.NumberFormatProps.ENegative)
     */
    @Override
    public void setCurrencyFormat(int places, NumberFormatProps.ENegative negative)
    {
        super.setCurrencyFormat(places, negative);
        setLinkedToDataSource(false);
    }


    /**
     * @see sheet.core.CellNumberFormat#setCurrencyFormat(int, sheet.core.NumberFormatProps.ENegative, int)
     */
    @Override
    public void setCurrencyFormat(int places, NumberFormatProps.ENegative negative, int country)
    {
        super.setCurrencyFormat(places, negative, country);
        setLinkedToDataSource(false);
    }


    /**
     * @see sheet.core.CellNumberFormat#setCustomFormat(java.lang.String)
     */
    @Override
    public void setCustomFormat(String s) throws DefaultGenericType
    {
        // If the base call rejects the pattern with DefaultGenericType, the method exits before
        // unlinking, so a failed custom format leaves the link as it was.
        super.setCustomFormat(s);
        setLinkedToDataSource(false);
    }


    /**
     * @see sheet.core.CellNumberFormat#setCustomFormatLocal(java.lang.String)
     */
    @Override
    public void setCustomFormatLocal(String s) throws DefaultGenericType
    {
        super.setCustomFormatLocal(s);
        setLinkedToDataSource(false);
    }


    /**
     * @see sheet.core.CellNumberFormat#setFixedFormat(int, sheet.core.NumberFormatProps.ENegative, boolean)
     */
    @Override
    public void setFixedFormat(int places, NumberFormatProps.ENegative negative, boolean separate)
    {
        super.setFixedFormat(places, negative, separate);
        setLinkedToDataSource(false);
    }


    /**
     * @see sheet.core.CellNumberFormat#setFractionFormat(sheet.core.NumberFormatProps.EFraction)
     */
    @Override
    public void setFractionFormat(NumberFormatProps.EFraction fraction)
    {
        super.setFractionFormat(fraction);
        setLinkedToDataSource(false);
    }


    /**
     * @see sheet.core.CellNumberFormat#setGeneralFormat()
     */
    @Override
    public void setGeneralFormat()
    {
        super.setGeneralFormat();
        // Like every setter here, choosing the general format counts as an explicit choice and
        // unlinks the format.
        setLinkedToDataSource(false);
    }


    public void setLinkedToDataSource(boolean linkedToDataSource)
    {
    	
        // The current value is not checked, so writing the same flag again still goes through
        // setDefineProp.
        this.linkedToDataSource = linkedToDataSource;
        // Passes true whatever the flag's value. Unlinking from any format setter therefore also
        // records eLinked as defined: after setPercentFormat(2) the flag is false and defined.
        setDefineProp(eLinked, true);
    }


    /**
     * @see sheet.core.CellNumberFormat#setPercentFormat(int)
     */
    @Override
    public void setPercentFormat(int places)
    {
        super.setPercentFormat(places);
        setLinkedToDataSource(false);
    }


    /**
     * @see sheet.core.CellNumberFormat#setPresetDateFormat(int)
     */
    @Override
    public void setPresetDateFormat(int dateStyle)
    {
        super.setPresetDateFormat(dateStyle);
        setLinkedToDataSource(false);
    }


    /**
     * @see sheet.core.CellNumberFormat#setPresetDateFormat(int, int)
     */
    @Override
    public void setPresetDateFormat(int dateStyle, int country)
    {
        super.setPresetDateFormat(dateStyle, country);
        setLinkedToDataSource(false);
    }


    /**
     * @see sheet.core.CellNumberFormat#setPresetSpecialFormat(int)
     */
    @Override
    public void setPresetSpecialFormat(int dateStyle)
    {
        super.setPresetSpecialFormat(dateStyle);
        setLinkedToDataSource(false);
    }


    /**
     * @see sheet.core.CellNumberFormat#setPresetSpecialFormat(int, int)
     */
    @Override
    public void setPresetSpecialFormat(int dateStyle, int country)
    {
        super.setPresetSpecialFormat(dateStyle, country);
        setLinkedToDataSource(false);
    }


    /**
     * @see sheet.core.CellNumberFormat#setPresetTimeFormat(int)
     */
    @Override
    public void setPresetTimeFormat(int dateStyle)
    {
        super.setPresetTimeFormat(dateStyle);
        setLinkedToDataSource(false);
    }


    /**
     * @see sheet.core.CellNumberFormat#setPresetTimeFormat(int, int)
     */
    @Override
    public void setPresetTimeFormat(int dateStyle, int country)
    {
        super.setPresetTimeFormat(dateStyle, country);
        setLinkedToDataSource(false);
    }


    /**
     * @see sheet.core.CellNumberFormat#setScientificFormat(int)
     */
    @Override
    public void setScientificFormat(int places)
    {
        super.setScientificFormat(places);
        setLinkedToDataSource(false);
    }


    /**
     * @see sheet.core.CellNumberFormat#setTextFormat()
     */
    @Override
    public void setTextFormat()
    {
        super.setTextFormat();
        setLinkedToDataSource(false);
    }


    /**
     * @see sheet.core.CellNumberFormat#setValueFormat(sheet.core.NumberFormatSpec)
     */
    @Override
    public void setValueFormat(NumberFormatSpec valueFormat)
    {
        // Replacing the value format directly also unlinks, so later applyValueFormatIfLinked
        // calls leave this format alone.
        super.setValueFormat(valueFormat);
        setLinkedToDataSource(false);
    }


    /**
     * @see sheet.core.CellNumberFormat#validateProperty(sheet.core.PropertyFlags.EProperty)
     */
    @Override
    public void validateProperty(PropertyFlags.EProperty property) throws StringException
    {
        // The base validator rejects properties it does not know. Any NumberFormatProps property,
        // eLinked included, is accepted here instead of being rethrown.
        try
        {
            super.validateProperty(property);
        }
        catch (StringException pc)
        {
            // Cell format properties are accepted; anything else is rethrown
            if (property instanceof NumberFormatProps.EProperty)
            {
                return;
            }
           
            throw pc;
        }
    }


    /**
     * Reached through SeriesFormat.applyValueFormat. It does nothing when the format is unlinked
     * or the supplied format is null, so an unlinked series keeps its manual format and a null
     * input never clears the current one.
     */
    void applyValueFormatIfLinked(NumberFormatSpec valueFormat)
    {
        if (linkedToDataSource && valueFormat != null)
        {
          // Uses setValueFormatObject, which this class does not override, rather than
          // setValueFormat. Applying the source format therefore keeps linkedToDataSource set, and
          // later source updates still come through.
          setValueFormatObject(valueFormat);
        }
    }

}
