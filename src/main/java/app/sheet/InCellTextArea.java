/*
 * Holds a rich text, a clamped selection and bounds so a view can edit text without a windowing
 * toolkit, and returns itself as both native text area and component. Text edits through
 * setCheckedText or replaceSelection (and so cut and paste) end in changed, which pushes the new
 * text to each synced field that differs and then tells every listener; set loads text without
 * telling anyone. Clipboard calls use the system clipboard when given no ClipboardAccess, else the
 * one given. The preferred size is the current bounds kept between the minimum size and any
 * positive maximum.
 */
package app.sheet;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;

import app.events.InputEvent;
import app.events.MouseEventAware;
import app.printing.ClipboardAccess;
import app.printing.DataFlavorSource;
import app.printing.OverlayDispatcher;
import app.printing.TextData;
import app.richtext.Frame2;
import app.richtext.RichText2;
import app.ui.TextAreaSizer;
import sheet.core.TypedError;
import ui.TextArea;

/**
 * The text area a view without a windowing system edits in: it holds the rich text, the
 * selection and the bounds the controller gives it, keeps its synced fields in step and tells its
 * listeners when the text changes. It is its own input component.
 */
public class InCellTextArea implements TextArea {

    private final RichText2 content = new RichText2();
    private final ArrayList<OverlayDispatcher> listeners = new ArrayList<OverlayDispatcher>();
    private final ArrayList<MouseEventAware> syncFields = new ArrayList<MouseEventAware>();
    private final Frame2 bounds = new Frame2();
    private final Frame2 clip = new Frame2();
    /**
     * The sizes come in as edges; a maximum width or height of 0 puts no limit on
     * getPreferredSize.
     */
    private final Frame2 minBounds = new Frame2();
    private final Frame2 maxBounds = new Frame2();
    /**
     * Kept so that 0 <= selectionStart <= selectionEnd <= text length, which the substring calls
     * in replaceSelection and getSelectedText rely on.
     */
    private int selectionStart;
    private int selectionEnd;
    private boolean wantsMouseEvents = true;
    private boolean focus;
    private boolean autoSize;
    private boolean emptyBorder;
    private int scale = 100;
    private TextAreaSizer sizer;

    public InCellTextArea() {
    }

    // ---- text

    public String getText() {
        return content.getText();
    }

    public void setCheckedText(String text) {
        // A null text is stored as empty, and the old selection is clamped again by select, so it
        // cannot run past a shorter text: selection 5..8 on new text "abc" becomes 3..3.
        content.setText(text == null ? "" : text);
        select(selectionStart, selectionEnd);
        changed();
    }

    public char charAt(int index) {
        String text = getText();
        // An index out of range gives char 0 instead of throwing.
        return index >= 0 && index < text.length() ? text.charAt(index) : 0;
    }

    public int indexOf(char c) {
        return getText().indexOf(c);
    }

    public void set(RichText2 text) {
        // Loads the text with the caret at its end; unlike the editing calls, it neither updates
        // synced fields nor tells listeners.
        content.copy(text, null);
        int length = getText().length();
        selectionStart = selectionEnd = length;
    }

    public void get(RichText2 text) {
        text.copy(content, null);
    }

    public boolean isFontChanged() {
        // the fonts of the text are those set; nothing here changes them
        return false;
    }

    // ---- selection

    public int getSelectionStart() {
        return selectionStart;
    }

    public int getSelectionEnd() {
        return selectionEnd;
    }

    public void select(int start, int end) {
        int length = getText().length();
        // Clamps both ends into the text and never lets the end fall before the start: on length
        // 4, select(-2, 10) gives 0..4 and select(3, 1) gives 3..3.
        selectionStart = Math.max(0, Math.min(start, length));
        selectionEnd = Math.max(selectionStart, Math.min(end, length));
    }

    public void setCaretPosition(int position) {
        select(position, position);
    }

    public void replaceSelection(String text) {
        String old = getText();
        String inserted = text == null ? "" : text;
        // Splices the inserted text over the selection and puts the caret after it: "hello" with
        // selection 1..3 and text "EY" becomes "hEYlo" with the caret at 3.
        content.setText(old.substring(0, selectionStart) + inserted + old.substring(selectionEnd));
        setCaretPosition(selectionStart + inserted.length());
        changed();
    }

    private String getSelectedText() {
        return getText().substring(selectionStart, selectionEnd);
    }

    public void cut(ClipboardAccess clipboard) {
        // Copies before replacing, since replaceSelection drops the selected text; an empty
        // selection leaves both the clipboard and the text alone.
        if (selectionStart < selectionEnd) {
            copy(clipboard);
            replaceSelection("");
        }
    }

