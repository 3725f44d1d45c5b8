/*
 * Declares the operations a pivot range offers: field lookup by index or name, adding, deleting
 * and listing calculated fields and formulas, changing the auto format, refreshing, and reading
 * its bounds, book, name and definition. It also defines two value types built on ShortValue.
 * EArea holds the area codes passed to getArea, and EAutoFormat holds the style codes passed to
 * setAutoFormat and returned by getAutoFormat. Many methods, including every add, delete, move and
 * refresh operation, are declared to throw SheetException.
 */
package pivot;

import app.sheet.CellRange;
import app.sheet.SheetBook;
import app.sheet.WorkSheet;
import sheet.core.SheetException;
import sheet.core.ShortValue;

public interface PivotRange {

    PivotFieldApi getField(int index);

    PivotFieldApi getField(String name);

    PivotFieldApi getDataField();

    PivotFieldApi getCalculatedField(int index);

    PivotFieldApi addCalculatedFieldLocal(String name, String formula) throws SheetException;

    PivotFieldApi addCalculatedField(String name, String formula) throws SheetException;

    void deleteCalculatedField(String name) throws SheetException;

    int getCalculatedFieldCount();

    void checkCanAddCalculatedField() throws SheetException;

    void setAutoFormat(PivotRange.EAutoFormat autoFormat) throws SheetException;

    void refresh() throws SheetException;

    EAutoFormat getAutoFormat();

    /**
     * moveFormula and deleteFormula each come in a plain form and in a form with an extra boolean,
     * and all four can throw SheetException.
     */
    void moveFormula(int from, int to) throws SheetException;

    void moveFormula(int from, int to, boolean force) throws SheetException;

    String getName();

    int getFieldCount();

    String getFormula(int index) throws SheetException;

    int getFormulaCount();

    String getFormulaName(int index);

    void deleteFormula(int index) throws SheetException;

    void deleteFormula(int index, boolean forceDelete) throws SheetException;

    PivotFieldContainer getArea(EArea eArea);

    WorkSheet listFormulas() throws SheetException;

    void checkIsValidPivotRange() throws SheetException;

    CellRange getBounds();

    SheetBook getBook();

    /**
     * The PivotTableLocation accepted here is the same type that getDefinition returns, and the
     * result is a PivotRange.
     */
    PivotRange applyDefinition(PivotTableLocation definition)
            throws SheetException;

    PivotTableLocation getDefinition();

    public String getFormulaLocal(int index);

    boolean isDrillDownEnabled();

    /**
     * Wraps a short code from 0 to 4. The constants are shared instances, but the public
     * constructor also lets other code create new objects with the same codes.
     */
    public static class EArea extends ShortValue {
        public static final EArea none = new EArea((short)0);
        public static final EArea row = new EArea((short)1);
        public static final EArea column = new EArea((short)2);
        public static final EArea page = new EArea((short)3);
        public static final EArea data = new EArea((short)4);

        /**
         * Maps codes 1 to 4 onto the row, column, page and data constants; 0 and any other code
         * give none, so 7 returns none.
         */
        protected static EArea fromCode(short code) {
            switch (code) {
                case 1:
                    return row;
                case 2:
                    return column;
                case 3:
                    return page;
                case 4:
                    return data;
                default:
                    return none;
            }
        }

        public EArea(short code) {
            super(code);
        }
    }

    /**
     * Codes run 0 for eClassic, 1 to 10 for eReport1 to eReport10, 11 to 20 for eTable1 to
     * eTable10, and 21 for eNone. The class is final and its constructor is protected, so new
     * codes can be made only within the pivot package.
     */
    public static final class EAutoFormat extends ShortValue {
        public static final EAutoFormat eClassic = new EAutoFormat((short) 0);
        public static final EAutoFormat eNone = new EAutoFormat((short)21);
        public static final EAutoFormat eReport1 = new EAutoFormat((short)1);
        public static final EAutoFormat eReport2 = new EAutoFormat((short)2);
        public static final EAutoFormat eReport3 = new EAutoFormat((short)3);
        public static final EAutoFormat eReport4 = new EAutoFormat((short)4);
        public static final EAutoFormat eReport5 = new EAutoFormat((short)5);
        public static final EAutoFormat eReport6 = new EAutoFormat((short)6);
        public static final EAutoFormat eReport7 = new EAutoFormat((short)7);
        public static final EAutoFormat eReport8 = new EAutoFormat((short)8);
        public static final EAutoFormat eReport9 = new EAutoFormat((short)9);
        public static final EAutoFormat eReport10 = new EAutoFormat((short)10);
        public static final EAutoFormat eTable1 = new EAutoFormat((short)11);
        public static final EAutoFormat eTable2 = new EAutoFormat((short)12);
        public static final EAutoFormat eTable3 = new EAutoFormat((short)13);
        public static final EAutoFormat eTable4 = new EAutoFormat((short)14);
        public static final EAutoFormat eTable5 = new EAutoFormat((short)15);
        public static final EAutoFormat eTable6 = new EAutoFormat((short)16);
        public static final EAutoFormat eTable7 = new EAutoFormat((short)17);
        public static final EAutoFormat eTable8 = new EAutoFormat((short)18);
        public static final EAutoFormat eTable9 = new EAutoFormat((short)19);
        public static final EAutoFormat eTable10 = new EAutoFormat((short)20);

        protected EAutoFormat(short code) {
            super(code);
        }
    }
}
