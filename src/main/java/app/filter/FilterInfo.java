/*
 * Carries one filter request from an AdvancedFilter to its FilterProducer. It is filled either
 * from three regions plus function and unique-records flags, or from fixed values for one column,
 * and the producer reads it through the getters.
 */
package app.filter;

import app.sheet.CellRegion;

import sheet.core.CellValue;
import sheet.core.CopyableBase;

public class FilterInfo extends CopyableBase
{
  private boolean function;
  private boolean uniqueRecords;
  private boolean join;
  private int column;
  private AdvancedFilter filter;
  /**
   * Owned region and value objects refilled through copy on each init, so this object keeps its
   * own instances rather than the caller's.
   */
  private CellRegion dbRegion = new CellRegion();
  private CellRegion criteriaRegion = new CellRegion();
  private CellRegion extractRegion = new CellRegion();
  private CellValue value1 = new CellValue();
  private CellValue value2 = new CellValue();
  private boolean fixedValues;

  /**
   * Package-private, so instances are created only by code in app.filter, such as AdvancedFilter's
   * cached info.
   */
  FilterInfo()
  {
  }

  /**
   * Leaves value1, value2, column and join as they were from any earlier fill.
   */
  protected void initFromRegions(AdvancedFilter filter, CellRegion dbRegion, CellRegion criteria, CellRegion extractRegion, boolean function, boolean uniqueRecords)
  {
    this.fixedValues = false;
    this.dbRegion.copy(dbRegion);
    this.criteriaRegion.copy(criteria);
    this.extractRegion.copy(extractRegion);
    this.function = function;
    this.uniqueRecords = uniqueRecords;
    this.filter = filter;
  }

  protected void initFromValues(AdvancedFilter filter, CellRegion dbRegion, CellValue value1, CellValue value2, int column, boolean join)
  {
    this.fixedValues = true;
    this.dbRegion.copy(dbRegion);
    // Criteria and extract repeat the database region, so all three regions describe the same
    // range.
    this.criteriaRegion.copy(dbRegion);
    this.extractRegion.copy(dbRegion);
    this.value1.copy(value1);
    this.value2.copy(value2);
    this.column = column;
    this.join = join;
    this.function = false;
    this.uniqueRecords = false;
    this.filter = filter;
  }

  public final boolean isFunction()
  {
    return this.function;
  }

  public final boolean isUniqueRecords() { return this.uniqueRecords; } 
  public final boolean isJoin() {
    return this.join; } 
  public final int getColumn() {
    return this.column; } 
  public final AdvancedFilter getDB() {
    return this.filter; } 
  public final CellRegion getDBRegion() {
    return this.dbRegion; } 
  public final CellRegion getCriteriaRegion() {
    return this.criteriaRegion; } 
  public final CellRegion getExtractRegion() {
    return this.extractRegion; } 
  public final CellValue getValue1() {
    return this.value1; } 
  public final CellValue getValue2() {
    return this.value2; } 
  public final boolean isFixedValues() {
    return this.fixedValues;
  }
}
