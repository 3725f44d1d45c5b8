/*
 * Builds a five-record sheet of dates, quantities and sales, and makes a pivot table over it with
 * the dates on rows, the quantities on columns and the sales summed as data. The checks then group
 * the date field by calendar units and the quantity field by a numeric step. Results are read two
 * ways: as item lists through itemNames, and as cells at fixed positions that follow from the
 * table being placed at I1 in setUp. Some checks write the book to .xls in the JUnit temporary
 * directory and read it into a new WorkBook, which must select a cell of the table before its
 * pivot model returns the range. The last checks expect refused grouping calls to throw the
 * library's typed errors and, through assertBookUnlocked, a second thread to still be able to
 * write to the book afterwards.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pivot.FieldRangeGrouping;
import pivot.PivotFieldApi;
import sheet.core.GenericNumberType;
import sheet.core.LicenseState;
import sheet.core.StringException;
import sheet.core.TypedError;

/**
 * Grouping of pivot fields: a date field grouped by months (and years) lists the months, a number
 * field grouped by a step lists its ranges, the table sums the records under those items, and both
 * groupings are written to .xls and read back.
 */
class PivotGroupingTest {
    @TempDir
    Path dir;

    WorkBook book;

    @BeforeEach
    void setUp() throws Exception {
        // Pushes the licence expiry thirty days past now before any book is built; thirty days is
        // 2,592,000,000 ms, beyond the int maximum, so the 30L keeps the product in long
        // arithmetic.
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        book = new WorkBook();
        book.setText(0, 0, 0, "Date");
        book.setText(0, 0, 1, "Qty");
        book.setText(0, 0, 2, "Sales");
        // Records fill rows 1 to 5 under the header. The quantities run from 3 to 41, which the
        // numeric grouping later proposes as its start and end. The sales are 10 times the record
        // number: 10, 20, 30, 40, 50.
        String[] dates = { "1/5/2024", "1/20/2024", "2/3/2024", "3/9/2024", "3/30/2024" };
        double[] qty = { 3, 12, 15, 27, 41 };
        for (int i = 0; i < dates.length; i++) {
            // The dates go in through setEntry, as typed input, so the column is seen as dates:
            // createFieldGroupDef later reports a date grouping for it.
            book.setEntry(0, i + 1, 0, dates[i]);
            book.setNumber(0, i + 1, 1, qty[i]);
            book.setNumber(0, i + 1, 2, 10 * (i + 1));
        }
        // Selecting row 0, column 8 (I1) places the table to the right of the source columns; the
        // cell checks read row labels down column 8 from there.
        book.setSelection(0, 8, 0, 8);
        BookPivotRangeModel model = book.getPivotModel();
        // The source covers the header row and the five records, A1:C6.
        model.setList("Sheet1!$A$1:$C$6");
        BookPivotRange range = model.getActivePivotRange();
        assertNotNull(range);
        // Each field goes to one area: Date to rows, Qty to columns, Sales to data; the asserts
        // stop setup if addField gives back null.
        assertNotNull(range.addField("Date", range.getArea(BookPivotRange.row)));
        assertNotNull(range.addField("Qty", range.getArea(BookPivotRange.column)));
        assertNotNull(range.addField("Sales", range.getArea(BookPivotRange.data)));
        // This refresh lays out the ungrouped table before any grouping is applied.
        range.refresh();
    }

