/*
 * Keeps the sizes, formats, outline levels and hidden or collapsed flags of one axis (rows or
 * columns, per rowBased) as a doubly linked list of ColumnInfo runs. Each run covers
 * firstRC..lastRC, and together the runs span 0..maxRow. Edits go through updateRange, which
 * splits runs at the edit boundaries and merges equal neighbours. relink then renumbers firstRC,
 * refreshes best-fit widths and maxLevel, and clears stale collapsed flags. getInfo walks from a
 * cached run, and copy, relink and removeInfo keep that cache on a linked run; pixel and twip
 * positions are computed by summing run sizes from the first run.
 */
package app.sheet;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.EntryCloner;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

public class RowInfoList extends CopyableBase implements TypedReference, Cloneable
{
   /**
    * Drops every run; getInfo and relink need a first run again, from initRows or copy, before
    * further use.
    */
   @Override
   public void clear()
   {
      cached = null;
      first = null;
   }

   final boolean rowBased;
   /**
    * Head of the run list; relink gives it firstRC 0.
    */
   ColumnInfo first;
   int maxRow; 
   /**
    * Axis-wide auto-fit flag. relink copies it into autoSize of each best-fit run, and
    * setDefaultSize sets it.
    */
   boolean collapsed;
   boolean summaryBeforeDetail;
   /**
    * Width that relink gives best-fit runs while auto-fit is off; setDefaultSize makes it 255 when
    * auto-fit is on.
    */
   int defaultSize;
   /**
    * Stored by initRows and setHeight and returned by getHeight.
    */
   short defaultLevel;
   /**
    * Highest outline level found by the last relink.
    */
   byte maxLevel;

   final Sheet sheet;
   /**
    * Run where the next getInfo walk starts; it must always be a linked run.
    */
   ColumnInfo cached;

   RowInfoList(Sheet s, boolean rows)
   {
      sheet = s;
      rowBased = rows;
   }
   
   protected RowInfoList(RowInfoList source, CopyContext copyContext)
   {
      super(source, copyContext);
      rowBased = source.rowBased;
      // Within a copy context the owning sheet is replaced by its copy, so the new list belongs to
      // the destination sheet.
      sheet = copyContext != null ? (Sheet)source.sheet.getDstCopy(copyContext) : source.sheet;
   }
   
   @Override
   public ResettableCopyable newInstance(CopyContext copyContext)
   {
      return new RowInfoList(this, copyContext);
   }
   
   /** copy()
    *  
    *  Copies the state of other into this list and relinks the entries.
    */
   @Override
   public void copy(ValueComparable other, CopyContext copyContext)
   {
      RowInfoList rowInfoList = (RowInfoList) other;
      // Runs are cloned through EntryCloner; their firstRC values are recomputed by the relink at
      // the end.
      first = (ColumnInfo)EntryCloner.clone( rowInfoList.first, copyContext);
      
      maxRow = rowInfoList.maxRow;
      collapsed = rowInfoList.collapsed;
      summaryBeforeDetail = rowInfoList.summaryBeforeDetail;
      defaultSize = rowInfoList.defaultSize;
      defaultLevel = rowInfoList.defaultLevel;
      maxLevel = rowInfoList.maxLevel;

      super.copy( rowInfoList, copyContext);

      cached = first;

      relink();
   }

   void initRows(int maxrow, int defSize, int defLevel, boolean collapsed0)
   {
      maxRow = maxrow;
      defaultSize = defSize;
      defaultLevel = (short)defLevel;
      collapsed = collapsed0;
      // Starts with one run holding the default size and format, which relink numbers from 0.
      first = new ColumnInfo(maxrow, defSize,  collapsed0, sheet.m_book.getDefaultFormat());
      relink();
   }

