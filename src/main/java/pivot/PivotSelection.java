/*
 * Binds a sheet cell range, as a range hook, to the pivot ranges on its one sheet and turns that
 * selection into pivot operations. checkSSRange caches the pivot range that wholly holds the
 * selection, onValidate gathers rules from pivot ranges for each range area, and updateSSRange
 * rebuilds the range areas from those rules. Private helpers call validate(), start a fresh
 * PivotIterator over the selected lines, and change fields, items, subtotals or the cache; many of
 * them end with update() on the pivot range. The inner API class runs these helpers under the
 * range lock, and SSAPI returns null or does nothing for filters, formats and entries.
 */
package pivot;

import app.richtext.FontRuns;

import app.sheet.CellArea;
import app.sheet.RangeFormat;
import app.sheet.CellRange3;
import app.sheet.CellRegion;
import app.sheet.FilterableSheet;
import app.sheet.HookBase;
import app.sheet.ResolvableFormula;
import app.sheet.Sheet;
import app.sheet.SSRangeHandle;
import app.sheet.WorkSheet;

import app.filter.FilterCollection;

import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.EncryptionException;
import sheet.core.ObjectCopier;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

import java.util.Arrays;

public class PivotSelection extends HookBase implements SSRangeHandle
{
  public PivotSelection( CellRange3 range )
  {
    super( range );
  }

  @Override
  public ResettableCopyable sharedNewInstance( CopyContext context )
  {
    // Builds the copy over the destination copy of this hook's range; its rules, API pairing and
    // pivot range are filled in afterwards by sharedCopy.
    return new PivotSelection( (CellRange3)getSSRange().getDstCopy( context ) );
  } // sharedNewInstance

  @Override
  public void sharedCopy( ValueComparable other, CopyContext context )
  {
    PivotSelection oo = (PivotSelection)other;

    // The pair is registered in the copy context only when the other selection had already created
    // its API wrapper; this side's wrapper is created on demand by getAPI().
    if ( oo.apiInstance != null )
    {
      oo.apiInstance.setDstCopy( getAPI(), context );
    }

    ruleCount = oo.ruleCount;
    // The array takes the other's capacity, not its count, so slots from ruleCount onward stay
    // null, as clearRules leaves them; each live rule is cloned through the same copy context.
    rules = new PivotRule[oo.rules.length];
    for (int i = 0; i < ruleCount; ++i)
    {
      rules[i] = (PivotRule)oo.rules[i].clone(context);
    }

    super.sharedCopy( other, context );

    // Runs after the base copy and maps the other's cached pivot range to its destination copy in
    // this context.
    pivotRange = (PivotRangeImpl)ObjectCopier.getDstCopy( oo.pivotRange, context );
  }

  protected boolean isSheetMode()
  {
    return true;
  } // isSheetMode

  /**
   * Classifies the selection against the pivot ranges of its sheet. It returns 2 when one pivot
   * area holds both the (row1, col1) and (row2, col2) corners, and caches that pivot range. It
   * returns 1 when a pivot area overlaps the corners' box and also one of the range's own areas.
   * It returns 0 otherwise, including for ranges over more than one sheet. Example: B2:C3 inside a
   * pivot area A1:D10 gives 2; A1:E5 against a pivot area C3:H20 gives 1.
   */
  public short checkSSRange()
  {
    // Cleared first, so an earlier match does not survive when no pivot range holds the selection
    // now.
    pivotRange = null;

    int ret = 0;
    CellRange3 range = getSSRange();
    if ( range.getSheetCount() == 1 )
    {
      int firstRow = range.getRow1();
      int firstColumn = range.getCol1();
      int endRow = range.getRow2();
      int endColumn = range.getCol2();
      int i;

      Sheet sheet = range.getSheet( 0 );
      // Stops scanning further pivot ranges once any overlap is found, but the area loop below
      // still runs over every area of the current pivot range.
      for ( i = 0; i < sheet.getPivotRangeCount() && ret == 0; i++ )
      {
        PivotRangeImpl currRange = sheet.getPivotRangeImpl( i );
        if ( currRange != null )
        {
          CellRegion region = currRange.getCellRegion();

          for ( int j = 0; j < region.getAreaCount(); j++ )
          {
            CellArea area = region.getAreaConst( j );
            // Only the bounding corners are tested, so a multi-area selection counts as inside
            // when its outer corners fall in one pivot area.
            if ( area.contains( firstRow, firstColumn ) && area.contains( endRow, endColumn ) )
            {
              pivotRange = currRange;
              ret = 2;
            }
            else if ( area.intersects( firstRow, firstColumn, endRow, endColumn ) )
            {
              // Confirms the overlap against the range's real areas, since the corner box can
              // touch a pivot area that no selected area touches; the ret test ends this loop at
              // the first hit.
              for ( int k = 0; k < range.getAreaCount() && ret == 0; k++ )
              {
                if ( area.intersects( range.getAreaConst( k ) ) )
                {
                  ret = 1;
                }
              }
            }
          }
        }
      }
    }

    return (short)ret;
  }

  @Override
  public void onValidate() 
  {
    // Rules are rebuilt from scratch on each validation, so rules from an earlier layout do not
    // linger.
    clearRules();

    CellRange3 range = getSSRange();
    // With a pivot range cached by checkSSRange, only that range supplies rules. Otherwise every
    // pivot range on the single sheet is asked for each area, and a range over several sheets ends
    // with no rules.
    if ( pivotRange != null )
    {
      for ( int j = 0; j < range.getAreaCount(); j++ )
      {
        pivotRange.getRules( this, range.getAreaConst( j ) );
      }
    }
    else
    {
      if ( range.getSheetCount() == 1 )
      {
        Sheet sheet = range.getSheet( 0 );
        for ( int i = 0; i < sheet.getPivotRangeCount(); i++ )
        {
          PivotRangeImpl currRange = sheet.getPivotRangeImpl( i );

          for ( int j = 0; j < range.getAreaCount(); j++ )
          {
            currRange.getRules( this, range.getAreaConst( j ) );
          }
        }
      }
    }
  }

  WeightTable getChangeTracker() 
  {
    // Created on first use and kept, so every updateSSRange call shares one WeightTable.
    if (changeTracker == null)
      changeTracker = new WeightTable();
    return changeTracker;
  }

  public void updateSSRange() 
  {
    WeightTable changeTracker = getChangeTracker();

    CellRange3 range = getSSRange();
    // Areas are cleared first, so the range holds only what the current rules apply through the
    // tracker; hooks are rechecked on the rebuilt range before the tracker commits. With no rules
    // the range is left with no areas.
    range.clearAreas();
    for ( int i = 0; i < getRuleCount(); i++ )
    {
      changeTracker.apply( getRule( i ), range );
    }

    range.checkHooks();
    changeTracker.commit();
  }

  public void checkLegal()
  {
  }

  /**
   * Each caller calls start() on the returned iterator before reading lines or selected field
   * indexes.
   */
  protected PivotIterator getRowIterator() 
  {
    return PivotAreaIterator.obtain( getSSRange().getGroup(), this );
  } // getRowIterator

  
  /**
   * Returns the difference between the last and first selected field indexes when titles are
   * selected, and 0 on data lines. Example: fields 1 to 3 selected gives 2, which the callers'
   * span > 1 tests reject; a single field gives 0.
   */
  private int getSelectedSpan( PivotIterator cursor ) 
  {
    int span = 0;

    if ( cursor.isFieldTitles() )
    {
      int firstIndex = cursor.getFirstSelectedFieldIndex(); 
      int lastIndex = cursor.getLastSelectedFieldIndex();
      span = lastIndex - firstIndex;
    }

    return span;
  } // getSelectedSpan

