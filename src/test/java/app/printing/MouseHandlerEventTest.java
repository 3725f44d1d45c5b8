/*
 * Tests the mouse handling of the printing package in two ways. A MouseHandler bound to a fake
 * host records the edit events it fires. A real spreadsheet view shown in a JFrame receives
 * synthetic mouse events on its sheet tabs. Host stands in for the view's adapter: it reports a
 * fixed mouse position and a settable button and collects every fired event. The tab test runs its
 * Swing work on the event thread and is skipped when there is no display.
 */
package app.printing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import app.edit.EditEvent;
import app.sheet.SheetView;

import com.selnotia.SpreadsheetView;

import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import sheet.core.LicenseState;

/**
 * A tool with a context hands its presses, releases and double clicks to the listeners of the
 * view as edit events, made by its createAction; a tool without one, or a view nobody listens to,
 * fires nothing. A sheet tab dragged out of the tabs and released there moves nothing.
 */
class MouseHandlerEventTest {

    static class Host extends NullViewAdapter {
        /**
         * Every event that reaches fireUIEvent is kept here in order, so tests can check count,
         * kind and fields.
         */
        final List<EditEvent> fired = new ArrayList<>();
        /**
         * Turning this off makes wantsUIEvents false, which the test uses to show a tool then
         * fires nothing and reports the press as unhandled.
         */
        boolean listening = true;
        /**
         * The value getMouseButton reports; the test sets 3 for right-button events and 1 for
         * left-button ones.
         */
        int button = 1;

        @Override
        public boolean wantsUIEvents() {
            return listening;
        }

        @Override
        public void fireUIEvent(EditEvent event) {
            fired.add(event);
        }

        @Override
        public int getMouseButton() {
            return button;
        }

        @Override
        public int getMouseX() {
            // The fixed position 40, 25 is asserted as the coordinates of each fired event.
            return 40;
        }

        @Override
        public int getMouseY() {
            return 25;
        }
    }

    /**
     * A distinct subclass lets the test prove each event was built by the tool's createAction
     * override rather than some default.
     */
    static class OwnEvent extends EditEvent {
        OwnEvent(Object source, EAction action) {
            super(source, action);
        }
    }

    @Test
    void toolFiresEventsOfItsContext() {
        Host host = new Host();
        BaseView view = new BaseView(null, host) {
        };
        OverlayDispatcher dispatcher = new OverlayDispatcher(view);
        EditEvent.EContext context = new EditEvent.EContext();
        MouseHandler tool = new MouseHandler(dispatcher, (short) 0, false, context) {
            @Override
            protected EditEvent createAction(EditEvent.EAction eType) {
                return new OwnEvent(this, eType);
            }
        };

        // With button 3, down and up are expected to fire right-button events; the double click
        // after switching to 1 fires a left one.
        host.button = 3;
        assertTrue(tool.down());
        assertTrue(tool.up());
        host.button = 1;
        assertTrue(tool.dblClk());

        assertEquals(3, host.fired.size());
        assertSame(EditEvent.eActionRBtnDown, host.fired.get(0).m_eAction);
        assertSame(EditEvent.eActionRBtnUp, host.fired.get(1).m_eAction);
        assertSame(EditEvent.eActionLBtnDblClk, host.fired.get(2).m_eAction);
        for (EditEvent event : host.fired) {
            assertTrue(event instanceof OwnEvent);
            assertSame(tool, event.m_source);
            assertSame(context, event.m_eContext);
            assertEquals(40, event.m_x);
            assertEquals(25, event.m_y);
        }

        // no context, or nobody listening: the press is left to the tool
        MouseHandler plain = new MouseHandler(dispatcher, (short) 0, false);
        // A handler built without a context returns false from down, leaving the press unhandled.
        assertFalse(plain.down());
        host.listening = false;
        assertFalse(tool.down());
        // The count stays 3, so neither refused press added an event.
        assertEquals(3, host.fired.size());
    }

