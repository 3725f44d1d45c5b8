/*
 * Builds and shares per-locale collation weight tables. Every range onInitialize loads is filled
 * from Java character properties instead of table data. Each char gets a search weight: its
 * unaccented upper-case form plus case and accent bits. Each char also gets a sort weight: a group
 * for letters, digits or other chars, then the same bits and form. getWeightTable looks for a
 * table first in the caller's context and then in a shared table; otherwise it creates and
 * initializes one and records it in both.
 */
package sheet.core;

import java.text.Normalizer;

public class CollationWeightTable extends CollationTable {
    /**
     * Holds tables for all callers, including those without a context; every access locks on it.
     */
    private static final ObjectTable sharedTables = new ObjectTable(4);

    @Override
    protected void onInitialize() {
    	// Every range is given blank data, so the override below fills it; chars that sit in an
    	// allocated page but outside every range keep the default set when the page was made.
    	this.loadSortRange((char)0x0000, (char)0x036F, "");
    	this.loadSortRange((char)0x1E00, (char)0x1EFF, ""); 
    	this.loadSortRange((char)0x2000, (char)0x267F, ""); 
    	this.loadSortRange((char)0x2700, (char)0x27BF, ""); 
    	this.loadSortRange((char)0x2800, (char)0x28FF, ""); 
    	this.loadSortRange((char)0xFB00, (char)0xFB4F, ""); 
    	this.loadSortRange((char)0xFE20, (char)0xFE2F, ""); 
    	this.loadSortRange((char)0xFE50, (char)0xFE6F, ""); 
    	this.loadSortRange((char)0xFF00, (char)0xFFEF, ""); 
    	this.loadSortSequences(""); 
    	this.loadCompressions("");
    }

    /**
     * A range whose table data is blank is filled from the character properties: the search
     * weight is the unaccented upper-case form, with the case bit set for upper case and the
     * accent bit set for accented letters; the sort weight puts the same letter group first.
     */
    @Override
    protected void loadSortRange(char chFirst, char chLast, String str) {
        if (str.length() != 0) {
            super.loadSortRange(chFirst, chLast, str);
            return;
        }
        // Tables are split into pages of 0x400 chars indexed by ch >>> 10; 0x2000..0x267F covers
        // pages 8 and 9. A page is allocated once with defaults for all its chars, and later
        // ranges in the same page reuse it.
        for (int nPage = chFirst >>> 10; nPage <= chLast >>> 10; ++nPage) {
            if (m_sortTable[nPage] == null) {
                m_sortTable[nPage] = new int[0x400];
                m_searchTable[nPage] = new int[0x400];
                for (int i = 0; i < 0x400; ++i) {
                    char ch = (char)((nPage << 10) | i);
                    m_sortTable[nPage][i] = ch | kCaseFoldChar | kUnicodeWeight | 0x08000000;
                    m_searchTable[nPage][i] = ch;
                }
            }
        }
        for (int cn = chFirst; cn <= chLast; ++cn) {
            char ch = (char)cn;
            // For 'É' (0xC9): base 'E', upper 'E', search = 'E' | kCaseBit | kAccentBit; 'e' gives
            // plain 'E', so both keep the same low 16 bits.
            char base = baseChar(ch);
            char upper = Character.toUpperCase(base);
            int search = upper;
            if (Character.isUpperCase(ch))
                search |= kCaseBit;
            if (base != ch)
                search |= kAccentBit;
            m_searchTable[cn >>> 10][cn & 0x03FF] = search;
            // Letters get 0x14000000, digits 0x10000000 and other chars 0x08000000, which is the
            // same value as the page default.
            int group = Character.isDigit(ch) ? 0x10000000 : Character.isLetter(ch) ? 0x14000000 : 0x08000000;
            m_sortTable[cn >>> 10][cn & 0x03FF] = group | kUnicodeWeight | (search & (kCaseBit | kAccentBit)) | (upper & 0xFFFF);
        }
    }

    private static char baseChar(char ch) {
        // Chars below 0xC0 and non-letters are their own base; for the others the first char of
        // the NFD form is used when it is a letter, so 'ñ' gives 'n', while a letter with no
        // decomposition gives itself and gets no accent bit.
        if (ch < 0xC0 || !Character.isLetter(ch))
            return ch;
        String s = Normalizer.normalize(String.valueOf(ch), Normalizer.Form.NFD);
        return s.length() > 0 && Character.isLetter(s.charAt(0)) ? s.charAt(0) : ch;
    }

    public static CollationWeightTable getWeightTable(SharedContext locale) {
    	return getWeightTable(locale, (locale != null?locale.getUILocale():0));
    }
    public static CollationWeightTable getWeightTable(SharedContext locale, int nDefaultLocale) {
    	if (nDefaultLocale == 0)
    		nDefaultLocale = LocaleUtils.getDefault();
        if (!LocaleUtils.isKindOfRegionalLocale(nDefaultLocale))
        	nDefaultLocale = 1415342; //UI locale如果不是区域语言则使用固定的默认值
        CollationWeightTable weightTable = null;
        LocaleTypeKey obj = (locale != null?locale.getLocaleObj(CollationWeightTable.getObjType(), nDefaultLocale, nDefaultLocale):null);
        if (obj == null) {
            // tables made without a context are kept for all such callers
            synchronized (sharedTables) {
                obj = sharedTables.get(CollationWeightTable.getObjType(), nDefaultLocale, nDefaultLocale);
            }
        }
        // Found nowhere: a localized subclass is made through classGroup, and any failure there
        // falls back to this class.
        if (obj == null) {
	        try {
	        	weightTable = (CollationWeightTable)classGroup.createLocalizedInstance(CollationWeightTable.class, nDefaultLocale);
	        }
	        catch(Throwable e) {
	        	weightTable = new CollationWeightTable(); //如果创建失败则创建默认的
	        }
	        weightTable.init(nDefaultLocale);
	        if (locale != null)
	        	locale.addLocaleObj(weightTable);
	        // The lock was released after the lookup, so another thread may have stored a table
	        // for the same locale meanwhile; the first one stored stays shared, and this one is
	        // still returned.
	        synchronized (sharedTables) {
	            if (sharedTables.get(CollationWeightTable.getObjType(), nDefaultLocale, nDefaultLocale) == null)
	                sharedTables.add(weightTable);
	        }
        } else {
        	weightTable = (CollationWeightTable)obj;
        	if (locale != null && locale.getLocaleObj(CollationWeightTable.getObjType(), nDefaultLocale, nDefaultLocale) == null)
        		locale.addLocaleObj(weightTable);
        }
        return weightTable;
    }
}
