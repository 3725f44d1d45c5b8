package app.printing;

/**
 * Something that can be printed with a page setup of its own, such as a chart sheet.
 */
public interface PrintTarget {
    /**
     * The page setup this target is printed with.
     */
    public PrintDriverSettings getPrintInfo();
}