   void groupRows(int f, int s, int nrows)
   {
      // Moves nrows entries from s to f. f..lf receive copies of s..ls, then the part of s..ls
      // that was not overwritten is reset to a default run. For f=2, s=5, nrows=4: 2..5 get 5..8,
      // s becomes 6, and 6..8 are reset.
      int ls = s + nrows - 1;
      int lf = f + nrows - 1;
      //adjust the range boundaries so they fit inside the default range
      if (lf > maxRow)
         lf = maxRow;
      copyRange(f, lf - f + 1, s, ls - s + 1, this, false, null);
      if (f < s)
      {
         //moving records up - clear the lower range;
         //if overwrite, start is already where we want
         if (s <= lf)
            s = lf + 1;
      }
      else
      {
         // moving records down - clear the upper range;
         if (ls >= f)
            ls = f - 1;
      }
      if (ls > maxRow)
         ls = maxRow;
      if (s <= ls)
         replaceRange(s, ls, 
                      new ColumnInfo(0, getDefaultSize(), collapsed, 
                                 sheet.m_book.getDefaultFormat()));
      relink();
   }

   /**
    * Splits item at lastRC. item keeps its start through lastRC, and aItem takes lastRC+1 through
    * item's old end and is linked right after it; run 3..9 split at 5 gives 3..5 and 6..9. aItem's
    * attributes are not touched, so callers pass a clone of item.
    */
   void insertAfter(ColumnInfo item, int lastRC, ColumnInfo aItem)
   {
      aItem.lastRC = item.lastRC;
      aItem.firstRC = lastRC + 1;
      item.lastRC = lastRC;
      if ((aItem.next = item.next) != null)
         aItem.next.prev = aItem;
      item.next = aItem;
      aItem.prev = item;
   }

   /**
    * Unlinks entry. If it has a previous run, that run extends its lastRC over entry's range;
    * otherwise the next run becomes first and starts at 0. If the previous run now borders an
    * equal run, that run is removed too, recursively, so adjacent runs stay different.
    */
   void removeInfo(ColumnInfo entry)
   {
      ColumnInfo aItem;
      ColumnInfo next = entry.next;
      ColumnInfo prev = entry.prev;

      if (entry == cached)
      {
        // Moves the cache off the removed run so later getInfo calls start from a linked run.
        cached = prev != null ? prev : next; 
      }

      if (next != null)
      {
         next.prev = prev;
         if (prev == null)
            next.firstRC = 0;
      }
      if (prev != null)
      {
         prev.lastRC = entry.lastRC;
         prev.next = next;
         if (next != null && prev.compareAttributes(next) == 0){
            aItem = next;
            removeInfo(aItem);
         }
      }else{
         first = next;
      }
   }

   void setRangeFlags(int f, int l, int size, boolean bestFit, boolean autofit)
   {
      // A range covering the whole axis always counts as best fit and changes the default size.
      if (f == 0 && l == maxRow)
         bestFit = true;
      if (bestFit)
         setDefaultSize(size, autofit);
      while (f <= l)
      {
         // Each run overlapping f..l is cloned, its size flags updated, and written back over only
         // the overlapping part. For f=3, l=10 with runs 0..5 and 6..20, the writes cover 3..5 and
         // then 6..10.
         ColumnInfo info = getInfo(f);
         int lastRC =  info.getLastRC();
         if (lastRC > l){
            lastRC = l;
         }
         {
            ColumnInfo aColumnInfo = (ColumnInfo)info.clone();
            aColumnInfo.updateFlags(size, bestFit, autofit);
            replaceRange(f, lastRC, aColumnInfo);
         }
         f = lastRC + 1;
      }
      relink();
   }

