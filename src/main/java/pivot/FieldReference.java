/*
 * Models one field of a pivot range: where it is placed, its name, its position, a bitmask of hit
 * items and an optional combo shape on the sheet. The abstract class supplies placement and
 * reordering through the area objects, and name checks against the owning range. Many item,
 * formula, grouping and settings operations throw UnsupportedFault or a page-area exception here,
 * so a subclass must override them. The inner API class is the public handle: each call takes the
 * range lock, rejects a deleted field with StateException, and for mutations rejects an invalid
 * cache. It then wraps the change in a ValidatedAction that is created, given the change, run and
 * then finished.
 */
package pivot;

import app.sheet.ComboShape;
import app.sheet.CopyOptions;
import app.sheet.DrawingAnchor;
import app.sheet.Sheet;
import app.sheet.Workbook;

import sheet.core.CopyContext;
import sheet.core.ValueComparable;
import sheet.core.CopyableList;
import sheet.core.GenericNumberType;
import sheet.core.IndexedCopy;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.NumberFormatSpec;
import sheet.core.ObjectCopier;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.StateException;
import sheet.core.UnsupportedFault;

/**
 * Holds a reference to its range, fixed at construction, and asks that range for the area objects,
 * the workbook and the shared context. The area reference is the only link to the field's
 * placement, and copying re-resolves it against this field's own range.
 */
public abstract class FieldReference extends IndexedCopy implements PivotItem {

	/** Arrays of fields copy them as list elements (the field is also a DeepCopyable). */
	public static final sheet.core.CopyableElement.ArrayStrategy s_arrayStrategy = new sheet.core.CopyableElement.ArrayStrategy();

	private PivotFieldBase area;
	/**
	 * Created lazily by getFieldAPI so repeated calls return the same handle; being transient, it
	 * is left out of default Java serialization and rebuilt on the next request.
	 */
	private transient API apiField;
	private boolean deleted = false;
	/**
	 * Bitmask of hit items: bit n is set by setHit(n), so items 0 and 3 give 0b1001 = 9; isHit()
	 * is true when any bit is set.
	 */
	private int hitFlags;
	/**
	 * Marks a summary field that is placed in rows without belonging to an area; getPosition,
	 * setPosition, hide2 and getOrientation all branch on it.
	 */
	private boolean dragToRow;
	private final NullItem nullItem = new NullItem();
	private final PivotRangeImpl range;
	private MutableText name;
	/**
	 * Reusable buffer for API.getItem(String), which overwrites it on each call instead of
	 * allocating a new text per lookup.
	 */
	private final MutableText scratchName;
	private ComboShape shape;
	
	/**
	 * initBook, recalculate, invalidate, isEditable, the area predicates, resetState and
	 * indexOfItem have no body here, so every concrete field supplies them; isAllowedIn consults
	 * the four area predicates.
	 */
	protected abstract void initBook(PivotRangeImpl r);
	abstract void recalculate();
	abstract void invalidate();
	abstract boolean isEditable();
	protected abstract boolean isPageArea();
	protected abstract boolean isRowArea();
	protected abstract boolean isColumnArea();
	protected abstract boolean isDefaultArea();
	protected abstract void resetState();
	protected abstract int indexOfItem(PivotItem3 item);

	{
		// Runs for every instance before either constructor body, so scratchName is always
		// allocated and the other fields start empty even when the name constructor then sets
		// name.
		name = null;
		dragToRow = false;
		area = null;
		shape = null;
		scratchName = new MutableText();
	}
	
	FieldReference(final PivotRangeImpl r) {
		super();
		this.range = r;
	}

	FieldReference(final PivotRangeImpl r, final MutableText name) {
		this(r);
		this.name = name;
	}
	
	@Override
	public void sharedCopy(ValueComparable other, CopyContext ctx) {
		// The casts require the source to be a FieldReference and the context to be CopyOptions;
		// any other type fails with ClassCastException.
		final FieldReference srcField = (FieldReference) other;
		final CopyOptions opts = (CopyOptions) ctx;
		// The name is copied into a new MutableText, so later in-place edits through setName on
		// either field do not affect the other.
		this.name = ((srcField.name != null) ? new MutableText(srcField.name) : null);
		this.dragToRow = srcField.dragToRow;
		super.sharedCopy(other, ctx);
		PivotFieldBase fieldArea = srcField.getArea2();
		// The area is not taken from the source; it is looked up in this field's own range by the
		// source area's field type, so a copy into another range points at that range's matching
		// area.
		this.area = ((fieldArea != null) ? getRange().getArea(fieldArea.getFieldType()) : null);
		// The shape is copied only for undo or when the whole book is copied; in other copies this
		// field keeps whatever shape it already had.
		if (ctx.isUndo() || opts.isCopyEntireBook()) {
			this.shape = (ComboShape)ObjectCopier.getDstCopy(srcField.shape, ctx);
		}
	}
	
	public boolean isDeleted() {
		return deleted;
	}
	
	public void setDeleted() {
		// Deleting a field also invalidates the whole pivot range, after which API calls on this
		// field throw StateException.
		deleted = true;
		range.setInvalidPivotRange();
	}
	
	protected final PivotRangeImpl getPivotRange() {
		return getRange();
	}

