/*
 * Provides an abstract drawing surface that builds shared state and composite drawing on top of
 * primitive operations a subclass supplies: rectangle and arc fills, framing, text metrics,
 * clipping and a transform. It holds the current pen, brush, font and text colour, plus a small
 * bit set of state flags, and converts between twips and device pixels using a pixel resolution
 * scaled by a zoom percent. Composite shapes fill when the brush is not hollow and then frame when
 * the pen is not null, and the invert methods wrap their drawing between XOR and paint mode. Text
 * either goes straight to drawText or goes through a TextLayout that is created on first use and
 * receives this context back. init creates the pen, brush and font objects that the setters and
 * shape methods dereference, so it has to run before them.
 */
package app.richtext;

import app.printing.ChartSetup;
import data.streams.NumericUtils;
import sheet.core.CharPosition;
import sheet.core.FormatBuffer;
import sheet.core.MutableText;
import sheet.core.SharedContext;

public abstract class DeviceContext
{
    protected boolean screenMode;
    /**
     * Supplies the palette through getView; getPalette fails when it or its view is missing.
     */
    protected ChartSetup adapter;

    /**
     * Set by init, which rejects null; used for the font built there and for any TextLayout
     * created later.
     */
    private SharedContext sharedContext;

    /**
     * Draws a one-pixel bevel: the top and left edges in one index, the interior in index 2, and
     * the bottom and right edges in the other index, with bFill swapping the two edge indices. For
     * (0,0,10,5) the pieces are top (0,0,10,1), left (0,1,1,4), interior (1,1,8,3), bottom
     * (1,4,9,1) and right (9,1,1,3), which together cover each of the 50 pixels once. The brush
     * stays at the last index used.
     */
    public void paint3dRect( int nLeft, int nTop, int nWidth, int nHeight, boolean bFill )
    {
        setFill( bFill ? 67 : 71 );
        fillRect( nLeft, nTop, nWidth, 1 );
        fillRect( nLeft, nTop + 1, 1, nHeight - 1 );
        setFill( 2 );
        fillRect( nLeft + 1, nTop + 1, nWidth - 2, nHeight - 2 );
        setFill( bFill ? 71 : 67 );
        fillRect( nLeft + 1, nTop + nHeight - 1, nWidth - 1, 1 );
        fillRect( nLeft + nWidth - 1, nTop + 1, 1, nHeight - 2 );
    }

    /**
     * Draws a two-pixel bevel. The outer bottom row and the outer right column are drawn at full
     * width and height after the top-left pieces, so they overwrite the two far corners. The inner
     * bottom and right lines come last. bDown swaps the light and dark indices, and the brush is
     * left at whatever index was set last.
     */
    public void paintChildButton( int nLeft, int nTop, int nWidth, int nHeight, boolean bDown )
    {
        setFill( bDown ? 72 : 2 );
        fillRect( nLeft, nTop, nWidth - 1, 1 );
        fillRect( nLeft, nTop + 1, 1, nHeight - 2 );
        setFill( bDown ? 2 : 67 );
        fillRect( nLeft + 1, nTop + 1, nWidth - 3, 1 );
        fillRect( nLeft + 1, nTop + 2, 1, nHeight - 4 );
        setFill( 2 );
        fillRect( nLeft + 2, nTop + 2, nWidth - 4, nHeight - 4 );
        setFill( bDown ? 72 : 4 );
        fillRect( nLeft, nTop + nHeight - 1, nWidth, 1 );
        fillRect( nLeft + nWidth - 1, nTop, 1, nHeight );
        setFill( bDown ? 2 : 72 );
        fillRect( nLeft + 1, nTop + nHeight - 2, nWidth - 2, 1 );
        fillRect( nLeft + nWidth - 2, nTop + 1, 1, nHeight - 2 );
    }

    /**
     * Works like paint3dRect with a second ring inset by one pixel, whose indices also swap with
     * bFill. The area inside that ring is filled with the caller's nInteriorColorIndex rather than
     * a fixed index.
     */
    public void paintThick3dRect( int nLeft, int nTop, int nWidth, int nHeight, boolean bFill,
        int nInteriorColorIndex )
    {
        setFill( bFill ? 67 : 71 );
        fillRect( nLeft, nTop, nWidth, 1 );
        fillRect( nLeft, nTop + 1, 1, nHeight - 1 );
        setFill( bFill ? 73 : 72 );
        fillRect( nLeft + 1, nTop + 1, nWidth - 2, 1 );
        fillRect( nLeft + 1, nTop + 2, 1, nHeight - 3 );
        setFill( nInteriorColorIndex );
        fillRect( nLeft + 2, nTop + 2, nWidth - 4, nHeight - 4 );
        setFill( bFill ? 71 : 67 );
        fillRect( nLeft + 1, nTop + nHeight - 1, nWidth - 1, 1 );
        fillRect( nLeft + nWidth - 1, nTop + 1, 1, nHeight - 2 );
        setFill( bFill ? 72 : 73 );
        fillRect( nLeft + 2, nTop + nHeight - 2, nWidth - 3, 1 );
        fillRect( nLeft + nWidth - 2, nTop + 2, 1, nHeight - 4 );
    }

    /**
     * These are the single reusable brush and pen. Every setFill and setPen variant mutates them
     * in place and points currentBrush or currentPen at them, so callers never hand their own
     * objects to this context.
     */
    private SolidBrush solidBrush;
    private StrokePen stylePen;

    /**
     * nextSequence raises this counter and popNesting lowers it. getDigitSubstitutionMask asserts
     * that it is zero, so the two calls must stay balanced.
     */
    protected int nestingDepth = 0;
    /**
     * Holds three flag bits: 1 marks printing (setPrinting and isPrinting), 2 allows rotated text
     * (setTextRotate and canRotateText), and 4 is set by init when digit substitution applies.
     * init clears all of them.
     */
    protected int stateFlags = 0;
    public DeviceContext m_next;
    /**
     * Built on demand by getTextEngine. init sets it back to null so the next layout uses the new
     * SharedContext.
     */
    private TextLayout textEngine;
    private int windowOrgY;
    private int viewportOrgX;
    private int originY;
    private int viewportOrgY;
    /**
     * This is the current pen position. moveTo sets it, drawLine advances it, and applyOrigin
     * shifts it with the origin.
     */
    private int penX;
    private int penY;

