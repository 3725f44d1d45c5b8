/*
 * Reads and writes a differential format: a header of per-property "not set" bits and per-block
 * presence bits, followed by up to six optional sub-blocks for number format, font, alignment,
 * border, pattern and protection. On read, each present block is parsed by its own record class,
 * and then the header's "not set" bits clear the matching fields to null. On write, those bits are
 * recomputed from which fields are null, so null is the one shared notion of an unset property.
 * Blocks are read and written in a fixed order, and a block appears only when its presence bit is
 * true.
 */
package R;

import app.sheet.BiffRecordReader;
import app.sheet.RecordWriter;

import sheet.core.FileException;

import java.io.IOException;

public class ExtendedFormatRecord {

	public boolean fNewBorder;
	public boolean fZeroInited;
	/**
	 * The sub-records are final and never null. An absent block gets an instance from its
	 * no-argument constructor, so callers can set properties on it directly.
	 */
	public final NumberFormatRecord dxfnum;
	public final FontRecord dxffntd;
	public final AlignmentRecord dxfalc;
	public final BorderRecord dxfbdr;
	public final PatternRecord dxfpat;
	public final ProtectionRecord dxfprot;

	/**
	 * These raw header bits are carried unchanged from read to write, and they default to true for
	 * a newly built format.
	 */
	public boolean unused1 = true;
	public boolean unused2 = true;

	/**
	 * Builds a format with no block parsed; fNewBorder and fZeroInited both start as true.
	 */
	public ExtendedFormatRecord() {
		fNewBorder = true;
		fZeroInited = true;

		dxfnum = new NumberFormatRecord();
		dxffntd = new FontRecord();
		dxfalc = new AlignmentRecord();
		dxfbdr = new BorderRecord();
		dxfpat = new PatternRecord();
		dxfprot = new ProtectionRecord();
	}

