/*
 * Represents one link on a sheet: a link string with a numeric type, optional show text and
 * tooltip, and the cell rectangles it covers. The rectangles live in an AnchorRegion whose areas
 * are all HyperlinkAnchor objects, and each anchor is also entered in the sheet's anchor index, so
 * adding or removing ranges must keep both in step. insertRange and deleteAnchor do this by
 * pulling out the touching anchors, merging or subtracting, and re-inserting the result.
 * getQualifiedLink turns relative paths and URLs into full ones using the book's hyperlink base or
 * the book's own folder. Nested classes handle anchor copying, type keywords, typed arrays and a
 * locking read API.
 */
package app.hyperlink;

import app.richtext.RTree;

import app.sheet.Anchor;
import app.sheet.AnchorBase;
import app.sheet.CellArea;
import app.sheet.CellRange2;
import app.sheet.CellRegion;
import app.sheet.CopyOptions;
import app.sheet.CopyUtil;
import app.sheet.HyperlinkInfo;
import app.sheet.Sheet;

import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.KeywordTable;
import sheet.core.MutableText;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.StringUtils;
import sheet.core.ValueComparable;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

public class Hyperlink extends DstCopyable
{
	private final Sheet sheet ;
	private int type ;
	private String linkString ;
	private String showString;
	private String toolTip ;
	/**
	 * Scratch rectangle shared by the anchors' cloneAtOffset and getFragmentAnchor; its contents
	 * only mean something within a single call.
	 */
	private final CellRange2 workArea = new CellRange2();
	/**
	 * Every area created in this region is a HyperlinkAnchor (see AnchorRegion.newArea), which is
	 * what lets getAnchor, findExact and findContaining cast their areas.
	 */
	private final AnchorRegion anchorRegion;
	/**
	 * Created lazily by getAPI; being transient, it is not serialized and is rebuilt on the first
	 * request after deserialization.
	 */
	private transient Api api;
	
	protected Hyperlink( Sheet sheet )
	{
		this.sheet = sheet ;		
		anchorRegion = new AnchorRegion();
	}
	
	/**
	 * Anchors the range first and sets the fields afterwards, so that initCellText can write
	 * linkString into the top-left cell when that cell has no text.
	 */
	public Hyperlink( Sheet sheet, int row1, int col1, int row2, int col2, int type, String link, String toolTip)
	{
		this( sheet ) ;
		addRegion( row1, col1, row2, col2 ) ;
		this.type = type ;
		linkString = link ;
		this.toolTip = toolTip ;
		initCellText();
	}
	
	
	@Override
	public ResettableCopyable sharedNewInstance(CopyContext copyContext)
	{
		CopyOptions copyOptions = (CopyOptions)copyContext ;
		// A plain copy stays on this link's sheet; undo or a copy between sheets builds the new
		// link on the destination sheet instead.
		Sheet sheet = !copyOptions.isUndo() && !copyOptions.isCopyBetweenSheets()
									? getSheet() 
									: copyOptions.getDstSheet() ;
		return new Hyperlink( sheet ) ;
	}
	
	
	@Override
	public void sharedCopy(ValueComparable valueComparableFrom, CopyContext copyContext)
	{
		Hyperlink hyperlink = (Hyperlink)valueComparableFrom;
		this.type = hyperlink.type ;
		linkString = hyperlink.linkString ;
		showString = hyperlink.showString;
		toolTip = hyperlink.toolTip ;

		// The scalar fields are copied before the anchor region and the base class runs last; the
		// sheet is not copied, because sharedNewInstance already fixed it.
		anchorRegion.copy( hyperlink.anchorRegion, copyContext) ;
		
		super.sharedCopy(valueComparableFrom, copyContext) ;
	}
	
	@Override
	public boolean equals(ValueComparable valueComparable)
	{
		Hyperlink hyperlink = (Hyperlink)valueComparable ;
		// Equality looks only at the type and the link, show and tooltip strings, so two links
		// over different cells or on different sheets can compare equal.
		boolean a = type == hyperlink.type;
		boolean b = StringUtils.equals( linkString, hyperlink.linkString );
		boolean c = StringUtils.equals( showString, hyperlink.showString );
		boolean d = StringUtils.equals( toolTip, hyperlink.toolTip );
		return a && b && c && d;
	}
	
	
	public Sheet getSheet()
	{
		return sheet ;
	}


//*! ========== Area
	
