/*
 * Holds the border block of a differential format, where a null field means the property is unset.
 * The block spans two 32-bit bit fields. The first holds four 4-bit line styles, the left and
 * right 7-bit colors and two diagonal flags; the second holds the top, bottom and diagonal colors,
 * the diagonal style and 7 skipped bits. Colors are resolved from palette indexes through the
 * reader and mapped back to indexes on write, and unset styles are written as 0.
 */
package R;

import app.richtext.ColorValue;

import app.sheet.BiffRecordReader;
import app.sheet.RecordWriter;

import sheet.core.FileException;

import java.io.IOException;

public class BorderRecord {

	public Integer dgLeft;
	public Integer dgRight;
	public Integer dgTop;
	public Integer dgBottom;
	public ColorValue icvLeft;
	public ColorValue icvRight;
	public Boolean bitDiagDown;
	public Boolean bitDiagUp;
	public ColorValue icvTop;
	public ColorValue icvBottom;
	public ColorValue icvDiag;
	public Integer dgDiag;

	public BorderRecord() {
	}

	public boolean mustWrite() {
		return dgLeft != null || dgRight != null || dgTop != null || dgBottom != null || icvLeft != null || icvRight != null || bitDiagDown != null || bitDiagUp != null || icvTop != null || icvBottom != null || icvDiag != null || dgDiag != null;
	}

	public BorderRecord(BiffRecordReader reader) throws FileException, IOException {
		BitReader s = reader.readIntBits();
		dgLeft = s.getUInt(4);
		dgRight = s.getUInt(4);
		dgTop = s.getUInt(4);
		dgBottom = s.getUInt(4);
		// Colors are kept as resolved values rather than raw indexes, so write has to look up a
		// palette index again for each one.
		icvLeft = reader.getColorImpl(s.getUInt(7));
		icvRight = reader.getColorImpl(s.getUInt(7));
		bitDiagDown = s.getBoolean();
		bitDiagUp = s.getBoolean();

		// The second word follows immediately, and its fields are consumed in the order write
		// emits them.
		s = reader.readIntBits();
		icvTop = reader.getColorImpl(s.getUInt(7));
		icvBottom = reader.getColorImpl(s.getUInt(7));
		icvDiag = reader.getColorImpl(s.getUInt(7));
		dgDiag = s.getUInt(4);
		s.skip(7);
	}

	public void write(RecordWriter writer) throws Exception {
		BitWriter s = new BitWriter();
		s.putInt(dgLeft != null ? dgLeft : 0, 4);
		s.putInt(dgRight != null ? dgRight : 0, 4);
		s.putInt(dgTop != null ? dgTop : 0, 4);
		s.putInt(dgBottom != null ? dgBottom : 0, 4);
		s.putInt(writer.getNearestPaletteIndex(icvLeft, null), 7);
		s.putInt(writer.getNearestPaletteIndex(icvRight, null), 7);
		s.putBoolean(bitDiagDown);
		s.putBoolean(bitDiagUp);
		// The first word must be flushed before the second is built, to match the reader's two
		// separate readIntBits calls.
		writer.writeIntBits(s);

		s.putInt(writer.getNearestPaletteIndex(icvTop, null), 7);
		s.putInt(writer.getNearestPaletteIndex(icvBottom, null), 7);
		s.putInt(writer.getNearestPaletteIndex(icvDiag, null), 7);
		s.putInt(dgDiag != null ? dgDiag : 0, 4);
		s.skip(7);
		writer.writeIntBits(s);
	}

}
