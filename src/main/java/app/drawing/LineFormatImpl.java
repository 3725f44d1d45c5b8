/*
 * Holds the line and arrowhead settings of a drawing shape, each paired with a defined flag set
 * through setDefineProp. Setters store a value and mark it defined, and init resets each line and
 * arrowhead field to its default. get copies the defined values into a shape's property set under
 * fixed short keys. put reads them back and marks each one defined, and add clears the flag of any
 * value that differs in another shape. Calling put on one shape and add on each further shape
 * therefore leaves defined only the values all those shapes share.
 */
package app.drawing;

import sheet.core.CopyContext;
import sheet.core.ValueComparable;
import sheet.core.ResettableCopyable;
import sheet.core.StringException;
import sheet.core.PropertyFlags;

public class LineFormatImpl extends app.richtext.PaletteStateBase implements LineFormat
{
	private EDashStyle dashStyle;
    private EArrowheadLength beginArrowheadLength;
    private EArrowheadStyle beginArrowheadStyle;
    private EArrowheadWidth beginArrowheadWidth;
    private EArrowheadLength endArrowheadLength;
    private EArrowheadStyle endArrowheadStyle;
    private EArrowheadWidth endArrowheadWidth;
    /**
     * Color in the converted form that is written under key 448; the RGB and palette-index getters
     * translate it through the palette, and isForeColorIndex asks ColorConverter whether it
     * carries a palette index.
     */
    private int foreColor;
    private boolean visible;
    /**
     * Line width in points; the default of 0.75 is written by get as 9525 (0.75 × 12700).
     */
    private double weight;

	private DrawingGroupHolder drawingGroupHolder;
	
    public LineFormatImpl(DrawingGroupHolder drawingGroupHolder) {
    	super(drawingGroupHolder);
    	this.drawingGroupHolder = drawingGroupHolder;
    }
    
	@Override
	public ResettableCopyable newInstance(CopyContext context) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void copy(ValueComparable source,
			CopyContext context) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void init() {
		super.init();
		// Defaults are a solid dash, no arrowheads with medium length and width, color 0, hidden,
		// and weight 0.75. This method sets no defined flag itself, so get writes none of these
		// until a setter or put marks them.
		this.dashStyle = eSolid;
		this.beginArrowheadLength = eArrowheadLengthMedium;
		this.beginArrowheadStyle = eArrowheadNone;
		this.beginArrowheadWidth = eArrowheadWidthMedium;
		this.endArrowheadLength = eArrowheadLengthMedium;
		this.endArrowheadStyle = eArrowheadNone;
		this.endArrowheadWidth = eArrowheadWidthMedium;
		this.foreColor = 0;
		this.visible = false;
		this.weight = 0.75D;
	}
	
