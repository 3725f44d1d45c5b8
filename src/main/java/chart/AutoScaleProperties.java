/*
 * Extends a cell font property set with an auto-scale flag that mirrors a Font's font-basis state.
 * When fonts are merged through add, the first font supplies the flag and each later font keeps it
 * defined only while it agrees. get writes the flag back by creating or clearing the font basis,
 * and a defined size then re-initializes any basis. set and copy take the flag directly from one
 * font or one other instance.
 */
package chart;

import app.richtext.CharFormat;
import app.richtext.Font;
import app.richtext.ObjectBase;
import app.richtext.CellFont;
import sheet.core.CopyContext;
import sheet.core.PropertyFlags;
import sheet.core.ResettableCopyable;
import sheet.core.StringException;
import sheet.core.ValueComparable;

/**
 * Aggregates properties of a text font, including its auto-scale flag.
 */
public class AutoScaleProperties extends CellFont
{
    // ======================================================================
    //  Constants
    // ======================================================================
    public static final CharFormat.EProperty eAutoScale = new CharFormat.EProperty();


    /**
     * The value counts only while eAutoScale is marked defined, and setAutoScale always sets that
     * mark.
     */
    private boolean autoScale;

    
    /**
     * Initializes a new instance of this class.
     * @param di object that will receive delegation
     */
    public AutoScaleProperties(ObjectBase di)
    {
        super(di);
    }


    @Override
    public ResettableCopyable newInstance(CopyContext ctxSrc)
    {
        // The delegate is mapped through the copy context, so the new instance delegates to the
        // destination counterpart; the cast requires that counterpart to be a SeriesFormat.
        return new AutoScaleProperties((SeriesFormat)ChartValidator.getDstCopy(base, ctxSrc));
    }


    /**
     * @return true: auto; false: user-assigned
     */
    public boolean isAutoScale()
    {
        return this.autoScale;
    }


    /**
     * @param bAutoScale true: auto; false: user-assigned
     */
    public void setAutoScale(boolean bAutoScale)
    {
        this.autoScale = bAutoScale;
        // Any assignment marks the property defined, and get checks that mark before it touches
        // the font basis.
        setDefineProp (eAutoScale, true);
    }


    // ======================================================================
    //  ValueComparable
    // ======================================================================
    @Override
    public String toString()
    {
        return super.toString();
    }
    
    
    // ======================================================================
    //  PropertyFlags overrides
    // ======================================================================

    
    @Override
    public void validateProperty(PropertyFlags.EProperty eProp)
        throws StringException
    {
        try
        {
            super.validateProperty (eProp);
        }
        catch (StringException stre)
        {
            // Failures for character-format properties are swallowed here, so only properties of
            // other kinds can make validation throw.
            if (!(eProp instanceof CharFormat.EProperty))
                throw stre;
        }
    }
    
    
    /*
     * @param fnt source of information
     */
    @Override
    public void add (Font fnt)
    {
        super.add (fnt);
        // Once the property is in use, it stays defined only while each added font agrees with the
        // stored flag. For example, adding a font with a basis and then one without leaves it
        // undefined, meaning mixed. Before that, the first font simply supplies the flag.
        if (isUseProp (AutoScaleProperties.eAutoScale))
        {
            setDefineProp (
                AutoScaleProperties.eAutoScale,
                isDefineProp (AutoScaleProperties.eAutoScale) &&
                (isAutoScale() == fnt.isFontBasis()));
        }
        else
        {
            setAutoScale (fnt.isFontBasis());
        }
    }
    
    
    /*
     * @param fnt destination of information
     */
    @Override
    public void get (Font fnt)
    {
        super.get (fnt);
        // Nothing is written back to the font when isUsed reports false.
        if (isUsed())
        {
            if (isDefineProp (AutoScaleProperties.eAutoScale))
            {
                if (isAutoScale())
                    fnt.createFontBasis();
                else
                    fnt.clearFontBasis();
            }
            // This runs after the flag step, so a defined size re-initializes even a basis that
            // was just created above.
            if (isDefineProp (eSize))
            {
                // a defined size resets the font basis
                if (fnt.isFontBasis())
                    fnt.initFontBasis();
            }
        }
    }
    

    @Override
    public void set(Font fnt)
    {
    	super.set(fnt);
        // Unlike add, this takes the font's flag unconditionally and marks it defined.
        setAutoScale (fnt.isFontBasis());
    }


    @Override
    public void copy (ValueComparable srcVariable, CopyContext ctxSrc)
    {
        super.copy (srcVariable, ctxSrc);
        // The cast requires srcVariable to be an AutoScaleProperties.
        autoScale = (((AutoScaleProperties) srcVariable).autoScale);
    }
}
