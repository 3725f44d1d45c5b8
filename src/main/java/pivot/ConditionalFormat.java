package pivot;

import app.sheet.CellStyle;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * The formatting a pivot range applies to the cells one of its rules selects: a cell style of the
 * range's sheet, the rule it belongs to, and the inside borders between the selected cells.
 */
public class ConditionalFormat extends CellStyle implements PivotRule.Data
{
    private final PivotRangeImpl pivotRange;

    /**
     * May be null, and copy keeps it null.
     */
    private PivotRule rule;

    /**
     * Set when the format was entered by the user instead of coming from the table style.
     */
    private boolean customFormat;

    /**
     * The inside border flags are stored apart from the style and color bytes, and copy transfers
     * each of them.
     */
    private boolean horizontalInsideBorderDefined;
    private boolean verticalInsideBorderDefined;
    private byte horizontalBorderStyle;
    private byte horizontalBorderColor;
    private byte verticalBorderStyle;
    private byte verticalBorderColor;

    public ConditionalFormat(PivotRangeImpl pivotRange)
    {
        // The style is created on the range's sheet, so the format always belongs to the same
        // sheet as its range.
        super(pivotRange.getSheet());
        this.pivotRange = pivotRange;
    }

    @Override
    public ResettableCopyable newInstance(CopyContext ctx)
    {
        // The new instance is bound to the destination copy of the pivot range, not the source
        // range, so a copied format never points back into the source table.
        return new ConditionalFormat((PivotRangeImpl) pivotRange.getDstCopy(ctx));
    }

    @Override
    public void copy(ValueComparable source, CopyContext ctx)
    {
        ConditionalFormat src = (ConditionalFormat) source;
        // The inherited cell style is copied first, then this class's own flags and border bytes.
        super.copy(source, ctx);
        customFormat = src.customFormat;
        horizontalInsideBorderDefined = src.horizontalInsideBorderDefined;
        verticalInsideBorderDefined = src.verticalInsideBorderDefined;
        horizontalBorderStyle = src.horizontalBorderStyle;
        horizontalBorderColor = src.horizontalBorderColor;
        verticalBorderStyle = src.verticalBorderStyle;
        verticalBorderColor = src.verticalBorderColor;
        // The rule is mapped to its copy, when it has one in this context.
        rule = src.rule != null ? (PivotRule) src.rule.getDstCopy(ctx) : null;
    }

    public PivotRangeImpl getPivotRange()
    {
        return pivotRange;
    }

    public PivotRule getRule()
    {
        return rule;
    }

    public void setRule(PivotRule rule)
    {
        this.rule = rule;
    }

    public boolean hasCustomFormat()
    {
        return customFormat;
    }

    public void setHasCustomFormat(boolean customFormat)
    {
        this.customFormat = customFormat;
    }

    public void setHorizontalInsideBorderDefined(boolean defined)
    {
        horizontalInsideBorderDefined = defined;
    }

    public void setIsVerticalInsideBorderDefined(boolean defined)
    {
        verticalInsideBorderDefined = defined;
    }

    public void setHorizontalBorderStyle(byte style)
    {
        horizontalBorderStyle = style;
    }

    public void setHorizontalBorderColor(byte color)
    {
        horizontalBorderColor = color;
    }

    public void setVerticalBorderStyle(byte style)
    {
        verticalBorderStyle = style;
    }

    public void setVerticalBorderColor(byte color)
    {
        verticalBorderColor = color;
    }
}
