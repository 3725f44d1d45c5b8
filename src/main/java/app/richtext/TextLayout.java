package app.richtext;

import app.printing.BaseView;
import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.LocaleUtils;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.ValueComparable;

/*
 * Lays out and draws rich text: line breaking, alignment, justification
 * and rotation of text made of runs in different fonts.
 */
public class TextLayout extends CopyableBase
{
	RichText2 text; // current text item being worked on
	RichText2 rootText; // text the layout starts from
	RichText2 textCopy;
	private BaseView group; // if present, supplies the text layout info
	private int dirtyFlags; // indicate what is up-to-date and what needs re-doing

	// keep track of the state of the DC when the thing last got built
	private int cachedLeading;
	private int cachedLogPixelsX;
	private int cachedX,
			cachedY; // width and height we were built for

	private int itemCount;
	private LineItem[] lineItems; // line break positions for text
	private TextMeasurer measurer;
	private TextLayoutInfo layoutInfo = null;
	/**
	 * Reused buffer for per-char layout flags; it is only filled when there is no group.
	 */
	private int[] textInfoCache = null;
	/**
	 * Packed (height << 32) | width of the last measure, or -1 when it must be recomputed.
	 */
	private long cachedSize = -1;
	private double sinAngle, cosAngle, tanAngle, angleRad;
	// helper
	private RichText2 kludgeText;
	/**
	 * Width the layout was last built for; drawCharsAt uses it to justify.
	 */
	private int availWidth; // space to fill when justifying text in a line
	private int resultHeight,
			resultOffset; // calculated text height and offset of 1st line

	private boolean familyThree;
	private boolean familyFour;

	short digitSubstitution;
	boolean useNativeDigits;
	char thousandsSeparator;
	char decimalSeparator;
	int uiLocale;
	
	private IntRect scratchRect = new IntRect();
	// flag bits that ask for measuring rather than drawing
	private static long alignFlagMask = 117502464L;
	
	private IntRect textOutRect = null;
	private IntRect measureRect = new IntRect();

	public TextLayout(TextMeasurer measurer, SharedContext context)
	{
		// Measurer-only layouts have no text or group and use default locale settings.
		this(null, null, context);
		this.measurer = measurer;
	}
	
	public TextLayout(RichText2 text, BaseView group, SharedContext context)
	{
		// Starting with dirty bits set makes the first measure or draw always run the layout.
		dirtyFlags = 79;

		rootText = text;
		this.text = text;
		this.group = group;

		// store current UI locale digit substitution etc for measuring
		NumberFormatSettings basic;
		if (context == null)
		{
			digitSubstitution = 2;
			uiLocale = LocaleUtils.getDefault();
			basic = LocaleUtils.getBasicLocaleInfo(null, uiLocale);
		}
		else
		{
			digitSubstitution = context.getDigitSubstitution();
			uiLocale = context.getUILocale();
			basic = context.getBasicLocaleInfo();
		}
		
		thousandsSeparator = basic.m_ctThousandsSeparator.m_ch;
		decimalSeparator = basic.m_ctDecimalSeparator.m_ch;

		// native digits are only used for one language, and only when digit substitution is on
        switch (uiLocale & 0x7ff)
        {
            case 50:
                useNativeDigits = (digitSubstitution != 0);
                break;
            default:
                useNativeDigits = false;
                break;
        }
        
        familyThree = (LocaleUtils.getFamily(uiLocale) == 3);
        familyFour = (LocaleUtils.getFamily(uiLocale) == 4);
	}

	public void setDirty(int flags)
	{
		this.dirtyFlags |= flags;
	}

	@Override
	public void clear()
	{
		rootText = null;
		text = null;
	}

	@Override
	public ResettableCopyable newInstance(CopyContext copyContext)
	{
		// The new instance uses the group's context, or defaults when there is no group.
		return new TextLayout(text, group, group != null ? group.getGroup() : null);
	}

	@Override
	public void copy(ValueComparable other, CopyContext copyContext)
	{
		super.copy(other, copyContext);

		TextLayout source = (TextLayout) other;

		rootText = source.rootText;
		if (source.textCopy != null)
		{
			if (textCopy == null)
			{
				textCopy = (RichText2) source.textCopy.clone(copyContext);
			}
			else
			{
				textCopy.copy(source.textCopy, copyContext);
			}
		}

		// text points either at rootText or at textCopy; the copy keeps the same choice without
		// copying the text.
		if (source.text == source.rootText)
		{
			text = rootText;
		}
		else
		{
			text = textCopy;
		}

		group = source.group;
		dirtyFlags = source.dirtyFlags;
	}

	private MutableText getText()
	{
		return text.getCharBuffer();
	}

	private Font getFontAt(int pos)
	{
		return text.getFont(pos);
	}

	private Font fontFor(int pos)
	{
		return getFontAt(text.findFontIndex(pos));
	}

	private void applyFont(DeviceContext dc, Font font)
	{
		if (dc != null)
		{
			// The plain setter is only used at 100% scale and with the font resolution equal to
			// the device Y DPI; otherwise the scale and resolution are passed explicitly.
			if (dc.getFontScale() == 100 && dc.getFontRes() == dc.getLogPixelsY())
			{
				dc.setFont(font);
			}
			else
			{
				dc.setFont(font, dc.getFontScale(), dc.getFontRes());
			}
		}
		else if (measurer != null)
		{
			measurer.setFont(font, null, measurer.getFontScale(), measurer.getFontRes());
		}
	}

	private void applyFontAt(DeviceContext dc, int pos)
	{
		applyFont(dc, fontFor(pos));
	}

	// these two functions are used to return two values from a single function, e.g. a line
	// break position and the offset of the next line.
	private long pack(int i, int j)
	{
		// j is widened with sign extension, so a negative j would overwrite the high half; callers
		// pass only non-negative values.
		return (((long)i) << 32) | j;
	}

	private int high(long l)
	{
		return (int)(l >> 32);
	}

	/**
	 * The low half is taken as a plain int cast, so it keeps its sign, which high() relies on.
	 */
	private int low(long l)
	{
		return (int) l;
	}
    
	/**
	 * Returns the end of the next breakable piece from iStart, and the index where the piece after
	 * it starts, packed as (end << 32) | next. A CR/LF pair counts as one break.
	 */
	private long findLineBreak(MutableText text, int iStart, int[] info)
    {
	    int lineEnd;
	    boolean bLastBreakAllowed = true;
	    int iIndex = iStart;
		lineEnd = iIndex;
		while (iIndex < text.m_nLength)
		{
		    if (text.charAt(iIndex) == '\r')
		    {
        		if (iIndex > iStart)
        			lineEnd = iIndex - 1;
        
                // Line breaks are supposed to be CRLF
        		// but some apps use just
        		// CR or LF, so check for both cases.
        		iIndex++;
        		if (iIndex < text.m_nLength && text.charAt(iIndex) == '\n')
                {
        			iIndex++;
                }
                // Returns (last visible char, start of next line). The end stays at iStart when
                // the break is the first char.
                return pack(lineEnd, iIndex);
		    }
            else if (text.charAt(iIndex) == '\n')
            {
        		if (iIndex > iStart)
        			lineEnd = iIndex - 1;
        
                // Line breaks are supposed to be CRLF
                // but some apps use just
        		// CR or LF, so check for both cases.
        		iIndex++;
        		if (iIndex < text.m_nLength && text.charAt(iIndex) == '\r')
        			iIndex++;
                return pack(lineEnd, iIndex);
            }
		    else 
		    {
    			int flags = info[iIndex];
                // The line ends before a char when the char before it did not allow a break after
                // it and this char does not allow a break before it.
                if (!bLastBreakAllowed && ((flags & 0x40000) == 0))
    				return pack(lineEnd, iIndex);

    			// trailing word-end characters don't extend the line
    			if ((flags & 0x100000)==0)
    				lineEnd = iIndex;

	            // Remembers whether a break is allowed after this char. If not, the next char must
	            // allow a break before itself, or the line ends before it.
	            bLastBreakAllowed = ((flags & 0x20000) != 0); 
    		    iIndex++;
		    }
		}
		return pack(lineEnd, text.m_nLength);
    }

    public int getInterLineSpacing()
    {
        return text != null ? text.getStyle().getInterLineSpacing() : 0;
    }

    private int lineAscent(DeviceContext dc)
    {
		int ret;
		int spacing = getInterLineSpacing();

		if (dc != null)
        {
			ret = dc.getTextAscent();
			if (spacing == 0)
				ret += dc.getLeading();
			else
				ret += dc.twips2DeviceY(spacing);
        }
        else
        {
			ret = measurer.getTextAscent();
            if (spacing != 0)
                ret += (int)(spacing / 20.0 + 0.5);
        }

		return ret;
	}

    /* Figure out the max ascent for the line starting at iStart and ending at iEnd */
    private int maxAscent(DeviceContext dc, int iStart, int iEnd)
    {
	    int iCharIndex, ret;
        applyFontAt(dc, iStart);

        ret = lineAscent(dc);
        iCharIndex = iStart + 1;
        while (iCharIndex <= iEnd)
        {
            applyFontAt(dc, iCharIndex);
        	if (lineAscent(dc) > ret)
				ret = lineAscent(dc);
            // Moves to the next run, so the font is set once per run instead of once per char.
            iCharIndex = Math.min(iEnd, runEnd(iCharIndex))+ 1;
        }

		return ret;
	}
    
	private void finalizeItems(DeviceContext dc, int[] info)
	{
		int i;

		/* Right-size the line item array */
		if (info == null) {
		    /* Get rid of items if we allocated them but didn't
		     * actually use any because no text to lay out */
		    for (i = 0; i < lineItems.length; i++)
		    	lineItems[i] = null;
		    lineItems = null;
		}
        else if (itemCount != lineItems.length)
        {
        	LineItem[] items = new LineItem[itemCount];
            System.arraycopy(lineItems, 0, items, 0, itemCount);
            for (i = 0; i < lineItems.length; i++)
            	lineItems[i] = null;
        	lineItems = items;
        }

		/* Compute number of spaces and max ascent for table items */
		for (i = 0; i < lineItems.length; i++) {
			int j;
			int iStart = lineItems[i].m_iStart;
			int iEnd = lineItems[i].m_iEnd;
			int nspaces = 0;
			// Counts the word-end chars in each line; justification spreads its spare space over
			// these.
			for (j = iStart; j <= iEnd; j++) {
				int flags = info[j];
				if ( (flags & 0x100000) !=0)
					nspaces++;
			}
			lineItems[i].m_iNumSpaces = nspaces;

			lineItems[i].m_iAscent =  maxAscent(dc, lineItems[i].m_iStart, lineItems[i].m_iEnd);
		}

		/* Ensure single line items include all the text */
		if (lineItems != null && lineItems.length == 1 && lineItems[0] != null &&
		    lineItems[0].m_iEnd != getText().m_nLength-1)
		{
			long l;
			lineItems[0].m_iEnd = getText().m_nLength-1;
			l = measureSpan(dc, lineItems[0].m_iStart, lineItems[0].m_iEnd, info);
			lineItems[0].m_iWidth = low(l);
			lineItems[0].m_iHeight = high(l);
		}
	}

