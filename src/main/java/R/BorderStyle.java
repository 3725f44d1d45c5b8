package R;

import app.richtext.ColorValue;

/**
 * Describes the way a line is drawn around a cell: a line style and a color.
 */
public class BorderStyle
{
  /**
   * Used by EMPTY_BORDER with style 0, where equality ignores the color.
   */
  public static final ColorValue automaticColor = new ColorValue(0);
  public static final BorderStyle EMPTY_BORDER = new BorderStyle(0, automaticColor);
  private final Integer style;
  private final ColorValue color;



  public BorderStyle(Integer style, ColorValue color)
  {
    this.style = style;
    this.color = color;
  }



  /**
   * Style is compared by reference; boxed values match reliably only within the Integer cache. o
   * must be non-null.
   */
  @Override
  public boolean equals(Object o)
  {
    if (getClass() != o.getClass())
      return false;
    BorderStyle b = (BorderStyle)o;
    // the color does not matter for style 0
    return style == b.style &&
          (style.intValue() == 0 || color.equals(b.color));
  }



  /**
   * Leaves the color out for style 0 so hashing stays consistent with equals.
   */
  @Override
  public int hashCode()
  {
    int h = style.hashCode();
    if (style.intValue() != 0)
      h ^= color.hashCode();
    return h;
  }



  /**
   * Returns null when either part is missing, so setProperty leaves the border unset.
   */
  public static BorderStyle newInstance(Integer style, ColorValue color)
  {
    if (style == null || color == null)
      return null;
    return new BorderStyle(style, color);
  }



  public Integer getStyle()
  {
    return this.style;
  }



  public ColorValue getColor()
  {
    return this.color;
  }

  // --------------------------- class BorderStyle end ---------------------------
}
