/*
 * Rebuilds and drives recalculation of formula cells across a group of related workbooks.
 * initialize sorts every non-macro formula cell into a constant, normal or always-calc list and
 * resets change counts on cells and defined names; recalc then walks those lists through a
 * borrowed FormulaEvaluator, while evaluate and the cell-level recalc compute one formula on
 * demand. The busy flag blocks reentry, state records whether the lists are current, and an
 * interrupted run keeps its evaluator and resume cell so the next call continues where it stopped.
 */
package formula;

import app.sheet.BookRecalcState;
import app.sheet.CellArray;
import app.sheet.DataCache;
import app.sheet.DefinedName;
import app.sheet.Sheet;
import app.sheet.SheetCell;
import app.sheet.Workbook;

import sheet.core.ExcelDateTime;
import sheet.core.SharedContext;

public class RecalcEngine
  extends BookRecalcState
{
  /**
   * One error-5 operand shared by every defined name that has no formula; the identity test in
   * initialize relies on it being a single instance.
   */
  static Operand  sharedError;
  /**
   * Below 2 means initialize must rebuild the lists; add and a change count of 32767 or more reset
   * it to 0, and initialize sets it to 2.
   */
  short           state;
  boolean         allowInterrupts;
  FormulaEngine   calcEngine;
  FormulaEvaluator evaluator;
  boolean         busy;
  /**
   * Change count at which the last full recalc completed; recalc returns early while it still
   * equals m_iChangeCount.
   */
  int             checkedChangeCount;

  short            currentList;
  FormulaCellList  constantList;
  FormulaCellList  normalList;
  FormulaCellList  alwaysCalcList;
  /**
   * Indexed by currentList: 0 constant, 1 normal, 2 always-calc, matching the index each list
   * stamps on its cells.
   */
  FormulaCellList[] lists = new FormulaCellList[3];
  /**
   * Cell where the current list's queue starts; non-null after an interrupt so the next recalc
   * resumes there instead of at the list head.
   */
  FormulaCell      resumeCell;
  int              passCount;
  boolean          circularPending;

  int              savedRow;
  int              savedCol;
  double           scratchA;
  double           scratchB;

  ExcelDateTime    dateTime;


  public RecalcEngine(Workbook wi) {
    super(wi);
    lists[0] = constantList   = new FormulaCellList((short)0);
    lists[1] = normalList     = new FormulaCellList((short)1);
    lists[2] = alwaysCalcList = new FormulaCellList((short)2);
    dateTime = new ExcelDateTime();
    checkedChangeCount = 0;
    // A book that already has related books is forced to fully recalc on the next initialize.
    if (wi.m_relatedBooks != null)
      wi.m_bForceRecalc = true;
  }



  /**
   * Merges wi's related-book group into this one: all books, old and new, are forced to recalc and
   * point to this engine, and state 0 makes the next initialize rebuild the lists.
   */
  public void add(Workbook wi) {
    Workbook[] pEngines = ((RecalcEngine)wi.m_relatedBooks).m_books;
    Workbook[] pAdd     = new Workbook[m_books.length+pEngines.length];
    int        iLimit   = m_books.length;
    System.arraycopy(m_books,0,pAdd,0,m_books.length);
    for (int i = 0;i < iLimit;i++)
      pAdd[i].m_bForceRecalc = true;
    for (int i = 0;i < pEngines.length;i++)
    {
      Workbook cur_wb         = pEngines[i];
      pAdd[m_books.length+i]  = cur_wb;
      cur_wb.m_relatedBooks = this;
      cur_wb.m_bForceRecalc = true;
    }
    m_books = pAdd;
    state   = 0;
    checkedChangeCount = 0;
    invalidateRecalc();
  }


  public void initialize()
    throws InterruptedException {
    // Counts this high force a rebuild, which restarts m_iChangeCount at 2.
    if (m_iChangeCount >= 32767)
      state = 0;
    if (state < 2)
    {
      if (evaluator != null)
      {
        // An evaluator kept from an interrupted run is returned before the lists are rebuilt.
        calcEngine.returnRelatedBooks(evaluator);
        evaluator = null;
      }
      resumeCell = null;

      int           changeCount     = checkedChangeCount;
      checkedChangeCount = 0;
      SharedContext ic = allowInterrupts ? calcEngine.m_group : null;

      currentList = 0;
      constantList.clear();
      normalList.clear();
      alwaysCalcList.clear();
      for (int i = 0;i < m_books.length;i++)
      {
        // check every cell in this book
        Workbook wi             = m_books[i];
        // a forced recalc treats every cell as changed
        int changeCountThreshold = wi.m_bForceRecalc ? -1 : changeCount;
        int iSheets              = wi.getSheetCount();
        for (int j = 0; j < iSheets; j++)
        {
          Sheet     sh = wi.getSheetImpl(j);
          int iRows    = sh.getRowCount();
          for (int m = 0; m < iRows; ++m)
          {
            if (ic != null)
              ic.checkForInterrupt();
            CellArray row = sh.getUncheckedRow(m);
            if (row != null)
            {
              int iCols = row.getColCount();
              SheetCell[] rgCells = row.m_cells;
              for (int k = 0; k < iCols; k++)
              {
                SheetCell fc = rgCells[k];
                if (fc != null)
                {
                  if (fc.isNonMacroFormula())
                  {
                    FormulaCell formulaCell  = (FormulaCell)fc;
                    FormulaRef formula  = formulaCell.m_formula;
                    // A cell counts as changed when it was edited after the last completed recalc
                    // or its formula is positional; e.g. with changeCount 5, lastChangeCount 7 is
                    // changed and 3 is not, while a forced book's threshold of -1 makes any count
                    // changed.
                    boolean formula_changed     = formulaCell.getLastChangeCount() > changeCountThreshold ||
                      formula.isPositional();

                    formulaCell.setLastChangeCountChecked(0);
                    // Changed cells get 0xFFFF and others 0, and an unchanged constant formula is
                    // also marked checked at 0xFFFF so it is not recomputed.
                    formulaCell.setLastChangeCount(formula_changed ? 0xFFFF : 0);
                    formulaCell.resetBusyAndCircular();
                    if (formula.isConstant())
                    {
                      if (!formula_changed)
                        formulaCell.setLastChangeCountChecked(0xFFFF);

                      constantList.append(formulaCell);
                    }
                    else if (!formula.isAlwaysCalc())
                    {
                      normalList.append(formulaCell);
                    }
                    else
                    {
                      alwaysCalcList.append(formulaCell);
                    }
                  }
                  else
                    fc.setLastChangeCount(!wi.m_bForceRecalc && fc.getLastChangeCount() > changeCountThreshold ? 1 : 0);
                }
              }
            }
          }
        }

        for (int j = wi.getDefinedNameCount(); --j >= 0;)
        {
          DefinedName name = wi.getDefinedName(j);
          FormulaRef formula     = (FormulaRef)name.getFormula();
          // Names follow the same changed rule as cells; a name without a formula is marked
          // checked and takes sharedError.
          name.setLastChangeCountChecked(formula == null ? 0xFFFF : 0);
          name.setLastChangeCount(formula != null && (name.getLastChangeCount() > changeCountThreshold ||
                                                  formula.isPositional()) ? 0xFFFF : 0);
          if (formula == null)
          {
            if (sharedError == null)
            {
              Operand val = new Operand(null,null);
              val.setError((short)5);
              sharedError = val;
            }
            // Only the switch to sharedError marks the name changed, so repeated initializes do
            // not keep flagging it.
            if (name.m_value != sharedError)
            {
              name.m_value = sharedError;
              name.setLastChangeCount(0xFFFF);
            }
          }
          else if ((formula.m_iFlags & 0x1b3) != 0)
            name.m_value = null;
          else if (name.m_value == null || name.m_value.isError())
            name.m_value = new Operand(null,null);
        }

        // The force flag is consumed once the book has been scanned.
        wi.m_bForceRecalc = false;
      }

      savedCol = savedRow = -1;
      // Collapses the cells-cleared count to 1 or 0 relative to the old checked count, matching
      // the restart of m_iChangeCount.
      m_iCellsClearedChangeCount = m_iCellsClearedChangeCount > changeCount ? 1 : 0;
      // initialize at 2 so can never match a cell's lastChangeCount.
      m_iChangeCount = 2;
      state = 2;
    }
  }



  /**
   * Evaluates one formula at a given cell outside the list walk, with interrupts off, and returns
   * null when a recalc is already running. On any throwable the result becomes error 8 and the
   * evaluator is dropped rather than returned to the engine.
   */
  public DataCache evaluate(app.sheet.ResolvableFormula fi, Sheet sh, int row, int col, boolean needsConversion, boolean forLookup) {
    Operand cd = null;
    if (busy)
      return cd;
    busy = true;
    boolean failed = false;
    try
    {
      calcEngine = (FormulaEngine)m_books[0].getCalcEngine();
      allowInterrupts = false;
      initialize();
      if (evaluator == null)
        evaluator = calcEngine.borrowRelatedBooks(this);

      evaluator.m_bHyperlink = forLookup;
      evaluator.m_val = evaluator.baseValue;
      cd = evaluator.baseValue;
      // The formula's result lands in the operand linked after baseValue, so cd points there
      // before evaluation.
      cd = cd.m_next;
      evaluator.m_iCalcChangeCount = m_iChangeCount;
      evaluator.m_iChangeCountForForcedRecalc = m_iChangeCount;
      evaluator.evaluate((FormulaRef)fi,sh,row,col);
      if (needsConversion)
        cd.checkValue(evaluator);
    }
    catch (Throwable e)
    {
      if (cd == null)
        cd = new Operand(null,null);
      cd.setError((short)8);
      failed = true;
    }
    finally
    {
      if (evaluator != null)
      {
        evaluator.m_bHyperlink = false;
        if (!failed)
          calcEngine.returnRelatedBooks(evaluator);
        evaluator = null;
      }
      calcEngine = null;
      busy       = false;
    }
    return cd;
  }



  /**
   * Recomputes the single formula cell at row, col, which must be a FormulaCell; a throwable sets
   * error 8 on that cell and the evaluator is dropped rather than returned.
   */
  public void recalc(Sheet sh, int row, int col) {
    if (busy)
      return;
    busy = true;
    boolean needRestoreAndFreeEvaluator = true;
    FormulaCell fc  = (FormulaCell)sh.getCell(row,col);
    try
    {
      calcEngine = (FormulaEngine)m_books[0].getCalcEngine();
      if (evaluator == null)
        evaluator = calcEngine.borrowRelatedBooks(this);

      evaluator.m_iCalcChangeCount = m_iChangeCount;
      evaluator.m_iChangeCountForForcedRecalc = m_iChangeCount;
      evaluator.calcCell(fc);
    }
    catch (Throwable e)
    {
      fc.setError((short)8);
      needRestoreAndFreeEvaluator = false;
    }
    finally
    {
      if (evaluator != null)
      {
        if (needRestoreAndFreeEvaluator)
          calcEngine.returnRelatedBooks(evaluator);
        evaluator = null;
      }
      calcEngine = null;
      busy       = false;
    }
  }



  public void recalc(boolean allowInterrupts, boolean resetModified)
    throws InterruptedException {
    // Nothing to do when no change has happened since the last completed run and the lists are
    // still current.
    if (checkedChangeCount == m_iChangeCount && state >= 2)
      return;
    if (busy)
      return;
    boolean interrupted = false;
    boolean completed   = false;
    boolean failed      = false;
    try
    {
      busy = true;
      calcEngine = (FormulaEngine)m_books[0].getCalcEngine();
      for (int i = m_books.length; --i >= 0;)
      {
        // Start and end notifications are caught per book so one failing book cannot stop the
        // recalc.
        try
        {
          m_books[i].notifyStartRecalc();
        }
        catch (Throwable e) {}
      }
      this.allowInterrupts = allowInterrupts;
      initialize();
      // A request to look at stable cells rewinds a run that has reached the always-calc list back
      // to the normal list's head.
      if (m_bLookAtStableCells)
      {
        if (currentList > 1)
        {
          currentList = 1;
          resumeCell  = null;
        }
        m_bLookAtStableCells = false;
      }
      if (evaluator == null)
        evaluator = calcEngine.borrowRelatedBooks(this);
      // A fresh run, not a resumed one, starts at pass 1 with no circular references pending.
      if (resumeCell == null)
      {
        passCount       = 1;
        circularPending = false;
      }
      evaluator.m_bAllowInterrupts = allowInterrupts;
      // calculate the constant, normal and always-calc lists in turn;
      // the always-calc list repeats while circular references are pending
      while (true)
      {
        evaluator.m_iCalcChangeCount = m_iChangeCount;
        if (resumeCell == null)
          resumeCell = lists[currentList].first;
        evaluator.m_eCurFormulaCellList = currentList;
        // While the change count is at most 2, the constant and normal lists use 1 instead of the
        // current count.
        evaluator.m_iChangeCountForForcedRecalc = m_iChangeCount <= 2 && currentList != 2 ? 1 : m_iChangeCount;
        evaluator.m_nextCell = resumeCell;
        evaluator.calcQueue();
        resumeCell = null;
        // After the always-calc list the loop ends unless circularPending is set; then a new pass
        // bumps m_iChangeCount and marks non-circular always-calc cells checked at the new count,
        // so only circular ones are recomputed. E.g. pass 1 at count 2 leads to pass 2 at count 3.
        if (currentList >= 2)
        {
          if (!circularPending)
          {
            completed = true;
            break;
          }
          circularPending = false;
          passCount++;
          m_iChangeCount++;
          for (FormulaCell fc = alwaysCalcList.first; fc != null; fc = fc.m_next)
          {
            if (!fc.isCircular())
              fc.setLastChangeCountChecked(m_iChangeCount);
          }
        }
        else
        {
          // Lists 0 and 1 advance to the next list; leaving list 0 first marks its constants
          // checked.
          markConstantsChecked();
          currentList++;
        }
      }
    }
    catch (InterruptedException e)
    {
      // An interrupt keeps the evaluator and records its next cell as resumeCell, so the following
      // recalc resumes mid-list; state stays 2, so initialize does not rebuild.
      interrupted = true;
      throw e;
    }
    catch (Throwable e)
    {
      // On other failures the cell the current list pass started from gets error 8 and the run
      // counts as completed, so checkedChangeCount is recorded and the next call returns early
      // until something changes.
      if (resumeCell != null)
      {
        resumeCell.setError((short)8);
        resumeCell = null;
      }
      failed    = true;
      completed = true;
    }
    finally
    {
      if (interrupted)
        resumeCell = evaluator == null ? null : evaluator.m_nextCell;
      else
      {
        if (evaluator != null)
        {
          if (!failed)
            calcEngine.returnRelatedBooks(evaluator);
          evaluator = null;
        }
        // Only a completed run records checkedChangeCount, which enables the early return next
        // time.
        if (completed)
          checkedChangeCount = m_iChangeCount;
      }
      for (int i = m_books.length; --i >= 0;)
      {
        Workbook wi = m_books[i];
        try
        {
          wi.notifyEndRecalc(interrupted, resetModified);
          if (resetModified)
            wi.modified(false);
        }
        catch (Throwable e) {}
      }
      // An interrupted run leaves the books flagged as needing recalc.
      m_bNeedsRecalc = interrupted;
      calcEngine = null;
      busy       = false;
    }
  }



  private void markConstantsChecked() {
    if (currentList == 0)
    {
      for (FormulaCell fc = constantList.first; fc != null; fc = fc.m_next)
        fc.setLastChangeCountChecked(0xFFFF);
    }
  }

  /**
   * Doubly linked list of formula cells threaded through the cells' own m_next and m_prev; i is
   * the list index stamped on each cell that joins.
   */
  static class FormulaCellList {
    FormulaCell first;
    FormulaCell last;
    short       i;

    /**
     * append fc onto the list
     */
    void append(FormulaCell fc) {
      fc.setFormulaCellList(i);
      if (last == null)
      {
        last = first = fc;
        fc.m_next = fc.m_prev = null;
      }
      else
      {
        last.m_next = fc;
        fc.m_prev   = last;
        fc.m_next   = null;
        last        = fc;
      }
    }
    /**
     * fc must be in this list; head and tail move when fc is at either end.
     */
    void remove(FormulaCell fc) {
      if (first != fc)
        fc.m_prev.m_next = fc.m_next;
      else
        first = fc.m_next;
      if (last != fc)
        fc.m_next.m_prev = fc.m_prev;
      else
        last = fc.m_prev;
      fc.m_prev = fc.m_next = null;
    }
    /**
     * fc must already be in this list, so last never changes here.
     */
    void insertBefore(FormulaCell fc,FormulaCell fc_new) {
      // links fc_new into the list directly in front of fc
      fc_new.setFormulaCellList(i);
      FormulaCell fc2 = fc.m_prev;
      fc.m_prev = fc_new;
      fc_new.m_next = fc;
      fc_new.m_prev = fc2;
      if (fc2 != null)
        fc2.m_next = fc_new;
      else
        first = fc_new;
    }
    /**
     * Only head and tail are dropped; cells keep their links until append overwrites them.
     */
    void clear() {
      first = last = null;
    }
    FormulaCellList(short i) {
      this.i = i;
    }
  }
}
