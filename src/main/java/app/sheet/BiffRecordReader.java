package app.sheet;

import data.streams.DataReader;
import data.streams.SeekableInput;

import app.richtext.ColorValue;
import app.richtext.FontRun;
import app.richtext.FontRuns;
import app.richtext.RichText;

import sheet.core.FileException;
import sheet.core.FileRecoverable;
import sheet.core.MutableText;
import sheet.core.SheetException;
import sheet.core.StringParser;

import numerics.MathUtil;

import R.BitReader;

import color.ValueHolder;

import java.io.IOException;

/**
 * This class adds input functions to the BiffRecord class.
 *
 * @see app.sheet.BiffRecord
 *
 */
public class BiffRecordReader extends BiffRecord implements DataReader, FileRecoverable {

  /**
   * Internal constructor: create an BiffRecordReader from an SeekableInput.
   *
   * @param wb the workbook which this reader will read into.
   * @param input the SeekableInput to read from. The stream may be <CODE>null</CODE>.
   * @param isCompressed true if the stream is one of the compressed formats.
   * @param reader the read options.
   * @param recoveryCookie cookie returned by {@link #getFileRecoveryCookie}.
   */
  BiffRecordReader(Workbook wb, SeekableInput input, boolean isCompressed, ReadOptions reader, Object recoveryCookie) {
    super(wb, isCompressed);

    stream = input;
    if (input != null) {
      // The reader holds a reference on the stream until releaseStream drops it.
      stream.addRef();
    }

    stringParser = new sheet.core.StringParser(wb.getGroup());

    dataFormat = reader;
    this.recoveryCookie = recoveryCookie;
  }

  public BiffRecordReader(BiffRecordReader reader, SeekableInput rawInput) {
    this(reader.workbook, rawInput, reader.compressed, reader.dataFormat, reader.recoveryCookie);
    if (reader.encrypted) {
      // The cipher is cloned so the two readers do not share cipher state, and the clone is reset
      // for the new stream.
      cipher = (CipherState)reader.cipher.clone();
      cipher.reset();
      encrypted = true;
    }
  }

  /**
   * FileRecoverable implementation: return recovery cookie.
   */
  public Object getFileRecoveryCookie() {
    return recoveryCookie;
  }

  StringParser stringParser;
  ReadOptions dataFormat;
  java.lang.Object recoveryCookie;
  protected int recordType; // The "type" field of the current record being read.
  int bytesLeft;
  private byte[] savedBuffer;
  private int savedOffset;
  private int savedRecordLength;
  private int savedRecordType;
  private int savedBytesLeft;
  private int savedPrevRecordType;
  private boolean hasSavedRecord = false;
  int prevRecordType; // The "type" field of the last record read that was not a CONTINUE record.

//=============================================================================
// Basic read functions
//=============================================================================

  /**
   * The payload length of the current record: read positions run from 0 up to it.
   */
  public final int limit() {
    return m_nRecordLength;
  }

  /**
   * Return the number of unread bytes left in the current record.
   */
  public final int bytesLeft() {
    return m_nRecordLength - offset;
  }

  /**
   * Check if the specified number of bytes are available in this record, and throw an exception if not.
   * @exception java.lang.Exception if the specified number of bytes do not exist in this record.
   */
  public final void checkBuf(int n) throws java.lang.Exception {
    // Only the current record counts; bytes in later CONTINUE records are not considered.
    if (offset + n > m_nRecordLength)
      throwCorruptFile();
  }

  /**
   * Read an unsigned byte from the current record. If the current record is exhausted, it will read the next record.
   */
  public final int get() throws FileException, IOException {
    if (offset < m_nRecordLength)
      return m_buf[offset++] & 0xFF;
    get(tmp, 0, 1);
    return tmp[0] & 0xFF;
  }

  /**
   * Read a byte from the current record. If the current record is exhausted, it will read the next record.
   */
  public final byte getByte() throws FileException, IOException {
    return (byte)get();
  }

