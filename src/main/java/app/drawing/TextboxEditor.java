/*
 * Contract for editing a text object's textbox in place: start an edit with bounds, move those
 * bounds, get the edit area, test for an edit, end it.
 */
package app.drawing;

import ui.TextArea;
import app.events.InputEvent;
import app.richtext.IntRect;
import app.sheet.TextObject;

public interface TextboxEditor {

    public abstract void endEditTextbox(boolean flag);

    public abstract TextArea getEditTextboxArea();

    public abstract boolean isEditTextbox(TextObject textObject);

    public abstract boolean isEditTextbox(InputEvent label);

    public abstract void setEditTextboxBounds(IntRect intrect);

    public abstract void startEditTextbox(TextObject textObject, IntRect intrect);
}
