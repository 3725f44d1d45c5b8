package pivot;

import sheet.core.CopyContext;
import sheet.core.CopyableList;
import sheet.core.ListenerCollection;
import sheet.core.ListenerHolder;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.NumberFormatSpec;
import sheet.core.ResettableCopyable;
import sheet.core.ResourceLoader;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.UnsupportedFault;
import sheet.core.ValueComparable;

import java.util.EventListener;
import java.util.EventObject;

/**
 * A summary item of the data area of a pivot table.
 */
public class DA extends FieldReference implements PivotItem3, ListenerHolder
{
  //
  // private variables
  //

  /// Listeners notified when the summary is removed
  private final ListenerList listeners = new ListenerList();

  /// This variable controls the subtotalling function used in calculations
  private short subtotalType;

  /// How the values of this item are shown
  private int calculationType;

  /// Index of the base item; a negative value means the base item is not used.
  private int baseItemIndex = -1;

  /// Base field of the calculation, or null
  private PivotField3 baseFieldRef;

  /// Body entries of the pivot range
  private final PivotTable bodyEntrySet;

  /// Base item of the calculation, or null
  private PivotItem2 baseItemRef;

  /// Default format to use when no other selection is made
  private NumberFormatSpec valueFormat;

  /// Event sent when the summary is removed.
  private final Event removedEvent = new Event(this) {
    protected void notify(Listener al) {
      al.onSummaryRemoved(getSummary());
    }
  };

  /// Lazily created item API
  private transient API itemApi;

  /// Pivot field summarized by this item
  private final PivotField3 sourceField;

  /// Index of the value format to restore
  private int valueFormatIndex;

  //
  // constructing
  //

  /**
   * Creates a summary item for the given field.
   *
   * @param field The pivot field
   */
  protected DA(PivotField3 field)
  {
    // Fields with a sorting source start with subtotal type 1, the others with 0. Both start with
    // calculation type 0 and no name.
    this(field, field.hasSortingSource() ? (short) 1 : (short) 0, 0, null);
    setDragToRow(true);
  }

  /**
   * Creates a summary item with a subtotalling function, a calculation type and a name.
   *
   * @param field The pivot field
   * @param s The subtotal type
   * @param dcai The calculation type
   * @param name The item name, or null
   */
  protected DA(PivotField3 field, short s, int dcai, MutableText name)
  {
    super(field.getPivotRange(), name);
    sourceField = field;
    bodyEntrySet = field.getPivotRange().getBodyEntrySet();
    subtotalType        = s;
    calculationType    = dcai;
    // A plain field takes the value format the pivot range finds for it. A calculated field takes
    // the book's default value format.
    valueFormat = field.isNotCalcField() ? getPivotRange().findValueFormat(field) : getPivotRange().getBook().getDefaultValueFormat();
  }

  //
  // ResettableCopyable implementation
  //

  public ResettableCopyable sharedNewInstance(CopyContext cc)
  {
    return new DA((PivotField3)sourceField.getDstCopy(cc));
  }

  public void sharedCopy(ValueComparable other, CopyContext cc)
  {
    DA srcVC = (DA)other;
    // Listeners, subtotal type, calculation type and base item index are copied before the
    // superclass state. The base field, base item and value format are mapped into the destination
    // copy after it.
    listeners.copy(srcVC.listeners, cc);
    subtotalType = srcVC.subtotalType;
    calculationType = srcVC.calculationType;
    baseItemIndex = srcVC.baseItemIndex;
    super.sharedCopy(other, cc);
    baseFieldRef = srcVC.baseFieldRef != null ? (PivotField3)srcVC.baseFieldRef.getDstCopy(cc) : null;
    baseItemRef = srcVC.baseItemRef != null ? (PivotItem2)srcVC.baseItemRef.getDstCopy(cc) : null;
    valueFormat = srcVC.valueFormat != null ? (NumberFormatSpec)srcVC.valueFormat.getDstCopy(cc) : null;
  }

