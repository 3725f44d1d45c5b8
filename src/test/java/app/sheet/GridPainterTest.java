package app.sheet;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.selnotia.RangeStyle;
import com.selnotia.WorkBook;

import sheet.core.LicenseState;

class GridPainterTest
{
    @BeforeEach
    void licence()
    {
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
    }

    @Test
    void probe() throws Exception
    {
        WorkBook book = new WorkBook();
        book.setText(0, 0, "Hello");
        book.setNumber(1, 0, 1234.5);
        book.setText(1, 1, "Bold");
        RangeStyle style = book.getRangeStyle(1, 1, 1, 1);
        style.setFontBold(true);
        style.setPattern((short) 1);
        style.setPatternFG(0xFF0000);
        book.setRangeStyle(style, 1, 1, 1, 1);
        BufferedImage img = book.sheetRangeToImage(0, 0, 2, 2); System.out.println("IMG " + img.getWidth() + "x" + img.getHeight());
        javax.imageio.ImageIO.write(img, "png", new java.io.File("/tmp/gp-probe.png"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.exportPDF(out);
        java.nio.file.Files.write(java.nio.file.Paths.get("/tmp/gp-probe.pdf"), out.toByteArray());
        com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(out.toByteArray());
        System.out.println("PDF TEXT: " + new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(1));
    }
}
