package pivot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.sheet.BookEngine;

import sheet.core.LicenseState;
import sheet.core.SheetException;

/**
 * A pivot table made from a sheet list lays its lines out from the records: one row per item of
 * the row field with the sum (count, average) of its records and a grand total row, one column
 * per item of a column field, a subtotal line after each item of an outer row field, a page field
 * showing one item keeps only its records, a hidden item leaves its line and the totals, and a
 * refresh takes the changed source.
 */
class PivotCacheRefreshTest {
    BookEngine engine;

    @BeforeEach
    void setUp() throws Exception {
        // Thirty days ahead: 30 * 24 * 3600 * 1000 = 2,592,000,000 ms, past the int range, hence
        // the long literal.
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        engine = BookEngine.Factory.create();
        engine.initWorkbook();
        String[] head = { "Region", "Quarter", "Year", "Sales" };
        for (int c = 0; c < head.length; c++)
            engine.setText(0, 0, c, head[c]);
        String[][] rows = { { "East", "Q1", "Y1" }, { "West", "Q1", "Y1" }, { "East", "Q2", "Y2" },
                { "North", "Q2", "Y2" }, { "West", "Q2", "Y2" } };
        // Row 0 holds the headings, so record i goes to row i + 1.
        for (int i = 0; i < rows.length; i++) {
            for (int c = 0; c < 3; c++)
                engine.setText(0, i + 1, c, rows[i][c]);
            // Sales are 10, 20, 30, 40, 50; East gets 10 + 30 = 40, West 20 + 50 = 70, North 40,
            // all 150.
            engine.setNumber(0, i + 1, 3, 10 * (i + 1));
        }
    }

    /** A table at F4 from the list (room for a page field above); its row field Region and the sum of Sales. */
    private PivotRange makePivot() throws Exception {
        PivotView view = engine.getPivotRangeModel();
        PivotTableLocation location = view.getPivotRangeDef();
        location.getDataSourceInfo().setList("Sheet1!$A$1:$D$6");
        view.applyPivotRangeDef(location);
        // Read again so the location is set on the definition that now holds the source.
        location = view.getPivotRangeDef();
        // Zero-based row 3, column 5 is F4.
        location.setLocation(engine.getBook().getSheet(0), 3, 5);
        view.applyPivotRangeDef(location);
        // the active range is the one holding the active cell
        engine.setActiveCell(3, 5);
        PivotRange table = view.getActivePivotRange();
        assertNotNull(table);
        table.getArea(PivotRange.EArea.row).addField(table.getField("Region"));
        table.getArea(PivotRange.EArea.data).addField(table.getField("Sales"));
        table.refresh();
        return table;
    }

    /** The cells from column F on, row by row, each row's cells joined by '|'. */
    private String grid() throws Exception {
        StringBuilder text = new StringBuilder();
        // Rows 0 to 15, columns F to K; every cell is followed by '|', so an empty cell shows as
        // "||".
        for (int r = 0; r < 16; r++) {
            for (int c = 5; c <= 10; c++)
                text.append(engine.getText(0, r, c)).append('|');
            text.append('\n');
        }
        return text.toString();
    }

    private static void setFunction(PivotRange table, int function) throws Exception {
        PivotFieldApi item = table.getDataField().getSummary(0);
        DataFieldSettings settings = item.getSummaryFieldSettings();
        // Index 1 gives counts and 2 averages, as the expected cells below show.
        settings.setFunction(ArrayBase.s_functions[function]);
        // The changed settings take effect only when set back and the table refreshed.
        item.setSummaryFieldSettings(settings);
        table.refresh();
    }

    @Test
    void sumCountAveragePerRowItem() throws Exception {
        PivotRange table = makePivot();
        assertContains(grid(), "East|40|", "West|70|", "North|40|", "|150|");
        setFunction(table, 1);
        assertContains(grid(), "East|2|", "West|2|", "North|1|", "|5|");
        setFunction(table, 2);
        // Averages: East 40 / 2 = 20, West 70 / 2 = 35, North 40 / 1, overall 150 / 5 = 30.
        assertContains(grid(), "East|20|", "West|35|", "North|40|", "|30|");
    }