    /** A shown book of three sheets, whose tabs are pressed, dragged and released. */
    static class ThreeSheets extends SpreadsheetView {
        ThreeSheets() throws Exception {
            // Three sheets are expected to carry the default names Sheet1, Sheet2 and Sheet3,
            // which the assertions compare against.
            m_bookModel.setNumSheets(3);
        }

        String sheetNames() throws Exception {
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < m_bookModel.getNumSheets(); i++)
                names.append(m_bookModel.getSheetName(i)).append(' ');
            return names.toString().trim();
        }

        void mouse(int id, int x, int y) throws Exception {
            // The release carries no button mask because no button is held once it is let go,
            // while press and drag report button 1 down; invokeAndWait makes each event finish
            // before the next is sent.
            SwingUtilities.invokeAndWait(() -> dispatchEvent(new MouseEvent(this, id, System.currentTimeMillis(),
                    id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
        }
    }

    /** A tab dragged out past the end of the tabs and released there stays put, and so does the next tab clicked. */
    @Test
    void tabReleasedOutsideTheTabsIsNotMovedNorTheNextTabClicked() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // Sets the expiry thirty days ahead before the view is built; the 30L keeps the product,
        // 2,592,000,000 ms, from overflowing int.
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        // A one-element array lets the lambda on the event thread hand the constructed view back
        // to this method.
        ThreeSheets[] shown = new ThreeSheets[1];
        JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            try {
                shown[0] = new ThreeSheets();
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so the constructor's exception is
                // wrapped to surface through invokeAndWait.
                throw new IllegalStateException(e);
            }
            frame.getContentPane().add(shown[0]);
            frame.setSize(640, 480);
            frame.setVisible(true);
        });
        try {
            for (int i = 0; i < 5; i++) {
                Thread.sleep(50);
                // Each empty invokeAndWait returns only after events queued before it have run,
                // letting the frame lay out and paint before tabs are looked up.
                SwingUtilities.invokeAndWait(() -> { });
            }
            ThreeSheets view = shown[0];
            SheetView tabs = view.getSSView();
            // the left edge of each tab, on the lowest row of pixels that has tabs
            int[] left = { -1, -1, -1 };
            int y = view.getHeight();
            // Rows are scanned from the bottom up and columns right to left, so each tab's last
            // assignment is its leftmost pixel. Once tab 0 is found, the condition decrements y
            // once more before stopping, which the y++ below undoes.
            while (--y > 0 && left[0] < 0)
                for (int x = view.getWidth() - 1; x >= 0; x--)
                    if (tabs.getTab(x, y) >= 0)
                        left[tabs.getTab(x, y)] = x;
            y++;
            assertTrue(left[2] > left[1] && left[1] > left[0] && left[0] >= 0, "tabs at " + java.util.Arrays.toString(left));

            // Pressing 5 pixels into the first tab, moving 10 pixels to start a drag, then going
            // to 5 pixels from the right edge takes the tab past the end of the tabs before
            // releasing.
            view.mouse(MouseEvent.MOUSE_PRESSED, left[0] + 5, y);
            view.mouse(MouseEvent.MOUSE_DRAGGED, left[0] + 15, y);
            view.mouse(MouseEvent.MOUSE_DRAGGED, view.getWidth() - 5, y);
            view.mouse(MouseEvent.MOUSE_RELEASED, view.getWidth() - 5, y);
            assertEquals("Sheet1 Sheet2 Sheet3", view.sheetNames());

            // A plain click on the third tab right after the stray drag must not reorder sheets
            // either.
            view.mouse(MouseEvent.MOUSE_PRESSED, left[2] + 5, y);
            view.mouse(MouseEvent.MOUSE_RELEASED, left[2] + 5, y);
            assertEquals("Sheet1 Sheet2 Sheet3", view.sheetNames());
        } finally {
            // Disposing on the event thread in finally closes the frame even when an assertion
            // fails.
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }
}
