/*
 * Maps each UTF-16 char to 32-bit sort and search weights, and classifies parse weights as digits,
 * letters or symbols to decide when a name needs quoting. Weights sit in 64 pages of 1024 entries
 * each, and a null page stands for default weights built from the char's own code. init allocates
 * the pages and then calls the empty onInitialize hook, where the protected load methods can fill
 * them. It then copies Latin-1 and one locale range into flat caches, which getCompareWeight and
 * getParseWeight read before the pages.
 */
package sheet.core;

public class CollationTable extends LocaleTypeKey
{
  /**
   * Allocated once by allocateId when the class initializes; getObjType returns it.
   */
  private static int objType = allocateId();
  static LocaleUtils.ClassGroup classGroup = new LocaleUtils.ClassGroup(true, true, true, true);
  
  static final int kUnknownWeight = 0x40000000;
  static final int kUnicodeWeight = 0x00400000;
  static final int kSpecialBit =    0x80000000;
  static final int kCaseBit =       0x00010000;
  static final int kAccentBit =	    0x00020000;
  /**
   * Bits 16-20 of a special weight count its m_sortSequences entries; kTwoCharOffset shifts them
   * down.
   */
  static final int kTwoCharMask =	0x001F0000;
  static final int kTwoCharOffset=	16;
  static final int kCaseFoldChar =  0x00010000;
  
  /**
   * Indexed by ch >>> 10, then ch & 0x3FF; a null page means default weights.
   */
  public int[] [] m_sortTable;
  public int[] [] m_searchTable;
  public int[]    m_sortSequences;
  public int[]    m_compressions;
  public short    m_eCollationType;
  //fast conversions:
  public int[]  m_latin1SortTable = new int[256];
  public int[]  m_latin1SearchTable = new int[256];
  public int[]  m_localSortTable;
  public int[]  m_localSearchTable;
  public char   m_chLocalTableMin;
  public char   m_chLocalTableMax;

  protected CollationTable(int lcidUI, int lcidFormat)
  {
    super(lcidUI, lcidFormat, lcidFormat);
  }
  protected CollationTable(int lcid)
  {
    this(objType, lcid);
  }
  protected CollationTable()
  {
    this(0);
  }
  /**
   * Replaces both page arrays, discarding any loaded pages. Two particular values of the low 11
   * bits set m_eCollationType to 1 or 2; any other value keeps its current one.
   */
  private void setLcid(int lcid)
  {
    m_lcidUI = lcid;
    m_lcidFormat = lcid;
    switch (lcid & 0x7FF)
    {
    case 210:
      m_eCollationType = 1;
      break;
    case 321:
      m_eCollationType = 2;
      break;
    }
    m_sortTable  = new int [64] [];
    m_searchTable  = new int [64] [];
  }
  public void init(int lcid)
  {
    setLcid(lcid);
    // Must sit between setLcid, which allocates the pages, and the cache loops, which copy
    // whatever the hook loaded.
    onInitialize();
    for (int i=0;i<256;++i)
    {
      m_latin1SortTable[i] = getUnprocessedSortWeight ((char)i);
      m_latin1SearchTable[i] = getUnprocessedSearchWeight ((char)i);
    }
    // The high 16 bits give the first char and the low 16 the last, so 0x01000200 yields 257-entry
    // tables for 0x100-0x200. A zero maximum means no local table.
    int n = LocaleUtils.getCodePageOptimizationRange (lcid);
    m_chLocalTableMin = (char)(n >>> 16);
    m_chLocalTableMax = (char)n;
    if (m_chLocalTableMax > 0)
    {
      m_localSortTable = new int [1+m_chLocalTableMax - m_chLocalTableMin];
      m_localSearchTable = new int [1+m_chLocalTableMax - m_chLocalTableMin];
      for (int i = m_chLocalTableMin; i <= m_chLocalTableMax; ++i)
      {
        m_localSortTable [i-m_chLocalTableMin]   = getUnprocessedSortWeight   ((char)i);
        m_localSearchTable [i-m_chLocalTableMin] = getUnprocessedSearchWeight ((char)i);
      }
    }
  }
  protected void onInitialize()
  {
  }

