/*
 * Holds the protection block of a differential format as a 16-bit field: the locked and hidden
 * bits followed by 14 skipped bits. A null field means unset, and write emits a null flag as
 * false.
 */
package R;

import app.sheet.BiffRecordReader;
import app.sheet.RecordWriter;

import sheet.core.FileException;

import java.io.IOException;

public class ProtectionRecord {

	public Boolean fLocked;
	public Boolean fHidden;

	public ProtectionRecord() {
	}

	public boolean mustWrite() {
		return fLocked != null || fHidden != null;
	}

	public ProtectionRecord(BiffRecordReader reader) throws FileException, IOException {
		BitReader s = reader.readShortBits();
		fLocked = s.getBoolean();
		fHidden = s.getBoolean();
		s.skip(14);
	}

	public void write(RecordWriter writer) throws Exception {
		BitWriter s = new BitWriter();
		s.putBoolean(fLocked != null && fLocked);
		s.putBoolean(fHidden != null && fHidden);
		s.skip(14);
		writer.writeShortBits(s);
	}

}
