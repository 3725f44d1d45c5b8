package app.sheet;

import sheet.core.CopyContext;
import sheet.core.ValueComparable;

/**
 * A cell range whose edges also carry
 * fractional offsets within their cells.
 */
public class PackedArea extends CellRange2 {

  /** Fractional part of range in terms of top edge. */
  public short m_nR1;
  /** Fractional part of range in terms of left edge. */
  public short m_nC1;
  /** Fractional part of range in terms of bottom edge. */
  public short m_nR2;
  /** Fractional part of range in terms of right edge. */
  public short m_nC2;


  /**
   * Swaps edges so that the first row and column
   * do not lie past the last ones.
   */
  @Override
  public void normalize() {

    // Edges compare the integer part first and the fraction second, rows directly and columns as
    // packed values; row 5 with fraction 128 outranks row 5 with fraction 64, so those edges swap.
    int row1 = getRow1();
    short row1Frac = m_nR1;

    // The first edge is kept here because setRow1 overwrites it before setRow2 needs it.
    if (row1 > getRow2() || (row1 == getRow2() && (row1Frac & 0xFFFF) > (m_nR2 & 0xFFFF))) {

      setRow1(getRow2());
      m_nR1 = m_nR2;

      setRow2(row1);
      m_nR2 = row1Frac;
    }

    int col1Packed;

    if ((col1Packed = packedCol1()) > packedCol2()) {

      setPackedCol1(packedCol2());

      makeRight(col1Packed);
    }
  }

  /**
   * Sets the cell bounds, extending the last row and column by one,
   * and clears all fractional parts.
   */
  @Override
  public void set(int row1, int col1, int row2, int col2) {

    // Callers pass an inclusive last row and column; the stored bottom and right edges lie one
    // past, so set(0, 0, 0, 0) covers exactly one cell.
    super.set(row1, col1, row2 + 1, col2 + 1);

    m_nC2 = 0;
    m_nR2 = 0;
    m_nC1 = 0;
    m_nR1 = 0;
  }

  void copyFields(PackedArea ra) {

    super.copy(ra);

    m_nR1 = ra.m_nR1;
    m_nC1 = ra.m_nC1;
    m_nR2 = ra.m_nR2;
    m_nC2 = ra.m_nC2;
  }

  @Override
  public void copy(ValueComparable src, CopyContext context){

    copyFields((PackedArea)src);
  }

  /**
   * Get top edge of this range as a packed row integer,
   * where the integer part is in the upper 16 bits,
   * and the fractional part in the lower 16 bits.
   */
  int packedRow1() {

    // The mask reads the fraction as unsigned 0..65535, so a stored short of -1 becomes 0xFFFF and
    // does not sign-extend over the row bits.
    return (getRow1() << 16) | (m_nR1 & 0xFFFF);
  }

  /**
   * Get left edge of this range as a packed column integer,
   * where the integer part is in the upper 16 bits,
   * and the fractional part in the lower 16 bits.
   */
  int packedCol1() {

    return (getCol1() << 16) | (m_nC1 & 0xFFFF);
  }

  /**
   * Get bottom edge of this range as a packed row integer,
   * where the integer part is in the upper 16 bits,
   * and the fractional part in the lower 16 bits.
   */
  int packedRow2() {

    return (getRow2() << 16) | (m_nR2 & 0xFFFF);
  }

  /**
   * Get right edge of this range as a packed column integer,
   * where the integer part is in the upper 16 bits,
   * and the fractional part in the lower 16 bits.
   */
  int packedCol2() {

    return (getCol2() << 16) | (m_nC2 & 0xFFFF);
  }

  /**
   * Set top edge of this range from a packed row integer,
   * with the integer part in the upper 16 bits,
   * and the fractional part in the lower 16 bits.
   */
  void setPackedRow1(int rowPacked) {

    // The unsigned shift keeps the integer part non-negative.
    setRow1(rowPacked >>> 16);

    m_nR1 = (short)(rowPacked & 0xFFFF);
  }

  /**
   * Set left edge of this range from a packed column integer,
   * with the integer part in the upper 16 bits,
   * and the fractional part in the lower 16 bits.
   */
  void setPackedCol1(int colPacked) {

    setCol1(colPacked >>> 16);

    m_nC1 = (short)(colPacked & 0xFFFF);
  }

  /**
   * Set bottom edge of this range from a packed row integer,
   * with the integer part in the upper 16 bits,
   * and the fractional part in the lower 16 bits.
   */
  void makeBottom(int rowPacked) {

    setRow2(rowPacked >>> 16);

    m_nR2 = (short)(rowPacked & 0xFFFF);
  }

