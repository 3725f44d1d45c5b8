/*
 * Serializes spreadsheet records into the inherited buffer m_buf and writes each finished record
 * to a SeekableOutput. A caller opens a record with start, appends little-endian values through
 * the put methods, and calls write to patch the length header and send the bytes out. On the way
 * out, write either compresses the header, encrypts the payload through the cipher, or passes the
 * bytes through the Deflater. When the buffer reaches capacity, put flushes it and continues in a
 * record with id 60. Strings are written in two steps, prepareString then writeString, and
 * formulas in two steps, prepareFormula then writeFormula; values that must be clamped or cut
 * short set a sticky lost-data flag.
 */
package app.sheet;

import data.streams.ChunkedByteStream;
import data.streams.DataWriter;
import data.streams.SeekableOutput;

import app.richtext.ColorValue;
import app.richtext.FontRuns;
import app.richtext.RichText;

import color.ValueHolder;

import sheet.core.CopyableBase;
import sheet.core.ExcelDateTime;
import sheet.core.MutableText;

import numerics.MathUtil;

import R.BitWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;

public class RecordWriter extends BiffRecord implements DataWriter
{
  /**
   * Taken from the save options; a value of 0 is replaced by 2.
   */
  short encryptionType;
  MutableText pendingString;
  ExcelDateTime dateTime = new ExcelDateTime();
  /**
   * Stream position where the current record began; start sets it only for seekable outputs and
   * ids other than 60, and forceContinue sets it after a flush.
   */
  int recordStart;
  FormulaSerializer calcWriter;
  Deflater deflater;
  byte[] deflateBuffer;
  /**
   * Buffer offset beyond which write relabels the record header as id 60; start sets it to the
   * header size plus its continueLimit.
   */
  int recordLimit;
  /**
   * While true, startContinueRecord writes hiByteFlag as the first payload byte of the new record.
   */
  boolean inCharData;
  String modifyPassword;
  String openPassword; 
  int maxStringLength = 32767;
  byte[] postfix;
  short[] shortBuffer = new short[14];
  private final WorkbookProtection saveOptions;
  SeekableOutput output;
  int encryptLevel;
  int postfixSize;
  CalcEngine calcEngine;
  public int m_nTotalLen;
  private boolean lostDataFlag;
  int stringLength;
  int hiByteFlag;
  
  public RecordWriter(Workbook wb, SeekableOutput out, boolean labelsOnly, boolean nonSeekableStream, WorkbookProtection opts) throws Exception
  {
    super(wb, labelsOnly);
    // If the workbook is password-protected and no open password was given, a fixed default
    // password is used instead.
    openPassword = opts.getOptions().getOpenPassword();
    if ((openPassword == null || openPassword.length() == 0) && wb.isPasswordProtected())
      openPassword = "VelvetSweatshop";
    modifyPassword = opts.getOptions().getModifyPassword();
    if ((encryptionType = opts.getOptions().getDocumentEncryption().getValue()) == 0)
      encryptionType = 2;
    // Passwords longer than 15 characters are rejected before the writer takes a reference to the
    // stream.
    if ((openPassword != null && openPassword.length() > 15) || (modifyPassword != null && modifyPassword.length() > 15))
      throwInvalidPassword();
    saveOptions = opts;
    output = out;
    // The writer holds its own reference to the stream; releaseStream gives it back, and so does
    // the catch below if wrapping fails.
    if (out != null)
      out.addRef();
    try
    {
      // A non-seekable stream is wrapped in a ChunkedByteStream only when nonSeekableStream is set
      // and labelsOnly is not; the writer then drops its reference to the original stream and
      // keeps the wrapper.
      if (!labelsOnly && nonSeekableStream && !out.isSeekable())
      {
        ChunkedByteStream chunkedOut = new ChunkedByteStream(output);
        output.release();
        output = chunkedOut;
      }
    }
    catch (Exception exc)
    {
      if (output != null)
        output.release();
      throw exc;
    }
  }
  
