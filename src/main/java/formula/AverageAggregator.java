/*
 * Computes the mean absolute deviation in two passes over the same numbers. For 1, 2 and 6 the
 * first pass gives a mean of 9/3 = 3. The second pass sums the deviations 2, 1 and 3 to get 6, so
 * the result is 6/3 = 2.
 */
package formula;

class AverageAggregator extends StatAccumulator {

   int count;
   double sum;
   boolean meanComputed;
   double mean;

   public void evaluate( FormulaEvaluator eval, Operand[] args, int nArgs, int maxArgs ) {

      /* Two passes: the first determines the mean, the second
       * averages the absolute deviations from it.
       */
      meanComputed = false;
      eval.aggregateNumeric( this, maxArgs, nArgs );

      if( !args[nArgs].isError() ) {
         eval.aggregateNumeric( this, maxArgs, nArgs );
      }
   }

   @Override
   void init() {
      // On the second pass count and mean are kept from the first pass, and only sum has been
      // cleared by finish.
      if( !meanComputed ) {
         count = 0;
         sum = 0;
         mean = 0;
      }
   }

   @Override
   void enumerate( double number ) {
      if( meanComputed )
         sum += Math.abs( number - mean );
      else {
         sum += number;
         count++;
      }
   }

   @Override
   void finish( Operand result ) {
      // If no numbers were seen, the first finish falls through to setError(6), and the second
      // pass runs only if args[nArgs] is not in error.
      if( !meanComputed && count != 0 ) {
         mean = sum / count;
         meanComputed = true;
         sum = 0;
      } else if( count != 0 )
         result.setValue( sum / count );
      else
         result.setError( (short)6 );
   }
}
