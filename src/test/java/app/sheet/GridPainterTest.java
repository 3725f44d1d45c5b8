package app.sheet;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.IntRect;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.selnotia.RangeStyle;
import com.selnotia.RenderContext;
import com.selnotia.WorkBook;

import sheet.core.LicenseState;

/**
 * The grid painter shows the cells: formatted text in its font and alignment, cell fills and
 * borders, in an image of a range and on the printed (PDF) page; in the view also the headings,
 * grid lines and the selection frame.
 */
class GridPainterTest
{
    /**
     * The fill colour of B2. Pixels are compared after masking off the alpha byte.
     */
    private static final int RED = 0xFF0000;

    @BeforeEach
    void licence()
    {
        // Sets the licence expiry to 30 days from now before each test.
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
    }

    /* A1 text, A2 a number, B2 bold text on a red fill, A3 a bottom border; C3 stays empty. */
    private static WorkBook sample() throws Exception
    {
        WorkBook book = new WorkBook();
        book.setText(0, 0, "Hello");
        book.setNumber(1, 0, 1234.5);
        book.setText(1, 1, "Bold");
        RangeStyle style = book.getRangeStyle(1, 1, 1, 1);
        style.setFontBold(true);
        style.setPattern((short) 1);
        style.setPatternFG(RED);
        book.setRangeStyle(style, 1, 1, 1, 1);
        RangeStyle border = book.getRangeStyle(2, 0, 2, 0);
        border.setBottomBorder((short) 2);
        book.setRangeStyle(border, 2, 0, 2, 0);
        return book;
    }

    /* Counts the pixels of a cell (rows and columns of default size, the image is 3x3 cells) that pass the test. */
    private interface PixelTest
    {
        boolean test(int rgb);
    }

    private static int count(BufferedImage img, int row, int col, int fromX, int toX, PixelTest t)
    {
        // Treats the image as 3x3 equal cells. One pixel row is skipped at the top and bottom of
        // each cell to keep off grid lines and borders; fromX and toX are offsets within the cell.
        int w = img.getWidth() / 3, h = img.getHeight() / 3, n = 0;
        for( int y = row * h + 1; y < (row + 1) * h - 1; y++ )
            for( int x = col * w + fromX; x < col * w + toX; x++ )
                if( t.test(img.getRGB(x, y) & 0xFFFFFF) )
                    n++;
        return n;
    }

    private static boolean dark(int rgb)
    {
        // A pixel is dark when all three channels are under 100. Glyphs and black borders pass
        // this test, but the red fill (255, 0, 0) does not.
        return ((rgb >> 16) & 0xFF) < 100 && ((rgb >> 8) & 0xFF) < 100 && (rgb & 0xFF) < 100;
    }

    @Test
    void rangeImageShowsTextAlignmentAndFill() throws Exception
    {
        BufferedImage img = sample().sheetRangeToImage(0, 0, 2, 2);
        assertNotNull(img);
        int w = img.getWidth() / 3;
        // The cells must be large enough for the pixel counts below to mean something.
        assertTrue(w > 20 && img.getHeight() / 3 > 8, img.getWidth() + "x" + img.getHeight());

        // text cell: dark glyph pixels
        assertTrue(count(img, 0, 0, 1, w - 1, GridPainterTest::dark) > 10);
        // a number aligns right: its glyphs lie in the right half of the cell only
        assertEquals(0, count(img, 1, 0, 1, w / 3, GridPainterTest::dark));
        assertTrue(count(img, 1, 0, w / 2, w - 1, GridPainterTest::dark) > 10);
        // the filled cell: mostly the fill colour, with the dark bold text over it
        int area = (w - 2) * (img.getHeight() / 3 - 2);
        int red = count(img, 1, 1, 1, w - 1, rgb -> rgb == RED);
        assertTrue(red > area / 2, red + " of " + area);
        assertTrue(count(img, 1, 1, 1, w - 1, GridPainterTest::dark) > 10);
        // a medium bottom border under A3: dark along the cell's last pixel row, its middle stays white
        int h = img.getHeight() / 3;
        for( int x = 2; x < w - 2; x++ )
            assertTrue(dark(img.getRGB(x, 3 * h - 1) & 0xFFFFFF), "border at x " + x);
        // The middle of A3 holds no text, so it stays white.
        assertEquals(0xFFFFFF, img.getRGB(w / 2, 2 * h + h / 2) & 0xFFFFFF);
        // the empty cell and the cells beside the fill keep the paper colour
        assertEquals(0, count(img, 2, 2, 1, w - 1, rgb -> rgb != 0xFFFFFF));
        // B1, just above the fill, shows no red, so the fill stays inside B2.
        assertEquals(0, count(img, 0, 1, 1, w - 1, rgb -> rgb == RED));
    }