	LineItem getLineItem(int iItem)
	{
		// Returns a new, detached LineItem for any index without an item; callers fill it in and
		// then pass it to addItem.
		if (lineItems == null || iItem < 0 || iItem >= lineItems.length || lineItems[iItem] == null)
			return new LineItem();
		else
			return lineItems[iItem];
	}

	private void addItem(LineItem ppItem)
	{
		if (lineItems == null) {
			lineItems = new LineItem[10];
			itemCount = 0;
        }
	    else if (itemCount >= lineItems.length) {
	    	// The array grows by 10 slots at a time; finalizeItems later trims it to itemCount.
	    	LineItem[] items = new LineItem[lineItems.length + 10];
            System.arraycopy(lineItems, 0, items, 0, lineItems.length);
            lineItems = items;
	    }
	    lineItems[itemCount++] = ppItem;
	}
	
	/**
	 * Closes the current line and returns an empty line starting at pos, with the font at pos
	 * selected.
	 */
	private LineItem splitItem(DeviceContext dc, LineItem current, int pos)
	{
	    addItem(current);
	    // itemCount was just raised by addItem, so this index is always past the end and a fresh
	    // LineItem is returned.
	    LineItem newItem = getLineItem(itemCount);
	    applyFontAt(dc, pos);
	    
	    /* Set width to 0 since no text so far */
		newItem.m_iEnd = pos;
		newItem.m_iStart = pos;
		newItem.m_iWidth = 0;
		newItem.m_iHeight = 0;
		newItem.m_iNumSpaces = 0;
		newItem.m_bEndOfPara = false;
		return newItem;
	}
	
	TextLayoutInfo getLayoutInfo()
	{
		if (layoutInfo == null) 
			layoutInfo = TextLayoutInfo.getTextLayoutInfo(uiLocale);
		
		return layoutInfo;
	}
	
	private int[] analyze(MutableText text)
	{
		if (group != null)
			return group.getTextLayoutInfo(text);
		
		// The info array is reused between calls when there is no group; it holds one flag word
		// per char.
		textInfoCache = getLayoutInfo().getTextLayoutInfo(textInfoCache, text);
		return textInfoCache;
	}
	
	/* Find the end of run */
	private int runEnd(int iIndex) {
		if (text.getNumFonts()==0)
			return getText().m_nLength;
	    int iRunNumber= 1 + text.findFontIndex(iIndex);
	    // Returns the last index of the run holding iIndex. The last run, or text with no fonts,
	    // ends at the text length, which is one past the last char.
	    return (iRunNumber >= text.getNumFonts()) ? getText().m_nLength : text.getFontPos(iRunNumber)-1;
	}

	private boolean hasWidthKludge()
	{
		return (text != null && text.getStyle() != null && text.getStyle().isTextWidthKludge());
	}

	/* Measure text */
    private int measureText(DeviceContext dc, MutableText buffer, int begin, int length)
    {
	    int width;
        // Empty, null or zero-length input measures 0. Without a device context or measurer, the
        // width is also 0.
        if (buffer == null || buffer.m_chars == null || buffer.m_nLength <= 0 || length <= 0)
          return 0;

        if (dc != null) {
            if (hasWidthKludge())
            	width = dc.getTextWidthWithRotation(buffer.m_chars, begin, length, resolveOrientation(dc));
            else
            	width = dc.getTextWidth(buffer.m_chars, begin, length);
        }
        else if (measurer != null) {
            width = measurer.width(buffer, begin, length);
        }
        else
        	width = 0;
        
        return width;
    }
    
    private int measureCharWidth(DeviceContext dc, int begin, int endInclusive)
    {
    	return measureText(dc, getText(), begin, endInclusive - begin + 1);
    }
    
	private int lineHeight(DeviceContext dc)
	{
		int ret;
		int spacing = getInterLineSpacing();

		if (dc != null)
        {
			ret = dc.getTextHeight();
			if (spacing != 0)
				ret += dc.twips2DeviceY(spacing);
        }
		else
        {
			ret = measurer.getTextHeight();
			if (spacing != 0)
				ret += (int) (spacing / (double)20 + 0.5);
        }

		return ret;
	}
	
	private long measureRange(DeviceContext dc, int begin, int endInclusive)
	{
		int width, height, i = begin, l1;

        // Measures the range one font run at a time: widths are added up and the height is the
        // tallest line among the runs. Returns (height << 32) | width.
        for (width = height = 0; i <= endInclusive; i = l1 + 1) {
	        l1 = Math.min(endInclusive, runEnd(i));
			applyFontAt(dc, i);
	        width += measureCharWidth(dc, i, l1);
	        height = Math.max(height, lineHeight(dc));
	    }
	    
	    return pack(height, width);
	}

	private int skipEllipsis(int start, int[] info)
	{
		int lastChar = getText().m_nLength;
		// Returns the index of the next char that starts a new cluster (flag 0x200000 clear), or
		// the text length if none is left.
		for (int current = start+1; current < lastChar; current++)
		{
			if ((info[current] & 0x200000) == 0)
				return current;
		}
		
		return lastChar;
	}

	private long measureSegments(DeviceContext dc, int begin, int endInclusive, int[] info)
	{
		int width, height, i = begin, l1;

        for (width = height = 0; i <= endInclusive; i = l1 + 1) {
			// A segment ends before the next char without the cluster-continuation flag, and never
			// goes past endInclusive.
			l1 = Math.min(skipEllipsis(i, info), endInclusive + 1) - 1;
        	
        	long l = measureRange(dc, i, l1);
        	// measureRange packs height high and width low; here the high half is the advance
        	// added to width, so the two halves are used swapped.
        	int langns = high(l);
        	int len = low(l);
 
            width += langns;

            // Each segment's height is at least 1.2 times its width, rounded, because the segments
            // are stacked vertically. For example, a width of 10 gives at least 12.
            height = Math.max(height, Math.max((int)(len * 1.2 + 0.5), langns));
        }
        return pack(height, width);
    }

	private int resolveOrientation(DeviceContext dc)
	{
		int ret = (text != null) ? text.getOrientationType() : 0;

		// in this locale family orientation 1 is drawn as angled text
		if (familyFour && (ret == 1))
			ret = 4;
		
		// fall back to normal orientation if the device can't rotate text
		if ((ret == 0) || (ret == 1) || wordWrapEnabled(dc))
		    return ret;
		
		return 0;
	}
    
	private int resolveAngle(DeviceContext dc)
	{
	    int ret = text.getOrientationValue();

	    // in this locale family an angle of 91 is drawn at 90
	    if (familyFour && (ret == 91))
	    	ret = 90;

	    if (wordWrapEnabled(dc))
	    	return ret;

	    return 0;
	}
    
	/**
	 * Orientation 1 is measured cluster by cluster via measureSegments; other orientations measure
	 * each run directly.
	 */
	private long measureSpan(DeviceContext dc, int begin, int endInclusive, int[] info)
	{
		int o = resolveOrientation(dc);
		
		if (o != 1)
			return measureRange(dc, begin, endInclusive);
		else
			return measureSegments(dc, begin, endInclusive, info);
	}
	
	private boolean exceeds(DeviceContext dc, int width, int maxWidth, int maxHeight)
	{
		int o = resolveOrientation(dc);
		
		if (o != 1)
			return width > maxWidth;
		else
			return width > maxHeight;
	}
	
	private boolean matchesLimit(DeviceContext dc, int width, int maxWidth, int maxHeight)
	{
		int o = resolveOrientation(dc);
		
		// Angled-direction text (orientation 1) is checked against the height, because its lines
		// run down the page.
		if (o != 1)
			return width == maxWidth;
		else
			return width == maxHeight;
	}
	
	/***********************
	 * 
	 * Different character line breaking tactics. The multiple lines are denoted
	 * by \r\n charaters.
	 * 
	 */

	/*
	 * Non-wrapping case. Simply find each newline and put each line
	 * into its own item.
	 */
	private void layoutByLines(DeviceContext dc, int maxWidth, int maxHeight, int[] info)
	{
		int lineStart = 0, lineEnd;

		MutableText text = getText();
		int len = text.m_nLength;

		/* Loop through looking for head and tail of line */
		while (lineStart < len)
		{
			lineEnd = lineStart;
			while (lineEnd < len
				&& text.m_chars[lineEnd] != '\n'
				&& text.m_chars[lineEnd] != '\r')
			{
				lineEnd++; /* Find end of line */
			}

			LineItem lbp = getLineItem(itemCount);
			lbp.m_iStart = lineStart;
			// An empty line, one that starts at a break char, gets end = start-1.
			lbp.m_iEnd = lineEnd - 1;
			long l = measureSpan(dc, lineStart, lineEnd - 1, info);
			lbp.m_iWidth = low(l); 
			lbp.m_iHeight = high(l);
			// Only lines followed by a break char are paragraph ends, so the last line of text is
			// not.
			lbp.m_bEndOfPara = (lineEnd < len) ? true : false;
            lbp.m_iNumSpaces = 0;

			addItem(lbp);

			/* Line delimiter may be two characters so advance lineEnd beyond it */
			if (lineEnd < len - 1)
			{
				/* Skip over the CRLF or LFCR */
				if (text.m_chars[lineEnd] == '\n')
				{
                    if (text.m_chars[lineEnd + 1] == '\r')
						lineEnd++;
                }
				else if (text.m_chars[lineEnd] == '\r' && text.m_chars[lineEnd + 1] == '\n')
					lineEnd++;
			}
			lineStart = lineEnd + 1;
		}
	}
    
	/*
	 * Character-wrapping case. For this, we append characters until they no
	 * longer fit (i.e. are clipped.) Characters of one cluster are
	 * kept together.
	 */
	private void layoutByChars(DeviceContext dc, int maxWidth, int maxHeight, int[] info)
	{
		MutableText text = getText();

		long l = measureSpan(dc, 0, 0, info);
		LineItem lbp = getLineItem(0);
		lbp.m_iStart = 0;
		lbp.m_iEnd = 0;
        lbp.m_iWidth = low(l);
        lbp.m_iHeight = high(l);
		lbp.m_bEndOfPara = false;
        lbp.m_iNumSpaces = 0;

		int clusterStart = 0;
		// Each step moves i to the last char of its cluster, via skipEllipsis, so clusters stay
		// together.
		for (int i = skipEllipsis(lbp.m_iStart, info) - 1; i < text.m_nLength; i = skipEllipsis(i, info) - 1)
		{
			l = measureSpan(dc, lbp.m_iStart, i, info);

			boolean breat = true;
			// When the chars from the start of the line exceed the limit, a new line is started at
			// the current cluster unless it is the first on the line, so a first char that is too
			// wide stays on a line of its own.
			if (clusterStart > lbp.m_iStart && exceeds(dc, low(l), maxWidth, maxHeight))
			{
				lbp = splitItem(dc, lbp, clusterStart);
				l = measureSpan(dc, clusterStart, i, info);
			}

			/* If no characters then we are at the first
			 * character and since it's too wide, that's OK.
			*/
			lbp.m_iEnd = i;
			lbp.m_iWidth = low(l);
			lbp.m_iHeight = high(l);

			i++;
			clusterStart = i;

			// A line that exactly fills the limit is closed right away. breat then stops the last
			// line from being added twice.
			if (matchesLimit(dc, low(l), maxWidth, maxHeight))
			{
				breat = false;
				lbp = splitItem(dc, lbp, i);
			}
			if (i >= text.m_nLength)
			{
				/* If we added characters before then
				 * we've got a line ready to be added.
				 */
				if (breat)
				{
					addItem(lbp);
				}
				break;
			}
		}
	}
    
