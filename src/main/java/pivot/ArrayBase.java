/*
 * Describes a named pivot element with a number format and defines the summary-function codes as
 * EFunctionType constants built on ShortValue. s_functions lists all eleven constants in ascending
 * code order, so each constant's short code equals its index in that array.
 */
package pivot;

import sheet.core.NumberFormatProps;
import sheet.core.ShortValue;
import sheet.core.SheetException;

public interface ArrayBase {
    /**
     * For example, s_functions[3] is eMax with code 3, and the last entry, eVarp, holds 10. Any
     * new function must extend both the constants and this array so that index and code stay
     * equal.
     */
    public static final EFunctionType [] s_functions = { EFunctionType.eSum, EFunctionType.eCount, EFunctionType.eAverage, EFunctionType.eMax, EFunctionType.eMin, EFunctionType.eProduct, EFunctionType.eCountNums, EFunctionType.eStdDev, EFunctionType.eStdDevp, EFunctionType.eVar, EFunctionType.eVarp};

    String getName();
    NumberFormatProps getNumberFormat();
    /**
     * Both setters declare SheetException, so callers must handle a rejected name or format.
     */
    void setName(String name) throws SheetException;
    void setNumberFormat(NumberFormatProps fmt) throws SheetException;

    public final class EFunctionType extends ShortValue {
        public static final EFunctionType eSum = new EFunctionType((short) 0);
        public static final EFunctionType eCount = new EFunctionType((short) 1);
        public static final EFunctionType eAverage = new EFunctionType((short) 2);
        public static final EFunctionType eMax = new EFunctionType((short) 3);
        public static final EFunctionType eMin = new EFunctionType((short) 4);
        public static final EFunctionType eProduct = new EFunctionType((short) 5);
        public static final EFunctionType eCountNums = new EFunctionType((short) 6);
        public static final EFunctionType eStdDev = new EFunctionType((short) 7);
        public static final EFunctionType eStdDevp = new EFunctionType((short) 8);
        public static final EFunctionType eVar = new EFunctionType((short) 9);
        public static final EFunctionType eVarp = new EFunctionType((short) 10);

        /**
         * The class is final and this constructor is protected, so code outside package pivot can
         * only use the eleven shared constants.
         */
        protected EFunctionType(short value) {
            super(value);
        }
    }
}
