package pivot;

import sheet.core.FormatException;
import sheet.core.SheetException;

/**
 * An exception type that defines pivot-specific error kinds.
 */
public class StringComparator extends FormatException {


    public StringComparator (){
    }

    public StringComparator (SheetException.EType eType)
    {
        super(eType);
    }

    /**
     * The first two kinds take the codes of PivotException's kinds of the same names.
     */
    public static final SheetException.EType eFieldUsedMultipleTimes = new SheetException.EType(PivotResources.class,1073741865);

    public static final SheetException.EType eCannotUseCustomSubtotals = new SheetException.EType(PivotResources.class,1073741864);

    public static final SheetException.EType eCannotUseAlternateBifStorage = new SheetException.EType ( PivotResources.class, 1);


}