   /** Copy a range of entries.  
    * */
   void copyRange(int f, int num, int s, int step,
                  RowInfoList src, boolean nz, CopyOptions rangeOpts)
   {
      // When the source and destination overlap in the same list, writing would alter entries not
      // yet read, so the source is first copied into a temporary list.
      if (src == this && ((f <= s && (f + num - 1) >= s) || (s <= f && (s + step - 1) >= f))) 
      { //source and destination range overlap: make tmp copy first
         RowInfoList tmp = new RowInfoList (sheet, rowBased);
         tmp.initRows(maxRow, defaultSize, defaultLevel, false);
         tmp.copy(src, rangeOpts);
         src = tmp;
      }
      while (num > 0)
      {
         // step is the source length. When num exceeds it and step > 1, the source is repeated in
         // blocks of step, restarting at ss each time; num=6 with step=2 copies s and s+1 three
         // times.
         int nprep = num;
         int ss = s;
         if (nprep > step && step > 1)
            nprep = step;
         num -= nprep;
         while (nprep > 0)
         {
            int inc = nprep;
            ColumnInfo l = getInfo(f) ;
            //we need to verify that the range to add doesn't cross any entry boundaries
            if (l.getLastRC() - f + 1 < inc)
               inc = l.getLastRC() - f + 1;
            ColumnInfo aRowInfo = new ColumnInfo(0, defaultSize, false, l.format);
            // A source index past maxRow leaves a default run that carries the destination run's
            // format.
            if (s <= maxRow) {
               ColumnInfo check = src.getInfo(s) ;
               aRowInfo.copy(check, rangeOpts);
               //for repeated sources, do not cross the source entry boundary
               if (aRowInfo.getLastRC() - s + 1 < inc && step > 1)
                  inc = aRowInfo.getLastRC() - s + 1;
            }
            // nz forces copied entries to be shown.
            if (nz){
              aRowInfo.hidden = false;
            }
            replaceRange(f, f + inc - 1, aRowInfo);
            f += inc;
            s += inc;
            nprep -= inc;
         }
         s = ss;
      }
      relink();
   }

   void replaceRange(int f, int l, ColumnInfo info)
   {
      // Only the attributes of info are applied to f..l; info itself is never linked into the
      // list.
      updateRange(f, l, info.bestFit, info.autoSize, info.width, info.format,
                  info.outlineLevel, info.collapsed, info.hidden);
   }

   /** Set formatting information for a range of entries.  
    * 
    * Entries crossing the range boundaries are split, equal neighbours are merged.
    * */
   void updateRange(int f, int l, boolean bestfit, boolean autosize, int size,
                    CellFormat format, int olevel, boolean collapsed, boolean hidden)
   {
      // A range covering the whole axis is always treated as best fit and also sets the default
      // size.
      if (f == 0 && l == maxRow)
         bestfit = true;
      if (bestfit)
         setDefaultSize(size, autosize);
      boolean visibilityChanged = false;
      int lastRC;
      for (; f <= l; f = lastRC + 1)
      {
         ColumnInfo info = getInfo(f);
         lastRC = info.getLastRC();
         if (lastRC > l)
            lastRC = l;
         // A negative size does not count as a width difference in this check.
         if (info.autoSize != autosize || size >= 0 && info.width != size || info.format != format
               || info.bestFit != bestfit || info.outlineLevel != olevel || info.collapsed != collapsed
               || info.hidden != hidden)
         {
            // Counts as a visibility change unless the hidden flag stays the same and matches a
            // zero size. A shown run set to size 0 counts, and a shown run set to size 30 does
            // not.
            visibilityChanged |= !(info.hidden == hidden && info.hidden == (size == 0));
            ColumnInfo split = null;
            ColumnInfo remainder = null;
            // The run is cut so only f..lastRC changes; clones before and after keep the old
            // attributes. Run 0..9 with f=3 and lastRC=5 becomes 0..2, then 3..5 updated, then
            // 6..9.
            if (info.getFirstRC() < f)
               split = (ColumnInfo)info.clone();
            if (info.getLastRC() > lastRC)
               remainder = (ColumnInfo)info.clone();
            if (split != null)
            {
               insertAfter(info, f - 1, split);
               info = split;
            }
            if (remainder != null)
               insertAfter(info, lastRC, remainder);
            info.updateFlags(size, bestfit, autosize);
            info.format = format;
            info.outlineLevel = (byte)olevel;
            info.collapsed = collapsed;
            info.hidden = hidden;
            // merge with equal neighbours
            if (info.prev != null && info.prev.compareAttributes(info) == 0)
            {
               info = info.prev;
               removeInfo(info.next);
            }
            if (info.next != null && info.next.compareAttributes(info) == 0)
               removeInfo(info.next);
         }
      }
      // Listeners are told once, after all pieces are written.
      if (visibilityChanged)
         sheet.rcVisibilityChanged();
   }

