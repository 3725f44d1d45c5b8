/*
 * Holds a shape's size, scale, rotation and aspect-lock settings in points and percent, along with
 * the per-property "defined" flags from PropertyStateBase. put loads every value from a top-level
 * regroupable shape and marks all flags defined. add then clears each flag whose value differs in
 * another shape, so a flag stays set only where the stored value matches. The setters validate
 * input, adjust linked values when the aspect ratio is locked and mark what changed; get writes
 * only the defined values back to a shape, converting points to EMUs.
 */
package app.drawing;

import app.richtext.LongRect;
import app.richtext.EmuSize;

import sheet.core.CopyContext;
import sheet.core.PropertyFlags;
import sheet.core.PropertyStateBase;
import sheet.core.ResettableCopyable;
import sheet.core.StringException;
import sheet.core.ValueComparable;

public class SizePropertiesImpl extends PropertyStateBase implements SizeProperties
{
    /**
     * Height and width are in points; with lockAspectRatio set, setting one rescales the other by
     * the current ratio.
     */
    protected double height;
    protected boolean lockAspectRatio;
    protected int rotation;
    /**
     * Holds the last percentages given to setScaleHeight and setScaleWidth, which get multiplies
     * into the anchor size; the scale getters compute their result from the sizes instead.
     */
    protected int scaleHeight;
    protected boolean scaleRelativeToOriginalSize;
    protected int scaleWidth;
    protected double width;

    // read-only
    protected double originalHeight;
    /**
     * Both original sizes have no setters and are filled only by put; the scale getters divide by
     * them.
     */
    protected double originalWidth;

    public SizePropertiesImpl(DrawingGroupHolder dg)
    {
        super(dg);
        // Runs after the base constructor so both scales start at 100 percent, which leaves sizes
        // unchanged in get.
        init();
    }

    /**
     * Neither copy entry point is supported; both throw UnsupportedOperationException.
     */
    @Override
    public ResettableCopyable newInstance(CopyContext copyContext)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(ValueComparable src, CopyContext copyContext)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void init()
    {
        super.init();
        this.scaleHeight = 100;
        this.scaleWidth = 100;
    }

    /**
     Height in points.
     */
    public double getHeight()
    {
        return height;
    }

    public double getOriginalHeight()
    {
        return originalHeight;
    }

    public double getOriginalWidth()
    {
        return originalWidth;
    }

    public int getRotation()
    {
        return rotation;
    }

    // scale in percent (100 == 100%)
    public int getScaleHeight()
    {
        // With relative scaling on, height 150 and originalHeight 100 give (int)(15000 / 100) =
        // 150; with it off the result is always 100.
        return scaleRelativeToOriginalSize ? (int)((this.height * 100) / this.originalHeight) : 100;
    }

    // scale in percent (100 == 100%)
    public int getScaleWidth()
    {
        return scaleRelativeToOriginalSize ? (int)((this.width * 100) / this.originalWidth) : 100;
    }

    public double getWidth()
    {
        return width;
    }

    public boolean isLockAspectRatio()
    {
        return lockAspectRatio;
    }

    public boolean isScaleRelativeToOriginalSize()
    {
        return scaleRelativeToOriginalSize;
    }

    /**
     @param height the point value
     */
    public void setHeight(double height) throws StringException
    {
        // The range check runs before any field or flag changes, so a rejected value leaves the
        // state untouched.
        if(!ColorConverter.checkShapeHeight(height))
            throw new StringException();
        if(this.lockAspectRatio)
        {
            // For example, height 50, width 100 and new height 75 give width 75 * 100 / 50 = 150.
            // eWidth is cleared so get derives the width from the anchor's ratio rather than
            // writing this value.
            this.width = height * this.width / this.height;
            setDefineProp(eWidth, false);
        }
        this.height = height;
        setDefineProp(eHeight, true);
        // An explicit height replaces any earlier scale, so the scale flag is dropped.
        setDefineProp(eScaleHeight, false);
    }

    public void setLockAspectRatio(boolean lockAspectRatio)
    {
        this.lockAspectRatio = lockAspectRatio;
        setDefineProp(eLockAspectRatio, true);
    }

    /**
     @param rotation the degree value
     */
    public void setRotation(int rotation) throws StringException
    {
        if(!ColorConverter.checkRotation(rotation))
            throw new StringException();
        this.rotation = rotation;
        setDefineProp(eRotation, true);
    }

