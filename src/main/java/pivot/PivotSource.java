/*
 * Describes the source of a pivot table's data, whose kind is given by EType: a worksheet list,
 * another pivot range or an external data query. The list can be set from text, a formula, sheet
 * coordinates or a cell range, with separate Local variants for text. getPivotRanges and
 * getPivotRangeCount list the pivot ranges it reports.
 */
package pivot;

import app.sheet.CellRange;
import app.sheet.ResolvableFormula;
import app.sheet.WorkSheet;

import sheet.core.ShortValue;
import sheet.core.SheetException;

import com.selnotia.data.SXQuery;

public interface PivotSource {
   public PivotSource.EType getType();

   public void setType(PivotSource.EType type) throws SheetException;

   public void setSourcePivotRange(PivotRange pivotRange) throws SheetException;

   public PivotRange getSourcePivotRange() throws SheetException;

   public CellRange getList() throws SheetException;

   public String getListString() throws SheetException;

   public String getListStringLocal() throws SheetException;

   public ResolvableFormula getListFormula() throws SheetException;

   public void setList(String list) throws SheetException;

   public void setList(ResolvableFormula formula) throws SheetException;

   public void setList(WorkSheet sheet, int row1, int col1, int row2, int col2) throws SheetException;

   public void setList(CellRange range) throws SheetException;

   public void setListLocal(String list) throws SheetException;

   public int getPivotRangeCount();

   public PivotRange[] getPivotRanges() throws SheetException;

   public String getPivotRangeDisplayName(PivotRange pivotRange);

   public PivotRange getExistingPivotRangeUsing(ResolvableFormula formula) throws SheetException;

   public ResolvableFormula getDefaultFormula();

   public SXQuery getDataQuery() throws SheetException;

   public void setDataQuery(SXQuery query) throws SheetException;

   /**
    * The three kinds are separate instances built with no arguments, so they are told apart by
    * reference.
    */
   public static final class EType extends ShortValue {
      public static final PivotSource.EType eList = new PivotSource.EType();
      public static final PivotSource.EType eSXExternalData = new PivotSource.EType();
      public static final PivotSource.EType ePivotRange = new PivotSource.EType();
   }
}