	private int areaCount()
	{
		return anchorRegion.getAreaCount() ;
	}

	
	private CellRange2 getArea( int n )
	{
		return anchorRegion.getArea( n ) ;
	}

	
//*! ========== Anchoring
	
	protected boolean intersects( int row1, int col1, int row2, int col2 )
	{
		return anchorRegion.intersects( row1, col1, row2, col2 ) ;
	}

	
	 public HyperlinkAnchor getAnchor()
	{
		return (HyperlinkAnchor)getArea( 0 ) ;
	}

	 
	 	public CellArea getBounds()
		{
			return anchorRegion.getBounds() ;
		}
	

	protected void relocate( CellArea cellArea )
	{
		// Every area lies inside the bounds, so removing the bounds clears the whole current
		// coverage before the new area is added and the link is registered with the sheet again.
		removeRange( getBounds() ) ;
		addRange( cellArea );
		getSheet().addHyperlink( this );
	}

	/**
	 * Returns the text after the last '#', or null when there is no '#' or nothing follows it; for
	 * example "book.xls#Sheet1!A1" gives "Sheet1!A1".
	 */
	protected static String getSubAddress(String extref)
	{
		String subAddress;
		int pos = extref.lastIndexOf("#");
		if(pos<0)
				return null;
	    subAddress = extref.substring(pos + 1);
		if(subAddress.length()>=1)
				return subAddress;
		
		return null;
	}
	
	/**
	 * Returns the text between the first '[' and the first ']', or null when either one is
	 * missing, the brackets are empty, or ']' comes first; "[Book1.xls]Sheet1!A1" gives
	 * "Book1.xls".
	 */
	protected static String extractBracketed( String link)
	{
		int pos1=link.indexOf("[");
		if (pos1<0) return null;
		int pos2=link.indexOf("]");
		if (pos2<0) return null; //invalid input
		if (pos2-pos1>1) return link.substring(pos1+1,pos2); 
		return null;
	}

	/**
	 * Drops everything up to and including the first ']' only when extractBracketed finds
	 * non-empty brackets; "[Book1.xls]Sheet1!A1" becomes "Sheet1!A1".
	 */
	private static String stripBracketPrefix(String link) {
		String bracketContent = extractBracketed(link);
		if (bracketContent != null) {
			return link.substring(link.indexOf("]") + 1);
		}
		return link;
	}

	/**
	 * Counterpart of getSubAddress: returns the text before the last '#', the whole string when
	 * there is no '#', and null when '#' is the first character, as in "#A1".
	 */
	public static String getFileName(String extref)
	{
		String fileName;
		int pos = extref.lastIndexOf("#");
		if(pos<0)
				return extref;
	    fileName = extref.substring(0,pos);
		if(fileName.length()>=1)
				return fileName;
		
		return null;
	}

	protected static String replaceAll(String str, String pattern, String newpattern)
	{
		// Each pass rescans from the start of the rebuilt string, so this check is what ends the
		// loop when callers pass File.separator as both pattern and replacement, as happens with
		// "/" where "/" is the platform separator.
		if (pattern.equals(newpattern))
			return str;

		int pos = str.indexOf(pattern);
		int len = pattern.length();
		while (pos >= 0)
		{
			str = str.substring(0, pos) + newpattern + str.substring(pos + len);
			pos = str.indexOf(pattern);
		}
		return str;
	}

	/**
	 * Joins the parts with exactly one separator between them. If one side already has it, the
	 * parts are simply concatenated; if neither has it, the separator is inserted; if both have
	 * it, it is dropped from the relative part. With "\", "C:\docs" and "a.xls" give
	 * "C:\docs\a.xls", and so do "C:\docs\" and "\a.xls". An empty base counts as ending with the
	 * separator, because both index values are -1.
	 */
	private static String joinPath(String basePath, String relativePath, String sep) {
		int sepLen = sep.length();
		boolean baseEndsWithSep = (basePath.length() - sepLen == basePath.lastIndexOf(sep));
		boolean relStartsWithSep = (relativePath.indexOf(sep) == 0);
		if (baseEndsWithSep != relStartsWithSep) {
			return basePath + relativePath;
		} else if (!baseEndsWithSep) {
			return basePath + sep + relativePath;
		} else {
			return basePath + relativePath.substring(sepLen);
		}
	}

