/*
 * Holds a sheet's page setup: header, footer, row and column page breaks, and gridline and heading
 * flags. Header and footer are kept both as whole strings and as left, center and right section
 * arrays. The Impl setters update both forms without marking the book modified, while
 * setHeader(String) and setFooter(String) also call modified(). copy() takes every field from
 * another instance, and init() clears everything and loads the default header and footer from
 * resources.
 */
package app.sheet;

import sheet.core.SheetResources;
import app.printing.PrintDriverSettings;
import sheet.core.CopyContext;
import sheet.core.NumberFormatSettings;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class PageHeaderFooter extends PrintDriverSettings implements HeadingVisibility
{
	final PageBreaks rowBreaks = new PageBreaks(this);
	final PageBreaks colBreaks = new PageBreaks(this);
		
	boolean	showGridLines;
	boolean showRowHeadings;
	boolean showColHeadings;
	
	String	header;
	String	footer;
	/**
	 * Starts at -1, copy() takes it from the source, and init() resets it to -1.
	 */
	private int 	firstPageNumber = -1;
	private int 	pageOrder = -1;
	
	final Sheet sheet;
	
	/**
	 * Codes of the left, center and right footer and header sections.
	 */
	private static String[] footerCodes = {"LF", "CF", "RF"};
	private static String[] headerCodes = {"LH", "CH", "RH"};

	/**
	 * Sections at index 0 to 2 for left, center and right, filled by splitParts or one at a time;
	 * null when no string is set.
	 */
	protected String[] footerParts;
	protected String[] headerParts;
	
	String rid;
	
	PageHeaderFooter(Sheet sheet) {
		this.sheet = sheet;
	}

	/**
	 * Only the sheet is resolved here; copy() transfers the other fields.
	 */
	protected PageHeaderFooter(PageHeaderFooter srcPGHeader, CopyContext context) {
		sheet  = (Sheet) srcPGHeader.sheet.getDstCopy(context);
	}
	
	@Override
	public void clear() {
		// The heading and gridline flags are left unchanged here.
		header = footer = null;
		footerParts = headerParts = null;
		rowBreaks.clear();
		colBreaks.clear();
	}
	
	public PageBreaks getColBreaks() {
		return colBreaks;
	}

	public String getFooter() {
		return footer;
	}

	public String getHeader() {
		return header;
	}

	public PageBreaks getRowBreaks() {
		return rowBreaks;
	}

	public boolean isShowColHeading() {
		return showColHeadings;
	}

	/**
	 * The page number is ignored, so every page gets the same setting.
	 */
	public boolean isShowColHeading(int pageNumber) {
	    return showColHeadings;
		      
	}
	
	public boolean isShowGridLines() {
		return showGridLines;
	}

	public boolean isShowRowHeading(int pageNumber) {
		return showRowHeadings;
	}
	
	public void setShowGridLines(boolean showLines) {
		showGridLines = showLines;
	}

	public void setShowRowHeading(boolean showRows) {
		showRowHeadings = showRows;
	}
	
	@Override
	public ResettableCopyable newInstance(CopyContext context)
	{
		return new PageHeaderFooter(this, context);
	}
	
	@Override
	public void copy(ValueComparable value, CopyContext context)
	{
		PageHeaderFooter src = (PageHeaderFooter) value;
		
		showGridLines   = src.showGridLines;
		showRowHeadings = src.showRowHeadings;
		showColHeadings = src.showColHeadings;
		
		// The Impl setters rebuild the section arrays from the source strings without marking the
		// workbook modified.
		setHeaderImpl(src.header);
		setFooterImpl(src.footer);
		firstPageNumber = src.firstPageNumber;
		pageOrder = src.pageOrder;
		
		rowBreaks.copy(src.rowBreaks);
		colBreaks.copy(src.colBreaks);
		
		super.copy(value, context);
	}
	
	@Override
	public void init(NumberFormatSettings lcInfo)
	{
		super.init(lcInfo);
		
		// Runs after the base init, wiping the header, footer and breaks before the defaults are
		// set.
		clear();
		
		showColHeadings = false;
		showRowHeadings = false; 
		showGridLines = false;
		
		SheetResources resources = SheetResources.getResources(sheet.getBook().getGroup(), lcInfo.m_lcidUI);

		// The default header and footer text is read from resources for the UI language and split
		// into sections.
		setHeaderImpl(resources.getString(1073741912));
		setFooterImpl(resources.getString(1073741913));
		
		pageOrder = -1;
		firstPageNumber = -1;
	}
	
	
	@Override
	public void modified()
	{
		// A plain modification marks the book modified without notifying the sheet.
		markModified(false);
	}
	
	
	/**
	 * Marks the workbook as modified.
	 * <br>
	 * @param headingsOnly       <code>true</code> also refreshes the sheet
	 */
	void markModified(boolean headingsOnly)
	{
		if (sheet != null) {
			// The book receives the inverse of headingsOnly, so a headings-only change passes
			// false here and triggers a sheet notification instead.
			sheet.m_book.modified(!headingsOnly);      // mark workbook modified
			
			if (headingsOnly)
				sheet.notifyChanged(false, false, false);
		}
	}
	
	void setHeadingFlags(boolean showRow, boolean showCol)
	{
		showRowHeadings = showRow;
		showColHeadings = showCol;
	}
	
	public boolean isShowRowHeading()
	{
		return showRowHeadings;
	}
	
	public boolean isShowRowHeadings()
	{
		return showRowHeadings;
	}
	
	public void setShowRowHeadings(boolean showRowHeadings)
	{
		this.showRowHeadings = showRowHeadings;
	}
	
	public boolean isShowColHeadings()
	{
		return showColHeadings;
	}
	
	public void setShowColHeadings(boolean showColHeadings)
	{
		this.showColHeadings = showColHeadings;
	}
	
	public void setFooter(String footer)
	{
		setFooterImpl(footer);
		modified();
	}
	
	public void setFooterImpl(String footer)
	{
		this.footer = footer;
		// The footer field is assigned again inside setFullFooterString, so the whole string and
		// the sections match afterwards.
		setFullFooterString(footer);
	}
	
	public void setHeader(String header)
	{
		setHeaderImpl(header);
		modified();
	}
	
	public void setHeaderImpl(String header)
	{
		this.header = header;
		setFullHeaderString(header);
	}
	
	public String getFullFooterString()
	{
		// Built from the sections, so it reflects per-section edits made through setFooter(int,
		// String) that leave the footer field untouched.
		return joinParts(footerParts);
	}
	
	public void setFullFooterString(String fullFooter)
	{
		footer = fullFooter;
		// A null string clears the sections, while an empty string gives three empty sections.
		footerParts = fullFooter == null ? null : splitParts(fullFooter);
	}
	
	public String getFullHeaderString()
	{
		return joinParts(headerParts);
	}
	
	public void setFullHeaderString(String fullHeader)
	{
		header = fullHeader;
		headerParts = fullHeader == null ? null : splitParts(fullHeader);
	}
	
	private String joinParts(String[] strings)
	{
		// With no sections the result is an empty string, never null.
		if (strings == null)
			return "";
		
		String result = "";
		// Null or empty sections are left out, so sections {"", "Title", ""} give "&CTitle".
		if (strings[0] != null && strings[0].length() > 0) {
			result += "&L" + strings[0];
		}
		
		if (strings[1] != null && strings[1].length() > 0) {
			result += "&C" + strings[1];
		}
		
		if (strings[2] != null && strings[2].length() > 0) {
			result += "&R" + strings[2];
		}
		
		return result;
	}
	
	private String[] splitParts(String fullString)
	{
		// Each section defaults to an empty string, so an empty input returns three empty
		// sections.
		String[] result = {"", "", ""};
		
		int length = fullString.length();
		
		if (length != 0) {
			String fullString2= fullString;
			
			int leftPos   = fullString2.indexOf("&L");
			int centerPos = fullString2.indexOf("&C");
			int rightPos  = fullString2.indexOf("&R");		
			
			// For example "Page 1", which has no codes, becomes the center section.
			if ((leftPos == centerPos) && (centerPos == rightPos) && (rightPos == -1)) {
				// no section codes: everything goes to the center
				result[1] = fullString;
				return result;
			}
			
			if (leftPos >= 0) {
				int end = length;
				
				// The left section ends at the next code that follows &L; for example "&LA&CB&RC"
				// splits into A, B and C.
				if (centerPos > leftPos) {
					end = centerPos;
				}
				else if (rightPos > leftPos) {
					end = rightPos;
				}
				
				result[0] = fullString2.substring(leftPos + 2, end);
			}
			
			if (centerPos >= 0) {
				int end = length;
				
				if (rightPos > centerPos) {
					end = rightPos;
				}
				
				result[1] = fullString2.substring(centerPos + 2, end);
				
				// text before the center code without a left code belongs to the left section
				if (centerPos > 0 && leftPos < 0) {
					result[0] = fullString2.substring(0, centerPos);
				}
			}
			
			if (rightPos >= 0) {
				result[2] = fullString2.substring(rightPos + 2, length);
				
				// Likewise, text before &R with no other code goes to the center, so "X&RY" gives
				// center X and right Y.
				if (rightPos > 0 && centerPos < 0 && leftPos < 0) {
					result[1] = fullString2.substring(0, rightPos);
				}
			}
		}
		
		return result;
	}
	
	public void setHeader(int part, String adr) {
		// Sections are created on demand as nulls, which joinParts skips, and part must be 0, 1 or
		// 2. Only the sections change, not the header field, so getHeader and getFullHeaderString
		// can differ afterwards.
		if(headerParts == null)
			headerParts = new String[3];
		
		headerParts[part] = adr;
	}
	
	public void setFooter(int part, String adr) {
		if(footerParts == null)
			footerParts = new String[3];
		
		footerParts[part] = adr;
	}
	
	public String getRID() {
		return rid;
	}

	public void setRID(String str) {
		rid = str;
	}
}
