/*
 * Keeps the per-sheet view state: the pane split or freeze, four per-pane selection models,
 * display and permission flags, scale, and the row and column bounds. Setters that change what is
 * shown call requestUpdate or notifyChanged. These calls either reach the book controller at once
 * or are collected while beginNoNotify/endNoNotify brackets are open; the constructor, sharedCopy
 * and init run inside such a bracket. After a scroll or freeze change, positions are clamped by
 * updateRowBounds/updateColumnBounds. The undo copy machinery builds a copy through the copy
 * constructor and sharedCopy. HostApi serves outside callers and takes the sheet lock around each
 * read.
 */
package app.sheet;

import app.richtext.ExcelPalette;
import app.richtext.Point3;
import sheet.core.CopyContext;
import sheet.core.FileRecoverable;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public final class SheetViewState extends UndoableObject implements HeadingVisibility, Cloneable {
	private final SheetViewHost api;
	/**
	 * Number of open beginNoNotify calls. Notifications are fired only while this is zero.
	 */
	private int nestingDepth = 0;
	/**
	 * Set while suspended if any change was reported; endNoNotify(true) fires only when this is
	 * set.
	 */
	private boolean notifyPending = false;
	/**
	 * OR of every flag passed to notifyChanged since the outermost beginNoNotify.
	 */
	private int pendingFlags = 0;
	private boolean initializing = false;
	/**
	 * Taken from the book when built or copied normally; an undo copy keeps the source's value.
	 */
	private int serialNumber;
	private boolean sheetSelected;
	private boolean endingNoNotify;
	private boolean getting;
	private boolean activeCellFlag;
	/**
	 * One selection model per pane index. While panes are frozen, getSelection and
	 * getSelectionDirect read only slot 0.
	 */
	private final SelectionModel[] selections;
	/**
	 * x is the number of columns left of the split, counted from leftColInLeftPane; y is the
	 * number of rows above it, counted from topRowInUpperPane. A value of zero or less means no
	 * split in that direction.
	 */
	private final Point3 split;
	private boolean allowArrows;
	private boolean allowAutoFill;
	private boolean allowCellTextDlg;
	private boolean allowDelete;
	private boolean allowEditHeaders;
	private boolean allowFillRange;
	private boolean allowFormulas;
	private boolean allowInCellEditing;
	private boolean allowLockedCellsErrMsg;
	private boolean allowMoveRange;
	private boolean allowObjectSelections;
	private boolean allowResize;
	private boolean allowSelections;
	private boolean allowTabs;
	private boolean rightToLeft;
	private boolean enterMovesDown;
	private boolean rowMode;
	private boolean showColHeading;
	private boolean showFormulas;
	private boolean showGridLines;
	private boolean showOutlines;
	private boolean showRowHeading;
	private boolean showZeroValues;
	private boolean useDefaultHdrRGB;
	private short showHScrollbar;
	private short showSelections;
	private short showVScrollbar;
	private int backColor;
	private int extraColor;
	private int leftColInLeftPane;
	private int maxCol;
	private int maxRow;
	private int minCol;
	private int minRow;
	private short scale;
	private short pageBreakScale;
	private int topRowInUpperPane;
	/**
	 * Pane index bits: bit 1 set means an upper pane and bit 2 set means a left pane. So 3 is
	 * upper-left, 1 upper-right, 2 lower-left and 0 lower-right.
	 */
	private int activePaneIndex;
	private boolean frozenPanes;
	private boolean frozenWithoutSplit;
	private int leftColInRightPane;
	private int topRowInLowerPane;
	private int chartSheetHPos;
	private int chartSheetVPos;
	/**
	 * The scroll origin and extent pairs are loaded from saved state; getMinScrollCol/Row refuse
	 * to scroll into origin + extent.
	 */
	private int scrollColOrigin;
	private int scrollColExtent;
	private int scrollRowOrigin;
	private int scrollRowExtent;
	private boolean fixedRCsInvalid;
	private final transient Sheet sheet;
	private final WorkbookViewState bookHolder;

	/**
	 * Notifications are suspended before any field is set, because init calls clear on the
	 * selections. endNoNotify(false) then drops whatever init reported. bookHolder must be
	 * assigned before serialNumber is read from it.
	 */
	SheetViewState(Sheet sheet, WorkbookViewState bookHolder) {
		api = new HostApi();
		beginNoNotify();
		this.sheet = sheet;
		selections = new SelectionModel[4];

		for (int i = 0; i < 4; ++i) {
			selections[i] = new SelectionModel(this);
		}

		split = new Point3();
		this.bookHolder = bookHolder;
		serialNumber = this.bookHolder.getSerialNumber();
		init();
		endNoNotify(false);
	}

	/**
	 * Only the containers and the sheet and book references, remapped through the copy context,
	 * are set here; the remaining fields are copied by sharedCopy. An undo copy keeps the source
	 * serial number so it matches the state being restored.
	 */
	protected SheetViewState(SheetViewState source, CopyContext ctxt) {
		super(source, ctxt);
		api = new HostApi();
		selections = new SelectionModel[4];
		split = new Point3();
		this.sheet = (Sheet)source.sheet.getDstCopy(ctxt);
		this.bookHolder = (WorkbookViewState)source.bookHolder.getDstCopy(ctxt);
		if (ctxt.isUndo()) {
			this.serialNumber = source.serialNumber;
		} else {
			this.serialNumber = this.bookHolder.getSerialNumber();
		}

	}

	/**
	 * Used by the copy machinery to create the target object that sharedCopy then fills.
	 */
	@Override
	protected ResettableCopyable sharedNewInstance(CopyContext ctxt) {
		return new SheetViewState(this, ctxt);
	}

	@Override
	protected void sharedCopy(ValueComparable comp, CopyContext ctxt) {
		// The field-by-field copy runs inside a notify bracket closed with flush false, so nothing
		// is reported. The notification counters themselves are not copied. Selections and split
		// are copied through the context rather than by reference.
		SheetViewState source = (SheetViewState)comp;
		this.beginNoNotify();
		this.sheetSelected = source.sheetSelected;
		this.endingNoNotify = source.endingNoNotify;
		this.getting = source.getting;
		this.activeCellFlag = source.activeCellFlag;
		CopyUtil.copy(source.selections, this.selections, ctxt);
		this.split.copy(source.split, ctxt);
		this.allowArrows = source.allowArrows;
		this.allowAutoFill = source.allowAutoFill;
		this.allowCellTextDlg = source.allowCellTextDlg;
		this.allowDelete = source.allowDelete;
		this.allowEditHeaders = source.allowEditHeaders;
		this.allowFillRange = source.allowFillRange;
		this.allowFormulas = source.allowFormulas;
		this.allowInCellEditing = source.allowInCellEditing;
		this.allowLockedCellsErrMsg = source.allowLockedCellsErrMsg;
		this.allowMoveRange = source.allowMoveRange;
		this.allowObjectSelections = source.allowObjectSelections;
		this.allowResize = source.allowResize;
		this.allowSelections = source.allowSelections;
		this.allowTabs = source.allowTabs;
		this.rightToLeft = source.rightToLeft;
		this.enterMovesDown = source.enterMovesDown;
		this.rowMode = source.rowMode;
		this.showColHeading = source.showColHeading;
		this.showFormulas = source.showFormulas;
		this.showGridLines = source.showGridLines;
		this.showOutlines = source.showOutlines;
		this.showRowHeading = source.showRowHeading;
		this.showZeroValues = source.showZeroValues;
		this.useDefaultHdrRGB = source.useDefaultHdrRGB;
		this.showHScrollbar = source.showHScrollbar;
		this.showSelections = source.showSelections;
		this.showVScrollbar = source.showVScrollbar;
		this.backColor = source.backColor;
		this.extraColor = source.extraColor;
		this.leftColInLeftPane = source.leftColInLeftPane;
		this.maxCol = source.maxCol;
		this.maxRow = source.maxRow;
		this.minCol = source.minCol;
		this.minRow = source.minRow;
		this.scale = source.scale;
		this.pageBreakScale = source.pageBreakScale;
		this.topRowInUpperPane = source.topRowInUpperPane;
		this.activePaneIndex = source.activePaneIndex;
		this.frozenPanes = source.frozenPanes;
		this.frozenWithoutSplit = source.frozenWithoutSplit;
		this.leftColInRightPane = source.leftColInRightPane;
		this.topRowInLowerPane = source.topRowInLowerPane;
		this.chartSheetHPos = source.chartSheetHPos;
		this.chartSheetVPos = source.chartSheetVPos;
		this.scrollColOrigin = source.scrollColOrigin;
		this.scrollColExtent = source.scrollColExtent;
		this.scrollRowOrigin = source.scrollRowOrigin;
		this.scrollRowExtent = source.scrollRowExtent;
		this.fixedRCsInvalid = source.fixedRCsInvalid;
		super.sharedCopy(comp, ctxt);
		this.endNoNotify(false);
	}

	void copyState(SheetViewState source) {
		// Borrows a shared copy context and hands it back once the copy is done.
		CopyContext ctxt = CopyOptions.getCopyInfo();
		this.copy(source, ctxt);
		ctxt.release();
	}

	Sheet getSheet() {
		return this.sheet;
	}

	/**
	 * Copies each of the four selection models slot by slot into this view, using a fresh
	 * CopyOptions each time.
	 */
	void copyActiveCols(SheetViewState source) {
		CopyOptions ctxt = new CopyOptions();

		for (int i = 0; i < 4; ++i) {
			this.selections[i].copy(source.selections[i], ctxt);
		}

	}

	void clearColSelections() {
		for (int i = 0; i < 4; ++i) {
			this.selections[i].clearDrawingSelection();
		}

	}

	/**
	 * Copies only scroll positions, selections, split and freeze state. Display flags, bounds,
	 * scale and permissions are left as they are, and no notification is sent.
	 */
	public void copyViewState(SheetViewState that, CopyOptions ctxt) {
		this.leftColInLeftPane = that.leftColInLeftPane;
		this.topRowInUpperPane = that.topRowInUpperPane;

		for (int i = 0; i < 4; ++i) {
			this.selections[i].copy(that.selections[i], ctxt);
		}

		this.activePaneIndex = that.activePaneIndex;
		this.split.copy(that.split);
		this.frozenPanes = that.frozenPanes;
		this.frozenWithoutSplit = that.frozenWithoutSplit;
		this.leftColInRightPane = that.leftColInRightPane;
		this.topRowInLowerPane = that.topRowInLowerPane;
	}

	@Override
	public void clear() {
		for (int i = 0; i < 4; ++i) {
			this.selections[i].clear();
		}

	}

	/**
	 * Sets scale, page-break scale and chart positions to -1 and hides both headings. resetScale
	 * sets 100 and 0 instead, and init sets 100 and -1.
	 */
	void reset() {
		this.showColHeading = false;
		this.showRowHeading = false;
		this.showSelections = 0;
		this.scale = -1;
		this.pageBreakScale = -1;
		this.chartSheetHPos = -1;
		this.chartSheetVPos = -1;
		this.getting = false;
	}

	void resetScale() {
		this.scale = 100;
		this.pageBreakScale = 100;
		this.chartSheetHPos = 0;
		this.chartSheetVPos = 0;
	}

	void setScaleDirect(short scale) {
		this.scale = scale;
	}

	public void allowConvertFrozenToSplit() {
		this.frozenWithoutSplit = false;
	}

	/**
	 * While frozen, the live selection is in slot 0. Copying it into slot 3 before activePaneIndex
	 * becomes 3 keeps the same selection once getSelection reads selections[activePaneIndex]
	 * again.
	 */
	public void clearSplit() {
		if (this.frozenPanes) {
			this.selections[3].copy(this.selections[0], new CopyOptions());
		}

		this.split.set(0, 0);
		this.frozenWithoutSplit = false;
		this.frozenPanes = false;
		this.activePaneIndex = 3;
		this.requestUpdate();
	}

	/**
	 * Pane index for a cell when frozen. Example: top row 0, split.y 5, left column 0, split.x 3
	 * gives row 2, col 1 → bits 1 and 2 → pane 3; row 7, col 4 → pane 0. With no row split, bit 1
	 * depends only on whether a column split exists, so every row counts as upper.
	 */
	public int pickActivePane(final int row, final int col) {
		if (!this.frozenPanes) {
			return this.activePaneIndex;
		}
		int pane = 0;
		if (this.split.y <= 0 ? this.split.x > 0 : row < this.topRowInUpperPane + this.split.y) {
			pane |= 1;
		}
		if (this.split.x <= 0 ? this.split.y > 0 : col < this.leftColInLeftPane + this.split.x) {
			pane |= 2;
		}
		return pane;
	}

	/**
	 * When frozen, the stored index is ignored and the pane is derived from slot 0's active cell.
	 */
	public int getActivePane() {
		if (!this.frozenPanes) {
			return this.activePaneIndex;
		}
		SelectionModel sel = this.selections[0];
		return this.pickActivePane(sel.getActiveRow(), sel.getActiveCol());
	}

	public int getBackColor() {
		return this.backColor;
	}

	public int getChartSheetHPos() {
		return this.chartSheetHPos;
	}

	public int getChartSheetVPos() {
		return this.chartSheetVPos;
	}

	public int getExtraColor() {
		return this.extraColor;
	}

	/**
	 * Absolute first column right of the freeze. Example: leftColInLeftPane 2, split.x 3 → 5.
	 * Returns 0 when there is no column split.
	 */
	public int getFrozenCol() {
		return this.split.x <= 0 ? 0 : this.split.x + this.leftColInLeftPane;
	}

	public int getFrozenRow() {
		return this.split.y <= 0 ? 0 : this.split.y + this.topRowInUpperPane;
	}

	/**
	 * Bit 2 marks a left pane, so left panes share leftColInLeftPane and right panes share
	 * leftColInRightPane.
	 */
	public int getLeftColInActivePane() {
		return (this.activePaneIndex & 2) != 0 ? this.leftColInLeftPane : this.leftColInRightPane;
	}

	public int getLeftColInPane(final int pane) {
		return (pane & 2) != 0 ? this.leftColInLeftPane : this.leftColInRightPane;
	}

	public int getLeftColInLeftPane() {
		return this.leftColInLeftPane;
	}

	public int getLeftColInRightPane() {
		return this.leftColInRightPane;
	}

	public int getMaxCol() {
		return this.maxCol;
	}

	/**
	 * In a frozen column split, left panes end one column before the frozen column; for example
	 * frozen column 5 gives 4. Right panes and unfrozen views use maxCol.
	 */
	public int getMaxCol(final int pane) {
		return (!this.frozenPanes || this.split.x <= 0 || (pane & 2) == 0) ? this.maxCol : (this.getFrozenCol() - 1);
	}

	public int getMaxRow() {
		return this.maxRow;
	}

	public int getMaxRow(final int pane) {
		return (!this.frozenPanes || this.split.y <= 0 || (pane & 1) == 0) ? this.maxRow : (this.getFrozenRow() - 1);
	}

	public int getMinCol() {
		return this.minCol;
	}

	/**
	 * With a frozen column split, left panes start at leftColInLeftPane and right panes at the
	 * frozen column. Otherwise every pane uses minCol.
	 */
	public int getMinCol(final int pane) {
		if (!this.frozenPanes || this.split.x <= 0) {
			return this.minCol;
		}
		return ((pane & 2) != 0) ? this.leftColInLeftPane : this.getFrozenCol();
	}

	public int getMinRow() {
		return this.minRow;
	}

	/**
	 * Row counterpart of getMinCol(pane): bit 1 marks an upper pane, which starts at
	 * topRowInUpperPane; lower panes start at the frozen row.
	 */
	public int getMinRow(final int pane) {
		if (!this.frozenPanes || this.split.y <= 0) {
			return this.minRow;
		}
		return ((pane & 1) != 0) ? this.topRowInUpperPane : this.getFrozenRow();
	}

	/**
	 * Starts from minCol, or from the scrolling pane's minimum when frozen. It is then raised past
	 * origin + extent and finally capped at maxCol. Example: frozen, split.x 3, no row split, left
	 * column 0 → pane 1 → minimum 3; origin 0, extent 3 leaves it at 3.
	 */
	public int getMinScrollCol() {
		int minCol = this.minCol;
		if (this.frozenPanes) {
			minCol = this.getMinCol(this.getScrollingPane());
		}
		if (this.scrollColExtent != 0 && minCol < this.scrollColOrigin + this.scrollColExtent) {
			minCol = this.scrollColOrigin + this.scrollColExtent;
		}
		if (minCol > this.maxCol) {
			minCol = this.maxCol;
		}
		return minCol;
	}

	/**
	 * Same steps as getMinScrollCol, applied to rows with the row bounds and the row origin and
	 * extent.
	 */
	public int getMinScrollRow() {
		int minRow = this.minRow;
		if (this.frozenPanes) {
			minRow = this.getMinRow(this.getScrollingPane());
		}
		if (this.scrollRowExtent != 0 && minRow < this.scrollRowOrigin + this.scrollRowExtent) {
			minRow = this.scrollRowOrigin + this.scrollRowExtent;
		}
		if (minRow > this.maxRow) {
			minRow = this.maxRow;
		}
		return minRow;
	}

	public int getScale() {
		return this.scale;
	}

	public int getScrollingPane() {
		// With a column split the scrolling pane is 1 (upper-right), or 0 (lower-right) when there
		// is also a row split. With no column split it is 2 (lower-left).
		return this.split.x != 0 ? ((this.split.y != 0) ? 0 : 1) : 2;
	}

	/**
	 * Frozen panes share one selection in slot 0; otherwise each pane has its own.
	 */
	public SelectionModel getSelection() {
		return this.selections[this.frozenPanes ? 0 : this.activePaneIndex];
	}

	public SelectionModel getSelection(final int pane) {
		return this.selections[this.frozenPanes ? 0 : pane];
	}

	public short getShowHScrollbar() {
		return this.showHScrollbar;
	}

	public short getShowSelections() {
		return this.showSelections;
	}

	public short getShowVScrollbar() {
		return this.showVScrollbar;
	}

	/**
	 * Returns a clone rather than the field, which the bound-clamping methods change in place.
	 */
	public Point3 getSplit() {
		return (Point3)this.split.clone();
	}

	public int getSplitX() {
		return this.split.x;
	}

	public int getSplitY() {
		return this.split.y;
	}

	public int getTopRowInActivePane() {
		return (this.activePaneIndex & 1) != 0 ? this.topRowInUpperPane : this.topRowInLowerPane;
	}

	public int getTopRowInPane(final int pane) {
		return (pane & 1) != 0 ? this.topRowInUpperPane : this.topRowInLowerPane;
	}

	public int getTopRowInUpperPane() {
		return this.topRowInUpperPane;
	}

	public int getTopRowInLowerPane() {
		return this.topRowInLowerPane;
	}

	/**
	 * Leaves split, freeze flags, leftColInRightPane and topRowInLowerPane unchanged. It empties
	 * the selections first, then puts every pane's active cell at (0,0), and makes pane 3
	 * (upper-left) active.
	 */
	public void init() {
		this.initializing = true;
		this.clear();
		this.sheetSelected = false;
		this.endingNoNotify = false;
		this.getting = false;
		this.activeCellFlag = false;
		this.showFormulas = false;
		this.showGridLines = true;
		this.showRowHeading = true;
		this.showColHeading = true;
		this.showZeroValues = true;
		this.useDefaultHdrRGB = true;
		this.rightToLeft = false;
		this.showOutlines = true;
		this.allowResize = true;
		this.allowFillRange = true;
		this.allowMoveRange = true;
		this.allowSelections = true;
		this.allowFormulas = true;
		this.allowInCellEditing = true;
		this.allowLockedCellsErrMsg = true;
		this.allowArrows = true;
		this.allowTabs = true;
		this.allowCellTextDlg = true;
		this.allowDelete = true;
		this.allowEditHeaders = true;
		this.allowObjectSelections = true;
		this.allowAutoFill = true;
		this.rowMode = false;
		this.enterMovesDown = true;
		this.showSelections = 2;
		this.showHScrollbar = 2;
		this.showVScrollbar = 2;
		this.minCol = 0;
		this.minRow = 0;
		this.maxCol = 32767;
		this.maxRow = 1073741823;
		this.leftColInLeftPane = 0;
		this.topRowInUpperPane = 0;
		this.scale = 100;
		this.pageBreakScale = 100;
		this.backColor = 1;
		this.extraColor = 2;
		this.activePaneIndex = 3;

		for (int pane = 0; pane < 4; ++pane) {
			this.selections[pane].setActiveCell(0, 0);
		}

		this.fixedRCsInvalid = false;
		this.scrollColOrigin = 0;
		this.scrollRowOrigin = 0;
		this.scrollColExtent = 0;
		this.scrollRowExtent = 0;
		this.chartSheetHPos = -1;
		this.chartSheetVPos = -1;
		this.initializing = false;
	}

	public boolean isAllowArrows() {
		return this.allowArrows;
	}

	public boolean isAllowAutoFill() {
		return this.allowAutoFill;
	}

	public boolean isAllowCellTextDlg() {
		return this.allowCellTextDlg;
	}

	public boolean isAllowDelete() {
		return this.allowDelete;
	}

	public boolean isAllowEditHeaders() {
		return this.allowEditHeaders;
	}

	public boolean isAllowFillRange() {
		return this.allowFillRange;
	}

	public boolean isAllowFormulas() {
		return this.allowFormulas;
	}

	public boolean isAllowLockedCellsErrMsg() {
		return this.allowLockedCellsErrMsg;
	}

	public boolean isAllowMoveRange() {
		return this.allowMoveRange;
	}

	public boolean isAllowObjectSelections() {
		return this.allowObjectSelections;
	}

	public boolean isAllowResize() {
		return this.allowResize;
	}

	public boolean isAllowSelections() {
		return this.allowSelections;
	}

	public boolean isAllowTabs() {
		return this.allowTabs;
	}

	public boolean isEnterMovesDown() {
		return this.enterMovesDown;
	}

	public boolean isFrozenPanes() {
		return this.frozenPanes;
	}

	public boolean isFrozenWithoutSplit() {
		return this.frozenWithoutSplit;
	}

	public boolean isRightToLeft() {
		return this.rightToLeft;
	}

	public boolean isRowMode() {
		return this.rowMode;
	}

	public boolean isShowColHeading() {
		return this.showColHeading;
	}

	/**
	 * Column headings are drawn only in upper panes (bit 1).
	 */
	public boolean isShowColHeading(final int pane) {
		return this.showColHeading && (pane & 1) != 0;
	}

	public boolean isShowFormulas() {
		return this.showFormulas;
	}

	public boolean isShowGridLines() {
		return this.showGridLines;
	}

	public boolean isShowOutlines() {
		return this.showOutlines;
	}

	public boolean isShowRowHeading() {
		return this.showRowHeading;
	}

	/**
	 * Row headings are drawn only in left panes (bit 2).
	 */
	public boolean isShowRowHeading(final int pane) {
		return this.showRowHeading && (pane & 2) != 0;
	}

	public boolean isShowZeroValues() {
		return this.showZeroValues;
	}

	public boolean isSplit() {
		return this.split.x > 0 || this.split.y > 0;
	}

	public boolean isSplitX() {
		return this.split.x > 0;
	}

	public boolean isSplitY() {
		return this.split.y > 0;
	}

	public boolean isUseDefaultHdrRGB() {
		return this.useDefaultHdrRGB;
	}

	/**
	 * The upper-left pane is always visible; the others need a split on the missing side. Example:
	 * split.x 3, split.y 0 → panes 3 and 1 are visible and panes 2 and 0 are not.
	 */
	public boolean isVisiblePane(final int pane) {
		return ((pane & 1) != 0 || this.split.y > 0) && ((pane & 2) != 0 || this.split.x > 0);
	}

	public void setChartSheetHPosDirect(final int chartSheetHPos, final boolean b) {
		this.chartSheetHPos = chartSheetHPos;
	}

	public void setChartSheetVPosDirect(final int chartSheetVPos) {
		this.chartSheetVPos = chartSheetVPos;
	}

	/**
	 * The split is measured from the current top-left. Example: top row 0, left column 0, row 4,
	 * col 2 → split (2,4); the lower pane starts at row 4 and the right pane at column 2. The
	 * active pane's selection moves to slot 0 first, because frozen mode reads only slot 0. The
	 * update is requested before the bounds are clamped.
	 */
	public void setFrozen(int row, int col, boolean noSplit) {
		split.set(col - leftColInLeftPane, row - topRowInUpperPane);
		topRowInLowerPane = row;
		leftColInRightPane = col;

		if (!this.frozenPanes && this.activePaneIndex != 0) {
			this.selections[0].copy(this.selections[this.activePaneIndex], new CopyOptions());
		}

		this.frozenPanes = true;
		this.frozenWithoutSplit = !noSplit;
		this.requestUpdate();
		this.updateRowBounds();
		this.updateColumnBounds();
	}

	/**
	 * A right pane (bit 2 clear) moves leftColInRightPane. A left pane, or any pane when there is
	 * no column split, moves leftColInLeftPane; so with no split, scrolling the right pane moves
	 * both.
	 */
	void setSplitColumns(final int pane, final int col) {
		if ((pane & 2) == 0) {
			this.leftColInRightPane = col;
		}
		if ((pane & 2) != 0 || this.split.x == 0) {
			this.leftColInLeftPane = col;
		}
	}

	/**
	 * Returns true if clamping changed any column position.
	 */
	boolean setSplitColumnsAndUpdate(final int pane, final int n) {
		this.setSplitColumns(pane, n);
		return this.updateColumnBounds();
	}

	void setSplitWidth(final int leftColInLeftPane) {
		this.leftColInLeftPane = leftColInLeftPane;
	}

	void setLeftColDirect(final int leftColInRightPane) {
		this.leftColInRightPane = leftColInRightPane;
	}

	/**
	 * Notifies only when the index actually changes.
	 */
	public void setPane(int index) {
		if (this.activePaneIndex != index) {
			this.activePaneIndex = index;
			this.requestUpdate();
		}
	}

	/**
	 * The value is narrowed to short, and flag 4096 is reported instead of the plain 0 that other
	 * setters use.
	 */
	public void setScale(int scale) {
		this.scale = (short)scale;
		this.notifyChanged(4096);
	}

	public void setShowColHeading(final boolean showColHeading) {
		this.showColHeading = showColHeading;
		this.requestUpdate();
	}

	public void setShowGridLines(final boolean showGridLines) {
		this.showGridLines = showGridLines;
		this.requestUpdate();
	}

	public void setShowHScrollbar(final short showHScrollbar) {
		this.showHScrollbar = showHScrollbar;
		this.requestUpdate();
	}

	public void setShowOutlines(final boolean showOutlines) {
		this.showOutlines = showOutlines;
		this.requestUpdate();
	}

	public void setShowRowHeading(final boolean showRowHeading) {
		this.showRowHeading = showRowHeading;
		this.requestUpdate();
	}

	public void setShowVScrollbar(final short showVScrollbar) {
		this.showVScrollbar = showVScrollbar;
		this.requestUpdate();
	}

	public void setShowZeroValues(final boolean showZeroValues) {
		this.showZeroValues = showZeroValues;
		this.requestUpdate();
	}

	/**
	 * Leaving frozen mode moves the shared slot-0 selection into the pane that holds the active
	 * cell, so the selection survives unfreezing. Unlike setFrozen, nothing is clamped here;
	 * cached fixed rows and columns are only marked invalid.
	 */
	public void setSplit(int column, int row) {
		if (this.frozenPanes) {
			this.activePaneIndex = this.getActivePane();
			if (this.activePaneIndex != 0) {
				this.selections[this.activePaneIndex].copy(this.selections[0], new CopyOptions());
			}
		}

		this.split.set(column, row);
		this.frozenWithoutSplit = false;
		this.frozenPanes = false;
		this.requestUpdate();
		this.invalidateFixedRCs();
	}

	/**
	 * The bounds are clamped before notifying, so listeners see the adjusted value.
	 */
	public void setSplitLeftCol(final int leftColInRightPane) {
		this.leftColInRightPane = leftColInRightPane;
		this.updateColumnBounds();
		this.requestUpdate();
	}

	public void setSplitTopRow(final int topRowInLowerPane) {
		this.topRowInLowerPane = topRowInLowerPane;
		this.updateRowBounds();
		this.requestUpdate();
	}

	/**
	 * Row counterpart of setSplitColumns: a lower pane (bit 1 clear) moves topRowInLowerPane, and
	 * an upper pane or an unsplit view moves topRowInUpperPane.
	 */
	void setSplitRows(final int pane, final int row) {
		if ((pane & 1) == 0) {
			this.topRowInLowerPane = row;
		}
		if ((pane & 1) != 0 || this.split.y == 0) {
			this.topRowInUpperPane = row;
		}
	}

	boolean setSplitRowsAndUpdate(final int pane, final int rowIndex) {
		this.setSplitRows(pane, rowIndex);
		return this.updateRowBounds();
	}

	void setTopRowUpperDirect(final int topRowInUpperPane) {
		this.topRowInUpperPane = topRowInUpperPane;
	}

	void setTopRowLowerDirect(final int topRowInLowerPane) {
		this.topRowInLowerPane = topRowInLowerPane;
	}

	// Clamps the column positions to the column bounds; returns whether anything was adjusted.
	private boolean updateColumnBounds() {
		// Order matters: maxCol is raised to minCol first, then leftColInLeftPane is clamped, then
		// split.x is shrunk to fit. Example: maxCol 10, left column 8, split.x 5 → split.x 2. If
		// it reaches 0 the split is dropped and minCol becomes the lower limit for
		// leftColInRightPane. The cache is invalidated even when nothing changed.
		boolean changed = false;
		if (this.maxCol < this.minCol) {
			this.maxCol = this.minCol;
			changed = true;
		}
		if (this.leftColInLeftPane < this.minCol) {
			this.leftColInLeftPane = this.minCol;
			changed = true;
		} else if (this.leftColInLeftPane > this.maxCol) {
			this.leftColInLeftPane = this.maxCol;
			changed = true;
		}
		if (this.frozenPanes && this.split.x > 0) {
			if (this.split.x > this.maxCol - this.leftColInLeftPane) {
				this.split.x = this.maxCol - this.leftColInLeftPane;
				changed = true;
			}
			int min = this.split.x;
			if (this.split.x <= 0) {
				this.split.x = 0;
				min = this.minCol;
				changed = true;
			}
			if (this.leftColInRightPane < min) {
				this.leftColInRightPane = min;
				changed = true;
			} else if (this.leftColInRightPane > this.maxCol) {
				this.leftColInRightPane = this.maxCol;
				changed = true;
			}
		}
		this.invalidateFixedRCs();
		return changed;
	}

	// Clamps the row positions to the row bounds; returns whether anything was adjusted.
	private boolean updateRowBounds() {
		// Mirrors updateColumnBounds for rows. Example: maxRow 20, top row 18, split.y 6 → split.y
		// 2. topRowInLowerPane is kept between that limit and maxRow.
		boolean changed = false;
		if (this.maxRow < this.minRow) {
			this.maxRow = this.minRow;
			changed = true;
		}
		if (this.topRowInUpperPane < this.minRow) {
			this.topRowInUpperPane = this.minRow;
			changed = true;
		} else if (this.topRowInUpperPane > this.maxRow) {
			this.topRowInUpperPane = this.maxRow;
			changed = true;
		}
		if (this.frozenPanes && this.split.y > 0) {
			if (this.split.y > this.maxRow - this.topRowInUpperPane) {
				this.split.y = this.maxRow - this.topRowInUpperPane;
				changed = true;
			}
			int min = this.split.y;
			if (this.split.y <= 0) {
				this.split.y = 0;
				min = this.minRow;
				changed = true;
			}
			if (this.topRowInLowerPane < min) {
				this.topRowInLowerPane = min;
				changed = true;
			} else if (this.topRowInLowerPane > this.maxRow) {
				changed = true;
				this.topRowInLowerPane = this.maxRow;
			}
		}
		this.invalidateFixedRCs();
		return changed;
	}

	/**
	 * Reports the plain change flag 0.
	 */
	protected final void requestUpdate() {
		this.notifyChanged(0);
	}

	// Notifies right away, or collects the flags while notifications are suspended.
	protected final void notifyChanged(final int n) {
		// While suspended, flags are OR-ed together. For example, 0 and then 4096 leave
		// pendingFlags at 4096, which is fired once by endNoNotify(true).
		if (this.nestingDepth == 0) {
			this.fireNotification(n);
		} else {
			this.notifyPending = true;
			this.pendingFlags |= n;
		}
	}

	/**
	 * Does nothing until the book is initialised and outside tabbed text mode. Bit 0x8 is always
	 * added to what the controller receives. The view is refreshed only when the flags equal 256
	 * exactly and this sheet is active; combined pending flags such as 256|4096 do not refresh it.
	 */
	protected void fireNotification(final int n) {
		if (this.sheet.m_book.isInited() && !this.sheet.m_book.isTabbedTextMode()) {
			BookListener controller = this.bookHolder.getController();
			if (controller != null) {
				controller.modified(n | 0x8, 0);
			}
			if (n == 256 && this.bookHolder.getActiveSheet() == this.sheet) {
				this.bookHolder.refreshView();
			}
		}
	}

	/**
	 * Only the outermost call resets the pending state; nested calls just deepen the count.
	 */
	public void beginNoNotify() {
		if (this.nestingDepth++ == 0) {
			this.notifyPending = false;
			this.pendingFlags = 0;
		}
	}

	/**
	 * Must pair with beginNoNotify. Only the outermost call can fire, and only with flush true;
	 * with flush false the collected flags are dropped. An inner call with flush true fires
	 * nothing.
	 */
	public void endNoNotify(final boolean flush) {
		if (--this.nestingDepth == 0) {
			if (flush && this.notifyPending) {
				this.fireNotification(this.pendingFlags);
			}
			this.notifyPending = false;
		}
	}

	public void invalidateFixedRCs() {
		this.fixedRCsInvalid = true;
	}

	/**
	 * Both this view's flag and the sheet's permission bit must allow editing.
	 */
	public boolean checkAllowInCellEditing() {
		return this.allowInCellEditing && this.sheet.isAllowed(134217728);
	}

	boolean isCopying() {
		return this.sheetSelected;
	}

	boolean isEndingNoNotify() {
		return this.endingNoNotify;
	}

	boolean isGetting() {
		return this.getting;
	}

	boolean hasActiveCell() {
		return this.activeCellFlag;
	}

	short getPageBreakScale() {
		return this.pageBreakScale;
	}

	/**
	 * Does nothing when the state is unchanged. With clearOther, selecting copies the active
	 * sheet's pane selections into this view, unless this is the active sheet; deselecting asks
	 * the book to release copy mode.
	 */
	void setCopyMode(final boolean selected, final boolean clearOther) {
		if (this.sheetSelected != selected) {
			this.sheetSelected = selected;
			if (clearOther) {
				if (selected) {
					final Sheet active = this.bookHolder.getActiveSheet();
					if (active != this.sheet) {
						this.copyActiveCols(active.getViewInfo(this.bookHolder));
					}
				} else {
					this.bookHolder.releaseCopyMode();
				}
			}
		}
	}

	/**
	 * Replaces the slot with the given model itself rather than copying its contents.
	 */
	void setActiveCol(final int rangeId, final SelectionModel selectionModel) {
		this.selections[rangeId] = selectionModel;
	}

	WorkbookViewState getBookHolder() {
		return this.bookHolder;
	}

	BookListener getBookController() {
		return (this.bookHolder != null) ? this.bookHolder.getController() : null;
	}

	@Override
	int getSerialNumber() {
		return this.serialNumber;
	}

	/**
	 * Puts every pane's active cell at the minimum corner and selects only sheet number 0.
	 * clearOther is false, so no other sheet's state is touched.
	 */
	@Override
	void resetSelection() {
		for (int i = 0; i < 4; ++i) {
			this.selections[i].setActiveCell(this.minRow, this.minCol);
		}
		this.setCopyMode(this.sheet.getSheetNumber() == 0, false);
	}

	public SheetViewHost getAPI() {
		return this.api;
	}

	/**
	 * The scroll origins are set to the same top row and left column. getMinScrollRow/Col combine
	 * them with the extents stored by setActivePaneBounds.
	 */
	void restoreViewFlags(boolean showFormulas, boolean showGridLines, boolean frozenPanes, boolean showZeroValues, boolean useDefaultHdrRGB, boolean rightToLeft, boolean showOutlines, boolean frozenWithoutSplit, boolean selected, int topRowInUpperPane, int leftColInLeftPane, FileRecoverable hdr) {
		this.showFormulas = showFormulas;
		this.showGridLines = showGridLines;
		this.frozenPanes = frozenPanes;
		this.showZeroValues = showZeroValues;
		this.useDefaultHdrRGB = useDefaultHdrRGB;
		this.rightToLeft = rightToLeft;
		this.showOutlines = showOutlines;
		this.frozenWithoutSplit = frozenWithoutSplit;
		this.sheetSelected = selected;
		this.topRowInUpperPane = topRowInUpperPane;
		this.scrollRowOrigin = topRowInUpperPane;
		this.leftColInLeftPane = leftColInLeftPane;
		this.scrollColOrigin = leftColInLeftPane;
	}
	
	/**
	 * A single headings flag sets both row and column headings; otherwise the same as
	 * restoreViewFlags.
	 */
	void restoreViewFlagsWithTop(boolean showFormulas, boolean showGridLines, boolean showHeadings, boolean frozenPanes, boolean showZeroValues, boolean useDefaultHdrRGB, boolean rightToLeft, boolean showOutlines, boolean frozenWithoutSplit, boolean selected, int topRowInUpperPane, int leftColInLeftPane, FileRecoverable hdr) {
		this.showFormulas = showFormulas;
		this.showGridLines = showGridLines;
		this.showColHeading = showHeadings;
		this.showRowHeading = showHeadings;
		this.frozenPanes = frozenPanes;
		this.showZeroValues = showZeroValues;
		this.useDefaultHdrRGB = useDefaultHdrRGB;
		this.rightToLeft = rightToLeft;
		this.showOutlines = showOutlines;
		this.frozenWithoutSplit = frozenWithoutSplit;
		this.sheetSelected = selected;
		this.topRowInUpperPane = topRowInUpperPane;
		this.scrollRowOrigin = topRowInUpperPane;
		this.leftColInLeftPane = leftColInLeftPane;
		this.scrollColOrigin = leftColInLeftPane;
	}

	void setEndAndGet(final boolean endingNoNotify, final boolean getting) {
		this.endingNoNotify = endingNoNotify;
		this.getting = getting;
	}

	void setActiveCellFlag(final short pageBreakScale, final boolean activeCellFlag) {
		this.pageBreakScale = pageBreakScale;
		this.activeCellFlag = activeCellFlag;
	}

	void loadPaletteAndFlags(int backColor, int extraColor, int maxCol, int maxRow, short showSelections, short showHScrollbar, short showVScrollbar, boolean allowResize, boolean allowFillRange, boolean allowMoveRange, boolean allowSelections, boolean allowFormulas, boolean allowInCellEditing, boolean showRowHeading, boolean showColHeading, boolean allowArrows, boolean allowTabs, boolean rowMode, boolean allowDelete, boolean enterMovesDown, FileRecoverable hdr) {
		// Colours are mapped to palette indices. The second argument of each lookup matches that
		// field's init default.
		final ExcelPalette palette = this.getSheet().getBook().getPalette();
		this.backColor = palette.getNearestPaletteIndex(backColor, 1);
		this.extraColor = palette.getNearestPaletteIndex(extraColor, 2);
		this.maxCol = maxCol;
		this.maxRow = maxRow;
		this.showSelections = showSelections;
		this.showHScrollbar = showHScrollbar;
		this.showVScrollbar = showVScrollbar;
		this.allowResize = allowResize;
		this.allowFillRange = allowFillRange;
		this.allowMoveRange = allowMoveRange;
		this.allowSelections = allowSelections;
		this.allowFormulas = allowFormulas;
		this.allowInCellEditing = allowInCellEditing;
		this.showRowHeading = showRowHeading;
		this.showColHeading = showColHeading;
		this.allowArrows = allowArrows;
		this.allowTabs = allowTabs;
		this.rowMode = rowMode;
		this.allowDelete = allowDelete;
		this.enterMovesDown = enterMovesDown;
	}
	
	/**
	 * Geometry is stored first, without clamping. Frozen state is then set directly, without
	 * notifying. A plain split goes through setSplit, which notifies and, if the view was frozen
	 * before, moves the slot-0 selection into the active pane.
	 */
	public void setPane(final boolean frozenPanes, final boolean frozenWithoutSplit, final int splitX, final int splitY, final int topRowInLowerPane, final int leftColInRightPane, final int activePaneIndex) {
		this.setActivePaneBounds(splitX, splitY, topRowInLowerPane, leftColInRightPane, activePaneIndex, null);
		if (frozenPanes) {
			this.frozenPanes = true;
			this.frozenWithoutSplit = frozenWithoutSplit;
		} else {
			this.setSplit(splitX, splitY);
		}
	}

	/**
	 * The scroll extents copy the split, so getMinScrollRow/Col later stop scrolling at the frozen
	 * block. Nothing is clamped or reported.
	 */
	void setActivePaneBounds(int c, int r, int topRowInLowerPane, int leftColInRightPane, int activePaneIndex, FileRecoverable hdr) {
		this.split.x = c;
		this.split.y = r;
		this.topRowInLowerPane = topRowInLowerPane;
		this.leftColInRightPane = leftColInRightPane;
		this.activePaneIndex = activePaneIndex;
		this.scrollRowExtent = this.split.y;
		this.scrollColExtent = this.split.x;
	}

	void setMinCorner(int minCol, int minRow, FileRecoverable hdr) {
		this.minCol = minCol;
		this.minRow = minRow;
	}

	void setPaletteIndices(int backColor, int extraColor, FileRecoverable hdr) {
		this.backColor = backColor;
		this.extraColor = extraColor;
	}

	void setAreaFlags(final boolean allowEditHeaders, final boolean allowObjectSelections, final boolean allowAutoFill, final FileRecoverable hdr) {
		this.allowEditHeaders = allowEditHeaders;
		this.allowObjectSelections = allowObjectSelections;
		this.allowAutoFill = allowAutoFill;
	}
	
	void resetAreaExtents(FileRecoverable hdr) {
		// Leaves both maxima at 0; the next updateColumnBounds/updateRowBounds raises them to
		// minCol and minRow.
		maxCol = 0;
		maxRow = 0;
	} 

	void setScaleFromState(final short scale, final FileRecoverable hdr) {
		this.scale = scale;
	}
	
	public CellPosition getSplitTopLeftCell() {
		return new CellPosition(this.getTopRowInLowerPane(), this.getLeftColInRightPane());
	}

	/**
	 * Reads slot n directly, without the frozen-pane redirection that getSelection applies.
	 */
	public CellPosition getActiveCell(final int n) {
		final SelectionModel sheetSelection = this.selections[n];
		return new CellPosition(sheetSelection.getActiveRow(), sheetSelection.getActiveCol());
	}

	/**
	 * Scans the areas from last to first and returns the highest index whose range contains the
	 * active cell. For example, if areas 0 and 2 both contain it, the result is 2. Returns 0 when
	 * no area contains it or the list is empty.
	 */
	public int getActiveCellId(final int n) {
		final SelectionModel sheetSelection = this.selections[n];
		final CellPosition cr = this.getActiveCell(n);
		final CellRange2.Array arr = sheetSelection.getAreas();
		for (int i = arr.getSize() - 1; i >= 0; --i) {
			if (arr.get(i).contains(cr)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Same slot choice as getSelection(pane).
	 */
	public SelectionModel getSelectionDirect(final int n) {
		return this.selections[this.frozenPanes ? 0 : n];
	}

	/**
	 * Each accessor takes the sheet lock, reads or changes state, and releases the lock before
	 * returning.
	 */
	private class HostApi implements SheetViewHost {

		@Override
		public void getLock() {
			SheetViewState.this.sheet.getLock();
		}

		@Override
		public void releaseLock() {
			SheetViewState.this.sheet.releaseLock();
		}

		public WorkbookView getBookView() {
			this.getLock();
			final WorkbookView bv = SheetViewState.this.bookHolder.getAPI();
			this.releaseLock();
			return bv;
		}

		public WorkSheet getSheet() {
			this.getLock();
			final Sheet s = SheetViewState.this.sheet;
			this.releaseLock();
			return s;
		}

		public boolean isSheetSelected() {
			this.getLock();
			final boolean sel = SheetViewState.this.isCopying();
			this.releaseLock();
			return sel;
		}

		/**
		 * A sheet can be selected only when its hidden state is 0, and deselected only when it is
		 * not the active sheet. The call passes clearOther true, so the other sheets' copy state
		 * is updated.
		 */
		public void setSheetSelected(final boolean select) {
			this.getLock();
			if (select ? (SheetViewState.this.sheet.getHiddenState() == 0) : (SheetViewState.this.sheet != SheetViewState.this.bookHolder.getActiveSheet())) {
				SheetViewState.this.setCopyMode(select, true);
			}
			this.releaseLock();
		}

	}

}