	public EArrowheadLength getBeginArrowheadLength() {
		return this.beginArrowheadLength;
	}
	public EArrowheadStyle getBeginArrowheadStyle() {
		return this.beginArrowheadStyle;
	}
	public EArrowheadWidth getBeginArrowheadWidth() {
		return this.beginArrowheadWidth;
	}
	public EArrowheadLength getEndArrowheadLength() {
		return this.endArrowheadLength;
	}
	public EArrowheadStyle getEndArrowheadStyle() {
		return this.endArrowheadStyle;
	}
	public EArrowheadWidth getEndArrowheadWidth() {
		return this.endArrowheadWidth;
	}
	public int getForeColor() {
		// Translated on each call through the current palette rather than cached in a field.
		return ColorConverter.getRGB(getPalette(), this.foreColor, 0);
	}
	public int getForeColorIndex() {
		return ColorConverter.getPaletteIndex(getPalette(), this.foreColor, 0);
	}
	public EDashStyle getDashStyle() {
		return this.dashStyle;
	}
	public double getWeight() {
		return this.weight;
	}
	public boolean isForeColorIndex() {
		return ColorConverter.hasPaletteIndex(this.foreColor);
	}
	public boolean isVisible() {
		return this.visible;
	}
	public void setBeginArrowheadLength(EArrowheadLength beginArrowheadLength) {
		this.beginArrowheadLength = beginArrowheadLength;
		setDefineProp(eBeginArrowheadLength, true);
	}
	public void setBeginArrowheadStyle(EArrowheadStyle beginArrowheadStyle) {
		this.beginArrowheadStyle = beginArrowheadStyle;
		setDefineProp(eBeginArrowheadStyle, true);
	}
	public void setBeginArrowheadWidth(EArrowheadWidth beginArrowheadWidth) {
		this.beginArrowheadWidth = beginArrowheadWidth;
		setDefineProp(eBeginArrowheadWidth, true);
	}
	public void setEndArrowheadLength(EArrowheadLength endArrowheadLength) {
		this.endArrowheadLength = endArrowheadLength;
		setDefineProp(eEndArrowheadLength, true);
	}
	public void setEndArrowheadStyle(EArrowheadStyle endArrowheadStyle) {
		this.endArrowheadStyle = endArrowheadStyle;
		setDefineProp(eEndArrowheadStyle, true);
	}
	public void setEndArrowheadWidth(EArrowheadWidth endArrowheadWidth) {
		this.endArrowheadWidth = endArrowheadWidth;
		setDefineProp(eEndArrowheadWidth, true);
	}
	public void setForeColor(int foreColor) {
		// Setting a color, dash style or weight also makes the line visible and marks visibility
		// defined, so get then writes true under key 508.
		setVisible(true);
		// Kept in ColorConverter's flipped form, which put and get move unchanged to and from key
		// 448.
		this.foreColor = ColorConverter.flipRGB(foreColor);
		setDefineProp(eForeColor, true);
	}
	public void setForeColorIndex(int index) {
		setVisible(true);
		// An index is turned into the same stored color form through the palette, so both color
		// setters feed one field and the later call wins.
		this.foreColor = ColorConverter.getMsoColor(getPalette(), index);
		setDefineProp(eForeColor, true);
	}
	public void setDashStyle(EDashStyle dashStyle) {
		setVisible(true);
		this.dashStyle = dashStyle;
		setDefineProp(eDashStyle, true);
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
		setDefineProp(eVisible, true);
	}
	public void setWeight(double weight) {
		setVisible(true);
		this.weight = weight;
		setDefineProp(eWeight, true);
	}
	
	@Override
	public void validateProperty(PropertyFlags.EProperty property)
			throws StringException {
		// Only line-format property ids are accepted; any other EProperty, and also null (which
		// fails instanceof), raises StringException.
		if(!(property instanceof LineFormat.EProperty)) {
			throw new StringException();
		}
	}
	
    /**
     * Writes this format into the shape, passing the shape itself as the property set; line and
     * arrow parts go only to shapes that report using them.
     */
    public void get(ShapeImpl shape)
    {
        if (shape.usesLineFormat())
            getLineProperties(shape);
        if (shape.usesArrowFormat())
            getArrowProperties(shape);
    }

    /**
     * Reads the shape's values into this format, overwriting fields and marking each read property
     * defined; a shape using neither format leaves everything as it was.
     */
    public void put(ShapeImpl shape)
    {
        if (shape.usesLineFormat())
            putLineProperties(shape);
        if (shape.usesArrowFormat())
            putArrowProperties(shape);
    }

    /**
     * Merges another shape into the current state: a property that differs in this shape loses its
     * defined flag, and one already undefined stays undefined.
     */
    public void add(ShapeImpl shape)
    {
        if (shape.usesLineFormat())
            addLineProperties(shape);
        if (shape.usesArrowFormat())
            addArrowProperties(shape);
    }