  /**
   * Returns the name by which the summary item should be shown:<ul>
   * <li> outside classic mode and unless exists is set, the user's name, or
   *		the field name if there is none or if the user's name equals the
   *		synthesized caption for the field.
   * <li> otherwise the user's name, or a unique name synthesized from the
   *		field and the subtotal type.
   * </ul>
   */
  protected MutableText resolveName(boolean exists)
  {
    MutableText itemName   = super.getName();      // user-defined name
    // Classic mode always keeps the user's name. When there is none, it falls back to the unique
    // synthesized name.
    boolean scriptMode = getPivotRange().getViewSettings().isClassic();
    if (!exists && !scriptMode) {
      MutableText pfName = sourceField.getName();
      if (itemName == null)							// no user name, use the field name
        itemName = pfName;
      else {										// user name equal to the synthesized caption uses the field name
        // Resource pattern 0 applied to the field name gives the caption that would be
        // synthesized. A user name equal to it is treated as no custom name.
        String name = ResourceLoader.formatString(getPivotRange().getSummaryNameFormat((short) 0), pfName.toString());
        MutableText s = new MutableText(name);
        if (itemName.compare(getGroup(), s, true) == 0)
          itemName = pfName;
      }
    } else if (itemName == null)
      itemName = getPivotRange().getBodyEntrySet().uniqueItemName(getSourceField(), getSubtotalType(), itemName);

    return itemName;
  }

  public MutableText getName()
  {
    return resolveName(false);
  }

  /// This variable controls the subtotalling function used in calculations
  protected short getSubtotalType() { return subtotalType; }

  /**
   * The summary function, as the code of ArrayBase.EFunctionType.
   */
  protected int getFunction() { return subtotalType; }

  protected PivotField3 getField() { return sourceField; }

  protected PivotField3 getFieldRef() { return sourceField; }

  protected void setSubtotalType(short s)
    throws PivotTableException
  {
    // Once the cache holds calculated items, subtotal type 2 and types 7 and up are refused. For
    // example, 8 throws, while 3 is accepted. With no calculated items, any type is accepted.
    if ((sourceField.getPivotRange().getCache().getCalculatedItemCount() > 0) &&
		  ((s == 2) || (s >= 7)))
	  throw new PivotTableException(PivotTableException.eNoComplexSummariesAndCalcItems);
    subtotalType = s;
  }

  /// How this item is to be considered.
  protected int getCalculationType() { return calculationType; }

  public void setCalculationType(int cai) { calculationType = cai; }

  protected PivotField3 getBaseFieldRef() { return baseFieldRef; }

  protected void setBaseFieldRef(PivotField3 pf)
  {
    baseFieldRef = pf;
  }

  /**
   * Index of the base item.  A negative value means don't use the base item.
   */
  protected int getBaseItemIndex() { return baseItemIndex; }

  /**
   * A negative index also drops the base item reference, so the two stay consistent.
   */
  protected void setBaseItemIndex(int i)
  {
    baseItemIndex = i;
    if (i < 0)
      baseItemRef = null;
  }

  protected PivotItem2 getBaseItemRef() { return baseItemRef; }

  /**
   * A non-null item resets the index to 0, which marks the base item as in use. A null item leaves
   * the index unchanged.
   */
  protected void setBaseItemRef(PivotItem2 pi)
  {
    baseItemRef = pi;
    if (baseItemRef != null) {
      baseItemIndex = 0;
    }
  }

  /**
   * Reloads the default value format from the saved index.
   */
  @Override
  protected void resetState()
  {
    updateValueFormat();
  }

  /**
   * Sets the index of the value format restored by resetState.
   */
  protected final void setValueFormatIndex(int format)
  {
    valueFormatIndex = format;
  }

  /**
   * Uses the index last given to setValueFormatIndex. It is 0 when none was set.
   */
  private void updateValueFormat()
  {
    valueFormat = getWorkbook().getValueFormat(valueFormatIndex);
  }

  /**
   * Returns the default format to use when formatting data values, or null.
   */
  protected final NumberFormatSpec getDefaultFormat() { return valueFormat; }

  protected final void setFormatRef(NumberFormatSpec nfs)
  {
    valueFormat = nfs;
  }

  /**
   * Returns the field associated with the summary item.
   */
  protected PivotField3 getSourceField() { return sourceField; }

  public boolean isSummary()
  {
    return true;
  }

  /**
   * Always true for a summary item.
   */
  protected boolean isDragToRow()
  {
    return true;
  }

  // these are implementation methods for Item
  protected boolean isPageArea() { return false; }

  protected boolean isRowArea() { return false; }

  protected boolean isColumnArea() { return false; }

  protected boolean isDefaultArea() { return true; }

  protected int indexOfItem(PivotItem3 item) { return -1; }