  /**
   * Summary fields are swapped for the pivot range's summary field before items are gathered. The
   * selection must show exactly one distinct item of the field; zero or several throw
   * eCannotReorder, and a field absent from the lines throws eFieldRequired from collectItems.
   */
  private PivotItem3 findSingleItem( FieldReference field ) throws PivotException2 
  {
    if ( field.isSummary() )
    {
      field = getPivotRange().getSummaryField();
    }

    PivotItem3.Array add = collectItems( field );

    if ( add != null && add.getSize() == 1 )
    {
      return add.get( 0 );
    }

    throw new PivotException2( PivotException2.eCannotReorder );
  } // findSingleItem

  /**
   * Validates and starts its own iterator on each call, so the answer reflects the current rules.
   */
  private boolean hasFieldTitles() 
  {
    validate();

    PivotIterator cursor = getRowIterator();
    cursor.start();
    return  cursor.isFieldTitles();
  } // hasFieldTitles

  /**
   * True only in data-line mode with at least one line to step to.
   */
  private boolean hasDataLines() 
  {
    validate();

    PivotIterator cursor = getRowIterator();
    cursor.start();
    return ( cursor.isFieldTitles() == false && cursor.next() );
  } // hasDataLines

  /**
   * Reports whether any selected line has item type 14; title selections always answer false.
   */
  private boolean hasBlankLines() 
  {
    validate();

    PivotIterator cursor = getRowIterator();
    cursor.start();
    if ( cursor.isFieldTitles() )
    {
      return false;
    }

    while ( cursor.next() )
    {
      if ( cursor.getItemType() == 14 )
      {
        return true;
      }
    }
    return false;
  } // hasBlankLines

  /**
   * Same scan as hasBlankLines, looking for item type 13.
   */
  private boolean hasGrandTotals() 
  {
    validate();

    PivotIterator cursor = getRowIterator();
    cursor.start();
    if ( cursor.isFieldTitles() )
    {
      return false;
    }

    while ( cursor.next() )
    {
      if ( cursor.getItemType() == 13 )
      {
        return true;
      }
    }
    return false;
  } // hasGrandTotals

  /**
   * Counts any line whose item type is none of 0, 14 and 13, so the three scans together cover
   * every non-zero item type.
   */
  private boolean hasSubtotals() 
  {
    validate();

    PivotIterator cursor = getRowIterator();
    cursor.start();
    if ( cursor.isFieldTitles() )
    {
      return false;
    }

    while ( cursor.next() )
    {
      int type = cursor.getItemType();
      if ( ( type != 0 ) && ( type != 14 ) && ( type != 13 ) )
      {
        return true;
      }
    }
    return false;
  } // hasSubtotals

  /**
   * Looks up the line index at the selection's top-left cell on the field's axis and asks that
   * axis for the field's last item from there; the field's area must be an AxisFields or the cast
   * throws. The two find helpers below differ only in asking for the next or the previous item.
   */
  private PivotItem3 findAutomaticItem( FieldReference field ) 
  {
    AxisFields fields = (AxisFields)field.getArea();
    CellRange3 range = getSSRange();
    PivotItem2 item = fields.findLastItem( field, fields.getLineIndex( range.getRow1(), range.getCol1() ) );
    return ( item != null ) ? (PivotItem3)item  : null;
  } // findAutomaticItem

  private PivotItem3 findGroupItem( FieldReference field ) 
  {
    AxisFields fields = (AxisFields)field.getArea();
    CellRange3 range = getSSRange();
    PivotItem2 item = fields.findNextItem( field, fields.getLineIndex( range.getRow1(), range.getCol1() ) );
    return ( item != null ) ? (PivotItem3)item  : null;
  } // findGroupItem

  private PivotItem3 findHideItem( FieldReference field ) 
  {
    AxisFields fields = (AxisFields)field.getArea();
    CellRange3 range = getSSRange();
    PivotItem2 item = fields.findPreviousItem( field, fields.getLineIndex( range.getRow1(), range.getCol1() ) );
    return ( item != null ) ? (PivotItem3)item  : null;
  } // findHideItem

  /**
   * In title mode the field itself moves; in data-line mode the one selected item takes position
   * 0.
   */
  private void moveFieldToStart( FieldReference field ) throws EncryptionException, PivotException, PivotException2, SheetException 
  {
    if ( hasFieldTitles() )
    {
      // field title mode
      field.moveToStart();
    }
    else
    {
      // data labels mode
      PivotItem3 item = findSingleItem( field );
      item.setPosition( 0 );
    }
  } // moveFieldToStart

  /**
   * In data-line mode a summary item moves through DA, and any other item takes the position of
   * the item found by findAutomaticItem; with no such item nothing moves.
   */
  private void moveFieldToEnd( FieldReference field ) throws EncryptionException, PivotException, PivotException2, SheetException 
  {
    if ( hasFieldTitles() )
    {
      // field title mode
      field.moveToEnd();
    }
    else
    {
      // data labels mode
      PivotItem3 fromItem = findSingleItem( field );
      if ( fromItem.isSummary() )
      {
        DA summary = (DA)fromItem;
        summary.moveToEnd();
      }
      else
      {
        PivotItem3 toItem = findAutomaticItem( field );
        if ( toItem != null )
        {
          fromItem.setPosition( toItem.getPosition() );
        }
      }
    }
  } // moveFieldToEnd

  /**
   * Data-line items step forward by taking the position of the next item from findGroupItem.
   */
  private void moveFieldNext( FieldReference field ) throws EncryptionException, PivotException, PivotException2, SheetException 
  {
    if ( hasFieldTitles() )
    {
      // field title mode
      field.moveNext();
    }
    else
    {
      // data labels mode
      PivotItem3 fromItem = findSingleItem( field );
      if ( fromItem.isSummary() )
      {
        DA summary = (DA)fromItem;
        summary.moveNext();
      }
      else
      {
        PivotItem3 toItem = findGroupItem( field );
        if ( toItem != null )
        {
          fromItem.setPosition( toItem.getPosition() );
        }
      }
    }
  } // moveFieldNext

  /**
   * Data-line items step back by taking the position of the previous item from findHideItem.
   */
  private void movePreviousField( FieldReference field ) throws EncryptionException, PivotException, PivotException2, SheetException 
  {
    if ( hasFieldTitles() )
    {
      // field title mode
      field.movePrevious();
    }
    else
    {
      // data labels mode
      PivotItem3 fromItem = findSingleItem( field );
      if ( fromItem.isSummary() )
      {
        DA summary = (DA)fromItem;
        summary.movePrevious();
      }
      else
      {
        PivotItem3 toItem = findHideItem( field );
        if ( toItem != null )
        {
          fromItem.setPosition( toItem.getPosition() );
        }
      }
    }
  } // movePreviousField

  /**
   * Fills and returns the shared add list, which is cleared on every call, so a caller must use
   * the result before the next collectItems call. Each item is kept once, in line order: lines
   * showing A, A, B give [A, B]. Each find is a linear scan, so cost grows with the square of the
   * distinct count.
   */
  private PivotItem3.Array collectItems( FieldReference field ) throws PivotException2 
  {
    validate();

    add.clear();
    PivotIterator cursor = getRowIterator();
    cursor.start();
    int index = cursor.getFieldIndex( field );

    // The field must appear on the selected lines, and titles must not be selected.
    if ( index < 0 || cursor.isFieldTitles() )
    {
      throw new PivotException2( PivotException2.eFieldRequired );
    }

    while ( cursor.next() )
    {
      PivotItem3 item = cursor.getItem( index );
      if ( add.find( item ) == -1 )
      {
        add.add( item );
      }
    }

    return add;
  } // collectItems

