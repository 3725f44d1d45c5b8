/*
 * Holds one fill texture: its name, image bytes, GUID and numeric id, loaded either from shared
 * fill pattern resources or given directly. A CRC32 of the bytes, computed once at construction,
 * serves as the hash code, while equality compares GUIDs only. Copies get their own byte array and
 * a cloned GUID, so they share no mutable state with the source.
 */
package app.drawing;

import app.fillpattern.FillPatternResources;
import sheet.core.CopyContext;
import sheet.core.Guid;
import sheet.core.LegacyIndexed;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.ValueComparable;

import java.util.zip.CRC32;

public class TextureEntry extends LegacyIndexed {
  String name;
  byte[] data;
  Guid guid;
  int id;
  /**
   * CRC32 of data, or -1 when there is none.
   */
  private int checksum = -1;

  public TextureEntry(SharedContext c, int resId, Guid guid, int id) {
    this(FillPatternResources.lockAndGetResources(c).getString(resId), FillPatternResources.lockAndGetResources(c).getBlob(resId), guid, id);
  }

  public TextureEntry(String name, byte[] data, Guid guid, int id) {
    this.name = name;
    this.data = data;
    this.guid = guid;
    this.id = id;
    // An entry whose resource holds no data keeps the checksum -1.
    if (this.data != null)
      this.computeChecksum();
  }

  private TextureEntry() {
  }

  @Override
  public ResettableCopyable newInstance(CopyContext c) {
    return new TextureEntry();
  }

  @Override
  public void copy(ValueComparable other, CopyContext c) {
    super.copy(other, c);
    TextureEntry fe = (TextureEntry) other;
    this.name = fe.name;
    if (fe.data == null) {
      this.data = null;
    } else {
      // A fresh array, so later changes to either entry's bytes do not affect the other.
      this.data = new byte[fe.data.length];
      System.arraycopy(fe.data, 0, this.data, 0, fe.data.length);
    }

    // The source must have a GUID, or this call throws NullPointerException.
    this.guid = (Guid) fe.guid.clone();
    this.id = fe.id;
    // The checksum is copied rather than recomputed, since the bytes are identical.
    this.checksum = fe.checksum;
  }

  public byte[] getData() {
    return this.data;
  }

  public Guid getGUID() {
    return this.guid;
  }

  public String getName() {
    return this.name;
  }

  @Override
  public int hashCode() {
    return this.checksum;
  }

  private void computeChecksum() {
    CRC32 chkSum = new CRC32();
    chkSum.update(this.data, 0, this.data.length);
    // Keeps the low 32 bits of the CRC, so the hash may be negative.
    this.checksum = (int) chkSum.getValue();
  }

  @Override
  public boolean equals(ValueComparable o) {
    TextureEntry fe = (TextureEntry) o;
    // Compares GUIDs only; the argument must be a TextureEntry, or the cast throws.
    return this.guid.equals(fe.getGUID());
  }
}
