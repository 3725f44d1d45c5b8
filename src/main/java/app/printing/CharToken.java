package app.printing;

/**
 * Anything that belongs to a view: a dispatcher of its input, or a shape shown in it.
 */
public interface CharToken {
    public BaseView getView();
}
