/*
 * Turns a linked list of tokens back into formula text. unparse sets the locale resources and the
 * list and array separators from the settings, then walks from startToken. Each token writes into
 * the shared buffer stack at and above m_iBuf, and the parentheses count the token reports is
 * wrapped around m_bufs[m_iBuf]. The text left in m_bufs[m_iBuf] after the last token is returned.
 */
package formula;

import app.sheet.TokenIterator;
import app.sheet.UnparsableToken;
import sheet.core.CellValue;
import sheet.core.LocaleUtils;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;

public class FormulaUnparser extends TokenParseState
{
  public MutableText[] m_bufs;
  public FormulaEngine m_calcEngine;
  public int m_iBuf;
  public NumberFormatSettings m_bli;
  public int m_flags;
  public LocalizedStrings m_rsc;

  public char m_chListSep;
  /** The character delimiting columns in a constant array. */
  public char m_chArrayColSep;
  /** The character delimiting rows in a constant array. */
  public char m_chArrayRowSep;

  /**
   * One-element copy of m_chListSep, kept in step with it by unparse.
   */
  public char[] m_listSepAsArray = new char[1];

  public UnparsableToken m_defaultGrouping;

  public TokenIterator m_indexExtension;

  public CellValue m_val;

  public MutableText unparse(int iBuf, NumberFormatSettings settings, int flags, UnparsableToken eparsep)
  {
    m_bli = settings;
    m_flags = flags;
    m_defaultGrouping = eparsep;

    // m_rsc stays null for internal UI locales; otherwise it holds the localized strings for the
    // UI locale.
    m_rsc = LocaleUtils.isAnyInternalLocale(settings.m_lcidUI) ? null :
      LocalizedStrings.getResources(m_calcEngine.m_group, settings.m_lcidUI);

    if (!LocaleUtils.isAnyInternalLocale(m_bli.m_lcidFormat))
    {
      m_listSepAsArray[0] = m_chListSep = m_bli.m_ctListSeparator.m_ch;
      m_chArrayColSep = m_bli.m_ctArrayColSeparator.m_ch;
      m_chArrayRowSep = m_bli.m_ctArrayRowSeparator.m_ch;
    }
    else
    {
      // internal locale uses the default separators
      m_listSepAsArray[0] = m_chArrayColSep = m_chListSep = ',';
      m_chArrayRowSep = ';';
    }

    m_iBuf = iBuf;

    Token token = startToken;
    for (;;)
    {
      // The slot above the top is cleared before each token, since a token that pushes text
      // appends into m_bufs[++m_iBuf].
      m_bufs[m_iBuf + 1].clear();
      token.unparse(this);

      // Each count wraps the current top once, so a count of 2 turns A1+B1 into ((A1+B1)).
      for (int groupCount = token.getUnparseParens(); groupCount > 0; groupCount--)
      {
        MutableText buf = m_bufs[m_iBuf];

        buf.insert('(', 0);
        buf.append(')');
      }
      token = token.m_next;
      if (token == null)
        break;
    }
    return (m_bufs[m_iBuf]);
  }

  public void setIndexExtension(TokenIterator tokens)
  {
    m_indexExtension = tokens;
  }

  FormulaUnparser cachedInstance;

  FormulaUnparser(FormulaEngine calcEngine, MutableText[] bufs)
  {
    m_calcEngine = calcEngine;
    m_bufs = bufs;

    (m_val = new CellValue()).makeEmptyText(0);
  }
}