    @Test
    void columnFieldSplitsTheSums() throws Exception {
        PivotRange table = makePivot();
        table.getArea(PivotRange.EArea.column).addField(table.getField("Quarter"));
        table.refresh();
        // Q1 and Q2 columns, then the row totals; the grand total row last
        assertContains(grid(), "|Q1|Q2|", "East|10|30|40|", "West|20|50|70|", "North||40|40|", "|30|120|150|");
    }

    @Test
    void outerItemsGetSubtotalLines() throws Exception {
        PivotRange table = makePivot();
        table.getArea(PivotRange.EArea.row).addField(table.getField("Quarter"));
        table.refresh();
        // each region's quarters that occur, then the region's subtotal line
        assertContains(grid(), "East|Q1|10||||\n|Q2|30||||\n||40||||\nNorth|Q2|40||||\n||40||||\n"
                + "West|Q1|20||||\n|Q2|50||||\n||70||||\n||150||||\n");
    }

    @Test
    void pageFieldAndHiddenItemFilterTheRecords() throws Exception {
        PivotRange table = makePivot();
        table.getArea(PivotRange.EArea.page).addField(table.getField("Year"));
        // Only the three Y2 records stay: East 30, North 40, West 50, total 120.
        table.getField("Year").setPage("Y2");
        table.refresh();
        assertContains(grid(), "East|30|", "West|50|", "North|40|", "|120|");

        // The cast picks the overload; null shows all items again.
        table.getField("Year").setPage((FieldProperties) null);
        // The hidden item's 40 leaves the total too: 150 - 40 = 110.
        table.getField("Region").getItem("North").setVisibility(false);
        table.refresh();
        String cells = grid();
        assertContains(cells, "East|40|", "West|70|", "|110|");
        assertEquals(false, cells.contains("North"), cells);
    }

    @Test
    void refreshTakesTheChangedSource() throws Exception {
        PivotRange table = makePivot();
        // the new table took a sheet of its own, put before the list's
        int list = 0;
        while (!"Sheet1".equals(engine.getBook().getSheet(list).getName().toString()))
            list++;
        // East's first record goes from 10 to 100, so East is 100 + 30 = 130.
        engine.setNumber(list, 1, 3, 100);
        // The fourth record, the only North one, becomes South, so North drops out and the total
        // is 130 + 70 + 40 = 240.
        engine.setText(list, 4, 0, "South");
        table.refresh();
        String cells = grid();
        assertContains(cells, "East|130|", "West|70|", "South|40|", "|240|");
        assertEquals(false, cells.contains("North"), cells);
    }

    private static void assertContains(String cells, String... parts) {
        for (String part : parts)
            assertEquals(true, cells.contains(part), part + " in\n" + cells);
    }

    @Test
    void noActiveTableMeansNoFieldLabel() throws Exception {
        assertEquals(false, engine.getPivotRangeModel().isFieldLabelActive());
        assertEquals(false, engine.getBook().getGroup().hasLock());
    }

    @Test
    void refusedCallsReleaseTheBookLock() throws Exception {
        PivotRange table = makePivot();
        // A second Sales item gives the data field two items.
        table.getArea(PivotRange.EArea.data).addField(table.getField("Sales"));
        // the data field of two data items cannot be a page field
        assertThrows(PivotGenericException.class,
                () -> table.getArea(PivotRange.EArea.page).addField(table.getDataField()));
        PivotView view = engine.getPivotRangeModel();
        PivotTableLocation location = view.getPivotRangeDef();
        assertThrows(SheetException.class, () -> location.setLocation("((("));
        assertThrows(SheetException.class, () -> location.getOptions().setName(""));
        assertThrows(SheetException.class, () -> view.applyPivotRangeDef(null));
        assertThrows(SheetException.class, () -> view.getSelectedRange().group(null));
        // Each refused call above must have released the book lock.
        assertEquals(false, engine.getBook().getGroup().hasLock());
    }

    @Test
    void pageWrapCountAboveByteIsRefused() throws Exception {
        PivotTableOptions options = engine.getPivotRangeModel().getPivotRangeDef().getOptions();
        // 300 does not fit in a byte; the refused value leaves the count at 0.
        assertThrows(PivotTableException.class, () -> options.setPageWrapCount(300));
        assertEquals(0, options.getPageWrapCount());
    }
}