	/**
	 * Splits off any "#sub" suffix, converts both kinds of slash to the platform separator, and
	 * tries two bases in order, reattaching the suffix to whatever it returns. The hyperlink base
	 * wins when the joined file exists or the book has no name. Otherwise the folder of the book's
	 * name is used without checking that the file exists. Returns null when neither base applies.
	 */
	private static String resolveFilePath(Sheet sheet, String fileName) {
		String subAddress = getSubAddress(fileName);
		String suffix;
		if (subAddress == null) {
			suffix = "";
		} else {
			suffix = "#" + subAddress;
			fileName = getFileName(fileName);
		}
		String normalizedName = replaceAll(replaceAll(fileName, "\\", File.separator), "/", File.separator);
		String hyperlinkBase = sheet.getBook().getHyperlinkBase();
		if (hyperlinkBase != null) {
			String normalizedBase = replaceAll(replaceAll(hyperlinkBase, "\\", File.separator), "/", File.separator);
			// Errors while building or checking the path are swallowed so that the book-folder
			// fallback still runs.
			try {
				File file = new File(joinPath(normalizedBase, normalizedName, File.separator));
				if (file.exists() || sheet.getBook().getName() == null) {
					return file.getAbsolutePath() + suffix;
				}
			} catch (Exception exception) {
			}
		}
		String workbookName = sheet.getBook().getName();
		if (workbookName != null) {
			String normalizedWorkbookName = replaceAll(replaceAll(workbookName, "\\", File.separator), "/", File.separator);
			// The folder is everything before the last separator; a book name without a folder
			// gives no base, and the method returns null.
			int sepIndex = normalizedWorkbookName.lastIndexOf(File.separator);
			if (sepIndex >= 0) {
				String basePath = normalizedWorkbookName.substring(0, sepIndex);
				try {
					File file = new File(joinPath(basePath, normalizedName, File.separator));
					return file.getAbsolutePath() + suffix;
				} catch (Exception exception) {
				}
			}
		}

		return null;
	}

