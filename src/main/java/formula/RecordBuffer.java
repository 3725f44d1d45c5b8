/*
 * Keeps a little-endian byte array with a single cursor, position: put methods write at the cursor
 * and advance it, read methods consume bytes, and peek or At methods address position plus an
 * offset without moving it. Cell references pass through shared fields: setArea or setAreaRelative
 * fill the first/last row and column fields and four relative flags and then call writeArea, while
 * readArea fills the same fields from bytes. The byte layout depends on biffVersion, and version 3
 * is routed to the long-row variants. Apart from putString and writeTable, the writers never grow
 * the array, so callers must call ensureCapacity before writing.
 */
package formula;

import sheet.core.CellGrid;
import sheet.core.CellValue;
import sheet.core.MutableText;
import numerics.MathUtil;
import app.sheet.Workbook;

// Reads and writes formula tokens, strings, numbers and cell references in a
// byte buffer. References that fall outside the sheet limits mark the token at
// a given location and set error. Pending patches record places whose value
// is filled in once the matching token has been written.
public class RecordBuffer extends FormulaTokens {
    boolean error = false; // true if a written reference was out of range


    boolean wideStrings = true; // true if wide strings are allowed


    boolean biff8Tokens = true; // true if Biff 8 token style is used
    boolean m_bWriteArea; // true if an array formula is written with its range token first
    boolean flag = false;




    /**
     * Relative flags for the four reference parts. They decide which parts get rowOffset or
     * colOffset and which flag bits are stored, and readArea overwrites them.
     */
    boolean firstRowRelative;
    boolean firstColRelative;
    boolean lastRowRelative;
    boolean lastColRelative;

    Workbook writer;
    /**
     * Only bit 0x2000 is tested here: it turns off the second offset step in the writers and the
     * flag-bit extension in the readers.
     */
    int options;


    /**
     * Only ensureCapacity replaces this array, so a write past its end throws
     * ArrayIndexOutOfBoundsException unless room was reserved first.
     */
    byte[] buffer;
    /**
     * Every read, put, skip and addPatch advances this cursor; peek methods, putByteAt and
     * patchRef leave it where it is.
     */
    int position;
    /**
     * Value 3 selects four-byte rows and word-counted strings; 2 or 5 put reference flags in the
     * column word; any other value puts them in the row word with byte columns.
     */
    short biffVersion;


    /**
     * rowMask and colMask are applied as AND masks to clip indices. If a masked relative value has
     * any rowFlagMask or colFlagMask bit set, the readers set every bit of that mask.
     */
    int rowMask,colMask,rowFlagMask,colFlagMask;
    /**
     * The offsets are added to relative parts on writing and subtracted on reading. A span of 0 to
     * 0x3FFFFFFF rows or 0 to 0x7FFF columns marks a whole row or column.
     */
    int rowOffset,colOffset,firstRow,lastRow,firstCol,lastCol;
    RecordBuffer parent;

    // Creates a new record buffer without a buffer
    RecordBuffer() {
    }

    // Creates a new record buffer with a pre-defined buffer
    RecordBuffer(byte[] buf) {
        // The caller's array itself is kept and position starts at 0, so writes land in that array
        // until ensureCapacity replaces it.
        buffer = buf;
    }

    // Ensures that the buffer has room for a number of further bytes
    void ensureCapacity(int concat) {
        int size = buffer.length;
        int highWater = position + concat;
        // The early return needs position + concat to be strictly below the length, so an exact
        // fit still grows the array.
        if (highWater < size) return;
        // The new size is at least double the old one; e.g. length 100, position 90 and concat 20
        // give highWater 110, raised to 200.
        if (highWater < size * 2) highWater = size * 2;
        byte[] newBuf = new byte[highWater];
        // The whole old array is copied, so bytes beyond position survive as well; a null buffer
        // from the no-argument constructor fails here.
        System.arraycopy(buffer, 0, newBuf, 0, buffer.length);
        buffer = newBuf;
    }

    // Reads bytes and words from the buffer
    final int readUnsignedByte() {
        // Masking with 0xFF returns bytes 0x80-0xFF as 128-255 instead of negative values.
        return buffer[position++] & 0xFF;
    }

    final int peekUnsignedByte(int offset) {
        return buffer[position + offset] & 0xFF;
    }

    // Writing
    public void putByte(int b) {
        // Only the low eight bits of b are stored, and there is no capacity check.
        buffer[position++] = (byte) b;
    }

    // Writes the prefix byte 24 at position + prefix and returns the index of
    // the token shifted into the high byte
    final short mapTokenIndex(int prefix, short token) {
        // With prefix -1 this overwrites the byte the caller has just written with 24, the marker
        // that readToken looks for.
        buffer[position + prefix] = (byte) 24;
        int index = 0;
        // Maps a fixed set of two-byte token values to small indices, and readToken's switch is
        // the exact inverse; e.g. 416 becomes 2 here and 2 becomes 416 there. Any other token
        // gives index 0.
        switch (token) {
            case 128:
                index = 1;
                break;
            case 416:
                index = 2;
                break;
            case 672:
                index = 3;
                break;
            case 448:
                index = 6;
                break;
            case 704:
                index = 7;
                break;
            case 928:
                index = 10;
                break;
            case 1184:
                index = 11;
                break;
            case 1440:
                index = 12;
                break;
            case 1696:
                index = 13;
                break;
            case 1472:
                index = 14;
                break;
            case 1728:
                index = 15;
                break;
            case 1920:
                index = 16;
                break;
            case 2176:
                index = 29;
                break;
        }
        // The index goes into the high byte so that callers writing token >>> 8 emit it as the
        // second byte; e.g. index 2 returns 0x0200.
        return (short) ((index & 0xFF) << 8);
    }

