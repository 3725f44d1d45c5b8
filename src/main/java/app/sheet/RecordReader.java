/*
 * Reads a stream of records, each begun by a variable-length id and a variable-length size,
 * loading one record body at a time into m_buf. readRecord must be called before the typed
 * getters, which decode values from m_buf at m_nPos; when a value or string runs past the body's
 * end, they call readRecord again and require the next record to be a continuation (id 60).
 */
package app.sheet;

import data.streams.InputStreamAdapter;
import data.streams.SeekableInput;

import app.richtext.Font;
import app.richtext.FontRun;
import app.richtext.FontRuns;
import app.richtext.RichText;

import numerics.MathUtil;

import sheet.core.FileException;
import sheet.core.MutableText;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class RecordReader {

	
	SeekableInput input;
	
	public byte[] m_buf;
	private int bufferEnd;
	
	
	private int recordId;	
	private int prevRecordId;
	/**
	 * Read cursor into m_buf; bufferEnd is the length of the current body, so bytesLeft is the
	 * difference.
	 */
	public int m_nPos;
	byte[] pending;
	boolean textEnabled;
	public final RichText m_cb = new RichText();
	
	Workbook workbook;
	XlsbWorkbookReader reader;
	byte[] smallBuf;
	
	// little-endian value of the bytes holding the last record id
	int lastValue;

	public RecordReader(Workbook book, XlsbWorkbookReader reader) {
		this.workbook = book;
		m_buf = new byte[8196 + 32];
		textEnabled = true;
		this.reader = reader;
		
		// smallBuf holds the up to four bytes of one variable-length integer; pending holds up to
		// eight bytes, enough for a double that spans two records.
		smallBuf = new byte[4];
		pending = new byte[8];
	}
	
	public void init(InputStream in) {
		input = new InputStreamAdapter(in);
	}
	
	public final int bytesLeft() {
		return bufferEnd - m_nPos;
	}
	
	public final int getRecordID() {
		return recordId;
	}
	
	public final int readRecord() throws FileException, IOException {
		
		// local alias for efficient access
		byte[] b = m_buf;
    	int i = m_nPos;
    	int ie = bufferEnd;
    	int rid = recordId;
    	int prevRid = prevRecordId;
    	
    	// Working copies are written back in the finally block, so the fields stay consistent even
    	// when a read throws.
    	try {
	    	if (rid != 60) {
	    		// remember the last record that is not a continuation
	    		prevRid = rid;
	    	}
	    	
	    	rid = readVarInt();
	    	
	    	lastValue = (smallBuf[0] & 0xFF) | (smallBuf[1] << 8) | (smallBuf[2] << 16) | (smallBuf[3] << 24);
	    	
	    	if (rid == -1)
	    		return -1;
	    	
	    	
	    	
	    	ie = readVarInt();
	    	
	    	
	    	// expand buffer if needed, growing only as record data arrives
	    	int nRead = 0;
	    	// Example: with the initial 8228-byte buffer and a size of 20000, the loop reads 8228
	    	// bytes, doubles to 16456 and reads 8228 more, then grows to the cap of 20000 and
	    	// reads the last 3544.
	    	while (nRead < ie) {
	    		if (nRead == b.length)
	    			b = Arrays.copyOf(b, (int) Math.min((long) ie, (long) b.length * 2));
	    		int chunk = Math.min(ie, b.length) - nRead;
	    		if (input.read(b, nRead, chunk) != chunk)
	    			throwCorruptFile();
	    		nRead += chunk;
	    	}
	    	
	    	i = 0;
    	}
    	finally {
    		m_buf = b;
	    	m_nPos = i;
	    	bufferEnd = ie;
	    	recordId = rid;
	    	prevRecordId = prevRid;
    	}
    	
    	return recordId;	
	}

	
	public void dumpRecord(int recordId) {
		MutableText out = new MutableText();
		out.append("recordID:  (");
		out.appendHex(recordId & 0xFFFF, 4);
		out.append(")");
		System.out.println(out);
	}
	
	/**
	 * Decodes a base-128 integer: each byte gives seven bits, low bits first, and a set high bit
	 * means another follows, up to four bytes. Example: 0x85 0x01 gives 5 | (1 << 7) = 133. Only a
	 * missing first byte returns -1; a missing later byte is a corrupt file.
	 */
	private int readVarInt() throws IOException, FileException {
		int b;
		
		// Zeroing first leaves unread positions at 0 for lastValue.
		for (int a = 0; a < 4; ++a) {
			smallBuf[a] = 0;
		}
		
		int s = input.read(smallBuf, 0, 1);
		if (s != 1)
			if (s == -1)
				return -1;
			else
				throwCorruptFile();
		b = smallBuf[0];
		int value = (b & 0x7F);
		
		if ((b & 0x80) == 0)
			return value;
		
		if(input.read(smallBuf, 1, 1) != 1)
			throwCorruptFile();
		b = smallBuf[1];
		value |= ((b & 0x7F) << 7);
		if ((b & 0x80) == 0)
			return value;
		
		if(input.read(smallBuf, 2, 1) != 1)
			throwCorruptFile();
		b = smallBuf[2];
		value |= ((b & 0x7F) << 14);
		if ((b & 0x80) == 0)
			return value;
		
		if(input.read(smallBuf, 3, 1) != 1)
			throwCorruptFile();
		b = smallBuf[3];
		value |= ((b & 0x7F) << 21);
		
		return value;
	}
	
	
	
	/**
	 * When the body is used up, the byte comes through get(byte[], ...), which loads the
	 * continuation record.
	 */
	public final int get() throws FileException, IOException {
		if (m_nPos < bufferEnd)
    		return m_buf[m_nPos++] & 0xFF;
    	else {
    		get(pending, 0, 1);
    		return pending[0] & 0xFF;
    	}
	}
	
	public final byte getByte() throws FileException, IOException {
		return (byte)get();
	}
	
	public final double getDouble() throws FileException, IOException {
		if (m_nPos + 8 <= bufferEnd) {
			m_nPos += 8;
			return MathUtil.bytesToDouble(m_buf, m_nPos - 8); 
		}
		else {
			get(pending, 0, 8);
			return MathUtil.bytesToDouble(pending, 0); 
		}
	}
	
	public final byte[] getBuffer(int length) throws FileException, IOException {
		byte[] b = new byte[length];
		get(b, 0, length);
		return b;
	}
	
	public final int getInt() throws FileException, IOException {
    	if (m_nPos + 4 <= bufferEnd) {
    		m_nPos += 4;
    		return (m_buf[m_nPos - 4] & 0xFF) | ((m_buf[m_nPos - 3] & 0xFF) << 8) |
                	  ((m_buf[m_nPos - 2] & 0xFF) << 16) | (m_buf[m_nPos - 1] << 24);
    	}
    	else {
    		get(pending, 0, 4);
    		return (pending[0] & 0xFF) | ((pending[1] & 0xFF) << 8) |
            	  ((pending[2] & 0xFF) << 16) | (pending[3] << 24);
    	}
	}

	/**
	 * Bit 1 set means the upper 30 bits are a signed integer; otherwise they become the high 32
	 * bits of a double. Bit 0 set divides by 100. Example: 0x1F6 gives 500 >> 2 = 125, and 0x1F7
	 * gives 1.25.
	 */
	public final double getRK() throws FileException, IOException {
		int rk;
    	
    	if (m_nPos + 4 <= bufferEnd) {
    		rk = (m_buf[m_nPos] & 0xFF) | ((m_buf[m_nPos + 1] & 0xFF) << 8) |
            	  ((m_buf[m_nPos + 2] & 0xFF) << 16) | (m_buf[m_nPos + 3] << 24);
    		m_nPos += 4;
    	}
    	else
    		rk = getInt();

		
    	double d;
    	
        if ((rk & 0x02) != 0)
            d = (double) (rk >> 2);
        else
       		d = Double.longBitsToDouble(((long) (rk & 0xFFFFFFFC)) << 32);
  
        if ((rk & 0x01) != 0)
            d /= 100;
        return d;
	}
	
    public final short getShort() throws FileException, IOException {
    	if (m_nPos + 2 <= bufferEnd) {
    		m_nPos += 2;
    		return (short) ((m_buf[m_nPos - 2] & 0xFF) | (m_buf[m_nPos - 1] << 8));
    	}
    	else {
    		get(pending, 0, 2);
    		return (short) ((pending[0] & 0xFF) | (pending[1] << 8));
    	}
	}
	
	/**
	 * Skips what the body holds, then reads one byte to load the continuation record. Example:
	 * skipping 10 with 3 left advances 3, reads 1 from the next record, then skips 6 more.
	 */
	public final void skip(int n) throws FileException, IOException {
    	int i = n;
    	
		do {
			int j = i;
			if (j > bytesLeft())
				j = bytesLeft();
	    	m_nPos += j;
			i -= j;
			if (i != 0) {
				get(pending, 0, 1);
				--i;
			}
		} while (i > 0);
	}
    
    public final MutableText readString() throws FileException, IOException {
    	// new instance
    	return readString(null, getByte(), getInt());
    }
    
    public final MutableText readStringNoLen() throws FileException, IOException {
    	// new instance
    	return readString(null, 0, getInt());
    }
    
    /**
     * Returns null for a count of 0 or -1. Bit 0 of flags marks rich text; a null s gets a new
     * instance, otherwise s is emptied and reused.
     */
    public final MutableText readString(RichText s, int flags, int nCharsTotal) throws FileException, IOException {

    	
    	// empty or absent string
    	
    	if (nCharsTotal == 0 || nCharsTotal == -1)
    		return null;
    		
    	MutableText str = s;
    	if (textEnabled) {
	    	boolean fRichStr = (flags & 1) != 0;
	        boolean fExtStr = (flags & 2) != 0;
	                
	        if (s == null) {
	        	if (fRichStr)
	        		str = s = new RichText(nCharsTotal);
	        	else
	        		str = new MutableText(nCharsTotal);
	        }
	        else {
	        	s.m_textRuns = null;
	        	s.clear();
	        	s.growSize(nCharsTotal);
	        }
	       
	        int nCharsRead = 0;
	        // Characters are two-byte little-endian units; each pass copies those whole in the
	        // body, and a leftover one is read by getShort, which loads the next body.
	        while (nCharsRead < nCharsTotal) {
			int nChars = nCharsTotal - nCharsRead;
	    	if (nChars > (bufferEnd - m_nPos) / 2)
	        	nChars = (bufferEnd - m_nPos) / 2;
	    	for (int j = 0; j < nChars; ++j) {
	    	 	// word to char
	    		str.m_chars[str.m_nLength++] = (char) (((m_buf[m_nPos] & 0xFF) | ((m_buf[m_nPos + 1]) << 8)));
	    		m_nPos += 2;
	    	}   
			nCharsRead += nChars;	
				
			if (nCharsRead != nCharsTotal) {
				// character continues in the next record
				str.m_chars[str.m_nLength++] = (char) getShort();
				++nCharsRead;
			}
	        }
				
			// rich text run data follows the characters
			if (fRichStr) {
				// The run count must be positive; each run is a pair of shorts, the start
				// character index and a font index resolved through the reader and passed to
				// workbook.newFont.
				int dwSizeStrRun = getInt();
				if (dwSizeStrRun <= 0)
					throwCorruptFile();
	
				// strRun - the text formatting runs that specify font
				// formattings for portions of the string
				short strRun_ich;
				short strRun_ifnt;
				
				strRun_ich = getShort();
				strRun_ifnt = getShort();
				ArrayList<FontRun> runList = new ArrayList<FontRun>();
				int x = 0;
				while (true) {
					FontRun run = new FontRun();
					runList.add(run);
					Font font = reader.getFont(strRun_ifnt);
					run.m_font = workbook.newFont(font);
					run.m_iPos = strRun_ich;
	
					if (++x == dwSizeStrRun)
						break;
					strRun_ich = getShort();
					strRun_ifnt = getShort();
				}
				FontRun[] runs = runList.toArray(new FontRun[runList.size()]);
				s.m_textRuns  = new FontRuns(runs);										
			}
    	}
	    	
        return str;
    }
		
	/**
	 * Copies n bytes from the body, then from following records, each of which must be a
	 * continuation or the file is corrupt.
	 */
	public final void get(byte[] b, int off, int n) throws FileException, IOException {
        int i = 0;
        
        while (true) {
            int j = n - i;
            if (j > bufferEnd - m_nPos)
                j = bufferEnd - m_nPos;
            System.arraycopy(m_buf, m_nPos, b, off + i, j);
            m_nPos += j;
            i += j;
            if (i == n) 
            	break;
            
            // the data must continue in a continuation record
            if (readRecord() != 60)
            	throwCorruptFile();
        }
    }
    
    
    
	public static void throwCorruptFile() throws FileException {
		throw new FileException();
	}
}
