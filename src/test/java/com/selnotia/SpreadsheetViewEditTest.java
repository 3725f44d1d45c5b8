/*
 * Drives a SpreadsheetView in a real JFrame by posting synthetic key and mouse events on the Swing
 * event thread, then reads back cell numbers, child components and the sheet view's scroll and
 * focus state. Before each test, setUp sets the license expiry ahead, builds and shows the window
 * and waits for it to settle; tearDown disposes whichever frame is current, since openWindow can
 * replace it. Every helper that touches the view runs inside invokeAndWait and then calls settle,
 * so focus moves, layouts and paints posted by one step finish before the next assertion. The
 * tests cover in-cell typing, the edit bar, scrolling, a combo box control, a text box, focus and
 * destroying a painted view.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicArrowButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.drawing.ShapeImpl;
import app.sheet.ComboShape;
import app.sheet.ControlTypes;
import app.sheet.DrawingHost;
import app.sheet.DrawingAnchor;
import app.sheet.ShapeObject;
import app.sheet.Sheet;
import app.sheet.SheetController;
import app.sheet.SheetView;
import app.sheet.TextObject;
import app.richtext.IntRect;
import sheet.core.LicenseState;

/**
 * A sheet shown in a window is edited in place: keys typed over a cell open the Swing text area
 * over it, Enter writes what was typed into the cell and Escape drops it.
 */
class SpreadsheetViewEditTest {
    /**
     * Reassigned by openWindow, so tearDown always disposes the window currently on screen.
     */
    JFrame frame;
    SpreadsheetView view;

    @BeforeEach
    void setUp() throws Exception {
        // the view is shown in a window: a run without a display (no Xvfb) skips these tests
        assumeFalse(GraphicsEnvironment.isHeadless());
        // The expiry is set to thirty days after now, that is 30 × 24 × 3600 × 1000 =
        // 2,592,000,000 ms, before any view is built; the long literal 30L keeps that product from
        // overflowing int, whose maximum is 2,147,483,647.
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        SwingUtilities.invokeAndWait(() -> {
            view = new SpreadsheetView();
            frame = new JFrame();
            frame.getContentPane().add(view);
            frame.setSize(640, 480);
            frame.setVisible(true);
            // Focus is requested so that typed keys reach the view; keyTarget still falls back to
            // the view if the window never gets a focus owner.
            view.requestFocusInWindow();
        });
        settle();
    }

    @AfterEach
    void tearDown() throws Exception {
        // frame stays null when the headless assumption skipped setUp before the window was built.
        if (frame != null)
            SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    /** Lets the event queue run what the last events posted (focus moves, layout, painting). */
    void settle() throws Exception {
        // Five rounds of a 50 ms sleep followed by an empty invokeAndWait, about 250 ms in all;
        // each empty task returns only after every event queued ahead of it has run.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> { });
        }
    }

    /**
     * Looks only at the view's direct children, so a non-null result means an in-cell or text box
     * edit is open; the edit bar's field sits one level deeper, inside a ViewPanel, and is not
     * found here.
     */
    SwingTextArea editArea() {
        for (Component c : view.getComponents())
            if (c instanceof SwingTextArea)
                return (SwingTextArea) c;
        return null;
    }

    /** The component a key goes to: the focus owner, or the edit area or the view when the window has none. */
    Component keyTarget() {
        Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        // A focus owner in some other window is ignored, so stray focus never takes the test's
        // keys.
        if (owner != null && SwingUtilities.isDescendingFrom(owner, frame))
            return owner;
        return editArea() != null ? editArea() : view;
    }

