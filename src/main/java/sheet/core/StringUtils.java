package sheet.core;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * String manipulation helper methods
 */
public class StringUtils
{
   /**
    * Returns null if possible otherwise returns the
    *  supplied string
    */
   public static String toNullIfPossible(String str, boolean trim)
   {
      // A null input is returned unchanged; trimming only happens when asked, so "  " stays
      // non-null when trim is false.
      if (str != null)
      {
         if (trim)
            str = str.trim();
         // An empty result becomes null, so "" and, with trim, "  " both map to null.
         if (str.length() < 1)
            str = null;
      }
      return str;

   }
   
   /**
    * Same as the five-argument form with nonEmptyMatchOnTrue false, so null never matches "".
    */
   public static boolean equals(
      String   str1,
      String   str2,
      boolean  trim,
      boolean  ignoreCase)
   {
      return equals(str1, str2, trim, ignoreCase, false);
   }
   public static boolean equals(String str1, String str2)
   {
      return equals(str1, str2, false, false);
   }



   /**
    * Equals considering null strings
    */
   public static boolean equals(
      String   str1, 
      String   str2,
      boolean  trim,
      boolean  ignoreCase,
      boolean  nonEmptyMatchOnTrue)
   {
      // Reference check first: two nulls or the same instance match without touching either
      // string.
      if (str1 == str2)
         return true;

      // In this mode empty or blank strings become null before comparing, so null, "" and, with
      // trim, "  " all match each other.
      if (nonEmptyMatchOnTrue)
      {
         str1 = toNullIfPossible(str1, trim);
         str2 = toNullIfPossible(str2, trim);
         if (str1 == str2)
            return true;
      }

      // After the mode handling, one null against a non-null never matches.
      if ((str1 == null) || (str2 == null))
         return false;

      // Trimming was already done by toNullIfPossible when nonEmptyMatchOnTrue is set, so it is
      // skipped here.
      if (trim && (!nonEmptyMatchOnTrue))
      {
         str1 = str1.trim();
         str2 = str2.trim();
      }

      return ignoreCase ?
             str1.equalsIgnoreCase(str2) :
             str1.equals(str2);
   }



   /**
    * Returns !(NullOrEmpty(str, trim))
    */
   public static boolean isNotNullOrEmpty(String str, boolean  trim)
   {
      return !isNullOrEmpty(str, trim);
   }


   /**
    * Return true if string is null or empty ( zero length ) 
    */
   public static boolean isNullOrEmpty(
      String   str,
      boolean  trim)
   {
      return getLength(str, trim) < 1;
   }
   
   
   /**
    * Null counts as length 0; with trim, only the trimmed length counts, so "  " gives 0.
    */
   public static int getLength(String str, boolean trim)
   {
      return str == null ? 0 : (trim ? str.trim() : str).length();
   }


   /**
    * Returns an iterator over the non-null elements
    *  of the supplied array
    */
   public static java.util.Iterator iterator(String[] array)
   {
      return new Iterator(array);
   }

   static class SplitState {
      private SplitState() {}
      static final SplitState FIRST = new SplitState();
      static final SplitState SECOND = new SplitState();
      static final SplitState THIRD = new SplitState();
   }

   /**
    * Skips null slots, so a null array or one holding only nulls yields nothing.
    */
   public static class Iterator implements java.util.Iterator
   {
      /**
       * Returns the element found by the last hasNext call and does not advance; calling next
       * without hasNext repeats or throws.
       */
      public Object next()
      {
         if ( current == null )
            throw new NoSuchElementException();

         return current;
      }

      /**
       * Advances past null entries and parks the next non-null one in current; each call moves
       * forward, so calling it twice without next skips an element.
       */
      public boolean hasNext()
      {
         do
         {
            if ( position < count )
               current = itemAt(position++);
            else
            {
               // Clearing current at the end makes a later next throw NoSuchElementException.
               current = null;
               break;
            }
         }
         while ( current == null );

         return current != null;
      }


      public void remove()
      {
         throw new UnsupportedOperationException();
      }


      protected Iterator(String[] array)
      {
         items = array;
         // A null array is treated as empty, so itemAt is never reached for it.
         count = items != null ? items.length : 0;
      }


      private String itemAt(int i) 
      { 
         return items[i];
      }

      protected final String[] items;
      protected final int count;

      protected String current;
      protected int position;
   }

   
   public static class SimpleCommaDelimitedTokenizer implements Enumeration {
      private Enumeration enumeration;
      
      public boolean hasMoreElements() {
         return enumeration.hasMoreElements();
      }
      
      public Object nextElement() {
         return enumeration.nextElement();
      }
   }
}
