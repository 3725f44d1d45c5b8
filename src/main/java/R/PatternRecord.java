/*
 * Holds the pattern block of a differential format, packed into one 32-bit field: 10 skipped bits,
 * a 6-bit pattern style, two 7-bit palette color indexes and 2 skipped bits. Colors are resolved
 * through the reader on load and mapped back to palette indexes on write.
 */
package R;

import app.richtext.ColorValue;

import app.sheet.BiffRecordReader;
import app.sheet.RecordWriter;

import sheet.core.FileException;

import java.io.IOException;

public class PatternRecord {

	public Integer fls;
	public ColorValue icvForeground;
	public ColorValue icvBackground;

	public PatternRecord() {
	}

	public boolean mustWrite() {
		return fls != null || icvForeground != null || icvBackground != null;
	}

	public PatternRecord(BiffRecordReader reader) throws FileException, IOException {
		BitReader s = reader.readIntBits();
		s.skip(10);

		fls = s.getUInt(6);
		icvForeground = reader.getColorImpl(s.getUInt(7));
		icvBackground = reader.getColorImpl(s.getUInt(7));

		s.skip(2);
	}

	public void write(RecordWriter writer) throws Exception {
		BitWriter s = new BitWriter();
		s.skip(10);

		s.putInt(fls, 6);
		s.putInt(writer.getNearestPaletteIndex(icvForeground, new ColorValue(0x40)), 7);
		s.putInt(writer.getNearestPaletteIndex(icvBackground, new ColorValue(0x40)), 7);
		s.skip(2);
		writer.writeIntBits(s);
	}

}