    /**
     * Tokens above 0x7F take two bytes, low byte first. Without biff8Tokens the first byte becomes
     * 24 and the second byte is the table index; e.g. 416 (0x1A0) is written as 24, 2 instead of
     * 0xA0, 0x01.
     */
    public void putToken(int token) {
        buffer[position++] = (byte) token;
        if (token > 0x7f) {
            if (!biff8Tokens) token = mapTokenIndex(-1, (short)token) & 0xFFFF;
            buffer[position++] = (byte) (token >>> 8);
        }
    }

    /**
     * Uses exactly the same encoding as putToken.
     */
    public void putOperandToken(int token) {
        buffer[position++] = (byte) token;
        if (token > 0x7f) {
            if (!biff8Tokens) token = mapTokenIndex(-1, (short)token) & 0xFFFF;
            buffer[position++] = (byte) (token >>> 8);
        }
    }

    /**
     * concat is relative to the cursor and may be negative to reach bytes already written.
     */
    void putByteAt(int b, int concat) {
        buffer[concat + position] = (byte) b;
    }

    /**
     * Low byte first; e.g. bytes 0x34, 0x12 give 0x1234.
     */
    final int readUnsignedShort() {
        int result = (buffer[position] & 0xFF) | ((buffer[position + 1] & 0xFF)
                << 8);
        position += 2;
        return result;
    }

    final int peekUnsignedShort(int shift) {
        shift += position;
        return (buffer[shift] & 0xFF) | ((buffer[shift + 1] & 0xFF) << 8);
    }

    /**
     * Low byte first; bits above 16 are dropped and nothing is reserved.
     */
    public void putWord(int num) {
        buffer[position] = (byte) num;
        buffer[position + 1] = (byte) (num >> 8);
        position += 2;
    }

    /**
     * removePatch passes a negative concat here to fill a slot reserved earlier, while the cursor
     * stays at the current end.
     */
    void patchRef(int num, int concat) {
        int shift = concat + position;
        buffer[shift] = (byte) num;
        buffer[shift + 1] = (byte) (num >> 8);
    }

    final double readDouble() {
        double num = MathUtil.bytesToDouble(buffer, position);
        position += 8;
        return num;
    }

    /**
     * Needs eight free bytes at the cursor; MathUtil fills them and nothing is reserved here.
     */
    public void putDouble(double num) {
        MathUtil.doubleToBytes(num, buffer, position);
        position += 8;
    }

    // Others
    final int readInt() {
        int num;
        num = buffer[position++] & 0xFF;
        num |= (buffer[position++] & 0xFF) << 8;
        num |= (buffer[position++] & 0xFF) << 16;
        // The top byte is not masked, because shifting it left by 24 pushes its sign-extension
        // bits out of the int anyway.
        num |= buffer[position++] << 24;
        return num;
    }

    final int peekInt(int shift) {
        shift += position;
        return (buffer[shift] & 0xFF) | ((buffer[shift + 1] & 0xFF) << 8)
                | ((buffer[shift + 2] & 0xFF) << 16) | ((buffer[shift + 3] & 0xFF) << 24);
    }

    final short readShort() {
        int num;
        num = buffer[position++] & 0xFF;
        num |= (buffer[position++] & 0xFF) << 8;
        // The cast to short turns 0x8000-0xFFFF negative, unlike readUnsignedShort.
        return (short) num;
    }

    /**
     * Signed like readShort but returned as an int, and read at position + shift.
     */
    final int peekShort(int shift) {
        shift += position;
        return (short) ((buffer[shift] & 0xFF) | ((buffer[shift + 1] & 0xFF)
                << 8));
    }

    void putInt(int num) {
        buffer[position] = (byte) num;
        buffer[position + 1] = (byte) (num >> 8);
        buffer[position + 2] = (byte) (num >> 16);
        buffer[position + 3] = (byte) (num >> 24);
        position += 4;
    }

    /**
     * Writes the same two bytes as putWord.
     */
    void putShort(int num) {
        buffer[position] = (byte) num;
        buffer[position + 1] = (byte) (num >> 8);
        position += 2;
    }

