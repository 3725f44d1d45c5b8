package app.richtext;

/**
 * The borders of a cell format: a line style and a colour for each of the top, bottom, left and
 * right sides and for the diagonal, which runs up, down or both.
 */
public class BorderStyle {
	/**
	 * Line style codes: 0 none, 1 thin, 2 medium, 3 dashed, 4 dotted, 5 thick, 6 double, 7 hair,
	 * 8 medium dashed, 9 dash-dot, 10 medium dash-dot, 11 dash-dot-dot, 12 medium dash-dot-dot,
	 * 13 slanted dash-dot.
	 */
	public static final short eNone = 0;

	/**
	 * Whether a line of the style is drawn wider than one pixel: the medium, thick, double and
	 * slanted styles.
	 */
	public static boolean isWide(int style) {
		// Hair (7) and the thin dashed and dotted styles are not wide. Slanted dash-dot (13) is.
		switch (style) {
		case 2:
		case 5:
		case 6:
		case 8:
		case 10:
		case 12:
		case 13:
			return true;
		default:
			return false;
		}
	}

	public byte m_nTopStyle;
	public byte m_nBottomStyle;
	public byte m_nLeftStyle;
	public byte m_nRightStyle;
	public byte m_nDiagonalStyle;
	/**
	 * Each side starts with a colour of its own, so a new style shares no colour with another.
	 */
	public ColorValue m_nTopColor = new ColorValue(0);
	public ColorValue m_nBottomColor = new ColorValue(0);
	public ColorValue m_nLeftColor = new ColorValue(0);
	public ColorValue m_nRightColor = new ColorValue(0);
	public ColorValue m_nDiagonalColor = new ColorValue(0);
	public boolean m_bDiagonalUp;
	public boolean m_bDiagonalDown;

	public BorderStyle() {
	}

	public void set(int top, int bottom, int left, int right, int diagonal, ColorValue topColor,
			ColorValue bottomColor, ColorValue leftColor, ColorValue rightColor, ColorValue diagonalColor,
			boolean diagonalUp, boolean diagonalDown) {
		// The casts keep the low 8 bits, so -1 stays -1.
		m_nTopStyle = (byte) top;
		m_nBottomStyle = (byte) bottom;
		m_nLeftStyle = (byte) left;
		m_nRightStyle = (byte) right;
		m_nDiagonalStyle = (byte) diagonal;
		// The colours passed in are stored as given. copy passes copies, so the two styles share
		// none.
		m_nTopColor = topColor;
		m_nBottomColor = bottomColor;
		m_nLeftColor = leftColor;
		m_nRightColor = rightColor;
		m_nDiagonalColor = diagonalColor;
		m_bDiagonalUp = diagonalUp;
		m_bDiagonalDown = diagonalDown;
	}

	/**
	 * Copies the styles and flags, and each colour into a colour of its own.
	 */
	public void copy(BorderStyle src) {
		set(src.m_nTopStyle, src.m_nBottomStyle, src.m_nLeftStyle, src.m_nRightStyle, src.m_nDiagonalStyle,
				src.m_nTopColor.copy(), src.m_nBottomColor.copy(), src.m_nLeftColor.copy(), src.m_nRightColor.copy(),
				src.m_nDiagonalColor.copy(), src.m_bDiagonalUp, src.m_bDiagonalDown);
	}

	public boolean equals(BorderStyle b) {
		return b != null && m_nTopStyle == b.m_nTopStyle && m_nBottomStyle == b.m_nBottomStyle
				&& m_nLeftStyle == b.m_nLeftStyle && m_nRightStyle == b.m_nRightStyle
				&& m_nDiagonalStyle == b.m_nDiagonalStyle && m_bDiagonalUp == b.m_bDiagonalUp
				&& m_bDiagonalDown == b.m_bDiagonalDown && m_nTopColor.equalsColor(b.m_nTopColor)
				&& m_nBottomColor.equalsColor(b.m_nBottomColor) && m_nLeftColor.equalsColor(b.m_nLeftColor)
				&& m_nRightColor.equalsColor(b.m_nRightColor) && m_nDiagonalColor.equalsColor(b.m_nDiagonalColor);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BorderStyle && equals((BorderStyle) o);
	}

	@Override
	public int hashCode() {
		// Only the styles feed the hash. Styles that differ only in colour or diagonal direction
		// hash alike, and equal styles always do.
		return ((m_nTopStyle * 31 + m_nBottomStyle) * 31 + m_nLeftStyle) * 31 + m_nRightStyle + m_nDiagonalStyle * 7;
	}
}