  public RecordWriter(RecordWriter recordWriter, SeekableOutput fragmentStream, boolean labelsOnly) throws Exception
  {
     this(recordWriter.getBook(), fragmentStream, recordWriter.compressed, labelsOnly, recordWriter.getDocumentSaveOptions());
     // The cipher is cloned and reset, so the new writer encrypts from a fresh state and leaves
     // the source writer's state alone.
     if (recordWriter.hasCipher)
     {
       cipher = (CipherState) recordWriter.cipher.clone();
       cipher.reset();
       hasCipher = true;
     }
  }
  
  public int getPosition() throws IOException
  {
    // Narrowed to int, so positions past Integer.MAX_VALUE do not survive the cast.
    long pos  = output.getPosition();
    return (int)pos;
  }

  public void seek(int p) throws IOException
  {
    output.seek(p);

    // The buffer position is reset along with the stream position, so dumpToStream afterwards
    // writes only bytes added after the seek.
    position(0);
  }

  public void dumpToStream() throws IOException
   {
    output.write(m_buf, 0, position());
    output.flush();
  }
   
  public void writeRow(int row) throws Exception
  {
    // Rows above maxRow are clamped and then cast to 16 bits, so a maxRow of 65535 is written as
    // bytes FF FF.
    if (row > maxRow)
    {
      // the sentinel value is clamped without flagging lost data
      if (row != 1073741823)
        setLostData();
      row = maxRow;
    }
    putShort((short)row);
  }
  
  public void writeCol(int col, boolean advance) throws Exception
  {
    if (col > maxCol )
    {
      if (col != 0x7FFF) 
        setLostData();
      col = maxCol;
    } 
    // With advance set, a column at the limit is written one past it; for example, a maxCol of 255
    // is written as 256.
    if (col == maxCol && advance)
      col++;
    putShort((short)col);
  }
  
  public void writeCol(int col) throws Exception
  {
    writeCol(col, false);
  } 

  public void writeExcelShortOrSXIntWithMinMaxValues(int val) throws Exception
  {
    // Only the two extreme ints are saturated; any other value keeps just its low 16 bits, so
    // 70000 is written as 4464.
    short s = val == Integer.MAX_VALUE? (short)32767: 
      (val == Integer.MIN_VALUE? (short)-32768: (short)val);
    putShort(s);
  }
  
  public void writeExcelShortOrSXInt(int val) throws Exception
  {
    putShort((short)val);
  }
  
  public  void writeExcelByteOSXInt(int val) throws Exception
  {
    putByte((byte)val);
  }

  
  /**
   * Same clamping as writeCol, but the column is written as a single byte.
   */
  public void writeOldCol(int col) throws Exception
  {
    if (col > maxCol)
    {
      if (col != 0x7FFF) 
        setLostData();
      col = maxCol;
    } 
    put((byte) col);
  }
  
  public void startContinueRecord() throws Exception
   {
    // The finished record is flushed first, because start resets offset to 0 and would otherwise
    // drop the buffered bytes.
    write();
    start(60);
    if (inCharData)//if in the middle of string character data
    {
      m_buf[offset++] = (byte) hiByteFlag;//write the flag byte
    }
  }
  
  public void forceContinue() throws Exception
  {
    startContinueRecord();
    recordStart = getPosition();
  }
  
  public void start(int id) throws Exception
  {
    start(id, 0, 1073741823);
  }
  
  public void start(int id, int encryptLevel) throws Exception
  {
    start(id, encryptLevel, 1073741823);
  }
  
  /**
   * Header layout: an optional 8-byte prefix when encLevel > 0, then the id and a zero size that
   * write patches later. Ids with bit 0x800 set, other than 2057 and 2150, repeat the id; for
   * example, start(0x862) leaves offset at 6. The default continueLimit of 1073741823 means the
   * record is never relabelled.
   */
  public void start(int id, int encLevel, int continueLimit) throws Exception
  {
    if (output.isSeekable() && id != 60)
      recordStart = getPosition();
    
    encryptLevel = encLevel;
    offset = 0;
    
    //with encryption active, a placeholder header pair is written first
    if (encLevel > 0)
    {
      addRef((short)0x851, offset);
      addRef((short)0, offset+2);
      addRef((short)0x851, offset+4);
      addRef((short)0, offset+6);
      offset += 8;
    }
    addRef((short)id, offset);
    addRef((short)0, offset+2);
    offset += 4;
    if ((id & 0x800) != 0 && id != 2057 && id != 2150)
    {
      addRef((short)id, offset);
      offset+=2;
    }
    recordLimit = offset+continueLimit;
  }
  
