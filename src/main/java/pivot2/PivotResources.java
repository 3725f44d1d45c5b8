/*
 * Supplies pivot strings for a UI locale. getResourceData maps a resource id through mapToLocal
 * and indexes resourceData, returning null when the mapping is negative. getResources first asks
 * the context for an instance for the locale, then checks a static cache, and only then creates a
 * localized instance. A new instance is added to the cache and, when a context is given, to the
 * context as well.
 */
package pivot2;

import sheet.core.LocaleTypeKey;
import sheet.core.LocaleUtils;
import sheet.core.ObjectTable;
import sheet.core.ResourceLoader;
import sheet.core.SharedContext;

public class PivotResources extends ResourceLoader implements ResourceLoader.FeatureClassGroup
{
	protected static final String[] resourceKeys = {	
		"rscDefaultField",	
		"rscDefaultFormula",	
		"rscMemberBlank",
		"",								
		"rscEmptyAreaGT",	
		"rscMultiDataGT",
		"",
		"",
		"rscMultiDataST",
		"rscCalculatedField",
		"rscCalculatedItem",
		"rscSolveOrder",
		"rscField",
		"",
		"rscFormula",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",

		"rscDataString",
		"rscSubtotalAreaTitles",
		"rscSummarySumTitle",
		"rscSummaryCountTitle",
		"rscSummaryAverageTitle",
		"rscSummaryMaxTitle",
		"rscSummaryMinTitle",
		"rscSummaryProductTitle",
		"rscSummaryCountATitle",
		"rscSummaryStdDevTitle",
		"rscSummaryStdDevpTitle",
		"rscSummaryVarTitle",
		"rscSummaryVarpTitle",
		"rscOlapMinutesMask",
		"rscOlapHoursMask",
		"rscOlapDaysMask",
		"rscOlapMonthsMask",
		"rscOlapQuartersMask",
		"rscOlapYearsMask",
		"rscOlapGroupMask",
	};
	
	protected static final String[] extraKeys= {		
	};
	
	private static final String[] resourceData = new String[] {
		"", "",
		"", "", "", "",
		"", "", "", "",
		"", "", "", "",
		"", "", "",
		"",
		"",
		"", "",
		"", "", "", "",
		"", "",
		"", "", "", "",
		"", "", "", "",
		"", "", "", "",
		"", "", "", "",
		"",
	};		
	/**
	 * Computed once at class load; the constructor and the context lookups both use it.
	 */
	private static int featureGroupId = featureGroup();
	/**
	 * Shared by all threads, and every access synchronizes on the table itself.
	 */
	private static ObjectTable localeCache = new ObjectTable(4);
	
	@Override
	public String getResourceData(int resourceId) {
		int n;
		return (n = mapToLocal(resourceId,1073741824)) >= 0
		  ? resourceData[n] : null;
	}

    public PivotResources()
    {
    	super(featureGroupId);
    }

	public static PivotResources getResources(SharedContext context)
	{
		// A null context passes locale 0, which the overload replaces with the default locale.
		return getResources(context,context != null ? context.getUILocale() : 0);
	}

	public static PivotResources getResources(SharedContext context, int m_lcidUI)
	{
		if (m_lcidUI == 0)
			m_lcidUI = LocaleUtils.getDefault();

		PivotResources o = null;
		LocaleTypeKey re = context != null ? context.getLocaleObj(featureGroupId,0,m_lcidUI) : null ;

		if (re == null)
		{
			// The lookup and the insertion happen under one lock, so callers that contend on it
			// create at most one instance per locale.
			synchronized(localeCache)
			{
        		re = localeCache.get(0,m_lcidUI);
        		if (re == null)
        		{
					try
					{
						o = (PivotResources) featureGroup.createLocalizedInstance
							  (PivotResources.class,m_lcidUI);
					}
					catch (Throwable unlikely)
					{
						o = new PivotResources();
					}
					// Records the locale on the instance before it is cached.
					o.m_lcidUI = m_lcidUI;
					localeCache.add(o);
				}
				else
					o = (PivotResources) re;
			}

			// Registering with the context lets later calls on the same context return before
			// taking the lock.
			if (context != null)
				context.addLocaleObj( o );
		}
		else
			o = (PivotResources) re;

		return o;
	}

 }
