/*
 * Lists the attributes a DifferentialStyle may hold, each with a value type, a PropertyFamily and
 * a borrowed flag, and gives each a single-bit mask from its ordinal. DifferentialStyle tracks set
 * properties with that mask and serializes each property by its ordinal, so the order of constants
 * is part of the written format.
 */
package R;

import app.richtext.ColorValue;

/**
 * The attributes which are allowed in <code>DifferentialStyle</code>s.
 * @see DifferentialStyle
 */
public enum StyleProperty
{
  FILL_PATTERN(Integer.class, PropertyFamily.FILL),
  FILL_FOREGROUND_COLOR(ColorValue.class, PropertyFamily.FILL),
  FILL_BACKGROUND_COLOR(ColorValue.class, PropertyFamily.FILL),
  /**
   * A null value type is used here, for FILL_GRADIENTSTOP and for FONT_SCRIPT.
   */
  FILL_GRADIENT(null, PropertyFamily.FILL),
  FILL_GRADIENTSTOP(null, PropertyFamily.FILL),
  FONT_COLOR(ColorValue.class, PropertyFamily.FONT),
  BORDER_TOP(BorderStyle.class, PropertyFamily.BORDER),
  BORDER_BOTTOM(BorderStyle.class, PropertyFamily.BORDER),
  BORDER_LEFT(BorderStyle.class, PropertyFamily.BORDER),
  BORDER_RIGHT(BorderStyle.class, PropertyFamily.BORDER),
  BORDER_DIAGONAL(BorderStyle.class, PropertyFamily.BORDER),
  BORDER_VERTICAL(BorderStyle.class, PropertyFamily.BORDER),
  BORDER_HORIZONTAL(BorderStyle.class, PropertyFamily.BORDER),
  BORDER_DIAGONAL_UP(Boolean.class, PropertyFamily.BORDER),
  BORDER_DIAGONAL_DOWN(Boolean.class, PropertyFamily.BORDER),

  ALIGNMENT_HORIZONTAL(Integer.class, PropertyFamily.ALIGNMENT),
  ALIGNMENT_VERTICAL(Integer.class, PropertyFamily.ALIGNMENT),
  ALIGNMENT_ROTATION(Integer.class, PropertyFamily.ALIGNMENT),
  ALIGNMENT_ABSOLUTE_INDENT(Integer.class, PropertyFamily.ALIGNMENT),
  ALIGNMENT_READING_ORDER(Integer.class, PropertyFamily.ALIGNMENT),
  ALIGNMENT_WRAP(Boolean.class, PropertyFamily.ALIGNMENT),
  ALIGNMENT_DISTRIBUTED(Boolean.class, PropertyFamily.ALIGNMENT),
  ALIGNMENT_SHRINK_TO_FIT(Boolean.class, PropertyFamily.ALIGNMENT),
  ALIGNMENT_MERGE_CELLS(Boolean.class, PropertyFamily.ALIGNMENT),

  FONT_NAME(String.class, PropertyFamily.FONT),
  FONT_BOLD(Boolean.class, PropertyFamily.FONT),
  FONT_UNDERLINE(Integer.class, PropertyFamily.FONT),
  FONT_SCRIPT(null, PropertyFamily.FONT),
  FONT_ITALIC(Boolean.class, PropertyFamily.FONT),
  FONT_STRIKETHROUGH(Boolean.class, PropertyFamily.FONT),
  FONT_OUTLINE(Boolean.class, PropertyFamily.FONT),
  FONT_SHADOW(Boolean.class, PropertyFamily.FONT),
  FONT_CONDENSED(Boolean.class, PropertyFamily.FONT),
  FONT_EXTENDED(Boolean.class, PropertyFamily.FONT),
  FONT_CHARSET(Integer.class, PropertyFamily.FONT),
  FONT_FAMILY(Integer.class, PropertyFamily.FONT),
  FONT_SIZE_TWIPS(Integer.class, PropertyFamily.FONT),
  FONT_SCHEME(String.class, PropertyFamily.FONT),

  /**
   * Only the three NUMBER string constants use the three-argument constructor with borrowed true.
   */
  NUMBER_FORMAT(String.class, PropertyFamily.NUMBER, true),
  NUMBER_RESERVED1(String.class, PropertyFamily.NUMBER, true),
  NUMBER_RESERVED2(String.class, PropertyFamily.NUMBER, true),
  NUMBER_NUMFORMATINDEX(Integer.class, PropertyFamily.NUMBER),

  ALIGNMENT_RELATIVE_INDENT(Integer.class, PropertyFamily.ALIGNMENT),

  PROTECTION_LOCKED(Boolean.class, PropertyFamily.PROTECTION),
  /**
   * The 45 constants, ordinals 0 to 44, stay under the 64-bit mask limit.
   */
  PROTECTION_HIDDEN(Boolean.class, PropertyFamily.PROTECTION),;

  // type of each attribute
  private final Class valueType;
  // family of each attribute
  private final PropertyFamily family;
  // true if the value of this attribute is borrowed
  private final boolean borrowed;
  // the single bit in the mask which uniquely identifies this attribute
  private final long bitMask;



  StyleProperty(Class vt, PropertyFamily fam)
  {
    this(vt, fam, false);
  }



  StyleProperty(Class vt, PropertyFamily fam, boolean borrowed)
  {
    this.valueType = vt;
    this.family = fam;
    this.borrowed = borrowed;
    // A long shift uses the count mod 64, so ordinal 64 would get 1L, colliding with ordinal 0.
    assert ordinal() < 64;
    // For example BORDER_TOP, ordinal 6, gets 0x40 and PROTECTION_HIDDEN, ordinal 44, gets 1L <<
    // 44.
    this.bitMask = 1L << ordinal();
  }



  public PropertyFamily getFamily()
  {
    return family;
  }



  /**
   * This accessor and getBitMask are package-private, so they are usable only within package R, as
   * DifferentialStyle does with the mask.
   */
  boolean isBorrowedValue()
  {
    return borrowed;
  }



  long getBitMask()
  {
    return bitMask;
  }
}