	/*
	 * Word-wrapping case. For this, we try to put as many words on each line
	 * as possible. When character wrap is also on, a word too long to fit
	 * on a line by itself is broken between characters.
	 */
	private void layoutWordWrap(DeviceContext dc, int maxWidth, int maxHeight, int[] info)
	{
		int iIndex = 0;

		MutableText text = getText();

		applyFont(dc, getFontAt(0));
		
		LineItem lbp = getLineItem(0);
		lbp.m_iStart = 0;
		lbp.m_iEnd = 0;
		lbp.m_iWidth = 0;
		lbp.m_iHeight = 0;
		lbp.m_bEndOfPara = false;
        lbp.m_iNumSpaces = 0;

		boolean bPreviousLineValid = false;
		while (true)
		{
            long l = findLineBreak(text, iIndex, info);

            int iTryEnd = high(l);
            int iNext = low(l);

            l = measureSpan(dc, lbp.m_iStart, iTryEnd, info);
            int iWidth = low(l);
            int iHeight = high(l);

            if (exceeds(dc, iWidth, maxWidth, maxHeight))
            {
    			/* Word is too long! */
        		if (bPreviousLineValid)
        		{
        			lbp = splitItem(dc, lbp, iIndex); //Split at previous word
        			bPreviousLineValid = false;
        			continue;
        		}
        		// A single word wider than the line is broken between characters only when
        		// character wrap is on; otherwise it overflows on a line of its own.
        		if (this.text.isCharacterWrap())
        		{
        		    // if we character wrap, then just add characters until they don't fit
        			int i;
        			l = measureSpan(dc, lbp.m_iStart, lbp.m_iStart, info);
        			lbp.m_iEnd = lbp.m_iStart;
                    lbp.m_iWidth = low(l);
                    lbp.m_iHeight = high(l);
        			lbp.m_bEndOfPara = false;
                    lbp.m_iNumSpaces = 0;
               		// skipEllipsis(i)-1 moves i to the last char of its cluster, so clusters are
               		// never split between lines.
               		for (i = skipEllipsis(lbp.m_iStart, info) - 1; i < text.m_nLength; i = skipEllipsis(i, info) - 1)
               		{
               		    l = measureSpan(dc, lbp.m_iStart, i, info);
               			if (exceeds(dc, low(l), maxWidth, maxHeight))
               			{
               				break;
               			}
               			lbp.m_iEnd = i;
               			lbp.m_iWidth = low(l);
                        lbp.m_iHeight = high(l);

               			i++;

               			if (i >= text.m_nLength)
               			{
           					addItem(lbp);
           					return;
           				}
        				if (matchesLimit(dc, low(l), maxWidth, maxHeight))
               			{
               				break;
               			}
           			}
               		// The line ends after the last char that fit and the next one starts at the
               		// following char; if the whole word was used up, layout ends.
               		iIndex = lbp.m_iEnd + 1;
               		lbp = splitItem(dc, lbp, iIndex);
           			if (iIndex >= text.m_nLength)
           				return;
           			else
           				continue;
        		}
    			/* If no words then we are at first word
    			 * and since it's too wide, just add it anyway.
    			*/

                // Set up line for entire word
        		lbp.m_iEnd = iTryEnd;
        		lbp.m_iWidth = iWidth;
        		lbp.m_iHeight = iHeight;
        		lbp.m_bEndOfPara = (iNext - 1 >= 0 && iNext - 1 < text.m_nLength && (text.m_chars[iNext - 1] == '\n' || text.m_chars[iNext - 1] == '\r')) ? true : false;
        		
        		// if we've included the entire last word, then we've finished doing breaking 
      			if (iNext >= text.m_nLength)
      			{
      				addItem(lbp);
      				return;
      			}
      			iIndex = iNext;
      			lbp = splitItem(dc, lbp, iNext);
      			continue;
            }
			
            // if we reach this point then we know that the last word fits, so move the end
    		// over to the last word
			bPreviousLineValid = true;
			lbp.m_iEnd = iTryEnd;

			// A line that is only a break char is given end -1 so that it holds no visible chars.
			if (lbp.m_iStart == lbp.m_iEnd &&
				(text.m_chars[lbp.m_iStart] == '\n' || 
				text.m_chars[lbp.m_iStart] == '\r'))
      			lbp.m_iEnd = -1;
			lbp.m_iWidth = iWidth;
            lbp.m_iHeight = iHeight;
      		lbp.m_bEndOfPara = (iNext - 1 >= 0 && iNext - 1 < text.m_nLength && (text.m_chars[iNext - 1] == '\n' || text.m_chars[iNext - 1] == '\r')) ? true : false;

            if (iNext >= text.m_nLength)
      		{
    			if (lbp.m_bEndOfPara)
    			{
    				// Text ending in a line break gets one extra empty line, whose height comes
    				// from the break char's font.
    				lbp = splitItem(dc, lbp, iNext - 1);
    				long l1 = measureSpan(dc, iNext - 1, iNext - 1, info);
      				lbp.m_iHeight = high(l1);
    				addItem(lbp);
    			}
    			else
    				addItem(lbp);
    			break;
        	}
      	
      		// An explicit break, or a line that exactly fills the limit, closes the line; the next
      		// word then starts a new one.
      		if (lbp.m_bEndOfPara || matchesLimit(dc, iWidth, maxWidth, maxHeight))
      		{
      			/* This is to handle case of explicit line break.
                 * We include it with the
                 * line containing the preceding word.
                 */
      			lbp = splitItem(dc, lbp, iNext);
      			bPreviousLineValid = false;
            }
      		iIndex = iNext; /* New line starts with next word */
      	}
	}
	
	private int devicePixelsX(DeviceContext dc)
	{
	    if (dc != null)
	    	return dc.getLogPixelsX();
	    if (measurer != null)
	    	return measurer.getLogPixelsX();
	    return 0;
	}
	
	private int devicePixelsY(DeviceContext dc)
	{
	    if (dc != null)
	    	return dc.getLogPixelsY();
	    if (measurer != null)
	    	return measurer.getLogPixelsY();
	    return 0;
	}
	
	/**
	 * Rebuilds the line items only when needsRelayout says so. Empty text leaves lineItems null,
	 * which finalizeItems handles.
	 */
	private void prepareLayout(DeviceContext dc, int maxWidth, int maxHeight)
	{
    	int[] info = null;
    	boolean useNativeDigitSubstitution = false;

		if (needsRelayout(dc, maxWidth, maxHeight)) 
        {
            // if we are doing rotated text, then swap max width and height
            switch (resolveOrientation(dc))
            {
            case 2:
            case 3:
                {
                    int i = maxWidth;
                    maxWidth = maxHeight;
                    maxHeight = i;
                }
                break;
            default:
                break;
            }

			// Both cached DPI fields are paired with devicePixelsX then devicePixelsY, the same
			// order needsRelayout uses, so the check matches.
			cachedLeading = devicePixelsX(dc);
			cachedLogPixelsX = devicePixelsY(dc);
			cachedX = maxWidth;
			cachedY = maxHeight;
			// Clearing dirtyFlags and caching the DPI and size must happen together, or
			// needsRelayout would keep returning true.
			dirtyFlags = 0;
			itemCount = 0;
			availWidth = maxWidth;

			// Layout always starts from the root text, whatever text was worked on last.
			text = rootText;
			if (getText() != null && getText().m_nLength > 0)
			{
				info = analyze(getText());

				// The first element of info also carries flags for the whole text: one that always
				// asks for native digits, and one that asks for them only when this locale uses
				// native digits.
				int blockBits = info[0];
				if ((blockBits & 0x10000000) != 0 || 
	    			((blockBits & 0x20000000) != 0 && useNativeDigits))
					useNativeDigitSubstitution = true;

				if (text.isWordWrap())
                {
					layoutWordWrap(dc, maxWidth, maxHeight, info);
                }
				else if (text.isCharacterWrap())
                {
					layoutByChars(dc, maxWidth, maxHeight, info);
                }
				else
                {
					layoutByLines(dc, maxWidth, maxHeight, info);
                }
			}

			/* Right-size the line items and fill in spaces and ascents */
			finalizeItems(dc, info);

			/* If we are using native numerics, translate any
			 * number we find to its native equivalent
			 */
			if (useNativeDigitSubstitution)
			{
				// Digit replacement happens after the layout is built, and uses the same info
				// array.
				getLayoutInfo().transformText(this, info);
			}
        }
	}
	
	/*
	 * Draws the characters iStart..iEnd on one line, switching font at the
	 * start of each run and moving right by the measured width of each run.
	 */
	private void drawRange(DeviceContext dc, int iXStart, int iYStart, int iStart, int iEnd, int iAscent)
	{
		MutableText text = getText();
		int i, j;

		int y = iYStart + iAscent;
		int x = iXStart;
	    for (i = iStart; i <= iEnd; i= j + 1)
	    {
		    j = Math.min(iEnd, runEnd(i));
		    	// select the right font into the DC
		    applyFontAt(dc, i);

			dc.drawChars(text, i, j - i + 1, x, y);

			// don't measure the final character in the range
			if (j < iEnd)
            {
	            x += measureCharWidth(dc, i, j);
			}
		}
	}
	
	private void drawItem(DeviceContext dc, int x, int y, int iItem)
	{
		drawRange(dc, x, y, lineItems[iItem].m_iStart, lineItems[iItem].m_iEnd, lineItems[iItem].m_iAscent);
	}

	/* Get index of next position with the word end flag */
	private int findFlagIndex(int iStart, int iEnd, int[] info)
	{
		int iIndex = iStart;
		int ret = iEnd;
		
	    while (iIndex <= iEnd)
	    {
		    if ((info[iIndex] & 0x100000) != 0)
		    {
			    ret = iIndex;
			    break;
		    }
		    iIndex++;
	    } 
	    
	    return ret;
	}

    /*
     * Special version of drawItem() that performs justification. This must
     * be called individually for each item that is justified, because a fixed
     * number of pixels is added to each space.
     */
	private void drawJustified(DeviceContext dc, int iXStart, int iYStart, int iItem, int spaceavail)
	{
		// A line with no spaces, one that already fills the width, or a paragraph's last line is
		// drawn unjustified, which also avoids dividing by zero.
		if (lineItems[iItem].m_iNumSpaces <= 0 || spaceavail == lineItems[iItem].m_iWidth
            || lineItems[iItem].m_bEndOfPara)
        {
            drawItem(dc, iXStart, iYStart, iItem);
		    return;
	    }

		int iStart = lineItems[iItem].m_iStart;
		int iEnd = lineItems[iItem].m_iEnd;
		MutableText text = getText();
		int[] info = analyze(text);
		int y = iYStart + lineItems[iItem].m_iAscent;
		int x = iXStart;
		int i, j;

		// The spare width is split evenly among the word ends, and the remainder gives one extra
		// pixel to each of the first ones. For example, 17 spare pixels over 5 spaces gives 3
		// each, with 2 spaces getting 4.
		int spaceWidth = (spaceavail - lineItems[iItem].m_iWidth) / lineItems[iItem].m_iNumSpaces;
	    int spaceRem = (spaceavail - lineItems[iItem].m_iWidth) % lineItems[iItem].m_iNumSpaces;
	    for (i = iStart; i <= iEnd; i = j + 1)
	    {
			// segments end at a word end or at the end of a run
		    int iSegEnd = findFlagIndex(i, iEnd, info);
		    j = Math.min(iSegEnd, Math.min(iEnd, runEnd(i)));

		    // select the right font into the DC
		    applyFontAt(dc, i);

			dc.drawChars(text, i, j - i + 1, x, y);

			// don't measure the final character in the range
			if (j < iEnd)
		    {
			    x += measureCharWidth(dc, i, j);

			    /* If we found the magic flag then  "justify"
			    * by adding an extra pixel and keep doing
			    * this until we've distributed all the extra
			    * pixels. (= p_spaceavail - p_pItem->m_width).
	            */
			    if (j == iSegEnd) {
				    x += spaceWidth;
				    if (spaceRem > 0) {
					    x += 1;
					    spaceRem--;
				    }
			    }
		    }
	    }
	}
	
