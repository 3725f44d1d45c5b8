/*
 * Resolves a record's number format to a NumberFormatSpec held by the workbook, either from
 * embedded format text when autonomous or from a one-byte format index otherwise. write reverses
 * the choice, turning the spec back into text or writing its legacy index. Reading and writing
 * must use the same autonomous flag, since the two layouts differ.
 */
package R;

import app.sheet.BiffRecordReader;
import app.sheet.RecordWriter;
import app.sheet.Workbook;

import sheet.core.FileException;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.NumberFormatSpec;
import sheet.core.StringParser;

import java.io.IOException;

public class NumberFormatRecord
{
  public NumberFormatSpec ifmt;



  public NumberFormatRecord()
  {
  }



  public NumberFormatRecord(BiffRecordReader rdr, boolean autonomous) throws FileException, IOException
  {
    if (autonomous) {
      FormatRecord fmt;
      fmt = new FormatRecord(rdr);
      StringParser strMetaformat = rdr.getStringParser();
      strMetaformat.init(fmt.fmt);
      ifmt = new NumberFormatSpec();
      NumberFormatSettings loc =
          rdr.getBook().getGroup().getBasicLocaleInfo(1073741825);
      // On a parse failure the spec carries the restarted raw text and is still passed to
      // newValueFormat.
      if (!ifmt.parse(
          rdr.getBook().getGroup(),
          strMetaformat,
          null,
          loc))
      {
        // keep the unparsable format text
        strMetaformat.restart();
        ifmt.m_cbBadFormat = new MutableText(strMetaformat.toString());
      }
      // The spec is replaced by whatever the book returns for it.
      ifmt = rdr.getBook().newValueFormat(ifmt);
    }
    else {
      FormatIndexRecord fmt;
      fmt = new FormatIndexRecord(rdr);
      ifmt = rdr.getBook().getValueFormat(fmt.ifmt);
    }
  }



  public boolean mustWrite()
  {
    return this.ifmt != null;
  }



  public boolean isCustom(RecordWriter rdr)
  {
    Workbook dst = rdr.getBook();
    dst.getGroup().getBasicLocaleInfo(1073741825);
    int cStringFormats = dst.getGroup().getExtendedLocaleInfo().m_valueFormats.length;
    // Custom means the legacy index lies past the locale's built-in value formats; with 50 of
    // them, index 51 is custom while 50 is not.
    if (this.ifmt.getLegacyNewIndex() > cStringFormats)
      return true;
    return false;
  }



  public void write(RecordWriter rdr, boolean autonomous) throws Exception
  {
    Workbook dst = rdr.getBook();
    NumberFormatSettings set = dst.getGroup().getBasicLocaleInfo(1073741825);
    if (autonomous) {
      FormatRecord fmt;
      fmt = new FormatRecord();
      fmt.fmt = new MutableText();
      this.ifmt.unparse(dst.getGroup(), set, fmt.fmt);
      fmt.write(rdr);
    }
    else {
      FormatIndexRecord fmt;
      fmt = new FormatIndexRecord();
      fmt.ifmt = this.ifmt.getLegacyNewIndex();
      fmt.write(rdr);
    }
  }

  // --------------------------- class NumberFormatRecord end ---------------------------
}