	/**
	 * The area the field is placed in, or null.
	 */
	protected PivotFieldBase getArea() {
		return getArea2();
	}

	protected boolean isDataField() {
		return isDataField2();
	}

	protected final PivotRangeImpl getRange() {
		return range;
	}
	
	protected final Workbook getWorkbook() {
		return range.getBook();
	}
	
	public final SharedContext getGroup() {
		return getRange().getBookGroup();
	}

	/**
	 * getFormat and getDefaultFormat delegate to the getNumberFormat overloads, which return null
	 * here; a subclass with a number format overrides those overloads.
	 */
	protected NumberFormatSpec getFormat(boolean resolveGroup) {
		return getNumberFormat(resolveGroup);
	}

	protected NumberFormatSpec getDefaultFormat() {
		return getNumberFormat();
	}

	protected NumberFormatSpec getNumberFormat() {
		return null;
	}

	protected NumberFormatSpec getNumberFormat(boolean createIfNull) {
		return null;
	}
	
	protected PivotItem3 getNullItem() {
		return nullItem;
	}
	
	public final void setHit(final int flags) {
		hitFlags = flags;
	}

	public final void setHit(final short item) {
		// Sets one bit per item; Java masks an int shift count to its low five bits, so item 33
		// sets the same bit as item 1.
		hitFlags |= (1 << item);
	}

	public final void setHit() {
		// Sets the low 16 bits at once, i.e. items 0 through 15.
		hitFlags = 0xffff;
	}
	
	public final void clearHit() {
		hitFlags = 0;
	}
	
	public final int getHit() {
		return hitFlags;
	}
	
	public final boolean isHit() {
		return hitFlags != 0;
	}
	
	public final boolean isHit(final short item) {
		return (hitFlags & (1 << item)) != 0;
	}
	
	/**
	 * Returns false here to report that no items were applied; setHit(int) is the unconditional
	 * setter.
	 */
	public boolean setHitItems(final int flags) {
		return false;
	}

	protected boolean allowsDrag() {
		return true;
	}
	
	protected boolean isDragToRow() {
		return dragToRow;
	}

	protected void setDragToRow(boolean drag) {
		dragToRow = drag;
	}
	
	protected PivotFieldBase getArea2() {
		return area;
	}
	
	protected void setArea(PivotFieldBase newArea) {
		area = newArea;
	}
	
	protected final void attach(final PivotFieldBase newArea) throws SheetException {
		attachAt(newArea, -1);
	}

	/**
	 * A null area detaches the field from its current area if it has one. Otherwise the new area
	 * performs the move and is given the old area, which may be null, so it can remove the field
	 * there. attach passes -1, the same value setPosition uses for an out-of-range target and
	 * moveToEnd.
	 */
	protected void attachAt(final PivotFieldBase newArea, final int nPos) throws SheetException {
		final PivotFieldBase oldArea = getArea2();
		if (newArea == null) {
			if (oldArea != null) {
				oldArea.removeField(this);
			}
		} else {
			newArea.moveField(oldArea, this, nPos);
		}
	}
	
	/**
	 * Returns the index of this field in whichever area it is currently
	 * attached to.
	 */
	public int getPosition() {
		// A summary field dragged to rows is positioned within the range's data-field list, not an
		// area, which is why this branch casts to DA; an unattached field reports 0.
		if (isSummary() && isDragToRow()) {
			return getRange().getDataField2().indexOf((DA) this);
		}
		return ((area != null) ? area.indexOf(this) : 0);
	}

	/**
	 * Only the four directional moves are judged; any other move type returns false. For an area
	 * of 3 items, position 0 cannot move to the beginning or back, and position 2 cannot move to
	 * the end or forward.
	 */
	protected boolean canMove(PivotSelectionApi.EMoveType move) {
		final PivotFieldBase fieldArea = getArea2();
		if (fieldArea == null) {
			return false;
		}
		final int nCount = fieldArea.getItemCount2();
		final int pos = this.getPosition();
		if (move == PivotSelectionApi.EMoveType.eToBeginning || move == PivotSelectionApi.EMoveType.eToPrevious) {
			return pos > 0;
		} else if (move == PivotSelectionApi.EMoveType.eToEnd || move == PivotSelectionApi.EMoveType.eToNext) {
			return pos < (nCount - 1);
		}
		return false;
	}

	protected void createShape(Sheet sheet, int left, int top, int width, int height, boolean insetChecked)
			throws SheetException
	{
		// The anchor keeps the shape from moving with cells; the shape is built on the sheet's
		// drawing layer, flagged as used by a filter, configured, added to the drawing and only
		// then stored on this field.
		DrawingAnchor anchor = new DrawingAnchor();
		anchor.set(left, top, width, height);
		anchor.m_bDontMove = true;
		ComboShape combo = new ComboShape(sheet, sheet.getDrawingImpl(), anchor, (short) 20,
				insetChecked);
		combo.setUsedByFilter(true);
		ComboShape.Model model = (ComboShape.Model)combo.getModel();
		model.setType(2);
		model.getHandler().setType((short) 1);
		sheet.getDrawingImpl().addShape(combo);
		setShape(combo);
	}

	protected void removeShape() throws SheetException {
		// An already deleted shape is not deleted again, but the reference is cleared in both
		// cases so getShape returns null afterwards.
		if (shape != null && !(shape.isDeleted())) {
			shape.deleteNoCheck();
		}
		shape = null;
	}

