/*
 * Describes a data source that can be a single cell, a sheet area or region, a read-only or
 * read-write array, or a plain number, text or logical value. Data points are counted and fetched
 * by index, with flags for including hidden cells and reading by rows, and can be written back
 * through putDataPoint, which may fail with SheetException.
 */
package app.sheet;

import sheet.core.CellGrid;
import sheet.core.CellValue;
import sheet.core.MutableText;
import sheet.core.ObjectArray2;
import sheet.core.SheetException;

public interface DataCache
{
   void copy( DataCache source );

   CellGrid getROArray();

   int getCol1();

   int getCol2();

   int getColCount();

   CellValue getDataPoint( int index, boolean includeHidden, boolean byRows );

   int getDataPointCount( boolean includeHidden, boolean byRows );

   CellGrid getEitherArray();

   void getMultiLevelDataPoints( ObjectArray2 points, int level, boolean includeHidden, boolean byRows );

   double getNumber();

   boolean getArea( CellRange2 area );

   boolean getRange( CellRange3 range );

   CellRange4 getRangeRef();

   CellRegion getRegion();

   boolean getRegion( CellRegion region );

   int getRow1();

   int getRow2();

   int getRowCount();

   Sheet getSheet();

   void getText( MutableText text );

   void getValue( CellValue value );

   boolean isCell();

   boolean isDataPointVisible( int index );

   boolean isEitherArray();

   boolean isEmpty();

   boolean isLogical();

   boolean isMultipleLevels( boolean byRows );

   boolean isNumber();

   boolean isArea();

   boolean isRegion();

   boolean isROArray();

   boolean isRWArray();

   boolean isText();

   boolean isTrue();

   void putDataPoint( double value ) throws SheetException;

   void putDataPoint( MutableText text ) throws SheetException;

   void setCell( Sheet sheet, int row, int col );

   void setEmpty();

   void setError( short errorCode );

   void setText( String text );

   void setValue( int value );

   void setValue( MutableText text );
}
