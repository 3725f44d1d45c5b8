package R;

/**
 * The groups into which the <code>StyleProperty</code> values fall.
 */
public enum PropertyFamily
{
  /**
   * Groups StyleProperty values by the part of a format they belong to.
   */
  NUMBER,
  ALIGNMENT,
  FONT,
  BORDER,
  FILL,
  PROTECTION,
}
