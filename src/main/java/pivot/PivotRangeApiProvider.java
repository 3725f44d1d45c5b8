/*
 * Exposes pivot-range operations of the current sheet view through one lazily created inner API
 * object. Most API methods take the view lock, call a private helper of the outer class and
 * release the lock before returning. The helpers reach the view, its pivot overlay and its
 * selection through the book engine. They find the active field, describe a target location, and
 * insert or refresh ranges inside a ValidatedAction.
 */
package pivot;

import app.sheet.BookEngine;
import app.sheet.CellArea;
import app.sheet.CellPosition;
import app.sheet.CellRange2;
import app.sheet.CellRange3;
import app.sheet.NoSelectionException;
import app.sheet.PasteError;
import app.sheet.SelectionModel;
import app.sheet.Sheet;
import app.sheet.SheetCell;
import app.sheet.SheetView;

import sheet.core.GenericDateType;
import sheet.core.SheetException;

public class PivotRangeApiProvider
{
  /**
   * Both fields are transient, so Java serialization skips them; api stays null until the first
   * getAPI call.
   */
  private transient BookEngine viewHolder;
  private transient PivotRangeApiProvider.API api;

  public PivotRangeApiProvider(BookEngine viewHolder)
  {
    this.viewHolder = viewHolder;
    this.api = null;
  }

  public void getLock()
  {
    this.getView().getLock();
  }

  public void releaseLock()
  {
    this.getView().releaseLock();
  }

  protected Sheet getCurrentSheet()
  {
    return this.getView().getSheet();
  }

  protected SheetView getView()
  {
    return this.viewHolder.getSSView();
  }

  protected PivotOverlay getPivotOverlay()
  {
    return this.viewHolder.getSSView().getPivotRangeView();
  }

  /**
   * Tests the view's active row and column, not the whole selection, against the selected pivot
   * range.
   */
  protected boolean isFieldLabelSelected()
  {
    int i = this.getView().getActiveRow();
    int j = this.getView().getActiveCol();
    PivotRangeImpl pir = this.getPivotOverlay().getSelectedPivotRange();
    // Returns false if no pivot range is selected.
    return (pir != null) && pir.containsCell(i, j);
  }

  /**
   * A null argument asks the engine for its current selection; otherwise the given selection's
   * sheet range is resolved. Either way the result is converted to pivot form.
   */
  private PivotSelection selectedRangeOf(PivotSelection psr)
  {
    return this.viewHolder.getSelectedRangeImpl(psr != null ? psr.getSSRange() : null).getPivotRangeRange();
  }

  /**
   * A NoSelectionException becomes a null result, while PasteError still reaches the caller.
   */
  private PivotSelection activeCellOf(PivotSelection psr) throws PasteError
  {
    try
    {
      return this.viewHolder.getActiveCellImpl(psr != null ? psr.getSSRange() : null).getPivotRangeRange();
    }
    catch (NoSelectionException e)
    {
      return null;
    }
  }

  /**
   * Non-controlling selections are ignored. The sheet is switched before the cells are selected,
   * so the cells are selected on the pivot range's own sheet.
   */
  private void applySelection(PivotSelection psr)
  {
    if (psr.isControlling())
    {
      this.getView().setSheet(psr.getPivotRange().getSheet());
      this.viewHolder.setSelectedCells(psr.getSSRange());
    }
  }

  /**
   * In sheet mode the field comes from the area at the top-left cell of the active cell range;
   * otherwise it is the first selected field of the row iterator. Returns null when nothing is
   * selected, when there is no pivot range, or when a GenericDateType is thrown.
   */
  private FieldReference findActiveField()
  {
    PivotSelection psr;
    try
    {
      PivotRangeImpl pivotRange;
      psr = this.selectedRangeOf(null);
      if (psr == null)
      {
        return null;
      }
      pivotRange = psr.getPivotRange();
      if (pivotRange == null)
      {
        return null;
      }
      PivotSelection activePsr = this.activeCellOf(null);
      if (psr.isSheetMode())
      {
        CellRange3 csr = activePsr.getSSRange();
        PivotFieldBase area = pivotRange.getAreaAt(csr.getRow1(), csr.getCol1());
        return area != null ? area.getFieldAt(csr.getRow1(), csr.getCol1()) : null;
      }
    }
    catch (GenericDateType se)
    {
      return null;
    }
    PivotIterator pi = psr.getRowIterator();
    return pi.getField(pi.getFirstSelectedFieldIndex());
  }