    /**
     @param scaleHeight the % value (10, 20 ...)
     assume that Height is calculated based on scale value
     */
    public void setScaleHeight(int scaleHeight) throws StringException
    {
        if(!ColorConverter.checkShapeScaleHeight(scaleHeight))
            throw new StringException();
        // The base is originalHeight when scaling is relative, otherwise the current height;
        // originalHeight 200 at 50 percent gives h = 100.
        double h = (this.scaleRelativeToOriginalSize ? this.originalHeight : this.height) * scaleHeight / 100;
        if(this.lockAspectRatio)
        {
            this.width = h * this.width / this.height;
            setDefineProp(eWidth, false);
        }
        this.height = h;
        this.scaleHeight = scaleHeight;
        // eHeight is not set, so get applies the percentage to the anchor height instead of
        // writing h directly.
        setDefineProp(eScaleHeight, true);
    }

    public void setScaleRelativeToOriginalSize(boolean scaleRelativeToOriginalSize)
    {
        this.scaleRelativeToOriginalSize = scaleRelativeToOriginalSize;
        setDefineProp(eScaleRelativeToOriginalSize, true);
    }

    /**
     @param scaleWidth the % value (10, 20 ...)
     assume that Width is calculated based on scale value
     */
    public void setScaleWidth(int scaleWidth) throws StringException
    {
        if(!ColorConverter.checkShapeScaleWidth(scaleWidth))
            throw new StringException();
        // Mirrors setScaleHeight: originalWidth or the current width, times the percentage over
        // 100.
        double w = (this.scaleRelativeToOriginalSize ? this.originalWidth : this.width) * scaleWidth / 100;
        if(this.lockAspectRatio)
        {
            this.height = w * this.height / this.width;
            setDefineProp(eHeight, false);
        }
        this.width = w;
        this.scaleWidth = scaleWidth;
        setDefineProp(eScaleWidth, true);
    }

    /**
     @param width the point value
     */
    public void setWidth(double width) throws StringException
    {
        if(!ColorConverter.checkShapeWidth(width))
            throw new StringException();
        if(this.lockAspectRatio)
        {
            // The height keeps the old width-to-height ratio: width 80 with old 40 by 20 gives
            // height 40.
            this.height = width * this.height / this.width;
            setDefineProp(eHeight, false);
        }
        this.width = width;
        setDefineProp(eWidth, true);
        setDefineProp(eScaleWidth, false);
    }

    @Override
    public void validateProperty(PropertyFlags.EProperty prop) throws StringException
    {
        // Only SizeProperties.EProperty constants are accepted; any other property kind is
        // rejected.
        if(!(prop instanceof SizeProperties.EProperty))
            throw new StringException();
    }

    public void get(ShapeImpl shape)
    {
        // Only top-level regroupable shapes get a new anchor size; other shapes take just the flag
        // and rotation values below.
        if(shape.isTopLevel() && shape.canRegroup())
        {
            LongRect rect = new LongRect();
            shape.m_dg.getClient().getRectEMUs(shape.getClientAnchorReadOnly(), rect);
            long emuW = rect.getWidth();
            long emuH = rect.getHeight();
            if(isDefineProp(eHeight))
            {
                // 12700 EMU per point with +0.5 rounding, so 72 pt becomes 914400 EMU.
                emuH = (long)(this.height * 12700 /*EMU per point*/ + 0.5);
                // With the lock on and no defined width, the width follows the anchor's ratio: a
                // 200 by 100 EMU anchor and height 10 pt give emuH 127000 and emuW 254000.
                if(this.lockAspectRatio && !isDefineProp(eWidth))
                    emuW = (long)((double)rect.getWidth() / rect.getHeight() * (this.height * 12700) + 0.5);
            }
            if(isDefineProp(eWidth))
            {
                emuW = (long)(this.width * 12700 + 0.5);
                if(this.lockAspectRatio && !isDefineProp(eHeight))
                    emuH = (long)((double)rect.getHeight() / rect.getWidth() * (this.width * 12700) + 0.5);
            }
            //assume that Height/Width is calculated based on scale value
            if(isDefineProp(eScaleHeight) && !isDefineProp(eHeight))
                emuH = emuH * this.scaleHeight / 100;
            // A scale applies only when the matching size is undefined, using long arithmetic on
            // the anchor-derived size: 1000 EMU at 33 percent gives 330.
            if(isDefineProp(eScaleWidth) && !isDefineProp(eWidth))
                emuW = emuW * this.scaleWidth / 100;
            // The anchor is written only when the size actually changed; getClientAnchor and
            // releaseClientAnchor bracket that write.
            if(emuW != rect.getWidth() || emuH != rect.getHeight())
            {
                Boundable it = shape.getClientAnchor();
                shape.m_dg.getClient().setSizeEMUs(it, emuW, emuH);
                shape.releaseClientAnchor();
            }
            // These numeric ids match those read in put and add, so the values round-trip.
            if(isDefineProp(eLockAspectRatio))
                shape.putBool((short) 120, lockAspectRatio);
            if(isDefineProp(eScaleRelativeToOriginalSize))
                shape.putBool((short) 827, scaleRelativeToOriginalSize);
            if(isDefineProp(eRotation))
                shape.putDouble((short) 4, rotation);
            // Layout is invalidated on every call, even when nothing was written.
            shape.invalidateObjLayout();
        }
        else
        {
            // Shapes that are not top-level or cannot regroup keep their size; only these three
            // values are applied.
            if(isDefineProp(eLockAspectRatio))
                shape.putBool((short) 120, lockAspectRatio);
            if(isDefineProp(eScaleRelativeToOriginalSize))
                shape.putBool((short) 827, scaleRelativeToOriginalSize);
            if(isDefineProp(eRotation))
                shape.putDouble((short) 4, rotation);
            shape.invalidateObjLayout();
        }
    }