  public final double getDouble() throws FileException, IOException {
    // The fast path applies when the value lies wholly in the current record; otherwise get()
    // gathers it across CONTINUE records. Values are little-endian.
    if (offset + 8 <= m_nRecordLength) {
      offset += 8;
      return MathUtil.bytesToDouble(m_buf, offset - 8);
    }
    get(tmp, 0, 8);
    return MathUtil.bytesToDouble(tmp, 0);
  }

  public final float getFloat() throws java.lang.Exception {
    return (float)getDouble();
  }

  public final int getInt() throws FileException, IOException {
    if (offset + 4 <= m_nRecordLength) {
      offset += 4;
      return (m_buf[offset - 4]     ) & 0xFF |
             (m_buf[offset - 3] << 8) & 0xFF00 |
             (m_buf[offset - 2] << 16) & 0xFF0000 |
             (m_buf[offset - 1] << 24) & 0xFF000000;
    }
    get(tmp, 0, 4);
    return (tmp[0]     ) & 0xFF |
           (tmp[1] << 8) & 0xFF00 |
           (tmp[2] << 16) & 0xFF0000 |
           (tmp[3] << 24) & 0xFF000000;
  }

  /**
   * Read a string from the stream.
   */
  public final String getString() throws java.lang.Exception {
    return readString();
  }

  /**
   * Read a long value from the stream.
   */
  public final long getLong() throws java.lang.Exception {
    long ret = 0;
    // Built one byte at a time through get(), so the value may cross into a CONTINUE record at any
    // byte.
    for (int iByte = 0; iByte < 8; iByte++)
      ret += (long)get() << (iByte * 8);
    return ret;
  }

  public final int getRGB() throws java.lang.Exception {
    return getInt();
  }

  /**
   * Read an RK value from the stream.
   */
  public final double getRK() throws java.lang.Exception {
    int rk;

    // Inline getInt.
    if (offset + 4 <= m_nRecordLength) {
      rk = (m_buf[offset]     ) & 0xFF |
             (m_buf[offset + 1] << 8) & 0xFF00 |
             (m_buf[offset + 2] << 16) & 0xFF0000 |
             (m_buf[offset + 3] << 24) & 0xFF000000;
      offset += 4;
    } else {
      rk = getInt();
    }

    double d;
    // Bit 1 marks a 30-bit signed integer held in the upper bits, and the arithmetic shift keeps
    // its sign. Without it, the upper 30 bits become the top of a double whose low 32 bits are
    // zero. For example, rk 402 has bit 1 set and gives 402 >> 2 = 100.
    if ((rk & 2) != 0) // Is this an integer RK value?
      d = rk >> 2;
    else
      d = Double.longBitsToDouble((rk & 0xFFFFFFFCL) << 32);
    // Bit 0 divides either form by 100, so rk 403 gives 100 / 100.0 = 1.0.
    if ((rk & 1) != 0) // Is this the *100 type?
      d /= 100.0;
    return d;
  }

  public final short getShort() throws FileException, IOException {
    if (offset + 2 <= m_nRecordLength) {
      offset += 2;
      return (short)((m_buf[offset - 2]     ) & 0xFF |
                     (m_buf[offset - 1] << 8) & 0xFF00);
    }
    get(tmp, 0, 2);
    return (short)((tmp[0]     ) & 0xFF |
                   (tmp[1] << 8) & 0xFF00);
  }
  public final boolean getShortBoolean() throws java.lang.Exception {
    if (offset + 2 <= m_nRecordLength) {
      offset += 2;
      // True when either byte is nonzero.
      return m_buf[offset - 2] != 0 || m_buf[offset - 1] != 0;
    }
    return getShort() != 0;
  }

