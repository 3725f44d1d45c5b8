/*
 * Builds a fixed set of pivot formatting rules in the constructor. After the base is set up, 31
 * private builders run once each. Each builder asks a static PivotRule factory for one rule over
 * getPivotRange(), attaches a ConditionalFormat, sets area flags and at most one ItemRangeRule
 * filter, then passes the rule to addRule. The constructor's call order is therefore the order in
 * which rules reach addRule. Three one-argument helpers wrap createColoredStyle with fixed size
 * and colors and vary only the alignment; the zero-argument addFilter and all are separate rule
 * builders that share those names.
 */
package melrotix;

import pivot.ConditionalFormat;
import pivot.ItemRangeRule;
import pivot.PivotRule;
import pivot.MelroTixFactory;
import pivot.PivotViewSettings;

public class MelroTixBuilder extends MelroTixFactory {
    public MelroTixBuilder(PivotViewSettings settings) {
        // The flags and the blank-line mode go to MelroTixFactory before any rule is added,
        // because every builder relies on getPivotRange from the base.
        super(settings, true, false, EBlankLines.all);

        // Each call adds exactly one rule, so moving a line changes where that rule falls in the
        // addRule sequence. Paired builders such as setPartialCol1 and setPartialCol2 are not
        // adjacent here, so keep the order as written.
        automatic();
        black();
        createBlankColumnHeaderRule();
        createDataItemsRule();
        createEmptyAreaRule();
        dashed();
        gray();
        left();
        lightGray();
        none();
        createPivotRangeRule();
        createTopLeftRule();
        darkGray();
        normal();
        right();
        setColumnGrandTotal();
        setData();
        setIndentedHeading();
        setNoData();
        setNoHeader();
        setPartialCol1();
        setRowGrandTotal();
        thin();
        setPartialCol2();
        white();
        thinBorderRule();
        addFilter();
        all();
        plainThinBorderRule();
        dashedGrayDataRule();
        createPositionalFieldTitleRule();
    }

    /**
     * Normal-size gray text on an automatic background. setNoHeader and addFilter pass
     * EHorzAlign.left, while thin and dashedGrayDataRule pass none.
     */
    private ConditionalFormat grayFontFormat(EHorzAlign align) {
        return createColoredStyle(EFontSize.normal,
                EFontColor.gray,
                EBackgroundColor.automatic,
                align);
    }

    /**
     * Normal-size white text on a black background. For example, addFilter(EHorzAlign.right)
     * becomes createColoredStyle(normal, white, black, right), the format used by
     * createPivotRangeRule and normal. Most callers pass EHorzAlign.none.
     */
    private ConditionalFormat addFilter(EHorzAlign align) {
        return createColoredStyle(EFontSize.normal,
                EFontColor.white,
                EBackgroundColor.black,
                align);
    }

    /**
     * Automatic text color on a light gray background. setData and white use the left alignment,
     * and the zero-argument all uses none.
     */
    private ConditionalFormat all(EHorzAlign align) {
        return createColoredStyle(EFontSize.normal,
                EFontColor.automatic,
                EBackgroundColor.lightGray,
                align);
    }

    /**
     * Top-left rule with the factory flag false, styled white on black with no alignment and no
     * further flags.
     */
    private void automatic() {
        PivotRule rule = PivotRule.createTopLeftRule(getPivotRange(), false);
        rule.setData(addFilter(EHorzAlign.none));
        addRule(rule);
    }

    /**
     * Whole-range rule that keeps data cells (noData false) but excludes headers (noHeader true),
     * styled with the base's oriented default format.
     */
    private void black() {
        PivotRule rule = PivotRule.createPivotRangeRule(getPivotRange());
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(createOrientedDefaultStyle());
        addRule(rule);
    }

    /**
     * Positional field-title rule. This builder and createDataItemsRule below differ only in the
     * short first argument, 1 here and 2 there; both pass 15 and use unaligned white on black.
     */
    private void createBlankColumnHeaderRule() {
        PivotRule rule = PivotRule.createPositionalFieldTitleRule(getPivotRange(), (short) 1, 15);
        rule.setData(addFilter(EHorzAlign.none));
        addRule(rule);
    }

