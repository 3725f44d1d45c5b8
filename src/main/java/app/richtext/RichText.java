package app.richtext;

import sheet.core.CopyContext;
import sheet.core.MutableText;
import sheet.core.ObjectCopier;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * Text with runs of fonts: each run gives the font from its char position to the next run's. A
 * text without runs is shown in the cell's own font.
 */
public class RichText extends MutableText {
	public FontRuns m_textRuns;

	public RichText() {
	}

	public RichText(int length) {
		super(length);
	}

	/**
	 * Copies the chars of text and takes runs as they are (not copied).
	 */
	public RichText(MutableText text, FontRuns runs) {
		super(text);
		// The runs object is shared with the caller, so changing it changes this text's runs too.
		m_textRuns = runs;
	}

	protected RichText(RichText src, CopyContext context) {
		super(src, context);
	}

	@Override
	public ResettableCopyable newInstance(CopyContext context) {
		return new RichText(this, context);
	}

	@Override
	public void copy(ValueComparable src, CopyContext context) {
		super.copy(src, context);
		// Runs of a rich source are cloned through the context, so the copies do not share them; a
		// plain source leaves this text with no runs.
		m_textRuns = src instanceof RichText
				? (FontRuns) ObjectCopier.clone(((RichText) src).m_textRuns, context) : null;
	}

	public FontRuns getTextRuns() {
		return m_textRuns;
	}

	public void setTextRuns(FontRuns runs) {
		m_textRuns = runs;
	}

	/**
	 * The runs of a text, or null for plain text or a rich text without runs.
	 */
	public static FontRuns getTextRuns(MutableText text) {
		return text instanceof RichText ? ((RichText) text).m_textRuns : null;
	}
}