  public void clearPrepareString()
  {
    pendingString = null;
  }
  /**
   * Sets up a string for the following writeString call and returns
   * its length, clamped to strMaxLim.
   */
  public int prepareString(MutableText txt, int strMaxLim) throws Exception
  {
    pendingString =  txt;
    if (biff8Strings)
    {
      stringLength = txt.m_nLength; //length in chars
      // At least 7 free bytes are kept, so the length prefix and string header that follow are not
      // split across records.
      if ((capacity - offset) < 7)//room for the string header
        forceContinue();
    }
    else
    {
      // A negative result means scratch was too small; a call with a null target gives the
      // required size, scratch is grown, and the conversion is repeated.
      stringLength = textConverter.fromUnicode(scratch, txt, 0, txt.m_nLength);
      if (stringLength < 0)
      {
         ensureScratch(textConverter.fromUnicode(null, txt, 0, txt.m_nLength));
         stringLength = textConverter.fromUnicode(scratch, txt, 0, txt.m_nLength);
       }    
     }
    // The length is clamped only after conversion, so for non-BIFF8 strings writeString emits just
    // the first strMaxLim converted bytes.
    if (stringLength > strMaxLim)
    {
      stringLength = strMaxLim;
      setLostData();
    }
    return stringLength; 
  }
  
  public int prepareString(MutableText strBuff) throws Exception
  { 
    return prepareString(strBuff, maxStringLength);
  }
  
  public int prepareString(String str, int strMaxLim) throws Exception
  { 
    m_cb.init(str);
    return prepareString(m_cb, strMaxLim);
  }
  
  public int prepareString(String str) throws Exception
  { 
    m_cb.init(str);
    return prepareString(m_cb);
  }
  
  public void writeString() throws Exception
  {
    writeString((ValueHolder) null);
  }
  /**
   * Writes the string set up by the last prepareString call.
   */
  public void writeString(ValueHolder wide) throws Exception
  {
    if (biff8Strings)
    {
      if ((capacity - offset) < 5)//room for the string header
        forceContinue();
      boolean big = pendingString.usesHiByte();
      // wide receives true when every character fits in one byte.
      if (wide != null)
        wide.set(!big);
      FontRuns rt = RichText.getTextRuns(pendingString);
      hiByteFlag = big? 1: 0;
      // Bit 0 marks two-byte characters and bit 3 marks font runs, so a wide string with runs gets
      // option byte 9.
      byte options = (byte)(hiByteFlag | (rt != null ? 8 : 0));
      int runCount = 0;
      put(options);
      if (rt != null)
        putShort((short) (runCount = rt.getNumFonts()));
      
      inCharData = true;//we're in char data
      
      if (big)
      {
        for (int xx = 0; xx < stringLength; xx++)
        {
          // A two-byte character is never split across records, and each continue record begins
          // with the flag byte because inCharData is set.
          if ((capacity - offset) < 2)//at least 2 bytes of char data
            forceContinue();//makes sure we have the option flag so we can continue writing out the chars 
          putShort((short) pendingString.m_chars[xx]);
        }
      }
      else
      {
        // Single-byte characters go through put, which may start a continue record in the middle
        // of the string; that record still gets the flag byte.
        for (int xx = 0; xx < stringLength; xx++)
            put((byte) pendingString.m_chars[xx]);
      }
      inCharData = false;
      
      if (rt != null)
      {
        for (int xx = 0; xx < runCount; xx++)
        {
          // Each run takes 4 bytes (position and font index) and is kept whole within one record.
          if ((capacity - offset) < 4)
            forceContinue();
          putShort((short) rt.getFontPos(xx));
          putShort((short) rt.getFont(xx).getLegacyNewIndex());
        }
      }
    }
    else
    {
      put(scratch, 0, stringLength);  
    } 

    // Clearing pendingString means each prepareString call is used by one writeString call only.
    pendingString = null;
  }
  
