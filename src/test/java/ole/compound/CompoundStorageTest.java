package ole.compound;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import data.streams.RandomAccessStream;
import data.streams.RefCountedFile;
import data.streams.StructuredStorage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An OLE compound file written through the storage classes and read back. */
class CompoundStorageTest {
    @TempDir
    File dir;

    static byte[] data(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (i * 31 + seed);
        return b;
    }

    static void write(StructuredStorage s, String name, byte[] b) throws IOException {
        RandomAccessStream out = s.createStream(name, 0x12);
        out.write(b, 0, b.length);
        out.release();
    }

    static byte[] read(StructuredStorage s, String name) throws IOException {
        RandomAccessStream in = s.openStream(name, 0x10);
        byte[] b = new byte[(int) in.length()];
        assertEquals(b.length, Math.max(0, in.read(b, 0, b.length)));
        in.release();
        return b;
    }

    static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    @Test
    void writtenStreamsAndStoragesReadBack() throws Exception {
        File file = new File(dir, "test.xls");
        byte[] big = data(10000, 1), small = data(200, 2), inner = data(50, 3);

        RefCountedFile rf = RefCountedFile.create(file, "rw");
        StructuredStorage root = CompoundStorageFactory.createStorage(rf, 0x12);
        write(root, "Workbook", big);
        write(root, "\u0005SummaryInformation", small);
        StructuredStorage sub = root.createStorage("Sub", 0x12);
        write(sub, "Inner", inner);
        sub.release();
        root.release();
        rf.release();

        // read back through the storage classes
        rf = RefCountedFile.create(file, "r");
        root = CompoundStorageFactory.openStorage(rf, 0x10);
        assertEquals(new HashSet<>(Arrays.asList("Workbook", "\u0005SummaryInformation", "Sub")),
                new HashSet<>(Arrays.asList(root.getElementNames())));
        assertArrayEquals(big, read(root, "Workbook"));
        assertArrayEquals(small, read(root, "\u0005SummaryInformation"));
        sub = root.openStorage("Sub", 0x10);
        assertArrayEquals(inner, read(sub, "Inner"));
        final StructuredStorage opened = root;
        assertThrows(IOException.class, () -> opened.openStream("Missing", 0x10));
        sub.release();
        root.release();
        rf.release();

        // and through an independent reader
        try (POIFSFileSystem fs = new POIFSFileSystem(file, true)) {
            DirectoryEntry r = fs.getRoot();
            assertArrayEquals(big, readAll(fs.createDocumentInputStream("Workbook")));
            assertArrayEquals(small, readAll(new org.apache.poi.poifs.filesystem.DocumentInputStream((org.apache.poi.poifs.filesystem.DocumentEntry) r.getEntry("\u0005SummaryInformation"))));
            DirectoryEntry s = (DirectoryEntry) r.getEntry("Sub");
            assertArrayEquals(inner, readAll(new org.apache.poi.poifs.filesystem.DocumentInputStream((org.apache.poi.poifs.filesystem.DocumentEntry) s.getEntry("Inner"))));
        }
    }

    @Test
    void fileWrittenByAnotherWriterIsRead() throws Exception {
        File file = new File(dir, "poi.xls");
        byte[] big = data(7000, 4), small = data(300, 5);
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            fs.createDocument(new java.io.ByteArrayInputStream(big), "Book");
            fs.getRoot().createDirectory("Dir").createDocument("Small", new java.io.ByteArrayInputStream(small));
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                fs.writeFilesystem(out);
            }
        }
        RefCountedFile rf = RefCountedFile.create(file, "r");
        StructuredStorage root = CompoundStorageFactory.openStorage(rf, 0x10);
        assertArrayEquals(big, read(root, "Book"));
        StructuredStorage d = root.openStorage("Dir", 0x10);
        assertArrayEquals(small, read(d, "Small"));

        // copy every element into a new file, as a save that keeps the other streams does
        File copy = new File(dir, "copy.xls");
        RefCountedFile out = RefCountedFile.create(copy, "rw");
        StructuredStorage dest = CompoundStorageFactory.createStorage(out, 0x12);
        for (String name : root.getElementNames())
            root.moveElementTo(name, dest, name, 1);
        dest.release();
        out.release();
        d.release();
        root.release();
        rf.release();
        try (POIFSFileSystem fs = new POIFSFileSystem(copy, true)) {
            assertArrayEquals(big, readAll(fs.createDocumentInputStream("Book")));
            assertTrue(fs.getRoot().hasEntry("Dir"));
            assertArrayEquals(small, readAll(new org.apache.poi.poifs.filesystem.DocumentInputStream((org.apache.poi.poifs.filesystem.DocumentEntry) ((DirectoryEntry) fs.getRoot().getEntry("Dir")).getEntry("Small"))));
        }
    }

    @Test
    void largeStreamAddedToAnOpenedFileReadsBack() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            fs.createDocument(new java.io.ByteArrayInputStream(data(5000, 6)), "Book");
            fs.writeFilesystem(bytes);
        }
        data.streams.ChunkedByteStream stream = new data.streams.ChunkedByteStream(bytes.toByteArray());
        StructuredStorage root = CompoundStorageFactory.openStorage(stream, 0x12);
        byte[] big = data(200000, 7);
        write(root, "Big", big);
        root.release();
        try (POIFSFileSystem fs = new POIFSFileSystem(new java.io.ByteArrayInputStream(stream.toByteArray()))) {
            assertArrayEquals(big, readAll(fs.createDocumentInputStream("Big")));
        }
    }

    @Test
    void propertySetGuidTextParsesBack() throws Exception {
        sheet.core.Guid guid = new sheet.core.Guid("D5CDD502-2E9C-101B-9397-08002B2CF9AE");
        assertEquals("D5CDD502-2E9C-101B-9397-08002B2CF9AE", guid.toString());
        assertTrue(new sheet.core.Guid(guid.toString()).equals(guid));
    }
}
