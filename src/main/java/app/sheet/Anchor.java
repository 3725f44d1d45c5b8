package app.sheet;

import sheet.core.SheetException;
import app.richtext.RTree;

import sheet.core.CopyContext;
import sheet.core.ValueComparable;

/**
 * A rectangular extent from row1..row2 and col1..col2 that is kept in an index and adjusted as
 * rows, columns and cells are inserted, deleted, copied, moved or replicated. The check methods
 * throw SheetException to refuse an operation described by Params.
 */
public interface Anchor extends AnchorIndex.Item, TypedReference, ValueComparable {
	
	/**
	 * The flag on each type marks whether anchors of that type occupy cells. Merged cells, shapes,
	 * data ranges and pivot ranges do. Auto filters, conditional formats, validations and
	 * hyperlinks do not.
	 */
	final public static EAnchorType 
		eMergedCell = new EAnchorType(true),
		eShape = new EAnchorType(true),
		eDataRange = new EAnchorType(true),
		ePivotRange = new EAnchorType(true),
		ePivotRangeBody = new EAnchorType(true),
		ePivotRangePage = new EAnchorType(true),
		eAutoFilter = new EAnchorType(false),
		eConditionalFormat = new EAnchorType(false),
		eDataValidation = new EAnchorType(false),
		eHyperlink = new EAnchorType(false);


	
    /**
     * Returns one of the type constants declared above.
     */
    public EAnchorType getType();
    
    
    /** 
     * Tests whether the extent of this anchor intersects the given region. 
     */
	public abstract boolean intersects(int row1, int col1, int row2, int col2);
	
	/** 
     * Tests whether the extent of this anchor is completely contained in the given region.  
     */
	public abstract boolean isContainedBy(int row1, int col1, int row2, int col2);
	
	/** 
     * Prepares this anchor for pending row or column fixup.
     */
	public abstract boolean prepareForFixup(boolean isRow, boolean isInsert, int index, int n);
	
	/** 
     * Effects pending row or column fixup for this anchor.
     */
	public abstract void fixup(boolean isRow, boolean isInsert, int index, int n);
	
	
	/** 
     * Clones this anchor
	 */
	public abstract Anchor getClonedAnchor(CopyContext cc);
	
	/**
	 * Offsets come column first here, but row first in offset.
	 */
	public abstract Anchor cloneAtOffset(CopyContext cc, int dCol, int dRow);
	
	
	/** 
     * Returns a cell decoration corresponding to this anchor.
     * 
     * @return a cell decoration (if non-null) corresponding to this anchor
	 */
	public abstract Bounded getCellDecoration();
	
	
	
	/** 
     * Clones this anchor and resets its row or column
     */
	public abstract Anchor replicate(Orientation direction, boolean isIncrement);


	public abstract int getRow1();

	public abstract int getCol1();

	public abstract int getRow2();

	public abstract int getCol2();	
	
	/**
	 * Row delta first, unlike cloneAtOffset.
	 */
	public abstract void offset(int dRow, int dCol);
	
	/** 
     * Adds to the size of this anchor.
     */
	public abstract void addSize(int dRow, int dCol);
	


	/** 
     * Crops this anchor from the top by the given number of rows.
     */
	public abstract void cropTop(int rows);
	
	/** 
     * Crops this anchor from the left by the given number of columns.
     */
	public abstract void cropLeft(int cols);
	
	/** 
     * Crops this anchor from the bottom by the given number of rows.
     */
	public abstract void cropBottom(int rows);
	
	/** 
     * Crops this anchor from the right by the given number of columns.
     */
	public abstract void cropRight(int cols);
	
	
	/** 
     * Starts a fragment of this anchor.
     */
	public abstract void startFragment(int row1, int col1, int row2, int col2);
	public abstract void finishFragment();

	
	/** 
     * Indicates whether this anchor moves with cells. 
     */
	public abstract boolean movesWithCells();
	
	/** 
     * Indicates whether the height or width of this anchor changes with cells.
     */
	public abstract boolean sizesWithCells(boolean isRow);
	
	/** 
     * Indicates whether this anchor's height or width changes by prepending rows or columns.
     */
	public abstract boolean sizesWithPrepend(boolean isRow);
	
	/** 
     * Indicates whether this anchor's height or width changes by appending rows or columns.
     */
	public abstract boolean sizesWithAppend(boolean isRow);
	
	/** 
     * Indicates whether this anchor tends to change size by prepending rows or columns.
     */
	public abstract boolean prependsByDefault(boolean isRow);
	
	/** 
     * Indicates whether this anchor tends to change size by appending rows or columns.
     */
	public abstract boolean appendsByDefault(boolean isRow);
	
	/** 
     * Indicates whether this anchor is copied or cut with cells.
     */
	public abstract boolean copiesWithCells(short what);
	
	/** 
     * Indicates whether this anchor floats over cells. 
     */
	public abstract boolean floatsOverCells();
	
