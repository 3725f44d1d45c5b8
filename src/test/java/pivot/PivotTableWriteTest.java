package pivot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.sheet.BookEngine;

import sheet.core.LicenseState;

/**
 * A pivot table written to .xls: the table style level is kept with the auto format flag and an
 * index from which the level is read back (the classic layout without the flag), and the field
 * lists and data items name the fields by their positions in the source list.
 */
class PivotTableWriteTest {
    @TempDir
    Path dir;

    @BeforeEach
    void setUp() {
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
    }

    private PivotRange makePivot(BookEngine engine) throws Exception {
        engine.setText(0, 0, 0, "Region");
        engine.setText(0, 0, 1, "Sales");
        String[] regions = { "East", "West", "East", "North" };
        for (int i = 0; i < regions.length; i++) {
            engine.setText(0, i + 1, 0, regions[i]);
            engine.setNumber(0, i + 1, 1, 10 * (i + 1));
        }
        PivotView view = engine.getPivotRangeModel();
        PivotTableLocation location = view.getPivotRangeDef();
        location.getDataSourceInfo().setList("Sheet1!$A$1:$B$5");
        view.applyPivotRangeDef(location);
        location = view.getPivotRangeDef();
        location.setLocation(engine.getBook().getSheet(0), 0, 4);
        view.applyPivotRangeDef(location);
        engine.setActiveCell(0, 4);
        PivotRange table = view.getActivePivotRange();
        assertNotNull(table);
        table.getArea(new PivotRange.EArea((short) 1)).addField(table.getField("Region"));
        table.getArea(new PivotRange.EArea((short) 4)).addField(table.getField("Sales"));
        return table;
    }

    /** The body of the first record with the given id in the file's workbook stream. */
    private static byte[] record(File file, int id) throws Exception {
        try (POIFSFileSystem fs = new POIFSFileSystem(file, true);
                InputStream in = fs.createDocumentInputStream("Workbook")) {
            DataInputStream data = new DataInputStream(in);
            byte[] header = new byte[4];
            while (data.read(header) == 4) {
                int sid = (header[0] & 0xFF) | (header[1] & 0xFF) << 8;
                int length = (header[2] & 0xFF) | (header[3] & 0xFF) << 8;
                byte[] body = new byte[length];
                data.readFully(body);
                if (sid == id)
                    return body;
            }
        }
        throw new AssertionError("no record " + Integer.toHexString(id));
    }

    private static int word(byte[] body, int offset) {
        return (body[offset] & 0xFF) | (body[offset + 1] & 0xFF) << 8;
    }

    /** The level the stored word stands for, read as the pivot table reader reads it. */
    private static int levelOf(int word) {
        if ((word & 0x1000) == 0)
            return 0;
        if ((word & 0x15) == 0x15)
            return 21;
        return (word & 0xFF) + 1;
    }

    @Test
    void autoFormatLevelIsStoredWithTheTable() throws Exception {
        PivotRange.EAutoFormat[] formats = { PivotRange.EAutoFormat.eClassic, PivotRange.EAutoFormat.eReport5,
                PivotRange.EAutoFormat.eTable3, PivotRange.EAutoFormat.eNone };
        for (PivotRange.EAutoFormat format : formats) {
            BookEngine engine = BookEngine.Factory.create();
            engine.initWorkbook();
            PivotRange table = makePivot(engine);
            table.setAutoFormat(format);
            assertEquals(format, table.getAutoFormat());
            File file = dir.resolve("pivot" + format.getValue() + ".xls").toFile();
            engine.write(file.getPath(), (short) 11);
            // The view record (0x0810) holds the auto format word after its future record header
            // (8 bytes), its flags and a reserved word.
            int word = word(record(file, 0x0810), 12);
            assertEquals(format.getValue(), levelOf(word), "stored word " + Integer.toHexString(word));
        }
    }

    @Test
    void fieldsAreWrittenByTheirPositions() throws Exception {
        BookEngine engine = BookEngine.Factory.create();
        engine.initWorkbook();
        makePivot(engine);
        File file = dir.resolve("fields.xls").toFile();
        engine.write(file.getPath(), (short) 11);
        // The row field list (0xB4) names Region, the first column of the list.
        assertEquals(0, word(record(file, 0xB4), 0));
        // The data item (0xC5) sums (function 0) Sales, the second column.
        byte[] item = record(file, 0xC5);
        assertEquals(1, word(item, 0));
        assertEquals(0, word(item, 2));
    }

    @Test
    void aTableWithAFormatRuleReadsBackFromXls() throws Exception {
        BookEngine engine = BookEngine.Factory.create();
        engine.initWorkbook();
        makePivot(engine);
        app.sheet.Sheet sheet = ((app.sheet.Workbook) engine.book()).getSheetImpl(0);
        PivotRangeImpl range = sheet.getPivotRangeImpl(0);
        app.sheet.CellStyle bold = new app.sheet.CellStyle(sheet);
        bold.setIsFontBold(true);
        PivotArea area = range.makePivotArea();
        area.setField(0);
        range.createFormatRule(bold, area);
        File file = dir.resolve("format.xls").toFile();
        engine.write(file.getPath(), (short) 11);
        BookEngine back = BookEngine.Factory.create();
        back.readFromBlob(java.nio.file.Files.readAllBytes(file.toPath()));
        assertEquals(1, ((app.sheet.Workbook) back.book()).getSheetImpl(0).getPivotRangeImpl(0).getFormatRulesCount());
    }

    @Test
    void aCalculatedItemRuleForADataSourceFieldMatchesItsDataLines() throws Exception {
        BookEngine engine = BookEngine.Factory.create();
        engine.initWorkbook();
        PivotRange table = makePivot(engine);
        // Sales summed twice: the data field goes to the column axis, its lines hold the data items
        table.getArea(new PivotRange.EArea((short) 4)).addField(table.getField("Sales"));
        table.refresh();
        PivotRangeImpl range = ((app.sheet.Workbook) engine.book()).getSheetImpl(0).getPivotRangeImpl(0);
        assertEquals(0, range.getColumnAreaSet().getDataFieldPosition());
        // a calculated item rule with the cache field of Sales as its extra field, as read from .xls
        PivotRule rule = PivotRule.createCalculatedItemsRule(range.getCache());
        rule.setExtraFieldIndex(1);
        rule.finishFilters();
        assertEquals(true, rule.appliesTo(range, 0, 0));
    }
}