    /**
     * Inverse of putToken: it returns the same value whichever token style wrote the bytes, as
     * long as the style flag matches.
     */
    final short readToken() {
        short token = (short) (buffer[position++] & 0xFF);
        // With biff8Tokens, a first byte above 0x7F is followed by the high byte; e.g. 0xA0, 0x01
        // read back as 416.
        if (token > 0x7F && biff8Tokens) { // is biff8 token
            token |= (short) ((buffer[position++] & 0xFF) << 8);
        } else if (token == 24) {
            switch (buffer[position++]) { // look it up
                case 1:
                    return 128;
                case 2:
                    return 416;

                case 3:
                    return 672;

                case 6:
                    return 448;

                case 7:
                    return 704;

                case 10:
                    return 928;

                case 11:
                    return 1184;

                case 12:
                    return 1440;

                case 13:
                    return 1696;

                case 14:
                    return 1472;

                case 15:
                    return 1728;

                case 16:
                    return 1920;

                case 29:
                    return 2176;

                // An index missing from the table keeps 24 as the low byte and puts the index in
                // the high byte; e.g. 24, 5 gives 0x0518.
                default:
                    token |= (buffer[position - 1] & 0xFF) << 8;
                    break;
            }
        }
        return token;
    }

    /**
     * Same two-byte rule as putToken, taking a short.
     */
    void putIndexToken(short token) {
        buffer[position++] = (byte) token;
        if (token > 0x7f) {
            if (!biff8Tokens) token = mapTokenIndex(-1, token);
            buffer[position++] = (byte) ((token & 0xFFFF) >>> 8);
        }
    }

    void putBytes(byte[] bytes, int len) {
        System.arraycopy(bytes, 0, buffer, position, len);
        position += len;
    }

    /**
     * Stores only the low byte of each char; putString picks this path only when no char exceeds
     * 0xFF.
     */
    void putChars(char[] chars, int start, int l) {
        while (--l >= 0) buffer[position++] = (byte) chars[start++];
    }

    /**
     * Two bytes per char, low byte first, through putWord.
     */
    void putWideChars(char[] chars, int start, int l) {
        while (--l >= 0) putWord(chars[start++]);
    }

    /**
     * A count of zero or below writes nothing.
     */
    void putZeros(int n) {
        while (--n >= 0) buffer[position++] = 0;
    }

    // Size of a token whose data starts at the current position
    final int getTokenSize(short token) {
        // Fixed sizes come from OPERAND_TYPES for one-byte tokens and from EXTRA_TYPES, indexed by
        // the high byte, for two-byte ones; -1 means the size depends on the bytes at the cursor.
        int size = (token > 0x7F) ? EXTRA_TYPES[(token & 0xFFFF) >>> 8] : OPERAND_TYPES[token];

        if (size == -1) {
            // For token 23 the first byte is a count, and bit 0 of the next byte doubles it; the
            // two bytes are then added. E.g. count 5 with bit 0 set gives 12.
            if (token == 23) {
                size = peekUnsignedByte(0);
                size = ((peekUnsignedByte(1) & 0x01) != 0) ? size * 2 : size;
                size += 2;
            } else {
                // Other variable tokens have a flag byte and a word, three bytes in all.
                size = 3;
                int outliers = peekUnsignedByte(0);
                int valid = peekUnsignedShort(1);
                // If flag bit 0x04 is set, word + 1 two-byte entries follow; e.g. word 3 gives 3 +
                // 8 = 11.
                if ((outliers & 0x04) != 0) size += (valid + 1) * 2;
            }
        }

        return size;
    }

    /**
     * Moves the cursor without a bounds check; a negative length moves it back.
     */
    final void skip(int l) {
        position += l;
    }

    /**
     * Outside version 3 the layout is a length byte, a high length byte only with addWide and
     * wideStrings, an option byte only with wideStrings, and then the chars.
     */
    public void putString(char[] chars, boolean addWide) {
        int cch = chars.length;

        // Becomes the option byte: 1 once any char exceeds 0xFF, and then every char is written as
        // a word.
        int value=0;
        // The worst case is three header bytes plus two bytes per char, as with addWide and wide
        // chars; version 3 needs one byte less.
        ensureCapacity(3 + cch * 2);
        if (biffVersion == 3) {
            // In version 3 the length and every character are words, as readStringInto reads them.
            this.putWord(cch);
            this.putWideChars(chars, 0, cch);
            return;
        }
        // Only the low byte of the length goes here. With addWide the next byte carries bits 8-15;
        // e.g. 300 is written as 44 and then 1.
        this.putByte(cch);
        // Without wideStrings no option byte is written and value stays 0, so chars go out as
        // single bytes whatever their size.
        if (wideStrings) {
            if (addWide) this.putByte(0x00FF & (cch >> 8));
            for (int i = 0; i < cch; i++) {
                if (chars[i] > 0xFF) {
                    value = 1;
                    break;
                }
            }
            this.putByte(value);
        }
        if (value != 0) this.putWideChars(chars, 0, cch);
        else this.putChars(chars, 0, cch);
    }

    /**
     * The caller must match the writer's biffVersion and wideStrings, and pass readWide equal to
     * the addWide used, since each flag decides whether a byte is present.
     */
    void readStringInto(MutableText mstr, boolean readWide) {
        if (biffVersion == 3) {
            for (int i = readUnsignedShort(); --i >= 0; ) mstr.append((char) readUnsignedShort());
        } else {
            int cch = readUnsignedByte();
            // The high length byte is read only when both readWide and wideStrings are set,
            // matching putString, which writes it only under wideStrings.
            if (readWide && wideStrings) cch |= readUnsignedByte() << 8;
            if (wideStrings && ((readUnsignedByte() & 0x01) != 0)) {
                for (int i = cch; --i >= 0; ) mstr.append((char) readUnsignedShort());
            } else { // is 8-bit chars
                // Narrow chars are handed to mstr.init as the buffer and an offset, and the cursor
                // then skips past them.
                mstr.init(buffer, position, cch);
                skip(cch);
            }
        }
    }

