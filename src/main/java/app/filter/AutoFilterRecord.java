/*
 * Holds the auto-filter state of one sheet column: up to two comparison criteria, top/bottom-N
 * settings, and the distinct values shown in the column's drop-down combo shape. The owning
 * manager supplies the database range and re-applies all filters. Each setter resets or fills the
 * criteria and then calls the manager. rebuild collects the column's cells into a collator-sorted
 * list whenever markDirty has flagged it, and restores the drop-down selection afterwards.
 * readRecord and writeRecord map the state to a binary record made of a flags short, two 10-byte
 * criteria blocks, and the optional strings. The nested API wraps each call in the sheet lock.
 */
package app.filter;

import app.sheet.AnchorBase;
import app.sheet.BiffRecord;
import app.sheet.BiffRecordReader;
import app.sheet.RecordWriter;
import app.sheet.CellRange2;
import app.sheet.ComboShape;
import app.sheet.CopyOptions;
import app.sheet.DrawingAnchor;
import app.sheet.FormulaException;
import app.sheet.Sheet;
import app.sheet.TypedReference;
import app.sheet.Workbook;

import sheet.core.CellValue;
import sheet.core.CollatorOptions;
import sheet.core.ColorTable;
import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.DstCopyable;
import sheet.core.FormatBuffer;
import sheet.core.MutableText;
import sheet.core.ObjectCopier;
import sheet.core.ObjectArray2;
import sheet.core.RangeParser;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.SortedList;
import sheet.core.StringParser;
import sheet.core.ValueComparable;

public class AutoFilterRecord extends DstCopyable implements TypedReference {
	// Value type codes as stored in the record: 0 none, 2 RK, 4 double, 6 string, 8 boolean or error,
	// 10/12/14 criteria without a value.
	class DOPER extends CopyableBase {
		/**
		 * Operator code 1 to 6 that indexes operatorSymbols (1 "<", 2 "=", 3 "<=", 4 ">", 5 "<>",
		 * 6 ">="); 0 means no operator.
		 */
		int operation;
		int valueType;
		/**
		 * value is the operand itself; criteriaValue holds its display text with the operator
		 * prefixed, and only updateText builds it.
		 */
		CellValue value=new CellValue();
		CellValue criteriaValue=new CellValue();

		@Override
		public void clear() {
			operation=0;
			valueType=0;
			value.clear();
			criteriaValue.clear();
		}

		@Override
		public boolean isEmpty() {
			return value.isEmpty();
		}

		@Override
		public ResettableCopyable newInstance(CopyContext ctx) {
			// The new inner instance is bound to the destination copy of the outer record, so its
			// workbook lookups go through that copy rather than the source.
			return ((AutoFilterRecord)AutoFilterRecord.this.getDstCopy(ctx)).new DOPER();
		}

		@Override
		public void copy(ValueComparable x,CopyContext ctx) {
			DOPER r=(DOPER)x;
			operation=r.operation;
			valueType=r.valueType;
			value.copy(r.value);;
			criteriaValue.copy(r.criteriaValue);
		}

		/**
		 * Derives the stored type code from the operand: an empty operand gives 12 for "=", 14 for
		 * "<>" and 10 otherwise; a value of type 1 gives the double code 4, types 3 and 4 give 8,
		 * and every other type is stored as the string code 6.
		 */
		protected void updateType() {
			if (value.isEmpty())
				if (operation==2)
					valueType=12;
				else
					if (operation==5)
						valueType=14;
					else
						valueType=10;
			else {
				switch (value.getType()) {
					case 1:
						valueType=4;
						break;
					case 3:
						valueType=8;
						break;
					case 4:
						valueType=8;
						break;
					default:
						valueType=6;
				}
			}
		}

		protected void updateText() {
			// Example: operation 4 with operand 5 yields ">5"; if either valueType or operation is
			// 0, only the operand text is kept.
			MutableText t=new MutableText();
			value.getText(t,getWorkbookGroup());
			if (valueType!=0 && operation!=0) {
				t.insert(operatorSymbols[operation],0);
			}
			criteriaValue.setValue(t);
		}
	}
	private final Anchor anchor;
	/**
	 * Distinct non-empty cells of the column, sorted with the collator from getAddItem; rebuild
	 * refills the list only while dirty is set.
	 */
	private final SortedList uniqueValues=new SortedList(CellValue.class);
	private final DOPER criteria1=new DOPER();
	private final DOPER criteria2=new DOPER();
	private final MutableText columnName=new MutableText();
	private boolean topTen;
	private boolean top;
	private boolean percent;
	private int topValue;
	private final transient AutoFilterManager manager;
	private ComboShape filterShape; // Drop-down shape attached to the header cell
	private final transient CellRange2 range=new CellRange2();
	private int[] duplicateCounts; // Number of equal labels per unique value
	/**
	 * Starts true, so a new or copied record collects its values on first use; markDirty sets it
	 * and rebuild clears it.
	 */
	private boolean dirty=true;
	/**
	 * Set once the anchor is inserted into the sheet; while it is set, removeShape leaves the
	 * anchor in place.
	 */
	private transient boolean anchorChanged;
	private transient CollatorOptions collatorOptions;
	private transient API api;
	private boolean hasEmptyCells;
	private boolean showingAll;
	private ComboBoxFilterHandler context=new ComboBoxFilterHandler(null);
	/**
	 * Guards against re-entry: rebuild calls getUniqueCount, which calls refresh, and without this
	 * flag that call would rebuild again in the middle of the first rebuild.
	 */
	private boolean updating;
	private boolean andMode;
 
