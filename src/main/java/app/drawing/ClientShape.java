/*
 * Defines an abstract drawing shape that hosts an embedded client, plus an adapter that lets that
 * client run inside the shape's rectangle. A new shape takes the next id from its container's
 * allocator and is placed under the patriarch group. A Stub is built from only an id and a parent,
 * and a concrete subclass can later be built from it: that subclass copies the stub's anchors,
 * flips and bounds and adds the stub as its child. The Adapter forwards most calls to the wrapped
 * client, shifting coordinates by the shape rectangle's top-left corner and layering the shape's
 * transform over the client's device context between getDC and release.
 */
package app.drawing;

import app.printing.BaseView;

import app.richtext.Frame2;
import app.richtext.IntRect;

import sheet.core.CopyContext;
import sheet.core.FileRecoverable;
import sheet.core.ResourceLoader;

import java.awt.Dialog;
import java.awt.Dimension;

public abstract class ClientShape extends ShapeImpl
{
	protected ClientShape(ClientShape other, CopyContext ic)
	{
		super(other,ic);
	}
	/**
	 * Creates a brand-new shape: the id is the allocator's next free one, the parent is always the
	 * patriarch group, and the client anchor is set from a clone of the given anchor made with a
	 * null copy context.
	 */
	public ClientShape(ShapeContainer dg, Boundable anchor, boolean bWriteRef)
	{
        super(dg,
				dg.getIdAllocator().nextId(),
				dg.getPatriarchGroupShape(), (short)2, bWriteRef);
		initClientAnchor((Boundable)(anchor.clone(null)));
	}
	/**
	 * Reading path: the caller supplies the id and parent instead of the allocator, and no client
	 * anchor is set here.
	 */
	public ClientShape(ShapeContainer dg, int id,
					GroupShape parent, FileRecoverable FR) throws Exception
	{
		super(dg, id, parent, (short)2, false);
	}
	/**
	 * Stands in for a client shape that has no model yet: getModel returns null, the default name
	 * is empty, and the shape number is only kept in this object.
	 */
	public static final class Stub extends ClientShape
	{
		@Override
		public app.printing.Font getModel()
		{
			return null;
		}
		public Stub(ShapeContainer dg, int id,
						GroupShape parent, FileRecoverable FR) throws Exception
		{
			super(dg,id,parent,FR);
		}
		private int shapeNumber;
		public void setShapeNumber(int n, FileRecoverable FR)
		{
			shapeNumber = n;
		}
		public int getShapeNumber()
		{
			return shapeNumber;
		}
		@Override
		public String getDefaultName(int layer)
		{
			return "";
		}
	}

	/**
	 * Subclasses return the model their client shows; Stub returns null.
	 */
	public abstract app.printing.Font getModel();

	// takes over the stub's anchors, flips and bounds and adds the stub as a child
	public ClientShape(Stub other)
	{
		super(other.m_dg, other.getID(), other.getParentGroupShape(), (short)2, false);
		initClientAnchor(other.getClientAnchorReadOnly());
		initChildAnchor(other.getChildAnchorReadOnly());
		m_bFlipH = other.m_bFlipH;
		m_bFlipV = other.m_bFlipV;
		groupBounds.copy(other.groupBounds);
		// Called only after the stub's geometry has been copied, so the stub ends up as a child of
		// the shape built from it.
		add(other);
	}

	/**
	 * Sets three boolean properties, by numeric key, to true; no constructor here calls it, so
	 * callers must.
	 */
	public void initProperties()
	{
		putBool((short)119, true);
		putBool((short)125, true);
		putBool((short)188, true);
	}

	@Override
	public boolean usesLineFormat()
	{
		return false;
	}

	@Override
	public boolean usesFillFormat()
	{
		return false;
	}

	/**
	 * Wraps a client ChartSetup so it can draw and take input inside a ShapeView; init(ShapeView)
	 * must run before any method that reads shape, which is null until then.
	 */
	static public class Adapter extends app.printing.ChartSetup
	{
		/**
		 * Deliberately empty: only init(ShapeView) sets the adapter up, using the view and
		 * controller that the shape supplies.
		 */
		@Override
		public void init(BaseView view, app.printing.OverlayDispatcher controller) {}
		public void init(ShapeView sb)
		{
			super.init(sb.getView(), sb.getController());
			shape = sb;
			// Preferred size is fixed from the shape rectangle at init time and is not updated
			// later by this class.
			applySize(sb.getRC());
		}

