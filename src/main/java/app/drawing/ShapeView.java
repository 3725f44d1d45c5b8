package app.drawing;

import app.printing.BaseView;
import app.printing.ViewElement;
import app.printing.OverlayDispatcher;
import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.IntRect;
import app.richtext.LongRect;
import app.richtext.Point3;
import app.richtext.PanePainter;
import sheet.core.EncryptionException;

public class ShapeView implements ViewElement {

    private DrawingPaneView drawingView;
    private ShapePainter shapePainter;
    private LongRect layoutRect;
    private IntRect bounds;
    private IntRect hitBounds;
    private IntRect invalidateBounds;
    private IntRect clientBounds;
    private ShapeGeometry shapeGeometry;
    private ShapeImpl shape;
    private Point3 tmpPoint;

    private Point3[] sizers;
    private Point3 rotatorPoint;

    private boolean selected;
    private boolean dirty;

    private ShapeView prev;
    private ShapeView next;
    
    private GroupShapeView parentView;


    private PanePainter clientTransform;
    private PanePainter spaceTransform;
    private PanePainter inverseTransform;
    private PanePainter drawingTransform;


    // the valid state of the following values are controlled by calling validateView method.

    /// scratch coordinates used while painting a scaled shape:
    /// start point, bounds and center.
    private double[] shapeCoords = new double[8];
    private boolean flipFlags[] = new boolean[2];

    /// true if the view is flipped horizontally.
    private boolean flipH;

    /// true if the view is flipped vertically.
    private boolean flipV;

    /// rotation of the view in radian
    private double rotation;

    boolean needsRefresh;

    public IntRect m_rcTextRect = new IntRect();

    public Frame2[] m_textFrameRects;

    public ShapeView() {
        super();
        this.layoutRect = new LongRect();
        this.bounds = new IntRect();
        this.hitBounds = new IntRect();
        this.invalidateBounds = new IntRect();
        this.clientBounds = new IntRect();
        this.dirty = true;


        // Index 0 is never used; sizers use the directions 1..8, and 0 means no sizer in
        // hitSizers.
        this.sizers = new Point3[9];
        this.rotatorPoint = new Point3();
        for (int i = 1; i < 9; i++) {
            sizers[i] = new Point3();
        }

    }
    
    public DrawingPaneView getPainter()
    {
        return this.drawingView;
    }
    
    public ShapePainter getShapePainter()
    {
        return shapePainter;
    }

    public LongRect getLRC()
    {
        return this.layoutRect;
    }

    public IntRect getRC()
    {
        return this.bounds;
    }
    
    public IntRect getRCInvalidate()
    {
        return this.invalidateBounds;
    }

    public ShapeImpl getShape()
    {
        return this.shape;
    }
    public ShapeGeometry getShapeAdapter()
    {
        return this.shapeGeometry;
    }
    
    public Point3[] getSizers()
    {
        return this.sizers;
    }
    
    public Point3 getRotator()
    {
        return this.rotatorPoint;
    }

    public void setPrev(ShapeView viewPrev)
    {
        this.prev = viewPrev;
    }

    public ShapeView getNext()
    {
        return this.next;
    }

    public void setNext(ShapeView viewNext)
    {
        this.next = viewNext;
    }

    public boolean isGroupView()
    {
        return false;
    }

    public boolean isSelected()
    {
        return selected;
    }

    /**
     * Get the transform of the view for client to paint.
     *
     * If clientTransform is null, the shape is not rotated or flipped,
     * so you can simply ignore the transformation.
     *
     * @return A PanePainter object. This is normally a cached inner object
     * and you are not allowed to release it.
     */
    public PanePainter getTransform() {
        return this.clientTransform;
    }


    /**
     * Get the transform into the parent's space without this view's own rotation.
     *
     * @return A <code>PanePainter</code> object. This is normally a cached
     * inner object and you are not allowed to release it.
     * This method can return null.
     */
    PanePainter getTextTransform() {
        return this.spaceTransform;
    }

    /**
     * Get the inverse Transform object for hit test.
     */
    protected PanePainter getInverseTransform() {
        return this.inverseTransform;
    }



    PanePainter getDrawingTransform() {
        return this.drawingTransform;
    }

    /**
     * Check whether this view is flipped or not.
     *
     * <p>This method is provided to keep the data consistency of the validate state.
     * It must be used in the validate state only.
     * (ie. valid member variables.)
     *
     * @return true if this view is flipped.
     */
    protected boolean isFlipH() {
        return this.flipH;
    }

    /**
     * Check whether this view is flipped or not.
     *
     * <p>This method is provided to keep the data consistency of the validate state.
     * It must be used in the validate state only.
     * (ie. valid member variables.)
     *
     * @return true if this view is flipped.
     */
    protected boolean isFlipV() {
        return this.flipV;
    }