  private void fillSortRow(int nTableCell, int nStart, int nEnd, boolean bCaseFold)
  {
	// Default weight for a filled cell: the cell's own code (page << 10 | offset), flagged as a
	// Unicode weight, plus the case-fold bit when bCaseFold is true. For page 3, offset 5 the code
	// part is 0x0C05.
	int def = 0x08000000 | kUnicodeWeight | ((bCaseFold) ?  kCaseFoldChar : 0),
	  tableCell[] = m_sortTable[nTableCell],
	  searchCell[] = m_searchTable[nTableCell];
	for (int ncan = nStart; ncan < nEnd; ++ncan)
	{
	  tableCell[ncan] = def | (nTableCell << 10) | ncan;
	  searchCell[ncan] = ((nTableCell << 10) | ncan) & 0xFFFF;
	}
  }
  /**
   * Creates any missing page from chFirst's through chLast's. On a new page, chars outside the
   * range get case-folded defaults, and those inside get plain defaults only when bFill is set;
   * otherwise they stay zero. An existing page only loses the case-fold bit over the range when
   * bFill is set. For 0x0410-0x0820, if both pages are new, page 1 gets defaults at 0x000-0x00F
   * and page 2 at 0x021-0x3FF.
   */
  private void prepareRange(char chFirst, char chLast, boolean bFill)
  {
    //fill any missing pages
    int nStartPage = chLast >>> 10,
	    nPage = chFirst >> 10;
    for (; nPage <= nStartPage; ++nPage)
    {
      //well, then simulate the main table for this area
      if (m_sortTable[nPage] == null)
      {
	m_sortTable[nPage] = new int[0x400];
	m_searchTable[nPage] = new int[0x400];

	int nStart = 0;
		 //fill before first char
	if (nPage == chFirst >>> 10)
	{
	  fillSortRow(nPage, 0, chFirst & 0x03FF, true);
	  nStart = chFirst & 0x03FF;
	}
	if (nPage == chLast >> 10)
	{
	  int nEnd = (chLast & 0x03FF) + 1;
	  if (bFill)
	    fillSortRow(nPage, nStart, nEnd, false);
		// Not governed by bFill, so chars after chLast always get case-folded defaults.
		fillSortRow(nPage,nEnd,0x400,true);
	}
	else if (bFill)
	{
	  fillSortRow(nPage, nStart, 0x400, false);
	}

      }
      else if(bFill)
      {//others are only excluded from lowercase index if they are now filled in
	int nStart = (nPage == chFirst >> 10) ? (chFirst & 0x03FF) : 0,
	    nEnd   = (nPage == chLast >> 10) ?  (chLast & 0x03FF) + 1 : 0x400,
	    nITable = nPage;
	for (;nStart < nEnd; ++nStart)
	  m_sortTable[nITable][nStart] &= ~kCaseFoldChar;
      }
    }
  }
  /**
   * str carries four chars per code point: the low and then the high half of the sort weight,
   * followed by the same for the search weight. 'A'-'C' needs 12 chars, and fewer throws
   * StringIndexOutOfBoundsException. Pages are prepared unfilled because every entry in the range
   * is overwritten.
   */
  protected void loadSortRange(char chFirst, char chLast, String str)
  {
    prepareRange(chFirst, chLast, false);
    int nstr=0;
    //fill  table from str
    int cnIter = chFirst;
    while (cnIter <= chLast)//fill all indicated table entries from str
    {
      int nWhich = cnIter >>> 10;
      int ncan = cnIter & 0x03FF;
      m_sortTable[nWhich][ncan] = str.charAt(nstr++) | (str.charAt(nstr++) << 16);
      m_searchTable[nWhich][ncan] = str.charAt(nstr++) | (str.charAt(nstr++) << 16);
      ++cnIter;
    }
  }
  /**
   * Each char pair forms one int, low half first; a 5-char string gives 2 entries and drops the
   * odd char.
   */
  protected void loadSortSequences(String str)
  {
    m_sortSequences = new int[str.length() / 2];
    for(int nstr = 0, n = 0; n < m_sortSequences.length; nstr += 2, ++n)
    {
      m_sortSequences[n] = str.charAt(nstr) | (str.charAt(nstr + 1) << 16);
    }
  }
  /**
   * Same packing as loadSortSequences.
   */
  protected void loadCompressions(String str)
  {
    m_compressions = new int[str.length() / 2];
    for(int nstr = 0, n = 0; n < m_compressions.length; nstr += 2, ++n)
    {
      m_compressions[n] = str.charAt(nstr) | (str.charAt(nstr + 1) << 16);
    }
  }
  /**
   * kUnknownWeight is always cleared, and each flag also clears kCaseBit or kAccentBit. With both
   * flags true the mask is 0xBFFCFFFF, so ANDing a weight with it drops case and accent.
   */
  public static int getCompareMask(boolean bCaseInsensitive, boolean bAccentInsensitive)
  {
    int mask = ~kUnknownWeight;

    if (bCaseInsensitive)
      mask &= ~(kUnknownWeight | kCaseBit);

    if (bAccentInsensitive)
      mask &= ~(kUnknownWeight | kAccentBit);
    
    return mask;
  }
  /**
   * Reads the Latin-1 cache, then the local cache, then the pages; a char without a page gets its
   * own code plus kUnknownWeight.
   */
  public final int getCompareWeight (char ch)
  {
    int n = 0;
    if (ch < 0x0100)
      n = m_latin1SearchTable[((int)ch)];
    else
    if (ch <= m_chLocalTableMax  &&  ch >= m_chLocalTableMin)
      n = m_localSearchTable [ch - m_chLocalTableMin];
    else
    {
      int [] pColTab = m_searchTable[((int)ch) >>> 10];
      if (pColTab == null) //no table page for this char
        return ch | kUnknownWeight;
	  n = pColTab[((int)ch) & 0x03FF];
    }
    if ((n&kSpecialBit) != 0)
    {
		int nWeight = kUnknownWeight;
		if ((n & kUnknownWeight) != 0)
		{
		  //multiple char decomposition: combine the case bits of the sort sequence
		  nWeight |= kAccentBit;
		  int nFirst = n & 0xFFFF;
		  // Walks the entries from the last one back to the low 16 bits of n. kCaseBit is kept if
		  // any entry has it, while kUnknownWeight and kAccentBit survive only if all entries have
		  // them. The walk stops once the weight is zero.
		  for (int nIter = nFirst + ((n & kTwoCharMask) >>> kTwoCharOffset); nIter-- > nFirst && nWeight != 0; )
		  {
		    int nSeq = m_sortSequences[nIter];
		    nWeight = (nWeight & (nSeq | kCaseBit)) | (nSeq & kCaseBit);
		  }
		}
		return nWeight;
    }
    return n;
  }
  /**
   * Chars below 'a' map to themselves. Others take the low 16 bits of their search weight, or
   * their own code when the page is missing or the weight is special.
   */
  public final short getParseWeight (char ch)
  {
    if (((int)ch) < 'a') 
      return (short) ch;
    int n = 0;
    if (ch < 0x0100)
      n = m_latin1SearchTable[((int)ch)];
    else
    if (ch <= m_chLocalTableMax  &&  ch >= m_chLocalTableMin)
      n = m_localSearchTable [ch - m_chLocalTableMin];
    else
    {
      int [] pColTab = m_searchTable[((int)ch) >>> 10];
      if (pColTab == null) //no table page for this char
        return (short)ch;
      n = pColTab[((int)ch) & 0x03FF];
    }
    return ((n & kSpecialBit) != 0) ? (short)ch : (short) n; //use original bits
  }
  public final short[] getParseWeights (char[] pchstr)
  {
	if (pchstr == null)
	  return null;
    short[] s = new short[pchstr.length];
    for (int nIter = pchstr.length; nIter-- > 0; )
      s[nIter] = getParseWeight (pchstr[nIter]);
    return s;
  }