	protected int getRangeSize() {
		// Offset of this filter's column within the database range; for example, column 5 in a
		// range starting at column 2 gives 3, which is passed to buildExtractFilter.
		return getContext().getCellColumn()-manager.getDatabaseRange().getCol1();
	}

	protected int getUniqueCount() {
		refresh();
		// Refreshes first, so the count can trigger a full rebuild; at most 1000 entries are
		// reported even when the list holds more.
		return (uniqueValues.getSize()<=1000)?uniqueValues.getSize():1000;
	}

	protected void initRange(CellRange2 r) {
		// The manager's grown database range, narrowed to this filter's single column; row1 of the
		// result is the header row.
		r.copy(manager.getDatabaseRange());
		manager.growRange(r);
		r.setCol1(getContext().getCellColumn());
		r.setCol2(getContext().getCellColumn());
	}

	private MutableText getItemText(int index) {
		return formatValue(getItem(index));
	}

	private MutableText formatValue(CellValue val) {
		FormatBuffer tmp=new FormatBuffer();
		if (val!=null)
			val.getFormattedText(tmp,getWorkbookGroup());
		return tmp;
	}

	protected String getFindText() {
		return columnName.toString();
	}

	protected CellValue getItem(int index) {
		return (CellValue)uniqueValues.getObject(index);
	}

	protected boolean isShapeDeleted() {
		return hasEmptyCells;
	}

	private final Sheet getSheet() {
		return manager.getSheet();
	}

	private final Workbook getWorkbook() {
		return (Workbook)getSheet().getBook();
	}

	private SharedContext getWorkbookGroup() {
		return getWorkbook().getGroup();
	}

	protected boolean isAutoFilterAllowed() {
		return getSheet().isAllowed(4096);
	}

	private void refresh() {
		rebuild(true);
	}

	private void rebuild(boolean collect) {
		// Does nothing while clean or already rebuilding. Passing false clears the list without
		// recollecting it and still marks the record clean.
		if (dirty && !updating) {
			ComboBoxFilterHandler handler=getContext();
			updating=true;
			initRange(range);
			// The selected drop-down index is saved before the list is cleared. An index inside
			// the old value list remembers that value. A larger index becomes an offset past the
			// values; for example, with 5 values, index 7 becomes offset 2.
			int subItem=handler.getSelectedItemIndex();
			CellValue val=null;
			if (subItem>-1 && subItem<getUniqueCount())
				val=getItem(subItem);
			else
				if (subItem>=getUniqueCount())
					subItem-=getUniqueCount();
			boolean good=false;
			uniqueValues.clear();
			setHasEmptyCells(false);
			if (collect) {
				uniqueValues.setSorted(false);
				// Row 0 of the range is the header row
				int len=range.getNrRows()-1;
				columnName.init(formatValue(getSheet().getCell(range.getRow1(),handler.getCellColumn())));
				RowIntersectFilter rowIterator=manager.buildExtractFilter(getRangeSize());
				// With no extract-filter rows, every data row is scanned; otherwise only the rows
				// the iterator yields are read, and only in that case is the saved selection
				// restored.
				if (rowIterator.isEmpty())
					for (int row=1;row<=len;row++)
						addValue(getSheet().getCell(range.getRow1()+row,handler.getCellColumn()));
				else {
					good=(val==null && subItem<=-1)?false:true;
					while (rowIterator.hasNext())
						addValue(getSheet().getCell(rowIterator.next(),handler.getCellColumn()));
				}
				// Values are appended unsorted and sorted once at the end, rather than kept sorted
				// on every insert.
				uniqueValues.setSorted(true,false,getAddItem());
				duplicateCounts=removeDuplicates();
				if (good)
					selectItem(subItem,val,formatValue(val));
			}
			dirty=false;
			updating=false;
		}
	}

	private void addValue(CellValue val) {
		// Null cells, empty cells and type-2 values with null or zero-length text only set
		// hasEmptyCells and never enter the list.
		if (val==null || val.isEmpty() || (val.m_eType==2 && (val.m_text==null || val.m_text.length()==0)))
			setHasEmptyCells(true);
		else
			uniqueValues.addItem(val);
	}