  /**
   * Hides detail for a field and updates the pivot range. For an inner field the target becomes
   * the field one position earlier on the same axis, so an inner field at position 2 hides detail
   * on position 1. Position 0 and data fields return quietly, while summary fields throw.
   */
  private void hideDetailField( FieldReference field ) throws PivotException2, SheetException 
  {
    validate();

    if ( field.isSummary() )
    {
      throw new PivotException2( PivotException2.eCannotShowHideDetail );
    }

    if ( field.isInner2() )
    {
      if ( field.isDataField() )
      {
        return;
      }

      int index = field.getPosition();
      if ( index == 0 )
      {
        return;
      }
      index--;

      field = ( (AxisFields)field.getArea() ).getField( index );
      if ( field.isDataField() )
      {
        return;
      }
    }

    PivotIterator cursor = getRowIterator();
    cursor.start();
    if ( cursor.isFieldTitles() )
    {
      // Title mode allows a span of at most one and flags every item of the field as
      // detail-hidden.
      if ( getSelectedSpan( cursor ) > 1 )
      {
        throw new PivotException2( PivotException2.eCannotShowHideDetail );
      }

      // Assumes the field reference is a PivotField3; the cast throws otherwise.
      PivotField3 ii = (PivotField3)field;
        int count = ii.getPivotItemCount();

      for ( int j = 0; j < count; j++ )
      {
        ii.getPivotItem( j ).setDetailHidden( true );
      }
    }
    else
    {
      int index = cursor.getFieldIndex( field);
      // The three scans together reject any selected line with a non-zero item type; each restarts
      // validation and its own iterator. Each selected line's item then stops showing detail and
      // its line is collapsed.
      if ( index < 0 || hasBlankLines() || hasSubtotals() || hasGrandTotals() )
      {
        throw new PivotException2( PivotException2.eCannotShowHideDetail );
      }

      while ( cursor.next() )
      {
        PivotItem3 item = cursor.getItem( index );
        item.setShowDetail( false );
        cursor.getLineItem().setCollapsed( true );
      }
    }

    getPivotRange().update();
  } // hideDetailField

  /**
   * Mirrors hideDetailField without the redirect to an earlier field. Data and summary fields
   * throw; title mode clears the detail-hidden flag on every item; data-line mode clears it on
   * each selected line's item and expands that line.
   */
  private void showDetailField( FieldReference field ) throws PivotException2, SheetException 
  {
    validate();

    if ( field.isDataField() || field.isSummary() )
    {
      throw new PivotException2( PivotException2.eCannotShowHideDetail ); 
    }

    PivotIterator cursor = getRowIterator();
    cursor.start();
    if ( cursor.isFieldTitles() )
    {
      if ( getSelectedSpan( cursor ) > 1 )
      {
        throw new PivotException2( PivotException2.eCannotShowHideDetail );
      }

      PivotField3 ii = (PivotField3)field;
        int count = ii.getPivotItemCount();
      for (int j = 0; j < count; j++ )
      {
        ii.getPivotItem( j ).setDetailHidden( false );
      }
    }
    else
    {
      int index = cursor.getFieldIndex( field );
      if ( index < 0 )
      {
        throw new PivotException2( PivotException2.eCannotShowHideDetail );
      }
      
      while ( cursor.next() )
      {
        PivotItem2 item = (PivotItem2)cursor.getItem( index );

        item.setDetailHidden( false );
        cursor.getLineItem().setCollapsed( false );
      }

    }

    getPivotRange().update();
  } // showDetailField

  /**
   * True only when the pivot range has a data field area and the cell lies in the selection of the
   * table's layout info at index 1; without that layout info the answer is false.
   */
  private boolean isNoneSelection( int row, int col )
  {
    PivotRangeImpl range = getPivotRange();

    if ( range.hasDataFieldArea() )
    {
      PivotFieldBase.LayoutInfo columnHeaderLayout = range.getPivotTable().getLayoutInfo( 1 );
      return ( ( columnHeaderLayout != null ) && columnHeaderLayout.getSelectionCopy().contains( row, col ) );
    }

    return false;
  } // isNoneSelection

  /**
   * Every check must pass: the cell is in the selection, no selected line has a non-zero item
   * type, and the cell is outside that layout selection. Each scan revalidates and walks the lines
   * again.
   */
  private boolean canShowHideDetailAt( int row, int col )
  {
    CellRange3 range = getSSRange();

    return ( range.contains( row, col ) && ! hasBlankLines() && ! hasSubtotals() &&
             ! hasGrandTotals() && ! isNoneSelection( row, col ) );
  } // canShowHideDetailAt

  private Sheet showDetailAt( int row, int col ) throws PivotException2, SheetException
  {
    validate();

    if ( ! canShowHideDetailAt( row, col ) )
    {
      throw new PivotException2( PivotException2.eCannotShowHideDetail );
    }

    PivotRangeImpl range = getPivotRange();

    if ( isSheetMode() )
    {
      // In sheet mode the pivot area under the cell decides. An area with field type 4 yields a
      // new detail sheet from the pivot range; any other area shows detail for the field at the
      // cell and returns the pivot's own sheet; no area throws.
      PivotFieldBase area = range.getAreaAt( row, col );
      if ( area == null )
      {
        throw new PivotException2( PivotException2.eCannotShowHideDetail );
      }

      if ( area.getFieldType() == 4 )
      {
        return range.createDetailSheet( row, col );
      }
      else
      {
        FieldReference xField = area.getFieldAt( row, col );
        showDetailField( xField );
        return range.getSheet();
      }
    }

    // Runs only when isSheetMode answers false, as a subclass override may make it; it shows
    // detail for the first selected field.
    PivotIterator cursor = getRowIterator();
    cursor.start();
    showDetailField( cursor.getField( cursor.getFirstSelectedFieldIndex() ) );
    return range.getSheet();
  } // showDetailAt

  /**
   * Turns off show-detail on every item of the source, then showDetailField clears their
   * detail-hidden flags and expands lines. The source's axis then inserts the destination field
   * into the destination's axis with position -1. showDetailField throws for data or summary
   * sources before the insert, and it updates the range itself, so update runs twice.
   */
  private void moveInnerField( FieldReference sourceField, FieldReference destField ) throws EncryptionException, PivotException, PivotException2, SheetException
  {
    validate();

    int itemCount = sourceField.getItemCount();
    for ( int j = 0; j < itemCount; j++ )
    {
      sourceField.getAbstractItem( j ).setShowDetail( false );
    }

    showDetailField( sourceField );

    PivotFieldBase iAxis = sourceField.getArea();
    if ( iAxis != null )
    {
      iAxis.insertField( destField.getArea(), destField, -1 );
    }

    getPivotRange().update();
  } // moveInnerField

  /**
   * Appends in order without removing duplicates.
   */
  private void copyItems( PivotItem3.Array src, PivotItem3.Array dest ) 
  {
    int count = src.getSize();
    for ( int j = 0; j < count; j++ )
    {
      dest.add( src.get( j ) );
    }
  } // copyItems