	/**
	 * Draws unrotated text. The caller must have run prepareLayout so that lineItems are current.
	 */
	private void drawBlock(DeviceContext dc, int iXStart, int iYStart, int availWidth, int availHeight)
    {
		int x, y, nextLineOffset = 0, lineSpacing = 0;

		// assume LTR orientation
		x = iXStart;
		y = iYStart;

		int vertAlign = text.getVerticalAlignment();
        int horzAlign = text.getHorizontalAlignment();

		// anything but top alignment needs the height of the whole text
		if (vertAlign != 0)
        {
			int totalHeight = 0;
		    for (int i = 0; i < lineItems.length; i++)
					totalHeight += lineItems[i].m_iHeight;

			int oldY = y;
		    switch (vertAlign)
            {
			case 1: // centre
					y += (availHeight - totalHeight) / 2;
                break;
            case 2: // bottom
					y += (availHeight - totalHeight);
                break;
			case 3: // justify
					if (lineItems.length > 1)
					{
						// generate the extra spacing for the text
						lineSpacing = (availHeight - totalHeight) / (lineItems.length - 1);
						nextLineOffset = (availHeight - totalHeight) % (lineItems.length - 1);

						// Text taller than the box gets no extra spacing rather than a negative
						// one.
						if (lineSpacing < 0) {
							lineSpacing=0;
							nextLineOffset = 0;
						}
					}
					break;
            default:
                break;
            }
			// With top-line adjustment, the first line never moves above the top when the text is
			// taller than the box.
			if (oldY > y && text.isTopLineAdjustment())
				y = oldY;
	    }
		
		// write out each line of text
		for (int i = 0; i < lineItems.length; i++)
		{
			switch(horzAlign)
            {
            case 1: // left
					drawItem(dc, x, y, i);
                break;
            case 2: // centre
					drawItem(dc, x + (availWidth - lineItems[i].m_iWidth) / 2, y, i);
                break;
            case 3: // right
					drawItem(dc, x + availWidth - lineItems[i].m_iWidth, y, i);
                break;
            case 5: // justify
					drawJustified(dc, x, y, i, availWidth);
                break;
            default:
                break;
            }

			y += lineItems[i].m_iHeight + lineSpacing;
			if (nextLineOffset > 0)
			{
				y++;
				nextLineOffset--;
			}
        }
    }

	/**
	 * Draws one item rotated by ±90 degrees, advancing y by each run's width in the direction
	 * iYDir.
	 */
	private void drawRotated(DeviceContext dc, int iXStart, int iYStart, int iItem, int iYDir)
	{
		int x = iXStart;
		int y = iYStart;
	    int i = lineItems[iItem].m_iStart;
	    int iEnd = lineItems[iItem].m_iEnd;
		MutableText text = getText();
		int j;
		int adj = iYDir * lineItems[iItem].m_iAscent;
		
	    while (i <= iEnd) 
	    {
			// find the last char in this run
			j = Math.min(iEnd, runEnd(i));
		    // select the right font into the DC
		    applyFontAt(dc, i);
		    // The baseline is offset across the line by the ascent, in the direction that matches
		    // the rotation.
		    dc.drawChars(text, i, j - i + 1, x - adj, y, iYDir * Math.PI / 2);
			// don't measure the final character in the range
			if (j < iEnd)
            {
			    y += (iYDir * measureCharWidth(dc, i, j));
    	    }

			i = j + 1;
	    }	    
	}
	
	private void drawRotatedJustified(DeviceContext dc, int iXStart, int iYStart, int iItem, int spaceavail, int iYDir)
	{
	    if (lineItems[iItem].m_iNumSpaces <= 0 || 
	        spaceavail == lineItems[iItem].m_iWidth ||
	        lineItems[iItem].m_bEndOfPara) {
	        drawRotated(dc, iXStart, iYStart, iItem, iYDir);
	        return;
	    }
		
		int iStart = lineItems[iItem].m_iStart;
	    int iEnd = lineItems[iItem].m_iEnd;

        MutableText text = getText();
	    int[] info = analyze(text);
	    int i, j;
		int x = iXStart;
		int y = iYStart;
		int adj = iYDir * lineItems[iItem].m_iAscent;

        // The direction sign is applied to the per-space amount; the remainder stays positive and
        // adds one pixel in the direction of travel.
        int spaceWidth = iYDir * ((spaceavail - lineItems[iItem].m_iWidth) / lineItems[iItem].m_iNumSpaces);
        int spaceRem = (spaceavail - lineItems[iItem].m_iWidth) % lineItems[iItem].m_iNumSpaces;
	    for (i = iStart; i <= iEnd; i= j + 1) {
			int iSegEnd = findFlagIndex(i, iEnd, info);
		    j = Math.min(iSegEnd, Math.min(iEnd, runEnd(i)));

		    // select the right font into the DC
		    applyFontAt(dc, i);
			dc.drawChars(text, i, j - i + 1, x - adj, y, iYDir * Math.PI / 2);
			// don't measure the final character in the range
			if (j < iEnd) {
			    y += (iYDir * measureCharWidth(dc, i, j));

			    /* If we found the magic flag then  "justify"
			    * by adding an extra pixel and keep doing
			    * this until we've distributed all the extra
			    * pixels. (= p_spaceavail - p_pItem->m_width).
			    */
			    if (j == iSegEnd) {
					y += spaceWidth;
				    if (spaceRem > 0) {
						y += iYDir;
						spaceRem--;
				    }
			    }
			}
	    }
	}

	/**
	 * Draws text rotated by 90 degrees. iYDir is 1 (reading downward) or -1 (reading upward). Item
	 * heights are the horizontal extent and item widths run along y.
	 */
	private void layoutRotatedBlock(DeviceContext dc, int iXStart, int iYStart, int availWidth, int availHeight, int iYDir) {
		int nextLineOffset = 0, lineSpacing = 0;
		int x, y;

		x = iXStart;
		y = iYStart;

		int vertAlign = text.getVerticalAlignment();
        int horzAlign = text.getHorizontalAlignment();

		// lines are stacked across, so the item heights make up the width
        int totalHeight = 0;
	    for (int i = 0; i < lineItems.length; i++)
				totalHeight += lineItems[i].m_iHeight;

		int oldX = x;
        switch (horzAlign)
        {
        case 1: // left
				// Left and right mean opposite sides when the reading direction is flipped, so
				// only one direction moves x for each.
				if (iYDir ==1)
					x -= (availWidth - totalHeight);
                break;
        case 2: // centre
				x -= iYDir * ((availWidth - totalHeight) / 2);
            break;
        case 3: // right
				if (iYDir != 1)
					x += (availWidth - totalHeight);
            break;
        case 5: // justify
				if (lineItems.length > 1)
                {
					// generate the extra spacing for the text
					lineSpacing = (availWidth - totalHeight) / (lineItems.length - 1);
					nextLineOffset = (availWidth - totalHeight) % (lineItems.length - 1);
                }
            break;
        default:
            break;
        }
		// With top-line adjustment the first line is never pushed beyond its start edge, whichever
		// way the lines are stacked.
		if (text.isTopLineAdjustment())
		{
			if (iYDir == 1)
			{
				if (oldX < x)  x = oldX;
			}
			else {
				if (oldX > x)  x = oldX;
			}
		}
		
	    for (int i = 0; i < lineItems.length; i++) {
		    switch(vertAlign) {
		    case 0: // top
			    if (iYDir == 1)
					drawRotated(dc, x, y, i, iYDir);
			    else
					drawRotated(dc, x, y-(availHeight-lineItems[i].m_iWidth), i, iYDir);
			    break;
		    case 1: // centre
					drawRotated(dc, x, y + iYDir * ((availHeight-lineItems[i].m_iWidth) / 2), i, iYDir);
			    break;
		    case 2: // bottom
			    if (iYDir == 1)
					drawRotated(dc, x, y+(availHeight-lineItems[i].m_iWidth), i, iYDir);
			    else
					drawRotated(dc, x, y, i, iYDir);
			    break;
		    case 3: // justify
			    drawRotatedJustified(dc, x, y, i, availHeight, iYDir);
			    break;
		    default:
			    break;
		    }

			// Lines are stacked across from x; the direction sign makes downward text move left
			// and upward text move right.
			x -= iYDir * (lineItems[i].m_iHeight + lineSpacing);
			if (nextLineOffset > 0)
			{
				x -= iYDir;
				nextLineOffset--;
			}
        }
    }

	/**
	 * Draws one column of vertical text one segment at a time, each centred across the column
	 * height. Justify spacing is added after a segment that holds a word end.
	 */
	private void drawCharGroups(DeviceContext dc, int iXStart, int iYStart, int iItem, int availWidth)
	{
		int nextLineOffset = 0;
		int lineSpacing = 0;

		// check to see if we need to calculate the spacing for this item. That only occurs if we have
		// at least one space.
        if (lineItems[iItem].m_iNumSpaces > 0 && 
	        availWidth != lineItems[iItem].m_iWidth && 
	        !lineItems[iItem].m_bEndOfPara) {
				lineSpacing = (availWidth - lineItems[iItem].m_iWidth)/ lineItems[iItem].m_iNumSpaces;
				nextLineOffset = (availWidth - lineItems[iItem].m_iWidth)% lineItems[iItem].m_iNumSpaces;
		}

	    int i = lineItems[iItem].m_iStart;
	    int iEnd = lineItems[iItem].m_iEnd;
       	int iHeight = lineItems[iItem].m_iHeight;
	    int j;
		int[] info = analyze(getText());
		// Sets the draw angle to -90 degrees for drawCharsAt; it stays in the field after this
		// call.
		angleRad = -Math.PI / 2;

		boolean readOrder = familyThree;

	    while (i <= iEnd) {
			j = Math.min(skipEllipsis(i, info), iEnd + 1) - 1;
			long l = measureRange(dc, i, j);

			int langns = high(l);
			int len = low(l);
	
			// In family three, segments carrying the flag are drawn as angled chars, at the
			// rotation set above; other segments are drawn upright.
			if (readOrder && (info[i] & 0x800000) != 0)
			{
				int iY1 = iHeight - len;
				iY1 /= 2;
				drawCharsAt(dc, (iXStart + iY1), iYStart, iItem, i, j, maxAscent(dc, i, j), info, iHeight);
			}
			else
			{
				int iY1 = iHeight - len;
				iY1 /= 2;
				drawRange(dc, iXStart + iY1, iYStart, i, j, maxAscent(dc, i, j));
			}
			iYStart += langns;

			if (lineSpacing != 0 || nextLineOffset != 0)
			{
				// check for space flag inside the region we've written
				boolean bFoundSpace = false;
				while (!bFoundSpace && i <= j)
					bFoundSpace = (info[i++] & 0x100000) != 0;

				if (bFoundSpace)
                {
					iYStart += lineSpacing;
					if (nextLineOffset > 0)
					{
						iYStart++;
						nextLineOffset--;
					}
                }
            }
			
			// on to next region
			i = j + 1;
	    }	    
	}

