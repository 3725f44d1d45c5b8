/*
 * Each test gets a fresh engine and its selection model, with the license expiry set ahead.
 * active() and walk() turn moves of the active cell into A1-style text. StateHook is a range hook
 * whose reported state the test changes between steps, and CellRange3 is checked for which
 * implementation it makes active. bookUnlocked() probes the book lock from a second thread after
 * each refused range call.
 */
package app.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pivot.PivotSelection;
import sheet.core.LicenseState;
import sheet.core.MutableText;

/**
 * The sheet view of a book worked on without a window: how the active cell walks through a
 * selection, and how freezing panes keeps the scrolled position. Rows and columns count from 0.
 */
class SheetViewRulesTest {
    BookEngine engine;
    SelectionModel selection;

    @BeforeEach
    void setUp() throws Exception {
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        engine = BookEngine.Factory.create();
        engine.initWorkbook();
        selection = engine.selection();
    }

    String active() {
        // The false argument gives A1-style names such as "B2", which the walk strings compare
        // against.
        return CopyUtil.formatRCNr(selection.getActiveRow(), selection.getActiveCol(), false);
    }

    /**
     * The result holds the starting cell and then the cell after each step, so it lists steps + 1
     * names.
     */
    String walk(boolean acrossFirst, boolean reverse, int steps) {
        StringBuilder cells = new StringBuilder(active());
        for (int i = 0; i < steps; i++) {
            selection.advanceActiveCell(acrossFirst, reverse);
            cells.append(' ').append(active());
        }
        return cells.toString();
    }

    @Test
    void activeCellWalksThroughTheSelection() throws Exception {
        engine.setSelection(1, 1, 2, 2);
        // The selection is B2:C3. Walking across first takes row by row and wraps to B2 after four
        // steps, so the next walk also starts at B2.
        assertEquals("B2 C2 B3 C3 B2", walk(true, false, 4));
        // Walking down first takes column by column.
        assertEquals("B2 B3 C2 C3 B2", walk(false, false, 4));
        // In reverse, B2 wraps back to C3 and then moves to B3.
        assertEquals("B2 C3 B3", walk(true, true, 2));
        // the selection itself stays as it was
        assertEquals(1, selection.getAreaCount());
        CellArea area = selection.getAreaConst(0);
        assertEquals(1, area.getRow1());
        assertEquals(2, area.getCol2());
    }

    @Test
    void freezingKeepsTheScrolledCorner() throws Exception {
        SheetView view = engine.getSSView();
        view.setTopRow(10);
        view.setLeftCol(3);
        assertEquals(10, view.getTopRow());
        assertEquals(3, view.getLeftCol());

        // Freezing 2 rows and 1 column below the top-left corner (10, 3) puts the frozen row at 10
        // + 2 = 12 and the frozen column at 3 + 1 = 4. The scrolled corner stays at row 10, column
        // 3.
        engine.freezePanes(10, 3, 2, 1, false);
        SheetViewState state = engine.sheetViewInfo();
        assertTrue(state.isFrozenPanes());
        assertEquals(12, state.getFrozenRow());
        assertEquals(4, state.getFrozenCol());
        assertEquals(10, state.getTopRowInUpperPane());
        assertEquals(3, state.getLeftColInLeftPane());

        engine.unfreezePanes();
        assertFalse(engine.sheetViewInfo().isFrozenPanes());
    }

    /** A hook on a range that reports the state it is given. */
    static class StateHook extends PivotSelection {
        /**
         * The field is left mutable so a test can change what the hook reports before the next
         * change to the range.
         */
        short state;

        StateHook(CellRange3 range, int state) {
            super(range);
            this.state = (short) state;
        }

        @Override
        public short checkSSRange() {
            return state;
        }
    }

    @Test
    void hooksAreCheckedAgainAfterEveryChangeOfTheRange() throws Exception {
        CellRange3 range = new CellRange3((Sheet) engine.sheet());
        StateHook hook = new StateHook(range, 0);
        range.addHook(hook);
        // With state 0 the range uses its default implementation.
        range.add(1, 1, 2, 2);
        assertSame(range.getDefaultImpl(), range.getActiveImpl());
        hook.state = 2;
        // State 2 switches the range to its exclusive hooks.
        range.add(3, 3, 4, 4);
        assertSame(range.getExclusiveHooks(), range.getActiveImpl());
        hook.state = 0;
        // Going back to 0 restores the default, which shows the choice is made again on each add.
        range.add(5, 5, 6, 6);
        assertSame(range.getDefaultImpl(), range.getActiveImpl());

        engine.setSelection(1, 1, 2, 2);
        engine.setSelection(3, 3, 4, 4);
        // After selections change, the hook-changing flag must be cleared again.
        assertFalse(selection.isHookChanging());
    }

