/*
 * Builds a small Region/Sales list, puts a pivot table on it and checks that the table's cache and
 * layout survive being read back from .xls and .xlsx. The .xlsx cases let POI write a workbook
 * with a pivot table, then copy its zip entry by entry, swapping in a hand-written cache
 * definition and records and editing the table part, so the reader meets grouped fields, shared
 * items and formats that POI itself does not produce. Each test reads the file into a fresh
 * WorkBook, selects a cell of the table to get its active pivot range, and checks fields, items or
 * cell text.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.DataConsolidateFunction;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFPivotTable;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pivot.PivotFieldApi;
import pivot.PivotRange;
import pivot.PivotRangeImpl;
import pivot.SheetCache;
import sheet.core.LicenseState;

/**
 * A pivot table made from a sheet list: its cache takes the list's columns as fields and their
 * distinct values as items; written as .xls, the cache and the table's fields, areas and items
 * are read back; a cache and table of an .xlsx file are read with their shared items and records.
 */
class PivotCacheTest {
    /**
     * JUnit makes a new temporary directory for each test, so written files never meet across
     * tests.
     */
    @TempDir
    Path dir;

    /**
     * Built afresh by setUp before each test, already holding the list and a refreshed pivot
     * table.
     */
    WorkBook book;

    /**
     * Runs before every test: later steps rely on the table existing at E1 with Region on rows and
     * Sales as data.
     */
    @BeforeEach
    void setUp() throws Exception {
        // The product is set to count as licensed for 30 more days; the long literal keeps
        // 30*24*3600*1000 = 2,592,000,000 ms from overflowing int, whose limit is about
        // 2,147,000,000.
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        // The list fills A1:B6 of sheet 0: a header row and five records, with East and West each
        // twice, so the cache should hold three distinct regions.
        book = new WorkBook();
        book.setText(0, 0, 0, "Region");
        book.setText(0, 0, 1, "Sales");
        String[] regions = { "East", "West", "East", "North", "West" };
        double[] sales = { 10, 20, 30, 40, 50 };
        for (int i = 0; i < regions.length; i++) {
            book.setText(0, i + 1, 0, regions[i]);
            book.setNumber(0, i + 1, 1, sales[i]);
        }
        // the table goes at the selected cell
        book.setSelection(0, 4, 0, 4);
        // setList must run after the selection is set, since the table goes at the selected cell.
        BookPivotRangeModel model = book.getPivotModel();
        model.setList("Sheet1!$A$1:$B$6");
        // The active range exists only once a list is set; addField returns null on failure, hence
        // the checks.
        BookPivotRange range = model.getActivePivotRange();
        assertNotNull(range);
        assertNotNull(range.addField("Region", range.getArea(BookPivotRange.row)));
        assertNotNull(range.addField("Sales", range.getArea(BookPivotRange.data)));
        // Without the refresh the table's cells are not laid out on the sheet.
        range.refresh();
    }

    /**
     * A TreeSet gathers the names, so item order and any repeated name do not affect the
     * comparison with Set.of in checkTable.
     */
    private static Set<String> itemNames(PivotFieldApi field) throws Exception {
        Set<String> names = new TreeSet<>();
        for (int i = 0; i < field.getItemCount(); i++)
            names.add(field.getItem(i).getName());
        return names;
    }

    /**
     * Shared by the .xls and .xlsx tests: whatever the file format, the read table must match the
     * one setUp builds, with two fields, Region alone on rows, one data field and exactly the
     * three distinct regions as items.
     */
    private static void checkTable(BookPivotRange range) throws Exception {
        assertEquals(2, range.getFieldCount());
        assertEquals("Region", range.getField(0).getName());
        assertEquals("Sales", range.getField(1).getName());
        assertEquals(1, range.getArea(BookPivotRange.row).getFieldCount());
        assertEquals("Region", range.getArea(BookPivotRange.row).getField(0).getName());
        assertEquals(1, range.getArea(BookPivotRange.data).getFieldCount());
        // The items are read through the underlying PivotRange, not the book-level wrapper, so the
        // cache's own item list is what gets checked.
        PivotRange table = range.getPivotRange();
        assertEquals(Set.of("East", "West", "North"), itemNames(table.getField("Region")));
    }