    public void put(ShapeImpl shape)
    {
        if(shape.isTopLevel() && shape.canRegroup())
        {
            // Every flag is marked defined before reading, so a following get would rewrite all
            // values from this one shape.
            setDefineProp(eHeight, true);
            setDefineProp(eWidth, true);
            setDefineProp(eOriginalHeight, true);
            setDefineProp(eOriginalWidth, true);
            setDefineProp(eScaleHeight, true);
            setDefineProp(eScaleWidth, true);
            setDefineProp(eLockAspectRatio, true);
            setDefineProp(eScaleRelativeToOriginalSize, true);
            setDefineProp(eRotation, true);
            
            EmuSize size = new EmuSize();
            shape.m_dg.getClient().getSizeEMUs(shape.getClientAnchorReadOnly(), size);
            // Anchor EMUs are converted to points by dividing by 12700.
            this.width = size.cx / 12700.0;
            this.height = size.cy / 12700.0;
            // The same EmuSize is reused, now filled with the shape's original size.
            shape.getOriginalSizeEMUs(size);
            this.originalWidth = size.cx / 12700.0;
            this.originalHeight = size.cy / 12700.0;
            this.lockAspectRatio = shape.getBool((short) 120);
            this.scaleRelativeToOriginalSize = shape.getBool((short) 827);
            // Rotation is stored as a double in the shape and truncated to whole degrees here.
            this.rotation = (int)shape.getDouble((short) 4);
        }
    }

    public void add(ShapeImpl shape)
    {
        if(shape.isTopLevel() && shape.canRegroup())
        {
            EmuSize size = new EmuSize();
            shape.m_dg.getClient().getSizeEMUs(shape.getClientAnchorReadOnly(), size);
            // A flag stays set only if it was already set and the stored value exactly equals this
            // shape's value; the comparison is exact double equality.
            if(isDefineProp(eHeight))
                setDefineProp(eHeight, this.height == size.cy / 12700.0);
            if(isDefineProp(eWidth))
                setDefineProp(eWidth, this.width == size.cx / 12700.0);
            shape.getOriginalSizeEMUs(size);
            if(isDefineProp(eOriginalHeight))
                setDefineProp(eOriginalHeight, this.originalHeight == size.cy / 12700.0);
            if(isDefineProp(eOriginalWidth))
                setDefineProp(eOriginalWidth, this.originalWidth == size.cx / 12700.0);
            // The original-size flags were narrowed just above, so when the shape scales relative
            // to its original size, a scale stays defined only if that original dimension still
            // agrees.
            if(isDefineProp(eScaleHeight))
                setDefineProp(eScaleHeight, shape.getBool((short) 827) ? isDefineProp(eOriginalHeight) : true);
            if(isDefineProp(eScaleWidth))
                setDefineProp(eScaleWidth, shape.getBool((short) 827) ? isDefineProp(eOriginalWidth) : true);
            if(isDefineProp(eLockAspectRatio))
                setDefineProp(eLockAspectRatio, this.lockAspectRatio == shape.getBool((short) 120));
            if(isDefineProp(eScaleRelativeToOriginalSize))
                setDefineProp(eScaleRelativeToOriginalSize, this.scaleRelativeToOriginalSize == shape.getBool((short) 827));
            if(isDefineProp(eRotation))
                setDefineProp(eRotation, this.rotation == (int)shape.getDouble((short) 4));
        }
    }
}
