package app.sheet;

import data.streams.SeekableInput;

import app.richtext.RichText;

import sheet.core.CodePage;
import sheet.core.LocaleUtils;

/**
 * The record buffer shared by the BIFF record reader and writer: the bytes of the current record,
 * the read or write position inside it, the cipher of an encrypted stream and the text converter
 * for 8-bit strings.
 */
public class BiffRecord
{
  /** Largest record payload in BIFF8. */
  static final int MAX_RECORD_DATA = 8224;

  /**
   * Record types of the compressed form, by one-byte code, and their fixed payload lengths (-1
   * for a variable length, which is then stored after the code). No record type has a code, so
   * every record is kept in its full form.
   */
  static final int[] m_oldRecords = {};
  /**
   * Both tables are empty, so no code ever matches a record type.
   */
  static final int[] m_oldLengths = {};

  Workbook workbook;
  boolean compressed;

  /** Set when strings are stored the BIFF8 way: a flag byte, then 8- or 16-bit characters. */
  boolean biff8Strings = true;

  /**
   * The last indexes, not counts: 65536 rows and 256 columns.
   */
  int maxRow = 65535;
  int maxCol = 255;

  /** Size of m_buf that a record may fill: the 4-byte header and the payload. */
  int capacity = MAX_RECORD_DATA + 4;
  /** The current record; a writer keeps the header in front of the payload. */
  public byte[] m_buf = new byte[capacity + 16];
  /** Read or write position in m_buf. */
  public int offset;
  /** Payload length of the record being read. */
  public int m_nRecordLength;
  /** Raw record (header and payload) waiting to be loaded in place of reading the stream. */
  byte[] dataBuffer;

  SeekableInput stream;

  CipherState cipher;
  /** The stream being read is encrypted. */
  boolean encrypted;
  /** The stream being written is encrypted. */
  boolean hasCipher;

  /** Bytes of a value split across records, and of a value being written. */
  byte[] tmp = new byte[8];
  byte[] valueBytes = new byte[8];

  /** 8-bit characters of a string in the workbook's code page. */
  byte[] scratch = new byte[256];
  CodePage textConverter;

  public final RichText m_cb = new RichText();

  BiffRecord(Workbook wb, boolean isCompressed)
  {
    workbook = wb;
    compressed = isCompressed;
    // Without a workbook there is no text converter.
    if (wb != null)
      textConverter = LocaleUtils.getTextConverter(wb.getGroup());
  }

  /** Records are written in the compressed form. */
  public final boolean isCompressed()
  {
    return compressed;
  }

  /** The last row and column index the format can hold. */
  public final int getMaxRow()
  {
    return maxRow;
  }

  public final int getMaxCol()
  {
    return maxCol;
  }

  public final Workbook getBook()
  {
    return workbook;
  }

  /** Grows scratch to hold at least n bytes. */
  final void ensureScratch(int n)
  {
    // Grows at least by doubling: length 256 and n 300 give 512; n 1000 gives 1000.
    if (scratch.length < n)
      scratch = new byte[Math.max(n, scratch.length * 2)];
  }

  /** Number of bytes written into the buffer so far. */
  public final int position()
  {
    return offset;
  }

  public final void position(int p)
  {
    offset = p;
  }

  /** The little-endian 16-bit value at index i of the buffer. */
  public final short getShort(int i)
  {
    // The high byte needs no mask, since the cast keeps only the low 16 bits: bytes 0x34, 0x12
    // give 0x1234.
    return (short) ((m_buf[i] & 0xFF) | (m_buf[i + 1] << 8));
  }

  /** The little-endian 32-bit value at index i of the buffer. */
  public final int getInt(int i)
  {
    // Bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678; a high bit set in the last byte gives a
    // negative int.
    return (m_buf[i] & 0xFF) | (m_buf[i + 1] & 0xFF) << 8
         | (m_buf[i + 2] & 0xFF) << 16 | (m_buf[i + 3] & 0xFF) << 24;
  }

  public static int b2i(boolean b)
  {
    return b ? 1 : 0;
  }

  static void throwInvalidPassword() throws PasswordException
  {
    throw new PasswordException();
  }
}