   void setHiddenRange(int f, int l, boolean hidden) throws SheetException
   {
      boolean modified = false;
      while (f <= l)
      {
         ColumnInfo info = getInfo(f);
         int lastRC = info.getLastRC();
         if (lastRC > l)
            lastRC = l;
         // A shown run of width 0 is also rewritten, since showing it needs a nonzero size.
         if (info.hidden != hidden || (!hidden && info.width == 0))
         {
            modified = true;
            ColumnInfo aColumnInfo = (ColumnInfo)info.clone();
            aColumnInfo.hidden = hidden;
            if (!hidden && aColumnInfo.width == 0)
            { // a shown entry with zero width gets the default size
               aColumnInfo.width = defaultSize;
               // autoSize follows the axis auto-fit flag, as relink sets it for best-fit runs.
               aColumnInfo.autoSize = collapsed;
               aColumnInfo.bestFit = true; 
            }
            replaceRange(f, lastRC, aColumnInfo);
         }
         f = lastRC + 1;
      }
      relink();   
      if (modified)
         sheet.rcVisibilityChanged();
   }

   /** Set outline levels for a range of entries, absolute or relative,
    *  limited to 0..7.
    * */
   void setOutlineLevels(int f, int l, int level, boolean rel)
               throws SheetException
   {
      boolean modified = false;
      while (f <= l)
      {
         ColumnInfo info = getInfo(f) ;

         int lastRC = info.getLastRC();
         if (lastRC > l)
            lastRC = l;
         int aLevel;
         // Results are clamped to 0..7: level 6 with relative +3 gives 7, and level 2 with
         // relative -9 gives 0.
         if (rel)
            aLevel = info.outlineLevel + level;
         else
            aLevel = level;
         if (aLevel < 0)
            aLevel = 0;
         else if (aLevel > 7)
            aLevel = 7;
         if (aLevel != info.outlineLevel)
         {
            ColumnInfo aColumnInfo = (ColumnInfo)info.clone();
            aColumnInfo.outlineLevel = (byte)aLevel;
            replaceRange(f, lastRC, aColumnInfo);
            modified = true;
         }
         f = lastRC + 1;
      }
      // relink runs only when some run changed.
      if (modified)
         relink();
   }

   /** Set formatting information for a range of entries.
    */
   void setFormat(int f, int l, CellFormat palette)
   {
      while (f <= l)
      {
         ColumnInfo info = getInfo(f); 
         int lastRC = info.getLastRC();
         if (lastRC > l)
            lastRC = l;
         // Formats are compared by reference, so an equal but distinct format still causes a
         // rewrite.
         if (info.format != palette)
         {
            ColumnInfo aColumnInfo = (ColumnInfo)info.clone();
            aColumnInfo.format = palette;
            replaceRange(f, lastRC, aColumnInfo);
         }
         f = lastRC + 1;
      }
   }

   void mapFormats(int f, int l, RangeFormatter map )
   {
      while (f <= l)
      {
         ColumnInfo info = getInfo(f);
         int lastRC = info.getLastRC();
         if (lastRC > l)
            lastRC = l;
         // Every run in f..l is rewritten with map.copyFormat applied. updateRange leaves a run
         // untouched when its attributes come back unchanged.
         ColumnInfo aColumnInfo = (ColumnInfo)info.clone();
         aColumnInfo.format = map.copyFormat(aColumnInfo.format);
         replaceRange(f, lastRC, aColumnInfo);
         f = lastRC + 1;
      }
   }