  /**
   * Gives each item a parent: the table's data field for summary items and the owning field
   * otherwise. It returns true at the first item whose parent differs. When all items share one
   * ordinary field, true means they are not all of its items: 3 of a field's 5 items give true,
   * all 5 give false. An empty or all-summary list gives true, and a PivotException while counting
   * gives false.
   */
  private boolean hasMultipleParents( PivotItem3.Array add ) 
  {
    PivotTable.DataField dataField = getPivotRange().getPivotTable().getDataField();
    FieldReference parent = null;
    int count = add.getSize();
    for ( int j = 0; j < count; j++ )
    {
      PivotItem3 item = add.get( j );
      if ( item.isSummary() )
      {
        if ( parent == null )
        {
          parent = dataField;
        }
        else if ( parent != dataField )
        {
          return true;
        }
      }
      else
      {
        PivotItem2 ii = (PivotItem2)item;
        if ( parent == null )
        {
          parent = ii.getField();
        }
        else if ( parent != ii.getField() )
        {
          return true;
        }
      }
    }

    if ( parent != null && parent != dataField )
    {
      PivotField3 xField = (PivotField3)parent;
      try
      {
        return ( xField.getItemCount() != count );
      }
      catch ( PivotException e )
      {
        return false;
      }
    }
    return true;
  } // hasMultipleParents

  /**
   * Summary items are removed from the table's data items; all others are only flagged hidden.
   */
  private void hideItems( PivotItem3.Array add ) throws EncryptionException, SheetException 
  {
    PivotTable controller = getPivotRange().getPivotTable();

    int count = add.getSize();
    for ( int j = 0; j < count; j++ )
    {
      PivotItem3 item = add.get( j );
      if ( item.isSummary() )
      {
        controller.removeDataItem( (DA)item );
      }
      else
      {
        PivotItem2 ii = (PivotItem2)item;
        ii.setIsHidden( true );
      }
    }
  } // hideItems

  /**
   * Switches off the layout feature behind each non-data line of the selection. Subtotal lines
   * turn automatic subtotals off, or drop that line's function and fall back to no subtotals when
   * none remain. Blank lines stop blank-line insertion on their field. Grand total lines turn off
   * the row or column grand total, depending on the axis. Other lines are left alone.
   */
  private void restoreItems( PivotField2.Array add, AxisFields iAxis ) throws SheetException 
  {
    PivotRangeImpl range = getPivotRange();

    int count = add.getSize();
    for ( int j = 0; j < count; j++ )
    {
      PivotField2 item = add.getItem( j );
      if ( item.isSubtotal() || item.isCustomSubtotal() )
      {
        PivotField3 xField = (PivotField3)iAxis.getField( item.getFieldIndex() );
        if ( xField.getSubtotalType() == PivotFieldOptions.ESubtotalType.eAutomatic )
        {
          xField.setSubtotalType( PivotFieldOptions.ESubtotalType.eNone );
        }
        else
        {
          // Passes false with the line's own subtotal function, then checks whether the field
          // still has any subtotals.
          xField.setSubtotalFunction( item.getSubtotalFunction(), false );
          if ( xField.hasSubtotals() == false )
          {
            xField.setSubtotalType( PivotFieldOptions.ESubtotalType.eNone );
          }
        }
      }
      else if ( item.isBlankLine() )
      {
        PivotField3 xField = (PivotField3)iAxis.getField( item.getFieldIndex() );
        xField.setInsertBlankLine( false );
      }
      else if ( item.isGrandTotal() )
      {
        if ( iAxis.isRowAxis() )
        {
          range.setHasRowGrandTotal( false );
        }
        else
        {
          range.setHasColumnGrandTotal( false );
        }
      }
    }
  } // restoreItems

  /**
   * Hides what a data-line selection shows in sheet mode. The range must cover exactly one sheet
   * and one area; a missing axis, or one that is the table itself, throws eCannotHide, and the
   * page area returns with no change. Non-data lines go to add for restoreItems, while data lines
   * and their parent items build tempAdd, which is flushed into addParents when a parent block
   * ends.
   */
  private void restoreSelection( PivotIterator cursor ) throws EncryptionException, PivotException2, SheetException
  {
    CellRange3 range = getSSRange();
    if ( range.getSheetCount() == 0 )
    {
      throw new PivotException2( PivotException2.eGeneric );
    }

    if ( range.getSheetCount() > 1 )
    {
      throw new PivotException2( PivotException2.eNoMultipleSheets );
    }

    if ( range.getAreaCount() > 1 )
    {
      throw new PivotException2( PivotException2.eOnlyOneArea );
    }

    cursor.start();
    PivotRangeImpl pRange = getPivotRange();
    PivotFieldBase iAxis = cursor.getPivotArea();
    PivotTable controller = pRange.getPivotTable();
    if ( iAxis == null || iAxis == controller )
    {
      throw new PivotException2( PivotException2.eCannotHide );
    }
    if ( iAxis == pRange.getPageArea() )
    {
      return;
    }

    AxisFields fields = (AxisFields)iAxis;

    int beforeIndex, firstIndex;
    // Both start at the last selected field index; beforeIndex then tracks the previous line's
    // field index.
    beforeIndex = firstIndex = cursor.getLastSelectedFieldIndex();

    //
    // selection is built from lines with the field index of the selection or lower
    // a line is taken if
    //  it is the first line
    //  else if its field index is at or below the selection
    //  while sub-totaling, parent items with a field index below the selection
    //    are collected until the sub-total ends

    PivotField2 lastItem = null;
    // bSub is true while a run of data lines is open, and lastItem is the data line that opened
    // it. startFieldIndex is the field index of the last line seen with no run open, and tempAdd
    // holds the run's pending items.
    boolean bSub = false;
    boolean bFirst = true;
    int index = -1;
    int startFieldIndex = -1;
    PivotField2.Array add = new PivotField2.Array();
    PivotItem3.Array addParents = new PivotItem3.Array();
    PivotItem3.Array tempAdd = new PivotItem3.Array();
    PivotTable trueController = controller;
    while ( cursor.next() )
    {
      PivotField2 item = cursor.getLineItem();
      index = cursor.getLineItemIndex();
      // ii is this line's item at the selection's field index.
      PivotItem3 ii = item.getItem( firstIndex );

      boolean bDoIt = ( bSub == false );
      if ( bDoIt == false )
      {
        // see if within parent tree of selection
        int fIndex = item.getFieldIndex();
        // A line above the selection's field level, reached by a change of level, is a parent
        // line. tempAdd is trimmed from the end back to an item of that parent's field, which is
        // kept, and the parent item is appended.
        if ( ( fIndex < firstIndex ) && ( fIndex != beforeIndex ) )
        {
          FieldReference field = iAxis.getField( fIndex );

          int count = tempAdd.getSize();
          while ( count-- > 0 )
          {
            PivotItem3 tempItem = tempAdd.get( count );
            if ( tempItem.isSummary() )
            {
              if ( field == trueController.getDataField() )
              {
                break;
              }
            }
            else
            {
              PivotItem2 pi = (PivotItem2)tempItem;
              if ( field == pi.getField() )
              {
                break;
              }
            }

            tempAdd.delete( count, 1 );
          } // for each

          // add parent field
          tempAdd.add( item.getItem( fIndex ) );

          int lastFIndex = lastItem.getFieldIndex();
          // A parent at or above the level of the run's opening line closes the run: pending items
          // move to addParents, and a data line here opens a new run at once.
          if ( fIndex <= lastFIndex )
          {
            bSub = false;

            // add tempAdd
            copyItems( tempAdd, addParents );
            tempAdd.clear();

            bDoIt = item.isDataLine();
          }
        }
        else if ( item.isDataLine() && ( firstIndex >= item.getFieldIndex() ) && ( firstIndex >= startFieldIndex ) )
        {
          // data field
          tempAdd.add( ii );
        }
      }
      else
      {
        // Recorded only while no run is open.
        startFieldIndex = item.getFieldIndex();
      }

      if ( bDoIt )
      {
        // The first line is always taken; later lines are taken only when their field index is at
        // most the selection's.
        if ( firstIndex >= item.getFieldIndex() || bFirst )
        {
          if ( item.isDataLine() )
          {
            bSub = true;
            lastItem = item;
            tempAdd.add( ii );
          }
          else
          {
            add.add( item );
          }
        }
      }

      beforeIndex = item.getFieldIndex();
      bFirst = false;
    } // while each item

    // A run still open at the end of the lines is closed by looking past the last visited line for
    // the parent level it ends under.
    if ( bSub )
    {
      // check field enumerations that are out
      int subFieldIndex = -1;
      int lineCount = fields.getLineCount();

      if ( index != lineCount - 1 )
      {
        // Follows the field indexes while they strictly fall and stay at or above startFieldIndex,
        // stopping on reaching firstIndex. Example with firstIndex 2 and startFieldIndex 0:
        // following indexes 3, 1, 2 give 3, then 1, then stop at 2, leaving 1. Indexes 3, 2 stop
        // at 2, leaving 2, so no parent is added.
        for ( int next = index + 1; next < lineCount; next++ )
        {
          int fieldIndex = fields.getLineItem( next ).getFieldIndex();

          // check if within parent line of sub-totaling
          if ( subFieldIndex < 0 )
          {
            subFieldIndex = fieldIndex;
          }
          else if ( ( fieldIndex >= subFieldIndex ) || ( fieldIndex < startFieldIndex ) )
          {
            break;
          }
          else
          {
            subFieldIndex = fieldIndex;
          }

          if ( subFieldIndex == firstIndex )
          {
            break;
          }
        }
      }
      else
      {
        // When the last visited line is the axis's last line, the run ends under level 0.
        subFieldIndex = 0;
      }

      // That level's item on the last visited line is appended after tempAdd is trimmed back to
      // its field, as for parent lines inside the walk.
      if ( subFieldIndex < firstIndex && subFieldIndex >= startFieldIndex )
      {
        int count = tempAdd.getSize();
        FieldReference field = iAxis.getField( subFieldIndex );
        while ( count-- > 0 )
        {
          PivotItem3 tempItem = tempAdd.get( count );
          if ( tempItem.isSummary() )
          {
            if ( field == trueController.getDataField() )
            {
              break;
            }
          }
          else
          {
            PivotItem2 pi = (PivotItem2)tempItem;
            if ( field == pi.getField() )
            {
              break;
            }
          }

          tempAdd.delete( count, 1 );
        } // for each

        PivotItem3 item = fields.getLineItem( index ).getItem( subFieldIndex );
        tempAdd.add( item );
      }
  
      copyItems( tempAdd, addParents );
    } // if bSub

    // Refuses when hasMultipleParents answers false, for example when the items are every item of
    // one field. Otherwise it hides the items before switching off the collected non-data line
    // features.
    if ( hasMultipleParents( addParents ) == false )
    {
      throw new PivotException2( PivotException2.eCannotHide );
    }

    hideItems( addParents );
    restoreItems( add, fields );
  } // restoreSelection