	private void drawBlockDirectional(DeviceContext dc, int iXStart, int iYStart, int availWidth, int availHeight)
    {
		int nextLineOffset = 0, lineSpacing = 0;

		int vertAlign = text.getVerticalAlignment();
		int horzAlign = text.getHorizontalAlignment();
		
		// Column placement is computed only for non-left alignment, or always in family three,
		// which needs the total width to start from the right.
		if (horzAlign != 1 || familyThree)
		{
			int totalWidth = 0;
			boolean readOrder = familyThree;
			
			// the item heights add up to the width of the whole text
			for (int i = 0; i < lineItems.length; i++)
					totalWidth += lineItems[i].m_iHeight;
	
			int oldX = iXStart;
			if (readOrder)
			{
				iXStart += totalWidth;
				oldX = iXStart;
        	}
            switch (horzAlign)
            {
            case 2: // centre
					iXStart += (availWidth - totalWidth) / 2;
                break;
            case 3: // right
					iXStart += (availWidth - totalWidth);
                break;
            case 5: // justify
				if (lineItems.length > 1)
	            {
					// remember iHeight is the width
					lineSpacing = (availWidth - totalWidth) / (lineItems.length - 1);
					nextLineOffset = (availWidth - totalWidth) % (lineItems.length - 1);
	            }
                break;
            default:
                break;
            }
			if (oldX > iXStart && text.isTopLineAdjustment())
				iXStart = oldX;
		}
		
	    for (int i = 0; i < lineItems.length; i++) {
	    	int y = iYStart;
	    	int itemWidth = lineItems[i].m_iWidth;
		    switch(vertAlign)
            {
            case 1: // centre
					y += (availHeight - lineItems[i].m_iWidth) / 2;
                break;
            case 2: // bottom
					y += (availHeight - lineItems[i].m_iWidth);
                break;
            case 3: // justify
					// For vertical justify, each column is spread over the full available height
					// by drawCharGroups instead of being offset.
					itemWidth = availHeight;
                break;
            default:
                break;
            }

		    // In family three, columns run right to left: the origin was moved to the right edge
		    // first, and each column is placed by subtracting its height before drawing.
		    if (familyThree)
			{
				iXStart -= (lineItems[i].m_iHeight + lineSpacing);
				if (nextLineOffset > 0)
				{
					iXStart--;
					nextLineOffset--;
				}

				drawCharGroups(dc, iXStart, y, i, itemWidth);
			}
			else
			{
				drawCharGroups(dc, iXStart, y, i, itemWidth);

				iXStart += (lineItems[i].m_iHeight + lineSpacing);
				if (nextLineOffset > 0)
				{
					iXStart++;
					nextLineOffset--;
				}
			}
        }
    }

	public void draw(DeviceContext dc, int iXStart, int iYStart, int availWidth, int availHeight)
	{
        // Every path must end with popNesting to balance nextSequence, including the early return.
        dc.nextSequence();
		if (text == null || getText() == null || getText().m_nLength < 1 ||
			availWidth < 1 || availHeight < 1) {
			dc.popNesting();
			return;
		}
		
		int width, height;
		width = getWidth(dc, availWidth, availHeight);
		height = getHeight(dc, availWidth, availHeight);

		// Text is clipped when either measured dimension exceeds the box; only then is the
		// ellipsis shortening tried.
		boolean bClipped = !(width <= availWidth && height <= availHeight);
		boolean bEllipsis = text.isEllipses();

		if (bClipped)
		{
			dc.saveClip(iXStart, iYStart, availWidth, availHeight);
			if (bEllipsis)
			{
				// The ellipsis flag is cleared while the shortened text is built and drawn, then
				// restored after drawing so the stored style is unchanged.
				text.setEllipses(false);
				getEllipseText(dc, availWidth, availHeight);
			}
		}
		// If text doesn't contain a '\n', '\r' or a tab we can cheat by doing a simple draw.
		if (isSimpleText(text))
		{
			scratchRect.left = iXStart; scratchRect.top = iYStart;
			scratchRect.right = iXStart + availWidth; scratchRect.bottom = iYStart + availHeight;
			// if there was no format, then send a null font
			drawInRect(dc, text.getStyle() != null && text.getStyle().getRuns() != null ? text.getFont(0) : null,
					scratchRect, text.getHorizontalAlignment(), text.getVerticalAlignment(), text.getCharBuffer(), false);
		}
		else {
        	switch (resolveOrientation(dc)) {
        		case 0:
					prepareLayout(dc, availWidth, availHeight);
					drawBlock(dc, iXStart, iYStart, availWidth, availHeight);
				break;
			case 1:
				prepareLayout(dc, availWidth, availHeight);
				drawBlockDirectional(dc, iXStart, iYStart, availWidth, availHeight);

				break;
			case 2:
				prepareLayout(dc, availWidth, availHeight);
					// Rotated text starts at the bottom-left corner when reading upward (direction
					// -1) and at the top-right corner when reading downward (direction 1).
					layoutRotatedBlock(dc, iXStart, iYStart + availHeight, availWidth, availHeight, -1);
				break;
			case 3:
				prepareLayout(dc, availWidth, availHeight);
					layoutRotatedBlock(dc, iXStart+availWidth, iYStart, availWidth, availHeight, 1);
				break;
            default:
                drawAligned(dc, iXStart, iYStart, availWidth, availHeight);
				break;
            }
        }
        
		if (bClipped)
		{
			dc.restoreClip();
			text.setEllipses(bEllipsis);
		}
        dc.popNesting();
    }
	
	private boolean needsRelayout(DeviceContext dc, int maxWidth, int maxHeight)
	{
		// Compares against the DPI values cached by prepareLayout. These cache fields are filled
		// from devicePixelsX and devicePixelsY in the same order, so the comparison stays
		// consistent.
		if (dirtyFlags != 0 || (devicePixelsX(dc) != cachedLeading) || (devicePixelsY(dc) != cachedLogPixelsX))
			return true;

		/* If neither word wrap nor character wrap is enabled then it doesn't matter whether
		 * the dimensions have changed.
		 */
		if (!text.isWordWrap() && !text.isCharacterWrap())
			return false;
		
		switch (resolveOrientation(dc))
        {
		case 2:
		case 3:
            {
                int i = maxWidth;
                maxWidth = maxHeight;
                maxHeight = i;
            }
			break;
		default:
            break;
        }

		// Width and height are swapped for orientations 2 and 3, the same way as in prepareLayout,
		// so they compare against the swapped cached values.
		return maxWidth != cachedX || maxHeight != cachedY;
    }

	public int getWidth(DeviceContext dc, int maxWidth, int maxHeight)
	{
		dc.nextSequence();
		int width = low(measurePacked(dc, maxWidth, maxHeight));
		dc.popNesting();
		return width;
    }
	
	public int getHeight(DeviceContext dc, int maxWidth, int maxHeight)
	{
		dc.nextSequence();
		int height = high(measurePacked(dc, maxWidth, maxHeight));        
		dc.popNesting();
		return height;
    }
    
    private int roundAway(double value)
    {
        int ret = (int)value;
        
		// Any fraction beyond 1e-5 rounds away from zero: 2.3 gives 3 and -2.3 gives -3, while
		// 2.000001 stays 2.
		if (Math.abs(value - ret) > 0.00001)
        {
			if (ret > 0)
                ret++;
            else
                ret--;
        }
        
        return ret;
    }
	
	private long measurePacked(DeviceContext dc, int maxWidth, int maxHeight)
	{
		return measure(dc, maxWidth, maxHeight, false);
	}
    
