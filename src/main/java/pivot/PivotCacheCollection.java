/*
 * Keeps a workbook's list of pivot caches and the listeners told about pivot events. Compaction
 * runs in a fixed order, as markAndCompact shows: prepareForCompact, marking the caches still in
 * use, compact, then resetIndexes. Pivot ranges are not stored here; they are found by scanning
 * every sheet of the workbook. Veto checks send one event to every decision listener and turn a
 * refusal into false, while errors and changes go to their own listener lists. The API wrapper
 * registers listeners while holding the workbook lock.
 */
package pivot;

import app.sheet.CellArea;
import app.sheet.CopyOptions;
import app.sheet.ConsolidationRange;
import app.sheet.Sheet;
import app.sheet.Workbook;

import sheet.core.ChangeListener;
import sheet.core.ChangeNotifier;
import sheet.core.CopyContext;
import sheet.core.CopyableList;
import sheet.core.DstCopyable;
import sheet.core.DstCopyable2;
import sheet.core.EventNotifier;
import sheet.core.FormatException;
import sheet.core.ListenerList;
import sheet.core.ObjectArray2;
import sheet.core.ObjectCopier;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

import java.util.EventListener;
import java.util.EventObject;

public class PivotCacheCollection extends DstCopyable implements ValidatedAction.Validator {
   /**
    * Scratch list that validate empties and refills on each call.
    */
   private final ObjectArray2 pivotRangeList;
   private final ErrorListenerList errorListeners = new ErrorListenerList();
   private final VetoableListenerList decisionListeners = new VetoableListenerList();
   private final ChangeNotifier changeNotifier;
   private final CopyableList caches;
   private final Workbook workbook;
   private final VetoableEvent rangeTooLargeEvent;
   private final VetoableEvent valueOverwriteEvent;
   private final ErrorEvent errorEvent;
   /**
    * Created lazily by getAPI; the constructor already calls getAPI for the error event and the
    * change notifier, so the wrapper exists once construction ends.
    */
   private transient PivotCacheCollection.API api;

   public PivotCacheCollection(Workbook workbook) {
      // Shared veto events: a listener returning false makes dispatch throw, ending the
      // notification. The check methods return false when a FormatException comes out of
      // notifyAll.
      this.rangeTooLargeEvent = new VetoableEvent(this) {
         @Override
         protected void dispatch(PivotListener listener) throws FormatException {
            if (!listener.onPivotRangeTooLarge()) {
               throw new StringComparator();
            }

         }
      };
      this.valueOverwriteEvent = new VetoableEvent(this) {
         @Override
         protected void dispatch(PivotListener listener) throws FormatException {
            if (!listener.onValueOverwrite()) {
               throw new StringComparator();
            }

         }
      };
      this.errorEvent = new ErrorEvent(this.getAPI()) {
         @Override
         protected void notify(PivotErrorListener listener) {
            // The type comes from the list's errorType field, set by notifyError just before
            // notifying, so this one event object serves every error type.
            listener.onError(PivotCacheCollection.this.errorListeners.errorType);
         }
      };
      this.changeNotifier = new ChangeNotifier(this.getAPI());
      this.workbook = workbook;
      this.caches = new CopyableList(SheetCache.class);
      this.pivotRangeList = new ObjectArray2(PivotRangeImpl.class);
   }

   @Override
   public ResettableCopyable sharedNewInstance(CopyContext context) {
      CopyOptions options = (CopyOptions)context;
      Workbook book;
      // Plain copies within a book keep this workbook; undo and cross-book copies bind the new
      // collection to the destination book.
      if (!options.isUndo() && !options.isCopyBetweenBooks()) {
         book = this.getBook();
      } else {
         book = options.getDstBook();
      }

      return new PivotCacheCollection(book);
   }

   @Override
   public void sharedCopy(ValueComparable source, CopyContext context) {
      PivotCacheCollection other = (PivotCacheCollection)source;
      this.caches.copy(other.caches, context);
      super.sharedCopy(source, context);
   }

