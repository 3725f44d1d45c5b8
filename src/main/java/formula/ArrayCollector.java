package formula;

import sheet.core.CellGrid;

/**
 * Collects the numeric values of an argument into a one-row array.
 */
class ArrayCollector extends StatAccumulator {

   Operand operand;
   CellGrid grid;
   int index;
   int capacity;

   public void evaluate( FormulaEvaluator eval, Operand arg1, int nArgs, int maxArgs ) {
      // obtains array for the argument (turning it into an array first if necessary).
      this.operand = arg1;

      // Empty, text and logical arguments go through checkNumber before their array is taken.
      if( operand.isEmpty() || operand.isText() || operand.isLogical() ) {
         operand.checkNumber( eval );
      }

      operand.checkArrayRange();
      grid = operand.m_rwArray;

      if( grid == null )
         grid = operand.makeRWArrayWithoutSetting();

      capacity = grid.getAllocedColLength( 0 );
      eval.aggregateNumeric( this, maxArgs, nArgs );
   }

   public void evaluate( FormulaEvaluator eval, Operand[] args, int nArgs, int maxArgs ) {
      operand = args[nArgs];
      this.evaluate( eval, operand, nArgs, maxArgs );
   }

   @Override
   void init() {
      index = 0;
   }

   @Override
   void enumerate( double value ) {
      index++;

      // grow the array if necessary
      if( index > capacity ) {
         // Worked growth: at index 9, newSize becomes 16, then 9*(16/8)=18, so setSize asks for
         // 9+18=27 columns. Headroom beyond index is capped at 1024.
         int newSize = index + 7;

         newSize = 9 * (newSize / 8);

          if( newSize - index > 1024 ) {
              newSize = index + 1024;
          }

         grid.setSize( 1, index + newSize );
         capacity = grid.getColCount();

         // If the grid did not grow enough, this value is dropped and index restored, so the count
         // stays equal to the values stored.
         if( index > capacity ) {
            // couldn't allocate, reset setting.
            index--;
            return;
         }
      }

      grid.fastSetSize( 1, index );
      grid.getValue( 0, index-1 ).setValue( value );
   }

   @Override
   void finish( Operand result ) {
      if( !operand.isError() )
         operand.makeRWArray();
   }
}