    /**
     * Get the rotation of the view.
     *
     * <p>This method is provided to keep the data consistency of the validate state.
     * It must be used in the validate state only.
     * (ie. valid member variables.)
     *
     * @return Rotation of the view
     */
    protected double getRotation() {
        return this.rotation;
    }

    protected final void ensureTmpPoint()
    {
        if (this.tmpPoint == null)
        {
            this.tmpPoint = new Point3();
        }
    }

    protected Point3 mapToLocal(int x, int y) 
    {
        ensureTmpPoint();
        this.tmpPoint.set(x, y);
        // The inverse transform must exist, which holds after validateView whenever needsTransform
        // is true; the returned point is shared scratch data.
        this.inverseTransform.transform(this.tmpPoint);
        return this.tmpPoint;
    }

    /**
     * Test if the point is within the view.
     * @param x X-coordinate for the test
     * @param y Y-coordinate for the test
     * @return true if the point hits the view
     */
    public boolean hit(int x, int y) {
        if (this.drawingView.getClipRect().contains(x, y)) {
            if (needsTransform()) {
                Point3 p = mapToLocal(x, y);
                x = p.x;
                y = p.y;
            }

            if (this.hitBounds.contains(x, y)) {
                // hit test
                boolean bFilled = this.shape.isHitTestAsFilled();
                // For shapes tested as filled, the geometry is grown by 3 units on each side for
                // the test only and then restored to the bounds size.
                if (bFilled) {
                    this.shapeGeometry.set(-3, -3, this.bounds.getWidth() + 6, this.bounds.getHeight() + 6);
                }
                // Geometry coordinates are relative to the top-left corner of the bounds.
                boolean bHit = this.shapeGeometry.hit(x - this.bounds.left, y - this.bounds.top, bFilled);
                if (bFilled) {
                    // restore the geometry size before hit test
                    this.shapeGeometry.set(0, 0, this.bounds.getWidth(), this.bounds.getHeight());
                }
                return bHit;

            }
        }
        return false;
    }


    /**
     * True if the view is flipped, rotated or a child of a group.
     */
    final boolean needsTransform()
    {
        return this.flipH || this.flipV || this.rotation != 0 || this.shape.isTopLevel() == false;
    }

    /**
     * Return the direction of the sizes under the point.
     */
    public short hitSizers(int x, int y) {
        short eRetVal = 0;
        if (this.selected && isPrivateState() == false) {
            for (int i = 1; i < 9; i++) {
                if (isNear(this.sizers[i], x, y)) {
                    eRetVal = (short) i;
                    break;
                }
            }
        }
        return eRetVal;
    }

    /**
     * Convert the physical direction of the sizer to the logical one by considering rotation angle.
     */
    public short getLogicalCursor(short eCursor) {
        // The angle is truncated to whole eighths of a turn, so any rotation below PI/4 leaves the
        // cursor unchanged.
        int iAngle = (int) (this.rotation * 8 / (2 * Math.PI));
        // Sizer directions run 1..8, so the expression shifts down by one, rotates by the whole
        // octants in the angle and shifts back up; for example rotation PI/2 gives iAngle 2, and
        // cursor 3 maps to ((3 + 7 - 2) % 8) + 1 = 1.
        return (short) (((eCursor + 7 - iAngle ) % 8) + 1) ;
    }

    public short getPhysicalCursor(short eCursor) {
        int iAngle = (int)(this.rotation * 8 / (2 * Math.PI));
        // Inverse of getLogicalCursor: with rotation PI/2, logical 1 maps back to ((1 - 1 + 2) %
        // 8) + 1 = 3. A negative rotation gives a negative iAngle, and Java's % keeps the sign, so
        // the result can fall below 1.
        return (short) ((eCursor -1 + iAngle  ) % 8  + 1) ;
    }

    public DrawingAdapter getDrawingAdapter()
    {
        return (DrawingAdapter) this.drawingView.m_view.getAdapter();
    }

    public GroupShapeView getParentView()
    {
        return this.parentView;
    }

    public boolean hitRotator(int x, int y) {
        return false;
    }

    /**
     * Check if the logical position x, y is near the position pt.
     *
     * @param pt logical position
     * @param x x coordinate
     * @param y y coordinate
     * @return true if x, y is near the position pt.
     */
    protected final boolean isNear(Point3 pt, int x, int y) {
        int r = 3;
        return x >= pt.x - r && x <= pt.x + r && y >= pt.y - r && y <= pt.y + r;
    }

    public void init(ShapeImpl shape, boolean bRecalc, DrawingPaneView drawingView, GroupShapeView parentView)
    {
        this.clientTransform = drawingView.m_view.getAdapter().createTransform();
        this.drawingTransform = drawingView.m_view.getAdapter().createTransform();
        this.selected = bRecalc;
        this.drawingView = drawingView;
        this.parentView = parentView;

        this.dirty = true;
        this.shape = shape;
        this.shape.addShapeView(this);
    }

    public void invalidate()
    {
        this.drawingView.m_view.invalidate(this.invalidateBounds);
    }

    public void invalidateView()
    {
        this.dirty = true;
    }

