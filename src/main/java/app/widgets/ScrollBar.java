package app.widgets;

import javax.swing.JScrollBar;

/**
 * A scrollbar of a view: a Swing scrollbar placed by the view's layout.
 */
public class ScrollBar extends JScrollBar implements Widget {
    private static final long serialVersionUID = 1L;

    public ScrollBar(boolean vertical) {
        // The flag picks the Swing orientation, and isVertical reads it back from there.
        super(vertical ? VERTICAL : HORIZONTAL);
    }

    public boolean isVertical() {
        return getOrientation() == VERTICAL;
    }
}
