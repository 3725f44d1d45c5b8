/*
 * Writes an OPC package through Package into memory, then reads it back through Package from a
 * stream and from a file, and finally with POI's OPCPackage, which checks the content types and
 * the root relationship on its own. Parts are added either with CreatePart, which takes a content
 * type, or with CreateNewEntry plus a default content type registered for the extension; finish
 * completes the zip before any reading. The second test opens a second entry before closing the
 * first and checks that the second part's data is still written.
 */
package ooxml.opc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** An OPC package (zip parts, content types and relations) written and read back. */
class PackageTest {
    @TempDir
    File dir;

    /**
     * The workbook part's content type, which POI must report back for /xl/workbook.xml.
     */
    static final String WB_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml";
    static final String DOC_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument";

    /**
     * Closes the entry stream after writing, so each part written with put is closed before finish
     * is called.
     */
    static void put(OutputStream os, String text) throws Exception {
        os.write(text.getBytes(StandardCharsets.UTF_8));
        os.close();
    }

    static String text(InputStream in) throws Exception {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void partsContentTypesAndRelationsReadBack() throws Exception {
        RelationSet rels = new RelationSet();
        // The first relation added to a new RelationSet receives the id rId1.
        String id = rels.Add(new Relation("xl/workbook.xml", DOC_REL));
        assertEquals("rId1", id);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Package pkg = new Package(bytes);
        put(pkg.CreatePart("/xl/workbook.xml", WB_TYPE), "<workbook/>");
        // The root relationships part is written by hand as XML, with the id and target taken from
        // the RelationSet.
        put(pkg.CreateNewEntry("/_rels/.rels"),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                + "<Relationship Id=\"" + id + "\" Type=\"" + DOC_REL + "\" Target=\""
                + rels.getTarget(id) + "\"/></Relationships>");
        // The vml part is made with CreateNewEntry, which takes no content type, so its type comes
        // from this default for the extension, as POI's check confirms.
        pkg.RegisterDefaultContentTypes("vml", "application/vnd.openxmlformats-officedocument.vmlDrawing");
        put(pkg.CreateNewEntry("/xl/drawings/vmlDrawing1.vml"), "<xml/>");
        // finish is called before bytes.toByteArray(), since every reader below parses the
        // completed zip.
        pkg.finish();

        // read back from a stream and from a file
        Package in = new Package(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("<workbook/>", text(in.GetPart("/xl/workbook.xml")));
        // GetPart returns null for a part that is not in the package.
        assertNull(in.GetPart("/xl/missing.xml"));
        javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // The parser is namespace-aware, and the "*" wildcard below finds Relationship in the
        // relationships namespace.
        Element root = f.newDocumentBuilder().parse(in.GetPart("/_rels/.rels")).getDocumentElement();
        // The target is read back relative, exactly as written into the XML.
        assertEquals("xl/workbook.xml", ((Element) root.getElementsByTagNameNS("*", "Relationship").item(0)).getAttribute("Target"));
        in.close();

        File file = new File(dir, "book.xlsx");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes.toByteArray());
        }
        // The String constructor opens the package from a file path rather than a stream.
        Package onDisk = new Package(file.getPath());
        assertNotNull(onDisk.GetZipEntry("/xl/drawings/vmlDrawing1.vml"));
        assertEquals("<xml/>", text(onDisk.GetPart("/xl/drawings/vmlDrawing1.vml")));
        onDisk.close();

        // an independent reader sees the content types and the relation
        try (OPCPackage opc = OPCPackage.open(file.getPath(), PackageAccess.READ)) {
            PackageRelationship rel = opc.getRelationshipsByType(DOC_REL).getRelationship(0);
            PackagePart wb = opc.getPart(PackagingURIHelper.createPartName("/xl/workbook.xml"));
            // A leading slash is added when the URI lacks one, so a relative xl/workbook.xml and
            // an absolute /xl/workbook.xml both compare equal.
            assertEquals("/xl/workbook.xml", rel.getTargetURI().toString().startsWith("/") ? rel.getTargetURI().toString() : "/" + rel.getTargetURI());
            assertEquals(WB_TYPE, wb.getContentType());
            assertEquals("application/vnd.openxmlformats-officedocument.vmlDrawing",
                    opc.getPart(PackagingURIHelper.createPartName("/xl/drawings/vmlDrawing1.vml")).getContentType());
        }
    }

    @Test
    void earlierPartClosedLateLeavesTheNextPartOpen() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Package pkg = new Package(bytes);
        // The first entry is still open when the second is created; its late close must leave the
        // second entry writable, so "<b/>" written afterwards must still be read back.
        OutputStream first = pkg.CreateNewEntry("/xl/first.xml");
        first.write("<a/>".getBytes(StandardCharsets.UTF_8));
        OutputStream second = pkg.CreateNewEntry("/xl/second.xml");
        first.close();
        put(second, "<b/>");
        pkg.finish();
        assertEquals("<b/>", text(new Package(new ByteArrayInputStream(bytes.toByteArray())).GetPart("/xl/second.xml")));
    }
}
