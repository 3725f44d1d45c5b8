package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sheet.core.LicenseState;

/**
 * A pivot table driven through the public pivot API: the data area's fields are its data items,
 * whose function and name are set on them; several data items lay out as columns or, with data on
 * rows, as row lines; an item of a page field hidden leaves its records out of the lines and the
 * totals, also after .xls; a refresh of the read table takes a changed source value from the list
 * sheet.
 */
class PivotApiTest {
    @TempDir
    Path dir;

    WorkBook book;

    @BeforeEach
    void setUp() throws Exception {
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        book = new WorkBook();
        String[] head = { "Region", "Quarter", "Sales", "Qty" };
        for (int c = 0; c < head.length; c++)
            book.setText(0, 0, c, head[c]);
        String[][] rows = { { "East", "Q1" }, { "West", "Q1" }, { "East", "Q2" }, { "North", "Q2" }, { "West", "Q2" } };
        for (int i = 0; i < rows.length; i++) {
            book.setText(0, i + 1, 0, rows[i][0]);
            book.setText(0, i + 1, 1, rows[i][1]);
            book.setNumber(0, i + 1, 2, 10 * (i + 1));
            book.setNumber(0, i + 1, 3, i + 1);
        }
    }

    /** Rows 1 to 14 of the sheet from column F, each row's cells joined by '|'. */
    private static String cells(WorkBook book, int sheet) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int r = 0; r < 14; r++) {
            for (int c = 5; c <= 8; c++)
                text.append(book.getText(sheet, r, c)).append('|');
            text.append('\n');
        }
        return text.toString();
    }

    private static void assertContains(String cells, String... parts) {
        for (String part : parts)
            assertEquals(true, cells.contains(part), part + " in\n" + cells);
    }

    @Test
    void dataItemsTakeTheirFunctionsAndGoToRows() throws Exception {
        // the table at F4 of the list's sheet
        book.setSelection(3, 5, 3, 5);
        BookPivotRangeModel model = book.getPivotModel();
        model.setList("Sheet1!$A$1:$D$6");
        BookPivotRange range = model.getActivePivotRange();
        assertNotNull(range.addField("Region", range.getArea(BookPivotRange.row)));
        assertNotNull(range.addField("Sales", range.getArea(BookPivotRange.data)));
        assertNotNull(range.addField("Qty", range.getArea(BookPivotRange.data)));
        BookPivotArea data = range.getArea(BookPivotRange.data);
        assertEquals(2, data.getFieldCount());
        BookPivotField sales = data.getField(0);
        BookPivotField qty = data.getField(1);
        assertEquals(true, sales.isSummarizeField());
        assertEquals(BookPivotField.SummarizeCalcSum, sales.getSummarizeFieldCalcType());
        sales.setSummarizeFieldCalcType(BookPivotField.SummarizeCalcMax, "MaxS");
        qty.setSummarizeFieldCalcType(BookPivotField.SummarizeCalcMin, "MinQ");
        assertEquals(BookPivotField.SummarizeCalcMax, data.getField(0).getSummarizeFieldCalcType());
        assertEquals("MinQ", data.getField(1).getName());
        range.refresh();
        // one column per data item, the grand total row last
        String columns = cells(book, 0);
        assertContains(columns, "|MaxS|MinQ|", "East|30|1|", "North|40|4|", "West|50|2|", "|50|1|");
        assertEquals(1, range.getArea(BookPivotRange.column).getFieldCount());

        range.setDataOnRow(true);
        range.refresh();
        // one line per data item under each region, then the grand total lines
        assertEquals(2, range.getArea(BookPivotRange.row).getFieldCount());
        assertEquals(0, range.getArea(BookPivotRange.column).getFieldCount());
        assertContains(cells(book, 0), "East|MaxS|30||\n|MinQ|1||\nNorth|MaxS|40||\n|MinQ|4||\n"
                + "West|MaxS|50||\n|MinQ|2||\n||50||\n||1||\n");

        range.setDataOnRow(false);
        range.refresh();
        assertEquals(columns, cells(book, 0));
    }

    @Test
    void hiddenPageItemAndRefreshAfterXls() throws Exception {
        BookPivotRangeModel model = book.getPivotModel();
        model.setList("Sheet1!$A$1:$D$6");
        // the table goes on a sheet of its own, before the list's; placed at F4 of it
        model.setLocation(0, 3, 5);
        assertEquals("Sheet1", book.getSheetName(1));
        book.setSheet(0);
        book.setSelection(3, 5, 3, 5);
        BookPivotRange range = model.getActivePivotRange();
        range.addField("Region", range.getArea(BookPivotRange.row));
        BookPivotField quarter = range.addField("Quarter", range.getArea(BookPivotRange.page));
        range.addField("Sales", range.getArea(BookPivotRange.data));
        // Q1 hidden: its records leave the lines and the total
        quarter.setFieldItemHidden(0, false);
        assertEquals(false, quarter.isFieldItemHidden(0));
        range.refresh();
        String shown = cells(book, 0);
        assertContains(shown, "Quarter|", "East|30|", "North|40|", "West|50|", "|120|");

        String file = dir.resolve("pivot.xls").toString();
        book.write(file);
        WorkBook back = new WorkBook();
        back.read(file);
        assertEquals(shown, cells(back, 0));
        back.setSheet(0);
        back.setSelection(7, 5, 7, 5);
        BookPivotRangeModel backModel = back.getPivotModel();
        BookPivotRange backRange = backModel.getActivePivotRange();
        assertNotNull(backRange);
        // East Q2 from 30 to 35 on the list's sheet; East Q1 stays hidden
        back.setNumber(1, 3, 2, 35);
        backModel.refreshRange(backRange);
        assertContains(cells(back, 0), "East|35|", "North|40|", "West|50|", "|125|");
    }

    @Test
    void oneFieldSummarizedTwiceGivesTwoDataItems() throws Exception {
        book.setSelection(3, 5, 3, 5);
        BookPivotRangeModel model = book.getPivotModel();
        model.setList("Sheet1!$A$1:$D$6");
        BookPivotRange range = model.getActivePivotRange();
        range.addField("Region", range.getArea(BookPivotRange.row));
        range.addField("Sales", range.getArea(BookPivotRange.data));
        range.addField("Sales", range.getArea(BookPivotRange.data));
        BookPivotArea data = range.getArea(BookPivotRange.data);
        assertEquals(2, data.getFieldCount());
        data.getField(0).setSummarizeFieldCalcType(BookPivotField.SummarizeCalcSum, "SumS");
        data.getField(1).setSummarizeFieldCalcType(BookPivotField.SummarizeCalcCount, "CountS");
        assertEquals(BookPivotField.SummarizeCalcSum, data.getField(0).getSummarizeFieldCalcType());
        assertEquals(BookPivotField.SummarizeCalcCount, data.getField(1).getSummarizeFieldCalcType());
        assertEquals("CountS", data.getField(1).getName());
        range.refresh();
        assertContains(cells(book, 0), "|SumS|CountS|", "East|40|2|", "North|40|1|", "West|70|2|", "|150|5|");
    }

    @Test
    void pageFieldsWithNoRoomAboveTheTableLeaveItsBody() throws Exception {
        // the table at F1: two page fields do not fit above it
        book.setSelection(0, 5, 0, 5);
        BookPivotRangeModel model = book.getPivotModel();
        model.setList("Sheet1!$A$1:$D$6");
        BookPivotRange range = model.getActivePivotRange();
        range.addField("Region", range.getArea(BookPivotRange.row));
        range.addField("Quarter", range.getArea(BookPivotRange.page));
        range.addField("Qty", range.getArea(BookPivotRange.page));
        range.addField("Sales", range.getArea(BookPivotRange.data));
        range.refresh();
        assertContains(cells(book, 0), "East|40|", "North|40|", "West|70|", "|150|");
    }

    @Test
    void sixHundredColumnItemsKeepTheirValues() throws Exception {
        book.setText(0, 0, 10, "Key");
        book.setText(0, 0, 11, "One");
        for (int i = 0; i < 600; i++) {
            book.setNumber(0, i + 1, 10, i);
            book.setNumber(0, i + 1, 11, 1);
        }
        BookPivotRangeModel model = book.getPivotModel();
        model.setList("Sheet1!$K$1:$L$601");
        // the table at A4 of a sheet of its own: the keys in row 5, their sums in row 6
        model.setLocation(0, 3, 0);
        book.setSheet(0);
        book.setSelection(3, 0, 3, 0);
        BookPivotRange range = model.getActivePivotRange();
        range.addField("Key", range.getArea(BookPivotRange.column));
        range.addField("One", range.getArea(BookPivotRange.data));
        range.refresh();
        for (int c = 1; c <= 600; c++)
            assertEquals("1", book.getText(0, 5, c), "column " + c);
        assertEquals("600", book.getText(0, 5, 601));
    }

    /** Another thread sets Sheet1!C2 to 15 within five seconds: the book is not left locked. */
    void assertAnotherThreadChangesTheBook() throws Exception {
        Thread other = new Thread(() -> {
            try {
                book.setNumber(0, 1, 2, 15);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        other.setDaemon(true);
        other.start();
        other.join(5000);
        assertEquals(false, other.isAlive());
    }

    @Test
    void refusedCallsLeaveTheBookUnlocked() throws Exception {
        BookPivotRangeModel model = book.getPivotModel();
        assertThrows(Exception.class, () -> model.setList("Sheet1!$A$1:"));
        book.setSelection(3, 5, 3, 5);
        model.setList("Sheet1!$A$1:$D$6");
        BookPivotRange range = model.getActivePivotRange();
        range.addField("Region", range.getArea(BookPivotRange.row));
        range.addField("Sales", range.getArea(BookPivotRange.data));
        // the empty name is refused
        range.getArea(BookPivotRange.data).getField(0).setSummarizeFieldCalcType(BookPivotField.SummarizeCalcMax, "");
        // another thread can still change the book
        assertAnotherThreadChangesTheBook();
        assertEquals("15", book.getText(0, 1, 2));
    }

    @Test
    void getPivotDataOnAnotherSheetReadsTheTable() throws Exception {
        book.setSelection(3, 5, 3, 5);
        BookPivotRangeModel model = book.getPivotModel();
        model.setList("Sheet1!$A$1:$D$6");
        BookPivotRange range = model.getActivePivotRange();
        range.addField("Region", range.getArea(BookPivotRange.row));
        range.addField("Quarter", range.getArea(BookPivotRange.column));
        range.addField("Sales", range.getArea(BookPivotRange.data));
        range.refresh();
        // East's total and the grand total, read from a sheet after the table's
        book.insertSheets(1, 1);
        book.setFormula(1, 0, 0, "GETPIVOTDATA(\"Sales\",Sheet1!$F$4,\"Region\",\"East\")");
        book.setFormula(1, 1, 0, "GETPIVOTDATA(\"Sales\",Sheet1!$G$6)");
        assertEquals("40", book.getText(1, 0, 0));
        assertEquals("150", book.getText(1, 1, 0));
    }

    @Test
    void baseFieldAndItemIndexesOutOfRangeAreRefusedAndLeaveTheBookUnlocked() throws Exception {
        book.setSelection(3, 5, 3, 5);
        BookPivotRangeModel model = book.getPivotModel();
        model.setList("Sheet1!$A$1:$D$6");
        BookPivotRange range = model.getActivePivotRange();
        range.addField("Region", range.getArea(BookPivotRange.row));
        range.addField("Sales", range.getArea(BookPivotRange.data));
        pivot.DataFieldSettings settings = range.getArea(BookPivotRange.data).getField(0).getPivotField()
                .getSummaryFieldSettings();
        // the four fields of the list are the base fields; with none chosen there are no base items
        assertEquals(4, settings.getBaseFieldCount());
        assertEquals(null, settings.getCurrentBaseField());
        assertEquals(0, settings.getBaseItemCount());
        assertThrows(sheet.core.EGeneric.class, () -> settings.getBaseField(4));
        assertThrows(sheet.core.EGeneric.class, () -> settings.getBaseItem(0));
        assertAnotherThreadChangesTheBook();
    }
}