    void key(int code, char c) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The target is resolved again before each of the three events, because the press can
            // open the edit area and move focus to it, and the typed character must then land in
            // that area.
            Component target = keyTarget();
            long when = System.currentTimeMillis();
            target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, when, 0, code, c));
            target = keyTarget();
            // Keys without a character, such as the arrows, and Escape (27) send no KEY_TYPED,
            // only press and release.
            if (c != KeyEvent.CHAR_UNDEFINED && c != 27)
                target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, c));
            target = keyTarget();
            target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_RELEASED, when, 0, code, c));
        });
        settle();
    }

    void type(String text) throws Exception {
        for (char c : text.toCharArray())
            key(KeyEvent.getExtendedKeyCodeForChar(c), c);
    }

    interface Step {
        void run() throws Exception;
    }

    /**
     * Runnable cannot throw checked exceptions, so they are wrapped in IllegalStateException,
     * which invokeAndWait rethrows to the test as an InvocationTargetException.
     */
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

    /** The first field of the edit bar, which sits in a panel of its own in the view. */
    SwingTextArea editBarField() {
        for (Component c : view.getComponents())
            if (c instanceof ViewPanel)
                for (Component d : ((ViewPanel) c).getComponents())
                    if (d instanceof SwingTextArea)
                        return (SwingTextArea) d;
        return null;
    }

    double number(int row, int col) throws Exception {
        // A one-element array carries the number out of the lambda, which cannot assign a local
        // variable.
        double[] value = new double[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                value[0] = view.m_bookModel.getNumber(row, col);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return value[0];
    }

    @Test
    void typedNumberIsEnteredAndEscapeCancels() throws Exception {
        // Row 1, column 1, the same indexes that number(1, 1) reads back.
        onEventThread(() -> view.setActiveCell(1, 1));
        type("12");
        SwingTextArea area = editArea();
        assertNotNull(area, "typing over a cell opens the in-cell text area");
        assertEquals("12", area.getText());
        key(KeyEvent.VK_ENTER, '\n');
        assertNull(editArea(), "Enter closes the text area");
        assertEquals(12.0, number(1, 1));

        onEventThread(() -> view.setActiveCell(2, 1));
        type("34");
        assertEquals("34", editArea().getText());
        key(KeyEvent.VK_ESCAPE, (char) 27);
        assertNull(editArea(), "Escape closes the text area");
        // Row 2 was never entered, so it reads 0.0, and the entry in row 1 is left untouched by
        // the cancel.
        assertEquals(0.0, number(2, 1));
        assertEquals(12.0, number(1, 1));
    }

    @Test
    void textTypedInTheEditBarIsEntered() throws Exception {
        onEventThread(() -> {
            // The view lock is held around setShowEditBar and released after it, as around the
            // other changes to the view's model.
            view.getLock();
            view.setShowEditBar(true);
            view.releaseLock();
        });
        onEventThread(() -> view.setActiveCell(3, 1));
        SwingTextArea bar = editBarField();
        assertNotNull(bar, "the edit bar has a text field");

        // the cell reference box left of the field shows on white, its round button beside it
        BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
        onEventThread(() -> {
            Graphics2D g = image.createGraphics();
            g.setClip(0, 0, image.getWidth(), image.getHeight());
            view.paint(g);
            g.dispose();
        });
        // The bar's left edge at half its height, in view coordinates; everything left of field.x
        // is the cell reference box and its button.
        Point field = SwingUtilities.convertPoint(bar, 0, bar.getHeight() / 2, view);
        int white = 0;
        // Only the left half of that strip is scanned; with field.x = 90 it checks 45 pixels and
        // needs more than 30 of them white.
        for (int x = 0; x < field.x / 2; x++)
            if ((image.getRGB(x, field.y) & 0xffffff) == 0xffffff)
                white++;
        assertTrue(white > field.x / 3, white + " white pixels of " + field.x / 2);

        // a click in the bar starts the edit there; the in-cell area shows what is typed
        onEventThread(() -> {
            long when = System.currentTimeMillis();
            // A press and release at (5, 5) in the bar's own coordinates, without going through
            // the window's event queue.
            bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, when, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
            bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_RELEASED, when, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        });
        type("56");
        assertEquals("56", bar.getText());
        // The same text appears in the bar and in the in-cell area while the edit is open.
        assertEquals("56", editArea().getText());
        key(KeyEvent.VK_ENTER, '\n');
        assertNull(editArea());
        assertEquals(56.0, number(3, 1));

        // typed in the cell, the text shows in the bar
        onEventThread(() -> view.setActiveCell(4, 1));
        type("7");
        assertEquals("7", editBarField().getText());
        key(KeyEvent.VK_ENTER, '\n');
        assertEquals(7.0, number(4, 1));

        // out of an edit, the bar shows the entry of the active cell
        onEventThread(() -> view.setActiveCell(3, 1));
        // Row 3 holds 56 from the bar edit, so activating it again fills the bar with that entry.
        assertEquals("56", editBarField().getText());

        // the arrow button of the bar's field minimizes the bar and restores it
        BasicArrowButton button = null;
        // If several visible arrow buttons are children of the field, the last one found is used.
        for (Component c : editBarField().getComponents())
            if (c instanceof BasicArrowButton && c.isVisible())
                button = (BasicArrowButton) c;
        assertNotNull(button, "the bar's field shows its minimize button");
        // The state before clicking is read first, so the check holds whether the bar starts
        // minimized or not: one click flips it and a second restores it.
        boolean minimized = view.getSSView().getBookViewInfo().isEditBarMinimized();
        BasicArrowButton arrow = button;
        onEventThread(() -> arrow.doClick());
        assertEquals(!minimized, view.getSSView().getBookViewInfo().isEditBarMinimized());
        onEventThread(() -> arrow.doClick());
        assertEquals(minimized, view.getSSView().getBookViewInfo().isEditBarMinimized());
    }

    /**
     * Press and release at the same point, at the component's own coordinates, followed by a
     * settle.
     */
    void click(Component target, int x, int y) throws Exception {
        onEventThread(() -> {
            long when = System.currentTimeMillis();
            target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, when, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_RELEASED, when, 0, x, y, 1, false, MouseEvent.BUTTON1));
        });
    }

    @Test
    void viewFollowsTheActiveCellAndTheScrollBar() throws Exception {
        SheetView sheetView = view.getSSView();
        // The active row starts at 0, so forty Down presses end on row 40.
        for (int i = 0; i < 40; i++)
            key(KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
        assertEquals(40, sheetView.getActiveRow());
        int top = sheetView.getTopRow();
        assertTrue(top > 0 && top <= 40, "top row " + top);

        // a page down scrolls a page and puts the active cell on the new top row
        key(KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED);
        // A page down moves the top row more than ten rows past where it was, and the active row
        // follows the new top.
        assertTrue(sheetView.getTopRow() > top + 10, "top row " + sheetView.getTopRow());
        assertEquals(sheetView.getTopRow(), sheetView.getActiveRow());

        onEventThread(() -> {
            view.setActiveCell(100, 12);
            view.showActiveCell();
        });
        // Showing row 100, column 12 scrolls the view so that cell lies inside it, hence a top row
        // above 60 and a left column above 0.
        assertTrue(sheetView.getTopRow() > 60 && sheetView.getTopRow() <= 100, "top row " + sheetView.getTopRow());
        assertTrue(sheetView.getLeftCol() > 0 && sheetView.getLeftCol() <= 12, "left column " + sheetView.getLeftCol());

        // the vertical scroll bar shows the top row and moves the view
        JScrollBar vertical = null;
        // The last visible vertical scroll bar among the view's children is kept.
        for (Component c : view.getComponents())
            if (c instanceof JScrollBar && c.isVisible() && ((JScrollBar) c).getOrientation() == JScrollBar.VERTICAL)
                vertical = (JScrollBar) c;
        assertNotNull(vertical);
        assertEquals(sheetView.getTopRow(), vertical.getValue());
        JScrollBar bar = vertical;
        // The bar's value is the top row index, so a value of 500 puts row 500 at the top.
        onEventThread(() -> bar.setValue(500));
        assertEquals(500, sheetView.getTopRow());
    }

    JPopupMenu openList() {
        // The open list is the visible popup at the head of the menu selection path; null when
        // nothing is selected.
        MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
        return path.length > 0 && path[0] instanceof JPopupMenu && ((JPopupMenu) path[0]).isVisible()
                ? (JPopupMenu) path[0] : null;
    }

    @Test
    void comboBoxListPicksAnItem() throws Exception {
        Rectangle box = new Rectangle();
        onEventThread(() -> {
            view.getLock();
            view.m_bookModel.setEntry(0, 0, "red");
            view.m_bookModel.setEntry(1, 0, "green");
            view.m_bookModel.setEntry(2, 0, "blue");
            DrawingHost drawing = view.m_bookModel.getDrawing();
            ShapeImpl shape = drawing.addFormControl(ControlTypes.eControlComboBox, drawing.createShapeAnchor(3, 1, 5, 2));
            ((ComboShape) shape).m_eControl = FormControlShape.CombBox;
            shape.m_cd.setShape(shape);
            // A1:A3 supplies the list items red, green and blue; C1, read later as row 0 column 2,
            // receives the position of the picked item.
            FormControlShape combo = new FormControlShape(new ShapeObject(shape), FormControlShape.CombBox);
            combo.setCellRange("A1:A3");
            combo.setCellLink("C1");
            view.releaseLock();
        });
        // The pixel bounds of the cell at row 1, column 3 are written into box; the clicks go to
        // its centre.
        onEventThread(() -> view.rangeToPixels(1, 3, 1, 3, box));

        // a click on the box opens its list under it
        click(view, box.x + box.width / 2, box.y + box.height / 2);
        JPopupMenu list = openList();
        assertNotNull(list, "the combo box opens its list");
        Component items = list.getComponent(0);
        // The list holds three items, so each gets a third of its height; with a height of 60 each
        // is 20 pixels and the click at 30 hits the middle of the second.
        int itemHeight = items.getHeight() / 3;
        assertTrue(itemHeight > 0);

        // picking the second item closes the list and writes its index to the link cell
        click(items, 5, itemHeight + itemHeight / 2);
        assertNull(openList(), "picking an item closes the list");
        // The link cell holds 2.0 for the second item, so positions count from one.
        assertEquals(2.0, number(0, 2));

        // the box opens a new list on the next click
        click(view, box.x + box.width / 2, box.y + box.height / 2);
        list = openList();
        assertNotNull(list, "the combo box opens its list again");
        // 2 × itemHeight + itemHeight / 2 is the middle of the third item, which writes 3.0.
        click(list.getComponent(0), 5, 2 * itemHeight + itemHeight / 2);
        assertEquals(3.0, number(0, 2));
    }

    @Test
    void textBoxIsEditedInItsArea() throws Exception {
        SheetController controller = (SheetController) view.getSSView().getController();
        TextObject[] text = new TextObject[1];
        Rectangle firstCell = new Rectangle();
        onEventThread(() -> {
            view.getLock();
            DrawingAnchor anchor = new DrawingAnchor();
            // The anchor runs from row 1, column 1, which is B2, to row 4, column 3.
            anchor.set(1, 1, 4, 3);
            ShapeImpl shape = ((Sheet) view.getSSView().getSheet()).getDrawingImpl().addAutoShape((short) 3, anchor);
            text[0] = shape.m_ct;
            text[0].setText("old");
            // The edit starts with an empty IntRect, and the text area is placed over the box
            // without a rectangle from the test.
            controller.startEditTextbox(text[0], new IntRect());
            // The pixel bounds of B2 are taken under the same lock, while the box is being edited.
            view.rangeToPixels(1, 1, 1, 1, firstCell);
            view.releaseLock();
        });
        SwingTextArea area = editArea();
        assertNotNull(area, "the text box is edited in a Swing text area over the sheet");
        // the area is laid over the box, which starts in B2
        assertTrue(area.isShowing() && area.getWidth() > 0 && area.getHeight() > 0);
        // Only the area's top-left corner has to fall inside B2; its size is checked just to be
        // above zero.
        assertTrue(firstCell.contains(area.getLocation()), area.getBounds() + " starts in " + firstCell);
        assertEquals("old", area.getText());
        // The typed letters land after the existing text, so "old" becomes "older".
        type("er");
        onEventThread(() -> {
            view.getLock();
            // With true, the edit is committed and the typed text is kept in the text object, as
            // the final assertion reads back.
            controller.endEditTextbox(true);
            view.releaseLock();
        });
        assertNull(editArea());
        assertEquals("older", text[0].getMFText().getText());
    }

    /** Shows a new view in a window as the example does, below the given component, and asks for no focus. */
    void openWindow(Component above) throws Exception {
        onEventThread(() -> {
            // The frame built by setUp is disposed first, so only one window is ever open.
            frame.dispose();
            view = new SpreadsheetView();
            frame = new JFrame();
            if (above != null)
                frame.getContentPane().add(above, BorderLayout.NORTH);
            frame.getContentPane().add(view);
            frame.setSize(640, 480);
            frame.setVisible(true);
        });
        // Waits for up to 40 settles, about ten seconds, until some component in the focus manager
        // owns the focus.
        for (int i = 0; i < 40 && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == null; i++)
            settle();
    }

    @Test
    void viewTakesTheFocusWhenItsWindowOpensAndWhenClicked() throws Exception {
        openWindow(null);
        // With no other component, the view takes the focus on its own when its window opens.
        assertSame(view, KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
        // the scroll bars show, a click picks a cell and typing goes into it
        boolean bars = false;
        for (Component c : view.getComponents())
            bars |= c instanceof JScrollBar && c.isVisible();
        assertTrue(bars, "scroll bars show");
        Rectangle a3 = new Rectangle();
        // A3 is row 2, column 0; the click goes to its centre.
        onEventThread(() -> view.rangeToPixels(2, 0, 2, 0, a3));
        click(view, a3.x + a3.width / 2, a3.y + a3.height / 2);
        assertEquals(2, view.getSSView().getActiveRow());
        type("42");
        key(KeyEvent.VK_ENTER, '\n');
        assertEquals(42.0, number(2, 0));

        // where another component takes the focus first, a click on the view takes it over
        JTextField field = new JTextField();
        openWindow(field);
        assertSame(field, KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
        click(view, 50, 50);
        assertSame(view, KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
    }

    @Test
    void paintedViewIsDestroyed() throws Exception {
        onEventThread(() -> {
            Graphics2D g = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB).createGraphics();
            g.setClip(0, 0, 640, 480);
            view.paint(g);
            g.dispose();
            // The frame is disposed inside the same task as the paint, and destroy then runs in a
            // separate event thread task.
            frame.dispose();
        });
        onEventThread(() -> view.destroy());
    }
}