	private void selectItem(int pos,CellValue val,MutableText t) {
		// rebuild calls this only with a remembered value or a non-negative offset; an offset
		// without a value selects the entry that far past the last value.
		if (pos>-1 && val==null)
			getContext().selectItem(getUniqueCount()+pos);
		else {
			int found=uniqueValues.findItem(val);
			int index=found;
			// findItem locates a collator-equal value, but its label may differ (for example, two
			// numbers that format differently), so the equal neighbours are scanned forward, then
			// backward, for the same label; if none matches, the selection is cleared with -1.
			if (found>=0 && t.compare(getWorkbookGroup(),getItemText(found),true)!=0) {
				// Several values may compare equal; look for the one with the same label
				boolean matched=false;
				index=found+1;
				CollatorOptions options=getAddItem();
				while (index<getUniqueCount() && val.compare(getItem(index),options)==0)
					if (t.compare(getWorkbookGroup(),getItemText(index),true)==0) {
						matched=true;
						break;
					} else
						index++;
				if (!matched) {
					index=found-1;
					while (index>=0 && val.compare(getItem(index),options)==0)
						if (t.compare(getWorkbookGroup(),getItemText(index),true)==0) {
							matched=true;
							break;
						} else
							index--;
				}
				if (!matched)
					index=-1;
			}
			getContext().selectItem(index);
		}
	}

	public class Anchor extends AnchorBase {
		@Override
		protected void onInserted() {
			// Marks that the sheet now owns this anchor, which makes removeShape keep it.
			AutoFilterRecord.this.anchorChanged=true;
		}

		/** Create an anchor object. */
		Anchor(Sheet sh) {
			super(sh,0,0,0,0,eAutoFilter,254);
		}

		@Override
		public boolean diesWithCells(short clr) {
			// The anchor dies with its cells only when the base class agrees and bit 4 is set in
			// the flags.
			return super.diesWithCells(clr) && (clr&4)!=0;
		}

		@Override
		public app.sheet.Anchor getClonedAnchor(CopyContext ctx) {
			// Undo keeps this same anchor. A sheet copy instead returns the anchor of the filter
			// at the same index in the destination sheet's data filter, so that filter must
			// already exist there.
			if (ctx.isUndo())
				return this;
			return ((CopyOptions)ctx).getDstSheet().getDataFilter().getAutoFilter(manager.indexOfFilter(AutoFilterRecord.this)).anchor;
		}
	}

	private final CollatorOptions getAddItem() {
		// Built lazily and cached, since rebuild and selectItem ask for it repeatedly.
		if (collatorOptions==null)
			collatorOptions=new CollatorOptions(getWorkbookGroup());
		return collatorOptions;
	}

	protected boolean isAndMode() {
		return andMode;
	}

	public boolean isTopTenFilter() {
		return topTen;
	}

	protected boolean isTopMode() {
		return top;
	}

	protected boolean isPercentMode() {
		return percent;
	}

	protected boolean hasNumbers() {
		// Scans the values in sorted order: an error met before any number returns false, and the
		// first number returns true.
		for (int co=0;co<uniqueValues.getSize();co++) {
			CellValue val=(CellValue)uniqueValues.getObject(co);
			if (val.isError())
				return false;
			if (val.isNumber())
				return true;
		}
		return false;
	}

	protected int getAnchorCol() {
		return anchor.getCol1();
	}

	private void setHasEmptyCells(boolean empty) {
		hasEmptyCells=empty;
	}

	protected void attachShape(ComboShape obj) {
		filterShape=obj;
		getContext().setItems(this);
		// a column read with criteria (.xls) keeps filtering though its drop-down shows all
		showingAll=getContext().isFirstItemSelected() && isNullValue();
		DrawingAnchor shapeAnchor=(DrawingAnchor)filterShape.getClientAnchorReadOnly();
		// A one-cell range at the shape's top-left cell becomes the filter anchor.
		range.set(shapeAnchor.getRow1(),shapeAnchor.getCol1(),shapeAnchor.getRow1(),shapeAnchor.getCol1());
		anchor.init(range);
		anchor.insertAnchor(getSheet(),false);
		// The items just handed to the drop-down may be out of date, so the next query recollects
		// them.
		markDirty();
	}

	protected void createShape(int row,int col) {
		// The drop-down covers exactly the header cell (row to row+1, col to col+1) and is flagged
		// not to move with cells.
		DrawingAnchor shapeAnchor=new DrawingAnchor();
		shapeAnchor.setRow1(row);
		shapeAnchor.setCol1(col);
		shapeAnchor.setRow2(row+1);
		shapeAnchor.setCol2(col+1);
		shapeAnchor.m_bDontMove=true;
		ComboShape shape=new ComboShape(getSheet(),shapeAnchor);
		shape.setUsedByFilter(true);
		ComboShape.Model model=(ComboShape.Model)shape.getModel();
		model.setType(2);
		model.setHandler(context);
		model.setUse3dShading(true);
		// The handler must know the model before attachShape calls setItems on it.
		context.setModel(model);
		getSheet().getDrawingImpl().addShape(shape);
		shape.m_cd.setAlwaysLocked(true);
		attachShape(shape);
	}

