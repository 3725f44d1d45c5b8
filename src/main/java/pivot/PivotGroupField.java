/*
 * Groups the items of a base cache field into the items of a derived field and rewrites each cache
 * record to point at its derived item. itemIndexMap is the link: for each base item's legacy index
 * it holds the index of the derived item that owns it. resetEntries2 rebuilds that map from the
 * derived field's group items and then remaps records. finishRead relies on a map set beforehand
 * through setItemIndexMap, since it indexes the map once per base item and once per record.
 */
package pivot;

import pivot2.PivotResources;

import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.LocaleUtils;
import sheet.core.MutableText;
import sheet.core.ObjectCopier;
import sheet.core.StringComparator;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.ValueComparable;

/**
 * A field to hold derived field for Pivot Grouping
 *
 */
public class PivotGroupField extends PivotGroupBase
{

	/// list used to fixup itemIndex after reading from file
	private transient int[] itemIndexMap;

	///PivotGroupField
	PivotGroupField(CacheField pfD, CacheField pfF) {
		super(pfD, pfF);
	};

	///sharedNewInstance()
	public ResettableCopyable sharedNewInstance(CopyContext ctx) {
		// The new instance points at the destination copies of both fields; derived comes first,
		// matching the constructor order.
		return new PivotGroupField((CacheField) getDerivedField().getDstCopy(ctx), (CacheField)getBaseField().getDstCopy(ctx));
	}

	///sharedCopy()
	public void sharedCopy(ValueComparable vcpSrc, CopyContext ctx) {
		PivotGroupField pfSrc = (PivotGroupField) vcpSrc;

		// The map is cloned rather than shared, so changing one instance's map leaves the source's
		// map as it was.
		this.itemIndexMap = ObjectCopier.clone(pfSrc.itemIndexMap);

		super.sharedCopy(vcpSrc, ctx);
	}

	protected CacheItem getBaseItem(int item) {
			return getBaseField().getItem(item);
	}

	protected CacheItem getBaseRecord(int record) {
			return getBaseField().getRecord(record);
	}

	protected int getNumBaseItems() {
		return getBaseField().getItemCount();
	}

	///getDerivedItem
	protected CacheItem getDerivedItem(int item) {
		return getDerivedField().getItem(item);
	}

	///getDerivedRecord
	protected CacheItem getDerivedRecord(int record) {
		return getDerivedField().getRecord(record);
	}

	///getNumDerivedItems
	protected int getNumDerivedItems() {
		return getDerivedField().getItemCount();
	}

	///setItemIndexMap
	protected void setItemIndexMap(int[] ai) {
		this.itemIndexMap=ai;
	}

	///getItemIndexMap
	protected int[] getItemIndexMap() {
		return this.itemIndexMap;
	}

	///findDerivedItem()
	protected CacheItem findDerivedItem(CellValue cvItem, SharedContext shctx) {
		return null;
	}

	/**
	 * Links the derived field to its parent group field, maps the base items into
	 * the group items and remaps the records to the derived field.
	 */
	protected void finishRead() {

		CacheField pfD = this.getDerivedField();

		///Attach to the parent group field, if any
		int iBaseItem = this.getParentFieldIndex();
		// Only a positive index attaches a parent; zero or below leaves the field unlinked.
		if (iBaseItem > 0) {
			CacheField cfParent = pfD.getCache().getField(iBaseItem);
			this.setParentField(cfParent);
			// The parent becomes both parent and source, and the parent's group then lists this
			// derived field.
			this.setSourceField(cfParent);
			PivotGroupBase pgf = cfParent.getFieldGroup();
			pgf.addDerivedField(pfD);
		}

		/**
		 * Grouping Mapping for every Base Item
		 */
		CacheField cfBase = getBaseField();
		int cItemsBase = cfBase.getLegacyItemCount();
		// With base items 0, 1, 2 and a map of {0, 0, 1}, items 0 and 1 join derived item 0 and
		// item 2 joins derived item 1.
		for (int i=0; i<cItemsBase; i++) {
			CacheItem pIDrv = pfD.getItem(itemIndexMap[i]);
			// Only list items collect base items; other derived items stay unchanged.
			if (pIDrv instanceof PivotItemList) {
				CacheItem pIBase = cfBase.getItem(i);
				((PivotItemList) pIDrv).addItem(pIBase);
			}
		}

		/**
		 * Remap every record to the index of its item in the derived field.
		 */
		for (int ii=0, cAll=pfD.getCache().getRecordCount(); ii<cAll; ii++) {
			// Records are appended in cache order, so with the map above a record whose base item
			// has legacy index 2 gets derived item 1.
			CacheItem rIDrv = pfD.getItem(itemIndexMap[cfBase.getRecord(ii).getLegacyNewIndex()]);
			pfD.addRecord(rIDrv);
		}
	}