  /**
   * With no page, returns exactly what fillSortRow writes as a case-folded default, so both cases
   * agree.
   */
  public final int getUnprocessedSortWeight (char ch)
  {
    int [] pColTab = m_sortTable[(int)ch >>> 10];
    return (pColTab == null)
      ? (ch | kCaseFoldChar | kUnicodeWeight | 0x08000000)
      : pColTab[((int)ch) & 0x03FF];
  }
  public final int getUnprocessedSearchWeight (char ch)
  {
    int [] pColTab = m_searchTable[(int)ch >>> 10];
    return (pColTab == null) ? ch : pColTab[(int)ch & 0x03FF];
  }
  //
  public final boolean isDigit(short nWeight)
  {
    return ((nWeight <= (short)'9' && nWeight >= (short)'0'));
  }

  /**
   * Also accepts any char whose compare weight has kUnknownWeight, which covers chars on missing
   * pages and special weights.
   */
  public final boolean isLetter(short nWeight)
  {
    return  ((nWeight <= (short)'Z' && nWeight >= (short)'A') ||
            (nWeight <= 255 && nWeight >= 192 && nWeight != 215 && nWeight != 247) ||
             nWeight == (short) 0x30FC || //'長音符号'
             (getCompareWeight((char)nWeight) & kUnknownWeight) != 0
           );
  }
  public final boolean isLetterOrDigit(short nWeight)
  {
    return (
            (nWeight <= (short)'9' && nWeight >= (short)'0') ||
            (nWeight <= (short)'Z' && nWeight >= (short)'A') ||
            (nWeight <= 255 && nWeight >= 192 && nWeight != 215 && nWeight != 247) ||
            nWeight == (short) 0x30FC || //'長音符号'
            (getCompareWeight((char)nWeight) & kUnknownWeight) != 0
           );
  }
  /**
   * Accepts isLetterOrDigit's set plus '_' and the weights -4 and -3.
   */
  public final boolean isSymbol(short nWeight)
  {
    return (
            (nWeight <= (short)'9' && nWeight >= (short)'0') ||
            (nWeight <= (short)'Z' && nWeight >= (short)'A') ||
            (nWeight <= 255 && nWeight >= 192 && nWeight != 215 && nWeight != 247) ||
            nWeight == (short) 0x30FC || //'長音符号'
             nWeight == (short)'_' ||
            (getCompareWeight((char)nWeight) & kUnknownWeight) != 0 ||
            nWeight == -4 || nWeight == -3
           );
  }
  public final boolean isCombiningChar(short nWeight)
  {
    return (
	          ((int)nWeight) > 255 && 
           ((getCompareWeight((char)nWeight) & 0x20000000) != 0));
  }
  /**
   * Different weights match when their compare weights share the same kCaseBit.
   */
  public final boolean isSameCase(short nWeight0, short nWeight1)
  {
    return nWeight0 == nWeight1 ||
           (
             (getCompareWeight((char)nWeight0) & kCaseBit) ==
             (getCompareWeight((char)nWeight1) & kCaseBit)
           );
  }
  //
  public final boolean needsQuotes(short nWeight)
    {
      return
        !isSymbol(nWeight) &&
        nWeight != '.' && nWeight != ':' &&
        nWeight != '[' && nWeight != ']' &&
        nWeight != '\u30FB' && nWeight != '\u30FC';
    }
  /**
   * Null or empty text needs no quotes, and the first char failing the symbol-or-punctuation test
   * returns true. A leading digit is allowed here.
   */
  public final boolean needsQuotes(MutableText sn) //quotes not needed for '_' or symbols
    {
      if (sn != null)
        for (int nIter = 0; nIter < sn.m_nLength; ++nIter)
        {
          short nWeight = getParseWeight(sn.m_chars[nIter]);
          if (!
               (
                 isSymbol(nWeight) ||
                 nWeight == '.' || nWeight == ':' ||
                 nWeight == '[' || nWeight == ']' ||
                 nWeight == '\u30FB' || nWeight == '\u30FC'
               )
             )
            return true;
        }
      return false;
    }
  public final boolean needsQuotes(String s) //quotes not needed for '_' or symbols, must not start with a digit
  {
    if (s == null)
      return false;
    // An empty string throws StringIndexOutOfBoundsException here; a leading digit needs quotes
    // even though digits count as symbols.
    if (isDigit(getParseWeight(s.charAt( 0))))
      return true;
    
    for (int nIter = s.length(); nIter-->0;)
    {
      short nWeight = getParseWeight(s.charAt(nIter));
      if (!
           (
             isSymbol(nWeight) ||
             nWeight == '.' || nWeight == ':' ||
             nWeight == '[' || nWeight == ']' ||
             nWeight == '\u30FB' || nWeight == '\u30FC'
           )
         )
        return true;
    }
    return false;
  }

  /**
   * Treats the top 6 bits as a category. Listed categories collapse to a fixed value with the
   * lower bits cleared, and others pass unchanged. For 0x0C000041, n >>> 26 is 3, giving
   * 0x08000000.
   */
  public static int foldCaseAndWidth (int n)
  {
    
    switch (n >>> 26)
    {
      case 3:
      case 8:
      case 9:
      case 0x16:
      case 0x17:
      case 0x18:
      case 0x19:
      case 0x1a:
      case 0x1b:
        return 0x08000000;
      case 10:
        return 0x10000000;
      case 11:
        return 0x14000000;
      case 12:
        return 0x18000000;
      case 14:
        return 0x34000000;
      case 16:
        return 0x3C000000;
      case 29:
        return 0x70000000;
    }
    return n;
  }


  public static int getObjType()
  {
    return objType;
  }

}