    private void createDataItemsRule() {
        PivotRule rule = PivotRule.createPositionalFieldTitleRule(getPivotRange(), (short) 2, 15);
        rule.setData(addFilter(EHorzAlign.none));
        addRule(rule);
    }

    /**
     * Builds a blank-column-header rule with the factory flag false and the same white-on-black
     * style as the two rules before it.
     */
    private void createEmptyAreaRule() {
        PivotRule rule = PivotRule.createBlankColumnHeaderRule(getPivotRange(), false);
        rule.setData(addFilter(EHorzAlign.none));
        addRule(rule);
    }

    /**
     * Empty-area rule for the short argument 2, with data excluded and right-aligned white on
     * black. createPositionalFieldTitleRule targets the same area with the opposite choice,
     * keeping data and excluding headers.
     */
    private void createPivotRangeRule() {
        ConditionalFormat format = addFilter(EHorzAlign.right);
        PivotRule rule = PivotRule.createEmptyAreaRule(getPivotRange(), (short) 2);
        rule.setNoData(true);
        rule.setData(format);
        addRule(rule);
    }

    /**
     * Counterpart of createPivotRangeRule over the same empty area (2): data kept, headers
     * excluded, and an aligned style in place of white on black.
     */
    private void createPositionalFieldTitleRule() {
        // A null first argument is passed to createAlignedStyle.
        ConditionalFormat format = createAlignedStyle(null, EHorzAlign.normal);
        PivotRule rule = PivotRule.createEmptyAreaRule(getPivotRange(), (short) 2);
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(format);
        addRule(rule);
    }

