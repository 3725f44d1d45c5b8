package chart;

import app.richtext.PaletteStateBase;
import sheet.core.CopyContext;
import sheet.core.PropertyFlags;
import sheet.core.ResettableCopyable;
import sheet.core.ShortValue;
import sheet.core.StringException;
import sheet.core.ValueComparable;

/**
 * Chart marker settings of a series format: type (automatic, custom or none), style code, size in
 * twips and the fore and back colors. Each setter marks its property as defined, so apply copies
 * only what was set.
 */
public class MarkerFormat extends PaletteStateBase
{
   /**
    * Each flag's position comes from the shared counter in EProperty, so adding, removing or
    * moving one of these declarations shifts the positions of those after it.
    */
   public static final EProperty eType = new EProperty();
   public static final EProperty eStyle = new EProperty();
   public static final EProperty eSize = new EProperty();
   public static final EProperty eForeColor = new EProperty();
   public static final EProperty eBackColor = new EProperty();
   public static final EType eAuto = new EType();
   public static final EType eCustom = new EType();
   public static final EType eNone = new EType();
   private EType type;
   private short style;
   private int size;
   private int foreColor;
   private int backColor;

   public MarkerFormat(SeriesFormat parent)
   {
      super(parent);
   }

   @Override
   public ResettableCopyable newInstance(CopyContext cp)
   {
      // A MarkerFormat cannot be created or copied through the generic copy path; both calls
      // always throw.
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
      this.type = eAuto;
      this.style = (short)0;
      // A fresh format is automatic, with the automatic size and both colors 0, and no property
      // marked defined.
      this.size = ChartValidator.getMarkerAutoSize();
      this.foreColor = 0;
      this.backColor = 0;
   }

   public EType getType()
   {
      return this.type;
   }

   /**
    * Sets the type as is; the other values are kept.
    */
   public void setType(EType type)
   {
      this.type = type;
      setDefineProp(eType, true);
   }

   public boolean isAuto()
   {
      return this.type == eAuto;
   }

   public boolean isNone()
   {
      return this.type == eNone;
   }

   public void setAuto()
   {
      setType(eAuto);
   }

   public void setCustom()
   {
      setType(eCustom);
   }

   public short getStyleValue()
   {
      return this.style;
   }

   /**
    * Style 0 means no marker; any other style makes the marker custom.
    */
   public void setStyleValue(short style)
   {
      this.style = style;
      // setType also marks eType as defined, so setting a style defines both the type and the
      // style.
      setType(style == 0 ? eNone : eCustom);
      setDefineProp(eStyle, true);
   }

   public int getSizeTwips()
   {
      return this.size;
   }

   /**
    * @throws StringException for a size outside 40 to 1440 twips
    */
   public void setSizeTwips(int size) throws StringException
   {
      // The check comes before any field changes, so a rejected size leaves the format as it was.
      if (!ChartValidator.checkMarkerSize(size))
         throw new StringException();
      this.size = size;
      // A valid size turns a marker of type none into a custom one.
      setCustom();
      setDefineProp(eSize, true);
   }

   public int getForeColor()
   {
      return getRGB(this.foreColor);
   }

   public int getBackColor()
   {
      return getRGB(this.backColor);
   }

   /**
    * Sets the color as RGB; the high byte marks it as RGB rather than a palette index.
    */
   public void setForeColor(int colorRef)
   {
      // Index setters store the value as given, without the high byte, and the getters pass both
      // forms through getRGB.
      this.foreColor = (0xFF000000 | colorRef);
      setCustom();
      setDefineProp(eForeColor, true);
   }

   public void setBackColor(int colorRef)
   {
      this.backColor = (0xFF000000 | colorRef);
      setCustom();
      setDefineProp(eBackColor, true);
   }

   public void setForeColorIndex(int colorIndex)
   {
      this.foreColor = colorIndex;
      setCustom();
      setDefineProp(eForeColor, true);
   }

   public void setBackColorIndex(int colorIndex)
   {
      this.backColor = colorIndex;
      setCustom();
      setDefineProp(eBackColor, true);
   }

   /**
    * The automatic look of a series' markers: its fore color and style.
    */
   void setAutoAppearance(int foreColorIndex, short style)
   {
      // Neither the type nor any defined flag changes here, so apply copies these values only if
      // their properties were defined elsewhere.
      this.foreColor = foreColorIndex;
      this.style = style;
   }

   @Override
   public void validateProperty(PropertyFlags.EProperty prop)
      throws StringException
   {
      // Only this class's own property keys are accepted; any other flag type throws.
      if (!(prop instanceof EProperty))
         throw new StringException();
   }

   /**
    * Copies the properties that were set into the marker.
    */
   void apply(Marker marker)
   {
      // A format that is not in use leaves the marker untouched.
      if (!isUsed())
         return;
      // A defined automatic or none type wins: the marker is reset and no style, size or color is
      // copied.
      if (isDefineProp(eType) && isAuto())
      {
         marker.setAuto();
         return;
      }
      if (isDefineProp(eType) && isNone())
      {
         marker.setNone();
         return;
      }
      // With a custom type, or no type defined, each defined value is copied on its own.
      if (isDefineProp(eStyle))
         marker.setStyle(this.style);
      if (isDefineProp(eSize))
         marker.setSize(this.size);
      if (isDefineProp(eForeColor))
         marker.setForeground(getPalette().asPaletteIndex(this.foreColor, 0));
      if (isDefineProp(eBackColor))
         marker.setBackground(getPalette().asPaletteIndex(this.backColor, 0));
   }

   /**
    * Takes every value of the marker and marks all properties defined.
    */
   void applyMarker(Marker marker)
   {
      setDefineProp(eType, true);
      setDefineProp(eStyle, true);
      setDefineProp(eSize, true);
      setDefineProp(eForeColor, true);
      setDefineProp(eBackColor, true);
      // The auto flag is tested first, so an automatic marker is never taken as none.
      this.type = marker.m_bAuto ? eAuto : (marker.isNone() ? eNone : eCustom);
      this.style = marker.m_sStyle;
      this.size = marker.m_iSize;
      this.foreColor = marker.m_iForeground;
      this.backColor = marker.m_iBackground;
   }

   public static final class EProperty extends PropertyFlags.EProperty
   {
      /**
       * Shared counter: each EProperty gets the next position when asked, so declaration order
       * fixes flag positions.
       */
      private static int nextIndex = 0;

      @Override
      public int getNextPosition()
      {
         // Post-increment, so the first property asked gets position 0.
         return nextIndex++;
      }
   }

   public static final class EType extends ShortValue
   {
   }
}