    private int[] intBuffer = null;
    private int[] intBuffer2 = null;

    /**
     * Changes only bit 1 and leaves the rotation and digit-substitution bits untouched.
     */
    public void setPrinting( boolean bPrinting )
    {
        if (bPrinting)
        {
            stateFlags |= 1;
        } else
        {
            stateFlags &= ~1;
        }
    }

    /**
     * Changes only bit 2, which drawChars checks before it draws at an angle.
     */
    public void setTextRotate( boolean bRotate )
    {
        if (bRotate)
        {
            stateFlags |= 2;
        } else
        {
            stateFlags &= ~2;
        }
    }

    public boolean canRotateText()
    {
        return (stateFlags & 2) != 0;
    }

    void nextSequence()
    {
        nestingDepth++;
    }

    void popNesting()
    {
        nestingDepth--;
    }

    // Clamps the angle to [-90, 90] (91 passes through), biases it by 91 and packs it above bit 32.
    public static long getRotationValue( int angle )
    {
        if (angle != 91)
        {
            if (angle < -90)
            {
                angle = -90;
            } else if (angle > 90)
            {
                angle = 90;
            }
        }

        // Worked values: -90 gives 1<<32, 0 gives 91<<32, 120 is clamped to 90 and gives 181<<32,
        // and 91 gives 182<<32. The biased value stays below 256, so it fits in bits 32 to 39 and
        // does not overlap getIndentValue's bits.
        return ((long)(angle + 91)) << 32;
    }

    public static long getIndentValue( int nIndent )
    {
        // Places the indent from bit 40 upward, above the rotation byte. A negative indent
        // sign-extends into every higher bit.
        return ((long)nIndent) << 40;
    }

