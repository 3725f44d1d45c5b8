/*
 * Chart-wide default label with no parent label. It clones the model's default font and turns off
 * word and character wrap after the base init.
 */
package chart;

import app.richtext.Font;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class DefaultLabel extends AbstractLabel
{
  DefaultLabel(Chart2 chartModel)
  {
    super(chartModel);
  }

  public ResettableCopyable sharedNewInstance(CopyContext context)
  {
    // Creating this label through shared copying throws, while sharedCopy still copies into an
    // existing instance.
    throw new UnsupportedOperationException();
  }

  public void sharedCopy(ValueComparable other, CopyContext context)
  {
    super.sharedCopy(other, context);
  }

  public void init(boolean bAdd, boolean bClear)
  {
    super.init(bAdd, bClear);
    this.m_line.set(1, 12, 30, false);
    this.m_textStyle.setWordWrap(false);
    this.m_textStyle.setCharacterWrap(false);
  }

  public boolean isDefaultFont()
  {
    return false;
  }

  public Font getDefaultFont()
  {
    return cloneFont(getModelSource().getDefaultFont());
  }

  int getDefaultFontColorIndex()
  {
    return 23;
  }

  AbstractLabel getParentLabel()
  {
    return null;
  }
}
