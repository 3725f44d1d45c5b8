/*
 * Enumeration with no elements: it never has more, and nextElement always throws
 * NoSuchElementException.
 */
package sheet.core;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class EmptyEnumeration implements Enumeration
{
   public boolean hasMoreElements() {
      return false;
   }

   public Object nextElement() {
      throw new NoSuchElementException();
   }
}
