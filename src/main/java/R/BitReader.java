/*
 * Reads fields from a 32-bit value least significant bit first, each read shifting consumed bits
 * away so the next field starts at bit 0.
 */
package R;

public class BitReader
{
  private int bits;



  public BitReader(int newBits)
  {
    this.bits = newBits;
  }



  public void skip(int n)
  {
    this.bits >>>= n;
  }



  public int getUInt(int cbBits)
  {
    // For cbBits 3 the mask is 0x7.
    int val = this.bits & (-1 >>> (32 - cbBits));
    this.bits >>>= cbBits;
    return val;
  }



  public short getUShort(int cbBits)
  {
    return (short) getUInt(cbBits);
  }



  public boolean getBoolean()
  {
    boolean val = (this.bits & 1) != 0;
    this.bits >>>= 1;
    return val;
  }

  // --------------------------- class BitReader end ---------------------------
}
