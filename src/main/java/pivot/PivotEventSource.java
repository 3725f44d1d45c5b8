/*
 * Lets callers register error, decision and change listeners with an implementing pivot object.
 */
package pivot;

import sheet.core.ChangeListener;

public interface PivotEventSource {
    void addErrorListener      (final PivotErrorListener   listener);
    void addDecisionListener   (final PivotListener         listener);
    void addChangeListener     (final ChangeListener   listener);

}
