/*
 * Opens a combo box's list popup, one at a time. onShow creates the popup through the view's
 * client adapter only when none is open and canShow allows it, marking the view pressed and
 * redrawing it. onCancel drops the popup so the next onShow can open a new one.
 */
package app.sheet;

import sheet.core.CopyableBase;

public class ComboBoxPopup extends CopyableBase implements PopupListener
{
    private final ComboShape.View view;
    private ListPopup popup;
    public ComboBoxPopup(ComboShape.View view) {
        this.view = view;
        popup = null;
    }

    public ComboShape.View getView() {
        return view;
    }

    protected boolean canShow()
    {
        return true;
    }
    
    public void onCancel()
    {
        popup = null;
    }
    
    public void onSelection()
    {
    }
    
    public void onShow(int x, int y)
    {
        if (popup == null)
        {
            if (canShow())
            {
                view.m_bDown = true;
                view.invalidate();
                popup = view.m_fcv.getClientAdapter ().createComboBoxPopup(view);
            }
            else
                view.onCancel();
        }
    }
}
