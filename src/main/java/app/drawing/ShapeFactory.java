/*
 * Makes the form-control shape that ShapeContainer.addFormControl adds at an anchor.
 */
package app.drawing;

public interface ShapeFactory {
  ClientShape createFormControl(Boundable clientAnchor);
}
