package sheet.core;

/**
 * ByteCharMapper builds and uses a translation table between 16-bit Java characters and single byte
 * representations. Subclasses define a specific character encoding by providing the byte to char table.
 *
 * <p> The inverse table is an array of 64 references to 1 KB byte arrays, each allocated only when a character
 * of its range is mapped.
 */
public abstract class ByteCharMapper extends CodePage
{

    protected char[] byteToChar = null;
    private byte[][] charToByte = new byte [64][];

    protected void buildInverseTable()
    {
        for (int v=0;v < 256;v++) {
            if (byteToChar[v] != 0) {
                // Splits a char into the upper 6 bits choosing one of 64 pages and the lower 10
                // bits within it; 'A' (65) goes to page 0, slot 65.
                int  C = byteToChar[v] >> 10;
                int  c = byteToChar[v] & 1023;
                if (charToByte[C] == null)
                    charToByte[C] = new byte [1024];
                // When two bytes map to the same char, the higher byte value wins.
                charToByte[C][c] = (byte)v;
            }
        }
    }
    
    @Override
    public int continueFromUnicode(byte[] d, MutableText str, int start, int end, byte missing)
    {
        if (d == null)
            return end;
        if (d.length < end)
            return -1;
        byte v = 0;
        // A char with no mapping, or mapped to byte 0, becomes missing unless the char itself is
        // 0; start is not used and conversion always begins at index 0.
        for (int i=0; i<end; i++)
            if ( (charToByte[str.charAt(i) >> 10] == null || (v=charToByte[str.charAt(i) >> 10][str.charAt(i) & 1023])==0)
                    && str.charAt(i) != 0)
                d[i] = missing;
            else
                d[i] = v;

        return end;
    }

    @Override
    public MutableText continueToUnicode(MutableText str, byte[] d, int start, int end, char missing) {
        if (str == null)
            str = new MutableText(end);
        str.makeSize(end);
        char v;
        for (int i=0; i<end; i++) {
            // Masking with 255 turns a signed byte into a 0..255 index; a nonzero byte mapped to
            // char 0 becomes missing.
            if ((v = byteToChar[d[i] & 255]) == 0 && d[i] != 0)
                str.m_chars[i] = missing;
            else
                str.m_chars[i] = v;
        }
        return str;
    }
}
