package sheet.core;

/**
 * Lets an object carry an integer hint tied to copying.
 */
public interface CopyHintable {
    /**
     * Returns the copy hint for this object.
     */
    int getCopyHint();

    /**
     * Sets the copy hint for this object.
     */
    int setCopyHint(int hint);
}
