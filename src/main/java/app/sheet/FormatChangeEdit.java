/*
 * Applies one number format across a range through RangeFormatter. Changed formats get the stored
 * spec and are flagged as using it; unchanged formats only get the flag.
 */
package app.sheet;

import sheet.core.NumberFormatSpec;

class FormatChangeEdit extends RangeFormatter
{
    FormatChangeEdit(Sheet pd, CellRange2 fiv, NumberFormatSpec bFormat)
    {
        super(pd,fiv);
        m_bUseFormat = bFormat;
    }

    @Override
    public void changeFormat(CellFormat pFormat)
    {
        pFormat.m_valueFormat = m_bUseFormat;
        pFormat.m_bUseFormat = true;
    }

    /**
     * Leaves the value format as it is but still sets the flag.
     */
    @Override
    public void dontChangeFormat(CellFormat pFormat)
    {
        pFormat.m_bUseFormat = true;
    }
    NumberFormatSpec m_bUseFormat;
}