    @Test
    void printedPageHoldsTheFormattedCells() throws Exception
    {
        WorkBook book = sample();
        book.setNumber(2, 2, 0.25);
        RangeStyle percent = book.getRangeStyle(2, 2, 2, 2);
        percent.setCustomFormat("0%");
        book.setRangeStyle(percent, 2, 2, 2, 2);
        // Fourteen digits, with thousands separators added by #,##0, are too wide for a column of
        // default width.
        book.setNumber(2, 1, 12345678901234.0);
        RangeStyle thousands = book.getRangeStyle(2, 1, 2, 1);
        thousands.setCustomFormat("#,##0");
        book.setRangeStyle(thousands, 2, 1, 2, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.exportPDF(out);
        PdfReader reader = new PdfReader(out.toByteArray());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        assertTrue(text.contains("Hello"), text);
        assertTrue(text.contains("1234.5"), text);
        assertTrue(text.contains("Bold"), text);
        // the value is printed as its number format shows it
        assertTrue(text.contains("25%"), text);
        // The raw value must not appear next to the formatted one.
        assertFalse(text.contains("0.25"), text);
        // a number too wide for its cell is shown as a row of #
        assertTrue(text.contains("###"), text);
        assertFalse(text.contains("12,345"), text);

        // printed headings: the column letters above the cells, the row numbers beside them
        book.setPrintRowColHeading(true);
        out.reset();
        book.exportPDF(out);
        // The page text is split on any whitespace, so every heading letter and number becomes a
        // word of its own.
        java.util.List<String> headed = java.util.Arrays.asList(
                new PdfTextExtractor(new PdfReader(out.toByteArray())).getTextFromPage(1).trim().split("\\s+"));
        assertTrue(headed.containsAll(java.util.Arrays.asList("A", "B", "C", "1", "2", "3", "Hello")), headed.toString());
        // The first export was made without headings, and none of its cell texts contains an A.
        assertFalse(text.contains("A"), text);
    }

    /* A view host without a window that paints into an image. */
    static class ImageHost extends DefaultViewFactory
    {
        /**
         * A 400x200 RGB image that the view paints into; its size is also the bounds of the view.
         */
        final BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);

        @Override
        public DeviceContext getDC()
        {
            RenderContext dc = new RenderContext();
            dc.init(null, image.createGraphics(), this, true, getGroup());
            return dc;
        }

        @Override
        public void getBounds(Frame2 bounds)
        {
            bounds.setBounds(0, 0, image.getWidth(), image.getHeight());
        }

        @Override
        public int getWidth()
        {
            return image.getWidth();
        }

        @Override
        public int getHeight()
        {
            return image.getHeight();
        }
    }

    @Test
    void viewShowsHeadingsGridTextAndSelection() throws Exception
    {
        BookEngine engine = BookEngine.Factory.create();
        engine.initWorkbook();
        Workbook book = (Workbook) engine.book();
        book.getSheetImpl(0).setText(0, 0, "Hello");
        ImageHost host = new ImageHost();
        SheetView view = new SheetView(book, host);
        view.setController(new SheetController(view));
        view.getBookViewInfo().setShowEditBar(false);
        view.onResize();
        view.updateGUI();
        // The selection covers rows 1 to 2 and columns 1 to 2, that is B2:C3.
        view.getSelection().setSelection(1, 1, 2, 2);
        view.paint(host.getDC(), 0, 0, 400, 200);
        BufferedImage img = host.image;

        IntRect a1 = new IntRect(), b2 = new IntRect(), d5 = new IntRect();
        view.rangeToPixels(3, 0, 0, 0, 0, a1);
        view.rangeToPixels(3, 1, 1, 1, 1, b2);
        // D5 is an empty cell well away from both the text in A1 and the selection.
        view.rangeToPixels(3, 4, 3, 4, 3, d5);
        // the headings take the top and left strips: the letter A above A1, the number 1 left of it
        assertTrue(a1.left > 5 && a1.top > 5, a1.left + "," + a1.top);
        int letter = 0, number = 0;
        // The heading strip above A1, within the width of column A.
        for( int y = 1; y < a1.top - 1; y++ )
            for( int x = a1.left + 1; x < a1.right - 1; x++ )
                letter += dark(img.getRGB(x, y) & 0xFFFFFF) ? 1 : 0;
        for( int y = a1.top + 1; y < a1.bottom - 1; y++ )
            for( int x = 1; x < a1.left - 1; x++ )
                number += dark(img.getRGB(x, y) & 0xFFFFFF) ? 1 : 0;
        assertTrue(letter > 5 && number > 3, letter + " " + number);
        // cell text, and a grid line at the right and bottom edges of an empty cell
        int text = 0;
        for( int y = a1.top + 1; y < a1.bottom - 1; y++ )
            for( int x = a1.left + 1; x < a1.right - 1; x++ )
                text += dark(img.getRGB(x, y) & 0xFFFFFF) ? 1 : 0;
        assertTrue(text > 10, "text " + text);
        int mid = (d5.top + d5.bottom) / 2;
        // The centre of the empty cell is white, while its right and bottom edge pixels carry the
        // grid line.
        assertEquals(0xFFFFFF, img.getRGB((d5.left + d5.right) / 2, mid) & 0xFFFFFF);
        assertNotEquals(0xFFFFFF, img.getRGB(d5.right - 1, mid) & 0xFFFFFF);
        assertNotEquals(0xFFFFFF, img.getRGB((d5.left + d5.right) / 2, d5.bottom - 1) & 0xFFFFFF);
        // the selection B2:C3 is framed: its top edge differs from the grid line above A2
        int frame = img.getRGB((b2.left + b2.right) / 2, b2.top - 1) & 0xFFFFFF;
        int grid = img.getRGB((d5.left + d5.right) / 2, d5.bottom - 1) & 0xFFFFFF;
        assertNotEquals(grid, frame);
        assertNotEquals(0xFFFFFF, frame);
    }

    @Test
    void imagesAndPdfFilesLeaveNoRendererThreadRunning() throws Exception
    {
        // The number of cache collector threads alive before any image or PDF is made.
        long before = collectors();
        WorkBook book = sample();
        book.sheetRangeToImage(0, 0, 2, 2);
        book.exportPDF(new ByteArrayOutputStream());
        // a stopped thread ends a moment after it is told to
        for (int wait = 0; wait < 100 && collectors() > before; wait++)
            Thread.sleep(10);
        assertEquals(before, collectors());
    }

    private static long collectors()
    {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().endsWith("SoftReferenceCache$GarbageCollector")).count();
    }
}
