/*
 * Holds the state of a sheet form control: list items read from a source series, a selected index,
 * a check state and an optional link cell that mirrors them. The source series supplies the items
 * and their count; the link series names the cell that selection and check state are read from and
 * written to. sharedCopy and the copy constructor duplicate this state for copies and undo,
 * rebuilding series against the copy's own control. getFormulaAt, getFormulaCellAt and
 * countFormulas enumerate the series that hold formulas, always source first, then link.
 */
package app.sheet;

import app.printing.GroupMember;
import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.FormatBuffer;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

public class CheckBoxModel extends GroupMember
{
   /**
    * The owning sheet object; it supplies the sheet, the 3D shading flag and the control type
    * checked in setLinkFormula.
    */
   private final transient SheetObject control;
   private final FormulaSeries sourceSeries;
   /**
    * Null while no link cell is set; setLinkFormula creates it, and setSelection drops it back to
    * null if writing the link cell fails.
    */
   private FormulaSeries linkSeries;
   private FormulaSeries savedLinkSeries;
   private int numItems;
   private int selection;
   private MutableText formattedText;
   private String formulaText;
   private int streamStart;

   /**
    * 0, 1 and 2 stand for the link cell texts FALSE, TRUE and #N/A in the methods that read and
    * write that cell.
    */
   private byte checkState;
   public int m_scrollbarValue = 0;
   public int m_scrollbarMinValue = 0;
   public int m_scrollbarMaxValue = 0;
   public int m_scrollbarIncrement = 1;
   public int m_scrollbarPage = 0;
   public int m_scrollbarHorizontal = 0;
   public int m_scrollbarWidth = 0;
   /**
    * While true, setSelection changes only the field and leaves the link cell untouched.
    */
   public boolean inReading = false;
   
   /**
    * The control is mapped to its counterpart in the copy and the source series gets a new
    * instance; counts, selection and check state start at zero and are set by sharedCopy.
    */
   protected CheckBoxModel( CheckBoxModel source, CopyContext context )
   {
      super( source, context );
      this.numItems = 0;
      this.selection = 0;
      this.checkState = 0;
      this.formattedText = new MutableText();
      this.control = (SheetObject) CopyUtil.getDstCopy( source.control, context );
      this.sourceSeries = (FormulaSeries) CopyUtil.newInstance( source.sourceSeries, context );
   }

   CheckBoxModel( SheetObject owner )
   {
      numItems = 0;
      selection = 0;
      checkState = 0;
      formattedText = new MutableText();
      control = owner;
      sourceSeries = new FormulaSeries( owner );
   }

   @Override
   protected ResettableCopyable sharedNewInstance( CopyContext context )
   {
      return new CheckBoxModel( this, context );
   }

   @Override
   protected void sharedCopy( ValueComparable other, CopyContext context )
   {
      super.sharedCopy( other, context );
      CheckBoxModel srcModel = (CheckBoxModel) other;
      this.sourceSeries.copy( srcModel.sourceSeries, context );
      // On an undo save the source's current link series object is kept by reference, not copied.
      if( context.isUndoSave() )
      {
         this.savedLinkSeries = srcModel.linkSeries;
      }
      else if( context.isUndoRollback() )
      {
         this.linkSeries = srcModel.savedLinkSeries;
      }

      // A new series bound to this model's own control receives the source's link, so copy and
      // source don't share one series object.
      if( srcModel.linkSeries != null )
      {
         this.linkSeries = new FormulaSeries( this.control );
         this.linkSeries.copy( srcModel.linkSeries, context );
      }
      else
      {
         this.linkSeries = null;
      }

      this.numItems = srcModel.numItems;
      this.selection = srcModel.selection;
      this.checkState = srcModel.checkState;
      this.formattedText.copy( srcModel.formattedText );
   }

   public SheetObject getFormControl()
   {
      return this.control;
   }

   protected ResolvableFormula getLinkFormula()
   {
      return this.linkSeries != null ? this.linkSeries.getFormula() : null;
   }