  /**
   * Read an unsigned 16-bit value.
   */
  public final int getWord() throws FileException, IOException {
    // The offset is advanced before the bounds test and restored on failure, so the slow path
    // through get() starts at the unread bytes. The char cast keeps the result in 0 to 65535.
    if ((offset += 2) <= m_nRecordLength)
      return (char)((m_buf[offset - 2]     ) & 0xFF |
                    (m_buf[offset - 1] << 8) & 0xFF00);
    offset -= 2;
    get(tmp, 0, 2);
    return (char)((tmp[0]     ) & 0xFF |
                  (tmp[1] << 8) & 0xFF00);
  }

  /**
   * Read an unsigned 16-bit integer at a specific location.
   */
  public final int getWord(int offAbs) throws java.lang.Exception {
    // Reads at an absolute position in the current record without moving offset or following
    // CONTINUE records.
    if (offAbs + 2 > m_nRecordLength)
      throwCorruptFile();
    return (char)((m_buf[offAbs]     ) & 0xFF |
                  (m_buf[offAbs + 1] << 8) & 0xFF00);
  }

  /**
   * Skip the specified number of bytes in the stream.
   */
  public final void skip(int n) throws FileException, IOException {
    while (true) {
      int cb = n;
      int avail = bytesLeft();
      if (cb > avail)
        cb = avail;
      offset += cb;
      if ((n -= cb) == 0)
        break;
      get(tmp, 0, 1);
      --n;
    }
  }

  /**
   * Read a string from the stream. If an 'out' string is passed, it will be cleared and written.
   */
  public final MutableText readString(RichText sOut, int iTextBytes) throws FileException, IOException {
    return readString(sOut, iTextBytes, null);
  }

