package chart;

import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.FormatBuffer;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

// -------------------------------------------------------------------------------------
//! A title label. Its text is the title value of the data source, which a cell formula may
//! supply, or else the text put into the label itself.
// -------------------------------------------------------------------------------------
public class FormulaLabel extends AbstractLabel {
	/** value taken from the data source; null when the source has none */
	CellValue formula;

	/** whether the title overlays the plot; null when the file does not say */
	public Boolean bOverLay;

	private boolean linkedToFormula;
	private boolean visible;
	private MutableText text;


	FormulaLabel(Chart2 chart) {
		super(chart);
		text = new MutableText();
	}


	protected FormulaLabel(FormulaLabel source, CopyContext context) {
		super(source, context);
	}


	@Override
	public ResettableCopyable sharedNewInstance(CopyContext context) {
		return new FormulaLabel(this, context);
	}


	@Override
	public void sharedCopy(ValueComparable from, CopyContext context) {
		FormulaLabel source = (FormulaLabel)from;
		formula = source.formula;
		bOverLay = source.bOverLay;
		linkedToFormula = source.linkedToFormula;
		visible = source.visible;
		// The text gets its own buffer so editing one label cannot change the other; the formula
		// value is shared.
		text = new MutableText(source.text);
		super.sharedCopy(from, context);
	}


	@Override
	AbstractLabel getParentLabel() {
		return chart.m_label;
	}


	@Override
	public void init(boolean bAdd, boolean bClear) {
		super.init(bAdd, bClear);
		// Only a clear resets text, formula, overlay and link; visibility follows bAdd either way.
		if (bClear) {
			text.clear();
			formula = null;
			bOverLay = null;
			linkedToFormula = false;
		}
		visible = bAdd;
	}


	public boolean isVisible() {
		return visible;
	}


	public void setVisible(boolean visible) {
		this.visible = visible;
	}


	public boolean isFormula() {
		return linkedToFormula;
	}


	public void setFormula(boolean linked) {
		linkedToFormula = linked;
	}


	@Override
	public void appendText(String value) {
		text.append(value);
	}


	@Override
	public String getText() {
		// Formats into a new buffer on every call.
		return getBuffer().toString();
	}


	/**
	 * The data source value, formatted, when there is one; otherwise the label's own text.
	 */
	@Override
	public FormatBuffer valueToBuffer(FormatBuffer formatBuf) {
		// Any non-null formula wins whether or not the link flag is set; the flag is not consulted
		// here.
		if (formula != null)
			return chart.formatValue(formula, null, formatBuf);
		formatBuf.copy(text);
		return formatBuf;
	}


	public FormatBuffer getBuffer() {
		return valueToBuffer(new FormatBuffer());
	}


	void updateFormula() {
		// May leave formula null, which makes the label fall back to its own text.
		formula = getDataSource().getTitleValue();
	}

}
