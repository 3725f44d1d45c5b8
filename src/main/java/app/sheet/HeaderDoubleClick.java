/*
 * Handles mouse events on a sheet view. A double click locates the cell under the pointer in its
 * grid pane. Depending on where the pointer falls relative to the pane's row and column lists, it
 * then either opens a text dialog that edits a column, row or top-left label through the
 * controller's SheetAction, or starts in-cell editing. Releasing the button applies format
 * painting through the controller.
 */
package app.sheet;

import sheet.core.SheetResources;
import sheet.core.SheetException;

class HeaderDoubleClick extends SheetMouseHandler {

  @Override
  public boolean dblClk() {

    // Both indices start at -1. If a value is still -1 after locateCell, the row label or the
    // top-left label is edited instead of a column label.
    CellPosition cellPosition = new CellPosition(-1, -1);

    SheetView view             = (SheetView)getView();
    SheetController controller = (SheetController)view.getController();
    SheetViewState showHeadGrid  = view.getSheetViewInfo();

    int x = getX();
    int y = getY();

    int nGridPaneId = view.getPane(x, y);

    // A negative pane id means no pane lies under the pointer; nothing happens, but the click is
    // still reported as handled.
    if (nGridPaneId >= 0) {

      GridPainter painter    = view.getPainter(nGridPaneId, 127);
      Sheet sheet            = view.getSheet();

      painter.locateCell(x, y, cellPosition, false, false);

      boolean atCorner = x <= painter.m_colList.lastPos
                      && y <= painter.m_rowList.lastPos;

      boolean atCol = x >= painter.m_colList.startPos
                   && x < painter.m_colList.lastPos;

      boolean atRow = y >= painter.m_rowList.startPos
                   && y < painter.m_rowList.lastPos;

      if (atCorner) {

        view.setActivePane(nGridPaneId);
      }

      // Double click on a header edits the header text.
      if (    showHeadGrid.isAllowEditHeaders()
           && (atCol | atRow)
           && atCorner) {

        // The permission flag that is checked depends on whether the pointer is in the row range.
        // When permission is refused, a protection error is shown and no dialog opens.
        if (!sheet.isAllowed(atRow ? 16 : 8)) {

          view.showError(new ProtectionErrorTypes(
            ProtectionErrorTypes.eSheetIsProtected));
        }
        else {

          try {

            SheetResources sheetRsc = SheetResources.getResources(
              view.getGroup(), view.getAdapter().getUILocale());

            String dialogTitle = sheetRsc.getString(1073741886);

            String editedValue = view.getAdapter().editText(
              dialogTitle,
              cellPosition.getCol() <= -1
              ? (cellPosition.getRow() <= -1
                 ? sheet.getTopLeftText()
                 : sheet.getRowText(cellPosition.getRow()))
              : sheet.getColText(cellPosition.getCol()),
              4, 50, -1, -1);

            if (editedValue != null) {

              // An empty entry is passed on as null, while a null result from editText leaves
              // every label unchanged.
              if (editedValue.length() == 0) {

                editedValue = null;
              }


              SheetAction action = controller.getAction();

              if (cellPosition.getCol() > -1) {

                action.setColText(cellPosition.getCol(), editedValue);
              }
              else if (cellPosition.getRow() > -1) {

                action.setRowText(cellPosition.getRow(), editedValue);
              }
              else {

                action.setTopLeftText(editedValue);
              }
            }
          }
          catch (SheetException sheetError) {

            view.showError(sheetError);
          }
        }
      }

      // Double click inside the grid starts in-cell editing.
      else if (    showHeadGrid.checkAllowInCellEditing()
                && atCorner
                && !atCol
                && !atRow) {

        controller.startCellEdit(
          false, true, false, 0, null);
      }
    }

    return true;
  }

  @Override
  public boolean up() {

    try {

      ((SheetController)m_document).pasteFormatPaint(true);

      return true;
    }
    catch (OutOfMemoryError memError) {

      // Running out of memory during the paste is reported as a SheetException rather than
      // propagated, and the handler returns false.
      getView().showError(new SheetException((short) 3));

      return false;
    }
    catch (SheetException sheetError) {

      getView().showError(sheetError);

      return false;
    }
  }

  /**
   * Delegates with border id 0.
   */
  HeaderDoubleClick(SheetController document, boolean isEditMode) {

    this(document, (short)0, isEditMode);
  }

  HeaderDoubleClick(
    SheetController document, short borderId, boolean isEditMode) {

    super(document, borderId, isEditMode);
  }

}// end of HeaderDoubleClick.