	/** 
     * Indicates whether this anchor tends to die under row or column deletion.
     */
	public abstract boolean diesWithCells(short type);
	
	/** 
     * Indicates whether this anchor fragments under a partial range change.
     */
	public abstract boolean fragmentOnPartialChange();
	
	/** 
     * Indicates whether this anchor is replicated with cells.
     */
	public abstract boolean replicatesWithCells(Orientation direction);
	
	/** 
     * Indicates whether this anchor is protected and cannot be changed.
     */
	public abstract boolean isProtected();
	
	/** 
     * Procedure confirming whether this anchor can move with cells.
     *   
     * @throws SheetException indicating restriction to anchor movement
     */
	public abstract void checkMove(Params params) throws SheetException;
	
	/** 
     * Procedure confirming whether this anchor can resize with cells.
     * 
     * @throws SheetException indicating restriction to resizing anchor
     */
	public abstract void checkSize(Params params) throws SheetException;
	
	/** 
     * Procedure confirming whether this anchor can be copied with cells.
     * 
     * @throws SheetException indicating restriction to copying anchor
     */
	public abstract void checkCopy(Params params) throws SheetException;
	
	/** 
     * Procedure confirming whether this anchor can be deleted with cells.
     * 
     * @throws SheetException indicating restriction to deleting anchor
     */
	public abstract void checkDie(Params params) throws SheetException;
	
	/** 
     * Procedure confirming whether this anchor can fragment under a partial range change.
     * 
     * @throws SheetException indicating restriction to fragmenting anchor into parts
     */
	public abstract void checkPartialChange(Params params) throws SheetEditException;
	
	/** 
     * Procedure confirming whether cells in front or behind this anchor can 
     * shift with others.
     * 
     * @throws SheetException indicating restriction to shifting cells (or anchor)
     */
	public abstract void checkShear(Params params) throws SheetException;
	
	/** 
     * Procedure confirming whether cells occluded by this anchor can be 
     * copied in whole or in part.
     * 
     * @throws SheetException indicating restriction to copying cells (or anchor)
     */
	public abstract void checkEditCopy(Params params) throws SheetException;
	
	/** 
     * Procedure confirming whether cells occluded by this anchor can be 
     * cut (or deleted) in whole or in part.
     * 
     * @throws SheetException indicating restriction to cutting (or deleting) cells (or anchor)
     */
	public abstract void checkEditCut(Params params) throws SheetException;
	
	/** 
     * Procedure confirming whether this anchor can be replicated with cells.
     * 
     * @throws SheetException indicating restriction to replicating anchor
     */
	public abstract void checkReplicate(Params params) throws SheetException;
	
	
	/**
	 * clearHits, setNextHit and getNextHit manage the successor link used to chain hit anchors.
	 */
	public abstract void clearHits();

    void setNextHit(Anchor anchor);

    Anchor getNextHit();
	
	
	/**
	 * Describes the operation an anchor is asked to check. The factory used fixes the type code: 0
	 * copy, 1 fill, 2 clear, 3 move, 4 cell copy, 5 cell cut, 6 locked-cell check. Nothing changes
	 * an instance after its factory returns it.
	 */
	public static final class Params { 
		
		
		
		/**
		 * Only the clear and copy factories set what; it stays 0 for the others.
		 */
		private short type, what;
		/**
		 * Only move params can set these to true; every other factory leaves them false.
		 */
		private boolean checkDie, appendsByDefault;
		private Sheet sheet;
		private int row1, col1, row2, col2;
		
		/**
		 * Set only for copy and move; otherwise destSheet is null and destRow and destCol are 0.
		 */
		private Sheet destSheet;
		private int destRow, destCol;
		
		
		public short getType() {
			return type;
		}
		
		
		public short getWhat() {
			return what;
		}
	
		
		
		public int getRow1() {
			return row1;
		}
		
		public int getCol1() {
			return col1;
		}
		
		public int getRow2() {
			return row2;
		}
		
		public int getCol2() {
			return col2;
		}
		
		