    public void init( Object printDc, Object cinfo, ChartSetup adapter, boolean screenMode,
        SharedContext sharedContext )
    {
        this.screenMode = screenMode;
        this.adapter = adapter;
        // Clearing the flags here drops any earlier printing or rotation setting, so callers set
        // those again after init.
        stateFlags = 0;
        currentPen = stylePen = new StrokePen();
        currentBrush = solidBrush = new SolidBrush();
        currentFont = new Font( sharedContext );
        setScale( 100 );
        // Until a real resolution is set, both logical resolutions stay -1, so the twips
        // conversions return negative values.
        setPixelRes( -1.0, -1.0 );
        penY = 0;
        penX = 0;
        viewportOrgY = 0;
        viewportOrgX = 0;
        windowOrgY = 0;
        windowOrgX = 0;
        originY = 0;
        originX = 0;
        // With fontRes and fontScale at -1, the next setFont sees different values and realizes
        // the font through setFnt.
        fontRes = -1;
        fontScale = -1;
        imageMap = null;

        this.sharedContext = sharedContext;
        textEngine = null; // force creation at next opportunity
        if (this.sharedContext == null)
        {
            throw new AssertionError();
        }

        // Only the low 11 bits of the locale are compared. Bit 4 is set only for value 0x32 with a
        // nonzero digit substitution; every other locale leaves it off.
        switch (sharedContext.getUILocale()
                    & 2047) {
        case 0x32:
            if (sharedContext.getDigitSubstitution() != 0)
            {
                stateFlags |= 4;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Drops the pen, brush and font references. The shape and text methods dereference these, so
     * init has to run again before further drawing.
     */
    public void dispose()
    {
        stylePen = null;
        currentPen = null;
        currentBrush = null;
        currentFont = null;
    }

    public void translate( int deltaX, int deltaY )
    {
        // When isDefaultInfo reports true, this call does nothing. The base class always reports
        // false.
        if (!isDefaultInfo())
        {
            PanePainter transform = getTransform();
            if (transform == null)
            {
                throw new AssertionError();
            }

            // The shifted transform is written back through setTransform, so the translation
            // reaches the device state.
            transform.translate( deltaX, deltaY );
            setTransform( transform );
        }
    }

    public abstract void setXORMode();

    public abstract void setPaintMode();

    public abstract void fillRect( int x, int y, int width, int height );

    /**
     * This rounded variant takes corner coordinates, unlike the width-and-height fillRect. The
     * rounded rectangle method converts them to a size before it frames.
     */
    public abstract void fillRect( int left, int top, int right, int bottom, int ovalWidth, int ovalHeight );

    public abstract void frameRect( int x, int y, int width, int height );

    public abstract void fillArc( int left, int top, int right, int bottom, int startAngle, int sweep );

    public abstract void frameArc( int left, int top, int right, int bottom, int startAngle, int sweep );

    public abstract void fillOval( int nLeft, int nTop, int nRight, int nBottom );

    public abstract void frameOval( int left, int top, int right, int bottom );

    /**
     * The callers in this class pass a width and a height in the last two slots (see clip, clipEx
     * and saveClip(IntRect)).
     */
    public abstract void setClipRect( int left, int top, int right, int bottom );

    public abstract Frame2 getClipBounds();

    public abstract void saveClipArea();

    public abstract void restoreClipArea();

    /**
     * Treats the arrays as starting at point 0.
     */
    public final void fillPolygon( int[] xArray, int[] yArray, int nPoints )
    {
        fillPolygon( xArray, yArray, 0, nPoints );
    }

    public abstract void fillPolygon( int[] xArray, int[] yArray, int nFirstPoint, int nPoints );

    public abstract void fillPolygon( Polygon poly );

    public abstract void framePolygon( Polygon poly );

    public abstract void line( int x1, int y1, int x2, int y2 );

    public abstract void polyLine( int[] aX, int[] aY, int nPoints );

    public abstract int getAverageCharWidth();

    public abstract int getTextWidth(String str);
    public abstract int getTextWidth( char[] pChars, int nFirst, int nCount );
    public abstract int getTextWidthWithRotation( char[] pChars, int nFirst, final int nCount, int rotation );
    public abstract int getTextWidth(char pc);
    public abstract int getTextHeight();
    public abstract int getTextAscent();
    public abstract int getLeading();
    public abstract void drawText( char[] pChars, int nFirst, int nCount, int nLeft, int nTop );
    public abstract void drawText( char[] pChars, int nFirst, int nCount, int nLeft, int nTop, double dAngle );
    public abstract int getTextDescent();
    public abstract void copyArea( int xOrigin, int yOrigin, int toX, int toY, int width, int height );
    public abstract Object getGraphics();

    public abstract void setFnt( Font font, int nScale, int nyHdpi );


    public abstract DeviceContext createBufferedImageDC();

    public abstract PanePainter getTransform();

    public abstract PanePainter setTransform( PanePainter transform );

    public ChartSetup getAdapter()
    {
        return adapter;
    }

    /**
     * Zoom percent applied to the pixel resolution; 100 leaves it unchanged.
     */
    private int scale = 100;

    public void setScale(int scale)
    {
        this.scale = scale;
        updateLogicalRes();
    }

    public int getScale()
    {
        return scale;
    }

    /**
     * Device pixels per inch, since the conversions divide twips by 1440. It stays -1 until
     * setPixelRes is called.
     */
    private double pixelResX = -1.0;

    private double pixelResY = -1.0;

    private double logicalResX = -1.0;

    private double logicalResY = -1.0;

    /**
     * For example, resX 96 at scale 150 gives logicalResX 144, so 1440 twips maps to 144 pixels.
     */
    public void setPixelRes( double resX, double resY )
    {
        pixelResX = resX;
        pixelResY = resY;
        updateLogicalRes();
    }

    /**
     * Both setScale and setPixelRes call this, so the logical values always follow whichever input
     * changed last.
     */
    private void updateLogicalRes()
    {
        logicalResX = applyScale( pixelResX, scale );
        logicalResY = applyScale( pixelResY, scale );
    }

    public int twips2DeviceX(int twips)
    {
        return round( twips2DeviceX( (double)twips ) );
    }

    public int twips2DeviceY(int twips)
    {
        return round( twips2DeviceY( (double)twips ) );
    }

    /**
     * The argument named percent is the value being scaled. At 100 it is returned unmultiplied,
     * with no floating-point drift.
     */
    private static double applyScale( double percent, int scale )
    {
        if (scale != 100)
        {
            return percent * (scale / 100.0);
        }

        return percent;
    }

    private static int scaleAndRound(double dValue, int scale)
    {
        return round( applyScale( dValue, scale ) );
    }

    /**
     * Scales by resolution first and then by screen percent. Example: 720 twips at 96 gives 48,
     * and screen 200 doubles that to 96.
     */
    public static int twips2Device(int twips, int scale, int screen)
    {
        return scaleAndRound( twipsToDevice( twips, scale ), screen );
    }

    /**
     * 1440 twips make one inch, so twips/1440 is inches, multiplied here by pixels per inch.
     */
    private static double twipsToDevice(double twips, double scale)
    {
        return twips / 1440.0 * scale;
    }

    public double twips2DeviceX( double twips )
    {
        return twipsToDevice( twips, logicalResX );
    }

    public double twips2DeviceY( double twips )
    {
        return twipsToDevice( twips, logicalResY );
    }

    /**
     * Every integer conversion in this class goes through this one rounding helper.
     */
    public static int round(double value)
    {
        return NumericUtils.roundInt( value );
    }

    public int device2TwipsX(int device)
    {
        return round( device2TwipsX( (double)device ) );
    }

    public int device2TwipsY(int device)
    {
        return round( device2TwipsY( (double)device ) );
    }

    /**
     * This is the inverse of twipsToDevice. A zero resolution divides by zero and yields an
     * infinite or NaN double, not an exception.
     */
    private static double deviceToTwips(double device, double scale)
    {
        return device / scale * 1440.0;
    }

    public double device2TwipsX( double device )
    {
        return deviceToTwips( device, logicalResX );
    }

    public double device2TwipsY( double device )
    {
        return deviceToTwips( device, logicalResY );
    }

    /**
     * The actual value ignores zoom, while getLogPixelsX includes it.
     */
    public int getActualPixelsX()
    {
        return round( pixelResX );
    }

    public int getLogPixelsX()
    {
        return round( logicalResX );
    }

    public double getLogicalResolutionX()
    {
        return logicalResX;
    }

    public int getActualPixelsY()
    {
        return round( pixelResY );
    }

    public int getLogPixelsY()
    {
        return round( logicalResY );
    }

    public double getLogicalResolutionY()
    {
        return logicalResY;
    }

    public ExcelPalette getPalette()
    {
        // getView is called again for each check. Any null link in adapter, view or palette raises
        // AssertionError.
        if ( (adapter != null) && (adapter.getView() != null) &&
            (adapter.getView().getPalette() != null) )
        {
            return adapter.getView().getPalette();
        } else
        {
            throw new AssertionError();
        }
    }

    public int getPixelsPerPointX()
    {
        // 72 points make one inch. At logical resolution 144 this returns 2, and the half-point
        // variant below returns 1.
        return round( logicalResX / 72 );
    }

    public int getPixelsPerPointY()
    {
        return round( logicalResY / 72 );
    }

    public int getPixelsPerHalfPointX()
    {
        return round( logicalResX / 144 );
    }

    public int getPixelsPerHalfPointY()
    {
        return round( logicalResY / 144 );
    }

    public void setNullFill()
    {
        setFill( 0, 0, 0 );
    }

    /**
     * Resets the pattern to 1 but keeps the brush's current fill and pattern colours.
     */
    public void setSolidFill()
    {
        setFill( 1, solidBrush.getFillColor(), solidBrush.getPatternColor() );
    }

    /**
     * Used by the bevel painters; sets pattern 1 with background index 0.
     */
    public void setFill(int colorIndex)
    {
        setFill( 1, colorIndex, 0 );
    }

    /**
     * Copies the argument into the internal brush, so the caller's object is not retained.
     * fillWithColor relies on this to restore its saved copy.
     */
    public void setFill(SolidBrush cb1)
    {
        solidBrush.copy( cb1 );
        currentBrush = solidBrush;
    }

    public void setFill( int pattern, int fgColorIndex, int bkColorIndex )
    {
        // Pattern 89 is rejected with AssertionError before the brush changes.
        if (pattern == 89)
        {
            throw new AssertionError();
        }
        solidBrush.set( pattern, fgColorIndex, bkColorIndex, false );
        currentBrush = solidBrush;
    }

    public void setFill(Brush cb1)
    {
        // Any Brush that is not a SolidBrush fails the cast with ClassCastException.
        setFill( (SolidBrush)cb1 );
    }

    public void setPen(Pen cp1)
    {
        // Any Pen that is not a StrokePen fails the cast with ClassCastException.
        setPen( (StrokePen)cp1 );
    }

    public void setPen(StrokePen cp1)
    {
        setPen( cp1.getStyle(), cp1.getWeight(), cp1.getColor() );
    }

    public void setNullPen()
    {
        setPen( 255, 0, 0 );
    }

    public void setPen(int colorIndex)
    {
        setPen( 1, 0, colorIndex );
    }

    public void setPen(int nWeight, int colorIndex)
    {
        setPen( 1, nWeight, colorIndex );
    }

    /**
     * Parameter order is pattern, weight, colour, but stylePen.set takes the colour before the
     * weight.
     */
    public void setPen( int patternIndex, int nWeight, int strokeColorIndex )
    {
        stylePen.set( patternIndex, strokeColorIndex, nWeight, false );
        currentPen = stylePen;

    }

    /**
     * Subclasses read these while drawing. The composite shape methods test isHollow and isNull on
     * them to decide whether to fill or frame.
     */
    protected Pen currentPen;
    protected Brush currentBrush;
    /**
     * Scratch copy that fillWithColor uses to put the brush back after a one-off fill.
     */
    private SolidBrush savedBrush = new SolidBrush();
    private int clipState = 0;

    /**
     * Converts right and bottom to a size. Returns 3 when getClipBounds afterwards reports
     * positive width and height, and 2 otherwise. For example, left equal to right requests a
     * zero-width clip and returns 2.
     */
    public int clipEx(int left, int top, int right, int bottom)
    {
        setClipRect( left, top, right - left, bottom - top );
        Frame2 clipBounds = getClipBounds();
        return clipBounds.width > 0 && clipBounds.height > 0 ? 3 : 2;
    }

    public int clipEx(IntRect rect)
    {
        return clipEx( rect.left, rect.top, rect.right, rect.bottom );
    }
    public abstract void clip( int[] xPoints, int[] yPoints, int nPoints );
    /**
     * Only saves the clip; restoreClip must follow to undo it.
     */
    public void saveClip()
    {
        saveClipArea();
    }
    // Shifts the transform so the drawing origin follows the viewport origin.
    protected void applyOrigin()
    {
        // Worked example: with all origins at 0, setViewportOrg(50, 0) translates by 50 and leaves
        // originX at -50. A later setViewportOrg(80, 0) gives -50 - 0 + 80 = 30, so only the
        // 30-pixel difference is applied. originX keeps the negated total shift, which makes each
        // call relative.
        int totalX = originX - windowOrgX + viewportOrgX;
        int totalY = originY - windowOrgY + viewportOrgY;
        translate( totalX, totalY );
        originX -= totalX;
        originY -= totalY;
        // Shifting the pen by the same amount keeps it on the same device point under the new
        // origin.
        penX -= totalX;
        penY -= totalY;
    }

    public void setViewportOrg( int x, int y )
    {
        viewportOrgX = x;
        viewportOrgY = y;
        applyOrigin();
    }

    public abstract short getAntialiasing();

    public abstract short setAntialiasing( short hint );

    public void arc( int left, int top, int right, int bottom, int startAngle, int sweep )
    {
        if (!currentBrush.isHollow())
        {
            fillArc( left, top, right, bottom, startAngle, sweep );
        }

        if (!currentPen.isNull())
        {
            frameArc( left, top, right, bottom, startAngle, sweep );
        }
    }

    public void rectangle( Frame2 rect )
    {
        rectangle( rect.x, rect.y, rect.width, rect.height );
    }

    /**
     * Fills before framing so the outline is drawn over the fill. Either step is skipped on its
     * own when the brush is hollow or the pen is null.
     */
    public void rectangle( int left, int top, int width, int height )
    {
        if (!currentBrush.isHollow())
        {
            fillRect( left, top, width, height );
        }

        if (!currentPen.isNull())
        {
            frameRect( left, top, width, height );
        }
    }

    public void rectangle( int left, int top, int right, int bottom, int ovalWidth, int ovalHeight )
    {
        if (!currentBrush.isHollow())
        {
            fillRect( left, top, right, bottom, ovalWidth, ovalHeight );
        }

        if (!currentPen.isNull())
        {
            // The frame ignores the oval corners and normalizes reversed corners. Left 50 and
            // right 10 give x 10 and width 40.
            frameRect( NumericUtils.min( left, right ), NumericUtils.min( top, bottom ), Math.abs( right - left ),
                Math.abs( bottom - top ) );
        }
    }

    public void frameRect( Frame2 rect )
    {
        frameRect( rect.x, rect.y, rect.width, rect.height );
    }

    /**
     * Scratch rectangle that invert(Region, …) resets before each intersection.
     */
    private IntRect invertRect = new IntRect();

    public void invert( int left, int top, int width, int height )
    {
        // XOR mode lasts only for this call. What gets drawn depends on the current brush and pen,
        // as in rectangle.
        setXORMode();
        rectangle( left, top, width, height );
        setPaintMode();

    }

    public void invert( Polygon polygon )
    {
        setXORMode();
        polygon( polygon );
        setPaintMode();
    }

    public void oval( int left, int top, int right, int bottom )
    {
        if (!currentBrush.isHollow())
        {
            fillOval( left, top, right, bottom );
        }

        if (!currentPen.isNull())
        {
            frameOval( left, top, right, bottom );
        }
    }

    public abstract void drawImage( ImageProvider image, IntRect rect );

    /**
     * Passes its last two arguments to fillRect as width and height, and ignores the brush's
     * hollow state.
     */
    public void patInvert( int nLeft, int nTop, int nRight, int nBottom )
    {
        setXORMode();
        fillRect( nLeft, nTop, nRight, nBottom );
        setPaintMode();
    }

    public abstract void drawIcon( IconProvider icon, int nXLeft, int nYTop );

    /**
     * Draws nothing when the brush is hollow; the pen is ignored.
     */
    public void patCopy( int nLeft, int nTop, int nRight, int nBottom )
    {
        if (!currentBrush.isHollow())
        {
            fillRect( nLeft, nTop, nRight, nBottom );
        }
    }

    public void fillWithColor( int nLeft, int nTop, int nRight, int nBottom, int colorIndex )
    {
        // Saves the internal brush before setFill(colorIndex) replaces it. The closing
        // setFill(savedBrush) copies it back and points currentBrush at it.
        savedBrush.copy( solidBrush );
        setFill( colorIndex );
        fillRect( nLeft, nTop, nRight, nBottom );
        setFill( savedBrush );
    }

    public void blackness( int nLeft, int nTop, int nRight, int nBottom )
    {
        // This is fillWithColor with colour index 4, so the caller's brush is restored afterwards.
        fillWithColor( nLeft, nTop, nRight, nBottom, 4 );
    }

    public void clip(int xleft, int xtop, int xright, int xbottom)
    {
        // Example: (10, 20, 110, 70) becomes a clip at (10, 20) with size 100 by 50.
        setClipRect( xleft, xtop, xright - xleft, xbottom - xtop );
    }

    public void clip(IntRect cr1)
    {
        clip( cr1.left, cr1.top, cr1.right, cr1.bottom );
    }

    public void clip(Frame2 cr1)
    {
        // A Frame2 already carries width and height, so they are passed through unchanged.
        setClipRect( cr1.x, cr1.y, cr1.width, cr1.height );
    }

    /**
     * The last two arguments go straight to setClipRect's size slots. saveClip(IntRect) below
     * converts to width and height before calling here.
     */
    public void saveClip( int left, int top, int right, int bottom )
    {
        saveClipArea();
        setClipRect( left, top, right, bottom );
    }

    public void saveClip( IntRect clipRect )
    {
        saveClip( clipRect.left, clipRect.top, clipRect.right - clipRect.left, clipRect.bottom - clipRect.top );
    }

    public abstract float getOpacity();

    public abstract float setOpacity( float fOpacity );

    public void restoreClip()
    {
        restoreClipArea();
    }

    /**
     * Same fill-then-outline rule as rectangle. The outline is the polyLine through the given
     * points.
     */
    public void polygon( int[] xArray, int[] yArray, int nPoints )
    {
        if (!currentBrush.isHollow())
        {
            fillPolygon( xArray, yArray, nPoints );
        }

        if (!currentPen.isNull())
        {
            polyLine( xArray, yArray, nPoints );
        }

    }

    public void polygon( Polygon poly )
    {
        if (!currentBrush.isHollow())
        {
            fillPolygon( poly );
        }

        if (!currentPen.isNull())
        {
            framePolygon( poly );
        }

    }

    /**
     * Only records the pen position; nothing is drawn.
     */
    public void moveTo( int nPenX, int nPenY )
    {
        penX = nPenX;
        penY = nPenY;
    }

    public void lineTo( int nPenX, int nPenY )
    {
        drawLine( penX, penY, nPenX, nPenY );
    }

    /**
     * The pen position advances even when the pen is null. A following lineTo therefore continues
     * from the new point whether or not this segment was visible.
     */
    public void drawLine( int nPenX, int nPenY, int nNewPenX, int nNewPenY )
    {
        if (!currentPen.isNull())
        {
            line( nPenX, nPenY, nNewPenX, nNewPenY );
        }
        penX = nNewPenX;
        penY = nNewPenY;
    }

    public void drawSegment( LineShape line )
    {
        drawLine( line.x1, line.y1, line.x2, line.y2 );
    }

    public void invert( Region region )
    {
        // The window from -100000 to 100000 on each axis lets every region rectangle through
        // unless it reaches beyond that range.
        invert( region, -100000, -100000, 200000, 200000 );
    }

    public void invert( Region region, int left, int top, int width, int height )
    {
        // An empty region returns before switching to XOR mode.
        int nrRects = region.getNrRects();
        if (nrRects != 0)
        {
            setXORMode();
            for (int i = 0; i < nrRects; i++)
            {
                // intersect changes invertRect in place (its fields are read afterwards), so the
                // window is set again for every region rectangle. Rectangles with no overlap are
                // skipped.
                invertRect.set( left, top, left + width, top + height );
                if (invertRect.intersect( region.getRect( i ) ))
                {
                    fillRect( invertRect.left, invertRect.top, invertRect.getWidth(), invertRect.getHeight() );
                }
            }
            setPaintMode();
        }
    }

    private IntRect textRect = new IntRect();

    public void drawText( MutableText pszText, Frame2 rect, long lUserData )
    {
        // Copies into the shared IntRect, draws, then writes back only width and height; the
        // rectangle's x and y stay as they were.
        textRect.set( rect );
        drawText( pszText, textRect, lUserData );
        rect.width = textRect.getWidth();
        rect.height = textRect.getHeight();
    }

    public void drawText( MutableText pszText, Frame2 rect, TextFormat tfFormat )
    {
        textRect.set( rect );
        drawText( pszText, textRect, tfFormat );
        rect.width = textRect.getWidth();
        rect.height = textRect.getHeight();
    }

    public void drawText( MutableText pszText, Frame2 rect, TextFormat tfFormat, long lUserData )
    {
        textRect.set( rect );
        drawText( pszText, textRect, tfFormat, lUserData );
        rect.width = textRect.getWidth();
        rect.height = textRect.getHeight();
    }

    /**
     * The layout is created on first use with the context's SharedContext. It stays until init
     * clears it.
     */
    protected TextLayout getTextEngine()
    {
        if (textEngine == null)
        {
            textEngine = new TextLayout( null, sharedContext );
        }

        return textEngine;
    }

    protected final long getDigitSubstitutionMask( char[] text, int start, int length )
    {
        // The call is allowed only when init set bit 4 and nestingDepth is zero; otherwise it
        // raises AssertionError.
        if (!((stateFlags & 4) != 0
                    && (nestingDepth == 0)))
        {
            throw new AssertionError(
                "Shouldn't call this when there is no possibility of digit substitution");
        }
        long mask = 0;

        boolean isCtx = getTextEngine().getLayoutInfo()
                    .resolveContextReadingOrder( text, start, length ) == 2;

        // A reading order of 2 gives 2<<28 (0x20000000), and anything else gives 1<<28
        // (0x10000000). These bits lie inside the 0x30000000 mask that textOut accepts as flags.
        mask = (isCtx ? 2 : 1) << 28;

        // The mask is returned at the first ASCII digit in the range. For example, "ab3" returns
        // it, while text without digits returns 0 even though the reading order was already
        // resolved.
        for (int i = start, end = start
                    + length; i < end; ++i)
        {
            char ch = text[i];

            if ((ch <= '9') && (ch >= '0'))
            {
                return mask;
            }
        }

        return 0;
    }

    /**
     * Every drawText that takes a rectangle hands this context to TextLayout, which calls back
     * into the primitives here. This overload passes drawing code 0.
     */
    public void drawText( MutableText pszText, IntRect boundingRect, TextFormat format )
    {
        TextLayout textEngine = getTextEngine();
        textEngine.drawText( this, pszText, boundingRect, format, 0L );
    }

    public void drawText( MutableText pszText, IntRect boundingRect, TextFormat format, long drawingCode )
    {
        TextLayout textEngine = getTextEngine();
        textEngine.drawText( this, pszText, boundingRect, format, drawingCode );
    }

    public void drawText( RichText2 pszText, IntRect boundingRect, long drawingCode )
    {
        TextLayout textEngine = getTextEngine();
        textEngine.drawText( this, pszText, boundingRect, drawingCode );
    }

    public void drawText( MutableText pszText, IntRect boundingRect, long drawingCode )
    {
        // Passes no previous font runs.
        drawText( pszText, boundingRect, drawingCode, null );
    }

    public void drawText( MutableText pszText, IntRect boundingRect, long drawingCode, FontRuns pPrevAttribs )
    {
        TextLayout textEngine = getTextEngine();
        textEngine.drawText( this, pszText, boundingRect, drawingCode, pPrevAttribs );
    }

    public final void textOut( MutableText str, IntRect pRect, IntRect clipRect, FontRuns pPrevAttribs )
    {
        // Clipping is always requested, starting at the rectangle's top-left corner.
        textOut( pRect.left, pRect.top, true, clipRect, str, pPrevAttribs );
    }

    /**
     * Draws a formatted line in runs split at the space positions, with the baseline at top plus
     * ascent. clipRect must be non-null, and the clip is saved only when the line's rectangle is
     * not fully inside it.
     */
    public void textOut( FormatBuffer pslb, IntRect pRect, IntRect clipRect )
    {
        int i = 0;
        int x = pRect.left;
        int y = pRect.top + getTextAscent();
        boolean clip = !clipRect.contains( pRect );
        if (clip)
        {
            saveClip( clipRect );
        }
        for (int j = 0; j < pslb.m_nSpaceChars; ++j)
        {
            CharPosition xSpacePos = pslb.m_spaceChars[j];
            int pos = xSpacePos.m_nPos;
            // Each run ends just before a space. The next run starts at that space index, and x
            // moves on by the two width fields of that CharPosition.
            drawChars( pslb, i, pos - i, x, y );
            i = pos;
            x += (xSpacePos.m_nWidthOfStringBefore + xSpacePos.m_nCharWidth);
        }
        drawChars( pslb, i, pslb.m_nLength - i, x, y );
        if (clip)
        {
            restoreClip();
        }
    }

    public final void textOut( int x, int y, boolean bClipText, IntRect clipRect, MutableText str,
        FontRuns pPrevAttribs )
    {
        textOut( x, y, bClipText, clipRect, str, 0, str.m_nLength, pPrevAttribs );
    }

    public final void textOut( int x, int y, boolean bClipText, IntRect clipRect, MutableText str, int nTxtOffset,
        int nLength, FontRuns pPrevAttribs )
    {
        textOut( x, y, bClipText, clipRect, str, nTxtOffset, nLength, pPrevAttribs, 0L );
    }

    public final void textOut( int x, int y, boolean bClipText, IntRect clipRect, MutableText str )
    {
        textOut( x, y, bClipText, clipRect, str, null );
    }

    public void textOut( int x, int y, boolean bClipText, IntRect clipRect, MutableText str, int nTxtOffset,
        int nLength, FontRuns pPrevAttribs, long flags )
    {
        // Only bits within 0x30000000 are allowed, which are the bits getDigitSubstitutionMask
        // produces. Any other bit raises AssertionError.
        if ((flags & ~0x30000000L) != 0)
        {
            throw new AssertionError();
        }
        // A zero or negative length draws nothing and leaves the clip alone.
        if (nLength > 0)
        {
            boolean reset = false;
            if (bClipText)
            {
                reset = clipTextIfNeeded( str, nTxtOffset, nLength, x, y, clipRect );
            }

            if ((pPrevAttribs == null) && (flags == 0))
            {
                // This fast path is used with no previous runs and no flags. The baseline is top
                // plus ascent plus half the leading, rounded half up; leading 5 adds 3.
                drawChars( str, nTxtOffset, nLength, x, y + getTextAscent() + (int)((getLeading() / 2.0) + 0.5) );
            } else
            {
                getTextEngine().textOut( this, x, y, str, nTxtOffset, nLength, pPrevAttribs, flags );
            }

            // The clip is restored only if clipTextIfNeeded saved one, so each save gets exactly
            // one restore.
            if (reset)
            {
                restoreClip();
            }
        }
    }

    /**
     * Underline and strikeout use the current text colour at weight 1, and the new pen stays in
     * place afterwards.
     */
    public void drawChars( MutableText str, int nTxtOffset, int nNumChars, int nXPos, int nYPos )
    {
        if (nNumChars != 0)
        {
            drawText( str.m_chars, nTxtOffset, nNumChars, nXPos, nYPos );

            if (currentFont.m_bStrikeout || currentFont.m_bUnderline)
            {
                setPen( 1, 1, textColor );

                int right = nXPos + getTextExtentX( str, nTxtOffset, nNumChars );

                if (currentFont.m_bUnderline)
                {
                    // With integer division, ascent 12 and descent 4 put the underline 2 below the
                    // baseline and the strikeout 4 above it.
                    drawLine( nXPos, nYPos + getTextDescent() / 2, right, nYPos + getTextDescent() / 2 );
                }

                if (currentFont.m_bStrikeout)
                {
                    drawLine( nXPos, nYPos - getTextAscent() / 3, right, nYPos - getTextAscent() / 3 );
                }
            }
        }

    }

    public void drawChars( MutableText str, int nTxtOffset, int nNumChars, int nXPos, int nYPos, double dAngle )
    {
        // The angle is in radians, since it feeds Math.sin and Math.cos. With a zero angle, or
        // while bit 2 is off, text is drawn unrotated and the angle is ignored.
        if (dAngle != 0.0 && canRotateText())
        {

            if (nNumChars != 0)
            {
                drawText( str.m_chars, nTxtOffset, nNumChars, nXPos, nYPos, dAngle );

                if (currentFont.m_bStrikeout || currentFont.m_bUnderline)
                {
                    setPen( 1, 20, textColor );

                    double dSin = Math.sin( dAngle );
                    double dCos = Math.cos( dAngle );
                    int strLen = getTextExtentX( str, nTxtOffset, nNumChars );

                    if (currentFont.m_bUnderline)
                    {
                        // The underline runs from the start point along (cos, sin) for the text's
                        // width. At pi/2 with width 100 from (0, 0), it ends at (0, 100).
                        drawLine( nXPos, nYPos, (int)(nXPos + strLen * dCos + 0.5), (int)(nYPos + strLen * dSin + 0.5) );
                    }

                    if (currentFont.m_bStrikeout)
                    {
                        // The strikeout is moved perpendicular to the text by half the text height
                        // minus the descent, along (sin, -cos). Adding 0.5 before the int cast
                        // rounds halves up only for non-negative values.
                        int nStrikeoutXPos = (int)(nXPos - dSin * getTextDescent() + dSin * (getTextHeight() / 2)
                            + 0.5);
                        int nStrikeoutYPos = (int)(nYPos + dCos * getTextDescent() - dCos * (getTextHeight() / 2)
                            + 0.5);

                        drawLine( nStrikeoutXPos, nStrikeoutYPos, (int)(nStrikeoutXPos + strLen * dCos + 0.5),
                            (int)(nStrikeoutYPos + strLen * dSin + 0.5) );
                    }
                }
            }

        } else
        {
            drawChars( str, nTxtOffset, nNumChars, nXPos, nYPos );
        }
    }

    public Pen getCurrentPen()
    {
        return currentPen;
    }

    public Brush getCurrentBrush()
    {
        return currentBrush;
    }

    public Font getCurrentFont()
    {
        return currentFont;
    }

    protected Font currentFont;

    protected boolean isSameFont( Font font )
    {
        // A colour index of -1, set by setFont(null), forces a mismatch. A null current name
        // matches any name.
        boolean returnVal = (currentFont.getColor().getIndex() != -1)
            && (currentFont.m_nHeight == font.m_nHeight) &&
            (currentFont.m_bBold == font.m_bBold) && (currentFont.m_bItalic == font.m_bItalic) &&
            ((currentFont.m_name == null) || (currentFont.m_name.equals( font.m_name ) == true));
        // The font is copied in whatever the comparison result, so the returned value describes
        // the font that was current before this call.
        currentFont.copy( font );
        return returnVal;
    }

    public void setFont( Font font, int scale, int resolution )
    {
        if (font == null)
        {
            fontScale = -1;
            fontRes = -1;
            cachedScale = -1;
            currentFont.setColor( new ColorValue( -1 ) );

        } else
        {
            // Text colour follows each non-null font, even when the font needs no new realization.
            textColor = font.getColor().getIndex();
            // setFnt runs again when the font, scale, resolution or zoom has changed. Example:
            // setScale(150) after a setFont makes getScale differ from cachedScale, so the next
            // setFont realizes the font again.
            if ( (!isSameFont( font ) ||
                (scale != fontScale) ||
                (resolution != fontRes) ||
                (getScale() != cachedScale)) )
            {
                fontScale = scale;
                fontRes = resolution;
                cachedScale = getScale();
                setFnt( font, scale, resolution );
            }
        }
    }

    public void setFont(Font font)
    {
        // Uses scale 100 and the zoomed vertical resolution.
        setFont( font, 100, getLogPixelsY() );
    }

    public void setTextColor( int colorIndex )
    {
        textColor = colorIndex;
        // Replaces the current font's colour as well, so text colour and font colour stay in step.
        currentFont.setColor( new ColorValue( textColor ) );
    }

    public int getFontRes()
    {
        // Before any font is set, the current zoomed vertical resolution is returned.
        return ((fontRes != -1) ? fontRes : getLogPixelsY());
    }

    public int getFontScale()
    {
        return ((fontScale != -1) ? fontScale : 100);
    }

    /**
     * Previous font scale set.
     */

    private int fontScale = -1;

    /**
     * Previous screen resolution set.
     */

    private int fontRes = -1;

    /**
     * Current text color.
     */

    protected int textColor;

    /**
     * If currentFont changes size, need to reset.
     */

    private int cachedScale = -1;

    /**
     * Does nothing here, so pieSlice produces output only where a subclass overrides these two
     * methods.
     */
    public void fillPieSlice( double x, double y, double width, double height, double startAngle, double sweep )
    {
    }

    public void framePieSlice( double x, double y, double width, double height, double startAngle, double sweep )
    {
    }

    public void pieSlice( double x, double y, double width, double height, double startAngle, double sweep )
    {
        if (!currentBrush.isHollow())
        {
            fillPieSlice( x, y, width, height, startAngle, sweep );
        }

        if (!currentPen.isNull())
        {
            framePieSlice( x, y, width, height, startAngle, sweep );
        }
    }

    public SharedContext getGroup()
    {
        return sharedContext;
    }

    private ImageMap imageMap = null;

    public void setImageMap(ImageMap imageMap)
    {
        this.imageMap = imageMap;
    }

    public ImageMap getImageMap()
    {
        return imageMap;
    }

    /**
     * Only stored and returned here.
     */
    private boolean scaleBrushes = false;

    public boolean isScaleBrushes()
    {
        return scaleBrushes;
    }

    public void setScaleBrushes( boolean scaleBrushes )
    {
        this.scaleBrushes = scaleBrushes;
    }

    public int getLineOffsetX(Pen pen)
    {
        // The pen weight is taken as twips. At 96 pixels per inch, weight 30 gives 2 pixels and
        // returns 0, weight 15 gives 1 and returns 1, and weight 0 returns 1.
        int nWidth = twips2DeviceX( pen.getWeight() );

        if ( ( nWidth > 0 ) && ( nWidth % 2 == 0 ) )
        {
            return 0;
        }
        return 1;
    }

    public int getLineOffsetY(Pen pen)
    {
        int nWidth = twips2DeviceY( pen.getWeight() );

        if ( ( nWidth > 0 ) && ( nWidth % 2 == 0 ) )
        {
            return 0;
        }
        return 1;
    }

    private int originX;

    private static int percentOf( int device, int screen )
    {
        // Multiplies as a long so large values cannot overflow before the division, then truncates
        // toward zero.
        return (int)((long)device * screen / 100);
    }

    protected static int percentOf( int value, int percent, boolean precise )
    {
        // Example with value 7 at 95 percent: the precise path rounds 6.65 to 7, while the
        // truncating path returns 6.
        if (percent == 100)
        {
            return value;
        } else if (precise)
        {
            return scaleAndRound( value, percent );
        } else
        {
            return percentOf( value, percent );
        }
    }

    public int getPercentOfTextHeight( int percent, boolean precise )
    {
        return percentOf( getTextHeight(), percent, precise );
    }

    public int getPercentOfTextAscent( int percent, boolean precise )
    {
        return percentOf( getTextAscent(), percent, precise );
    }

    public int getCenterX( int left, int width, boolean precise )
    {
        // For odd widths, integer division drops the half (width 7 gives 3), while the precise
        // path passes 3.5 to round.
        return (left + ((precise) ? round( width / 2.0 ) : width / 2));
    }

    public int getCenterY( int top, int height, boolean precise )
    {
        return (top + ((precise) ? round( height / 2.0 ) : height / 2));
    }

    public int getLeftFromCenter( int centerX, int width, boolean precise )
    {
        return (centerX - ((precise) ? round( width / 2.0 ) : width / 2));
    }

    public int getTopFromCenter( int centerY, int height, boolean precise )
    {
        return (centerY - ((precise) ? round( height / 2.0 ) : height / 2));
    }

    public boolean isAntialiasingOn()
    {
        // Only a hint value of 1 counts as on.
        return ( getAntialiasing() == 1 );
    }

    public int twips2DrawX( int x )
    {
        return twips2DeviceX( x );
    }

    /**
     * The mappings between device and draw coordinates are identities here.
     */
    public int device2DrawX( int x )
    {
        return x;
    }

    public int draw2DeviceX( int x )
    {
        return x;
    }

    public int draw2DeviceY( int y )
    {
        return y;
    }

    /**
     * translate checks this; returning true turns translation off.
     */
    public boolean isDefaultInfo()
    {
        return false;
    }

    protected int getFontHeightDevice( Font font, int screen, int percent )
    {
        // percent acts as a resolution. Height 240 at 96 gives 240*96/1440 = 16.
        double fontHeight = ((double)font.m_nHeight * percent);
        // The screen percent is applied only when the zoomed vertical resolution differs from
        // percent, so a resolution that is already zoomed is not scaled twice. With 96 pixels per
        // inch and screen 200, percent 96 yields 32, and percent 192 also yields 32.
        if ((screen != 100) && (scaleAndRound( getLogPixelsY(), screen ) != percent))
        {
            return scaleAndRound( fontHeight / 1440.0, screen );
        } else
        {
            return round( fontHeight / 1440.0 );
        }
    }

    public boolean isPrinting()
    {
        return ((stateFlags & 1) != 0);
    }

    private int windowOrgX;

    public void getTextExtent( MutableText pChars, IntSize ptSize )
    {
        ptSize.cx = getTextExtentX( pChars );
        // The height is the font's line height and does not depend on the characters measured.
        ptSize.cy = getTextHeight();
    }

    public void getTextExtent( MutableText pstrLine, int nTxtOffset, int nLineCharNum, IntSize ptSize )
    {
        ptSize.cx = getTextExtentX( pstrLine, nTxtOffset, nLineCharNum );
        ptSize.cy = getTextHeight();
    }

    public int getTextExtentX( char pc )
    {
        return getTextWidth( pc );
    }

    public int getTextExtentX( MutableText pText )
    {
        // Measures from index 0 up to the text's length.
        return getTextWidth( pText.m_chars, 0, pText.m_nLength );
    }

    public int getTextExtentX( String pChars )
    {
        return getTextWidth( pChars );
    }

    public int getTextExtentX( MutableText str, int nTxtOffset, int nNumChars )
    {
        return getTextWidth( str.m_chars, nTxtOffset, nNumChars );
    }

    // Saves the clip and clips to clipRect when the text would extend past it.
    private boolean clipTextIfNeeded( MutableText str, int nStart, int nLength, int x, int y, IntRect clipRect )
    {
        boolean reset = false;
        // A null clipRect never clips. Containment is checked against the box from (x, y) spanning
        // the text's width and line height.
        if (clipRect != null
                    && !clipRect.contains( x, y,
                        x + getTextExtentX( str, nStart, nLength ),
                        y + getTextHeight() ))
        {
            saveClip( clipRect );
            reset = true;
        }
        // True only when a clip was saved, which tells the caller to call restoreClip.
        return reset;
    }
}