    /**
     * Data-items rule with the factory's second flag true, row grand totals on and data excluded,
     * styled left-aligned white on black. darkGray builds the same rule but keeps data, excludes
     * headers and uses no alignment.
     */
    private void createTopLeftRule() {
        ConditionalFormat format = addFilter(EHorzAlign.left);
        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), false, true, false);
        rule.setNoData(true);
        rule.setRowGrandTotal(true);
        rule.setData(format);
        addRule(rule);
    }

    private void darkGray() {
        ConditionalFormat format = addFilter(EHorzAlign.none);
        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), false, true, false);
        rule.setNoHeader(true);
        rule.setNoData(false);
        rule.setRowGrandTotal(true);
        rule.setData(format);
        addRule(rule);
    }

    /**
     * Column-grand-total data-items rule with data excluded. gray is its counterpart, which keeps
     * data, excludes headers and uses an aligned style.
     */
    private void dashed() {
        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), false, false, false);
        rule.setNoData(true);
        rule.setColumnGrandTotal(true);
        rule.setData(addFilter(EHorzAlign.none));
        addRule(rule);
    }

    private void gray() {
        ConditionalFormat format = createAlignedStyle(null, EHorzAlign.normal);
        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), false, false, false);
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setColumnGrandTotal(true);
        rule.setData(format);
        addRule(rule);
    }

    /**
     * left and none share the filter arguments 2, 15, 15 but end in 8191 here and 8190 there. They
     * also differ in flags: this one excludes data, while none keeps data and excludes headers.
     */
    private void left() {
        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), false, false, false);
        rule.setNoData(true);
        rule.setData(addFilter(EHorzAlign.none));
        rule.addFilter(new ItemRangeRule((short) 2, 15, 15, 8191));
        addRule(rule);
    }

    /**
     * Same filter as normal (2, 8, 15, 1). This rule keeps data and excludes headers with the
     * oriented default style, whereas normal excludes data and uses right-aligned white on black.
     */
    private void lightGray() {
        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), false, false, false);
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(createOrientedDefaultStyle());
        rule.addFilter(new ItemRangeRule((short) 2, 8, 15, 1));
        addRule(rule);
    }

    private void none() {
        ConditionalFormat format = createAlignedStyle(null, EHorzAlign.normal);
        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), false, false, false);
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(format);
        rule.addFilter(new ItemRangeRule((short) 2, 15, 15, 8190));
        addRule(rule);
    }

    private void normal() {
        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), false, false, false);
        rule.setNoData(true);
        rule.setData(addFilter(EHorzAlign.right));
        rule.addFilter(new ItemRangeRule((short) 2, 8, 15, 1));
        addRule(rule);
    }

    /**
     * right and setColumnGrandTotal build the same rule: bold default style, data excluded, filter
     * (1, 15, 15, 0x5FFF). The only difference is that setColumnGrandTotal also turns on indented
     * heading.
     */
    private void right() {
        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), false, false, false);
        rule.setNoData(true);
        rule.setData(createBoldDefaultStyle());
        rule.addFilter(new ItemRangeRule ((short)1, 15, 15, 0x5FFF));
        addRule(rule);
    }

    private void setColumnGrandTotal() {
        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), false, false, false);
        rule.setIndentedHeading(true);
        rule.setNoData(true);
        rule.setData(createBoldDefaultStyle());
        rule.addFilter(new ItemRangeRule ((short)1, 15, 15, 0x5FFF));
        addRule(rule);
    }

    /**
     * Data-items rule with the factory's first flag true, indented heading on and both partial
     * columns set to 0, styled left on light gray. setNoData repeats this setup with a bordered
     * oriented style and a filter whose second argument is 2 instead of 1.
     */
    private void setData() {
        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), true, false, false);
        rule.setNoData(true);
        rule.setData(all(EHorzAlign.left));
        rule.setIndentedHeading(true);
        rule.setPartialCol1(0);
        rule.setPartialCol2(0);
        rule.addFilter(new ItemRangeRule ((short)1, 1, 15, 1));
        addRule(rule);
    }

    /**
     * setIndentedHeading and setRowGrandTotal form a pair over filter (1, 2, 15, 1), both with
     * indented heading. This one excludes data with a left-aligned oriented style; the other keeps
     * data, excludes headers and uses the italic default style.
     */
    private void setIndentedHeading() {
        ConditionalFormat format = createOrientedStyle(EFontSize.normal, EHorzAlign.left);
        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), false, false, false);
        rule.setNoData(true);
        rule.setData(format);
        rule.setIndentedHeading(true);
        rule.addFilter(new ItemRangeRule ((short)1, 2, 15, 1));
        addRule(rule);
    }

    private void setNoData() {
        ConditionalFormat format = createOrientedStyle(EFontSize.normal, EHorzAlign.left);
        // setNoData sets the top border, while the later border rules set the bottom border; both apply a thin
        // black border to a left-aligned format.
        setTopBorder(format, EBorderStyle.thin, EBorderColor.black);
        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), true, false, false);
        rule.setNoData(true);
        rule.setData(format);
        rule.setIndentedHeading(true);
        rule.setPartialCol1(0);
        rule.setPartialCol2(0);
        rule.addFilter(new ItemRangeRule ((short)1, 2, 15, 1));
        addRule(rule);
    }

    /**
     * Pairs with thin over filter (1, 4, 15, 1). Both use gray text with indented heading; this
     * one is left-aligned with data excluded, and thin is unaligned with headers excluded.
     */
    private void setNoHeader() {
        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), false, false, false);
        rule.setNoData(true);
        rule.setData(grayFontFormat(EHorzAlign.left));
        rule.setIndentedHeading(true);
        rule.addFilter(new ItemRangeRule ((short)1, 4, 15, 1));
        addRule(rule);
    }

    /**
     * setPartialCol1 and setPartialCol2 request the same dark-gray italic, left-aligned format and
     * the same filter (1, 8, 15, 1). Only the flags differ: data is excluded here, while
     * setPartialCol2 keeps data and excludes headers.
     */
    private void setPartialCol1() {
        ConditionalFormat format = createItalicColoredStyle(EFontSize.normal, EFontColor.darkGray, EBackgroundColor.automatic, EHorzAlign.left);
        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), false, false, false);
        rule.setNoData(true);
        rule.setData(format);
        rule.addFilter(new ItemRangeRule ((short)1, 8, 15, 1));
        addRule(rule);
    }

    private void setPartialCol2() {
        ConditionalFormat format = createItalicColoredStyle(EFontSize.normal, EFontColor.darkGray, EBackgroundColor.automatic, EHorzAlign.left);
        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), false, false, false);
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(format);
        rule.addFilter(new ItemRangeRule ((short)1, 8, 15, 1));
        addRule(rule);
    }

    private void setRowGrandTotal() {
        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), false, false, false);
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(createItalicDefaultStyle());
        rule.setIndentedHeading(true);
        rule.addFilter(new ItemRangeRule ((short)1, 2, 15, 1));
        addRule(rule);
    }

    private void thin() {
        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), false, false, false);
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(grayFontFormat(EHorzAlign.none));
        rule.setIndentedHeading(true);
        rule.addFilter(new ItemRangeRule ((short)1, 4, 15, 1));
        addRule(rule);
    }

    /**
     * white and the zero-argument all share filter (1, 1, 15, 8190) and the light gray background.
     * white excludes data and aligns left; all keeps data, excludes headers and uses no alignment.
     */
    private void white() {
        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), false, false, false);
        rule.setNoData(true);
        rule.setData(all(EHorzAlign.left));
        rule.addFilter(new ItemRangeRule ((short)1, 1, 15, 8190));
        addRule(rule);
    }

    /**
     * Puts a thin black bottom border on a left-aligned oriented format for filter (1, 2, 15,
     * 8190) with data excluded. plainThinBorderRule applies the same border and filter to the
     * plain default style, keeping data and excluding headers.
     */
    private void thinBorderRule() {
        ConditionalFormat format = createOrientedStyle(EFontSize.normal, EHorzAlign.left);
        setBottomBorder(format, EBorderStyle.thin, EBorderColor.black);

        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), false, false, false);
        rule.setNoData(true);
        rule.setData(format);
        rule.addFilter(new ItemRangeRule ((short)1, 2, 15, 8190));
        addRule(rule);
    }

    /**
     * This zero-argument overload adds a rule, whereas the one-argument addFilter only returns a
     * format. It uses gray left-aligned text with a dashed gray bottom border, the factory's
     * second flag true and filter (1, 4, 15, 8190). dashedGrayDataRule is the unaligned version
     * that keeps data and excludes headers.
     */
    private void addFilter() {
        ConditionalFormat format = grayFontFormat(EHorzAlign.left);
        setBottomBorder(format, EBorderStyle.dashed, EBorderColor.gray);

        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), false, true, false);
        rule.setNoData(true);
        rule.setData(format);
        rule.addFilter(new ItemRangeRule ((short)1, 4, 15, 8190));
        addRule(rule);
    }

    private void all() {
        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), false, false, false);
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(all(EHorzAlign.none));
        rule.addFilter(new ItemRangeRule ((short)1, 1, 15, 8190));
        addRule(rule);
    }

    private void plainThinBorderRule() {
        ConditionalFormat format = createDefaultStyle();
        setBottomBorder(format, EBorderStyle.thin, EBorderColor.black);

        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), false, false, false);
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(format);
        rule.addFilter(new ItemRangeRule ((short)1, 2, 15, 8190));
        addRule(rule);
    }

    private void dashedGrayDataRule() {
        ConditionalFormat format = grayFontFormat(EHorzAlign.none);
        setBottomBorder(format, EBorderStyle.dashed, EBorderColor.gray);

        PivotRule rule = PivotRule.createDataItemsRule(getPivotRange(), false, true, false);
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(format);
        rule.addFilter(new ItemRangeRule ((short)1, 4, 15, 8190));
        addRule(rule);
    }
}
