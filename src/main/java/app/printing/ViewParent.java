package app.printing;

/**
 * A model that heads a tree of copied members and can be shown by a view with its own overlays.
 */
public interface ViewParent extends Font {
}
