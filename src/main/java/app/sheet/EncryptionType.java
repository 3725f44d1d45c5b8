package app.sheet;

/**
 * <p>This describes encryption strength.</p>
 */
public final class EncryptionType {

    /**
     * Each constant joins a backward-linked list through previous when it is created; the order of
     * declaration sets the list order.
     */
    public static final EncryptionType AUTO =
            new EncryptionType((short) 0, 0, "AUTO");

    public static final EncryptionType WEAK =
            new EncryptionType((short) 1, 0, "WEAK");

    public static final EncryptionType EXCEL97 =
            new EncryptionType((short) 2, 1, "EXCEL97");

    private short version;

    /** bitflags, currently only strong encryption... */
    private final int flags;

    private final String label;


    /**
     * <p>The most recently created EncryptionType.</p>
     */
    private static EncryptionType lastInstance;

    /**
     * <p>points backwards to the previous instance, for an easy iterator
     */
    private final EncryptionType previous;


    /**
     * <p>Create a new EncryptionType constant and add it to the list
     * of constants.</p>
     *
     * @param version the value for <code>getVersion</code>
     * @param flags bitfield, bit 0==1: strong encryption
     * @param label description of this encryption type
     */
    private EncryptionType(short version, int flags, String label) {
        this.version = version;
        this.flags = flags;
        this.label = label;

        // Locked so lastInstance and previous stay consistent when constants are created.
        synchronized (EncryptionType.class) {
            previous = lastInstance;
            lastInstance = this;
        }
    }

    /**
     * <p>Checks if this encryption is flagged as strong.</p>
     *
     * @return <code>true</code> if the strong encryption flag is set,
     * <code>false</code> otherwise.
     */
    public boolean isStrongEncryption() {
        // Bit 0 marks strong encryption; only EXCEL97 sets it.
        return (flags & 0x0001) != 0;
    }

    /**
     * <p>Get the "version constant" for this type.</p>
     */
    short getVersion() {
        return this.version;
    }

    /**
     * <p>The version constant written to a file: 0 AUTO, 1 WEAK, 2 EXCEL97.</p>
     */
    public short getValue() {
        return this.version;
    }

    /**
     * <p>Get an EncryptionType that matches the given version
     * constant.</p>
     *
     * <p>Anything we don't know gets mapped to <code>AUTO</code>.</p>
     *
     * @param version version constant
     * @return EncryptionType that matches this version constant,
     * never <code>null</code>.
     */
    static EncryptionType fromVersion(short version) {
        // Versions other than 1 and 2 map to AUTO, so this never returns null.
        switch (version) {
            case 1:
                return WEAK;
            case 2:
                return EXCEL97;
            default:
                return AUTO;
        }
    }

    /* Object */

    /**
     * Render as String.
     *
     * @return a short human-readable description
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return label;
    }

}
