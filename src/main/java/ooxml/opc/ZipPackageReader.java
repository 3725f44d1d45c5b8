/*
 * Package read from a zip stream that can be walked forward only once, so getPartsImpl reads every
 * entry in one pass and copies each entry's bytes into memory through FakeZipEntry. After that
 * pass, lookups use the in-memory map, and each getInputStream call serves a fresh stream over the
 * stored bytes.
 */
package ooxml.opc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipPackageReader extends OpcPackage {
  public static class FakeZipEntry extends ZipEntry {
    /**
     * Must be built while zipStream is positioned at this entry: reading until -1 drains just the
     * current entry's data, which is then held in memory.
     */
    public FakeZipEntry(ZipEntry entry, ZipInputStream zipStream) throws IOException {
      super(entry.getName());
      ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
      byte[] buff = new byte[4096];
      int readed = 0;
      while ((readed = zipStream.read(buff)) != -1) {
        byteOutputStream.write(buff, 0, readed);
      }
      this.data = byteOutputStream.toByteArray();
    }

    public InputStream getInputStream() {
      return new ByteArrayInputStream(this.data);
    }

    private byte[] data;
  }

  ZipPackageReader(InputStream inZipStream) throws RuntimeException {
    this.zipStream = new ZipInputStream(inZipStream);
  }

  protected ZipEntry[] getPartsImpl() throws RuntimeException {
    if (this.parts == null) {
      this.parts = new HashMap();
    }
    ZipEntry[] contentParts = null;

    // store all zip items, with their content read into memory
    if (zipStream != null) {
      boolean nextEntry = true;
      try {
        while (nextEntry) {
          ZipEntry z = zipStream.getNextEntry();

          if (z == null) {
            nextEntry = false;
          } else {
            String opcName;
            try {
      
            	// Skipped entries are not read; the next getNextEntry call moves past their data.
            	if (z.getName().equals("[Content_Types].xml")) {
              // the content types part is not a package part
              	continue;
            	}
            	else{
            		opcName = getOPCNameFromZipItemName(z.getName());
            	}
            } catch (Exception e) {
              continue;
            }
            try {
              // A repeated name replaces the earlier entry.
              parts.put(opcName, new FakeZipEntry(z, zipStream));
            } catch (RuntimeException rex) {
              throw new RuntimeException(rex.getMessage());
            }
          }
        }
      } catch (IOException e) {
        // I/O failures are rethrown unchecked, since getPartsImpl declares only RuntimeException.
        throw new RuntimeException(e);
       	       
      }
      return (FakeZipEntry[]) parts.values().toArray(new FakeZipEntry[parts.size()]);
    }
    return contentParts;
  }

  protected ZipEntry getPartImpl(String uri) {
    if (this.parts.containsKey(uri)) {
      return (ZipEntry) this.parts.get(uri);
    }
    return null;
  }

  public InputStream getInputStream(ZipEntry ze) {
    // Works only with entries produced by this reader; any other ZipEntry fails the cast.
    return ((FakeZipEntry) ze).getInputStream();
  }

  public void close() throws IOException {	  
    if (this.zipStream != null){
      this.zipStream.close();
      
    }
  }

  private final ZipInputStream zipStream;
}