	protected void removeShape(boolean notifySheet) throws SheetException {
		// Does nothing without a shape; the anchor is deleted only if the sheet has not taken it
		// over through onInserted.
		if (filterShape!=null) {
			getSheet().getDrawingImpl().deleteShape(filterShape);
			filterShape=null;
			if (!anchorChanged)
				anchor.deleteAnchor(getSheet(),notifySheet);
		}
	}

	protected ComboShape getFilterShape() {
		return filterShape;
	}

	protected ComboShape.Model getFilterModel() {
		return (ComboShape.Model)filterShape.getModel();
	}

	protected ComboBoxFilterHandler getContext() {
		return context;
	}

	protected void setContext(ComboBoxFilterHandler content) {
		context=content;
	}

	private void reset(boolean all) {
		// Defaults to the top 10 items, OR mode and both criteria cleared; all decides whether the
		// column reports showing everything.
		topTen=false;
		top=true;
		percent=false;
		topValue=10;
		andMode=false;
		showingAll=all;
		criteria1.clear();
		criteria2.clear();
	}

	AutoFilterRecord(AutoFilterManager filter) {
		manager=filter;
		anchor=new Anchor(getSheet());
		reset(true);
	}

	protected AutoFilterRecord(AutoFilterRecord src,CopyContext ctx) {
		super(src,ctx);
		// Unlike the main constructor this calls no reset; every criteria field is filled in later
		// by sharedCopy.
		manager=(AutoFilterManager)ObjectCopier.getDstCopy(src.manager,ctx);
		anchor=new Anchor(getSheet());
	}

	@Override
	protected ResettableCopyable sharedNewInstance(CopyContext ctx) {
		return new AutoFilterRecord(this,ctx);
	}

	@Override
	protected void sharedCopy(ValueComparable r,CopyContext ctx) {
		AutoFilterRecord src=(AutoFilterRecord)r;
		// Copies the criteria, flags and value list field by field. dirty, range and
		// duplicateCounts are not copied, so the copy starts dirty and rebuilds on its first use.
		anchorChanged=src.anchorChanged;
		anchor.copy(src.anchor,ctx);
		uniqueValues.copy(src.uniqueValues,ctx);
		criteria1.copy(src.criteria1,ctx);
		criteria2.copy(src.criteria2,ctx);
		hasEmptyCells=src.hasEmptyCells;
		showingAll=src.showingAll;
		columnName.copy(src.columnName);
		topTen=src.topTen;
		top=src.top;
		percent=src.percent;
		topValue=src.topValue;
		andMode=src.andMode;
		super.sharedCopy(r,ctx);
        // Shape and handler are mapped to their destination copies rather than shared with the
        // source.
        filterShape=(ComboShape)ObjectCopier.getDstCopy(src.filterShape,ctx);
        context=(ComboBoxFilterHandler)ObjectCopier.getDstCopy(src.context,ctx);
	}

	protected void markDirty() {
		dirty=true;
	}

	protected void readRecord(BiffRecordReader rec) throws Exception {
		// The short holds the flags; both 10-byte criteria blocks come before either string, so
		// the strings are read only after their lengths are known.
		short type=rec.getShort();
		int len1=readCriteria(rec,criteria1);
		int len2=readCriteria(rec,criteria2);
		if (len1>0)
			criteria1.value.setValue(new MutableText(rec.readString(len1)));
		if (len2>0)
			criteria2.value.setValue(new MutableText(rec.readString(len2)));
		criteria1.updateText();
		criteria2.updateText();
		// Bit 0x10 marks a top-N filter, 0x20 top rather than bottom, 0x40 percent, and bits 7 to
		// 15 hold the count; for example, 0x0530 means top 10 items.
		topTen=(type&0x0010)!=0;
		if (topTen) {
			top=(type&0x0020)!=0;
			percent=(type&0x0040)!=0;
			topValue=(type&0xFF80)>>7;
		}
		// A clear bit 0 means AND, a set bit means OR.
		andMode=(type&0x0001)==0;
	}

	private int readCriteria(BiffRecordReader rec,DOPER crit) throws Exception {
		int len=0;
		// Each block is a type byte, an operator byte and 8 further bytes whose layout depends on
		// the type; string operands store only their length here.
		crit.valueType=rec.get();
		crit.operation=rec.get();
		switch (crit.valueType) {
			case 0:
			case 12:
			case 14:
				rec.skip(8);
				break;
			case 2:
				// An RK operand is stored as a double (type 4) after reading, and the following 4
				// bytes are skipped.
				crit.value.setValue(rec.getRK());
				rec.skip(4);
				crit.valueType=4;
				break;
			case 4:
				crit.value.setValue(rec.getDouble());
				break;
			case 6:
				rec.skip(4);
				len=rec.get();
				rec.skip(3);
				break;
			case 8:
				// Type 8: a first byte of 0 means a boolean (the next byte equal to 1 gives true);
				// any other value means the next byte is an error code.
				if (rec.get()==0)
					crit.value.setValue(rec.get()==1);
				else
					crit.value.setExcelError(rec.get());
				rec.skip(6);
				break;
			default:
				break;
		}
		return len;
	}

