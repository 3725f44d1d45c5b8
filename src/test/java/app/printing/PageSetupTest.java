package app.printing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.richtext.DeviceContext;
import app.richtext.IntRect;
import sheet.core.SheetException;

class PageSetupTest {
	/**
	 * A print job of a view with nothing to print: only its page setup matters here.
	 */
	static class SetupJob extends DocumentPrintJob {
		SetupJob(PrintDriverSettings settings) {
			super(new NullViewAdapter(), new BaseView(null, new NullViewAdapter()) {}, settings, false, null);
		}

		public int getNumPages(DeviceContext dc) {
			return 0;
		}

		public IntRect getPrintRect() {
			return new IntRect();
		}

		public IntRect getPrintClipRect() {
			return new IntRect();
		}
	}

	@Test
	void paperMarginsAndOrientationAreKeptInTheirUnits() throws SheetException {
		PrintDriverSettings settings = new PrintDriverSettings();
		SetupJob job = new SetupJob(settings);

		// Letter is the default: 8.5 by 11 inches, 612 by 792 points.
		assertEquals(612, job.getPaperWidth(), 0.01);
		assertEquals(792, job.getPaperHeight(), 0.01);

		// A4 is 210 by 297 millimetres.
		settings.setPaperSize(PrinterPaperSizes.kPaperA4);
		assertEquals(595.3, job.getPaperWidth(), 0.1);
		assertEquals(841.9, job.getPaperHeight(), 0.1);
		assertThrows(SheetException.class, () -> settings.setPaperSize((short) 99));
		assertEquals(PrinterPaperSizes.kPaperA4, settings.getPaperSize());

		// Margins are set in points and kept in inches.
		job.setLeftMargin(36);
		job.setTopMargin(144);
		assertEquals(0.5, settings.getLeftMargin(), 1e-9);
		assertEquals(2.0, settings.getTopMargin(), 1e-9);
		assertEquals(36, job.getLeftMargin(), 1e-9);

		// A width that no paper has makes a custom size; the size of a known paper finds its code.
		job.setPaperWidth(500);
		assertEquals(0, settings.getPaperSize());
		assertEquals(500, job.getPaperWidth(), 0.05);
		settings.setPaperSize(PrintDriverSettings.paperTwips(PrinterPaperSizes.kPaperLegal, 0),
				PrintDriverSettings.paperTwips(PrinterPaperSizes.kPaperLegal, 1));
		assertEquals(PrinterPaperSizes.kPaperLegal, settings.getPaperSize());

		assertFalse(settings.isLandscape());
		job.setOrientation(1);
		assertTrue(settings.isLandscape());
		assertEquals(1, job.getOrientation());
	}

	@Test
	void paperSetInLandscapeIsTheSizeThenShown() throws SheetException {
		PrintDriverSettings settings = new PrintDriverSettings();
		SetupJob job = new SetupJob(settings);
		job.setOrientation(1);
		assertEquals(792, job.getPaperWidth(), 0.01);
		assertEquals(612, job.getPaperHeight(), 0.01);

		job.setPaperHeight(500);
		assertEquals(500, job.getPaperHeight(), 0.05);
		assertEquals(792, job.getPaperWidth(), 0.05);
		job.setPaperWidth(700);
		assertEquals(700, job.getPaperWidth(), 0.05);
		assertEquals(500, job.getPaperHeight(), 0.05);
	}
}