	public ExtendedFormatRecord(BiffRecordReader reader) throws FileException, IOException {
		// The first 32-bit word holds 20 property "not set" bits with one skipped bit among them,
		// then unused1 and three skipped bits. It ends with six block-presence bits and the
		// reading-order "not set" bit.
		BitReader s = reader.readIntBits();
		boolean isNotHorizontalAlignment = s.getBoolean();
		boolean isNotVerticalAlignment = s.getBoolean();
		boolean isNotWrapText = s.getBoolean();
		boolean isNotRotation = s.getBoolean();
		s.skip(1); // indentNever
		boolean isNotIndentation = s.getBoolean();
		boolean isNotShrinkToFit = s.getBoolean();
		boolean isNotCellMerged = s.getBoolean();
		boolean isNotCellLocked = s.getBoolean();
		boolean isNotCellHidden = s.getBoolean();
		boolean isNotLeftOutline = s.getBoolean();
		boolean isNotRightOutline = s.getBoolean();
		boolean isNotTopOutline = s.getBoolean();
		boolean isNotBottomOutline = s.getBoolean();
		boolean isNotTopLeftToBottomRight = s.getBoolean();
		boolean isNotBottomLeftToTopRight = s.getBoolean();
		boolean isNotPatternStyle = s.getBoolean();
		boolean isNotPatternForeColor = s.getBoolean();
		boolean isNotPatternBackColor = s.getBoolean();
		boolean isNotNumberFormat = s.getBoolean();
		boolean isNotFontName = s.getBoolean();
		unused1 = s.getBoolean();
		s.skip(2);

		s.skip(1);
		boolean hasNumberFormat = s.getBoolean();
		boolean hasFont = s.getBoolean();
		boolean hasAlignment = s.getBoolean();
		boolean hasBorder = s.getBoolean();
		boolean hasPattern = s.getBoolean();
		boolean hasProtection = s.getBoolean();

		boolean isNotReadingOrder = s.getBoolean();

		// The 16-bit word holds the custom-format flag, unused2, fNewBorder, 12 skipped bits and
		// fZeroInited.
		s = reader.readShortBits();
		boolean customFormat = s.getBoolean();
		unused2 = s.getBoolean();
		fNewBorder = s.getBoolean();
		s.skip(12);
		fZeroInited = s.getBoolean();

		// Each block is read only if its presence bit is set, in a fixed order. Reordering these
		// branches would misalign every later block in the stream.
		if (hasNumberFormat) {
			// customFormat comes from the second header word, so that word must be read before
			// this block.
			dxfnum = new NumberFormatRecord(reader, customFormat);
			if (isNotNumberFormat) {
				dxfnum.ifmt = null;
			}
		} else {
			dxfnum = new NumberFormatRecord();
		}

		if (hasFont) {
			dxffntd = new FontRecord(reader);
			if (isNotFontName) {
				dxffntd.stFontName = null;
			}
		} else {
			dxffntd = new FontRecord();
		}

		if (hasAlignment) {
			dxfalc = new AlignmentRecord(reader);
			if (isNotHorizontalAlignment) {
				dxfalc.alc = null;
			}
			if (isNotVerticalAlignment) {
				dxfalc.alcv = null;
			}
			if (isNotWrapText) {
				dxfalc.fWrap = null;
			}
			if (isNotRotation) {
				dxfalc.trot = null;
			}
			if (isNotIndentation) {
				// A single indentation flag covers both indent fields, so both are cleared
				// together.
				dxfalc.iIndent = dxfalc.cIndent = null;
			}
			if (isNotShrinkToFit) {
				dxfalc.fShrinkToFit = null;
			}
			if (isNotCellMerged) {
				dxfalc.fMergeCell = null;
			}
			if (isNotReadingOrder) {
				dxfalc.iReadingOrder = null;
			}
		} else {
			dxfalc = new AlignmentRecord();
		}

		if (hasBorder) {
			dxfbdr = new BorderRecord(reader);
			if (isNotLeftOutline) {
				dxfbdr.dgLeft = null;
				dxfbdr.icvLeft = null;
			}
			if (isNotRightOutline) {
				dxfbdr.dgRight = null;
				dxfbdr.icvRight = null;
			}
			if (isNotTopOutline) {
				dxfbdr.dgTop = null;
				dxfbdr.icvTop = null;
			}
			if (isNotBottomOutline) {
				dxfbdr.dgBottom = null;
				dxfbdr.icvBottom = null;
			}
			if (isNotTopLeftToBottomRight) {
				dxfbdr.bitDiagDown = null;
			}
			if (isNotBottomLeftToTopRight) {
				dxfbdr.bitDiagUp = null;
			}
			// The diagonal style and color are shared by both diagonals, so they are cleared only
			// when both diagonal flags are unset. For example, with down unset but up set, dgDiag
			// and icvDiag are kept.
			if (isNotTopLeftToBottomRight && isNotBottomLeftToTopRight) {
				dxfbdr.dgDiag = null;
				dxfbdr.icvDiag = null;
			}
		} else {
			dxfbdr = new BorderRecord();
		}

		if (hasPattern) {
			dxfpat = new PatternRecord(reader);
			if (isNotPatternStyle) {
				dxfpat.fls = null;
			}
			if (isNotPatternForeColor) {
				dxfpat.icvForeground = null;
			}
			if (isNotPatternBackColor) {
				dxfpat.icvBackground = null;
			}
		} else {
			dxfpat = new PatternRecord();
		}

		if (hasProtection) {
			dxfprot = new ProtectionRecord(reader);
			if (isNotCellLocked) {
				dxfprot.fLocked = null;
			}
			if (isNotCellHidden) {
				dxfprot.fHidden = null;
			}
		} else {
			dxfprot = new ProtectionRecord();
		}
	}

