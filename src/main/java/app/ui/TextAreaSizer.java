package app.ui;

import app.richtext.Frame2;

/**
 * Grants an in-cell text area the bounds it asks for as its text grows.
 */
public interface TextAreaSizer {
    /**
     * Rewrites the bounds with those granted.
     *
     * @return false when nothing changed
     */
    boolean sizeTextArea(Frame2 bounds);
}
