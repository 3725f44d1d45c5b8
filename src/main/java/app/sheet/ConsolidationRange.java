package app.sheet;

/**
 * consolidation range interface
 * This class is an interface that describes an external data definition data source
 */
public interface ConsolidationRange extends ExternalRefreshable
{

    /**
     * set this data source as used, so this is at least one object on a sheet using
     * this data source
     */
    void setUsed();

    /**
     * checks if this data source is a copy of the source in parameter
     * @param source the data source to compare to
     */
    boolean isCopyOfSame(ConsolidationRange source);


    /**
     * get a formula for this data source
     * @param domain the resolution domain
     */
    ResolvableFormula getFormula(Workbook domain);

    /**
     * @return the sheet name
     */
    String getSheet();
}
