package app.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.richtext.IntRect;
import com.selnotia.SpreadsheetView;
import sheet.core.LicenseState;
import ui.TextArea;

/**
 * Editing in a cell and in a text box of a sheet worked on without a window: the text typed in
 * the in-cell text area goes into the active cell on commit and nowhere on cancel; while a
 * formula is typed, the selection is put in as a reference; a text box takes the edited text
 * only when the edit is ended with transfer.
 */
class InCellEditTest {
    BookEngine engine;
    SheetController controller;

    @BeforeEach
    void setUp() throws Exception {
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        engine = BookEngine.Factory.create();
        engine.initWorkbook();
        controller = (SheetController) engine.getSSView().getController();
    }

    TextArea startEdit(int row, int col, String typed) throws Exception {
        engine.setSelection(row, col, row, col);
        assertTrue(controller.startCellEdit(true, false, false, 0, null));
        TextArea area = controller.getCellEditor().getInCellTextArea();
        assertNotNull(area);
        area.replaceSelection(typed);
        return area;
    }

    @Test
    void typedTextGoesIntoTheCellOnCommitOnly() throws Exception {
        startEdit(1, 1, "42");
        assertTrue(controller.isEditing());
        assertTrue(controller.endEdit(true, false));
        assertFalse(controller.isEditing());
        assertEquals(42.0, engine.getNumber(1, 1));
        // the text area is dropped with the edit
        assertEquals(null, controller.getCellEditor().getInCellTextArea());

        startEdit(1, 1, "99");
        assertTrue(controller.endEdit(false, false));
        assertEquals(42.0, engine.getNumber(1, 1));

        // a key typed over a cell starts the edit with that key
        engine.setSelection(2, 1, 2, 1);
        assertTrue(controller.keyTyped(null, '7'));
        assertEquals("7", controller.getCellEditor().getInCellTextArea().getText());
        assertTrue(controller.endEdit(true, false));
        assertEquals(7.0, engine.getNumber(2, 1));
    }

    @Test
    void pointingInsertsTheSelectionIntoAFormula() throws Exception {
        engine.setNumber(2, 1, 5);
        TextArea area = startEdit(1, 1, "=1+");
        engine.setSelection(2, 1, 2, 1);
        controller.insertSelectionIntoFormula();
        assertEquals("=1+B3", area.getText());
        // picking another cell replaces the reference just put in
        engine.setSelection(3, 2, 3, 2);
        controller.insertSelectionIntoFormula();
        assertEquals("=1+C4", area.getText());
        engine.setSelection(2, 1, 2, 1);
        controller.insertSelectionIntoFormula();
        assertEquals("=1+B3", area.getText());
        assertTrue(controller.endEdit(true, false));
        assertEquals("1+B3", engine.getFormula(1, 1));
        assertEquals(6.0, engine.getNumber(1, 1));

        // without a formula, picking another cell commits the text instead
        startEdit(1, 1, "abc");
        engine.setSelection(2, 1, 2, 1);
        assertFalse(controller.insertSelectionIntoFormula());
        assertFalse(controller.isEditing());
        assertEquals("abc", engine.getText(1, 1));
    }

    @Test
    void textBoxTakesTheEditedTextOnTransfer() throws Exception {
        TextObject box = new TextObject();
        box.setText("old");
        IntRect bounds = new IntRect();
        bounds.set(10, 10, 110, 60);

        controller.startEditTextbox(box, bounds);
        assertTrue(controller.isEditTextbox(box));
        controller.getEditTextboxArea().setCheckedText("kept");
        controller.endEditTextbox(true);
        assertFalse(controller.isEditTextbox(box));
        assertEquals("kept", box.getMFText().getText());

        controller.startEditTextbox(box, bounds);
        controller.getEditTextboxArea().setCheckedText("dropped");
        controller.endEditTextbox(false);
        assertEquals("kept", box.getMFText().getText());
    }

    @Test
    void expandedEditBarShowsItsSplitAndMovesIt() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        JFrame frame = new JFrame();
        try {
            SwingUtilities.invokeAndWait(() -> {
                SpreadsheetView view = new SpreadsheetView();
                frame.getContentPane().add(view);
                frame.setSize(640, 480);
                frame.setVisible(true);
                view.getLock();
                view.setShowEditBar(true);
                view.releaseLock();
            });
            // lets the window's layout and resize events run
            for (int i = 0; i < 5; i++) {
                Thread.sleep(50);
                SwingUtilities.invokeAndWait(() -> { });
            }
            SwingUtilities.invokeAndWait(() -> {
                SheetView sheetView = ((SpreadsheetView) frame.getContentPane().getComponent(0)).getSSView();
                sheetView.getBookViewInfo().setEditBarMinimized(false);
                sheetView.layoutView();
                EditBar bar = sheetView.editBar;
                bar.refresh();
                bar.checkLayout();
                assertTrue(bar.splitHandleRect.getHeight() > 0);
                bar.setSplitRow(2);
                assertEquals(2, sheetView.getBookViewInfo().getEditBarSplitRow());
            });
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}
