package formula;

import java.util.ArrayList;
import java.util.BitSet;

import app.printing.UndoableEdit;
import app.sheet.CellRange3;
import app.sheet.RecoverableStep;
import app.sheet.Workbook;

/**
 * Undo step kept by the formula engine for an edit of a book: the formulas that refer to the edited
 * book (or to the edited sheets of it) are recorded with their tokens, so that undoing the edit
 * gives them their tokens back. Each swap keeps the state it replaced, so the same step serves undo
 * and redo.
 */
public class SheetUndoEdit implements RecoverableStep
{
   /** The edited book. */
   protected Workbook book;
   /** The numbers of the edited sheets, or null when the whole book is edited. */
   protected BitSet sheetSet;

   /**
    * saved holds the tokens the next swap puts back; pending holds those taken just before that
    * swap.
    */
   private ArrayList<Saved> saved;
   private ArrayList<Saved> pending;
   private UndoableEdit secondaryUndo;

   private static final class Saved
   {
      final FormulaRef formula;
      final Token firstToken;
      final int hash;

      Saved( FormulaRef formula )
      {
         this.formula = formula;
         // Tokens and hash are kept together, so a restored formula gets the hash of its restored
         // tokens.
         firstToken = formula.m_firstToken;
         hash = formula.m_iHash;
      }
   }

   public SheetUndoEdit( Workbook book )
   {
      this.book = book;
   }

   public SheetUndoEdit( Workbook book, CellRange3 region )
   {
      this( book );
      sheetSet = new BitSet();
      for( int i = region.getSheetCount(); i-- > 0; )
         sheetSet.set( region.getSheet( i ).getSheetNumber() );
   }

   /** A step for an edit of the whole book, holding the state before the edit. */
   public static RecoverableStep getBookEdit( Workbook book )
   {
      SheetUndoEdit edit = new BookHitResetter( book );
      // Collected at creation, so saved is the state before the edit.
      edit.saved = edit.collect();
      return edit;
   }

   /** A step for an edit of the sheets of region, holding the state before the edit. */
   public static RecoverableStep getSheetEdit( Workbook book, CellRange3 region )
   {
      SheetUndoEdit edit = new SupBookHitChecker( book, region );
      edit.saved = edit.collect();
      return edit;
   }

   /**
    * Works out which formulas the edit hits from the hits of the references. Subclasses mark the
    * supporting books first.
    */
   protected void clearUnusedHits( FormulaEngine engine )
   {
      engine.formulaTable.checkAllEntries();
   }

   /** Sets the hit state of every sheet reference from the hits of its supporting book. */
   protected void checkAllHits( FormulaEngine engine )
   {
      for( int i = engine.getSheetRefCount(); i-- > 0; ) {
         ExternalSheetRef ref = engine.getSheetRef( i );
         if( ref != null )
            ref.checkHit();
      }
   }

   protected void markHits( FormulaEngine engine )
   {
      checkAllHits( engine );
   }

   // the formulas of the engine that the edit hits, with their current tokens
   private ArrayList<Saved> collect()
   {
      ArrayList<Saved> list = new ArrayList<Saved>();
      FormulaEngine engine = (FormulaEngine)book.getCalcEngine();
      // Without a formula engine nothing is recorded and swaps change nothing.
      if( engine == null )
         return list;
      // Hits must be worked out before m_bHit is read below.
      clearUnusedHits( engine );
      FormulaRef[] buckets = engine.formulaTable.buckets;
      for( int i = buckets.length; i-- > 0; )
         for( FormulaRef f = buckets[i]; f != null; f = f.m_next )
            if( f.m_bHit )
               list.add( new Saved( f ) );
      return list;
   }

   public void saveStep()
   {
      pending = collect();
   }

   public void rollbackStep()
   {
      if( saved != null )
         for( Saved s : saved ) {
            s.formula.m_firstToken = s.firstToken;
            s.formula.m_iHash = s.hash;
         }
      // The state taken just before the swap becomes the one to restore next time, so undo and
      // redo alternate on the same step.
      saved = pending;
      pending = null;
   }

   public void cleanupAfterSwapError()
   {
      // Only pending is dropped; saved still holds the state to restore.
      pending = null;
   }

   /** Marks the tokens held for the swap as used, so that what they refer to is kept. */
   public void visitAllFormulas( boolean sameSheet, boolean otherOnly, boolean crossWorkbook, short controlFlags )
      throws InterruptedException
   {
      if( saved != null )
         for( Saved s : saved )
            for( Token t = s.firstToken; t != null; t = t.m_next )
               t.setUsed();
   }

   public void die()
   {
      saved = null;
      pending = null;
   }

   public String getPresentationName()
   {
      return book.getName();
   }

   public void undo()
   {
      // Collecting first keeps the current tokens before rollbackStep overwrites them.
      saveStep();
      rollbackStep();
   }

   public void redo()
   {
      saveStep();
      rollbackStep();
   }

   public void setSecondaryUndo( UndoableEdit undo )
   {
      secondaryUndo = undo;
   }

   public UndoableEdit getSecondaryUndo()
   {
      return secondaryUndo;
   }
}
