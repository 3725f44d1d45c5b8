/*
 * Ties one client view to its drawing view, drawing group and drawing controller, and offers shape
 * editing on top of them. Plain methods on the model delegate to the active drawing, the view or
 * the controller, checking for permission to add shapes where it matters. The inner API class is
 * the outward editor: each of its operations takes the drawing group's lock, calls the matching
 * model method or view call, and releases the lock. Cut, copy and paste go to the edited textbox's
 * text area when exactly one selected shape is being text-edited, and otherwise move shapes
 * through the clipboard with an undo edit around the change.
 */
package app.drawing;

import app.printing.ClipboardAccess;
import app.printing.DataFlavor;
import app.printing.ImageData;
import sheet.core.CopyableBase;
import sheet.core.CopyContext;
import sheet.core.EncryptionException;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.StringException;
import sheet.core.TypedError;
import sheet.core.ValueComparable;

import java.io.InputStream;

public class DrawingModel
	extends CopyableBase {

	/**
	 * Set once by the constructor from the client view; the API locks through m_dgg.
	 */
	public DrawingGroup m_dgg;
	public DrawingView m_view;
	public DrawingController m_dgController;
	public ClientView m_clientView;

	private API api;

	/**
	 * Reads the view, group and controller while holding the client view's lock, and builds the
	 * API before releasing it, so the model is complete once the lock is freed.
	 */
	public DrawingModel(ClientView ucc) {
		m_clientView = ucc;

		ucc.getLock();

		m_view = m_clientView.getDrawingView();
		m_dgg = m_view.drawingGroup;
		m_dgController = (DrawingController)m_view.getController();

		createAPI();

		m_clientView.releaseLock();
	}

	/**
	 * A model is bound to one live client view, so copying is refused outright.
	 */
	@Override
	public final ResettableCopyable newInstance(CopyContext c) {
		throw new UnsupportedOperationException();
	}
	@Override
	public final void copy(ValueComparable iSource, CopyContext c) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The permission check runs first and throws when new shapes are not allowed, so nothing is
	 * added in that case.
	 */
	public ShapeImpl addShape(short eShape, Boundable pAnchor)
		throws EncryptionException {
		m_clientView.getActiveDrawingClient().checkAllowNewShapes();
		return m_clientView.getActiveDrawing().addAutoShape(eShape, pAnchor);
	}

	public ShapeImpl addPicture(byte[] pBuf, Boundable pAnchor)
		throws EncryptionException, StringException {
		return m_clientView.getActiveDrawing().addPicture(pBuf, pAnchor);
	}

	public ShapeImpl addPicture(InputStream pStream, Boundable pAnchor)
		throws EncryptionException, StringException {
		return m_clientView.getActiveDrawing().addPicture(pStream, pAnchor);
	}

	public void cancelDrawingMode() {
		m_dgController.cancelDrawingMode();
	}

	public void createAPI() {
		api = new API();
	}

	/**
	 * Uses the same permission check as addShape before the controller enters drawing mode.
	 */
	public void drawShape(short eShape)
		throws EncryptionException {
		m_clientView.getActiveDrawingClient().checkAllowNewShapes();
		m_dgController.drawShape(eShape);
	}

	public DrawingEditor getAPI() {
		return api;
	}

	public ShapeImpl groupShapes(ShapeCollection g)
		throws EncryptionException, SheetException {
		return g.groupShapes(m_view);
	}

	/**
	 * Turns the throwing permission check into a boolean; any Throwable, not just
	 * EncryptionException, counts as not allowed.
	 */
	public boolean isAllowNewShapes() {
		try {
			m_clientView.getActiveDrawingClient().checkAllowNewShapes();
			return true;
		}
		catch (Throwable e) {
			return false;
		}
	}

	/**
	 * A negative drawing-mode type means no drawing mode is active.
	 */
	public boolean isDrawingMode() {
		return (m_dgController.getDrawingModeType() >= 0);
	}

	public short getDrawingModeShape() {
		return m_dgController.getDrawingModeShape();
	}

	public short getDrawingModeType() {
		return m_dgController.getDrawingModeType();
	}

	public boolean isSelectionMode() {
		return m_dgController.isSelectionMode();
	}

	public void setSelectionMode(boolean flag) {
		m_dgController.setSelectionMode(flag);
	}

	public DrawingView getView() {
		return m_view;
	}

	/**
	 * True when the clipboard offers either the shape flavor or the image flavor, the two kinds
	 * editPaste can consume.
	 */
	private static boolean hasPasteableFlavor(ClipboardAccess clipboard) {
		return clipboard.isDataFlavorSupported(ShapeTransfer.eShapeFlavor) ||
			clipboard.isDataFlavorSupported(DataFlavor.eImageFlavor);
	}

	public boolean canEditPaste() {
		return isValidClipboardForEditPaste() && isAllowNewShapes();
	}

	/**
	 * While a single textbox is being edited, only string data counts. Otherwise there must be a
	 * selection or the host must accept pasted shapes, and the clipboard must hold shapes or an
	 * image.
	 */
	public boolean isValidClipboardForEditPaste() {
		if (addAutoShape()) 
			return m_view.getAdapter().getClipboardAdapter().isDataFlavorSupported(DataFlavor.eStringFlavor);
		else 
			return ((m_view.getSelection().getSelectionCount() > 0) || m_view.host.canEditPasteShapes()) && 
				hasPasteableFlavor(m_view.getAdapter().getClipboardAdapter());
	}

	/**
	 * True only when exactly one shape is selected and the client controller reports that shape's
	 * m_ct as the textbox being edited; cut, copy and paste use this to switch to text editing.
	 */
	private boolean addAutoShape() {
		ShapeSelection h = m_view.getSelection();
		return (h.getSelectionCount() == 1) && m_view.getClientController().isEditTextbox(h.getSelection(0).m_ct);
	}

	/**
	 * Maps the controller to this model; every other object is resolved by the view.
	 */
	public Object getAPIObject(Object pObject) {
		if (pObject == m_dgController)
			pObject = this;
		else
			pObject = m_view.getAPIObject(pObject);

		return pObject;
	}

	public ShapeImpl regroupShapes(ShapeCollection g)
		throws EncryptionException, SheetException {
		return g.regroupShapes(m_view);
	}

	public void ungroupShapes(ShapeCollection g)
		throws EncryptionException, SheetException {
		g.ungroupShapes(m_view);
	}

	/**
	 * Returns an undo edit for inserting or deleting shapes, or null when the controller does not
	 * want undoable edits.
	 */
	private PropertiesEdit addPicture(int undoType) {
		PropertiesEdit pu = null;

		if (m_dgController.wantsUndoableEdit())
			pu = PropertiesEdit.getInsDelShapeEdit(m_view, undoType);

		return pu;
	}

	/**
	 * Hands the edit from addPicture(int) to the controller once the shape change is done.
	 */
	private void canEditPasteShapes(PropertiesEdit pu) {
		m_dgController.fireUndoableEdit(pu);
	}

	/**
	 * Editor facade; each operation brackets its work with the drawing group's getLock and
	 * releaseLock.
	 */
	public class API
		implements DrawingEditor {

		/**
		 * The caller's ShapeAnchor is converted into the active drawing client's anchor before the
		 * model adds the auto shape.
		 */
		public ShapeImpl addShape(AutoShapeImpl eShape, ShapeAnchor pAnchor)
			throws EncryptionException {
			getLock();

			try {
				ShapeImpl ret = DrawingModel.this.addShape(eShape.getValue(), DrawingModel.this.m_clientView.getActiveDrawing().getClient().getClientAnchor(null, pAnchor));

				return ret;
			}
			finally {
				releaseLock();
			}
		}

		public ShapeImpl addPicture(byte[] buf, ShapeAnchor pAnchor)
			throws EncryptionException, StringException {
			getLock();

			try {
				ShapeImpl ret = DrawingModel.this.addPicture(buf, DrawingModel.this.m_clientView.getActiveDrawing().getClient().getClientAnchor(null, pAnchor));

				return ret;
			}
			finally {
				releaseLock();
			}
		}

		public ShapeImpl addPicture(InputStream pStream, ShapeAnchor pAnchor)
			throws EncryptionException, StringException {
			getLock();

			try {
				ShapeImpl ret = DrawingModel.this.addPicture(pStream, DrawingModel.this.m_clientView.getActiveDrawing().getClient().getClientAnchor(null, pAnchor));

				return ret;
			}
			finally {
				releaseLock();
			}
		}

		public void cancelDrawingMode() {
			getLock();

			DrawingModel.this.cancelDrawingMode();

			releaseLock();
		}

		public void clearSelection() {
			getLock();

			DrawingModel.this.m_view.getSelection().clearSelection();

			releaseLock();
		}

		public void drawShape(AutoShapeImpl eShape)
			throws EncryptionException {
			getLock();

			try {
				DrawingModel.this.drawShape(eShape.getValue());
			}
			finally {
				releaseLock();
			}
		}

		public ShapeImpl findShape(int eZOrder) {
			getLock();

			ShapeImpl ret = DrawingModel.this.m_clientView.getActiveDrawing().findShape(eZOrder);

			releaseLock();

			return ret;
		}

		/**
		 * A name that matches no shape raises StringException rather than returning null.
		 */
		public ShapeImpl findShape(String pName)
			throws StringException {
			getLock();

			try {
				ShapeImpl ret = DrawingModel.this.m_clientView.getActiveDrawing().findShape(pName);

				if (ret == null)
					throw new StringException();

				return ret;
			}
			finally {
				releaseLock();
			}
		}

		public ShapeCollection findShapes(int[] pzOrder) {
			getLock();

			ShapeCollection ret = DrawingModel.this.m_clientView.getActiveDrawing().findShapes(pzOrder);

			releaseLock();

			return ret;
		}

		public ShapeCollection getAllShapes() {
			getLock();

			ShapeCollection ret = DrawingModel.this.m_clientView.getActiveDrawing().getAllShapes();

			releaseLock();

			return ret;
		}

		/**
		 * Locks on the shared drawing group, so every API instance over that group excludes the
		 * others.
		 */
		public void getLock() {
			DrawingModel.this.m_dgg.getLock();
		}

		public ShapeImpl getShape(int idx) {
			getLock();

			ShapeImpl ret = DrawingModel.this.m_clientView.getActiveDrawing().getShape(idx);

			releaseLock();

			return ret;
		}

		public int getShapeCount() {
			getLock();

			int ret = DrawingModel.this.m_clientView.getActiveDrawing().getShapeCount();

			releaseLock();

			return ret;
		}

		/**
		 * Selects the new group after creating it; setSelection takes the same lock again while it
		 * is already held.
		 */
		public ShapeImpl groupShapes(ShapeCollection g)
			throws SheetException {
			getLock();

			try {
				ShapeImpl ret = DrawingModel.this.groupShapes(g);
				setSelection(ret);

				return ret;
			}
			finally {
				releaseLock();
			}
		}

		public boolean isAllowNewShapes() {
			getLock();

			boolean ret = DrawingModel.this.isAllowNewShapes();

			releaseLock();

			return ret;
		}

		public boolean isDrawingMode() {
			getLock();

			boolean ret = DrawingModel.this.isDrawingMode();

			releaseLock();

			return ret;
		}

		/**
		 * Returns the enclosing model without locking.
		 */
		public DrawingModel getDrawingModelImpl() {
			return DrawingModel.this;
		}

		/**
		 * Converts the controller's numeric shape code into an AutoShapeImpl through
		 * ColorConverter.
		 */
		public AutoShapeImpl getDrawingModeShape()
			throws SheetException {
			getLock();

			AutoShapeImpl ret = ColorConverter.getEAutoShape(DrawingModel.this.getDrawingModeShape());

			releaseLock();

			return ret;
		}

		public ShapeType getDrawingModeType()
			throws SheetException {
			getLock();

			ShapeType ret = ColorConverter.getEShape(DrawingModel.this.getDrawingModeType());

			releaseLock();

			return ret;
		}

		/**
		 * Builds a new collection from the view's current selection.
		 */
		public ShapeCollection getSelectedShapes() {
			getLock();

			ShapeCollection ret = new ShapeCollection(DrawingModel.this.m_view.getSelection());

			releaseLock();

			return ret;
		}

		public boolean isSelectionMode() {
			getLock();

			boolean ret = DrawingModel.this.isSelectionMode();

			releaseLock();

			return ret;
		}

		/**
		 * An empty collection, or one that cannot regroup, is rejected with UnsupportedShapeError
		 * before anything changes.
		 */
		public ShapeImpl regroupShapes(ShapeCollection g)
			throws SheetException {
			getLock();

			try {
				ShapeImpl ret;

				if (!g.canRegroup() || g.getShapeCount() == 0)
					throw new UnsupportedShapeError(UnsupportedShapeError.eNotSupportedByObject);
				else {
					ret = DrawingModel.this.regroupShapes(g);
					setSelection(ret);
				}

				return ret;
			}
			finally {
				releaseLock();
			}
		}

		public void releaseLock() {
			DrawingModel.this.m_dgg.releaseLock();
		}

		/**
		 * Keeps the current selection type; checkAllowSelection runs before the shape is selected,
		 * so a refused shape is never selected.
		 */
		public void setSelection(ShapeImpl s)
			throws EncryptionException {
			getLock();

			try {
				short selType = DrawingModel.this.m_view.getSelection().getSelectionType();

				DrawingModel.this.m_clientView.checkAllowSelection(s, selType);
				DrawingModel.this.m_view.getSelection().setSelection(s, selType);
			}
			finally {
				releaseLock();
			}
		}

		public void setSelection(ShapeCollection g)
			throws EncryptionException, SheetException {
			getLock();

			try {
				short selType = DrawingModel.this.m_view.getSelection().getSelectionType();
				ShapeImpl s;

				// Walks from the last shape to the first, so a count of 3 visits indices 2, 1, 0.
				// If a check throws, the shapes already visited stay selected.
				for (int i = g.getShapeCount(); i-- > 0;) {
					s = g.getShape(i);
					DrawingModel.this.m_clientView.checkAllowSelection(s, selType);
					DrawingModel.this.m_view.getSelection().setSelection(s, selType);
				}
			}
			finally {
				releaseLock();
			}
		}

		public void setSelectionMode(boolean flag) {
			getLock();

			DrawingModel.this.setSelectionMode(flag);

			releaseLock();
		}

		/**
		 * Refuses with UnsupportedShapeError when the collection cannot be ungrouped.
		 */
		public void ungroupShapes(ShapeCollection g)
			throws EncryptionException, UnsupportedShapeError, SheetException {
			getLock();

			try {
				if (!g.canUngroup())
					throw new UnsupportedShapeError(UnsupportedShapeError.eNotSupportedByObject);

				DrawingModel.this.ungroupShapes(g);
			}
			finally {
				releaseLock();
			}
		}

		/**
		 * Cutting needs permission to add shapes as well as a non-empty selection; both calls lock
		 * again inside this lock.
		 */
		public boolean canEditCut() {
			getLock();

			boolean ret = isAllowNewShapes() && canEditCopy();

			releaseLock();

			return ret;
		}

		public boolean canEditCopy() {
			getLock();

			boolean ret = DrawingModel.this.m_view.getSelection().getSelectionCount() > 0;

			releaseLock();

			return ret;
		}

		public boolean canEditPaste() {
			getLock();

			boolean ret = DrawingModel.this.canEditPaste();

			releaseLock();

			return ret;
		}

		/**
		 * During textbox editing the text area cuts. Otherwise the permission check runs, the undo
		 * edit is obtained before the shapes are cut, the transfer goes on the clipboard, and only
		 * then is the edit fired.
		 */
		public void editCut()
			throws EncryptionException, SheetException {
			getLock();

			try {
				if (DrawingModel.this.addAutoShape()) 
					DrawingModel.this.m_view.getClientController().getEditTextboxArea().cut(null);
				else {
					DrawingModel.this.m_view.host.getActiveDrawingClient().checkAllowNewShapes();

					PropertiesEdit pu = DrawingModel.this.addPicture(1073741826);
					ShapeTransfer transfer = new ShapeTransfer(DrawingModel.this.m_view);

					transfer.cut(DrawingModel.this.m_view);
					DrawingModel.this.m_view.getAdapter().getClipboardAdapter().setContents(transfer);
					DrawingModel.this.canEditPasteShapes(pu);
				}
			}
			finally {
				releaseLock();
			}
		}

		/**
		 * Copies either the textbox text or the selected shapes; no undo edit, since nothing in
		 * the drawing changes.
		 */
		public void editCopy()
			throws SheetException {
			getLock();

			if (DrawingModel.this.addAutoShape())
				DrawingModel.this.m_view.getClientController().getEditTextboxArea().copy(null);
			else {
				ShapeTransfer transfer = new ShapeTransfer(DrawingModel.this.m_view);

				transfer.copy(DrawingModel.this.m_view);
				DrawingModel.this.m_view.getAdapter().getClipboardAdapter().setContents(transfer);
			}

			releaseLock();
		}

		/**
		 * Shape data is preferred: the image flavor is read only when the clipboard has no shape
		 * flavor. The undo edit brackets the paste as it does in editCut.
		 */
		public void editPaste()
			throws EncryptionException, StringException, TypedError {
			getLock();

			try {
				if (DrawingModel.this.addAutoShape())
					DrawingModel.this.m_view.getClientController().getEditTextboxArea().paste(null);
				else {
					DrawingModel.this.m_view.host.getActiveDrawingClient().checkAllowNewShapes();

					PropertiesEdit pu = DrawingModel.this.addPicture(1073741827);
					ClipboardAccess clipboard = DrawingModel.this.m_view.getAdapter().getClipboardAdapter();

					if (clipboard.isDataFlavorSupported(ShapeTransfer.eShapeFlavor)) {
						ShapeTransfer transfer = (ShapeTransfer)clipboard.getContents(ShapeTransfer.eShapeFlavor);

						transfer.paste(DrawingModel.this.m_view);
					}
					else {
						ImageData id = (ImageData)clipboard.getContents(app.printing.DataFlavor.eImageFlavor);

						ShapeTransfer.pasteImage(DrawingModel.this.m_view, id.getImageBytes());
					}

					DrawingModel.this.canEditPasteShapes(pu);
				}
			}
			finally {
				releaseLock();
			}
		}

	}

}