   @Override
   public void clear() {
      super.clear();
      this.caches.clear();
   }

   @Override
   protected void disposeShared() {
      // Unlike clear, the cache list is disposed rather than just emptied.
      super.clear();
      this.caches.dispose();
   }

   protected void updateAllCaches() {
      for(int index = 0; index < this.getCacheCount(); ++index) {
         SheetCache cache = this.getCacheImpl(index);
         // Slots can be null, so this loop skips them, as the other cache loops do.
         if (cache != null) {
            cache.refreshItems();
         }
      }

   }

   protected Workbook getBook() {
      return this.workbook;
   }

   public int getCacheCount() {
      return this.caches.getSize();
   }

   public SheetCache getCacheImpl(int index) {
      return (SheetCache)this.caches.getObject(index);
   }

   public void addCache(SheetCache cache) {
      this.caches.add(cache);
   }

   public SheetCache addCache() {
      SheetCache cache = new SheetCache(this.workbook);
      this.addCache(cache);
      // Only this overload resets the index mapping; addCache(cache) leaves the mapping as it is.
      this.resetIndexes();
      return cache;
   }

   public void clearCache(SheetCache cache) {
      int index = this.caches.find(cache);
      this.caches.clear(index);
   }

   @Override
   protected void initDstCopy(DstCopyable2 destination, CopyContext context, boolean flag) {
      ObjectCopier.setDstCopy(this.caches, destination != null ? ((PivotCacheCollection)destination).caches : null, context);
   }

   public SheetCache makeCopy(PivotCacheCollection source, SheetCache cache) {
      // A cache already in this book is returned as is; otherwise the source's destination copy is
      // set to this collection first, and then the cache is copied into this list.
      if (cache.getWorkbook() == this.getBook()) {
         return cache;
      } else {
         CopyOptions options = new CopyOptions(this.getBook(), cache.getWorkbook());
         source.setDstCopy(this, options);
         return (SheetCache)this.caches.makeCopy(cache, options);
      }
   }

