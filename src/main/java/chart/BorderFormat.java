/*
 * Holds a chart line or border format: its type (auto, custom or none), dash style, weight, color
 * and shadow. Through setDefineProp it records which of these were set explicitly. Setting style,
 * weight or color also switches the type to custom, while setAuto and resetLine restore a palette
 * color, the pending weight and a solid style. applyTo copies only the defined properties onto a
 * LineStyle, and readFrom does the reverse, marking all five as defined. External integer codes
 * pass through styleFromCode and weightFromValue, which fold them into the fixed constant sets.
 * Copying is unsupported, and both copy entry points throw.
 */
package chart;

import app.richtext.PaletteStateBase;
import app.richtext.LineStyleValidator;
import sheet.core.CopyContext;
import sheet.core.PropertyFlags;
import sheet.core.ResettableCopyable;
import sheet.core.ShortValue;
import sheet.core.StringException;
import sheet.core.ValueComparable;

public class BorderFormat extends PaletteStateBase
{
   /**
    * Keys for setDefineProp and isDefineProp, which mark each part of the format as explicitly
    * set.
    */
   public static final EProperty eColor = new EProperty();
   public static final EProperty eStyle = new EProperty();
   public static final EProperty eShadow = new EProperty();
   public static final EProperty eType = new EProperty();
   public static final EProperty eWeight = new EProperty();
   /**
    * These codes are what getStyleValue returns and what applyTo writes to a LineStyle.
    */
   public static final EStyle eLineSolid = new EStyle((short)1);
   public static final EStyle eLineDash = new EStyle((short)6);
   public static final EStyle eLineDot = new EStyle((short)3);
   public static final EStyle eLineDashDot = new EStyle((short)7);
   public static final EStyle eLineDashDotDot = new EStyle((short)8);
   public static final EType eAuto = new EType();
   public static final EType eCustom = new EType();
   public static final EType eNone = new EType();
   /**
    * The weight values double as the lower bounds used by weightFromValue.
    */
   public static final EWeight eHairline = new EWeight(0);
   public static final EWeight eNarrow = new EWeight(15);
   public static final EWeight eMedium = new EWeight(30);
   public static final EWeight eWide = new EWeight(45);
   private EStyle lineStyle;
   private EType type;
   private EWeight weight;
   /**
    * Holds either a palette index or, after setColor, an RGB value; getRGB and asPaletteIndex
    * interpret it.
    */
   private int color;
   private boolean shadow;
   /**
    * Default color index and weight from setPaletteAndWeight; resetLine copies them into color and
    * weight.
    */
   private int palette;
   private EWeight pendingWeight;

   public BorderFormat(SeriesFormat parent)
   {
      super(parent);
   }

   @Override
   public ResettableCopyable newInstance(CopyContext cp)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void copy(ValueComparable other, CopyContext cp)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void init()
   {
      super.init();
      // Starts as an auto, solid hairline with color 0 and no shadow. No property is marked as
      // defined here.
      this.weight = (this.pendingWeight = eHairline);
      this.lineStyle = eLineSolid;
      this.type = eAuto;
      this.palette = 0;
      this.color = 0;
      this.shadow = false;
   }

   public int getColor()
   {
      return getRGB(this.color);
   }

   public int getColorIndex()
   {
      return getPalette().asPaletteIndex(this.color);
   }

   public EStyle getStyle()
   {
      return this.lineStyle;
   }

   public EType getType()
   {
      return this.type;
   }

   public EWeight getWeight()
   {
      return this.weight;
   }

   public boolean isAuto()
   {
      return this.type == eAuto;
   }

   public boolean isNone()
   {
      return this.type == eNone;
   }

   public boolean isShadow()
   {
      return this.shadow;
   }

   public void setAuto()
   {
      // resetLine overwrites color, weight and style with the palette defaults, so a later switch
      // to custom starts from those values.
      setType(eAuto);
      resetLine();
   }

   public void setColor(int colorRef)
   {
      // the high byte marks the value as an RGB color rather than an index
      this.color = (0xFF000000 | colorRef);
      setCustom();
      setDefineProp(eColor, true);
   }

   public void setColorIndex(int colorIndex)
   {
      this.color = colorIndex;
      setCustom();
      setDefineProp(eColor, true);
   }

   public void setCustom()
   {
      setType(eCustom);
   }

   public void setNone()
   {
      setType(eNone);
   }

   public void setShadow(boolean shadow)
   {
      this.shadow = shadow;
      setDefineProp(eShadow, true);
   }

   public void setStyle(EStyle ls)
   {
      this.lineStyle = ls;
      setCustom();
      setDefineProp(eStyle, true);
   }

   public void setWeight(EWeight w)
   {
      this.weight = w;
      setCustom();
      setDefineProp(eWeight, true);
   }