	/**
	 * Returns the size packed as (height << 32) | width. With nofit set, lines that would overflow
	 * the limit are dropped from the total, except the first.
	 */
	private long measure(DeviceContext dc, int maxWidth, int maxHeight, boolean nofit)
	{
		int iWidth;
		int iHeight;
		
		if (text == null || getText() == null || getText().m_nLength < 1)
        {
        	// without text only the height can be given, from the current
            // font information.
			if (text == null || text.getNumFonts() == 0 || 
				resolveOrientation(dc) != 0)
				return 0;
			applyFont(dc, text.getFont(0));
            // then get the height for the current font
            iHeight = lineHeight(dc);
			// use the tallest of the fonts
			for (int i = 1; i < text.getNumFonts(); i++)
            {
				applyFont(dc, text.getFont(i));
				if (lineHeight(dc) > iHeight)
	                iHeight = lineHeight(dc);
            }
            return pack(iHeight, 0);
        }

		// If simple, that is no words and no alignment then
        // we can cheat.
		if (isSimpleText(text))
		{
			scratchRect.left = 0; scratchRect.top = 0;
			scratchRect.right = maxWidth; scratchRect.bottom = maxHeight;
			measureInto(dc, text.getFont(0), scratchRect, text.getCharBuffer(), 0, text.getCharBuffer().m_nLength);
			return pack(scratchRect.bottom, scratchRect.right);
		}

		if (text.isWordWrap())
        {
			switch (resolveOrientation(dc))
            {
            case 0:
					// A wrapped text with no room in the wrapping direction measures as 0 by 0.
					// Orientations 1 to 3 wrap along the height.
					if (maxWidth <1) return 0;
                break;
            case 1:
			case 2:
			case 3:
					if (maxHeight<1) return 0;
                break;
            default:
				if (maxWidth<1 || maxHeight<1) return 0;
                break;
            }
		}
		
		// cachedSize is -1 until the first measure and is reset to -1 by getEllipseText; otherwise
		// it is reused unless the layout is dirty, the DPI changed, or the wrapped size changed.
		if (cachedSize == -1 || needsRelayout(dc, maxWidth, maxHeight)) {
            iWidth = 0;
            iHeight = 0;
			// angled text (orientation 4) is measured from the rotated line lengths below
			if (resolveOrientation(dc) != 4)
			{
				// reset the offset of the first line
				resultOffset = 0;
				prepareLayout(dc, maxWidth, maxHeight);
	            
				switch (resolveOrientation(dc))
	            {
	            case 0:
					for (int i = 0; i < lineItems.length; i++) {
						iHeight += lineItems[i].m_iHeight;
						// In no-fit mode, lines are counted only while they fit the height, but
						// the first line is always counted even if it overflows.
						if (nofit && iHeight > maxHeight && i > 0)
						{
							iHeight -= lineItems[i].m_iHeight;
							break;
						}
						if (lineItems[i].m_iWidth > iWidth)
							iWidth = lineItems[i].m_iWidth;
	                }
					resultHeight = iHeight;
	            break;
	            case 1:
	            case 2:
	            case 3:
					for (int i = 0; i < lineItems.length; i++) {
						iWidth += lineItems[i].m_iHeight;
						if (nofit && iWidth > maxWidth && i > 0)
						{
							iWidth -= lineItems[i].m_iHeight;
							break;
						}
						if (lineItems[i].m_iWidth > iHeight)
							iHeight = lineItems[i].m_iWidth;
	                }
					resultHeight = iWidth;
	            break;
	            default:
	            break;
	            }
			}
            else {
            	// get the height of the tallest font
            	applyFont(dc, text.getFont(0));
                int maxLineHeight = lineHeight(dc);
    			for (int i = 1; i < text.getNumFonts(); i++)
                {
					applyFont(dc, text.getFont(i));
					if (lineHeight(dc) > maxLineHeight)
		                maxLineHeight = lineHeight(dc);
                }

				// Angles are in degrees. resolveAngle returns 0 if the device cannot rotate, and
				// tanAngle is then 0, which makes boxWidth infinite and caps it at maxWidth.
				angleRad = resolveAngle(dc) * Math.PI / 180.0;
				tanAngle = Math.tan(Math.abs(angleRad));
				sinAngle = Math.sin(Math.abs(angleRad));
				cosAngle = Math.cos(Math.abs(angleRad));

				// lay the lines out along the diagonal of the available box
				double boxHeight = maxHeight;
				// The box follows the angle: its height is maxHeight and its width is height/tan,
				// unless that is wider than maxWidth, in which case the width is capped and the
				// height recomputed.
				double boxWidth = boxHeight / tanAngle;
				if (boxWidth > maxWidth)
				{
					boxWidth = maxWidth;
					boxHeight = boxWidth * tanAngle;
				}
				double dx = boxWidth - sinAngle * maxLineHeight;
				double dy = boxHeight - cosAngle * maxLineHeight;
				// The lines are wrapped to the length of the diagonal of the box, less one line
				// height in each direction. For example, dx=30 and dy=40 give a wrap width of 50.
				// The height is unbounded.
				prepareLayout(dc, (int) Math.sqrt(dx * dx + dy * dy), 1073741823);

				double offset = 0.0;
				iWidth = 0;
				iHeight = 0;
				if (angleRad > 0.0)
				{
					for (int i = 0; i < lineItems.length; i++)
					{
						offset += lineItems[i].m_iHeight * sinAngle;
						// The right edge of a line is the accumulated offset plus the line width
						// projected by cos; roundAway always rounds outward so the box is never
						// too small.
						int right = roundAway(offset + lineItems[i].m_iWidth * cosAngle);
						if (right > iWidth)
							iWidth = right;
						if (i < lineItems.length - 1)
							offset += lineItems[i].m_iHeight * cosAngle / tanAngle;
						int top = roundAway(lineItems[i].m_iWidth * sinAngle + lineItems[i].m_iHeight * cosAngle);
						if (top > iHeight)
							iHeight = top;
					}
					resultHeight = (int) (offset + 0.5);
					// resultOffset is the horizontal offset of the first line's start: its height
					// times cos over tan, rounded.
					resultOffset = (int) (lineItems[0].m_iHeight * cosAngle / tanAngle + 0.5);
				}
				else
				{
					for (int i = lineItems.length - 1; i >= 0; i--)
					{
						offset += lineItems[i].m_iHeight * sinAngle;
						int right = roundAway(offset + lineItems[i].m_iWidth * cosAngle);
						if (right > iWidth)
							iWidth = right;
						if (i > 0)
							offset += lineItems[i - 1].m_iHeight * cosAngle / tanAngle;
						int top = roundAway(lineItems[i].m_iWidth * sinAngle + lineItems[i].m_iHeight * cosAngle);
						if (top > iHeight)
							iHeight = top;
					}
					resultHeight = (int) (offset + 0.5);
					resultOffset = (int) (lineItems[lineItems.length - 1].m_iHeight * cosAngle / tanAngle + 0.5);
				}
            }

    		cachedSize = pack(iHeight, iWidth);
    	}
        return cachedSize;
	}

	/* Shorten the text with a trailing "..." until it fits into
	 * width x height, cutting along the direction that overflows least.
	 */
	public void getEllipseText(DeviceContext dc, int width, int height)
	{
		int w = getWidth(dc, width, height);
		int h = getHeight(dc, width, height);

		if (w <= width && h <= height)
			return;

		boolean clipHeight;
		// The text is cut in whichever direction is nearer to fitting. For example, w=120 against
		// width 100 and h=40 against height 30 gives 20 versus 10, so the height is clipped.
		if (Math.abs(h - height) < Math.abs(w - width))
			clipHeight = true;
		else
			clipHeight = false;

		MutableText text = getText();
		String s = text.toString();

		// binary search for the longest prefix that fits
		int l = 0, r = text.length() - 1;
		int m;

		while (l <= r) 
        {
			m = (l + r) / 2;
			// Both the size cache and all dirty bits must be reset, or getHeight/getWidth would
			// return the size of the previous candidate text.
			cachedSize = -1;
			setDirty(0xFF);

			// The buffer is replaced in place with a prefix of m+1 chars plus "...", and the
			// cached size and layout are invalidated each time so the next measure redoes the
			// layout.
			text.init(s.substring(0, m + 1));
			text.append("...");
			if (clipHeight) 
            {
				h = getHeight(dc, width, 1073741823);
				if (h == height)
                {
		            // An exact match ends the search; setting r to m makes the later min(l, r)
		            // land on m.
		            l = m + 1; r = m;
                    break;
                }
				else if (h > height) 
                {
					r = m - 1;
				}
                else
                    l = m + 1;
			}
			else {
				w = getWidth(dc, 1073741823, height);
				if (w == width)
				{
	                l = m + 1; r = m;
                    break;
                }
				else if (w > width)
					r = m - 1;
                else
                    l = m + 1;
			}
		}

		// After the search, min(l, r) is one below the first length found too long; it is floored
		// at 1 so the substring below never goes negative.
		m = Math.min(l, r);
		if (m < 1)
			m = 1;

		// then step forward until the text no longer fits
		for (; m <= s.length() - 1; m++) 
        {
			cachedSize = -1;
			setDirty(0xFF);

			text.init(s.substring(0, m));
			text.append("...");
			if (clipHeight) 
            {
				h = getHeight(dc, width, 1073741823);
				if (h > height)
                {
					break;
				}
			}
			else {
				w = getWidth(dc, 1073741823, height);
				if (w > width)
                {
                    break;
                }
			}
		}

		cachedSize = -1;
		setDirty(0xFF);

		// m is the first length that no longer fits, so m-1 characters plus the ellipsis is the
		// longest that fits. m is at least 1, so the prefix is never negative.
		text.init(s.substring(0, m-1));
		text.append("...");
	}

	private void drawItemAt(DeviceContext dc, double x, double y, int iItem, int[] info, int availWidth)
    {
	    drawCharsAt(dc, x, y, iItem, lineItems[iItem].m_iStart, lineItems[iItem].m_iEnd,lineItems[iItem].m_iHeight, info, availWidth);
    }
    
    /**
     * Draws iStart..iEnd along the current angle, stepping x by sin and y by cos times each run's
     * width. Runs are split at word ends only when justification spacing is non-zero.
     */
    private void drawCharsAt(DeviceContext dc, double iXStart, double iYBottom, int iItem, int iStart, int iEnd, int iHeight, int[] info, int availWidth)
    {
        int i, j;
        
        int spaceWidth, spaceRem;
        int iFlag;
		MutableText textData = getText();
	
		spaceWidth = spaceRem = 0;
		int horizontalMode = text.getHorizontalAlignment();
        if (horizontalMode == 3 ||
			horizontalMode == 2)
        {
			// right or centre: shift the line along the angle
			if (lineItems.length > 1)
            {
				// Right or centre shifts only apply with more than one line; a single line is
				// already placed by drawAligned.
				double width = availWidth - lineItems[iItem].m_iWidth;
				if (horizontalMode == 2)
					width /= 2;
				iXStart += width * sinAngle;
				if (resolveAngle(dc) >= 0) 
					iYBottom -= width * cosAngle;
                else 
					iYBottom += width * cosAngle;
            }
		}
        else if (horizontalMode == 5 &&
			    lineItems[iItem].m_iNumSpaces >= 1)
        {
			// justify against the width the layout was built for
			spaceWidth = ( this.availWidth - lineItems[iItem].m_iWidth) / lineItems[iItem].m_iNumSpaces;
			spaceRem = ( this.availWidth - lineItems[iItem].m_iWidth) % lineItems[iItem].m_iNumSpaces;
        }
        
        for (i = iStart; i <= iEnd; i = j + 1)
        {
            // find the end of this run
            iFlag = -1;
		
			j = Math.min(iEnd, runEnd(i));
			
            if (spaceRem != 0 || spaceWidth != 0)
            {
            	iFlag = findFlagIndex(i, iEnd, info);
				j = Math.min(iFlag, j);
            }

            // select the right font into the DC
            applyFontAt(dc, i);

			// Coordinates are rounded to the nearest pixel; the angle is negated for the device
			// call.
			dc.drawChars(textData, i, j - i + 1, (int)(iXStart + 0.5), (int)(iYBottom + 0.5), -angleRad);
            // don't measure the final character in the range
            if (j < iEnd)
            {
                int k = measureCharWidth(dc, i, j);
				iXStart += (sinAngle * k);
                if (angleRad > 0.0)
                    iYBottom -= (cosAngle * k);
                else
                    iYBottom += (cosAngle * k);
				
                if (j == iFlag)
                {
					if (spaceWidth != 0)
                    {
						iXStart += sinAngle * spaceWidth;
                        if (angleRad > 0.0)
                            iYBottom -= (cosAngle * spaceWidth);
                        else
                            iYBottom += (cosAngle * spaceWidth);
                    }
                    
					if (spaceRem > 0) 
                    {
	                	iXStart += 1.0 * sinAngle;
                		if (angleRad > 0.0) iYBottom -= 1.0 * cosAngle;
                		else iYBottom += 1.0 * cosAngle;
                   
						spaceRem--;
                    }
                }
            }
        }
    }
        
