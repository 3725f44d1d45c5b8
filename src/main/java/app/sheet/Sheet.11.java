package app.sheet;

import app.drawing.Boundable;
import app.drawing.DrawingGroup;
import app.drawing.ShapeAnchor;
import app.drawing.ShapeContainer;
import app.drawing.ShapeEventHandler;
import app.drawing.ShapeFormat;
import app.drawing.ShapeImpl;
import app.geometry.LongRect;
import app.geometry.LongSize;
import app.geometry.RangeIndex;
import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.DstCopyable2;
import sheet.core.FileRecoverable;
import sheet.core.IndexedCopy;
import sheet.core.ObjectArray2;
import sheet.core.ObjectHolder;
import sheet.core.ResettableCopyable;
import sheet.core.StrategyCopyable;
import sheet.core.ValueComparable;

public class Sheet extends StrategyCopyable implements WorkSheet, TypedReference
{
    private _Clear clearer;
    public LongRect m_tmpLRect = new LongRect();

    CellFormat[] styles;

    CellRange2 keyRange;

    boolean ROWS;

    int add;

    int rowCount;

    int bookIndex;

    // the parent book
    public final Workbook m_book;

    public RowInfoList m_rowInfo;
    public RowInfoList m_colInfo;

    int displayFlags;

    private ObjectHolder checkAnchors;

	public final ObjectArray2 m_shapes;

	public final AnchorIndex m_anchors;
	public final AnchorIndex m_anchorsEx;


    private byte[] checkPartialChange;

    /**
     * Fragmenter that also refreshes m_conditionalFormatInfos, but only when this call had
     * fragments to finish.
     */
    private class Fragmenter extends Anchor.Fragmenter {
		@Override
		protected void finishFragments()
		{
			// The count is read before super.finishFragments runs, so the refresh depends on the
			// fragments this call started with.
			boolean fragmented = (fragmentCount() > 0);
			super.finishFragments();
			if (fragmented) {
				m_conditionalFormatInfos.refresh();
			}
		}
    }

    /**
     * Sorts the anchors touched by shifting a cell rectangle into linked hit lists (checkShear,
     * checkSize, clearHits and the rest) by how each anchor reacts. All the work happens in the
     * constructor.
     */
    private class _Move
    {
        private boolean COLUMNS;
        private int fromRow, fromCol, toRow, toCol;
        private int add, addSize;
        private boolean appendsByDefault, checkDie, checkMove;
        private boolean checkPartialChange;
        private int checkReplicate;
        private Anchor checkShear;
        private Anchor checkSize;
        private Anchor clear;
        private Anchor clearAnchorHits;
        private Anchor clearHits;
        private Anchor clearedCells;
        private Anchor constrain;
        private Anchor copyRange;
        private Anchor cropBottom;
        private Anchor.Params cropLeft;
        private final Anchor.Fragmenter cropRight;