   public void visitAllFormulas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, short mode) throws InterruptedException {
      int index = this.caches.getSize();

      while(--index >= 0) {
         SheetCache cache = (SheetCache)this.caches.getObject(index);
         if (cache != null) {
            cache.visitAllFormulas(flag1, flag2, flag3, flag4, mode);
         }
      }

   }

   public void resetIndexes() {
      this.caches.setNewIndexToIdentity();
   }

   public void prepareForCompact() {
      this.caches.prepareNewIndex(0);
   }

   public void compact() {
      int index = this.caches.getSize();

      SheetCache cache;
      while(--index >= 0) {
         cache = (SheetCache)this.caches.getObject(index);
         // Caches flagged unused, for example through remove, lose their producer before the list
         // compacts.
         if (cache != null && cache.isUnusedIndexFlag()) {
            cache.clearProducer();
         }
      }

      this.caches.compact(0);
   }

   protected void markAndCompact() {
      // Order matters: marks are set after prepareForCompact and before compact reads the flags.
      // Only caches that still have listeners are marked as used.
      this.prepareForCompact();
      int index = this.caches.getSize();

      SheetCache cache;
      while(--index >= 0) {
         cache = (SheetCache)this.caches.getObject(index);
         if (cache != null && cache.hasListeners()) {
            cache.setUsedIndexFlag();
         }
      }

      this.compact();
      this.resetIndexes();
   }

   public PivotRangeImpl getPivotRange(ConsolidationRange key) {
      // Scans from the last sheet down and returns the first hit, so a key present on several
      // sheets yields the range on the highest-indexed sheet. Returns null when no sheet has the
      // key.
      int sheetIndex = this.workbook.getSheetCount();

      while(--sheetIndex >= 0) {
         Sheet sheet = (Sheet)this.workbook.getSheet(sheetIndex);
         PivotRangeImpl range = sheet.getPivotRange(key);
         if (range != null) {
            return range;
         }
      }

      return null;
   }

   public void getPivotRanges(ObjectArray2 ranges) {
      int sheetIndex = this.workbook.getSheetCount();

      while(true) {
         // Appends without clearing, last sheet first; callers clear the list themselves, as
         // validate does.
         --sheetIndex;
         if (sheetIndex < 0) {
            return;
         }

         Sheet sheet = (Sheet)this.workbook.getSheet(sheetIndex);
         sheet.getPivotRanges(ranges);
      }
   }

   public void addErrorListener(PivotErrorListener listener) {
      this.errorListeners.addListener(listener);
   }

   public void addDecisionListener(PivotListener listener) {
      this.decisionListeners.addListener(listener);
   }

   public void addChangeListener(EventListener listener) {
      this.changeNotifier.addListener(listener);
   }

   public void validate() throws SheetException {
      this.pivotRangeList.clear();
      this.getPivotRanges(this.pivotRangeList);
      int index = this.pivotRangeList.getSize();

      while(true) {
         --index;
         if (index < 0) {
            return;
         }

         PivotRangeImpl range = (PivotRangeImpl)this.pivotRangeList.getObject(index);
         // An exception from any range stops the walk and leaves through validate.
         range.validate();
      }
   }

   protected boolean checkRenameAllowed(String oldName, String newName) {
      PivotCacheCollection.RenameEvent event = new PivotCacheCollection.RenameEvent(this, oldName, newName);

      try {
         // True only when notifyAll completes without a FormatException.
         this.decisionListeners.notifyAll(event);
         return true;
      } catch (FormatException e) {
         return false;
      }
   }

   protected boolean checkRecalcAllowed() {
      try {
         this.decisionListeners.notifyAll(this.rangeTooLargeEvent);
         return true;
      } catch (FormatException e) {
         return false;
      }
   }

   protected boolean checkOverwriteAllowed() {
      try {
         this.decisionListeners.notifyAll(this.valueOverwriteEvent);
         return true;
      } catch (FormatException e) {
         return false;
      }
   }

   public boolean onPageItemRename(String oldName, String newName) {
      return this.checkRenameAllowed(oldName, newName);
   }

   public boolean onPivotRangeTooLarge() {
      return this.checkRecalcAllowed();
   }

   public boolean onValueOverwrite() {
      return this.checkOverwriteAllowed();
   }

   public void onError(PivotErrorListener.EType type) {
      try {
         // A SheetException raised while notifying is dropped here and not passed to the caller.
         this.errorListeners.notifyError(this.errorEvent, type);
      } catch (SheetException e) {
      }

   }

   public void onChanged(PivotRangeImpl range) {
      try {
         // Rows and columns are re-fitted only for ranges that ask for it; change listeners are
         // notified either way.
         if (range.needsAutoFit()) {
            this.changed(range);
         }

         this.changeNotifier.changed(range);
      } catch (SheetException e) {
      }

   }

   // Auto-fits the range's rows and columns, then applies equal widths to runs of adjacent columns.
   protected void changed(PivotRangeImpl range) {
      CellArea bounds = range.getBounds();
      // Auto-fit starts one column before the range, while the width array covers firstColumn to
      // col2. With firstColumn 3 and col2 6, col1 is 2 and widths holds four entries for columns 3
      // to 6.
      int col1 = range.getFirstColumn() - 1;
      int col2 = bounds.getCol2();
      Sheet sheet = range.getSheet();
      // The lock is taken before the try and released after the catch, around the recalc check,
      // auto-fit and width writes.
      this.getBook().getLock();

      try {
         this.getBook().checkRecalc(true);
         sheet.setRowHeightAuto(bounds.getRow1(), col1, bounds.getRow2(), col2, false);
         sheet.setColWidthAuto(bounds.getRow1(), col1, bounds.getRow2(), col2, false);
         int[] widths = new int[col2 - col1];
         int firstColumn = range.getFirstColumn();

         int runStart;
         for(runStart = firstColumn; runStart <= col2; ++runStart) {
            widths[runStart - firstColumn] = sheet.getColWidth(runStart);
         }

         range.storeColumnWidths(widths);
         runStart = firstColumn;

         // Groups adjacent equal widths into one setColWidth call; the column == col2 test comes
         // first, so the last column never reads past the array. Widths 10, 10, 12, 12 on columns
         // 3 to 6 give two calls: columns 3-4 at 10 and columns 5-6 at 12.
         for(int column = firstColumn; column <= col2; ++column) {
            if (column == col2 || widths[column - firstColumn] != widths[column + 1 - firstColumn]) {
               if (runStart == column) {
                  sheet.setColWidth(column, column, widths[column - firstColumn], false);
               } else {
                  sheet.setColWidth(runStart, column, widths[column - firstColumn], false);
               }

               runStart = column + 1;
            }
         }
      } catch (SheetException e) {
      }

      this.getBook().releaseLock();
   }

   public PivotEventSource getAPI() {
      if (this.api == null) {
         this.api = new PivotCacheCollection.API();
      }

      return this.api;
   }

   public SheetCache getRWPivotCache(int index) {
      return this.getCacheImpl(index);
   }

   public void remove(SheetCache cache) {
      // Only sets the flag; the cache stays in the list until compact runs.
      cache.setUnusedIndexFlag();
   }

   private static class VetoableListenerList extends ListenerList {
      @Override
      protected void notifyListener(EventListener listener, EventObject object) throws FormatException {
         // The casts require every event sent through this list to be a VetoableEvent and every
         // listener to be a PivotListener.
         PivotCacheCollection.VetoableEvent event = (PivotCacheCollection.VetoableEvent)object;
         event.dispatch((PivotListener)listener);
      }
   }

   private abstract static class VetoableEvent extends EventObject {
      protected void dispatch(PivotListener listener) throws FormatException {
      }

      protected VetoableEvent(PivotCacheCollection source) {
         super(source);
      }
   }

   private static class RenameEvent extends VetoableEvent {
      final String oldName;
      final String newName;

      @Override
      protected void dispatch(PivotListener listener) throws FormatException {
         if (!listener.onPageItemRename(this.oldName, this.newName)) {
            throw new StringComparator();
         }
      }

      RenameEvent(PivotCacheCollection source, String oldName, String newName) {
         super(source);
         this.oldName = oldName;
         this.newName = newName;
      }
   }

   public static class ErrorListenerList extends EventNotifier {
      private PivotErrorListener.EType errorType;

      @Override
      protected void notifyListener(EventListener listener, EventObject object) {
         ErrorEvent event = (ErrorEvent)object;
         event.notify((PivotErrorListener)listener);
      }

      private void notifyError(EventObject event, PivotErrorListener.EType type) throws SheetException {
         // Stored before notifyAll because the shared error event reads it while notifying.
         this.errorType = type;
         this.notifyAll(event);
      }
   }

   protected abstract static class ErrorEvent extends EventObject {
      protected abstract void notify(PivotErrorListener listener);

      ErrorEvent(PivotEventSource source) {
         super(source);
      }
   }

   /**
    * Listener registration for outside callers; each method holds the workbook lock while it
    * delegates to the owning collection.
    */
   protected class API implements PivotEventSource {
      protected final PivotCacheCollection getOwner() {
         return PivotCacheCollection.this;
      }

      public final void getLock() {
         PivotCacheCollection.this.workbook.getLock();
      }

      public final void releaseLock() {
         PivotCacheCollection.this.workbook.releaseLock();
      }

      public void addErrorListener(PivotErrorListener listener) {
         this.getLock();
         this.getOwner().addErrorListener(listener);
         this.releaseLock();
      }

      public void addDecisionListener(PivotListener listener) {
         this.getLock();
         this.getOwner().addDecisionListener(listener);
         this.releaseLock();
      }

      public void addChangeListener(ChangeListener listener) {
         this.getLock();
         this.getOwner().addChangeListener(listener);
         this.releaseLock();
      }
   }
}
