/*
 * Keeps the sheet-side data of one drawing shape: the shape, an optional form control, a type code
 * derived from the shape's kind, object flags and a cached byte array with its formula. setShape
 * derives shapeType and, for a control, links the control. The inner AnchorImpl presents the shape
 * as a sheet Anchor, forwarding row and column queries, moves, crops, fixups and R-tree geometry
 * to the shape's DrawingAnchor, except that a comment shape (type 25) is placed by the comment's
 * own row and column. Copies go through a copy context that maps the shape and control to their
 * destination copies. markUsed marks the formulas of the shape, its control, a group's children
 * and the cache as used.
 */
package app.sheet;

import app.drawing.Boundable;
import app.drawing.CommentShape;
import app.drawing.GroupShape;
import app.drawing.ShapeImpl;
import app.richtext.Region;
import app.richtext.LongRect;
import app.richtext.RTree;
import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.DstCopyable;
import sheet.core.ResettableCopyable;
import sheet.core.StringException;
import sheet.core.UnsupportedFault;
import sheet.core.ValueComparable;
import sheet.core.WrappedInternalError;

/** Sheet-side data and anchor of a drawing shape. */
public class ShapeClientData extends DstCopyable implements TypedReference {
/**
 * Type code set by setShape: 30 when no case matches the shape's kind, 25 for a comment shape, and
 * the control's m_eControl for a control.
 */
short       shapeType;
/**
 * Stays -1 until assigned elsewhere; getID returns it unchanged.
 */
int         shapeId;

    /** cached client anchor of the shape */
    DrawingAnchor
                fromDrawingClient = null;
/**
 * Most anchor and helper methods dereference this, so setShape must have run before they are
 * called.
 */
ShapeImpl   shape;
/**
 * Set by setShape only for a kind-2 shape that is a SheetObject; while null, the formula accessors
 * return null or a count of 0.
 */
SheetObject control;
int         extraFlags;
/** Offset of the shape's client data in the drawing buffer being written, -1 for none. */
int         clientDataOffset = -1;
/** Object flags of the OBJ record: an object of the user interface, automatic fill and line. */
boolean     uiObject, autoFill = true, autoLine = true;

/**
 * Built on first use by getShapeObject and then kept, even if shape or control change later.
 */
private ShapeObject 
            helper ;

    /**
     * Leaves shape null, so setShape is still needed before the anchor or helper is used.
     */
    ShapeClientData() {
        
        shapeId = -1;

        enabled = true;
        sized = true;
        visible = true;
        alwaysLocked = false;
    }
    boolean         visible
                ,alwaysLocked
                ,sized
                ,enabled;

    ShapeClientData(ShapeImpl newShape)
    {
        // Applies the defaults first, so setShape only adds the type code and the control on top
        // of them.
        this ();

        setShape (newShape);
    }
    /** Creates a copy of <TT>other</TT> for the given copy context.
     */
    protected ShapeClientData(ShapeClientData other, CopyContext parent)
    {
        // After the base copy, shape and control are replaced by their destination copies in the
        // same context, so the copy points at copied objects. other.shape must not be null, while
        // a null control stays null.
        super (other, parent);

        shape = (ShapeImpl)other.shape.getDstCopy(parent);
        control = (other.control != null) ? (SheetObject)other.control.getDstCopy(parent) : null;
    }
	

