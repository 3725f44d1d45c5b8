/*
 * Pairs a collation-key name with an array of UnparsableToken objects for a LegacyIndexed
 * container. Instances are told apart only by name.
 */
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

    @Override
    public int compare(ValueComparable other) {
        NamedObjectArray that = (NamedObjectArray) other;
        // The comparison reports only equality by name, 0 or 1, and is never negative, so it gives
        // no ordering.
        return this.m_stName.equals(that.m_stName) ? 0 : 1;
    }

    @Override
    public ResettableCopyable newInstance(CopyContext context) {
        return new NamedObjectArray(this.m_stName);
    }

    @Override
    public void copy(ValueComparable other, CopyContext context) {
        NamedObjectArray that = (NamedObjectArray) other;
        // A new array is allocated, but it holds the same token references as the source; the name
        // of this instance is kept.
        this.m_objs = new UnparsableToken[that.m_objs.length];
        System.arraycopy(that.m_objs, 0, this.m_objs, 0, that.m_objs.length);
    }
}
