/*
 * Keeps six alignment values alongside the used and defined flags held by the base class. Every
 * setter writes its field and then marks that property defined. Orientation and rotation share
 * state: any orientation but custom clears the stored angle, and getRotation works its degrees out
 * from the orientation. The getE methods turn numeric codes into enum values for set, add and the
 * short-code setters of ArtifactFormat, so an unknown horizontal or vertical code stops those
 * callers with an exception.
 */
package app.richtext;

import sheet.core.CopyContext;
import sheet.core.PropertyFlags;
import sheet.core.SheetException;
import sheet.core.StringException;
import sheet.core.ValueComparable;

/**
 * The alignment format of text in a cell, a text box or a chart element: horizontal and vertical
 * alignment, orientation or rotation, word wrap and reading order. Each setter marks its property
 * defined; get and set move the defined values to and from a TextFormat, and add merges the
 * format of one more text so that values that differ end up undefined.
 */
public abstract class AbstractStyle extends PaletteStateBase implements AlignmentStyle
{
    protected EHorizontal horizontalAlignment;
    protected EVertical verticalAlignment;
    protected EOrientation orientation;
    /**
     * Counts only while orientation is custom; setOrientation sets it to 0 for any other
     * orientation, and getRotation ignores it then.
     */
    protected short rotation;
    protected boolean wordWrap;
    protected EReadingOrder readingOrder;

    public AbstractStyle(ObjectBase base)
    {
        super(base);
    }

    protected AbstractStyle(AbstractStyle src, CopyContext context)
    {
        super(src, context);
    }

    @Override
    public void init()
    {
        super.init();
        // Assigns the fields directly rather than through the setters, so this step marks no
        // property defined.
        horizontalAlignment = eHorizontalLeft;
        verticalAlignment = eVerticalBottom;
        orientation = eOrientationNone;
        rotation = 0;
        wordWrap = false;
        readingOrder = eReadingOrderContext;
    }

    @Override
    public void copy(ValueComparable src, CopyContext context)
    {
        // The cast throws ClassCastException for a source of another type. Rotation is copied as
        // stored, even when the source's orientation is not custom, and the base class copies its
        // own state after these fields.
        AbstractStyle that = (AbstractStyle) src;
        horizontalAlignment = that.horizontalAlignment;
        verticalAlignment = that.verticalAlignment;
        orientation = that.orientation;
        rotation = that.rotation;
        wordWrap = that.wordWrap;
        readingOrder = that.readingOrder;
        super.copy(src, context);
    }

    @Override
    public void validateProperty(PropertyFlags.EProperty property) throws StringException
    {
        // Accepts only properties declared in AlignmentStyle.EProperty.
        if (!(property instanceof AlignmentStyle.EProperty)) throw new StringException();
    }

    //
    // AlignmentStyle
    //

    @Override
    public void setHorizontalAlignment(EHorizontal align)
    {
        horizontalAlignment = align;
        setDefineProp(eHorizontalAlignment, true);
    }

    @Override
    public EHorizontal getHorizontalAlignment()
    {
        return horizontalAlignment;
    }

    @Override
    public void setVerticalAlignment(EVertical align)
    {
        verticalAlignment = align;
        setDefineProp(eVerticalAlignment, true);
    }

    @Override
    public EVertical getVerticalAlignment()
    {
        return verticalAlignment;
    }

    @Override
    public void setOrientation(EOrientation orientation)
    {
        this.orientation = orientation;
        // Dropping the angle here means a later setOrientation(custom) on its own starts from 0
        // degrees.
        if (orientation != eOrientationCustom) rotation = 0;
        setDefineProp(eOrientation, true);
    }

    @Override
    public EOrientation getOrientation()
    {
        return orientation;
    }