   public void setType(EType lt)
   {
      this.type = lt;
      setDefineProp(eType, true);
   }

   @Override
   public void validateProperty(PropertyFlags.EProperty prop)
      throws StringException
   {
      if (!(prop instanceof EProperty))
         throw new StringException();
   }

   int getWeightValue()
   {
      return this.weight.getValue();
   }

   /**
    * Example: 20 becomes eNarrow and the type becomes custom.
    */
   void setWeightFromValue(int val)
   {
      setWeight(weightFromValue(val));
   }

   short getStyleValue()
   {
      // 255 stands for "no line"
      if (isNone())
         return LineStyleValidator.kNoLine;
      return this.lineStyle.getValue();
   }

   /**
    * The inverse of getStyleValue. The no-line code sets the type to none and keeps the stored
    * style; any other code goes through styleFromCode and makes the line custom.
    */
   void setStyleFromValue(short val)
   {
      if (val == LineStyleValidator.kNoLine)
         setNone();
      else
         setStyle(styleFromCode(val));
   }

   void setPaletteAndWeight(int palette, int weight)
   {
      this.palette = palette;
      this.pendingWeight = weightFromValue(weight);
      // Only auto and none lines take the new color and weight at once. A custom line keeps its
      // own until its next setAuto.
      if ((isAuto()) || (isNone()))
         resetLine();
   }

   void resetLine()
   {
      this.color = this.palette;
      this.weight = this.pendingWeight;
      this.lineStyle = eLineSolid;
   }

   public static EStyle styleFromCode(short value)
   {
      // Neighbouring codes fold onto one style, for example 2 and 3 both give eLineDot. Any
      // unlisted code, including 1 and negatives, gives eLineSolid.
      switch (value)
      {
      case 2:
      case 3:
         return eLineDot;
      case 5:
      case 7:
         return eLineDashDot;
      case 8:
      case 9:
         return eLineDashDotDot;
      case 4:
      case 6:
         return eLineDash;
      }
      return eLineSolid;
   }

   public static EWeight weightFromValue(int value)
   {
      // Below 15 gives hairline, 15 to 29 narrow, 30 to 44 medium, and 45 or more wide. Example:
      // 29 gives eNarrow, and any negative value gives eHairline.
      if (value < 15)
         return eHairline;
      if (value < 30)
         return eNarrow;
      if (value < 45)
         return eMedium;
      return eWide;
   }

   void applyTo(LineStyle lineFormat)
   {
      // Nothing is copied unless the format is used. Style, color and weight reach the line only
      // for a custom type, and each only when defined. Shadow is applied whatever the type.
      if (isUsed())
      {
         if (isDefineProp(BorderFormat.eType))
         {
            if (isAuto())
            {
               lineFormat.setAuto();
            }
            else if (isNone())
            {
               lineFormat.setNone();
            }
            else
            {
               lineFormat.setAuto(false);
               if (isDefineProp(BorderFormat.eStyle))
                  lineFormat.setStyle(this.lineStyle.getValue());
               if (isDefineProp(BorderFormat.eColor))
                  lineFormat.setColor(getPalette().asPaletteIndex(this.color, 0));
               if (isDefineProp(BorderFormat.eWeight))
                  lineFormat.setWeight(this.weight.getValue());
            }
         }
         if (isDefineProp(BorderFormat.eShadow))
            lineFormat.setShadow(this.shadow);
      }
   }

   void readFrom(LineStyle lf)
   {
      setDefineProp(eType, true);
      setDefineProp(eStyle, true);
      setDefineProp(eColor, true);
      setDefineProp(eWeight, true);
      setDefineProp(eShadow, true);
      // a line set to none is none, also when it was automatic before
      if (lf.isNone())
      {
         this.type = eNone;
      }
      else if (lf.isAuto())
      {
         this.type = eAuto;
      }
      else
      {
         // Color, weight and style are read only for a custom line; auto and none lines keep their
         // previous values.
         this.type = eCustom;
         this.color = lf.getColor();
         this.weight = weightFromValue(lf.getWeight());
         this.lineStyle = styleFromCode((short)lf.getStyle());
      }
      this.shadow = lf.isShadow();
   }

   /**
    * getNextPosition hands out 0, 1, 2 and so on from one static counter shared by all EProperty
    * instances.
    */
   public static final class EProperty extends PropertyFlags.EProperty
   {
      private static int nextIndex = 0;

      @Override
      public int getNextPosition()
      {
         return nextIndex++;
      }
   }

   public static final class EStyle extends ShortValue
   {
      public EStyle(short value)
      {
         super(value);
      }
   }

   /**
    * Carries no value of its own; isAuto and isNone compare instances by reference.
    */
   public static final class EType extends ShortValue
   {
   }

   public static final class EWeight extends ShortValue
   {
      public EWeight(int value)
      {
         super((short)value);
      }
   }
}
