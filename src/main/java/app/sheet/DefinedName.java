package app.sheet;

import formula.Operand;
import sheet.core.CopyContext;
import sheet.core.LegacyIndexed;
import sheet.core.NumberFormatSettings;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * A name of a book: its text, the sheet it is local to (null for a name of the whole book), its
 * formula and the flags the file formats keep for it. Built-in names (Print_Area, Criteria, ...)
 * are stored under their plain English text.
 */
public class DefinedName extends LegacyIndexed implements FormulaHolder
{
	/**
	 * The built-in names by their code.
	 */
	private static final String[] builtInNames = {
		"Consolidate_Area", "Auto_Open", "Auto_Close", "Extract", "Database", "Criteria",
		"Print_Area", "Print_Titles", "Recorder", "Data_Form", "Auto_Activate", "Auto_Deactivate",
		"Sheet_Title", "_FilterDatabase"
	};

	private final Workbook book;

	private String name;

	/** The sheet the name is local to; null for a name of the whole book. */
	public Sheet m_sheet;

	/** The formula the name stands for; null when it has none. */
	public ResolvableFormula m_formula;

	/** The value the recalculation gave the name. */
	public Operand m_value;

	// flags kept by the file formats
	public boolean invalid;
	public boolean hidden;
	public boolean function;
	public boolean vbaProcedure;
	public boolean macro;
	public boolean complexFormula;
	public boolean builtIn;
	public short functionGroup;
	public byte keyboardShortcut;

	/** Set while a sheet copy drops the name. */
	boolean deleted;

	// parameter query names
	public boolean m_bParameter;
	public boolean m_bStripped;
	public short m_nParameterType;
	public boolean m_bFlag4096;
	public boolean m_bFlag1024;
	public boolean m_bMarked;

	private int lastChangeCount;
	private int lastChangeCountChecked;

	public DefinedName(Workbook book)
	{
		this.book = book;
	}

	protected DefinedName(DefinedName src, CopyOptions options)
	{
		this(src.book);
		copyFrom(src, options);
	}

	/**
	 * The text of a built-in name.
	 *
	 * @param code    the built-in code, 0 Consolidate_Area to 13 _FilterDatabase
	 */
	public static String builtInName(int code)
	{
		// Codes outside 0-13 give null.
		return code >= 0 && code < builtInNames.length ? builtInNames[code] : null;
	}

	public static String builtInName(short code)
	{
		return builtInName((int) code);
	}

	/**
	 * True when the text is one of the built-in names.
	 */
	static boolean isBuiltInName(String text)
	{
		// The comparison ignores case. A null text matches nothing, because equalsIgnoreCase(null)
		// is false.
		for (String s : builtInNames)
			if (s.equalsIgnoreCase(text))
				return true;
		return false;
	}

	public Workbook getBook()
	{
		return book;
	}

	public String getName()
	{
		return name;
	}

