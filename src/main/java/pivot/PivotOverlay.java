/*
 * Draws pivot field-list placeholders over a sheet view and keeps each pane's pivot range
 * selection current. paint runs only when the field-list preference is on and
 * getSelectedPivotRange finds a range under the active cell of a single selected sheet. For each
 * visible pane of the four, paint then clips to that pane's cell area and passes each area set to
 * paintRange. paintRange trims the area, skips it if it is off-screen, and hands text drawing to
 * that pane's CellTextFitter. onChanged, registered on the workbook's pivot group at construction,
 * invalidates the selection of every pane.
 */
package pivot;

import app.printing.ViewBase;
import app.richtext.DeviceContext;
import app.richtext.IntRect;
import app.sheet.WorkbookViewState;
import app.sheet.CellRange2;
import app.sheet.GridPainter;
import app.sheet.SelectionModel;
import app.sheet.Sheet;
import app.sheet.SheetView;
import app.sheet.Workbook;
import sheet.core.ChangeListener;
import sheet.core.CopyContext;
import sheet.core.Copyable;
import sheet.core.ValueComparable;

public class PivotOverlay
extends ViewBase
implements ChangeListener
{
    private final transient SheetView view;
    /**
     * One fitter per pane index 0 to 3, and paint always uses element i with pane i of the view.
     */
    private final transient CellTextFitter [] panes = new CellTextFitter [4];
    private final transient PivotPreferences preferences;

    private final transient IntRect clipRect = new IntRect();

    public PivotOverlay(final SheetView view) {
	super(view.getBook(), view.getClientView());
	this.view = view;
	for (int i = 0; i < 4; ++ i)
	    this.panes[i] = new CellTextFitter(this, i);
	this.preferences = PivotPreferences.getPreferences(this.view.getGroup());
	// Registers this overlay so pivot group changes reach onChanged.
	this.getBook().getPivotGroupImpl().addChangeListener(this);
    }

    /**
     * Copying an overlay is not supported: both copy hooks throw UnsupportedOperationException.
     */
    @Override
    protected Copyable sharedNewInstance(CopyContext cc) {
	throw new UnsupportedOperationException();
    }

    @Override
    protected final void sharedCopy(ValueComparable o, CopyContext cc) {
	throw new UnsupportedOperationException();
    }

    Workbook getBook() { return this.view.getBook(); }
    Sheet getSheet() { return this.view.getSheet(); }
    protected SheetView getView() { return this.view; }

    /**
     * Controlling updaters drop only their SS range, while the others are invalidated entirely;
     * this runs for all four panes, visible or not.
     */
    public void onChanged(final ChangeListener.Event ev, final Object src) {
	for (int i = 0; i < 4; ++ i) {
	    RuleRangeUpdater rr = this.getSelectionDirect(i);
	    if (rr.isControlling())
		rr.invalidateSSRange();
	    else
		rr.invalidate();
	}
    }

    /**
     * Returns null unless exactly one sheet is selected; with two sheets selected sc is 2, and
     * nothing is returned even if the active cell lies in a range.
     */
    public PivotRangeImpl getSelectedPivotRange()
    {
	Workbook wb = this.getBook();
	WorkbookViewState bvi = this.view.getBookViewInfo();

	int sc = 0;
	for (int i = 0; i < wb.getSheetCount(); ++ i)
	    if (bvi.isSheetSelected(i))
		++sc;
		
	if (sc != 1)
	    return null;
	
	SelectionModel sm = this.view.getSheetViewInfo().getSelection();
	int r = sm.getActiveRow();
	int c = sm.getActiveCol();

	Sheet s = this.getSheet();
	// Scans from the last range down, so where ranges overlap at the active cell, the one with the
	// highest index wins.
	for (int i = s.getPivotRangeCount(); i -- > 0; ) {
	    PivotRangeImpl pivotRange = s.getPivotRangeImpl(i);
	    if (pivotRange.containsCell(r, c))
		return pivotRange;
	}
	return null;
    }

    public RuleRangeUpdater getSelectionDirect(final int pane) {
	return this.view.getSelection(pane).getPivotRangeSelectionDirect();
    }

    /**
     * Scratch objects that each paintRange call overwrites; their contents only hold within one
     * call.
     */
    private final transient CellRange2 copy = new CellRange2();
    private final transient IntRect posRect = new IntRect();

    private void paintRange(
	final DeviceContext dc,
	final int x, final int y,
	final int w, final int h,
	final int i,
	final GridPainter painter,
	final PivotFieldBase rs
	) {
	// Only a set with no items gets drawn; a set with one or more items returns without drawing.
	if (rs.getItemCount2() > 0)
	    return;
	this.copy.copy(rs.getSelectionArea());
	// A locked selection is capped at 13 rows and 6 columns from its start: rows 3..40 become
	// 3..15, while columns 2..4 stay 2..4.
	if (rs.isSelectionLocked()) {
	    this.copy.setRow2(Math.min(this.copy.getRow2(), this.copy.getRow1() + 12));
	    this.copy.setCol2(Math.min(this.copy.getCol2(), this.copy.getCol1() + 5));
	}
	final SheetView v = this.getView();
	// Skips areas that end above the pane's top row or left of its left column, since no part of
	// them can show in that pane.
	if (this.copy.getRow2() < v.getTopRow(i) ||
	    this.copy.getCol2() < v.getLeftCol(i))
	    return;
	this.posRect.set(0, 0, 0, 0);
	// The end row and column are passed as row2+1 and col2+1 so the rectangle reaches the far edge
	// of the last cell.
	painter.rangeToPos(
	    this.copy.getRow1(), (short) 0, this.copy.getCol1(), (short) 0,
	    this.copy.getRow2() + 1, (short) 0, this.copy.getCol2() + 1, (short) 0,
	    this.posRect);
	final IntRect b = painter.getRect();
	// Drawing happens only if the area's pixel rectangle overlaps the painter's rectangle.
	if (
	    this.posRect.intersects(
		b.left, b.top, b.right, b.bottom)) {
	    this.panes[i].paint(dc, x, y, w, h, this.copy, rs.getHeaderStrings());
	}
    }

    private GridPainter painterFor(final int i) {
	return this.getView().getPainter(i);
    }

    @Override
    public void paint(
	final DeviceContext dc, final int x, final int y, final int w, final int h) {
	super.paint(dc, x, y, w, h);
	if (! this.preferences.isShowingFieldList())
	    return;
	PivotRangeImpl pr = this.getSelectedPivotRange();
	if (pr == null)
	    return; // none selected
	final SheetView v = this.getView();
	for (int i = 0; i < 4; ++ i) {
	    if (! v.isVisiblePane(i))
		continue;
	    this.painterFor(i).getCellAreaClipRect(this.clipRect);
	    GridPainter p = v.getPainter(i);
	    PivotTable pt = pr.getBodyEntrySet();
	    final int tn = pt.getDataItemCount();
	    // The clip is saved before and restored after each pane, so a pane draws only inside its
	    // own cell area and the next pane starts from the outer clip.
	    dc.saveClip(this.clipRect);
	    // The body, row and column areas are drawn only when the body has no data items; the page
	    // area is drawn in both cases.
	    if (tn == 0) {
		this.paintRange(dc, x, y, w, h, i, p, pt);
		this.paintRange(dc, x, y, w, h, i, p, pr.getRowAreaSet());
		this.paintRange(dc, x, y, w, h, i, p, pr.getColumnAreaSet());
	    }
	    this.paintRange(dc, x, y, w, h, i, p, pr.getPageAreaSet());
	    dc.restoreClip();
	}
    }
}