    /**
     * Writes only properties whose defined flag is set; for an undefined one nothing is put.
     */
    public void getLineProperties(PropertySet properties)
    {
        if (isDefineProp(eVisible))
            properties.putBool((short)508, visible);
        if (isDefineProp(eForeColor))
            properties.putInt((short)448, foreColor);
        // weight is stored in EMUs, 12700 per point
        if (isDefineProp(eWeight))
            properties.putInt((short)459, (int)(weight * 12700D));
        if (isDefineProp(eDashStyle))
        {
            properties.putInt((short)462, dashStyle.getValue());
            // Key 471 gets 0 for eRoundDot and 2 for every other style; dashStyleOf uses this
            // value to tell eSquareDot from eRoundDot when key 462 holds 2.
            properties.putInt((short)471, dashStyle != eRoundDot ? 2 : 0);
        }
        // When the inherited isDefined() reports true, keys 461 and 452 are also written as 0,
        // whichever individual flags are set.
        if (isDefined())
        {
            properties.putInt((short)461, 0);
            properties.putInt((short)452, 0);
        }
    }

    /**
     * Same defined-only rule as the line properties; each of the six arrowhead values has its own
     * key.
     */
    public void getArrowProperties(PropertySet properties)
    {
        if (isDefineProp(eBeginArrowheadLength))
            properties.putInt((short)467, beginArrowheadLength.getValue());
        if (isDefineProp(eBeginArrowheadStyle))
            properties.putInt((short)464, beginArrowheadStyle.getValue());
        if (isDefineProp(eBeginArrowheadWidth))
            properties.putInt((short)466, beginArrowheadWidth.getValue());
        if (isDefineProp(eEndArrowheadLength))
            properties.putInt((short)469, endArrowheadLength.getValue());
        if (isDefineProp(eEndArrowheadStyle))
            properties.putInt((short)465, endArrowheadStyle.getValue());
        if (isDefineProp(eEndArrowheadWidth))
            properties.putInt((short)468, endArrowheadWidth.getValue());
    }

    /**
     * Unlike the setters, this marks the four line properties defined and assigns them directly
     * without forcing visibility; the value under key 508 decides it.
     */
    public void putLineProperties(PropertySet properties)
    {
        setDefineProp(eVisible, true);
        setDefineProp(eForeColor, true);
        setDefineProp(eWeight, true);
        setDefineProp(eDashStyle, true);
        visible = properties.getBool((short)508);
        foreColor = properties.getInt((short)448);
        // Weight and dash style go through the same helpers that addLineProperties uses, so a
        // later comparison sees values converted the same way.
        weight = readWeight(properties);
        dashStyle = readDashStyle(properties);
    }

    public void putArrowProperties(PropertySet properties)
    {
        setDefineProp(eBeginArrowheadLength, true);
        setDefineProp(eBeginArrowheadStyle, true);
        setDefineProp(eBeginArrowheadWidth, true);
        setDefineProp(eEndArrowheadLength, true);
        setDefineProp(eEndArrowheadStyle, true);
        setDefineProp(eEndArrowheadWidth, true);
        // Codes outside the known ones fall back to medium or none; for example, a length code of
        // 5 reads as eArrowheadLengthMedium.
        beginArrowheadLength = arrowheadLengthOf(properties.getInt((short)467));
        beginArrowheadStyle = arrowheadStyleOf(properties.getInt((short)464));
        beginArrowheadWidth = arrowheadWidthOf(properties.getInt((short)466));
        endArrowheadLength = arrowheadLengthOf(properties.getInt((short)469));
        endArrowheadStyle = arrowheadStyleOf(properties.getInt((short)465));
        endArrowheadWidth = arrowheadWidthOf(properties.getInt((short)468));
    }

    // keeps a property defined only while the given set holds the same value
    public void addLineProperties(PropertySet properties)
    {
        // Each check runs only while the flag is still set, so once a property has differed it
        // stays undefined even if later sets agree again.
        if (isDefineProp(eVisible))
            setDefineProp(eVisible, visible == properties.getBool((short)508));
        if (isDefineProp(eForeColor))
            setDefineProp(eForeColor, foreColor == properties.getInt((short)448));
        // Exact double comparison with the set's value converted by readWeight; for example, a
        // stored 0.75 matches a set holding 9525, since 9525 / 12700 is 0.75.
        if (isDefineProp(eWeight))
            setDefineProp(eWeight, weight == readWeight(properties));
        if (isDefineProp(eDashStyle))
            setDefineProp(eDashStyle, dashStyle == readDashStyle(properties));
    }

