package com.selnotia;

import app.events.InputEvent;
import app.events.MouseEventAware;

import app.printing.ClipboardAccess;
import app.printing.DataFlavorSource;
import app.printing.OverlayDispatcher;
import app.printing.RightClickListener;
import app.printing.TextData;

import app.richtext.Font;
import app.richtext.Frame2;
import app.richtext.RichText2;

import app.sheet.EditPanelListener;
import app.sheet.EditableWindow;
import app.sheet.SheetController;

import app.ui.TextAreaSizer;

import controls.UiComponent;

import sheet.core.TypedError;

import ui.TextArea;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * The Swing text area of a sheet view: the in-cell editor, the editor of a text box and a field
 * of the edit bar. It is a child of the view's panel; the view's event bridge brings its keys,
 * clicks and focus changes to the controller, and the area itself tells its listeners and synced
 * fields when its text changes. Its rich text keeps the font and alignment set with the text.
 */
public class SwingTextArea extends JTextArea implements TextArea, EditableWindow, UiComponent
{
    public static final long serialVersionUID = 1L;

    private static final int BUTTON_SIZE = 14;

    private final transient RichText2 content = new RichText2();
    private final transient ArrayList<OverlayDispatcher> listeners = new ArrayList<OverlayDispatcher>();
    private final transient ArrayList<MouseEventAware> syncFields = new ArrayList<MouseEventAware>();
    private final transient ArrayList<EditPanelListener> panelListeners = new ArrayList<EditPanelListener>();
    private final transient Frame2 minBounds = new Frame2();
    private final transient Frame2 maxBounds = new Frame2();
    private final transient Frame2 wanted = new Frame2();

    private transient RightClickListener popupListener;
    private transient TextAreaSizer sizer;
    private boolean wantsMouseEvents = true;
    private boolean autoSize;
    private transient BasicArrowButton minimizeButton;
    // true while the text is put in from the rich text, which tells nobody
    private boolean setting;
    // true while the text is taken from a synced area, which is not told back
    private boolean syncing;
    private int scale = 100;