	/**
	 * True only when the path from resolveFilePath exists; a null resolution or an error while
	 * checking counts as missing.
	 */
	protected static boolean fileExists(Sheet sheet, String fileName) {
		String resolvedPath = resolveFilePath(sheet, fileName);
		if (resolvedPath == null) {
			return false;
		}
		try {
			File file = new File(resolvedPath);
			return file.exists();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * URL form of resolveFilePath: slashes become "/" and the hyperlink base is tried first. An
	 * unnamed book takes the joined URL as it is. Otherwise the URL is opened and the stream
	 * closed at once, and the URL is kept only if opening succeeds. Failing that, the folder of
	 * the book name is joined, and as a last resort the normalized URL is returned alone.
	 */
	private static String resolveUrl(Sheet sheet, String url)
	{
		String subAddress = getSubAddress(url);
		String suffix;
		if (subAddress == null) {
			suffix = "";
		} else {
			suffix = "#" + subAddress;
			url = getFileName(url);
		}
		String normalizedUrl = replaceAll(replaceAll(url, "\\", "/"), File.separator, "/");
		String hyperlinkBase = sheet.getBook().getHyperlinkBase();
		if(hyperlinkBase != null) {
			String normalizedBase = replaceAll(replaceAll(hyperlinkBase, "\\", "/"), File.separator, "/");
			String fullUrl = joinPath(normalizedBase, normalizedUrl, "/");
			if(sheet.getBook().getName() == null)
				return fullUrl + suffix;
			try {
				InputStream is = new URL(fullUrl).openStream();
				if(is != null) {
					is.close();
					return fullUrl + suffix;
				}
			} catch(Exception exception) {

			}
		}
		String workbookName = sheet.getBook().getName();  
		if(workbookName != null) {
			String normalizedWorkbookName = replaceAll(replaceAll(workbookName, "\\", "/"), File.separator, "/");
			int sepIndex = normalizedWorkbookName.lastIndexOf("/");
			if(sepIndex >= 0) {
				String basePath = normalizedWorkbookName.substring(0, sepIndex);
				return joinPath(basePath, normalizedUrl, "/") + suffix;
			}
		}

		return normalizedUrl + suffix;

	}
	
	// Types: 0 intra-document, 1/2 absolute/relative url, 3/4 absolute/relative file path, 5 network path
	public int getQualifiedType()
	{
		// Folds each absolute/relative pair into a single code, so callers can tell the kind of
		// target without caring how it was written; unknown types give -1.
		switch( type )
		{
		case 0:
			return 0 ;
			
		case 1:
		case 2:
			return 1 ;
			
		case 3:
		case 4:
			return 2 ;
			
		case 5:
			return 3 ;
		}
		
		return -1 ;
	}

	/**
	 * Builds the full target for the link type. For an intra-document link with a bracketed file
	 * name, the name is replaced by its resolved path when the file exists, so
	 * "[Book1.xls]Sheet1!A1" becomes "[" plus the absolute path plus "]Sheet1!A1"; if the file is
	 * missing, only the separators are normalized. Absolute URLs get forward slashes and relative
	 * URLs go through resolveUrl. Absolute paths get platform separators, and relative paths are
	 * resolved, falling back to the raw string. Network paths and unknown types return linkString
	 * unchanged.
	 */
	public String getQualifiedLink()
	{
			
	
		switch( type )
		{
		case 0:
		{
			String bracketed = extractBracketed(linkString);
			if (bracketed!=null){
				if (fileExists(getSheet(), bracketed)) {
					String retval = stripBracketPrefix(linkString);	
					StringBuilder result = new StringBuilder();
					result.append("[");						
					result.append(resolveFilePath(getSheet(),bracketed));					
					result.append("]");
					result.append(retval);
					return result.toString();
				}
				else
					return replaceAll(replaceAll(linkString, "\\", File.separator), "/", File.separator);					
			}
			
			return( linkString );
		}
			
		case 1:
			return replaceAll(replaceAll(linkString, File.separator, "/" ),"\\","/") ;
			
		case 2:
			return resolveUrl(getSheet(), linkString);
			
		case 3:
			return replaceAll(replaceAll(linkString, "\\", File.separator ),"/",File.separator) ;

		case 4: {
			String resolvedPath = resolveFilePath(getSheet(), linkString);
			if (resolvedPath != null) {
				return resolvedPath;
			}
			// A null resolution breaks out of the switch so that the raw linkString is returned.
			break;
		}
		}
			
		return linkString ;
	}


	public String getToolTipText()
	{
		// An explicit tooltip takes priority; otherwise the qualified link is shown, which for
		// relative types may touch the file system or the network.
		if(toolTip != null)
			return toolTip;
		return getQualifiedLink();
	}
	

	public void setToolTip(String tt )
	{
		toolTip = tt ;
	}

	
	
	public void setType(int t )
	{
		type = t ;
	}

	
	public void setLinkString( String s )
	{
		linkString = s ;
	}

	
	private void initCellText()
	{
		// Fills only an empty top-left cell of the bounds, so text already in that cell is kept;
		// any failure while reading or writing the cell is ignored.
		try
		{
			Sheet sheet = getSheet() ;
			if(sheet != null)
			{
				CellArea bounds = getBounds() ;
				
				String text = sheet.getText( bounds.getRow1(), bounds.getCol1() ) ;

				// we'll go with the link-string if there is no text in the cell.
				if ( ( null==text) || (text.length() < 1) )
					sheet.setText( bounds.getRow1(), bounds.getCol1(), linkString);
			}
		}
		catch( Exception exception )
		{
		}
	}
	
	private CellRange2 addArea(int row1, int col1, int row2, int col2)
	{
		return anchorRegion.add(row1, col1, row2, col2);
	}

	/**
	 * Gathers the anchors of this link in the sheet's anchor index that intersect the rectangle.
	 * The returned region holds the same anchor objects, added through addDirect, and the iterator
	 * is closed to release its hold on the index.
	 */
	private CellRegion collectAnchors(int row1, int col1, int row2, int col2)
	{

		CellRegion region = new AnchorRegion();
		AnchorIterator aExistingLinksIter = new AnchorIterator();

		while (aExistingLinksIter.hasNext()) {
			HyperlinkAnchor hLinkAnc = aExistingLinksIter.next();
			if (hLinkAnc.intersects(row1, col1, row2, col2))
				region.addDirect(hLinkAnc);
		}
		aExistingLinksIter.close();
		return region;
	}

	/**
	 * Adds a rectangle while keeping the touching or overlapping areas of this link merged. With
	 * expand, the rectangle is grown by one cell on each side so that adjacent anchors are found.
	 * If there are none, a fresh anchor is added to the region and inserted into the sheet.
	 * Otherwise those anchors are taken off, the new rectangle is coalesced with them, and the
	 * result is re-added with expand off so that the re-insertion does not start another merge.
	 * For example, an existing anchor over A1 and a new A2 are coalesced together.
	 */
	private void insertRange( int row1, int col1, int row2, int col2, boolean expand )
	{
		CellRegion selectedLinks = null;
		
		// Adjust the range for the up, down, left and right to include adjacent touching values
		// then check to see if a range is found
		if (expand && this.areaCount() > 0 ) {
			int row1Minus1 = row1;
			int col1Minus1 = col1;
			int row2PLus1 = row2;
			int col2PLus1 = col2;

				// Growth stops at row and column 0 and at the largest indices, so the grown
				// rectangle never leaves the valid range.
				if (row1 != 0)
					row1Minus1--;
				if (col1 != 0)
					col1Minus1--;
				// stop at the maximum row and column
				if (row2 != 1073741823)
					row2PLus1++;
				if (col2 != 32767)
					col2PLus1++;

				selectedLinks = collectAnchors(row1Minus1, col1Minus1, row2PLus1, col2PLus1);

		}

		if (selectedLinks == null || selectedLinks.getAreaCount() == 0) {
			HyperlinkAnchor area = (HyperlinkAnchor)anchorRegion.add( row1, col1, row2, col2);
			area.insertAnchor( sheet, true );
		}else{
			// We found a set of CellAreas that are connected - now join them
			removeAnchors(selectedLinks);

			// combine them and recalc
			selectedLinks.add(row1, col1, row2, col2, CellRegion.Coalesce.YES);

			// Add the new set
			addAreas(selectedLinks, false);
		}

	}
	
	protected void addRegion( int row1, int col1, int row2, int col2 )
	{
		
		// Always merges with the touching areas of this link.
		insertRange( row1, col1, row2, col2, true );
	}
	
	public void addRange( CellArea cellArea )
	{
		addRegion( cellArea.getRow1(), cellArea.getCol1(), cellArea.getRow2(), cellArea.getCol2() ) ;
	}

	
	public void removeRange( CellArea cellArea )
	{
		// Passes fromSheet false, so the anchor's own sheet deletion is skipped here;
		// AnchorRegion.removeArea still takes the anchor off the sheet.
		deleteAnchor( cellArea, false ) ;
	}

	
	private void addAreas( CellRegion region, boolean expand)
	{
		// Re-inserts each area of the region in turn; callers pass expand false because the areas
		// have just been merged or cut.
		for (Iterator i = region.getAreas().iterator(); i.hasNext();)
		{
			CellRange2 cellRange = (CellRange2) i.next() ;
			insertRange(cellRange.getRow1(), cellRange.getCol1(), cellRange.getRow2(), cellRange.getCol2(), expand);
		}
	}

	
	protected void deleteAnchor( CellArea cellArea, boolean fromSheet )
	{
		// An area that exactly matches an anchor removes that anchor. Otherwise every anchor of
		// this link that intersects the area is removed, the area is subtracted from them, and the
		// remainder is re-added. For example, an anchor over A1:C1 with B1 deleted leaves two
		// anchors, A1 and C1. fromSheet decides whether the anchor's own sheet deletion runs
		// first.
		HyperlinkAnchor hyperlinkAnchor = findExact( cellArea ) ;
		if(hyperlinkAnchor != null)
		{
			if( hyperlinkAnchor.isOnSheet() && fromSheet)
			{
				hyperlinkAnchor.deleteAnchor(getSheet(), fromSheet) ;
			}
			
			anchorRegion.removeArea( hyperlinkAnchor ) ;
		}
		else
		{
			CellRegion callSet = collectAnchors(cellArea.getRow1(), cellArea.getCol1(), cellArea.getRow2(), cellArea.getCol2());
			removeAnchors(callSet);
			callSet.subtract(cellArea);
			addAreas(callSet, false);
		}
	}
	
	private void removeAnchors(CellRegion region)
	{
		// Each area goes through deleteAnchor with fromSheet true, so the matching anchors leave
		// both this region and the sheet's index.
		for (Iterator i = region.getAreas().iterator(); i.hasNext();)
		{
			CellArea callArea = (CellArea) i.next();
			deleteAnchor(callArea, true);
		}
	}


	public int getType()
	{
		return type ;
	}
	

	public String getLinkString() 
	{
		return linkString ;
	}


	public String getToolTipString() 
	{
		return toolTip ;
	}


	public String getRange()
	{
		MutableText t = new MutableText() ;
		t.clear() ;
		CellArea bounds = getBounds() ;
		// Formats the bounding box of all areas, not each area separately.
		CopyUtil.formatArea(getSheet(), bounds.getRow1(), bounds.getCol1(), bounds.getRow2(), bounds.getCol2(), true, true, true, true, false, t ) ;

		return t.toString();
	}
	

//*! ========== Private
	
	private HyperlinkAnchor findExact( CellArea cellArea )
	{
		// Linear scan that returns the first anchor whose range equals the area, or null.
		int n = areaCount() ;
		for ( int i=0; i<n; i++ )
		{
			HyperlinkAnchor hyperlinkAnchor = (HyperlinkAnchor)getArea( i ) ;
			CellArea candidate = hyperlinkAnchor.getRangeDirect() ;
			if ( candidate.equals( cellArea ) )
			{
				return hyperlinkAnchor ;
			}
		}
		
		return null ;
	}

	
	private HyperlinkAnchor findContaining( CellArea area )
	{
		// Returns the first anchor whose range contains the area, or null; getFragmentAnchor uses
		// this after coalescing to find where a range ended up.
		int n = areaCount() ;
		for ( int i=0; i<n; i++ )
		{
			HyperlinkAnchor hyperlinkAnchor = (HyperlinkAnchor)getArea( i ) ;
			CellArea candidate = hyperlinkAnchor.getRangeDirect() ;
			if ( candidate.contains( area ) )
			{
				return hyperlinkAnchor ;
			}
		}
		
		return null ;
	}

	
	private HyperlinkAnchor newAnchor( int row1, int col1, int row2, int col2 )
	{
		return new HyperlinkAnchor( getSheet(), row1, col1, row2, col2 ) ;
	}

	
	private HyperlinkAnchor emptyAnchor()
	{
		return newAnchor( 0, 0, 0, 0 ) ;
	}
	
	

//*! ========== Anchor subclass
	
	public class HyperlinkAnchor extends AnchorBase
	{
		private HyperlinkAnchor( Sheet sheet, int row1, int col1, int row2, int col2 )
		{
			// Registers with the hyperlink anchor kind, which is the key AnchorIterator uses to
			// query the sheet's index.
			super( sheet, row1, col1, row2, col2, eHyperlink, 272 ) ;
		}

		
		private Hyperlink hyperlink()
		{
			return Hyperlink.this ;
		}


		/**
		 * Copies only within the same sheet; the new link is registered and its anchor is
		 * returned.
		 */
		@Override
		protected ValueComparable duplicate( CopyContext copyContext )
		{
			CopyOptions copyOptions = (CopyOptions)copyContext ;
			Sheet sheet = !copyOptions.isUndo() && !copyOptions.isCopyBetweenSheets()
										? hyperlink().getSheet() 
										: copyOptions.getDstSheet() ;
			
			if (sheet == hyperlink().getSheet())
			{
				// within the same sheet --
				Hyperlink hyperlink = new Hyperlink( sheet ) ;
				// Copies this whole link, all of its areas included, before registering the copy
				// with the sheet.
				hyperlink.copy( hyperlink(), copyContext ) ;
				sheet.addHyperlink( hyperlink ) ;
				return hyperlink.getAnchor() ;
			}
			
			// copying a hyperlink is only done within a given sheet
			return null ;
		}


		@Override
		public Anchor cloneAtOffset(CopyContext copyContext, int rowOffset, int colOffset)
		{
			// On the same sheet, the whole link is copied, its first anchor is moved by the
			// offsets, and the copy is registered. Across sheets, the range is shifted inside
			// workArea and the destination sheet builds a new link from the link string, type and
			// tooltip; the show text is not carried over. For example, an anchor at row 1, col 1
			// with offsets 2 and 1 lands at row 3, col 2.
			CopyOptions copyOptions = (CopyOptions)copyContext ;
			Sheet sheet = !copyOptions.isUndo() && !copyOptions.isCopyBetweenSheets()
									? hyperlink().getSheet()
									: copyOptions.getDstSheet() ;

			if (sheet == hyperlink().getSheet())
			{
				// within the same sheet --
				Hyperlink hyperlink = new Hyperlink( sheet ) ;
				hyperlink.copy( hyperlink(), copyContext ) ;
				hyperlink.getAnchor().offset(rowOffset, colOffset) ;
				sheet.addHyperlink( hyperlink ) ;
				return hyperlink.getAnchor() ;
			}
			
			// copying between sheets --			
			workArea.copy( getRangeDirect() ) ;
			workArea.add( rowOffset, colOffset );
			
			try 
			{
				HyperlinkAnchor hyperlinkAnchor = sheet.addHyperlink(
						   workArea.getRow1(),
						   workArea.getCol1(),
						   workArea.getRow2(),
						   workArea.getCol2(),
						   linkString, type, toolTip ).getAnchor() ;
			// The new anchor is taken off the destination sheet before it is returned; a
			// SheetException from the sheet ends in null.
			hyperlinkAnchor.deleteAnchor( sheet, true ) ;

			return hyperlinkAnchor;
			}
			catch( SheetException kf ) 
			{
			}
			
			return null ;
		}


		@Override
		public Anchor getClonedAnchor( CopyContext copyContext )
		{
			CopyOptions copyOptions = (CopyOptions)copyContext ;
			Sheet dstSheet = copyOptions.getDstSheet() ;
			
			// Finds the clone by position: the first link on the destination sheet that covers
			// this anchor's range, and that link's first area. A link must already exist there.
			CellRange2 cellRange = getRangeDirect() ;
												
			Hyperlink hyperlink = dstSheet.getHyperlinks( cellRange ).getHyperlink( 0 ) ;
			HyperlinkAnchor hyperlinkAnchor = (HyperlinkAnchor)hyperlink.getArea( 0 ) ;
			
			return hyperlinkAnchor ;
		}

		
		@Override
		public boolean copiesWithCells( short copyOption )
		{
			// Requires both the base rule and bit 4 of the copy option.
			return super.copiesWithCells( copyOption ) && (copyOption & 4) != 0 ;
		}


		@Override
		public boolean diesWithCells( short copyOption )
		{
			// Requires both the base rule and bit 1 of the copy option.
			return super.diesWithCells( copyOption ) && (copyOption & 1) != 0 ;
		}


		@Override
		protected void onDeleted()
		{
			// Drops this area if it is still present, then removes the whole link from the sheet,
			// even when the link still has other areas.
			if (anchorRegion.hasArea(this)) {
				anchorRegion.removeArea(this);
			}
			hyperlink().getSheet().removeHyperlink( hyperlink() ) ;
		}



		@Override
		protected CellRange2.Array createFragments( int fromRow, int fromCol, int toRow, int toCol )
		{
			// Splits this anchor's range, removes the range from the region, and adds each piece
			// back as a new live anchor of the same link. The returned array holds those live
			// anchors, not the raw pieces from fragment.
			CellRange2.Array result = getRangeDirect().fragment( fromRow, fromCol, toRow, toCol ) ;

			anchorRegion.subtract( getRangeDirect() ) ;

			Hyperlink hyperlink = hyperlink() ;

			int n = result.getSize() ;
			CellRange2.Array liveAreas = new CellRange2.Array() ;
			for ( int i=0; i<n; i++ )
			{
				CellRange2 area = result.get( i ) ;
				CellRange2 liveArea = hyperlink.addArea(
						area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2() ) ;
				liveAreas.add( liveArea ) ;
			}

			return liveAreas ;
		}


		@Override
		protected Anchor getFragmentAnchor()
		{
			// The range is saved before coalescing, because merging may replace or change the
			// anchors. While more than one area remains there is no single anchor and null is
			// returned; otherwise the method returns the area that contains the saved range.
			workArea.copy( getRangeDirect() ) ;
			anchorRegion.coalesce() ;

			if ( areaCount() > 1 ) return null ;
			
			return findContaining( workArea ) ;
		}		
	}
	
	
//*! ========== AnchorRegion subclass
	
	private class AnchorRegion extends CellRegion
	{
		@Override
		protected CellRange2 newArea()
		{
			return emptyAnchor() ;
		}


		@Override
		protected void removeArea( CellRange2 area)
		{
			// Besides dropping the area, an anchor that is still on the sheet is deleted from it,
			// which keeps the region and the sheet index in step.
			super.removeArea( area ) ;

			HyperlinkAnchor anchor = (HyperlinkAnchor)area ;
			if (anchor.isOnSheet())
				anchor.deleteAnchor(Hyperlink.this.getSheet(), false);
		}		
	}
	
//*! ========== AnchorIterator subclass
	// iterates over the sheet's hyperlink anchors that belong to this hyperlink
	private class AnchorIterator
	{
		private final RTree.Iterator rtreeIterator;
		private HyperlinkAnchor nextAnchor;

		private HyperlinkAnchor advance()
		{
			// Skips anchors of other hyperlinks in the sheet's index and returns the next anchor
			// of this link, or null at the end.
			while (rtreeIterator.next())
			{
				HyperlinkAnchor anchor = (HyperlinkAnchor) rtreeIterator.get();
				Hyperlink thisHLink = anchor.hyperlink();

				if (thisHLink == Hyperlink.this) { // if we haven't hit end and same link, return next
					return anchor;
				}
			}
			return null;
		}

		protected boolean hasNext()
		{
			return nextAnchor != null;
		}

		protected HyperlinkAnchor next()
		{
			// Returns the prefetched anchor and fetches the following one, which is why hasNext is
			// just a null check.
			HyperlinkAnchor retval = nextAnchor;
			nextAnchor = advance();
			return retval;
		}

		protected void close()
		{
			// Must be called when iteration is done, to release the index iterator.
			rtreeIterator.release();
		}

		AnchorIterator()
		{
			rtreeIterator = sheet.m_anchors.getIterator( HyperlinkAnchor.eHyperlink );
			// Primes nextAnchor so that the first hasNext answers correctly.
			nextAnchor = advance();
		}

	}
	
	//*! ========== Type Map subclass

	public final static class HyperlinkTypeMap extends KeywordTable
	{
		private final static HyperlinkTypeMap INSTANCE = new HyperlinkTypeMap() ;
		
		/**
		 * The keyword codes match the type values listed above getQualifiedType; lookups ignore
		 * case, and unknown words map to -1.
		 */
		private HyperlinkTypeMap()
		{
			addKeyword( "absoluteurl",       1 ) ;
			addKeyword( "relativeurl",       2 ) ;
			addKeyword( "absolutefilepath",  3 ) ;
			addKeyword( "relativefilepath",  4 ) ;
			addKeyword( "networkfilepath",   5 ) ;
			addKeyword( "intradocument",     0 ) ;
		}
		
		
		@Override
		public int invalidValue()
		{
			return (short)-1 ;
		}
		
		
		@Override
		public boolean isCaseSensitive()
		{
			return false ;
		}
	}

//*! ========== Array subclass
	
	public static class Array extends ObjectArray2
	{
		private Hyperlink[] items ;
		
		
		@Override
		public ResettableCopyable newInstance( CopyContext copyContext )
		{
			return new Hyperlink.Array() ;
		}

		
		@Override
		protected void setElements( Object[] objects )
		{
			super.setElements( objects ) ;
			// Keeps a typed view of the backing array that the base class holds.
			items = (Hyperlink[])objects ;
		}

		
		public Array()
		{
			// The element class is loaded once by name and cached; a failed load leaves the cache
			// null, so later arrays try the load again.
			super( cachedClass != null ? cachedClass : ( cachedClass = loadClass( "app.hyperlink.Hyperlink" ) ) ) ;
		}
	}
	
	
	static Class cachedClass ;
	
	
	static Class loadClass( String name )
	{
		try
		{
			// A failed load is printed and swallowed, and null is returned.
			return Class.forName( name ) ;
		}
		catch ( ClassNotFoundException ign )
		{
			ign.printStackTrace() ;
		}
		
		return null ;
	}
	
	
	

//*! ========== API (concrete)

	protected class Api implements HyperlinkInfo
	{
		public final void getLock()
		{
			// Every getter below brackets its read with this lock and its release.
			getSheet().getLock() ;
		}

		
		public final void releaseLock()
		{
			getSheet().releaseLock() ;
		}


		private Hyperlink hyperlink()
		{
			return Hyperlink.this ;
		}

		
		public int getType()
		{
			getLock() ;
			int type = hyperlink().getType() ;
			releaseLock() ;
			return type ;
		}

		
		public String getLinkString()
		{
			getLock() ;
			String linkString = hyperlink().getLinkString() ;
			releaseLock() ;
			return linkString ;
		}

		
		public String getToolTipString()
		{
			getLock() ;
			String toolTipString = hyperlink().getToolTipString() ;
			releaseLock() ;
			return toolTipString ;
		}
		
		
		public String getRange()
		{
			getLock() ;
			String range = hyperlink().getRange() ;
			releaseLock() ;
			return range ;
		}
	}


	public HyperlinkInfo getAPI()
	{
		// Creates one Api per link on the first call and returns that same one afterwards.
		if (api == null)
			api = new Api() ;
		return api ;
	}


	public static Hyperlink fromAPI( HyperlinkInfo hyperlinkInfo )
	{
		// Works only for objects obtained from getAPI; any other HyperlinkInfo implementation
		// fails the cast.
		return ((Api)hyperlinkInfo).hyperlink();
	}

	/**
	 * Gets the text shown for the hyperlink.
	 * @return The show string
	 */
	public String getLinkShowString()
	{
		return this.showString;
	}

	/**
	 * Sets the text shown for the hyperlink.
	 * @param showString
	 */
	public void setLinkShowString(String showString) 
	{
		this.showString = showString;
	}

}
