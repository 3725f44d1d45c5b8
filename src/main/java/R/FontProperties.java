/*
 * Carries the font part of a format record, each field nullable to mean unset; the reading
 * constructor and write use the same layout: a 4-byte height, 32 bits of style flags, a weight
 * short, 2 reserved bytes, then underline, family, charset and one reserved byte.
 */
package R;

import app.sheet.BiffRecordReader;
import app.sheet.RecordWriter;

import sheet.core.FileException;

import java.io.IOException;

public class FontProperties
{
  public Integer twpHeight;
  public final FontStyleFlags ts;
  public Boolean bls;
  public Integer uls;
  public Integer bFamily;
  public Integer bCharSet;



  public FontProperties()
  {
    this.ts = new FontStyleFlags();
  }



  /**
   * True once any single field or style flag is set.
   */
  public boolean mustWrite()
  {
    return
        twpHeight != null
        || ts.mustWrite()
        || bls != null
        || uls != null
        || bFamily != null
        || bCharSet != null;
  }



  public FontProperties(BiffRecordReader rdrBiff) throws FileException, IOException
  {
    int n;

    this.twpHeight = rdrBiff.getIntOrNull(-1);   // font size in twips

    this.ts = new FontStyleFlags(rdrBiff);

    // font weight: 400 is normal, 700 is bold, anything else is unset
    switch (rdrBiff.getShort()) {   // weight
      case 400:
        this.bls = Boolean.FALSE;
        break;
      case 700:
        this.bls = Boolean.TRUE;
        break;
      default:
        this.bls = null;
    }

    rdrBiff.skip(2);   // reserved

    n = rdrBiff.get();   // underline
    // 255 means no underline on read and is written back for a null uls.
    this.uls = n == 255 ? null : n;

    this.bFamily = rdrBiff.getUByteOrNull(0);   // font family code
    this.bCharSet = rdrBiff.getUByteOrNull(0);   // encoding

    rdrBiff.skip(1);   // reserved
  }



  public void write(RecordWriter rdw) throws Exception
  {
    rdw.putInt(twpHeight != null ? twpHeight.intValue() : -1);
    ts.write(rdw);
    // A null weight goes out as -1, which reads back as null because only 400 and 700 map to a
    // value.
    if (bls == null)
      rdw.putShort((short) -1);
    else
      rdw.putShort((short) (bls.booleanValue() ? 700 : 400));
    rdw.putShort((short) -1);   // reserved
    rdw.putByte((byte) (uls != null ? uls.intValue() : 255));
    rdw.putByte(bFamily != null ? bFamily.byteValue() : 0);   // font family code
    rdw.putByte(bCharSet != null ? bCharSet.byteValue() : 0);   // encoding
    rdw.putByte((byte) 0);   // reserved
  }

  // --------------------------- class FontProperties end ---------------------------
}
