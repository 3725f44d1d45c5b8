package sheet.core;

import java.util.EventListener;
import java.util.EventObject;

/**
 * A helper object to manage changed notifications.
 */
public class ChangeNotifier extends EventNotifier
{
  /**
   * One event object is reused for every notification rather than creating a new one each time.
   */
  private final ChangeListener.Event event;
  private Object notify;

  @Override
  public void notifyListener(EventListener listener, EventObject event)
  {
    ((ChangeListener.Event)event).notify
        ((ChangeListener)listener);
  }

  public ChangeNotifier(Object source)
  {
    event = new ChangeListener.Event(source)
    {
      @Override
      public void notify(ChangeListener listener)
      {
        // Reads the value stored by the most recent changed call, so delivery depends on that
        // field at the moment notifyAll runs.
        listener.onChanged(this, ChangeNotifier.this.notify);
      }
    };
  }

  /**
   * Notify change listeners that the specified object has changed.
   *
   * @param notify
   *          The parameter passed to the change listeners that have registered
   *          interest. This will generally be passed through unchanged from the
   *          object that caused the changed event.
   */
  public void changed(Object notify) throws SheetException
  {
    // This must be set before notifyAll, because listeners read it through the shared event. Two
    // overlapping calls would share the one field.
    this.notify = notify;
    notifyAll(event);
  }
}
