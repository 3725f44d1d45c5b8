/*
 * Holds one external book reference, with a growable array of external-name indices.
 */
package app.sheet;

import sheet.core.LegacyIndexed;

public class ExternalBookInfo extends LegacyIndexed {

    public int m_nSupBook;

    public int m_nSupSheet;

    public String m_bookName;

    public String m_sheetName = "";

    public int m_nExtNames;

    public short m_eType;

    public short[] m_extNameIndex;

    /**
     * Counts a new name and doubles the array once the count reaches its length, so the 16th name
     * grows 16 slots to 32.
     */
    public void newExtName() {
        if (++m_nExtNames >= m_extNameIndex.length) {
            short temp[] = new short[(m_extNameIndex.length << 1)];
            System.arraycopy(m_extNameIndex, 0, temp, 0, m_nExtNames);
            m_extNameIndex = temp;
        }
    }

    ExternalBookInfo() {
        super();
        m_bookName = "";
        m_extNameIndex = new short[16];
        m_nExtNames = 0;
    }
}
