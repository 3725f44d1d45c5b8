/*
 * Gathers the textbox margin settings of one or more shapes and writes them back. Call put with
 * the first shape to load all five values and mark them defined, add with each further shape to
 * clear any value that differs, then get to write the still-defined values to a shape. Margins are
 * held in points and stored on shapes in EMUs. Shapes without a client textbox are skipped by all
 * three methods.
 */
package app.drawing;

import sheet.core.CopyContext;
import sheet.core.PropertyFlags;
import sheet.core.PropertyStateBase;
import sheet.core.ResettableCopyable;
import sheet.core.StringException;
import sheet.core.ValueComparable;

public class TextboxFormat extends PropertyStateBase implements PropertyFlags {
  public static final EProperty eAutoMargins = new EProperty();
  public static final EProperty eMarginBottom = new EProperty();
  public static final EProperty eMarginLeft = new EProperty();
  public static final EProperty eMarginRight = new EProperty();
  public static final EProperty eMarginTop = new EProperty();
  private boolean autoMargins;
  private double marginBottom;
  private double marginLeft;
  private double marginRight;
  private double marginTop;

  public TextboxFormat(DrawingGroupHolder owner) {
    super(owner);
  }

  @Override
  public ResettableCopyable newInstance(CopyContext c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void copy(ValueComparable other, CopyContext c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void validateProperty(PropertyFlags.EProperty property) throws StringException {
    // Accepts only this class's own EProperty kind; properties from other formats are rejected.
    if (!(property instanceof EProperty)) {
      throw new StringException();
    }
  }

  /**
   * Writes only the values still marked defined, so settings that differed across the gathered
   * shapes leave the target shape's own values unchanged.
   */
  public void get(ShapeImpl sh) {
    if (sh.hasClientTextbox()) {
      if (isDefineProp(eAutoMargins)) {
        sh.putBool((short) 188, this.autoMargins);
      }

      if (isDefineProp(eMarginBottom)) {
        sh.putInt((short) 132, this.toEmu(this.marginBottom));
      }

      if (isDefineProp(eMarginLeft)) {
        sh.putInt((short) 129, this.toEmu(this.marginLeft));
      }

      if (isDefineProp(eMarginRight)) {
        sh.putInt((short) 131, this.toEmu(this.marginRight));
      }

      if (isDefineProp(eMarginTop)) {
        sh.putInt((short) 130, this.toEmu(this.marginTop));
      }

    }
  }

  /**
   * Starts a new gathering: every flag is set true and overwritten with this shape's values.
   */
  public void put(ShapeImpl sh) {
    if (sh.hasClientTextbox()) {
      this.setDefineProp(eAutoMargins, true);
      this.setDefineProp(eMarginBottom, true);
      this.setDefineProp(eMarginLeft, true);
      this.setDefineProp(eMarginRight, true);
      this.setDefineProp(eMarginTop, true);
      this.autoMargins = sh.getBool((short) 188);
      this.marginBottom = this.readLength(sh, (short) 132);
      this.marginLeft = this.readLength(sh, (short) 129);
      this.marginRight = this.readLength(sh, (short) 131);
      this.marginTop = this.readLength(sh, (short) 130);
    }
  }

  /**
   * Flags only ever go from true to false here: one mismatching shape leaves a property undefined.
   * Values compare equal exactly when the stored EMU integers match, since both sides use the same
   * division.
   */
  public void add(ShapeImpl sh) {
    if (sh.hasClientTextbox()) {
      if (isDefineProp(eAutoMargins)) {
        this.setDefineProp(eAutoMargins, this.autoMargins == sh.getBool((short) 188));
      }

      if (isDefineProp(eMarginBottom)) {
        this.setDefineProp(eMarginBottom, this.marginBottom == this.readLength(sh, (short) 132));
      }

      if (isDefineProp(eMarginLeft)) {
        this.setDefineProp(eMarginLeft, this.marginLeft == this.readLength(sh, (short) 129));
      }

      if (isDefineProp(eMarginRight)) {
        this.setDefineProp(eMarginRight, this.marginRight == this.readLength(sh, (short) 131));
      }

      if (isDefineProp(eMarginTop)) {
        this.setDefineProp(eMarginTop, this.marginTop == this.readLength(sh, (short) 130));
      }

    }
  }

  // 12700 EMUs per point
  private double readLength(ShapeImpl sh, short id) {
    return (double) sh.getInt(id) / 12700.0D;
  }

  private int toEmu(double x) {
    // Rounds to the nearest EMU for non-negative values: 1.25 points gives 15875 + 0.5, truncated
    // to 15875.
    return (int) (x * 12700.0D + 0.5D);
  }

  /**
   * Property key for this format; the counter is shared by all instances, so each call hands out
   * the next position starting at 0.
   */
  public static final class EProperty extends PropertyFlags.EProperty {
    private static int positionCounter = 0;

    @Override
    public int getNextPosition() {
      return positionCounter++;
    }
  }
}
