/*
 * Filter rule that acts only in hitItems, where it picks fields of one area of the pivot range by
 * position and marks hits on them. Every other override returns false or null or does nothing, and
 * isInverted reports true.
 */
package pivot;

import sheet.core.MutableText;

public class ItemRangeRule extends PivotFilter {
   private final short areaIndex;
   private final int positionFlags;
   private final int hitItemsValue;
   private final int hitValue;

   public ItemRangeRule(short areaIndex, int positionFlags, int hitItemsValue, int hitValue) {
      this.areaIndex = areaIndex;
      this.positionFlags = positionFlags;
      this.hitItemsValue = hitItemsValue;
      this.hitValue = hitValue;
   }

   @Override
   void finishRead() {
   }

   @Override
   PivotItem getAbstractField() {
      return null;
   }

   @Override
   boolean appliesToLineItems(PivotRangeImpl range, int first, int second) {
      return false;
   }

   @Override
   boolean matches(PivotFilter filter) {
      return false;
   }

   @Override
   boolean anyMatch(PivotItem item, PivotItem3 other) {
      return false;
   }

   @Override
   boolean meetsCriteria(AxisFields fields, PivotField2.Record record, int index) {
      return false;
   }

   @Override
   boolean isUnused() {
      return false;
   }

   @Override
   void setItemsUsed() {
   }

   @Override
   MutableText getName(PivotRangeImpl range) {
      return null;
   }

   // Marks hits on the area's fields selected by the position flags (8: last field, 0: the only field, otherwise bits 1, 2, 4 and 8).
   @Override
   boolean hitItems(PivotRangeImpl range) {
      PivotFieldBase area = range.getArea(this.areaIndex);
      boolean hit = false;
      int count = area != null ? area.getItemCount2() : 0;
      // A null area gives a count of zero, so this test skips it.
      if (area != null && count > 0) {
         // Only the exact value 8 takes this shortcut; 8 combined with other bits goes through the
         // walk below.
         if (this.positionFlags == 8) {
            hit |= this.applyHits(area.getField(count - 1));
         } else {
            if (this.positionFlags == 0) {
               if (count == 1) {
                  hit |= this.applyHits(area.getField(0));
               }

               return hit;
            }

            // Field 0 uses bit 1, later fields use bit 2 at odd positions and bit 4 at even ones,
            // and the last field needs its bit plus bit 8. With flags 11 and three fields, fields
            // 0 and 1 are hit and field 2 is skipped because bit 4 is clear. A single field needs
            // both bits 1 and 8.
            boolean apply = (this.positionFlags & 1) != 0;

            for(int index = 1; index < count; ++index) {
               if (apply) {
                  hit |= this.applyHits(area.getField(index - 1));
               }

               apply = (this.positionFlags & (index % 2 != 0 ? 2 : 4)) != 0;
            }

            if (apply && (this.positionFlags & 8) != 0) {
               hit |= this.applyHits(area.getField(count - 1));
            }
         }
      }

      return hit;
   }

   boolean applyHits(FieldReference field) {
      // setHit runs only when setHitItems reports success, first with hitValue and then with 31.
      // hitItems ORs these results, so it returns true if any field accepted.
      boolean applied = field.setHitItems(this.hitItemsValue);
      if (applied) {
         field.setHit(this.hitValue);
         field.setHit((short)31);
      }

      return applied;
   }

   @Override
   protected boolean isInverted() {
      return true;
   }
}