    /**
     * Sets a rotation of -90 to 90 degrees; 0, 90 and -90 are the plain orientations and any
     * other angle is a custom one.
     */
    @Override
    public void setRotation(short angle) throws StringException, SheetException
    {
        // The range check comes first, so 91 or -91 throws before any field changes.
        if (angle < -90 || angle > 90) throw new StringException();
        // Worked cases: 45 sets custom orientation and then stores 45; 90 becomes
        // counter-clockwise and clears the stored angle, so getRotation still reports 90.
        switch (angle)
        {
        case 0:
            setOrientation(eOrientationNone);
            break;
        case 90:
            setOrientation(eOrientationCounterClockwise);
            break;
        case -90:
            setOrientation(eOrientationClockwise);
            break;
        default:
            setOrientation(eOrientationCustom);
            rotation = angle;
        }
    }

    @Override
    public short getRotation()
    {
        // The two plain turns take their degrees from the orientation, whatever rotation holds;
        // top-to-bottom and none report 0.
        if (orientation == eOrientationCounterClockwise) return 90;
        if (orientation == eOrientationClockwise) return -90;
        return orientation == eOrientationCustom ? rotation : 0;
    }

    @Override
    public void setWordWrap(boolean on)
    {
        wordWrap = on;
        setDefineProp(eWordWrap, true);
    }

    @Override
    public boolean isWordWrap()
    {
        return wordWrap;
    }

    @Override
    public void setReadingOrder(EReadingOrder order)
    {
        readingOrder = order;
        setDefineProp(eReadingOrder, true);
    }

    @Override
    public EReadingOrder getReadingOrder()
    {
        return readingOrder;
    }

    //
    // codes
    //

    public EHorizontal getEHorizontal(short h) throws SheetException
    {
        // Code 4, and every code outside 1, 2, 3 and 5, has no alignment here and throws.
        switch (h)
        {
        case 1:
            return eHorizontalLeft;
        case 2:
            return eHorizontalCenter;
        case 3:
            return eHorizontalRight;
        case 5:
            return eHorizontalJustify;
        default:
            throw new StringException();
        }
    }

    public EVertical getEVertical(short v) throws SheetException
    {
        switch (v)
        {
        case 0:
            return eVerticalTop;
        case 1:
            return eVerticalCenter;
        case 2:
            return eVerticalBottom;
        case 3:
            return eVerticalJustify;
        default:
            throw new StringException();
        }
    }

    /**
     * The orientation of a code; a code of no orientation gives null.
     */
    public EOrientation getEOrientation(short code)
    {
        // Callers such as ArtifactFormat.setOrientation read a null result as a rotation in
        // degrees.
        switch (code)
        {
        case 0:
            return eOrientationNone;
        case 91:
            return eOrientationTopToBottom;
        case 90:
            return eOrientationCounterClockwise;
        case -90:
            return eOrientationClockwise;
        case 93:
            return eOrientationCustom;
        default:
            return null;
        }
    }

    public EReadingOrder getEReadingOrder(short code)
    {
        // Any code but 1 and 2, including 0 and negatives, falls back to reading order from
        // context, so this mapping never throws.
        switch (code)
        {
        case 1:
            return eReadingOrderLeftToRight;
        case 2:
            return eReadingOrderRightToLeft;
        default:
            return eReadingOrderContext;
        }
    }

    //
    // TextFormat
    //

    /**
     * Writes the defined properties into the text format; the others keep their values there.
     */
    public void get(TextFormat format)
    {
        // An undefined property, for instance one left undefined by add after the texts differed,
        // leaves the format's own value in place.
        if (isDefineProp(eHorizontalAlignment))
            format.setHorizontalAlignment(TextFormat.unfixHorzAlignment(horizontalAlignment.getValue()));
        if (isDefineProp(eVerticalAlignment))
            format.setVerticalAlignment(TextFormat.unfixVertAlignment(verticalAlignment.getValue()));
        if (isDefineProp(eOrientation))
        {
            // Top-to-bottom goes out as orientation type 1. Any other orientation goes out as
            // degrees from getRotation: 90 for counter-clockwise, or 45 for a 45-degree custom
            // turn.
            if (orientation == eOrientationTopToBottom) format.setOrientationType(1);
            else format.setOrientationValue(getRotation());
        }
        if (isDefineProp(eWordWrap))
            format.setWordWrap(wordWrap);
        if (isDefineProp(eReadingOrder))
            format.setReadingOrder(readingOrder.getValue());
    }