  /**
   * Title mode hides every field from the first to the last selected index, inclusive. Data lines
   * go through restoreSelection in sheet mode; otherwise each line's item at the first selected
   * field index is hidden, summary items through DA. The pivot range is updated on every path that
   * does not throw.
   */
  private void hideSelectedItems() throws EncryptionException, PivotException2, SheetException 
  {
    validate();

    PivotIterator cursor = getRowIterator();
    cursor.start();

    if ( cursor.isFieldTitles() )
    {
      int endIndex = cursor.getLastSelectedFieldIndex();
      int startIndex = cursor.getFirstSelectedFieldIndex();

      for ( int j = startIndex; j <= endIndex; j++ )
      {
        FieldReference field = cursor.getField( j );
        field.hide2();
      }
    }
    else
    {
      if ( isSheetMode() )
      {
        restoreSelection( cursor );
      }
      else
      {
        int offset = cursor.getFirstSelectedFieldIndex();

        while ( cursor.next() )
        {
          PivotItem3 item = cursor.getItem( offset );
          if ( item.isSummary() )
          {
            DA summary = (DA)item;
            summary.hide2();
          }
          else
          {
            item.setVisibility( false );
          }
        }
      }
    }

    getPivotRange().update();
  } // hideSelectedItems

  /**
   * Answers whether moveField could move the field; any case not matched below answers false.
   */
  private boolean canMoveField( PivotSelectionApi.EMoveType moveType, FieldReference field ) 
  {
    validate();

    PivotIterator cursor = getRowIterator();
    PivotRangeImpl range = getPivotRange();
    cursor.start();
    if ( cursor.getPivotArea() == null )
    {
      return false;
    }

    int index;
    // A summary field has nowhere to move when there is only one data field. Other summary fields
    // are indexed by the cursor's data field slot when a data field area exists, and otherwise by
    // their place among the table's items.
    if ( ( field.isSummary() ) && ( range.getPivotTable().getDataFieldCount() == 1 ) )
    {
      return false;
    } 
    else if ( field.isSummary() )
    {
      if ( range.hasDataFieldArea() )
      {
        index = cursor.getDataFieldIndex();
      }
      else
      {
        index = range.getPivotTable().indexOfItem( field );
      }
    }
    else
    {
      index = cursor.getFieldIndex( field );
    }

    // Title mode needs a span of at most one that starts at the field's index; the field itself
    // then decides.
    if ( cursor.isFieldTitles() )
    {
      if ( getSelectedSpan( cursor ) > 1 )
      {
        return false;
      }

      int startIndex = cursor.getFirstSelectedFieldIndex();
      if ( index != startIndex )
      {
        return false;
      }

      return field.canMove( moveType );
    }
    else
    {
      PivotFieldBase iAxis = cursor.getPivotArea();
      // Data lines need an axis with field type 1 or 2, a first line of item type 0 and no second
      // line.
      if ( iAxis == null || ( iAxis.getFieldType() != 1 && iAxis.getFieldType() != 2 ) )
      {
        return false;
      }

      // check if first item
      if ( cursor.next() )
      {
        PivotItem3 item = cursor.getItem( index );
        if ( cursor.getItemType() != 0 )
        {
          return false;
        }
          
        if ( cursor.next() == false )
        {
          // only line
          if ( item.isSummary() )
          {
            DA summary = (DA)item;
            return summary.canMove( moveType );
          }
          else
          {
            // A lone ordinary item can move toward the start only if a previous item exists, and
            // toward the end only if a next item exists.
            if ( ( moveType == PivotSelectionApi.EMoveType.eToBeginning ) || ( moveType == PivotSelectionApi.EMoveType.eToPrevious ) )
            {
              PivotItem3 pi = findHideItem( field );
              return ( pi != null );
            }
            else if ( ( moveType == PivotSelectionApi.EMoveType.eToEnd ) || ( moveType == PivotSelectionApi.EMoveType.eToNext ) )
            {
              PivotItem3 pi = findGroupItem( field );
              return ( pi != null );
            }
          }
        }
      }
    }

    return false;
  } // canMoveField

