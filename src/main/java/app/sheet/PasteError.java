package app.sheet;

import sheet.core.SheetResources;
import sheet.core.GenericDateType;
import sheet.core.SheetException;

/**
 * Exception types raised when a paste or sheet operation is refused. Each pairs SheetResources
 * with a resource id, and some also carry a short. These numbers are passed through unchanged.
 */
public class PasteError extends GenericDateType {

	
	/** exception type - no single row or column sources */
    public static final SheetException.EType eNoSingleRowColumnSource = new SheetException.EType(SheetResources.class, 1073741861);
    
    
	/** exception type - no multiple sheet paste from source */
    public static final SheetException.EType eNoMultipleSheets = new SheetException.EType(SheetResources.class, 1073741840, (short) 35);
    
    
	/** exception type - one area in source */
    public static final SheetException.EType eOnlyOneArea = new SheetException.EType(SheetResources.class, 1073741843, (short) 14);
    
    
	/** exception type - one cell in source */
    public static final SheetException.EType eOnlyOneCell = new SheetException.EType(SheetResources.class, 1073741850, (short) 14);
    
    
	/** exception type - origin at last sheet */
    public static final SheetException.EType eLastSheet = new SheetException.EType(SheetResources.class, 1073741851);

    
	/** exception type - copy and paste areas overlap */
    public static final SheetException.EType eCopyPasteOverlap = new SheetException.EType(SheetResources.class, 1073741852);

    
	/** exception type - sheets not adjacent */
    public static final SheetException.EType eSheetsMustBeAdjacent = new SheetException.EType(SheetResources.class, 1073741868);

    
	/** exception type - cannot delete last sheet */
    public static final SheetException.EType eCannotDeleteLastSheet = new SheetException.EType(SheetResources.class, 1073741869);
    

    /**
     * Creates an instance without an exception type.
     */
    public PasteError() {}

    public PasteError(SheetException.EType type) {
        super(type);
    }
}
