/*
 * Holds one run of rich text as a font and the char position where it starts. Copying assigns the
 * same font reference rather than duplicating it. clear empties both fields. Equality needs the
 * same position, and then either the same font object or fonts that are equal.
 */
package app.richtext;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * One run of rich text: the font used from char position m_iPos up to the next run's position.
 */
public class FontRun extends CopyableBase {
	public Font m_font;
	public int m_iPos;

	public FontRun() {
	}

	public FontRun(Font font, int pos) {
		m_font = font;
		m_iPos = pos;
	}

	protected FontRun(FontRun src, CopyContext context) {
		super(src, context);
	}

	@Override
	public ResettableCopyable newInstance(CopyContext context) {
		return new FontRun(this, context);
	}

	@Override
	public void copy(ValueComparable val, CopyContext context) {
		FontRun src = (FontRun) val;
		m_font = src.m_font;
		m_iPos = src.m_iPos;
	}

	@Override
	public void clear() {
		m_font = null;
		m_iPos = 0;
	}

	/**
	 * Two runs at the same position whose fonts are both null count as equal.
	 */
	public boolean equals(FontRun other) {
		return other != null && m_iPos == other.m_iPos
				&& (m_font == other.m_font || (m_font != null && m_font.equals(other.m_font)));
	}
}
