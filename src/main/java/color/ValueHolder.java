/*
 * Mutable holder for one object reference, which is null until set is called.
 */
package color;

public class ValueHolder
{
     private Object value;
    
     public void set (Object value)
     {
	  this.value = value;
     }		
	
     public Object get ()
     {
	  return value;
     }		
}