  public void writeString(MutableText strBuff) throws Exception
  {
    // prepareString runs before the length is written, so any continue record it forces comes
    // before the prefix, not between the prefix and the characters.
    int len = prepareString(strBuff);
    // The length prefix is 2 bytes for BIFF8 strings and 1 byte otherwise.
    if (biff8Strings )
      putShort((short) len);
    else
      put((byte) len);
    
    writeString();
  }
  
  public void writeString(String str) throws Exception
  {
    m_cb.init(str);
    writeString(m_cb);
  }
  
  /**
   * Copies bytes from the buffer, starting continue records when the current one is full.
   */
  public void writeByteBuffer(ByteBuffer byteBuffer, int bytesLeft) throws Exception
  {
    // Reads from the ByteBuffer's current position and advances it by bytesLeft; a zero count
    // copies nothing and writes no continue record.
    int i = 0;
    int amt = 0;
    do
    {
      amt = bytesLeft - i;
      //write as much as possible of the string out per block
      if (amt > (capacity - offset))
        amt = (capacity - offset);
      byteBuffer.get(m_buf, offset, amt);
      offset += amt;
      i += amt;
      if (i < bytesLeft)
        startContinueRecord();
      else
        break;
    } 
    while (true);
  }
  
  public void writeByteBuffer(ByteBuffer byteBuffer, int bytesLeft, boolean typeStr) throws Exception
  {
    int i = 0;
    int amt = 0;
    do
    {
      amt = bytesLeft - i;
      //write as much as possible of the string out per block
      if (amt > (capacity - offset))
        amt = (capacity - offset);
      byteBuffer.get(m_buf, offset, amt);
      offset += amt;
      i += amt;
      if (i < bytesLeft)
      {
        // Instead of an id 60 record, the remaining bytes go into a fresh 2150 record. Its 14-byte
        // lead-in repeats the id, then has zero fields, a type byte (6 when typeStr is set,
        // otherwise 5) and a zero byte.
        write();
        start(2150);
        putShort((short)2150);
        putShort((short)0);
        putInt(0);
        putInt(0);
        if (typeStr)
          put((byte)6);
        else
          put((byte)5);
        put((byte) 0);
        //continue writing out string
      }
      else
        break;//we're done with the string... the next record can go
    } 
    while (true);
  }
    
  public void put(byte b) throws Exception
  {
    // valueBytes is a shared scratch array, so these put helpers are not reentrant.
    valueBytes[0] = b;
    put(valueBytes, 0, 1);
  }
  
  public void putByte(byte b) throws Exception
  {
    put(b);
  }
  
  public void putShort(short s) throws Exception
  {
    // Little-endian: 0x1234 is written as 34 12.
    valueBytes[0] = (byte)s;
    valueBytes[1] = (byte)(s >> 8);
    put(valueBytes, 0, 2);
  }
  
 
  public void putInt(Number val) throws Exception
  {
    // A null Number is written as 0.
    int i = val != null ? val.intValue() : 0;
    putInt(i);
  }
  
 

  public void putInt(int i) throws Exception
  {
    valueBytes[0] = (byte)i;
    valueBytes[1] = (byte)(i >> 8);
    valueBytes[2] = (byte) (i >> 16);
    valueBytes[3] = (byte) (i >> 24);
    put(valueBytes, 0, 4);
  }
  
  public void putLong(long val) throws Exception
  {
    valueBytes[0] = (byte) val;
    valueBytes[1] = (byte) (val >> 8);
    valueBytes[2] = (byte) (val >> 16);
    valueBytes[3] = (byte) (val >> 24);
    valueBytes[4] = (byte) (val >> 32);
    valueBytes[5] = (byte) (val >> 40);
    valueBytes[6] = (byte) (val >> 48);
    valueBytes[7] = (byte) (val >> 56);
    
    put(valueBytes, 0, 8);
  }

  public void putFloat(float val) throws Exception
  {
    // The float is widened and written as an 8-byte double, not as 4 bytes.
    putDouble(val);
  }
  
  public void putDouble(double val) throws Exception
  {
    MathUtil.doubleToBytes(val, valueBytes, 0);
    put(valueBytes, 0, 8);
  }
  
  public void putString(String string) throws Exception
  {
    writeString(string);
  }
  
