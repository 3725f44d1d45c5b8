package app.sheet;

import app.drawing.CommentShape;
import app.drawing.DrawingCopier;
import app.drawing.ShapeImpl;
import data.streams.DataReader;
import java.util.ArrayList;
import pivot.PivotRangeImpl;
import sheet.core.CopyContext;
import sheet.core.IndexedCopy;
import sheet.core.ResettableCopyable;
import sheet.core.StrategyCopyable;
import sheet.core.StringException;
import sheet.core.ValueComparable;
import app.richtext.RTree;

/**
 * The clear operation is spread over three steps. The _Clear constructor gathers and checks the
 * hit anchors, clearCells applies the change, and finish releases the hit chain.
 */
public class Sheet extends StrategyCopyable implements WorkSheet, TypedReference
  {
  private _Clear pendingClear;
  CellFormat[] formatCache;
  CellFormat[] formatBackup;
  Sheet linkedSheet;
  int bookIndex;
  int sheetState;
  public final Workbook m_book;	// containing worksheets collection
  int rowCount;
  boolean sheetLocked;
  int protectionFlags;
  short passwordHash;
  SheetOptions options = new SheetOptions();
  String sheetName;
  public RowInfoList m_rowInfo;			// row information
  public RowInfoList m_colInfo;			// column information
  public CellArray.Array m_rows = new CellArray.Array();
  public final ConditionalFormatInfo.Array m_conditionalFormatInfos = new ConditionalFormatInfo.Array();
  private boolean matrixScriptInstance;
  private final SheetViewInfoCollection sheetViewInfos;
  public final AnchorIndex m_anchors;		// location of all anchors in sheet
  public final DataValidation.Array m_datavValidations = new DataValidation.Array();
  /**
   * Conditional formats are refreshed only when anchors were actually split. This avoids a refresh
   * on clears that touched no partial anchor.
   */
  private class Fragmenter extends Anchor.Fragmenter
    {
    @Override
    protected void finishFragments()
      {
      boolean hadFragments = fragmentCount() > 0;
      super.finishFragments();
      if (hadFragments) m_conditionalFormatInfos.refresh();
      }
    }
  private class _Clear
    {
    int startRow, startCol, endRow, endCol;
    boolean hitAnchors, removeRows;
    short anchorHitFlags, clearFlags;
    boolean preserveFormats;
    boolean keepAutoFilters;
    private final Anchor.Fragmenter fragmenter = new Fragmenter();
    Anchor dyingAnchors;
    Anchor.Params clearParams;
    
    private void adjustAnchor(Anchor anchor)
      throws SheetException
      {
      anchor.checkPartialChange(clearParams);
      if (hitAnchors && anchor.fragmentOnPartialChange())
	fragmenter.addPending(anchor);
      }
    void clearCells()
      {
      int endRow = this.endRow;
      // Rows past the last stored row hold no cells, so the cell loop stops there. this.endRow is
      // still used for the whole-row and whole-column tests and for the format passes.
      if (endRow > getRow2()) endRow = getRow2();
      CellFormat fs;
      boolean partialRows = false;
      boolean partialCols = false;
      int iVal = clearFlags & 1;
      boolean clearFormats = iVal != 0;

      // Deriving a new format here gives fs an identity different from the default format. The
      // whole-record delete below then depends on preserveFormats rather than being taken
      // automatically.
      if (keepAutoFilters && sheetLocked)
	fs = m_book.m_formats.derive(m_book.getDefaultFormat());
      else
	fs = m_book.getDefaultFormat();
      if (clearFormats)
	{ // clear formats regardless of preserveFormats setting
	// The range covers entire columns only when it spans row 0 through 1073741823. In that case
	// the column records take the format and no cells need creating; otherwise the format pass
	// below handles it.
	if (startRow == 0 && this.endRow == 1073741823)
	  m_colInfo.setFormat(this.startCol, this.endCol, fs); 
	else
	  partialCols = true;	// partial remaining

	// Likewise, columns 0 through 32767 mean entire rows, so the row records take the format.
	if (this.startCol == 0 && this.endCol == 32767)
	  m_rowInfo.setFormat(startRow, this.endRow, fs);
	else
	  partialRows = true;	// partial remaining
	}

      // we need to remove or clear cells that were affected
      int iRow, iStartCol, iEndCol;
      int changeCount = m_book.m_relatedBooks.getNewChangeCount();

      iRow = startRow;
      for ( ; iRow <= endRow; ++iRow)
	{
	if (removeRows)
	  {
	  removeRow(iRow);
	  }
	else
	  {
	  CellArray rowStg = m_rows.get(iRow);
	  if (rowStg != null)
	    {
	    // we have a row, find the columns that have values
	    if ((clearFlags & 3) == 3 &&
		(fs == m_book.getDefaultFormat() || !preserveFormats))
	      {
	      // just delete the entire record
	      rowStg.clear(this.startCol,
		this.endCol - this.startCol + 1);
	      }
	    else
	      {
	      SheetCell fc;
	      iEndCol = rowStg.getCell2();
	      // Columns beyond the row's last stored cell are empty, so the scan stops there.
	      if (iEndCol > this.endCol) iEndCol = this.endCol;
	      for (iStartCol = this.startCol; iStartCol <= iEndCol;
		++iStartCol)
		{
		fc = rowStg.m_cells[iStartCol];
		if (fc != null)
		  {
		  fc.setLastChangeCount(changeCount);
		  if (clearFormats)
		    {
		    fc.setFormat(fs);
		    }
		  else
		    {
		    CellFormat localCf;

		    localCf = fc.getFormat();
		    // A cell whose format already equals the fill format carries nothing once its value is
		    // gone, so it is removed outright.
		    if (localCf == fs)
		      {
		      rowStg.clear(iStartCol);
		      }
		    else
		      { // extended cells are replaced by a plain cell, others just lose their value
		      // An extended cell is rebuilt as a plain cell with the same format, so only its
		      // format survives.
		      if (fc.isExtendedCell())
			{
			rowStg.clear(iStartCol);
			rowStg.setCell(iStartCol, fc = new SheetCell(
			  Sheet.this, localCf));
			}
		      else
			fc.clearValue();
		      }
		    }
		  fc.setHyperlinkFollowed(false);
		  }
		}
	      }
	    // Trims the row's storage after its cells were removed.
	    m_rows.shrink(iRow);
	    }
	  }
	}
      if (preserveFormats)
	{
	// May have to go back and create new cells in those rows/cols that are
	// set to clear as this changes their format.
	if (partialRows)
	  { // have a partially filled set of rows to inspect
	  // Row records are grouped in runs. getLastRC gives the last row of the current run, so each
	  // run is visited once. Rows whose format differs from fs get explicit cells carrying fs.
	  iRow = startRow;
	  while (iRow <= this.endRow)
	    { // find rows that have different formats
	      ColumnInfo ri = getRowInfo(iRow);
	      if (ri.getFormat() != fs)
		{
		iStartCol = ri.getLastRC();
		if (iStartCol > this.endRow) iStartCol = this.endRow;
		createNewValueCells(iRow, this.startCol, iStartCol,
		  this.endCol, fs);
		}
	      iRow = ri.getLastRC();
	      ++iRow;
	    }

	  }
	if (partialCols)
	  { // have a partially filled set of column
	  // The same run walk over the column records, limited to the cleared columns.
	  iRow = this.startCol;
	  while (iRow <= this.endCol)
	    { // find columns that have different formats
	      ColumnInfo ri = getColInfo(iRow);
	      if (ri.getFormat() != fs)
		{
		iStartCol = ri.getLastRC();
		if (iStartCol > this.endCol) iStartCol = this.endCol;
		createNewValueCells(this.startRow, iRow, this.endRow,
		  iStartCol, fs);
		}
	      iRow = ri.getLastRC();
	      ++iRow;
	    }
	  }
	}
      // Contained anchors are deleted only after the cells are cleared. Partial ones are split
      // afterwards by finishFragments.
      for (Anchor dying = dyingAnchors; dying != null; dying = dying.getNextHit())
	{
	dying.deleteAnchor(Sheet.this, false);
	}
      fragmenter.finishFragments();

      shrink();

      // indicate something changed.
      m_book.m_relatedBooks.clearedCells();


      recalculate();
      m_book.scheduleGC();

      // Covers the requested rows, not the clamped ones, so rows past the last stored row are
      // refreshed too.
      updateRows(this.startRow, this.endRow, false, true);

      return;
      }
    void finish()
      {
      // Must follow clearCells. It unlinks the hit chain built by the constructor and drops the
      // clear parameters.
      AnchorIndex.clearAnchorHits(dyingAnchors);
      clearParams = null;
      }
    _Clear(int eStartRow, int eStartCol, int eEndRow, int eEndCol,
      boolean doRemoveRows, short anchorHits, short clearFlags,
      boolean doPreserveFormats, boolean hitsAnchors,
      boolean keepAutoFilters, boolean movesWithCells)
      throws ProtectionErrorTypes, SheetException
      {
      startRow = eStartRow;
      startCol = eStartCol;
      endRow = eEndRow;
      endCol = eEndCol;
      removeRows = doRemoveRows;
      anchorHitFlags = anchorHits;
      this.clearFlags = clearFlags;
      preserveFormats = doPreserveFormats;
      hitAnchors = hitsAnchors;
      this.keepAutoFilters = keepAutoFilters;
      if (this.clearFlags == 1) anchorHitFlags |= 0x4000;
      boolean finalResult = false;
      if (hitAnchors)
	{
	clearParams = Anchor.Params.getClearParams(clearFlags, Sheet.this,
	  eStartRow, eStartCol, eEndRow, eEndCol);
	// The scan repeats while startFragments reports more work. The hit chain from the previous
	// pass is cleared first so no anchor is linked twice.
	do
	  {
	  if (dyingAnchors != null)
	    {
	    dyingAnchors.clearHits();
	    dyingAnchors = null;
	    }
	  RTree.Iterator iter =
	    m_anchors.getIterator(null, eStartRow, eStartCol, eEndRow, eEndCol);
	  while (iter.next())
	    {
	    Anchor anchor = (Anchor)iter.get();
	    // When keepAutoFilters is set, autofilter anchors are neither deleted nor adjusted.
	    if (!this.keepAutoFilters || anchor.getType() != Anchor.eAutoFilter)
	      {
	      boolean testAnchor = anchor.isContainedBy(eStartRow, eStartCol, eEndRow, eEndCol);
	      if (testAnchor)
		{
		// A fully contained anchor joins the hit chain if it moves with the cells, or, for a plain
		// clear, if it dies under these clear flags. A partly overlapped anchor is checked and may
		// throw SheetException.
		testAnchor = movesWithCells ? anchor.movesWithCells() : anchor.diesWithCells(clearFlags);
		if (testAnchor)
		  {
		  if (!movesWithCells) anchor.checkDie(clearParams);
		  anchor.setNextHit(dyingAnchors);
		  dyingAnchors = anchor;
		  }
		}
	      else
		adjustAnchor(anchor);
	      }
	    }
	  iter.release();
	  }
	while (fragmenter.startFragments(eStartRow, eStartCol, eEndRow, eEndCol));
	}
      // The lock check runs after the anchor scan, using the caller's anchorHits value.
      checkLocked(eStartRow, eStartCol, eEndRow, eEndCol, anchorHits);
      finalResult = true;
      if (!finalResult) finish();
      return;
      }
    } // _Clear - private class to encapsulate a clear operation
  /**
   * A view over the outer sheet's protection fields with no state of its own. In protectionFlags a
   * set bit allows the action and a cleared bit locks it. For example, flags 0x1 mean objects are
   * unlocked while everything else is locked.
   */
  public class RWSheetImpl
  {
  private RWSheetImpl()
    {
    }

  public boolean isObjectsLocked()
    {
    return (protectionFlags & 0x1) == 0;
    }
  public void setObjectsLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x1;
    else protectionFlags |= 0x1;
    }
  public boolean isScenariosLocked()
    {
    return (protectionFlags & 0x2) == 0;
    }
  public void setScenariosLocked(boolean locked)
    {
    if (locked)protectionFlags &= ~0x2;
    else protectionFlags |= 0x2;
    }

  public boolean isAutoFilterLocked()
    {
    return (protectionFlags & 0x1000) == 0;
    }
  public void setAutoFilterLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x1000;
    else protectionFlags |= 0x1000;
    }
  public boolean isDeleteColumnsLocked()
    {
    return (protectionFlags & 0x100) == 0;
    }
  public void setDeleteColumnsLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x100;
    else protectionFlags |= 0x100;
    }
  public boolean isDeleteRowsLocked()
    {
    return (protectionFlags & 0x200) == 0;
    }
  public void setDeleteRowsLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x200;
    else protectionFlags |= 0x200;
    }
  public boolean isFormatCellsLocked()
    {
    return (protectionFlags & 0x4) == 0;
    }
  public void setFormatCellsLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x4;
    else protectionFlags |= 0x4;
    }
  public boolean isFormatColumnsLocked()
    {
    return (protectionFlags & 0x8) == 0;
    }
  public void setFormatColumnsLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x8;
    else protectionFlags |= 0x8;
    }
  public boolean isFormatRowsLocked()
    {
    return (protectionFlags & 0x10) == 0;
    }
  public void setFormatRowsLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x10;
    else protectionFlags |= 0x10;
    }
  public boolean isInsertColumnsLocked()
    {
    return (protectionFlags & 0x20) == 0;
    }
  public void setInsertColumnsLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x20;
    else protectionFlags |= 0x20;
    }
  public boolean isInsertHyperlinksLocked()
    {
    return (protectionFlags & 0x80) == 0;
    }
  public void setInsertHyperlinksLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x80;
    else protectionFlags |= 0x80;
    }
  public boolean isInsertRowsLocked()
    {
    return (protectionFlags & 0x40) == 0;
    }
  public void setInsertRowsLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x40;
    else protectionFlags |= 0x40;
    }
  public boolean isPivotTablesLocked()
    {
    return (protectionFlags & 0x2000) == 0;
    }
  public void setPivotTablesLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x2000;
    else protectionFlags |= 0x2000;
    }
  public boolean isSelectLockedCellsLocked()
    {
    return (protectionFlags & 0x400) == 0;
    }
  public void setSelectLockedCellsLocked(boolean locked)
    {
    if (locked)protectionFlags &= ~0x400;
    else protectionFlags |= 0x400;
    }
  public boolean isSelectUnlockedCellsLocked()
    {
    return (protectionFlags & 0x4000) == 0;
    }
  public void setSelectUnlockedCellsLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x4000;
    else protectionFlags |= 0x4000;
    }

  public boolean isSheetLocked() { return sheetLocked; }
  public void setSheetLocked(boolean locked) { sheetLocked = locked; }

  public boolean isSortLocked()
    {
    return (protectionFlags & 0x800) == 0;
    }
  public void setSortLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x800;
    else protectionFlags |= 0x800;
    }
  public short getProtectionPassword()
    {
    return passwordHash;
    }
  public void setProtectionPassword(short hash)
    {
    passwordHash = hash;
    }
  
  public boolean isChartSheet() { return Sheet.this.isChartSheet(); }

  public boolean isSummaryRowsBeforeDetail() { return m_rowInfo.isSummaryBeforeDetail(); }
  public void setSummaryRowsBeforeDetail(boolean summaryBeforeDetail)
    {
    m_rowInfo.summaryBeforeDetail = summaryBeforeDetail;
    }
  public boolean isSummaryColsBeforeDetail() { return m_colInfo.isSummaryBeforeDetail(); }
  public void setSummaryColsBeforeDetail(boolean summaryBeforeDetail)
    {
    m_colInfo.summaryBeforeDetail = summaryBeforeDetail;
    }
  }
  boolean newArrayFormula;
  public class CacheSheet extends IndexedCopy
    {
    public final Sheet getSheet() { return Sheet.this; }
    @Override
    public ResettableCopyable sharedNewInstance(CopyContext context)
      {
      // The copy is a CacheSheet bound to a fresh Sheet instance, not to this one.
      return ((Sheet) getSheet().newInstance(context)).new CacheSheet(this, context);
      }
    @Override
    public void sharedCopy(ValueComparable o, CopyContext context)
      {
      CopyOptions options = (CopyOptions) context;
      CacheSheet other = (CacheSheet) o;
      // Only the copy-entire-book setting is carried over from the caller's options.
      CopyOptions sheetOptions = new CopyOptions(getSheet(), other.getSheet());
      if (options.isCopyEntireBook()) sheetOptions.setCopyEntireBook();
      getSheet().copy(((CacheSheet) o).getSheet(), sheetOptions);
      }
    @Override
    public int compare(ValueComparable o) { if (o != this) return 1; return 0;}
    CacheSheet() {}
    protected CacheSheet(CacheSheet sheet, CopyContext context)
      {
      super(sheet, context);
      }
    }
  public static CacheSheet createCacheSheet(Workbook book)
    {
    // Built with index -1 and then reset, so it is not one of the book's numbered sheets.
    CacheSheet sheet = (new Sheet(book, -1, true)).new CacheSheet();
    sheet.getSheet().reset(true);
    sheet.getSheet().setSheetType((short) 3);
    return sheet;
    }
  void copyFromSheet(Sheet source, boolean fixupReferences)
    {
    CopyOptions options = new CopyOptions();
    m_book.sheetCopyListener.sheetCopied(source, this, null);
    // copy overwrites the name, so this sheet keeps its own.
    String savedName = sheetName;	// keep this sheet's own value across the copy
    copy(source, options);
    sheetName = savedName;
    m_book.onSheetsChanged();
    if (fixupReferences)
      {
      m_book.getCalcEngine().checkSupBooks();
      Workbook srcBook = source.m_book;
      // Only the source sheet's slot is mapped. Every other slot stays null for fixupCopySheets.
      Sheet[] sheetMap = new Sheet[srcBook.getSheetCount()];
      sheetMap[source.getSheetNumber()] = this;
      m_book.getCalcEngine().fixupCopySheets(srcBook, m_book, sheetMap);
      }
    }
  public boolean isMatrixScriptInstance() { return matrixScriptInstance; }
  public void setIsMatrixScriptInstance(boolean matrixScriptInstance)
    {
    this.matrixScriptInstance = matrixScriptInstance;
    }
  public boolean isRowOutlineSummaryBeforeDetail() { return m_rowInfo.summaryBeforeDetail; }
  public boolean isColOutlineSummaryBeforeDetail() { return m_colInfo.summaryBeforeDetail; }
  SheetViewState addViewInfo(SheetView view)
    {
    SheetViewState state = new SheetViewState(this, view);
    // A new view starts from the headless view's settings.
    state.copySettings(getHeadlessSheetViewInfo());
    return sheetViewInfos.add2(state);
    }
  void removeViewInfo(SheetView view)
    {
    sheetViewInfos.remove(sheetViewInfos.get2(view.getViewNumber()));
    }
  SheetViewState findViewInfo(SheetView view)
    {
    return sheetViewInfos.get2(view.getViewNumber());
    }
  /** falls back to the headless view info when the view has none */
  SheetViewState getViewInfo(SheetView view)
    {
    SheetViewState state = sheetViewInfos.get2(view.getViewNumber());
    return state != null ? state : getHeadlessSheetViewInfo();
    }
  void setLockedFlag(boolean locked, DataReader reader)
    {
    sheetLocked = locked;
    }
  void initCopy(Sheet source, CopyContext context)
    {
    source.setDstCopy(this, context);
    DrawingCopier.initCopyInfo(context, source.getDrawingImpl(), getDrawingImpl());
    m_rowInfo.copyFrom(source.m_rowInfo);
    m_colInfo.copyFrom(source.m_colInfo);
    }
  public DataValidation getValidation(int index)
    {
    return m_datavValidations.get(index);
    }
  public void removeDVRecord(DataValidation validation)
    {
    m_datavValidations.remove(validation);
    }
  public DataValidation getValidation(int row, int col)
    {
    // Searches newest first, so where validations overlap the most recently added one wins.
    for (int i = getValidationCount(); i-- > 0; )
      {
      DataValidation validation = getValidation(i);
      if (validation.containsCell(row, col)) return validation;
      }
    return null;
    }
  public void addValidation(DataValidation validation)
    {
    m_datavValidations.add(validation);
    }
  public void removeValidations(CellArea[] areas)
    {
    for (int i = 0; i < areas.length; i++)
      removeValidations(areas[i]);
    }
  public void removeValidations(CellArea area)
    {
    removeValidations(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
    }
  public void removeValidations(int row1, int col1, int row2, int col2)
    {
    // Rows are refreshed before any validation is changed. The loop runs backwards because emptied
    // validations are removed afterwards.
    updateRows(row1, row2, false, true);
    for (int i = getValidationCount() - 1; i >= 0; i--)
      {
      DataValidation validation = getValidation(i);
      if (validation.intersects(row1, col1, row2, col2))
	validation.remove(row1, col1, row2, col2);
      }
    removeEmptyValidations();
    }
  /** drops validations that have no areas or no type left */
  private void removeEmptyValidations()
    {
    for (int i = getValidationCount() - 1; i >= 0; i--)
      {
      DataValidation validation = getValidation(i);
      if (validation.getAreaCount() == 0 || validation.getType() == 0)
	m_datavValidations.remove(validation);
      }
    }
  public void addValidation(DataValidation validation, CellArea[] areas)
    {
    // Any validation already covering these areas is removed first, so the new one takes over
    // there. With a null validation or null areas, the call only removes.
    removeValidations(areas);
    if (validation != null && areas != null)
      {
      DataValidation target = null;
      int count = getValidationCount();
      for (int i = 0; i < count; i++)
	{
	DataValidation existing = getValidation(i);
	// Areas merge into an equal existing validation holding fewer than 432 areas. Otherwise the
	// given object itself is added.
	if (existing.equals(validation) && existing.getAreaCount() < 432)
	  {
	  target = existing;
	  break;
	  }
	}
      if (target == null)
	{
	target = validation;
	m_datavValidations.add(validation);
	}
      AreaList list = new AreaList();
      for (int i = 0; i < areas.length; i++)
	list.add(areas[i]);
      target.addAreas(list);
      }
    removeEmptyValidations();
    }
  public void addValidation(DataValidation validation, int row, int col)
    {
    // Unlike the area form, this neither clears overlapping validations nor merges with an equal
    // one.
    m_datavValidations.add(validation);
    AreaList list = new AreaList();
    list.add(new CellRef(row, col));
    validation.addAreas(list);
    }
  public int getValidationCount()
    {
    return m_datavValidations.getSize();
    }
  public DataValidation getDVRecord(CellArea area)
    {
    int count = getValidationCount();
    for (int i = 0; i < count; i++)
      {
      DataValidation validation = getValidation(i);
      // Returns the first validation in insertion order that contains the whole area.
      if (validation.contains(area)) return validation;
      }
    return null;
    }
  /** provides access to the RWSheetImpl api */
  public RWSheetImpl getRWSheet() { return new RWSheetImpl(); }
  public void setDefaultRowHeight(int height)
    {
    m_rowInfo.defaultSize = height;
    }
  public void setDefRowHeightAuto(boolean autoRowHeight)
    {
    m_rowInfo.defaultSizeAuto = autoRowHeight;
    }
  public void setDefaultColumnWidth(int width)
    {
    m_colInfo.setDefaultSize(width, false);
    }
  public PivotRangeImpl makePivotRange()
    {
    return new PivotRangeImpl(m_book, this);
    }
  private byte [] layoutData;
  public byte [] getSheetLayoutData() { return layoutData; }
  public void setSheetLayoutData(final byte [] layoutData) { this.layoutData = layoutData; }
  private int tabColor;
  public int getSheetTabColor() { return tabColor; }
  public void setSheetTabColor(final int color) { tabColor = color; }
  private ArrayList controls;
  public ArrayList getControls()
    {
    if (controls == null) controls = new ArrayList();
    return controls;
    }
  private PictureCollection headerFooterShapes;
  public PictureCollection getHeaderFooterShapes()
    {
    if (headerFooterShapes == null) headerFooterShapes = new PictureCollection(this);
    return headerFooterShapes;
    }
  public int getCommentsCount()
    {
    int ret = 0;
    for (int i = 0, n = getDrawingImpl().getShapeCount(); i < n; i++)
      {
      ShapeImpl sh = getDrawingImpl().getShapeImpl(i);
      // Only CommentShape instances with m_eShape 4 count. clearAllComments deletes exactly the
      // same set.
      if (sh instanceof CommentShape && sh.m_eShape == 4)
	++ret;
      }
    return ret;
    }
  public void clearAllComments()
    throws StringException
    {
    // Walks backwards because deleteShape shifts the indices of later shapes.
    for (int i = getDrawingImpl().getShapeCount(); i > 0; i--)
      {
      ShapeImpl sh = getDrawingImpl().getShapeImpl(i-1);
      if (sh instanceof CommentShape && sh.m_eShape == 4)
        getDrawingImpl().deleteShape(sh);
      }
    }
  private ChartCollection listObjects;
  public ChartCollection getListObjects()
    {
    if (listObjects == null) listObjects = new ChartCollection();
    return listObjects;
    }
  private boolean useAlternateContent;
public void setUseAlternateContent(boolean useAlternateContent)
    {
    this.useAlternateContent = useAlternateContent;
    }
  public boolean isUseAlternateContent()
    {
    return useAlternateContent;
    }
private String customSheetViews;
  public void setCustomSheetViews(String customSheetViews)
    {
    this.customSheetViews = customSheetViews;
    }
  public String getCustomSheetViews() { return customSheetViews; }
  }