	protected void writeRecord(RecordWriter sk,int stringIndex) throws Exception {
		// With neither criterion set, no record is written at all.
		if (criteria1.valueType==0 && criteria2.valueType==0)
			return;
		sk.start(158);
		sk.putShort((short)stringIndex);
		short flags=0;
		// These bits mirror readRecord; for example, OR mode with top 10 percent gives 0x0001 |
		// 0x0010 | 0x0020 | 0x0040 | 0x0500.
		if (!andMode)
			flags|=0x0001;
		if (topTen) {
			flags|=0x0010;
			if (top)
				flags|=0x0020;
			if (percent)
				flags|=0x0040;
			flags|=(topValue<<7)&0xFF80;
		} else {
			// Outside top-N mode, 0x0004 and 0x0008 flag that the first or second criterion uses
			// "=".
			if (criteria1.valueType!=0 && criteria1.operation==2)
				flags=(short)(flags|0x0004);
			if (criteria2.valueType!=0 && criteria2.operation==2)
				flags=(short)(flags|0x0008);
		}
		sk.putShort(flags);
		// Both blocks are written before either string, the same order readRecord expects.
		int len1=writeCriteria(sk,criteria1);
		int len2=writeCriteria(sk,criteria2);
		if (len1>0) {
			sk.clearPrepareString();
			sk.prepareString(criteria1.value.m_text);
			sk.writeString();
		}
		if (len2>0) {
			sk.clearPrepareString();
			sk.prepareString(criteria2.value.m_text);
			sk.writeString();
		}
		sk.write();
	}

	private int writeCriteria(RecordWriter sk,DOPER crit) throws Exception {
		int len=0;
		switch (crit.valueType) {
			case 0:
				// An unused criterion still takes its full 10 bytes.
				sk.putZeros(10);
				break;
			case 10:
			case 12:
			case 14:
				// The value-less codes drop any operand and reuse the string layout, so their
				// length byte is written as 0.
				crit.value.setEmpty();
				// $FALL-THROUGH$
			case 6:
				sk.put((byte)crit.valueType);
				sk.put((byte)crit.operation);
				sk.putZeros(4);
				if (!crit.value.isEmpty()) {
					sk.clearPrepareString();
					len=sk.prepareString(crit.value.m_text);
				}
				// Only the length goes into the block; the text itself follows after both blocks.
				sk.put((byte)len);
				sk.putZeros(3);
				break;
			case 4:
				sk.put((byte)crit.valueType);
				sk.put((byte)crit.operation);
				sk.putDouble(crit.value.m_nNumber);
				break;
			case 8: {
				sk.put((byte)crit.valueType);
				sk.put((byte)crit.operation);
				final boolean isError=crit.value.isError();
				// The byte order matches readCriteria: an error flag, then the error code or 0/1
				// for the boolean.
				sk.put((byte)BiffRecord.b2i(isError));
				sk.put(isError?(byte)crit.value.getExcelError():(byte)BiffRecord.b2i(crit.value.getLogical()));
				sk.putZeros(6);
				break;
			}
		}
		return len;
	}

	protected DOPER getFirstCriteria() {
		return criteria1;
	}

	protected DOPER getSecondCriteria() {
		return criteria2;
	}

	// Collapses entries with equal labels and returns the size of each group.
	private int[] removeDuplicates() {
		// Runs of entries with the same formatted label keep only their first entry; for example,
		// labels A, A, B give a list of A, B. A list of 0 or 1 entries is left as it is.
		ColorTable counts=new ColorTable();
		counts.realloc(uniqueValues.getSize());
		if (uniqueValues.getSize()>1) {
			int pos=0;
			while (pos<uniqueValues.getSize()) {
				int start=pos;
				MutableText label=getItemText(pos++);
				while (pos<uniqueValues.getSize() && label.compare(getWorkbookGroup(),getItemText(pos),true)==0)
					pos++;
				if (pos-start>1) {
					// Deletes the later entries of the run, and pos is moved back so scanning
					// resumes right after the kept entry.
					uniqueValues.delete(start+1,pos-start-1);
					pos-=pos-start-1;
				}
				counts.add(pos-start);
			}
			counts.shrink();
		} else
			counts.add(uniqueValues.getSize());
		return counts.getArray();
	}

	private void applyFilter() throws SheetException {
		manager.applyAutoFilters();
	}