    /**
     * Takes every property from the text format and marks each one defined.
     */
    public void set(TextFormat format) throws SheetException
    {
        // The properties are set in order, so a bad vertical code throws after the horizontal one
        // has already been taken and marked defined.
        setHorizontalAlignment(getEHorizontal((short) TextFormat.fixHorzAlignment(format.getHorizontalAlignment())));
        setVerticalAlignment(getEVertical((short) TextFormat.fixVertAlignment(format.getVerticalAlignment())));
        // A value outside -90 to 90 is clamped before setRotation, so 120 becomes 90, a
        // counter-clockwise turn, rather than an exception.
        if (format.getOrientationType() == 1) setOrientation(eOrientationTopToBottom);
        else setRotation((short) Math.max(-90, Math.min(90, format.getOrientationValue())));
        setWordWrap(format.isWordWrap());
        setReadingOrder(getEReadingOrder((short) format.getReadingOrder()));
    }

    /**
     * Merges the format of one more text: the first sets each property, and a later one that
     * differs leaves it undefined.
     */
    public void add(TextFormat format)
    {
        // An unknown horizontal or vertical code throws out of this block and the catch swallows
        // it, so the properties after the failing one are neither merged nor changed for this
        // text.
        try
        {
            // Each block has the same shape. A property not yet marked used takes the value
            // through its setter. A property already used stays defined only if it was defined and
            // equals the new value, so once undefined it stays undefined for every later text.
            EHorizontal h = getEHorizontal((short) TextFormat.fixHorzAlignment(format.getHorizontalAlignment()));
            if (isUseProp(eHorizontalAlignment))
                setDefineProp(eHorizontalAlignment, isDefineProp(eHorizontalAlignment) && horizontalAlignment == h);
            else
                setHorizontalAlignment(h);

            EVertical v = getEVertical((short) TextFormat.fixVertAlignment(format.getVerticalAlignment()));
            if (isUseProp(eVerticalAlignment))
                setDefineProp(eVerticalAlignment, isDefineProp(eVerticalAlignment) && verticalAlignment == v);
            else
                setVerticalAlignment(v);

            // Orientation is compared by kind and by degrees. A vertical text matches only a
            // top-to-bottom style; any other text matches only a style that is not top-to-bottom
            // and has the same clamped angle. So 0 after 0 stays defined, while 45 after 0 becomes
            // undefined.
            boolean vertical = format.getOrientationType() == 1;
            short angle = (short) Math.max(-90, Math.min(90, format.getOrientationValue()));
            if (isUseProp(eOrientation))
                setDefineProp(eOrientation, isDefineProp(eOrientation)
                    && (vertical ? orientation == eOrientationTopToBottom
                        : orientation != eOrientationTopToBottom && getRotation() == angle));
            else if (vertical)
                setOrientation(eOrientationTopToBottom);
            else
                setRotation(angle);

            if (isUseProp(eWordWrap))
                setDefineProp(eWordWrap, isDefineProp(eWordWrap) && wordWrap == format.isWordWrap());
            else
                setWordWrap(format.isWordWrap());

            EReadingOrder r = getEReadingOrder((short) format.getReadingOrder());
            if (isUseProp(eReadingOrder))
                setDefineProp(eReadingOrder, isDefineProp(eReadingOrder) && readingOrder == r);
            else
                setReadingOrder(r);
        }
        catch (SheetException e)
        {
        }
    }
}