   void applyFormats(int f, int l, RangeFormatter map )
   {
      while (f <= l)
      {
         ColumnInfo info = getInfo(f);
         int lastRC = info.getLastRC();
         if (lastRC > l)
            lastRC = l;
         // Same walk as mapFormats, but using map.mapFormat.
         ColumnInfo aColumnInfo = (ColumnInfo)info.clone();
         aColumnInfo.format = map.mapFormat(aColumnInfo.format);
         replaceRange(f, lastRC, aColumnInfo);
         f = lastRC + 1;
      }
   }

   void setDefaultSize(int size, boolean autoFit)
   {
      boolean wasCollapsed = collapsed;
      int previous = defaultSize;
      // Auto-fit forces the default size to 255; otherwise a negative size keeps the current
      // default.
      if (autoFit)
         defaultSize = 255;
      else if (size >= 0 )
         defaultSize = size;
      collapsed = autoFit;
      // relink runs only when the default size or the auto-fit flag changed, since it rewrites
      // best-fit widths.
      if (wasCollapsed != collapsed || previous != defaultSize)
         relink();
   }

   void relink()
   {
      // Renumbers each run so its firstRC is one past the previous run's lastRC, and recomputes
      // maxLevel. Clears collapsed on runs whose detail is not hidden. first must be non-null.
      maxLevel = 0;
      cached = first;

      cached.firstRC = 0;
      int lastRC = 0;
      boolean hasCollapsed = false;
      ColumnInfo entry = first;
      do {
         entry.firstRC = lastRC;
         // The assignment sets autoSize of every best-fit run to the axis flag; the width is reset
         // only when that flag is off.
         if (entry.bestFit && !(entry.autoSize = collapsed))
            entry.width = defaultSize;
         lastRC = entry.lastRC + 1;
         if (entry.outlineLevel > maxLevel)
            maxLevel = entry.outlineLevel;
         hasCollapsed |= entry.collapsed;
      } while ((entry = entry.next) != null);
      // clear the collapsed flag of entries whose detail is not hidden
      if (hasCollapsed)
      {
         entry = first;
         while (entry != null) 
         {
            if (entry.collapsed)
            {
               int i = entry.firstRC;
               // updateRange may split or merge runs, so the walk resumes from the run that now
               // contains i.
               if ( ! isHiddenInside(i))
               {
                  updateRange(i, i, entry.bestFit, entry.autoSize, entry.width, 
                              entry.format, entry.outlineLevel, false, entry.hidden);
                  entry = getInfo(i);
               }
            }
            entry =  entry.next;
         }
      }
   }

   public final ColumnInfo getInfo(int row)
   {  
      //move the cached entry to the one containing row
      if(row < cached.getFirstRC())
         do
            cached = cached.prev;
         while (row < cached.getFirstRC());
      else if (row > cached.getLastRC())
         do
            cached = cached.next;
         while (row > cached.getLastRC());
      return cached;
   }

   
/** Obtain the size of line row
 */
   int sizeOf(int row)
   {
      // The size is the stored size of the run containing row, with no unit conversion.
      return getInfo(row).getSize();
   }

   void setOutlineVisible(int olevel) throws SheetException
   { 
      // Shows every run at or below olevel and hides deeper ones. Runs at olevel that have detail
      // become collapsed, and shallower runs lose their collapsed flag. x is the run's summary
      // index: its last index when summaries come before detail, otherwise its first.
      ColumnInfo l = first;
      while (l != null)
      {
         if (l.outlineLevel == olevel)
         {
            l.hidden = false;
            
            int x = summaryBeforeDetail ? l.lastRC : l.firstRC; 
            if (getCollapseState(x) == 1)
            {
               updateRange(x, x, l.bestFit, l.autoSize, l.width, l.format, 
                              l.outlineLevel, true, l.hidden);
               // updateRange may restructure the list
               l = getInfo(x);
            }
         }else{
            l.hidden = l.outlineLevel > olevel;
            if (l.outlineLevel < olevel && l.collapsed ) 
            {
               int x = summaryBeforeDetail ? l.lastRC : l.firstRC;
               updateRange(x, x, l.bestFit, l.autoSize, l.width, l.format, 
                              l.outlineLevel, false, l.hidden);
               l = getInfo(x);
            }
         }
         l = l.next;
      }
      sheet.rcVisibilityChanged();

   }

