/*
 * Sums each value divided by a weight that grows by factor per value, plus an index-weighted
 * adjustment; init and finish do nothing.
 */
package formula;

class GrowthAccumulator extends StatAccumulator {

   double factor;
   double weight;
   double total;

   double adjustment;
   private int index;

   @Override
   void init() {
   }

   @Override
   void enumerate( double value ) {
    total += value / weight;
    weight *= factor;
    adjustment -= (index * value) / weight;

    index++;
   }

   @Override
   void finish( Operand result ) {
   }
}
