package app.sheet;

import app.drawing.Boundable;
import app.drawing.ClientShape;
import app.drawing.GroupShape;
import app.drawing.ShapeContainer;
import sheet.core.CopyContext;
import sheet.core.StringUtils;
import sheet.core.ValueComparable;

/**
 * support superclass for objects which live in a sheet (that is, on a y-z plane)
 * but live on the z axis, that is, they can be layers
 */
public abstract class SheetObject extends ClientShape
{
    public short m_eControl; // control type of the shape
    public boolean m_b3DShading = false;
    public final Sheet m_sheet;

    /**
     * Copy constructor; the sheet reference is remapped through the copy context so a copied shape
     * points at the destination sheet, not the source one.
     */
    protected SheetObject(SheetObject ctOther, CopyContext copyContext)
    {
        super(ctOther, copyContext);
        m_sheet = (Sheet) CopyUtil.getDstCopy(ctOther.m_sheet, copyContext);
    }

	/**
     * construtor used when ShapeContainer, Bounds known, but not z value
     */
    public SheetObject(Sheet sheet, ShapeContainer parent, final Boundable boundable, short eControl,
		boolean bDefaultData)
    {
        super(parent,boundable,bDefaultData);
        m_sheet = sheet;
        m_eControl = eControl;
        initDefaultName();
    }

    /**
     * construtor used when ShapeContainer, Z value known, but not bounds value
     */
    public SheetObject(Sheet sheet, int z, GroupShape parent, short eControl) throws Exception
    {
        // Bounds are passed as null here; only the drawing, z order and parent group are known at
        // this point.
        super(sheet.getDrawingImpl(), z, parent, null);
        m_sheet = sheet;
        m_eControl = eControl;
        initDefaultName();
    }

    /**
     * Builds the shape from a stub; a null, empty or blank stub name falls back to the default
     * name derived from the stub's shape number.
     */
    public SheetObject(Sheet sheet, Stub stub, short eControl)
	{
		super(stub);
		m_sheet = sheet;
		m_eControl = eControl;
		final String name = stub.getName();
		setName(StringUtils.isNullOrEmpty(name, true) ? getDefaultName(stub.getShapeNumber()) : name);
	}

    @Override
    protected void sharedCopy(ValueComparable source, CopyContext copyContext)
    {
        super.sharedCopy(source, copyContext);
		// Copies only the control type and shading flag after the shared state of the base class.
		final SheetObject cs = (SheetObject) source;
        m_eControl = cs.m_eControl;
		m_b3DShading = cs.m_b3DShading;
	}

    /**
     * used to access the the parent Sheet object of this object
     */
    public Sheet getSheet() { return m_sheet; }

	/**
	 * resolvable formulas should return tokens referencing
	 * or indicating the Book object they live in if they
	 * reference a name or formula defined in the Book.
	 * @return resolvable formula or name cache
	 */
	public ResolvableFormula getFormula(int index)
	{
		return null;
	}

	/**
	 * resolvable formulas should return their enclosing
	 * formula container, which can be
	 * referenced cross copies by their owners
	 * @return enclosing formula container
	 */
	public FormulaHolder getFormulaContainer(int index)
	{
		return null;
	}

	/**
	 * resolvable formulas should return their total
	 * number, which is 1 for conventional functions
	 * and may be more for CHART and DDE, and any other
	 * such functions.
	 * @return number of formulas in object
	 */
	public int getFormulaCount()
	{
		return 0;
	}

	public boolean getPlotVisibleValuesOnly()
	{
    	return false;
	}

	public Bounded getCellDecoration()
	{
		return null;
	}

	public void recalc()
	{
	}

	void initState()
	{
	}

	@Override
	public void setFontsAsUsed()
	{
		super.setFontsAsUsed();
	}

}