  /**
   * Read a string from the stream.
   * @param outCopy on return, <CODE>setter.get()</CODE> will contain <CODE>true</CODE> if the string was stored
   * with 8-bit characters in a record of the current format. If null, ignored.
   */
  public final MutableText readString(RichText sOut, int iTextBytes, ValueHolder outCopy) throws FileException, IOException {
    MutableText sRet = sOut;
    if (biff8Strings) {
      boolean fUnicode = false;
      int flags = get();
      // The shortcut applies only with no flags set, no caller buffer and all characters in the
      // current record, so no CONTINUE record is followed.
      if (flags == 0 && sRet == null && iTextBytes <= bytesLeft()) {
        // Shortcut for narrow-char text with no special features.
        MutableText s = new MutableText(iTextBytes);
        s.m_nLength = iTextBytes;
        for (int i = iTextBytes; i-- > 0;)
          s.m_chars[i] = (char)(m_buf[offset + i] & 0xFF);
        offset += s.m_nLength;
        if (outCopy != null)
          outCopy.set(true);
        return s;
      }
      // Flag bit 1 means 16-bit characters, 4 means a phonetic block whose byte size follows, and
      // 8 means font runs whose count follows. The count is read before the size, in their record
      // order.
      fUnicode = (flags & 1) != 0;
      if (outCopy != null)
        outCopy.set(!fUnicode);

      if (iTextBytes == 0) {
        if (sRet == null)
          sRet = new MutableText();
        else
          sRet.clear();
        return sRet;
      }

      boolean fPhonetic = (flags & 4) != 0;
      boolean fRichText = (flags & 8) != 0;
      int cFontRuns = 0;
      if (fRichText) {
        cFontRuns = getWord();
      }
      int cbExtra = 0;
      if (fPhonetic) {
        cbExtra = getInt();
      }

      // Allocate string if we were not passed one.
      if (sOut == null) {
        if (cFontRuns != 0)
          sRet = sOut = new RichText(iTextBytes);
        else
          sRet = new MutableText(iTextBytes);
      } else {
        sOut.m_textRuns = null;
        sOut.clear();
        sOut.growSize(iTextBytes);
      }

      // Read text.
      int cTextBytesRead = 0;
      boolean fSplitUnicodeChar = false;
      byte cSplitChar = 0;
      while (true) {
        // iTextBytes and cTextBytesRead count characters, not bytes. In the 16-bit case each
        // character takes two payload bytes.
        int cBytes = iTextBytes - cTextBytesRead;
        if (fUnicode) {
          // Complete a character split across records.
          if (fSplitUnicodeChar && m_nRecordLength > offset) {
            sRet.m_chars[sRet.m_nLength++] = (char)((cSplitChar & 0xFF) | ((m_buf[offset++] & 0xFF) << 8));
            ++cTextBytesRead;
            --cBytes;
            fSplitUnicodeChar = false;
          }

          // Make sure this doesn't read past the end of the record.
          if (cBytes > (m_nRecordLength - offset) / 2)
            cBytes = (m_nRecordLength - offset) / 2;
          for (int i = 0; i < cBytes; ++i) {
            sRet.m_chars[sRet.m_nLength++] = (char)((m_buf[offset] & 0xFF) | ((m_buf[offset + 1] & 0xFF) << 8));
            offset += 2;
          }

          // If there is another byte, save it.
          if (cTextBytesRead + cBytes < iTextBytes && offset < m_nRecordLength) {
            cSplitChar = m_buf[offset++];
            fSplitUnicodeChar = true;
          }
        } else {
          // Make sure this doesn't read past the end of the record.
          if (cBytes > m_nRecordLength - offset)
            cBytes = m_nRecordLength - offset;
          for (int i = 0; i < cBytes; ++i)
            sRet.m_chars[sRet.m_nLength++] = (char)(m_buf[offset++] & 0xFF);
        }
        cTextBytesRead += cBytes;
        if (cTextBytesRead == iTextBytes)
          break;
        // Text longer than the record goes on in a CONTINUE record; any other record type here
        // means the file is corrupt.
        readRecord();
        if (recordType != 60) // CONTINUE
          throwCorruptFile();
        // Each continuation starts with its own flags byte, and only bit 0 is used here. It resets
        // the character width, so a string can switch between 8-bit and 16-bit characters at a
        // record boundary.
        fUnicode = (get() & 1) != 0;
      }
      if (cFontRuns != 0) {
        FontRun[] runs;
        int iBeginRun = getWord();
        int ifnt = getWord();
        int nRuns;
        // When the first run starts past position 0, an empty run is put first so the runs cover
        // the text from position 0. With cFontRuns 2 and a first position of 5 this gives three
        // runs: empty, from 5, and the second pair.
        if (iBeginRun > 0)
          nRuns = cFontRuns + 1;
        else
          nRuns = cFontRuns;
        runs = new FontRun[nRuns];

        int iRun = 0;
        // An extra empty run comes first when the first run does not start at 0.
        if (iBeginRun > 0)
          runs[iRun++] = new FontRun();
        for (; iRun < nRuns; ++iRun) {
          runs[iRun] = new FontRun();
          runs[iRun].m_font = workbook.getFont(ifnt);
          runs[iRun].m_iPos = iBeginRun;
          // The next position and font pair is read ahead only while runs remain, so exactly
          // cFontRuns pairs are consumed.
          if (iRun + 1 < nRuns) {
            iBeginRun = getWord();
            ifnt = getWord();
          }
        }
        // sOut is not null here: when the caller passed none and runs were present, a RichText was
        // allocated into sOut above.
        sOut.m_textRuns = new FontRuns(runs);
      }

      // The phonetic block follows the runs and is skipped, leaving the reader just after the
      // whole string.
      if (cbExtra > 0)
        skip(cbExtra);

      return sRet;
    }

    // Read ANSI characters as Unicode.
    if (sRet == null)
      sRet = new MutableText(iTextBytes);
    if (outCopy != null)
      outCopy.set(false);
    // Older formats store 8-bit text with no flags byte; the bytes are gathered in scratch, across
    // CONTINUE records, and converted to Unicode.
    ensureScratch(iTextBytes);
    get(scratch, 0, iTextBytes);
    textConverter.toUnicode(sRet, scratch, 0, iTextBytes);
    return sRet;
  }

