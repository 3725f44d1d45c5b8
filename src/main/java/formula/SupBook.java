package formula;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import app.sheet.CopyOptions;
import app.sheet.Workbook;
import sheet.core.CopyContext;
import sheet.core.CopyableList;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.ValueComparable;

/**
 * A supporting book of the formula engine: a book that formulas refer to (the book itself, another
 * open book, a book known only by its name, or an add-in), with the sheets and the names used from
 * it, and the books whose formulas refer to it.
 */
public class SupBook extends HitResult {
	FormulaEngine engine;
	/** The open book, or null when it is known only by name or is an add-in. */
	public Workbook book;
	boolean addin;
	/** Set once loading an add-in class has been tried. */
	boolean linked;
	String name;
	CopyableList supSheets = new CopyableList(SupSheet.class);
	/** The names used from this book (DefinedNameRef). */
	CopyableList nameChars = new CopyableList(DefinedNameRef.class);
	private final List<Workbook> books = new ArrayList<Workbook>();
	/** The sheets an edit touched, or null for all of them. */
	private BitSet hitSheets;

	SupBook(FormulaEngine engine) {
		this.engine = engine;
	}

	@Override
	public ResettableCopyable newInstance(CopyContext context) {
		// A copy made for another book belongs to that book's engine; any other copy stays with
		// this engine.
		FormulaEngine fe = context instanceof CopyOptions
			? (FormulaEngine) ((CopyOptions) context).getDstBook().getCalcEngine()
			: engine;
		return new SupBook(fe);
	}

	/** An open book matches itself; any other by add-in flag and name, ignoring case. */
	@Override
	public int compare(ValueComparable other) {
		SupBook b = (SupBook) other;
		// When either side has an open book, only the same book object matches, so a book known by
		// name never equals an open book of the same name.
		if (book != null || b.book != null)
			return book == b.book && addin == b.addin ? 0 : 1;
		return addin == b.addin && sameName(name, b.name) ? 0 : 1;
	}

	@Override
	public void copy(ValueComparable other, CopyContext context) {
		SupBook b = (SupBook) other;
		addin = b.addin;
		linked = b.linked;
		name = b.name;
		CopyOptions options = context instanceof CopyOptions ? (CopyOptions) context : null;
		// A reference to the copied book itself follows it to the destination book. Any other open
		// book keeps its object.
		book = options != null && b.book == options.getSrcBook() ? options.getDstBook() : b.book;
		supSheets.copy(b.supSheets, context);
		nameChars.copy(b.nameChars, context);
	}