        _Move(int fromRow, int fromCol, int toRow, int toCol,
                       int add, int addSize, boolean appendsByDefault, boolean checkDie, boolean checkMove,
                       boolean checkPartialChange, int checkReplicate)
            throws SheetException
        {
            // cropRight is final, so it must be assigned before the early return below.
            cropRight = new Fragmenter();
            // A zero shift on both axes leaves nothing to classify.
            COLUMNS = (add == 0 && addSize == 0);
            if (COLUMNS) return;

            this.fromRow = fromRow; this.fromCol = fromCol;
            this.toRow = toRow; this.toCol = toCol;
            this.add = add; this.addSize = addSize;
            this.appendsByDefault = appendsByDefault;
            this.checkDie = checkDie; this.checkMove = checkMove;
            this.checkPartialChange = checkPartialChange;
            this.checkReplicate = checkReplicate;

            // Bits of checkReplicate act as flags; the rest of the value is passed on unread here.
            boolean noClearAppends = (checkReplicate & 0x10) != 0;
            boolean noClearPrepends = (checkReplicate & 0x20) != 0;
            // This local shadows the field above. The bare name COLUMNS in the rest of the
            // constructor means "the shift is along columns".
            boolean COLUMNS = (addSize != 0);

            // Clamp to sheet limits: rows 0..1073741823, columns 0..32767. The fields assigned
            // above keep the unclamped values; only the locals are clamped.
            if (fromRow < 0) fromRow = 0; if (toRow > 1073741823) toRow = 1073741823;
            if (fromCol < 0) fromCol = 0; if (toCol > 32767) toCol = 32767;

            // target range after the shift
            int tmpFromRow = fromRow + add;
            int tmpToRow = toRow + add;
            int tmpFromCol = fromCol + addSize;
            int tmpToCol = toCol + addSize;

            // A source that is empty after clamping only releases hits.
            if (fromRow > toRow || fromCol > toCol) {
                releaseHits();
                return;
            }

            CellRange2 fromRowCol = new CellRange2(fromRow, fromCol, toRow, toCol);
            CellRange2 toRowCol = new CellRange2(tmpFromRow, tmpFromCol, tmpToRow, tmpToCol);

            // One set of move parameters is shared by every check* call below.
            cropLeft = Anchor.Params.getMoveParams(Sheet.this, fromRow, fromCol, toRow, toCol,
                Sheet.this, tmpFromRow, tmpFromCol, appendsByDefault, checkDie);

            // Each pass rebuilds all hit lists from scratch. Another pass runs while the
            // fragmenter starts fragments between the two ranges, since fragmenting changes the
            // anchors in the index.
            do {
                clearAllHits();
                RangeIndex.Iterator iter = Sheet.this.m_anchors.getIterator(null, fromRowCol, toRowCol);
                while (iter.next()) {
                    Anchor anchor = (Anchor) iter.get();

                    // containedTo tests the source rectangle and containedFrom the shifted one.
                    boolean containedTo = anchor.isContainedBy(fromRow, fromCol, toRow, toCol),
                            containedFrom = anchor.isContainedBy(tmpFromRow, tmpFromCol, tmpToRow, tmpToCol);

                    if (appendsByDefault) {
                        if (containedTo || containedFrom) {
                            if (anchor.isContainedBy(fromRow, fromCol, COLUMNS ? tmpToRow : 1073741823, 
                                COLUMNS ? 32767 : tmpToCol)) {
                                boolean canPrepend = (noClearPrepends == false && anchor.prependsByDefault(COLUMNS));
                                boolean extendsFrom = (noClearAppends || canPrepend);
                                boolean firstAnchorCell = (COLUMNS ? (anchor.getCol1() == fromCol) : (anchor.getRow1() == fromRow));

                                // Order matters: an anchor joins only the first list it qualifies
                                // for (replicate, then size, then move, then float). setNextHit
                                // gives each anchor one link, so it can sit on one list at a time.
                                if (firstAnchorCell && extendsFrom && anchor.replicatesWithCells(COLUMNS())) {
                                    anchor.checkReplicate(cropLeft);
                                    anchor.setNextHit(clearAnchorHits);
                                    clearAnchorHits = anchor;
                                } else if (firstAnchorCell && extendsFrom && anchor.sizesWithPrepend(COLUMNS)) {
                                    anchor.checkSize(cropLeft);
                                    anchor.setNextHit(checkSize);
                                    checkSize = anchor;
                                } else if (anchor.movesWithCells()) {
                                    anchor.checkMove(cropLeft);
                                    anchor.setNextHit(checkShear);
                                    checkShear = anchor;
                                } else if (anchor.floatsOverCells()) {
                                    // move objects that fly over the cells
                                    anchor.setNextHit(cropBottom);
                                    cropBottom = anchor;
                                }
                            }
                        } else {
                            if (COLUMNS ? (anchor.getCol1() >= fromCol) : (anchor.getRow1() >= fromRow)) {
                                ROWS(anchor);
                            } else {
                                // Anchors that start before the shift line but lie within the span
                                // across it straddle the edge. Sizing ones grow now or are
                                // fragmented in a later pass.
                                if (COLUMNS ? (anchor.getCol1() < fromCol && anchor.getRow1() >= fromRow && anchor.getRow2() <= toRow) :
                                    (anchor.getRow1() < fromRow && anchor.getCol1() >= fromCol && anchor.getCol2() <= toCol)) {
                                    if (anchor.sizesWithCells(COLUMNS)) {
                                        if (anchor.fragmentOnPartialChange()) {
                                            // submit for fragmenting later
                                            cropRight.addPending(anchor);

                                        } else {
                                            anchor.checkSize(cropLeft);
                                            anchor.setNextHit(checkSize);
                                            checkSize = anchor;
                                        }
                                    } else {
                                        keepAnchor(anchor);

                                        if (anchor.floatsOverCells()) {
                                            anchor.setNextHit(cropBottom);
                                            cropBottom = anchor;
                                        }
                                    }
                                } else {
                                    keepAnchor(anchor);
                                }
                            }
                        }

                        // check if the lower-right is off worksheet
                        if (checkShear == anchor || checkSize == anchor) {
                            if (COLUMNS ? ((32767 - addSize) < anchor.getCol2()) : ((1073741823 - add) < anchor.getRow2())) {
                                throw new SheetException(SheetException.eInsertShiftOffWorkbook);
                            }
                        }
                    } else if (checkDie) {
                        if (containedTo || containedFrom) {
                            if (containedTo) {
                                if (anchor.movesWithCells()) {
                                    anchor.checkMove(cropLeft);
                                    anchor.setNextHit(checkShear);
                                    checkShear = anchor;
                                } else if (anchor.floatsOverCells()) {
                                    // move objects that fly over the cells
                                    anchor.setNextHit(cropBottom);
                                    cropBottom = anchor;
                                }
                            } else {
                                // Anchors only in the target that reach past the source start are
                                // resized or moved. Those ending before it are treated as removed
                                // cells (replicate, die, size, move, float, in that order).
                                if (COLUMNS ? (anchor.getCol2() >= fromCol) : (anchor.getRow2() >= fromRow)) {
                                    if (anchor.sizesWithCells(COLUMNS)) {
                                        anchor.checkSize(cropLeft);
                                        anchor.checkMove(cropLeft);
                                        anchor.setNextHit(copyRange);
                                        copyRange = anchor;
                                    } else if (anchor.floatsOverCells()) {
                                        if (anchor.movesWithCells()) {
                                            anchor.checkMove(cropLeft);
                                            anchor.setNextHit(constrain);
                                            constrain = anchor;
                                        } else {
                                            // move objects that fly over the cells
                                            anchor.setNextHit(cropBottom);
                                            cropBottom = anchor;
                                        }
                                    } else {
                                        keepAnchor(anchor);
                                    }
                                } else {
                                    if (anchor.replicatesWithCells(COLUMNS())) {
                                        anchor.checkDie(cropLeft);
                                        anchor.setNextHit(clearHits);
                                        clearHits = anchor;
                                    } else if (anchor.diesWithCells((short) 7)) {
                                        anchor.checkDie(cropLeft);
                                        anchor.setNextHit(clearHits);
                                        clearHits = anchor;
                                    } else if (anchor.sizesWithCells(COLUMNS)) {
                                        anchor.checkMove(cropLeft);
                                        anchor.checkSize(cropLeft);
                                        anchor.setNextHit(clearedCells);
                                        clearedCells = anchor;
                                    } else if (anchor.movesWithCells()) {
                                        anchor.checkMove(cropLeft);
                                        anchor.setNextHit(constrain);
                                        constrain = anchor;
                                    } else if (anchor.floatsOverCells()) {
                                        // move objects that fly over the cells
                                        anchor.setNextHit(cropBottom);
                                        cropBottom = anchor;
                                    }
                                }
                            }
                        } else {
                            // Unlike the append branch, these tests use the shifted coordinates.
                            if (COLUMNS ? (anchor.getCol1() >= tmpFromCol) : (anchor.getRow1() >= tmpFromRow)) {
                                ROWS(anchor);
                            } else if (COLUMNS ? (anchor.getCol1() < tmpFromCol && anchor.getRow1() >= tmpFromRow && anchor.getRow2() <= tmpToRow) :
                                (anchor.getRow1() < tmpFromRow && anchor.getCol1() >= tmpFromCol && anchor.getCol2() <= tmpToCol)) {
                                if (anchor.sizesWithCells(COLUMNS)) {
                                    anchor.checkSize(cropLeft);
                                    anchor.setNextHit(checkSize);
                                    checkSize = anchor;
                                } else {
                                    keepAnchor(anchor);

                                    if (anchor.floatsOverCells()) {
                                        anchor.setNextHit(cropBottom);
                                        cropBottom = anchor;
                                    }
                                }
                            } else {
                                keepAnchor(anchor);
                            }
                        }
                    } else {
                        // Protected anchors are put on no list here and are not passed to
                        // keepAnchor.
                        if (containedTo) {
                            if ((anchor.isProtected() == false) && anchor.movesWithCells()) {
                                anchor.checkMove(cropLeft);
                                anchor.setNextHit(checkShear);
                                checkShear = anchor;
                            }
                        } else if (containedFrom) {
                            if ((anchor.isProtected() == false) && anchor.diesWithCells((short) 7)) {
                                anchor.checkDie(cropLeft);
                                anchor.setNextHit(clearHits);
                                clearHits = anchor;
                            }
                        } else {
                            keepAnchor(anchor);
                        }
                    }
                }
                // Released before the second scan opens a new iterator.
                iter.release();

                // Second scan covers the single row or column just before the source start, for
                // anchors ending there that may extend into the shifted cells. For example, a
                // column shift with fromCol = 5 scans column 4, rows fromRow..toRow.
                if (appendsByDefault) {
                   iter = COLUMNS ? Sheet.this.m_anchors.getIterator(null, fromRow, fromCol-1, toRow, fromCol-1) :
                                                    Sheet.this.m_anchors.getIterator(null, fromRow-1, fromCol, fromRow-1, toCol);
                    while (iter.next()) {
                        Anchor anchor = (Anchor) iter.get();

                        // The anchor must lie wholly before the start line within the scanned
                        // span.
                        if ((COLUMNS ? anchor.isContainedBy(fromRow, 0, toRow, fromCol - 1) : 
                            anchor.isContainedBy(0, fromCol, fromRow - 1, toCol))) {
                                boolean canAppendTo = (noClearAppends == false) && (anchor.appendsByDefault(COLUMNS));
                                if (canAppendTo || noClearPrepends) {
                                    if (anchor.replicatesWithCells(COLUMNS())) {
                                        anchor.checkReplicate(cropLeft);
                                        anchor.setNextHit(clear);
                                        clear = anchor;
                                    } else if (anchor.sizesWithAppend(COLUMNS)) {
                                        anchor.checkSize(cropLeft);
                                        anchor.setNextHit(checkSize);
                                        checkSize = anchor;
                                    }
                                }
                        }
                    }

                    iter.release();
                }
            } while (cropRight.startFragmentsBetween(fromRowCol, toRowCol));
        }
    } 

