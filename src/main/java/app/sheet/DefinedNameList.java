package app.sheet;

import sheet.core.CopyContext;
import sheet.core.CopyableElement;
import sheet.core.CopyableList;
import sheet.core.ObjectArray;
import sheet.core.ResettableCopyable;

class DefinedNameList extends CopyableList
{
	//////
	// element array strategy
	//////

	private static CustomArrayStrategy strategy = new CustomArrayStrategy();

	/**
	 * Direct copy is disabled, so list copies go through per-element copying.
	 */
	public static class CustomArrayStrategy extends CopyableElement.ArrayStrategy
			implements CopyableList.Strategy
	{
		@Override
		public ObjectArray.Strategy getInstanceCopy()
		{
			return new CustomArrayStrategy();
		}
		@Override
		protected boolean supportsDirectCopy()
		{
			return false;
		}
	}

	//////

	public DefinedNameList(int growLen)
	{
		super(DefinedName.class, growLen, strategy);
	}
	public DefinedNameList()
	{
 		super(DefinedName.class, strategy);
	}

	DefinedName get(int idx) { return (DefinedName)getObject(idx); }

	@Override
	protected ResettableCopyable newCopy(CopyContext cc)
	{
		return new DefinedNameList();
	}
	void remapNames(Sheet destSheet, Sheet oldSheet,
			CopyOptions copyOptions)
	{
		// remaps the names that belong to oldSheet, then adds
		// the book's names of destSheet
		if(copyOptions == null)
			copyOptions = new CopyOptions(oldSheet, destSheet); // remap names

		// Scans backwards so that deleting entry scn1 does not shift the indices still to be
		// visited.
		for(int scn1 = getSize(); scn1-- > 0;)
		{
			DefinedName dnListOld = get(scn1);
			DefinedName dnRef;

			dnListOld.deleted = false;
			// Only names bound to oldSheet are remapped. A name with no match under destSheet is
			// removed, and the calc engine fixes up references to it. Otherwise it takes a clone
			// of the matching formula.
			if(dnListOld.m_sheet != oldSheet)
			{
				dnRef = null; // external to the map
			}
			else
			{
				dnRef = destSheet.m_book.findDefinedName(
						dnListOld.getName(),
						destSheet);

				if(dnRef == null)
				{
					// mark dnListOld as deleted and drop it from the list
					dnListOld.deleted = true;
					delete(scn1, 1);
					oldSheet.m_book.getCalcEngine().fixupRefsTo(dnListOld);
					continue;
				}
				else
				{
					ResolvableFormula sRef = dnRef.getFormula();
					dnListOld.setFormula(sRef == null ? null : sRef.clone(copyOptions));

					continue;
				}
			}
		}

		// Appends clones of the book's names that are scoped to destSheet, after the remapping
		// above.
		for(int scn1 = destSheet.m_book.definedNames.getSize(); scn1-- > 0;)
		{
			DefinedName dnListNew = destSheet.m_book.definedNames.get(scn1);

			// see if it belongs to the destination sheet
			if(dnListNew.m_sheet == destSheet)
			{
				// add a copy of this element to our list
				add(dnListNew.clone(copyOptions));
			}
		}
	}
}
