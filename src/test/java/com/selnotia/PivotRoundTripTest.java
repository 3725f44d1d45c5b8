package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pivot.PivotRange;
import sheet.core.LicenseState;

/**
 * A laid-out pivot table written as .xls and read back shows the same labels, values and blank
 * cells, also after a refresh of the read table: with a row field, a column field and a sum; with
 * a caption for the empty cells and a number format on the sums; with a page field showing one
 * item.
 */
class PivotRoundTripTest {
    @TempDir
    Path dir;

    WorkBook book;
    BookPivotRange range;

    @BeforeEach
    void setUp() throws Exception {
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        book = new WorkBook();
        String[][] rows = { { "East", "Q1" }, { "West", "Q2" }, { "East", "Q2" }, { "North", "Q1" } };
        book.setText(0, 0, 0, "Region");
        book.setText(0, 0, 1, "Quarter");
        book.setText(0, 0, 2, "Sales");
        for (int i = 0; i < rows.length; i++) {
            book.setText(0, i + 1, 0, rows[i][0]);
            book.setText(0, i + 1, 1, rows[i][1]);
            book.setNumber(0, i + 1, 2, 10 * (i + 1));
        }
        // the table goes at G4 (room for a page field above)
        book.setSelection(3, 6, 3, 6);
        BookPivotRangeModel model = book.getPivotModel();
        model.setList("Sheet1!$A$1:$C$5");
        range = model.getActivePivotRange();
        range.addField("Region", range.getArea(BookPivotRange.row));
        range.addField("Sales", range.getArea(BookPivotRange.data));
    }

    /** Rows 1 to 10 from column G, each row's cells joined by '|'. */
    private static String cells(WorkBook book) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int r = 0; r < 10; r++) {
            for (int c = 6; c <= 9; c++)
                text.append(book.getText(0, r, c)).append('|');
            text.append('\n');
        }
        return text.toString();
    }

    /** Writes the book as .xls, reads it back and checks the cells, before and after a refresh. */
    private BookPivotRange roundTrip(String expected) throws Exception {
        String file = dir.resolve("pivot.xls").toString();
        book.write(file);
        WorkBook back = new WorkBook();
        back.read(file);
        // G8, inside the table written at G4.
        back.setSelection(7, 6, 7, 6);
        BookPivotRange backRange = back.getPivotModel().getActivePivotRange();
        assertNotNull(backRange);
        assertEquals(expected, cells(back));
        backRange.refresh();
        assertEquals(expected, cells(back));
        return backRange;
    }

    @Test
    void rowAndColumnFieldsKeepValuesAndBlankCells() throws Exception {
        range.addField("Quarter", range.getArea(BookPivotRange.column));
        range.refresh();
        // The substring runs from East to the line break after the grand total: "|100|" is five
        // characters, so + 6 takes in the '\n'. East has Q1 10 and Q2 30. Cells with no records
        // show nothing between bars.
        String made = cells(book);
        // rows East, North, West and the total; columns Q1, Q2 and the total
        assertEquals("East|10|30|40|\nNorth|40||40|\nWest||20|20|\n|50|50|100|\n",
                made.substring(made.indexOf("East"), made.indexOf("|100|") + 6));
        roundTrip(made);

        // The caption fills the empty cells, such as North's Q2.
        range.setMissingCaption(true, "-");
        range.refresh();
        made = cells(book);
        assertEquals(true, made.contains("North|40|-|40|"), made);
        assertEquals("-", roundTrip(made).getMissingCaption());

        // the sums' format comes back with the read table, also when their cells were given another
        range.getArea(BookPivotRange.data).getField(0).setNumberFormatting("0.00");
        // Rows 6 to 9, columns H to J are the sum cells, given General over the field's 0.00.
        book.setSelection(5, 7, 8, 9);
        RangeStyle style = book.getRangeStyle();
        style.setCustomFormat("General");
        book.setRangeStyle(style);
        BookPivotRange back = roundTrip(cells(book));
        assertEquals("0.00", back.getArea(BookPivotRange.data).getField(0).getNumberFormatting());
    }

    @Test
    void pageFieldKeepsItsItem() throws Exception {
        PivotRange table = range.getPivotRange();
        // As a page field, Quarter sits in the rows left free above G4. With Q2 chosen, only East
        // (30) and West (20) count, for a total of 50, and North drops out.
        table.getArea(PivotRange.EArea.page).addField(table.getField("Quarter"));
        table.getField("Quarter").setPage("Q2");
        range.refresh();
        String made = cells(book);
        assertEquals(true, made.contains("Quarter|Q2|"), made);
        assertEquals(true, made.contains("East|30|||\nWest|20|||\n|50|||"), made);
        BookPivotRange back = roundTrip(made);
        assertEquals("Q2", back.getPivotRange().getField("Quarter").getPage().getName());
    }
}
