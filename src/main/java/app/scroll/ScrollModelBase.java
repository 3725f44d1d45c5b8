package app.scroll;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import app.printing.ChartSetup;

/**
 * A scrollbar model whose value, extent and bounds live in the view it scrolls: a subclass reads
 * them from the view and stores changes through the _set methods; this class keeps the
 * adjusting state and tells the scrollbar's listeners of every change.
 */
public abstract class ScrollModelBase implements BoundedRangeModel {
    private final ChartSetup adapter;
    private final EventListenerList listeners = new EventListenerList();
    /**
     * Kept here, not in the view; only setValueIsAdjusting and setRangeProperties change it.
     */
    private boolean valueIsAdjusting;

    protected ScrollModelBase(ChartSetup adapter) {
        this.adapter = adapter;
    }

    /**
     * The adapter of the view the model scrolls.
     */
    public ChartSetup getAdapter() {
        return adapter;
    }

    /**
     * Tells the listeners that the view's values changed.
     */
    public void changed() {
        fireStateChanged();
    }

    /**
     * True when the scrollbar runs from the maximum down to the minimum.
     */
    protected abstract boolean isInverted();

    protected abstract void _setValue(int value);

    protected abstract void _setExtent(int extent);

    protected abstract void _setMinimum(int minimum);

    protected abstract void _setMaximum(int maximum);

    public void setValue(int value) {
        // Each setter stores and notifies only when the value read from the view differs, so an
        // equal value fires no event.
        if (value != getValue()) {
            _setValue(value);
            fireStateChanged();
        }
    }

    public void setExtent(int extent) {
        if (extent != getExtent()) {
            _setExtent(extent);
            fireStateChanged();
        }
    }

    public void setMinimum(int minimum) {
        if (minimum != getMinimum()) {
            _setMinimum(minimum);
            fireStateChanged();
        }
    }

    public void setMaximum(int maximum) {
        if (maximum != getMaximum()) {
            _setMaximum(maximum);
            fireStateChanged();
        }
    }

    public boolean getValueIsAdjusting() {
        return valueIsAdjusting;
    }

    public void setValueIsAdjusting(boolean adjusting) {
        // A change of the adjusting state alone also notifies the listeners.
        if (adjusting != valueIsAdjusting) {
            valueIsAdjusting = adjusting;
            fireStateChanged();
        }
    }

    public void setRangeProperties(int value, int extent, int min, int max, boolean adjusting) {
        // The bounds are stored before the extent and the value, so the value is stored against
        // the new range.
        _setMinimum(min);
        _setMaximum(max);
        _setExtent(extent);
        _setValue(value);
        valueIsAdjusting = adjusting;
        // One event for all five values, fired even when none of them changed.
        fireStateChanged();
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(ChangeListener.class, listener);
    }

    protected void fireStateChanged() {
        ChangeEvent event = new ChangeEvent(this);
        // The listener array is a fresh copy, so a listener may add or remove listeners while
        // being called.
        for (ChangeListener listener : listeners.getListeners(ChangeListener.class)) {
            listener.stateChanged(event);
        }
    }
}