  public final void write() throws Exception
  {
    write(false);
  }
  
  public void write(boolean continued) throws Exception
  {
    // An empty buffer is a no-op, so calling write twice in a row is harmless.
    if (offset > 0)
    {
      int offset2 = 0;
      int recordID = getShort(offset2) & 0xFFFF;
      int recordSize = offset-4;
      int dataSize = 4;
      
      // dataSize is the header length: 6 for 2048, 4 for 2057, and 8 for other extended ids, whose
      // effective id is the int stored at offset 4.
      if ((recordID & 0x800) != 0)
      {
        // extended record ids carry a longer header
        switch (recordID)
        {
          case 2048:
            dataSize = 6;
            break;
          
          case 2057:
            break;
   
          default:
          {
            recordID = getInt(4);
            dataSize = 8;
          }
        }
      }
      // oldSize is the payload length after the header; with encryption, a payload under 8 bytes
      // is padded with zeros up to 8.
      int oldSize = offset - dataSize;
      if (encryptLevel > 0)
      {
        addRef((short) (oldSize - 4), dataSize + 2);
        while (oldSize < 8)//record is padded out to 8 bytes
        {
          m_buf[offset++] = 0;
          oldSize++;
        }
      }
      addRef((short)recordSize, 2);
      
      if (offset > recordLimit)
      {
        // When over the limit, output starts at dataSize - 4, and an id 60 header with the payload
        // length is written there.
        offset2 = dataSize - 4;
        addRef((short)60, offset2);
        addRef((short)oldSize, offset2+2);
      }
      
      //if encrypted, we skip compressing
      if (compressed && !continued && encryptLevel <= 0)
      {
        int id;
        
        //otherwise, if this is not a compressed record type, skip compressing it
        for (id = 0; id < m_oldRecords.length; id++)
        {
          if (m_oldRecords[id] == recordID)
            break;
        }

        if (id >= m_oldRecords.length)
        {
          //written below as it is
        }
        //if the length is constant, skip the length part of the record
        else if (m_oldLengths[id] >= 0)
        {
          offset2 = dataSize - 1;
          m_buf[offset2] = (byte)id;
        }
        //if it fits into a single byte, don't use the extended format
        else if (oldSize < 255)
        {
          offset2 = dataSize - 2;
          m_buf[offset2] = (byte)id;
          m_buf[offset2 + 1] = (byte)oldSize;
        }
        //use extended format
        else
        {
          offset2 = dataSize - 4;
          m_buf[offset2] = (byte)id;
          m_buf[offset2 + 1] = (byte)0xFF;
          addRef((short)oldSize, offset2+2);
        }
      }
      else if (hasCipher)
      {
        // Only records that are not compressed are encrypted. Ids 47, 225 and 2057 advance the
        // cipher stream over their payload without encrypting it; all other ids have their bytes
        // after the header encrypted in place.
        cipher.nextRecord(getPosition(), (offset - offset2 - 4));
        switch (recordID)
        {
          case 47:
          case 225:
          case 2057:
            cipher.cycle(offset - offset2 - 4);
            break;
        
          default:
            cipher.encrypt(m_buf, offset2 + 4, offset);
         
        }
      }
      if (deflater != null)
      {
        deflater.setInput(m_buf, offset2, offset - offset2);
        // The Deflater is drained until it needs input, so every byte of this record has been
        // handed to the output before offset is reset.
        while (!deflater.needsInput())
        {
          int i = deflater.deflate(deflateBuffer);
          if (i > 0)
            output.write(deflateBuffer, 0, i);
        }
      }
      else
        output.write(m_buf, offset2, offset - offset2);
      offset = 0;
    }
  }
  
  public void put(byte[] b) throws Exception
  {
    put(b, 0, b.length);
  }
  
  public void putShorts(short[] b, int off, int len) throws Exception
  {
    int x = 0;
    for (; x < len; x++)
    {
      // Each value goes through putShort, so a continue record can fall between, or inside, the
      // two bytes of a value.
      putShort(b[x]);
    }
  }
 