	protected void setShape(final ComboShape drawObj) throws SheetException {
		// Passing null removes and deletes the current shape; a non-null shape simply replaces the
		// stored reference.
		if (drawObj == null) {
			removeShape();
		} else {
			shape = drawObj;
		}
	}

	protected ComboShape getShape() {
		return shape;
	}

	protected boolean isSummary() {
		return false;
	}

	protected boolean isDataField2() {
		return false;
	}

	protected boolean isCalculated() {
		return false;
	}

	protected boolean isNumeric2() {
		return true;
	}

	public MutableText getName() {
		return name;
	}

	public void setName(MutableText name) {
		// The first name is copied into a new object; later names are written into the existing
		// MutableText with init, so holders of that object see the new text.
		if (this.name == null) {
			this.name = new MutableText(name);
		} else {
			this.name.init(name);
		}
	}

	public void checkName(final MutableText name) throws PivotError {
		// Finding this field itself is not a clash, so renaming a field to its current name
		// passes; only another field with the same name raises eDuplicateFieldName.
		final FieldReference other = getRange().findField(name);
		if (other != null && other != this) {
			throw new PivotError(PivotError.eDuplicateFieldName);
		}
	}

	protected void onDelete() throws SheetException {
	}

	protected void onUpdate() {
	}

	protected boolean isTopLevel() {
		return false;
	}
	
	/**
	 * Field types 1, 2 and 3 map to the page, row and column predicates, any other type is
	 * allowed, and no area at all defers to isDefaultArea.
	 */
	protected boolean isAllowedIn(final PivotFieldBase area) {
		if (area == null) {
			return isDefaultArea();
		}
		switch (area.getFieldType()) {
		case 1:
			return isPageArea();
		case 2:
			return isRowArea();
		case 3:
			return isColumnArea();
		default:
			return true;
		}
	}


	public void setPosition(int index) throws SheetException {
		// A field already at the requested index returns without moving or marking the range
		// changed.
		final int oldIndex = getPosition();
		if (oldIndex == index) {
			return;
		}
		// Moving forward: the target index must skip this field's current slot
		if (oldIndex < index) {
			index++;
		}

		PivotFieldBase fieldArea;
		// A summary field can be reordered only when dragged to rows, and then moves within the
		// range's body entry set; any other field moves within its own area.
		if (isSummary()) {
			if (!isDragToRow()) {
				throw new PivotException2(PivotException2.eCannotReorder);
			}
			fieldArea = getRange().getBodyEntrySet();
		} else {
			fieldArea = getArea2();
		}
		if (fieldArea == null) {
			throw new PivotException2(PivotException2.eCannotReorder);
		}
		
		int count = fieldArea.getItemCount2();
		// Any index outside 0 to count-1 becomes -1. With 4 fields and the field at 1, a target of
		// 3 is bumped to 4 above and then turned into -1 here.
		if (index < 0 || index >= count) {
			index = -1;
		}

		fieldArea.moveField(fieldArea, this, index);
		// The whole range is marked changed after every real move so its layout is rebuilt.
		getRange().markAllChanged();
	}
	
	protected void moveToStart() throws SheetException {
		setPosition(0);
	}
	
	protected void moveToEnd() throws SheetException {
		// A field at 2 asked for -1 is not bumped, since 2 < -1 is false, and -1 then passes
		// through unchanged.
		setPosition(-1);
	}
	
	protected void moveNext() throws SheetException {
		// From position 0 the target 1 is bumped to 2 by setPosition before the move.
		setPosition(getPosition() + 1);
	}
	
	protected void movePrevious() throws SheetException {
		// At position 0 this asks for -1, which setPosition passes on unchanged, just as moveToEnd
		// does.
		setPosition(getPosition() - 1);
	}

	protected FieldItemList getDataFieldSettings() {
		throw new UnsupportedFault();
	}

	protected void setDataFieldSettings(FieldItemList settings) throws PivotException
	{
		throw new UnsupportedFault();
	}
	
	protected DA getItemAt(int i) {
		throw new UnsupportedFault();
	}

	protected int getSummaryCount2() {
		throw new UnsupportedFault();
	}
	
	protected DataFieldSettings getSummaryFieldSettings() {
		throw new UnsupportedFault();
	}
	
	protected void checkSummarySettings(DataFieldSettings settings) throws PivotException {
		throw new UnsupportedFault();
	}
	
	protected void setSummaryFieldSettings(DataFieldSettings settings) throws SheetException {
		throw new UnsupportedFault();
	}
	
	protected PivotItem2 addCalculatedItem2(String name, String formula, NumberFormatSettings localSettings)
			throws SheetException {
		throw new UnsupportedFault();
	}
	
	protected void setFieldGroupDef(FieldRangeGroupingImpl range) throws SheetException {
		throw new UnsupportedFault();
	}
	
	protected void checkCanAddCalculatedItem2() throws PivotException {
		throw new UnsupportedFault();
	}
	
	protected FieldRangeGroupingImpl createFieldGroupDef2() {
		throw new UnsupportedFault();
	}
	
	protected FieldRangeGroupingImpl getFieldGroupDef2() {
		throw new UnsupportedFault();
	}
	
