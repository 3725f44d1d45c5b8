package pivot;

import app.sheet.Workbook;

import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.NumberFormatSpec;
import sheet.core.SharedContext;
import sheet.core.ValueComparable;

/**
 * Holds the grouping state of one cache field. field and parentField are set only in the
 * constructor and are not replaced by sharedCopy.
 */
public abstract class PivotGroupBase extends DstCopyable {

	private final CacheField field;
	private CacheField parentField;
	private CacheField baseGroupDef;
	private CacheField derivedGroupDef;
	private int valueFormat;
	private CacheField groupDef;
	private int index;

	public PivotGroupBase (CacheField field , CacheField parentField){
		this.field = field;
		this.parentField = parentField;
		this.baseGroupDef = null;
		this.derivedGroupDef = null;
	}

	public void sharedCopy (ValueComparable src , CopyContext cc){
		PivotGroupBase gb = (PivotGroupBase) src;
		super.sharedCopy(src, cc);
		// Each group definition is copied only when it is present; a null definition stays null.
		this.baseGroupDef = gb.baseGroupDef != null ? (CacheField) gb.baseGroupDef.getDstCopy(cc) : null;
		this.derivedGroupDef = gb.derivedGroupDef != null ? (CacheField) gb.derivedGroupDef.getDstCopy(cc) : null;
		this.groupDef = gb.groupDef != null ? (CacheField) gb.groupDef.getDstCopy(cc) : null;
		this.index = gb.index;
		this.valueFormat = gb.valueFormat;
	}

	protected abstract CacheItem getBaseItem (int n);

	/** get a corresponding entry */
	protected abstract CacheItem getBaseRecord (int i);

	/** find the field's number of base items */
	protected abstract int getNumBaseItems();

	protected abstract CacheItem getDerivedItem (int n);

	/** get a corresponding entry */
	protected abstract CacheItem getDerivedRecord (int i);

	protected abstract int getNumDerivedItems();

	protected abstract CacheItem findDerivedItem (CellValue value , SharedContext ctx);
	/**
	 * These hooks do nothing by default; subclasses override the ones they need.
	 */
	protected void addLabel (CacheItem item){};
	protected void mapBaseItem (CacheItem item, int n){};
	protected void mapDerivedItem (CacheItem item, int n){};
	protected void setDerivedItem (CacheItem item, int n){};
	protected void insertDerivedItem (CacheItem item, int n){};
	protected CacheField getField(){
		return field;
	}

	protected CacheField owner(){
		return field;
	}

	protected CacheField getParentField (){
		return parentField;
	}

	protected CacheField getGroupDef(){
		return groupDef;
	}

	// also marks the field as grouped when a group definition is set
	protected void setGroupDef (CacheField def){
		groupDef = def;
		field.setGrouped(def != null);
	}

	/**
	 * The field whose items this grouping derives from, or null for a root field.
	 */
	protected CacheField getBaseField(){
		return getParentField();
	}

	/**
	 * The field that holds the derived items.
	 */
	protected CacheField getDerivedField(){
		return getField();
	}

	protected CacheField getCacheField(){
		return getGroupDef();
	}

	protected void setCacheField(CacheField def){
		setGroupDef(def);
	}

	protected int getValueFormat(){
		return valueFormat;
	}

	protected void setValueFormat (int nf){
		valueFormat = nf;
	}

	/**
	 * A field with no parent field is a root field.
	 */
	protected boolean isRootField(){
		return this.getParentField() == null;
	}

	protected CacheField getBaseGroupDef (){
		return baseGroupDef;
	}

	protected CacheField getDerivedGroupDef(){
		return derivedGroupDef;
	}

	protected void setBaseGroupDef (CacheField def){
		baseGroupDef = def;
	}

	protected void setDerivedGroupDef (CacheField def){
		derivedGroupDef = def;
	}

	protected abstract void resetEntries (boolean flag) throws PivotException;
	protected abstract void resetEntries2 (boolean flag) throws PivotException;
	protected void resetState(){}
	protected void clearCache (){}
	protected void finishGroups(){};
	protected abstract void finishRead();
	protected abstract void ungroup();

	// The names the fields and groupings use for the links above.

	protected CacheField getOwnerField(){
		return owner();
	}

	protected void setParentField (CacheField def){
		parentField = def;
	}

	/**
	 * The parent field of a nested grouping, or null; the same link as getParentField.
	 */
	protected CacheField getCalculatedItems(){
		return getParentField();
	}

	/**
	 * The field this grouping takes its items from.
	 */
	protected void setSourceField (CacheField def){
		setBaseGroupDef(def);
	}

	protected void addCustomItem (CacheField def){
		setBaseGroupDef(def);
	}

	/**
	 * The field made from this field's items by a grouping.
	 */
	protected void addDerivedField (CacheField def){
		setDerivedGroupDef(def);
	}

	protected void setFieldBase (CacheField def){
		setDerivedGroupDef(def);
	}

	/**
	 * A root grouping regroups its own field; a nested one leaves the grouping to its base field.
	 */
	protected boolean isSpecial(){
		return isRootField();
	}

	protected void setIndex (int n){
		index = n;
	}

	protected int getParentFieldIndex(){
		return index;
	}

	/**
	 * The field whose items this grouping groups: its source field, else its base field.
	 */
	protected CacheField getBaseItem(){
		return getBaseGroupDef() != null ? getBaseGroupDef() : getBaseField();
	}

	protected int getSourceIndex(){
		return index;
	}

	protected void attachCache (CacheField def){
		setBaseGroupDef(def);
	}

	protected void linkCache (CacheField def){
		setParentField(def);
	}

	/**
	 * Records a field grouped from this grouping's field.
	 */
	protected void register (CacheField def){
		setDerivedGroupDef(def);
	}

	/**
	 * A grouping that other groupings are made from.
	 */
	protected boolean isBaseGroup(){
		return getDerivedGroupDef() != null;
	}

	protected NumberFormatSpec getDefaultFormat (Workbook wb){
		return wb.getDefaultValueFormat();
	}
}
