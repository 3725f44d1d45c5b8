/*
 * Edits a TextObject's text in place by laying a multi-font text area over the sheet grid.
 * startEdit closes any running edit, loads the object's text into a new area, registers this as
 * the grid's cell editor and adds the controller as the area's listener. endEdit undoes each of
 * these steps and, when asked, writes the text back and marks the sheet modified. A non-null text
 * area is the only marker of an active edit, and most methods check it before touching the area.
 */
package app.sheet;

import app.printing.RightClickListener;

import app.richtext.Frame2;
import app.richtext.IntRect;

import app.drawing.ShapeAction;

import ui.TextArea;
import app.events.InputEvent;
import app.edit.EditEvent;

/**
 * In-place editor for the text of a text object.
 */
public class InCellEditor implements CellEditSupport, RightClickListener {

    private TextArea textArea;
    private TextObject editCell;
    private SheetController controller;
    private IntRect clipRect	=	new IntRect();

    InCellEditor(SheetController er) {
        this.controller = er;
    }

    public TextArea getMFTextArea() {
        return textArea;
    }

    public boolean isCellEdit() {
        return false;
    }

    public void requestFocus() {
        if	(isEditing()) {
            textArea.requestFocus();
        }
    }

    public boolean usesFontFormat() {
        return true;
    }

    /**
     * Click coordinates are relative to the text area, and adding its position gives grid
     * coordinates: a click at (5,3) on an area at (100,40) is reported at (105,43).
     */
    public void rightClick(int x, int y) {
        if (controller.getAdapter().wantsUIEvents()) {
            Frame2 posn = new Frame2();
            textArea.getBounds(posn);
            controller.getAdapter().fireUIEvent(
					new ShapeAction
					(	null,
						EditEvent.eActionRBtnUp,
						ShapeAction.eContextShape,
						posn.x+x,	posn.y+y,
						new IntRect(posn)	));
        }
    }

    public void endEdit(boolean transfer) {
        if (isEditing()) {
            // The text is copied back before fonts are remapped to the sheet's book, so fonts used
            // during the edit are resolved against that book.
            if (transfer) {
                textArea.get(editCell.text);
                final Sheet sheet = currentSheet();
                editCell.remapFonts(sheet.m_book);
                sheet.setModified();
            }
            SheetView grid = getGrid();
            textArea.removeListener(controller);
            grid.remove(textArea.getNativeComponent(), true);
            grid.requestFocus();
            grid.setCellEditor((CellEditSupport) null);
            // Clearing the area last is what makes isEditing return false from here on.
            textArea = null;
            editCell = null;
        }
    }

    public boolean isEditing() {
        return textArea != null;
    }

    public boolean isEditing(TextObject cell) {
        return isEditing() && editCell == cell;
    }

    public boolean isEditing(InputEvent pTextArea) {
        // Compares against the native text area, not against the wrapper held in textArea.
        return isEditing() && pTextArea == textArea.getNativeTextArea();
    }

    public void setEditorBounds(IntRect bounds) {
        if (isEditing()) {
            GridPainter painter = controller.getActivePainter(127);
            // without a device to lay the pane out on there is no painter; the area is not clipped
            if (painter != null)
                painter.getDrawingClipRect(clipRect);
            else
                clipRect.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
            // The area is placed at the full bounds but shown only inside the clip rectangle
            // chosen above.
            textArea.setBoundsWithClip(
                bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight(),
                clipRect.left, clipRect.top, clipRect.getWidth(), clipRect.getHeight());
        }
    }

    public void startEdit(TextObject cell, IntRect bounds) {
        // Commits any edit already running, so starting a new edit does not throw away typed text.
        endEdit(true);

        editCell = cell;
        int mode = 1;
        SheetView grid = getGrid();
        textArea = grid.getAdapter().createMultiFontTextArea(this, mode, true);
        textArea.setEmptyBorder();
        textArea.setScale(controller.getSheetViewInfo().getScale());
        textArea.setWantsMouseEvents(false);
        textArea.set(editCell.text);
        // Places the caret at the end of the selection once the text is loaded.
        textArea.setCaretPosition(textArea.getSelectionEnd());
        grid.setCellEditor(this);

        textArea.addListener(controller);
        grid.add(textArea.getNativeComponent(), true, 3 );

        // setEditorBounds does nothing while textArea is null, so it must follow the area's
        // creation.
        setEditorBounds(bounds);
        textArea.requestFocus();
    }

    private final Sheet currentSheet() {
        return controller.getSheet();
    }

    private final SheetView getGrid() {
        return controller.m_sheetView;
    }
}
