package com.selnotia;

import app.richtext.IntRect;

import app.sheet.ComboShape;
import app.sheet.ListPopup;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The drop-down list of a combo box in a Swing view: a popup menu under the box holding a panel
 * that shows the list view. Picking an item hides the panel, which closes the menu; a click
 * elsewhere closes it too. Either way the combo box hears that its list is gone, so its button
 * comes up and the next click opens a new list.
 */
public class SwingListPopup extends ListPopup
{
    private final ComboShape.View combo;
    private final JPopupMenu menu;

    /**
     * Opens the list of the combo box under it.
     *
     * @param combo the combo box
     * @param owner the panel of the view the combo box is drawn in
     */
    public SwingListPopup(ComboShape.View combo, Component owner)
    {
        this.combo = combo;
        SheetViewImpl adapter = new SheetViewImpl();
        ViewPanel panel = new ViewPanel(adapter);
        ListPopup.View listView = new ListPopup.View(combo, adapter);
        adapter.init(listView, listView.getController());

        IntRect box = combo.getViewRect();
        // An empty list still gets one row of height, and the width is at least 1, so the popup
        // never has a zero size.
        int items = Math.max(1, combo.getComboBoxModel().getNumItems());
        panel.setPreferredSize(new Dimension(Math.max(box.getWidth(), 1), items * listView.getItemHeight()));

        menu = new JPopupMenu();
        menu.setBorder(BorderFactory.createLineBorder(java.awt.Color.black));
        // The menu takes no focus, so keys stay with the component that had focus.
        menu.setFocusable(false);
        menu.add(panel);
        panel.addComponentListener(new ComponentAdapter()
        {
            public void componentHidden(ComponentEvent e)
            {
                // the list hides its panel once an item is picked
                menu.setVisible(false);
            }
        });
        // Closing by a picked item and closing by a click elsewhere both hide the menu. The combo
        // box is told in one place, popupMenuWillBecomeInvisible, rather than in the cancel
        // callback.
        menu.addPopupMenuListener(new PopupMenuListener()
        {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) { }
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { closed(); }
            public void popupMenuCanceled(PopupMenuEvent e) { }
        });
        // The list's top left corner sits at the bottom left corner of the combo box.
        menu.show(owner, box.left, box.bottom);
    }

    private void closed()
    {
        // onCancel runs under the combo box's lock, which is released even if onCancel throws.
        combo.getLock();
        try
        {
            combo.onCancel();
        }
        finally
        {
            combo.releaseLock();
        }
    }
}