	protected void deleteCalculatedItem2(String name) throws SheetException {
		throw new UnsupportedFault();
	}
	
	protected int getCalculatedItemCount2() throws PivotException {
		throw new UnsupportedFault();
	}
	
	protected PivotItem2 getCalculatedItem2(int index) throws PivotException {
		throw new UnsupportedFault();
	}

	protected String getFormula(NumberFormatSettings localSettings) {
		throw new UnsupportedFault();
	}
	
	protected boolean hasCalculatedItem2() throws PivotException {
		return false;
	}

	protected void setFormula(String formula, NumberFormatSettings localSettings) throws SheetException {
		throw new UnsupportedFault();
	}
	
	protected PivotFieldOptionsImpl getFieldSettings() {
		throw new UnsupportedFault();
	}
	
	protected void setFieldSettings(PivotFieldOptionsImpl settings) throws SheetException {
		throw new UnsupportedFault();
	}
	
	@Override
	public PivotItem3 getAbstractItem(int index) {
		throw new UnsupportedFault();
	}

	protected PivotItem3 getItem(final MutableText name) {
		throw new UnsupportedFault();
	}
	
	public int getItemCount() throws PivotException {
		throw new UnsupportedFault();
	}
	
	protected void hide2() throws SheetException {
		// A summary field dragged to rows has no area of its own, so it is removed from the
		// range's body entry set instead.
		PivotRangeImpl range = getRange();
		PivotFieldBase fieldArea = getArea2();
		if (isSummary() && (fieldArea == null) && isDragToRow()) {
			fieldArea = range.getBodyEntrySet();
		}
		// A field with no area and no row placement is left alone and the range is not marked
		// changed.
		if (fieldArea != null) {
			fieldArea.removeField(this);
			range.markAllChanged();
		}
	}

	protected boolean isInner2() {
		// Only types 1 and 2 can hold an inner field; it is inner when it sits at the area's last
		// index, e.g. position 2 in an area whose last index is 2.
		final PivotFieldBase fieldBase = getArea2();
		if (fieldBase == null) {
			return false;
		}
		int nType = fieldBase.getFieldType();
		if (nType != 1 && nType != 2) {
			return false;
		}
		return getPosition() == fieldBase.getLastItemIndex();
	}
	

	protected boolean isGrouped2() {
		return false;
	}
	
	/**
	 * In this class all four page methods throw eFieldNotInPageArea; a field that can sit in the
	 * page area overrides them.
	 */
	protected PivotItem3 getPage2() throws PivotException {
		throw new PivotException(PivotException.eFieldNotInPageArea);
	}
	
	protected void setPage2(String item) throws PivotException {
		throw new PivotException(PivotException.eFieldNotInPageArea);
	}
	
	protected void setPage3(PivotItem2 item) throws PivotException {
		throw new PivotException(PivotException.eFieldNotInPageArea);
	}
	
	protected PivotItem3.Array getPageItems2() throws PivotException {
        throw new PivotException(PivotException.eFieldNotInPageArea);
	}
	
	protected MutableText getSourceName() {
		throw new UnsupportedFault();
	}

	public PivotFieldApi getFieldAPI() {
		// The handle is created on first request and reused afterwards.
		if (apiField == null) {
            apiField = new API();
        }
        return apiField;
	}
	
	public static FieldReference fromAPI(final PivotFieldApi vb)
	{
		// Goes through the handle's getField, which returns the field that created it.
		return vb.getField();
	}
	
	private final class NullItem extends IndexedCopy implements PivotItem3
	{
		
		@Override
		public ResettableCopyable sharedNewInstance(CopyContext ctx) {
			return null;
		}
		
		private boolean hit;

		public void checkName(MutableText name) {
		}

		public MutableText getName() {
			return null;
		}

		public MutableText getSourceName() {
			return null;
		}

		public boolean isCalculated() {
			return false;
		}
		
		public boolean isHit() {
			return hit;
		}

		public boolean isNullItem() {
			return true;
		}

		public boolean isShowingDetail() {
			return false;
		}

		public boolean isSummary() {
			return false;
		}

		public boolean isVisible() {
			return false;
		}

		public String getFormula(NumberFormatSettings settings) {
			return null;
		}

		public SharedContext getGroup() {
			return null;
		}

		public FieldProperties getItemAPI() {
			return null;
		}

		public int getPosition() {
			return -1;
		}

		public void setFormula(String formula, NumberFormatSettings settings) {
		}

		public void setHit() {
			hit = true;
		}

		public void setName(MutableText name) {
		}

		public void clearHit() {
			hit = false;
		}

		public void setPosition(int position) {
		}

		public void setShowDetail(boolean flag) {
		}

		public void setVisibility(boolean flag) {
		}
	}
	
	public static class Array extends CopyableList {

		/**
		 * Typed view of the list storage; it is set only through setElements, so the element array
		 * must really be a FieldReference[] or the cast fails.
		 */
		private FieldReference[] items;

		@Override
		protected ResettableCopyable newCopy(CopyContext ctx) {
			return new Array();
		}

		@Override
		protected void setElements(Object[] elements) {
			super.setElements(elements);
			items = (FieldReference[])elements;
		}
		
		protected FieldReference getItemAt(int index)
		{
			return items[index];
		}
		