  /**
   * Set right edge of this range from a packed column integer,
   * with the integer part in the upper 16 bits,
   * and the fractional part in the lower 16 bits.
   */
  void makeRight(int colPacked) {

    setCol2(colPacked >>> 16);

    m_nC2 = (short)(colPacked & 0xFFFF);
  }

  /**
   * Sets this range from fractional cell coordinates; row fractions
   * are stored in 1/256 and column fractions in 1/1024 units.
   * If a coordinate is outside the sheet, the range is not set.
   */
  void setFractional(double left, double top, double right, double bottom) {

    // Ordering the coordinates first lets the bounds test below check only left, top against 0 and
    // right, bottom against the upper limits.
    if (left > right)  {

      double temp = left;
      left = right;
      right = temp;
    }

    if (top > bottom) {

      double temp = top;
      top = bottom;
      bottom = temp;
    }

    // NaN fails every comparison, so NaN input also leaves the range unchanged.
    if (!(    left >= 0.0
           && right < 32768.0
           && top >= 0.0
           && bottom < 1.073741824E9)) {

      return;
    }

    // super.set is used, not this.set, so no edge is extended by one; each edge lands in the cell
    // holding its coordinate.
    super.set(
      (int)top,
      (int)left,
      (int)bottom,
      (int)right);

    // Top 2.5 gives row 2 with fraction 128, and left 3.25 gives column 3 with fraction 256.
    m_nR1 = (short)(int)
      ((top - super.getRow1()) * 256.0);

    m_nR2 = (short)(int)
      ((bottom - super.getRow2()) * 256.0);

    m_nC1 = (short)(int)
      ((left - super.getCol1()) * 1024.0);

    m_nC2 = (short)(int)
      ((right - super.getCol2()) * 1024.0);
  }

  /**
   * Sets this range to the union of the two given ranges,
   * including their fractional parts.
   */
  public void union(PackedArea first, PackedArea second) {

    // Each edge takes the outer of the two; on equal cells the fraction decides.
    if (first.getCol1() < second.getCol1()) {

      setCol1(first.getCol1());

      m_nC1 = first.m_nC1;
    }
    else if (first.getCol1() == second.getCol1()){

      if (first.m_nC1 < second.m_nC1) {

        m_nC1 = first.m_nC1;
      }
      else {

        m_nC1 = second.m_nC1;
      }

      setCol1(second.getCol1());
    }
    else {

      m_nC1 = second.m_nC1;

      setCol1(second.getCol1());
    }

    //

    if (first.getCol2() > second.getCol2()) {

      setCol2(first.getCol2());

      m_nC2 = first.m_nC2;
    }
    else if (first.getCol2() == second.getCol2()) {

      if (first.m_nC2 > second.m_nC2) {

        m_nC2 = first.m_nC2;
      }
      else {

        m_nC2 = second.m_nC2;
      }

      setCol2(second.getCol2());
    }
    else {

      m_nC2 = second.m_nC2;

      setCol2(second.getCol2());
    }

    //

    if (first.getRow1() < second.getRow1()) {

      setRow1(first.getRow1());

      m_nR1 = first.m_nR1;
    }
    else if (first.getRow1() == second.getRow1()){

      if (first.m_nR1 < second.m_nR1) {

        m_nR1 = first.m_nR1;
      }
      else {

        m_nR1 = second.m_nR1;
      }

      setRow1(second.getRow1());
    }
    else {

      m_nR1 = second.m_nR1;

      setRow1(second.getRow1());
    }

    //

    if (first.getRow2() > second.getRow2()) {

      setRow2(first.getRow2());

      m_nR2 = first.m_nR2;
    }
    else if (first.getRow2() == second.getRow2()) {

      if (first.m_nR2 > second.m_nR2) {

        m_nR2 = first.m_nR2;
      }
      else {

        m_nR2 = second.m_nR2;
      }

      setRow2(second.getRow2());
    }
    else {

      m_nR2 = second.m_nR2;

      setRow2(second.getRow2());
    }
  }

  /**
   * Key of the right edge; if the fractional part of the
   * right edge is zero, the column before it is used.
   */
  @Override
  protected long getRightKey() {

    // A zero fraction puts the edge exactly on a column boundary, so the last covered column is
    // the one before it; col2 4 with fraction 0 keys column 3.
    return AnchorIndex.makeRight(super.getCol2() - (m_nC2 == 0 ? 1 : 0));
  }

  /**
   * Key of the bottom edge; if the fractional part of the
   * bottom edge is zero, the row before it is used.
   */
  @Override
  protected long getBottomKey() {

    return AnchorIndex.makeBottom(super.getRow2() - (m_nR2 == 0 ? 1 : 0));
  }

  @Override
  public String toString() {

    return super.toString();
  }

}// end of PackedArea.
