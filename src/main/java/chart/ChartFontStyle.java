/*
 * Builds the chart-wide font label, which has no parent label and never reports itself as the
 * default font. Its default font is derived from the model source's default font. Reading a format
 * applies the layout first and then the font definition. A defined font also resets the legend and
 * title fonts and refreshes the plot.
 */
package chart;

import app.richtext.Font;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class ChartFontStyle extends AbstractLabel {

	ChartFontStyle(Chart2 chart) {
		super(chart);
	}

	@Override
	public ResettableCopyable sharedNewInstance(CopyContext context) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void sharedCopy(ValueComparable o, CopyContext context) {
		super.sharedCopy(o, context);
	}

	@Override
	public boolean isDefaultFont() {
		return false;
	}

	@Override
	public Font getDefaultFont() {
		Font font = cloneFont(getModelSource().getDefaultFont());
		font.createFontBasis();
		return makeFont(font);
	}

	@Override
	int getDefaultFontColorIndex() {
		return 0;
	}

	@Override
	short getScale() {
		return 0;
	}

	@Override
	void applyFormat(SeriesFormat format) {
		applyBaseFormat(format);
		applyFont(format);
	}

	@Override
	AbstractLabel getParentLabel() {
		return null;
	}
	@Override
	void resetExtras() {
		chart.invalidate(false);
	}

	@Override
	void applyFontDefinition(SeriesFormat format) {
		super.applyFontDefinition(format);
		// Only a format that defines a font cascades to the legend, title and plot; otherwise only
		// the inherited definition is applied.
		if (format.isFontDefined()) {
			chart.m_legend.resetFont();
			chart.m_title.resetFont();
			chart.m_plot.updateAll();
		}
	}

	@Override
	void readFormat(SeriesFormat format) {
		applyLayoutFormat(format);
		applyFontDefinition(format);
	}
}
