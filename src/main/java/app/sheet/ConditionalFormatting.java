package app.sheet;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.ObjectArray2;
import sheet.core.RangeParser;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * A conditional format of a sheet: a list of rules and the cell areas they apply to. Each area is
 * held as an anchor on the sheet, so it moves, grows and shrinks with the cells.
 */
public class ConditionalFormatting extends CopyableBase {

	private final Sheet m_sheet;

	/**
	 * Not final: setConditionalFormatsDirect and copy replace the whole array.
	 */
	private ConditionalRule2.Array rules = new ConditionalRule2.Array();

	/**
	 * Every area it makes is a FormatAnchor (see newArea), so the casts below hold.
	 */
	private final AnchorRegion areas = new AnchorRegion();

	/** True when the format was made as a copy of another one. */
	private boolean clone;

	private ConditionalFormatting(Sheet sheet) {
		m_sheet = sheet;
	}

	/**
	 * Makes an empty conditional format for the sheet; the caller adds it to the sheet.
	 */
	public static ConditionalFormatting create(Sheet sheet) {
		return new ConditionalFormatting(sheet);
	}

	public Sheet getSheet() {
		return m_sheet;
	}

	// ---- rules

	public void add(ConditionalRule2 rule) {
		rules.add(rule);
	}

	public int getConditionalFormatCount() {
		return rules.getSize();
	}

	public ConditionalRule2 getConditionalFormat(int index) {
		return rules.get(index);
	}

	/**
	 * Returns the live array, so a change made by the caller changes this format.
	 */
	public ConditionalRule2.Array getConditionalFormats() {
		return rules;
	}

	/**
	 * Takes the array as given, without copying it.
	 */
	public void setConditionalFormatsDirect(ConditionalRule2.Array newRules) {
		rules = newRules;
	}

	/**
	 * Copies of the rules, for a caller that may change them.
	 */
	public ConditionalRule2[] getRules(CopyOptions options) {
		ConditionalRule2[] result = new ConditionalRule2[rules.getSize()];
		for (int i = 0; i < result.length; i++)
			result[i] = (ConditionalRule2) rules.get(i).clone(options);
		return result;
	}

	/**
	 * True when the format holds the same rules, in the same order.
	 */
	public boolean equals(ConditionalRule2[] other) {
		// A null array or a different length is unequal, and order counts, so the same rules in
		// another order also differ.
		if (other == null || other.length != rules.getSize())
			return false;
		for (int i = 0; i < other.length; i++)
			if (!rules.get(i).equals(other[i]))
				return false;
		return true;
	}

	public void markFormulasUsed() {
		for (int i = rules.getSize(); --i >= 0;)
			rules.get(i).setFormulasAsUsed();
	}

	// ---- areas

	public int getAreaCount() {
		return areas.getAreaCount();
	}

	public CellRange2 getArea(int index) {
		return areas.getArea(index);
	}

	public CellArea getAreaConst(int index) {
		return areas.getAreaConst(index);
	}

	/**
	 * Same as getArea; the ranges returned are the anchors themselves, so removeAnchor can take
	 * them back.
	 */
	public CellRange2 getAnchor(int index) {
		return areas.getArea(index);
	}

	/** The smallest range holding every area. */
	public CellArea getBounds() {
		return areas.getBounds();
	}

	public boolean isClone() {
		return clone;
	}

	/** True when some area holds the cell. */
	public boolean covers(int row, int col) {
		return areas.contains(row, col);
	}

	public boolean intersects(int row1, int col1, int row2, int col2) {
		return areas.intersects(row1, col1, row2, col2);
	}

	/** True when one of the areas is the given one. */
	public boolean appliesTo(CellArea area) {
		return findAnchor(area) != null;
	}