    /// Get list of coordinates of shape
    double[] getShapeCoords() {
        return this.shapeCoords;
    }

    /**
     * Paint the shape moved by the given offset.
     */
    void paintAt(Renderer g, Point3 ptStart, PanePainter otmDrawing) {
        IntRect rcFinal = getClientPainterRect();
        this.getShapePainter().paint(g, rcFinal.left + ptStart.x, rcFinal.top + ptStart.y, rcFinal.getWidth(),
                rcFinal.getHeight(), this.getShape().m_eType, this.getShape().m_eShape, true, otmDrawing);
    }

    /**
     * Paint the shape scaled from the given direction.
     */
    void paintScaled(Renderer g, short eDir, double[] scales, Point3 ptStart) {
        IntRect rcFinal = getClientPainterRect();

        this.shapeCoords[0] = ptStart.x;
        this.shapeCoords[1] = ptStart.y;
        this.shapeCoords[2] = rcFinal.left;
        this.shapeCoords[3] = rcFinal.top;
        this.shapeCoords[4] = rcFinal.right;
        this.shapeCoords[5] = rcFinal.bottom;
        this.shapeCoords[6] = rcFinal.left + rcFinal.getWidth() / 2;
        this.shapeCoords[7] = rcFinal.top + rcFinal.getHeight() / 2;

        this.flipFlags[0] = this.isFlipH();
        this.flipFlags[1] = this.isFlipV();

        // scale updates shapeCoords and flipFlags in place, and both are read right after.
        scale(eDir, scales, this.getShapeCoords(), this.flipFlags);

        initTransform(this.drawingTransform, (int) getShapeCoords()[2], (int) getShapeCoords()[3], (int) (getShapeCoords()[4] - getShapeCoords()[2]), (int)(getShapeCoords()[5] - getShapeCoords()[3]), this.flipFlags[0], this.flipFlags[1], this.getRotation());
        this.getShapePainter().paint(g, (int) this.shapeCoords[2], (int) this.shapeCoords[3], (int) (this.shapeCoords[4] - this.shapeCoords[2]), (int) (this.shapeCoords[5] - this.shapeCoords[3]), this.getShape().m_eType, this.getShape().m_eShape, true, this.drawingTransform);

        // drawingTransform is reset after painting, because initTransform appends to whatever the
        // transform already holds.
        this.drawingTransform.setToIdentity();

    }

    /**
     * Paint the shape with the given drawing transform.
     */
    void paintRotated(Renderer g, double dRotation, PanePainter otmDrawing) {
        IntRect rcFinal = getClientPainterRect();
        this.getShapePainter().paint(g, rcFinal.left, rcFinal.top, rcFinal.getWidth(), rcFinal.getHeight(), this.getShape().m_eType, this.getShape().m_eShape, true, otmDrawing);


    }




    /**
     * Initialize transform instance.
     *
     * This method appends to <code>tm</code> the rotation and flipping
     * around the center of the specified area.
     *
     * @param tm Transform instance to be initialized.
     * @param x left position in world coordinates.
     * @param y top position in world coordinates.
     * @param width width of local world coordinate space.
     * @param height height of local world coordinate space.
     * @param flipH if true, horizontal flip transformation is applied.
     * @param flipV if true, vertical flip transformation is applied.
     * @param rot rotation angle of the local world coordinate space.
     */
    public static void initTransform(PanePainter tm,
                              int x, int y,
                              int width, int height,
                              boolean flipH, boolean flipV,
                              double rot) {
        // The center uses integer division, so for odd sizes the pivot sits half a unit left of or
        // above the true center.
        int centerX = x + width/2;
        int centerY = y + height/2;
        // The steps translate to the center, rotate, flip and translate back. Because each step is
        // appended, rotate and flip both act about the center, and the flip acts in the rotated
        // frame.
        tm.translate(centerX, centerY);
        if (rot != 0) {
            tm.rotate(rot);
        }
        if (flipH) {
            tm.scale(-1, flipV ? -1 : 1);
        } else {
            if (flipV) {
                tm.scale(1, -1);
            }
        }
        tm.translate(-centerX, -centerY);
    }

    public static void initTransform(PanePainter tm,
                                     int x, int y,
                                     int width, int height,
                                     boolean flipH, boolean flipV,
                                     double rot,
                                     IntRect shapeSpace,
                                     IntRect targetSpace)
    {
        // Maps group coordinate space into the parent's rectangle: the factor is target size over
        // shape space size, for example 200/1000 = 0.2. Offsets are divided by the factor because
        // they are applied after the scale. An empty shape space gives an infinite factor.
        tm.translate(-x, -y);
        double targetFactorX = (double)targetSpace.getWidth() / (double)shapeSpace.getWidth();
        double targetFactorY = (double)targetSpace.getHeight() / (double)shapeSpace.getHeight();

        tm.scale(targetFactorX, targetFactorY);
        tm.translate((int)(x / targetFactorX), (int)(y / targetFactorY));

        tm.translate((int)(targetSpace.left / targetFactorX), (int)(targetSpace.top / targetFactorY));

        initTransform(tm, x, y, width, height, flipH, flipV, rot);
    }