		protected int indexOfName(MutableText name)
		{
			int index = getSize();
			while (--index >= 0) {
                FieldReference item = getItemAt(index);
                if (item.getName().compare(item.getGroup(), name, true) == 0) {
                    return index;
                }
            }
            return -1;
		}

		public Array() {
			super(FieldReference.class);
		}
	}
	
	
	/**
	 * API handle for this field.
	 */
	protected class API implements PivotFieldApi {
		
		public final FieldReference getField()
		{
			return FieldReference.this;
		}
		
		/**
		 * The cache check comes first; the action is created before the item is added, run after
		 * it, and the item's handle is read before finish is called.
		 */
		private FieldProperties addCalculatedItemImpl(String name, String formula, NumberFormatSettings nfSet)
				throws SheetException
		{
			if (getRange().isCacheInvalid()) {
				throw new PivotError2(PivotError2.eInvalidPivotRange);
			}
			final ValidatedAction work = ValidatedAction.create(
					getRange().getPivotGroupSettings(), getRange().getBook());
			PivotItem2 fd = getField().addCalculatedItem2(name, formula, nfSet);
			work.run();
			final FieldProperties retval = fd.getItemAPI();
			work.finish();
			return retval;
		}

		public FieldProperties addCalculatedItem(String name, String formula)
				throws SheetException {
			// Every API method follows one pattern: take the range lock, check that the field is
			// not deleted, do the work, then release the lock. Here the lock is released in a
			// finally block, so early throws for a deleted field or an invalid cache release it too.
			getLock();
			try {
				if ( getField().isDeleted() ) {
					throw new StateException();
				}
				return addCalculatedItemImpl(name, formula, getGroup().getBasicLocaleInfo(536870912));
			} finally {
				releaseLock();
			}
		}

		public FieldProperties addCalculatedItemLocal(String name,
				String formula) throws SheetException {
			getLock();
			try {
				if ( getField().isDeleted() ) {
					throw new StateException();
				}
				// Differs from addCalculatedItem only in which locale settings it takes from the
				// shared context to interpret the formula.
				return addCalculatedItemImpl(name, formula, getGroup().getBasicLocaleInfo());
			} finally {
				releaseLock();
			}
		}

		public void applyFieldGroupDef(FieldRangeGrouping range)
				throws SheetException {
			getLock();
			if ( getField().isDeleted() ) {
				throw new StateException();
			}
			if (getRange().isCacheInvalid()) {
				throw new PivotError2(PivotError2.eInvalidPivotRange);
			}
			// Grouping, calculated-item and formula changes create the action from the range's
			// group settings, while hide, settings, page and position changes create it from the
			// range itself.
			final ValidatedAction work = ValidatedAction.create(
					getRange().getPivotGroupSettings(), getRange().getBook());
			getField().setFieldGroupDef((FieldRangeGroupingImpl)range);
			work.run();
			work.finish();
			releaseLock();
		}

		public boolean canAddToArea(PivotFieldContainer area) {
			getLock();
			if (getField().isDeleted()) {
				throw new StateException();
			}
			// A null result from PivotFieldBase.fromAPI reaches isAllowedIn as no area, which
			// defers to isDefaultArea.
			boolean result = getField().isAllowedIn(PivotFieldBase.fromAPI(area));
			releaseLock();
			return result;
		}

		public void checkCanAddCalculatedItem() throws PivotException, PivotError2
		{
			getLock();
			if (getField().isDeleted()) {
				throw new StateException();
			}
			if (getRange().isCacheInvalid()) {
				throw new PivotError2(PivotError2.eInvalidPivotRange);
			}
			getField().checkCanAddCalculatedItem2();
			releaseLock();
		}

		/**
		 * These dialog checks change nothing; they throw for a deleted field or an invalid cache
		 * and otherwise return normally.
		 */
		public void checkCanShowDateGroupDialog() throws PivotError2 {
			getLock();
			if (getField().isDeleted()) {
				throw new StateException();
			}
			if (getRange().isCacheInvalid()) {
				throw new PivotError2(PivotError2.eInvalidPivotRange);
			}
			releaseLock();
		}

		public void checkCanShowFieldSettings() throws PivotError2 {
			getLock();
			if (getField().isDeleted()) {
				throw new StateException();
			}
			if (getRange().isCacheInvalid()) {
				throw new PivotError2(PivotError2.eInvalidPivotRange);
			}
			releaseLock();
		}

		public void checkCanShowItemFilterDlg() throws PivotError2 {
			getLock();
			if (getField().isDeleted()) {
				throw new StateException();
			}
			if (getRange().isCacheInvalid()) {
				throw new PivotError2(PivotError2.eInvalidPivotRange);
			}
			releaseLock();
		}

		public void checkCanShowNumericGroupDialog()
				throws PivotError2 {
			getLock();
			if (getField().isDeleted()) {
				throw new StateException();
			}
			if (getRange().isCacheInvalid()) {
				throw new PivotError2(PivotError2.eInvalidPivotRange);
			}
			releaseLock();
		}

		public FieldRangeGrouping createFieldGroupDef()
				throws PivotError2 {
			getLock();
			if (getField().isDeleted()) {
				throw new StateException();
			}
			if (getRange().isCacheInvalid()) {
				throw new PivotError2(PivotError2.eInvalidPivotRange);
			}
			final FieldRangeGroupingImpl result = getField().createFieldGroupDef2();
			releaseLock();
			return result;
		}