	/**
	 * Applies the entry chosen in the drop-down: a distinct value filters the column on cells equal
	 * to it, any other entry shows all rows.
	 */
	protected void applySelection() throws SheetException {
		// Indexes at or past the value count (extra drop-down entries) and negative indexes all
		// mean show all.
		int index=getContext().getSelectedItemIndex();
		if (index<0 || index>=getUniqueCount())
			showAll();
		else
			setCriteria((short)2,getItemText(index).toString());
	}

	protected int getTopCount() {
		return topValue;
	}

    public boolean isNullValue() {
        // True only when neither criterion has a type code, regardless of showingAll.
        if( criteria1.valueType==0 
                && criteria2.valueType==0)
            return true;
        return false;
    }
    public boolean isShowAll() {
        // Also true while showingAll is set, which covers a column whose drop-down shows all
        // though it was read with criteria.
        return showingAll || (criteria1.valueType==0 && criteria2.valueType==0);
    }

	private static final String[] operatorSymbols={null,"<","=","<=",">","<>",">="};
	/**
	 * Two-character tokens are tried first, so "<=" is never clipped as "<" followed by "=5".
	 */
	private static final short[][] operatorTokens={{'<','='},{'>','='},{'<','>'},{'<'},{'='},{'>'}};
	/**
	 * Parallel to operatorTokens: "<=" 3, ">=" 6, "<>" 5, "<" 1, "=" 2, ">" 4.
	 */
	private static final short[] operatorCodes={3,6,5,1,2,4};

	protected void setCriteria(short operator,String criteria) throws SheetException {
		setCriteriaPair(operator,criteria,false,(short)0,null);
	}

	protected void setCriteriaPair(short operator1,String criteria1,boolean and,short operator2,String criteria2) throws SheetException {
		// Clears every field, including top-N mode, before filling in the new criteria, then
		// re-applies all filters.
		reset(false);
		
		this.criteria1.operation=operator1;
		if (criteria1==null || criteria1.length()==0)
			this.criteria1.value.setEmpty();
		else
			if (operator1==2)
				this.criteria1.value.setText(criteria1);
			else
				if (!this.criteria1.value.stringToNumber(getWorkbookGroup(),criteria1,null))
					this.criteria1.value.setText(criteria1);
		this.criteria1.updateType();
		this.criteria1.updateText();
		// Operator code 0 means a single criterion: criteria2 stays cleared and AND mode is used.
		if (operator2==0) {
			this.andMode=true;
		} else {
			this.criteria2.operation=operator2;
			if (criteria2==null || criteria2.equals(""))
				this.criteria2.value.setEmpty();
			else
				if (operator2==2)
					this.criteria2.value.setText(criteria2);
				else
					if (!this.criteria2.value.stringToNumber(getWorkbookGroup(),criteria2,null))
						this.criteria2.value.setText(criteria2);
			this.criteria2.updateType();
			this.criteria2.updateText();
			this.andMode=and;
		}
		applyFilter();
	}

	protected void setTopFilter(boolean fromTop,int amount,boolean inPercent) throws SheetException {
		topTen=true;
		criteria1.clear();
		criteria2.clear();
		this.top=fromTop;
		this.topValue=amount;
		this.percent=inPercent;
		showingAll=false;
		andMode=true;
		// The criterion keeps the numbers from the amount-th largest (smallest) one up (down), or
		// from the one that ends the amount percent largest (smallest).
		CellRange2 r=new CellRange2();
		initRange(r);
		// One slot per data row; only numeric cells fill slots, counted by n.
		double[] numbers=new double[Math.max(0,r.getRow2()-r.getRow1())];
		int n=0;
		for (int row=r.getRow1()+1;row<=r.getRow2();row++) {
			CellValue cell=getSheet().getCell(row,r.getCol1());
			if (cell!=null && cell.isNumber())
				numbers[n++]=cell.getNumber();
		}
		// Without any numeric cells, criteria1 stays cleared and only the top-N flags are applied.
		if (n>0) {
			java.util.Arrays.sort(numbers,0,n);
			// The count is clamped to 1..n. For example, 8 numbers at 25 percent give 8*25/100 =
			// 2, so the threshold is numbers[6] with ">=" for top or numbers[1] with "<=" for
			// bottom.
			int count=Math.max(1,Math.min(n,inPercent?n*amount/100:amount));
			criteria1.operation=fromTop?6:3;
			criteria1.value.setValue(fromTop?numbers[n-count]:numbers[count-1]);
			criteria1.updateType();
			criteria1.updateText();
		}
		applyFilter();
	}

	protected void showAll() throws SheetException {
		reset(true);
		applyFilter();
	}

	public AutoFilterColumn getAPI() {
		if (api==null) api=new API();
		return api;
	}

