/*
 * Builds font runs two ways and checks them. RichText2 gets a base font and then fonts over ranges
 * with setFont. RichText wraps a MutableText with a FontRuns. In both cases clone(null) must give
 * back the same text, the same run positions and the same fonts.
 */
package app.richtext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import sheet.core.MutableText;
import sheet.core.SharedContext;

class RichTextRunsTest {
	private static Font font(boolean bold, boolean italic) {
		return new Font((SharedContext) null, "Arial", 200, bold, italic);
	}

	@Test
	void runsSurviveSettingCopyingAndReadingBack() {
		RichText2 text = new RichText2();
		text.setText("Hello World");
		text.setFont(font(false, false));
		// Bold from 6 for 5 chars covers "World", so there is a plain run at 0 and a bold run at
		// 6; true means the runs changed.
		assertTrue(text.setFont(font(true, false), 6, 5));
		// The same font over the same range changes nothing.
		assertFalse(text.setFont(font(true, false), 6, 5));

		assertEquals(2, text.getNumFonts());
		assertEquals(0, text.getFontPos(0));
		assertEquals(6, text.getFontPos(1));
		assertFalse(text.getFont(0).m_bBold);
		assertTrue(text.getFont(1).m_bBold);

		// An italic run inside the plain one splits it; the plain font goes on after it.
		text.setFont(font(false, true), 2, 2);
		// Italic over 2..3 splits the plain run 0..5 into plain at 0, italic at 2 and plain at 4,
		// followed by the bold run at 6: four runs.
		assertEquals(4, text.getNumFonts());
		assertEquals(2, text.getFontPos(1));
		assertTrue(text.getFont(1).m_bItalic);
		assertEquals(4, text.getFontPos(2));
		assertFalse(text.getFont(2).m_bItalic);
		// findFontForPos gives the index of the run that holds a position: 3 is in the italic run
		// (1) and 10 in the bold run (3).
		assertEquals(1, text.getStyle().getRuns().findFontForPos(3));
		assertEquals(3, text.getStyle().getRuns().findFontForPos(10));

		RichText2 copy = (RichText2) text.clone(null);
		assertEquals("Hello World", copy.getText());
		assertEquals(4, copy.getNumFonts());
		for (int i = 0; i < 4; i++) {
			assertEquals(text.getFontPos(i), copy.getFontPos(i));
			assertEquals(text.getFont(i).m_bBold, copy.getFont(i).m_bBold);
			assertEquals(text.getFont(i).m_bItalic, copy.getFont(i).m_bItalic);
		}
		// The clone holds a runs object of its own, not the one of the original.
		assertNotSame(text.getStyle().getRuns(), copy.getStyle().getRuns());
	}

	@Test
	void cellTextKeepsItsRuns() {
		FontRuns runs = new FontRuns(new FontRun[] { new FontRun(font(false, false), 0), new FontRun(font(true, false), 3) });
		RichText text = new RichText(new MutableText("abcdef"), runs);
		assertSame(runs, RichText.getTextRuns(text));
		// A MutableText with no runs yields null.
		assertEquals(null, RichText.getTextRuns(new MutableText("abc")));

		RichText copy = (RichText) text.clone(null);
		assertEquals("abcdef", copy.toString());
		assertEquals(2, copy.getTextRuns().getNumFonts());
		assertEquals(3, copy.getTextRuns().getFontPos(1));
		assertTrue(copy.getTextRuns().getFont(1).m_bBold);
	}
}
