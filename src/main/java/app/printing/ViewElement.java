package app.printing;

/**
 * Anything that belongs to a view: a dispatcher of its input, or a shape shown in it.
 */
public interface ViewElement {
    /**
     * The view this element belongs to.
     */
    public BaseView getView();
}
