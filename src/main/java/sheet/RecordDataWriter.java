package sheet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Collects the data of a record, little-endian, in a growing buffer.
 */
public class RecordDataWriter
{
  private final ByteArrayOutputStream data = new ByteArrayOutputStream();

  public void putByte(byte value) throws IOException
  {
    data.write(value);
  }

  /**
   * Writes the low 16 bits of value.
   */
  public void putShort(int value) throws IOException
  {
    data.write(value & 0xFF);
    // Low byte first: 0x1234 is written as 0x34, then 0x12.
    data.write((value >>> 8) & 0xFF);
  }

  public void putInt(int value) throws IOException
  {
    // Low half first, so an int is little-endian as well.
    putShort(value);
    putShort(value >>> 16);
  }

  public byte[] toByteArray()
  {
    return data.toByteArray();
  }
}