	public void write(RecordWriter writer) throws Exception {
		// Every "not set" flag is derived from whether its field is null, the inverse of the
		// clearing done in the reader constructor.
		boolean isNotHorizontalAlignment = dxfalc.alc == null;
		boolean isNotVerticalAlignment = dxfalc.alcv == null;
		boolean isNotWrapText = dxfalc.fWrap == null;
		boolean isNotRotation = dxfalc.trot == null;
		boolean isNotIndentation = dxfalc.cIndent == null && dxfalc.iIndent == null;
		boolean isNotShrinkToFit = dxfalc.fShrinkToFit == null;
		boolean isNotCellMerged = dxfalc.fMergeCell == null;
		boolean isNotCellLocked = dxfprot.fLocked == null;
		boolean isNotCellHidden = dxfprot.fHidden == null;
		boolean isNotLeftOutline = dxfbdr.dgLeft == null;
		boolean isNotRightOutline = dxfbdr.dgRight == null;
		boolean isNotTopOutline = dxfbdr.dgTop == null;
		boolean isNotBottomOutline = dxfbdr.dgBottom == null;
		boolean isNotTopLeftToBottomRight = dxfbdr.bitDiagDown == null;
		boolean isNotBottomLeftToTopRight = dxfbdr.bitDiagUp == null;
		boolean isNotPatternStyle = dxfpat.fls == null;
		boolean isNotPatternForeColor = dxfpat.icvForeground == null;
		boolean isNotPatternBackColor = dxfpat.icvBackground == null;
		boolean isNotNumberFormat = dxfnum.ifmt == null;
		boolean isNotFontName = dxffntd.stFontName == null;
		// A block is marked present if its record reports any set field or any header-flagged
		// field is non-null. For example, an alignment with only fWrap set to true gives
		// isNotWrapText false and hasAlignment true.
		boolean hasNumberFormat = dxfnum.mustWrite() || !isNotNumberFormat;
		boolean hasFont = dxffntd.mustWrite() || !isNotFontName;
		boolean hasAlignment = dxfalc.mustWrite() || !isNotHorizontalAlignment || !isNotVerticalAlignment || !isNotWrapText || !isNotRotation || !isNotIndentation || !isNotShrinkToFit || !isNotCellMerged;
		boolean hasBorder = dxfbdr.mustWrite() || !isNotLeftOutline || !isNotRightOutline || !isNotTopOutline || !isNotBottomOutline || !isNotTopLeftToBottomRight || !isNotBottomLeftToTopRight;
		boolean hasPattern = dxfpat.mustWrite() || !isNotPatternStyle || !isNotPatternForeColor || !isNotPatternBackColor;
		boolean hasProtection = dxfprot.mustWrite() || !isNotCellLocked || !isNotCellHidden;
		boolean isNotReadingOrder = dxfalc.iReadingOrder == null;
		// The number format is asked whether it is custom only when ifmt is set; with ifmt null,
		// customFormat is false.
		boolean customFormat = dxfnum.ifmt != null && dxfnum.isCustom(writer);

		// Each border side needs its style and color both set or both null, because one "not set"
		// bit covers the pair. The diagonal pair must be set exactly when at least one diagonal
		// flag is set.
		if ((dxfbdr.dgLeft == null) != (dxfbdr.icvLeft == null)) {
			throw new AssertionError();
		}
		if ((dxfbdr.dgRight == null) != (dxfbdr.icvRight == null)) {
			throw new AssertionError();
		}
		if ((dxfbdr.dgTop == null) != (dxfbdr.icvTop == null)) {
			throw new AssertionError();
		}
		if ((dxfbdr.dgBottom == null) != (dxfbdr.icvBottom == null)) {
			throw new AssertionError();
		}
		if ((dxfbdr.dgDiag == null) != (dxfbdr.icvDiag == null)) {
			throw new AssertionError();
		}
		if ((dxfbdr.bitDiagDown == null && dxfbdr.bitDiagUp == null) != (dxfbdr.dgDiag == null)) {
			throw new AssertionError();
		}

		// Bits are put in the order the reader consumes them, and the indentNever position is
		// written as true.
		BitWriter s = new BitWriter();
		s.putBoolean(isNotHorizontalAlignment);
		s.putBoolean(isNotVerticalAlignment);
		s.putBoolean(isNotWrapText);
		s.putBoolean(isNotRotation);
		s.putBoolean(true); // indentNever
		s.putBoolean(isNotIndentation);
		s.putBoolean(isNotShrinkToFit);
		s.putBoolean(isNotCellMerged);
		s.putBoolean(isNotCellLocked);
		s.putBoolean(isNotCellHidden);
		s.putBoolean(isNotLeftOutline);
		s.putBoolean(isNotRightOutline);
		s.putBoolean(isNotTopOutline);
		s.putBoolean(isNotBottomOutline);
		s.putBoolean(isNotTopLeftToBottomRight);
		s.putBoolean(isNotBottomLeftToTopRight);
		s.putBoolean(isNotPatternStyle);
		s.putBoolean(isNotPatternForeColor);
		s.putBoolean(isNotPatternBackColor);
		s.putBoolean(isNotNumberFormat);
		s.putBoolean(isNotFontName);
		s.putBoolean(unused1);
		s.skip(3);

		s.putBoolean(hasNumberFormat);
		s.putBoolean(hasFont);
		s.putBoolean(hasAlignment);
		s.putBoolean(hasBorder);
		s.putBoolean(hasPattern);
		s.putBoolean(hasProtection);
		s.putBoolean(isNotReadingOrder);
		writer.writeIntBits(s);

		s.putBoolean(customFormat);
		s.putBoolean(unused2 || false);
		s.putBoolean(fNewBorder);
		s.skip(12);
		s.putBoolean(fZeroInited);
		writer.writeShortBits(s);

		// Blocks are written in the order the reader expects, each one only when its presence bit
		// was set above.
		if (hasNumberFormat) {
			dxfnum.write(writer, customFormat);
		}
		if (hasFont) {
			dxffntd.write(writer);
		}
		if (hasAlignment) {
			dxfalc.write(writer);
		}
		if (hasBorder) {
			dxfbdr.write(writer);
		}
		if (hasPattern) {
			dxfpat.write(writer);
		}
		if (hasProtection) {
			dxfprot.write(writer);
		}
	}

}
