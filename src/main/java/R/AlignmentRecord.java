/*
 * Holds the alignment block of a differential format, where a null field means the property is
 * unset. The reader constructor unpacks one 32-bit bit field followed by a trailing int, and write
 * packs them back in the same bit order. mustWrite reports whether any property is set.
 */
package R;

import app.sheet.BiffRecordReader;
import app.sheet.RecordWriter;

import sheet.core.FileException;

import java.io.IOException;

public class AlignmentRecord {

	public Short alc;
	public Boolean fWrap;
	public Short alcv;
	public Boolean fJustLast;
	public Short trot;
	public Integer cIndent;
	public Boolean fShrinkToFit;
	public Boolean fMergeCell;
	public Short iReadingOrder;
	public Integer iIndent;

	public AlignmentRecord() {
	}

	public boolean mustWrite() {
		return alc != null || fWrap != null || alcv != null || fJustLast != null || trot != null || cIndent != null || fShrinkToFit != null || fMergeCell != null || iReadingOrder != null || iIndent != null;
	}

	public AlignmentRecord(BiffRecordReader reader) throws FileException, IOException {
		BitReader s = reader.readIntBits();
		alc = s.getUShort(3); // horizontal alignment
		if (alc == 0xFF) {
			alc = null;
		}
		fWrap = s.getBoolean();
		alcv = s.getUShort(3); // vertical alignment
		fJustLast = s.getBoolean();
		trot = s.getUShort(8);
		cIndent = s.getUInt(4);
		fShrinkToFit = s.getBoolean();
		fMergeCell = s.getBoolean();
		iReadingOrder = s.getUShort(2);
		s.skip(8);

		// The trailing int decides which indent survives. When it equals 0xff, the 4-bit cIndent
		// from the bit field is kept and iIndent becomes null; otherwise cIndent is cleared, so at
		// most one indent field stays set.
		iIndent = reader.getInt();
		if (iIndent == 0xff) {
			iIndent = null;
		} else {
			cIndent = null;
		}
	}

	public void write(RecordWriter writer) throws Exception {
		// The two indent fields are mutually exclusive, as the reader constructor leaves them.
		if (cIndent != null && iIndent != null) {
			throw new AssertionError();
		}

		BitWriter s = new BitWriter();
		s.putShort((short) (alc != null ? alc : 0xff), 3);
		s.putBoolean(fWrap);
		s.putShort(alcv, 3);
		s.putBoolean(fJustLast);
		s.putShort(trot, 8);
		s.putInt(cIndent, 4);
		s.putBoolean(fShrinkToFit);
		s.putBoolean(fMergeCell);
		s.putShort(iReadingOrder, 2);
		s.skip(8);
		writer.writeIntBits(s);
		writer.putInt(iIndent);
	}

}