   int showOutline(int i, boolean show) throws SheetException
   { 
      // Sets the collapsed flag at i to show, then walks the detail group toward the detail side.
      // Direct children get hidden = show; deeper runs get show, or their parent child's collapsed
      // flag. The walk stops at a run at or above the summary's level or at the axis end, and the
      // last index visited is returned. endFixup sits in finally so it runs even when an update
      // throws.
      ColumnInfo l = getInfo(i);
      int olevel = l.getOutlineLevel();
      int x = l.getFirstRC();
      if (!summaryBeforeDetail)
      {  // find the first entry of the group above
         while ( (x > 0))
         {
            l = getInfo(x-1);
            if ( l.outlineLevel <= olevel)
               break;
            x = l.getFirstRC(); 
         }
         l = getInfo(i);
      }
      sheet.beginFixup(
            ! rowBased, rowBased, rowBased ? 0 : x, rowBased ? x : 0);
      try
      {
         updateRange(i, i, l.bestFit, l.autoSize, l.width, l.format, 
                     l.outlineLevel, show, l.hidden);

         ColumnInfo info = getInfo(i);
         
         boolean bHide = show;
         while (true)
         {  //just toggle the hidden flag (we're not expanding hidden elements)
            // The next index past the current run, toward the detail side.
            int step = summaryBeforeDetail ? (info.getLastRC() + 1) : (info.getFirstRC() - 1) ;
            if (step < 0 || step > maxRow)
               break;
            info = getInfo(step);
            if (info.outlineLevel <= olevel)
               break;
            if (info.outlineLevel == olevel + 1)
            {
               info.hidden = show;
               // A collapsed child keeps its own detail hidden even when show is false.
               bHide = info.collapsed | show;
            }
            else
            {
               info.hidden = bHide;
            }
            i = summaryBeforeDetail ? info.lastRC : info.firstRC;
         }
         sheet.rcVisibilityChanged();
         return i;
      }
      finally
      {
         sheet.endFixup(
               ! rowBased, rowBased, rowBased ? 0 : x, rowBased ? x : 0);
      }   
   }

   boolean isHiddenInside(int idx)
   {
      // Only a run's summary index qualifies (its last index when summaries come before detail,
      // else its first); any other index gives false. The scan then checks neighbouring deeper
      // runs and reports whether any is hidden.
      ColumnInfo info = getInfo(idx);
      byte olevel;
      // is any detail entry next to idx hidden
      if (summaryBeforeDetail)
      {
         if (info.lastRC > idx)
            return false;
         olevel = info.outlineLevel;
         while ((info = info.next) != null && info.outlineLevel > olevel)
         {
            if (info.hidden)
               return true;
         }
      }
      else
      {
         if (info.firstRC < idx)
            return false;
         olevel = info.outlineLevel;
         while ((info = info.prev) != null && info.outlineLevel > olevel)
         {
            if (info.hidden)
               return true;
         }
      }
      return false;
   }

