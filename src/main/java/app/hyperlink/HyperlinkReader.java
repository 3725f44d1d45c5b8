package app.hyperlink;

import app.sheet.BiffRecordReader;
import app.sheet.BiffWorkbookReader;
import app.sheet.Sheet;
import app.sheet.Workbook;

import sheet.core.SheetException;

import java.io.File;

/**
 * Handles hyperlink records (type 440) and their tool tip records (type 2048). Returning false
 * from read hands every other record type on to other sub-readers.
 */
public class HyperlinkReader implements BiffRecordReader.SubReader {
	
	private final Workbook workbook;
	private final BiffWorkbookReader reader;
	
	/**
	 * Constructs an instance of this class
	 * 
	 * @param workbook		The workbook
	 * @param reader		The input reader
	 */
	public HyperlinkReader(Workbook workbook, BiffWorkbookReader reader) {
		this.workbook = workbook;
		this.reader = reader;
	}

	/* (non-Javadoc)
	 * @see app.sheet.BiffRecordReader.SubReader#read(int, sheet.Sheet)
	 */
	@Override
	public boolean read(int recType, Sheet sheet) throws Exception{
		boolean result = true;
		// The result tells the caller whether this reader consumed the record.
		switch (recType){
			case 440: // hyperlink
				readHyperlink(sheet);
				break;
			case 2048: // tool tip
				addHyperlink(sheet);
				break;
			default:
				result = false;
		}
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see app.sheet.BiffRecordReader.SubReader#onBookFinished()
	 */
	@Override
	public void onBookFinished() throws SheetException{
		// nothing to do here
	}
	
	/**
	 * Reads a hyperlink from the given reader
	 * 
	 * @param sheet			The sheet object which the link should be attached to
	 * @return				The Hyperlink
	 * @throws Exception
	 */
	private Hyperlink readHyperlink(Sheet sheet) throws Exception{
		// getAnchor always adds the cell region to the link, even when the target type is not
		// recognized.
		Hyperlink hyperlink = new Hyperlink (sheet);
			
		if (getAnchor(hyperlink)){ 
			sheet.addHyperlink(hyperlink);
		} else {
			// An unrecognized link is never added to the sheet, so the region that getAnchor added
			// is removed again.
			if (hyperlink.getAnchor() != null) hyperlink.removeRange(hyperlink.getBounds());
		}
		return hyperlink;
	}
	
	/**
	 * Reads a tool tip record and attaches it to the existing hyperlink
	 * 
	 * @param sheet			The sheet which the hyperlink is attached to
	 * @throws Exception
	 */
	private void addHyperlink(Sheet sheet) throws Exception{
		// A tool tip record repeats the cell range of its hyperlink. It can only be attached when
		// the 440 record for that range was read first.
		int row1 = reader.getWord(); 	// row 1
		int row2 = reader.getWord(); 	// row 2
		int col1 = reader.getWord(); 	// col 1
		int col2 = reader.getWord(); 	// col 2
		
		StringBuffer buff = new StringBuffer();
		// The text is 16-bit words up to a zero word, and the terminator is consumed here.
		char tmp = (char)reader.getWord();
		while(tmp != 0 ){
			buff.append(tmp);
			tmp = (char)reader.getWord();
		}
		
		String toolTip = buff.toString();
			
		if (toolTip != null && toolTip.length() > 0){
			// The tip goes to the first hyperlink found in the range, so a link must already exist
			// there.
			sheet.getHyperlinks(row1, col1, row2, col2).getHyperlink(0).setToolTip(toolTip);
		}
	}
	
	/**
	 * Reads an unicode string from the reader
	 * 
	 * @param 	sizeInWords		The number of words to read. If < 0, calculates the size.
	 * @return	The string
	 * @throws Exception	If the data is invalid
	 */
	private String readString(int sizeInWords) throws Exception {
		// A negative size means an int count comes first and a terminator follows the text. Zero
		// means an int count with no extra skip.
		boolean hasNull = sizeInWords < 0;
		
		// Example: the writer stores "abc" as count 4 and then 'a','b','c',0. Reading stops at the
		// zero word after 4 words.
		if (sizeInWords <= 0) sizeInWords = reader.getInt();
		
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < sizeInWords; i++){
			char c = (char) reader.getWord();
			if (c==0){
				return buff.toString();
			}
			buff.append(c);
		}
		
		if (hasNull) reader.skip(2);
			
		return buff.toString();
	}
	
