/*
 * Works out the cell format for each cell of a pivot range and keeps every distinct format in a
 * flat cache so identical cells share one workbook format. resolveFormat sorts a cell by the field
 * type found there, sets four edge states, a button flag and a center flag, and may pick a value
 * format from a row field, a column field or an item. obtainFormat then returns the cached format
 * for that combination or builds and registers a new one. The edge states live in instance fields
 * that resolveFormat clears and the two border helpers overwrite. init must run before resolving,
 * since it sets the layout mode, compact flag and centering flag.
 */
package pivot;

import app.richtext.ColorValue;

import app.sheet.CellFormat;
import app.sheet.CellRange2;
import app.sheet.Workbook;

import sheet.core.NumberFormatSpec;

import java.util.Arrays;

public final class CellFormatCache {
   private PivotRangeImpl range;
   private Workbook workbook;
   /**
    * Cache slots indexed by encodeIndex; a null slot means that combination has not been built
    * since the last reset.
    */
   private CellFormat[] m_fmt;
   private NumberFormatSpec m_dfltValFmt;
   private boolean bookMode;
   /**
    * Set by init: 3 for the low layout, 2 for mid, 0 for the copy layout, 1 otherwise; mode 0
    * matches no border case, so edges stay 0 there.
    */
   private short boundsMode;
   private boolean inheritFlag;
   /**
    * Edge states for the cell being resolved, each 0, 1 or 2; the border helpers read and write
    * these fields, not return values.
    */
   private int topEdge;
   private int leftEdge;
   private int bottomEdge;
   private int rightEdge;
   // Border style and color per edge state (0, 1, 2)
   private final static byte[] borderStyles = new byte[] { 0, 1, 1 };
   private final static byte[] borderColors = new byte[] { 0, 8, 1 };

   CellFormatCache(PivotRangeImpl range) {
      this.range = range;
      this.workbook = this.range.getBook();
      // Starts with room for every value format the workbook has now: each format owns 3*3*3*3*2*2
      // = 324 slots, so 5 formats give 1620 slots.
      this.m_fmt = new CellFormat[this.encodeIndex(this.workbook.getValueFormatCount(), 0, 0, 0, 0, 0, 0)];
      // Fallback used by resolveFormat when no value format is found for a cell.
      this.m_dfltValFmt = this.workbook.getDefaultValueFormat();
   }

   void init(boolean inherit) {
      this.bookMode = this.range.getRowAreaSet().isCompact();
      // keyOf keys slots by each value format's legacy new index, so this runs on the workbook's
      // value format list before any format is resolved.
      this.workbook.m_valFormats.setNewIndexToIdentity();
      PivotViewSettings settings = this.range.getViewSettings();
      // The low layout is tested first, so it wins if several layout flags are set.
      if (settings.isLowLayout()) {
         this.boundsMode = 3;
      } else if (settings.isMidLayout()) {
         this.boundsMode = 2;
      } else if (settings.isLayoutCopy()) {
         this.boundsMode = 0;
      } else {
         this.boundsMode = 1;
      }

      // Centering is never enabled in compact mode, whatever the caller passes.
      this.inheritFlag = inherit && !this.bookMode;
   }

   void reset() {
      // Clears every slot but keeps the array length, so formats are rebuilt on demand.
      Arrays.fill(this.m_fmt, (Object)null);
   }

   // Packs the value format index, the four edge states and the two flags into one cache slot.
   private int encodeIndex(int formatIndex, int top, int left, int bottom, int right, int button, int center) {
      // Example: format 2, top 1, left 0, bottom 2, right 1, button 1, center 0 gives
      // ((((2*3+1)*3+0)*3+2)*3+1)*4 + 2 = 196*4 + 2 = 786; edges outside 0..2 or flags outside
      // 0..1 would collide with other slots.
      return ((((formatIndex * 3 + top) * 3 + left) * 3 + bottom) * 3 + right) * 2 * 2 + button * 2 + center;
   }

