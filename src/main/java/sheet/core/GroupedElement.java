/*
 * Extends DstCopyable2 with one accessor returning a SharedContext.
 */
package sheet.core;

public interface GroupedElement extends DstCopyable2
{
  public SharedContext getGroup ();
}
