/*
 * Package backed by a zip file on disk. getPartsImpl walks the archive's entries and keys each by
 * its part name, skipping [Content_Types].xml, and content is read on demand through the open
 * ZipFile until close releases it.
 */
package ooxml.opc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipFilePackage extends OpcPackage {

	ZipFilePackage(String path) throws RuntimeException, IOException {
		// Opening the archive here makes a missing or damaged file fail when the package is
		// created, not on first read.
		zipFile = new ZipFile(new File(path));

	}

	/**
	 * When two entries give the same part name, the later one in the archive replaces the earlier
	 * one in the map.
	 */
	protected ZipEntry[] getPartsImpl() throws RuntimeException {
		if (this.parts == null) {
			this.parts = new HashMap();
		}

		ZipEntry[] zipParts = null;
		if (zipFile != null) {
			if (zipFile != null) {
				Enumeration entries = zipFile.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) entries.nextElement();
					String opcName;
					try {

						if (entry.getName().equals("[Content_Types].xml")) {
							// the content types part is not a package part
							continue;
						} else {
							opcName = getOPCNameFromZipItemName(entry
									.getName());
						}
					} catch (Exception e) {
						continue;
					}
					try {
						parts.put(opcName, entry);
					} catch (RuntimeException rex) {
						throw new RuntimeException(rex.getMessage());
					}
				}
			}
			return (ZipEntry[]) parts.values().toArray(
					new ZipEntry[parts.size()]);
		}
		return zipParts;
	}

	protected ZipEntry getPartImpl(String entryname) {
		if (this.parts.containsKey(entryname)) {
			return (ZipEntry) this.parts.get(entryname);
		}
		return null;
	}

	public ZipFile getZipArchive() {
		return zipFile;
	}

	// ---------------------------------------------------------------------------

	private final ZipFile zipFile;

	/**
	 * The entry must belong to this archive, as taken from its own map.
	 */
	public InputStream getInputStream(ZipEntry ze) throws IOException {
		return zipFile.getInputStream(ze);
	}

	public void close() throws IOException {
		if (zipFile != null)
			zipFile.close();
	}

}
