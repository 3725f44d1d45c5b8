/*
 * Holds one spreadsheet cell's content: a value, optional rich-text font runs, an optional
 * formula, a value-format index, and word-wrap and 123-prefix flags. clear() resets all of these
 * to their defaults, and the no-argument constructor calls it. copy() fills an existing entry from
 * another, cloning the value, runs and formula through the copy context.
 */
package app.sheet;

import app.richtext.FontRuns;
import sheet.core.CellValue;
import sheet.core.CopyableBase;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class CellEntry extends CopyableBase
{
public CellValue m_value;
public FontRuns m_runs;
public ResolvableFormula m_formula;
/**
 * -1 is the reset value that clear() restores; only slot 0 of this single-element array is ever
 * read or written.
 */
public short[] m_valueFormatIndex = new short[]{ -1};
public boolean m_b123Prefix;
public boolean m_bWordWrap;
protected CellEntry(CellEntry c, CopyContext ctx)
{
    super(c, ctx);
    m_value = new CellValue();
}
public CellEntry()
{
    m_value = new CellValue();
    clear();
}


@Override
public void clear()
{
    if (m_value == null)
        m_value = new CellValue();
    m_value.clear();
    m_runs = null;
    m_formula = null;
    m_valueFormatIndex[0] = -1;
    m_bWordWrap = false;
    m_b123Prefix = false;
}



@Override
public ResettableCopyable newInstance(CopyContext ctx)
{
        return new CellEntry();
}

@Override
public void copy(ValueComparable src, CopyContext ctx)
{
    CellEntry that;
CopyOptions
        co;

    that = (CellEntry)src;
    co = CopyOptions.getCopyInfo(ctx, null);
    m_value.copy(that.m_value, co);
    m_runs = (FontRuns)CopyUtil.clone(that.m_runs, ctx);
    // The formula is cloned only when the source has one, so a formula-less source leaves this
    // entry with none.
    m_formula = that.isFormula() ? that.m_formula.clone(co) : null;
    m_b123Prefix = that.m_b123Prefix;
    m_bWordWrap = that.m_bWordWrap;
    m_valueFormatIndex[0] = that.m_valueFormatIndex[0];
}




public void moveValue(SheetCell cell)
{
    cell.setEntry(this);
    m_value.clear();
}

public CellValue getValue() { return m_value; }
public short getValueFormatIndex() { return m_valueFormatIndex[0]; }
public ResolvableFormula getFormula() { return m_formula; }
public void setFormula(ResolvableFormula formula)
{
    // Passing the entry's current formula changes nothing; any other formula, including null,
    // first wipes the value, runs, format index and flags via clear().
    if (formula != m_formula)
    {
        clear();
        m_formula = formula;
    }
}
public boolean isFormula() { return m_formula != null; }
public boolean is123Prefix() { return m_b123Prefix; }
public boolean isWordWrap() { return m_bWordWrap; }

}