  private void moveField( PivotSelectionApi.EMoveType moveType, FieldReference field ) throws EncryptionException, PivotException, PivotException2, SheetException 
  {
    validate();

    // Any other move type skips the move but still updates the pivot range.
    if ( moveType == PivotSelectionApi.EMoveType.eToBeginning )
    {
      moveFieldToStart( field );
    }
    else if ( moveType == PivotSelectionApi.EMoveType.eToEnd )
    {
      moveFieldToEnd( field );
    }
    else if ( moveType == PivotSelectionApi.EMoveType.eToPrevious )
    {
      movePreviousField( field );
    }
    else if ( moveType == PivotSelectionApi.EMoveType.eToNext )
    {
      moveFieldNext( field );
    }
    getPivotRange().update();
  } // moveField

  /**
   * Continues from the cursor's current line, so the caller must have started it and read no lines
   * yet; distinct cache items are kept in line order.
   */
  private CacheItem.Array collectCacheItems( PivotIterator cursor, int index ) 
  {
    CacheItem.Array add = new CacheItem.Array();
    while ( cursor.next() )
    {
      PivotItem2 item = (PivotItem2)cursor.getItem( index );
      CacheItem cacheItem = item.getCacheItem();
      if ( add.find( cacheItem ) == -1 )
      {
        add.add( cacheItem );
      }
    }
    return add;
  } // collectCacheItems

  private void groupField( FieldReference field ) throws PivotException2, SheetException 
  {
    validate();

    // Refuses grouped, data, summary and page-area fields, title selections, fields absent from
    // the lines, and selections showing fewer than two distinct cache items. Example: lines
    // showing East, East and West give two items, which the field's cache field merges; East alone
    // throws eCannotGroup.
    if ( field.isGrouped2() ||
         field.isDataField() ||
         field.isSummary() || 
         field.getArea() == getPivotRange().getPageArea() )
    {
      throw new PivotException2( PivotException2.eCannotGroup );
    }

    PivotIterator cursor = getRowIterator();
    cursor.start();
    if ( cursor.isFieldTitles() )
    {
      throw new PivotException2( PivotException2.eCannotGroup );
    }

    int index = cursor.getFieldIndex( field );
    if ( index < 0 )
    {
      throw new PivotException2( PivotException2.eCannotGroup );
    }

    CacheItem.Array add = collectCacheItems( cursor, index );
    if ( add.getSize() <= 1 )
    {
      throw new PivotException2( PivotException2.eCannotGroup );
    }

    PivotField3 ii = (PivotField3)field;
    CacheField cacheField = ii.getCacheField();
    cacheField.mergeItems( add );
  } // groupField

  private void ungroupField( FieldReference field ) throws PivotException2, SheetException 
  {
    validate();

    // A grouped field, or a title selection of one field, only flags the field for rebuild, and a
    // title span above one returns without change. Otherwise a field absent from the lines throws,
    // and data lines remove the distinct cache items they show from the field's cache field,
    // throwing when there are none.
    if ( field.isDataField() || field.isSummary() )
    {
      throw new PivotException2( PivotException2.eCannotUngroup );
    }

    PivotField3 ii = (PivotField3)field;
    if ( field.isGrouped2() )
    {
      ii.setRebuildFlag();
    }
    else
    {
      PivotIterator cursor = getRowIterator();
      cursor.start();
      int index = cursor.getFieldIndex( field );
      if ( index < 0 )
      {
        throw new PivotException2( PivotException2.eCannotUngroup );
      }

      if ( cursor.isFieldTitles() )
      {
        if ( getSelectedSpan( cursor ) > 1 )
        {
          return;    
        }

        ii.setRebuildFlag();
      }
      else
      {
        CacheItem.Array add = collectCacheItems( cursor, index );
        if ( add.getSize() < 1 )
        {
          throw new PivotException2( PivotException2.eCannotUngroup );
        }

        CacheField cacheField = ((PivotField3)field).getCacheField();
        cacheField.removeItems( add );
      }
    }
  } // ungroupField

  /**
   * Only the controlling hook reports a data selection, read from rule 0, which validation must
   * have produced.
   */
  boolean isDataSelection()
  {
    validate();
    return ( isControlling() && ( getRule( 0 ).isNoData() == false ) );
  } // isDataSelection

  /**
   * Same as isDataSelection, but reads rule 0's no-header flag.
   */
  boolean isLabelSelection()
  {
    validate();
    return ( isControlling() && ( getRule( 0 ).isNoHeader() == false ) );
  } // isLabelSelection

  /**
   * For the controlling hook, rule types 5 and 6 accept only both flags false, and any other type
   * needs at least one flag true; a non-controlling hook accepts only both false. Example: type 5
   * with (false, false) is allowed; another type with (false, false) is not, and with (true,
   * false) it is.
   */
  boolean canSetSelectionType( boolean bNoActiveCellHeaderOnColumn, boolean bNoActiveCellHeaderOnRow )
  {
    validate();

    boolean bRet = true;

    if ( isControlling() )
    {
      PivotRule rule = getRule( 0 );
      switch ( rule.getType() )
      {
        case 5:
        case 6:
          if ( bNoActiveCellHeaderOnColumn || bNoActiveCellHeaderOnRow )
          {
            bRet = false;
          }
          break;

        default:
          if ( ! ( bNoActiveCellHeaderOnColumn || bNoActiveCellHeaderOnRow ) )
          {
            bRet = false;
          }
          break;
      } 
    } 
    else if ( bNoActiveCellHeaderOnColumn || bNoActiveCellHeaderOnRow )
    {
      bRet = false;
    }

    return bRet;
  } // canSetSelectionType

  /**
   * Rule types 5 and 6 are left alone. Otherwise each flag is stored inverted on rule 0 and the
   * range is marked for rebuild. Example: (true, false) sets no-header to false and no-data to
   * true.
   */
  void setSelectionType( boolean bNoActiveCellHeaderOnColumn, boolean bNoActiveCellHeaderOnRow )
  {
    validate();
    if ( isControlling() )
    {
      PivotRule rule = getRule( 0 );

      switch ( rule.getType() )
      {
        case 5:
        case 6:
          break;

        default:
          {
            rule.setNoHeader( ! bNoActiveCellHeaderOnColumn );
            rule.setNoData( ! bNoActiveCellHeaderOnRow );

            invalidateSSRange();
          }
          break;
      }
    }
  } // setSelectionType

  boolean isControlling()
  {
    // Identity test against the hook that controls the range.
    return getSSRange().getControllingHook() == this;
  } // isControlling

  /**
   * Marks the range so that its areas are rebuilt from the rules on the next update.
   */
  void invalidateSSRange()
  {
    getSSRange().setNeedsHooked();
  } // invalidateSSRange

  /**
   * Indexes at or past ruleCount but inside the array return null, since cleared slots hold null.
   */
  public PivotRule getRule( int index )
  {
    return rules[index];
  } // getRule

  public int getRuleCount()
  {
    return ruleCount;
  }
    
  /**
   * Replaces a rule below ruleCount, or appends when index equals ruleCount, growing the array
   * once it is full. The count rises by one only, so index must not exceed ruleCount. Example:
   * with count 4 at capacity 4, setRule(4, r) makes count 5, doubles capacity to 8 and stores r at
   * slot 4.
   */
  public void setRule( int index, PivotRule rule )
  {
    if ( index >= ruleCount )
    {
      ruleCount++;
      if ( ruleCount > rules.length )
      {
        growRules(); 
      }
    }

    rules[index] = rule;
  } // setRule

