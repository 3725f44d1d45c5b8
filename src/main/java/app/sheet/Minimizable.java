package app.sheet;

/**
 * Interface for controls that can be minimized.
 */
public interface Minimizable
{
    /**
     * Toggles whether this control is minimized
     * 
     */
    void toggleMinimized();
}
