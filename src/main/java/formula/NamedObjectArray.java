package formula;

import app.sheet.UnparsableToken;
import sheet.core.CollationKey;
import sheet.core.CopyContext;
import sheet.core.LegacyIndexed;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class NamedObjectArray extends LegacyIndexed {
    public CollationKey m_stName;
    public UnparsableToken[] m_objs;

    public NamedObjectArray(CollationKey stName) {
        this.m_stName = stName;
    }

    /**
     * Only equal or not equal is reported (0 or 1), so this gives no ordering.
     */
    @Override
    public int compare(ValueComparable st) {
        NamedObjectArray dc = (NamedObjectArray) st;
        return this.m_stName.equals(dc.m_stName) ? 0 : 1;
    }

    @Override
    public ResettableCopyable newInstance(CopyContext ic) {
        return new NamedObjectArray(this.m_stName);
    }

    @Override
    public void copy(ValueComparable st, CopyContext ic) {
        // The token array is copied shallowly: the new array refers to the same UnparsableToken
        // objects. The name is left unchanged.
        NamedObjectArray dc = (NamedObjectArray) st;
        this.m_objs = new UnparsableToken[dc.m_objs.length];
        System.arraycopy(dc.m_objs, 0, this.m_objs, 0, dc.m_objs.length);
    }
}