	/**
	 * Bridges drawing-layer events and geometry queries to this sheet's anchor index, shapes and
	 * row/column sizes.
	 */
	private class DrawingClientImpl extends CopyableBase implements ShapeEventHandler {
    	Sheet getSheet() {
            return Sheet.this;
        }
    
		public boolean hasDstCopy(CopyContext ctx)
		{
    		   return Sheet.this.hasDstCopy(ctx);
        }
    
		public DstCopyable2 getDstCopy(CopyContext ctx)
		{
    		   // Reuses the drawing client of an existing sheet copy, so one copied sheet has one
    		   // client; clones only when the sheet has no copy in this context.
    		   return 	Sheet.this.hasDstCopy(ctx) ? 
    		   	((Sheet) Sheet.this.getDstCopy(ctx)).getDrawingClient() : (DrawingClientImpl) clone(ctx);
        }
    
		public void setDstCopy(DstCopyable2 copy, CopyContext ctx)
		{
    		   Sheet.this.setDstCopy(((DrawingClientImpl) copy).getSheet(), ctx);
        }
    
		@Override
		public ResettableCopyable newInstance(CopyContext ctx) {
            Sheet sheet = (Sheet) Sheet.this.newInstance(
    		   CopyOptions.getCopyInfo(ctx, (ShapeDrawing) Sheet.this.checkAnchors.getObjectIfThere())
            );

            return sheet.getDrawingClient();
        }
    
