package sheet;

import app.richtext.ColorValue;

import java.io.IOException;

/**
 * Writes a colour as 8 bytes: a flags byte (bit 0: the RGB bytes are valid; bits 1 to 7: the colour
 * type, 1 indexed and 2 RGB), the palette index, a 16-bit tint, then red, green, blue and alpha.
 */
public class ColorWriter
{
  /**
   * Type codes go in bits 1 to 7 of the flags byte, so they are shifted left by one before
   * writing.
   */
  private static final int TYPE_INDEXED = 1;
  private static final int TYPE_RGB = 2;

  public static void SerializeColor(RecordDataWriter rdw, ColorValue color) throws IOException
  {
    int rgb = color.getRGB();
    if (color.isIndexOnly())
    {
      // Flags 0x02: type 1 with bit 0 clear, since an indexed colour writes zeros where the RGB
      // bytes go.
      rdw.putByte((byte) (TYPE_INDEXED << 1));
      rdw.putByte(color.getIndex());
      rdw.putShort(0);
      rdw.putByte((byte) 0);
      rdw.putByte((byte) 0);
      rdw.putByte((byte) 0);
    }
    else
    {
      // Flags 0x05: bit 0 set for valid RGB, and type 2 shifted up.
      rdw.putByte((byte) (1 | (TYPE_RGB << 1)));
      rdw.putByte((byte) 0);
      rdw.putShort(0);
      // The byte cast keeps only bits 16 to 23, so any alpha in the top byte of getRGB is dropped.
      rdw.putByte((byte) (rgb >>> 16));
      rdw.putByte((byte) (rgb >>> 8));
      rdw.putByte((byte) rgb);
    }
    rdw.putByte((byte) 0xFF);
  }
}
