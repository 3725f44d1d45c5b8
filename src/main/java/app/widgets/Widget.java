package app.widgets;

import java.awt.Dimension;

/**
 * A child component a view lays out inside its own area, such as a scrollbar.
 */
public interface Widget {
    /**
     * These signatures match java.awt.Component, so Swing components meet them by inheritance.
     */
    public void setBounds(int x, int y, int width, int height);

    public void setVisible(boolean visible);

    public Dimension getPreferredSize();
}
