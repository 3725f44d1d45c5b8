package app.sheet;

/**
 * Represents a <code>short</code> value.
 */
public final class ShortValue extends sheet.core.ShortValue {

    /**
     * Constructs an element of short type that stores the given primitive
     * short value.
     *
     * @param value The desired short value.
     */

    public ShortValue(short value) {
        super(value);
    }

}