	///generateUniqueName
	protected MutableText generateUniqueName() {
		MutableText pTestName;
		MutableText pDrvName;
		// Numbering starts at 1 and rises until no derived caption equals the candidate.
		int iNameNr = 1;
		int cDrvCaptions = getDerivedField().getItemCount();

		StringComparator aStrHelper = LocaleUtils.getStringComparator(getDerivedField().getCache().getLocale());
		MutableText pName = new MutableText(PivotResources.getResources(getDerivedField().getCache().getLocale()).getString(1073741867));

		newNumber:
		while (true) {
			pTestName=new MutableText(PivotResources.formatString(pName.toString(),Integer.toString(iNameNr)));

			for (int i=0; i<cDrvCaptions; i++) {
				CacheItem rDItem = getDerivedField().getItem(i);
				// Packed date items are never compared against the candidate.
				if (rDItem instanceof PackedDateValue) {
					continue;
				}
				pDrvName = rDItem.getValueAsCharBuffer(getDerivedField().getCache().getLocale());
				// On a match the number rises and the scan restarts from the first item; if the
				// names for 1 and 2 are taken, the name for 3 is returned.
				if (aStrHelper.compare(pTestName.m_chars,pTestName.m_nLength, pDrvName.m_chars, pDrvName.m_nLength, true) == 0) {
					iNameNr++;
					continue newNumber;
				}
			}
			break;
		}

		return pTestName;
	}

	///resetEntries()
	protected void resetEntries(boolean bDelete) {
		CacheField pfD = this.getDerivedField();
		CacheField cfBase = getBaseField();
		int cItemsBase = this.getNumBaseItems();

		for (int i=0; i<cItemsBase; i++) {
			CacheItem pIBase = cfBase.getSourceItem(i);
			// Only base items flagged with an uninitialized index are added; bDelete is not read.
			if (pIBase.isUninitializedIndexFlag()) {
				pfD.addItem(pIBase);
			}
		}
	}

	protected void resetEntries2(boolean bDelete) {
		// The map is rebuilt from scratch; a base item found in no group item keeps 0 and so maps
		// to group item 0.
		this.itemIndexMap = new int[getBaseField().getLegacyItemCount()];
		CacheField pfD = this.getDerivedField();
		CacheField cfBase = getBaseField();

				///map every base item to the index of its group item
		int sl = pfD.getGroupItemCount();
		for (short si=0; si<sl; si++) {
			CacheItem rItem = pfD.getGroupItem(si);
			if (rItem instanceof PivotItemList) {
				PivotItemList pil = (PivotItemList)rItem;
				for (int ii = 0, il = pil.getItemCount(); ii < il; ii++) {
					CacheItem pItem = pil.getItem(ii);
					// Each member of a list item maps to that list's index, while a plain group
					// item maps only itself.
					this.itemIndexMap[cfBase.findItem(pItem).getLegacyNewIndex()] = si;					 
				}
			} else {
				this.itemIndexMap[cfBase.findItem(rItem).getLegacyNewIndex()] = si;
			}
		}
		// Old records are cleared so the loop below rebuilds the list instead of appending to it.
		pfD.clearRecords();

		/**
		 * Remap every record to the index of its item in the derived field.
		 */
		for (int ii=0, cAll=pfD.getCache().getRecordCount(); ii<cAll; ii++) {
			CacheItem rIDrv = pfD.getItem(this.itemIndexMap[cfBase.getRecord(ii).getLegacyNewIndex()]);
			pfD.addRecord(rIDrv);
		}
	}

	///ungroup()
	protected void ungroup() {
		CacheField pfD = this.getDerivedField();
		CacheField pfThis = this.getOwnerField();
		PivotGroupBase pgf = pfThis.getFieldGroup();

		// The owner's group takes this group's parent as source and parent; without a parent, the
		// group is detached only when the owner is the base field.
		CacheField pfP = getParentField();
		pgf.setSourceField(pfP);
		pgf.setParentField(pfP);
		if (pfP != null) {
			PivotGroupBase pgf2 = pfP.getFieldGroup();
			pgf2.addDerivedField(pfThis);
		}
		else {
			if (pfThis == getBaseField()) {
				pfThis.setFieldGroup((PivotGroupBase) null);
			}
		}
		SheetCache pCache = pfD.getCache();
		pCache.removeItem(pfD);
	}

};
