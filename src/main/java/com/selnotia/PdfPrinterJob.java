/*
 * Renders a Pageable into a PDF with iText instead of sending it to a printer. The constructor
 * builds a DefaultFontMapper from the FontConfig font directories and an optional map of font-name
 * replacements. setPrintable or setPageable must be called before print. print then draws each
 * page into an in-memory document through a fresh Graphics2D per page, and stampPdf rereads those
 * bytes and copies only the completed pages to the destination without closing it. The dialog,
 * copy count and cancellation methods do nothing.
 */
package com.selnotia;

import data.streams.IteratorUtils;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PdfPrinterJob extends PrinterJob {

		/**
		 * Constructs with the specified OutputStream, FontConfig and font name map.
		 * fontNames can be null.
		 */
		public PdfPrinterJob(OutputStream dest, FontConfig opts, Map fontNames) {
			if (dest == null) throw new IllegalArgumentException("dest must be non-null");
			if (opts == null) throw new IllegalArgumentException("opts must be non-null");
			destination = dest;
			options = opts;
			fontMapper = new DefaultFontMapper();
			// Directory fonts get their encodings in configureFonts before the name map is added,
			// so the replacement entries below keep the Identity-H encoding set for them here.
			configureFonts();
			this.fontNames = fontNames;
			if (fontNames!=null){
				Iterator iter = fontNames.entrySet().iterator();
				while(iter.hasNext()){
					Map.Entry entry = (Map.Entry) iter.next();
					String oldName = (String) entry.getKey();
					String newName = (String) entry.getValue();
					DefaultFontMapper.BaseFontParameters params = new DefaultFontMapper.BaseFontParameters(newName);
					params.encoding = BaseFont.IDENTITY_H;
					fontMapper.putName(oldName,params);
				}
			}
		}

		/**
		 * Sets the printable, using the default page format.
		 */
		public void setPrintable(Printable printable) {
			// PrinterJob.defaultPage() delegates to defaultPage(PageFormat), which here returns a
			// clone of a new PageFormat.
			setPageable(new PrintablePageable(defaultPage(), printable));
		}

		/**
		 * Sets the Printable for this job and a PageFormat describing the paper.
		 */
		public void setPrintable(Printable printable, PageFormat format) {
			setPageable(new PrintablePageable(format, printable));
		}

		/**
		 * Sets the pageable to be printed.
		 */
		public void setPageable(Pageable pageable) throws NullPointerException {
			// Null is rejected here, so print can only find pageable null when nothing was ever
			// set.
			if (pageable == null) throw new NullPointerException();
			this.pageable = pageable;
		}

		/**
		 * No-op.  Normally brings up a native print dialog.
		 */
		public boolean printDialog() throws HeadlessException {
			// Callers read false as a cancelled dialog.
			return false;
		}

		/**
		 * Returns <code>page</code>, unaltered.
		 */
		public PageFormat pageDialog(PageFormat page) throws HeadlessException {
			return page;
		}

		/**
		 * Same behavior as <code>validatePage</code>.
		 */
		public PageFormat defaultPage(PageFormat page) {
			return (PageFormat) page.clone();
		}

		/**
		 * Returns a clone of <code>page</code>.
		 */
		public PageFormat validatePage(PageFormat page) {
			return (PageFormat) page.clone();
		}

		/**
		 * Prints the pageable.
		 */
		public void print() throws PrinterException {
			if (pageable == null) throw new IllegalStateException("nothing to print!");
			if (destination == null) throw new IllegalStateException("output stream is null!");

			com.lowagie.text.Document pdf = new com.lowagie.text.Document();
			// The first page's format sizes the document before it is opened; each later format is
			// applied just before its newPage.
			PageFormat pf = pageable.getPageFormat(0);
			// Counts pages whose Printable returned PAGE_EXISTS; stampPdf keeps pages 1 through
			// this number.
			int lastCompleted = 0;

			try {
				// Make sure we're set for page 0; we'll do the rest

				configurePage(pdf, pf);
				// Pages go to memory first so the result can be trimmed to the completed pages
				// before anything reaches the destination.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				PdfWriter writer = PdfWriter.getInstance(pdf, bytes);
				pdf.open();
				PdfContentByte cb = writer.getDirectContent();

				int result = Printable.PAGE_EXISTS;
				int pages = pageable.getNumberOfPages();
				// The loop ends when a Printable reports NO_SUCH_PAGE or, for a known count, after
				// the last page; with UNKNOWN_NUMBER_OF_PAGES only NO_SUCH_PAGE ends it.
				for (int i=0; result != Printable.NO_SUCH_PAGE && (pages == Pageable.UNKNOWN_NUMBER_OF_PAGES || i < pages); i++) {
					Printable p = pageable.getPrintable(i);
					// Fonts are mapped for embedding only when the FontConfig asks for it;
					// otherwise no mapper is passed.
					FontMapper fontMapper = options.getEmbedFonts() ? this.fontMapper: null;
					Graphics2D g2d = cb.createPrinterGraphics(
														(float) pf.getWidth(),
														(float) pf.getHeight(),
														fontMapper,
														this);
					result = p.print(g2d, pf, i);
					if (result == Printable.PAGE_EXISTS)
						lastCompleted = i + 1;
					g2d.dispose();
					// A new page is opened before its Printable has said whether it exists, which
					// is why lastCompleted rather than the writer's page count decides what is
					// kept.
					if (result == Printable.PAGE_EXISTS && (pages == Pageable.UNKNOWN_NUMBER_OF_PAGES || i + 1 < pages)) {
						pf = pageable.getPageFormat(i+1);
						configurePage(pdf, pf);
						if (!pdf.newPage()) {
							throw new Exception("com.lowagie.text.Document.newPage returned false.");
						}
					}
				}
				pdf.close();
				stampPdf(bytes.toByteArray(), destination, lastCompleted);
			} catch (Exception e) {
				// Any failure, including iText and IO errors, is rethrown as a PrinterException
				// with the original as its cause.
				PrinterException pe = new PrinterException(e.getMessage());
				pe.initCause(e);
				throw pe;
			}
		}

		private void configureFonts() {
			List fontDirs = options.getFontDirectories();
			// A null directory list falls back to the FontConfig defaults, and the list is then
			// inserted from last to first.
			if (fontDirs == null) {
				fontDirs = options.getDefaultFontDirectories();
			}

			DefaultFontMapper.BaseFontParameters params = null;

			for (java.util.Iterator iterator = new IteratorUtils.ReverseIterator(fontDirs);iterator.hasNext();) {
							String path = (String) iterator.next();
							fontMapper.insertDirectory(path);
			}


			// Every font the mapper now knows gets the FontConfig encoding for its name if one
			// exists, and Identity-H otherwise; a null encoding map gives Identity-H to all of
			// them.
			Map fontEncodings = options.getFontEncodings();
			Iterator it = fontMapper.getMapper().keySet().iterator();
			while(it.hasNext()){
				String name = (String)it.next();
				params = fontMapper.getBaseFontParameters(name);
				String encoding = fontEncodings == null ? null : (String)fontEncodings.get(name);
				if (encoding == null){
					encoding = BaseFont.IDENTITY_H;
				}
				params.encoding = encoding;
			}
		}

		/**
		 * Lets PdfStamper finish writing without closing the caller's stream: close only flushes,
		 * so the caller still owns the destination and must close it.
		 */
		private static class NoCloseWrapper extends OutputStream {
			private final OutputStream target;
			public void write(int b) throws IOException {
				target.write(b);
			}

			public void write(byte[] b) throws IOException {
				target.write(b);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				target.write(b, off, len);
			}

			public void flush() throws IOException {
				target.flush();
			}

			public void close() throws IOException {
				target.flush();
			}

			NoCloseWrapper(OutputStream target) {
				this.target = target;
			}
		}

		/**
		 * Re-reads the finished bytes and writes the pages printed to the stream through a stamper.
		 */
		private void stampPdf(byte[] bytes, OutputStream stream, int pages)
			throws IOException, DocumentException {

			PdfReader rdr = new PdfReader(bytes);
			// Keeps the leading completed pages; for example, pages=2 selects "1-2".
			rdr.selectPages("1-" + pages);
			PdfStamper stp = new PdfStamper(rdr, new NoCloseWrapper(stream));
			// Closing the stamper writes the trimmed document through the wrapper.
			stp.close();
			rdr.close();
		}

		private void configurePage(com.lowagie.text.Document pdf, PageFormat fmt)
			throws DocumentException {

			// Each margin is what the imageable area leaves on that side; for example, width 612,
			// imageable x 72 and imageable width 468 give left 72 and right 72.
			Rectangle pageSize = new Rectangle((float) fmt.getWidth(),
											   (float) fmt.getHeight());

			float ml = (float) fmt.getImageableX();
			float mr = (float) (fmt.getWidth() - fmt.getImageableWidth() - ml);
			float mt = (float) fmt.getImageableY();
			float mb = (float) (fmt.getHeight() - fmt.getImageableHeight() - mt);

			// A false result from either setter becomes an exception, so print aborts instead of
			// drawing on a page with the wrong size or margins.
			if (!pdf.setPageSize(pageSize)) {
				throw new DocumentException("com.lowagie.text.Document.setPageSize returned false.");
			}
			else if (!pdf.setMargins(ml, mr, mt, mb)) {
				throw new DocumentException("com.lowagie.text.Document.setMargins returned false.");
			}
		}

		/**
		 * Copy requests are ignored, and one copy is always reported.
		 */
		public void setCopies(int v) {
		}

		public int getCopies() {
			return 1;
		}

		public String getUserName() {
			return System.getProperty("user.name");
		}

		public void setJobName(String name) {
			if (name == null) throw new NullPointerException("jobName cannot be null");
			jobName = name;
		}

		public String getJobName() {
			return jobName;
		}

		/**
		 * Cancelling does nothing, and isCancelled always returns false.
		 */
		public void cancel() {
		}

		public boolean isCancelled() {
			return false;
		}

		private Pageable pageable;
		private String jobName;
		private OutputStream destination;
		private FontConfig options;
		private Map fontNames;
		private DefaultFontMapper fontMapper;

	    /**
	     * Returns null for every conversion in both directions.
	     */
	    private static class MyFontMapper implements com.lowagie.text.pdf.FontMapper {

	        private HashMap mappings = new HashMap();

	        // this mapper provides no mappings
	        public BaseFont awtToPdf(java.awt.Font font) {
	            return null;
	        }

	        public java.awt.Font pdfToAwt(BaseFont bf, int size) {
	            return null;
	        }

			public static class BaseFontParameters {
				/** the font name */
				public String fontName;
				public String encoding;
				public boolean embedded;
				public boolean cached;
				public String toString(){
					return "{fontName:"+fontName+",encoding:"+encoding+",embedded:"+embedded+",cached:"+cached;
				}
			}
	    }

}
