/*
 * Holds four layout settings for one pivot field (display form, blank lines, page breaks and top
 * subtotals) and wraps each getter and setter in the lock of the owning field options object.
 * saveTo and loadFrom map the settings onto flags of a PivotField3, and copyFrom copies them from
 * another instance. These three methods read and write the fields without taking the lock.
 */
package pivot;

public class LockedDisplayOptions
    implements PivotLayoutOptions {

    private EDisplayForm displayForm;
    private boolean    blankLines;
    private boolean    pageBreaks;
    private boolean    topSubtotals;

    /**
     * Owning options object, whose lock guards every getter and setter here. The constructor's
     * cast throws ClassCastException if the owner is some other PivotFieldOptions implementation.
     */
    private final PivotFieldOptionsImpl     source;

    LockedDisplayOptions(final PivotFieldOptions owner) {
        this.source = (PivotFieldOptionsImpl) owner;
    }

    public void getLock()
    {
        source.getLock();
    }

    public void releaseLock() {
        source.releaseLock();
    }

    public EDisplayForm getDisplayForm() {
        getLock();
        final EDisplayForm result = displayForm;
        releaseLock();

        return result;
    }

    public void setDisplayForm(final EDisplayForm value) {
        getLock();
        displayForm = value;
        releaseLock();
    }

    public void setWantBlankLines(final boolean flag) {
        getLock();
        blankLines = flag;
        releaseLock();
    }

    public void setWantPageBreaks(final boolean flag) {
        getLock();
        pageBreaks = flag;
        releaseLock();
    }

    public void setWantTopSubtotals(final boolean flag) {
        getLock();
        topSubtotals = flag;
        releaseLock();
    }

    public boolean wantBlankLines() {
        getLock();
        final boolean result = blankLines;
        releaseLock();

        return result;
    }

    public boolean wantPageBreaks() {
        getLock();
        final boolean result = pageBreaks;
        releaseLock();

        return result;
    }

    public boolean wantTopSubtotals() {
        getLock();
        final boolean result = topSubtotals;
        releaseLock();

        return result;
    }

    protected void saveTo(final PivotField3 field) {
        // Only eOutline sets this flag, so any other display form, including null, is saved as
        // cleared. loadFrom reads a cleared flag back as eTabular.
        field.setFieldUsedMultipleTimes(displayForm == EDisplayForm.eOutline);
        field.setGeneric(blankLines);
        field.setItemFormulaWithIndexName(topSubtotals);
        field.setFieldNotInPageArea(pageBreaks);
    }

    protected void loadFrom(final PivotField3 field) {
        displayForm = field.isFieldUsedMultipleTimes() ? EDisplayForm.eOutline : EDisplayForm.eTabular;
        blankLines = field.isGeneric();
        topSubtotals = field.isItemFormulaWithIndexName();
        pageBreaks = field.isNotInPageArea();
    }

    protected void copyFrom(final LockedDisplayOptions src) {
        displayForm = src.displayForm;
        blankLines = src.blankLines;
        topSubtotals = src.topSubtotals;
        pageBreaks = src.pageBreaks;
    }

}
