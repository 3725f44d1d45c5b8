package ui;

import java.awt.Dimension;

import app.events.InputEvent;
import app.events.MouseEventAware;
import app.printing.ClipboardAccess;
import app.richtext.Frame2;
import app.richtext.RichText2;
import app.ui.TextAreaSizer;

/**
 * A multi-font text area placed over a view: the in-cell editor of a sheet and the editor of a
 * text box. The host of the view makes it; the controller moves rich text in and out of it, sizes
 * it over the cells it covers and hears its keys and changes.
 */
public interface TextArea extends MouseEventAware {

    /**
     * Moves the selected text to the clipboard; null takes the system clipboard.
     */
    public void cut(ClipboardAccess clipboard);

    /**
     * Copies the selected text to the clipboard; null takes the system clipboard.
     */
    public void copy(ClipboardAccess clipboard);

    /**
     * Replaces the selected text with the text of the clipboard; null takes the system clipboard.
     */
    public void paste(ClipboardAccess clipboard);

    /**
     * @return the component the input events of the area come from
     */
    public InputEvent getNativeTextArea();

    /**
     * @return the component to add to the host of the view
     */
    public Object getNativeComponent();

    /**
     * Turns on or off whether the area takes mouse events.
     */
    public void setWantsMouseEvents(boolean wantsMouseEvents);

    /**
     * Drops every listener and every field kept in step with the area.
     */
    public void removeAllListeners();

    /**
     * Keeps the text of the given field in step with the text of the area.
     */
    public void addSync(MouseEventAware field);

    /**
     * Replaces the text, its font runs and alignment with those of the rich text.
     */
    public void set(RichText2 text);

    /**
     * Copies the text and its font runs into the rich text.
     */
    public void get(RichText2 text);

    /**
     * Fills the given frame with the current bounds of the area instead of returning a new one.
     */
    public void getBounds(Frame2 bounds);

    /**
     * Places the area in pixels of the view without a clip; setBoundsWithClip also clips it.
     */
    public void setBounds(int x, int y, int width, int height);

    /**
     * Places the area and clips it to the given rectangle, all in pixels of the view.
     */
    public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth,
            int clipHeight);

    public void setEmptyBorder();

    /**
     * Sets the zoom, in percent.
     */
    public void setScale(int scale);

    /**
     * Sets who grants the area a new size as its text grows; with auto size on, the area asks it.
     */
    public void setSizer(TextAreaSizer sizer);

    /**
     * With auto size on, the area asks the sizer set by setSizer for more room as its text grows,
     * within the limits of setMinSize and setMaxSize.
     */
    public void setAutoSize(boolean autoSize);

    /**
     * The size the area asks for to show its current text.
     */
    public Dimension getPreferredSize();

    /**
     * The bounds the area never shrinks below (left, top, right, bottom).
     */
    public void setMinSize(int left, int top, int right, int bottom);

    /**
     * The bounds the area never grows past (left, top, right, bottom).
     */
    public void setMaxSize(int left, int top, int right, int bottom);

    /**
     * @return true when the font of some text was changed since the text was set
     */
    public boolean isFontChanged();
}
