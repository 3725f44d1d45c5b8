/*
 * Holds the font block of a differential format: font name, font properties, foreground color, ich
 * and cch, where null means unset. The block starts with a length byte and the name, zero-padded
 * to a fixed size. It continues with the properties, color, style flags, underline and bold "not
 * set" ints, the two counts and a name flag. The reader clears fields whose "not set" markers are
 * on, and write derives those markers from which fields are null.
 */
package R;

import app.richtext.ColorValue;
import app.richtext.RichText;

import app.sheet.BiffRecordReader;
import app.sheet.RecordWriter;

import sheet.core.FileException;
import sheet.core.MutableText;

import color.ValueHolder;

import java.io.IOException;

public class FontRecord {

	public MutableText stFontName;
	public final FontProperties stxp;
	public ColorValue icvFore;
	public Integer ich;
	public Integer cch;

	public FontRecord() {
		stxp = new FontProperties();
	}

	public boolean mustWrite() {
		return stFontName != null || stxp.mustWrite() || icvFore != null || ich != null || cch != null;
	}

	public FontRecord(BiffRecordReader reader) throws FileException, IOException {
		ValueHolder charWidth = new ValueHolder();

		stFontName = new RichText();
		// The length byte counts characters, and charWidth reports whether the name was stored one
		// byte per character. For example, a 5-character name skips 57 bytes when single-byte and
		// 52 when two-byte.
		int stringLen = reader.get();
		reader.readString((RichText) stFontName, stringLen, charWidth);

		// Ignore the remaining 62 - len(name) or 62 - len(name) * 2 bytes.
		reader.skip(62 - stFontName.length() * ((Boolean) charWidth.get() ? 1 : 2));

		stxp = new FontProperties(reader);
		icvFore = reader.getColorImpl(reader.getInt());

		reader.skip(4); // reserved: must be 0

		FontStyleFlags styleFlags = new FontStyleFlags(reader);
		reader.skip(4);

		// A non-zero int means underline or bold is not set, the inverse of the property values.
		boolean isNotUnderline = reader.getInt() != 0;
		boolean isNotBold = reader.getInt() != 0;
		reader.skip(4);

		ich = reader.getInt();
		cch = reader.getInt();

		// 0 means the record carries no font name
		short fontNameFlag = reader.getShort();

		// The style flags read here act as "not set" markers, so a true flag clears the matching
		// property.
		if (styleFlags.ftsItalic) {
			stxp.ts.ftsItalic = null;
		}
		if (styleFlags.ftsStrikeout) {
			stxp.ts.ftsStrikeout = null;
		}
		if (isNotUnderline) {
			stxp.uls = null;
		}
		if (isNotBold) {
			stxp.bls = null;
		}
		if (fontNameFlag == 0) {
			stFontName = null;
		}
	}

	public void write(RecordWriter writer) throws Exception {
		FontStyleFlags styleFlags = new FontStyleFlags();
		styleFlags.ftsItalic = stxp.ts.ftsItalic == null;
		styleFlags.ftsStrikeout = stxp.ts.ftsStrikeout == null;
		boolean isNotUnderline = stxp.uls == null;
		boolean isNotBold = stxp.bls == null;

		ValueHolder charWidth = new ValueHolder();

		// When there is no name, an empty string is written, which gives 62 bytes of zero padding.
		int stringLen = stFontName != null ? writer.prepareString(stFontName) : writer.prepareString("");

		writer.putByte((byte) stringLen);
		writer.writeString(charWidth);

		// Ignore the remaining 62 - len(name) or 62 - len(name) * 2 bytes.
		int padding = 62 - stringLen * ((Boolean) charWidth.get() ? 1 : 2);
		while (padding-- > 0) {
			writer.putByte((byte) 0);
		}

		stxp.write(writer);

		// An unset color is written as -1; a set color is mapped back to a palette index.
		writer.putInt(icvFore != null ? writer.getNearestPaletteIndex(icvFore, new ColorValue(0x7FFF)) : -1);
		writer.putInt(0); // reserved: must be 0
		styleFlags.write(writer);
		writer.putInt(1);

		writer.putInt(isNotUnderline ? 1 : 0); // NOT underline
		writer.putInt(isNotBold ? 1 : 0); // NOT bold
		writer.putInt(0);

		writer.putInt(ich);
		writer.putInt(cch);

		writer.putShort((short) 1); // font name present
	}

}