    /**
     * Initialize the transform to move the shape by specified distance.
     * The rotation and flipping transformation are preserved.
     */
    public void initMoveTransform(PanePainter out, Point3 objSub) {
        initTransform(out, this.bounds.left + objSub.x, this.bounds.top + objSub.y, this.bounds.getWidth(), this.bounds.getHeight(), this.flipH, this.flipV, this.rotation);
    }

    /**
     * Validate the layout, bounds, etc. of the view.
     */
    public void validateView() {
        // All derived state, including bounds, transforms, sizers and text frames, is rebuilt only
        // while the view is dirty, and dirty is cleared at the end.
        if (this.dirty) {
            this.shapePainter = this.drawingView.m_view.getShapePainter(this.shape);
            // With no painter the view stays dirty and all derived fields keep their previous
            // values.
            if (this.shapePainter == null) {
                return;
            }

            // Compute layout rectangle.
            computeLayout(this.layoutRect);

            this.bounds.truncate(this.layoutRect);
            this.clientBounds.copy(this.bounds);

            if (this.isFormControl() && this.getView() != null) {
                // apply some specific size in controls
                ((app.drawing.ClientShape.Adapter) this.getView().getAdapter()).applySize(this.bounds);
            }


            // The hit area is 3 units larger on each side than the bounds, the same as the isNear
            // radius. The invalidate area is 24 units larger on each side, leaving room for
            // handles.
            this.hitBounds.copy(this.bounds);
            this.hitBounds.inflate(3, 3);
            this.invalidateBounds.copy(this.bounds);
            this.invalidateBounds.inflate(24, 24);


            this.shapePainter.layout(this);
            this.flipH = this.shape.m_bFlipH;
            this.flipV = this.shape.m_bFlipV;
            // Rotation is always reset to 0 here, so needsTransform depends only on the flips and
            // on group nesting.
            this.rotation = 0.0;

            this.shapeGeometry = this.getDrawingAdapter().getShapeAdapter(this.shape, this.bounds);

            if (this.isFormControl()) {
                // Update the transform matrix to take into account any control transformation.
                this.clientTransform = this.drawingView.m_view.getAdapter().createTransform();
                if (this.clientTransform != null) {
                    if (this.shape.isTopLevel() == false) {
                        this.copyParentTransform();
                    }
                    this.clientTransform.translate(this.bounds.left, this.bounds.top);
                }

                // Notify that the view changed.
                BaseView obj = getView();
                obj.invalidateLayout();
                obj.checkLayout();
            } else {
                if (needsTransform()) {
                    this.clientTransform = this.drawingView.m_view.getAdapter().createTransform();
                    if (this.clientTransform != null) {
                        if (this.shape.isTopLevel()) {
                            initTransform(this.clientTransform, this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight(), this.flipH, this.flipV, this.rotation);
                            this.inverseTransform = this.clientTransform.createInverse();
                        } else {
                            this.copyParentTransform();
                        }

                    }

                    int centerX = this.bounds.left + this.bounds.getWidth() / 2;
                    int centerY = this.bounds.top + this.bounds.getHeight() / 2;

                    // When rotated, enlarge the invalidated area to a square
                    // around the center covering the rotated bounds.
                    if (this.rotation > 0 && this.rotation != Math.PI) {
                        int w = this.invalidateBounds.getWidth();
                        int h = this.invalidateBounds.getHeight();
                        int side = (int)(java.lang.Math.sqrt(w*w+h*h));
                        this.invalidateBounds.set(centerX - side/2, centerY - side/2,
                                                  centerX + side/2, centerY + side/2);
                    }

                } else {
                    this.inverseTransform = null;
                    this.clientTransform = null;
                    this.spaceTransform = null;
                }

                if (this.clientTransform != null) {
                    // These map the handle points into painted space. Sizers get rotation only, so
                    // the handle positions ignore flips.
                    this.clientTransform.transform(this.rotatorPoint);
                    PanePainter otmOnlyRotate = this.drawingView.m_view.getAdapter().createTransform();
                    initTransform(otmOnlyRotate, this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight(), false, false, this.rotation);
                    for (int i = 1; i < 9; i++) {
                        otmOnlyRotate.transform(this.sizers[i]);
                    }
                }

            }

            if (this.shape.hasClientTextbox())
            {
                // flag marks a device context borrowed from the view, which must be released after
                // the text layout.
                boolean flag = false;
                Renderer renderer = this.drawingView.listener;
                if (renderer == null) {
                    renderer = (Renderer) this.drawingView.m_view.getDC();
                    if (renderer != null) {
                        flag = true;
                    } else {
                        // Fallback renderer used when neither a listener nor a device context is
                        // available, so text layout can still run.
                        renderer = new ColorCountingGraphics(this.drawingView.m_view.getGroup());
                    }
                }
                this.shapePainter.layoutTextbox(renderer, this);

                // release device context
                if (flag) {
                    this.drawingView.m_view.release((DeviceContext) renderer);
                }

                // migrate the rectangle to TextboxEditor if the edit box exists now
                TextboxEditor ted = this.drawingView.m_view.getClientController();
                // ted is used without a null check, so the view must always supply a client
                // controller here.
                if (ted.isEditTextbox(this.shape.m_ct)) {
                    ted.setEditTextboxBounds(this.m_rcTextRect);
                }

                // create rectangles for resize handles
                buildTextFrameRects();
            }
            else
            {
                this.m_textFrameRects = null;
            }

            // The area is repainted before dirty is cleared, using the invalidate bounds that were
            // just computed.
            this.invalidate();
            this.dirty = false;
        }
    }

