/*
 * Implements the book, view and edit callbacks with no behaviour. Notifications and lifecycle
 * calls are ignored, and the factory-style getters for palette, text layout and book model return
 * null, so callers must cope with null. Methods that must answer either report false or hand back
 * one of their own arguments unchanged. It can stand in wherever such a listener is required but
 * nothing should react.
 */
package app.sheet;

import app.richtext.ExcelPalette;
import app.richtext.TextMeasurer;

import sheet.core.MutableText;
import sheet.core.SheetException;

public class NoOpBookListener implements BookListener, ViewListener, EditHandler {
    @Override
    public void bookInited() {
    }

    @Override
    public void bookUpdate(boolean calculationDisabled) throws InterruptedException {
    }

    @Override
    public void cancelEdit() {
    }

    @Override
    public ExcelPalette createPalette() {
        return null;
    }

    @Override
    public TextMeasurer createTextLayout() {
        return null;
    }

    @Override
    public void endClipboard() {
    }

    @Override
    public boolean endEdit(MutableText newCellText, boolean newTextVisible) {
        // Returns the visibility flag it was given, so the text's visibility stays as the caller
        // proposed.
        return newTextVisible;
    }

    @Override
    public void endRecalc(boolean syncRecalc) {
    }

    @Override
    public void modified() {
    }

    @Override
    public void modified(int modChange, int objectIndex) {
        // Forwards to the eight-argument form with fixed values for the object type, action and
        // affected fields; that form is also empty, so the call has no effect unless a subclass
        // overrides it.
        modified(modChange,
            objectIndex,
            32768,
            1073741824,
            32768,
            -2,
            -2,
            -2);
    }

    @Override
    public void modified(
        int modChange,
        int objectIndex,
        int objectType,
        int objectAction,
        int userAction,
        int sheetAffected,
        int rangeAffected,
        int rangeActivity) {
    }

    @Override
    public boolean hyperlinkClicked(
        String url,
        int hyperlinkType) {
        return false;
    }

    @Override
    public void selectionChanged() {
    }

    @Override
    public void showError(String errorText) {
    }

    @Override
    public boolean startEdit(MutableText newCellText, boolean newTextVisible) {
        // Like endEdit, returns the caller's visibility flag unchanged.
        return newTextVisible;
    }

    @Override public void startRecalc() {
    }

    @Override
    public short validationFailed(
        WorkSheet sheet,
        int row,
        int col,
        short oldStatus,
        MutableText formula,
        MutableText message) {
        // Keeps the status the cell already had, so a failed validation changes nothing.
        return oldStatus;
    }

    @Override
    public void viewChanged() {
    }

    @Override
    public void viewUpdate() {
    }

    @Override
    public boolean setColumnWidthAuto(
        WorkSheet sheet,
        int colStartIndex,
        int colEndIndex,
        int compatibilityWidth,
        int defaultWidth,
        boolean canResize
        ) throws SheetException {
        // Reports that no column widths were changed; the row-height variant below answers the
        // same way.
        return false;
    }

    @Override
    public boolean setRowHeightAuto(
        WorkSheet sheet,
        int rowStartIndex,
        int rowEndIndex,
        int compatibilityHeight,
        int defaultHeight,
        boolean canResize
         ) throws SheetException {
        return false;
    }
    @Override
    public void setColumnWidthAuto(
        WorkSheet sheet,
        CellRange3 range) throws SheetException {
        return;
    }

    @Override
    public Object getBookModel() {
        return null;
    }

}// class NoOpBookListener