		void applySize(IntRect r)
		{
			preferredWidth = r.getWidth();
			preferredHeight = r.getHeight();
		}
		@Override
		public boolean isRepaint(){return client.isRepaint();}
		@Override
		public void setRepaint(boolean repaint){client.setRepaint(repaint);}

		@Override
		public app.printing.PrintJobBase createPrintJob(app.printing.PrintConfig config, Object oImpl)
		{
			return client.createPrintJob(config, oImpl);
		}

		@Override
		public boolean userClick()
		{
			// Clicks go to the DrawingController of the shape's view rather than to the client, so
			// the controller decides what a click on the shape means.
			return ((DrawingController)shape.getPainter().m_view.getController())
				.userClick(shape);
		}

		@Override
		public void userMove()
		{
			DrawingController controller = (DrawingController)(shape.getPainter().m_view.getController());
			controller.userMove(shape,getMouseX(),getMouseY());
		}

		@Override
		public boolean hasClient()
		{
			return true;
		}

		@Override
		public app.printing.ChartSetup getClient()
		{
			return client;
		}
		@Override
		public void getBounds(Frame2 r){r.set(shape.getRC());}

		@Override
		public Dimension getPreferredSize()
		{
			return new Dimension(preferredWidth, preferredHeight);
		}

		@Override
		public Object getMouseComponent(){return client.getMouseComponent();}

		@Override
		public int getMouseButton(){return client.getMouseButton();}
		/**
		 * Converts client coordinates into shape-relative ones, for example client x 150 with the
		 * shape's left edge at 100 gives 50.
		 */
		@Override
		public int getMouseX(){return client.getMouseX() - shape.getRC().left;}
		@Override
		public int getMouseY(){return client.getMouseY() - shape.getRC().top;}
		@Override
		public int getScreenMouseX(){return client.getScreenMouseX();}

		@Override
		public int getScreenMouseY(){return client.getScreenMouseY();}

		@Override
		public boolean isMouseClick(){return client.isMouseClick();}

		@Override
		public boolean isAltDown(){return client.isAltDown();}

		@Override
		public boolean isControlDown(){return client.isControlDown();}
		@Override
		public boolean isScrollLock(){return client.isScrollLock();}

		@Override
		public boolean isShiftDown(){return client.isShiftDown();}
		@Override
		public boolean isMouseDown(){return client.isMouseDown();}
		@Override
		public boolean isFocus()
		{
			// Focus needs both the client to have focus and this shape to be the selection's
			// focused shape; isActive applies the same shape test.
			return client.isFocus() &&
				shape.getPainter().m_view.getSelection().getFocus() == shape.getShape();
		}
		@Override
		public boolean isActive()
		{
			return client.isActive() &&
				shape.getPainter().m_view.getSelection().getFocus() == shape.getShape();
		}
		@Override
		public boolean isDisplayable(){return client.isDisplayable();}

		/**
		 * savedTransform keeps the device context's own transform between getDC and release;
		 * combinedTransform is created once and reused on each call.
		 */
		app.richtext.PanePainter savedTransform = null;
		app.richtext.PanePainter combinedTransform = null;
		// applies the shape's transform on top of the client's one until release()
		@Override
		public app.richtext.DeviceContext getDC()
		{
			if (combinedTransform==null)
				combinedTransform = createTransform();
			app.richtext.DeviceContext dc = client.getDC();
			// Without a shape transform the context is passed through unchanged and savedTransform
			// stays null, so release only hands it back to the client.
			if (shape.getTransform() != null)
			{
				savedTransform = dc.getTransform();
				// The client's transform is copied first and the shape's transform concatenated
				// after it, so shape drawing happens inside the client's coordinate system.
				combinedTransform.copy(savedTransform);
				combinedTransform.concatenate(shape.getTransform());
				dc.setTransform(combinedTransform);
			}
			return dc;
		}

		@Override
		public app.richtext.PanePainter createTransform()
		{
			return client.createTransform();
		}

		@Override
		public boolean isShowing()
		{
			return true;
		}
		@Override
		public int messageBox(String message, String title, short type)
		{
			return client.messageBox(message, title, type);
		}

