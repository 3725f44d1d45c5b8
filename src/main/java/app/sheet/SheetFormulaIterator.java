/*
 * Walks every formula on a sheet in three phases: formula cells row by row, then the one or two
 * formulas of each conditional formatting rule, then the formulas held by each drawing shape's
 * client data. first resets every index and calls next; each next resumes from the stored indexes.
 * With cellsOnly the walk stops after the cells. getCell is non-null only during the cell phase,
 * while getFormulaContainer gives the current holder in every phase.
 */
package app.sheet;

import app.drawing.ShapeImpl;

public final class SheetFormulaIterator
{
   private Sheet sheet;
   private boolean cellsOnly;
   /**
    * Starting lastCol at -1 makes the first next skip the column loop and load row 0.
    */
   private int lastRow = -1;
   private int lastCol = -1;
   private int row;
   private int col;
   private CellArray currentRow;
   private int formattingCount = -1;
   private int ruleCount = -1;
   private int formattingIndex;
   private int ruleIndex;
   /**
    * 0 before a rule's first formula; above 2 once both formulas are used.
    */
   private int slot;
   private ConditionalFormatting formatting;
   private ConditionalRule2 rule;
   private int drawShapeCount = -1;
   private int formulaCount = -1;
   private int drawShapeIndex;
   private int formulaIndex;
   private ShapeClientData anchor;
   private FormulaHolder formulaContainer;
   private SheetCell cell;

   public FormulaHolder getFormulaContainer()
   {
      return this.formulaContainer;
   }

   public SheetCell getCell()
   {
      return this.cell;
   }

   public int getRow()
   {
      return this.row;
   }

   public int getCol()
   {
      return this.col;
   }

   public boolean first( Sheet sheet, boolean cellsOnly )
   {
      this.sheet = sheet;
      this.cellsOnly = cellsOnly;
      this.col = -1;
      this.lastCol = -1;
      this.row = -1;
      // getRow2 is taken as the last row, inclusive.
      this.lastRow = this.sheet.getRow2();
      this.formattingIndex = -1;
      this.formattingCount = this.sheet.getConditionalFormatInfoCount();
      this.ruleIndex = -1;
      this.ruleCount = -1;
      // slot 2 with ruleCount -1 makes the first rule pass go straight to loading the first
      // formatting.
      this.slot = 2;
      this.drawShapeIndex = -1;
      // Without a drawing the count is 0 and the shape phase is skipped.
      this.drawShapeCount = this.sheet.hasDrawing() ? this.sheet.getDrawingImpl().getShapeCount() : 0;
      this.formulaIndex = -1;
      this.formulaCount = -1;
      return this.next();
   }

   public boolean next()
   {
      while( this.row <= this.lastRow )
      {
         while( ++this.col <= this.lastCol )
         {
            SheetCell cell = this.currentRow.getCell( this.col );
            if( cell != null && cell.isFormula() )
            {
               this.cell = cell;
               this.formulaContainer = (FormulaHolder) cell;
               return true;
            }
         }

         if( ++this.row <= this.lastRow )
         {
            this.currentRow = this.sheet.getRow( this.row );
            // A null row leaves lastCol and col unchanged; col is already past lastCol, so the
            // column loop skips that row.
            if( this.currentRow != null )
            {
               this.lastCol = this.currentRow.getColCount() - 1;
               this.col = -1;
            }
         }
      }

      // Cleared here so getCell reports no cell for non-cell formulas.
      this.cell = null;
      if( this.cellsOnly )
      {
         return false;
      }
      else
      {
         if( this.formattingIndex < this.formattingCount )
         {
            while( true )
            {
               if( this.ruleIndex < this.ruleCount )
               {
                  while( true )
                  {
                     // Slot 1 is the rule's first formula, slot 2 its second
                     if( ++this.slot <= 2 )
                     {
                        // Slot is 0 on a new rule, so the first increment picks formula1 and the
                        // second formula2; a null formula just moves to the next slot.
                        ConditionalRule2.CalcFormulaContainerImpl impl = this.slot != 1 ? this.rule.m_formula2 : this.rule.m_formula1;
                        if( impl != null )
                        {
                           this.formulaContainer = impl;
                           return true;
                        }
                        continue;
                     }

                     if( ++this.ruleIndex >= this.ruleCount )
                     {
                        break;
                     }

                     this.rule = this.formatting.getConditionalFormat( this.ruleIndex );
                     // A null rule keeps slot past 2, so the next pass goes straight to the
                     // following rule.
                     if( this.rule != null )
                     {
                        this.slot = 0;
                     }
                  }
               }

               if( ++this.formattingIndex >= this.formattingCount )
               {
                  break;
               }

               this.formatting = this.sheet.getConditionalFormatInfo( this.formattingIndex );
               // A null formatting leaves ruleIndex at or past ruleCount, so its rules are
               // skipped.
               if( this.formatting != null )
               {
                  this.ruleCount = this.formatting.getConditionalFormatCount();
                  this.ruleIndex = -1;
                  this.slot = 2;
               }
            }
         }

         if( this.drawShapeIndex < this.drawShapeCount )
         {
            while( true )
            {
               // formulaCount starts at -1, so the first pass loads shape 0.
               if( ++this.formulaIndex < this.formulaCount )
               {
                  FormulaHolder container = this.anchor.getFormulaContainer( this.formulaIndex );
                  if( container != null )
                  {
                     this.formulaContainer = container;
                     return true;
                  }
                  continue;
               }

               if( ++this.drawShapeIndex >= this.drawShapeCount )
               {
                  // Every index now stays at or past its count, so each later next also returns
                  // false.
                  return false;
               }

               ShapeImpl shape = this.sheet.getDrawingImpl().getShapeImpl( this.drawShapeIndex );
               // A null shape or client data keeps formulaIndex past formulaCount, so that shape
               // adds nothing.
               if( shape != null )
               {
                  this.anchor = shape.m_cd;
                  if( this.anchor != null )
                  {
                     this.formulaCount = this.anchor.getFormulaCount();
                     this.formulaIndex = -1;
                  }
               }
            }
         }

         return false;
      }
   }
}
