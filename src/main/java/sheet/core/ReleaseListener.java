/*
 * Listener interface with one no-argument callback, onRelease.
 */
package sheet.core;

import java.util.EventListener;

public interface ReleaseListener extends EventListener
{
   void onRelease();
}