  private PivotRangeImpl getSelectedPivotRange()
  {
    return this.getPivotOverlay().getSelectedPivotRange();
  }

  /**
   * If an existing pivot range of sh, or of the current sheet when sh is null, covers cp, the
   * result is null when the flag is set and otherwise a location for that range. Only an uncovered
   * cell gets a new location built from the current sheet, cp, sh and the area.
   */
  private PivotLocation createLocation(Sheet sh, CellPosition cp, CellArea ce, boolean useFirstNearestNBPivotRangeOrEdge)
  {
    CellRange2 gr2 = new CellRange2(cp);
    PivotRangeImpl pir = (sh != null ? sh : this.getCurrentSheet()).getPivotRange(gr2);
    if (pir != null)
    {
      return useFirstNearestNBPivotRangeOrEdge ? null : new PivotLocation(pir);
    }
    PivotLocation pl = new PivotLocation(this.getCurrentSheet(), cp, sh, ce);

    pl.readFrom(pir);
    return pl;
  }

  /**
   * Prefers the selected pivot range. Otherwise it derives a target from a selection of exactly
   * one area whose top-left cell the sheet reports as a lone single cell.
   */
  private PivotLocation createPivotRangeDef()
  {
    PivotRangeImpl pivotRange = this.getPivotOverlay().getSelectedPivotRange();
    if (pivotRange != null)
    {
      return new PivotLocation(pivotRange);
    }
    // The position stays (-1, -1) when the selection has several areas or the cell is not lone,
    // and createLocation still receives it.
    CellPosition cp = new CellPosition( - 1,  - 1);
    Sheet shNew = null;
    CellArea ce = null;
    SelectionModel sts = this.getView().getSelection();
    if (sts.getAreaCount() == 1)
    {
      ce = sts.getAreaConst(0);
      CellPosition cp2 = new CellPosition(ce.getRow1(), ce.getCol1());
      Sheet sheet = this.getCurrentSheet();
      if (sheet.isLoneSingleCell(cp2))
      {
        int row = ce.getRow1();
        int col = ce.getCol1();
        // Cells in the first two rows move two rows down when that cell is empty. A lone cell at
        // (1, 4) with row 3 empty gives (3, 4); if row 3 holds a value it stays (1, 4).
        if (row < 2)
        {
          SheetCell sc = sheet.getCell(row + 2, col);
          if ((sc == null) || sc.isEmpty())
          {
            row += 2;
          }
        }
        shNew = sheet;

        cp.setRow(row);
        cp.setCol(col);
      }
    }
    return this.createLocation(shNew, cp, ce, false);
  }

  /**
   * Whether a range was selected is read before the location is applied, because only a newly
   * added range moves the selection to the location cell at the end. The view switches to the
   * location sheet before the action runs, and finish follows run.
   */
  private PivotRangeImpl insertPivotRange(PivotLocation pl) throws SheetException
  {
    SheetView sv = this.getView();
    PivotOverlay pva = sv.getPivotRangeView();
    PivotRangeImpl pir = pva.getSelectedPivotRange();
    boolean addingPivotRange = pir == null;
    ValidatedAction gch = ValidatedAction.create(null, sv);
    PivotRangeImpl appliedRange = pl.applyPivotRange(pir);
    sv.setSheet(pl.getLocationSheet());
    gch.run(appliedRange);
    gch.finish();
    if (addingPivotRange)
    {
      sv.getSelection().setSelection(pl.getLocationRow(), pl.getLocationColumn());
    }
    return appliedRange;
  }

  public PivotView getAPI()
  {
    if (this.api == null)
    {
      this.api = new PivotRangeApiProvider.API();
    }
    return this.api;
  }