		@Override
		public void copy(ValueComparable src, CopyContext ctx) {
			super.copy(src, ctx);
            Sheet sheet = ((DrawingClientImpl) src).getSheet();
            Sheet.this.m_anchors.directCopy(sheet.m_anchors, ctx);
            Sheet.this.m_anchorsEx.directCopy(sheet.m_anchorsEx, ctx);

			Sheet.this.m_shapes.shallowCopy(sheet.m_shapes, ctx);

            // displayFlags is the shape id counter, so the copy keeps issuing ids above those in
            // the copied m_shapes.
            Sheet.this.displayFlags = sheet.displayFlags;
        }

        public void checkAllowNewShapes() throws ProtectionErrorTypes {
            if (isAllowed(1) == false) throw new ProtectionErrorTypes(ProtectionErrorTypes.eSheetIsProtected);         
        }
    
        public void checkAllowSelection(ShapeImpl shape, short mode) throws ProtectionErrorTypes {
            boolean allowed = false;
    
            // Any mode other than 0 or 5 leaves allowed false and throws. Mode 0 always rejects
            // alwaysLocked anchors; mode 5 rejects shapes without a client textbox.
            switch (mode) {
            case 0:
                ShapeAnchor2 anchor = shape.m_cd;
                if (anchor.alwaysLocked == false) {
                    if (isAllowed(1) || anchor.visible == false) allowed = true;
                    else allowed = false;
                }
                break;
            case 5:
                if (shape.hasClientTextbox()) {
                    TextObject textbox = shape.m_ct;
                    if (isAllowed(1) || textbox.autoFit == false) allowed = true;
                    else allowed = false;
                }
                break;
            }
                
            if (allowed == false) throw new ProtectionErrorTypes(ProtectionErrorTypes.eSheetIsProtected);         
        }
    
