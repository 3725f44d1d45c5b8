/*
 * Measures the height of a RichText2 layout in a device context where each char is CHAR pixels
 * wide and each line LINE pixels high. Because of this, every expected height is a whole multiple
 * of LINE. The helper height gives the text one Arial font and the wrap flag, makes its layout
 * with createView and asks getHeight for the given column width.
 */
package app.richtext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import sheet.core.SharedContext;

class TextWrapTest {
	/**
	 * The width of every char in pixels, so the width of a string is its length times 10.
	 */
	static final int CHAR = 10;
	/**
	 * The height of every line in pixels.
	 */
	static final int LINE = 20;

	/**
	 * Measures every char CHAR pixels wide and every line LINE pixels high, and draws nothing.
	 */
	static class FixedPitchContext extends DeviceContext {
		public void setXORMode() {}
		public void setPaintMode() {}
		public void fillRect(int x, int y, int width, int height) {}
		public void fillRect(int left, int top, int right, int bottom, int ovalWidth, int ovalHeight) {}
		public void frameRect(int x, int y, int width, int height) {}
		public void fillArc(int left, int top, int right, int bottom, int startAngle, int sweep) {}
		public void frameArc(int left, int top, int right, int bottom, int startAngle, int sweep) {}
		public void fillOval(int left, int top, int right, int bottom) {}
		public void frameOval(int left, int top, int right, int bottom) {}
		public void setClipRect(int left, int top, int right, int bottom) {}
		/**
		 * Reports a fixed 10000 by 10000 clip, since setClipRect keeps nothing.
		 */
		public Frame2 getClipBounds() { return new Frame2(0, 0, 10000, 10000); }
		public void saveClipArea() {}
		public void restoreClipArea() {}
		public void fillPolygon(int[] xs, int[] ys, int first, int n) {}
		public void fillPolygon(Polygon poly) {}
		public void framePolygon(Polygon poly) {}
		public void line(int x1, int y1, int x2, int y2) {}
		public void polyLine(int[] xs, int[] ys, int n) {}
		/**
		 * Each width method, the rotated one included, counts only chars, so "aaa bbb ccc" is 11 ×
		 * 10 = 110 whatever the font.
		 */
		public int getAverageCharWidth() { return CHAR; }
		public int getTextWidth(String s) { return s.length() * CHAR; }
		public int getTextWidth(char[] chars, int first, int count) { return count * CHAR; }
		public int getTextWidthWithRotation(char[] chars, int first, int count, int rotation) { return count * CHAR; }
		public int getTextWidth(char c) { return CHAR; }
		public int getTextHeight() { return LINE; }
		/**
		 * Ascent 16 plus descent 4 adds up to the line height of 20, with no leading between
		 * lines.
		 */
		public int getTextAscent() { return LINE - 4; }
		public int getLeading() { return 0; }
		public void drawText(char[] chars, int first, int count, int left, int top) {}
		public void drawText(char[] chars, int first, int count, int left, int top, double angle) {}
		public int getTextDescent() { return 4; }
		public void copyArea(int x, int y, int toX, int toY, int width, int height) {}
		public Object getGraphics() { return null; }
		public void setFnt(Font font, int scale, int dpi) {}
		/**
		 * Returns itself, so a buffered context also measures with fixed pitch.
		 */
		public DeviceContext createBufferedImageDC() { return this; }
		public PanePainter getTransform() { return null; }
		public PanePainter setTransform(PanePainter transform) { return null; }
		public void clip(int[] xs, int[] ys, int n) {}
		public short getAntialiasing() { return 0; }
		public short setAntialiasing(short hint) { return 0; }
		public void drawImage(ImageProvider image, IntRect rect) {}
		public void drawIcon(IconProvider icon, int x, int y) {}
		public float getOpacity() { return 1; }
		public float setOpacity(float opacity) { return 1; }
	}

	private static int height(String s, boolean wrap, int width) {
		FixedPitchContext dc = new FixedPitchContext();
		// The context is set up with a SharedContext of its own before the layout measures with
		// it.
		dc.init(null, null, null, true, new SharedContext());
		RichText2 text = new RichText2();
		text.setText(s);
		text.setFont(new Font((SharedContext) null, "Arial", 200, false, false));
		text.setWordWrap(wrap);
		TextLayout layout = text.createView();
		return layout.getHeight(dc, width, 100000);
	}

	@Test
	void textWrapsAtTheColumnWidth() {
		// "aaa bbb ccc" is 110 pixels and "aaa bbb" 70: one line in 200, two in 75, and three
		// in 45, where only one word fits on each line.
		assertEquals(LINE, height("aaa bbb ccc", true, 200));
		assertEquals(2 * LINE, height("aaa bbb ccc", true, 75));
		// At 45 even "aaa bbb" (70) is too wide, so each 30-pixel word takes its own line: 3 × 20
		// = 60.
		assertEquals(3 * LINE, height("aaa bbb ccc", true, 45));
		// Without word wrap the text stays on one line however narrow the column.
		assertEquals(LINE, height("aaa bbb ccc", false, 75));
	}
}
