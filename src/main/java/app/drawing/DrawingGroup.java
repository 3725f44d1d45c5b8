/*
 * Holds the data shared by one drawing group: registered shape containers, an image table,
 * recently used colors, a stock texture cache and layout objects to invalidate. Copying goes
 * through newInstanceShell, which builds an empty shell, and then applyStrategy fills it from the
 * original. Before writing, image reference counts are rebuilt from the shapes and images that no
 * shape references are purged.
 */
package app.drawing;

import sheet.core.CopyContext;
import sheet.core.Copyable;
import sheet.core.FileRecoverable;
import sheet.core.MethodStrategy;
import sheet.core.ValueComparable;

public class DrawingGroup extends app.printing.DeepCopyableMember implements Copyable
{
	/**
	 * May be null in a copy whose copy context holds no copy of the client.
	 */
	public final DrawingClient m_client;

	public boolean bHeaderFooter = false;
	public static final Object COPY_SUBSET = new Object();

	/**
	 * An 8-slot colour array with a count and position; this class only creates and copies them.
	 */
	public int[] m_mruColors;
	public int m_nMruColors;
	public int m_nMruPos;
	public ImageTable m_imageTable;
	public StockTextures m_cache;

	sheet.core.ObjectArray2 shapes;
    /**
     * Slots holding null are free and are reused by addLayoutObject.
     */
    LayoutInvalidatable[] layoutObjects;
	public DrawingGroup(DrawingClient Client)
	{
		this(Client.getGroup(), Client);
	}

	@Override
	public void setGroup(sheet.core.SharedContext ic)
	{
		// Cleared before rebinding so a null context leaves no cache; getNullCopyInfo needs
		// m_cache to be set.
		m_cache = null;
		super.setGroup(ic);
		if (ic!=null)
			m_cache = StockTextures.instanceFor(ic);
	}

	private DrawingGroup(sheet.core.SharedContext ic, DrawingClient Client)
	{
		layoutObjects = new LayoutInvalidatable[2];
		shapes = new sheet.core.ObjectArray2(ShapeContainer.class);
		m_mruColors = new int[8];
		m_nMruColors = 0;
		m_nMruPos = 0;
		m_imageTable = new ImageTable();
		setGroup(ic);
		m_client = Client;
	}
	protected DrawingGroup(DrawingGroup other, CopyContext ic)
	{
		super(other, ic);
		layoutObjects = new LayoutInvalidatable[2];
		shapes = new sheet.core.ObjectArray2(ShapeContainer.class);
		m_mruColors = new int[8];
		m_nMruColors = 0;
		m_nMruPos = 0;
		m_imageTable = new ImageTable();

		// Rebinds the texture cache to whatever group the base copy constructor took over.
		setGroup(getGroup());
		// the client is only taken over when a copy of it already exists in this copy context
		m_client = other.m_client==null ||
				   !other.m_client.hasDstCopy(ic) ? null :
				(DrawingClient)other.m_client.getDstCopy(ic);
	}

	ShapeContainer getShape(int i)
	{
		return (ShapeContainer)((shapes.getObject(i)));
	}
	int getShapeCount()
	{
		return shapes.getSize();
	}


	@Override
	protected void applyStrategy(ValueComparable orig, CopyContext ic, MethodStrategy strategy)
	{
		DrawingGroup oldDG = (DrawingGroup)orig;
		// The client is copied with the borrowed-final strategy, while the image table, shapes and
		// colour data use the full one.
		strategy.borrowedFinal().copy(oldDG.m_client, m_client, ic);
		MethodStrategy.CopyMethod m = strategy.full();
		// undo copies share the image table's entries instead of copying them
		if (strategy.isCopy() && ic.isUndo())
			m_imageTable.shallowCopy(oldDG.m_imageTable, ic);
		else m.copy(oldDG.m_imageTable, m_imageTable, ic);

		m.copy(oldDG.shapes, shapes, ic);

		// The colour array reference is replaced by whatever the strategy returns.
		m_mruColors = (int[]) m.clone(oldDG.m_mruColors, m_mruColors, ic);
		m_nMruColors = m.assign(oldDG.m_nMruColors, m_nMruColors, ic);
		m_nMruPos = m.assign(oldDG.m_nMruPos, m_nMruPos, ic);

		// The base class state is applied last, after this class's fields.
		super.applyStrategy(orig,ic,strategy);
	}

	@Override protected sheet.core.ResettableCopyable newInstanceShell(CopyContext ic)
	{
		return new DrawingGroup(this, ic);
	}

	/**
	 * Also true when there are no shapes at all.
	 */
	public boolean isTransient()
	{
		for (int i=0; i<getShapeCount(); i++)
			if (!getShape(i).isTransient())
				return false;
		return true;
	}

	public void prepareForWrite()
	{
		// Counts are cleared first so that only references set by the current shapes survive the
		// purge.
		m_imageTable.clearRefCounts();
		for (int i=0; i<getShapeCount(); i++)
			getShape(i).setRefCounts();
		m_imageTable.purgeUnreferenced();
	}

	public final CopyContext getNullCopyInfo()
	{
		return m_cache.getNullCopyInfo();
	}

	public DrawingGroup getDrawingGroup()
	{
		return this;
	}

	public void addDrawing(ShapeContainer container)
	{
		shapes.add(container);
	}

	public void addDrawing(ShapeContainer container, int layer, FileRecoverable FR)
	{
		shapes.add(container);
	}

	// reuses a free slot, otherwise grows the array by two
	void addLayoutObject(LayoutInvalidatable object)
	{
        // Scans from the end for a free slot; for [A, null], B goes to index 1. If [A, B] is full,
        // a length-4 array holds C at index 2, leaving index 3 free.
        int iInserted = this.layoutObjects.length;
        while (--iInserted >= 0)
        {
            if (layoutObjects[iInserted] == null)
            {
                layoutObjects[iInserted] = object;
                return;
            }
        }
        LayoutInvalidatable[] temp = new LayoutInvalidatable[layoutObjects.length+2];
        System.arraycopy(layoutObjects, 0, temp, 0, layoutObjects.length);
        temp[layoutObjects.length] = object;
        layoutObjects = temp;
    }

    void invalidateLayoutObjects()
    {
        int i = this.layoutObjects.length;
        while (--i>=0)
            if (layoutObjects[i]!=null)
                layoutObjects[i].invalidateObjLayout();
    }


    boolean containsShape(ShapeContainer container)
	{
		return shapes.contains(container);
	}

	void removeShape(ShapeContainer container)
	{
		shapes.remove(container);
	}
    /**
     * Every occurrence is set to null, leaving holes that addLayoutObject reuses rather than
     * shrinking the array.
     */
    void removeLayoutObject(LayoutInvalidatable object)
    {
        int i = this.layoutObjects.length;
        while (--i>=0)
            if (layoutObjects[i]==object)
                layoutObjects[i]=null;
    }
}
