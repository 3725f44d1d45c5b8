/*
 * Anchors a shape by two cell corners plus offsets inside each corner cell, column offsets in
 * 1024ths of a column and row offsets in 256ths of a row. The getters turn a corner into a
 * fractional position, setPosition splits a fractional position back into cell and offset, and the
 * two flags map to a placement style.
 */
package app.sheet;

import sheet.core.StringException;

public class ObjectClientAnchor extends PackedArea implements ShapeAnchor
{
    /** boolean dont move. */
    public boolean m_bDontMove;

    /** boolean dont resize.
     *    @serial */
    public boolean m_bDontSize;

    /** default constructor. */
    public ObjectClientAnchor()
    {
    }

    /**
     * constructor from a drawing anchor.
     * @param obj drawing anchor
     * @param anchored 
     */
    public ObjectClientAnchor(DrawingAnchor obj, Sheet anchored)
    {
        // Takes the corners and offsets from the drawing anchor, then its two placement flags.
        super.copyFields(obj);

        this.m_bDontMove= obj.m_bDontMove;
        this.m_bDontSize= obj.m_bDontSize;
    }

    /**
     * @see ShapeAnchor#getLeft()
     */
    public double getLeft()
    {
        // Example: column 3 with m_nC1 512 gives 3.5.
        return (double)getCol1() + (m_nC1 / 1024d);
    }

    public EPlacement getPlacementStyle()
    {
        // Both flags set give free floating, the no-size flag alone gives move, and any other mix,
        // no-move alone included, gives move and size.
        if (m_bDontSize==true)
            if (m_bDontMove==true)
                return ShapeAnchor.eFreeFloating;
            else
                return ShapeAnchor.eMove;

        return ShapeAnchor.eMoveAndSize;
    }

    /**
     * @see ShapeAnchor#getRight()
     */
    public double getRight()
    {
        return (double)getCol2() + (double)m_nC2 / 1024d;
    }

    /**
     * @see ShapeAnchor#getTop()
     */
    public double getTop()
    {
        return (double)getRow1() + (double)m_nR1 / 256d;
    }

    /**
     * @see ShapeAnchor#getBottom()
     */
    public double getBottom()
    {
        return (double)getRow2() + (double)m_nR2 / 256d;
    }

    public void  setPlacementStyle(ShapeAnchor.EPlacement ePlacement)
    {
        // Values other than these three styles leave both flags unchanged.
        if (ePlacement==ShapeAnchor.eMoveAndSize)
        {
            this.m_bDontSize    = false;
            this.m_bDontMove    = false;
        }
        else if (ePlacement==ShapeAnchor.eMove)
        {
            this.m_bDontSize    = true;
            this.m_bDontMove    = false;
        }
        else if (ePlacement==ShapeAnchor.eFreeFloating)
        {
            this.m_bDontMove    = true;
            this.m_bDontSize    = true;
        }
    }

    /**
     *
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @throws StringException
     */
    public void setPosition(double left, double top, double right, double bottom)
        throws StringException
    {
        //check params: left>right, top>bottom - exception
        //and check sheet limits
        try
        {
            // Any failure of the bounds check is rethrown as StringException before any field
            // changes.
            CopyUtil.checkRowsAndCols((int)top,(int)left,(int)bottom,(int)right);
        }
        catch (Exception oExc)
        {
            throw new StringException();
        }

        if (left>right || top>bottom)
        {
            throw new StringException();
        }
        else
        {
            // The whole part sets the cell and the fraction becomes the offset: left 3.25 gives
            // column 3 and m_nC1 256; top 2.5 gives row 2 and m_nR1 128.
            setCol1((int)left);
            m_nC1= (short) (((left - getCol1()) * 1024));

            setCol2((int)right);
            m_nC2= (short)(((right - getCol2()) * 1024));

            setRow1((int)top);
            m_nR1= (short)(((top - getRow1()) * 256));

            setRow2((int)bottom);
            m_nR2= (short)(((bottom - getRow2()) * 256));
        }

    }
}
