/*
 * Holds pivot preferences per SharedContext: a ContextLocal builds the instance for a context, and
 * getPreferences fetches it. Outside code works through the inner API object, which takes the
 * inherited lock around each read or write and forwards to the owner's plain accessors. Setting
 * the field-list flag fires the ChangeNotifier, which passes that same API object to registered
 * listeners.
 */
package pivot;

import sheet.core.ChangeListener;
import sheet.core.ChangeNotifier;
import sheet.core.ContextLocal;
import sheet.core.LockHolder;
import sheet.core.SharedContext;
import sheet.core.SheetException;

public class PivotPreferences
  extends LockHolder {
  private boolean selectionEnabled = false;
  private boolean changed = false;

  private final transient ChangeNotifier notifier = new ChangeNotifier(
      changed());
  private PivotPreferences.API api;
  /**
   * initialValue builds the PivotPreferences that the ContextLocal hands out for a given context.
   */
  private static ContextLocal instances = new ContextLocal() {
    protected Object initialValue(SharedContext context) {
      return new PivotPreferences(context);
    }
  };

  private PivotPreferences(SharedContext context) {
    super(context);
  }

  /**
   * A null context is rejected with IllegalArgumentException before any lookup.
   */
  public static PivotPreferences getPreferences(SharedContext context) {
    if (context == null) {
      throw new IllegalArgumentException();
    }
    return (PivotPreferences) instances.get(context);
  }

  protected boolean isSelectionEnabled2() {
    return this.selectionEnabled;
  }

  public boolean isShowingFieldList() {
    return this.changed;
  }

  protected void setShowingFieldList(boolean value) {
    this.changed = value;

    notifyChanged();
  }

  /**
   * A SheetException raised while notifying is swallowed, so setting the flag does not fail on it.
   */
  private void notifyChanged() {
    try {
      this.notifier.changed(changed());
    }
    catch (SheetException ignored) {}
  }

  /**
   * Builds the API object on first use. The notifier's field initializer already calls this during
   * construction, which works only because api has no initializer of its own that would reset it
   * afterwards.
   */
  protected PivotFieldListener changed() {
    if (this.api == null) {
      this.api = new PivotPreferences.API();
    }
    return this.api;
  }

  private class API extends LockHolder.API implements PivotFieldListener {
    private PivotPreferences getOwner() {
      return PivotPreferences.this;
    }

    public boolean isSelectionEnabled() {
      getLock();
      boolean value = getOwner().isSelectionEnabled2();
      releaseLock();
      return value;
    }

    public void setSelectionEnabled(boolean value) {
      getLock();
      releaseLock();
    }

    public boolean isShowingFieldList() {
      getLock();
      boolean value = getOwner().isShowingFieldList();
      releaseLock();
      return value;
    }

    public void setIsShowingFieldList(boolean value) {
      getLock();
      getOwner().setShowingFieldList(value);
      releaseLock();
    }

    public void addListener(ChangeListener listener) {
      getLock();
      PivotPreferences.this.notifier.addListener(listener);
      releaseLock();
    }

    public void removeListener(ChangeListener listener) {
      getLock();
      PivotPreferences.this.notifier.removeListener(listener);
      releaseLock();
    }
  }
}