  /**
   * Marks the value formats used by this item.
   */
  protected void initBook(PivotRangeImpl pivotRange)
  {
    // Calculation type 0 marks no calculation format as used.
    if (calculationType != 0)
      pivotRange.getBook().getValueFormat(calculationType).setUsed();
    if (valueFormat != null)
      valueFormat.setUsed();
  }

  /**
   * This method validates whether the base field is a
   * field in the current pivot, and clears the base settings if not.
   */
  protected void validateBaseField()
  {
    // When the base field is no longer in the pivot range, the base item is cleared and the
    // calculation type falls back to 0, so no calculation refers to a missing field.
    if (baseFieldRef != null) {
      for (int i = 0; i < getPivotRange().getFieldCount2(); i++)
      {
        if (baseFieldRef == getPivotRange().getFieldAt(i))
          return;
      }
      baseFieldRef = null;
      baseItemRef    = null;
      calculationType      = 0;
    }
  }

  /**
   * Always false for a summary item.
   */
  public boolean isNullItem() { return false; }

  public String getFormula(NumberFormatSettings settings)
  {
    throw new UnsupportedFault();
  }

  public void setFormula(String str, NumberFormatSettings settings)
  {
    throw new UnsupportedFault();
  }

  public boolean isCalculated()
  {
    throw new UnsupportedFault();
  }

  public boolean isVisible()
  {
    throw new UnsupportedFault();
  }

  public void setVisibility(boolean visible)
  {
    throw new UnsupportedFault();
  }

  public boolean isShowingDetail()
  {
    throw new UnsupportedFault();
  }

  public void setShowDetail(boolean show)
  {
    throw new UnsupportedFault();
  }

  void invalidate()
  {}

  void recalculate()
  {}

  boolean isEditable()
  {
    return false;
  }

  @Override
  protected DataFieldSettings getSummaryFieldSettings()
  {
	  PivotDataField settings = new PivotDataField(getGroup());
	  settings.loadFrom(this);
	  return settings;
  }

  @Override
  protected void setSummaryFieldSettings(DataFieldSettings settings)
 	throws SheetException
  {
    ((PivotDataField)settings).applyTo(this);
    // Every part of the range is marked changed, because new settings can affect all output.
    getPivotRange().markAllChanged();
  }

  /**
   * A calculated field can only be summarized with the sum function.
   */
  protected void checkSummarySettings(DataFieldSettings ja)
    throws PivotException
  {
    if (sourceField.isCalculated()) {
  	  if (ja.getFunction() != ArrayBase.EFunctionType.eSum)
	    throw new PivotException(PivotException.eCannotSummarizeCalcField);
    }
  }

  protected boolean isInner2() { return false; }

  /**
   * Provide access to the source name of this data item.
   */
  @Override
  public MutableText getSourceName() { return getSourceField().getSourceField().getName(); }

  /**
   * Returns the list of listeners for this item.  Listeners are registered with
   * this list.
   */
  public ListenerCollection getListenerList() { return listeners; }

  /**
   * Notifies the listeners that this summary was removed.
   */
  protected void notifyListeners()
    throws SheetException
  {
    listeners.notifyAll(removedEvent);
  }

  @Override
  protected boolean canMove(PivotSelectionApi.EMoveType moveType)
  {
    // isDragToRow is always true here, so only the position bounds below decide the result.
    if (!isDragToRow())
      return false;

    // number of data items
    int count = bodyEntrySet.getDataItemCount();

    // get index of item
    int index = getPosition();

    // cannot move off to left of the data area
    if ((moveType == PivotSelectionApi.EMoveType.eToBeginning) || (moveType == PivotSelectionApi.EMoveType.eToPrevious))
    {
      // Position 0 is the first data item. For example, with 3 items, positions 1 and 2 may move
      // back.
      return (index > 0);
    }

    // cannot move off to right of the data area
    if ((moveType == PivotSelectionApi.EMoveType.eToEnd) || (moveType == PivotSelectionApi.EMoveType.eToNext))
    {
      // With 3 items, positions 0 and 1 may move forward. The last position, 2, may not.
      return (index < count-1);
    }

    // Move types other than these four are never allowed.
    return false;
  }


	protected class API extends PivotItem3.API {

		private DA getOwner() {
			return DA.this;
		}

		@Override
		protected SharedContext getGroup() {
			return getOwner().getGroup();
		}

		@Override
		protected PivotItem3 getItem() {
			return getOwner();
		}

