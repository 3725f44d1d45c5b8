/*
 * Describes a run of columns ending at lastRC, with a width, sizing and outline flags and a
 * CellFormat, linked to neighbours through next and prev. EntryCloner walks and relinks these runs
 * through getNextEntry, setNextEntry and setPrevEntry. newInstance followed by copy duplicates the
 * attributes. compareAttributes tells whether two runs look the same apart from their bounds.
 */
package app.sheet;

import sheet.core.CopyableBase;
import sheet.core.CopyContext;
import sheet.core.EntryCloner;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class ColumnInfo extends CopyableBase
  implements Cloneable, EntryCloner.Entry {

  /**
   * copy() doesn't touch these links; the Entry methods set them.
   */
  transient ColumnInfo next;
  transient ColumnInfo prev;
  int firstRC;
  /**
   * Last column in the range.
   */
  int lastRC;
  int width;
  boolean bestFit;
  boolean autoSize;
  boolean collapsed;
  /**
   * Hidden without clearing the stored width, so the column
   * can be restored to its original size.
   */
  boolean hidden;
  byte outlineLevel;

  CellFormat format;

  ColumnInfo(ColumnInfo fromColumnInfo, CopyContext context) {
    super(fromColumnInfo, context);
  }

  @Override
  public ResettableCopyable newInstance(CopyContext context) {
    return new ColumnInfo(this, context);
  }
  
  @Override
  public void copy(ValueComparable source, CopyContext context) {
    ColumnInfo srcColumn = (ColumnInfo)source;
        
    firstRC = srcColumn.firstRC;
    lastRC = srcColumn.lastRC;
    width = srcColumn.width;
    bestFit = srcColumn.bestFit;
    autoSize = srcColumn.autoSize;
    collapsed = srcColumn.collapsed;
    hidden = srcColumn.hidden;
    outlineLevel = srcColumn.outlineLevel;

    super.copy(source, context);

    // With a context, the format is mapped to its copy in the destination; without one, the same
    // CellFormat reference is shared.
    format = context != null ? (CellFormat)CopyUtil.getDstCopy(srcColumn.format, context) :
      srcColumn.format;
  }

  @Override
  public String toString() {
    return super.toString();
  }

  ColumnInfo(int lastColumn, int width, boolean autoSize, CellFormat cf) {
    lastRC = lastColumn;
    init(width, autoSize, cf);
  }

  void init(int width, boolean autoSize, CellFormat cf) {
    this.width = width;
    this.autoSize = autoSize;
    // A fresh run starts visible, expanded, at outline level 0 and with best fit on.
    bestFit = true;
    format = cf;
    hidden = false;
    collapsed = false;
    outlineLevel = 0;
  }

  void updateFlags(int width, boolean bestFit, boolean autoSize) {
    // A width of 0 hides the column but keeps the stored width. For example, width 120 followed by
    // updateFlags(0, ...) leaves width 120 with getSize() returning 0, and a later positive width
    // unhides it.
    hidden = width == 0;
    if (width > 0)
      this.width = width;
    this.bestFit = bestFit;
    this.autoSize = autoSize;
  }

  int compareAttributes(ColumnInfo other) {
    // Returns 0 when every attribute matches and 1 otherwise. The format is compared by reference,
    // and firstRC and lastRC are ignored.
    return width == other.width &&
      format == other.format &&
      bestFit == other.bestFit &&
      autoSize == other.autoSize &&
      outlineLevel == other.outlineLevel &&
      collapsed == other.collapsed &&
      hidden == other.hidden ?
      0 : 1;
  }

  public final CellFormat getFormat() {
    return format;
  }

  public final int getFirstRC() {
    return firstRC;
  }

  public final int getLastRC() {
    return lastRC;
  }

  public final ColumnInfo getNext() {
    return next;
  }

  public final ColumnInfo getPrev() {
    return prev;
  }

  /*
   * Returns 0 when hidden, otherwise the width.
   */
  public final int getSize() {
    return hidden ? 0 : width;
  }

  public final boolean isAutoSize() {
    return autoSize;
  }

  public final boolean isHidden() {
    // Also true for a zero width while hidden is false, for example after the constructor is given
    // width 0.
    return hidden || width == 0;
  }

  public final boolean isCollapsed() {
    return collapsed;
  }

  public final int getOutlineLevel() {
    return outlineLevel;
  }

  // interface Entry:

  public EntryCloner.Entry getNextEntry() {
    return next;
  }

  public EntryCloner.Entry setNextEntry(Object next) {
    // Stores and returns the new link; an argument that is not a ColumnInfo throws
    // ClassCastException.
    return this.next = (ColumnInfo)next;
  }

  public void setPrevEntry(EntryCloner.Entry prev) {
    this.prev = (ColumnInfo)prev;
  }
}
