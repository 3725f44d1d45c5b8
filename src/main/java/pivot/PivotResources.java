/*
 * Loads the localized strings for the pivot feature group and keeps one instance per locale id.
 * getResources first asks the shared context for a cached locale object. Failing that, it checks a
 * static table under a lock, and only then creates a localized instance, falling back to the base
 * class if creation throws anything. A newly found or created instance is registered back into the
 * context, so later calls with that context skip the lock. getResourceData converts a global key
 * into an index within this group and reads the string table.
 */
package pivot;

import sheet.core.LocaleUtils;
import sheet.core.LocaleTypeKey;
import sheet.core.ObjectTable;
import sheet.core.ResourceLoader;
import sheet.core.SharedContext;

public class PivotResources extends ResourceLoader implements ResourceLoader.UIClassGroup {
    protected static final String[] resourceKeys = {
    "rscPivot",

    "rscDefaultName",

    "rscPartialChange",

    "rscNoNullName",

    "rscNoFormulasAllowed",

    "rscCannotChangeThisPart",

    "",

    "rscCannotMoveDataToPage",

    "rscIllegalPivot",

    "rscDataFieldNotAvailable",

    "rscDuplicateFieldName",

    "rscDuplicateItemName",

    "rscInvalidFieldName",

    "rscInvalidItemName",

    "rscEndingLessThanStart",

    "rscIncrementNotPositive",

    "rscMustBeFieldGrid",

    "rscAllItemsHidden",

    "rscPageWrapCountInvalid",

    "rscDuplicateName",

    "rscInvalidName",

    "rscErrorMustUngroup",

    "rscDuplicateCalcName",

    "",

    "rscNoCustomTotalsAndCalcItems",

    "rscNoComplexSummariesAndCalcItems",

    "rscTwiceEnteredFieldsAndCalcItems",

    "rscNoMultipleFields",

    "rscFieldRequired",

    "rscInvalidF1DataSource",

    "rscExternalQueryFailed",

    "rscCannotGroup",

    "rscCannotUngroup",

    "rscCannotShowHideDetail",

    "rscCannotReorder",

    "rscCannotHide",

    "rscTooManyItems",

    "rscTooManyColumnItems",

    "rscDateRangeSeparator",

    "rscCannotAddCalcItems",

    "rscCannotUseCustomSubtotals",

    "rscFieldUsedMultipleTimes",

    "rscInvalidPivotRange",

    "rscTooManyRowsColumns",

    "rscCircularFields",

    "rscItemFormulaWithIndexName",

    "rscFieldNotInPageArea",

    "rscFieldNotCalcField",

    "rscFieldNotCalcItem",

    "rscInvalidSourceReference",

    "rscPivotRangesOverlap",

    "rscNotOverwritingValues",

    "rscCantMoveItemsWhenSorting",

    "rscCannotSummarizeCalcField",

    "rscPageAreaCursor",

    "rscRowAreaCursor",

    "rscColumnAreaCursor",

    "rscDataAreaCursor",

    "rscDeleteFieldCursor",

    "rscDragFieldCursor",

    "rscPageAllItemsTitle",

    "rscPageMultipleItemsTitle",

    "rscDateTypeTitles",

    "rscBaseItemPrevious",

    "rscBaseItemNext",

    "rscDropRowFields",

    "rscDropColumnFields",

    "rscDropPageFields",

    "rscDropDataItems"
    };

    protected static final String[] extraKeys = {};

    /**
     * The string table read by getResourceData. The local index returned by mapToLocal selects the
     * entry.
     */
    private static final String[] resourceStrings = {
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "",
    "" };

    /**
     * The feature group id is fixed once, when the class is initialized. The constructor and the
     * locale lookups both use it.
     */
    private static int classGroupId = PivotResources.featureGroup();
    /**
     * This table is shared by every caller in the process, so it is read and written only while
     * holding its own monitor.
     */
    private static ObjectTable instanceCache = new ObjectTable(4);

    @Override
    public String getResourceData(int resourceKey) {
        // translate the global resource id into an index of this group
        int k = mapToLocal(resourceKey, 1073741824);

        // A negative local index means the key does not belong to this group. In that case the
        // method returns null instead of reading the table.
        return k >= 0 ? resourceStrings[k] : null;
    }

    public PivotResources() {
        super(classGroupId);
    }

    public static PivotResources getResources(SharedContext paramContext) {
        // With no context, the locale id is 0, and the overload below replaces it with the default
        // locale.
        return getResources(paramContext, paramContext != null ? paramContext
                .getUILocale() : 0);
    }

    public static PivotResources getResources(SharedContext paramContext,
            int lcid) {
        // Example: a context whose UI locale is 0 also ends up with LocaleUtils.getDefault().
        if (lcid == 0) {
            lcid = LocaleUtils.getDefault();
        }

        PivotResources resources = null;

        LocaleTypeKey ltk = paramContext != null ? paramContext.getLocaleObj(
                classGroupId, 0, lcid) : null;

        if (ltk == null) {
            // The lookup and the add happen inside the same lock. Two threads asking for the same
            // locale therefore cannot both create and cache an instance.
            synchronized (instanceCache) {
                ltk = instanceCache.get(0, lcid);

                if (ltk == null) {
                    try {
                        // Any Throwable during localized creation leads to a plain PivotResources
                        // instead. The call therefore always returns an instance.
                        resources = (PivotResources) uiGroup
                                .createLocalizedInstance(PivotResources.class,
                                        lcid);
                    } catch (Throwable e) {
                        // fall back to the base resources
                        resources = new PivotResources();
                    }

                    // The requested locale id is stored even on the fallback path, so the fallback
                    // is cached under the locale that was asked for.
                    resources.m_lcidUI = lcid;
                    instanceCache.add(resources);
                } else {
                    resources = (PivotResources) ltk;
                }
            }

            // The resources are registered with the context even when they came from the static
            // table. The next call with this context then returns at the first lookup.
            if (paramContext != null) {
                paramContext.addLocaleObj(resources);
            }
        } else {
            resources = (PivotResources) ltk;
        }

        return resources;
    }
}