		@Override
		protected PivotRangeImpl getPivotRange() {
			return getOwner().getPivotRange();
		}
	}

	public FieldProperties getItemAPI() {
		// Created on first use and kept afterwards. The field is transient, so it is not kept when
		// the object is serialized.
		if (itemApi == null)
			itemApi = new API();
		return itemApi;
	}

	public void setSubtotal(int subtotal) {
		try {
			// A refused type is swallowed here, so this setter never fails. The caller sees the
			// previous subtotal through getSubtotal.
			setSubtotalType((short) subtotal);
		} catch (PivotTableException e) {
			// a refused subtotal type leaves the current one
		}
	}

	public void setShowDataAs(int sda) {
		setCalculationType(sda);
	}

	public void setBaseField(int bf) {
		setBaseFieldRef(getPivotRange().getFieldAt(bf));
	}

	public void setBaseItem(int bi) {
		if (bi < 0)
			setBaseItemIndex(bi);
		else {
			// A non-negative index only has an effect for calculation types that use a base item.
			// Otherwise the call is ignored. A base field must be set first, since its item is
			// looked up.
			if (usesBaseItem()) {
				setBaseItemIndex(0);
				setBaseItemRef(getBaseFieldRef().getItem(bi));
			}
		}
	}

	// calculation types 1, 2 and 3 refer to a base item
	boolean usesBaseItem() {
		int sda = getCalculationType();
		return sda == 1
				|| sda == 2
				|| sda == 3;
	}

	public int getSubtotal() {
		return getSubtotalType();
	}

	public int getShowDataAs() {
		return getCalculationType();
	}

	public int getBaseField() {
		PivotField3 bf = getBaseFieldRef();
		// With no base field, 0 is returned.
		return bf != null ? bf.getLegacyNewIndex() : 0;
	}

	public int getBaseItem() {
		int bi = getBaseItemIndex();
		// A non-negative index for a type that uses a base item requires the reference to be set.
		// A negative index is returned as it is.
		if (bi >= 0 && usesBaseItem() && (getBaseItemRef() == null))
			throw new AssertionError();
		return bi >= 0 && usesBaseItem() ? getBaseItemRef().getLegacyNewIndex() : bi;
	}

	public int getIndex() {
		return getSourceField().getLegacyNewIndex();
	}

	public String getCaption() {
		return getName().toString();
	}

	/**
	 * Array of summary items held in a CopyableList.
	 */
	public static class Array extends CopyableList {
    @Override
		protected ResettableCopyable newCopy(CopyContext cc) {
			return new Array();
		}
		
		private DA[] items;
		
    @Override
		protected void setElements(Object[] array) {
			super.setElements(array);
			items = (DA[]) array;
		}
		
		protected DA getItem3(int index) {
			return items[index];
		}

		protected DA getItem(int index) {
			return getItem3(index);
		}

		// Given a name, returns the index of the last item that has that name, or -1
		protected int findIndexByName(MutableText name)
		{
		  SharedContext lc = null;
		  // Scans from the end, so the last item with a matching name wins. Names are resolved
		  // with exists set to true, which uses classic naming.
		  for (int i = getSize(); --i >= 0; ) {
			  DA item = getItem3(i);
			  if (lc == null)
				  lc = item.getSourceField().getPivotRange().getSharedContext();
			  MutableText nm2 = item.resolveName(true);
			  if (nm2.compare(lc, name, true) == 0)
				  return i;
		  }
		  return -1;
		}

		public Array() {
			// The element class is looked up once and cached in daClass. A failed lookup leaves
			// null, so it is tried again next time.
			super(daClass !=null ? daClass :(daClass = PivotException.classForName("pivot.DA")));
		}
	}

	private static class ListenerList extends ListenerCollection {

		protected void notifyListener(EventListener listener, EventObject event) {
			((Event) event).notify((Listener) listener);
		}

		ListenerList() {
			// The listener class is cached in caClass the same way as the element class of Array.
			super(caClass != null ? caClass : (caClass = PivotException.classForName("pivot.DA$Listener")));
		}
	}

	public static interface Listener extends EventListener {

		void onSummaryRemoved(DA item);
	}

	private static abstract class Event extends EventObject {

		public DA getSummary() {
			return (DA) getSource();
		}

		protected abstract void notify(Listener listener);

		Event(DA source) {
			super(source);
		}
	}
	
	static Class daClass;
	
	static Class caClass;
}
