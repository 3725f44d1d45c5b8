/*
 * Anchors a drawing object to cells with in-cell offsets, plus flags telling whether it moves or
 * resizes with those cells. When a resize is not wanted, prepareForFixup saves the object's pixel
 * rectangle before rows or columns change. fixup is then called afterwards to turn the saved
 * pixels back into cell coordinates, so the object keeps its pixel size. The crop methods and the
 * intersection tests treat an end offset of 0 as ending exactly on the edge of the end row or
 * column.
 */
package app.sheet;

import app.drawing.Boundable;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class DrawingAnchor extends ObjectAnchor implements Boundable
	{
	public boolean m_bDontMove;
	public boolean m_bDontSize;
	
	public long m_x, m_y, m_nWidth, m_nHeight;

	public DrawingAnchor()
		{ }

	@Override
	public ResettableCopyable newInstance(CopyContext cc)
		{
		return new DrawingAnchor();
		}

	@Override
	public void copy(ValueComparable source_, CopyContext cc)
		{
		super.copy(source_, cc);
		// The source must be a DrawingAnchor, or the cast throws. The pixel fields are not copied.
		DrawingAnchor r = (DrawingAnchor)source_;
		this.m_bDontMove = r.m_bDontMove;
		this.m_bDontSize = r.m_bDontSize;
		}

	public DrawingAnchor(ObjectClientAnchor anchor, Sheet s)
		{
		this();
		copy(anchor, s);
		}

	public void copy(ObjectClientAnchor anchor, Sheet s)
		{
		super.copyAnchor(anchor);
		this.m_bDontMove = anchor.m_bDontMove;
		this.m_bDontSize = anchor.m_bDontSize;
		}

	/// retrieve pixel coords if we don't want to fix-size the object
	public void prepareForFixup(Sheet s)
		{
		if (this.m_bDontSize)
			{
			// The pixel width and height are the difference between the end and start pixel
			// positions.
			this.m_x = s.m_colInfo.getLPosPixels(this.getCol1(), this.m_nC1);
			this.m_y = s.m_rowInfo.getLPosPixels(this.getRow1(), this.m_nR1);
			this.m_nWidth = s.m_colInfo.getLPosPixels(this.getCol2(), this.m_nC2) - m_x;
			this.m_nHeight = s.m_rowInfo.getLPosPixels(this.getRow2(), this.m_nR2) - m_y;
			}
		}

	/// recompute cell coords from the stored pixel coords if we don't want to fix-size the object
	public void fixup(Sheet s)
		{
		if (this.m_bDontSize)
			{
			// top/left hasnt changed. reset cell coordinates
			if (this.m_bDontMove)
				{
				s.m_colInfo.calcRCFromLPosPixels(this.m_x);
				this.setCol1(s.m_colInfo.currentRow);
				this.m_nC1 = (short)s.m_colInfo.currentOffset;
				s.m_rowInfo.calcRCFromLPosPixels(this.m_y);
				this.setRow1(s.m_rowInfo.currentRow);
				this.m_nR1 = (short)s.m_rowInfo.currentOffset;
				}
			// top/left has changed -> adjust left/top coords to match the 
			// cel coords
			else
				{
				this.m_x = s.m_colInfo.getLPosPixels(this.getCol1(), this.m_nC1);
				this.m_y = s.m_rowInfo.getLPosPixels(this.getRow1(), this.m_nR1);
				}

			// The end cell is recomputed from the start plus the saved pixel size, so the object
			// keeps its width and height.
			s.m_colInfo.calcRCFromLPosPixels(this.m_x + this.m_nWidth);
			this.setCol2(s.m_colInfo.currentRow);
			this.m_nC2 = (short)s.m_colInfo.currentOffset;
			s.m_rowInfo.calcRCFromLPosPixels(this.m_y + this.m_nHeight);
			this.setRow2(s.m_rowInfo.currentRow);
			this.m_nR2 = (short)s.m_rowInfo.currentOffset;
			}
		}

    public void union(Boundable r)
		{
		union(this, (DrawingAnchor)r);
		}

	/// adds the offsets to row2/col2
	public void addSize(int rowOfs, int colOfs)
		{
		this.setRow2(this.getRow2() + rowOfs);
		this.setCol2(this.getCol2() + colOfs);
		}

	public void cropTop(int newTop)
		{
		super.setRow1(newTop);
		this.m_nR1 = 0;
		}

	public void cropLeft(int newLeft)
		{
		super.setCol1(newLeft);
		this.m_nC1 = 0;
		}

	public void cropBottom(int newBot)
		{
		// Sets the end to the top edge of row newBot + 1 with offset 0, so the last covered row is
		// newBot.
		super.setRow2(newBot + 1);
		this.m_nR2 = 0;
		}

	public void cropRight(int newRight)
		{
		super.setCol2(newRight + 1);
		this.m_nC2 = 0;
		}

	@Override
	public boolean intersects(int top, int left, int bot, int right)
		{
		// With an end offset of 0 the object stops at the top edge of row2, so its last occupied
		// row is row2 - 1. For example, with row2 = 5 a range starting at row 5 does not
		// intersect.
		return (top <= (this.m_nR2 != 0 ? this.getRow2() : this.getRow2() - 1) && bot >= this.getRow1()
			&& left <= (this.m_nC2 != 0 ? this.getCol2() : this.getCol2() - 1) && right >= this.getCol1());
		}

	@Override
	public boolean isContainedBy(int top, int left, int bot, int right)
		{
		return (this.getRow1() >= top && this.getCol1() >= left
			&& (this.m_nR2 != 0 ? this.getRow2() : this.getRow2() - 1) <= bot
			&& (this.m_nC2 != 0 ? this.getCol2() : this.getCol2() - 1) <= right);
		}
	}
