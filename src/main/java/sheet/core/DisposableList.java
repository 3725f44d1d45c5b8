/*
 * List of ValueComparable elements that can dispose its elements, letting a strategy choose which
 * ones per element and index. Shallow copies dispose old elements that the copy no longer keeps in
 * the same slot; deep and undo copies dispose nothing. The same element array is sorted in place
 * with a shell sort, and two lists are compared element by element from the end.
 */
package sheet.core;

public class DisposableList extends ObjectArray
{
   public static interface Strategy extends ObjectArray.Strategy
   {
      boolean isDisposable(ValueComparable element, int index);
   }

   public static abstract class StrategyImpl extends ObjectArray.StrategyImpl
      implements DisposableList.Strategy
   {
      /**
       * By default every non-null element is disposed.
       */
      public boolean isDisposable(ValueComparable element, int index)
      {
         return true;
      }
   }
   
   
   public DisposableList(Class componentType)
   {
      super(componentType);
   }


   /**
    * @param componentType
    * @param strategy
    */
   public DisposableList(Class componentType, DisposableList.Strategy strategy)
   {
      super(componentType, strategy);
   }

   /**
    * @param componentType
    * @param capacity
    */
   public DisposableList(Class componentType, int capacity)
   {
      super(componentType, capacity);
   }

   /**
    * @param componentType
    * @param capacity
    * @param strategy
    */
   public DisposableList(Class componentType, int capacity, DisposableList.Strategy strategy)
   {
      super(componentType, capacity, strategy);
   }

   /**
    * @param other
    * @param context
    */
   protected DisposableList(DisposableList other, CopyContext context)
   {
      super(other, context);
   }

   /**
    * @param componentType
    * @param capacity
    * @param exactCapacity
    */
   public DisposableList(
      Class       componentType,
      int         capacity,
      boolean     exactCapacity)
   {
      super(componentType, capacity, exactCapacity);
   }


   
   /**
    * @see sheet.core.DstCopyable#newInstance(sheet.core.CopyContext)
    */
   public ResettableCopyable newInstance(CopyContext context)
   {
      // The new list gets only the component type; no strategy or capacity is passed.
      return new DisposableList(getComponentType());
   }
   


   /**
    * Disposes each non-null entry of the old snapshot unless the current array holds the very same
    * object at the same index. Indices past the current array length are always disposed.
    */
   protected void disposeDetached(ValueComparable[] otherCopy)
   {
      for (int i=0; i<otherCopy.length; i++)
      {
         ValueComparable other = otherCopy[i];

         if (((i < elements.length) && (other == elements[i])) || (other == null))
            continue;

         other.dispose();
      }
   }
   
   
   public void dispose()
   {
      DisposableList.Strategy strategy = (DisposableList.Strategy) getStrategy();
      
      for (int i=0; i<getSize(); i++)
      {
         // The slot is cleared while onDetached and dispose run, so the hook sees the element as
         // already removed. It is put back afterwards, so dispose does not shrink the list.
         ValueComparable element = (ValueComparable) elements[i];
         elements[i] = null;
         onDetached(element);
         if ((element != null) && 
             strategy.isDisposable(element, i))
         {
            element.dispose();
         }
         elements[i] = element;
      }
   }


   /**
    * Hook called for every slot in dispose, including null ones, before any disposal; empty here.
    */
   protected void onDetached(ValueComparable element)
   {
   }


   public void deepClear()
   {
      // Disposal must run first, since clear empties the elements it walks.
      dispose();
      clear();
   }


   protected void copyInto(ValueComparable otherCopy, CopyContext context, boolean shallow)
   {
      // A snapshot of the old elements is taken only for shallow, non-undo copies; otherwise an
      // empty array is used, so disposeDetached disposes nothing.
      ValueComparable[] other = 
         (!shallow) || ((context != null) && context.isUndo()) 
         ? new ValueComparable[0]
         : (ValueComparable[]) elements.clone();
      super.copyInto(otherCopy, context, shallow);
      disposeDetached(other);
   }
   
   
   
