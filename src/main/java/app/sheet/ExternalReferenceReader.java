/*
 * Declares what a workbook reader calls on for external references: reading external names, sheets
 * and supporting-book records, parsing formula bytes into ResolvableFormula objects, and reading
 * consolidation ranges. It also declares hooks that finish the global records and each sheet.
 */
package app.sheet;

import java.io.IOException;
import sheet.core.FileException;

public interface ExternalReferenceReader {

    public abstract ResolvableFormula getFormulaFromIndex(int pos, int extptgPos) throws Exception;

    public abstract void readExternName(String name, boolean isBuiltIn, int scopeIndex);

    public abstract Sheet getSheetFromOldIndex(int xti);

    /**
     * One overload ties a sheet to its old index and external book; the other records a
     * supporting-book index, a tab range and an index range.
     */
    public abstract void readExternSheet(Sheet pSheet, int iOldIndex,
            ExternalBookInfo externalBook);

    public abstract void readExternSheet(int iSupBook, int itabFirst,
            int itabLast, int firstXti, int lastXti);

    /**
     * Parses cb formula bytes of b starting at offset; implementations give flags, colType and
     * fShared their meaning.
     */
    public abstract ResolvableFormula readFormula(byte[] b, int offset, int cb, int col,
            Sheet sourceSheet, int flags, int colType, int fShared);

    public abstract void readSupBook(boolean bAddIn, boolean bSelf,
            String link,
            String[] pSheetNames);

    public abstract ConsolidationRange readConsolidationRange(BiffWorkbookReader r,
            boolean book) throws FileException, IOException;

    public abstract void finishGlobals() throws FileException;

    public abstract void finishSheet(Sheet newSheet) throws FileException;

    public abstract int getEndPos();

    public abstract void readFormulas(BiffWorkbookReader r) throws Exception;

}
