/*
 * Clones a linked chain of entries. Each entry is cloned in order, and each clone is linked
 * forward with setNextEntry and back with setPrevEntry. It returns the head clone, or null for a
 * null head.
 */
package sheet.core;

public class EntryCloner
{
	public interface Entry extends ResettableCopyable
	{
		public Entry getNextEntry();
		public Entry setNextEntry(Object entry);
		public void setPrevEntry(Entry entry);
	}
	public static Entry clone(Entry entry, CopyContext tweaks)
	{
		Entry
			buffer, 
			newEntries,
			newField = null;
		if ((newField = entry) == null)
			return null;
		newEntries =
			(Entry)newField.clone (tweaks);
		buffer = newEntries;
		while ((entry = entry.getNextEntry()) != null)
		{
			// The value setNextEntry returns becomes the new tail, so it has to be the entry just
			// linked.
			newField = buffer.setNextEntry(entry.clone(tweaks));
			newField.setPrevEntry(buffer);
			buffer = newField;
		}
		return newEntries;
	}
}