    public void copy(ClipboardAccess clipboard) {
        if (selectionStart == selectionEnd)
            return;
        if (clipboard == null) {
            // With no ClipboardAccess the AWT system clipboard is used; the StringSelection is
            // passed as both contents and owner.
            StringSelection selection = new StringSelection(getSelectedText());
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
        } else {
            TextData data = new TextData();
            data.setText(getSelectedText());
            clipboard.setContents(data);
        }
    }

    public void paste(ClipboardAccess clipboard) {
        String text = null;
        if (clipboard == null) {
            Clipboard system = Toolkit.getDefaultToolkit().getSystemClipboard();
            try {
                // Any exception while reading the system clipboard leaves text null, so nothing is
                // pasted.
                if (system.isDataFlavorAvailable(DataFlavor.stringFlavor))
                    text = (String) system.getData(DataFlavor.stringFlavor);
            } catch (Exception e) {
                // nothing to paste
            }
        } else if (clipboard.isDataFlavorSupported(app.printing.DataFlavor.eStringFlavor)) {
            try {
                DataFlavorSource data = clipboard.getContents(app.printing.DataFlavor.eStringFlavor);
                // Only TextData contents are pasted; other content leaves text null.
                if (data instanceof TextData)
                    text = ((TextData) data).getText();
            } catch (TypedError e) {
                // nothing to paste
            }
        }
        // With nothing to paste the text and listeners are untouched; an empty string would still
        // replace, and so delete, the selection.
        if (text != null)
            replaceSelection(text);
    }

    // ---- listeners and synced fields

    public void addListener(OverlayDispatcher listener) {
        // A listener is added only once, so it hears each change once.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(OverlayDispatcher listener) {
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        // Also drops the synced fields, not only the listeners.
        listeners.clear();
        syncFields.clear();
    }

    public void addSync(MouseEventAware field) {
        if (field != null && !syncFields.contains(field))
            syncFields.add(field);
    }

    /**
     * The text changed: the synced fields take it and the listeners hear of it.
     */
    private void changed() {
        String text = getText();
        for (MouseEventAware field : syncFields)
            if (!text.equals(field.getText()))
                field.setCheckedText(text);
        // Iterates over a copy, so a listener may add or remove listeners while being told without
        // a ConcurrentModificationException.
        for (OverlayDispatcher listener : new ArrayList<OverlayDispatcher>(listeners))
            listener.textValueChanged(this);
    }

    // ---- component

    public InputEvent getNativeTextArea() {
        return this;
    }

    public Object getNativeComponent() {
        return this;
    }

    public boolean wantsMouseEvents() {
        return wantsMouseEvents;
    }

    public void setWantsMouseEvents(boolean wantsMouseEvents) {
        this.wantsMouseEvents = wantsMouseEvents;
    }

    public boolean isEditable() {
        return true;
    }

    /**
     * Without a windowing system the area is shown to the controller that works it, wherever it
     * is placed.
     */
    public boolean isShowing() {
        return true;
    }

    public void requestFocus() {
        focus = true;
    }

    public boolean isFocus() {
        return focus;
    }

    public void setEmptyBorder() {
        emptyBorder = true;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    // ---- bounds

    public void getBounds(Frame2 frame) {
        frame.setBounds(bounds);
    }

    public void setBounds(int x, int y, int width, int height) {
        bounds.setBounds(x, y, width, height);
        // The plain form clips to the bounds themselves; setBoundsWithClip sets the clip apart.
        clip.setBounds(bounds);
    }

    public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth,
            int clipHeight) {
        bounds.setBounds(x, y, width, height);
        clip.setBounds(clipX, clipY, clipWidth, clipHeight);
    }

    public void setSizer(TextAreaSizer sizer) {
        this.sizer = sizer;
    }

    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

    public Dimension getPreferredSize() {
        // without a device to measure the text on, the area wants the size it has, but no less
        // than its minimum and no more than its maximum
        int width = Math.max(bounds.width, minBounds.width);
        int height = Math.max(bounds.height, minBounds.height);
        // Example: bounds 50x20, minimum 80x10, maximum 60x0 give width max(50,80)=80 cut to 60,
        // height max(20,10)=20 with no limit, so 60x20.
        if (maxBounds.width > 0)
            width = Math.min(width, maxBounds.width);
        if (maxBounds.height > 0)
            height = Math.min(height, maxBounds.height);
        return new Dimension(width, height);
    }

    public void setMinSize(int left, int top, int right, int bottom) {
        // Width and height come from the edges: left 10 and right 110 give width 100.
        minBounds.setBounds(left, top, right - left, bottom - top);
    }

    public void setMaxSize(int left, int top, int right, int bottom) {
        maxBounds.setBounds(left, top, right - left, bottom - top);
    }
}
