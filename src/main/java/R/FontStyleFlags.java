/*
 * Reads and writes the italic and strikeout bits of a 32-bit font style field; the reader skips
 * and the writer leaves zero every other bit, both covering the same 32 bits in order.
 */
package R;

import app.sheet.BiffRecordReader;
import app.sheet.RecordWriter;

import sheet.core.FileException;

import java.io.IOException;

public class FontStyleFlags
{
  public Boolean ftsItalic;   // default undefined
  public Boolean ftsStrikeout;   // default undefined



  public FontStyleFlags()
  {
    super();
  }



  public boolean mustWrite()
  {
    return
        ftsItalic != null
        || ftsStrikeout != null;
  }



  public FontStyleFlags(BiffRecordReader rdrBiff) throws FileException, IOException
  {
    // 32 bits: italic at bit 1, strikeout at bit 7, the rest unused
    BitReader ui = rdrBiff.readIntBits();

    ui.skip(1);

    // getBoolean returns a primitive, so after reading both flags are non-null.
    this.ftsItalic = ui.getBoolean();

    ui.skip(5);

    this.ftsStrikeout = ui.getBoolean();

    ui.skip(24);
  }



  public void write(RecordWriter rdw) throws Exception
  {
    BitWriter bw = new BitWriter();
    bw.skip(1);
    // A null flag is written as a 0 bit, so it reads back as FALSE.
    bw.putBoolean(ftsItalic);
    bw.skip(5);
    bw.putBoolean(ftsStrikeout);
    bw.skip(24);
    rdw.writeIntBits(bw);
  }

  // --------------------------- class FontStyleFlags end ---------------------------
}
