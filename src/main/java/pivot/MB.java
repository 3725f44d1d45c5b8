/*
 * Holds a pivot formula and an array of the names it refers to, with copying through the shared
 * copy protocol. Formatting hands the names to the parser, then lets the workbook calc engine
 * unparse the formula. Item adds name resolution against a cache and re-parsing after names are
 * flagged with errors; Field adds a link to a cache field used for resolving names and finding its
 * pivot field.
 */
package pivot;

import app.sheet.CalcEngine;
import app.sheet.CopyOptions;
import app.sheet.FormulaException;
import app.sheet.ResolvableFormula;
import app.sheet.Workbook;

import sheet.core.Copyable;
import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.ObjectArray2;
import sheet.core.ObjectCopier;
import sheet.core.RangeParser;
import sheet.core.ValueComparable;

/**
 * Base for calculated fields and items: a formula together with the names it refers to
 */
public abstract class MB extends DstCopyable {
	protected ED.Array nameArray;
	/**
	 * May be null; formatFormulaText then returns null.
	 */
	private ResolvableFormula formula;

	/**
	 * Leaves formula and names unset; sharedCopy fills them from the source.
	 */
	protected MB (MB other , CopyContext cc){
		super(other,cc);
	}

	protected MB(ResolvableFormula f, ED.Array a) {
		formula = f;
		nameArray = a;
	}

	public void sharedCopy (ValueComparable src , CopyContext cc){
		MB other = (MB) src;
		super.sharedCopy(src, cc);
		// The copy context is cast to CopyOptions to clone the formula.
		formula = other.formula != null ? other.formula.clone((CopyOptions) cc) : null;
		nameArray = (ED.Array) ObjectCopier.getDstCopy(other.nameArray,cc);
	}

	public ResolvableFormula getFormula() {
		return formula;
	}

	protected void setFormula(ResolvableFormula f) {
		formula = f;
	}
	public int getNameCount() {
		// Requires nameArray to be set; a null array throws here.
		return nameArray.getSize();
	}

	public ED getName (int i){
		return nameArray.getItem(i);
	}

	protected ED.Array getNameArray(){
		return nameArray;
	}

	MutableText formatFormula (PivotFormulaParser parser , NumberFormatSettings locale){
		return formatFormulaText(parser, locale, true);
	}

	MutableText formatFormulaText (PivotFormulaParser parser , NumberFormatSettings locale , boolean prependPlusSign){
		// True for prependPlusSign gives text starting with '='; false gives the bare formula, as
		// used before re-parsing.
		MutableText mt = formula != null ? prependPlusSign ? new MutableText('=') : new MutableText() : null;
		if (mt != null){
			Workbook wb = parser.getWorkbook();
			// The names are handed to the parser before unparse so the engine can write them back
			// as text.
			parser.copyNames(this);
			mt.append(wb.m_cache.getCalcEngine().unparse(formula, wb, parser, locale));
		}
		return mt;
	}

	MutableText formatFormulaDefault (PivotFormulaParser parser){
		return formatFormula(parser, parser.getWorkbook().getGroup().getBasicLocaleInfo());
	}

	/**
	 * Filled on the first Array construction and reused by later ones.
	 */
	static Class baseClass;

	public static class Array extends ObjectArray2 {
		private MB[]  items;

		public Copyable newInstance(CopyContext cc){
			return new Array();
		}

		protected void setElements(Object[] objs){
			super.setElements (objs);
			// Keeps a typed view of the same elements so getItem needs no cast.
			items = (MB[]) objs;
		}

		protected MB getItem (int i){
			return items [i];
		}

		protected void markFormulasUsed (){
			// Each element's formula must be non-null.
			for (int n = 0 ; n < getSize() ; n ++)
				getItem(n).formula.setUsed();
		}

		public Array(){
			super(baseClass == null ? baseClass = RangeParser.classForName("pivot.MB") : baseClass);
		}
	}

	protected static class Item extends MB implements PivotRule.Data {
		public Copyable sharedNewInstance(CopyContext cc) {
			return new MB.Item(this, cc);
		}

		public void sharedCopy(ValueComparable  src , CopyContext cc){
			super.sharedCopy(src, cc);
		}

		protected void applyToNames(SheetCache cache) {
			for (int n = this.getNameCount() ; n -- > 0;)
				this.nameArray.getItem(n).resolve(cache);
		}

		/**
		 * Flags every relative name whose other reference is the given item; if any was flagged,
		 * the formula is printed without '=' and parsed again in the workbook's basic locale.
		 */
		protected void markNameErrors(CacheItem item, PivotFormulaParser parser) {
			boolean hasError = false;
			for (int n = 0; n < this.getNameCount(); ++n) {
				ED name = this.getName(n);
				if (name.isRelative() && name.getOtherRef() == item) {
					hasError = true;
					name.setNameError(true);
				}
			}
			if (hasError) {
				Workbook wb = parser.getWorkbook();
				NumberFormatSettings locale = wb.getGroup().getBasicLocaleInfo();
				CalcEngine engine = wb.getCalcEngine();
				try {
					this.setFormula(engine.parse(this.formatFormulaText(parser, locale, false), wb, parser, null, locale));
				} catch (FormulaException e) {
					// the formula is left as it was when it cannot be parsed again
				}
			}
		}

		protected Item (MB.Item item , CopyContext cc){
			super(item,cc);
		}

		protected Item(ResolvableFormula f, ED.Array a) {
			super(f, a);
		}
	}

	protected static class Field extends MB {
		private CacheField groupDef;

		public Copyable sharedNewInstance(CopyContext cc) {
			return new MB.Field(this, cc);
		}

		public void sharedCopy(ValueComparable src , CopyContext cc){
			MB.Field g = (MB.Field) src;
			super.sharedCopy(src, cc);
			groupDef = (CacheField) ObjectCopier.getDstCopy(g.groupDef, cc);
		}

		public int compare(ValueComparable src , CopyContext cc){
			// Ties from the base comparison are broken by comparing groupDef, which must be
			// non-null.
			int ret = super.compare(src, cc);
			if (ret == 0){
				MB.Field g = (MB.Field) src;
				ret = this.groupDef.compare(g.groupDef, cc);
			}
			return ret;
		}

		protected CacheField getGroupDef() {
			return groupDef;
		}

		protected void setGroupDef(CacheField g) {
			groupDef = g;
		}

		/**
		 * Resolves every name against the cache of the calculated field, which must not be null.
		 */
		protected void refreshNames() {
			for (int n = 0; n < this.getNameCount(); ++n)
				this.getName(n).resolve(this.groupDef.getSheetCache());
		}

		protected MutableText getFieldName(FormulaParser parser) {
			PivotRangeImpl range = parser.getContext();
			// Indexes are reset before the field is looked up by its legacy index.
			range.getCache().resetIndexes();
			PivotField3 f = range.getFieldAt(this.getGroupDef().getLegacyNewIndex());
			return f.getName();
		}

		protected Field (MB.Field field , CopyContext cc){
			super(field,cc);
		}

		protected Field(FieldPivotSetting setting, ResolvableFormula f, ED.Array a) {
			super(f, a);
			this.setGroupDef(setting);
		}
	}

}