    // Sets a single cell reference and writes it
    void setAreaRelative(int i1, int i2, boolean b1, boolean b2, int loc, short ptg) {
        // Only the first fields are set. The stale last fields can change only last values inside
        // writeArea, and a single-cell write never stores those.
        firstRow = i1;
        firstCol = i2;
        firstRowRelative = b1;
        firstColRelative = b2;
        writeArea(false, loc, ptg);
    }

    // Sets an area reference and writes it
    void setArea(int i1, int i2, int i3, int i4, boolean b1, boolean b2, boolean b3, boolean b4, int loc, short ptg) {
        // The arguments give first row, first column, last row and last column, then their
        // relative flags in the same order; loc and ptg are only used if the range check fails.
        firstRow = i1;
        firstCol = i2;
        lastRow = i3;
        lastCol = i4;
        firstRowRelative = b1;
        firstColRelative = b2;
        lastRowRelative = b3;
        lastColRelative = b4;
        writeArea(true, loc, ptg);
    }

    // Used to convert row and column numbers to Excel references
    void writeArea(boolean b, int loc, short ptg) {
        // Works on local copies, so the fields keep their given values; version 3 leaves before
        // any offset is applied.
        int firstRowOut = this.firstRow;
        int lastRowOut = this.lastRow;
        int firstColOut = this.firstCol;
        int lastColOut = this.lastCol;
        if (biffVersion == 3) {
            writeLongArea(b, loc, ptg);
            return;
        }
        // Relative parts are shifted by the offsets first, only to test the range.
        if (this.firstRowRelative) firstRowOut += rowOffset;
        if (this.lastRowRelative) lastRowOut += rowOffset;
        if (this.firstColRelative) firstColOut += colOffset;
        if (this.lastColRelative) lastColOut += colOffset;

        // Masking to 30 and 15 bits lets a negative relative result show up as a large value that
        // the wrap step below can recognise.
        int maskFirstRow = firstRowOut & 0x3FFFFFFF;
        int maskLastRow = lastRowOut & 0x3FFFFFFF;
        int maskFirstColumn = firstColOut & 0x7FFF;
        int maskLastColumn = lastColOut & 0x7FFF;

        // A span from 0 to the 0x3FFFFFFF marker means all rows and is narrowed to rowMask so it
        // passes the range check.
        if (maskFirstRow == 0 && maskLastRow == 0x3FFFFFFF) { // all rows
            maskLastRow = rowMask;
        } else { // wrap relative rows that ran below zero
            // A relative row that went negative has every bit above rowMask set after masking, so
            // it is folded into range; e.g. with rowMask 0xFFFF, -1 becomes 0x3FFFFFFF and then
            // 0xFFFF.
            if (maskFirstRow > rowMask && this.firstRowRelative) {
                if ((maskFirstRow & ~rowMask) == (0x3FFFFFFF & ~rowMask)) maskFirstRow &= rowMask;
            }
            if (maskLastRow > rowMask && this.lastRowRelative) {
                if ((maskLastRow & ~rowMask) == (0x3FFFFFFF & ~rowMask)) maskLastRow &= rowMask;
            }
        }
        // Columns use the same whole-span and wrap rules as rows, with 0x7FFF and colMask.
        if (maskFirstColumn == 0 && maskLastColumn == 0x7FFF) { // all columns
            maskLastColumn = colMask;
        } else { // wrap relative columns that ran below zero
            if (maskFirstColumn > colMask && this.firstColRelative) {
                if ((maskFirstColumn & ~colMask) == (0x7FFF & ~colMask)) maskFirstColumn &= colMask;
            }
            if (maskLastColumn > colMask && this.lastColRelative) {
                if ((maskLastColumn & ~colMask) == (0x7FFF & ~colMask)) maskLastColumn &= colMask;
            }
        }
        // The last part is checked only for areas (b true). Writing continues after a failed
        // check, with values clipped by the masks below.
        if (maskFirstRow < 0 || maskFirstRow > rowMask || maskFirstColumn < 0 || maskFirstColumn > colMask
                || (b && (maskLastRow < 0 || maskLastRow > rowMask || maskLastColumn < 0 || maskLastColumn > colMask))) {
            // out of range: replace the token at loc with ptg
            putByteAt(ptg, loc);
            // error is only ever set to true in this class, so it records that any reference
            // written so far failed.
            error = true;
        }

        // unless option 0x2000 is set, relative parts are offset once more
        if ((options & 0x2000) == 0) {
            // The offset is added again to the already shifted value; e.g. relative row 5 with
            // rowOffset 10 is tested as 15 and stored as 25 unless option 0x2000 is set.
            if (this.firstRowRelative) maskFirstRow += this.rowOffset;
            if (this.firstColRelative) maskFirstColumn += this.colOffset;
            if (this.lastRowRelative) maskLastRow += this.rowOffset;
            if (this.lastColRelative) maskLastColumn += this.colOffset;
        }
        // Masking keeps each value within rowMask or colMask before the flag bits are ORed in.
        firstRowOut = maskFirstRow & rowMask;
        firstColOut = maskFirstColumn & colMask;
        lastRowOut = maskLastRow & rowMask;
        lastColOut = maskLastColumn & colMask;
        // Versions 2 and 5 put row flag 0x8000 and column flag 0x4000 in the column word; e.g.
        // relative (3, 4) with zero offsets stores words 3 and 0xC004. A cell takes 4 bytes and an
        // area 8.
        if (this.biffVersion == 2 || this.biffVersion == 5) {
            if (this.firstRowRelative) firstColOut |= 0x8000;
            if (this.lastRowRelative) lastColOut |= 0x8000;
            if (this.firstColRelative) firstColOut |= 0x4000;
            if (this.lastColRelative) lastColOut |= 0x4000;
            putWord(firstRowOut);
            if (b) {
                putWord(lastRowOut);
                putWord(firstColOut);
                putWord(lastColOut);
            } else {
                putWord(firstColOut);
            }
        } else {
            if (this.firstRowRelative) {
                firstRowOut |= 0x8000;
            }
            if (this.lastRowRelative) {
                lastRowOut |= 0x8000;
            }
            if (this.firstColRelative) {
                firstRowOut |= 0x4000;
            }
            if (this.lastColRelative) {
                lastRowOut |= 0x4000;
            }
            putWord(firstRowOut);
            if (b) {
                putWord(lastRowOut);
                putByte(firstColOut);
                putByte(lastColOut);
            } else {
                putByte(firstColOut);
            }
        }
    }

