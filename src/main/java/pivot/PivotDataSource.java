package pivot;

import app.sheet.CalcEngine;
import app.sheet.CellArea;
import app.sheet.CellRange;
import app.sheet.CellRange2;
import app.sheet.CellRange3;
import app.sheet.CellEntry;
import app.sheet.ConsolidationRange;
import app.sheet.CopyOptions;
import app.sheet.ExternalRefreshable;
import app.sheet.FormulaException;
import app.sheet.PasteError;
import app.sheet.ReferenceException;
import app.sheet.ResolvableFormula;
import app.sheet.Sheet;
import app.sheet.WorkSheet;
import app.sheet.Workbook;

import sheet.core.GenericDateType;
import sheet.core.NumberFormatSettings;
import sheet.core.ObjectArray2;
import sheet.core.SheetException;
import sheet.core.StringException;
import sheet.core.TypedError;

import com.selnotia.data.SXQuery;

import java.io.File;

/**
 * <b>[ internal ]</b>
 * This class holds the source data settings of a pivot range: a list range, an external data query
 * or another pivot range.
 */
public class PivotDataSource 
implements PivotSource
{
	/** sheet that this source belongs to, never changes */
	private final Sheet sheet;

	/** list range that was in use when this source was loaded from a range */
	private ConsolidationRange activeCache;

	/** type of source */
	private EType sourceType;

	/** if a new cache should be created for the range. This is true until the source has been
	 * loaded from a range.
	 */
	private boolean createCache;

	/** range this source was loaded from, used when no source range is set. May be null. */
	private PivotRangeImpl fallbackRange;

	/** list range, used when sourceType is eList */
	private ConsolidationRange listRange;

	/** the data query, used when sourceType is eSXExternalData */
	private SXQuery dataQuery;

	/** last parsed entry, reused when parsing list strings */
	private CellEntry lastEntry;

	/** source pivot range, used when sourceType is ePivotRange */
	private PivotRangeImpl sourceRange;

	/** the query that was in use when this source was loaded from a range */
	private SXQuery currentQuery;

	/** pivot ranges of the book that can be used as a source range */
	private ObjectArray2 ranges;

	/** the default source area, could be empty or just one cell */
	private final CellArea sourceArea;

	//**************************************************************************************
	//**** Constructor
	//**************************************************************************************

	/** creates the source. Source type is eList.
	 * @param sheet sheet 
	 * @param sourceArea source, null for none 
	 */
	protected PivotDataSource(Sheet sheet, CellArea sourceArea)
	{
		this.sheet = sheet;

		sourceType = EType.eList;
		// Stays true until loadFromRange runs; while true, prepareCache attaches a brand-new cache
		// rather than copying an existing range.
		createCache = true;
		fallbackRange = null;
		listRange = null;
		dataQuery = null;
		// Candidate pivot ranges are collected once, at construction, so getPivotRangeCount,
		// getPivotRanges and setType(ePivotRange) all see the same list for the life of this
		// source.
		ranges = new ObjectArray2(PivotRangeImpl.class);

		// When the book already has pivot ranges, the first one becomes the preselected source
		// range, so switching to ePivotRange has a range to use without a further call.
		getBook().getPivotGroupImpl().getPivotRanges(ranges);
		if(ranges.getSize() > 0)
			sourceRange = (PivotRangeImpl)ranges.getObject(0);

		// The area is copied so later changes to the caller's object cannot move the default
		// source; a null area stays null and makes getDefaultFormula return null.
		this.sourceArea = sourceArea != null ? new CellRange2(sourceArea) : null;
	}

	//**************************************************************************************
	//**** Lock/Sheet Access
	//**************************************************************************************

	/** lock access. */
	public void getLock()
	{
		sheet.getLock();
	}

	/** Release a lock obtained with getLock... */
	public void releaseLock()
	{
		sheet.releaseLock();
	}

	/** get the sheet that this data is pointing at, never null. */
	private Sheet getSheet()
	{
		return sheet;
	}

	/** get sheet's book */
	private Workbook getBook()
	{
		return (Workbook)sheet.getBook();
	}

	/** get the calc engine, never null */
	private CalcEngine getCalcEngine()
	{
		return getBook().getCalcEngine();
	}

	/** get the formula object that references a cell range.
	 * @param sheet 3-d sheet, null for none 
	 * @param row1 row 1
	 * @param col1 col 1
	 * @param row2 row 2
	 * @param col2 col 2
	 * @return formula for the range 
	 */
	private ResolvableFormula rangeFormula(WorkSheet sheet, int row1, int col1, int row2, int col2)
	{
		CellRange2 area = new CellRange2(row1, col1, row2, col2);

		ResolvableFormula ret;
		// A null sheet builds a formula with no sheet part, which resolves against the current
		// sheet; otherwise the sheet and book are written into the reference.
		if(sheet == null)
			ret = getCalcEngine().areaToFormula(area);
		else
			ret = getCalcEngine().areaToFormula((Sheet)sheet, getBook(), area);

		return ret;
	}

	//**************************************************************************************
	//**** Source Area/Formula
	//**************************************************************************************

	/** get the default formula, if any. If the source area is a single cell, the region around
	 * that cell is returned unless it is just that cell. If the source area is a range that is not
	 * all empty, that range is returned. Otherwise null is returned.
	 *  
	 * <p/>call getLock() first if necessary
	 * 
	 * @return default formula, or null if there isn't one
	 */
	public ResolvableFormula getDefaultFormula()
	{
		// no source area
		if(sourceArea == null)
			return null;

		// A single cell is treated as a pointer into a block of data: it is grown to the
		// surrounding region. A multi-cell area is used as it stands, but only if it holds at
		// least one non-empty cell.
		if(sourceArea.isSingleCell())
		{
			// single cell: grow to the surrounding region
			CellRange2 tempRange = new CellRange2(sourceArea);
			// Growing works on a copy so sourceArea itself stays unchanged between calls.
			getSheet().growRange(tempRange, 0);

			// if region around select cell is not just that cell...  return that region
			if(!tempRange.isSingleCell())
				return rangeFormula(getSheet(), tempRange.getRow1(), tempRange.getCol1(), tempRange.getRow2(), tempRange.getCol2());
		}
		else if(!getSheet().allCellsInRangeAreEmpty(sourceArea))
			return rangeFormula(getSheet(), sourceArea.getRow1(), sourceArea.getCol1(), sourceArea.getRow2(), sourceArea.getCol2());

		// Reached for an isolated single cell or an all-empty multi-cell area.
		return null;
	}

	//**************************************************************************************
	//**** Source Type Access
	//**************************************************************************************

	/** get the source of the data. 
	 * @return EType value */
	public EType getType()
	{
		getLock();
		EType ret = sourceType;
		releaseLock(); 
		return ret;
	}

	/** set the source of the data. 
	 * @param type type of source 
	 * @exception TypedError when type is ePivotRange and there are no pivot ranges to use
	 */
	public void setType(EType type) throws TypedError
	{
		getLock();

		// Switching to ePivotRange is refused when the book had no pivot ranges at construction,
		// because there would be no range to read from. Other types are always accepted.
		if(type == EType.ePivotRange && ranges.getSize() == 0)
		{
			releaseLock();
			throw new TypedError();
		}

		sourceType = type;
		releaseLock();
	}

	//**************************************************************************************
	//**** Source Data Query Access
	//**************************************************************************************

	/** get the data query. This is required when source is eSXExternalData.
	 * 
	 * <p/><b>[ read-only ]</b>
	 * @return SXQuery object, may be null 
	 * @exception TypedError when type is not eSXExternalData */
	public SXQuery getDataQuery() throws TypedError
	{
		getLock();

		// The type check calls getType, which takes the lock again while it is already held here;
		// the lock is expected to allow the same caller to take it more than once.
		if(getType() != EType.eSXExternalData)
		{
			releaseLock();
			throw new TypedError();
		}

		SXQuery ret = dataQuery;
		releaseLock();
		return ret;
	}

	/** set the query. source WILL be set to eSXExternalData.
	 * @param query SXQuery object, may be null 
	 * @exception TypedError when the type can not be set 
	 */
	public void setDataQuery(SXQuery query) throws PivotTableException, TypedError
	{
		getLock();

		// setType runs first, so a type that cannot be set leaves the stored query unchanged.
		setType(EType.eSXExternalData);
		dataQuery = query;

		releaseLock();
	}

	//**************************************************************************************
	//**** Source List Access
	//**************************************************************************************

	/** get the list range for this source.
	 * @return null if not set 
	 * @exception TypedError when type is not eList
	 */
	public CellRange getList() throws TypedError
	{
		getLock();

		if(getType() != EType.eList)
		{
			releaseLock();
			throw new TypedError();
		}

		CellRange ret = null;

		//if valid list
		ResolvableFormula listFormula = getListFormula();
		if(listFormula != null)
		{
			//cell range
			CellRange2 range = new CellRange2();
			listFormula.getRange(range);
			// The resolved range is wrapped with its 3-d sheet, so a list on another sheet keeps
			// that sheet in the returned range.
			ret = new CellRange3(listFormula.get3dSheet(), range).getRangeAPI();
		}

		releaseLock();
		return ret;
	}

	/** get the formula for this source. If no list range is set, the default formula is returned. 
	 * 
	 * <p/><b>[ read-only ]</b>
	 * @return null if not set 
	 * @exception TypedError when type is not eList
	 */
	public ResolvableFormula getListFormula() throws TypedError
	{
		getLock();

		if(getType() != EType.eList)
		{
			releaseLock();
			throw new TypedError();
		}

		// An explicit list range takes priority over the default. With no list range, the result
		// depends on the current contents around sourceArea, so it can change from call to call.
		ResolvableFormula ret = listRange != null ? listRange.getFormula(getBook()) : getDefaultFormula();
		releaseLock();
		return ret;
	}

	/** get the formula for this source as a string. 
	 * 
	 * <p/>call getLock() first if necessary
	 * @param settings formatting settings 
	 * @return String representation of formula, may be an empty string, never null 
	 * @exception TypedError when type is not eList
	 */
	private String formatListString(NumberFormatSettings settings) throws TypedError
	{
		if(getType() != EType.eList)
			throw new TypedError();

		ResolvableFormula listFormula = getListFormula();

		String ret;
		// With no list formula and no usable default, an empty string is returned rather than
		// null, as the public getters promise.
		if(listFormula == null)
			ret = "";
		else
		{
			ret = getCalcEngine().unparse(listFormula, getBook(), null, 0, 0, settings, 1076887554).toString();
		}
		return ret;
	}

	/** get the formula for this source. This string is formatted internationally. 
	 * 
	 * <p/><b>[ read-only ]</b>
	 * @return String representation of formula, may be an empty string, never null 
	 * @exception TypedError when type is not eList
	 */
	public String getListString() throws TypedError
	{
		getLock();
		// The locale selected here yields the international form of the string; getListStringLocal
		// uses the user's locale instead. The matching setters parse with the same two settings,
		// so a string read from one getter can be passed back to its paired setter.
		try
		{
			return formatListString(getBook().getGroup().getBasicLocaleInfo(536870912));
		}
		finally
		{
			releaseLock();
		}
	}

	/** get the formula for this source. This string is formatted for the current user locale. 
	 * 
	 * <p/><b>[ read-only ]</b>
	 * @return String representation of formula, may be an empty string, never null 
	 * @exception TypedError when type is not eList
	 */
	public String getListStringLocal() throws TypedError
	{
		getLock();
		try
		{
			return formatListString(getBook().getGroup().getBasicLocaleInfo());
		}
		finally
		{
			releaseLock();
		}
	}

	/** removes the existing range and sets a new one.
	 * @param rangeToAttach range to attach to this source, may not be null
	 * @exception StringException when the formula is invalid (or can't calc properly)
	 * @exception TypedError when type is not eList
	 * @exception ReferenceException when the range is invalid
	 */
	public void setList(CellRange rangeToAttach) throws StringException, TypedError, ReferenceException
	{
		getLock();
		try
		{
			if(rangeToAttach == null)
				throw new FormulaException(FormulaException.eIllegalRange);

			CellRange3 range = CellRange3.fromAPI(rangeToAttach);
			// Only a range on one sheet with one area is accepted; the checks run before any state
			// changes, so a rejected range leaves the old list in place.
			if(range.getSheetCount() != 1)
				throw new PivotException2(PasteError.eNoMultipleSheets);

			if(range.getAreaCount() != 1)
				throw new PivotException2(PasteError.eOnlyOneArea);

			setList(range.getSheet(0), range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
		}
		finally
		{
			releaseLock();
		}
	}

	/** removes the existing range and sets a new one.
	 * 
	 * @param sheetOfRange range sheet, may be null for current sheet
	 * @param row1 first row (zero based)
	 * @param col1 first col (zero based)
	 * @param row2 second row (zero based)
	 * @param col2 second column (zero based)
	 * 
	 * @exception TypedError when type is not eList
	 * @exception StringException when the formula is invalid (or can't calc properly)
	 * @exception ReferenceException when the range is invalid 
	*/
	public void setList(WorkSheet sheetOfRange, int row1, int col1, int row2, int col2) throws StringException, TypedError, ReferenceException
	{
		getLock();
		try
		{
			setList(rangeFormula(sheetOfRange, row1, col1, row2, col2));
		}
		finally
		{
			releaseLock();
		}
	}

	/** removes the existing range and sets a new one.
	 * @param formula range to attach to this source, may not be null
	 * @exception StringException when the formula is invalid (or can't calc properly)
	 * @exception TypedError when type is not eList
	 * @exception ReferenceException when the range is invalid
	 */
	public void setList(ResolvableFormula formula) throws StringException, TypedError, ReferenceException
	{
		getLock();
		try
		{
			if(formula == null)
				throw new PivotTableException(PivotTableException.eInvalidSourceReference);

			// The formula is turned into a consolidation range before the type is set, so a formula
			// that fails to resolve throws here and the type is left unchanged.
			listRange = getCalcEngine().getConsolidationRange(getSheet(), formula, false, true /* multi-dimensional consolidations*/);
			setType(EType.eList);
		}
		finally
		{
			releaseLock();
		}
	}

	/** set the list, using a formatted string.
	 * @param listString list string
	 * @param settings format settings to use
	 * @exception SheetException when invalid 
	 */
	private void parseList(String listString, NumberFormatSettings settings) throws SheetException
	{
		// The previous parse result is passed back in so the parser can reuse that object;
		// lastEntry holds no other state.
		lastEntry = getSheet().parseEntry(listString, 0, 0, 1076887554, lastEntry, settings);

		setList(lastEntry.getFormula());
	}

	/** set the list, using a string formatted internationally. The data is parsed and if valid, is set as the range.
	 * @param formula string formula of list
	 *
	 * <p/><b>[ write-only ]</b> 
	 * @exception SheetException when invalid 
	 */
	public void setList(String formula) throws SheetException
	{
		getLock();
		try
		{
			parseList(formula, getBook().getGroup().getBasicLocaleInfo(536870912));
		}
		finally
		{
			releaseLock();
		}
	}

	/** set the formula, using a string formatted for the local-user configuration. 
	 * The data is parsed and if valid, is set as the range.
	 * @param formula string formula of list
	 *
	 * <p/><b>[ write-only ]</b> 
	 * @exception SheetException when invalid 
	 */
	public void setListLocal(String formula) throws SheetException
	{
		getLock();
		try
		{
			parseList(formula, getBook().getGroup().getBasicLocaleInfo());
		}
		finally
		{
			releaseLock();
		}
	}

	//**************************************************************************************
	//**** Source Pivot Range Access
	//**************************************************************************************

	/** get an existing pivot range that uses the range of a formula. If no such pivot range exists,
	 * or this source was loaded from a range, null is returned.
	 * 
	 * @param formula range that is to be checked 
	 * @return pivot range object, or null 
	 * @exception ReferenceException when range is bad 
	 * @exception StringException when formula was not correct
	 */
	public PivotRange getExistingPivotRangeUsing(ResolvableFormula formula) throws StringException, GenericDateType, ReferenceException
	{
		getLock();

		//get actual range that was parsed
		PivotRangeImpl testRange = null;
		// Once this source has been loaded from a range, no lookup is done and null is always
		// returned, whatever the formula.
		if(fallbackRange == null)
		{
			ConsolidationRange consolidation = getCalcEngine().getConsolidationRange(getSheet(), formula, false, true /* multi-dimensional consolidations*/);
			testRange = getBook().getPivotGroupImpl().getPivotRange(consolidation);
		}

		PivotRange ret = testRange != null ? testRange.getAPI() : null;
		releaseLock();
		return ret;
	}

	/** get the total number of pivot ranges in the book that can be a valid data source.
	 * @return number of valid ranges 
	 */
	public int getPivotRangeCount()
	{
		getLock();

		int ret = ranges.getSize();

		releaseLock(); 

		return ret;
	}

	/** get a string that is usable to identify a source pivot range, such as <i>[Book]Sheet1!PivotRange1</i>.
	 * The book and sheet are only added when the range is on another sheet.
	 * @param range range to print 
	 * @return print name */ 
	public String getPivotRangeDisplayName(PivotRange range)
	{
		PivotRangeImpl theRange = PivotRangeImpl.fromAPI(range);

		//if the sheet is different, add book and sheet name
		Sheet rangeSheet = theRange.getSheet();
		StringBuffer nameToUse = new StringBuffer();
		// Book and sheet are added only when the range is on another sheet. For example, a range
		// on another sheet of a book named "C:\data\Sales.xls" on Windows gives
		// "[Sales.xls]Sheet2!Pivot1": only the part after the last path separator is kept.
		if(rangeSheet != getSheet())
		{
			// book name without path
			nameToUse.append('[');
			String name = rangeSheet.getBook().getName();
			int i = name.lastIndexOf(File.separatorChar);
			// When the name has no separator, lastIndexOf returns -1 and the whole name is used.
			if(i >= 0)
				name = name.substring(i+1);
			nameToUse.append(name);
			nameToUse.append(']');

			// sheet name
			nameToUse.append(rangeSheet.getName());
			nameToUse.append('!');
		}

		// range name
		nameToUse.append(range.getName());

		return nameToUse.toString();
	}

	/** get the list of all ranges that can be used as a source. If type is not ePivotRange, this throws an exception.
	* <p/><b>[ read-only ]</b> 
	* @return list of all ranges
	* @exception TypedError type is not ePivotRange
	*/
	public PivotRange[] getPivotRanges() throws TypedError
	{
		getLock();

		if(getType() != EType.ePivotRange)
		{
			releaseLock();
			throw new TypedError();
		}

		PivotRange[] ret;

		// The count comes from the list taken at construction, so pivot ranges added later are not
		// included.
		int count = getPivotRangeCount();
		ret = new PivotRange[count];
		for(int i = 0; i < count; i++)
			ret[i] = rangeAt(i).getAPI();

		releaseLock();
		return ret;
	}

	/** get the range that is currently used as the source range. If no source range is set,
	 * the range this source was loaded from is returned.
	 * @return source range, possibly null
	 * @exception TypedError type is not ePivotRange
	*/
	public PivotRange getSourcePivotRange() throws TypedError
	{
		getLock();

		if(getType() != EType.ePivotRange)
		{
			releaseLock();
			throw new TypedError();
		}

		//try local range, or fall back. Null is fine at this point
		PivotRangeImpl range = sourceRange;
		// An explicitly chosen source range wins; the range this source was loaded from is used
		// only when none was chosen. Both can be null, and null is returned then.
		if(range == null)
			range = fallbackRange;

		//null is not a problem
		PivotRange ret = range != null ? range.getAPI() : null;

		releaseLock();
		return ret;
	}

	/** set the range that is to be used as the source range. The type is set to ePivotRange.
	 * @param rangeToAttach range to attach to this source
	 * @exception TypedError when the type can not be set 
	*/
	public void setSourcePivotRange(PivotRange rangeToAttach) throws TypedError
	{
		getLock();
		// The type is set before the range is stored, so a failed type change leaves the old
		// source range in place.
		try
		{
			setType(EType.ePivotRange);
			sourceRange = PivotRangeImpl.fromAPI(rangeToAttach);
		}
		finally
		{
			releaseLock();
		}
	}

	/** get the pivot range at an index.
	 * @param index index of element
	 * @return return pivot range 
	 */
	private PivotRangeImpl rangeAt(int index)
	{
		return (PivotRangeImpl)ranges.getObject(index);
	}

	//**************************************************************************************
	//**** Input Processing
	//**************************************************************************************

	/** make sure input is valid.
	 * @exception SheetException when an external data source has no data query */
	protected void validate() throws SheetException
	{
		// External data needs a query. The other types are not checked here, because prepareCache
		// fills in a missing list from the default formula.
		if(sourceType == EType.eSXExternalData && dataQuery == null)
			throw new PivotTableException(PivotTableException.eInvalidDataSource);
	}

	/** attach a cache to a range, add it to the book and refresh the range.
	 * @param rangeToEdit range that should now use this cache
	 * @param cache cache to use
	 * @exception SheetException when the cache can't be attached
	 */
	private void attachCache(PivotRangeImpl rangeToEdit, SheetCache cache) throws SheetException
	{
		Workbook book = rangeToEdit.getBook();

		// set cache
		rangeToEdit.setCache(cache);
		book.getPivotGroupImpl().addCache(cache);

		rangeToEdit.refreshCache();
	}

	/** copy a range through a temporary book, using a new producer for its cache, and put the copy
	 * back on the original sheet in place of the range.
	 * @param range range to copy
	 * @param producer DataProducer to use for the copied range's cache 
	 * @return the new range
	 * @exception SheetException when the copy fails
	 */
	private PivotRangeImpl copyToNewBook(PivotRangeImpl range, ExternalRefreshable producer) throws SheetException
	{
		Workbook book = range.getBook();
		Sheet sheet = range.getSheet();

		//get our temporary book
		Workbook tempBook = new Workbook(book.getGroup());
		// The range makes a round trip through a throw-away book so that the copy coming back is a
		// fresh range built on the new producer, not the old cache.
		tempBook.initBook();
		Sheet srcSheet = (Sheet)tempBook.getSheet(0);

		//setup copy to temporary sheet
		PivotRangeImpl srcRange = (PivotRangeImpl)range.clone(new CopyOptions(srcSheet, sheet));
		// The producer has to be set on the temporary copy before the copy back, so the range that
		// returns to the sheet already uses the new source.
		srcRange.getCache().setProducer(producer);

		// but we don't want the original
		range.die(true);

		// copy back
		PivotRangeImpl destRange = (PivotRangeImpl)srcRange.clone(new CopyOptions(sheet, srcSheet));

		// The temporary copy must stop listening to the real book's lock releases; the temporary
		// book is discarded below.
		book.getGroup().removeReleaseLockListener(srcRange);

		// The anchor is inserted and the range added to the sheet before the refresh, so the
		// refresh runs against a range that is already on the sheet.
		destRange.insertPivotAnchor();

		// add to sheet
		sheet.addPivotRange(destRange);

		// refresh cache 
		destRange.refreshCache();

		// release the book
		tempBook.quitGroup();
		return destRange;
	}

	/** set up the cache of a range for the current source settings. 
	 * @param underlyingRange underlying range 
	 * @return the range to use, which may be a new copy of the range
	 * @exception SheetException when the cache can't be set up
	 */
	protected PivotRangeImpl prepareCache(PivotRangeImpl underlyingRange) throws SheetException
	{
		Workbook book = underlyingRange.getBook();

		if(sourceType == EType.eList)
		{
			// With no explicit list, the default formula is applied. If that is null, setList
			// throws, so a list source with nothing to read fails here.
			if(listRange == null)
				setList(getDefaultFormula());

			if(createCache)
				attachCache(underlyingRange, new SheetCache(book, listRange));
			else if(listRange != activeCache)
				underlyingRange = copyToNewBook(underlyingRange, listRange);
		}
		else if(sourceType == EType.eSXExternalData)
		{
			if(createCache)
			{
				QueryPivotSource dp = new QueryPivotSource(book);
				dp.setQuery(dataQuery);
				// The producer and the cache refer to each other; both links are set before the
				// cache is attached and refreshed.
				SheetCache cache = new SheetCache(book, listRange);
				cache.setProducer(dp);
				dp.setTarget(cache);

				attachCache(underlyingRange, cache);
			}
			else if(dataQuery != currentQuery)
			{
				//setup producer
				QueryPivotSource dp = new QueryPivotSource(book);
				dp.setQuery(dataQuery);

				//copy range into temporary area
				underlyingRange = copyToNewBook(underlyingRange, dp);
				// The producer can be linked to its cache only after the copy, because the copy
				// creates the cache the range will use.
				dp.setTarget(underlyingRange.getCache());
			}
		}
		else if(sourceType == EType.ePivotRange && sourceRange != underlyingRange)
		{
			// share a copy of the source range's cache
			PivotCacheCollection collection = sourceRange.getPivotGroupSettings();
			SheetCache originalCache = sourceRange.getCache();
			// The new range gets a copy of the source's cache, made through the pivot group
			// settings, so later edits do not affect the source range's cache.
			SheetCache newCache = underlyingRange.getPivotGroupSettings().makeCopy(collection, originalCache);
			underlyingRange.setCache(newCache);
			newCache.notifyListener2((SheetCache.Listener)underlyingRange);
		}

		return underlyingRange;
	}

	/** load the source settings from a range's cache and make it the fallback range of this object.
	 * @param sourceRange source range
	 * */
	protected void loadFromRange(PivotRangeImpl sourceRange)
	{
		SheetCache cache = sourceRange.getCache();
		ExternalRefreshable producer = cache.getProducer();

		// The type, list and query all come from the range's cache. Setting createCache to false
		// makes prepareCache reuse or copy that cache rather than build a new one.
		sourceType = cache.getSourceEType();
		createCache = false;
		fallbackRange = sourceRange;

		if(sourceType == EType.eList)
			listRange = (ConsolidationRange)producer;
		else if(sourceType == EType.eSXExternalData)
			dataQuery = ((QueryPivotSource)producer).getQuery();

		// These snapshots are the baseline that prepareCache compares against, by identity, to
		// decide whether a copy is needed.
		activeCache = listRange;
		currentQuery = dataQuery;
	}
}