    public void addArrowProperties(PropertySet properties)
    {
        // Constants are compared by identity after the raw code is mapped, so two different
        // unknown codes that both map to the medium or none default count as equal.
        if (isDefineProp(eBeginArrowheadLength))
            setDefineProp(eBeginArrowheadLength, beginArrowheadLength == arrowheadLengthOf(properties.getInt((short)467)));
        if (isDefineProp(eBeginArrowheadStyle))
            setDefineProp(eBeginArrowheadStyle, beginArrowheadStyle == arrowheadStyleOf(properties.getInt((short)464)));
        if (isDefineProp(eBeginArrowheadWidth))
            setDefineProp(eBeginArrowheadWidth, beginArrowheadWidth == arrowheadWidthOf(properties.getInt((short)466)));
        if (isDefineProp(eEndArrowheadLength))
            setDefineProp(eEndArrowheadLength, endArrowheadLength == arrowheadLengthOf(properties.getInt((short)469)));
        if (isDefineProp(eEndArrowheadStyle))
            setDefineProp(eEndArrowheadStyle, endArrowheadStyle == arrowheadStyleOf(properties.getInt((short)465)));
        if (isDefineProp(eEndArrowheadWidth))
            setDefineProp(eEndArrowheadWidth, endArrowheadWidth == arrowheadWidthOf(properties.getInt((short)468)));
    }

    private static double readWeight(PropertySet properties)
    {
        // Turns integer units back into points with a double divide; for example, 19050 gives 1.5.
        return (double)properties.getInt((short)459) / 12700D;
    }

    private static EArrowheadLength arrowheadLengthOf(int value)
    {
        // Codes 0 and 2 pick short and long; any other code, including 1 and negative values,
        // yields medium.
        switch (value)
        {
        case 0:
            return eArrowheadLengthShort;

        case 2:
            return eArrowheadLengthLong;
        }
        return eArrowheadLengthMedium;
    }

    private static EArrowheadStyle arrowheadStyleOf(int value)
    {
        // Codes 1 to 5 map to the five drawn styles; 0 and every other code give eArrowheadNone.
        switch (value)
        {
        case 1:
            return eArrowheadSolid;

        case 2:
            return eArrowheadStealth;

        case 3:
            return eArrowheadDiamond;

        case 4:
            return eArrowheadOval;

        case 5:
            return eArrowheadOpen;
        }
        return eArrowheadNone;
    }

    private static EArrowheadWidth arrowheadWidthOf(int value)
    {
        // Follows the same pattern as arrowheadLengthOf: 0 is narrow, 2 is wide, and everything
        // else is medium.
        switch (value)
        {
        case 0:
            return eArrowheadWidthNarrow;

        case 2:
            return eArrowheadWidthWide;
        }
        return eArrowheadWidthMedium;
    }

    private static EDashStyle readDashStyle(PropertySet properties)
    {
        // Both keys are needed because the two dot styles share one dash code and differ only by
        // the value under key 471.
        return dashStyleOf(properties.getInt((short)462), properties.getInt((short)471));
    }

    private static EDashStyle dashStyleOf(int dashStyle, int squareCaps)
    {
        // Codes 6 to 10 map to the dash variants and 2 to one of the dot styles; 0, 1, 3 to 5 and
        // any other code give eSolid.
        switch (dashStyle)
        {
        case 6:
            return eDash;

        case 7:
            return eLongDash;

        case 8:
            return eDashDot;

        case 9:
            return eLongDashDot;

        case 10:
            return eLongDashDotDot;

        case 2:
            return squareCaps != 0 ? eSquareDot : eRoundDot;
        }
        return eSolid;
    }
        
}