    // Writes a reference with four-byte rows when biffVersion is 3
    void writeLongArea(boolean b, int loc, short ptg) {
        // Follows the same offset, wrap, range and second-offset steps as writeArea; only the
        // output layout differs.
        int firstRowOut = this.firstRow;
        int lastRowOut = this.lastRow;
        int firstColOut = this.firstCol;
        int lastColOut = this.lastCol;

        if (this.firstRowRelative) firstRowOut += this.rowOffset;
        if (this.lastRowRelative) lastRowOut += this.rowOffset;
        if (this.firstColRelative) firstColOut += this.colOffset;
        if (this.lastColRelative) lastColOut += this.colOffset;

        int maskFirstRow = firstRowOut & 0x3FFFFFFF;
        int maskLastRow = lastRowOut & 0x3FFFFFFF;
        int maskFirstCol = firstColOut & 0x7FFF;
        int maskLastCol = lastColOut & 0x7FFF;

        if ((maskFirstRow == 0) && (maskLastRow == 0x3FFFFFFF)) {
            maskLastRow = rowMask;
        } else {
            if (maskFirstRow > rowMask && this.firstRowRelative) {
                if ((maskFirstRow & ~rowMask) == (0x3FFFFFFF & ~rowMask)) maskFirstRow &= rowMask;
            }
            if ((maskLastRow > rowMask) && this.lastRowRelative) {
                if ((maskLastRow & ~rowMask) == (0x3FFFFFFF & ~rowMask)) maskLastRow &= rowMask;
            }
        }
        if ((maskFirstCol == 0) && (maskLastCol == 0x7FFF)) {
            maskLastCol = colMask;
        } else {
            if (maskFirstCol > colMask && this.firstColRelative) {
                if ((maskFirstCol & ~colMask) == (0x7FFF & ~colMask)) maskFirstCol &= colMask;
            }
            if (maskLastCol > colMask && this.lastColRelative) {
                if ((maskLastCol & ~colMask) == (0x7FFF & ~colMask)) maskLastCol &= colMask;
            }
        }

        if ((maskFirstRow < 0) || (maskFirstRow > rowMask) || (maskFirstCol < 0) || (maskFirstCol > colMask)
                || (b &&
                ((maskLastRow < 0) || (maskLastRow > rowMask) || (maskLastCol < 0) || (maskLastCol > colMask)))) {
            putByteAt(ptg, loc);
            error = true;
        }

        // unless option 0x2000 is set, relative parts are offset once more
        if ((options & 0x2000) == 0) {
            if (this.firstRowRelative) maskFirstRow += this.rowOffset;
            if (this.firstColRelative) maskFirstCol += this.colOffset;
            if (this.lastRowRelative) maskLastRow += this.rowOffset;
            if (this.lastColRelative) maskLastCol += this.colOffset;
        }
        firstRowOut = maskFirstRow & rowMask;
        firstColOut = maskFirstCol & colMask;
        lastRowOut = maskLastRow & rowMask;
        lastColOut = maskLastCol & colMask;
        // Any other biffVersion writes nothing here, although the range check above may still have
        // stored ptg.
        if (this.biffVersion == 3) {
            if (this.firstRowRelative) firstColOut |= 0x8000;
            if (this.firstColRelative) firstColOut |= 0x4000;
            if (this.lastRowRelative) lastColOut |= 0x8000;
            if (this.lastColRelative) lastColOut |= 0x4000;
            // Rows take four bytes and columns a word carrying the flags, so a cell is 6 bytes and
            // an area 12.
            this.putInt(firstRowOut);
            if (b) {
                this.putInt(lastRowOut);
                this.putWord(firstColOut);
                this.putWord(lastColOut);
            } else {
                this.putWord(firstColOut);
            }
        }
    }