   private int keyOf(NumberFormatSpec valueFormat, int top, int left, int bottom, int right, int button, int center) {
      return this.encodeIndex(valueFormat.getLegacyNewIndex(), top, left, bottom, right, button, center);
   }

   private CellFormat obtainFormat(NumberFormatSpec valueFormat, int top, int left, int bottom, int right, int button, int center) {
      CellFormat format;
      // The workbook may have gained value formats since construction, so the array grows to the
      // current count, with existing slots copied over unchanged.
      int size = this.encodeIndex(this.workbook.getValueFormatCount(), 0, 0, 0, 0, 0, 0);
      if (size > this.m_fmt.length) {
         CellFormat[] grown = new CellFormat[size];
         System.arraycopy(this.m_fmt, 0, grown, 0, this.m_fmt.length);
         this.m_fmt = grown;
      }

      int key = this.keyOf(valueFormat, top, left, bottom, right, button, center);
      if ((format = this.m_fmt[key]) == null) {
         // A new format starts as a clone of the workbook default, then gets the value format,
         // four borders and the button flag from the key.
         CellFormat created = (CellFormat)this.workbook.getDefaultFormat().clone(this.workbook.getNullCopyInfo());
         created.m_valueFormat = valueFormat;
         created.m_border.m_nTopStyle = borderStyles[top];
         created.m_border.m_nTopColor = new ColorValue(borderColors[top]);
         created.m_border.m_nLeftStyle = borderStyles[left];
         created.m_border.m_nLeftColor = new ColorValue(borderColors[left]);
         created.m_border.m_nBottomStyle = borderStyles[bottom];
         created.m_border.m_nBottomColor = new ColorValue(borderColors[bottom]);
         created.m_border.m_nRightStyle = borderStyles[right];
         created.m_border.m_nRightColor = new ColorValue(borderColors[right]);
         created.m_isPivotRangeButton = button != 0;
         // Alignment is set only when center is 1; otherwise the default format's alignment is
         // kept.
         if (center != 0) {
            created.setHorizontalAlignment((short)2);
         }

         // The format returned by newFormat is what gets cached, so later calls with the same key
         // return that same instance.
         format = this.m_fmt[key] = this.workbook.newFormat(created);
      }

      return format;
   }

