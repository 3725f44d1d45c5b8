/*
 * Supplies workbook default names for a UI locale. getResourceData maps a resource id through
 * mapToLocal and returns null when the mapping is negative. getResources checks the context, then
 * a static cache guarded by its own lock, and otherwise creates an instance. A new instance is
 * cached and, when a context is given, added to the context as well.
 */
package workbook;

import sheet.core.LocaleTypeKey;
import sheet.core.LocaleUtils;
import sheet.core.ObjectTable;
import sheet.core.ResourceLoader;
import sheet.core.SharedContext;

public class WorkbookResources extends ResourceLoader implements ResourceLoader.FeatureClassGroup
{
	protected static final String[] resourceKeys = {	
		"rscDefaultWorkbookName",	
		"rscDefaultSheetName",	
		"rscDefaultChartName",	
		"rscChartName",	
	};
	
	protected static final String[] extraKeys= {		
	};
	
	private static final String[] resourceData = new String[] {
		"", "",
		"", ""
	};		
	/**
	 * Computed once at class load; the constructor and the context lookups both use it.
	 */
	private static int featureGroupId = featureGroup();
	private static ObjectTable localeCache = new ObjectTable(4);
	
	@Override
	public String getResourceData(int resourceId) {
		int n;
		return (n = mapToLocal(resourceId,1073741824)) >= 0
		  ? resourceData[n] : null;
	}

    public WorkbookResources()
    {
    	super(featureGroupId);
    }

	public static WorkbookResources getResources(SharedContext context)
	{
		return getResources(context,context != null ? context.getUILocale() : 0);
	}

	public static WorkbookResources getResources(SharedContext context, int m_lcidUI)
	{
		// Locale 0, which also comes from a null context, is replaced by the default locale.
		if (m_lcidUI == 0)
			m_lcidUI = LocaleUtils.getDefault();

		WorkbookResources o = null;
		LocaleTypeKey re = context != null ? context.getLocaleObj(featureGroupId,0,m_lcidUI) : null ;

		if (re == null)
		{
			// The check and the add share one lock, so callers that contend on it create at most
			// one instance per locale.
			synchronized(localeCache)
			{
        		re = localeCache.get(0,m_lcidUI);
        		if (re == null)
        		{
					try
					{
						o = new WorkbookResources();
					}
					catch (Throwable unlikely)
					{
						o = new WorkbookResources();
					}
					// Records the locale on the instance before it is cached.
					o.m_lcidUI = m_lcidUI;
					localeCache.add(o);
				}
				else
					o = (WorkbookResources) re;
			}

			// Later calls with the same context find the instance there and skip the lock.
			if (context != null)
				context.addLocaleObj( o );
		}
		else
			o = (WorkbookResources) re;

		return o;
	}

 }