	/**
	 * Sets the same fields as setCriteriaPair but calls no applyFilter, so state loaded this way
	 * takes effect only when the manager next applies filters.
	 */
	private void initializeCriteria(int op1,int op2,String value1,String value2,boolean and) {
		criteria1.operation=op1;
		if (value1!=null && value1.length()!=0) {
			if (op1==2)
				criteria1.value.setText(value1);
			else
				if (!criteria1.value.stringToNumber(getWorkbookGroup(),value1,null))
					criteria1.value.setText(value1);
		} else
			criteria1.value.setEmpty();
		criteria1.updateType();
		criteria2.operation=op2;
		if (value2!=null && value2.length()!=0) {
			if (op2==2)
				criteria2.value.setText(value2);
			else
				if (!criteria2.value.stringToNumber(getWorkbookGroup(),value2,null))
					criteria2.value.setText(value2);
		} else
			criteria2.value.setEmpty();
		// without a second criterion its type stays 0, as setCriteriaPair leaves it
		if (op2!=0)
			criteria2.updateType();
		criteria1.updateText();
		criteria2.updateText();
		this.andMode=and;
		topTen=false;
		showingAll=false;
	}

	public void initializeFilterCriteriaValues(String value1,String value2) throws SheetException {
		// Both criteria use "=" in OR mode; a null second value leaves a single criterion.
		initializeCriteria(2,value2!=null?2:0,value1,value2,false);
	}

	public void initializeCustomFilter(int op1,int op2,String value1,String value2,boolean and) throws SheetException {
		initializeCriteria(op1,op2,value1,value2,and);
	}

	public void initializeTop10Filter(String count,boolean top,boolean percent,int topValue) {
		showingAll=false;
		topTen=true;
		if (top)
			criteria1.operation=6;
		else
			criteria1.operation=3;
		// The count must be numeric text, since Double.parseDouble throws on anything else;
		// criteria2 is left as it was, and no filter is applied.
		criteria1.value.setValue(Double.parseDouble(count));
		criteria1.valueType=4;
		this.top=top;
		this.percent=percent;
		this.topValue=topValue;
		criteria1.updateText();
		criteria2.updateText();
	}

	private String valueToString(CellValue val) {
		if (val!=null && !val.isEmpty()) {
			if (val.isText()) {
				MutableText t=new MutableText();
				val.getText(t,getWorkbookGroup());
				return t.toString();
			}
			if (val.isNumber()) {
				double number=val.getNumber();
				// Whole numbers drop the decimal part (3.0 gives "3", 2.5 gives "2.5"); values
				// outside the int range fail the check and print in double form.
				int whole=(int)number;
				if (whole==number)
					return String.valueOf(whole);
				return String.valueOf(number);
			}
			if (val.isLogical())
				return String.valueOf(val.getLogical());
			// Errors and other non-text, non-number, non-boolean values give null.
			return null;
		}
		return null;
	}

	public String getFirstFilterValue() {
		return valueToString(criteria1.value);
	}

	public String getSecondFilterValue() {
		return valueToString(criteria2.value);
	}

	public int getFirstOperation() {
		return criteria1.operation;
	}

	public int getSecondOperation() {
		return criteria2.operation;
	}

	public boolean isAndOperation() {
		return isAndMode();
	}

	public boolean isTop() {
		return isTopMode();
	}

	public boolean isPercent() {
		return isPercentMode();
	}

	public int getTopValue() {
		return getTopCount();
	}

	protected class API extends CopyableBase implements AutoFilterColumn {
		private final short[] criteriaOps=new short[1];
		private final String[] criteriaStrs=new String[1];
		private StringParser parser;

		public final void getLock() {
			getSheet().getLock();
		}

		public final void releaseLock() {
			getSheet().releaseLock();
		}

		protected AutoFilterRecord getOwner() {
			return AutoFilterRecord.this;
		}

		public void apply(boolean fromTop,int amount,boolean inPercent) throws SheetException {
			// The amount is passed as plain digits, so it parses with operator code 2 and reaches
			// the top-N branch of the other apply; for example, 10 becomes "10".
			getLock();
			EOperator operator;
			if (fromTop)
				operator=inPercent?EOperator.eTop10Percent:EOperator.eTop10Items;
			else
				operator=inPercent?EOperator.eBottom10Percent:EOperator.eBottom10Items;
			apply(Integer.toString(amount),operator,(String)null);
			releaseLock();
		}

		// Splits a leading comparison operator from the criteria text; "=" when there is none.
		private void parseCriteria(String s,short[] ops,String[] strs) {
			if (parser==null) parser=new StringParser(getWorkbookGroup());
			// Default code 2; for example, ">=5" gives 6 and "5", while "abc" gives 2 and "abc".
			short j=2;
			parser.init(s);
			for (short i=0;i<operatorTokens.length;i++) {
				if (parser.clipToken(operatorTokens[i])) {
					j=operatorCodes[i];
					break;
				}
			}
			ops[0]=j;
			strs[0]=parser.getString(parser.m_nNext,parser.getNrCharsLeft());
		}

		public short getFilterOp(String s) {
			getLock();
			// Null or empty input gives operator 0, which setCriteriaPair treats as no second
			// criterion.
			if (s!=null && s.length()!=0) {
				parseCriteria(s,criteriaOps,criteriaStrs);
				short ret=criteriaOps[0];
				releaseLock();
				return ret;
			}
			releaseLock();
			return 0;
		}

