/*
 * Supplies the core's resource strings, one ResourceReader per UI locale. getResources first asks
 * the context for a reader already registered under this feature group and locale. If there is
 * none, it takes one from a cache shared by all contexts, creating it if needed, and then
 * registers it with the context. getResourceData maps a resource id to a local index and reads the
 * fixed table.
 */
package sheet.core;

/**
 * Resource table of the core: format symbols, logical words, error values and the application
 * name. Entries are indexed by the low 16 bits of the resource id.
 */
public class Resources
{
	public static class ResourceReader extends ResourceLoader implements ResourceLoader.UIClassGroup
	{
		private static final String[] resourceData = new String[] {
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			""
		};
		/**
		 * Computed once when the class loads; it is both the loader group passed to the superclass
		 * and the key for context lookups.
		 */
		private static int featureGroupId = featureGroup();
		/**
		 * Shared by every context, so it is only read or changed while synchronized on itself.
		 */
		private static ObjectTable localeCache = new ObjectTable(4);

		@Override
		public String getResourceData(int resourceId)
		{
			int n = mapToLocal(resourceId, 1073741824);
			// An id whose index falls outside the table gives null instead of throwing.
			return n >= 0 && n < resourceData.length ? resourceData[n] : null;
		}

		public ResourceReader()
		{
			super(featureGroupId);
		}

		public static ResourceReader getResources(SharedContext context)
		{
			// A null context falls back to lcid 0, which the overload replaces with the default
			// locale.
			return getResources(context, context != null ? context.getUILocale() : 0);
		}

		public static ResourceReader getResources(SharedContext context, int lcid)
		{
			if (lcid == 0)
				lcid = LocaleUtils.getDefault();
			LocaleTypeKey obj = context != null ? context.getLocaleObj(featureGroupId, 0, lcid) : null;
			if (obj != null)
				return (ResourceReader) obj;
			ResourceReader res;
			// The lookup and the insert run under one lock, so two threads asking for the same
			// lcid get the same reader.
			synchronized (localeCache)
			{
				obj = localeCache.get(0, lcid);
				if (obj == null)
				{
					res = new ResourceReader();
					res.m_lcidUI = lcid;
					localeCache.add(res);
				}
				else
					res = (ResourceReader) obj;
			}
			// Registering the reader lets later calls with this context find it without taking the
			// cache lock.
			if (context != null)
				context.addLocaleObj(res);
			return res;
		}
	}
}