		public void deleteCalculatedItem(String name) throws SheetException {
			getLock();
			if ( getField().isDeleted() ) {
				throw new StateException();
			}
			if (getRange().isCacheInvalid()) {
				throw new PivotError2(PivotError2.eInvalidPivotRange);
			}
			final ValidatedAction work = ValidatedAction.create(
					getRange().getPivotGroupSettings(), getRange().getBook());
			getField().deleteCalculatedItem2(name);
			work.run();
			work.finish();
			releaseLock();
		}

		public int getCalculatedItemCount() {
			getLock();
			if ( getField().isDeleted() ) {
				throw new StateException();
			}
			// A PivotException from the field is reported as zero items rather than thrown.
			try {
				final int result = getField().getCalculatedItemCount2();
				releaseLock();
				return result;
			} catch (PivotException e) {
				releaseLock();
				return 0;
			}
		}

		public FieldProperties getCalculatedItem(int i) {
			getLock();
			if (getField().isDeleted()) {
				throw new StateException();
			}
			// A PivotException while fetching the item gives null instead of an exception.
			try {
				final PivotItem2 item = getField().getCalculatedItem2(i);
				final FieldProperties result = item.getItemAPI();
				releaseLock();
				return result;
			} catch (PivotException e) {
				releaseLock();
				return null;
			}
		}

		public boolean hasCalculatedItem() {
			getLock();
			if (getField().isDeleted()) {
				throw new StateException();
			}
			// A PivotException here is reported as false.
			try {
				boolean result = getField().hasCalculatedItem2();
				releaseLock();
				return result;
			} catch (PivotException e) {
				releaseLock();
				return false;
			}
		}

		public FieldItemList getDataFieldSettings() {
			getLock();
			if (getField().isDeleted()) {
				throw new StateException();
			}
			FieldItemList retval = getField().getDataFieldSettings();
			releaseLock();
			return retval;
		}

		public FieldRangeGrouping getFieldGroupDef() {
			getLock();
			if (getField().isDeleted()) {
				throw new StateException();
			}
			final FieldRangeGroupingImpl result = getField().getFieldGroupDef2();
			releaseLock();
			return result;
		}
		
		/**
		 * Shared by getFormula and getFormulaLocal, which differ only in the locale settings they
		 * pass.
		 */
		private String formulaFor(NumberFormatSettings localSettings) {
			return getField().getFormula(localSettings);
		}

		public String getFormula() {
			getLock();
			if ( getField().isDeleted() ) {
				throw new StateException();
			}
			String result = formulaFor(getGroup().getBasicLocaleInfo(536870912));
			releaseLock();
			return result;
		}

		public String getFormulaLocal() {
			getLock();
			if ( getField().isDeleted() ) {
				throw new StateException();
			}
			String result = formulaFor(getGroup().getBasicLocaleInfo());
			releaseLock();
			return result;

		}

		public PivotFieldOptions getFieldSettings() {
			getLock();
			if (getField().isDeleted()) {
				throw new StateException();
			}
			final PivotFieldOptionsImpl result = getField().getFieldSettings();
			releaseLock();
			return result;
		}

		public FieldProperties getItem(int i) throws GenericNumberType {
			getLock();
			try {
				if (getField().isDeleted()) {
					throw new StateException();
				}
				// The bound comes from this handle's getItemCount, which takes the lock itself and
				// returns 0 on PivotException, in which case every index throws GenericNumberType.
				if (i < 0 || i >= getItemCount()) {
					throw new GenericNumberType();
				}
				final PivotItem3 item = getField().getAbstractItem(i);
				return item.getItemAPI();
			} finally {
				releaseLock();
			}
		}

		public FieldProperties getItem(String name) {
			getLock();
			if (getField().isDeleted()) {
				throw new StateException();
			}
			// The name goes into the field's shared scratch buffer instead of a new text; a
			// missing item yields null rather than an exception.
			scratchName.init(name);
			final PivotItem3 item = getField().getItem(scratchName);
			final FieldProperties result = (item != null) ? item.getItemAPI() : null;
			releaseLock();
			return result;
		}

		public int getItemCount() {
			getLock();
			try {
				if (getField().isDeleted()) {
					throw new StateException();
				}
				// A PivotException gives 0, and the finally block releases the lock on every path,
				// including the deleted-field throw.
				return getField().getItemCount();
			} catch (PivotException e) {
				return 0;
			} finally {
				releaseLock();
			}
		}

		public void getLock() {
			getRange().lock();
		}

		public String getName() {
			getLock();
			if ( getField().isDeleted() ) {
				throw new StateException();
			}
			final String result = getField().getName().toString();
			releaseLock();
			return result;
		}

		public PivotFieldBase getArea() {
			return getField().getArea2();
		}
		
		public PivotRange.EArea getOrientation() {
			getLock();
			if ( getField().isDeleted() ) {
				throw new StateException();
			}
			// Code 0 is the default for a field with no area and no row placement; an area
			// supplies its own field type, and a summary field dragged to rows reports code 4.
			PivotRange.EArea nOrientation = PivotRange.EArea.fromCode((short) 0);
			PivotFieldBase area = getArea();
			if (area != null) {
				nOrientation = PivotRange.EArea.fromCode(area.getFieldType());
			} else if (getField().isDragToRow()) {
				nOrientation = PivotRange.EArea.fromCode((short) 4);
			}
			releaseLock();
			return nOrientation;
		}

