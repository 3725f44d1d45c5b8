/*
 * Manages the shapes of one drawing across up to four panes of a client view. Each pane has a
 * DrawingPaneView holding its shape views, which are rebuilt from the active drawing's top group
 * while rebuildPending is set. Painting runs through beginPanePaint and endPanePaint, which count
 * nested calls so only the outermost one attaches a device context and releases one it fetched
 * itself. Insert, move, size and delete act on the host's shape selection, converting between pane
 * rectangles and client anchors through the pane's ClientPainter. Copies made for undo skip the
 * full invalidation that other copies trigger.
 */
package app.drawing;

import app.printing.MouseHandler;
import app.printing.PageOverlay;
import app.printing.PrintDriverSettings;
import app.printing.PrintPageInfo;
import app.printing.ViewBase;

import app.richtext.LongRect;
import app.richtext.DeviceContext;
import app.richtext.IntRect;
import app.richtext.LayoutState;
import app.richtext.Point3;

import sheet.core.CopyContext;
import sheet.core.Copyable;
import sheet.core.EncryptionException;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

/**
 * a helper class for ClientView handling shape related tasks
 *
 */
public class DrawingView extends ViewBase 
    implements LayoutInvalidatable, RegroupContext, Copyable
{
    //for generating a DrawingView object by copy constructor
    protected DrawingView(DrawingView src, CopyContext xc)
    {
        // The drawing group and host are mapped onto their copies in the context, and the copy
        // gets its own fresh pane views rather than the source's.
        super(src, xc);
        undoSave = xc.isUndoSave(); 
        drawingGroup = (DrawingGroup)ColorConverter.getDstCopy(src.drawingGroup, xc);
        host =(ClientView)src.host.getDstCopy(xc);
        for (int i = 0; i != painters.length; ++i)
            painters[i] = new DrawingPaneView(this, i);
    }

    public DrawingView(DrawingGroup dg, ClientView cv)
    {
        super(dg, cv);
        undoSave = false;
        drawingGroup = dg;
        host = cv;
        for (int i = 0; i != painters.length; ++i)
            painters[i] = new DrawingPaneView(this, i);
        // Registers for layout notices from the drawing group; destroy unregisters.
        dg.addLayoutObject(this);
    }

    @Override
    protected ResettableCopyable sharedNewInstance(CopyContext xc)
    {
        return new DrawingView(this, xc);
    }

    @Override
    @SuppressWarnings("fallthrough")
	protected void sharedCopy(ValueComparable vc, CopyContext xc)
    {
        DrawingView src = (DrawingView)vc;
        drawingGroup = (DrawingGroup)ColorConverter.makeClone(src.drawingGroup, xc);
        host.clientCopy(src.host, xc);
        // A copy kept for undo is left as is; any other copy repaints and rebuilds everything.
        if (!undoSave)
            invalidateAll();
    }

    //notes: after normalization, new P1.x <= P2.x and new P1.y <= P2.y
    int normalizeCorners(Point3 P1, Point3 P2)
    {
        // Bit 1 records an x swap and bit 2 a y swap. For example, P1 (10,5) and P2 (2,8) become
        // (2,5) and (10,8), and the result is 1.
        int tmp, bits = 0;
        if (P1.x > P2.x)
        {
            bits |= 1;
            tmp=P1.x;
            P1.x=P2.x;
            P2.x=tmp;
        }
        if (P1.y > P2.y)
        {
            bits |= 2;
            tmp=P1.y;
            P1.y=P2.y;
            P2.y=tmp;
        }
        return bits;
    }

    /**
     * Set from the copy context; true only for copies made to save undo state.
     */
    final boolean undoSave;

    /**
     * Work rectangle in pane coordinates shared by moveSelection, updateClientAnchor and
     * initChildAnchor, so its contents are only valid within one call.
     */
    LongRect scratchRect = new LongRect();
    LayoutState layoutState = new LayoutState();

    void insertFormControl(final int pane, Point3 p1, Point3 p2, ShapeFactory ctl) throws EncryptionException
    {
    	// Corners are ordered first so the anchor runs from top left to bottom right; the swap
    	// bits are not used here.
    	normalizeCorners(p1, p2);
    	
        Boundable ca = getClientPainter(pane).getClientAnchor(null, p1.x, p1.y, p2.x, p2.y);
        ShapeImpl shape = host.getActiveDrawing().addFormControl(ctl, ca);

        getSelection().setSelection(shape, (short) 0);
    }

    /**
     * Device context of the outermost pane paint. releasePaintDC is true when beginPanePaint
     * fetched it with getDC and so must release it.
     */
    DeviceContext paintDC = null;
    boolean releasePaintDC = false;
    /**
     * Number of beginPanePaint calls still open.
     */
    int paintDepth = 0;
    
    ShapeImpl insertAutoShape(final int pane, Point3 p1, Point3 p2, short autoShape, boolean flip) throws EncryptionException
    {
    	int flipState = normalizeCorners(p1, p2);
    	
        Boundable ca = getClientPainter(pane).getClientAnchor(null, p1.x, p1.y, p2.x, p2.y);
        ShapeImpl nd = host.getActiveDrawing().addAutoShape(autoShape, ca);
    	
        // With flip set, each axis whose corners had to be swapped flips the new shape. For
        // example, a drag from right to left gives flipState 1 and a horizontal flip.
        if (flip) {
        if (0 != (flipState & 1))
        	nd.flipHorizontal();
        if (0 != (flipState & 2))
        	nd.flipVertical();
        }
        
        getSelection().setSelection(nd, (short) 0);
        
        return nd;
    }

    @Override
    public PageOverlay createPrinter(PrintDriverSettings pi, boolean printerTray, Object printData, PrintPageInfo pageInfo)
    {
        return new PrintableShapeView(this, pi, printerTray, printData, pageInfo);
    }

    @Override
    public void destroy()
    {
        if (drawingGroup != null)
            drawingGroup.removeLayoutObject(this);
        super.destroy();
    }

    final ClientView host;
    public ClientPainter getClientPainter(int pane)
    {
        return host.getClientPainter(pane);
    }
    public TextboxEditor getClientController()
    {
        return host.getClientController();
    }
    public int getPane(int x, int y)
    {
        return host.getPane(x, y);
    }
    /**
     * One pane view per pane, indexed 0 to 3 like the host's panes.
     */
    private DrawingPaneView[] painters = new DrawingPaneView[4];

    /**
     * Starts true so the first layout or getPainter call with bit 1 builds the shape lists.
     */
    boolean rebuildPending = true;

    // state bit 1 rebuilds stale shape lists first, bit 2 resets the pane's shapes
    public DrawingPaneView getPainter(int pane, int state)
    {
        if ((state & 1) != 0)
        {
            if (rebuildPending)
                rebuildPainters();
        }

        DrawingPaneView re = painters[pane];
        if ((state & 2) != 0)
            re.resetShapes();
        return re;
    }

    public void deleteSelection() throws EncryptionException, SheetException
    {
        PropertiesEdit edit = null;
        // The edit is built only when the controller wants one, and before the selection is
        // deleted; otherwise null is fired.
        if (controller.wantsUndoableEdit())
            edit = PropertiesEdit.getInsDelShapeEdit(this, 1073741828);
        getSelection().delete();
        controller.fireUndoableEdit(edit);
    }

    public ShapeSelection getSelection()
    {
        return host.getDrawingSelection();
    }

    public ShapeView getShapeView(int x, int y)
    {
        ShapeView re = null;
        // Points outside every pane hit nothing and return null.
        int pane = getPane(x,y);
        if (pane >= 0)
            for(ShapeView it=getPainter(pane, 3).getFirstShapeView(); 
                    null != it; 
                    it = it.getNext())
            {
                // Each hit shape, in list order, replaces the current pick unless the pick paints
                // on top and the new one does not. With A on top followed by B not on top, A
                // stays; with neither on top, the later B wins.
                if (it.hit(x, y))
                {
                	//choose the paint-on-top shape
                	if(null==re || !re.isPaintOnTop() || it.isPaintOnTop())
                		re = it;
                }
            }
        return re;
    }

    public int getViewScale()
    {
        return host.getViewScale();
    }

    public void invalidateObjLayout()
    {
        // Refreshes the shape lists in all four panes, visible or not, then flags the selection
        // for an update.
        for (int i = 0; i != painters.length; ++i)
            painters[i].refreshShapes();

        ShapeSelection S = getSelection();
        if (S != null)
            S.setNeedsUpdate();
    }

    public void invalidateShapeViews()
    {
        for (int i = 0; i != painters.length; ++i)
            painters[i].invalidateView();
    }
    @Override
    public void invalidateOverlay()
    {
        // Marks the lists for a full rebuild as well as refreshing and repainting the pane views.
        markLayoutDirty();
        invalidateObjLayout();
        invalidateShapeViews();
    }
    private void invalidateAll()
    {
        // Used after a copy that is not for undo; adds the view's own invalidation and layout on
        // top of what invalidateOverlay does.
        invalidate();
        markLayoutDirty();
        invalidateObjLayout();
        invalidateShapeViews();
        invalidateLayout();
    }
    void markLayoutDirty()
    {
        rebuildPending = true;
    }

    public void invalidateSelection()
    {
        ShapeSelection ss = getSelection();
        if (ss != null)
            ss.invalidateShapes();
        invalidateObjLayout();
    }

    public boolean isVisiblePane(int pane)
    {
        return host.isVisiblePane(pane);
    }
    /**
     * Free lists of recycled plain and group shape views, linked through next and prev;
     * obtainShapeView pops from their heads.
     */
    public ShapeView m_svCache = null;
    public ShapeView m_svgrCache = null;

    /**
     * One painter of each kind is shared by every shape of that kind in this view.
     */
    LineShapePainter clipPainter = new LineShapePainter(this);
    ShapeViewPainter viewPainter = new ShapeViewPainter(this);
    PictureShapePainter picturePainter = new PictureShapePainter(this);
    GroupPainter groupPainter = new GroupPainter(this);
    public ShapePainter getShapePainter(short eType, short eShape)
    {
        // Type 2 maps to the view painter, 3 to the picture painter and 4 to the group painter.
        // Type 1 maps to the line painter only for shapes 0 to 3. Any other pair has no painter
        // and gets null.
        switch (eType)
        {
            default: break;

            case 2: return viewPainter;
            case 3: return picturePainter;
            case 4: return groupPainter;

            case 1:
                switch (eShape)
                {
                    default: break;
                    case 0:
                    case 1:
                    case 2:
                    case 3: return clipPainter;
                }
            break;

        }
        return null;
    }
    public ShapePainter getShapePainter(ShapeImpl shape)
    {
        // a note's box is drawn while the note is shown
        if (shape instanceof CommentShape && shape.m_eShape == 4 && ((CommentShape) shape).visibility)
            return clipPainter;
        return getShapePainter(shape.m_eType, shape.m_eShape);
    }
    @Override
    public void layoutView()
    {
        // The lists are rebuilt after the base layout, and only visible panes are refreshed for
        // the new size.
        super.layoutView();
        rebuildPainters();

        for (int i = 0; i != painters.length; i++)
            if (isVisiblePane(i))
                painters[i].refreshAfterResize();
    }

    public void moveSelection(int pane, Point3 offset) throws EncryptionException
    {
        DrawingPaneView dpv = getPainter(pane, 3);
        ClientPainter clientPainter = dpv.getClientPainter();

        ShapeSelection ss = getSelection();
        // Each selected shape's anchor is turned into a pane rectangle and offset. It is then
        // turned back into an anchor with the old anchor passed in, and the drawing group is
        // marked modified.
        for (int i = ss.getSelectionCount(); --i >= 0;)
        {
            ShapeImpl si = ss.getSelection(i);
            Boundable ca = si.getClientAnchorReadOnly();
            clientPainter.getRect(ca, scratchRect);
            scratchRect.offset(offset.x, offset.y);
            si.setClientAnchorDirect(clientPainter.getClientAnchor(ca, scratchRect.left, scratchRect.top, scratchRect.right, scratchRect.bottom));
            si.m_dg.setModified();
        }
    }

    @Override
    protected void invalidateRect(int x, int y, int lx, IntRect ir)
    {
        invalidateObjLayout();
        invalidateShapeViews();
    }

    @Override
    public void paint(DeviceContext dc, int x, int y, int lx, int ly)
    {
        // The device's own scale is restored before the base view paints, so only the shape panes
        // use the view scale.
        int scale = dc.getScale();
        dc.setScale(getViewScale());
        for (int pane = 0; pane != 4; pane++)
        if (isVisiblePane(pane))
        {
            if (beginPanePaint(pane, dc))
            {
                DrawingPaneView ddv = getPainter(pane, 3);
                // Panes whose clip rectangle misses the area x, y, x + lx, y + ly are skipped, but
                // endPanePaint still balances the begin call.
                if (ddv.getClipRect().intersects(x, y, x + lx, y + ly))
                {
                    dc.saveClip(ddv.getClipRect());
                    ddv.invalidateRect(x, y, lx, ly);
                    if (controller != null)
                    {
                        // The mouse handler inverts its marks last, inside the pane clip, so they
                        // sit above the shapes.
                        MouseHandler mh = controller.getMouser();
                        if (mh != null)
                            mh.invert(dc);
                    }
                    dc.restoreClip();
                    endPanePaint(pane);
                }
                else
                    endPanePaint(pane);
            }
        }

        dc.setScale(scale);
        super.paint(dc, x, y, lx, ly);
    }
    void activatePane(int pane)
    {
        host.setActivePane(pane);
    }
    public void sizeSelection(int pane, short reference, double[] asize) throws EncryptionException
    {
        DrawingPaneView ddv = getPainter(pane, 3);
        ShapeSelection ss = getSelection();
        for (int nL=ss.getSelectionCount(); nL-- > 0; )
        {
            ShapeImpl er = ss.getSelection(nL);
            // Only selected shapes found in this pane's list are scaled; the rest are skipped.
            ShapeView v = ShapeView.findInList(ddv.getFirstShapeView(), er);
            if (v != null)
                v.scale(reference, asize);
        }
    }

    // paint calls may nest; only the outermost one prepares the painter and device context
    boolean beginPanePaint(int pane, DeviceContext dc)
    {
        paintDepth++;
        DrawingPaneView ddv;
        // When painting is off or there is no painter, the depth is restored and nothing else
        // changes, so the caller must not call endPanePaint.
        if (getAdapter() == null || !getAdapter().isRepaint() || (ddv=getPainter(pane, 3)) == null)
        {            
            paintDepth--;
            return false;
        }

        if (paintDepth == 1)
        {
            // With no device from the caller, the view's own context is fetched and marked for
            // release. If there is none, a ColorCountingGraphics is used so the pass still runs
            // but paints nothing.
            if (dc == null)
            {
                dc =  getDC();
                if (dc != null)
                    releasePaintDC = true;
                else 
                    dc= new ColorCountingGraphics(getGroup());
            }
            try{
                ddv.setListener((Renderer) dc);
            }catch(Throwable t){
                // On failure the fetched context is released and the depth undone here, since
                // endPanePaint is not reached.
                if (releasePaintDC)
                {
                    release(dc);
                    releasePaintDC = false;
                }
                --paintDepth;
                return false;
            }
            paintDC = dc;
            try{
                checkLayout();
                getPainter(pane, 0).resetShapes();
            }catch(Throwable t){
                // Later failures go through endPanePaint, which undoes the depth and clears the
                // listener.
                endPanePaint(pane);
                return false;
            }
        }

        return true;
    }

    void endPanePaint(int pane)
    {
        // Only the call that brings the depth back to zero detaches the listener and releases a
        // context that beginPanePaint fetched.
        if (--paintDepth == 0)
        {
            getPainter(pane, 0).clearListener();
            if (releasePaintDC)
            {
                release(paintDC);
                releasePaintDC = false;
            }
            paintDC = null;
        }

    }

    @Override
    public void updateGUI()
    {
        // Only form control views in visible panes are asked to update their widgets.
        for (int i = 0; i != painters.length; ++i)
        if (isVisiblePane(i))
            for(ShapeView v = getPainter(i, 0).getFirstShapeView(); v != null; v = v.getNext())
                if (v.isFormControl())
                    v.getView().updateGUI();
        super.updateGUI();
    }

    void rebuildPainters()
    {
        // Visible panes are always marked stale. The root groups of all four panes are rebuilt
        // from the active drawing's top group only while rebuildPending is set.
        for (int i = 0; i != painters.length; ++i)
        {
            if (isVisiblePane(i))
                painters[i].markAdapterStale();

            if (rebuildPending)
            {
                DrawingPaneView adap = painters[i];
                adap.rootGroup.uninit();
                adap.rootGroup.init(host.getActiveDrawing().getPatriarchGroupShape(), false, adap, (GroupShapeView)null);
            }
        }

        rebuildPending = false;
    }

    public void viewScaleChanged()
    {
        for (int i = 0; i != painters.length; ++i)
            if (isVisiblePane(i))
                getPainter(i, 3).onViewScaleChanged();
    }
    public DrawingGroup getDrawingGroup()
    {
        return drawingGroup;
    }
    DrawingGroup drawingGroup;

    public Object getAPIObject(Object obj)
    {
        // Visible panes are searched in order 0 to 3, and the first non-null answer wins.
        for (int i = 0; i != painters.length; ++i)
            if (isVisiblePane(i))
            {
                Object objRet = getPainter(i, 3).getAPIObject(obj);
                if (objRet != null)
                    return objRet;
            }
        return null;
    }

    ShapeView obtainShapeView(ShapeImpl shape)
    {
        // Type 2 shapes always get a fresh view built by the host with its own adapter. Other
        // shapes reuse a cached view when the matching free list has one.
        if (shape.m_eType == 2)
        {
            ClientShape.Adapter l = new ClientShape.Adapter(getAdapter());
            ShapeView v = host.newShapeView(shape,l);
            l.init(v);
            return v;
        }

        boolean isGroup = shape.isGroup();
        ShapeView re = isGroup ? m_svgrCache : m_svCache;
        if (re == null)
        {
            re = isGroup ? new GroupShapeView() : new ShapeView();
        }
        else
        {
            // The head is unlinked: the next entry becomes the new head with no prev, and the
            // taken view gets no next.
            ShapeView ssvCache = re.getNext();
            if (isGroup)
                m_svgrCache = ssvCache;
            else
                m_svCache = ssvCache;
            if (ssvCache != null)
                ssvCache.setPrev(null);
            re.setNext(null);
        }
        return re;
    }

    public void updateClientAnchor(ShapeImpl shape) throws EncryptionException
    {
        int activePane = host.getActivePane();
        ClientPainter cp = getClientPainter(activePane);
        ShapeView sv = ShapeView.findInNestedList(getPainter(activePane, 3).getFirstShapeView(), shape);
        // a view gives pane bounds for a grouped shape only through a transform
        IntRect ir = sv != null && getAdapter().createTransform() != null ? sv.getClientPainterRect() : null;
        if (ir == null) {
            // else the child anchor is mapped from the group's coordinate space onto the group's place
            GroupShape group = shape.getParentGroupShape();
            IntRect cs = group.getCoordinateSpaceReadOnly(), c = shape.getChildAnchorReadOnly();
            cp.getRect(group.getClientAnchorReadOnly(), scratchRect);
            // Math.max(1, ...) keeps an empty coordinate space from dividing by zero. For example,
            // a group pane rectangle 200 wide with a space from 0 to 1000 gives sx 0.2, so a child
            // left of 500 lands at the group's left plus 100.
            double sx = (double) scratchRect.getWidth() / Math.max(1, cs.getWidth());
            double sy = (double) scratchRect.getHeight() / Math.max(1, cs.getHeight());
            ir = new IntRect((int) Math.round(scratchRect.left + (c.left - cs.left) * sx), (int) Math.round(scratchRect.top + (c.top - cs.top) * sy),
                (int) Math.round(scratchRect.left + (c.right - cs.left) * sx), (int) Math.round(scratchRect.top + (c.bottom - cs.top) * sy));
        }
        Boundable ca = cp.getClientAnchor(shape.getClientAnchorReadOnly(), ir.left, ir.top, ir.right, ir.bottom);
        shape.setClientAnchorDirect(ca);
    }

    public void initChildAnchor(ShapeImpl shape) throws EncryptionException
    {
        // The child anchor is the shape's rectangle in the active pane, with its long coordinates
        // cast to int.
        ClientPainter cp = getClientPainter(host.getActivePane());
        cp.getRect(shape.getClientAnchorReadOnly(), scratchRect);
        shape.setChildAnchor((int)scratchRect.left, (int)scratchRect.top, (int)scratchRect.right, (int)scratchRect.bottom);
    }

    @Override
    public void draw(DeviceContext dc, ClientPainter cp, IntRect ir)
    {
    	// Draws through a throwaway pane view for the given painter, clipped to ir, while holding
    	// the lock; a null painter draws nothing.
    	getLock();
    	try {
    	if (cp instanceof ClientPainter)
    	{
    		DrawingPaneView dvPaint = new DrawingPaneView(this,cp);
    		dvPaint.setListener((Renderer) dc);
            dc.saveClip();
            dc.clip(ir);
            dvPaint.refreshAll();
            dvPaint.invalidateRect(ir.left, ir.top, ir.getWidth(), ir.getHeight());
            dc.restoreClip();
            dvPaint.clearListener();
    	}
    	} finally {
    	releaseLock();
    	}
    }
}
