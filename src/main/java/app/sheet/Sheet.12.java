package app.sheet;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.DeepCopyable;
import sheet.core.ObjectArray;
import sheet.core.ObjectArray2;
import sheet.core.ObjectCopier;
import sheet.core.ResettableCopyable;
import sheet.core.StrategyCopyable;
import sheet.core.ValueComparable;

public class Sheet extends StrategyCopyable implements WorkSheet, Operand {
   private _Clear clear;

   SheetFragment[] fragments;

   SheetState state;

   int mode;

   int status;

   public final Workbook m_book;

   int offset;

   // Position of this sheet in the owning array
   int index;

   public static class Array extends ObjectArray2 {
      private Sheet[] elements;

      @Override
      public ResettableCopyable newInstance(CopyContext context) {
         return new Array();
      }

      // Moves each sheet to the slot named by the order array; the top bit of an entry is ignored.
      void reorder(int[] order) {
         // Builds into a fresh array so a move never overwrites a sheet that has not been moved
         // yet. Entries must be distinct and within the array length, otherwise sheets are lost or
         // the index is out of bounds.
         Sheet[] sheets = new Sheet[elements.length];
         for (int i = 0; i < order.length; i++)
            sheets[order[i] & Integer.MAX_VALUE] = elements[i];
         // Copies back into the existing array rather than replacing it, so the array held by the
         // superclass stays the same.
         System.arraycopy(sheets, 0, elements, 0, elements.length);
      }

      @Override
      protected void setArray(Object[] array) {
         super.setArray(array);
         elements = (Sheet[]) array;
      }

      public Sheet get(int i) {
         return elements[i];
      }

      public Array() {
         super(Sheet.class, new CustomStrategy());
      }

      public static class CustomStrategy extends
            DeepCopyable.ArrayStrategy {
         @Override
         public void deepNewInstance(Object[] sources, Object[] targets,
               int count, ObjectArray objectArray, int position, CopyContext context) {
            Sheet[] sourceSheets = (Sheet[]) sources;
            Sheet[] targetSheets = (Sheet[]) targets;
            // Undo always creates new instances; the other path reuses matching targets where it
            // can.
            if (context != null && context.isUndo()) {
               for (int i = 0; i < count; i++)
                  targets[i] = ObjectCopier.newInstance(sourceSheets[i],
                        context);
            } else {
               for (int i = 0; i < count; i++) {
                  Sheet sheet = sourceSheets[i];
                  if (sheet == null)
                     targetSheets[i] = null;
                  else {
                     Sheet target = targetSheets[i];
                     // A target that already is this sheet's copy for the context is left
                     // untouched.
                     if (target != sheet.getDstCopy(context)) {
                        // Reuse an existing target of the same class, otherwise create a fresh copy
                        if (target == null
                              || (target.getClass() != sheet
                                    .getClass()))
                           target = targetSheets[i] = (Sheet) sheet
                                 .newInstance(context);
                        else {
                           sheet.prepareCopy(target, context, false);
                           target.precopy2((ValueComparable) sheet, context);
                        }
                        // Records the slot the copy now occupies in the target array.
                        target.index = i;
                     }
                  }
               }
            }
         }
      }
   }

   private final class SheetViewInfoCollection extends CopyableBase {
      private final ObjectArray2 states;

      SheetViewState getFirst() {
         return get2(0);
      }

      int size() {
         return states.getSize();
      }

      @Override
      public void copy(ValueComparable other, CopyContext context) {
         SheetViewInfoCollection collection = (((Sheet.SheetViewInfoCollection) other));
         if (context.isUndo())
            states.copy(collection.states, context);
         else {
            // Slot 0 is the headless view state added by the constructor, so it is copied in
            // place.
            get2(0).copy(collection.get2(0), context);
            // Same workbook: per-view states are cloned slot by slot, and slots past the source's
            // size are cleared below.
            if (collection.getSheet7().m_book == m_book) {
               for (int i = 1; i < collection.size(); i++) {
                  SheetViewState viewState = collection.get2(i);
                  states.growAndSetObject(i, (viewState != null ? viewState.clone(context)
                        : null));
               }
               for (int i = collection.size(); i < size(); i++)
                  states.setObject(i, null);
            } else {
               // Different workbook: states are rebuilt from this book's views, and a null view
               // leaves a null slot.
               for (int i = 1; i < m_book.getViewInfoCount(); i++) {
                  WorkbookView2 view = m_book.getViewInfo(i);
                  if (view == null)
                     states.growAndSetObject(i, null);
                  else
                     createSheetViewInfo(view);
               }
            }
         }
      }

      SheetViewState add2(SheetViewState viewState) {
         states.growAndSetObject((viewState.getWorkSheet().getCopyIndex()), viewState);
         return viewState;
      }

      void remove(SheetViewState viewState) {
         states.setObject((viewState.getWorkSheet().getCopyIndex()), null);
      }

      SheetViewState get2(int i) {
         return (SheetViewState) states.getObject(i);
      }

      private Sheet getSheet7() {
         return Sheet.this;
      }

      SheetViewInfoCollection() {
         states = new ObjectArray2(SheetViewState.class);
         add2(new SheetViewState(Sheet.this, m_book.headlessViewInfo));
      }

      @Override
      public ResettableCopyable newInstance(CopyContext context) {
         // Builds the collection on the destination sheet, so it uses the destination's workbook.
         return ((Sheet) Sheet.this.getDstCopy(context)).new SheetViewInfoCollection();
      }
   }
}
