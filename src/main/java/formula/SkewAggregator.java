/*
 * Computes skewness in two passes. For 1, 2 and 3 the first pass gives a mean of 2 and a sample
 * deviation of sqrt((3·14−36)/(3·2)) = 1. The second pass sums the cubes −1, 0 and 1 to get 0, so
 * the result is 3·0/(2·1) = 0.
 */
package formula;

class SkewAggregator extends StatAccumulator {

   int count;
   double sum;
   double sumSquares;
   double stdDev;
   double sumCubes;
   boolean computed;
   double mean;

   public void evaluate( FormulaEvaluator eval, Operand[] args, int nArgs, int maxArgs ) {
      /* Two passes: the first determines mean and standard deviation,
       * the second sums the cubed standardized deviations.
       */
      computed = false;
      eval.aggregateNumeric( this, maxArgs, nArgs );

      if( !args[nArgs].isError() ) {
         eval.aggregateNumeric( this, maxArgs, nArgs );
      }
   }

   @Override
   void init() {
      if( !computed ) {
         count = 0;
         sum = 0;
         sumSquares = 0;
         sumCubes = 0;
      }
   }

   @Override
   void enumerate( double value ) {
      // When stdDev is 0 the second pass adds to the first-pass sums again, and finish then still
      // reports the error.
      if( computed && stdDev != 0.0 )
      {
         // standardize the value and accumulate its cube.
         double adjustedValue = (value - mean)/stdDev;
         sumCubes += adjustedValue * adjustedValue * adjustedValue;
      }
      else {
         sum += value;
         sumSquares += value * value;
         count++;
      }
   }

   @Override
   void finish( Operand result ) {
      // With two or fewer values no mean is computed and the error is set at once.
      if( !computed && count > 2 ) {
         mean = sum / count;
         stdDev = Math.sqrt( (count * sumSquares - sum*sum) / ((double)count * (count-1)) );
         computed = true;

      } else if( count > 2 && stdDev != 0.0)
         result.setValue( (count * sumCubes) / ((double)(count-1) * (count-2)) );
      else
         result.setError( (short)2 );
   }
}
