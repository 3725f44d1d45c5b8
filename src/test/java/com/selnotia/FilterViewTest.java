package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sheet.core.LicenseState;

/**
 * The drop-down of an autofilter column in a window: picking a value in its list hides the rows
 * that hold another value in that column.
 */
class FilterViewTest {
    JFrame frame;
    SpreadsheetView view;

    @BeforeEach
    void setUp() throws Exception {
        // the view is shown in a window: a run without a display (no Xvfb) skips the test
        assumeFalse(GraphicsEnvironment.isHeadless());
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        SwingUtilities.invokeAndWait(() -> {
            view = new SpreadsheetView();
            frame = new JFrame();
            frame.getContentPane().add(view);
            frame.setSize(640, 480);
            frame.setVisible(true);
        });
        settle();
    }

    @AfterEach
    void tearDown() throws Exception {
        if (frame != null)
            SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    void settle() throws Exception {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> { });
        }
    }

    interface Step {
        void run() throws Exception;
    }

    void onEventThread(Step step) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                step.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        settle();
    }

    void click(Component target, int x, int y) throws Exception {
        onEventThread(() -> {
            long when = System.currentTimeMillis();
            target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, when, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_RELEASED, when, 0, x, y, 1, false, MouseEvent.BUTTON1));
        });
    }

    JPopupMenu openList() {
        MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
        return path.length > 0 && path[0] instanceof JPopupMenu && ((JPopupMenu) path[0]).isVisible()
                ? (JPopupMenu) path[0] : null;
    }

    boolean[] hiddenRows() throws Exception {
        boolean[] hidden = new boolean[5];
        onEventThread(() -> {
            for (int r = 0; r < 5; r++)
                hidden[r] = view.m_bookModel.isRowHidden(r);
        });
        return hidden;
    }

    /** Fills A1:B5 with names and kinds b, a, b, c and turns the autofilter on there. */
    app.filter.FilterCollection filterNamesAndKinds() throws Exception {
        app.filter.FilterCollection[] filters = new app.filter.FilterCollection[1];
        onEventThread(() -> {
            view.getLock();
            view.m_bookModel.setEntry(0, 0, "name");
            view.m_bookModel.setEntry(0, 1, "kind");
            String[] kinds = {"b", "a", "b", "c"};
            for (int i = 0; i < 4; i++) {
                view.m_bookModel.setEntry(i + 1, 0, "n" + i);
                view.m_bookModel.setEntry(i + 1, 1, kinds[i]);
            }
            view.setSelection("A1:B5");
            filters[0] = view.m_bookModel.getSelectedRangeImpl().autoFilter();
            view.releaseLock();
        });
        return filters[0];
    }

    @Test
    void pickInColumnDropDownHidesOtherRows() throws Exception {
        Rectangle header = new Rectangle();
        filterNamesAndKinds();
        onEventThread(() -> view.rangeToPixels(0, 1, 0, 1, header));

        // the drop-down button sits in the bottom right corner of the header cell B1
        click(view, header.x + header.width - 4, header.y + header.height - 4);
        JPopupMenu list = openList();
        assertNotNull(list, "the filter drop-down of column B opens its list");
        Component items = list.getComponent(0);
        // (All), (Top 10...), (Custom...), then the column's values a, b, c
        int itemHeight = items.getHeight() / 6;

        // picking "b" (fifth entry) keeps rows 2 and 4 (1 and 3 zero based), hides the others
        click(items, 5, 4 * itemHeight + itemHeight / 2);
        assertNull(openList(), "picking a value closes the list");
        boolean[] hidden = hiddenRows();
        assertEquals("[false, false, true, false, true]", java.util.Arrays.toString(hidden));
    }

    @Test
    void aPickedValueKeepsItsColumnWhenAnotherColumnFilters() throws Exception {
        Rectangle header = new Rectangle();
        app.filter.FilterCollection[] filters = { filterNamesAndKinds() };
        onEventThread(() -> view.rangeToPixels(0, 1, 0, 1, header));
        click(view, header.x + header.width - 4, header.y + header.height - 4);
        Component items = openList().getComponent(0);
        int itemHeight = items.getHeight() / 6;
        // picking "c" (sixth entry) keeps only row 5 (4 zero based)
        click(items, 5, 5 * itemHeight + itemHeight / 2);
        assertEquals("[false, true, true, true, false]", java.util.Arrays.toString(hiddenRows()));

        // the kind column's list is rebuilt while the name column filters; the pick still
        // filters the kinds once the name column shows all again
        String[] listed = new String[1];
        onEventThread(() -> {
            view.getLock();
            filters[0].getFilter(0).apply("n3");
            if (filters[0].getFilter(1).getNumUniqueValues() == 1)
                listed[0] = filters[0].getFilter(1).getUniqueValue(0);
            filters[0].getFilter(0).showAll();
            view.releaseLock();
        });
        assertEquals("c", listed[0]);
        assertEquals("[false, true, true, true, false]", java.util.Arrays.toString(hiddenRows()));
    }
}
