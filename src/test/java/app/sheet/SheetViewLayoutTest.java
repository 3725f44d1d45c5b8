/*
 * Builds a workbook through the engine, then a SheetView on a host that draws into an 800 by 600
 * image instead of a window, and drives auto-fit and the mouse tools against it. The host measures
 * text with AWT font metrics of a sans-serif font sized from the rich-text font height, so fitted
 * widths and heights come from real glyph sizes. The mouse tools take the pointer from the host's
 * mouseX and mouseY fields, which pointAt and dragFillHandle set before each call. The tools are
 * then called directly, with no events, in press, move, release order.
 */
package app.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.richtext.DeviceContext;
import app.richtext.Font;
import app.richtext.Frame2;
import app.richtext.TextMeasurer;
import com.selnotia.RenderContext;
import sheet.core.LicenseState;

/**
 * A sheet view drawing into an image: column widths and row heights fitted to the text the cells
 * show, and cells selected and filled with the mouse.
 */
class SheetViewLayoutTest {
    /** A view host without a window that draws into an image. */
    static class ImageHost extends DefaultViewFactory {
        /**
         * The one drawing surface: getDC and createTextLayout both make their Graphics2D from it,
         * and its 800 by 600 size matches what getBounds, getWidth and getHeight report.
         */
        final BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        /**
         * Pointer position in view pixels, handed to the tools through getMouseX and getMouseY;
         * both stay 0 until pointAt or a test sets them.
         */
        int mouseX;
        int mouseY;

        @Override
        public int getMouseX() {
            return mouseX;
        }

        @Override
        public int getMouseY() {
            return mouseY;
        }

        /** Puts the pointer in the middle of a cell as the view shows it. */
        void pointAt(SheetView view, int row, int col) {
            app.richtext.IntRect r = new app.richtext.IntRect();
            // rangeToPixels fills r with the pixel rectangle of the one-cell range, and the centre
            // is the mean of its edges with integer division, so left 64 and right 128 give x 96.
            view.rangeToPixels(3, row, col, row, col, r);
            mouseX = (r.left + r.right) / 2;
            mouseY = (r.top + r.bottom) / 2;
        }

        @Override
        public DeviceContext getDC() {
            // Each call makes a new RenderContext over a new Graphics2D of the same image.
            RenderContext dc = new RenderContext();
            dc.init(null, image.createGraphics(), this, true, getGroup());
            return dc;
        }

        @Override
        public TextMeasurer createTextLayout() {
            // One Graphics2D serves every font lookup of this measurer.
            final Graphics2D g = image.createGraphics();
            return new TextMeasurer(getGroup()) {
                FontMetrics metrics;

                @Override
                public void setFont(Font f, DeviceContext dc, int scale, int resolution) {
                    currentFont = f;
                    // Font height to pixel size with integer division, at least 1: height 200 at
                    // resolution 96 and scale 100 gives 200 * 96 * 100 / 100 / 1440 = 13.
                    int size = Math.max(1, f.m_nHeight * resolution * scale / 100 / 1440);
                    metrics = g.getFontMetrics(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, size));
                    ascent = metrics.getMaxAscent();
                    descent = metrics.getMaxDescent();
                    // The leading is part of the line height, so a row of several lines grows by
                    // whole lines.
                    height = ascent + descent + metrics.getLeading();
                }

                @Override
                public int width(char c) {
                    // Both width methods use the metrics of the last setFont; before any setFont,
                    // metrics is null and they throw a NullPointerException.
                    return metrics.charWidth(c);
                }

                @Override
                public int width(char[] c, int offset, int length) {
                    return metrics.charsWidth(c, offset, length);
                }

                @Override
                public boolean canRotateText() {
                    // With false, text is measured and drawn only horizontally.
                    return false;
                }
            };
        }

        @Override
        public void getBounds(Frame2 bounds) {
            bounds.setBounds(0, 0, 800, 600);
        }

        @Override
        public int getWidth() {
            return 800;
        }