  /**
   * Inner API that reaches the outer provider through getOuter and wraps its lookups in the view's
   * lock.
   */
  protected class API implements PivotView
  {
    protected final PivotRangeApiProvider getOuter()
    {
      return PivotRangeApiProvider.this;
    }

    
    public PivotFieldApi getActiveField()
    {
      this.getLock();
      FieldReference pg = this.getOuter().findActiveField();
      PivotFieldApi f = pg != null ? pg.getFieldAPI() : null;
      this.releaseLock();
      return f;
    }

    
    public PivotTableLocation getPivotRangeDef()
    {
      this.getLock();
      PivotLocation pl = this.getOuter().createPivotRangeDef();
      this.releaseLock();
      return pl;
    }

    
    /**
     * A null location throws PivotTableException, and a selected range with an invalid cache
     * throws PivotError2, both before anything is inserted.
     */
    public PivotRange applyPivotRangeDef(PivotTableLocation pl) throws SheetException
    {
      this.getLock();
      // These throws happen after the lock is taken; the finally block releases it on these paths.
      try
      {
        if (pl == null)
        {
          throw new PivotTableException(PivotTableException.eGeneric);
        }
        PivotRangeImpl selectedRange = this.getOuter().getSelectedPivotRange();
        if ((selectedRange != null) && (selectedRange.isCacheInvalid()))
        {
          throw new PivotError2(PivotError2.eInvalidPivotRange);
        }

        // The cast requires a PivotLocation, such as the one getPivotRangeDef returns. The
        // inserted range is validated before its API is handed back.
        PivotRangeImpl pir = this.getOuter().insertPivotRange( (PivotLocation) pl);
        pir.validate();
        return pir.getAPI();
      }
      finally
      {
        this.releaseLock();
      }
    }

    
    public boolean isFieldLabelActive()
    {
      this.getLock();
      boolean r = this.getOuter().isFieldLabelSelected();
      this.releaseLock();
      return r;
    }

    
    public PivotRange getActivePivotRange()
    {
      this.getLock();
      PivotRangeImpl pir = this.getOuter().getSelectedPivotRange();
      PivotRange r = pir != null ? pir.getAPI() : null;
      this.releaseLock();
      return r;
    }

    
    public void getLock()
    {
      this.getOuter().getLock();
    }

    
    public void releaseLock()
    {
      this.getOuter().releaseLock();
    }

    
    public PivotSelectionApi getActiveCell() throws PasteError
    {
      this.getLock();
      PivotSelection psr = this.getOuter().activeCellOf(null);
      PivotSelection.API sa = psr != null ? psr.getAPI() : null;
      this.releaseLock();
      return sa;
    }

    
    /**
     * Resolves the active cell within the given range instead of the engine's current selection,
     * and returns null when there is no selection.
     */
    public PivotSelectionApi getActiveCell(PivotSelectionApi range) throws PasteError
    {
      this.getLock();
      PivotSelection psr = this.getOuter().activeCellOf(PivotSelection.fromAPI(range));
      PivotSelection.API sa = psr != null ? psr.getAPI() : null;
      this.releaseLock();
      return sa;
    }

    
    public PivotSelectionApi getSelectedRange()
    {
      this.getLock();
      PivotSelection psr = this.getOuter().selectedRangeOf(null);
      PivotSelection.API sa = psr != null ? psr.getAPI() : null;
      this.releaseLock();
      return sa;
    }

    
    public PivotSelectionApi getSelectedRange(PivotSelectionApi range)
    {
      this.getLock();
      PivotSelection psr = this.getOuter().selectedRangeOf(PivotSelection.fromAPI(range));
      PivotSelection.API sa = psr != null ? psr.getAPI() : null;
      this.releaseLock();
      return sa;
    }

    
    /**
     * The action is created from the range's group settings before the cache is refreshed, and is
     * then run and finished. The finally block frees the lock even if any of these steps throws.
     */
    public void refresh(PivotRange pt) throws SheetException
    {
      this.getLock();
      try
      {
        PivotRangeImpl pir = PivotRangeImpl.fromAPI(pt);
        ValidatedAction gchNew = ValidatedAction.create(pir.getPivotGroupSettings(), PivotRangeApiProvider.this.getView());
        pir.refreshCache();
        gchNew.run();
        gchNew.finish();
      }
      finally
      {
        this.releaseLock();
      }
    }

    
    /**
     * Has no effect unless the converted selection is controlling.
     */
    public void setSelection(PivotSelectionApi range) throws SheetException
    {
      this.getLock();
      this.getOuter().applySelection(PivotSelection.fromAPI(range));
      this.releaseLock();
    }

  }

}
