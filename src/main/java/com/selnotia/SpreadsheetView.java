/*
 * Wraps a spreadsheet workbook in a Swing panel: construction resolves or creates the book and its
 * document, then builds a SheetView, a SheetController and a BookEngine around it, and many public
 * methods just forward to that BookEngine. Work on the book is bracketed by getLock and
 * releaseLock. A ListenerAdapter registered on the view, the controller and the book turns
 * hyperlink clicks into range selection, opening another workbook, showing a page or launching an
 * external program. Custom serialization stores either the whole book or only its file name,
 * tagged with a version short that readObject switches on.
 */
package com.selnotia;

import chart.ViewChangeEvent;
import chart.ViewChangeListener;

import app.drawing.DrawingEditor;
import app.richtext.DeviceContext;
import app.sheet.BookEngine;
import app.sheet.CellRange4;
import app.sheet.NoOpBookListener;
import app.sheet.PageHeaderFooter;
import app.sheet.SaveContext;
import app.sheet.SheetBook;
import app.sheet.SheetController;
import app.sheet.SheetView;
import app.sheet.WorkSheet;
import app.sheet.Workbook;

import data.streams.ObjectStreamInput;

import sheet.core.LocaleUtils;
import sheet.core.MutableText;
import sheet.core.SharedContext;
import sheet.core.SheetException;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URL;
import java.util.Vector;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JComponent;
import javax.swing.JDialog;