    public SwingTextArea(RightClickListener popupListener)
    {
        this.popupListener = popupListener;
        setLineWrap(true);
        setWrapStyleWord(true);
        // Attribute changes leave the text alone, so only inserts and removals count as changes.
        getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e) { changed(); }
            public void removeUpdate(DocumentEvent e) { changed(); }
            public void changedUpdate(DocumentEvent e) { }
        });
        addMouseListener(new MouseAdapter()
        {
            // Some platforms signal the popup trigger on press and others on release, so both are
            // checked.
            public void mousePressed(MouseEvent e) { checkPopup(e); }
            public void mouseReleased(MouseEvent e) { checkPopup(e); }
        });
    }

    private void checkPopup(MouseEvent e)
    {
        if (e.isPopupTrigger() && popupListener != null)
        {
            e.consume();
            popupListener.rightClick(e.getX(), e.getY());
        }
    }

    // ---- text

    public void setCheckedText(String text)
    {
        // Null is shown as an empty text.
        setText(text == null ? "" : text);
    }

    public char charAt(int index)
    {
        String text = getText();
        // An index outside the text gives char 0 instead of throwing.
        return index >= 0 && index < text.length() ? text.charAt(index) : 0;
    }

    public int indexOf(char c)
    {
        return getText().indexOf(c);
    }

    public void set(RichText2 text)
    {
        content.copy(text, null);
        // The flag keeps changed() silent, so listeners do not hear about text that came from the
        // rich text. Synced fields still get it through the explicit syncFields() call below.
        setting = true;
        try
        {
            setText(content.getText());
        }
        finally
        {
            setting = false;
        }
        applyFont();
        // The caret moves to the end of the text that was put in.
        setCaretPosition(getDocument().getLength());
        syncFields();
    }

    public void get(RichText2 text)
    {
        // Only the text is taken from the area. The fonts stay those of the last rich text passed
        // to set.
        content.setText(getText());
        text.copy(content, null);
    }

    public boolean isFontChanged()
    {
        // the area shows the font of the text it was given and offers no way to change it
        return false;
    }

    /**
     * Shows the text in the first font of the rich text, at the zoom of the view.
     */
    private void applyFont()
    {
        if (content.getNumFonts() == 0)
            return;
        Font font = content.getFont(0);
        // Without a usable name and a positive height the current Swing font stays.
        if (font == null || font.m_name == null || font.m_nHeight <= 0)
            return;
        int dpi = RenderContext.getScreenResolution(this);
        // font heights are given in twips (1/1440 inch)
        int size = Math.max(1, SwingComponentView.round(font.m_nHeight * dpi * scale / 100, 1440));
        int style = (font.m_bBold ? java.awt.Font.BOLD : 0) | (font.m_bItalic ? java.awt.Font.ITALIC : 0);
        setFont(new java.awt.Font(font.m_name, style, size));
    }

    // ---- clipboard

    public void cut(ClipboardAccess clipboard)
    {
        // A null clipboard falls back to Swing's own clipboard action. With a given clipboard, an
        // empty selection does nothing.
        if (clipboard == null)
            cut();
        else if (getSelectionStart() < getSelectionEnd())
        {
            copy(clipboard);
            replaceSelection("");
        }
    }

    public void copy(ClipboardAccess clipboard)
    {
        if (clipboard == null)
            copy();
        else if (getSelectionStart() < getSelectionEnd())
        {
            TextData data = new TextData();
            data.setText(getSelectedText());
            clipboard.setContents(data);
        }
    }

    public void paste(ClipboardAccess clipboard)
    {
        if (clipboard == null)
            paste();
        else if (clipboard.isDataFlavorSupported(app.printing.DataFlavor.eStringFlavor))
        {
            try
            {
                DataFlavorSource data = clipboard.getContents(app.printing.DataFlavor.eStringFlavor);
                // Only plain text data is pasted. Any other content is ignored.
                if (data instanceof TextData)
                    replaceSelection(((TextData) data).getText());
            }
            catch (TypedError e)
            {
                // nothing to paste
            }
        }
    }

    // ---- listeners and synced fields

    public void addListener(OverlayDispatcher listener)
    {
        // A listener already added is not added twice.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void addListener(SheetController controller)
    {
        // The controller must also be an OverlayDispatcher, or the cast throws ClassCastException.
        addListener((OverlayDispatcher) controller);
    }

    public void addListener(EditPanelListener listener)
    {
        if (!panelListeners.contains(listener))
            panelListeners.add(listener);
    }

    public void removeListener(OverlayDispatcher listener)
    {
        listeners.remove(listener);
    }

    public void removeAllListeners()
    {
        listeners.clear();
        // The link is removed from the other area too, so neither keeps pushing text to the other.
        for (MouseEventAware field : syncFields)
            if (field instanceof SwingTextArea)
                ((SwingTextArea) field).syncFields.remove(this);
        syncFields.clear();
    }

    /**
     * A synced field that is a Swing text area too keeps this area in step in turn, so the text
     * typed in either shows in both.
     */
    public void addSync(MouseEventAware field)
    {
        // The contains check ends the mutual call. When A adds B, B adds A and calls A.addSync(B),
        // which finds B already present and stops.
        if (field != null && field != this && !syncFields.contains(field))
        {
            syncFields.add(field);
            if (field instanceof SwingTextArea)
                ((SwingTextArea) field).addSync(this);
        }
    }

    /**
     * The text changed: the synced fields take it, the listeners hear of it and an auto-sized
     * area asks for the room its text needs.
     */
    private void changed()
    {
        // While the text comes from the rich text, neither synced fields nor listeners are told.
        if (setting)
            return;
        // Text taken from a synced area is not pushed back, but the listeners still hear of it.
        if (!syncing)
            syncFields();
        // The loop runs over a copy, so a listener may add or remove listeners while being told.
        for (OverlayDispatcher listener : new ArrayList<OverlayDispatcher>(listeners))
            listener.textValueChanged(this);
        if (autoSize && sizer != null)
            fitText();
    }

    /**
     * Hands the text to the synced fields that do not hold it yet.
     */
    private void syncFields()
    {
        String text = getText();
        for (MouseEventAware field : new ArrayList<MouseEventAware>(syncFields))
            if (!text.equals(field.getText()))
            {
                if (field instanceof SwingTextArea)
                    ((SwingTextArea) field).takeText(text);
                else
                    field.setCheckedText(text);
            }
    }

    /**
     * Takes the text of a synced area without handing it back.
     */
    private void takeText(String text)
    {
        syncing = true;
        try
        {
            setText(text);
        }
        finally
        {
            syncing = false;
        }
    }

    /**
     * Asks the sizer for the preferred size of the text, no less than the minimum bounds and no
     * more than the maximum, and takes what it grants.
     */
    private void fitText()
    {
        Rectangle r = getBounds();
        Dimension size = getPreferredSize();
        int width = Math.max(size.width, minBounds.width);
        // For example, a minimum of 100 x 20 and a preferred 80 x 40 give 100 x 40. With a maximum
        // starting at x 0 and 300 wide, an area at x 250 is held to 50. A maximum width or height
        // of 0 or less sets no limit.
        int height = Math.max(size.height, minBounds.height);
        if (maxBounds.width > 0)
            width = Math.min(width, maxBounds.x + maxBounds.width - r.x);
        if (maxBounds.height > 0)
            height = Math.min(height, maxBounds.y + maxBounds.height - r.y);
        // The sizer may adjust the wanted bounds. They are applied only when it returns true.
        wanted.setBounds(r.x, r.y, Math.max(width, 0), Math.max(height, 0));
        if (sizer.sizeTextArea(wanted))
            setBounds(wanted.x, wanted.y, wanted.width, wanted.height);
    }

    // ---- component

    public InputEvent getNativeTextArea()
    {
        return this;
    }

    public Object getNativeComponent()
    {
        return this;
    }

    public boolean wantsMouseEvents()
    {
        return wantsMouseEvents;
    }

    public void setWantsMouseEvents(boolean wantsMouseEvents)
    {
        this.wantsMouseEvents = wantsMouseEvents;
    }

    public boolean isFocus()
    {
        return isFocusOwner();
    }

    public void setEmptyBorder()
    {
        setBorder(BorderFactory.createEmptyBorder());
    }

    public void setScale(int scale)
    {
        // A scale of 0 or less is ignored, and an unchanged scale does not rebuild the font.
        if (scale > 0 && scale != this.scale)
        {
            this.scale = scale;
            applyFont();
        }
    }

    public void destroy()
    {
        removeAllListeners();
        panelListeners.clear();
    }

    // ---- bounds

    public void getBounds(Frame2 bounds)
    {
        Rectangle r = getBounds();
        bounds.setBounds(r.x, r.y, r.width, r.height);
    }

    public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth,
            int clipHeight)
    {
        setBounds(x, y, width, height);
    }

    public void setSizer(TextAreaSizer sizer)
    {
        this.sizer = sizer;
    }

    public void setAutoSize(boolean autoSize)
    {
        this.autoSize = autoSize;
    }

    public void setMinSize(int left, int top, int right, int bottom)
    {
        // The arguments are edges. For example, left 10 and right 110 give a width of 100.
        minBounds.setBounds(left, top, right - left, bottom - top);
    }

    public void setMaxSize(int left, int top, int right, int bottom)
    {
        maxBounds.setBounds(left, top, right - left, bottom - top);
    }

    // ---- edit bar

    /**
     * A minimized field shows its first line only; its button then points down, to restore.
     */
    public void setMinimized(boolean minimized)
    {
        setLineWrap(!minimized);
        if (minimizeButton != null)
            minimizeButton.setDirection(minimized ? SwingConstants.SOUTH : SwingConstants.NORTH);
    }

    /**
     * Shows a small arrow button at the top right of the field; clicking it asks the edit bar to
     * minimize or restore itself.
     */
    public void setShowMinimizeButton(boolean show)
    {
        if (show && minimizeButton == null)
        {
            // A wrapped field is not minimized, so the arrow starts out pointing up.
            minimizeButton = new BasicArrowButton(getLineWrap() ? SwingConstants.NORTH : SwingConstants.SOUTH);
            minimizeButton.setFocusable(false);
            // The button starts hidden so the visibility check below runs on the first show and
            // sets the margin.
            minimizeButton.setVisible(false);
            minimizeButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    for (EditPanelListener listener : new ArrayList<EditPanelListener>(panelListeners))
                        listener.toggleMinimized();
                }
            });
            add(minimizeButton);
        }
        if (minimizeButton != null && minimizeButton.isVisible() != show)
        {
            minimizeButton.setVisible(show);
            // the text keeps clear of the button
            setMargin(new Insets(0, 0, 0, show ? BUTTON_SIZE : 0));
        }
    }

    public void doLayout()
    {
        super.doLayout();
        if (minimizeButton != null)
            minimizeButton.setBounds(getWidth() - BUTTON_SIZE, 0, BUTTON_SIZE, Math.min(BUTTON_SIZE, getHeight()));
    }

    public int getNumRows()
    {
        // the rows the preferred size holds
        return Math.max(1, getLineCount());
    }
}
