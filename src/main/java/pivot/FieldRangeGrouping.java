/*
 * Describes a numeric or date range grouping: its kind, a start, an end and a step, each readable
 * and settable as a double or as text, flags for whether the start and end take defaults, and
 * which date units are enabled. Units can be addressed either by EDateType constant or by index
 * into the list of titles.
 */
package pivot;

import sheet.core.ShortValue;
import sheet.core.SheetException;
import sheet.core.GenericNumberType;
import sheet.core.TypedError;

/**
 * Represents a range grouping (numeric or date)
 */
public interface FieldRangeGrouping {

    /**
     * Type of value for range grouping
     */
    public final static class EType extends ShortValue {

	public static EType eNumeric = new EType();
	public static EType eDate = new EType();
    }

    /**
     * DateType values
     */
    public final static class EDateType extends ShortValue {

	/**
	 * The constructor is protected, so values come only from this class, its subclasses or this
	 * package; the seven constants below are the full set shown.
	 */
	protected EDateType(short value) { super(value); }

	/**
	 * Codes rise with unit size, from 0 for seconds to 6 for years.
	 */
	public static EDateType eSeconds = new EDateType((short) 0);
	public static EDateType eMinutes = new EDateType((short) 1);
	public static EDateType eHours = new EDateType((short) 2);
	public static EDateType eDays = new EDateType((short) 3);
	public static EDateType eMonths = new EDateType((short) 4);
	public static EDateType eQuarters = new EDateType((short) 5);
	public static EDateType eYears = new EDateType((short) 6);
    }

    /**
     * Get the type of this field range grouping
     *
     * @return type of this field range grouping
     */
    EType getType();

    double getInitialValue();
    String getInitialValueAsString();
    void setInitialValue(double value);
    /**
     * Unlike the double form, setting from text can fail with a PivotTableException or
     * SheetException.
     */
    void setInitialValue(String value)
	throws PivotTableException, SheetException;

    boolean allowIncrementAdjustment();

    double getFinalValue();
    String getFinalValueAsString();
    void setFinalValue(double value);
    void setFinalValue(String value)
	throws PivotTableException, SheetException;

    double getIncrement();
    String getIncrementAsString();
    void setIncrement(double value);
    void setIncrement(String value)
	throws PivotTableException, SheetException;

    /**
     * These flags pair with the start and end values, marking whether each should be left to a
     * default.
     */
    void setWantsDefaultInitialValue(boolean want);
    void setWantsDefaultFinalValue(boolean want);

    boolean wantsDefaultInitialValue();
    boolean wantsDefaultFinalValue();

    int getDateTypeTitleCount()
	throws TypedError, SheetException;
    void setDateTypeEnabled(
	    EDateType enumeratedType, boolean isEnabled)
	throws TypedError, SheetException;
    /**
     * The index form can also throw GenericNumberType, which the EDateType form does not declare.
     */
    void setDateTypeEnabled(
	    int dateTypeTitleIndex, boolean isEnabled)
	throws TypedError, GenericNumberType, SheetException;
    boolean isDateTypeEnabled(EDateType enumeratedType)
	throws TypedError, SheetException;
    boolean isDateTypeEnabled(int dateTypeTitleIndex)
	throws TypedError, GenericNumberType, SheetException;
    String[] getDateTypeTitles()
	throws TypedError, SheetException;
}
