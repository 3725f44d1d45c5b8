package app.hyperlink;

import app.sheet.CellArea;
import app.sheet.BiffWorkbookWriter;

/**
 * Writes record 440, and record 2048 when the link has a tool tip, in the layout HyperlinkReader
 * parses.
 */
public class HyperlinkWriter {

	private final BiffWorkbookWriter writer;
	
	/**
	 * Constructs a new hyperlink writer
	 * 
	 * @param writer	The target writer
	 */
	public HyperlinkWriter(BiffWorkbookWriter writer){
		this.writer = writer;
	}
	
	/**
	 * Writes chars to the given output writer
	 * 
	 * @param writer		The writer object
	 * @param string		The string to write
	 * @param sizeInWords	The number of words to write. If < 0, calculates the size.
	 * @throws Exception	If writing data failed
	 */
	private static void putChars(BiffWorkbookWriter writer, String string, int sizeInWords) throws Exception {
		// With a negative size, this writes a count that includes the terminator, then the text,
		// then a zero word. Example: "ab" gives 3,'a','b',0. A positive size writes only that many
		// characters.
		boolean hasNull = sizeInWords < 0;
		if (sizeInWords <= 0) {
			sizeInWords = string.length();
			writer.putInt(sizeInWords+1);
		}
		
		for (int i = 0; i < sizeInWords; i++){
			writer.putShort((short) string.charAt(i));
		}
		
		if (hasNull) writer.putShort((short)0);
	}
	
	/**
	 * Writes bytes to the given output writer
	 * 
	 * @param writer		The writer object
	 * @param string		The string to write
	 * @param sizeInBytes	The number of bytes to write. If < 0, calculates the size.
	 * @throws Exception	If writing data failed
	 */
	private static void putBytes(BiffWorkbookWriter writer, String string, int sizeInBytes) throws Exception {
		// Same as putChars, but each char is cast to a byte, so only its low 8 bits are kept.
		boolean hasNull = sizeInBytes < 0;
		if (sizeInBytes <= 0) {
			sizeInBytes = string.length();
			writer.putInt(sizeInBytes+1);
		}
		
		for (int i = 0; i < sizeInBytes; i++){
			writer.put((byte) string.charAt(i));
		}
		
		if (hasNull) writer.put((byte)0);
	}
	
	/**
	 * Writes an unicode string to the given writer
	 * 
	 * @param writer		The target writer
	 * @param string		The string to write
	 * @throws Exception	If writing failed
	 */
	private void writeUnicodeString(BiffWorkbookWriter writer, String string) throws Exception {
		putChars(writer, string, -1);
	}
	
	/**
	 * Writes the given string as a byte string
	 * 
	 * @param writer		The target writer
	 * @param string		The string to write
	 * @throws Exception	If writing failed
	 */
	private static void writeByteString(BiffWorkbookWriter writer, String string) throws Exception {
		putBytes(writer, string, -1);
	}
	
	/**
	 * Removes "..\\"-prefixes from the given string for hyperlinks of type 4 and 2
	 * 
	 * @param hyperlinkType		The type of the hyperlink
	 * @param string			The string to remove parents from
	 * @return					The string without the leading parent prefixes
	 */
	private static String stripParents(int hyperlinkType, String string){
		// Only types 4 and 2 are stripped. The separator is taken from the third character, so
		// both "..\" and "../" work. Example: "../../a.xls" becomes "a.xls".
		if (hyperlinkType == 4 || hyperlinkType == 2){
			int index = string.indexOf("..");
			if (index == 0) {
				String searchString = ".." + string.charAt(2); 
				while(index == 0) {
					string = string.substring(3);
					index = string.indexOf(searchString);
				}
			}
		}
		
		return string;
	}
	
	/**
	 * Counts "..\\" in the start of hyperlink targets of type 4 and 2
	 * 
	 * @param hyperlinkType		The type of the hyperlink
	 * @param string			The strings to count parent prefixes of
	 * @return 0, unless a ..\\ was found at the beginning of the string 
	 */
	private static int countParents(int hyperlinkType, String string){
		// Counts with the same loop as stripParents. The count must agree with what stripParents
		// removes, e.g. 2 for "../../a.xls".
		int count = 0;
		if (hyperlinkType == 4 || hyperlinkType == 2){
			int index = string.indexOf("..");
			if (index == 0) {
				String searchString = ".." + string.charAt(2); 
				while(index == 0) {
					string = string.substring(3);
					index = string.indexOf(searchString);
					count++;
				}
			}
		}
		
		return count;
	}
	