		/** 
		 * Returns params for conducting the given clear operation.
		 */
		public static Params getClearParams(short what, Sheet sheet, int r1, int c1, int r2, int c2) {
			Params p = new Params((short) 2, sheet, r1, c1, r2, c2);
			p.what = what;
			return p;
		}
	
	
		/** 
		 * Returns params for conducting the given copy operation.
		 */
		public static Params getCopyParams(short what, Sheet sheet1, int r11, int c11, int r12, int c12, 
			Sheet sheet2, int r21, int c21, boolean isFill) {
			
			Params p = new Params(isFill ? (short) 1 : (short) 0, sheet1, r11, c11, r12, c12);
			p.what = what;
			p.destSheet = sheet2;
			p.destRow = r21;
			p.destCol = c21;
			p.appendsByDefault = false;
			p.checkDie = false;
			return p;
		}
	
	
		/** 
		 * Returns params for conducting the given move operation.
		 */
		public static Params getMoveParams(Sheet sheet1, int r11, int c11, int r12, int c12, 
			Sheet sheet2, int r21, int c21, boolean appendsByDefault, boolean checkDie) {
			
			Params p = new Params((short) 3, sheet1, r11, c11, r12, c12);
			p.destSheet = sheet2;
			p.destRow = r21;
			p.destCol = c21;
			p.appendsByDefault = appendsByDefault;
			p.checkDie = checkDie;
			return p;
		}
		
	
		/** 
		 * Returns params for conducting a cell copy operation.
		 */
		public static Params getEditCopyParams(Sheet sheet, int r11, int c11, int r12, int c12) {
			return new Params((short) 4, sheet, r11, c11, r12, c12);
		}
		
		
		/** 
		 * Returns params for conducting a cell cut operation.
		 */
		public static Params getEditCutParams(Sheet sheet, int r11, int c11, int r12, int c12) {
			return new Params((short) 5, sheet, r11, c11, r12, c12);
		}
		
		
		/** 
		 * Returns params for conducting a check protect (for locked cells) operation.
		 */
		public static Params getCheckLockedParams(Sheet sheet, int r11, int c11, int r12, int c12) {
			return new Params((short) 6, sheet, r11, c11, r12, c12);
		}
		
		
	
		
		/**
		 * Params has no superclass of its own, so this yields Object's class-name-and-hash text.
		 */
		@Override
		public String toString() {
			return super.toString();
		};
		
		
		/**
		 * Private, so every instance comes from a factory with a matching type code.
		 */
		private Params(short type, Sheet sheet, int r11, int c11, int r12, int c12) {
			this.type = type;
			this.sheet = sheet;
			this.row1 = r11;
			this.col1 = c11;
			this.row2 = r12;
			this.col2 = c12;
		}
	}
	
	

    /**
     * Type marker for anchors; cellOccupant is fixed at construction.
     */
    class EAnchorType extends RTree.Item.EType {

    	
    	private final boolean cellOccupant;

    	
    	public boolean isCellOccupant() {
    		return cellOccupant;
    	}
    	
    	
    	public EAnchorType(boolean cellOccupant) {
    		this.cellOccupant = cellOccupant;
    		
    	}
    }
    
    
    
    
    /**
     * Collects anchors through addPending and starts fragments for those touching a region. A
     * later pass finishes every started one.
     */
    class Fragmenter {
	
		private final CellRange2.Array sources = new CellRange2.Array();
	
		private final CellRange2.Array add = new CellRange2.Array();
		
		protected void addPending(Anchor source) {
			sources.add(source);
		}
	
		/**
		 * Every pending anchor is dropped after this call, whether it intersects or not. The
		 * result is true when anything was pending, even if no fragment started.
		 */
		protected boolean startFragments(int row1, int col1, int row2, int col2) {
			int size = sources.getSize();
			for (int i = 0; i < size; i++) {
				// The cast holds because addPending is the only way anchors enter sources.
				Anchor source = (Anchor) sources.get(i);
			
				if (source.intersects(row1, col1, row2, col2)) {
					source.startFragment(row1, col1, row2, col2);
					add.add(source);
				}
			
			}
			
			sources.clear();
			return size > 0;
		}
		
		/**
		 * Each pending anchor fragments against at most one range, rng1 first. An anchor equal to
		 * a range is not fragmented against that range, but may still be fragmented against the
		 * other. The result follows the same rule as startFragments.
		 */
		protected boolean startFragmentsBetween(CellArea rng1, CellArea rng2) {
			int size = sources.getSize();
			for (int i = 0; i < size; i++) {
				Anchor source = (Anchor) sources.get(i);
			
				if (!source.equals(rng1) && source.intersects(rng1.getRow1(), rng1.getCol1(),
					rng1.getRow2(), rng1.getCol2())) {
					
					source.startFragment(rng1.getRow1(), rng1.getCol1(), rng1.getRow2(), rng1.getCol2());
					add.add(source);
				}
				else
				if (!source.equals(rng2) && source.intersects(rng2.getRow1(), rng2.getCol1(),
					rng2.getRow2(), rng2.getCol2())) {
					source.startFragment(rng2.getRow1(), rng2.getCol1(), rng2.getRow2(), rng2.getCol2());
					add.add(source);
				}
			
			}
			
			sources.clear();
			return size > 0;
		}
		
		
		/**
		 * add is never cleared here, so this count and finishFragments cover every anchor started
		 * since this Fragmenter was created.
		 */
		protected int fragmentCount() {
			return add.getSize();
		}
		
		protected void finishFragments() {
			int i = fragmentCount();
			for (int j = 0; j < i; j++) {
				((Anchor)add.get(j)).finishFragment();
			}
		}

		protected Fragmenter() {}
	}
	
	
	
	
	
	void insertAnchor(Sheet sheet, boolean isInit);
	
    void deleteAnchor(Sheet sheet, boolean isShutdown);
}
