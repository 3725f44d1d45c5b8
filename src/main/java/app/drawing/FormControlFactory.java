package app.drawing;

/**
 * Creates a client shape for a form control at the given anchor.
 */
public interface FormControlFactory {
  ClientShape createFormControl(ClientAnchor clientAnchor);
}