  /**
   * Copies bytes into the record, starting continue records when the current one is full.
   */
  public void put(byte[] b, int off, int len) throws Exception
  {
    int i = 0;
    int amt = 0;
    do
    {
      amt = len-i;
      // Example: with 3 bytes free and len 5, three bytes are copied, a continue record is
      // started, and the last two bytes are copied into it.
      if (amt > (capacity - offset))
        amt = (capacity - offset);
      System.arraycopy(b, off, m_buf, offset, amt);
      off += amt;
      offset += amt;
      i += amt;
      if (i < len)
      {
        startContinueRecord();
      }
      else
        return;
    }
    while (true);
  }
  
  public void putZeros(int total) throws Exception
  {
    int i = 0;
    // valueBytes is zeroed once and reused in chunks of at most 8, so a total of 20 writes 8, 8
    // and then 4 bytes.
    CopyableBase.memzero(valueBytes, 0, 8);
    int amt;
    do
    {
      amt = total-i;
      if (amt > 8)
      {
        put(valueBytes, 0, 8);
        i += 8;
      }
      else if (amt > 0)
      {
        put(valueBytes, 0, amt);
        i += amt;
      }
      else
      {
        return;
      }
    }
    while (true);
  }
  
  public void writeFormula() throws Exception
  {
    // m_nTotalLen may be larger than the postfixSize that prepareFormula returned; the full total
    // is emitted.
    if (m_nTotalLen > 0)
      put(postfix, 0, m_nTotalLen);
  }

  public int prepareFormula(ResolvableFormula f, int row, int col, int pathLevel) throws Exception
  {
    // Both sizes are reset first, so a null formula makes writeFormula write nothing.
    m_nTotalLen = 0;
    postfixSize = 0;
    if (f != null)
    {
      FormulaSerializer w = getCalcWriter();
      
      int maxSize = 2048;
      
      int result = w.prepareFormula(f, row, col, pathLevel, maxSize);
     
      // A result of 2 from the serializer marks the workbook as having lost data.
      if (result == 2)
      {
        setLostData();
      }
      postfix = w.getPostfix();
      postfixSize = w.getPostfixSize();
      m_nTotalLen = w.getTotalSize();
    }
    return postfixSize;
  }
  
  final CalcEngine resolveCalcEngine()
  {
    return calcEngine == null ? workbook.m_cache.getCalcEngine() : calcEngine; 
  }
  
  public final FormulaSerializer getCalcWriter()
  {
    FormulaSerializer fsw = calcWriter;
    // The serializer is created on first use from the resolved engine and then cached for the life
    // of the writer.
    if (calcWriter == null)
      calcWriter = fsw = resolveCalcEngine().getWriter(workbook, (short) 5, false);
    return fsw;
  }  

  /**
   * Patches a 16-bit little-endian value at a fixed buffer index without moving offset; write uses
   * it to fill in sizes after the payload is known.
   */
  void addRef(short val, int offset)
  {
    m_buf[offset] = (byte)val;
    m_buf[offset + 1] = (byte)(val >>> 8);
  }
  
  public final void setLostData() throws Exception
  {
    // Sticky: nothing in this class clears the flag once it is set.
    if (!lostDataFlag)
      lostDataFlag = true;
  }
  
  public final boolean lostData()
  {
    return lostDataFlag;
  }
  
  public void releaseStream() throws Exception
  {
    if (output != null)
    {
      output.release();
      // Setting output to null makes a second call a no-op.
      output = null;
    }
  }
  
  public WorkbookProtection getDocumentSaveOptions()
  {
    return saveOptions;
  }

  public void writeShortBits(BitWriter bitWriter) throws Exception
  {
    putShort(bitWriter.shortValue());
    // The bits are reset after writing, so the same BitWriter can build the next value.
    bitWriter.reset();
  }

  public void writeIntBits(BitWriter bitWriter) throws Exception
  {
    putInt(bitWriter.intValue());
    bitWriter.reset();
  }

  public int getNearestPaletteIndex(ColorValue color, ColorValue other)
  {
    // color wins over other; -1 is returned only when both are null.
    if (color == null && other == null)
      return -1;
    else
      return paletteIndexOf( (color != null ? color: other).getIndex(), -1);
  }

  protected int paletteIndexOf(int i, int cg)
  {
    return getBook().getPalette().indexOf(i);
  }
}