  public void addRule( PivotRule rule )
  {
    setRule( ruleCount, rule );
  } // addRule

  @Override
  public void clear()
  {
    // Resets the base hook state, then drops the rules and the cached pivot range.
    super.clear();
    clearRules();
    pivotRange = null;
  }

  public void clearRules()
  {
    // Nulls every slot but keeps the capacity.
    Arrays.fill( rules, null );
    ruleCount = 0;
  } // clearRules

  /**
   * Doubles the capacity, starting from 4; the shown code never shrinks the array.
   */
  protected void growRules()
  {
    PivotRule[] old = rules;
    rules = new PivotRule[old.length * 2];
    System.arraycopy( old, 0, rules, 0, old.length );
  } // growRules

  /**
   * Validates before returning the cached pivot range, which is null when checkSSRange found no
   * pivot range holding the selection.
   */
  public final PivotRangeImpl getPivotRange()
  {
    validate();
    return pivotRange;
  }

  /**
   * Returns the one field every rule points at, compared by identity, or null when there are no
   * rules. Example: rules on F, F, G throw eNoMultipleFields at the third rule.
   */
  public FieldReference getField() throws PivotException2 
  {
    validate();

    FieldReference field = null;
    for (int j = 0; j < getRuleCount(); j++ )
    {
      if ( field == null )
      {
        field = (FieldReference)getRule( j ).getField();
      }
      else if ( field != (FieldReference)getRule( j ).getField() )
      {
        throw new PivotException2( PivotException2.eNoMultipleFields );
      }
    }
    return field;
  } // getField

  public FilterableSheet getSSRangeAPI()
  {
    // Created on first use and cached.
    if ( rangeApi == null )
    {
      rangeApi = new SSAPI( getSSRange() );
    }
    return rangeApi;
  }
  
  public API getAPI()
  {
    if ( apiInstance == null )
    {
      apiInstance = new API(); 
    }
    return apiInstance;
  } // getAPI

  public static PivotSelection fromAPI( PivotSelectionApi apiInstance )
  {
    // A null handle gives null; a handle not built by this class fails the cast.
    return ( apiInstance != null ) ? ((API)apiInstance).getSelection() : null;
  } // fromAPI

  /**
   * Created lazily by getChangeTracker.
   */
  private WeightTable changeTracker;
  /**
   * Scratch list reused by collectItems and returned to its callers; transient, so default Java
   * serialization skips it.
   */
  private final transient PivotItem3.Array add = new PivotItem3.Array();
  private API apiInstance;
  /**
   * Rules gathered by onValidate; only the first ruleCount slots are live.
   */
  private PivotRule[] rules = new PivotRule[4];
  private int ruleCount = 0;
  /**
   * Set by checkSSRange when a single pivot range holds the selection, and null otherwise.
   */
  private PivotRangeImpl pivotRange = null;
  private SSAPI rangeApi;

  /**
   * Range API for a pivot selection that disables autofilter, cell formats, entry editing and
   * advanced filter.
   */
  protected class SSAPI extends CellRange3.HookAPIImpl 
  {
    protected SSAPI( CellRange3 range )
    {
      super( range );
    }
    
    @Override
    protected ResettableCopyable sharedNewInstance( CopyContext context )
    {
      // The copy is built as an inner instance of the copied selection, over the copied range.
      return ((PivotSelection)getDstCopy( context )).new SSAPI( (CellRange3)owner.getDstCopy( context ) );
    }

    @Override
    protected void sharedCopy( ValueComparable other, CopyContext context )
    {
      super.sharedCopy( other, context );
    } 

    // No autofilter for pivot table data
    public FilterCollection autoFilter()
    {
      return null;
    }
    
    public RangeFormat getCellFormat()
    {
      return null;
    }

    public RangeFormat getCellFormat( int row, int pane )
    {
      return null;
    }

    public void setCellFormat( RangeFormat cellFormat )
    {
      // Do Nothing
    }

    public String getEntry()
    {
      return null;
    }

    /**
     * Returns 0 without storing the text.
     */
    public int setEntry( MutableText text, FontRuns textLayout ) throws PivotException2, SheetException
    {
    	return 0;
    }
    
    public int setEntry( MutableText text )
    {
      return 0;
    }
    
    public void advancedFilter( ResolvableFormula filterRange, boolean bClear, boolean bHeader, ResolvableFormula destination )
    {
      // Do Nothing
    }
  } // class SSAPI

  /**
   * Public handle that runs the private helpers while holding the range lock.
   */
  protected class API extends DstCopyable implements PivotSelectionApi
  {
    @Override
    protected ResettableCopyable sharedNewInstance( CopyContext context )
    {
      return ((PivotSelection)getDstCopy( context )).new API();
    }

    @Override
    protected void sharedCopy( ValueComparable other, CopyContext context )
    {
      super.sharedCopy( other, context );
    }

    public void getLock()
    {
      getSSRange().getLock();
    }

    public void releaseLock()
    {
      getSSRange().releaseLock();
    }

    protected PivotSelection getSelection()
    {
      return PivotSelection.this;
    }

    public boolean containsBlankLine()
    {
      // Holds the range lock while the scan runs; the other contains queries follow the same
      // pattern.
      getLock();
      boolean bReport = hasBlankLines();
      releaseLock();
      return bReport;
    }

    public boolean containsDataLine()
    {
      getLock();
      boolean bReport = hasDataLines();
      releaseLock();
      return bReport;
    }

    public boolean containsFieldTitle()
    {
      getLock();
      boolean bReport = hasFieldTitles();
      releaseLock();
      return bReport;
    }

    public boolean containsGrandTotal()
    {
      getLock();
      boolean bReport = hasGrandTotals();
      releaseLock();
      return bReport;
    }

    public boolean containsSubtotal()
    {
      getLock();
      boolean bReport = hasSubtotals();
      releaseLock();
      return bReport;
    }

    public PivotFieldApi getField() throws PivotException2
    {
      getLock();
      try
      {
        // Converts the single rule field to its API form, or gives null when there is none;
        // finally releases the lock even when several fields throw.
        FieldReference field = PivotSelection.this.getField();
        return ( field != null ) ? field.getFieldAPI() : null;
      }
      finally
      {
        releaseLock();
      }
    }

    public FieldProperties[] getItems( PivotFieldApi field ) throws PivotException2
    {
      getLock();
      try
      {
        // The shared item list is converted while the lock is still held.
        return PivotItem2.toAPIArray( PivotSelection.this.collectItems( FieldReference.fromAPI( field ) ) );
      }
      finally
      {
        releaseLock();
      }
    }

    public void group( PivotFieldApi field ) throws PivotError2, PivotException2, SheetException
    {
      getLock();
      try
      {
        // Checks the cache and the field first, and creates the ValidatedAction from the group
        // settings before the change. The action is run and finished only after groupField
        // returns; an exception skips both, and finally still releases the lock.
        if ( PivotSelection.this.getPivotRange().isCacheInvalid() )
        {
          throw new PivotError2( PivotError2.eInvalidPivotRange );
        }
        if ( field == null )
        {
          throw new PivotException2( PivotException2.eFieldRequired );
        }

        PivotRangeImpl range = PivotSelection.this.getPivotRange();
        ValidatedAction action = ValidatedAction.create( range.getPivotGroupSettings(), range.getBook() );
        PivotSelection.this.groupField( FieldReference.fromAPI( field ) );
        action.run();
        action.finish();
      }
      finally
      {
        releaseLock();
      }
    }