		public int getPosition() {
			getLock();
			if ( getField().isDeleted() ) {
				throw new StateException();
			}
			int result = getField().getPosition();
			releaseLock();
			return result;
		}

		public String getSourceName() {
			getLock();
			if ( getField().isDeleted() ) {
				throw new StateException();
			}
			String result = getField().getSourceName().toString();
			releaseLock();
			return result;
		}

		public PivotFieldApi getSummary(int index) throws PivotException,
				GenericNumberType {
			getLock();
			try {
				if ( getField().isDeleted() ) {
					throw new StateException();
				}
				// The index is checked against getItemCount, not getSummaryCount, before getItemAt
				// is asked for the summary field.
				if (index < 0 || index >= getItemCount()) {
					throw new GenericNumberType();
				}
				return getField().getItemAt(index).getFieldAPI();
			} finally {
				releaseLock();
			}
		}

		public int getSummaryCount() {
			getLock();
			if ( getField().isDeleted()) {
				throw new StateException();
			}
			int result = getField().getSummaryCount2();
			releaseLock();
			return result;
		}

		public DataFieldSettings getSummaryFieldSettings() {
			getLock();
			if (getField().isDeleted()) {
				throw new StateException();
			}
			final DataFieldSettings result = getField().getSummaryFieldSettings();
			releaseLock();
			return result;
		}

		public void hide() throws SheetException {
			getLock();
			if ( getField().isDeleted() ) {
				throw new StateException();
			}
			if (getRange().isCacheInvalid()) {
				throw new PivotError2(PivotError2.eInvalidPivotRange);
			}
			final ValidatedAction work = ValidatedAction.create(
					getRange(), getRange().getBook());
			getField().hide2();
			work.run();
			work.finish();
			releaseLock();
		}

		public boolean isCalculated() {
			getLock();
			if ( getField().isDeleted() ) {
				throw new StateException();
			}
			boolean result = getField().isCalculated();
			releaseLock();
			return result;
		}

		public boolean isDataField() {
			getLock();
			if ( getField().isDeleted() ) {
				throw new StateException();
			}
			boolean result = getField().isDataField2();
			releaseLock();
			return result;
		}

		public boolean isDeleted() {
			getLock();
			// A deleted field throws before the flag is read, so a normal return is always false.
			if ( getField().isDeleted() ) {
				throw new StateException();
			}
			boolean result = getField().isDeleted();
			releaseLock();
			return result;
		}

		public boolean isGrouped() {
			getLock();
			if (getField().isDeleted()) {
				throw new StateException();
			}
			boolean result = getField().isGrouped2();
			releaseLock();
			return result;
		}

		public boolean isInner() {
			getLock();
			if (getField().isDeleted()) {
				throw new StateException();
			}
			boolean result = getField().isInner2();
			releaseLock();
			return result;
		}

		public boolean isNumeric() {
			getLock();
			if (getField().isDeleted()) {
				throw new StateException();
			}
			boolean result = getField().isNumeric2();
			releaseLock();
			return result;
		}

		public boolean isSummary() {
			getLock();
			if ( getField().isDeleted() ) {
				throw new StateException();
			}
			boolean result = getField().isSummary();
			releaseLock();
			return result;
		}

		public void releaseLock() {
			getRange().unlock();
		}

		public void setDataFieldSettings(FieldItemList settings)
				throws SheetException {
			getLock();
			if ( getField().isDeleted() ) {
				throw new StateException();
			}
			if (getRange().isCacheInvalid()) {
				throw new PivotError2(PivotError2.eInvalidPivotRange);
			}
			final ValidatedAction work = ValidatedAction.create(
					getRange(), getRange().getBook());
			getField().setDataFieldSettings(settings);
			work.run();
			work.finish();
			releaseLock();
		}

		public void setFieldSettings(PivotFieldOptions settings)
				throws SheetException {
			getLock();
			if ( getField().isDeleted() ) {
				throw new StateException();
			}
			if (getRange().isCacheInvalid()) {
				throw new PivotError2(PivotError2.eInvalidPivotRange);
			}
			final ValidatedAction work = ValidatedAction.create(
					getRange(), getRange().getBook());
			getField().setFieldSettings((PivotFieldOptionsImpl)settings);
			work.run();
			work.finish();
			releaseLock();
		}
		
		private void applyFormula(String formula,
				NumberFormatSettings localSettings) throws SheetException {
			if (getRange().isCacheInvalid()) {
				throw new PivotError2(PivotError2.eInvalidPivotRange);
			}
			final ValidatedAction work = ValidatedAction.create(
					getRange().getPivotGroupSettings(), getRange().getBook());
			getField().setFormula(formula, localSettings);
			work.run();
			work.finish();
		}

		public void setFormula(String formula) throws SheetException {
			getLock();
			if (getField().isDeleted()) {
				throw new StateException();
			}
			applyFormula(formula, getGroup().getBasicLocaleInfo(536870912));
			releaseLock();
		}

