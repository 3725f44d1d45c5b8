/*
 * Collects every edit that the view's controller reports to its undo listener and checks that the
 * last one undoes and redoes a column of numbers. setUp registers the listener before the window
 * shows; the test then makes a typed entry, a Delete clear and a fill-handle drag, checks after
 * each that the list grew by one, and undoes and redoes that edit. Keys and mouse events are
 * posted on the event thread, and each step is followed by settle so the edits arrive before the
 * checks.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.printing.UndoableEdit;
import app.printing.UndoableEditListener;
import sheet.core.LicenseState;

/**
 * Edits made in a shown sheet reach the undo listeners of its view: a typed entry, a cleared
 * range and a range filled down with the fill handle are each undone and redone.
 */
class UndoTest {
    JFrame frame;
    SpreadsheetView view;
    /**
     * Filled by the listener on the event thread; the adapter empties it through
     * clearUndoableEdits.
     */
    final List<UndoableEdit> edits = new ArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        SwingUtilities.invokeAndWait(() -> {
            view = new SpreadsheetView();
            view.getSSView().getController().getUndoAdapter().addUndoableEditListener(new UndoableEditListener() {
                public void clearUndoableEdits() {
                    edits.clear();
                }

                public void undoableEditHappened(UndoableEdit edit) {
                    edits.add(edit);
                }

                public boolean wantsUndoableEdit() {
                    return true;
                }
            });
            frame = new JFrame();
            frame.getContentPane().add(view);
            frame.setSize(640, 480);
            frame.setVisible(true);
            view.requestFocusInWindow();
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

    void key(int code, char c) throws Exception {
        onEventThread(() -> {
            // The target is picked once for all three events, and a focus owner outside this
            // window falls back to the view.
            java.awt.Component target = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            if (target == null || !SwingUtilities.isDescendingFrom(target, frame))
                target = view;
            long when = System.currentTimeMillis();
            target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, when, 0, code, c));
            if (c != KeyEvent.CHAR_UNDEFINED)
                target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, c));
            target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_RELEASED, when, 0, code, c));
        });
    }

    void mouse(int id, int x, int y) throws Exception {
        // The button mask is sent for press and drag and dropped on release, as a real left-button
        // drag reports it.
        onEventThread(() -> view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(),
                id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    String column(int col, int rows) throws Exception {
        StringBuilder s = new StringBuilder();
        SwingUtilities.invokeAndWait(() -> {
            try {
                for (int r = 0; r < rows; r++)
                    s.append(view.m_bookModel.getNumber(r, col)).append(' ');
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return s.toString().trim();
    }

    /** Undoes and redoes the last edit collected, checking the column before and after. */
    void undoRedo(int col, int rows, String before, String after) throws Exception {
        assertEquals(after, column(col, rows));
        // Only the most recent edit is undone and redone; an empty list throws here.
        UndoableEdit edit = edits.get(edits.size() - 1);
        onEventThread(() -> edit.undo());
        assertEquals(before, column(col, rows), "undo of " + edit.getPresentationName());
        onEventThread(() -> edit.redo());
        assertEquals(after, column(col, rows), "redo of " + edit.getPresentationName());
    }

    @Test
    void editsAreUndoneAndRedone() throws Exception {
        // a value typed into a cell
        onEventThread(() -> view.setActiveCell(1, 1));
        key(KeyEvent.VK_1, '1');
        key(KeyEvent.VK_2, '2');
        key(KeyEvent.VK_ENTER, '\n');
        assertEquals(1, edits.size(), "the typed entry is one undoable edit");
        undoRedo(1, 3, "0.0 0.0 0.0", "0.0 12.0 0.0");

        // a range cleared with Delete
        onEventThread(() -> {
            // B3 is set to 5 through the model directly, which adds no edit, as the count of 2
            // after the Delete shows.
            view.m_bookModel.setNumber(2, 1, 5);
            view.setSelection("B2:B3");
        });
        key(KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
        assertEquals(2, edits.size(), "the clear is one undoable edit");
        undoRedo(1, 3, "0.0 12.0 5.0", "0.0 0.0 0.0");

        // B2 filled down to B5 by dragging the fill handle at the corner of the selection
        onEventThread(() -> {
            view.m_bookModel.setNumber(1, 1, 7);
            view.setSelection("B2");
        });
        Rectangle cell = new Rectangle();
        Rectangle last = new Rectangle();
        onEventThread(() -> {
            view.rangeToPixels(1, 1, 1, 1, cell);
            view.rangeToPixels(4, 1, 4, 1, last);
        });
        // One pixel right of and below B2's bottom-right corner, where the fill handle of the
        // selection is grabbed.
        int x = cell.x + cell.width + 1, y = cell.y + cell.height + 1;
        mouse(MouseEvent.MOUSE_PRESSED, x, y);
        // The drag ends at the vertical middle of row 4, B5, on the same column.
        mouse(MouseEvent.MOUSE_DRAGGED, x, last.y + last.height / 2);
        mouse(MouseEvent.MOUSE_RELEASED, x, last.y + last.height / 2);
        assertEquals(3, edits.size(), "the fill is one undoable edit");
        // Rows 0 to 5 are compared; row 5 lies beyond the fill and stays 0.0.
        undoRedo(1, 6, "0.0 7.0 0.0 0.0 0.0 0.0", "0.0 7.0 7.0 7.0 7.0 0.0");
    }
}