	/**
	 * Writes a file name
	 * 
	 * @param hyperlink		The hyperlink object 
	 * @param fileName		The file-name string
	 * @param external		If the link points to an external file
	 * @throws Exception
	 */
	private void writeFileName(Hyperlink hyperlink, String fileName, boolean external) throws Exception{
		// Fixed ints in front of the file name. The reader compares the first one (0x303) and
		// skips the next 12 bytes.
		writer.putInt(771); 
		writer.putInt(0);
		writer.putInt(192); 			
		writer.putInt(1174405120);
		
		// External names are written whole, with zero parent levels.
		if (external) writer.putShort((short)0); 
		else {
			writer.putShort((short) countParents(hyperlink.getType(), fileName));
			fileName = stripParents(hyperlink.getType(), fileName);
		}
		
		writeByteString(writer, fileName);
		// Together with the five zero ints, this fills the 24 bytes the reader skips after the
		// byte string.
		writer.putInt(-559022081);
		for (int j = 0; j < 5; j++) writer.putInt(0);
		
		int len = fileName.length();
		// The first int is the byte size plus 6 for the int and short that follow. The reader
		// halves the second int and skips the short.
		writer.putInt(len*2+6);
		writer.putInt(len*2);
		writer.putShort((short)3);
		
		putChars(writer, fileName, len);
	}
	
	/**
	 * Writes a hyperlink record to the BIFF file
	 * 
	 * @param hyperlink		The hyperlink to write
	 * @throws Exception	If writing data failed
	 */
	public void write(Hyperlink hyperlink) throws Exception {
		writer.start(440);
		
		/**
		 * @0:		word; firstRow
		 * @2:		word; lastRow
		 * @4:		word; firstCol 
		 * @6:		word; lastCol
		 * @8:		header
		 * @28: 	flag
		 * @32: 	file name len
		 * @36:	file name (char[])/url
		 */
		
		CellArea bounds = hyperlink.getBounds();
		writer.putShort((short)bounds.getRow1());
		writer.putShort((short)bounds.getRow2());
		writer.putShort((short)bounds.getCol1());
		writer.putShort((short)bounds.getCol2());
		
		// These are the 20 bytes the reader skips after the cell range.
		writer.put(HEADER_BYTES);
		
		switch (hyperlink.getType()){
			case 0: 
				String link = Hyperlink.extractBracketed(hyperlink.getLinkString());
				if (link != null) {
					boolean external = !Hyperlink.fileExists(hyperlink.getSheet(), link);
					// Flag 0x08 marks a bookmark. 3 differs from 1 by bit 0x02, which the reader
					// maps to the external file type.
					writer.putInt(0x08 | (external ? 3 : 1));
					
					writeFileName(hyperlink, link, external);
					
				} else {
					writer.putInt(0x08);
					writeUnicodeString(writer, hyperlink.getLinkString());
				}
				break;
			case 1:
			case 2:
				// Bit 0x02 set gives type 1 on reading, and cleared gives type 2.
				writer.putInt(hyperlink.getType() == 1 ? 3 : 1);
				// The reader reads the first int as the URL id and skips the other 12 bytes.
				writer.putInt(2045430240); // url-guid
				writer.putInt(298760953);
				writer.putInt(-1442807156);
				writer.putInt(195644160);
				int len = hyperlink.getLinkString().length();
				// Example: a 4-char URL stores 10.
				writer.putInt((len+1)*2); // total len in bytes with one null terminator
				putChars(writer, hyperlink.getLinkString(), len);
				writer.putShort((short)0); // null terminate
				break;
			case 3:
			case 4: String bookmark = Hyperlink.getSubAddress(hyperlink.getLinkString());
						if (bookmark  == null){
							writer.putInt(hyperlink.getType() == 3 ? 3 : 1);
							writeFileName(hyperlink, hyperlink.getLinkString(), hyperlink.getType() == 3);
						} else {
							
							writer.putInt(0x08 | (hyperlink.getType() == 3 ? 3 : 1 ));
							writeFileName(hyperlink, Hyperlink.getFileName(hyperlink.getLinkString()), hyperlink.getType() == 3);
							writeUnicodeString(writer, bookmark);
						}
						
						break;
			case 6:
							// Zero flags are read back as type 6.
							writer.putInt(0);
							break;
			// 259 is 0x100 | 3. The reader's 0x100 test gives type 5.
			case 5: writer.putInt(259);
										writeUnicodeString(writer, hyperlink.getLinkString());
						break;	
		}		
		writer.write();
		
		// The tool tip record must follow the hyperlink record, because the reader attaches it to
		// a link that already exists.
		if (hyperlink.getToolTipString() != null){
			writer.start(2048);
			writer.putShort((short)bounds.getRow1());
			writer.putShort((short)bounds.getRow2());
			writer.putShort((short)bounds.getCol1());
			writer.putShort((short)bounds.getCol2());
			
			for (int i = 0; i < hyperlink.getToolTipString().length(); i++){
				writer.putShort((short)hyperlink.getToolTipString().charAt(i));
			}
			writer.putShort((short)0);
			writer.write();
		}
	}
	
	private static final byte[] HEADER_BYTES = new byte[]{(byte)0xd0, (byte)0xc9, (byte)0xea, (byte)0x79, (byte)0xf9, (byte)0xba, (byte)0xce, (byte)0x11, (byte)0x8c, (byte)0x82, (byte)0x00, (byte)0xaa, (byte)0x00, (byte)0x4b, (byte)0xa9, (byte)0x0b, (byte)0x02, (byte)0x00, (byte)0x00, (byte)0x00};
}