  /**
   * Read a string from the stream. Returns the string that was read.
   */
  public final MutableText readString(RichText sOut) throws FileException, IOException {
    int iTextBytes = getWord();
    return readString(sOut, iTextBytes);
  }

  /**
   * Read a string from the stream. Returns the string that was read.
   */
  public final String readString(int iTextBytes) throws FileException, IOException {
    // m_cb is overwritten by every call; only the returned String keeps the text.
    readString(m_cb, iTextBytes);
    return m_cb.toString();
  }

  /**
   * Read a string from the stream. Returns the string that was read.
   */
  public final String readString() throws FileException, IOException {
    int iTextBytes = getWord();
    return readString(iTextBytes);
  }

  /**
   * Read a series of bytes from the stream. If necessary, this function will automatically follow CONTINUE records.
   */
  public final void get(byte[] ret, int offRet, int n) throws FileException, IOException {
    int read = 0;
    while (true) {
      int toRead = n - read;
      int avail = m_nRecordLength - offset;
      if (toRead > avail)
        toRead = avail;
      java.lang.System.arraycopy(m_buf, offset, ret, offRet + read, toRead);
      offset += toRead;
      if ((read += toRead) == n)
        break;
      // Reads follow CONTINUE records only. An n of 0 copies nothing and loads nothing.
      readRecord();
      if (recordType != 60) // CONTINUE
        throwCorruptFile();
    }
  }

  final void parseRecordHeader(boolean fPeek) throws FileException, IOException {
    boolean fRecurse = false;
    byte[] buffer = this.m_buf;
    int offset = this.offset;
    int recordLength = this.m_nRecordLength;
    int recordType = this.recordType;
    int bytesLeft = this.bytesLeft;
    int prevRecordType = this.prevRecordType;
    if (fPeek) {
      buffer = savedBuffer;
      offset = savedOffset;
      recordLength = savedRecordLength;
      recordType = savedRecordType;
      bytesLeft = savedBytesLeft;
      prevRecordType = savedPrevRecordType;
    }
    // A payload that begins with its own record type repeated is a wrapper, and those two bytes
    // are dropped. Type 2057 is never unwrapped this way.
    try {
    // Remove encapsulation wrappers.
    if (recordType != 2057 && recordLength >= 2 &&
        (buffer[offset] & 0xFF) == (recordType & 0xFF) && (buffer[offset + 1] & 0xFF) == ((recordType >>> 8) & 0xFF)) {
      offset += 2;
      if (recordType >= 2050 && recordLength >= 4) {
        // Type 2129 holds another record: after two more skipped bytes come the inner type and
        // inner length, and the visible payload is cut to end at offset + n. A wrapper met while
        // bytesLeft is nonzero is treated as corrupt.
        if (recordType == 2129 && recordLength >= offset + 6) {
          if (bytesLeft != 0)
            throwCorruptFile();
          offset += 2; // Skip two bytes.
          recordType = ((buffer[offset]     ) & 0xFF) |
                       ((buffer[offset + 1] << 8) & 0xFF00);
          offset += 2;
          int n = ((buffer[offset]     ) & 0xFF) |
                  ((buffer[offset + 1] << 8) & 0xFF00);
          offset += 2;
          if (offset + n > recordLength)
            throwCorruptFile();
          recordLength = offset + n;
          bytesLeft = 10;
          fRecurse = true;
        }
      }
    }
    } finally {
      // State is parsed in locals and written either to the saved peek slots or to the live
      // record, so one path serves both peek and read.
      if (fPeek) {
        savedBuffer = buffer;
        savedOffset = offset;
        savedRecordLength = recordLength;
        savedRecordType = recordType;
        savedBytesLeft = bytesLeft;
        savedPrevRecordType = prevRecordType;
        hasSavedRecord = true;
      } else {
        this.m_buf = buffer;
        this.offset = offset;
        this.m_nRecordLength = recordLength;
        this.recordType = recordType;
        this.bytesLeft = bytesLeft;
        this.prevRecordType = prevRecordType;
      }
      // Recursion unwraps nested wrappers. It runs only after the new state is written back, so
      // the inner call sees it.
      if (fRecurse)
        parseRecordHeader(fPeek);
    }
  }

