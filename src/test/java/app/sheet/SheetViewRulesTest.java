package app.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sheet.core.LicenseState;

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
        // Names the cell A1-style, so row 1, column 1 is "B2".
        return CopyUtil.formatRCNr(selection.getActiveRow(), selection.getActiveCol(), false);
    }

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
        // Across first runs along the row, then down, and wraps from the last cell C3 back to B2.
        assertEquals("B2 C2 B3 C3 B2", walk(true, false, 4));
        assertEquals("B2 B3 C2 C3 B2", walk(false, false, 4));
        // Reversed, the walk from B2 wraps to C3 first.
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

        engine.freezePanes(10, 3, 2, 1, false);
        SheetViewState state = engine.sheetViewInfo();
        assertTrue(state.isFrozenPanes());
        // The split lies 2 rows below top row 10 and 1 column right of left column 3, giving 12
        // and 4.
        assertEquals(12, state.getFrozenRow());
        assertEquals(4, state.getFrozenCol());
        // Freezing leaves the upper pane scrolled where the view was.
        assertEquals(10, state.getTopRowInUpperPane());
        assertEquals(3, state.getLeftColInLeftPane());

        engine.unfreezePanes();
        assertFalse(engine.sheetViewInfo().isFrozenPanes());
    }
}
