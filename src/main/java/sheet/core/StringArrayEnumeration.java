/*
 * Enumerates values from index 0 up to count; both package-visible fields must be set before use.
 */
package sheet.core;

import java.util.Enumeration;

class StringArrayEnumeration implements Enumeration
{
   private int index;
   int count;
   String[] values;

   public boolean hasMoreElements() {
      return index < count;
   }

   public Object nextElement() {
      return values[index++];
   }
}