	/**
	 * Draws angled text (orientation 4). It relies on measure() having set sinAngle, cosAngle and
	 * tanAngle, which measurePacked is called for first.
	 */
	private void drawAligned(DeviceContext dc, int iXStart, int iYStart, int availWidth, int availHeight)
    {
        long l = measurePacked(dc, availWidth, availHeight);
        int width = low(l);
        int height = high(l);
        
		double iY, iX;
		int iAdj, nextLineOffset = 0, lineSpacing = 0;

		int[] info = analyze(getText());
		
		iY = iYStart;
		
		int iRotateDir = resolveAngle(dc);
		
	    switch (text.getVerticalAlignment()) {
	    case 0: // top
				// A non-negative angle draws upward from the bottom, so the start y is the bottom
				// edge of the measured text; a negative angle starts at the top.
				iY = iYStart + ((iRotateDir >= 0) ? height : 0);
            break;
	    case 1: // centre
				iY = iYStart + ((iRotateDir >= 0) ? (availHeight - (availHeight - height) / 2) : (availHeight - height) / 2);
            break;
	    case 2: // bottom
				iY = iYStart + ((iRotateDir >= 0) ? availHeight : availHeight - height);
            break;
        case 3: // justify
				iY = iYStart + ((iRotateDir >= 0) ? availHeight : 0);
            break;
		default:
            break;
	    }

		iX = iXStart;
        switch (text.getHorizontalAlignment())
        {
        case 2: // centre
				iX = iXStart + (availWidth - width) / 2;
            break;
        case 3: // right
				iX = iXStart + (availWidth - width);
            break;
        case 5: // justify
            {
				// generate the extra spacing for the text
				if (lineItems.length > 1)
                {
					lineSpacing = (availWidth - width) / (lineItems.length - 1);
					nextLineOffset = (availWidth - width) % (lineItems.length - 1);
                }
            }
            break;
        default:
            break;
        }

		if (iRotateDir >= 0)
        {
            for (int i = 0; i < lineItems.length; i++)
    	    {
                iAdj = lineItems[i].m_iHeight - lineItems[i].m_iAscent;
				// The item is drawn from its baseline: the ascent moves the start right by ascent
				// times sin, and the descent part (height minus ascent) lifts it by that times
				// cos.
				drawItemAt(dc, iX + lineItems[i].m_iAscent * sinAngle,
						iY - iAdj * cosAngle, i, info, width);
            
                if (i < lineItems.length - 1)
                {
					// Advance along the diagonal: the current line's height times sin, plus the
					// next line's height times cos over tan, plus any justify spacing.
					iX = iX + lineItems[i].m_iHeight * sinAngle +
						   lineItems[i + 1].m_iHeight * cosAngle / tanAngle + lineSpacing;
					// ensure horizontal positions add up well
					if (nextLineOffset > 0)
					{
		                iX += 1.0;
						nextLineOffset--;
					}
                }
            }
        }
        else
		{
            for (int i = lineItems.length - 1; i >= 0; i--)
    		{
				drawItemAt(dc, iX + (lineItems[i].m_iHeight - lineItems[i].m_iAscent) * sinAngle,
						iY + (lineItems[i].m_iAscent * cosAngle), i, info, width);

                // if we aren't at the last line, then calculate offset
				if (i > 0)
                {
					iX = iX + lineItems[i].m_iHeight * sinAngle + lineItems[i - 1].m_iHeight * cosAngle / tanAngle + lineSpacing;
					// ensure horizontal positions add up well
					if (nextLineOffset > 0)
				    {
		                // Each line shifts right by its height along the angle plus the next
		                // line's height over the tangent, so lines stay on the diagonal; the
		                // bottom-most line is drawn first when the angle is negative.
		                iX += 1.0; // compensate for leftover pixels when spreading
						nextLineOffset--;
		            }
                }
            }
        }
    }
        
    // properties
	private RichText2 getKludgeText()
    {
		if (kludgeText == null)
        {
			kludgeText = new RichText2();
			kludgeText.addView(this);
        }
        
        return kludgeText;
    }

	private Font currentFont(DeviceContext dc)
	{
		if (dc != null)
			return dc.getCurrentFont();
		if (measurer != null)
			return measurer.getCurrentFont();
		return null;
	}
	
	private boolean wordWrapEnabled(DeviceContext dc)
	{
		if (dc != null)
			return dc.canRotateText();
		if (measurer != null)
			return measurer.canRotateText();
		return false;
	}
	
	public long drawText(DeviceContext dc, RichText2 text, IntRect drawingRect, long flags)
	{
    	dc.nextSequence();

		// If text doesn't contain a '\n', '\r' or a tab we can cheat by doing a simple draw.
    	if (isSimpleText(text))
		{
			// if there was no format, then send a null font
			Font font = text.getStyle() != null && text.getStyle().getRuns() != null ? text.getFont(0) : null;
            if ((flags & alignFlagMask) != 0)
				measureInto(dc, font, drawingRect, text.getCharBuffer(), 0, text.getCharBuffer().m_nLength);
			else
				drawInRect(dc, font, drawingRect, text.getHorizontalAlignment(),
						text.getVerticalAlignment(), text.getCharBuffer(), true);
            long l = pack(lineHeight(dc), 0);
			dc.popNesting();
			return l;
		}

		// lay out the passed-in text; it is cleared again before we return
		this.text = text;
        rootText = text;
        setDirty(65535);

		// measuring path
        if ((flags & alignFlagMask) != 0)
        {
    		if ((flags & 0x200L) != 0)
            {
    			if (drawingRect.getWidth() > 0 || drawingRect.getHeight() > 0) 
                {
    				if (drawingRect.getWidth() == 0)
                    {
    					flags &= ~0x200L;
    					flags |= 0x2000L;
                    }
    				if (drawingRect.getHeight() == 0)
                    {
    					flags &= ~0x200L;
    					flags |= 0x8000L;
                    }
    			}
            }
    		if ((flags & 0x1000L) != 0)
            {
				drawingRect.right = drawingRect.left + getWidth(dc, 1073741823, drawingRect.getHeight());
			}
    		else if ((flags & 0x4000L) != 0)
            {
				drawingRect.bottom = drawingRect.top + getHeight(dc, drawingRect.getWidth(), 1073741823);
				if (text.getStyle().getOrientationValue() != 0)
					fitHeight(dc, drawingRect);
            }
    		else if ((flags & 0x2000L) != 0)
            {
                long l = measurePacked(dc, 1073741823, drawingRect.getHeight());
				drawingRect.right = drawingRect.left + low(l);
				drawingRect.bottom = drawingRect.top + high(l);
			}
    		else if ((flags & 0x8000L) != 0)
            {
    			long l = measurePacked(dc, drawingRect.getWidth(), 1073741823);
				drawingRect.right = drawingRect.left + low(l);
				drawingRect.bottom = drawingRect.top + high(l);
			}
    		else if ((flags & 0x200L) != 0)
            {
    			long l = measurePacked(dc, drawingRect.getWidth(), drawingRect.getHeight());
    			if ((flags & 0x800L) != 0)
                {
	            	drawingRect.right = drawingRect.left + low(l);
					drawingRect.bottom = drawingRect.top + high(l);
				}
    			else
					drawingRect.bottom = drawingRect.top + high(l);
			}
    		else if ((flags & 0x1000000L) != 0)
				fitHeight(dc, drawingRect);
    		else if ((flags & 0x2000000L) != 0)
				fitWidth(dc, drawingRect);
            else if ((flags & 0x4000000L) != 0)
            {
                long l = measure(dc, drawingRect.getWidth(), drawingRect.getHeight(), true);
                drawingRect.right = drawingRect.left + low(l);
				drawingRect.bottom = drawingRect.top + high(l);
            }
	    }
		else
		{
			boolean doClip = false;

			if ((flags & 0x400L) != 0)
			{
				long l = measurePacked(dc, drawingRect.getWidth(), drawingRect.getHeight());
				doClip = ((low(l) > drawingRect.getWidth()) ||
					(high(l) > drawingRect.getHeight()));
			}
			
			if (doClip)
				dc.saveClip(drawingRect);

			draw(dc, drawingRect.left, drawingRect.top, drawingRect.getWidth(), drawingRect.getHeight());
		
			if (doClip)
			    dc.restoreClip();
		} 

		this.text = null;
		rootText = null;
		
		long l = pack(resultHeight, resultOffset);
		dc.popNesting();
		return l;
	}

	// find the narrowest width at which the text still fits the height
	private void fitWidth(DeviceContext dc, IntRect drawingRect)
	{
		int maxWidth = drawingRect.getWidth();
		int maxHeight = drawingRect.getHeight();
	    int unbounded = 1073741823;
	    int anchor;
	    int w, h;
		long l;
	
		l = measurePacked(dc, maxWidth, unbounded);
		w = low(l); h = high(l);
		if ( (h < maxHeight) && (w <= maxWidth))
	    {
			anchor = maxWidth;
			int lowerBound = 0;
			int upperBound = maxWidth - 1;
		    while (lowerBound <= upperBound) {
			    int midPoint = (upperBound + lowerBound) / 2;
				l = measurePacked(dc, midPoint, unbounded);
			    int midWidth = low(l); h = high(l);
			    if (midWidth > midPoint)
					break;
			    if ((h <= maxHeight) && (midWidth >= h)) {
				    if (midPoint < anchor)
					    anchor = midPoint;
				    upperBound = midPoint - 1;
			    }
			    else
				    lowerBound = midPoint + 1;
			}
		}
		else
			anchor = w;

	    // then search linearly from the anchor
	    if (anchor > h) {
		    anchor--;
			l = measurePacked(dc, anchor, unbounded);
			h = high(l);
		    while (h <= maxHeight && anchor > h)
		    {
			    anchor--;
				l = measurePacked(dc, anchor, unbounded);
				h = high(l);
		    }
		    anchor++;
		}
	    else if (anchor < h)
	    	anchor = h;
	
		l = measurePacked(dc, anchor, unbounded);
	    drawingRect.right = drawingRect.left + low(l);
	    drawingRect.bottom = drawingRect.top + high(l);
	}
    
	// find the lowest height at which the text still fits the width
	private void fitHeight(DeviceContext dc, IntRect drawingRect)
	{
		int maxWidth = drawingRect.getWidth();
		int maxHeight = drawingRect.getHeight();
	    int unbounded = 1073741823;
	    int anchor;
	    int w, h;
		long l;
	
		l = measurePacked(dc, unbounded, maxHeight);
		w = low(l); h = high(l);
		if ((h <= maxHeight) && (w < maxWidth))
	    {
			anchor = maxHeight;
			int lowerBound = 0;
			int upperBound = maxHeight - 1;
			while (lowerBound <= upperBound) {
				int midPoint = (upperBound + lowerBound) / 2;
				l = measurePacked(dc, unbounded, midPoint);
				w = low(l);
				int midHeight = high(l);
				if (midHeight > midPoint)
					break;
				if ((w <= maxWidth) && (midHeight >= w)) {
					if (midPoint < anchor)
						anchor = midPoint;
					upperBound = midPoint - 1;
				} else
					lowerBound = midPoint + 1;
			}
		}
		else
			anchor = h;

	    // then search linearly from the anchor
	    if (anchor > w) {
		    anchor--;
			l = measurePacked(dc, unbounded, anchor);
			w = low(l);
		    while (w <= maxWidth && anchor > w)
		    {
			    anchor--;
				l = measurePacked(dc, unbounded, anchor);
				w = low(l);
		    }
		    anchor++;
		}
	    else if (anchor < w)
	    	anchor = w;
	
		l = measurePacked(dc, unbounded, anchor);
	    drawingRect.right = drawingRect.left + low(l);
	    drawingRect.bottom = drawingRect.top + high(l);
	}
	
	// these methods convert the draw flags into alignment and reading order values
	private int horizontalAlign(long flags)
	{
		if ((flags & 0x1L) != 0)
			return 1;
		if ((flags & 0x4L) != 0)
			return 3;
		if ((flags & 0x2L) != 0)
			return 2;
		if ((flags & 0x8L) != 0)
			return 5;
		// default to left horizontal alignment
		return 1;
	}

