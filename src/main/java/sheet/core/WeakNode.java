/*
 * A singly linked list of weak references; compact drops nodes whose referent has been cleared and
 * returns the new head, possibly null.
 */
package sheet.core;

import java.lang.ref.WeakReference;

public class WeakNode extends WeakReference
{
	public WeakNode(Object o,WeakNode next) { super(o); m_next = next; }
	public WeakNode compact() { if (m_next != null) m_next = m_next.compact(); return (get() != null) ? this : m_next; }
	public static WeakNode compact(WeakNode ws) { if (ws != null) ws = ws.compact(); return ws; }

	public WeakNode m_next;
}
