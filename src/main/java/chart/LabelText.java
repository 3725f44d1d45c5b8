/*
 * Stores the text settings of one data label: a position code, type bit flags, a separator and
 * custom text. A null text means automatic text. Copying goes through newInstance and copy, which
 * take the four fields and remap the owning label to its copy. getDefaultPosition chooses a
 * position code from the label's series type. adjustFlags clears type bits that the chart cannot
 * show and sets bit 4 in their place.
 */
package chart;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class LabelText extends CopyableBase
{
    DataLabel label;
    public short m_sPosition;
    public short m_sType;
    public String m_separator;
    public String m_strText;

    LabelText(DataLabel dataLabel)
    {
        label = dataLabel;
    }

    protected LabelText(LabelText labeltext, CopyContext copycontext)
    {
        super(labeltext, copycontext);
    }

    @Override
    public ResettableCopyable newInstance(CopyContext copycontext)
    {
        return new LabelText(this, copycontext);
    }

    @Override
    public void copy(ValueComparable valuecomparable, CopyContext copycontext)
    {
        // The four value fields are copied as references. The label is then replaced by its copy
        // in the destination context.
        LabelText labeltext = (LabelText) valuecomparable;
        m_sType = labeltext.m_sType;
        m_sPosition = labeltext.m_sPosition;
        m_separator = labeltext.m_separator;
        m_strText = labeltext.m_strText;
        super.copy(valuecomparable, copycontext);
        label = (DataLabel) ChartValidator.getDstCopy(labeltext.label, copycontext);
    }

    /**
     * The owning label is not part of the comparison. Both string fields are compared with the
     * null-tolerant helpers below.
     */
    public boolean equals(LabelText labeltext)
    {
        return m_sPosition == labeltext.m_sPosition &&
                m_sType == labeltext.m_sType &&
                equalsSeparator(labeltext.m_separator) &&
                equalsText(labeltext.m_strText);
    }

    public boolean equalsSeparator(String s)
    {
        // Two nulls are equal, and a null is never equal to a non-null string; otherwise the
        // contents are compared.
        if(m_separator != null && s != null)
            return m_separator.equals(s);
        else
            return m_separator == s;
    }

    public boolean equalsText(String s)
    {
        if(m_strText != null && s != null)
            return m_strText.equals(s);
        else
            return m_strText == s;
    }

    public short getDefaultPosition()
    {
        // Maps the series type code to a default position code. Types 0 and 4 give 3 when the plot
        // group stacks and 1 otherwise. Type 13 gives -1. Any unlisted type falls to 8; for
        // example, type 9 returns 8.
        switch(label.getSeriesType())
        {
        case 0:
        case 4:
            return !label.getPlotGroup().doStack() ? (short) 1 : (short) 3;

        case 2:
        case 3:
        case 7:
        case 11:
        case 12:
            return 3;

        case 6:
            return 9;

        case 10:
            return 9;

        case 13:
            return -1;

        case 1:
        case 5:
        case 8:
        default:
            return 8;
        }
    }

    public void init()
    {
        m_sPosition = 0;
        m_sType = 0;
        m_separator = null;
        m_strText = null;
    }

    public void init(LabelText labeltext)
    {
        m_sType = labeltext.m_sType;
        m_sPosition = labeltext.m_sPosition;
        m_separator = labeltext.m_separator;
        m_strText = labeltext.m_strText;
    }

    public short getPosition()
    {
        return m_sPosition;
    }

    public String getText()
    {
        // When the label has a series, no text is returned. Otherwise the chart's formatted text
        // is passed through the label's valueToBuffer.
        if(label.hasSeries())
            return null;
        else
            return label.valueToBuffer(getChart().takeFormattedText()).toString();
    }

    public void setText(String s, boolean flag)
    {
        setTextDirect(s, flag);
        // If this text now equals the style held by the series' data label, the label's own style
        // is cleared. clearStyle then triggers label.updateChart.
        if(equals(label.getSeries().m_dataLabel.getStyleImpl()))
            label.clearStyle();
        clearStyle();
    }

    public void setTextDirect(String s, boolean flag)
    {
        // A true flag selects automatic text and stores null. Custom text on a type of 0 switches
        // the type to 4; for example, setTextDirect("Q1", false) turns type 0 into 4.
        m_strText = flag ? null : s;
        if(m_strText != null && m_sType == 0)
            m_sType = 4;
    }

    public boolean isAutoText()
    {
        return m_strText == null;
    }

    public void setType(short word0)
    {
        m_sType = word0;
    }

    Chart2 getChart()
    {
        return label.getChart();
    }

    void clearStyle()
    {
        label.updateChart();
    }

    void adjustFlags(short word0, short word1, boolean flag)
    {
        // size values are dropped when the chart has none
        if((m_sType & 0x10) != 0 && !getChart().usesSizeValues())
        {
            m_sType &= -17;
            m_sType |= 4;
        }
        if(isAxisType())
        {
            m_sType &= -9;
            m_sType |= 4;
        }
    }

    /** a label showing the value (bit 4) takes the number format linked to the data */
    boolean usesLinkedFormat()
    {
        return (m_sType & 4) != 0;
    }

    boolean isAxisType()
    {
        // Bit 8 counts only when the chart uses axes.
        return (m_sType & 8) != 0 && getChart().usesAxes();
    }
}