    public void ungroup( PivotFieldApi field ) throws PivotError2, PivotException2, SheetException
    {
      getLock();
      try
      {
        // Same sequence as group, but for ungroupField.
        if ( PivotSelection.this.getPivotRange().isCacheInvalid() )
        {
          throw new PivotError2( PivotError2.eInvalidPivotRange );
        }
        if ( field == null )
        {
          throw new PivotException2( PivotException2.eFieldRequired );
        }

        PivotRangeImpl range = PivotSelection.this.getPivotRange();
        ValidatedAction action = ValidatedAction.create( range.getPivotGroupSettings(), range.getBook() );
        PivotSelection.this.ungroupField( FieldReference.fromAPI( field ) );
        action.run();
        action.finish();
      }
      finally
      {
        releaseLock();
      }
    }

    public boolean canShowHideDetail( int row, int col )
    {
      getLock();

      boolean bResult = canShowHideDetailAt( row, col );

      releaseLock();
      return bResult;
    }

    public void hideDetail( PivotFieldApi field ) throws PivotError2, PivotException2, SheetException
    {
      getLock();
      try
      {
        if ( PivotSelection.this.getPivotRange().isCacheInvalid() )
        {
          throw new PivotError2( PivotError2.eInvalidPivotRange );
        }
        if ( field == null )
        {
          throw new PivotException2( PivotException2.eFieldRequired );
        }

        PivotRangeImpl range = PivotSelection.this.getPivotRange();
        // Same sequence as group, but the ValidatedAction is built from the pivot range itself.
        ValidatedAction action = ValidatedAction.create( range, range.getBook() );
        PivotSelection.this.hideDetailField( FieldReference.fromAPI( field ) );
        action.run();
        action.finish();
      }
      finally
      {
        releaseLock();
      }
    }

    public void showDetail( PivotFieldApi field ) throws PivotError2, PivotException2, SheetException
    {
      getLock();
      try
      {
        if ( PivotSelection.this.getPivotRange().isCacheInvalid() )
        {
          throw new PivotError2( PivotError2.eInvalidPivotRange );
        }
        if ( field == null )
        {
          throw new PivotException2( PivotException2.eFieldRequired );
        }

        PivotRangeImpl range = PivotSelection.this.getPivotRange();
        ValidatedAction action = ValidatedAction.create( range, range.getBook() );
        PivotSelection.this.showDetailField( FieldReference.fromAPI( field ) );
        action.run();
        action.finish();
      }
      finally
      {
        releaseLock();
      }
    }

    /**
     * Returns either a new detail sheet or the pivot's own sheet, as showDetailAt decides; no
     * field argument is needed.
     */
    public WorkSheet showDetail( int row, int col ) throws PivotError2, PivotException2, SheetException
    {
      getLock();
      try
      {
        if ( PivotSelection.this.getPivotRange().isCacheInvalid() )
        {
          throw new PivotError2( PivotError2.eInvalidPivotRange );
        }

        PivotRangeImpl range = PivotSelection.this.getPivotRange();
        ValidatedAction action = ValidatedAction.create( range, range.getBook() );
        Sheet sheet =  PivotSelection.this.showDetailAt( row, col );
        action.run();
        action.finish();

        return sheet;
      }
      finally
      {
        releaseLock();
      }
    }

    public void showInnerDetail( PivotFieldApi sourceField, PivotFieldApi destField ) throws EncryptionException, PivotException, PivotError2, PivotException2, SheetException
    {
      getLock();
      try
      {
      
        if ( PivotSelection.this.getPivotRange().isCacheInvalid() )
        {
          throw new PivotError2( PivotError2.eInvalidPivotRange );
        }

        if ( sourceField == null || destField == null )
        {
          throw new PivotException2( PivotException2.eFieldRequired );
        }

        // A calculated destination is refused before any change is made.
        if ( destField.isCalculated() )
        {
          throw new PivotFieldException( PivotFieldException.eGeneric );
        }

        PivotRangeImpl range = PivotSelection.this.getPivotRange();
        ValidatedAction action = ValidatedAction.create( range, range.getBook() );
        PivotSelection.this.moveInnerField( FieldReference.fromAPI( sourceField ), FieldReference.fromAPI( destField ) );
        action.run();
        action.finish();
      }
      finally
      {
        releaseLock();
      }
    }

    public boolean canMove( PivotSelectionApi.EMoveType moveType, PivotFieldApi field ) throws PivotError2
    {
      getLock();

      try
      {
        // A null field raises PivotError2 eInvalidPivotRange here, and unlike move, no cache check
        // is made.
        if ( field == null )
        {
          throw new PivotError2( PivotError2.eInvalidPivotRange );
        }

        return PivotSelection.this.canMoveField( moveType, FieldReference.fromAPI( field ) );
      }
      finally
      {
        releaseLock();
      }
    }

    public void move( PivotSelectionApi.EMoveType moveType, PivotFieldApi field ) throws EncryptionException, PivotException, PivotError2, PivotException2, SheetException
    {
      getLock();
      try
      {
        if ( PivotSelection.this.getPivotRange().isCacheInvalid() )
        {
          throw new PivotError2( PivotError2.eInvalidPivotRange );
        }
        if ( field == null )
        {
          throw new PivotException2( PivotException2.eFieldRequired );
        }

        PivotRangeImpl range = PivotSelection.this.getPivotRange();
        ValidatedAction action = ValidatedAction.create( range, range.getBook() );
        PivotSelection.this.moveField( moveType, FieldReference.fromAPI( field ) );
        action.run();
        action.finish();
      }
      finally
      {
        releaseLock();
      }
    }

    /**
     * Hides the current selection; there is no field argument to check.
     */
    public void hide() throws EncryptionException, PivotError2, PivotException2, SheetException
    {
      getLock();
      try
      {
        if ( PivotSelection.this.getPivotRange().isCacheInvalid() )
        {
          throw new PivotError2( PivotError2.eInvalidPivotRange );
        }

        PivotRangeImpl range = PivotSelection.this.getPivotRange();
        ValidatedAction action = ValidatedAction.create( range, range.getBook() );
        PivotSelection.this.hideSelectedItems();
        action.run();
        action.finish();
      }
      finally
      {
        releaseLock();
      }
    }

    public boolean isPivotDataSelection()
    {
      getLock();
      
      boolean bResult = PivotSelection.this.isDataSelection();

      releaseLock();
      return bResult;
    }

    public boolean isPivotLabelSelection()
    {
      getLock();

      boolean bResult = PivotSelection.this.isLabelSelection();

      releaseLock();
      return bResult;
    }

    public boolean isPivotSelection()
    {
      getLock();

      boolean bResult = PivotSelection.this.isControlling();

      releaseLock();
      return bResult;
    }

    public void setPivotSelectionType( boolean bExcludeColumnLabelCell, boolean bExcludeRowLabelCell ) throws PivotException2
    {
      getLock();

      try
      {
        // Rejects with eGeneric when canSetSelectionType refuses, so setSelectionType runs only on
        // accepted flag pairs; the two exclude flags map, in order, to its column and row
        // parameters.
        if ( ! PivotSelection.this.canSetSelectionType( bExcludeColumnLabelCell, bExcludeRowLabelCell ) )
        {
          throw new PivotException2( PivotException2.eGeneric );
        }
        PivotSelection.this.setSelectionType( bExcludeColumnLabelCell, bExcludeRowLabelCell );
      }
      finally
      {
        releaseLock();
      }
    }
  }
}
