package app.sheet;

import app.printing.RightClickListener;
import app.richtext.Font;
import app.richtext.FontRuns;
import app.richtext.RichText2;
import app.events.MouseEventAware;
import ui.TextArea;
import sheet.core.MutableText;

/**
 * Wraps an edit field so that it can be used as a field or within a cell.
 * A TextArea is used as the in-cell text field.
 */
class CellEditor implements CellEditSupport, RightClickListener {
    /**
     * Setting this alone does not make the editor active; isActive also requires an attached
     * field.
     */
    private boolean active;
    private MouseEventAware activeField;
    private SheetController sheetController;
    private RichText2 richText;
    private TextArea inCellTextArea;

    // The last field active before the active field
    private MouseEventAware previousField = null;
    boolean committing;
    MouseEventAware mainTextField;  // main field (fx), not the in-cell text area
    boolean selecting;
    int cursorPos;
    int selectionEnd;
    private SheetController.SelectionState selectionState;

    CellEditor(SheetController controller) {
        sheetController = controller;
        richText = new RichText2();
        selectionState = controller.newSelectionState();
    }

    MouseEventAware getActiveField() {
        return activeField;
    }

    void setActiveField(MouseEventAware newActiveField) {
        activeField = newActiveField;
    }

    public TextArea getMFTextArea() {
        return getInCellTextArea();
    }

    public boolean isCellEdit() {
        return true;
    }

    /**
     * Focus the text field within the cell editor.
     */
    public void requestFocus() {
        if (isActive()) {
            activeField.requestFocus();
        }
    }

    /**
     * Font formatting applies only to plain entries; text starting with '=' is edited without it.
     */
    public boolean usesFontFormat() {
        return isActive() && !isFormulaEdit();
    }

    public void rightClick(int x, int y) {
        // ignore
    }

    void setActive(boolean active) {
        this.active = active;
    }

    SheetView getSheetView() {
        return sheetController.m_sheetView;
    }

    boolean isActive() {
        return active && activeField != null;
    }

    boolean isEditingMainOrInCell() {
        return isActive() &&
                (activeField == mainTextField || activeField == inCellTextArea);
    }

    boolean isFormulaEdit() {
        // Only the main field and the in-cell area count, so other fields never report a formula
        // edit.
        return isEditingMainOrInCell() && activeField.charAt(0) == '=';
    }

    boolean isMainFieldActive() {
        // Once the active field has changed at least once, this reflects the field before the
        // current one, not the current one.
        return (previousField != null) ?
                (previousField == mainTextField)
                : (activeField != null && activeField == mainTextField);
    }

    /**
     * Returns false when the target is already active. The old field's content is read into
     * richText before the new field is filled from it, so edits carry over; swapping the two steps
     * would lose them.
     */
    boolean changeActiveField(MouseEventAware newActiveComp) {
        // unwrap in-cell text area
        if (inCellTextArea != null && newActiveComp == inCellTextArea.getNativeTextArea()) {
            newActiveComp = inCellTextArea;
        }
        if (newActiveComp == activeField) {
            return false;
        }
        MouseEventAware oldActiveComp = activeField;
        if (oldActiveComp != null) {
            previousField = oldActiveComp;
            committing = false;
            syncFromActiveField();
        }
        activeField = newActiveComp;
        if (activeField != null) {
            applyTo(activeField);
            activeField.addListener(sheetController);
        }
        return true;
    }

    TextArea getInCellTextArea() {
        return inCellTextArea;
    }

    /**
     * Creates a new area only when given null; a non-null area is returned unchanged.
     */
    TextArea ensureTextArea(TextArea textArea, int boxHeight) {
        if (textArea == null) {
            SheetView sheetView = getSheetView();
            textArea = ((ViewHost) sheetView.getAdapter()).createInCellTextArea(sheetController.getSSView(),
                    this, boxHeight, false);
        }
        return textArea;
    }

    /**
     * Creates the in-cell text area on first use and links it to the given main field.
     *
     * @param mainTextField the main field to sync with, may be null
     * @param boxHeight     the height passed on to the new text area
     * @return the in-cell text area
     */
    TextArea getOrCreateInCellTextArea(MouseEventAware mainTextField,
            int boxHeight) {
        // Created once; later calls ignore both arguments, so a main field passed after creation
        // is never linked.
        if (inCellTextArea == null) {
            inCellTextArea = ensureTextArea(null, boxHeight);
            // the in cell text field doesn't respond to mouse events
            inCellTextArea.setWantsMouseEvents(false);
            inCellTextArea.addListener(sheetController);
            if (mainTextField != null) {
                inCellTextArea.addSync(mainTextField);
                mainTextField.addListener(sheetController);
            }
        }
        return inCellTextArea;
    }

    /**
     * Detaches all listeners from the in-cell text area and drops it.
     */
    void releaseInCellTextArea() {
        // Does nothing when no area exists, so repeated calls are harmless.
        if (inCellTextArea != null) {
            inCellTextArea.removeListener(sheetController);
            inCellTextArea.removeAllListeners();
            inCellTextArea = null;
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }

    // delegate to RichText2

    void reset(Font activeCellFormat) {
        setText("");
        setFont(activeCellFormat);
        setHorizontalAlignment(1);
        // Word wrap is always on for the in-cell box.
        setWordWrap(true); // inCell box always do word-wrap
    }

    void setText(String text) {
        richText.setText(text);
    }

    void setFont(Font font) {
        richText.setFont(font);
    }

    void setRuns(FontRuns runs) {
        // Null leaves the current runs in place.
        if (runs != null) {
            richText.setRuns(runs);
        }
    }

    void setHorizontalAlignment(int horizontalAlignment) {
        richText.setHorizontalAlignment(horizontalAlignment);
    }

    void setVerticalAlignment(int verticalAlignment) {
        richText.setVerticalAlignment(verticalAlignment);
    }

    void setWordWrap(boolean wordWrap) {
        richText.setWordWrap(wordWrap);
    }

    /**
     * A TextArea receives the full rich text; any other field receives only the plain text and
     * loses font runs. Filling the main field also refreshes the in-cell area.
     */
    void applyTo(MouseEventAware textContainer) {
        if (textContainer instanceof TextArea) {
            ((TextArea) textContainer).set(richText);
        } else {
            textContainer.setCheckedText(richText.getText());
        }
        if (textContainer == mainTextField && inCellTextArea != null) {
            inCellTextArea.set(richText);
        }
    }

    /**
     * Requires a non-null active field.
     */
    void selectRange(int selectionStart, int selectionEnd) {
        activeField.select(selectionStart, selectionEnd);
    }

    void syncFromActiveField() {
        // With no field, or a hidden one, richText keeps its previous content.
        if (activeField == null || !activeField.isShowing()) {
            return;
        }
        if (activeField == mainTextField) {
            // When the in-cell area exists it is linked to the main field through addSync, so it
            // is read instead to keep font runs.
            if (inCellTextArea == null) {
                richText.setText(mainTextField.getText());
            } else {
                inCellTextArea.get(richText);
            }
        } else if (activeField == inCellTextArea) {
            inCellTextArea.get(richText);
        } else if (activeField instanceof TextArea) {
            ((TextArea) activeField).get(richText);
        } else {
            // fx is used when not editing in cell
            richText.setText(mainTextField.getText());
        }
    }

    // delegate to RichText2

    FontRuns getRuns() {
        return richText.getRuns();
    }

    MutableText getCharBuffer() {
        return richText.getCharBuffer();
    }

    SheetController.SelectionState getSelectionState() {
        return selectionState;
    }
}