	/** The name as stored, without any sheet qualification. */
	public String getNameDirect()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
		// setName can only set builtIn, never clear it. initName replaces the flag.
		if (isBuiltInName(name))
			builtIn = true;
	}

	/**
	 * Sets the text of a new name.
	 *
	 * @param name      the text
	 * @param checkBuiltIn  marks the name built-in when the text is one of the built-in names
	 */
	public void initName(String name, boolean checkBuiltIn)
	{
		this.name = name;
		builtIn = checkBuiltIn && isBuiltInName(name);
	}

	/** The index of the sheet the name is local to, or -1 for a name of the whole book. */
	public int getSheetNumber()
	{
		// Returns -1 for a name of the whole book.
		return m_sheet == null ? -1 : m_sheet.getSheetNumber();
	}

	/**
	 * True when the name is written the same, ignoring case, and has the given scope.
	 */
	public boolean matches(String text, Sheet sheet)
	{
		// A name marked deleted never matches here. matchesDirect ignores that flag.
		return !deleted && matchesDirect(text, sheet);
	}

	public boolean matchesDirect(String text, Sheet sheet)
	{
		// Scope is compared by identity, so a name of the whole book matches only when sheet is
		// null.
		return m_sheet == sheet && name != null && name.equalsIgnoreCase(text);
	}

	/**
	 * The name that a reference from the given sheet means: the sheet's own name of the same
	 * text when it has a formula, else this one.
	 */
	public DefinedName getBestDefinedName(Sheet sheet)
	{
		DefinedName best = book.findBestDefinedName(name, sheet);
		return best != null ? best : this;
	}

	public boolean isBuiltIn()
	{
		return builtIn;
	}

	public void setBuiltIn(boolean builtIn)
	{
		this.builtIn = builtIn;
	}

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	public void setFunction(boolean function)
	{
		this.function = function;
	}

	public void setFunctionGroup(int group)
	{
		functionGroup = (short) group;
	}

	public void setProc(boolean proc)
	{
		vbaProcedure = proc;
	}

	public boolean isParameter()
	{
		return m_bParameter;
	}

	public boolean isStripped()
	{
		return m_bStripped;
	}

	public short getType()
	{
		return m_nParameterType;
	}

	/**
	 * A name used as the operand of an intersection must be put in parentheses when its formula
	 * is a union of several references, so its commas are not read as separate arguments.
	 */
	public boolean requiresParens()
	{
		// Formulas that are not FormulaRef are never put in parentheses.
		if (!(m_formula instanceof formula.FormulaRef))
			return false;
		// 16 is the union operator, the list comma
		for (formula.Token t = ((formula.FormulaRef) m_formula).m_firstToken; t != null; t = t.m_next)
			if (t.m_eToken == 16)
				return true;
		return false;
	}

	// ---- the formula

	public ResolvableFormula getFormula()
	{
		return m_formula;
	}

	public void setFormula(ResolvableFormula formula)
	{
		m_formula = formula;
		// a new formula bumps the change count, so the formulas using the name see it
		lastChangeCount = book.m_relatedBooks.getNewChangeCount();
	}

	public void clearFormula()
	{
		// Unlike setFormula, this leaves the change count unchanged.
		m_formula = null;
		m_value = null;
	}

	/**
	 * The formula as text, relative to the given cell; an empty text when the name has none.
	 */
	public String getFormula(Workbook wb, int row, int col, NumberFormatSettings settings)
	{
		if (m_formula == null)
			return "";
		return wb.getCalcEngine().unparse(m_formula, wb, m_sheet, row, col, settings).toString();
	}

	/**
	 * Fills the region with the areas the formula refers to; the region is cleared when the
	 * formula refers to none.
	 */
	public void getReferencedRegion(Sheet sheet, CellRegion region)
	{
		region.clear();
		if (m_formula == null)
			return;
		// The formula is evaluated relative to row 0, col 0. A null result leaves the region
		// cleared.
		DataCache result = book.getCalcEngine().evaluate(m_formula, sheet, 0, 0, false);
		if (result == null)
			return;
		if (!result.getRegion(region))
		{
			// When the result is not a region, a single area is tried. If that fails too, the
			// region stays empty.
			CellRange2 area = new CellRange2();
			if (result.getArea(area))
				region.set(result.getSheet(), area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
		}
	}

	// ---- FormulaHolder

	public Sheet getSheet()
	{
		return m_sheet;
	}

	public ResolvableFormula swapFormula(ResolvableFormula newFormula)
	{
		ResolvableFormula old = m_formula;
		// The formula is swapped without touching the change count or the value.
		m_formula = newFormula;
		return old;
	}

	public boolean hasChangeCount()
	{
		return true;
	}

	public int getLastChangeCount()
	{
		return lastChangeCount;
	}

	public void setLastChangeCount(int value)
	{
		lastChangeCount = value;
	}

	public int getLastChangeCountChecked()
	{
		return lastChangeCountChecked;
	}

	/** Records the change count the last check of the name saw. */
	public void setLastChangeCountChecked(int value)
	{
		lastChangeCountChecked = value;
	}

	// ---- copying

	public DefinedName clone(CopyOptions options)
	{
		return new DefinedName(this, options);
	}

	private void copyFrom(DefinedName src, CopyOptions options)
	{
		name = src.name;
		m_sheet = src.m_sheet;
		// With null options the source formula object is shared, not cloned. deleted, m_bMarked
		// and lastChangeCountChecked are not copied.
		m_formula = src.m_formula == null ? null
			: options != null ? src.m_formula.clone(options) : src.m_formula;
		m_value = src.m_value;
		invalid = src.invalid;
		hidden = src.hidden;
		function = src.function;
		vbaProcedure = src.vbaProcedure;
		macro = src.macro;
		complexFormula = src.complexFormula;
		builtIn = src.builtIn;
		functionGroup = src.functionGroup;
		keyboardShortcut = src.keyboardShortcut;
		m_bParameter = src.m_bParameter;
		m_bStripped = src.m_bStripped;
		m_nParameterType = src.m_nParameterType;
		m_bFlag4096 = src.m_bFlag4096;
		m_bFlag1024 = src.m_bFlag1024;
		lastChangeCount = src.lastChangeCount;
	}

	public ResettableCopyable newInstance(CopyContext ctx)
	{
		return new DefinedName(book);
	}

	public void copy(ValueComparable src, CopyContext ctx)
	{
		// Any context that is not CopyOptions shares the source's formula.
		copyFrom((DefinedName) src, ctx instanceof CopyOptions ? (CopyOptions) ctx : null);
	}

	@Override
	public int compare(ValueComparable obj)
	{
		DefinedName other = (DefinedName) obj;
		// Names of different scope always give 1, so the order holds only within one scope. Within
		// a scope the order ignores case.
		if (other.m_sheet != m_sheet)
			return 1;
		if (name == null || other.name == null)
			return name == other.name ? 0 : 1;
		return name.compareToIgnoreCase(other.name);
	}

	@Override
	public int hashCode()
	{
		// The name is upper-cased so names that differ only in case hash alike. The scope does not
		// take part in the hash.
		return name == null ? 0 : name.toUpperCase().hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
