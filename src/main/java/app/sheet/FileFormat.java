/*
 * Describes file formats, each with a BIFF code, a flag word and a link into a static list of all
 * formats. Each constructor pushes the new instance onto the head of registry, so the list runs
 * from the last declared constant to the first, and findByBiffCode walks it. The flag queries test
 * single bits; for EXCEL_97_WORKBOOK, 2106 is 0x83A, with 0x2 and 0x20 set, so isExcelSpreadsheet
 * is true.
 */
package app.sheet;

/**
 * <p>Title: FileFormat</p>
 *
 */


public final class FileFormat {

    /**
     * Declared before the constants because static fields initialize in textual order; placed
     * after them, its null would wipe the list they built.
     */
    private static FileFormat registry = null;

    public static final FileFormat EXCEL_97_WORKBOOK =
        new FileFormat((short) 11, ".xls", 2106);

    public static final FileFormat CURRENT_FORMAT = EXCEL_97_WORKBOOK;

    public static final FileFormat TABBED_TEXT =
        new FileFormat((short) 3, ".txt", 2112);

    public static final FileFormat TABBED_TEXT_VALUES_ONLY =
        new FileFormat((short) 6, ".txt", 2368);

    public static final FileFormat UNICODE_TEXT =
        new FileFormat((short) 15, ".txt", 2240);

    public static final FileFormat UNICODE_TEXT_VALUES_ONLY =
        new FileFormat((short) 16, ".txt", 2496);

    public boolean isSpreadsheet()
    {
        return (flags & 0x2) != 0;
    }

    public boolean supportsPasswordProtection()
    {
        return (flags & 0x8) != 0;
    }

    public boolean isExcelSpreadsheet()
    {
        return isSpreadsheet() && getFormatVersion() == 8;
    }

    int getFormatVersion()
    {
        return ((flags & 0x20) == 0)
            ? 5
            : 8;
    }

    boolean isLegacyCompatible()
    {
        return (flags & 0x40) != 0;
    }

    

    boolean isWriteProtected()
    {
        return (flags & 0x80) != 0;
    }
    
    boolean isTemplate()
    {
        return (flags & 0x100) != 0;
    }
     
     
    
    private final short biffCode;

    private final int flags;

    private final FileFormat nextFormat;

    private FileFormat(short how, String extension, int flags)
    {
        this(how, new String[] { extension }, flags);
    }

    private FileFormat(short how, String[] exts, int flags)
    {
        this.biffCode = how;
        this.flags = flags;
        // Locked on the class so two constructions running at once cannot lose a link.
        synchronized (FileFormat.class) {
            this.nextFormat = registry;
            registry = this;
        }
    }

    short getBiffCode()
    {
        return biffCode;
    }

    /**
     * Returns the first match in list order unless a later match has bit 0x800 set, in which case
     * the last such match wins; null when no code matches.
     */
    static FileFormat findByBiffCode(short biffCode)
    {
        FileFormat match = null;
        for (FileFormat f = registry; f != null; f = f.nextFormat)
            if (f.getBiffCode() == biffCode)
                if (match == null || (f.flags & 0x800) != 0)
                    match = f;
        return match;
    }

}