    // Reads an area (called a reference in Excel)

    int readArea(int startPosition, boolean readTwoCells, boolean readAbsolute) {
        // First we get the row, column, and row-column offset bytes or words,
        // depending on the version
        int firstRowBytes, lastRowBytes, firstColumnBytes, lastColumnBytes;
        boolean firstRowRel, firstColRel, lastRowRel, lastColRel;
        int totalBytesRead;

        if (biffVersion == 3) {
            return readLongArea(startPosition, readTwoCells, readAbsolute);

        } else {
            // Flags come from the row word: 0x8000 makes the row relative and 0x4000 the column.
            // Columns are single bytes, so a cell is 3 bytes and an area 6.
            if (biffVersion != 2 && biffVersion != 5) {
                firstRowBytes = lastRowBytes = peekUnsignedShort(startPosition);
                if (readTwoCells) {
                    lastRowBytes = peekUnsignedShort(startPosition + 2);
                    firstColumnBytes = peekUnsignedByte(startPosition + 4);
                    lastColumnBytes = peekUnsignedByte(startPosition + 5);
                    totalBytesRead = 6;
                } else {
                    firstColumnBytes = lastColumnBytes = peekUnsignedByte(startPosition + 2);
                    totalBytesRead = 3;
                }
                firstRowRel = (firstRowBytes & 0x8000) != 0;
                firstColRel = (firstRowBytes & 0x4000) != 0;
                lastRowRel = (lastRowBytes & 0x8000) != 0;
                lastColRel = (lastRowBytes & 0x4000) != 0;
            } else {
                firstRowBytes = lastRowBytes = peekUnsignedShort(startPosition);
                if (readTwoCells) {
                    lastRowBytes = peekUnsignedShort(startPosition + 2);
                    firstColumnBytes = peekUnsignedShort(startPosition + 4);
                    lastColumnBytes = peekUnsignedShort(startPosition + 6);
                    totalBytesRead = 8;
                } else {
                    firstColumnBytes = lastColumnBytes = peekUnsignedShort(startPosition + 2);
                    totalBytesRead = 4;
                }
                firstRowRel = (firstColumnBytes & 0x8000) != 0;
                firstColRel = (firstColumnBytes & 0x4000) != 0;
                lastRowRel = (lastColumnBytes & 0x8000) != 0;
                lastColRel = (lastColumnBytes & 0x4000) != 0;
            }
        }

        // Add the offsets to relative coordinates when requested
        if (readAbsolute) {
            // The offset added here is taken off again below, so with readAbsolute a relative part
            // comes back as stored; without it, it comes back as stored minus the offset. E.g.
            // stored 25 with rowOffset 10 gives 25 or 15.
            if (firstRowRel) firstRowBytes += rowOffset;
            if (firstColRel) firstColumnBytes += colOffset;
            if (lastRowRel) lastRowBytes += rowOffset;
            if (lastColRel) lastColumnBytes += colOffset;
        }

        // Mask to the sheet limits
        int maskedFirstRow = firstRowBytes & rowMask;
        int maskedFirstCol = firstColumnBytes & colMask;
        int maskedLastRow = lastRowBytes & rowMask;
        int maskedLastCol = lastColumnBytes & colMask;

        // Extend the flag bits of relative parts unless option 0x2000 is set
        if ((options & 0x2000) == 0) {
            // If a relative value keeps any rowFlagMask bit after masking, all of that mask's bits
            // are set before the offset is subtracted.
            if (firstRowRel) {
                if ((maskedFirstRow & rowFlagMask) != 0) maskedFirstRow |= rowFlagMask;
            }
            if (lastRowRel) {
                if ((maskedLastRow & rowFlagMask) != 0) maskedLastRow |= rowFlagMask;
            }
            if (firstColRel) {
                if ((maskedFirstCol & colFlagMask) != 0) maskedFirstCol |= colFlagMask;
            }
            if (lastColRel) {
                if ((maskedLastCol & colFlagMask) != 0) maskedLastCol |= colFlagMask;
            }
        }

        // The subtraction happens whether or not readAbsolute is set, and absolute parts are never
        // changed by it.
        if (firstRowRel) maskedFirstRow -= rowOffset;
        if (lastRowRel) maskedLastRow -= rowOffset;
        if (firstColRel) maskedFirstCol -= colOffset;
        if (lastColRel) maskedLastCol -= colOffset;

        // Check if entire rows
        if (maskedFirstRow == 0 && maskedLastRow == rowMask) maskedLastRow = 0x3FFFFFFF;
        // A span from 0 to colMask becomes the 0x7FFF whole-column marker, just as 0 to rowMask
        // becomes 0x3FFFFFFF; writeArea turns both back.
        if (maskedFirstCol == 0 && maskedLastCol == colMask) {
            // check if entire columns
            maskedLastCol = 0x7FFF;
        }

        // Set up result
        firstRow = maskedFirstRow & 0x3FFFFFFF;
        // The final masks keep negative relative results as large values within 30 or 15 bits;
        // e.g. a row of -1 is stored as 0x3FFFFFFF.
        firstCol = maskedFirstCol & 0x7FFF;
        lastRow = maskedLastRow & 0x3FFFFFFF;
        lastCol = maskedLastCol & 0x7FFF;
        firstRowRelative = firstRowRel;
        firstColRelative = firstColRel;
        lastRowRelative = lastRowRel;
        lastColRelative = lastColRel;
        // Returns the byte size of the reference without moving the cursor, so the caller must
        // skip it.
        return totalBytesRead;
    }