	/**
	 * Reads a byte-string from the reader
	 * 
	 * @param	sizeInBytes		The number of bytes to read. If < 0 calculates the size.
	 * @return	The string
	 * @throws Exception	If the data is invalid
	 */
	private String readByteString(int sizeInBytes) throws Exception {
		// Same rules as readString, but with one byte per character and a one-byte terminator.
		boolean hasNull = sizeInBytes < 0;
		
		if (sizeInBytes <= 0) sizeInBytes = reader.getInt();
		
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < sizeInBytes; i++){
			char c = (char) reader.get();
			if (c==0){ 
				return buff.toString();
			}
			buff.append(c);
		}
		
		if (hasNull) reader.skip(1);
			
		return buff.toString();
	}
	
	/**
	 * Reads anchor properties from the input reader
	 * 
	 * @param hyperlink		The Hyperlink object to set the anchor properties to
	 * @return	true if the link type was recognized
	 * @throws Exception
	 */
	private boolean getAnchor(Hyperlink hyperlink) throws Exception{		
		int row1 = reader.getWord();
		int row2 = reader.getWord();
		int col1 = reader.getWord();		
		int col2 = reader.getWord();	
		
		if (row1 == 0x31) {
			row1 = 0x31;
		}
		
		// These 20 bytes match HEADER_BYTES written by HyperlinkWriter.
		reader.skip(20); // ukjente bytes
		
		// The flag bits decide which of the following parts are present and in what order.
		int flags = reader.getInt();
					
		// Either bit 0x04 or bit 0x10 means a description string comes first.
		String descShowString = (flags & 0x14) == 0 ? null : readString(-1);
		
		String linkString = null;
		byte type = -1;
		boolean isAbolute = (flags & 0x80 ) != 0;
		
		// read and "parse" target depending on the "flags"
		if (isAbolute){
			int pathLen = reader.getInt();
			// The path length counts 16-bit words, so the bytes skipped are twice that.
			reader.skip(pathLen*2);
		}
		
		// With bit 0x100 set, the target is a single string; both separators become the platform
		// separator.
		if ((flags & 0x100) != 0) {
			linkString = Hyperlink.replaceAll(Hyperlink.replaceAll(readString(-1), "\\", File.separator), "/", File.separator);
			type = 5;
		} else if ((flags & 1) != 0){ // Link to file or url
			// The int is masked to unsigned so it can be compared with the id constants.
			long id = reader.getInt() & 0xFFFFFFFFL;
			if (id == 0x303) { // file
				type = (byte) ((flags & 0x02) != 0 ? 3 : 4);
				reader.skip(12);
				// Each level is later prepended as "..\", so 2 levels give "..\..\name".
				int upLevels = reader.getWord();		// number of ".."
				String fileName = readByteString(-1);
				reader.skip(24);
				
				// set absolute path if there is one
				if (reader.getInt() != 0){
					// A nonzero int means an extended unicode path follows. Its length is stored
					// in bytes, so it is halved to get words.
					int pathLen = reader.getInt()/2;
					reader.skip(2);
					String tmp = readString(pathLen);
					if (tmp != null && tmp.length() > 0) {
						fileName = tmp;
					}
				}
				
				// add parent folders "..\\" before the file name
				if (upLevels > 0){
					String addOn = "";
					while (upLevels > 0) {
						upLevels--;
						addOn += ".." + "\\";
					}
					fileName = addOn + fileName;
				}
				
				linkString = Hyperlink.replaceAll(Hyperlink.replaceAll(fileName, "\\", File.separator), "/", File.separator);
				
			} else if (id == 0x79EAC9E0) { // url
				type = (byte) ((flags & 0x02) != 0 ? 1 : 2);
				reader.skip(12);
				// In URLs both kinds of separator are turned into '/'.
				linkString = Hyperlink.replaceAll(Hyperlink.replaceAll(readString(reader.getInt()/2), "\\", "/"), File.separator, "/");
			} 
		} 
		
		
		// A bookmark on its own gives type 0. Otherwise it is appended to the target after '#'.
		if ((flags & 8) != 0 ){ // bookmark
			if (linkString == null) {
				type = 0;
				linkString = readString(-1);
			} else {
				linkString+= '#' + readString(-1);
			}
		} 
		
		// Flags of zero always give type 6, whatever was read before.
		if (flags == 0) type = 6;
		
		// store the data to the hyperlink object
		
		hyperlink.addRegion(row1, col1, row2, col2);
		hyperlink.setType(type);
		hyperlink.setLinkString(linkString);
		hyperlink.setLinkShowString(descShowString);
		hyperlink.setToolTip(null);
		
		// A type of -1 means the target was not recognized, and the caller then drops the link.
		return hyperlink.getType()  != -1;
	}
}
