/*
 * Checks that PdfPrinterJob writes a readable PDF to the stream it is given. The tests print
 * either a Pageable, whose pages each carry their own PageFormat, or a lone Printable, which is
 * called with rising page indexes until it answers NO_SUCH_PAGE. The bytes are then parsed with
 * PdfReader, and the page count and page sizes are compared in points. A further test checks the
 * constructor and print() preconditions: a null stream is refused at construction, and a job with
 * nothing set refuses to print.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

import java.awt.Color;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class PdfPrinterJobTest {

    /** Paints a filled box on each of the first {@code pages} pages, then reports no more. */
    private static Printable boxes(int pages) {
        // The job calls this with a zero-based page index, and any index at or past pages ends the
        // job. The box widens by 10 points per page, so page 1's box is 60 wide.
        return (g, pf, index) -> {
            if (index >= pages)
                return Printable.NO_SUCH_PAGE;
            g.setColor(Color.blue);
            g.fillRect(100, 100, 50 + index * 10, 50);
            return Printable.PAGE_EXISTS;
        };
    }

    /**
     * Sizes are in points, with a 36-point (half inch) margin on every side, so a 612 by 792 sheet
     * leaves a 540 by 720 imageable area.
     */
    private static PageFormat format(double width, double height) {
        PageFormat pf = new PageFormat();
        Paper paper = new Paper();
        paper.setSize(width, height);
        paper.setImageableArea(36, 36, width - 72, height - 72);
        pf.setPaper(paper);
        return pf;
    }

    @Test
    void eachPageOfAPageableIsWrittenAtItsOwnFormat() throws Exception {
        PageFormat letter = format(612, 792);
        // The turned page is made by swapping the paper's width and height, not by setting
        // landscape orientation.
        PageFormat wide = format(792, 612);
        Printable printable = boxes(2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfPrinterJob job = new PdfPrinterJob(out, new FontConfig(), null);
        job.setPageable(new Pageable() {
            public int getNumberOfPages() { return 2; }
            public PageFormat getPageFormat(int i) { return i == 0 ? letter : wide; }
            public Printable getPrintable(int i) { return printable; }
        });
        job.print();

        // PdfReader numbers pages from 1, so page index 0 of the Pageable is page 1 here.
        PdfReader reader = new PdfReader(out.toByteArray());
        assertEquals(2, reader.getNumberOfPages());
        Rectangle first = reader.getPageSize(1), second = reader.getPageSize(2);
        assertEquals(612, first.getWidth(), 0.5);
        assertEquals(792, first.getHeight(), 0.5);
        assertEquals(792, second.getWidth(), 0.5);
        assertEquals(612, second.getHeight(), 0.5);
        reader.close();
    }

    @Test
    void aPrintableAloneIsPrintedUntilItHasNoMorePages() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfPrinterJob job = new PdfPrinterJob(out, new FontConfig(), null);
        // boxes(3) answers NO_SUCH_PAGE at index 3, so exactly three pages are expected.
        job.setPrintable(boxes(3), format(612, 792));
        job.print();

        PdfReader reader = new PdfReader(out.toByteArray());
        assertEquals(3, reader.getNumberOfPages());
        reader.close();
    }

    @Test
    void aJobNeedsAStreamAndSomethingToPrint() {
        assertThrows(IllegalArgumentException.class, () -> new PdfPrinterJob(null, new FontConfig(), null));
        PdfPrinterJob job = new PdfPrinterJob(new ByteArrayOutputStream(), new FontConfig(), null);
        assertThrows(IllegalStateException.class, job::print);
    }
}
