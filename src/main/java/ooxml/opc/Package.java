package ooxml.opc;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * An OPC package (a zip of parts with a content types part), opened either for reading, from a
 * file or a stream, or for writing to a stream. Part names start with '/'.
 */
public class Package {

	private static final String CONTENT_TYPES = "[Content_Types].xml";

	private OpcPackage reader;
	private ZipOutputStream zip;
	/**
	 * Insertion order is kept, so the content types are written in the order they were registered.
	 */
	private final Map defaults = new LinkedHashMap();
	private final Map overrides = new LinkedHashMap();
	private boolean entryOpen;
	private int entryCount;
	private boolean finished;

	/** Opens the package file for reading. */
	public Package(String path) throws IOException {
		reader = OpcPackage.open(path);
	}

	/** Reads the package from a stream. */
	public Package(InputStream in) {
		reader = OpcPackage.open(in);
	}

	/** Writes a new package to a stream; finish() completes it. */
	public Package(OutputStream out) {
		zip = new ZipOutputStream(out);
		// These defaults exist only when writing. Relationship and XML parts need no override.
		defaults.put("rels", "application/vnd.openxmlformats-package.relationships+xml");
		defaults.put("xml", "application/xml");
	}

	private static String zipName(String partName) {
		// Zip entry names carry no leading '/'.
		return partName.startsWith("/") ? partName.substring(1) : partName;
	}

	private static String partName(String name) {
		return OpcPackage.getOPCNameFromZipItemName(name);
	}

	// reading

	/** The stream of a part, or null when the package has no such part. */
	public InputStream GetPart(String partName) throws IOException {
		ZipEntry ze = GetZipEntry(partName);
		return ze == null ? null : reader.getInputStream(ze);
	}

	public ZipEntry GetZipEntry(String partName) {
		if (reader == null || partName == null)
			return null;
		return reader.GetZipEntry(partName(partName));
	}

	/** The path of the package file when it was opened from a file, else null. */
	public String getZipFilePath() {
		return reader == null ? null : reader.getZipFilePath();
	}

	/** The parts by name. */
	public HashMap getParts() {
		return reader == null ? new HashMap() : reader.getParts();
	}

	// writing

	/** Sets the content type of the parts whose names end with ".extension". */
	public void RegisterDefaultContentTypes(String extension, String contentType) {
		// Extensions are stored lower-cased, so registering "XML" replaces the "xml" default.
		defaults.put(extension.toLowerCase(), contentType);
	}

	/** Starts a part with its own content type; the stream ends the part when closed. */
	public OutputStream CreatePart(String partName, String contentType) throws IOException {
		// The override is keyed by the part name as partName() returns it.
		overrides.put(partName(partName), contentType);
		return CreateNewEntry(partName);
	}

	/** Starts a part whose content type follows from its extension. */
	public OutputStream CreateNewEntry(String partName) throws IOException {
		if (zip == null || finished)
			throw new IOException("Package is not open for writing");
		// Only one part is written at a time. Starting a part ends the one before it.
		closeEntry();
		zip.putNextEntry(new ZipEntry(zipName(partName)));
		entryOpen = true;
		entryCount++;
		return new FilterOutputStream(zip) {
			private boolean closed;
			// Remembers which part this stream started, so closing a stream after a later part has
			// begun leaves that later part open.
			private final int entry = entryCount;

			public void write(byte[] b, int off, int len) throws IOException {
				// Writes straight to the zip. FilterOutputStream would otherwise write byte by
				// byte.
				zip.write(b, off, len);
			}

			public void close() throws IOException {
				if (!closed) {
					closed = true;
					if (entry == entryCount)
						closeEntry();
				}
			}

			// Does nothing, so flushing a part stream never flushes the zip or the stream under
			// it.
			public void flush() {
			}
		};
	}

	private void closeEntry() throws IOException {
		if (entryOpen) {
			entryOpen = false;
			zip.closeEntry();
		}
	}

	/** Writes the content types part and ends the zip; the underlying stream stays open. */
	public void finish() throws IOException {
		if (zip == null || finished)
			return;
		closeEntry();
		zip.putNextEntry(new ZipEntry(CONTENT_TYPES));
		// The writer is flushed, not closed. Closing it would close the zip and the stream under
		// it.
		Writer w = new OutputStreamWriter(zip, "UTF-8");
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n");
		w.write("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">");
		for (Object o : defaults.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			w.write("<Default Extension=\"" + escape((String) e.getKey()) + "\" ContentType=\""
				+ escape((String) e.getValue()) + "\"/>");
		}
		for (Object o : overrides.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			w.write("<Override PartName=\"" + escape((String) e.getKey()) + "\" ContentType=\""
				+ escape((String) e.getValue()) + "\"/>");
		}
		w.write("</Types>");
		w.flush();
		zip.closeEntry();
		// Ends the zip without closing the stream under it.
		zip.finish();
		finished = true;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * A package opened for writing is finished, not closed, so the caller's stream stays open.
	 */
	public void close() throws IOException {
		if (reader != null)
			reader.close();
		else
			finish();
	}
}