	public void add(CellArea area) {
		addArea(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
	}

	public void addRegion(CellRegion region) {
		for (int i = 0; i < region.getAreaCount(); i++)
			add(region.getAreaConst(i));
	}

	/** Takes the area out; what the overlapped areas keep outside it stays. */
	public void remove(CellArea area) {
		remove(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
	}

	public void remove(int row1, int col1, int row2, int col2) {
		// Subtracting may split or trim several areas. When none is left, the format takes itself
		// off the sheet.
		areas.subtract(new CellRange2(row1, col1, row2, col2));
		if (areas.getAreaCount() == 0)
			m_sheet.removeConditionalFormat(this);
	}

	/** Takes one area, given as returned by getAnchor, out of the format. */
	public void removeAnchor(CellRange2 anchor, boolean clearSheet) {
		// Unlike remove, this keeps the format on the sheet even when no area is left;
		// Array.refresh drops such formats.
		areas.removeArea(anchor);
	}

	private CellRange2 addArea(int row1, int col1, int row2, int col2) {
		// Coalesce.NO keeps the area exactly as given, so findAnchor can match it by equality.
		// insertAnchor then puts it on the sheet so it follows cell moves.
		FormatAnchor anchor = (FormatAnchor) areas.add(row1, col1, row2, col2, CellRegion.Coalesce.NO);
		anchor.insertAnchor(m_sheet, true);
		return anchor;
	}

	private FormatAnchor findAnchor(CellArea area) {
		for (int i = getAreaCount(); --i >= 0;) {
			FormatAnchor anchor = (FormatAnchor) getArea(i);
			if (anchor.getRangeDirect().equals(area))
				return anchor;
		}
		return null;
	}

	private FormatAnchor findAnchorContaining(CellArea area) {
		for (int i = getAreaCount(); --i >= 0;) {
			FormatAnchor anchor = (FormatAnchor) getArea(i);
			if (anchor.getRangeDirect().contains(area))
				return anchor;
		}
		return null;
	}

	// ---- copying

	@Override
	public ResettableCopyable newInstance(CopyContext context) {
		// A copy goes to the destination sheet when the options name one; otherwise it stays on
		// this sheet.
		Sheet sheet = context instanceof CopyOptions && ((CopyOptions) context).getDstSheet() != null
			? ((CopyOptions) context).getDstSheet() : m_sheet;
		return new ConditionalFormatting(sheet);
	}

	@Override
	public void copy(ValueComparable src, CopyContext context) {
		ConditionalFormatting other = (ConditionalFormatting) src;
		rules = new ConditionalRule2.Array();
		for (int i = 0; i < other.rules.getSize(); i++)
			rules.add(other.rules.get(i).clone(context));
		// The copied areas are added without insertAnchor, so this method puts none of them on the
		// sheet.
		areas.clearAreas();
		for (int i = 0; i < other.getAreaCount(); i++) {
			CellRange2 a = other.getArea(i);
			areas.add(a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2(), CellRegion.Coalesce.NO);
		}
		clone = true;
	}

	/**
	 * An area of the format kept on the sheet.
	 */
	private class FormatAnchor extends AnchorBase {
		private final transient CellRange2 scratchArea = new CellRange2();

		FormatAnchor(int row1, int col1, int row2, int col2) {
			super(m_sheet, row1, col1, row2, col2, eConditionalFormat, 272);
		}

		@Override
		public Anchor getClonedAnchor(CopyContext context) {
			CopyOptions options = (CopyOptions) context;
			// The clone is the anchor with the same range in the format that the destination sheet
			// finds for that range. It is null when the sheet has no such format or no equal
			// anchor.
			ConditionalFormatting dst = options.getDstSheet().getConditionalFormatInfo(getRangeDirect());
			return dst != null ? dst.findAnchor(getRangeDirect()) : null;
		}

		@Override
		public boolean copiesWithCells(short flags) {
			// Copies only when the base rule allows it and bit value 4 of flags is set.
			return super.copiesWithCells(flags) && (flags & 4) != 0;
		}

		@Override
		public boolean diesWithCells(short flags) {
			// Dies only when the base rule allows it and bit value 1 of flags is set.
			return super.diesWithCells(flags) && (flags & 1) != 0;
		}

		@Override
		protected void onDeleted() {
			// The anchor may already be out of the areas, as removeArea takes it out before
			// deleting it from the sheet.
			if (areas.hasArea(this))
				areas.removeArea(this);
			if (areas.getAreaCount() == 0)
				m_sheet.removeConditionalFormat(ConditionalFormatting.this);
		}

		@Override
		protected CellRange2.Array createFragments(int row1, int col1, int row2, int col2) {
			// The fragments are taken before the range leaves the areas; each becomes an anchor.
			CellRange2.Array fragments = getRangeDirect().fragment(row1, col1, row2, col2);
			// The whole old range leaves the areas, and each fragment comes back as a new anchor
			// placed on the sheet.
			areas.subtract(getRangeDirect());
			CellRange2.Array result = new CellRange2.Array();
			for (int i = 0; i < fragments.getSize(); i++) {
				CellRange2 f = fragments.get(i);
				result.add(addArea(f.getRow1(), f.getCol1(), f.getRow2(), f.getCol2()));
			}
			return result;
		}

		@Override
		protected Anchor getFragmentAnchor() {
			// The range is saved first because coalescing may merge this anchor into another one.
			// The result is the anchor that now contains the saved range, or null.
			scratchArea.copy(getRangeDirect());
			areas.coalesce();
			return findAnchorContaining(scratchArea);
		}
	}

	/**
	 * The areas of the format; every area is a FormatAnchor, and removing one takes its anchor off
	 * the sheet.
	 */
	private class AnchorRegion extends CellRegion {
		@Override
		protected CellRange2 newArea() {
			// A placeholder range that the region sets when it adds the area.
			return new FormatAnchor(0, 0, 0, 0);
		}

		@Override
		protected void removeArea(CellRange2 area) {
			super.removeArea(area);
			FormatAnchor anchor = (FormatAnchor) area;
			// Only anchors placed on the sheet are deleted from it; areas added by copy are not.
			if (anchor.isOnSheet())
				anchor.deleteAnchor(m_sheet, false);
		}
	}

	/**
	 * Set by the first Array and reused; it is looked up again while it is null.
	 */
	static Class elementClass;

	/**
	 * The conditional formats of a sheet.
	 */
	public static class Array extends ObjectArray2 {
		public Array() {
			super(elementClass != null ? elementClass
				: (elementClass = RangeParser.classForName("app.sheet.ConditionalFormatting")));
		}

		@Override
		public ResettableCopyable newInstance(CopyContext context) {
			return new Array();
		}

		public ConditionalFormatting get(int index) {
			return (ConditionalFormatting) getObject(index);
		}

		public ConditionalFormatting getInfo(int index) {
			return get(index);
		}

		/**
		 * Drops the formats that lost all their areas, as after anchors were split or deleted.
		 */
		public void refresh() {
			// Walks backward so that a delete does not shift the indexes still to visit.
			for (int i = getSize(); --i >= 0;)
				if (get(i).getAreaCount() == 0)
					delete(i, 1);
		}
	}
}
