/*
 * Reacts to a pivot field popup being shown. If sheet protection allows pivot range use, it clears
 * the view's pressed state and, when the view's adapter wants UI events, sends a filter-context
 * left-button-down event that carries the owner field API and the view's size. Otherwise it
 * cancels the view. Cancel and selection callbacks do nothing.
 */
package pivot;

import app.drawing.ClientShape;
import app.richtext.IntRect;
import app.sheet.ComboShape;
import app.sheet.PopupListener;
import app.sheet.SheetEdit;
import com.selnotia.WorkBook;

public class PivotViewListener implements PopupListener
{
    // ------------------------------------------------------
    // Instance Members:
    // ------------------------------------------------------
    final PivotFieldApi owner;
    final ComboShape.View view;
    /**
     * Reused for every event and rewritten with the view's current size before each send.
     */
    final IntRect bounds = new IntRect();

    public PivotViewListener(PivotFieldApi owner, ComboShape.View view)
    {
        this.owner = owner;
        this.view = view;
    }

    // checks permission flag 8192 on the sheet
    private boolean canInteract()
    {
        return view.m_comboBox.m_sheet.isAllowed(WorkBook.sheetProtectionAllowUsePivotRanges);
    }

    public void onCancel()
    {
    }

    public void onSelection()
    {
    }

    public void onShow(final int iX, final int iY)
    {
        if (canInteract())
        {
            view.m_bDown = false;
            if (view.m_fcv.getAdapter().wantsUIEvents()) {
                ClientShape.Adapter l = view.m_fcv.getAdapter();
                if (l.wantsUIEvents()) {
                    // The bounds are local to the view: origin 0,0 with its current width and
                    // height.
                    bounds.set(0, 0, view.m_fcv.getRC().getWidth(), view.m_fcv.getRC().getHeight());
                    FieldApiHolder event = new FieldApiHolder(view.m_fcv.getController(), SheetEdit.eActionLBtnDown, SheetEdit.eContextPivotRangeFilter,
                            iX, iY, bounds);
                    event.setFieldApi(owner);
                    l.fireUIEvent(event);
                }
            }
        }
        else
        {
            view.onCancel();
        }
    }
}
