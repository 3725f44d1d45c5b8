/*
 * Supplies localized chart UI strings by key and hands out one shared instance per UI locale.
 * getResources first asks the SharedContext for an object registered under this class id and
 * locale. On a miss it checks a static cache under a lock, creates and caches a localized instance
 * if none exists, then registers the result with the context. getResourceData turns a key into a
 * local index through mapToLocal and reads resourceData at that index.
 */
package chart;

import sheet.core.LocaleTypeKey;
import sheet.core.LocaleUtils;
import sheet.core.ObjectTable;
import sheet.core.ResourceLoader;
import sheet.core.SharedContext;

/*
 * Chart UI resources; instances are cached per UI locale.
 */
public class ChartResources extends ResourceLoader implements ResourceLoader.UIClassGroup {

    protected static final String[] resourceKeys = {
            "rscSeriesFormat", "rscPointFormat", "rscPointValueFormat", "rscMoveFormat",
            "rscResizeFormat", "rscDataLabelFormat", "rscTrendLineFormat", "rscTrendLineTipFormat",
            "rscErrorBarsFormat", "rscChart", "", "rscChartTitle",
            "rscLegend", "rscLegendItem", "rscDataLabel", "rscDropLines",
            "rscSeriesLines", "rscHighLowLines", "rscMajorGridLines", "rscMinorGridLines",
            "rscDataLabelLines", "rscValueAxis", "rscCategoryAxis", "rscCategoryLabels",
            "rscSeriesAxis", "rscTimeAxis", "rscAxisTitle", "",
            "rscDownBars", "rscInvalidData", "", "rscLinear",
            "rscPolynomial", "rscExponential", "rscLogarithmic", "rscPower",
            "rscMovingAverage", "", "rscFloor", "rscWalls",
            "rscOther", "", "rscPTFieldData", "rscPTFieldPage",
            "rscPTFieldSeries", "rscUndoFormatChart", "rscUndoClear", "rscUndoAddTrendLine",
            "rscUndoRemoveTrendLine", "rscUndoUnExplode", "rscUndoChangePosition", "rscUndoAutoLayout",
            "rscUndoReset", "rscCustomText0", "rscCustomText1", "rscCustomText2",
            "rscCustomText3", "rscCustomText4", "rscCustomText5", "rscCustomText6",
            "rscCustomText7", "rscCustomText8", "rscCustomText9", "rscCustomText10",
            "rscCustomText11", "rscCustomXML0", "rscCustomXML1", "rscCustomXML2",
            "rscCustomXML3", "rscCustomXML4", "rscCustomXML5", "rscCustomXML6",
            "rscCustomXML7", "rscCustomXML8", "rscCustomXML9", "rscCustomXML10",
            "rscCustomXML11",
    };
    protected static final String[] extraKeys = new String[]
            {
            };

    private static final String[] resourceData = new String[]
            {
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "",
                    ""
            };
    /**
     * Allocated once when the class loads. It is passed to the base constructor and used as the
     * class part of the context lookup, so every instance of this class shares it.
     */
    private static int classId = ResourceLoader.allocateId();

    /**
     * Shared by all callers. Every read and add in getResources happens inside
     * synchronized(instanceCache), so two threads cannot both create and add an instance for the
     * same locale.
     */
    private static ObjectTable instanceCache = new ObjectTable(4);

    @Override
    public String getResourceData(int key) {
        // A negative result means mapToLocal did not map the key here, and the method returns null
        // instead of indexing the array.
        int index = mapToLocal(key, 1073741824);
        return (index >= 0 ? resourceData[index] : null);
    }

    public ChartResources() {
        super(classId);
    }

    public static ChartResources getResources(SharedContext ctx) {
        // A null context yields locale 0, which the two-argument overload then replaces with the
        // default locale.
        return getResources(ctx, ctx != null ? ctx.getUILocale() : 0);
    }

    public static ChartResources getResources(SharedContext ctx, int lcidUI) {
        // Zero means no locale was given, so lookups and caching fall back to
        // LocaleUtils.getDefault().
        if (lcidUI == 0) {
            lcidUI = LocaleUtils.getDefault();
        }
        ChartResources hd = null;
        // The context is checked first without locking; the cache lock is taken only when the
        // context has no entry.
        LocaleTypeKey sb = ctx != null ? ctx.getLocaleObj(classId, 0, lcidUI) : null;
        if (sb == null) {
            synchronized (instanceCache) {
                sb = instanceCache.get(0, lcidUI);
                if (sb == null) {
                    // If localized creation throws anything, a plain instance is used instead. It
                    // is still tagged with the requested locale and cached, so later calls for
                    // that locale reuse it rather than retrying.
                    try {
                        hd = (ChartResources) uiGroup.createLocalizedInstance(ChartResources.class, lcidUI);
                    } catch (Throwable e) {
                        hd = new ChartResources();
                    }
                    hd.m_lcidUI = lcidUI;
                    instanceCache.add(hd);
                } else {
                    hd = (ChartResources) sb;
                }
            }
            // Registering with the context lets the next call with this context and locale return
            // at the first check without taking the lock.
            if (ctx != null) {
                ctx.addLocaleObj(hd);
            }
        } else {
            hd = (ChartResources) sb;
        }
        return hd;
    }

}
