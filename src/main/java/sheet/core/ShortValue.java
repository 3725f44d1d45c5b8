/*
 * Abstract message base holding one immutable short; the constructors that take no value set it to
 * zero, and one forwards a class and ordinal to the superclass.
 */
package sheet.core;

public abstract class ShortValue extends ResourceMessage
{
    private final short value;

    protected ShortValue(short value) {
        this.value = value;
    }

    protected ShortValue() {
        value = 0;
    }

    protected ShortValue(Class mask, int ordinal) {
        super(mask, ordinal);
        value = 0;
    }

    public short getValue() {
        return value;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
