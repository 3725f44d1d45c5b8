/*
 * Counts a nesting depth; begin raises it, end lowers it after asserting it is positive.
 */
package sheet.core;

public class NestingCounter {
  private int depth = 0;
  /**
   * increments depth
   */
  public void begin(){
    depth++;
  }
  /**
   * decrements depth
   */
  public void end()
  {
    assert( depth>0);
    depth--;
  }
 
}
