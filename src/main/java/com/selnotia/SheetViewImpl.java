/*
 * Supplies Swing implementations of the view host's factory hooks: text areas for the edit bar and
 * in-cell editing, combo box popups, scroll bars, nested view panels and a modal text-editing
 * dialog. The container is taken to be a SpreadsheetView, which maps event sources to API objects
 * and serves as the chart view listener.
 */
package com.selnotia;

import app.printing.BaseView;
import app.printing.OverlayDispatcher;
import app.printing.RightClickListener;
import app.sheet.ComboShape;
import app.sheet.EditBar;
import app.sheet.EditableWindow;
import app.sheet.ListPopup;
import app.sheet.SheetView;
import app.sheet.ViewHost;
import chart.ChartViewListener;
import javax.swing.BoundedRangeModel;
import app.scroll.ScrollModelBase;
import app.widgets.ScrollBar;
import ui.TextArea;
import app.edit.EditEvent;
import ui.ViewContainer;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * @exclude
 */
public class SheetViewImpl extends SwingComponentView
    implements ViewHost
{
    @Override
    public void convertUIEventSource(EditEvent event)
    {
        // Rewrites the event's source in place to the object the container's getAPIObject maps it
        // to.
        event.m_source = getAPIObject().getAPIObject(event.m_source);
    }
    /**
     * @exclude
     */
    public EditableWindow createEditBarTextArea(EditBar forBar)
    {
        return new SwingTextArea(null);
    }

    @Override
    public ScrollBar createScrollbar(boolean vertical)
    {
        // a Swing scrollbar, which the container lays out with the view
        return super.createScrollbar(vertical);
    }

    @Override
    public BoundedRangeModel createBoundedRangeAdapter(ScrollModelBase model)
    {
        // No Swing range model is supplied; callers receive null.
        return null;
    }

    public ListPopup createComboBoxPopup(ComboShape.View combo)
    {
        return new SwingListPopup(combo, getContainer());
    }

    @Override
    public TextArea createMultiFontTextArea(RightClickListener popupListener,
                                            int maxLength,
                                            boolean useDefaultFont)
    {
        return new SwingTextArea(popupListener);
    }

    @Override
    public ViewContainer createPanel(BaseView graphicsView,
                                     OverlayDispatcher overlayDispatcher)
    {
        // Each panel gets a fresh SheetViewImpl rather than this one, and its adapter is
        // initialised with the graphics view and overlay dispatcher before the panel is returned.
        SheetViewImpl impl = new SheetViewImpl();
        ViewPanel panel = new ViewPanel(impl);
        panel.getAdapter().init(graphicsView, overlayDispatcher);
        return panel;
    }

    /**
     * @exclude
     */
    public TextArea createInCellTextArea(SheetView forSheetView,
                                         RightClickListener popupListener,
                                         int maxLength,
                                         boolean freeFloating)
    {
        return new SwingTextArea(popupListener);
    }

    /**
     * Shows a modal dialog with a text area of the given rows and columns holding the text, the
     * range from selStart to selEnd selected (none when -1); returns the text on OK, null on
     * Cancel, on closing the dialog, or without a display.
     * @exclude
     */
    @Override
    public String editText(String title,
                           String text,
                           int rows,
                           int columns,
                           int selStart,
                           int selEnd)
    {
        // Without a display no dialog can be shown, so the result matches Cancel.
        if (GraphicsEnvironment.isHeadless())
            return null;

        // With no container, or no window above it, the owner is null and the dialog is unowned.
        Window owner = getContainer() == null ? null : SwingUtilities.getWindowAncestor(getContainer());
        final JDialog dlg = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        // A null text becomes empty, and rows and columns are raised to at least 1, so rows 0
        // gives a one-row area.
        final JTextArea area = new JTextArea(text == null ? "" : text, Math.max(rows, 1), Math.max(columns, 1));
        // Selection needs selStart >= 0 and selEnd >= selStart, and the end is clamped to the text
        // length: on "hello", 2 to 99 selects "llo".
        if (selStart >= 0 && selEnd >= selStart)
            area.select(selStart, Math.min(selEnd, area.getText().length()));
        // A one-element array lets the OK listener lambda record the choice, since a captured
        // local must be effectively final.
        final boolean[] ok = {false};
        // Button labels come from the look-and-feel defaults.
        JButton okButton = new JButton(UIManager.getString("OptionPane.okButtonText"));
        JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
        okButton.addActionListener(e -> { ok[0] = true; dlg.dispose(); });
        cancelButton.addActionListener(e -> dlg.dispose());
        // Escape cancels like the Cancel button
        dlg.getRootPane().registerKeyboardAction(e -> dlg.dispose(),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        dlg.getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
        dlg.getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter fires the OK button as the root pane's default button.
        dlg.getRootPane().setDefaultButton(okButton);
        // Closing the window disposes the dialog without setting ok, so the result is the same as
        // Cancel.
        dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dlg.pack();
        dlg.setLocationRelativeTo(owner);

        doModal(dlg);
        // The text is returned only if the OK action ran; Cancel, Escape and closing all leave
        // ok[0] false.
        return ok[0] ? area.getText() : null;
    }

    public ChartViewListener getChartViewListener()
    {
        return getAPIObject();
    }

    private SpreadsheetView getAPIObject()
    {
        // The container must be a SpreadsheetView; otherwise this cast throws ClassCastException.
        return (SpreadsheetView) getContainer();
    }

   
}