    // Reads an area whose rows are stored in four bytes when biffVersion is 3
    int readLongArea(int startPosition, boolean readTwoCells, boolean useOffset) {
        // First we read the actual row, column, and flag shorts
        int firstRowBytes, lastRowBytes, firstColumnBytes, lastColumnBytes;
        boolean firstRowRel, firstColRel, lastRowRel, lastColRel;
        int firstRowOut, lastRowOut, firstColOut, lastColOut;
        int totalBytesRead;
        // Version 3 stores a four-byte row before each column word, with the flags in the column
        // word; a cell is 6 bytes and an area 12.
        if (biffVersion == 3) {
            firstRowOut = lastRowOut = peekInt(startPosition);
            if (readTwoCells) {
                lastRowOut = peekInt(startPosition + 4);
                firstColOut = peekUnsignedShort(startPosition + 8);
                lastColOut = peekUnsignedShort(startPosition + 10);
                totalBytesRead = 12;
            } else {
                firstColOut = lastColOut = peekUnsignedShort(startPosition + 4);
                totalBytesRead = 6;
            }
            firstRowRel = (firstColOut & 0x8000) != 0;
            firstColRel = (firstColOut & 0x4000) != 0;
            lastRowRel = (lastColOut & 0x8000) != 0;
            lastColRel = (lastColOut & 0x4000) != 0;
            // The flag bits are cleared from the columns, while rows in this branch are not masked
            // with rowMask.
            firstColOut &= 0x3FFF;
            lastColOut &= 0x3FFF;
            // As in readArea, the offset added under useOffset is subtracted again, so useOffset
            // returns the stored value.
            if (useOffset) {
                if (firstRowRel) firstRowOut += rowOffset;
                if (firstColRel) firstColOut += colOffset;
                if (lastRowRel) lastRowOut += rowOffset;
                if (lastColRel) lastColOut += colOffset;
            }
            if (firstRowRel) firstRowOut -= rowOffset;
            if (lastRowRel) lastRowOut -= rowOffset;
            if (firstColRel) firstColOut -= colOffset;
            if (lastColRel) lastColOut -= colOffset;
        } else {
            firstRowBytes = lastRowBytes = peekUnsignedShort(startPosition);
            if (readTwoCells) {
                lastRowBytes = peekUnsignedShort(startPosition + 2);
                firstColumnBytes = peekUnsignedShort(startPosition + 4);
                lastColumnBytes = peekUnsignedShort(startPosition + 6);
                totalBytesRead = 8;
            } else {
                firstColumnBytes = lastColumnBytes = peekUnsignedShort(startPosition + 2);
                totalBytesRead = 4;
            }
            firstRowRel = (firstColumnBytes & 0x8000) != 0;
            firstColRel = (firstColumnBytes & 0x4000) != 0;
            lastRowRel = (lastColumnBytes & 0x8000) != 0;
            lastColRel = (lastColumnBytes & 0x4000) != 0;
            if (useOffset) {
                if (firstRowRel) firstRowBytes += rowOffset;
                if (firstColRel) firstColumnBytes += colOffset;
                if (lastRowRel) lastRowBytes += rowOffset;
                if (lastColRel) lastColumnBytes += colOffset;
            }
            firstRowOut = firstRowBytes & rowMask;
            firstColOut = firstColumnBytes & colMask;
            lastRowOut = lastRowBytes & rowMask;
            lastColOut = lastColumnBytes & colMask;

            // Extend the flag bits of relative parts unless option 0x2000 is set
            if ((options & 0x2000) == 0) {
                if (firstRowRel) {
                    if ((firstRowOut & rowFlagMask) != 0) firstRowOut |= rowFlagMask;
                }
                if (lastRowRel) {
                    if ((lastRowOut & rowFlagMask) != 0) lastRowOut |= rowFlagMask;
                }
                if (firstColRel) {
                    if ((firstColOut & colFlagMask) != 0) firstColOut |= colFlagMask;
                }
                if (lastColRel) {
                    if ((lastColOut & colFlagMask) != 0) lastColOut |= colFlagMask;
                }
            }
            if (firstRowRel) firstRowOut -= rowOffset;
            if (lastRowRel) lastRowOut -= rowOffset;
            if (firstColRel) firstColOut -= colOffset;
            if (lastColRel) lastColOut -= colOffset;
        }

        // entire rows or columns get the full range
        if (firstRowOut == 0 && lastRowOut == rowMask) lastRowOut = 0x3FFFFFFF;
        if (firstColOut == 0 && lastColOut == colMask) {
            lastColOut = 0x7FFF;
        }
        firstRow = firstRowOut & 0x3FFFFFFF;
        firstCol = firstColOut & 0x7FFF;
        lastRow = lastRowOut & 0x3FFFFFFF;
        lastCol = lastColOut & 0x7FFF;
        firstRowRelative = firstRowRel;
        firstColRelative = firstColRel;
        lastRowRelative = lastRowRel;
        lastColRelative = lastColRel;
        // Returns 6 or 12 in version 3 and 4 or 8 otherwise; the cursor does not move.
        return totalBytesRead;
    }

