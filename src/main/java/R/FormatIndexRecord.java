/*
 * Holds a number format index stored as one reserved byte followed by the index byte; write emits
 * a zero reserved byte and the index cast to a byte.
 */
package R;

import app.sheet.BiffRecordReader;
import app.sheet.RecordWriter;

import sheet.core.FileException;

import java.io.IOException;

public class FormatIndexRecord
{
  public int ifmt;



  public FormatIndexRecord()
  {
  }



  public FormatIndexRecord(BiffRecordReader rdr) throws FileException, IOException
  {
    rdr.skip(1);   // reserved
    this.ifmt = rdr.get();
  }



  public void write(RecordWriter rdr) throws Exception
  {
    rdr.putByte((byte) 0);
    rdr.putByte((byte) this.ifmt);
  }

  // --------------------------- class FormatIndexRecord end ---------------------------
}
