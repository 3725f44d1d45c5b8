/*
 * Caches, for each UI locale, the built-in and add-in functions together with collation keys of
 * their display names, each pair of arrays sorted by first collation weight. getFuncLists fetches
 * the cached object from the shared context and builds and registers it on first use. It refreshes
 * the object once FormulaFunction2.registrationCount has passed the version recorded at the last
 * refresh. refresh walks the registry under its lock, so counts and list walks see the same
 * entries.
 */
package formula;

import sheet.core.CollationKey;
import sheet.core.CollationWeightTable;
import sheet.core.LocaleTypeKey;
import sheet.core.LocaleUtils;
import sheet.core.SharedContext;

public class FunctionLists extends LocaleTypeKey {
    public CollationKey[] m_builtInNames;
    public FormulaFunction2[] m_builtInFuncs;
    public CollationKey[] m_addInNames;
    public FormulaFunction2[] m_addInFuncs;
    /**
     * Registration count seen at the last refresh; getFuncLists compares it with the current
     * count.
     */
    protected int refreshedVersion = -1;
    private static int localeObjType = LocaleTypeKey.allocateId();

    protected FunctionLists(SharedContext group, int uiLcid) {
        super(localeObjType, 0, uiLcid);
        refresh(group, true, true);
        group.addLocaleObj(this);
    }

    public static FunctionLists getFuncLists(SharedContext group) {
        return getFuncLists(group, group.getUILocale());
    }

    public static FunctionLists getFuncLists(SharedContext group, int uiLcid) {
        FunctionLists list = (FunctionLists) group.getLocaleObj(getLocaleObjType(), 0, uiLcid);
        if (list == null) {
            list = new FunctionLists(group, uiLcid);
        } else if (list.refreshedVersion < FormulaFunction2.registrationCount) {
            list.refresh(group, true, true);
        }
        return list;
    }

    protected static int getLocaleObjType() {
        return localeObjType;
    }

    public void refresh(SharedContext group, boolean builtIn, boolean addIn) {
        CollationKey[] names = null;
        FormulaFunction2[] funcs = null;
        int count = 0;
        synchronized (FormulaFunction2.registry) {
            CollationWeightTable table = CollationWeightTable.getWeightTable(group);
            // Internal locales use each function's own name and load no localized strings.
            boolean useEnglish = LocaleUtils.isAnyInternalLocale(m_lcidUI);
            LocalizedStrings strings = (useEnglish ? null :
                LocalizedStrings.getResources(group, m_lcidUI));
            FormulaFunction2 func;
            // Counts the built-in list; the add-in count is taken later, just before the add-in
            // pass.
            for (func = FormulaFunction2.registry.builtins; func != null;
                ++count, func = func.next);
            if (builtIn) {
                names = new CollationKey[count];
                funcs = new FormulaFunction2[count];
                m_builtInNames = names;
                m_builtInFuncs = funcs;
                func = FormulaFunction2.registry.builtins;
            }
            // Pass 0 fills the built-in arrays and pass 1 the add-in arrays; names, funcs, func
            // and count are switched at the end of pass 0.
            for (int i = 0; i < 2; i++) {
                if (i == 0 ? builtIn : addIn) {
                    int j = 0;
                    while (j < count) {
                        // Functions with a negative resourceId also keep their own name.
                        names[j] = ((useEnglish || func.resourceId < 0) ?
                            new CollationKey(table, func.nameChars) :
                            strings.getStringToken(table, func.resourceId));
                        // a blank entry of the localized table keeps the function's own name
                        if (names[j].m_weights == null || names[j].m_weights.length == 0)
                            names[j] = new CollationKey(table, func.nameChars);
                        funcs[j] = func;
                        func = func.next;
                        ++j;
                    }
                    // Shell sort on the first weight with gaps halving from count, so 5 entries
                    // use gaps 2 then 1. Names and functions move together, and ties may change
                    // order.
                    if (count > 1) {
                        j = count;
                        do {
                            j /= 2;
                            for (int m = j; m < count; m++) {
                                CollationKey k = names[m];
                                FormulaFunction2 f = funcs[m];
                                int n = m;
                                while (names[n - j].m_weights[0] > k.m_weights[0]) {
                                    names[n] = names[n - j];
                                    funcs[n] = funcs[n - j];
                                    n -= j;
                                    // Stops before n - j would drop below zero.
                                    if (n < j)
                                        break;
                                }
                                names[n] = k;
                                funcs[n] = f;
                            }
                        } while (j > 1);
                    }
                }
                // The add-in arrays are set up even when built-ins were skipped, so refresh(group,
                // false, true) still fills them.
                if (i == 0 && addIn) {
                    count = 0;
                    for (func = FormulaFunction2.registry.addins; func != null;
                        ++count, func = func.next);
                    names = new CollationKey[count];
                    funcs = new FormulaFunction2[count];
                    m_addInNames = names;
                    m_addInFuncs = funcs;
                    func = FormulaFunction2.registry.addins;
                }
            }
            // Recorded so later lookups skip refreshing until new functions register.
            refreshedVersion = FormulaFunction2.registrationCount;
        }
    }

}