   /**
    * Items are numbered from 1: item n reads data point n - 1. Out-of-range items or missing data
    * points return empty text. The same buffer is cleared and reused on each call, so a returned
    * text changes on the next call. Example: with 3 items, item 0 or 4 gives empty text.
    */
   protected MutableText getItemText( int item, boolean singleLine )
   {
      this.formattedText.clear();
      if( item > 0 && item <= this.getNumItems() )
      {
         CellValue dataPoint = this.sourceSeries.getDataPointAt( item - 1 );
         if( dataPoint != null )
         {
            FormatBuffer formattedTextBuf = new FormatBuffer();
            dataPoint.getFormattedText( formattedTextBuf, this.getGroup() );
            if( singleLine )
            {
               formattedTextBuf.removeCRLFs();
            }

            this.formattedText.append( formattedTextBuf );
         }
      }

      return this.formattedText;
   }

   protected int getNumItems()
   {
      return this.numItems;
   }

   protected ResolvableFormula getSourceFormula()
   {
      ResolvableFormula formula = null;
      if( this.sourceSeries != null )
      {
         formula = this.sourceSeries.getFormula();
      }

      return formula;
   }

   /**
    * When the sheet reports type 1 for the first link cell, its number is cut to an int and
    * replaces the stored selection, which is then capped at the item count. Example: link value
    * 5.7 with 3 items gives 5, then 3.
    */
   protected int getSelection()
   {
      if( this.linkSeries != null && this.getSheet().getType( this.linkSeries.getRow1(), this.linkSeries.getCol1() ) == 1 )
      {
         this.selection = (int) this.getSheet().getNumber( this.linkSeries.getRow1(), this.linkSeries.getCol1() );
      }

      int numItems = this.getNumItems();
      if( this.selection > numItems )
      {
         this.selection = numItems;
      }

      return this.selection;
   }

   private WorkSheet getSheet()
   {
      return this.control.getSheet();
   }

   protected boolean get3dShading()
   {
      return this.control.m_b3DShading;
   }

   /**
    * Both series are only marked invalid here; their data is recomputed later by whoever reads
    * them.
    */
   protected void recalc()
   {
      this.sourceSeries.invalidate();
      if( this.linkSeries != null )
      {
         this.linkSeries.invalidate();
      }

   }

   /**
    * The series is created on first use. With readLinkCell the formula is recomputed first, then
    * the current selection, or a check box's check state, is written to the link cell.
    */
   protected void setLinkFormula( ResolvableFormula linkFormula, boolean readLinkCell ) throws SheetException
   {
      if( this.linkSeries == null )
      {
         this.linkSeries = new FormulaSeries( this.control );
      }

      this.linkSeries.setFormula( linkFormula );
      if( readLinkCell )
      {
         this.linkSeries.recomputeFormula();
      }

      // Control type 11 gets its check state written as text into the link cell; every other type
      // gets the selection number.
      if( readLinkCell && this.control.m_eControl == 11 )
      {
         String text = this.checkState == 1 ? "TRUE" : this.checkState == 2 ? "#N/A" : "FALSE";
         ((Sheet) getSheet()).setText( this.linkSeries.getRow1(), this.linkSeries.getCol1(), new MutableText( text ) );
      }
      else if( readLinkCell )
      {
         this.linkSeries.putDataPoint( this.selection );
      }

   }

   protected void setNumItems( int numItems )
   {
      this.numItems = numItems;
   }

   /**
    * The item count is updated only when compute is true; without it the previous count stays,
    * even if the new formula covers a different number of rows.
    */
   protected void setSourceFormula( ResolvableFormula srcFormula, boolean compute ) throws SheetException
   {
      this.sourceSeries.setFormula( srcFormula );
      if( compute )
      {
         this.sourceSeries.recomputeFormula();
         this.setNumItems( this.sourceSeries.getDataPointCountInRows() );
      }

   }

   /**
    * With checkBounds the index is clamped to 0 through the item count, e.g. 7 becomes 4 and -2
    * becomes 0 with 4 items; without it any value is stored. A failed write to the link cell drops
    * the link, so later selections stay local.
    */
   protected void setSelection( int index, boolean checkBounds )
   {
      if( checkBounds )
      {
         if( index > this.getNumItems() )
         {
            index = this.getNumItems();
         }
         else if( index < 0 )
         {
            index = 0;
         }
      }

      this.selection = index;
      if( this.linkSeries != null && !inReading )
      {
         try
         {
            this.linkSeries.putDataPoint( this.selection );
         }
         catch( SheetException e )
         {
            this.linkSeries = null;
         }
      }

   }