   public void sort()
   {
      sort(false, null);
   }

   public void sort(boolean descending)
   {
      sort(descending, null);
   }

   public void sort(CollatorOptions collation)
   {
      sort(false, collation);
   }

   protected int compareElements(
      ValueComparable   a, 
      ValueComparable   b, 
      CollatorOptions   collation)
   {
      // Identical references give 0 without calling compare; any larger result is clamped to -1 or
      // 1 to match descendCompareIfPlus.
      int result = a != b ? a.compare(b, collation) : 0;
      
      if (result < -1)
         result = -1;
      else
      if (result > 1)
         result = 1;
      
      return result;
   }

   
   /**
    * Sorts the whole list, [0, getSize()).
    */
   protected void sort(
      boolean           descending, 
      CollatorOptions   collation)
   {
      compare(descending, collation, 0, getSize());
   }
   
   private int sign(int number)
   {
      return number >= 0 ? (number != 0 ? 1 : 0) : -1;
   }

   // Shell sort of the elements in the range [first, last)
   protected void compare(
      boolean           descending, 
      CollatorOptions   collation,
      int               first, 
      int               last)
   {
      // Ranges with fewer than two elements are left untouched.
      int          count    = last - first;
      
      if (count > 1)
      {
         int          aFirst   = first;
         int          aIdx     = last;
         int          gap;
         int          j;
         int          k;
         ValueComparable    iVal;
         ValueComparable    jLessGapVal;
         // Ascending order shifts a predecessor when the element compares below it (-1);
         // descending order shifts when it compares above it (1).
         final byte   descendCompareIfPlus  = (byte) (descending ?  1 : -1); 

         for (gap = 1; ; )
         {
            // Gaps follow 1, 4, 13, 40 and keep growing while first + gap <= last. For a range of
            // 5 this stops at 13; the passes then use gap 4, then gap 1.
            gap = 3 * gap + 1;
            if ((aFirst + gap) <= aIdx)
               continue;

            for (; ; )
            {
               gap /= 3;
               for (k=(aFirst + gap); k<aIdx; k++)
               {
                  iVal         = (ValueComparable) elements[k];
                  j            = k;
                  jLessGapVal  = (ValueComparable) elements[j - gap];
                  // Gapped insertion step: predecessors gap slots back move up until the
                  // comparison sign no longer matches or j drops below first + gap.
                  for (; 
                       sign(compareElements(iVal, jLessGapVal, collation)) == 
                       descendCompareIfPlus; )
                  {
                     elements[j]  = jLessGapVal;
                     j = j - gap;
                     if (j < (aFirst + gap))
                        break;
                     jLessGapVal  = (ValueComparable) elements[j - gap];
                  }
                  elements[j]    = iVal;
               }
               // The last pass always uses gap 1, which is a plain insertion sort, so the range
               // ends fully ordered.
               if (gap > 1)
                  continue;

               break;
            }

            break;
         }
      }
   }

   public int compare(ValueComparable otherVal, CopyContext context)
   {
      DisposableList other = (DisposableList) otherVal;
      // Lists of different sizes always give 1, whatever their contents. Otherwise the first
      // non-zero result found scanning from the last index down is returned; a null element here
      // throws NullPointerException.
      if (getSize() != other.getSize())
         return 1;
      
      ValueComparable[] values = (ValueComparable[]) elements;
      ValueComparable[] otherValues = (ValueComparable[]) other.elements;
      for (int i=getSize(); --i>=0; )
      {
         int result = values[i].compare(otherValues[i]);
         if (result != 0)
            return result;
      }
      
      return 0;
   }
   
   
   public int findEquals(ValueComparable test)
   {
      // A null test gives -1. Otherwise it returns the lowest index whose element test.equals
      // accepts.
      if (test != null)
      {
         for (int i=0; i<getSize(); i++)
            if (test.equals((ValueComparable) elements[i]))
               return i;
      }
      
      return -1;
   }
}