  final int readRecordInternal(boolean fRestoreFromSavedRecord, boolean fPeek) throws FileException, IOException {
    // A peeked record is used before the stream is touched again. A second peek returns without
    // reading, which is why two peeks in a row see the same record.
    if (hasSavedRecord) {
      if (fPeek)
        return recordType;

      // The saved bytes are copied rather than the arrays swapped, so m_buf and savedBuffer stay
      // separate for the next peek.
      java.lang.System.arraycopy(savedBuffer, 0, m_buf, 0, savedBuffer.length);
      offset = savedOffset;
      m_nRecordLength = savedRecordLength;
      recordType = savedRecordType;
      bytesLeft = savedBytesLeft;
      prevRecordType = savedPrevRecordType;
      hasSavedRecord = false;
      return recordType;
    }
    // A pending record in dataBuffer is taken before the stream. loadPendingRecord clears
    // dataBuffer, so it is used once.
    if (dataBuffer != null) {
      bytesLeft = 0;
      loadPendingRecord();
    } else {
      boolean fRecurse = false;

      byte[] buffer = this.m_buf;
      int offset = this.offset;
      int recordLength = this.m_nRecordLength;
      int recordType = this.recordType;
      int bytesLeft = this.bytesLeft;
      int prevRecordType = this.prevRecordType;
      // A peek reads into savedBuffer and leaves the current record's bytes and offset usable. The
      // stream still advances, so the peeked record must be taken by the next readRecord.
      if (fPeek) {
        buffer = savedBuffer;
        if (buffer == null) {
          buffer = savedBuffer = new byte[this.m_buf.length];
        }
      }

      try {
        bytesLeft = 0;

        // prevRecordType keeps the last record that was not a CONTINUE, so a chain of
        // continuations still points at the record they extend.
        if (recordType != 60) // CONTINUE
          prevRecordType = recordType;

        // Compressed streams store a one-byte index into m_oldRecords instead of a header. A
        // negative type there means the length is stored inline: one byte, or 255 followed by a
        // 16-bit length. Restoring always takes the 4-byte header path.
        if (compressed && !fRestoreFromSavedRecord) {
          int n = stream.read();
          if (n < 0 || n >= m_oldRecords.length)
            throwCorruptFile();
          recordType = m_oldRecords[n];
          recordLength = recordType >= 0 ? m_oldLengths[n] : -1;

          if (recordLength < 0) {
            recordLength = stream.read();
            if (recordLength == -1)
              throwCorruptFile();
            if (recordLength == 255) {
              if (stream.read(buffer, 0, 2) != 2)
                throwCorruptFile();
              recordLength = ((buffer[0]     ) & 0xFF) |
                            ((buffer[1] << 8) & 0xFF00);
            }
          }
          // The payload must fit in the capacity less the 4 header bytes, and a short read is also
          // corrupt.
          if (recordLength > capacity - 4)
            throwCorruptFile();
          if (stream.read(buffer, 0, recordLength) != recordLength)
            throwCorruptFile();
          offset = 0;
        } else {
          int zDecryptOffset = 0;
          if (encrypted) {
            // The position is taken before the header is read, since the cipher is set up from the
            // record's stream position.
            zDecryptOffset = (int)stream.getPosition();
          }
          if (stream.read(buffer, 0, 4) != 4)
            throwCorruptFile();
          recordLength = ((buffer[2]     ) & 0xFF |
                         (buffer[3] << 8) & 0xFF00);
          recordType = ((buffer[0]     ) & 0xFF |
                     (buffer[1] << 8) & 0xFF00);
          if (recordType >= 61880 &&
              recordType <= 63487) {
            // Types in this range are not treated as record types.
            recordType = -1;
          }

          if (recordLength > capacity - 4)
            throwCorruptFile();
          if (stream.read(buffer, 0, recordLength) != recordLength)
            throwCorruptFile();

          if (encrypted) {
            cipher.nextRecord(zDecryptOffset, recordLength);
            switch (recordType) {
            case 47:
            case 225:
            case 2057:
              // Advance the cipher without decrypting.
              cipher.cycle(recordLength);
              break;

            case 133:
              // The sheet position stays plain, while the rest of the record is encrypted.
              cipher.cycle(4);
              cipher.decrypt(buffer, 4, recordLength);
              break;

            default:
              cipher.decrypt(buffer, 0, recordLength);
              break;
            }
          }
          offset = 0;

          fRecurse = (recordType & 0x0800) != 0; // Records with bit 0x800 set carry a header to parse.
        }
      } finally {
        if (fPeek) {
          savedBuffer = buffer;
          savedOffset = offset;
          savedRecordLength = recordLength;
          savedRecordType = recordType;
          savedBytesLeft = bytesLeft;
          savedPrevRecordType = prevRecordType;
          hasSavedRecord = true;
        } else {
          this.m_buf = buffer;
          this.offset = offset;
          this.m_nRecordLength = recordLength;
          this.recordType = recordType;
          this.bytesLeft = bytesLeft;
          this.prevRecordType = prevRecordType;
        }
        if (fRecurse)
          parseRecordHeader(fPeek);
      }
    }
    return recordType;
  }