		/**
		 * Every change is accepted; nothing is checked here.
		 */
		public void checkAllowChanges(ShapeImpl macro) throws ProtectionErrorTypes {
        }
    
        public ShapeContainer createDrawing(DrawingGroup group) {
            return new ShapeDrawing(this, group);
        }
    
        public ShapeContainer createDrawing(DrawingGroup group, int type, FileRecoverable ref) {
            return new ShapeDrawing(this, group, type, ref);
        }
		
		public Boundable getClientAnchor(long xEMU, long yEMU, long cxEMU, long cyEMU) {
            DrawingAnchor anchor = new DrawingAnchor();
            emusToRange(anchor, xEMU, yEMU, cxEMU, cyEMU);
            return anchor;
        }
    
        public Boundable getClientAnchor(Boundable anchor, ShapeAnchor unknownAnchor) {
            if (anchor == null) return new DrawingAnchor(((ObjectClientAnchor) unknownAnchor), Sheet.this);
            else {
                ((DrawingAnchor) anchor).copy(((ObjectClientAnchor) unknownAnchor), Sheet.this);
                return anchor;
            }
        }
    
        public ShapeAnchor getShapeAnchor(Boundable abstractAnchor) {
            return new ObjectClientAnchor((DrawingAnchor) abstractAnchor, Sheet.this);
        }
    
        public void getRectPixels(Boundable abstractAnchor, LongRect result) {
            DrawingAnchor anchor = (DrawingAnchor) abstractAnchor;

            // Each edge is the row or column start plus the anchor's offset within that cell.
            result.top = m_rowInfo.getLPosPixels(anchor.getRow1(), anchor.m_nR1);
            result.bottom = m_rowInfo.getLPosPixels(anchor.getRow2(), anchor.m_nR2);

            result.left = m_colInfo.getLPosPixels(anchor.getCol1(), anchor.m_nC1);
            result.right = m_colInfo.getLPosPixels(anchor.getCol2(), anchor.m_nC2);
        }
    
