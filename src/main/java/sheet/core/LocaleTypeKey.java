/*
 * Value key made of an object type, a format locale and a UI locale. Two keys are equal when all
 * three ints match, and the hash XORs them consistently with that.
 */
package sheet.core;

public abstract class LocaleTypeKey {
    public int m_lcidFormat;
    public int m_lcidUI;
    public int m_nObjType;

    protected LocaleTypeKey(int typ, int formatLocale, int uiLocale) {
        m_nObjType = typ;
        m_lcidFormat = formatLocale;
        m_lcidUI = uiLocale;
    }

    private static int idCounter = 1;

    /**
     * Issues ids from a single counter starting at 1, synchronized so concurrent callers get
     * distinct ids.
     */
    protected static synchronized int allocateId() {
        return idCounter++;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof LocaleTypeKey))
            return false;
        LocaleTypeKey other = (LocaleTypeKey)obj;
        return (m_lcidFormat == other.m_lcidFormat &&
                m_lcidUI == other.m_lcidUI &&
                m_nObjType == other.m_nObjType);
    }

    @Override
    public int hashCode() {
        return m_lcidFormat ^ m_lcidUI ^ m_nObjType;
    }
}