    private void copyParentTransform() {
        // There is a transform for the parent as well, concatenate them.

        this.spaceTransform = this.drawingView.m_view.getAdapter().createTransform();

        // Transform clientTransform to account for child transformation
        initTransform(this.clientTransform, this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight(), this.flipH, this.flipV, this.rotation, ((GroupShape) this.getParentView().getShape()).getCoordinateSpaceReadOnly(), this.getParentView().getRC());

        initTransform(this.spaceTransform, this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight(), this.flipH, this.flipV,
                0.0, ((GroupShape) this.getParentView().getShape()).getCoordinateSpaceReadOnly(), this.getParentView().getRC());

        PanePainter otmParent = this.getParentView().getTextTransform();
        if (otmParent != null) {
            // Prepends the parent's space transform, so nested groups accumulate their mappings
            // down the chain.
            this.spaceTransform.preConcatenate(otmParent);
        }

        ensureTmpPoint();
        this.tmpPoint.set(this.clientBounds.left, this.clientBounds.top);
        this.spaceTransform.transform(this.tmpPoint);
        this.clientBounds.left = this.tmpPoint.x;
        this.clientBounds.top = this.tmpPoint.y;
        this.tmpPoint.set(this.clientBounds.right, this.clientBounds.bottom);
        this.spaceTransform.transform(this.tmpPoint);
        this.clientBounds.right = this.tmpPoint.x;
        this.clientBounds.bottom = this.tmpPoint.y;
        // The corners are normalized again, because a flip can swap them after mapping.
        this.clientBounds.set(Math.min(this.clientBounds.left, this.clientBounds.right),
        Math.min(this.clientBounds.top, this.clientBounds.bottom),
        Math.max(this.clientBounds.left, this.clientBounds.right),
        Math.max(this.clientBounds.top, this.clientBounds.bottom));
        this.invalidateBounds.copy(this.clientBounds);
        this.invalidateBounds.inflate(24, 24);

        PanePainter otmLocal = this.drawingView.m_view.getAdapter().createTransform();
        otmLocal.copy(this.clientTransform);
        PanePainter otmParentInverse = this.getParentView().getInverseTransform();
        if (otmParentInverse != null) {
            // Inverting the parent's inverse yields its forward transform, which is prepended
            // before computing this view's hit-test inverse.
            otmLocal.preConcatenate(otmParentInverse.createInverse());
        }
        this.inverseTransform = otmLocal.createInverse();
    }

    /**
     * Compute layout.
     * @param lrcLayout the layout object to set the anchor values
     */
    protected void computeLayout(LongRect lrcLayout) {
        if (this.getShape().isTopLevel() || this.shape.getChildAnchorReadOnly() == null) {
            // shape is top level, or a child leaving its group that already has its client anchor.
            this.drawingView.getClientPainter().getRect(this.shape.getClientAnchorReadOnly(), lrcLayout);
        }
        else {
            // this is a child shape in a group
            IntRect rcParentBounds = this.shape.getParentGroupShape().getCoordinateSpaceReadOnly();
            IntRect rcChildBounds = this.shape.getChildAnchorReadOnly();
            lrcLayout.set(rcChildBounds.left - rcParentBounds.left, rcChildBounds.top - rcParentBounds.top, rcChildBounds.right - rcParentBounds.left, rcChildBounds.bottom - rcParentBounds.top);
        }
    }


    public IntRect getClientPainterRect() {
        return this.clientBounds;
    }


    public void setSelected(boolean selected)
    {
        if (this.selected != selected)
        {
            this.selected = selected;
            this.invalidate();
        }
    }

    public void uninit()
    {
        this.shapeGeometry = null;
        // getView returns null in this class, so form controls must come from a subclass that
        // overrides it.
        if (this.isFormControl()) {
            this.getView().destroy();
        }

        if (this.shape != null) {
            this.shape.removeShapeView(this);
        }
        this.shape = null;
        this.inverseTransform = null;
        this.clientTransform = null;

        this.dirty = true;
    }