   /**
    * Sets the top edge, and the bottom edge on the last range row, for row-area and body cells;
    * only layout modes 1 and 2 draw anything here.
    */
   private void applyRowBorders(int row, int col) {
      switch(this.boundsMode) {
      case 1:
      case 2:
         CellRange2 bounds = this.range.getBounds();
         int bodyTop = this.range.getBodyTop();
         int bodyLeft = this.range.getBodyLeft();
         // Columns at or right of the body clamp to the last row-label column: with bodyLeft 3,
         // col 5 gives lastCol 2 and col 1 stays 1.
         int lastCol = col >= bodyLeft ? bodyLeft - 1 : col;
         if (row == bodyTop) {
            this.topEdge = 1;
         } else if (this.range.getRowAreaSet().size() > 0) {
            PivotField2 entry = this.range.getRowAreaSet().getEntryAt(row - bodyTop);
            if (this.bookMode) {
               short rowType = entry.getRowType();
               // In compact mode rows of type 0 or 14 and numbered rows take their top edge from
               // the entry one row above.
               if (rowType == 0 || rowType == 14 || entry.isNumbered()) {
                  entry = this.range.getRowAreaSet().getEntryAt(row - bodyTop - 1);
                  rowType = entry.getRowType();
               }

               // Edge 1 when that entry is a plain row whose end index does not pass the clamped
               // column offset plus one; otherwise edge 2.
               this.topEdge = rowType != 0 && rowType != 14 && !entry.isNumbered() && entry.getEndIndex() <= lastCol - bounds.getCol1() + 1 ? 1 : 2;
            } else if (entry.isTerminal()) {
               this.topEdge = 1;
            } else {
               // For a non-terminal row the entry's position is compared with the column offset
               // from the range's first column; with first column 0 and lastCol 2, position 2
               // yields 0 on body-side cells and position 1 yields 1.
               int position = entry.getPosition2();
               if (lastCol != bodyLeft - 1) {
                  this.topEdge = position > lastCol - bounds.getCol1() ? 2 : 1;
               } else {
                  this.topEdge = position >= lastCol - bounds.getCol1() ? 0 : 1;
               }
            }

            // When the column area has fewer entries than its offset, cells past those entries
            // drop the top edge to 2 in compact mode and to 0 otherwise.
            if (this.range.getColumnAreaSet().size() < this.range.getColumnAreaSet().getOffset() && col - bodyLeft >= this.range.getColumnAreaSet().size()) {
               this.topEdge = this.bookMode ? 2 : 0;
            }
         }

         if (row == bounds.getRow2()) {
            this.bottomEdge = 1;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Column-area counterpart of applyRowBorders: sets left and right edges and sometimes the top
    * edge.
    */
   private void applyColumnBorders(int row, int col) {
      int bodyTop = this.range.getBodyTop();
      int bodyLeft = this.range.getBodyLeft();
      switch(this.boundsMode) {
      case 2:
      case 3:
         // In modes 2 and 3 a body cell on a hidden row keeps whatever edges are already set.
         if (this.range.getRowAreaSet().size() > 0 && row >= bodyTop && col >= bodyLeft && this.range.getRowAreaSet().getEntryAt(row - bodyTop).isHidden()) {
            return;
         }
         break;
      default:
         break;
      }

      switch(this.boundsMode) {
      case 1:
      case 2:
         CellRange2 bounds = this.range.getBounds();
         int offset = col - bodyLeft;
         int count = this.range.getColumnAreaSet().size();
         if (col == bodyLeft) {
            this.leftEdge = 1;
         } else if (count > 0) {
            if (offset >= count) {
               if (row == bodyTop) {
                  this.topEdge = 1;
               }

               // Reached only when col differs from bodyLeft, so the first column past the entries
               // (offset == count) gets 1; with count 3, offset 4 gives 2 in compact mode and 0
               // otherwise.
               this.leftEdge = col != bodyLeft && offset != count ? (this.bookMode ? 2 : 0) : 1;
            } else {
               int headerTop = bodyTop - this.range.getColumnAreaSet().getOffset();
               // Rows at or below the body clamp to the last header row, mirroring lastCol in
               // applyRowBorders.
               int lastRow = row >= bodyTop ? bodyTop - 1 : row;
               PivotField2 entry = this.range.getColumnAreaSet().getEntryAt(col - bodyLeft);
               // Terminal column entries are boxed on both sides.
               if (entry.isTerminal()) {
                  this.leftEdge = 1;
                  this.rightEdge = 1;
               } else {
                  int position = entry.getPosition2();
                  if (lastRow != bodyTop - 1) {
                     this.leftEdge = position > lastRow - headerTop ? 2 : 1;
                  } else {
                     this.leftEdge = position >= lastRow - headerTop ? 0 : 1;
                  }
               }
            }
         }

         if (col == bounds.getCol2()) {
            this.rightEdge = 1;
         }
         break;
      default:
         break;
      }

   }

   /**
    * These three wrappers pass null for whatever the caller lacks; resolveFormat then finds the
    * item from the field at the cell and the value format from the areas, falling back to the
    * default.
    */
   CellFormat getFormatAt(int row, int col) {
      return this.resolveFormat(row, col, (FieldReference)null, (NumberFormatSpec)null);
   }

   CellFormat getFormatWith(int row, int col, NumberFormatSpec valueFormat) {
      return this.resolveFormat(row, col, (FieldReference)null, valueFormat);
   }

   CellFormat getFormatFrom(int row, int col, FieldReference item) {
      return this.resolveFormat(row, col, item, (NumberFormatSpec)null);
   }

   CellFormat resolveFormat(int row, int col, FieldReference item, NumberFormatSpec valueFormat) {
      CellRange2 bounds = this.range.getBounds();
      int bodyTop = this.range.getBodyTop();
      int bodyLeft = this.range.getBodyLeft();
      PivotFieldBase field = this.range.getFieldAtCell(row, col);
      // Cleared on every call because the helpers only set some edges and would otherwise leak
      // values from the previous cell.
      this.topEdge = 0;
      this.leftEdge = 0;
      this.bottomEdge = 0;
      this.rightEdge = 0;
      int button = 0;
      int center = 0;
      if (item == null) {
         item = field != null ? field.getFieldAt(row, col) : null;
      }

      // Only a PivotField3 item can supply a value format in the type 3 branch.
      PivotField3 pivotField = item instanceof PivotField3 ? (PivotField3)item : null;
      if (field == null) {
         switch(this.boundsMode) {
         case 1:
            // Case 1 has no break, so mode 1 also takes case 2's edges; the button goes only to
            // the top-left cell when there is exactly one body entry.
            button = row == bounds.getRow1() && col == bounds.getCol1() && this.range.getBodyEntrySet().getCount() == 1 ? 1 : 0;
         case 2:
            this.topEdge = row != bounds.getRow1() ? 2 : 1;
            this.leftEdge = col != bounds.getCol1() ? 2 : 1;
            break;
         case 3:
            // Mode 3 leaves the outer top and left edges at 0 while inner cells still get 2.
            this.topEdge = row != bounds.getRow1() ? 2 : 0;
            this.leftEdge = col != bounds.getCol1() ? 2 : 0;
            break;
         default:
            break;
         }

         center = this.inheritFlag ? 1 : 0;
      } else {
         switch(field.getFieldType()) {
         case 1:
            // With no row offset and no body entries, row-area cells are drawn as a grid of edge 2
            // with edge 1 on the outer sides.
            if (this.range.getRowAreaSet().getOffset() == 0 && this.range.getBodyEntrySet().getCount() == 0) {
               switch(this.boundsMode) {
               case 1:
               case 2:
                  this.topEdge = 2;
                  this.leftEdge = 2;
                  this.bottomEdge = 2;
                  if (row == bodyTop) {
                     this.topEdge = 1;
                  }

                  if (col == bounds.getCol1()) {
                     this.leftEdge = 1;
                  }

                  if (row == bounds.getRow2()) {
                     this.bottomEdge = 1;
                  }
                  break;
               default:
                  break;
               }
            } else if (row == bodyTop - 1) {
               switch(this.boundsMode) {
               case 1:
                  button = 1;
                  this.leftEdge = 1;
                  this.topEdge = 1;
                  break;
               case 2:
                  this.leftEdge = 1;
                  this.topEdge = 1;
                  break;
               default:
                  break;
               }
            } else if (this.range.getRowAreaSet().size() > 0) {
               PivotField2 entry = this.range.getRowAreaSet().getEntryAt(row - bodyTop);
               // The helper sets top and bottom first; the left edge is chosen below from the row
               // entry.
               this.applyRowBorders(row, col);
               switch(this.boundsMode) {
               case 1:
               case 2:
                  if (col == bounds.getCol1()) {
                     this.leftEdge = 1;
                  } else if (entry.isNumbered()) {
                     // Numbered rows get left edge 1 only outside compact mode from the last
                     // row-label column rightwards; elsewhere 2.
                     this.leftEdge = !this.bookMode && col >= bodyLeft - 1 ? 1 : 2;
                  } else if (!entry.isHidden() && !entry.isGroupedRow() && !entry.isTerminal()) {
                     PivotItem3 rowItem = entry.getItem(col - bounds.getCol1());
                     this.leftEdge = !this.bookMode && !rowItem.isNullItem() && (rowItem.isSummary() || entry.getEndIndex() > col - bounds.getCol1()) ? 1 : 2;
                  } else {
                     this.leftEdge = !this.bookMode && entry.getEndIndex() > col - bounds.getCol1() ? 1 : 2;
                  }
                  break;
               default:
                  break;
               }

               // Only when the caller gave no value format and the column offset lies between the
               // entry's position and its row count is the format taken from that row field,
               // unless it is a summary field.
               if (valueFormat == null && entry.getPosition2() <= col - bounds.getCol1() && entry.getRowCount() > col - bounds.getCol1()) {
                  FieldReference rowField = this.range.getRowAreaSet().getEntryItemAt(col - bounds.getCol1());
                  if (!rowField.isSummary()) {
                     valueFormat = rowField.getFormat(true);
                  }
               }
            } else {
               switch(this.boundsMode) {
               case 1:
               case 2:
                  this.topEdge = 1;
                  this.leftEdge = col != bounds.getCol1() ? 2 : 1;
                  this.bottomEdge = 1;
                  break;
               default:
                  break;
               }
            }

            center = this.inheritFlag ? 1 : 0;
            break;
         case 2: {
            // First header row; e.g. bodyTop 6 with 2 header rows gives headerTop 4.
            int headerRows = this.range.getColumnAreaSet().getOffset();
            int headerTop = bodyTop - headerRows;
            int offset = col - bodyLeft;
            int count = this.range.getColumnAreaSet().size();
            int lastIndex = count - 1;
            // Modes 0 and 3 leave this block in the rows above the headers, so those cells keep
            // all edges at 0.
            header: {
               if (headerRows == 0 && this.range.getBodyEntrySet().getCount() == 0) {
                  switch(this.boundsMode) {
                  case 1:
                  case 2:
                     this.topEdge = 2;
                     this.leftEdge = 2;
                     this.rightEdge = 2;
                     if (row == bounds.getRow1()) {
                        this.topEdge = 1;
                     }

                     if (col == bodyLeft) {
                        this.leftEdge = 1;
                     }

                     if (col == bounds.getCol2()) {
                        this.rightEdge = 1;
                     }
                     break;
                  default:
                     break;
                  }
               } else if (row < headerTop) {
                  switch(this.boundsMode) {
                  case 1:
                     if (offset < headerRows) {
                        button = 1;
                     }
                     break;
                  case 2:
                     break;
                  default:
                     break header;
                  }

                  this.topEdge = 1;
                  this.leftEdge = col != bodyLeft ? 2 : 1;
                  // The right edge closes at the range's last column or at the last column-area
                  // entry.
                  if (col == bounds.getCol2() || offset == lastIndex) {
                     this.rightEdge = 1;
                  }

                  // A column exactly one past the last entry, still inside the header columns,
                  // reopens the left edge.
                  if (offset < headerRows && offset == count) {
                     this.leftEdge = 1;
                  }
               } else if (count > 0) {
                  if (offset >= count) {
                     switch(this.boundsMode) {
                     case 1:
                     case 2:
                        this.topEdge = 2;
                        if (row < bodyTop - 1) {
                           this.leftEdge = col != bodyLeft && offset != count ? 2 : 1;
                        } else if (this.bookMode && row == bodyTop - 1 && offset == count) {
                           this.leftEdge = 1;
                        }

                        if (col == bounds.getCol2()) {
                           this.rightEdge = 1;
                        }
                        break;
                     default:
                        break;
                     }
                  } else {
                     PivotField2 entry = this.range.getColumnAreaSet().getEntryAt(offset);
                     // The helper sets left and right; the top edge chosen below overrides any top
                     // edge it set.
                     this.applyColumnBorders(row, col);
                     switch(this.boundsMode) {
                     case 1:
                     case 2:
                        if (row == headerTop) {
                           this.topEdge = 1;
                        } else if (entry.isNumbered()) {
                           this.topEdge = row >= bodyTop - 1 ? 1 : 2;
                        } else {
                           // Edge 1 while the row's offset below headerTop is under the entry's
                           // end index; e.g. end index 2 gives 1 for offsets 0 and 1, then 2.
                           this.topEdge = entry.getEndIndex() > row - headerTop ? 1 : 2;
                        }
                        break;
                     default:
                        break;
                     }

                     // Same rule as for rows, with the row offset below headerTop choosing the
                     // column field.
                     if (valueFormat == null && entry.getPosition2() <= row - headerTop && entry.getRowCount() > row - headerTop) {
                        FieldReference columnField = this.range.getColumnAreaSet().getEntryItemAt(row - headerTop);
                        if (!columnField.isSummary()) {
                           valueFormat = columnField.getFormat(true);
                        }
                     }
                  }
               } else {
                  switch(this.boundsMode) {
                  case 1:
                  case 2:
                     this.topEdge = 2;
                     this.leftEdge = col != bodyLeft ? 2 : 1;
                     if (col == bounds.getCol2()) {
                        this.rightEdge = 1;
                     }
                     break;
                  default:
                     break;
                  }
               }
            }

            center = this.inheritFlag ? 1 : 0;
            break;
         }
         case 3:
            // Cells for which containsCell holds are boxed on all four sides, with the button only
            // where the area set also contains the cell.
            if (field.containsCell(row, col)) {
               this.rightEdge = 1;
               this.bottomEdge = 1;
               this.leftEdge = 1;
               this.topEdge = 1;
               if (field.getAreaSet().contains(row, col)) {
                  button = 1;
               }
               break;
            }

            if (valueFormat == null && pivotField != null && pivotField.findCacheItem() != null) {
               valueFormat = item.getFormat(true);
            }
            break;
         case 4: {
            int bodyCount = this.range.getBodyEntrySet().getCount();
            // The corner left of the headers and above the row labels is treated like a cell with
            // no field.
            if (row < bodyTop && col < bodyLeft) {
               switch(this.boundsMode) {
               case 1:
                  button = row == bounds.getRow1() && col == bounds.getCol1() && bodyCount == 1 ? 1 : 0;
                  this.topEdge = row != bounds.getRow1() ? 2 : 1;
                  this.leftEdge = col != bounds.getCol1() ? 2 : 1;
                  break;
               default:
                  break;
               }

               center = this.inheritFlag ? 1 : 0;
               break;
            }

            if (bodyCount > 0) {
               // Row borders run first so the column helper can override the top edge; in modes 2
               // and 3 a hidden row keeps the row helper's result.
               this.applyRowBorders(row, col);
               this.applyColumnBorders(row, col);
               if (valueFormat == null && item != null) {
                  valueFormat = item.getDefaultFormat();
               }
               break;
            }

            // With no body entries the body is drawn as a grid of edge 2 with edge 1 on its outer
            // sides.
            switch(this.boundsMode) {
            case 1:
            case 2:
               this.topEdge = 2;
               this.leftEdge = 2;
               this.bottomEdge = 2;
               this.rightEdge = 2;
               if (row == bodyTop) {
                  this.topEdge = 1;
               }

               if (col == bodyLeft) {
                  this.leftEdge = 1;
               }

               if (row == bounds.getRow2()) {
                  this.bottomEdge = 1;
               }

               if (col == bounds.getCol2()) {
                  this.rightEdge = 1;
               }
               break;
            default:
               break;
            }
            break;
         }
         default:
            break;
         }
      }

      // Whatever the branch chose is packed into a key, with the workbook's default value format
      // when none was found.
      return this.obtainFormat(valueFormat != null ? valueFormat : this.m_dfltValFmt, this.topEdge, this.leftEdge, this.bottomEdge, this.rightEdge, button, center);
   }

   /**
    * Reflects the compact setting read by the last init call.
    */
   boolean isBookMode() {
      return this.bookMode;
   }
}
