package app.drawing;

/**
 * Shape kind constants numbered 1 to 4.
 */
public interface ShapeTypes {
  /**
   * Interface fields are implicitly public static final, so each kind has one shared instance.
   */
  ShapeType eAutoShape = new ShapeType((short) 1);
  ShapeType eFormControl = new ShapeType((short) 2);
  ShapeType ePicture = new ShapeType((short) 3);
  ShapeType eGroup = new ShapeType((short) 4);
}
