package app.sheet;

import data.streams.SeekableOutput;

/**
 * A record writer for a BIFF8 workbook stream: the book being written, the passwords and
 * encryption type taken from the save options, and the records every workbook stream begins with.
 */
public class BiffWriter extends RecordWriter
{
  final Workbook book;
  /** Password the file is encrypted with; null or empty when it is not encrypted. */
  final String encryptionKey;
  /** Password needed to save over the file; null or empty when there is none. */
  final String savePassword;
  /** Encryption type passed to the cipher. */
  final short fileKeyInfo;

  public BiffWriter(Workbook wb, SeekableOutput out, boolean labelsOnly, boolean nonSeekableStream,
                    WorkbookProtection opts) throws Exception
  {
    super(wb, out, labelsOnly, nonSeekableStream, opts);
    book = wb;
    // These fields are read only after super(...) has returned, so they hold whatever the
    // superclass constructor left in them.
    encryptionKey = openPassword;
    savePassword = modifyPassword;
    fileKeyInfo = encryptionType;
  }

  /**
   * Sets the writer to the text of BIFF8: UTF-16, code page 1200. The CODEPAGE record itself
   * follows the BOF of the globals; nothing may stand before that BOF.
   */
  void writeCodePage() throws Exception
  {
    biff8Strings = true;
  }

  /**
   * A row or column is of default size when its automatic flag and its size are those of the
   * default entry.
   */
  static boolean isDefaultSize(boolean defAuto, int defSize, boolean auto, int size)
  {
    // Both parts must match: a row with the default size but a different automatic flag does not
    // count as default size.
    return auto == defAuto && size == defSize;
  }

  /** Number of bytes a record buffer holds, header included. */
  final int capacity()
  {
    return capacity;
  }
}