    /**
     * Parallel arrays over patchCount live entries: the token awaited, the buffer index of its
     * reserved two-byte slot, and a code that removePatch adds to the distance.
     */
    int[] patchOffsets;
    Token[] pendingPatches;
    int[] patchCodes;
    int patchCount;

    /**
     * Reserves an unwritten two-byte slot at the cursor for item; nothing checks capacity for it.
     */
    void addPatch(Token item, int offset) {
        Token[] items = this.pendingPatches;
        int[] offsets = this.patchOffsets;
        int[] codes = this.patchCodes;

        int i = patchCount;
        // The arrays grow by ten entries and the live ones are copied; e.g. an 11th patch at
        // length 10 allocates 20 and copies 10.
        if (items == null || i == items.length) {
            items = new Token[i + 10];
            offsets = new int[i + 10];
            codes = new int[i + 10];
            if (i > 0) {
                System.arraycopy(pendingPatches, 0, items, 0, i);
                System.arraycopy(patchOffsets, 0, offsets, 0, i);
                System.arraycopy(patchCodes, 0, codes, 0, i);
            }
            pendingPatches = items;
            patchOffsets = offsets;
            patchCodes = codes;
        }
        items[i] = item;
        // The slot index is the current position, and the offset argument is kept as the code.
        offsets[i] = position;
        codes[i] = offset;
        patchCount = ++i;
        position += 2;
    }

    /**
     * Call this once the cursor has reached target. Every slot recorded for target gets position -
     * slot + code - 2; e.g. slot 10, cursor 30 and code 0 write 18 at index 10.
     */
    void removePatch(Token target) {
        int i = patchCount;
        // Scanning from the end means a removal shifts only entries already visited, so several
        // slots for the same target are all filled.
        while (--i >= 0) {
            if (pendingPatches[i] == target) {
                patchRef(position - patchOffsets[i] + patchCodes[i] - 2, patchOffsets[i] - position);
                // Later entries move down by one; when i was the last entry, decrementing
                // patchCount alone drops it.
                if (i < --patchCount) {
                    System.arraycopy(pendingPatches, i + 1, pendingPatches, i, patchCount - i);
                    System.arraycopy(patchOffsets, i + 1, patchOffsets, i, patchCount - i);
                    System.arraycopy(patchCodes, i + 1, patchCodes, i, patchCount - i);
                }
            }
        }
    }

    /**
     * Writes a dimension header and then every cell, row by row, each as a type byte followed by
     * its data.
     */
    void writeTable(CellGrid what) {
        int nrows = what.getRowCount();
        int ncols = what.getColCount();
        CellValue cv;

        // Reserves only the header bytes; each cell reserves its own room.
        ensureCapacity(8);
        if (biffVersion == 3) {
            // Version 3 stores the dimensions as four-byte counts, and the value types as
            // readArrayValues reads them: 0 number, 1 text, 2 logical, 4 error.
            putInt(nrows);
            putInt(ncols);
        } else if (wideStrings) {
            putByte(ncols - 1);
            putWord(nrows - 1);
        } else {
            putByte(ncols);
            putWord(nrows);
        }
        for (int row = 0; row < nrows; row++)
            for (int column = 0; column < ncols; column++) {
                cv = what.getValue(row, column);
                // Types 2, 3 and 4 are written as a string, a logical byte and an error code; any
                // other type is written as a double.
                switch (cv.m_eType) {
                    case 2:
                        // This reserves room that also covers the type byte; putString runs its
                        // own check after it.
                        ensureCapacity(3 + cv.m_text.getLength() * 2);
                        putByte(biffVersion == 3 ? 0x01 : 0x02);
                        // addWide is true, so with wideStrings a two-byte length comes before the
                        // option byte.
                        putString(cv.m_text.m_chars,true);
                        break;
                    case 3:
                        ensureCapacity(9);
                        putByte(biffVersion == 3 ? 0x02 : 0x04);
                        // Logical and error cells are padded to the same nine bytes as a number;
                        // in version 3 a logical takes one byte and an error four.
                        putByte(cv.getLogical() ? 1 : 0); //TRUE is 1
                        putZeros(biffVersion == 3 ? 0 : 7);
                        break;
                    case 4:
                        ensureCapacity(9);
                        putByte(biffVersion == 3 ? 0x04 : 0x10);
                        // m_nNumber is cast to short before Operand.cvtToExcelError turns it into
                        // the stored error byte.
                        putByte(Operand.cvtToExcelError((short) cv.m_nNumber));
                        putZeros(biffVersion == 3 ? 3 : 7);
                        break;
                    default:
                        ensureCapacity(9);
                        // A number is its type byte and then an eight-byte double, nine bytes in
                        // all.
                        putByte(biffVersion == 3 ? 0x00 : 0x01);
                        putDouble(cv.m_nNumber);
                        break;
                }
            }
    }
}