   void setSummaryBeforeDetail(boolean sbd)
   {
      // After the summary side switches, each run's collapsed flag is made to match whether its
      // new summary index has hidden detail.
      summaryBeforeDetail = sbd;
      int i = 0;
      while (i <= maxRow)
      {
         ColumnInfo l = getInfo(i);
         boolean hide = isHiddenInside(i);
         // Checks i, then the run's last index by assigning i = l.lastRC, so a matching run is
         // skipped whole. On a mismatch, i is the disagreeing index and only that index is
         // updated.
         if (l.collapsed == hide
               && (l.lastRC <= i || l.collapsed == (hide = isHiddenInside(i = l.lastRC))))
         {
            i++;
            continue;
         }
         updateRange(i, i, l.bestFit, l.autoSize, l.width, 
                        l.format, l.outlineLevel, hide, l.hidden);
         if (i == maxRow)
           break;
         i++;
      }
   }

   short getCollapseState(int i)
   {
      // Returns 2 for a collapsed run, and 1 when i is the run's summary index and the adjacent
      // run on the detail side is deeper; otherwise 0.
      ColumnInfo l = getInfo(i);
      if (l.collapsed)
         return 2;
      if (summaryBeforeDetail)
      {
         if (l.lastRC > i || l.next == null || l.next.outlineLevel <=
             l.outlineLevel)
            return 0;
         return 1;
      }
      else
      {
         if (l.firstRC < i || l.prev == null || l.prev.outlineLevel <=
             l.outlineLevel)
            return 0;
         return 1;
      }
   }

   int getOutlineLevel(int i)
   {
      return getInfo(i).outlineLevel;
   }

   /** Index of the previous visible element, or -1 if there is none. */
   int getPrevVisible(int i)
   {
      if (i == 0)
         return -1;
      i--;
      ColumnInfo info = getInfo(i);
      while (info.isHidden())
      {
         if ((info = info.prev) == null)
            return -1;
      }
      // Returns the visible run's last index if that run lies before i, else i. With 0..3 shown,
      // 4..6 hidden and i=7, i becomes 6, the walk reaches 0..3, and the result is 3.
      return i >= info.lastRC ? info.lastRC : i;
   }

   /** Index of the next visible element, or maxRow + 1 if there is none. */
   int getNextVisible(int i)
   {
      if (i == maxRow)
         return i + 1;
      i++;
      ColumnInfo info = getInfo(i);
      while (info.isHidden())
      {
         if ((info = info.next) == null)
            return maxRow + 1;
      }
      // With 3..5 hidden, 6..9 shown and i=2, i becomes 3, the walk reaches 6..9, and the result
      // is 6.
      return i <= info.firstRC ? info.firstRC : i;
   }

   boolean isAllLocked(Workbook book)
   {
      // True only if every run's format is locked; the scan stops at the first unlocked run.
      for (ColumnInfo entry = first; entry != null; entry = entry.next)
      {
         if (!entry.getFormat().m_bLocked)
            return false;
      }
      return true;
   }

   boolean moveCacheNext()
   {
      // Lets callers iterate runs through the cache. Returns false at the last run and leaves the
      // cache there.
      if (cached.next != null)
      {
         cached = cached.next;
         return true;
      }
      return false;
   }

   int getDefaultSize()
   {
      return defaultSize;
   }

   short getHeight()
   {
      return defaultLevel;
   }
   void setHeight(int h)
   {
      defaultLevel = (short)h;
   }

   ColumnInfo getFirst()
   {
      return first;
   }

   void resetCache()
   {
      cached = first;
   }

   /** Resets entry i to the default entry: default size, default format, level 0, shown. */
   void clearEntry(int i)
   {
      updateRange(i, i, true, collapsed, defaultSize, sheet.m_book.getDefaultFormat(), 0, false, false);
   }

   void copyFrom(RowInfoList src)
   {
      // Rebuilds from src's defaults, then replays each src run's size and fit flags over its
      // range. Formats, levels and hidden flags are not copied.
      clear();
      initRows(src.maxRow, src.defaultSize, src.defaultLevel, src.collapsed);
      for (ColumnInfo iter = src.first; iter != null ; iter = iter.next)
        setRangeFlags(iter.firstRC, iter.lastRC,
                      iter.bestFit ? defaultSize : iter.width,
                      iter.bestFit, iter.autoSize);
   }