        public void getRectEMUs(Boundable abstractAnchor, LongRect result) {
            DrawingAnchor anchor = (DrawingAnchor) abstractAnchor;

            // Twips to EMUs: 1 twip is 635 EMU, so 1440 twips (one inch) give 914400. The cast to
            // long comes before the multiply, because large twip positions times 635 exceed int.
            result.top = ((long) m_rowInfo.getLPosTwips(anchor.getRow1(), anchor.m_nR1)) * 635;
            result.bottom = ((long) m_rowInfo.getLPosTwips(anchor.getRow2(), anchor.m_nR2)) * 635;

            result.left = ((long) m_colInfo.getLPosTwips(anchor.getCol1(), anchor.m_nC1)) * 635;
            result.right = ((long) m_colInfo.getLPosTwips(anchor.getCol2(), anchor.m_nC2)) * 635;
        }
    
        public void getSizePixels(Boundable abstractAnchor, LongSize result) {
            // Writes into the shared m_tmpLRect scratch rectangle, so any earlier contents there
            // are lost.
            getRectPixels(abstractAnchor, m_tmpLRect);
            result.cx = m_tmpLRect.getWidth();
            result.cy = m_tmpLRect.getHeight();
        }
    
        public void getSizeEMUs(Boundable abstractAnchor, LongSize result) {
            getRectEMUs(abstractAnchor, m_tmpLRect);
            result.cx = m_tmpLRect.getWidth();
            result.cy = m_tmpLRect.getHeight();
        }
    
        public void setRectPixels(Boundable abstractAnchor, LongRect rect) {
            pixelsToRange((DrawingAnchor) abstractAnchor, rect.left, rect.top, rect.right, rect.bottom);
        }
    
        public void setRectEMUs(Boundable abstractAnchor, LongRect rect) {
            emusToRange((DrawingAnchor) abstractAnchor, rect.left, rect.top, rect.right, rect.bottom);
        }
    
        public void setSizePixels(Boundable abstractAnchor, long cxPixel, long cyPixel) {
            getRectPixels(abstractAnchor, m_tmpLRect);
            // Keeps the top-left corner and resets the size, e.g. left 100 with cx 50 gives right
            // 150.
            m_tmpLRect.right = m_tmpLRect.left + cxPixel;
            m_tmpLRect.bottom = m_tmpLRect.top + cyPixel;

            setRectPixels(abstractAnchor, m_tmpLRect);
        }
    
        public void setSizeEMUs(Boundable abstractAnchor, long cxEMU, long cyEMU) {
            getRectEMUs(abstractAnchor, m_tmpLRect);
            m_tmpLRect.right = m_tmpLRect.left + cxEMU;
            m_tmpLRect.bottom = m_tmpLRect.top + cyEMU;

            setRectEMUs(abstractAnchor, m_tmpLRect);
        }

        public void initNewShape(ShapeImpl shape) {
            ShapeAnchor2 anchor = shape.m_cd;
            if (anchor == null) anchor = shape.m_cd = new ShapeAnchor2(shape);
            // Pre-increment, so ids start at one above the current counter and are never 0 once
            // the counter starts at 0.
            anchor.shapeId = (++displayFlags);
        }

        public void onAddShape(ShapeImpl shape) {
            // Events for shapes in some other drawing are ignored.
            if (shape.m_dg == checkAnchors.getObjectIfThere()) {
                ShapeAnchor2 anchor = shape.m_cd;
                // Grows to id + 1 so index id is valid, e.g. id 7 needs size 8.
                m_shapes.growSize(anchor.shapeId + 1);
                m_shapes.setObject(anchor.shapeId, shape);

				// Raises the counter to the highest id seen, so shapes arriving with their own ids
				// never collide with later initNewShape ids.
				if (anchor.shapeId > displayFlags) displayFlags = anchor.shapeId;

                // Only top-level shapes are indexed. Grouping removes the anchor and ungrouping
                // reinserts it.
                if (shape.isTopLevel()) m_anchors.insert(anchor.getAnchor());
            }
        }