  /**
   * Load the next record from the dataBuffer into the actual BiffRecord buffer.
   */
  final void loadPendingRecord() throws FileException, IOException {
    int iCur = 0;
    if (compressed) {
      int n = dataBuffer[iCur++] & 0xFF;
      if (n < 0 || n >= m_oldRecords.length)
        throwCorruptFile();
      recordType = m_oldRecords[n];
      m_nRecordLength = recordType >= 0 ? m_oldLengths[n] : -1;

      if (m_nRecordLength < 0) {
        m_nRecordLength = dataBuffer[iCur++] & 0xFF;
        if (m_nRecordLength == 0xFF) {
          m_nRecordLength = (dataBuffer[iCur] & 0xFF) | ((dataBuffer[iCur + 1] & 0xFF) << 8);
          iCur += 2;
        }
      }

      if (m_nRecordLength > capacity - 4 || iCur + m_nRecordLength > dataBuffer.length)
        throwCorruptFile();
      java.lang.System.arraycopy(dataBuffer, iCur, m_buf, 0, m_nRecordLength);
      offset = 0;
    } else {
      // Parse the record type and length.
      m_nRecordLength = (dataBuffer[iCur + 2] & 0xFF) | ((dataBuffer[iCur + 3] & 0xFF) << 8);
      recordType = (dataBuffer[iCur] & 0xFF) | ((dataBuffer[iCur + 1] << 8) & 0xFF00);
      iCur += 4;

      if (m_nRecordLength > capacity - 4 || iCur + m_nRecordLength > dataBuffer.length)
        throwCorruptFile();
      java.lang.System.arraycopy(dataBuffer, iCur, m_buf, 0, m_nRecordLength);
      offset = 0;

      // Records with bit 0x800 set carry a header to parse.
      if ((recordType & 0x0800) != 0) {
        parseRecordHeader(false);
      }
    }

    offset = 0;
    dataBuffer = null;
  }

//=============================================================================
// Advanced read functions
//=============================================================================

  /**
   * Return the currently loaded BIFF recordType.
   */
  public final int getRecordType() {
    return recordType;
  }

  /**
   * Read in the next record header without consuming it.
   * If called twice in a row it will return the same data without consuming it.
   */
  public final int peekRecord() throws FileException, IOException {
    readRecordInternal(false, true);
    return savedRecordType;
  }

  /**
   * Read the next record header. If the current record has not been consumed, the next record will be considered to begin after this record.
   */
  public final int readRecord() throws FileException, IOException {
    return readRecordInternal(false, false);
  }

