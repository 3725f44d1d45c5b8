package app.sheet;

import java.util.Date;

import sheet.core.DstCopyable2;
import sheet.core.MutableText;
import sheet.core.NumberFormatSpec;

/**
 * <p>This interface is used by the parse routines to present data to the
 * data manager.</p>
 **/
public interface DataSink extends DstCopyable2 {

    /**
     * Passes the column labels and number formats.
     **/
    void start(
            MutableText[] columnLabels,
            NumberFormatSpec[] formatSpec);

    /**
     * Passes the row count for when column labels are not expected;
     * ie the wantsColLabels returns false.
     **/
    void start(
            int rowCount);

    /**
     * Creates a row with a label.
     **/
    void startRow(
            MutableText rowLabel);

    /**
     * @see #startRow(MutableText)
     **/
    void startRow();

    /**
     * Marks the completion.
     **/
    void done(
	        boolean success);

    /**
     * Puts a boolean.
     **/
    void putBoolean(
            int col,
            boolean booleanValue);

    /**
     * Puts a date given as a number of days.
     **/
    void putDateTime(
            int col,
            double offset);

    /**
     * Puts a java Date.
     **/
    void putDateTime(
            int col,
            Date date);

    /**
     * Puts a double.
     **/
    void putDouble(
            int col,
            double doubleValue);

    /**
     * Puts a spreadsheet error code.
     **/
    void putError(
            int col,
            int errorCode);

    /** Puts a text value.
     **/
    void putText(
            int col,
            MutableText value);

    /**
     * Puts an empty cell for this column.
     **/
    void putEmpty(
            int col);

    /** Return true if this DataSink will use row labels.
     */
    boolean wantsRowLabels();

    /** Return true if this DataSink will use column labels. */
    boolean wantsColLabels();


    /** Return true if row labels and column labels are required for this DataSink.
     */
    boolean requiresLabels();

    /** Return true if the number formats are going to be used by this DataSink.
     */
    boolean wantsValueFormats();
}