	private static boolean sameName(String a, String b) {
		// A null name matches only another null name.
		return a == null ? b == null : b != null && a.equalsIgnoreCase(b);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isAddin() {
		return addin;
	}

	/** Whether the name is a URL rather than a file path. */
	public boolean isURL() {
		return name != null && name.indexOf("://") > 0;
	}

	boolean matchesBook(Workbook book, boolean isAddin, String url) {
		if (addin != isAddin)
			return false;
		// As in compare, an open book on either side is matched by identity and the name is
		// ignored.
		if (book != null || this.book != null)
			return this.book == book;
		return sameName(name, url);
	}

	//--- books that refer to this one

	/** Records a book whose formulas refer to this one; true when it was not recorded yet. */
	boolean addBook(Workbook referrer) {
		// A null referrer is never recorded. Duplicates are found through the list's equals test.
		if (referrer == null || books.contains(referrer))
			return false;
		books.add(referrer);
		return true;
	}

	void removeBook(Workbook referrer) {
		books.remove(referrer);
	}

	int getBookCount() {
		return books.size();
	}

	Workbook getBookAt(int i) {
		return books.get(i);
	}

	//--- sheets

	public int getSupSheetCount() {
		return supSheets.getSize();
	}

	/** The sheet at index i, or null when there is none. */
	public SupSheet getSupSheet(int i) {
		// An index out of range gives null rather than an exception.
		return i >= 0 && i < supSheets.getSize() ? (SupSheet) supSheets.getObject(i) : null;
	}

	public String getSheetNameAt(int i) {
		SupSheet s = getSupSheet(i);
		return s == null ? null : s.sheetName;
	}

	/** The index of the sheet of that name, ignoring case, or -1. */
	int getSheetIndex(String sheetName) {
		for (int i = 0; i < supSheets.getSize(); i++) {
			SupSheet s = (SupSheet) supSheets.getObject(i);
			// Null entries are skipped. When two entries differ only in case, the first one wins.
			if (s != null && sameName(s.sheetName, sheetName))
				return i;
		}
		return -1;
	}

	int findSheetIndex(String sheetName) {
		return getSheetIndex(sheetName);
	}

	int getSheetIndexOrAdd(String sheetName) {
		int i = getSheetIndex(sheetName);
		if (i < 0)
			i = supSheets.add(new SupSheet(engine, sheetName));
		return i;
	}

	/** Takes the sheet names from the open book, keeping the position of each. */
	void refreshSheets(SharedContext group) {
		if (book == null)
			return;
		// Sheets are matched by position, not by name, so a moved or renamed sheet renames the
		// entry at its index. Entries past the book's sheet count are kept.
		int n = book.getSheetCount();
		for (int i = 0; i < n; i++) {
			String sheetName = book.getSheetImpl(i).getName();
			SupSheet s = getSupSheet(i);
			if (s == null)
				supSheets.add(new SupSheet(engine, sheetName));
			else
				s.sheetName = sheetName;
		}
	}

	/** Brings the name, the sheets and the names used from this book up to date. */
	void refresh(SharedContext group) {
		if (book != null)
			name = book.getName();
		// Sheets are refreshed before the names are resolved, so the names see the current sheet
		// list.
		refreshSheets(group);
		for (int i = 0; i < nameChars.getSize(); i++) {
			DefinedNameRef ref = getNameChar(i);
			// Entries without a name are left as they are.
			if (ref != null && ref.name != null)
				ref.resolve(group, this, false);
		}
	}

	//--- names

	public int getNameCount() {
		return nameChars.getSize();
	}

	public DefinedNameRef getNameChar(int i) {
		return (DefinedNameRef) nameChars.getObject(i);
	}

	/** The entry for a name of this book (on sheetIndex, or book-level for -1), added when new. */
	DefinedNameRef getSupNameOrAdd(SharedContext group, String name, int sheetIndex) {
		// ref is only a candidate. The entry returned is the one nameChars holds, which may be an
		// earlier equal entry.
		DefinedNameRef ref = new DefinedNameRef(engine);
		if (name != null)
			ref.bind(group, name, sheetIndex, sheetIndex >= 0, this);
		else {
			ref.sheetIndex = sheetIndex;
			// With no name, only the scope is set; any index of 0 or more makes it sheet-level.
			ref.scoped = sheetIndex >= 0;
		}
		return (DefinedNameRef) nameChars.makeNew(ref);
	}

	//--- hits of an edit

	/** Marks this book hit or not, and the sheets of it the edit touched (null for all). */
	public boolean setHit(boolean hit, BitSet sheets) {
		// The sheet set is stored even when hit is false.
		hitSheets = sheets;
		return setHit(hit);
	}

	/** Whether an edit hit this book on any sheet from first to last; -2 stands for the book. */
	boolean isHit(int first, int last) {
		if (!m_bHit)
			return false;
		// first == -2 asks about the book itself. Any other negative first is never hit.
		if (first == -2)
			return true;
		if (first < 0)
			return false;
		if (hitSheets == null)
			return true;
		// For example, with only sheet 3 hit, first 2 and last 4 is a hit. When last < first the
		// loop does not run and the answer is false.
		for (int i = first; i <= last; i++)
			if (hitSheets.get(i))
				return true;
		return false;
	}

	public RWExternalBook getRWExternalBook() {
		return new RWExternalBook(this);
	}

	/** Fills a book known by name from what a file says of it. */
	public static class RWExternalBook {
		private final SupBook supBook;

		RWExternalBook(SupBook supBook) {
			this.supBook = supBook;
		}

		public SupBook getSupBook() {
			return supBook;
		}

		public void setName(String name) {
			supBook.setName(name);
		}

		public void addSheets(List<String> sheetNames) {
			for (String s : sheetNames)
				supBook.getSheetIndexOrAdd(s);
		}

		public void addNames(SharedContext group, List<String> names) {
			for (String s : names)
				supBook.getSupNameOrAdd(group, s, -1);
		}
	}
}