   private double pixelScale()
   {
      // Denominator for the in-element offset x in getLPosPixels and calcRCFromLPosPixels.
      return rowBased ? 1024.0 : 256.0;
   }

   private double defaultWidth()
   {
      // Pixels per 1440 units on this axis, used for pixel and twip conversions.
      return rowBased ? (double) sheet.dpiY : sheet.dpiX;
   }
   /**
    * Convert a row or column size to pixels.
    * @param twips
    * @return
    */
   private long toPixels(long twips)
   {
      // Row sizes use dpiY when the book's twips flag is set, otherwise 1/256 of defaultCharWidth;
      // column sizes always use dpiX. For example, 300 at dpiY 96 gives 20.
      if (rowBased)
      {
         if (sheet.m_book.isColWidthInTwips())
            return  (long)((double)twips / 1440 * sheet.dpiY);
         else
            return (long) (twips / 256.0 * sheet.defaultCharWidth);
      }
      else
         return (long)((double)twips / 1440 * sheet.dpiX);
   }
      
   /**
    * Get the pixel position of an element plus a fraction of its size.
    *
    * @param i element index in an Axis
    * @param x offset within the element, relative to pixelScale()
    */
   public long getLPosPixels(int i, int x)
   {
     // Sums whole runs up to the run containing i, then adds whole elements and the rounded
     // fraction x/pixelScale of one element. With column runs 0..4 at 64 px and 5..9 at 80 px, i=6
     // and x=128 give 320 + 80 + 40 = 440.
     long twips;
      long result = 0; 
      ColumnInfo l = first;
      while (l != null)
      {
         twips = l.getSize();
         long size = toPixels(twips);
         if (i <= l.lastRC)
         {
            result += size * (i - l.firstRC) + 
               (long)((double) size * x / pixelScale() + 0.5);
            break;
         }
         result += size * (l.lastRC - l.firstRC +1);
         l = l.next;
      }

      return result;
   }

   public long getLPosTwips(int i, int x)
   {
      // Converts back using defaultWidth; 440 px at 96 gives 6600.
      long p = getLPosPixels(i, x);
      return (long)((double) p / defaultWidth() * 1440  + 0.5) ; // + 0.5 is to round off.
   }

   /**
    * Outputs of calcRCFromLPosPixels: the element index, and the offset within it in pixelScale
    * units.
    */
   int currentRow;
   int currentOffset;
      
   /**
    * Set currentRow and currentOffset from a pixel position.
    *  
    * @param lpos position in pixels
    */
   public void calcRCFromLPosPixels(long lpos)
   {
      // A position exactly at a run's end maps to the next element with offset 0. Inside a run,
      // whole elements are counted and the remainder is scaled to pixelScale. With the runs above,
      // lpos 440 gives row 6 and offset (440 - 400) * 256 / 80 = 128. Past the last run, both
      // fields keep their old values.
      ColumnInfo l = first;

      long size;
      long pos = 0;
      while (l != null)
      {
         size = toPixels(l.getSize());
         long end = pos + size * (l.lastRC - l.firstRC +1);
         if (end == lpos)
         { // exact hit
            currentRow = l.lastRC + 1;
            currentOffset = 0;
            return;
         }
         if (end > lpos)
         {
            int count = (int) ((lpos - pos) / size);
            currentRow = l.firstRC + count;
            currentOffset = (short) (int) ((lpos - (pos + size * count)) * pixelScale() / size + 0.5);
            return;
         }
         pos = end;
         l = l.next;
      }
   }

   public void calcRCFromLPosTwips(long pos)
   {
      // Twips become pixels at defaultWidth, rounded half up.
      calcRCFromLPosPixels((long)(pos / 1440.0 * defaultWidth() + 0.5));
   }

   /**
    * True, if the summary entry of a group comes before its detail entries.
    * @return
    */
   public boolean isSummaryBeforeDetail()
   {
      return summaryBeforeDetail;
   }
}
