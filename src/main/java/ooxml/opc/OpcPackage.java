/*
 * Base for reading a zip-based package. open picks a file-backed or stream-backed subclass and
 * builds the part map at once; the map keys each zip entry by its part name with a leading slash
 * and leaves out [Content_Types].xml. Subclasses supply the entries, lookup by name, content
 * streams and closing, while getParts builds the map once and later calls reuse it.
 */
package ooxml.opc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;

public abstract class OpcPackage {

	protected HashMap parts;

	protected OpcPackage() {
	}

	public static OpcPackage open(String path) throws RuntimeException,
			IOException {

		if (path == null || "".equals(path.trim())) {
			throw new IllegalArgumentException("path");
		}

		// Blank paths and existing directories are rejected; a missing file reaches the ZipFile
		// constructor and fails there with an IOException.
		if (new File(path).exists() && new File(path).isDirectory()) {
			throw new IllegalArgumentException("path");
		}

		OpcPackage opcPkg = new ZipFilePackage(path);
		if (opcPkg.parts == null) {
			opcPkg.getParts();
		}
		return opcPkg;

	}

	public static OpcPackage open(InputStream inZipStream)
			throws RuntimeException {

		OpcPackage opcPkg = new ZipPackageReader(inZipStream);
		if (opcPkg.parts == null) {
			opcPkg.getParts();
		}
		return opcPkg;

	}

	public String getZipFilePath() {
		ZipFilePackage zfp;
		try {
			if (!(this instanceof ZipFilePackage)) {
				return null;
			}
			zfp = (ZipFilePackage) this;
			return zfp.getZipArchive().getName();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Any failure while building the map gives null rather than an exception; names are looked up
	 * with their leading slash.
	 */
	public ZipEntry GetZipEntry(String zipEntryName) {
		if (parts == null) {
			try {
				getParts();
			} catch (RuntimeException e) {
				return null;
			}
		}
		return getPartImpl(zipEntryName);
	}

	public HashMap getParts() throws RuntimeException {
		if (parts == null) {
			// getPartsImpl runs before this.parts is replaced, so any map a subclass fills while
			// producing the array is dropped and rebuilt here from the returned entries.
			ZipEntry[] entries = getPartsImpl();
			this.parts = new HashMap();
			for (int i = 0; i < entries.length; i++) {
				ZipEntry entry = entries[i];
				// Two entries that reduce to the same part name, such as a.xml and /a.xml, stop
				// the whole load.
				if (parts.containsKey(getPartName(entry))) {
					throw new RuntimeException(
							"A part with the name '"
									+ entry.getName()
									+ "' already exist : Packages shall not contain equivalent part names and package implementers shall neither create nor recognize packages with equivalent part names. [M1.12]");
				}
				try {
					parts.put(getPartName(entry), entry);
				} catch (RuntimeException rex) {
					throw new RuntimeException(rex.getMessage());
				}
			}

		}
		return parts;
	}

	private String getPartName(ZipEntry entry) {

		try {
			if (entry.getName().equals("[Content_Types].xml")) {
				// the content types part is not a package part
				return null;
			} else {
				return getOPCNameFromZipItemName(entry.getName());
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Adds a leading slash when it is missing, so word/document.xml becomes /word/document.xml; a
	 * name already starting with a slash passes through.
	 */
	public static String getOPCNameFromZipItemName(String zipItemName) {

		if (zipItemName == null) {
			throw new IllegalArgumentException("zipItemName");
		}
		if (zipItemName.startsWith("/")) {
			return zipItemName;
		} else {
			return "/" + zipItemName;
		}
	}

	// ----------------------------------------------------------------------------------
	protected abstract ZipEntry getPartImpl(String entryname);

	protected abstract ZipEntry[] getPartsImpl() throws RuntimeException;

	public abstract InputStream getInputStream(ZipEntry ze) throws IOException;

	public abstract void close() throws IOException;

}