		@Override
		public void release(app.richtext.DeviceContext dc)
		{
			// Restores the client's transform before handing the context back and clears
			// savedTransform; each getDC therefore needs exactly one matching release.
			if (savedTransform!=null)
			{
				dc.setTransform(savedTransform);
				savedTransform = null;
			}
			client.release(dc);
		}
		@Override
		public void repaint(int x1, int y1, int width, int height)
		{
			// Shifts the region opposite to getMouseX: repaint(10, 20, w, h) on a shape whose
			// rectangle starts at (100, 50) repaints (110, 70, w, h) on the client.
			client.repaint(x1+shape.getRC().left,y1+shape.getRC().top,
				width,height);
		}
		@Override
		public void requestFocus()
		{
			client.requestFocus();
			// An EncryptionException while moving selection focus is swallowed, so the client
			// keeps the focus it was just given.
			try
			{
				shape.getPainter().m_view.getSelection().setFocus(shape.getShape(),(short)0);
			}
			catch (sheet.core.EncryptionException e)
			{
			}
		}

		/**
		 * Ignored because the adapter's bounds always come from the shape rectangle (see
		 * getBounds, getWidth, getHeight).
		 */
		@Override
		public void setBounds(int x, int y, int width, int height)
		{
		}
		@Override
		public void doModal(Dialog d){client.doModal(d);}
		@Override
		public void add(Object o, boolean bLock, int p0){}
		@Override
		public void remove(Object o, boolean bRealRemove){}
		@Override
		public void addListeners(Object o){}
		@Override
		public void removeListeners(Object o){}
		@Override
		public void childIsActive(){client.childIsActive();}
		@Override
		public Object getPanel(){return null;}

		@Override
		public short setCursor(short nCursor)
		{
			return client.setCursor(nCursor);
		}
		@Override
		public short createCursor(ResourceLoader resLoader, int nKind)
		{
			return client.createCursor(resLoader, nKind);
		}
		@Override
		public void deleteCursor(short nCursor)
		{
			client.deleteCursor(nCursor);
		}
		@Override
		public app.richtext.IconProvider createImageIcon(ResourceLoader resLoader, int rID, int rGreyID)
		{
			return client.createImageIcon(resLoader, rID, rGreyID);
		}

		@Override
		public boolean isInvertOnDrag()
		{
			return client.isInvertOnDrag();
		}
		@Override
		public void updateGUILater()
		{
			client.updateGUILater();
		}

		@Override
		public void setVisible(boolean bVis)
		{
		}

		@Override
		public int getUILocale() {return client.getUILocale();}
		@Override
		public sheet.core.NumberFormatSettings getBasicLocaleInfo()
		{
			return client.getBasicLocaleInfo();
		}
		@Override
		public boolean isPopupTrigger(){return client.isPopupTrigger();}
		@Override
		public void beginDrag(app.printing.MouseHandler handler)
		{
			client.beginDrag(handler);
		}

		@Override
		public int getTextHeight(app.richtext.Font font)
		{
			return client.getTextHeight(font);
		}
		@Override
		public int getWidth(){return shape.getRC().getWidth();}
		@Override
		public int getHeight(){return shape.getRC().getHeight();}
		app.printing.ChartSetup client;
		ShapeView shape;
		Adapter(app.printing.ChartSetup client)
		{
			this.client = client;
			// standalone is cleared so the base ChartSetup knows this setup is embedded in a
			// shape.
			standalone = false;
		}

		// moves the event from shape coordinates into the client's coordinates
		protected app.edit.EditEvent offsetEventCoordinates(app.edit.EditEvent evt)
		{
			// Changes the passed event in place: with the rectangle at (100, 50), a point x 5
			// becomes 105 and a selection (0,0,10,10) becomes (100,50,110,60); the recursion count
			// grows by one for each adapter the event passes through.
			int xFudge = shape.getRC().left;
			int yFudge = shape.getRC().top;
			evt.m_x+=xFudge;
			evt.m_y+=yFudge;
			IntRect r = evt.m_rcSelection;
			evt.m_rcSelection = new IntRect(r.left+xFudge,r.top+yFudge,
														  r.right+xFudge,r.bottom+yFudge);
			evt.m_nRecursion++;
			return evt;
		}
		@Override
		public void fireUIEvent(app.edit.EditEvent evt)
		{
			client.fireUIEvent(offsetEventCoordinates(evt));
		}
		@Override
		public boolean wantsUIEvents()
		{
			return client.wantsUIEvents();
		}
		@Override
		public void checkController()
		{
			client.checkController();
		}
	}
}