   public void setUse3dShading( boolean use3d )
   {
      this.control.m_b3DShading = use3d;
   }

   /**
    * gotFormulas is incremented only for a series that holds a formula, because of the
    * short-circuit before it. Example: source holds a formula and link does too, index 1 fails on
    * source (0) then matches on link (1); if source holds none, index 0 is the link.
    */
   protected ResolvableFormula getFormulaAt( int index )
   {
      int gotFormulas = 0;
      ResolvableFormula result = null;
      if( this.sourceSeries != null && this.sourceSeries.isFormula() && gotFormulas++ == index )
      {
         result = this.sourceSeries.getFormula();
      }
      else if( this.linkSeries != null && this.linkSeries.isFormula() && gotFormulas++ == index )
      {
         result = this.linkSeries.getFormula();
      }

      return result;
   }

   /**
    * Same order and counting as getFormulaAt, but returns the series itself as the holder.
    */
   protected FormulaHolder getFormulaCellAt( int index )
   {
      int gotFormulas = 0;
      FormulaHolder result = null;
      if( this.sourceSeries != null && this.sourceSeries.isFormula() && gotFormulas++ == index )
      {
         result = this.sourceSeries;
      }
      else if( this.linkSeries != null && this.linkSeries.isFormula() && gotFormulas++ == index )
      {
         result = this.linkSeries;
      }

      return result;
   }

   /**
    * The count, 0 to 2, matches the indexes getFormulaAt and getFormulaCellAt accept.
    */
   protected int countFormulas()
   {
      int result = 0;
      if( this.sourceSeries != null && this.sourceSeries.isFormula() )
      {
         ++result;
      }

      if( this.linkSeries != null && this.linkSeries.isFormula() )
      {
         ++result;
      }

      return result;
   }

   protected void setFormulaText( String formulaText )
   {
      this.formulaText = formulaText;
   }

   protected String getFormulaText()
   {
      return this.formulaText;
   }

   public int getStreamStart()
   {
      return this.streamStart;
   }

   public void setStreamStart( int value )
   {
      this.streamStart = value;
   }

   public byte getCheckState()
   {
      return this.checkState;
   }

   /**
    * Reads only the top-left cell of the link range and compares without case; any other text, or
    * no text, leaves the stored check state as it was. A match also updates the field, not only
    * the result.
    */
   public byte getCheckStateWithLinkCell()
   {
      ResolvableFormula linkFormula = getLinkFormula();
      CellRange2 linkCellRange = new CellRange2();
      if( linkFormula != null && linkFormula.getRange( linkCellRange ) )
      {
         int row = linkCellRange.getRow1();
         int col = linkCellRange.getCol1();
         String value = getSheet().getText( row, col );
         if( value != null )
         {
            if( value.equalsIgnoreCase( "true" ) )
               this.checkState = 1;
            else if( value.equalsIgnoreCase( "#N/A" ) )
               this.checkState = 2;
            else if( value.equalsIgnoreCase( "false" ) )
               this.checkState = 0;
         }
      }

      return this.checkState;
   }

   public void setCheckState( byte value )
   {
      this.checkState = value;
   }

   /**
    * Nothing happens when the value is unchanged. Values other than 0, 1 and 2 are written as
    * FALSE, and a failed write is ignored, so the field can differ from the cell afterwards.
    */
   public void setCheckStateWithLinkCell( byte value )
   {
      if( this.checkState != value )
      {
         this.checkState = value;
         ResolvableFormula linkFormula = getLinkFormula();
         CellRange2 linkCellRange = new CellRange2();
         if( linkFormula != null && linkFormula.getRange( linkCellRange ) )
         {
            int row = linkCellRange.getRow1();
            int col = linkCellRange.getCol1();
            Sheet sheet = (Sheet) getSheet();
            String text = "FALSE";
            if( value == 0 )
               text = "FALSE";
            else if( value == 1 )
               text = "TRUE";
            else if( value == 2 )
               text = "#N/A";

            try
            {
               sheet.setText( row, col, new MutableText( text ) );
            }
            catch( SheetException e )
            {
               //Ignore
            }
         }
      }
   }
}
