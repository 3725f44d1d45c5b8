/*
 * Pairs a representation class with a presentation name; the shorter constructors chain to the
 * two-argument one, defaulting to a null class and "Workbook".
 */
package app.printing;

public class DataFlavor {
    /**
     * Both constants hold identical field values, so only reference identity tells them apart.
     */
    public static final DataFlavor eStringFlavor = new DataFlavor();
    public static final DataFlavor eImageFlavor = new DataFlavor();
    private Class representationClass;
    private String presentation;
    
    public DataFlavor() {
        this(null);
    }

    public DataFlavor(Class newClass) {
        this(newClass, "Workbook");
    }

    public DataFlavor(Class newClass, String presentation) {
        representationClass = newClass;
        this.presentation = presentation;
    }

    public Class getRepresentationClass() {
        return representationClass;
    }
    
    public String getPresentation() {
        return presentation;
    }
}