	@Override
	protected ResettableCopyable sharedNewInstance (CopyContext info)
	{
		return new ShapeClientData(this, info);
	}
    /**
     * Always the one AnchorImpl created together with this object.
     */
    Anchor getAnchor() {
        return anchor;
    }
    @Override
    protected void sharedCopy(ValueComparable other, CopyContext copyInfo)
	{
	ShapeClientData
                cd = (ShapeClientData)other;
	
        // Copies the type code, id and the four flags; the cached anchor, the helper and the cache
        // fields are left as they are in this object.
        shapeType = cd.shapeType;
        shapeId = cd.shapeId;
        visible = cd.visible;
        alwaysLocked = cd.alwaysLocked;
        sized = cd.sized;
        enabled = cd.enabled;
        // The shape and control are mapped from cd's fields, like shapeId and the flags.
        shape = (ShapeImpl)CopyUtil.getDstCopy(cd.shape, copyInfo);
        control = (SheetObject)CopyUtil.getDstCopy(cd.control, copyInfo);
}
ShapeObject getShapeObject()
{
    if (helper == null)
    {
        // A chart control gets a ChartObject helper wrapping the chart; any other case wraps the
        // shape.
        if (control != null && control instanceof ChartObject2)
            helper = new ChartObject((ChartObject2)control);
        else
            helper = new ShapeObject(shape);
    }
    return 
        helper;
}
final Sheet
        getSheet() {
    // The sheet is found through the client of the drawing that holds the shape.
    return Sheet.fromDrawingClient(shape.m_dg.getClient());
}

public int
        getID() {
    return shapeId;
}
public ResolvableFormula
        getFormula(int nID)
{
    return control != null ? control.getFormula(nID) : null;
}
// functional access to the SheetObject below
public FormulaHolder
        getFormulaContainer(int nID) {
    return control != null ? control.getFormulaContainer(nID) : null;
}
public int 
        getFormulaCount() {
    return 
        control != null ? control.getFormulaCount() : 0;
}
public void
        setAlwaysLocked(boolean b)
{
    alwaysLocked = b;
}
public boolean isPrint()
{
    // The print flag is a boolean property stored on the shape itself, the same one setPrint
    // writes.
    return shape.getBool((short)959);
}
public void	setPrint(boolean b) {
    shape.putBool((short)959, b);
}
public void setShape(ShapeImpl obj)
{
    shape = obj;
    // Default kept when no case below matches, for example m_eType 1 with m_eShape 5.
    shapeType = 30;
    // Traces: m_eType 1 with m_eShape 2 gives 1; m_eType 2 with a SheetObject links it as control
    // and takes its m_eControl; m_eType 2 with any other shape keeps 30 and leaves control
    // unchanged.
    switch (obj.m_eType) {
        case 1:
            switch (obj.m_eShape)
            {
                case 0:
                    shapeType = 2;
                    break;
                case 1:
                    shapeType = 3;
                    break;
                case 2:
                    shapeType = 1;
                    break;
                case 3:
                    shapeType = 6;
                    break;
                case 4:
                    // comment shape
                    shapeType = 25;
                    break;
                case 9:
                    shapeType = 9;
                    break;
                case 19:
                    shapeType = 4;
                    break;
            }
            break;
        case 2:
            if (obj instanceof SheetObject) {
                control = (SheetObject)obj;
                shapeType = control.m_eControl;
            }
            break;
        case 3:
            shapeType = 8;
            break;
        case 4:
            shapeType = 0;
            break;
    }
}
// internal
/** returns the shape's client anchor as a sheet anchor */
DrawingAnchor
        getDrawingAnchor()
{
    Boundable
        fromShape = shape.getClientAnchorReadOnly ();

    // Refreshes the cache whenever the shape returns a different anchor object; the cast requires
    // the shape's client anchor to be a DrawingAnchor.
    if (fromDrawingClient != fromShape)
        fromDrawingClient = (DrawingAnchor)fromShape;

    return fromDrawingClient;
}
/** recalculates the control, if any */
void
        recalcControl() {
    if (control != null)
        control.recalc();
}
void
        setFontsUsed()
{
    shape.setFontsAsUsed();
}
void
        markUsed(short nOp)
{
    Workbook
            book;

    // A single shape marks each formula of its control; a group instead recurses into each child's
    // client data, so nested groups are covered at any depth.
    if (!shape.isGroup()) {
        int i;

        i = getFormulaCount();
        // Counts down from getFormulaCount() - 1 to 0; with no control the count is 0 and nothing
        // is marked.
        while (i-- > 0)
            getFormula(i).setUsed();
    }
    else
    {
        GroupShape
                vml = (GroupShape)shape;
        int        i = 0;

        while (i < vml.getShapeCount())
        {
            vml.getShapeImpl(i).m_cd.markUsed(nOp);
            i++;
        }
    }
    // The cached formula is marked only while cached bytes are present, so setCache should set
    // both together.
    if (cachedBytes != null)
    {
        book = (Workbook)getSheet().getBook();

        cachedFormula.setUsed();
    }
    // The shape's linked formula is marked for single shapes and groups alike.
    ResolvableFormula
            formula = shape.getLinkedCalcformula();
    if (formula != null)
        formula.setUsed();
}
/** Anchor of the owning shape on the sheet. */
private class AnchorImpl extends CopyableBase implements Anchor
{
@Override
public ResettableCopyable newInstance(CopyContext info)
{
    // Makes a new shape instance for the context and returns the anchor of that shape's client
    // data.
    return ((ShapeImpl)shape.newInstance(info)).m_cd.
            getAnchor();
}
@Override
public void
        copy(ValueComparable other, CopyContext copyInfo)
{
ShapeClientData
        cd = ((AnchorImpl)other).getOwner();
    // Copies the other owner's shape into this owner's shape and maps its control into this owner.
    shape.copy(cd.shape, copyInfo);
    control = (cd.control != null ) ? (SheetObject)cd.control.getDstCopy(copyInfo) : null;
}
public EAnchorType
        getType() {
    return eShape;
}
/** returns a copy that would be suitable for use in a new anchor
*/
public Anchor
        getClonedAnchor(CopyContext copyInfo)
{
    // During undo the anchor itself is handed back rather than a copy.
    if (copyInfo.isUndo())
        return this;
    return 
        ((ShapeImpl)shape.getDstCopy(copyInfo)).m_cd.getAnchor();
}
/** clone this anchor and move the clone by the given offset
 */
public Anchor
        cloneAtOffset(CopyContext ctx, int deltaRow, int deltaCol)
{
    // Only the clone is moved; this anchor keeps its position.
    Anchor
            a = (Anchor)clone(ctx);

    a.offset(deltaRow, deltaCol);

    return 
        a;
}
public Bounded
        getCellDecoration() {
    return control != null ? control.getCellDecoration() : null;
}
public Anchor replicate( Orientation orient, boolean bStripAbsolute) {
    return null;
}
/****
*   addSize / addOffset. Move our anchor around
****/
public void
        offset(int nRows, int nCols) {
    // Moves the drawing anchor and invalidates the layout; a comment also shifts its own row and
    // column, since the comment's anchor queries read those, e.g. row 4 offset by 3 becomes row 7.
    getDrawingAnchor().add(nRows, nCols);
    shape.invalidateObjLayout();
    if (shapeType == 25)
    {
    CommentShape
            comment = (CommentShape)shape;
        comment.setRow((short)(comment.getRow()+nRows));
        comment.setCol((short)(comment.getCol()+nCols));
    }
}
public void
        addSize(int nRows, int nCols) {
    getDrawingAnchor().addSize(nRows, nCols);
    shape.invalidateObjLayout();
}
/****
*			crop
*			Takes a crop amount and crops our anchor
****/
public void
        cropTop(int h) {
    getDrawingAnchor().cropTop(h);
    shape.invalidateObjLayout();
}
public void
        cropLeft(int h) {
    getDrawingAnchor().cropLeft(h);
    shape.invalidateObjLayout();
}
public void
        cropBottom(int h) {
    getDrawingAnchor().cropBottom(h);
    shape.invalidateObjLayout();
}
public void
        cropRight(int h) {
    getDrawingAnchor().cropRight(h);
    shape.invalidateObjLayout();
}

/****
*	Fragment insertion
****/
public void
        startFragment(int nTop, int nLeft, int nBottom, int nRight)
{
    throw new UnsupportedFault();
}
public void
        finishFragment()
{
    throw new UnsupportedFault();
}
public boolean
        intersects(int nRow1, int nCol1, int nRow2, int nCol2)
{
short       row, col;

    // A comment counts as a single cell: row 5, column 2 intersects rows 3 to 6, columns 0 to 2.
    if (shapeType == 25)
    {
        row = ((CommentShape)shape).getRow();
        col = ((CommentShape)shape).getCol();
        
        return (nRow1 <= row) && (nRow2 >= row) && (nCol1 <= col) && (nCol2 >= col);
    }
    return getDrawingAnchor().intersects(nRow1, nCol1, nRow2, nCol2);
}
public boolean
        isContainedBy(int nRow1, int nCol1, int nRow2, int nCol2)
{
short       row, col;

    if (shapeType == 25)
    {
        row = ((CommentShape)shape).getRow();
        col = ((CommentShape)shape).getCol();
        
        return 
            (row >= nRow1) && (col >= nCol1) && (row <= nRow2) && (col <= nCol2);
    }
		return getDrawingAnchor ().isContainedBy(nRow1, nCol1, nRow2, nCol2);
}
public int
        getRow1()
{
    // For a comment, row1 and row2 are both the comment's row, and col1 and col2 both its column.
    if (shapeType == 25)
        return 
            (int)((CommentShape)shape).getRow();

	return getDrawingAnchor().getRow1 ();
}
public int
        getCol1() {
    if (shapeType == 25)
        return 
            (int)((CommentShape)shape).getCol();
	return getDrawingAnchor().getCol1 ();
}
public int
        getRow2() {
    if (shapeType == 25)
        return 
            (int)((CommentShape)shape).getRow();
	return getDrawingAnchor().getRow2 ();
}
public int
        getCol2() {
    if (shapeType == 25)
        return 
            (int)((CommentShape)shape).getCol();
	return getDrawingAnchor().getCol2 ();
}
	// CellRange
public CellRange2
        getRangeDirect()
{
	return getDrawingAnchor();
}
public boolean prepareForFixup(boolean bFixRows, boolean bFixCols, int nRef,
        int nCount) {
DrawingAnchor
        a = getDrawingAnchor();
    // Rows qualify when the anchor ends at or past nRef, columns when it ends at or past nCount; a
    // single-row anchor also qualifies one row earlier, so one on row 9 qualifies for nRef 10.
    // Qualifying anchors are invalidated and prepared against the sheet.
    if ((bFixRows && a.getRow2() >= nRef)
            || (bFixCols && a.getCol2() >= nCount)
            || (bFixRows && a.isSingleRow() && a.getRow1() >= nRef - 1)
            || (bFixCols && a.isSingleCol() && a.getCol1() >= nCount - 1))
    {
        shape.invalidate();
        a.prepareForFixup(Sheet.fromDrawingClient(shape.m_dg.getClient()));
        return true;
    }

    return false;
}
public void fixup(boolean bFixRows, boolean bFixCols, int nRef, int nCount) {
DrawingAnchor
        a = getDrawingAnchor();
    // Uses only the first two tests of prepareForFixup, without the single-row or single-column
    // extras.
    if ((bFixRows && a.getRow2() >= nRef)
            || (bFixCols && a.getCol2() >= nCount))
    {
        a.fixup(Sheet.fromDrawingClient(shape.m_dg.getClient()));
        shape.invalidateObjLayout();
    }
}
/** Anchor Declaration Methods
The following methods indicate specific decision points about the state of an anchor
 * given particular actions.
 */
public boolean
        movesWithCells()
{
    // Comments always move with cells; other shapes move unless the anchor's m_bDontMove is set.
    if (shapeType == 25)
        return true;

    return 
        !getDrawingAnchor().m_bDontMove;
}
public boolean
        sizesWithCells(boolean bResizing) {
    return !getDrawingAnchor().m_bDontSize;
}
public boolean
        sizesWithPrepend(boolean bFromHeader) {
    return false;
}
public boolean
        sizesWithAppend(boolean bFromFooter) {
    return false;
}
public boolean
        prependsByDefault(boolean bExcluded) {
    return false;
}
public boolean
        appendsByDefault(boolean bExcluded) {
    return false;
}
public boolean
        copiesWithCells(short nCellType) {
DrawingAnchor
        a = 
            getDrawingAnchor();
    // Copies only for cell type 7, and only if the shape is not always locked and its anchor moves
    // with cells.
    return 
            (nCellType == 7) && !alwaysLocked && !a.m_bDontMove;
}
public boolean
        floatsOverCells()
{
DrawingAnchor
        a = 
            getDrawingAnchor();
    // True when the anchor moves with cells, or when it does not size with them.
    return 
            !a.m_bDontMove || a.m_bDontSize;
}
public boolean diesWithCells( short nCellType )
{
        // Only comment shapes die with cells, whatever the cell type.
        if (shapeType == 25)
            return true;
        return false;
}
public boolean
        fragmentOnPartialChange() {
    return false;
}
public boolean
        replicatesWithCells(Orientation orient) {
    return false;
}
public boolean isProtected()
{
    // Protected whenever the sheet's isAllowed(1) is false.
    return !getSheet ().isAllowed(1);
}
// voided Anchor Check Functions
public void
        checkMove(Params params) {
}
public void
        checkSize(Params params) {
}
public void
        checkCopy(Params params) {
}
public void
        checkDie(Params params) {
}
public void
        checkPartialChange(Params params) {
}
public void
        checkShear(Params params) {
}
public void
        checkEditCut(Params params) {
}
public void
        checkEditCopy(Params params) {
}
public void
        checkReplicate(Params params) {
}
///////////////////////////////////////////////////////////
// SUPPORT FOR HIT TEST MECHANISM
// hits are chained through the anchors themselves
private Anchor
        firstHit;
/**
 * Walks the chain from firstHit, clearing each anchor's next link so none keeps a stale one, then
 * empties the head.
 */
public final void
        clearHits() {
Anchor next, a;
    a = firstHit;
    while (a != null)
    {
        next = a.getNextHit();
        a.setNextHit(null);
        a = next;
    }
    firstHit = null;
}
/**
 * firstHit doubles as this anchor's own next-hit link: setNextHit and getNextHit use the same
 * field that clearHits starts from.
 */
public void
        setNextHit(Anchor anchor) {
    firstHit = anchor;
}
public Anchor
        getNextHit() {
    return firstHit;
}

public void insertAnchor(Sheet pSheet, boolean bNoChild)
{
    // With bNoChild set, the anchor goes straight into the sheet's anchor collection; otherwise
    // the shape is added to its drawing.
    if (bNoChild)
        pSheet.m_anchors.insert(this);
    else
    {
        shape.m_dg.addShape(shape);
    }
}
public void deleteAnchor(Sheet pSheet, boolean bNoChild)
{
    if (bNoChild)
        pSheet.m_anchors.delete(this);
    else
    {
        // The drawing's checked StringException is rethrown as the unchecked WrappedInternalError.
        try {
        shape.m_dg.deleteShape(shape);
    } catch (StringException e) {
        throw new WrappedInternalError(e);
    }
    }
}
public void
        rtOnAdd(RTree tree)
{
}
public void
        rtOnRemove(RTree tree)
{
}
public RTree.Node rtGetNode()
{
    return null;
}
public RTree.Item.EType
        rtGetType()
{
    return getType();
}
/**
 * Every R-tree geometry query forwards to the drawing anchor, comments included; rtOnAdd and
 * rtOnRemove do nothing and rtGetNode gives null.
 */
public long
        rtGetUnionArea(RTree.Item item)
{ return getDrawingAnchor().rtGetUnionArea(item); }
public long
        rtGetIntersectionArea(RTree.Item item)
{ return getDrawingAnchor().rtGetIntersectionArea(item); }
public long
        rtGetArea()
{ return getDrawingAnchor().rtGetArea(); }
public void
        rtGetRect(LongRect rect)
{ getDrawingAnchor().rtGetRect(rect);}
public long
        rtGetUnionArea(LongRect r)
{ return getDrawingAnchor().rtGetUnionArea(r); }
public void
        rtUnion(LongRect r)
{ getDrawingAnchor().rtUnion(r); }
public boolean
        rtIntersects(LongRect rect)
{ return getDrawingAnchor().rtIntersects(rect); }
public boolean
        rtIsContainedBy(LongRect rect)
{ return getDrawingAnchor().rtIsContainedBy(rect); }
public boolean
        rtContains(Region kid)
{ return getDrawingAnchor().rtContains(kid); }
ShapeClientData
        getOwner() {
    return ShapeClientData.this;
}
}// NESTED CLASS AnchorImpl

/**
 * Created with each client data object and never replaced here; getAnchor returns it.
 */
private AnchorImpl
        anchor = new AnchorImpl();


/**
 * Set together by setCache; markUsed tests cachedBytes before touching cachedFormula.
 */
byte[]      cachedBytes;
ResolvableFormula
            cachedFormula;
void
        setCache(byte[] array, ResolvableFormula obj)
{
    cachedBytes = array;
    cachedFormula = obj;
}
byte[]
        getCachedBytes() {
    return cachedBytes;
}
ResolvableFormula
        getCachedFormula() {
    return cachedFormula;
}}
