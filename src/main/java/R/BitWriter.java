/*
 * Packs fields into a 32-bit value from bit 0 upward while tracking the next free bit; reset
 * clears both for reuse, and intValue or shortValue return the packed result.
 */
package R;

public class BitWriter
{
  private int bits;
  private int bitPos;



  public void reset()
  {
    this.bitPos = 0;
    this.bits = 0;
  }



  public int intValue()
  {
    // Asserts that no more bits were placed than the result type holds; shortValue applies the
    // same check at 16.
    if (bitPos > 32)
      throw new AssertionError();
    return bits;
  }



  public short shortValue()
  {
    if (bitPos > 16)
      throw new AssertionError();
    return (short) bits;
  }



  public void skip(int n)
  {
    this.bitPos += n;
  }



  public void putInt(int i, int cbBits)
  {
    // Masks to cbBits before shifting, so with cbBits 4 and bitPos 2 the value 0x1F adds only
    // 0x3C.
    this.bits |= (i & (-1 >>> (32 - cbBits))) << this.bitPos;
    this.bitPos += cbBits;
  }



  public void putInt(Number i, int cbBits)
  {
    putInt(i == null ? 0 : i.intValue(), cbBits);
  }



  public void putShort(short i, int cbBits)
  {
    putInt(i & 0xffff, cbBits);
  }



  public void putShort(Number i, int cbBits)
  {
    putInt(i == null ? 0 : i.shortValue(), cbBits);
  }



  public void putBoolean(boolean b)
  {
    if (b)
      this.bits |= 1 << this.bitPos;
    this.bitPos += 1;
  }



  public void putBoolean(Boolean b)
  {
    putBoolean(b != null && b.booleanValue());
  }

  // --------------------------- class BitWriter end ---------------------------
}