    @Test
    void aSharedHookAfterAReplacingOneSharesBoth() throws Exception {
        CellRange3 range = new CellRange3((Sheet) engine.sheet());
        StateHook replacing = new StateHook(range, 2);
        StateHook shared = new StateHook(range, 1);
        range.addHook(replacing);
        // The replacing hook (2) is added first, then the shared one (1). The result is the shared
        // manager, with both delegates in the order they were added.
        range.addHook(shared);
        range.add(1, 1, 2, 2);
        CellRange3.SharedHookManager hooks = range.getSharedHooks();
        assertSame(hooks, range.getActiveImpl());
        assertEquals(2, hooks.delegateCount);
        assertSame(replacing.getSSRangeAPI(), hooks.delegates[0]);
        assertSame(shared.getSSRangeAPI(), hooks.delegates[1]);
    }

    /** Whether another thread can take the book's lock, which a refused range call must not keep. */
    boolean bookUnlocked() throws Exception {
        // If the book's lock is still held, getLock blocks here and the thread is still alive when
        // join's 5000 ms timeout ends.
        Thread other = new Thread(() -> {
            engine.getLock();
            engine.releaseLock();
        });
        // As a daemon, a thread stuck on the lock does not keep the JVM running.
        other.setDaemon(true);
        other.start();
        other.join(5000);
        return !other.isAlive();
    }

    @Test
    void removingTheOnlySheetOfARangeLeavesTheBookUnlocked() throws Exception {
        CellRange range = engine.getBook().getSheet(0).getRange(1, 1, 2, 2);
        // Removing the range's only sheet is refused with PasteError, and the range still has one
        // sheet.
        assertThrows(PasteError.class, () -> range.removeSheet(0));
        assertEquals(1, range.getSheetCount());
        assertTrue(bookUnlocked());
    }

    @Test
    void addingASheetOfAnotherBookLeavesTheBookUnlocked() throws Exception {
        BookEngine other = BookEngine.Factory.create();
        other.initWorkbook();
        CellRange range = engine.getBook().getSheet(0).getRange(1, 1, 2, 2);
        // A sheet from another book is refused with FormulaException, and the sheet count stays at
        // 1.
        assertThrows(FormulaException.class, () -> range.addSheet(other.getBook().getSheet(0)));
        assertEquals(1, range.getSheetCount());
        assertTrue(bookUnlocked());
    }

    @Test
    void anAdvancedFilterOverTwoAreasLeavesTheBookUnlocked() throws Exception {
        WorkSheet sheet = engine.getBook().getSheet(0);
        CellRange list = sheet.getRange(0, 0, 4, 1);
        CellRange twoAreas = sheet.getRange(6, 0, 7, 1);
        // twoAreas now covers rows 6–7 and 9–10. Using it as the criteria, and then as the copy
        // target, is refused each time.
        twoAreas.addArea(9, 0, 10, 1);
        assertThrows(FormulaException.class, () -> list.advancedFilter(twoAreas, false, false, null));
        assertTrue(bookUnlocked());
        CellRange criteria = sheet.getRange(6, 0, 7, 1);
        assertThrows(FormulaException.class, () -> list.advancedFilter(criteria, false, false, twoAreas));
        assertTrue(bookUnlocked());
    }

    @Test
    void anEntryOfSeveralCellsLeavesTheBookUnlocked() throws Exception {
        FilterableSheet range = (FilterableSheet) engine.getBook().getSheet(0).getRange(1, 1, 2, 2);
        // The range covers 2x2 cells, so reading or writing a single entry is refused, both for
        // the text form and for the MutableText form.
        assertThrows(PasteError.class, () -> range.getEntry());
        assertTrue(bookUnlocked());
        assertThrows(PasteError.class, () -> range.setEntry("1"));
        assertTrue(bookUnlocked());
        assertThrows(PasteError.class, () -> range.setEntry(new MutableText("1"), null));
        assertTrue(bookUnlocked());
    }

    @Test
    void anEntryRefusedOnAProtectedSheetLeavesTheBookUnlocked() throws Exception {
        engine.setEnableProtection(true);
        // With protection on, writing to B2 is refused with ProtectionException.
        assertThrows(ProtectionException.class, () -> engine.setEntry(1, 1, "1"));
        assertTrue(bookUnlocked());
    }
}
