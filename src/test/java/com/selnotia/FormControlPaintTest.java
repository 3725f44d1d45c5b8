package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sheet.core.LicenseState;

/**
 * Form controls are drawn with the sheet: a combo box shows its frame, the text of its selected
 * item and its drop-down button; a check box shows its frame.
 */
class FormControlPaintTest {
    @BeforeEach
    void setUp() {
        // sheetRangeToImage asks the toolkit for the screen resolution: a run without a display skips
        assumeFalse(GraphicsEnvironment.isHeadless());
        // Thirty days ahead in milliseconds, as in the other tests; the long factor keeps the
        // product out of int overflow.
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
    }

    /** Counts the pixels in the rectangle that are darker than the light grid lines. */
    static int dark(BufferedImage img, int x0, int y0, int x1, int y1) {
        int n = 0;
        // Clamped to the image, since the rectangles reach one pixel above the cells. The ends are
        // exclusive and an empty rectangle counts 0.
        for (int y = Math.max(0, y0); y < Math.min(img.getHeight(), y1); y++)
            for (int x = Math.max(0, x0); x < Math.min(img.getWidth(), x1); x++) {
                int rgb = img.getRGB(x, y);
                // A sum below 384 means an average channel under 128, so (127,127,127) counts and
                // (128,128,128) does not.
                int sum = ((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255);
                if (sum < 3 * 128)
                    n++;
            }
        return n;
    }

    @Test
    void comboAndCheckBoxDrawnIntoImage() throws Exception {
        WorkBook book = new WorkBook();
        book.setText(0, 0, "red");
        book.setText(1, 0, "green");
        book.setText(2, 0, "blue");
        // the list's cells are out of the drawn range: text in the combo can only come from the combo
        FormControlShape combo = book.addFormControl(4, 1, 7, 2, FormControlShape.CombBox);
        combo.setCellRange("A1:A3");
        combo.setCellLink("A5");
        combo.setCombSelIndex(2);
        book.addFormControl(4, 4, 7, 5, FormControlShape.CheckBox);

        // a new view has the same default row heights and column widths as the book
        SpreadsheetView view = new SpreadsheetView();
        Rectangle all = new Rectangle(), box = new Rectangle(), check = new Rectangle();
        view.rangeToPixels(0, 4, 6, 7, all);
        view.rangeToPixels(1, 4, 1, 6, box);
        view.rangeToPixels(4, 4, 4, 6, check);
        BufferedImage img = book.sheetRangeToImage(0, 4, 6, 7);
        assertNotNull(img);
        // The image starts at the top left corner of the drawn range, so view pixels are shifted
        // by its origin.
        int ox = all.x, oy = all.y;
        // Each edge check spans three pixel rows and the left half less 2 pixels. For bw = 90 a
        // full edge gives 43 dark pixels and 30 are required. The text area stops bh + 2 short of
        // the right end, where the button takes a square as tall as the cell.
        int bx = box.x - ox, by = box.y - oy, bw = box.width, bh = box.height;

        // frame: the top and bottom edges of the combo box (one pixel row each, allow one off)
        assertTrue(dark(img, bx + 2, by - 1, bx + bw / 2, by + 2) >= bw / 3, "top edge of the combo");
        assertTrue(dark(img, bx + 2, by + bh - 2, bx + bw / 2, by + bh + 1) >= bw / 3, "bottom edge of the combo");
        // the selected item's text lies left of the button, inside the frame
        assertTrue(dark(img, bx + 4, by + 3, bx + bw - bh - 2, by + bh - 3) > 5, "text of the selected item");
        // the drop-down arrow inside the button at the right end
        assertTrue(dark(img, bx + bw - bh + 3, by + 3, bx + bw - 3, by + bh - 3) > 3, "drop-down arrow");

        int cx = check.x - ox, cy = check.y - oy, cw = check.width, ch = check.height;
        assertTrue(dark(img, cx + 2, cy - 1, cx + cw / 2, cy + 2) >= cw / 3, "top edge of the check box");
        assertTrue(dark(img, cx + 2, cy + ch - 2, cx + cw / 2, cy + ch + 1) >= cw / 3, "bottom edge of the check box");
    }
}
