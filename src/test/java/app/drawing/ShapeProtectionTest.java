/*
 * Each test sets a licence expiry thirty days ahead, then takes one workbook through three steps:
 * it adds a shape, a chart and a picture to sheet 0, protects that sheet with a password and
 * expects every add to throw EncryptionException, then unprotects it with the same password and
 * adds a chart again.
 */
package app.drawing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;


import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.selnotia.WorkBook;
import sheet.core.EncryptionException;
import sheet.core.LicenseState;

/**
 * Shapes, charts and pictures are added to a sheet's drawing only while the sheet allows it: a
 * protected sheet refuses each of them before anything is added, and takes them again once it is
 * unprotected.
 */
class ShapeProtectionTest {

    @BeforeEach
    void setUp() {
        // Thirty days in milliseconds is 2,592,000,000, which is past the int range, so the first
        // factor is a long.
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
    }

    /**
     * A 4 by 3 RGB image with one red pixel, written as PNG bytes so that addPicture gets real
     * image data.
     */
    static byte[] png() throws Exception {
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    void protectedSheetRefusesNewShapes() throws Exception {
        WorkBook book = new WorkBook();
        book.addAutoShape(1, 1, 3, 3, (short) 1);
        book.addChart(4, 4, 6, 6);
        book.addPicture(1, 8, 3, 10, png());
        assertEquals(1, book.getChartCount());
        assertEquals(1, book.getPictureCount());

        book.setSheetProtected(0, true, "secret");
        assertThrows(EncryptionException.class, () -> book.addAutoShape(5, 5, 8, 8, (short) 1));
        assertThrows(EncryptionException.class, () -> book.addChart(8, 8, 12, 12));
        assertThrows(EncryptionException.class, () -> book.addPicture(12, 1, 14, 3, png()));
        // The counts are unchanged, so a refused add left nothing in the drawing.
        assertEquals(1, book.getChartCount());
        assertEquals(1, book.getPictureCount());

        book.setSheetProtected(0, false, "secret");
        book.addChart(8, 8, 12, 12);
        assertEquals(2, book.getChartCount());
    }
}