    /**
     * Checks the table straight after setUp, with no file round trip, as the baseline the other
     * tests compare against.
     */
    @Test
    void cacheTakesColumnsAndDistinctItems() throws Exception {
        checkTable(book.getPivotModel().getActivePivotRange());
    }

    /**
     * Writes the book as .xls and reads it into a new WorkBook; only what the file holds can reach
     * the table read back.
     */
    @Test
    void xlsKeepsCacheAndTable() throws Exception {
        String file = dir.resolve("pivot.xls").toString();
        book.write(file);

        WorkBook back = new WorkBook();
        back.read(file);
        // E3 lies inside the table started at E1, so the read book can find its pivot range from
        // this selection.
        back.setSelection(2, 4, 2, 4);
        BookPivotRange range = back.getPivotModel().getActivePivotRange();
        assertNotNull(range);
        checkTable(range);
        RangeArea area = range.getRangeArea();
        // Column index 4 is E: the table keeps the place where setUp put it.
        assertEquals(4, area.getCol1());
    }

    /**
     * POI creates a valid .xlsx with a pivot table at E3, and its cache and records are then
     * replaced with fuller ones before the file is read.
     */
    @Test
    void xlsxCacheAndTableRead() throws Exception {
        ByteArrayOutputStream made = new ByteArrayOutputStream();
        // The sheet repeats the list of the book from setUp; row 0 of column B is written as text
        // because getNumber would not give the header.
        try (XSSFWorkbook poi = new XSSFWorkbook()) {
            XSSFSheet sheet = poi.createSheet("Sheet1");
            for (int r = 0; r < 6; r++) {
                Row row = sheet.createRow(r);
                row.createCell(0).setCellValue(book.getText(0, r, 0));
                if (r == 0)
                    row.createCell(1).setCellValue("Sales");
                else
                    row.createCell(1).setCellValue(book.getNumber(0, r, 1));
            }
            XSSFPivotTable table = sheet.createPivotTable(new AreaReference("A1:B6", SpreadsheetVersion.EXCEL2007),
                    new CellReference("E3"));
            table.addRowLabel(0);
            table.addColumnLabel(DataConsolidateFunction.SUM, 1);
            // The whole package goes to memory, so the zip can be rewritten entry by entry below.
            poi.write(made);
        }
        // the cache parts and the row field's items as a full writer gives them
        String ns = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
        // The definition lists Region's shared items in the order East, West, North, so the
        // records' x indexes point into this list.
        String definition = "<pivotCacheDefinition xmlns=\"" + ns + "\" xmlns:r=\"http://schemas.openxmlformats.org/"
                + "officeDocument/2006/relationships\" r:id=\"rId1\" refreshedBy=\"t\" refreshedDate=\"45000.5\" "
                + "createdVersion=\"3\" refreshedVersion=\"3\" minRefreshableVersion=\"3\" recordCount=\"5\">"
                + "<cacheSource type=\"worksheet\"><worksheetSource ref=\"A1:B6\" sheet=\"Sheet1\"/></cacheSource>"
                + "<cacheFields count=\"2\"><cacheField name=\"Region\" numFmtId=\"0\"><sharedItems count=\"3\">"
                + "<s v=\"East\"/><s v=\"West\"/><s v=\"North\"/></sharedItems></cacheField>"
                + "<cacheField name=\"Sales\" numFmtId=\"0\"><sharedItems containsSemiMixedTypes=\"0\" "
                + "containsString=\"0\" containsNumber=\"1\" minValue=\"10\" maxValue=\"50\"/></cacheField>"
                + "</cacheFields></pivotCacheDefinition>";
        // Each record holds a shared item index for Region and the Sales value; region {0,1,0,2,1}
        // and 10*(i+1) give East 10, West 20, East 30, North 40, West 50, the same as setUp.
        StringBuilder records = new StringBuilder("<pivotCacheRecords xmlns=\"" + ns + "\" count=\"5\">");
        int[] region = { 0, 1, 0, 2, 1 };
        for (int i = 0; i < 5; i++)
            records.append("<r><x v=\"").append(region[i]).append("\"/><n v=\"").append(10 * (i + 1)).append("\"/></r>");
        records.append("</pivotCacheRecords>");
        // The rewrite copies each entry under its own name, writing new content for the cache
        // parts and the table part and copying every other part unchanged.
        String file = dir.resolve("pivot.xlsx").toString();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(made.toByteArray()));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Each entry is written as a new ZipEntry with only its name, so sizes and checksums
            // of the old entry are not carried over to changed content.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                // The name is matched by suffix, so the entry's folder in the package does not
                // matter.
                if (entry.getName().endsWith("pivotCacheDefinition1.xml"))
                    out.write(definition.getBytes(StandardCharsets.UTF_8));
                else if (entry.getName().endsWith("pivotCacheRecords1.xml"))
                    out.write(records.toString().getBytes(StandardCharsets.UTF_8));
                else if (entry.getName().endsWith("pivotTable1.xml"))
                    out.write(new String(in.readAllBytes(), StandardCharsets.UTF_8)
                            .replaceFirst("<items count=\"6\">.*?</items>", "<items count=\"4\"><item x=\"0\"/>"
                                    + "<item x=\"1\"/><item x=\"2\"/><item t=\"default\"/></items>")
                            .getBytes(StandardCharsets.UTF_8));
                else
                    in.transferTo(out);
                // Each entry has to be closed before the next putNextEntry, or its data would run
                // into the next part.
                out.closeEntry();
            }
        }

        WorkBook read = new WorkBook();
        // readXLSX is used for this format, while .xls files go through read.
        read.readXLSX(file);
        read.setSelection(2, 4, 2, 4);
        BookPivotRange range = read.getPivotModel().getActivePivotRange();
        assertNotNull(range);
        checkTable(range);
    }

    /**
     * Reaches the cache under the public API; the cast holds only while getPivotRange returns a
     * PivotRangeImpl.API, otherwise it throws ClassCastException.
     */
    private static SheetCache cache(WorkBook book) throws Exception {
        return ((PivotRangeImpl.API) book.getPivotModel().getActivePivotRange().getPivotRange()).getPivotRangeImpl()
                .getCache();
    }

    /**
     * A name set as refreshedBy must come back from .xls unchanged and be replaced once the table
     * is refreshed.
     */
    @Test
    void xlsKeepsTheNameTheCacheWasRefreshedBy() throws Exception {
        cache(book).setRefreshedBy("Ann");
        String file = dir.resolve("refreshed.xls").toString();
        book.write(file);

        WorkBook back = new WorkBook();
        back.read(file);
        back.setSelection(2, 4, 2, 4);
        assertEquals("Ann", cache(back).getRefreshedBy());
        // a refresh is made by the current user
        back.getPivotModel().getActivePivotRange().refresh();
        // After a refresh the cache takes the JVM's user.name property, not the name it was read
        // with.
        assertEquals(System.getProperty("user.name"), cache(back).getRefreshedBy());
    }

    /**
     * A formula field built from a cache field joins the table as its third field and keeps its
     * formula through .xls.
     */
    @Test
    void calculatedFieldTakesFormulaOverCacheFields() throws Exception {
        BookPivotRange range = book.getPivotModel().getActivePivotRange();
        BookPivotField doubled = range.addFormulaField("Double", "=Sales*2");
        assertNotNull(doubled);
        assertEquals(3, range.getFieldCount());
        assertEquals("=Sales*2", range.getPivotRange().getField("Double").getFormula());
        // a name no cache field has, and the name of a source field, are refused
        assertEquals(null, range.addFormulaField("Triple", "=Cost*3"));
        assertEquals(null, range.addFormulaField("Sales", "=Sales*3"));
        assertEquals(3, range.getFieldCount());

        // written as .xls, the formula comes back naming its field
        String file = dir.resolve("calc.xls").toString();
        book.write(file);
        WorkBook back = new WorkBook();
        back.read(file);
        back.setSelection(2, 4, 2, 4);
        BookPivotRange backRange = back.getPivotModel().getActivePivotRange();
        assertNotNull(backRange);
        assertEquals("=Sales*2", backRange.getPivotRange().getField("Double").getFormula());
    }

    /**
     * Builds an hour-grouped date field by hand, since POI cannot write field groups, and checks
     * how records before the group's start are summed.
     */
    @Test
    void xlsxHourGroupingStartsAtItsAfternoonStartDate() throws Exception {
        ByteArrayOutputStream made = new ByteArrayOutputStream();
        try (XSSFWorkbook poi = new XSSFWorkbook()) {
            XSSFSheet sheet = poi.createSheet("Sheet1");
            Row head = sheet.createRow(0);
            head.createCell(0).setCellValue("Time");
            head.createCell(1).setCellValue("Sales");
            for (int r = 1; r <= 3; r++) {
                Row row = sheet.createRow(r);
                // The three times are 10/24 and 16/24 of a day after the base serial: one record
                // at 10 AM and two at 4 PM.
                row.createCell(0).setCellValue(45296 + (r == 1 ? 10 : 16) / 24.0);
                row.createCell(1).setCellValue(10 * r);
            }
            XSSFPivotTable table = sheet.createPivotTable(new AreaReference("A1:B4", SpreadsheetVersion.EXCEL2007),
                    new CellReference("E3"));
            table.addRowLabel(0);
            table.addColumnLabel(DataConsolidateFunction.SUM, 1);
            poi.write(made);
        }
        // the times grouped by hours from 3 PM on 1/5/2024: the 10 AM record falls before the start
        StringBuilder hours = new StringBuilder("<s v=\"&lt;1/5/2024\"/>");
        StringBuilder items = new StringBuilder("<items count=\"27\">");
        // 26 iterations give the hours 0 to 23 and then the after-end item, with nothing added at
        // i == 24 + 1; with the before-start item that makes 26 group items, and 26 table items
        // plus the default item make the 27 counted.
        for (int i = 0; i < 26; i++) {
            hours.append(i < 24 ? "<s v=\"" + i + "\"/>" : i == 24 ? "<s v=\"&gt;1/6/2024\"/>" : "");
            items.append("<item x=\"").append(i).append("\"/>");
        }
        String ns = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
        String definition = "<pivotCacheDefinition xmlns=\"" + ns + "\" xmlns:r=\"http://schemas.openxmlformats.org/"
                + "officeDocument/2006/relationships\" r:id=\"rId1\" refreshedBy=\"t\" refreshedDate=\"45000.5\" "
                + "createdVersion=\"3\" refreshedVersion=\"3\" minRefreshableVersion=\"3\" recordCount=\"3\">"
                + "<cacheSource type=\"worksheet\">"
                + "<worksheetSource ref=\"A1:B4\" sheet=\"Sheet1\"/></cacheSource><cacheFields count=\"2\">"
                + "<cacheField name=\"Time\" numFmtId=\"22\"><sharedItems containsSemiMixedTypes=\"0\" containsNonDate=\"0\" "
                + "containsDate=\"1\" containsString=\"0\" count=\"2\"><d v=\"2024-01-05T10:00:00\"/>"
                + "<d v=\"2024-01-05T16:00:00\"/></sharedItems><fieldGroup base=\"0\"><rangePr groupBy=\"hours\" "
                + "autoStart=\"0\" startDate=\"2024-01-05T15:00:00\" endDate=\"2024-01-06T00:00:00\"/>"
                + "<groupItems count=\"26\">" + hours + "</groupItems></fieldGroup></cacheField>"
                + "<cacheField name=\"Sales\" numFmtId=\"0\"><sharedItems containsSemiMixedTypes=\"0\" "
                + "containsString=\"0\" containsNumber=\"1\" minValue=\"10\" maxValue=\"30\"/></cacheField>"
                + "</cacheFields></pivotCacheDefinition>";
        // Record 0 points at the 10 AM shared item with Sales 10, and records 1 and 2 at the 4 PM
        // item with 20 and 30.
        String records = "<pivotCacheRecords xmlns=\"" + ns + "\" count=\"3\"><r><x v=\"0\"/><n v=\"10\"/></r>"
                + "<r><x v=\"1\"/><n v=\"20\"/></r><r><x v=\"1\"/><n v=\"30\"/></r></pivotCacheRecords>";
        String file = dir.resolve("hours.xlsx").toString();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(made.toByteArray()));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                if (entry.getName().endsWith("pivotCacheDefinition1.xml"))
                    out.write(definition.getBytes(StandardCharsets.UTF_8));
                else if (entry.getName().endsWith("pivotCacheRecords1.xml"))
                    out.write(records.getBytes(StandardCharsets.UTF_8));
                else if (entry.getName().endsWith("pivotTable1.xml"))
                    out.write(new String(in.readAllBytes(), StandardCharsets.UTF_8)
                            .replaceFirst("<items count=\"\\d+\">.*?</items>", items + "<item t=\"default\"/></items>")
                            .getBytes(StandardCharsets.UTF_8));
                else
                    in.transferTo(out);
                out.closeEntry();
            }
        }

        WorkBook read = new WorkBook();
        read.readXLSX(file);
        read.setSelection(2, 4, 2, 4);
        BookPivotRange range = read.getPivotModel().getActivePivotRange();
        assertNotNull(range);
        // The table is refreshed so its cells come from the cache groups, not from what POI laid
        // out.
        range.refresh();
        // Row 5 holds the before-start group with 10; row 6 holds hour 16 with 20 + 30 = 50.
        assertEquals("<1/5/2024", read.getText(0, 4, 4));
        assertEquals("10", read.getText(0, 4, 5));
        assertEquals("16", read.getText(0, 5, 4));
        assertEquals("50", read.getText(0, 5, 5));
    }

    @Test
    void xlsxDatesGroupedByYearsSumEachYear() throws Exception {
        // the dates 1/5/2023, 6/23/2023 and 2/3/2024 grouped by years
        String fields = "<cacheField name=\"Date\" numFmtId=\"14\"><sharedItems containsSemiMixedTypes=\"0\" "
                + "containsNonDate=\"0\" containsDate=\"1\" containsString=\"0\" count=\"3\">"
                + "<d v=\"2023-01-05T00:00:00\"/><d v=\"2023-06-23T00:00:00\"/><d v=\"2024-02-03T00:00:00\"/>"
                + "</sharedItems><fieldGroup base=\"0\"><rangePr groupBy=\"years\" startDate=\"2023-01-05T00:00:00\" "
                + "endDate=\"2024-02-04T00:00:00\"/><groupItems count=\"4\"><s v=\"&lt;1/5/2023\"/>"
                + "<s v=\"2023\"/><s v=\"2024\"/><s v=\"&gt;2/4/2024\"/></groupItems></fieldGroup>"
                + "</cacheField><cacheField name=\"Sales\" numFmtId=\"0\"><sharedItems containsSemiMixedTypes=\"0\" "
                + "containsString=\"0\" containsNumber=\"1\" minValue=\"10\" maxValue=\"30\"/>"
                + "</cacheField>";
        // Four group items, then the default item, give the count of 5.
        String items = "<items count=\"5\"><item x=\"0\"/><item x=\"1\"/><item x=\"2\"/><item x=\"3\"/>"
                + "<item t=\"default\"/></items>";
        WorkBook read = readPivotFile("years.xlsx", new Object[][] { { "Date", "Sales" }, { 44931, 10 },
                { 45100, 20 }, { 45325, 30 } }, fields,
                table -> table.replaceFirst("<items count=\"\\d+\">.*?</items>", items));
        // The first two dates fall in 2023 and sum 10 + 20 = 30; the third is alone in 2024 with
        // 30.
        assertEquals("2023", read.getText(0, 4, 4));
        assertEquals("30", read.getText(0, 4, 5));
        assertEquals("2024", read.getText(0, 5, 4));
        assertEquals("30", read.getText(0, 5, 5));
    }

    @Test
    void xlsxFormatAreaWithAnOffsetIsRead() throws Exception {
        String fields = "<cacheField name=\"Region\" numFmtId=\"0\"><sharedItems count=\"2\"><s v=\"East\"/>"
                + "<s v=\"West\"/></sharedItems></cacheField><cacheField name=\"Sales\" numFmtId=\"0\">"
                + "<sharedItems containsSemiMixedTypes=\"0\" containsString=\"0\" containsNumber=\"1\" "
                + "minValue=\"10\" maxValue=\"20\"/></cacheField>";
        // a bold format on the table's first data cell, placed by its offset
        String formats = "</dataFields><formats count=\"1\"><format dxfId=\"0\"><pivotArea outline=\"0\" "
                + "fieldPosition=\"0\" offset=\"A1\"/></format></formats>";
        // The same operator runs on both the table part and the styles part: each replacement
        // finds its text in only one of them, the items and formats in the table and the dxf list
        // in styles.
        WorkBook read = readPivotFile("offset.xlsx", new Object[][] { { "Region", "Sales" }, { "East", 10 },
                { "West", 20 } }, fields,
                part -> part.replaceFirst("<items count=\"\\d+\">.*?</items>", "<items count=\"3\"><item x=\"0\"/>"
                                + "<item x=\"1\"/><item t=\"default\"/></items>")
                        .replace("</dataFields>", formats)
                        .replace("</cellXfs>", "</cellXfs><dxfs count=\"1\"><dxf><font><b/></font></dxf></dxfs>"));
        // The format must not disturb the table: East stays at E5 and West's 20 at F6.
        assertEquals("East", read.getText(0, 4, 4));
        assertEquals("20", read.getText(0, 5, 5));
    }

    @Test
    void xlsxNumbersGroupedByAStepSumEachRange() throws Exception {
        // the quantities 4, 5 and 25 grouped by tens from 0
        String fields = "<cacheField name=\"Qty\" numFmtId=\"0\"><sharedItems containsSemiMixedTypes=\"0\" "
                + "containsString=\"0\" containsNumber=\"1\" containsInteger=\"1\" minValue=\"4\" "
                + "maxValue=\"25\" count=\"3\"><n v=\"4\"/><n v=\"5\"/><n v=\"25\"/></sharedItems>"
                + "<fieldGroup base=\"0\"><rangePr autoStart=\"0\" autoEnd=\"0\" startNum=\"0\" "
                + "endNum=\"30\" groupInterval=\"10\"/><groupItems count=\"5\"><s v=\"&lt;0\"/>"
                + "<s v=\"0-9\"/><s v=\"10-19\"/><s v=\"20-29\"/><s v=\"&gt;30\"/></groupItems>"
                + "</fieldGroup></cacheField><cacheField name=\"Sales\" numFmtId=\"0\"><sharedItems "
                + "containsSemiMixedTypes=\"0\" containsString=\"0\" containsNumber=\"1\" minValue=\"10\" "
                + "maxValue=\"30\"/></cacheField>";
        // Five group items plus the default item, six in all.
        StringBuilder items = new StringBuilder("<items count=\"6\">");
        for (int i = 0; i < 5; i++)
            items.append("<item x=\"").append(i).append("\"/>");
        items.append("<item t=\"default\"/></items>");
        WorkBook read = readPivotFile("steps.xlsx", new Object[][] { { "Qty", "Sales" }, { 4, 10 }, { 5, 20 },
                { 25, 30 } }, fields,
                table -> table.replaceFirst("<items count=\"\\d+\">.*?</items>", items.toString()));
        // 4 and 5 both fall in 0-9 and sum 10 + 20 = 30; 25 falls in the third group with 30.
        assertEquals("0-9", read.getText(0, 4, 4));
        assertEquals("30", read.getText(0, 4, 5));
        assertEquals("20-30", read.getText(0, 5, 4));
        assertEquals("30", read.getText(0, 5, 5));
    }

    /**
     * Reads an .xlsx file with a list (a label and a number a row) and a pivot table on it at E3 (rows by the
     * first column, the sum of the second), made by POI with a cache of the given fields, one record a list
     * row, and its table and style parts edited; the table is selected and refreshed.
     */
    private WorkBook readPivotFile(String name, Object[][] rows, String fields, UnaryOperator<String> tableAndStyles)
            throws Exception {
        // The list's cells are A1 to B of the last row; four rows, for example, give A1:B4 and
        // three records.
        String ref = "A1:B" + rows.length;
        String ns = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
        String definition = "<pivotCacheDefinition xmlns=\"" + ns + "\" xmlns:r=\"http://schemas.openxmlformats.org/"
                + "officeDocument/2006/relationships\" r:id=\"rId1\" refreshedBy=\"t\" refreshedDate=\"45000.5\" "
                + "createdVersion=\"3\" refreshedVersion=\"3\" minRefreshableVersion=\"3\" recordCount=\""
                + (rows.length - 1) + "\"><cacheSource type=\"worksheet\"><worksheetSource ref=\"" + ref
                + "\" sheet=\"Sheet1\"/></cacheSource><cacheFields count=\"2\">" + fields
                + "</cacheFields></pivotCacheDefinition>";
        // Record r points at shared item r - 1, so the cache fields must list one shared item per
        // list row, in row order, for each label to land on its own row.
        StringBuilder records = new StringBuilder("<pivotCacheRecords xmlns=\"" + ns + "\" count=\"" + (rows.length - 1)
                + "\">");
        for (int r = 1; r < rows.length; r++)
            records.append("<r><x v=\"").append(r - 1).append("\"/><n v=\"").append(rows[r][1]).append("\"/></r>");
        records.append("</pivotCacheRecords>");
        ByteArrayOutputStream made = new ByteArrayOutputStream();
        try (XSSFWorkbook poi = new XSSFWorkbook()) {
            XSSFSheet sheet = poi.createSheet("Sheet1");
            // A String value becomes a text cell and any other value must be a Number; anything
            // else would throw ClassCastException.
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < 2; c++) {
                    if (rows[r][c] instanceof String)
                        row.createCell(c).setCellValue((String) rows[r][c]);
                    else
                        row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
                }
            }
            // Same layout in every call: rows by column A and the sum of column B, at E3.
            XSSFPivotTable table = sheet.createPivotTable(new AreaReference(ref, SpreadsheetVersion.EXCEL2007),
                    new CellReference("E3"));
            table.addRowLabel(0);
            table.addColumnLabel(DataConsolidateFunction.SUM, 1);
            poi.write(made);
        }
        // The name lets each test write its own file in the temporary directory.
        String file = dir.resolve(name).toString();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(made.toByteArray()));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Same entry-by-entry rewrite as the earlier tests, with the table and style edits
            // left to the caller's operator.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                String part = entry.getName();
                if (part.endsWith("pivotCacheDefinition1.xml"))
                    out.write(definition.getBytes(StandardCharsets.UTF_8));
                else if (part.endsWith("pivotCacheRecords1.xml"))
                    out.write(records.toString().getBytes(StandardCharsets.UTF_8));
                else if (part.endsWith("pivotTable1.xml") || part.endsWith("styles.xml"))
                    out.write(tableAndStyles.apply(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                            .getBytes(StandardCharsets.UTF_8));
                else
                    in.transferTo(out);
                // Closing each entry ends its data before the next one starts.
                out.closeEntry();
            }
        }

        WorkBook read = new WorkBook();
        read.readXLSX(file);
        // E3 is the table's corner cell, which selects its pivot range in the read book.
        read.setSelection(2, 4, 2, 4);
        BookPivotRange range = read.getPivotModel().getActivePivotRange();
        assertNotNull(range);
        // Refreshed here so every caller reads cells laid out from the edited cache and table.
        range.refresh();
        return read;
    }
}
