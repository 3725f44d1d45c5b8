/*
 * Declares one no-argument callback that marks an object's layout invalid.
 */
package app.drawing;

public interface LayoutInvalidatable {
  void invalidateObjLayout();
}