    /**
     * Collects a field's item names in item order; the list is empty for a field with no items.
     */
    private static List<String> itemNames(BookPivotField field) throws Exception {
        PivotFieldApi f = field.getPivotField();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < f.getItemCount(); i++)
            names.add(f.getItem(i).getName());
        return names;
    }

    /**
     * Date items: a before-start bucket named by the first date, all twelve months even though
     * only January to March hold records, and an after-end bucket named by the last date.
     */
    private static final List<String> MONTHS = List.of("<1/5/2024", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
            "Aug", "Sep", "Oct", "Nov", "Dec", ">3/30/2024");

    /**
     * Start 3, end 41 and step 10 give 3-12, 13-22, 23-32 and 33-42, the last one holding 41.
     * Around them sit a below-start bucket "<3" and an above-end bucket ">43".
     */
    private static final List<String> RANGES = List.of("<3", "3-12", "13-22", "23-32", "33-42", ">43");

    @Test
    void datesByMonthsAndNumbersByStepKeepTheirGroupsInXls() throws Exception {
        BookPivotRange range = book.getPivotModel().getActivePivotRange();
        PivotFieldApi date = range.getField("Date").getPivotField();
        // createFieldGroupDef proposes a grouping from the field's values: date type for Date, and
        // numeric for Qty with the lowest and highest quantities as start and end.
        FieldRangeGrouping months = date.createFieldGroupDef();
        assertEquals(FieldRangeGrouping.EType.eDate, months.getType());
        // a new date grouping takes the months, from the first date to the last
        assertTrue(months.isDateTypeEnabled(FieldRangeGrouping.EDateType.eMonths));
        date.applyFieldGroupDef(months);
        assertTrue(date.isGrouped());
        assertEquals(MONTHS, itemNames(range.getField("Date")));

        PivotFieldApi qty = range.getField("Qty").getPivotField();
        FieldRangeGrouping step = qty.createFieldGroupDef();
        assertEquals(FieldRangeGrouping.EType.eNumeric, step.getType());
        assertEquals(3, step.getInitialValue());
        assertEquals(41, step.getFinalValue());
        // With step 10, the proposed range 3 to 41 splits into the four inner ranges of RANGES.
        // Applying it changes the item list at once, without a refresh.
        step.setIncrement(10);
        qty.applyFieldGroupDef(step);
        assertEquals(RANGES, itemNames(range.getField("Qty")));

        String file = dir.resolve("grouped.xls").toString();
        book.write(file);
        WorkBook back = new WorkBook();
        back.read(file);
        // Selecting I3, a cell inside the table laid out from I1, is what lets getActivePivotRange
        // find the read table.
        back.setSelection(2, 8, 2, 8);
        BookPivotRange read = back.getPivotModel().getActivePivotRange();
        assertNotNull(read);
        assertEquals(MONTHS, itemNames(read.getField("Date")));
        assertEquals(RANGES, itemNames(read.getField("Qty")));
        // Sales sits in the data area, yet its field still lists the five distinct sales values as
        // items.
        assertEquals(List.of("10", "20", "30", "40", "50"), itemNames(read.getField("Sales")));
        // the read table refreshes: a changed source value moves its sum
        back.setNumber(0, 1, 2, 100);
        read.refresh();
        assertEquals("120", back.getText(0, 4, 9));
    }

    @Test
    void groupedFieldsSumTheirRecordsUnderTheGroupItems() throws Exception {
        BookPivotRange range = book.getPivotModel().getActivePivotRange();
        PivotFieldApi qty = range.getField("Qty").getPivotField();
        FieldRangeGrouping step = qty.createFieldGroupDef();
        // Step 10 from the proposed 3 to 41 yields the same ranges as RANGES.
        step.setIncrement(10);
        qty.applyFieldGroupDef(step);
        // a refresh keeps the ranges, beside the dates not yet grouped and once they are
        range.refresh();
        PivotFieldApi date = range.getField("Date").getPivotField();
        date.applyFieldGroupDef(date.createFieldGroupDef());
        range.refresh();
        // the months that hold records down column I, the ranges that do along row 4, and the
        // sales of each month and range where they cross; the totals last
        List<String> rows = new ArrayList<>();
        // Items that hold no records, such as Apr or "<3", take no line in the laid-out table.
        for (int r = 4; r <= 6; r++)
            rows.add(book.getText(0, r, 8));
        assertEquals(List.of("Jan", "Feb", "Mar"), rows);
        List<String> columns = new ArrayList<>();
        for (int c = 9; c <= 12; c++)
            columns.add(book.getText(0, 3, c));
        assertEquals(List.of("3-12", "13-22", "23-32", "33-42"), columns);
        // Jan with 3-12 is 10 + 20 = 30. Feb with 13-22 is the quantity-15 record, 30. Mar with
        // 23-32 is quantity 27, 40, and Mar with 33-42 is quantity 41, 50. Column 13 holds row
        // totals (Mar 40 + 50 = 90), and row 7 holds the grand total 10 + 20 + 30 + 40 + 50 = 150.
        assertEquals("30", book.getText(0, 4, 9));
        assertEquals("30", book.getText(0, 5, 10));
        assertEquals("40", book.getText(0, 6, 11));
        assertEquals("50", book.getText(0, 6, 12));
        assertEquals("90", book.getText(0, 6, 13));
        assertEquals("150", book.getText(0, 7, 13));
        // a larger source value moves the end: the ranges run on to it once, and its sales follow
        book.setNumber(0, 5, 1, 55);
        range.refresh();
        assertEquals(List.of("<3", "3-12", "13-22", "23-32", "33-42", "43-52", "53-62", ">63"),
                itemNames(range.getField("Qty")));
        assertEquals("53-62", book.getText(0, 3, 12));
        assertEquals("50", book.getText(0, 6, 12));
    }

    @Test
    void datesByMonthsQuartersAndYearsAddAFieldEachBeforeTheDates() throws Exception {
        BookPivotRange range = book.getPivotModel().getActivePivotRange();
        PivotFieldApi date = range.getField("Date").getPivotField();
        FieldRangeGrouping units = date.createFieldGroupDef();
        // Months are already enabled on a new date grouping; adding quarters and years gives three
        // units.
        units.setDateTypeEnabled(FieldRangeGrouping.EDateType.eQuarters, true);
        units.setDateTypeEnabled(FieldRangeGrouping.EDateType.eYears, true);
        date.applyFieldGroupDef(units);
        // the months stay on the field; the quarters and the years go to fields grouped on its
        // dates, which join the rows before it, the years first, and stay through a refresh
        assertEquals(MONTHS, itemNames(range.getField("Date")));
        // Three source fields plus two added ones. Field 4 is the years field, bucketed by the
        // same first and last dates as the months.
        assertEquals(5, range.getFieldCount());
        List<String> years = List.of("<1/5/2024", "2024", ">3/30/2024");
        assertEquals(years, itemNames(range.getField(4)));
        range.refresh();
        // The row area now holds three fields. The years label sits in column 8 and the months in
        // column 10, which leaves column 9 to the quarters field.
        assertEquals(3, range.getArea(BookPivotRange.row).getFieldCount());
        assertEquals("2024", book.getText(0, 4, 8));
        assertEquals("Jan", book.getText(0, 4, 10));

        String file = dir.resolve("years.xls").toString();
        book.write(file);
        WorkBook back = new WorkBook();
        back.read(file);
        back.setSelection(2, 8, 2, 8);
        BookPivotRange read = back.getPivotModel().getActivePivotRange();
        assertNotNull(read);
        assertEquals(5, read.getFieldCount());
        // Field 3, the other added field, keeps the name the library gave it through the .xls
        // round trip.
        assertEquals(range.getField(3).getName(), read.getField(3).getName());
        assertEquals(MONTHS, itemNames(read.getField("Date")));
        assertEquals(years, itemNames(read.getField(4)));
        assertEquals("2024", back.getText(0, 4, 8));
        assertEquals("Jan", back.getText(0, 4, 10));
    }

    /** Another thread can still change the book. */
    private void assertBookUnlocked() throws Exception {
        // If a refused call left the book locked, this write would block and the thread would
        // still be alive after the five-second join. Making it a daemon keeps such a stuck thread
        // from holding the JVM open. The write also sets the first record's sales to 15.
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
        assertFalse(other.isAlive());
    }

    @Test
    void dateCallsRefusedOnANumberGroupingLeaveTheBookUnlocked() throws Exception {
        BookPivotRange range = book.getPivotModel().getActivePivotRange();
        FieldRangeGrouping step = range.getField("Qty").getPivotField().createFieldGroupDef();
        // getDateTypeTitles applies to date groupings; on a numeric one it throws TypedError.
        assertThrows(TypedError.class, step::getDateTypeTitles);
        assertBookUnlocked();
    }

    @Test
    void aDateTypeIndexOutOfRangeLeavesTheBookUnlocked() throws Exception {
        BookPivotRange range = book.getPivotModel().getActivePivotRange();
        FieldRangeGrouping units = range.getField("Date").getPivotField().createFieldGroupDef();
        // A date-unit index below zero is refused with GenericNumberType.
        assertThrows(GenericNumberType.class, () -> units.isDateTypeEnabled(-1));
        assertBookUnlocked();
    }

    @Test
    void aStartThatIsNoDateLeavesTheBookUnlocked() throws Exception {
        BookPivotRange range = book.getPivotModel().getActivePivotRange();
        FieldRangeGrouping units = range.getField("Date").getPivotField().createFieldGroupDef();
        // "soon" cannot be read as a date, so setInitialValue throws StringException.
        assertThrows(StringException.class, () -> units.setInitialValue("soon"));
        assertBookUnlocked();
    }

    @Test
    void anEndThatIsNoNumberIsRefusedAsUnreadableText() throws Exception {
        BookPivotRange range = book.getPivotModel().getActivePivotRange();
        FieldRangeGrouping step = range.getField("Qty").getPivotField().createFieldGroupDef();
        assertThrows(StringException.class, () -> step.setFinalValue("many"));
        // The refused end leaves the proposed 41 in place.
        assertEquals(41, step.getFinalValue());
    }

    @Test
    void aNumberGroupingTakesAStartBelowZero() throws Exception {
        BookPivotRange range = book.getPivotModel().getActivePivotRange();
        FieldRangeGrouping step = range.getField("Qty").getPivotField().createFieldGroupDef();
        // The start is given as text and read as a number; -10, below every quantity, is accepted
        // as is.
        step.setInitialValue("-10");
        assertEquals(-10, step.getInitialValue());
    }
}