  final void restoreSavedRecord() throws java.lang.Exception {
    readRecordInternal(true, false);
  }

  /**
   * Read a row reference from the stream.
   */
  public final int readRow() throws FileException, IOException {
    int iRow = getWord();
    if (iRow < 0 || iRow > maxRow) {
      throwCorruptFile();
    }
    return iRow;
  }

  /**
   * Read a column reference from the stream.
   */
  public final int readCol() throws FileException, IOException {
    int col = getWord();
    // Columns range from 0 to maxCol, since getWord never returns a negative.
    if (col > maxCol) {
      throwCorruptFile();
    }
    return col;
  }

  /**
   * Read a value stored the same way sxInt values are stored: a 16-bit signed integer stored LSB first.
   * This is an alias for the getShort method.
   */
  public final int readExcelShortOrSXInt() throws FileException, IOException {
    return getShort();
  }

  /**
   * Extract a ExcelShortOrSXInt value, translating Short.MIN_VALUE to Integer.MIN_VALUE and Short.MAX_VALUE to Integer.MAX_VALUE.
   */
  public final int readExcelShortOrSXIntWithMinMaxValues() throws FileException, IOException {
    short s = getShort();
    // The two extreme 16-bit values stand for the integer extremes; every other value is returned
    // sign-extended.
    switch (s) {
      case Short.MIN_VALUE:
        return Integer.MIN_VALUE;
      case Short.MAX_VALUE:
        return Integer.MAX_VALUE;
      default:
        return s;
    }
  }

  /**
   * Read a value stored as an unsigned 16-bit integer stored LSB first.
   * This is an alias for the getWord method.
   */
  public final int readExcelWordOrSXInt() throws FileException, IOException {
    return getWord();
  }

  /**
   * Read a value stored as an unsigned 8-bit byte.
   * This is an alias for the get() method.
   */
  public final int readExcelUnsignedByteOrSXInt() throws FileException, IOException {
    return get();
  }

  /**
   * Perform the standard conversion of a value stored in an unsigned N-bit field to a signed integer.
   */
  public static int fixupSigned(int val, int bits) {
    // If the top bit of the field is set, all higher bits are filled. With bits 5, 0x1F gives -1
    // and 0x0F stays 15.
    if ((val & (1 << (bits - 1))) != 0)
      val |= -1 << bits;
    return val;
  }

  /**
   * Release the reference to the data stream.
   */
  public final void releaseStream() throws IOException {
    if (stream == null)
      return;
    // The field is cleared after release, so a second call returns at once.
    stream.release();
    stream = null;
  }

//=============================================================================
// BIFF exceptions
//=============================================================================

  /**
   * Throw an exception indicating that the workbook data is corrupt in some way.
   * @exception FileException always.
   */
  public static void throwCorruptFile() throws FileException {
    throw new FileException();
  }

  public static void throwCorruptFile(java.lang.Throwable t) throws FileException {
    throw new FileException(t);
  }

  public BitReader readShortBits() throws FileException, IOException {
    return new BitReader(getShort());
  }

  public BitReader readIntBits() throws FileException, IOException {
    return new BitReader(getInt());
  }

  public interface SubReader {
    public boolean read(int recordId, Sheet sheet) throws java.lang.Exception;
    public void onBookFinished() throws SheetException;
  }

  public ColorValue getColorImpl(int rgrb) {
    // A negative value gives null.
    return rgrb >= 0 ? new ColorValue(rgrb) : null;
  }

  public final Integer getUByteOrNull(int badValue) throws FileException, IOException {
    int it = getByte() & 0xFF;
    // A badValue outside 0 to 255 never matches, so then the result is never null.
    return it != badValue ? Integer.valueOf(it) : null;
  }

  public final Integer getIntOrNull(int badValue) throws FileException, IOException {
    int it = getInt();
    return it != badValue ? Integer.valueOf(it) : null;
  }

  public StringParser getStringParser() {
    return stringParser;
  }
}
