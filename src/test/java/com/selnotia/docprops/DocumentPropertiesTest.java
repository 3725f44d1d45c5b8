/*
 * Checks document property streams in both directions. BuiltInDocProperties and
 * CustomDocProperties serialize into PropertySet sections held by a StorageHeader, and the header
 * is written to bytes through ChunkedByteStream. POI's PropertySetFactory then parses those bytes,
 * and the same classes parse them back. One test also feeds a summary stream written by POI to the
 * parser.
 */
package com.selnotia.docprops;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import data.streams.ChunkedByteStream;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.Property;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.junit.jupiter.api.Test;

/**
 * Document properties written as property set streams are read by POI, and read back here.
 */
class DocumentPropertiesTest {

    /**
     * Serializes the header, with every section added so far, into an in-memory stream and returns
     * its bytes.
     */
    private static byte[] write(StorageHeader header) throws Exception {
        ChunkedByteStream out = new ChunkedByteStream();
        header.Serialize(out);
        return out.toByteArray();
    }

    @Test
    void builtInAndCustomPropertiesSurviveWriteAndRead() throws Exception {
        BuiltInDocProperties props = new BuiltInDocProperties();
        props.setTitle("Budget");
        props.setAuthor("Ann");
        props.setCompany("ACME");
        CustomDocProperties custom = new CustomDocProperties();
        custom.setPropertyValue("Dept", "Sales");

        // The summary stream gets one section and the document stream gets two, document first and
        // custom second. POI's DocumentSummaryInformation reads custom properties from the second
        // section, so this order matters.
        StorageHeader summary = new StorageHeader();
        PropertySet summarySet = new PropertySet(props.GuidSummary, -1);
        summary.getSections().add(summarySet);
        StorageHeader document = new StorageHeader();
        PropertySet documentSet = new PropertySet(props.GuidDocument, -1);
        PropertySet customSet = new PropertySet(custom.GuidCustom, -1);
        document.getSections().add(documentSet);
        document.getSections().add(customSet);
        // The sets are filled after being added to their headers, and the written bytes still hold
        // the values. Both Serialize calls must therefore run before write takes the bytes.
        props.Serialize(summarySet, documentSet);
        custom.Serialize(customSet);
        byte[] summaryBytes = write(summary);
        byte[] documentBytes = write(document);

        // The casts rely on PropertySetFactory choosing SummaryInformation or
        // DocumentSummaryInformation from the section's format ID. A wrong GUID fails here with a
        // ClassCastException.
        SummaryInformation si = (SummaryInformation) PropertySetFactory.create(new ByteArrayInputStream(summaryBytes));
        assertEquals("Budget", si.getTitle());
        assertEquals("Ann", si.getAuthor());
        DocumentSummaryInformation dsi = (DocumentSummaryInformation) PropertySetFactory.create(new ByteArrayInputStream(documentBytes));
        assertEquals("ACME", dsi.getCompany());
        assertEquals("Sales", dsi.getCustomProperties().get("Dept"));

        // One object parses both streams in turn. It takes title and author from the summary
        // stream and the company from the document stream.
        BuiltInDocProperties back = new BuiltInDocProperties();
        back.Parse(new StorageHeader(new ChunkedByteStream(summaryBytes)));
        back.Parse(new StorageHeader(new ChunkedByteStream(documentBytes)));
        assertEquals("Budget", back.getTitle());
        assertEquals("Ann", back.getAuthor());
        assertEquals("ACME", back.getCompany());
    }

    @Test
    void summaryWrittenByPoiIsRead() throws Exception {
        // Here POI builds and writes the summary stream, and only the parser under test reads it.
        SummaryInformation si = PropertySetFactory.newSummaryInformation();
        si.setTitle("Plan");
        si.setAuthor("Bob");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        si.write(out);

        BuiltInDocProperties props = new BuiltInDocProperties();
        props.Parse(new StorageHeader(new ChunkedByteStream(out.toByteArray())));
        assertEquals("Plan", props.getTitle());
        assertEquals("Bob", props.getAuthor());
    }

    @Test
    void stringArrayCustomPropertyIsWrittenAsVectorOfStrings() throws Exception {
        BuiltInDocProperties props = new BuiltInDocProperties();
        CustomDocProperties custom = new CustomDocProperties();
        custom.setPropertyValue("Tags", new String[] {"red", "blue"});

        StorageHeader document = new StorageHeader();
        PropertySet documentSet = new PropertySet(props.GuidDocument, -1);
        PropertySet customSet = new PropertySet(custom.GuidCustom, -1);
        document.getSections().add(documentSet);
        document.getSections().add(customSet);
        // Serialize takes a summary set and a document set, so a summary set that is never written
        // is passed. Only the document stream is turned into bytes.
        props.Serialize(new PropertySet(props.GuidSummary, -1), documentSet);
        custom.Serialize(customSet);
        byte[] documentBytes = write(document);

        DocumentSummaryInformation dsi = (DocumentSummaryInformation) PropertySetFactory.create(new ByteArrayInputStream(documentBytes));
        // Section 1 is the custom section. The single custom property is expected under ID 2, and
        // it must carry the string-array type code.
        Property tags = Arrays.stream(dsi.getSections().get(1).getProperties()).filter(p -> p.getID() == 2).findFirst().get();
        assertEquals(PropertyType.StringArray.value, tags.getType());
        CustomDocProperties back = new CustomDocProperties();
        back.Parse(new StorageHeader(new ChunkedByteStream(documentBytes)));
        assertArrayEquals(new String[] {"red", "blue"}, (String[]) back.getPropertyValue("Tags"));
    }
}
