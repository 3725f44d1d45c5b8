/*
 * Keeps an ordered list of pivot rules in which later entries are newer, and drops older rules
 * that a new one supersedes. Lookups scan from the end, so the newest matching rule wins.
 * Deletions walk backwards, so removing an entry never shifts one that has not been visited yet.
 * LastRelevantEvaluator reads the list of its enclosing instance against one pivot range.
 */
package pivot;

import data.streams.IteratorUtils;

import java.util.Iterator;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.DstCopyable;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class SupersedeList extends DstCopyable {

    private final PivotRule.Array rules = new PivotRule.Array();

    protected SupersedeList() {
        super();
    }

    protected void addItem(PivotRule newRule) {

        // Every older rule the new one supersedes is removed before the append, so the new rule
        // ends up last.
        for (int i = rules.getSize(); i-- > 0; ) {
            PivotRule oldRule = rules.getItem(i);
            if (newRule.supersedes(oldRule)) rules.delete(i, 1);
        }
        rules.add(newRule);
    }

    @Override
    public void clear() {
        super.clear();
        rules.clear();
    }

    /*package*/
    void removeCompleted() {
        // Drops each rule that reports itself stale.
        for (int i = size(); i-- > 0; ) {
            PivotRule rule = get(i);
            if (rule.isStale()) rules.delete(i, 1);
        }
    }

    /*package*/
    int size() {
        return rules.getSize();
    }

    /*package*/
    PivotRule get(int index) {
        return rules.getItem(index);
    }

    @Override
    protected ResettableCopyable sharedNewInstance(CopyContext context) {
        return new SupersedeList();
    }

    /*package*/
    void remove(PivotRule rule) {
        for (int i = rules.getSize(); i-- > 0; ) {
            if (rules.getItem(i) == rule) {
                rules.delete(i, 1);
                break;
            }
        }
    }

    @Override
    protected void sharedCopy(ValueComparable source, CopyContext context) {
        // Copies the source's rules into this list through the copy context.
        SupersedeList rs = (SupersedeList) source;
        rules.copy(rs.rules, context);
    }

    /**
     * Overwrites the newest rule that is sameAs the given one with the given rule. When no rule
     * matches, the list is left unchanged.
     */
    protected void replace(PivotRule oldRule) throws PivotException {
        for (int i = size(); i-- > 0; ) {
            PivotRule rule = get(i);
            if (rule.sameAs(oldRule)) {
                rules.setObject(i, oldRule);
                break;
            }
        }
    }

    protected
    void removeMatching(PivotItem field, PivotItem3 item) {
        for (int i = size(); i-- > 0; ) {
            PivotRule rule = get(i);
            if (rule.matchesAny(field, item)) rules.delete(i, 1);
        }
    }


    /**
     * Puts an edited rule in place of the newest rule it matches.
     */
    protected void addRule(PivotRule rule) throws PivotException {
        replace(rule);
    }

    protected void removeItemRules(PivotItem field, PivotItem3 item) {
        removeMatching(field, item);
    }

    protected Iterator iterator(final PivotItem field) {
        // Keeps only rules whose field is the very same object. A rule that fails the cast or
        // getField counts as not selected.
        return IteratorUtils.select(rules.iterator(), new IteratorUtils.Selector() {
            @Override
            public boolean select(Object o) {
                try {
                    PivotRule compositeRule = (PivotRule) o;
                    return compositeRule.getField() == field;
                } catch (Exception ex) {
                    return false;
                }
            }
        });
    }

    protected void moveItem(int oldIndex, int newIndex) {
        // The rule is read before the move and stored at newIndex afterwards.
        PivotRule rule = rules.getItem(oldIndex);
        rules.move(newIndex, oldIndex, 1);
        rules.setObject(newIndex, rule);
    }

    protected void finishAll() {
        for (int i = size(); i-- > 0; ) {
            PivotRule rule = get(i);
            rule.finishFilters();
        }
    }

    final class LastRelevantEvaluator extends CopyableBase {

        private
        PivotRangeImpl range;

        /**
         * Returns the newest rule that applies to range for the given glhID and it, or null.
         */
        PivotRule findLast(int glhID, int it) {
            int i = SupersedeList.this.size();
            while (i-- > 0) {
                PivotRule rule = SupersedeList.this.get(i);
                if (rule.appliesTo(range, glhID, it)) return rule;
            }
            return null;
        }

        PivotRule findLastFor(PivotRule match) {
            for (int i = SupersedeList.this.size() - 1; i >= 0; i--) {
                PivotRule rule = SupersedeList.this.get(i);
                if (rule.sameAs(match)) {
                    return rule;
                }
            }
            return null;
        }

        boolean hasMatch(AxisFields groupingDeclarations, PivotField2.Record item, int glhID) {
            int i = 0;
            // Scans from the oldest rule and stops at the first one that meets all criteria. An
            // empty list gives false.
            while ((i < SupersedeList.this.size()) && (!SupersedeList.this.get(i).meetsAllCriteria(groupingDeclarations, item, glhID)))
                i++;
            return i != SupersedeList.this.size();
        }

        LastRelevantEvaluator(PivotRangeImpl range) {
            this.range = range;
        }

    }

}