        public void onDeleteShape(ShapeImpl shape) {
            if (shape.m_dg == checkAnchors.getObjectIfThere()) {
                ShapeAnchor2 anchor = shape.m_cd;
                // The slot is cleared, not removed, so ids stay stable and the array does not
                // shrink.
                m_shapes.setObject(anchor.shapeId, null);

                if (shape.isTopLevel()) m_anchors.delete(anchor.getAnchor());
            }
        }

        public void onGroupShape(ShapeImpl shape) {
            if (shape.m_dg == checkAnchors.getObjectIfThere()) {
                ShapeAnchor2 anchor = shape.m_cd;
                m_anchors.delete(anchor.getAnchor());
            }
        }

        /**
         * Paired with onPlacedShape: the anchor leaves the index under its old range and returns
         * under its new one, keeping the index consistent.
         */
        public void onPlacingShape(ShapeImpl shape) {
            if (shape.isTopLevel() && (shape.m_dg == checkAnchors.getObjectIfThere())) {
                ShapeAnchor2 anchor = shape.m_cd;
                if (anchor != null) m_anchors.delete(anchor.getAnchor());
            }
        }

        public void onPlacedShape(ShapeImpl shape) {
            if (shape.isTopLevel() && (shape.m_dg == checkAnchors.getObjectIfThere())) {
                ShapeAnchor2 anchor = shape.m_cd;
                if (anchor != null) m_anchors.insert(anchor.getAnchor());
            }
        }

        public void onUngroupShape(ShapeImpl shape) {
            if (shape.m_dg == checkAnchors.getObjectIfThere()) {
                ShapeAnchor2 anchor = shape.m_cd;
                m_anchors.insert(anchor.getAnchor());
            }
        }

		public void setModified()
		{
            Sheet.this.setModified();
        }

        public TextObject createClientTextbox() {
            TextObject txo = new TextObject();
            txo.setBook(Sheet.this.m_book);
            return txo;
        }

        public ShapeFormat createShapeFormat(DrawingGroup group) {
            return new TextFontRecord(Sheet.this, group);
        }
	}
    
    public static class CheckAnchorVisitor
    {
        /**
         * Anchors not fully inside the params range get a partial-change check. The method always
         * returns true.
         */
        protected boolean visit(Anchor anchor, Anchor.Params params) throws SheetException
        {
            if (anchor.isContainedBy(params.getRow1(), params.getCol1(), params.getRow2(), params.getCol2()) == false) 
                anchor.checkPartialChange(params);

            return true;
        }
    }
    
    public class CalcDataExtensionFixup 
    {
    	
    }

	
	public class CacheSheet extends IndexedCopy
	{
		public final Sheet getSheet()
		{
			return Sheet.this;
		}
		
		@Override
		public ResettableCopyable sharedNewInstance(CopyContext ctx)
		{
			// The new CacheSheet is bound to a fresh instance of this sheet.
			return ((Sheet) getSheet().newInstance(ctx)).new CacheSheet(this, ctx);
		}
		
		@Override
		public void sharedCopy(ValueComparable src, CopyContext ctx)
		{
			CopyOptions o = (CopyOptions) ctx;
			CacheSheet sheetSrc = (CacheSheet) src;
			
			// Fresh options per sheet pair; only the entire-book flag is carried over from ctx.
			CopyOptions newOptions = new CopyOptions(getSheet(), sheetSrc.getSheet());
			if (o.isCopyEntireBook()) newOptions.setCopyEntireBook();
			
			getSheet().copy(((CacheSheet) src).getSheet(), newOptions);
		}
		
		@Override
		public int compare(ValueComparable vc2)
		{
			// Equal only to this same instance; anything else compares as 1, so this gives no
			// ordering.
			return 	vc2 != CacheSheet.this ? 1 : 0;
		}
		
		CacheSheet() {}
		
		protected CacheSheet(CacheSheet src, CopyContext ctx)
		{
			super(src, ctx);
		}
	}
	
}