public class SpreadsheetView extends ViewPanel implements DrawingHost,
		ViewChangeListener, KeyListener, Serializable {

	/**
	 *
	 * for serialize
	 */
	public static final long serialVersionUID = 1L;

	/**
	 * The custom writeObject and readObject never call defaultWriteObject or defaultReadObject, so
	 * this and the other fields reach the stream only as writeObject writes them; readObject
	 * rebuilds them through initialize.
	 */
	private SaveContext m_document;

	protected transient SheetView view;

	protected transient SheetController sheetController;

	/**
	 * Chooses the serialized form: null or empty makes writeObject embed the book in the stream,
	 * otherwise only this name is written and the book is saved to that file.
	 */
	transient String fileName;

	private transient boolean viewListenerEnabled = true;

	transient Vector startEditListeners;

	transient Vector endEditListeners;

	transient Vector cancelEditListeners;

	transient Vector validationFailedListeners;

	transient Vector selectionListeners;

	transient Vector startRecalcListeners;

	transient Vector endRecalcListeners;

	transient Vector viewChangedListeners;

	transient Vector modifiedListeners;

	transient Vector viewUpdateListeners;

	transient Vector hyperlinkListeners;

	/**
	 * Target of most delegating methods; assigned at the end of initialize, after the listener
	 * adapter has been registered.
	 */
	protected BookEngine m_bookModel;

	/**
	 * Registered with the view, the controller and the book in initialize and removed from all
	 * three in destroy.
	 */
	protected transient ListenerAdapter listenerAdapter;

	/**
	 * After attaching, m_document is replaced by the attached book's document, so getDocument
	 * follows the newly attached file.
	 */
	public void attach(String path) throws SheetException {
		m_bookModel.attach(path);
		if (m_document != m_bookModel.getBook().getDocument())
			m_document = m_bookModel.getBook().getDocument();
	}

	/**
	 * Delegates with no print job and no attribute set.
	 */
	public void filePrint(boolean withDialog) throws SheetException {
		filePrint(withDialog, null, null);
	}

	public void filePrint(boolean withDialog, Object printJob,
			PrintRequestAttributeSet attr) throws SheetException {
		m_bookModel.filePrint(withDialog, printJob, attr);
	}

	public CellRange4 formulaToRangeRef(String sName) throws SheetException {
		return m_bookModel.formulaToRangeRef(sName);
	}

	public SheetBook getBook() {
		return m_bookModel.getBook();
	}

	public SaveContext getDocument() {
		return m_document;
	}

	public DrawingEditor getDrawingDrawing() {
		return m_bookModel.getDrawing();
	}

	public int getLastCol() {
		return m_bookModel.getLastCol();
	}

	public int getLastRow() {
		return m_bookModel.getLastRow();
	}

	@Override
	public void getLock() {
		m_bookModel.getLock();
	}

	public int getRowHeight(int iRow) throws SheetException {
		return m_bookModel.getRowHeight(iRow);
	}

	public SheetView getSSView() {
		return view;
	}

	public boolean hasDrawing() {
		return m_bookModel.hasDrawing();
	}

	public boolean isAllowDesigner() {
		return m_bookModel.isAllowDesigner();
	}

	public short rangeToPixels(int r1, int col1, int r2, int col2, Rectangle rect)
			throws SheetException {
		return m_bookModel.rangeToPixels(r1, col1, r2, col2, rect);
	}

	public short readFromBlob(byte[] bytes) throws SheetException, IOException {
		return m_bookModel.readFromBlob(bytes);
	}

	@Override
	public void releaseLock() {
		m_bookModel.releaseLock();
	}

	public void saveWindowInfo() {
		m_bookModel.saveViewInfo();
	}

	public void setActiveCell(int row, int col) throws SheetException {
		m_bookModel.setActiveCell(row, col);
	}

	public void setSelection(String sName) throws SheetException {
		m_bookModel.setSelection(sName);
	}

	public void setShowEditBar(boolean newValue) {
		m_bookModel.setShowEditBar(newValue);
	}

	public void showActiveCell() throws SheetException {
		m_bookModel.showActiveCell();
	}

	/**
	 * Shares the given view's document and book rather than copying them, which is how clone
	 * works; a null argument yields a new empty workbook.
	 */
	public SpreadsheetView(SpreadsheetView wb) {
		this(wb != null ? wb.getDocument() : null, wb != null ? wb.getBook()
				: null, null);
	}

	/**
	 * With no document, initialize takes the book's own document.
	 */
	public SpreadsheetView(SheetBook sheetBook, SharedContext model) {
		this(null, sheetBook, model);
	}

	/**
	 * The locale factory is set before any workbook is built; an IOException from initialize is
	 * rethrown unchecked because constructors here declare none.
	 */
	protected SpreadsheetView(SaveContext document, SheetBook sheetBook,
			SharedContext model) {
		super(new SheetViewImpl());
		try {
			LocaleUtils.setDefaultLocaleInfoFactory();

			initialize(document, sheetBook, model, false);
		} catch (IOException e) {
			throw new UndeclaredThrowableException(e);
		}
	}

	protected void initialize(SaveContext document, SheetBook sheetBook,
			SharedContext model, boolean deserialized) throws IOException {

		// Example: with book and document both null a new Workbook on the given model is created;
		// with only a document, that document's book is used.
		if (sheetBook == null)
			sheetBook = (document != null ? document.getBook()
					: new Workbook(model));

		m_document = document;
		if (document == null)
			m_document = sheetBook.getDocument();

		// The book's lock is held while view, controller, listeners and engine are wired, and
		// released only after the BookEngine exists.
		sheetBook.getLock();

		// After deserialization only a fresh delegate is bound; on normal construction the panel
		// listens to its own keys and a workbook not yet inited is initialised and told it is new.
		if (deserialized) {
			super.bindDelegate(new SheetViewImpl());
		} else {
			addKeyListener(this);

			// Casting assumes the book is a Workbook; any other SheetBook fails here with
			// ClassCastException.
			if (!((Workbook) sheetBook).isInited()) {
				((Workbook) sheetBook).init();
				((Workbook) sheetBook).onNewBook();
			}
		}

		// The same SheetView is kept in both view and viewHandle.
		viewHandle = view = new SheetView(((Workbook) sheetBook), delegate);

		sheetController = new SheetController(view);
		viewHandle.setController(sheetController);

		delegate.setContainer(this);
		// set explicitly, so that the window gives the view the focus when it opens
		setFocusable(true);

		delegate.init(view, sheetController);

		view.addViewListener(listenerAdapter = createListenerAdapter());
		sheetController.addControllerListener(listenerAdapter);
		book().addBookListener(listenerAdapter);

		m_bookModel = new BookEngine(view, sheetController);

		sheetBook.releaseLock();
	}

	/**
	 * Builds on a new workbook, then hides the edit bar under the lock.
	 */
	public SpreadsheetView() {
		this(null, null);
		getLock();
		setShowEditBar(false);
		releaseLock();
	}

	@Override
	public Object clone() {
		return new SpreadsheetView(this);
	}

	@Override
	public void childIsActive() {
		getLock();
		getAdapter().childIsActive();
		releaseLock();
	}

	/**
	 * A view without a group is destroyed without unregistering listeners; otherwise the key
	 * listener and the adapter are removed from view, controller and book before super.destroy.
	 */
	@Override
	public void destroy() {
		if (view == null || view.getGroup() == null) {
			super.destroy();
			return;
		}

		getLock();

		// The group is read before teardown, and the final release goes through it rather than
		// through releaseLock.
		SharedContext oldModel = getBook().getGroup();

		removeKeyListener(this);

		view.removeViewListener(listenerAdapter);
		sheetController.removeControllerListener(listenerAdapter);
		m_bookModel.book().removeBookListener(listenerAdapter);

		super.destroy();

		// Give up the lock so that other threads waiting on it can finish
		oldModel.releaseLock();
	}

	/**
	 * Prints one page: holds the lock, gets a device context from the delegate (null raises
	 * SheetException code 1), builds printer overlays, then draws with the book's print settings;
	 * finally releases the context if one was obtained and the lock.
	 */
	public void draw(Graphics g, int dpiX, int dpiY, int paperWidth,
			int paperHeight, int pageNo, int pageCount, int[] pageBreaksX,
			int[] pageBreaksY, int contentWidth, int contentHeight,
			int zoomWidth, int zoomHeight) throws SheetException {

		getLock();

		DeviceContext dc = null;
		try {
		dc = delegate.getDC(g);
		if (dc == null)
			throwSheetError((short) 1);

		PageHeaderFooter wa = m_bookModel.getBookModelImpl().printInfo();

		view.createOverlaysForPrinter();

		// The last flag is true when any of gridlines, row headings or column headings is on; e.g.
		// gridlines off and row headings on still pass true.
		view.draw(dc, dpiX, dpiY, paperWidth, paperHeight, pageNo, pageCount,
				pageBreaksX, pageBreaksY, contentWidth, contentHeight,
				zoomWidth, zoomHeight, true, true, wa.isNoColor(), wa
						.getScale(), wa.isHCenter(), wa.isVCenter(), wa
						.isShowGridLines()
						|| wa.isShowRowHeading()
						|| wa.isShowColHeading());

		} finally {
			if (dc != null)
				delegate.release(dc);
			releaseLock();
		}
	}

	/**
	 * Component.getGraphics returns null when the component is not displayable, so the JDK adapter
	 * supplies a Graphics in that case.
	 */
	@Override
	public Graphics getGraphics() {
		Graphics g = super.getGraphics();
		if (g == null)
			g = (SwingComponentView.getJDKAdapter()).getGraphics(this);
		return g;
	}

	/**
	 * Key code 114 toggles the designer view only when the designer is allowed and the panel is
	 * not inside a modal dialog; Ctrl held passes false to onViewToggled.
	 */
	public void keyPressed(KeyEvent evt) {
		if (evt.getKeyCode() == 114 && isAllowDesigner()) {
			JDialog dlg = findAncestorDialog(this);
			if (dlg == null || !dlg.isModal()) {
				onViewToggled(!evt.isControlDown()); // Designer View
				evt.consume();
			}
		}

	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		// a click gives the view the focus, which the keys and the scroll bars follow
		if (e.getID() == MouseEvent.MOUSE_PRESSED)
			requestFocus();
		super.processMouseEvent(e);
	}

	/**
	 * Walks up getParent and returns the nearest JDialog ancestor, or null at the top of the tree.
	 */
	private static JDialog findAncestorDialog(Component component) {
		while (component != null && !(component instanceof JDialog)) {
			component = component.getParent();
		}

		return component != null ? (JDialog) component : null;
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	/**
	 * The clip rectangle is ignored; only the bounds are applied.
	 */
	@Override
	public void setBoundsWithClip(int x, int y, int width, int height,
			int clipX, int clipY, int clipW, int clipH) {
		setBounds(x, y, width, height);
	}

	/**
	 * Children are removed and the view rebuilt with a new workbook before the version short is
	 * read; any read failure surfaces as IOException carrying only the original message.
	 */
	private void readObject(ObjectInputStream ois) throws IOException {

		removeAll();

		initialize(null, null, null, true);

		getLock();
		try {

		int formatVersion = ois.readShort(); // Version
		switch (formatVersion) {
		case 0: // Version == 0
			try {
				ObjectStreamInput ti = new ObjectStreamInput(ois);
				((Workbook) book()).read(ti, null, null);
				ti.release();
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
			break;

		case 1:
			try {
				fileName = ois.readUTF();
				// If the engine cannot attach to the stored file name, the book reads that file
				// instead.
				if (!m_bookModel.getBookModelImpl().attachToFileName(fileName))
					book().read(fileName);
			} catch (SheetException e) {
				throw new IOException(e.getLocalizedMessage());
			}
			break;

		default:
			throw new IOException(
					"Unsupported com.selnotia.swing.engine.ss.JBook format");
		}
		} finally {
			releaseLock();
		}
	}

	/**
	 * View state is saved into the book first so it is written with it; the version short 0 or 1
	 * matches the cases readObject accepts.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		getLock();

		try {
			// Save window info	into SSBook
			getSSView().saveViewInfo();

			if (fileName == null || fileName.length() == 0) {
				oos.writeShort(0); // Version == 0
				book().write(sheet(), oos, (short) 18);

			} else {
				oos.writeShort(1); // Version == 1
				oos.writeUTF(fileName);
				book().write(sheet(), fileName, (short) 18);
			}

		} catch (SheetException e) {
			throw new IOException(e.getLocalizedMessage());
		} finally {
			releaseLock();
		}
	}

	/**
	 * Always throws; draw depends on this to stop when no device context exists.
	 */
	final void throwSheetError(short errorCode) throws SheetException {
		throw new SheetException(errorCode);

	}

	/**
	 * Both accessors read through view, so they work only after initialize has set it.
	 */
	public final SheetBook book() {
		return view.getBook();
	}

	public final WorkSheet sheet() {
		return view.getSheet();
	}

	/**
	 * Saves the window info while holding the lock.
	 */
	void onViewToggled(boolean lightToolbarView) {
		getLock();

		saveWindowInfo();

		releaseLock();
	}

	public void selectionChanged(ViewChangeEvent e) {
	}

	public void viewChanged(ViewChangeEvent e) {
	}

	public ListenerAdapter createListenerAdapter() {
		return new ListenerAdapter();
	}

	/**
	 * Maps engine objects to public ones; when the engine's answer is the BookEngine itself, this
	 * view is returned so callers see the wrapper.
	 */
	public Object getAPIObject(Object internalObject) {
		Object obj = m_bookModel.getBookModelImpl().getAPIObject(internalObject);
		if (obj == m_bookModel)
			return this;
		else
			return obj;
	}

	public JComponent getComponent() {
		return this;
	}

	/**
	 * Inner class, so its callbacks read the enclosing view's fields and call its methods
	 * directly.
	 */
	public class ListenerAdapter extends NoOpBookListener {
		/**
		 * Returns the text after the last '#', or null when there is no '#' or nothing after it;
		 * e.g. "Book.xls#A1" gives "A1", "Book.xls#" gives null.
		 */
		private String getSubAddress(String hyperText) {
			int index = hyperText.lastIndexOf("#");
			if (index < 0)
				return null;

			String subadd = hyperText.substring(index + 1);
			if (subadd.length() < 1)
				return null;

			return subadd;
		}

		/**
		 * Returns the text before the last '#', the whole text when there is none, and null when
		 * '#' is first; e.g. "#A1" gives null.
		 */
		private String stripSubAddress(String hyperText) {
			int index = hyperText.lastIndexOf("#");
			if (index < 0)
				return hyperText;

			String subadd = hyperText.substring(0, index);
			if (subadd.length() < 1)
				return null;

			return subadd;
		}

		/**
		 * For a multi-cell range the second corner is made active and scrolled into view, then the
		 * first corner is made active, so the first corner is the active cell when showActiveCell
		 * runs last; null or empty text does nothing.
		 */
		private void selectRange(String text, SpreadsheetView obj)
				throws SheetException {
			if (text != null && !text.equals("")) {
				obj.setSelection(text);
				CellRange4 range = obj.formulaToRangeRef(text);
				if (range != null
						&& (range.getRow1() != range.getRow2() || range
								.getCol1() != range.getCol2())) {
					obj.setActiveCell(range.getRow2(), range.getCol2());
					obj.showActiveCell();
					obj.setActiveCell(range.getRow1(), range.getCol1());
				}
				obj.showActiveCell();
			}
		}

		/**
		 * Takes the part after the last platform separator, or the whole path if there is none.
		 */
		private String fileNameOf(String path) {
			if (path == null)
				return null;

			int index = path.lastIndexOf(File.separator);
			if (index > -1)
				return path.substring(index + 1);
			else
				return path;
		}

		/**
		 * Returns null when the path is null or names nothing that exists, so a relative name not
		 * found as given is treated as having no folder.
		 */
		private String parentDirectory(String path) {
			if (path == null)
				return null;

			File file = new File(path);
			if (!file.exists())
				return null;
			else
				return file.getParent();
		}

		/**
		 * Tries targets in order, returning at the first that succeeds and swallowing each
		 * failure: reattaching the current book, opening a .vts or .xls file, showing a page
		 * through an enclosing applet, a bracketed book reference, then two external programs.
		 */
		private void followLink(String subadd)
		{
			SpreadsheetView obj = SpreadsheetView.this;
			if (subadd == null)
				return;

			String curPath = obj.getBook().getName();

			String curName = fileNameOf(curPath);
			String dir = parentDirectory(curPath);

			if (curName != null && curName.equalsIgnoreCase(subadd)) {
				try {
					obj.attach(subadd);
					return;
				} catch (Exception ex) {
				}
			}

			if (subadd.lastIndexOf(".vts") >= 0
					|| subadd.lastIndexOf(".xls") >= 0) {
				String fn = stripSubAddress(subadd);
				int fnLength = fn.length();
				// Example: "Other.xls#A1" strips to "Other.xls", length 9, with ".xls" at index 5
				// = 9 - 4, so that file is attached and "A1" selected.
				if (fn.lastIndexOf(".vts") == fnLength - 4
						|| fn.lastIndexOf(".xls") == fnLength - 4) {
					try {
						// resolve a relative name against the current book's folder
						if (parentDirectory(fn) == null && dir != null)
							fn = dir + File.separator + fn;
						boolean sameBook = (curName != null
								&& curName.equalsIgnoreCase(subadd) ? true
								: false);

						obj.attach(fn);

						if (obj != null && getSubAddress(subadd) != null) {
							selectRange(getSubAddress(subadd), obj);
						}

						if (obj != null)
							return; // opened a workbook

					} catch (Exception ex) {
					}
				}
			}
			try {
				//Search for applet to show page in
				Applet applet = findApplet(obj);
				if (applet != null) {
					AppletContext ctx = applet.getAppletContext();
					if (ctx != null) {
						String refcopy = subadd;
						if (refcopy.startsWith("www.")) {
							refcopy = "http://" + refcopy;
						}

						URL url = new URL(applet.getDocumentBase(), refcopy);
						ctx.showDocument(url);
						return;
					}
				}

			} catch (Exception ex) {
			}
			try {
				// Example: "[Book.xls]Sheet1!A1" attaches Book.xls and selects "Sheet1!A1"; a
				// leading '#' instead names the current book and drops the '#'.
				String bracknum = bracketContent(subadd);
				if (subadd.startsWith("#")) {
					bracknum = curName;
					subadd = subadd.substring(1);
				}
				if (bracknum != null) {
					// resolve a relative name against the current book's folder
					if (parentDirectory(bracknum) == null && dir != null)
						bracknum = dir + File.separator + bracknum;
					boolean sameBook = (curPath != null
							&& curPath.equalsIgnoreCase(bracknum) ? true
							: false);

					obj.attach(bracknum);

					if (obj != null) {
						selectRange(stripBracket(subadd), obj);
						return; // opened a workbook
					}
				}

			} catch (Exception ex) {
			}
			// Hand the link to an external program
			try {
				// Runtime.exec throws when the helper cannot be started, which falls through to
				// the rundll32 attempt with the '#' part removed.
				Runtime rt = Runtime.getRuntime();
				if (rt != null) {
					rt.exec(new String[] { "HyperlinkHelper", subadd });
					return;
				}
			} catch (Exception ex) {
			}

			try {
				Runtime rt = Runtime.getRuntime();
				if (rt != null) {
					rt.exec(new String[] { "rundll32",
							"url.dll,FileProtocolHandler",
							stripSubAddress(subadd) });
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Uses the first '[' and the first ']'; returns null when either is missing, when ']'
		 * comes first, or for empty brackets, e.g. "[]A1" gives a difference of 1 and null.
		 */
		private String bracketContent(String reference) {
			int numtextpos = reference.indexOf("[");
			if (numtextpos < 0)
				return null;

			int rightPos = reference.indexOf("]");
			if (rightPos < 0 || (rightPos - numtextpos) <= 1)
				return null;

			return reference.substring(numtextpos + 1, rightPos);
		}

		/**
		 * Returns the text after the first ']' when bracket content exists, else the reference
		 * unchanged; e.g. "[a.xls]B2" gives "B2".
		 */
		private String stripBracket(String reference) {
			String bracknum = bracketContent(reference);
			if (bracknum != null)
				return reference
						.substring(reference.indexOf("]") + 1);
			else
				return reference;
		}

		/**
		 * A negative target with a bracketed book is treated as 0; target 0 attaches any bracketed
		 * book and selects the rest of the location, other targets go to followLink; errors are
		 * swallowed and true is always returned.
		 */
		@Override
		public boolean hyperlinkClicked(String location, int targetFlag) {
			SpreadsheetView obj = SpreadsheetView.this;
			if (hyperlinkListeners != null) {
			}

			if (targetFlag < 0 && bracketContent(location) != null)
				targetFlag = 0;

			switch (targetFlag) {
			case 0:
				try {

					String bracknum = bracketContent(location);
					if (bracknum != null) {
						location = stripBracket(location);

						obj.attach(bracknum);
					}

					if (obj != null) {
						selectRange(location, obj);
					}
				} catch (Exception e) {
				}

				break;

			default:
				followLink(location);

				break;
			}

			return true;
		}

		@Override
		public void cancelEdit() {
			if (cancelEditListeners != null) {
			}
		}

		@Override
		public boolean endEdit(MutableText mtext, boolean commit) {
			if (endEditListeners != null) {
			}
			return commit;
		}

		@Override
		public void endRecalc(boolean interim) {
			if (endRecalcListeners != null) {
			}
		}

		@Override
		public void modified() {
			if (modifiedListeners != null) {
			}
		}

		/**
		 * When the book is (re)initialised the engine's drawing model is cleared.
		 */
		@Override
		public void bookInited() {
			m_bookModel.clearDrawingModel();
		}

		/**
		 * Helper function to find an Applet ancestor for a Component
		 */
		private Applet findApplet(Component comp) {
			while (comp != null) {
				if (comp instanceof Applet)
					return (Applet) comp;
				else
					comp = comp.getParent();
			}

			return null;
		}

		@Override
		public void selectionChanged() {
			if (selectionListeners != null) {
			}
		}

		@Override
		public boolean startEdit(MutableText mtext, boolean fFormulaOnly) {
			if (startEditListeners != null) {
			}
			return fFormulaOnly;
		}

		@Override
		public void startRecalc() {
			if (startRecalcListeners != null) {
			}
		}

		@Override
		public short validationFailed(WorkSheet sheet, int row, int col,
				short eErrorMode, MutableText oldContent, MutableText newContent) {
			if (validationFailedListeners != null) {
			}
			return eErrorMode;
		}

		@Override
		public void viewChanged() {
			if (viewChangedListeners != null) {
			}
		}

		@Override
		public void viewUpdate() {
			if (viewUpdateListeners != null) {
			}
		}

		/**
		 * Exposes the enclosing view's BookEngine to the book's listener callers.
		 */
		@Override
		public Object getBookModel() {
			return m_bookModel;
		}
	} // End of listener class

}
