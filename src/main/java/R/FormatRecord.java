/*
 * Reads and writes a format string. The reader skips two leading bytes and then reads the text;
 * write puts a short holding the text length plus 5 before the string.
 */
package R;

import app.richtext.RichText;

import app.sheet.BiffRecordReader;
import app.sheet.RecordWriter;

import sheet.core.FileException;
import sheet.core.MutableText;

import java.io.IOException;

public class FormatRecord {

	public MutableText fmt;

	public FormatRecord() {
	}

	public FormatRecord(BiffRecordReader reader) throws FileException, IOException {
		reader.skip(2);
		fmt = new RichText();
		reader.readString((RichText) fmt);
	}

	public void write(RecordWriter writer) throws Exception {
		writer.putShort((short) (fmt.getLength() + 5));
		writer.writeString(fmt);
	}

}
