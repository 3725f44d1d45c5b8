/*
 * Handles the auto-filter dropdown on a combo shape, turning the chosen index into an action on
 * the host record. Fixed entries show everything or fire UI events for the top-ten and custom
 * dialogs at the mouse position; other entries set the host's criteria from the chosen item text
 * with wildcards escaped. Errors are shown on the view, and undoable edits are cleared after every
 * selection.
 */
package app.filter;

import app.drawing.ClientShape;
import app.sheet.ComboBoxPopup;
import app.sheet.ComboShape;
import app.sheet.SheetEdit;

import sheet.core.MutableText;
import sheet.core.SheetException;

public class FilterDropdownAction
  extends ComboBoxPopup
{
  private final AutoFilterRecord m_host;

  public FilterDropdownAction(final AutoFilterRecord host, final ComboShape.View view)
  {
    super(view);
    m_host = host;
  }

  private ComboBoxFilterHandler getColumns()
  {
    return m_host.getContext();
  }

  @Override
  protected boolean canShow()
  {
    // The dropdown is shown only while the host allows auto-filtering.
    return m_host.isAutoFilterAllowed();
  }

  @Override
  public void onSelection()
  {
    super.onSelection();
    final ComboShape.View view = getView();
    try {
      final int selection = view.getComboBoxModel().getSelection();
      switch (selection) {
        case 1:
          m_host.showAll();
          break;
        case 2:
          // Without numbers the choice is refused and the combo goes back to entry 1.
          if (m_host.hasNumbers()) {
            final ClientShape.Adapter adapter = view.m_fcv.getAdapter();
            if (adapter.wantsUIEvents()) {
              final int x = adapter.getMouseX();
              final int y = adapter.getMouseY();
              final SheetEdit event = new SheetEdit(view.m_fcv.getController(), SheetEdit.eActionLBtnDown, SheetEdit.eContextAutoFilterTopTen, x, y, view.getViewRect());
              // The event carries the host's range size in m_iIndex.
              event.m_iIndex = m_host.getRangeSize();
              adapter.fireUIEvent(event);
            }
            break;
          }
          view.getComboBoxModel().setSelection(1, false);
          break;
        case 3:
          final ClientShape.Adapter adapter = view.m_fcv.getAdapter();
          if (adapter.wantsUIEvents()) {
            final int x = adapter.getMouseX();
            final int y = adapter.getMouseY();
            final SheetEdit event = new SheetEdit(view.m_fcv.getController(), SheetEdit.eActionLBtnDown, SheetEdit.eContextAutoFilterCustom, x, y, view.getViewRect());
            event.m_iIndex = m_host.getRangeSize();
            adapter.fireUIEvent(event);
          }
          break;
        default:
          int count = getColumns().getNumItems();
          // With the shape deleted, two fewer entries count as items, which moves where the two
          // trailing special entries begin.
          if (m_host.isShapeDeleted())
            count -= 2;
          if (selection <= count) {
            final MutableText txt = getColumns().getItemText(m_host.getFilterModel().getSelection(), false);
            // Tildes are escaped only when a wildcard is present, and before the wildcards are, so
            // the tildes added for * and ? are not doubled: a~b* becomes a~~b~*.
            if (txt.findChar(0, '*') > -1 || txt.findChar(0, '?') > -1)
              clearUndoableEdits(txt, '~');
            clearUndoableEdits(txt, '*');
            clearUndoableEdits(txt, '?');
            m_host.setCriteria((short) 2, txt.toString());
          }
          else if (selection == count + 1) {
            m_host.setCriteria((short) 2, null);
          }
          else {
            m_host.setCriteria((short) 5, null);
          }
      }
    }
    catch (final SheetException ex) {
      view.showError(ex);
    }
    // Runs after the try block, so it also happens when an error was shown.
    view.getController().clearUndoableEdits();
  }

  // Prefixes every occurrence of c with the '~' escape character.
  private static void clearUndoableEdits(final MutableText txt, final char c)
  {
    // ++i steps past the character that insert pushed right, so it is not found again: a*b*
    // becomes a~*b~*.
    for (int i = -1; (i = txt.findChar(i + 1, c)) > -1; ++i)
      txt.insert('~', i);
  }
}