		public String getFilterStr(String s) {
			getLock();
			if (s!=null && s.length()!=0) {
				parseCriteria(s,criteriaOps,criteriaStrs);
				String ret=criteriaStrs[0];
				releaseLock();
				return ret;
			}
			releaseLock();
			return null;
		}

		public void apply(String s1,EOperator op,String s2) throws SheetException {
			getLock();
			try {
			short o1=getFilterOp(s1);
			short o2=getFilterOp(s2);
			String c1=getFilterStr(s1);
			String c2=getFilterStr(s2);
			// AND/OR sets drop-down selection 3 and plain criteria; any other operator means top-N
			// and selection 2.
			if (op==EOperator.eAnd || op==EOperator.eOr) {
				boolean and=(op==EOperator.eAnd);
				getFilterModel().setSelection(3,true);
				setCriteriaPair(o1,c1,and,o2,c2);
			} else if (o1==2) {
				int n=10;
				// Empty text means 10; non-numeric text makes Integer.parseInt throw
				// NumberFormatException.
				if (c1!=null && c1.length()>0) n=Integer.parseInt(c1,10);
				// The exception is thrown while the lock is still held; the lock is released on
				// the way out.
				if (n<1 || n>500) throw new FormulaException(FormulaException.eGeneric);
				boolean fromTop=(op==EOperator.eTop10Items || op==EOperator.eTop10Percent);
				boolean inPercent=(op==EOperator.eTop10Percent || op==EOperator.eBottom10Percent);
				getFilterModel().setSelection(2,true);
				setTopFilter(fromTop,n,inPercent);
			} else throw new FormulaException(FormulaException.eGeneric);
			} finally {
				releaseLock();
			}
		}

		public void apply(String s) throws SheetException {
			// s1 only, with operator code 0 for the missing second criterion, so AND mode applies.
			apply(s,EOperator.eAnd,(String)null);
		}

		public String getCriteria1() {
			getLock();
			String ret=null;
			// Returns the display text from updateText, with the operator prefix included, such as
			// ">5".
			if (!getFirstCriteria().criteriaValue.isEmpty()) ret=getFirstCriteria().criteriaValue.m_text.toString();
			releaseLock();
			return ret;
		}

		public String getCriteria2() {
			getLock();
			String ret=null;
			if (!getSecondCriteria().criteriaValue.isEmpty()) ret=getSecondCriteria().criteriaValue.m_text.toString();
			releaseLock();
			return ret;
		}

		public EOperator getOperator() {
			getLock();
			EOperator ret=null;
			// Non-top-N filters map to AND/OR; top-N filters map to one of the four top/bottom
			// item/percent operators.
			if (!isTopTenFilter()) ret=isAndMode()?EOperator.eAnd:EOperator.eOr;
			else if (!isTopMode()) ret=isPercentMode()?EOperator.eBottom10Percent:EOperator.eBottom10Items;
			else ret=isPercentMode()?EOperator.eTop10Percent:EOperator.eTop10Items;
			releaseLock();
			return ret;
		}

		public String getName() {
			getLock();
			String ret=getOwner().getFindText();
			releaseLock();
			return ret;
		}

		public int getNumUniqueValues() {
			getLock();
			final int ret=getOwner().getUniqueCount();
			releaseLock();
			return ret;
		}

		public int getTop10Criteria() {
			getLock();
			int ret=topValue;
			releaseLock();
			return ret;
		}

		public String getUniqueValue(int n) {
			getLock();
			// Reads the list as last built, with no refresh, so n must be below the count
			// getNumUniqueValues reported; the formatting buffer is shared by the record.
			getItem(n).getFormattedText(formattedText,getWorkbookGroup());
			String ret=formattedText.toString();
			releaseLock();
			return ret;
		}

		public boolean isOn() {
			getLock();
			// Reads only showingAll, unlike isShowAll, which also treats empty criteria as showing
			// all.
			boolean isOn=!showingAll;
			releaseLock();
			return isOn;
		}

		public void showAll() throws SheetException {
			getLock();
			getOwner().showAll();
			releaseLock();
		}
	}
	public static class Array extends ObjectArray2 {
		private AutoFilterRecord[] items;

		@Override
		protected void setElements(Object[] arr) {
			super.setElements(arr);
			items=(AutoFilterRecord[])arr;
		}

		protected AutoFilterRecord getElement(int index) {
			return items[index];
		}

		public Array() {
			// The class lookup is done once and cached in the static field for later arrays.
			super(cachedClass!=null?cachedClass:(cachedClass=RangeParser.classForName("app.filter.AutoFilterRecord")));
		}
	}
	static Class cachedClass;
	final transient CellValue tempValue=new CellValue();
	final transient FormatBuffer formattedText=new FormatBuffer();
	
}