		public void setFormulaLocal(String formula) throws SheetException {
			getLock();
			if (getField().isDeleted()) {
				throw new StateException();
			}
			applyFormula(formula, getGroup().getBasicLocaleInfo());
			releaseLock();
		}

		public void setName(String name) throws SheetException {
			getLock();
			try {
				if (getField().isDeleted()) {
					throw new StateException();
				}
				if (getRange().isCacheInvalid()) {
					throw new PivotError2(PivotError2.eInvalidPivotRange);
				}
				// Null is rejected before copying. The duplicate check runs before the rename, so
				// a clash leaves the old name in place; finally releases the lock on every path.
				if (name == null) {
					throw new PivotErrors(PivotErrors.eInvalidFieldName);
				}
				final MutableText sn = new MutableText(name);
				getField().checkName(sn);
				getField().setName(sn);
			} finally {
				releaseLock();
			}
		}

		public void setSummaryFieldSettings(DataFieldSettings settings)
				throws SheetException {
			getLock();
			if (getField().isDeleted()) {
				throw new StateException();
			}
			if (getRange().isCacheInvalid()) {
				throw new PivotError2(PivotError2.eInvalidPivotRange);
			}
			// The settings are validated before the action is created, so rejected settings start
			// no action.
			getField().checkSummarySettings(settings);
			final ValidatedAction work = ValidatedAction.create(
					getRange(), getRange().getBook());
			getField().setSummaryFieldSettings(settings);
			work.run();
			work.finish();
			releaseLock();
		}
		
		public FieldProperties getPage() throws PivotException {
			getLock();
			try {
				if (getField().isDeleted()) {
					throw new StateException();
				}
				final PivotItem3 item = getField().getPage2();
				return (item != null) ? item.getItemAPI() : null;
			} finally {
				releaseLock();
			}
		}

		public void setPage(String page) throws SheetException {
			getLock();
			try {
				if (getField().isDeleted()) {
					throw new StateException();
				}
				if (getRange().isCacheInvalid()) {
					throw new PivotError2(PivotError2.eInvalidPivotRange);
				}
				final ValidatedAction work = ValidatedAction.create(
						getRange(), getRange().getBook());
				getField().setPage2(page);
				work.run();
				work.finish();
			} finally {
				releaseLock();
			}
		}

		public void setPage(FieldProperties page) throws SheetException {
			getLock();
			try {
				if (getField().isDeleted()) {
					throw new StateException();
				}
				if (getRange().isCacheInvalid()) {
					throw new PivotError2(PivotError2.eInvalidPivotRange);
				}
				final ValidatedAction work = ValidatedAction.create(
						getRange(), getRange().getBook());
				getField().setPage3(PivotItem2.fromAPI(page));
				work.run();
				work.finish();
			} finally {
				releaseLock();
			}
		}

		public FieldProperties[] getPageItems() throws PivotException {
			getLock();
			try {
				if (getField().isDeleted()) {
					throw new StateException();
				}
				final PivotItem3.Array a = getField().getPageItems2();
				// A failure converting the page items to handles gives null; exceptions from
				// getPageItems2 itself still propagate to the caller.
				try {
					return PivotItem2.toAPIArray(a);
				} catch (Exception e) {
					return null;
				}
			} finally {
				releaseLock();
			}
		}

		public void setPosition(int index) throws SheetException {
			getLock();
			try {
				if (getField().isDeleted()) {
					throw new StateException();
				}
				if (getRange().isCacheInvalid()) {
					throw new PivotError2(PivotError2.eInvalidPivotRange);
				}
				final ValidatedAction work = ValidatedAction.create(
						getRange(), getRange().getBook());
				getField().setPosition(index);
				work.run();
				work.finish();
			} finally {
				releaseLock();
			}
		}
		
		public void ungroup() throws SheetException {
			getLock();
			if (getField().isDeleted()) {
				throw new StateException();
			}
			// A field that is not grouped returns early, before the cache check, so ungrouping it
			// is a no-op even when the cache is invalid.
			if (!getField().isGrouped2()) {
				releaseLock();
				return;
			}
			if (getRange().isCacheInvalid()) {
				throw new PivotError2(PivotError2.eInvalidPivotRange);
			}
			final ValidatedAction work = ValidatedAction.create(
					getRange(), getRange().getBook());
			((PivotField3)getField()).setRebuildFlag();
			work.run();
			work.finish();
			releaseLock();
		}
	}

	public int getIndex() {
		// The index comes from the copy base class's getLegacyNewIndex.
		return getLegacyNewIndex();
	}

	public String getNameText() {
		// A field that was never named yields null instead of a string.
		MutableText r = getNameRef();
		return r != null ? r.toString() : null;
	}

	private MutableText getNameRef() {
		return name;
	}

	public void setAxis(final int axis)
	{
		// Axis 1, 2 and 4 select the row, column and page area sets and 8 sets only the
		// drag-to-row flag. Axis 0 changes nothing and any other value raises AssertionError.
		// setArea only stores the reference; unlike attach, it does not add the field to that
		// area's list.
		if (axis == 1)
			setArea(getRange().getRowAreaSet());
		else if (axis == 2)
			setArea(getRange().getColumnAreaSet());
		else if (axis == 4)
			setArea(getRange().getPageAreaSet());
		else if (axis == 8)
			setDragToRow(true);
		else if (axis != 0)
			throw new AssertionError();
	}
}
