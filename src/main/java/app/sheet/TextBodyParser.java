/*
 * Reads a text body element with a:-prefixed children into a RichText2. The a:bodyPr element sets
 * vertical alignment, orientation and rotation on the style. The a:defPPr element and the first
 * paragraph's a:pPr set horizontal alignment, reading order and default fonts. Each a:r run
 * appends its text and a workbook-registered font at the run's start position. The label overload
 * seeds the style from the label, parses, then copies the style back and appends the text. The
 * fields label and addFont carry per-parse state, so one instance handles one parse at a time.
 */
package app.sheet;

import app.richtext.RichText2;
import app.richtext.FontRuns;
import app.richtext.TextFormat;
import app.richtext.ColorValue;
import app.richtext.Font;
import app.richtext.FontRun;
import app.richtext.RichText;

import chart.AbstractLabel;

import ooxml.opc.DomUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TextBodyParser
{
	/**
	 * Supplies the default font, font group and palette, and registers every font built here
	 * through newFont.
	 */
	Workbook workbook;
	/**
	 * Used only when it is a ThemeColorReader; otherwise every fill color is read as ARGB 0.
	 */
	Object colorReader;

    /**
     * Set once a paragraph's pPr has been applied, so later pPr elements are ignored until
     * ParseRichText resets it at the end.
     */
    private boolean addFont;
    private boolean append;
    private boolean appendText;

	/**
	 * Non-null only while the label overload runs; appendRun takes its default font from it, and
	 * defRPr fonts are pushed onto it.
	 */
	AbstractLabel label;

	/**
	 * The rot attribute is divided by this to get degrees; for example, rot 5400000 gives 90,
	 * stored as orientation -90.
	 */
	protected static double rotationScale = 60000;

	public TextBodyParser(Workbook workbook, Object colorReader)
	{
		this.workbook = workbook;
		this.colorReader = colorReader;

        addFont = false;
        append = false;
        appendText = false;

	}

	public void ParseRichText(AbstractLabel label, Element txBody)
	{
		this.label = label;
        RichText2 richText = new RichText2();
        // Starting from the label's style keeps any attribute that the XML leaves out.
        richText.getStyle().copy(label.getTextStyle(), null);

		ParseRichText(richText, txBody);

		TextFormat style = richText.getStyle();
        label.getTextStyle().copy(style, null);

  		// The parsed text is appended to the label's existing text rather than replacing it.
  		label.appendText(richText.getText());
		this.label = null;
	}

	public void ParseRichText(RichText2 richText, Element txBody)
	{
		// Steps run in a fixed order: body properties, then defPPr, then paragraphs, so the
		// paragraph pPr can override defPPr alignment.
		parseBodyProperties(richText.getStyle(), txBody);

		// defPPr (optional)
		parseDefaultParagraphProperties(richText, txBody);

		// p (optional)
		parseParagraphs(richText, txBody);

        // Resetting here lets the same instance parse another body with the first-pPr rule
        // starting fresh.
        addFont = false;
        append = false;
        appendText = false;
	}


	static int ATTRIBUTE = 0;
	static int BOOLEAN_ATTRIBUTE = 1;
	static int DOUBLE_ATTRIBUTE = 2;
	static int INT_ATTRIBUTE = 3;
	static int CHAR_BUFFER = 4;
	static int CHILD_NODE = 5;
	static int CHILD_NODES = 6;

	private void parseBodyProperties(TextFormat richText, Element txBody)
	{
		// Without a:bodyPr, the style's alignment and orientation stay as they were.
		Element bodyPr = DomUtil.getChildNodeByTagName(txBody, "a:bodyPr");
		if(bodyPr == null)
			return;

		String anchor;
		if(DomUtil.hasAttribute(bodyPr, "anchor"))
        {
            anchor = DomUtil.getAttribute(bodyPr, "anchor");
			richText.setVerticalAlignment(parseVerticalAlignment(anchor));
        }
        if (DomUtil.hasAttribute(bodyPr, "vert"))
		{
			String vert = DomUtil.getAttribute(bodyPr, "vert");
			int orientationType = parseOrientationType(vert);
			// The value 1 (horz) equals BOOLEAN_ATTRIBUTE, so horz leaves the orientation type
			// unchanged; every other value is applied, including unknown values mapped to 0.
			if(orientationType != BOOLEAN_ATTRIBUTE)
				richText.setOrientationType(orientationType);
		}
		if (DomUtil.hasAttribute(bodyPr, "rot"))
        {
            // Trace: rot -2700000 gives -45.0, which is cast to -45 and negated to 45;
            // setOrientationAuto(false) then keeps the explicit angle.
            double screenRot = DomUtil.getAttributeAsDouble(bodyPr, "rot");
            screenRot /= rotationScale;
			richText.setOrientationValue(-(int)screenRot);
			richText.setOrientationAuto(false);
		}
	}

	private int parseOrientationType(String str)
	{
		// Mapping: eaVert 0, horz 1, mongolianVert 2, vert 3, vert270 4, wordArtVert 5,
		// wordArtVertRtl 6; null or unknown values give 0.
		if(str != null)
		{
			if(str.equalsIgnoreCase("eaVert"))
				return 0;
			if(str.equalsIgnoreCase("horz"))
				return 1;
			if(str.equalsIgnoreCase("mongolianVert"))
				return 2;
    		if(str.equalsIgnoreCase("vert"))
    			return 3;
    		if(str.equalsIgnoreCase("vert270"))
    			return 4;
    		if(str.equalsIgnoreCase("wordArtVert"))
    			return 5;
    		if(str.equalsIgnoreCase("wordArtVertRtl"))
    			return 6;
		}
		return 0;	// eaVert
	}

	private int parseVerticalAlignment(String str)
	{
		// Mapping: t 0, ctr 1, b 2, just 3, dist 4; null or unknown values give 0, the same as t.
		if(str != null)
		{
			if(str.equalsIgnoreCase("b"))
				return 2;
    		if(str.equalsIgnoreCase("ctr"))
    			return 1;
    		if(str.equalsIgnoreCase("just"))
    			return 3;
    		if(str.equalsIgnoreCase("dist"))
            	return 4;
    		if(str.equalsIgnoreCase("t"))
    			return 0;
		}
		return 0;
	}

	// defPPr (child node)
	private void parseDefaultParagraphProperties(RichText2 richText, Element txBody)
	{
        Element defPPr = DomUtil.getChildNodeByTagName(txBody, "a:defPPr");
    	if(defPPr == null)
    		return;

        applyParagraphProperties(richText, defPPr);
	}


    /**
     * Shared by defPPr and by the first paragraph's pPr, so both write into the same style.
     */
    private void applyParagraphProperties(RichText2 richText, Element defPPr)
    {
        TextFormat style = richText.getStyle();
        String algn;

		// algn (optional)
		if(DomUtil.hasAttribute(defPPr, "algn"))
        {
            algn = DomUtil.getAttribute(defPPr, "algn");
			style.setHorizontalAlignment(parseHorizontalAlignment(algn));
        }
        // rtl (optional)
		if(DomUtil.hasAttribute(defPPr, "rtl"))
        {
			// An rtl of true gives reading order 2 and false gives 1.
			style.setReadingOrder(DomUtil.getAttributeAsBoolean(defPPr, "rtl") ? 2 : 1);
        }
		// defRPr (optional)
		NodeList defRPr = DomUtil.getChildNodesByTagName(defPPr, "a:defRPr");
		// reset b=true,sz=360
		Font defaultFont = new Font(workbook.getDefaultFont());
		defaultFont.setBold(true);
		defaultFont.setSize((short)360);

		if(defRPr != null)
		{
	        for(int i=0; i<defRPr.getLength(); i++)
	        {
	        	// Each font starts as a copy of the bold, 360-size base, so attributes missing
	        	// from defRPr keep those values.
	        	Font font = new Font(workbook.getGroup());
	 			font.copy(defaultFont);
	            applyRunProperties( font, (Element)defRPr.item(i));
	            // The font returned by newFont, not the local copy, goes to the label.
	            font = workbook.newFont(font);
	            if(label != null)
	            {
		            label.setFont(font);
		            // The color index is pushed only when this defRPr has its own solidFill, so
		            // the label otherwise keeps its color.
		            if(DomUtil.getChildNodeByTagName((Element)defRPr.item(i), "a:solidFill") != null)
		                label.setFontColorIndex(font.getColor().getIndex());
	            }
	        }
        }
	}

	/**
	 * "dist" is caught by the earlier test and returns 7, so the return of 4 below is never
	 * reached. Unknown values and null give 0.
	 */
	private int parseHorizontalAlignment(String align)
	{
		if(align != null)
		{
			// Mapping: ctr 2, just or justLow 5, dist or thaiDist 7, l 1, r 3.
			if(align.equalsIgnoreCase("ctr"))
				return 2;
    		if(align.equalsIgnoreCase("just") || align.equalsIgnoreCase("justLow"))
    			return 5;
    		if(align.equalsIgnoreCase("dist") || align.equalsIgnoreCase("thaiDist"))
    			return 7;
			if(align.equalsIgnoreCase("dist"))
	            return 4;
    		if(align.equalsIgnoreCase("l"))
    			return 1;
    		if(align.equalsIgnoreCase("r"))
    			return 3;
		}
		// default
		return 0;
	}

	// p (may be empty)
    private void parseParagraphs( RichText2 mfRichText, Element txBody )
    {
        Element pPr;
        Element br;
        NodeList defRPr;
        NodeList p, r;
        RichText  mfText;
        FontRuns runsText;

		// p (optional)
		p = DomUtil.getChildNodesByTagName( txBody, "a:p" );
		// A body with no a:p elements leaves the text unchanged.
		if (p == null)
			return;

		Element element;
		// for each paragraph find text and runs
    	for(int i=0; i <p.getLength(); i++)
    	{
    		element = (Element)p.item(i);
    		// A null item ends the whole parse, so any later paragraphs are skipped.
    		if(element == null)
    			return;

            // if the text is not empty, continue in the existing buffer after a new line
            mfText = new RichText();
            runsText = new FontRuns();
            String str = mfRichText.getText();

            if((str != null) && (str.length() != 0))
            {
                // Later paragraphs continue the existing buffer and its runs after a newline; this
                // cast requires that buffer to be a RichText.
                mfText = (RichText)mfRichText.getCharBuffer();
                runsText = mfText.m_textRuns;
                mfText.append("\n");
            }

            // new line (a:br) directly under the text body
            br = DomUtil.getChildNodeByTagName( txBody, "a:br" );
			if(br != null)
                mfRichText.getCharBuffer().append( "\n" );

            // pPr is applied for the first paragraph that has one
		    pPr = DomUtil.getChildNodeByTagName( element, "a:pPr" );
			if(pPr != null && !addFont)
			{
                applyParagraphProperties(mfRichText, pPr);
                addFont = true;
			}

			// r
			r = DomUtil.getChildNodesByTagName( element, "a:r" );
			int runLength = r.getLength();
			FontRun[] runs = new FontRun[runLength];

			for(int iRun = 0; iRun < runLength; iRun++)
            {
			    runs[iRun] = new FontRun();
				// Each run appends its text and records its font at the position where that text
				// starts.
				appendRun( mfText, (Element)r.item(iRun), runsText);
            }

            // defRPr (optional) registers fonts with the workbook
    	    defRPr = DomUtil.getChildNodesByTagName( element, "a:defRPr" );

            // reset b=true,sz=360
            Font defaultFont = new Font(workbook.getDefaultFont());
            defaultFont.setBold(true);
            defaultFont.setSize((short)360);

    		if(defRPr != null)
    		{
    	        for(int iFont=0; iFont<defRPr.getLength(); iFont++)
    	        {
    	        	Font font = new Font(workbook.getGroup());
    	 			font.copy(defaultFont);
    	            applyRunProperties( font, (Element)defRPr.item(iFont));
    	            workbook.newFont(font);
    	        }
            }
            // a text with no run yet (an empty paragraph) takes the book's default font
            if (runsText.getNumFonts() == 0)
                runsText.setFont(workbook.newFont(workbook.getDefaultFont()));
            // Committing the buffer and runs on every pass lets getText on the next paragraph see
            // the text gathered so far.
            mfText.m_textRuns = runsText;
            mfRichText.setCharBuffer(mfText);
            mfRichText.setRuns(runsText);
		}   // end p
	}
    /**
     *   b          boolean
     *   i          boolean
     *   strike     enum
     *   sz         int
     *   u          enum
     *   solidFill
     *   latin      typeface and charset
     *   ea         same
     *   cs         same
     */
	private void applyRunProperties(Font mfFont, Element element)
	{
		// b (optional), boolean
		if(DomUtil.hasAttribute(element, "b"))
			mfFont.m_bBold = DomUtil.getAttributeAsBoolean(element, "b");
        // i (optional), boolean
		if(DomUtil.hasAttribute(element, "i"))
			mfFont.m_bItalic = DomUtil.getAttributeAsBoolean(element, "i");
        // strike (optional), enum
		if(DomUtil.hasAttribute(element, "strike"))
			// double strike should be equivalent here
			mfFont.m_bStrikeout = !(DomUtil.getAttribute(element, "strike")).equalsIgnoreCase("noStrike");
        // sz (optional), hundredths of a point converted to twips
		if(DomUtil.hasAttribute(element, "sz"))
            mfFont.setSize((short)(20*(DomUtil.getAttributeAsInt(element, "sz")/100.)));

        // u (optional), enum
		if(DomUtil.hasAttribute(element, "u"))
			mfFont.m_bUnderline = !(DomUtil.getAttribute(element, "u")).equalsIgnoreCase("none");

		// solidFill (optional)
		Element solidFill = DomUtil.getChildNodeByTagName(element, "a:solidFill");
        if (solidFill != null)
			applyFillColor(mfFont, solidFill);
		// latin (optional)
		Element latinFont = DomUtil.getChildNodeByTagName(element, "a:latin");
		if(latinFont != null)
			applyFontFace(mfFont, latinFont);
		// ea (optional)
		Element eaFont = DomUtil.getChildNodeByTagName(element, "a:ea");
		if(eaFont != null)
			applyFontFace(mfFont, eaFont);
		// cs (optional)
		Element csFont = DomUtil.getChildNodeByTagName(element, "a:cs");
		// Each face element overwrites the name and charset set by the one before, so when latin,
		// ea and cs are all present the cs values remain.
		if(csFont != null)
			applyFontFace(mfFont, csFont);
	}

	// maps the fill color to a fixed palette index
	private void applyFillColor(Font font, Element color)
	{

		int argb = 0;
		if(colorReader instanceof ThemeColorReader)
			argb = ((ThemeColorReader)colorReader).readSolidFill(color);
		// The ARGB value becomes an index into the workbook palette, and the font keeps only that
		// index.
		int index = workbook.getPalette().getFixedPaletteIndex(argb);
        font.setColor( new ColorValue(index) );
	}

	private void applyFontFace(Font font, Element latin)
	{
        // Typeface and charset are each set only when present, so a face element with neither
        // attribute changes nothing.
        if(DomUtil.hasAttribute(latin, "typeface"))
			font.setFontName( DomUtil.getAttribute(latin, "typeface") );

        if(DomUtil.hasAttribute(latin, "charset"))
            font.setCharSet(DomUtil.getAttributeAsInt(latin, "charset"));
	}

	private void appendRun(RichText richText, Element r, FontRuns fontRuns)
    {

		// The length is taken before appending; for example, with "Ab\n" already in the buffer,
		// this run's font starts at 3.
		int startPos = richText.getLength();
		// t (one required)
	    Element t;

		t = DomUtil.getChildNodeByTagName(r, "a:t");
		// A run without a:t appends nothing but still records its font at the current position.
		if(t != null)
			richText.append( DomUtil.getValue(t) );

        // rPr (optional)
        Element rPr;

        rPr = DomUtil.getChildNodeByTagName(r, "a:rPr");

		// what rPr leaves out comes from the label's font (its paragraph's defRPr) when there is one
		Font defaultFont = label != null && label.getFont() != null ? label.getFont() : workbook.getDefaultFont();
		// The run's font is built in the workbook's group from the label or book default, then
		// overlaid with rPr.
		Font font = new Font(workbook.getGroup());
		font.copy(defaultFont);
	    if(rPr != null)
        {
            applyRunProperties(font, rPr);
        }

        // new font or font registered
		font = workbook.newFont(font);

		// The first run's font becomes the base font of the runs; later fonts are added at their
		// start positions.
		if(fontRuns.getNumFonts() == 0)
			fontRuns.setFont(font);
		else
			fontRuns.addFont(font, startPos);
	}
}