    public final boolean isFormControl()
    {
        // Type 2 marks form controls, which get their layout and transform from their own view.
        return (this.shape.m_eType == 2);
    }
    public boolean isPaintOnBottom() { return false; }
    public boolean isPaintOnTop() { return false; }
    public void clearPrivateState() {}
    public boolean isPrivateState() { return false; }
    public Object getAPIObject(Object instance) { return null; }
    public OverlayDispatcher getController() { return null; }
    public BaseView getView() { return null; }
    public void viewScaleChanged() {}


    /**
     * Compute the scale factor by using two points. Primarily used when
     * cursor is dragged from one point to another to scale the size of the
     * view.
     *
     * @param eDir direction of the dragging
     * @param obStart base point of the dragging
     * @param obEnd end point of the dragging
     * @param scales Array for storing the result. If you do not want to do
     * scale on a specific direction, this calculating method
     * simply stores 1.0 on it, which means keep the original size.
     */
    public void calcScale(short eDir, Point3 obStart, Point3 obEnd, double[] scales) {
        eDir = this.getLogicalCursor(eDir);

        PanePainter otm = this.drawingView.m_view.getAdapter().createTransform();
        // (eDir + 3) % 8 + 1 selects the opposite sizer, which serves as the fixed anchor of the
        // drag; for example sizer 1 gives index 5 and sizer 6 gives index 2.
        Point3 pt = this.sizers[(eDir + 3) % 8 + 1];
        Point3 begin = (Point3)obStart.clone();
        Point3 end = (Point3)obEnd.clone();

        // The points are moved into an unrotated frame whose origin is the anchor, so each ratio
        // end/begin is the scale along one local axis.
        otm.setToRotation(-this.rotation);
        otm.translate(-pt.x, -pt.y);

        // convert the start and end points
        otm.transform(begin);
        otm.transform(end);

        // Directions 1 and 5 only change y, so the x factor stays 1.0 for them.
        switch (eDir) {
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            // When begin.x is 0, this division yields an infinite or NaN factor rather than an
            // exception.
            scales[0] = (double)end.x / begin.x;
            break;
            default:
            scales[0] = 1.0;
            break;
        }
        // Directions 3 and 7 only change x, so the y factor stays 1.0 for them.
        switch (eDir) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 8:
            scales[1] = (double)end.y / begin.y;
            break;
            default:
            scales[1] = 1.0;
            break;
        }
    }

    /**
     * Change the size of the shape by using a scale factor. This method does
     * not commit the change on the model. You should take an appropriate
     * action after this call.
     *
     * @param eDir direction from which scaling is done
     * @param dScale scale factor
     */
    public void scale(short eDir, double[] dScale, double[] pdRotatedPositions, boolean[] bFlip ) {
        PanePainter ot = this.drawingView.m_view.getAdapter().createTransform();

        // first rotate the bounds around the center of the shape
        ot.setToRotation(this.rotation, (long) (pdRotatedPositions[6] + 0.5), (long) (pdRotatedPositions[7] + 0.5));
        ot.transform(pdRotatedPositions, 2, pdRotatedPositions, 2, 2); // 2 points starting from 1

        // Next transform to the new rectangle defined by pointStart
        ot.setToRotation(-this.rotation);
        ot.translate(-(long) (pdRotatedPositions[0]), -(long) (pdRotatedPositions[1]));
        ot.transform(pdRotatedPositions, 2, pdRotatedPositions, 2, 3); // 3 points starting from 1

        // Values within 2 units of the anchor are snapped to 0, so rounding drift does not leave a
        // one-pixel edge on the fixed side.
        for (int i = 0; i < 6; i++) {
            // snap values close to zero to zero
            if (pdRotatedPositions[2 + i] > -2 && pdRotatedPositions[2 + i] < 2) {
                pdRotatedPositions[2 + i] = 0;
            }
        }

        // Next do the scaling
        ot.setToTranslation((long) (pdRotatedPositions[0] + 0.5), (long) (pdRotatedPositions[1] + 0.5));
        ot.rotate(this.rotation);
        ot.scale(dScale[0], dScale[1]);
        ot.transform(pdRotatedPositions, 2, pdRotatedPositions, 2, 3); // 3 points starting from 1

        // Then rotation back
        ot.setToRotation(-this.rotation, (long) (pdRotatedPositions[6] + 0.5), (long) (pdRotatedPositions[7] + 0.5));
        ot.transform(pdRotatedPositions, 2, pdRotatedPositions, 2, 2); // 2 points starting from 1

        // Check whether the position has been flipped
        if (pdRotatedPositions[2] > pdRotatedPositions[4]) {
            double t = pdRotatedPositions[2];
            pdRotatedPositions[2] = pdRotatedPositions[4];
            pdRotatedPositions[4] = t;
            bFlip[0] = !bFlip[0] ;
        }
        if (pdRotatedPositions[3] > pdRotatedPositions[5]) {
            double t = pdRotatedPositions[3];
            pdRotatedPositions[3] = pdRotatedPositions[5];
            pdRotatedPositions[5] = t;
            bFlip[1] = !bFlip[1] ;
        }
    }




    public void scale(short eDir, double[] dScale) throws EncryptionException {
        double[] pdRotatedPositions = new double[8];
        boolean[] bFlip = new boolean[2];

        // Uses the same opposite-sizer rule as calcScale, so that the anchor stays fixed while the
        // shape is resized.
        Point3 pt = this.sizers[(getLogicalCursor(eDir) + 3) % 8 + 1];
        // startpoint rotated
        pdRotatedPositions[0] = pt.x;
        pdRotatedPositions[1] = pt.y;
        
        // bounds unrotated
        pdRotatedPositions[2] = this.bounds.left;
        pdRotatedPositions[3] = this.bounds.top;
        pdRotatedPositions[4] = this.bounds.right;
        pdRotatedPositions[5] = this.bounds.bottom;
        
        // center unrotated
        pdRotatedPositions[6] = this.bounds.left + this.bounds.getWidth() / 2;
        pdRotatedPositions[7] = this.bounds.top + this.bounds.getHeight() / 2;

        bFlip[0] = this.flipH;
        bFlip[1] = this.flipV;
        this.scale(eDir, dScale, pdRotatedPositions, bFlip);

        // Shapes that do not allow transform keep their old flip flags, even when the new bounds
        // came out mirrored.
        if (this.shape.isAllowTransform()) {
            this.shape.m_bFlipH = bFlip[0];
            this.shape.m_bFlipV = bFlip[1];
        }

        // The +0.5 before the long cast rounds to nearest for non-negative coordinates, but
        // negatives are rounded toward zero after the shift.
        Boundable clientAnchor = this.drawingView.getClientPainter().getClientAnchor(this.shape.getClientAnchorReadOnly(), (long) (pdRotatedPositions[2] + 0.5), (long) (pdRotatedPositions[3] + 0.5), (long) (pdRotatedPositions[4]+ 0.5), (long) (pdRotatedPositions[5] + 0.5));
        this.shape.setClientAnchorDirect(clientAnchor);
        this.shape.m_dg.setModified(); // notify the drawing that a shape was changed
    }

    public double addRotation(double dDelta, boolean bShift) {
        int angle = 180;
        // Converts to whole degrees, rounded to nearest, and reduces modulo 360 into the range
        // 0..359.
        int phi = ((int)Math.floor((this.rotation + dDelta) * angle / Math.PI  + 0.5) % 360);
        if (phi < 0) {
            phi += 360;
        }

        if (bShift) {
            // With shift held, angles within 2 degrees of 0 or 360 become 0, and angles within 1
            // degree of 90, 180 or 270 snap to that value; other angles stay as they are.
            if (phi >= 2 && phi <= 358) {
                if ( (phi > 88)&&(phi < 92) ) {
                    phi = 90;
                }
                else if ( (phi > 178)&&(phi < 182) ) {
                    phi = 180;
                }
                else if ( (phi > 268)&&(phi < 272) ) {
                    phi = 270;
                }
            }
            else
                phi = 0;
        }
        // Despite the name dDelta, this returns the snapped absolute angle in radians, not a
        // delta.
        dDelta = (((double)phi * Math.PI) / angle);
        return dDelta;
    }
    /**
     * Add the view to the list.
     * 
     * @param viewLeader head of the list.
     * @param viewPrev preceding view in the list. <code>null</code> if this view is
     * to be added to the beginning of the list.
     * @return new head view
     */
    public ShapeView addToList(ShapeView viewLeader, ShapeView viewPrev) {
        if (viewPrev == null) {
            // Insert into the lead of list
            this.next = viewLeader;
            if (this.next != null) {
                this.next.prev = this;
            }
            viewLeader = this;
        } else {
            // viewLeader is returned unchanged, and viewPrev is assumed to be in this list
            // already.
            this.prev = viewPrev;
            this.next = viewPrev.next;
            viewPrev.next = this;
            if (this.next != null) {
                this.next.prev = this;
            }
        }
        return viewLeader;
    }

    /**
     * Remove a view from a list.
     * @param viewLeader head of the list.
     * @return new head of list
     */
    public ShapeView removeFromList(ShapeView viewLeader) {
        // Handles the case where this view is the head; the links are cleared afterwards, so
        // calling it twice is harmless.
        if (viewLeader == this) {
            viewLeader = this.next;
        }
        if (this.prev != null) {
            this.prev.next = this.next;
        }
        if (this.next != null) {
            this.next.prev = this.prev;
        }

        this.next = null;
        this.prev = null;
        return viewLeader;
    }
    
    /**
     * Find the view matching that shape object in specified list.
     * @param viewsCur first view of the list
     * @param shape shape to look for
     * @return null if no matching view was found.
     */
    public static ShapeView findInList(ShapeView viewsCur, ShapeImpl shape) {
        while (viewsCur != null) {
            if (shape == viewsCur.shape) {
                break;
            }
            viewsCur = viewsCur.next;
        }
        return viewsCur;
    }
    
    /**
     * Find the view matching that shape object in specified list including
     * nested group views.
     * @param viewsCur first view of the list
     * @param shape shape to look for
     * @return null if no matching view was found.
     */
    public static ShapeView findInNestedList(ShapeView viewsCur, ShapeImpl shape) {
        while (viewsCur != null) {
            if (shape == viewsCur.shape) {
                break;
            }
            if (viewsCur.isGroupView()) {
                // nested
                ShapeView view = findInNestedList(((GroupShapeView)viewsCur).getFirstShapeView(), shape);
                // When the shape is found in a nested group the loop ends, because view.shape
                // matches; otherwise the search continues with the next sibling.
                viewsCur = ((view != null)  ? view : viewsCur.next);
            } else {
                viewsCur = viewsCur.next;
            }
        }
        return viewsCur;
    }
    
    /**
     * Start editing text box on this shape.
     */
    public void startEditTextbox() throws EncryptionException {
        if (this.shape.hasClientTextbox()) {
            this.drawingView.m_view.getSelection().setSelection(this.shape, (short) 5);
            
            TextboxEditor ted = this.drawingView.m_view.getClientController();
            ted.startEditTextbox(this.shape.m_ct, this.m_rcTextRect);
        }
    }

    /**
     * Check cursor hit over shape's textframe.
     */
    boolean hitTextFrame(int x, int y) {
        if (this.selected && this.m_textFrameRects != null) {

            for (int i = 0; i < this.m_textFrameRects.length; i++) {
                if (this.m_textFrameRects[i].contains(x, y)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Get the shape bounds, enlarged if the shape has a textbox.
     */
    IntRect getTextBounds(IntRect result) {
        result.copy(this.bounds);
        if (this.shape.hasClientTextbox()) {
            result.inflate(4, 4);
        }
        return result;
    }


    private void buildTextFrameRects() {
        boolean hz = this.shapePainter.canResizeHorizontally(this.bounds);
        boolean vt = this.shapePainter.canResizeVertically(this.bounds);
        // Four frames are always present; each axis that can be resized splits its two side strips
        // into four, leaving a 7-unit gap at the center for a handle.
        int fc = 4;
        if (hz) {
            fc += 2;
        }
        if (vt) {
            fc += 2;
        }
        // The array is reused when the count matches, so the Frame2 objects are not reallocated on
        // every layout.
        if (this.m_textFrameRects == null || this.m_textFrameRects.length != fc) {
            // allocate the table
            this.m_textFrameRects = new Frame2[fc];
            for (int i = 0; i < fc; i++) {
                this.m_textFrameRects[i] = new Frame2();
            }
        }
        int frame = 0;

        if (hz) {
            // horizontal resize
            int centerY = this.bounds.top + this.bounds.getHeight() / 2;
            int frameX = this.bounds.left - 7;
            int frameX2 = this.bounds.right + 1;
            this.m_textFrameRects[frame++].setBounds(frameX, this.bounds.top, 7, centerY - this.bounds.top - 3);
            this.m_textFrameRects[frame++].setBounds(frameX2, this.bounds.top, 7, centerY - this.bounds.top - 3);
            this.m_textFrameRects[frame++].setBounds(frameX, centerY + 4, 7, this.bounds.bottom - (centerY + 4) + 1);
            this.m_textFrameRects[frame++].setBounds(frameX2, centerY + 4, 7, this.bounds.bottom - (centerY + 4) + 1);
        } else {
            this.m_textFrameRects[frame++].setBounds(this.bounds.left - 7, this.bounds.top, 7, this.bounds.getHeight()+1);
            this.m_textFrameRects[frame++].setBounds(this.bounds.right + 1, this.bounds.top, 7, this.bounds.getHeight()+1);
        }

        if (vt) {
            // vertical resize
            int centerX = this.bounds.left + this.bounds.getWidth() / 2;
            int frameY = this.bounds.top - 7;
            int frameY2 = this.bounds.bottom + 1;
            this.m_textFrameRects[frame++].setBounds(this.bounds.left, frameY, centerX - this.bounds.left - 3, 7);
            this.m_textFrameRects[frame++].setBounds(this.bounds.left, frameY2, centerX - this.bounds.left - 3, 7);
            this.m_textFrameRects[frame++].setBounds(centerX + 4, frameY, this.bounds.right - (centerX + 4) + 1, 7);
            this.m_textFrameRects[frame++].setBounds(centerX + 4, frameY2, this.bounds.right - (centerX + 4) + 1, 7);
        } else {
            this.m_textFrameRects[frame++].setBounds(this.bounds.left, this.bounds.top - 7, this.bounds.getWidth()+1, 7);
            this.m_textFrameRects[frame++].setBounds(this.bounds.left, this.bounds.bottom + 1, this.bounds.getWidth()+1, 7);
        }

    }

}
