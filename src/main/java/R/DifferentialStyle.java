/*
 * Holds a sparse set of style attributes keyed by StyleProperty, plus a bit mask that mirrors
 * which keys are present. readDifferentialFormat builds a differential-format record from a
 * workbook cell style and copies its non-null fields into a target instance via setProperty, whose
 * null default keeps absent values out of the map. writeDifferentialFormat walks the stored
 * properties in enum order and emits a count followed by one entry per property, its layout chosen
 * by the property's ordinal. The mask and map are updated together and checked for agreement on
 * every set and get.
 */
package R;

import app.richtext.ColorValue;

import app.sheet.BiffWorkbookWriter;
import app.sheet.CellStyle;
import sheet.ColorWriter;
import app.sheet.CopyUtil;
import sheet.RecordDataWriter;
import app.sheet.Workbook;

import sheet.core.DstCopyable;
import sheet.core.MutableText;
import sheet.core.NumberFormatSpec;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class DifferentialStyle extends DstCopyable
{
  /**
   * EnumMap iterates keys in ordinal order, which fixes the order of entries emitted by
   * writeDifferentialFormat.
   */
  private final Map properties = new EnumMap(StyleProperty.class);   // StyleProperty -> value
  // number of elements in properties must match bits set in this:
  private long setMask = 0;



  @Override
  public int hashCode()
  {
    // XOR makes the hash independent of iteration order, and an empty style hashes to 0.
    int h = 0;
    for (Map.Entry e : (Set<Map.Entry>) properties.entrySet())
      h ^= CopyUtil.hashCode(e.getKey()) ^ CopyUtil.hashCode(e.getValue());
    return h;
  }



  public Set propertySet()
  {
    return this.properties.keySet();
  }



  public void setProperty(StyleProperty prop, Object value, Object defaultValue)
  {
    // A value equal to the default is not stored and does not clear an earlier value, since
    // nothing is ever removed; with a null default, null leaves the property unset.
    if (!CopyUtil.equals(value, defaultValue)) {
      this.properties.put(prop, value);
      this.setMask |= prop.getBitMask();
    }
    // Checks that the property's bit is set exactly when the map holds the property.
    if ((setMask & prop.getBitMask()) != 0 != properties.containsKey(prop))
      throw new AssertionError();
  }



  public void setProperty(boolean cond, StyleProperty prop, Object value, Object defaultValue)
  {
    // Here cond means skip: the value is stored only when cond is false and it differs from the
    // default.
    if (!cond)
      if (!CopyUtil.equals(value, defaultValue)) {
        this.properties.put(prop, value);
        this.setMask |= prop.getBitMask();
      }
    if ((setMask & prop.getBitMask()) != 0 != properties.containsKey(prop))
      throw new AssertionError();
  }



  public Object getProperty(StyleProperty prop)
  {
    if ((setMask & prop.getBitMask()) != 0 != properties.containsKey(prop))
      throw new AssertionError();
    return properties.get(prop);
  }



  private int toRotation(int trot)
  {
    // Values up to 90 pass through, 91 to 180 become 90 minus the value (135 gives -45), 255
    // becomes 91, and other values above 180 become 0.
    if (trot > 90)
      if (trot > 180)
        if (trot == 255)
          trot = 5 * 18 + 1;
        else
          trot = 0;
      else
        trot = 90 - trot;
    return trot;
  }



  public void readDifferentialFormat(Workbook book, CellStyle style, DifferentialStyle diff) throws IOException
  {
    // Every block below reads one part of this record and stores it into diff, not into this
    // instance.
    final ExtendedFormatRecord dxf = BiffWorkbookWriter.buildDxf(book, style);

    {
      NumberFormatSpec custom = dxf.dxfnum.ifmt;
      // A null spec leaves NUMBER_FORMAT unset; otherwise the spec is turned back into format text
      // using the group's locale settings.
      if (custom != null) {
        MutableText numFmt = new MutableText();
        custom.unparse(book.getGroup(),
            book.getGroup().getBasicLocaleInfo(1073741825),
            numFmt);
        diff.setProperty(StyleProperty.NUMBER_FORMAT, numFmt.toString(), null);
      }
    }

    {
      final FontRecord font = dxf.dxffntd;
      // With null as default, a font field that is null in the record leaves its property unset.
      diff.setProperty(StyleProperty.FONT_NAME, CopyUtil.toString(font.stFontName), null);
      diff.setProperty(StyleProperty.FONT_SIZE_TWIPS, font.stxp.twpHeight, null);
      diff.setProperty(StyleProperty.FONT_ITALIC, font.stxp.ts.ftsItalic, null);
      diff.setProperty(StyleProperty.FONT_STRIKETHROUGH, font.stxp.ts.ftsStrikeout, null);
      diff.setProperty(StyleProperty.FONT_BOLD, font.stxp.bls, null);
      diff.setProperty(StyleProperty.FONT_UNDERLINE, font.stxp.uls, null);
      diff.setProperty(StyleProperty.FONT_FAMILY, font.stxp.bFamily, null);
      diff.setProperty(StyleProperty.FONT_CHARSET, font.stxp.bCharSet, null);

      // font script property on DXF not used
      diff.setProperty(StyleProperty.FONT_COLOR, font.icvFore, null);
    }

    {
      final AlignmentRecord align = dxf.dxfalc;
      // Boxes only present values, so a missing alignment stays null and unset.
      diff.setProperty(StyleProperty.ALIGNMENT_HORIZONTAL, align.alc == null ? null : Integer.valueOf(align.alc), null);
      diff.setProperty(StyleProperty.ALIGNMENT_WRAP, align.fWrap, null);
      diff.setProperty(StyleProperty.ALIGNMENT_VERTICAL, align.alcv == null ? null : Integer.valueOf(align.alcv), null);
      // Rotation is stored as an Integer, as the enum declares and the writer casts it to
      // Integer.
      diff.setProperty(StyleProperty.ALIGNMENT_ROTATION, align.trot == null ? null
          : Integer.valueOf(toRotation(align.trot.shortValue())), null);
      diff.setProperty(StyleProperty.ALIGNMENT_ABSOLUTE_INDENT, align.cIndent, null);
      diff.setProperty(StyleProperty.ALIGNMENT_SHRINK_TO_FIT, align.fShrinkToFit, null);
      diff.setProperty(StyleProperty.ALIGNMENT_MERGE_CELLS, align.fMergeCell, null);
      diff.setProperty(StyleProperty.ALIGNMENT_READING_ORDER, align.iReadingOrder == null ? null
          : Integer.valueOf(align.iReadingOrder), null);
      diff.setProperty(StyleProperty.ALIGNMENT_RELATIVE_INDENT, align.iIndent, null);
    }

    {
      final BorderRecord border = dxf.dxfbdr;
      // newInstance returns null when either style or color is missing, so that side stays unset.
      diff.setProperty(StyleProperty.BORDER_LEFT,
          BorderStyle.newInstance(border.dgLeft, border.icvLeft),
          null);
      diff.setProperty(StyleProperty.BORDER_RIGHT,
          BorderStyle.newInstance(border.dgRight, border.icvRight),
          null);
      diff.setProperty(StyleProperty.BORDER_TOP,
          BorderStyle.newInstance(border.dgTop, border.icvTop),
          null);
      diff.setProperty(StyleProperty.BORDER_BOTTOM,
          BorderStyle.newInstance(border.dgBottom, border.icvBottom),
          null);
      // The diagonal border is skipped only when both direction flags are null, and each direction
      // flag is skipped when the diagonal style or color is null.
      diff.setProperty(border.bitDiagDown == null && border.bitDiagUp == null, StyleProperty.BORDER_DIAGONAL,
          BorderStyle.newInstance(border.dgDiag, border.icvDiag),
          null);
      diff.setProperty(border.dgDiag == null || border.icvDiag == null, StyleProperty.BORDER_DIAGONAL_DOWN, border.bitDiagDown, null);
      diff.setProperty(border.dgDiag == null || border.icvDiag == null, StyleProperty.BORDER_DIAGONAL_UP, border.bitDiagUp, null);
    }

    {
      final PatternRecord pat = dxf.dxfpat;
      diff.setProperty(StyleProperty.FILL_PATTERN, pat.fls, null);
      diff.setProperty(StyleProperty.FILL_BACKGROUND_COLOR, pat.icvBackground, null);
      diff.setProperty(StyleProperty.FILL_FOREGROUND_COLOR, pat.icvForeground, null);
    }

    {
      final ProtectionRecord prot = dxf.dxfprot;
      diff.setProperty(StyleProperty.PROTECTION_LOCKED, prot.fLocked, null);
      diff.setProperty(StyleProperty.PROTECTION_HIDDEN, prot.fHidden, null);
    }

  }



  public void writeDifferentialFormat(RecordDataWriter rdw) throws IOException
  {
    int i;

    // The count matches the entries that follow, since each stored property writes its ordinal
    // exactly once.
    rdw.putShort(propertySet().size());
    for (StyleProperty prop : (Set<StyleProperty>) propertySet()) {
      // The cases below use hard-coded ordinals, so reordering or inserting StyleProperty
      // constants changes the layout chosen for each property.
      i = prop.ordinal();
      rdw.putShort(i);

      switch (i) {
        case 0:    /* StyleProperty.FILL_PATTERN */
        case 15:   /* StyleProperty.ALIGNMENT_HORIZONTAL */
        case 16:   /* StyleProperty.ALIGNMENT_VERTICAL */
        case 17:   /* StyleProperty.ALIGNMENT_ROTATION */
        case 19:   /* StyleProperty.ALIGNMENT_READING_ORDER */
        case 34:   /* StyleProperty.FONT_CHARSET */
        case 35:   /* StyleProperty.FONT_FAMILY */
        case 37:   /* StyleProperty.FONT_SCHEME */
        {
          // integer
          final int val = ((Integer) getProperty(prop)).intValue();
          // Each size counts the 2-byte ordinal and 2-byte size too: 5 is those 4 bytes plus one
          // value byte, so only the low byte of the value is kept.
          rdw.putShort(5);
          rdw.putByte((byte) val);
          break;
        }
        case 1:   /* StyleProperty.FILL_FOREGROUND_COLOR */
        case 2:   /* StyleProperty.FILL_BACKGROUND_COLOR */
        case 5:   /* StyleProperty.FONT_COLOR */
        {
          // ColorValue
          final ColorValue val = (ColorValue) getProperty(prop);
          // Size 12 declares 8 bytes after the header for the color; border entries declare 14,
          // adding the 2-byte style after the color.
          rdw.putShort(12);
          ColorWriter.SerializeColor(rdw, val);
          break;
        }
        case 6:   /* StyleProperty.BORDER_TOP */
        case 7:   /* StyleProperty.BORDER_BOTTOM */
        case 8:   /* StyleProperty.BORDER_LEFT */
        case 9:   /* StyleProperty.BORDER_RIGHT */
        case 10:  /* StyleProperty.BORDER_DIAGONAL */
        case 11:  /* StyleProperty.BORDER_VERTICAL */
        case 12:  /* StyleProperty.BORDER_HORIZONTAL */
        {
          // BorderStyle
          final BorderStyle val = (BorderStyle) getProperty(prop);
          final ColorValue color = val.getColor();
          int dgBorder = val.getStyle().intValue();
          rdw.putShort(14);
          ColorWriter.SerializeColor(rdw, color);
          rdw.putShort(dgBorder);
          break;
        }
        case 13:   /* StyleProperty.BORDER_DIAGONAL_UP */
        case 14:   /* StyleProperty.BORDER_DIAGONAL_DOWN */
        {
          // Boolean, no value data written
          ((Boolean) getProperty(prop)).booleanValue();
          break;
        }

        case 24:   /* StyleProperty.FONT_NAME */
        case 38:   /* StyleProperty.NUMBER_FORMAT */
        {
          // String
          final String val = (String) getProperty(prop);
          // Size covers ordinal, size, length and 2 bytes for each character.
          rdw.putShort(6 + 2 * val.length());
          int len = val.length();
          rdw.putShort(len);
          // Each char is one 16-bit unit, so "Arial" gives size 16: ordinal, size and length take
          // 6 bytes and the characters 10.
          for (int i1 = 0; i1 < len; i1++)
            rdw.putShort((short) val.charAt(i1));
          break;
        }
        case 18:   /* StyleProperty.ALIGNMENT_ABSOLUTE_INDENT */
        case 27:   /* StyleProperty.FONT_SCRIPT */
        case 41:   /* StyleProperty.NUMBER_NUMFORMATINDEX */
        case 42:   /* StyleProperty.ALIGNMENT_RELATIVE_INDENT */
        {
          // integer, written as a short
          final short val = ((Integer) getProperty(prop)).shortValue();
          rdw.putShort(6);
          rdw.putShort(val);
          break;
        }
        case 20:   /* StyleProperty.ALIGNMENT_WRAP */
        case 21:   /* StyleProperty.ALIGNMENT_DISTRIBUTED */
        case 22:   /* StyleProperty.ALIGNMENT_SHRINK_TO_FIT */
        case 28:   /* StyleProperty.FONT_ITALIC */
        case 29:   /* StyleProperty.FONT_STRIKETHROUGH */
        case 30:   /* StyleProperty.FONT_OUTLINE */
        case 31:   /* StyleProperty.FONT_SHADOW */
        case 32:   /* StyleProperty.FONT_CONDENSED */
        case 33:   /* StyleProperty.FONT_EXTENDED */
        case 43:   /* StyleProperty.PROTECTION_LOCKED */
        case 44:   /* StyleProperty.PROTECTION_HIDDEN */
        {
          // Boolean
          final boolean val = ((Boolean) getProperty(prop)).booleanValue();
          rdw.putShort(5);
          rdw.putByte((byte) (val ? 1 : 0));
          break;
        }
        case 25:   /* StyleProperty.FONT_BOLD */
        {
          // Boolean written as font weight
          final int val = ((Boolean) getProperty(prop)).booleanValue() ? 700 : 400;
          // Uses 700 and 400, the same weights FontProperties maps to true and false.
          rdw.putShort(6);
          rdw.putShort((short) val);
          break;
        }
        case 26:   /* StyleProperty.FONT_UNDERLINE */
        {
          // integer
          final int val = ((Integer) getProperty(prop)).intValue();
          rdw.putShort(6);
          rdw.putShort((short) val);
          break;
        }
        case 36:   /* StyleProperty.FONT_SIZE_TWIPS */
        {
          // integer
          final int val = ((Integer) getProperty(prop)).intValue();
          // Size 8 is the header plus a 4-byte int, the only entry written as a full int.
          rdw.putShort(8);
          rdw.putInt(val);
          break;
        }
        // Ordinals with no case, such as ALIGNMENT_MERGE_CELLS, are written as the ordinal alone.
        default:
        {
          break;
        }
      }
    }
  }



}
