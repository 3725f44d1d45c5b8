/*
 * Keeps a chart series whose values come from a formula, with the evaluated result held in a
 * DataCache obtained from the owning workbook's calc engine. Changes only mark the series dirty,
 * and each reader calls refreshIfDirty first, so the formula is evaluated lazily, at most once per
 * invalidation. Copies are built through the copy constructor and copy, which map the owner
 * through the copy context.
 */
package app.sheet;

import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

public class FormulaSeries
    extends SeriesFormula
    implements FormulaHolder
{
    /**
     * Set by invalidate and cleared by refreshIfDirty once the cache has been recomputed.
     */
    boolean dirty;

    short state;

    private final DataCache cache;

    private final SheetObject owner;

    public final boolean hasChangeCount()
    {
	return false;
    }

    public void setLastChangeCount(int changeCount)
    {
    }

    protected FormulaSeries(FormulaSeries source, CopyContext context)
    {
	super(source, context);
	// The owner must be assigned before the next line, because calcEngine() reaches the engine
	// through it.
	owner = (SheetObject) CopyUtil.getDstCopy(source.owner, context);
	cache = calcEngine().getValue();
    }

    FormulaSeries(SheetObject owner)
    {
	this.owner = owner;
	cache = calcEngine().getValue();
	clear();
    }

    @Override
    public void clear()
    {
	super.clear();
	if (cache != null) {
	    cache.setEmpty();
	}
	state = 1;
	invalidate();
    }

    @Override
    public ResettableCopyable newInstance(CopyContext context)
    {
	return new FormulaSeries(this, context);
    }

    @Override
    public void copy(ValueComparable value,
	    CopyContext context)
    {
	FormulaSeries other = (FormulaSeries) value;
	state = other.state;
	super.copy(other, context);
	cache.copy(other.cache);
	// Marking the copy dirty makes the next read re-evaluate the copied formula rather than rely
	// only on the copied cache.
	invalidate();
    }

    void refreshIfDirty()
    {
	if (dirty) {
	    // The flag is cleared only after recomputation, so every reader below sees the fresh
	    // cache.
	    recomputeFormula();
	    dirty = false;
	}
    }

    CalcEngine calcEngine()
    {
	return owner.getSheet().m_book.getCalcEngine();
    }

    public int getCol1()
    {
	refreshIfDirty();
	return cache.getCol1();
    }

    CellValue getDataPointAt(int index)
    {
	// Uses the owner's plot-visible-values-only setting to pick which points count.
	return getDataPoint(index, owner.getPlotVisibleValuesOnly());
    }

    CellValue getDataPoint(int index, boolean visibleOnly)
    {
	refreshIfDirty();
	return cache.getDataPoint(index, visibleOnly, true);
    }

    public int getDataPointCountInRows()
    {
	refreshIfDirty();
	return cache.getDataPointCount(owner.getPlotVisibleValuesOnly(), true);
    }

    public void putDataPoint(double d)
	    throws SheetException
    {
	refreshIfDirty();
	cache.putDataPoint(d);
    }

    public int getRow1()
    {
	refreshIfDirty();
	return cache.getRow1();
    }

    public void invalidate()
    {
	dirty = true;
    }

    void recomputeFormula()
    {
	if (isFormula()) {
	    // Evaluates against this series' sheet at origin 0, 0; a series without a formula keeps a
	    // text cache but empties any other cache.
	    cache.copy(calcEngine().evaluate(m_formula, getSheet(), 0, 0, false));
	} else if (!cache.isText()) {
	    cache.setEmpty();
	}
    }

    @Override
    public void setFormula(ResolvableFormula formula)
    {
	super.setFormula(formula);
	// The cache is emptied and the series marked dirty, so the next read evaluates the new
	// formula.
	cache.setEmpty();
	invalidate();
    }

    @Override
    public ResolvableFormula getFormula()
    {
	return m_formula;
    }

    public Sheet getSheet() {
	return owner.getSheet();
    }

    public ResolvableFormula swapFormula(ResolvableFormula formula)
    {
	// Unlike setFormula, this neither empties the cache nor marks the series dirty; the previous
	// formula is returned so it can be put back.
	ResolvableFormula previous = m_formula;
	m_formula = formula;
	return previous;
    }
}