        @Override
        public int getHeight() {
            return 600;
        }
    }

    Workbook book;
    Sheet sheet;
    SheetView view;
    ImageHost host;

    @BeforeEach
    void setUp() throws Exception {
        // Moves the licence expiry 30 days past now before the engine is made.
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        BookEngine engine = BookEngine.Factory.create();
        engine.initWorkbook();
        book = (Workbook) engine.book();
        sheet = book.getSheetImpl(0);
        host = new ImageHost();
        view = new SheetView(book, host);
        view.setController(new SheetController(view));
        // The edit bar is switched off before onResize and updateGUI lay out the view, so both run
        // with it hidden.
        view.getBookViewInfo().setShowEditBar(false);
        view.onResize();
        view.updateGUI();
    }

    @Test
    void widthFollowsTheLongestText() throws Exception {
        sheet.setText(0, 1, "a rather long piece of text for one column");
        sheet.setText(1, 1, "short");
        sheet.setText(0, 2, "ab");
        int defaultWidth = sheet.getDefaultColWidth();

        // Fits columns 1 and 2 over rows 0 to 5: column 1 holds a 42-character text, column 2 only
        // "ab".
        view.setColWidthAuto(sheet, 0, 1, 5, 2, false, false);
        int wide = sheet.getColInfo(1).getSize();
        int narrow = sheet.getColInfo(2).getSize();
        assertTrue(wide > defaultWidth, wide + " > " + defaultWidth);
        assertTrue(narrow < defaultWidth, narrow + " < " + defaultWidth);
        // 42 characters against 2 leaves the wide column well over five times the narrow one.
        assertTrue(wide > 5 * narrow, wide + " > 5 * " + narrow);
        // an empty column keeps its width
        view.setColWidthAuto(sheet, 0, 4, 5, 4, false, false);
        // A column with no text keeps the default width instead of shrinking.
        assertEquals(defaultWidth, sheet.getColInfo(4).getSize());
    }

    @Test
    void rowHeightFollowsTheLinesOfText() throws Exception {
        sheet.setText(0, 0, "one\ntwo\nthree");
        sheet.setText(1, 0, "one line");
        int defaultHeight = sheet.getDefaultRowHeight();

        // Fits rows 0 and 1 over columns 0 to 3; three lines of text must need more than twice a
        // one-line row.
        view.setRowHeightAuto(sheet, 0, 0, 1, 3, true, true);
        int tall = sheet.getRowHeight(0);
        int one = sheet.getRowHeight(1);
        // A one-line row never ends up below the default height.
        assertTrue(one >= defaultHeight, one + " >= " + defaultHeight);
        assertTrue(tall > 2 * one, tall + " > 2 * " + one);
    }

    @Test
    void rowHeightStillFitsAfterAnUpdateWithRepaintOff() throws Exception {
        sheet.setText(0, 0, "one\ntwo\nthree");
        // An update with repaint off, then repaint back on; the later fit must still measure all
        // three lines.
        view.setRepaint(false);
        view.updateGUI();
        view.setRepaint(true);

        view.setRowHeightAuto(sheet, 0, 0, 0, 3, true, true);
        assertTrue(sheet.getRowHeight(0) > 2 * sheet.getDefaultRowHeight(), "" + sheet.getRowHeight(0));
    }

    @Test
    void pressAndDragSelectCells() throws Exception {
        SheetController controller = (SheetController) view.getController();
        // The tool is called directly, with no mouse event; it reads the pointer from the host.
        SelectMouseTool tool = (SelectMouseTool) controller.selectMouseTool;
        host.pointAt(view, 3, 2);
        // The press makes the cell under the pointer, row 3 column 2, the active cell.
        tool.down();
        SelectionModel selection = view.getSelection();
        assertEquals(3, selection.getActiveRow());
        assertEquals(2, selection.getActiveCol());

        // Moving to row 5 column 4 and releasing leaves one rectangular area, rows 3 to 5 by
        // columns 2 to 4.
        host.pointAt(view, 5, 4);
        tool.move();
        tool.up();
        assertEquals(1, selection.getAreaCount());
        CellArea area = selection.getAreaConst(0);
        assertEquals(3, area.getRow1());
        assertEquals(2, area.getCol1());
        assertEquals(5, area.getRow2());
        assertEquals(4, area.getCol2());
        // the active cell stays where the press was
        assertEquals(3, selection.getActiveRow());
        assertEquals(2, selection.getActiveCol());
    }

    /** Drags the fill handle of the selected cells of column col, rows 0..1, down to row 4. */
    void dragFillHandle(int col) throws Exception {
        view.getSelection().setSelection(0, col, 1, col);
        SheetController controller = (SheetController) view.getController();
        FillHandleTool tool = (FillHandleTool) controller.fillHandleTool;
        app.richtext.IntRect r = new app.richtext.IntRect();
        view.rangeToPixels(3, 0, col, 1, col, r);
        // The pointer goes one pixel right of and below the selection's lower right corner, where
        // hit() must find the handle before the press.
        host.mouseX = r.right + 1;
        host.mouseY = r.bottom + 1;
        assertTrue(tool.hit());
        tool.down();
        // Releasing at row 4 extends the fill over rows 2 to 4.
        host.pointAt(view, 4, col);
        tool.move();
        tool.up();
    }

    @Test
    void fillHandleRepeatsTheCellsOrContinuesAList() throws Exception {
        // The pair 1, 2 is repeated, 1 2 1, and not continued as 3 4 5; row 5 is left without a
        // cell, so getCell gives null.
        sheet.setNumber(0, 0, 1);
        sheet.setNumber(1, 0, 2);
        dragFillHandle(0);
        assertEquals("1 2 1", sheet.getText(2, 0) + " " + sheet.getText(3, 0) + " " + sheet.getText(4, 0));
        assertEquals(null, sheet.getCell(5, 0));

        // the items of a list are parted by the locale's list separator, a comma by default
        book.getAutoFiller().addItems("Red,Green,Blue,Yellow");
        // Red, Green match the registered list, so the fill goes on in list order, Blue, Yellow,
        // and wraps back to Red.
        sheet.setText(0, 1, "Red");
        sheet.setText(1, 1, "Green");
        dragFillHandle(1);
        assertEquals("Blue Yellow Red", sheet.getText(2, 1) + " " + sheet.getText(3, 1) + " " + sheet.getText(4, 1));
    }
}
