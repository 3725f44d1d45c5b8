package app.events;

/**
 * The component of a view that an input event (a key, a click, a change of focus) comes from.
 * Overlays and controllers compare it with their own edit fields to tell where the input went.
 */
public interface InputEvent {
}
