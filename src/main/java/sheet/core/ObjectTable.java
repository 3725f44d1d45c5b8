/*
 * Stores LocaleTypeKey items in insertion order and finds them by linear search on format and UI
 * locale, optionally also matching the object type.
 */
package sheet.core;

public class ObjectTable
{
  private LocaleTypeKey[] items;
  private int m_count = 0;

  public ObjectTable(int capacity)
  {
    items = new LocaleTypeKey[capacity];
  }

  public LocaleTypeKey get(int objType, int lcidFormat, int lcidUI)
  {
    // Searches from newest to oldest, so among duplicate keys the most recently added item is
    // returned.
    for (int i = m_count; --i >= 0; )
    {
      LocaleTypeKey item = items[i];
      if (item.m_nObjType == objType && item.m_lcidFormat == lcidFormat && item.m_lcidUI == lcidUI)
      {
        return item;
      }
    }
    return null;
  }

  /**
   * Ignores the object type and returns the newest item for the locale pair.
   */
  public LocaleTypeKey get(int lcidFormat, int lcidUI)
  {
    for (int i = m_count; --i >= 0; )
    {
      LocaleTypeKey item = items[i];
      if (item.m_lcidFormat == lcidFormat && item.m_lcidUI == lcidUI)
      {
        return item;
      }
    }
    return null;
  }

  public void add(LocaleTypeKey item)
  {
    // When full, the array grows by 16 slots rather than doubling, so a capacity of 0 becomes 16
    // on the first add.
    if (m_count == items.length)
    {
      LocaleTypeKey[] fat = new LocaleTypeKey[m_count + 16];

      for (int i = m_count; --i >= 0; )
      {
        fat[i] = items[i];
      }
      items = fat;
    }
    items[m_count++] = item;
  }
}