	private int verticalFlag(long flags)
	{
		if ((flags & 0x10L) != 0)
			return 0;
		if ((flags & 0x40L) != 0)
			return 2;
		if ((flags & 0x20L) != 0)
			return 1;
		// default to top vertical alignment 
		return 0;
	}
	
	private int readingOrderFlag(long flags)
	{
		if ((flags & 0x10000000L) != 0)
			return 1;
		else if ((flags & 0x20000000L) != 0)
			return 2;
		else
			return 0;
	}

	private boolean isSimpleFlags(long flags)
	{
		if (!isValidAlign(horizontalAlign(flags)))
			return false;
		
		if (((flags & 0xFF00000000L) >>> 32) != 0)
			return false;

		if ((flags & 0x100L) != 0)
			if (((flags & 0x80L) == 0) || ((flags & 0x40000000L) != 0) || (readingOrderFlag(flags) != 0))
				return false;

		return true;
	}
	
	public long drawText(DeviceContext dc, MutableText text, IntRect rect, long flags, FontRuns fontRuns)
	{
        dc.nextSequence();
			
		int reading = readingOrderFlag(flags);

		// if there isn't an explicit reading order, then choose the most likely based on the
		// text found in the buffer.
		if (reading == 0)
			reading = getLayoutInfo().resolveContextReadingOrder(text);
		
		if (isSimpleFlags(flags) && hasSingleRun(fontRuns) && isPlainText(text, 0, text.m_nLength, reading == 1))
		{
			// if there are no runs, send a null font
            Font font = fontRuns != null ? fontRuns.getFont(0) : null;
			if ((flags & alignFlagMask) != 0)
				measureInto(dc, font, rect, text, 0, text.m_nLength);
			else
				drawInRect(dc, font, rect, horizontalAlign(flags), verticalFlag(flags), text, true);
            long l = pack(lineHeight(dc), 0);
			dc.popNesting();
			return l;
		}

		// have to go through the whole code path - it's either fancy text or fancy parameters 
		RichText2 kludge = getKludgeText();
		FontRuns runs = null;
        boolean useIndex = (fontRuns != null);
        
		if (useIndex)
        {
            kludge.setText(text);
            runs = kludge.getRuns();
            kludge.setRuns(fontRuns);
        }
        else
        {
            kludge.setText(text, currentFont(dc));
        }

		kludge.setWordWrap((flags & 0x100L) != 0 && ((flags & 0x80L) == 0));
        kludge.setCharacterWrap((flags & 0x100L) != 0 && ((flags & 0x80L) == 0));

		kludge.setHorizontalAlignment(horizontalAlign(flags));
		kludge.setVerticalAlignment(verticalFlag(flags));
		kludge.setReadingOrder(reading);
		int orientationValue = (int) ((flags & 0xff00000000L) >>> 32);
		kludge.setOrientationValue((orientationValue != 0) ? (orientationValue - 91) : 0);
		kludge.setTopLineAdjustment(kludge.getOrientationValue() == 0);
		// store this ellipses flag in the kludge so we don't need to store it at runtime.
		kludge.setEllipses((flags & 0x40000000L) != 0);

		long l = drawText(dc, kludge, rect, flags);
		if (useIndex)
            kludge.setRuns(runs);
        dc.popNesting();
		return l;
	}

	public long drawText(DeviceContext dc, MutableText text, IntRect rect, TextFormat format, long flags)
	{
		dc.nextSequence();

		// If text doesn't contain a '\n', '\r' or a tab we can cheat by doing a
		// simple draw.
		if (isSimpleFlags(flags) && isSimple(format)
				&& isPlainText(text, 0, text.m_nLength, (flags & 0x10000000L) != 0))
		{
			// if there was no format, then send a null font
			Font font = format != null && format.getRuns() != null ? format.getFont(0) : null;
			if ((flags & alignFlagMask) != 0)
				measureInto(dc, font, rect, text, 0, text.m_nLength);
			else
			{
				drawInRect(dc, font, rect, horizontalAlign(flags), verticalFlag(flags), text, true);
			}
			long l = pack(lineHeight(dc), 0);
			dc.popNesting();
			return l;
		}

		RichText2 kludge = getKludgeText();

		kludge.setText(text);
		if (!format.equals(kludge.getStyle()))
		{
			kludge.getStyle().copy(format, null);
			kludge.setDirty(255);
		}

		if (kludge.getNumFonts() == 0)
			kludge.setFont(currentFont(dc));

		long l = drawText(dc, kludge, rect, flags);

		dc.popNesting();
		return l;
	}

	public void textOut(DeviceContext dc, int x, int y, MutableText text, int start, int count, FontRuns runs, long flags)
	{
		dc.nextSequence();
		
    	// if there isn't an explicit reading order, then choose the most likely based on the
        // text found in the buffer.
		int reading = readingOrderFlag(flags);
		if (reading == 0)
			reading = getLayoutInfo().resolveContextReadingOrder(text.m_chars, start, count);
		
		if (count <= 0)
		{
			dc.popNesting();
        	return;
		}

		// If text doesn't contain a '\n', '\r' or a tab we can cheat by doing a simple draw.
		if ((flags & 0x30000000L) == 0
				&& isPlainText(text, start, count, reading == 1))
		{
			if (runs == null)
			{
				drawPlain(dc, null, x, y, text, start, count);
				dc.popNesting();
				return;
			}
			else if (hasSingleRun(runs))
			{
				drawPlain(dc, runs.getFont(0), x, y, text, start, count);
				dc.popNesting();
				return;
			}
		}
		
		// have to go through the whole code path - it's either fancy text or fancy parameters
		// so do the drawing with an unbounded rectangle
		RichText2 kludge = getKludgeText();
		if (start == 0 && count == text.m_nLength)
		{
			kludge.setText(text);
		}
		else
		{
			kludge.setText(text.toString().substring(start, start + count));
		}
		
		boolean useRuns = false;
		FontRuns oldRuns = null;
		
		if (runs != null) {
			useRuns = true;
			oldRuns = kludge.getRuns();
			kludge.setRuns(runs);
		}
		else
		{
			Font font = currentFont(dc);
			kludge.setFont(font);
		}

		kludge.setWordWrap(false);
		kludge.setCharacterWrap(false);
		kludge.setHorizontalAlignment(1);
		kludge.setVerticalAlignment(0);
		kludge.setOrientationValue(0);
		kludge.setReadingOrder(reading);
		
		if (textOutRect == null)
			textOutRect = new IntRect();
		textOutRect.set(x, y, 1073741823, 1073741823);
		drawText(dc, kludge, textOutRect, 0);
		if (useRuns) {
			kludge.setRuns(oldRuns);
		}
		dc.popNesting();
	}

	/**
	 * Whether the range holds no line breaks or tabs (nor digits, when native
	 * digits are used), so that it can be drawn directly with the fast path
	 * for plain text.
	 */
    private boolean isPlainText(MutableText buffer, int begin, int length, boolean contextual)
    {
    	byte limit = (byte) (useNativeDigits ? '9' : '\r');
    	for (int i = begin, end = begin + length; i < end; i++)
        {
    		char current = buffer.m_chars[i];
   			if ((current <= limit) && ((current == '\r') || (current == '\n') || (current == '\t') || (current >= '0')))
   				return false;
        }
            	
    	return true;
    }
    
    private boolean hasSingleRun(FontRuns runs)
    {
    	// if it has a null runs pointer or just a single run, then things match.
    	return (runs == null || runs.getNumFonts() == 1);
    }
    
	private boolean isSimple(TextFormat tff)
	{
		// only unwrapped, unrotated, single-run text with a plain alignment is simple
		return (!tff.isWordWrap() &&
				!tff.isCharacterWrap() &&
				tff.getOrientationValue() == 0 &&
				isValidAlign(tff.getHorizontalAlignment()) &&
				hasSingleRun(tff.getRuns()) &&
				tff.getReadingOrder() == 0 &&
				!tff.isEllipses());
	}

	private boolean isSimpleText(RichText2 t)
	{
		return isSimple(t.getStyle()) && isPlainText(t.getCharBuffer(), 0, t.getCharBuffer().m_nLength, t.getStyle().getReadingOrder() == 2);
	}

	private boolean isValidAlign(int align)
	{
		return (align == 1
				|| align == 3
				|| align == 2);
	}

	/*
	 * Simple implementation of Draw when whole string is plain text, e.g.
	 * no tabs or newlines. Just draw the MutableText.
	 */
	private void drawPlain(DeviceContext dc, Font font, int x, int y, MutableText text, int begin, int length)
	{
        // without a font, whatever font is current is used
        if (font != null)
    		applyFont(dc, font);
		dc.drawChars(text, begin, length, x, y + dc.getTextAscent());
	}
	
	/*
	 * Simple implementation of MeasureInto() when whole string is plain text, e.g.
	 * no tabs or newlines. Just measure the MutableText.
	 */
    private void measureInto(DeviceContext dc, Font font, IntRect rect, MutableText text, int begin, int length)
    {
        if (font != null)
            applyFont(dc, font);
		rect.right = rect.left + measureText(dc, text, begin, length);
		rect.bottom = rect.top + lineHeight(dc);
	}
    
	/*
	 * Simple implementation of DrawInRect() when whole string is plain text,
	 * e.g. no tabs or newlines. Just draw the MutableText. This code is shared
	 * by the two kludge drawing paths which can be used independently
	 */
    private void drawInRect(DeviceContext dc, Font font, IntRect rect, int horizontal,
			int vertical, MutableText text, boolean clip)
    {
		int x, y, actualWidth;

		if (clip)
		{
			measureRect.copy(rect);
			measureInto(dc, font, measureRect, text, 0, text.m_nLength);
			clip = (rect.getWidth() < measureRect.getWidth() || rect.getHeight() < measureRect.getHeight());
			if (clip)
				dc.saveClip(rect);
		}

		x = rect.left;
		y = rect.top;

		switch (horizontal) 
		{
		case 2: // centre
			actualWidth = measureText(dc, text, 0, text.m_nLength);
			x += (rect.getWidth() - actualWidth) / 2;
			break;
		case 3: // right
			actualWidth = measureText(dc, text, 0, text.m_nLength);
			x += rect.getWidth() - actualWidth;
			break;
		default:
			break;
		}
		switch (vertical) 
		{
		case 1: // centre
			y += (rect.getHeight() - lineHeight(dc)) / 2;
			break;
		case 2: // bottom
			y += rect.getHeight() - lineHeight(dc);
			break;
		default:
			break;
		}

		drawPlain(dc, font, x, y, text, 0, text.m_nLength);

		if (clip)
			dc.restoreClip();
	}

int getCanRotateCount()
{
	return itemCount;
}

@Override
public String toString() {
	return super.toString();
}


public class LineItem
{
    public int		m_iStart;		/* First char of line	*/
    public int		m_iEnd;		    /* Last char of line	*/
    public int		m_iWidth;		/* Width of line in pixels */
	public int		m_iHeight;		/* Height including external leading, interspacing */
    public int		m_iNumSpaces;	/* Number of spaces in line (for justify/rotation) */
    public int		m_iAscent;		/* Largest ascent of the fonts in the line */
    public boolean	m_bEndOfPara;	/* Whether the line ends with a line break */

	@Override
	public String toString()
	{
		return super.toString();
	}

}

}
