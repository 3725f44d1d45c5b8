/*
 * Base drawing shape: a property set plus type and variant codes, flip flags, an anchor that is
 * either a client anchor or a child anchor, an optional client textbox, identity and parent group.
 * Edits go through the container's client: checkAllowChanges comes first, placement changes are
 * bracketed by onPlacingShape and onPlacedShape, and views are invalidated afterwards. Views
 * register through weak references kept in a per-shape linked list, whose reclaimed entries are
 * purged through a queue shared per SharedContext. Copying runs the copy constructor and then
 * sharedCopy; regroupShapes rebuilds groups from regroup ids held in property 904.
 */
package app.drawing;

import app.richtext.RichTextProperties;
import app.richtext.EmuSize;
import app.richtext.IntRect;
import app.richtext.ColorValue;

import app.sheet.ResolvableFormula;
import app.sheet.TextObject;
import app.sheet.ShapeClientData;

import sheet.core.SheetException;
import sheet.core.CopyContext;
import sheet.core.ValueComparable;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.ContextLocal;
import sheet.core.EncryptionException;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ShapeImpl extends PropertySet
{
	/**
	 * Container, parent group and identity are mapped to their counterparts in the copy context,
	 * while client data and textbox get fresh instances via ColorConverter.newInstance; sharedCopy
	 * later assigns makeClone results to both.
	 */
	protected ShapeImpl( ShapeImpl cb, CopyContext cc ) 
	{
		super( cb, cc );
		
		transientShape = cb.transientShape;
		
		m_dg = (ShapeContainer) ColorConverter.getDstCopy( cb.m_dg, cc );
		m_cd = (ShapeClientData) ColorConverter.newInstance( cb.m_cd, cc ); 
		m_ct = (TextObject) ColorConverter.newInstance( cb.m_ct, cc ); 
		parentGroup = (GroupShape) ColorConverter.getDstCopy( cb.parentGroup, cc );
		identity = (ShapeIdentity) ColorConverter.getDstCopy( cb.identity, cc );
	}
	
	/**
	 * Set while a newly added shape is not yet committed; markRemoved and clearAddShapePending
	 * consume it.
	 */
	boolean addShapePending = false;
	
	/**
	 * Takes the next id from the container's allocator and places the shape under the patriarch
	 * group; the stored anchor is the result of anchor.clone(null), not the caller's object.
	 */
	ShapeImpl( ShapeContainer container, Boundable anchor, short s )
	{	
		this( container, container.getIdAllocator().nextId(), container.getPatriarchGroupShape(), s, false );
		initClientAnchor( (Boundable) anchor.clone( null ) );
	}
	
	ShapeImpl( ShapeContainer container, int id, GroupShape parent, short s, boolean isTransient )
	{
		transientShape = isTransient;
		
		m_dg = container;
		identity = new ShapeIdentity( id );
		m_eType = s;
		parentGroup = parent;
	}
	
	@Override
	protected ResettableCopyable sharedNewInstance( CopyContext cc )
	{
		return new ShapeImpl( this, cc );
	}

	@Override
	protected void sharedCopy( ValueComparable rc, CopyContext cc )
	{
		ShapeImpl cb = (ShapeImpl) rc;

		// Shape fields are copied before the property set in super.sharedCopy, and the parent
		// group is mapped again afterwards; groupBounds is copied into the existing rect rather
		// than replaced.
		m_cd = (ShapeClientData) ColorConverter.makeClone( cb.m_cd, cc );
		m_ct = (TextObject) ColorConverter.makeClone( cb.m_ct, cc );  	
		m_eType = cb.m_eType;
		m_eShape = cb.m_eShape;
		m_bFlipH = cb.m_bFlipH;
		m_bFlipV = cb.m_bFlipV;
		groupBounds.copy( cb.groupBounds );
		clientAnchor = (Boundable) ColorConverter.clone( cb.clientAnchor, cc );
		childAnchor = (IntRect) ColorConverter.clone( cb.childAnchor, cc );
		
		super.sharedCopy( rc, cc );
		
		parentGroup = (GroupShape) ColorConverter.getDstCopy( cb.parentGroup, cc );
	}
	
	/**
	 * Public entry that forwards to the protected override, so callers can copy from a ShapeImpl
	 * without casting.
	 */
	public void sharedCopy( ShapeImpl source, CopyContext cc )
	{
		sharedCopy( (ValueComparable) source, cc );
	}	
	
	void setAddShapePending()
	{
		// The flag lives on top-level shapes: a nested shape marks its direct parent group instead
		// of itself.
		if ( isTopLevel() )
			addShapePending = true;
		else
			getParentGroupShape().addShapePending = true;
	}
	
	void clearAddShapePending()
	{
		// Only a pending shape is affected; clearing the flag also undoes a deleted mark.
		if ( addShapePending == true )
		{
			addShapePending = false;
			deleted = false;
		}
	}
	
	void markRemoved()
	{
		// A shape removed before its add was committed only drops the pending flag; otherwise its
		// views are invalidated and it is flagged deleted.
		if ( addShapePending == true )
		{
			addShapePending = false;
		}
		else
		{
			invalidate();
			deleted = true;
		}
	}

	/**
	 * Asks the client for permission first; deleteNoCheck skips that step.
	 */
	public void delete() throws SheetException
	{	
			m_dg.getClient().checkAllowChanges( this );
			m_dg.deleteShape( this );
	}
	
	public void deleteNoCheck() throws SheetException
	{	
			m_dg.deleteShape( this );
	}
	
	public void flipHorizontal() throws EncryptionException
	{
			// The permission check comes first, so a refused change leaves the flag as it was;
			// views are invalidated before the toggle and layouts after it.
			m_dg.getClient().checkAllowChanges( this );
			invalidate();
			
            m_bFlipH = !m_bFlipH;
            
			invalidateObjLayout();
	}
	
	public void flipVertical() throws EncryptionException
	{
			m_dg.getClient().checkAllowChanges( this );
			invalidate();
			
            m_bFlipV = !m_bFlipV;
            
			invalidateObjLayout();            
	}
	
	public ShapeType getTypeAPI() throws SheetException
	{
		// Maps the raw type code to a ShapeType while holding the container lock.
		getLock();
		try
		{
			return ColorConverter.getEShape( getType() );
		}
		finally
		{
			releaseLock();
		}
	}
	
	public boolean canUngroup()
	{
		// The lock taken here is released both on success and on exception.
		getLock();
		try
		{
			boolean r = getTypeAPI() == ShapeTypes.eGroup;
			releaseLock();
			return r;
		}
		catch ( SheetException e )
		{
			releaseLock();
			return false;
		}
	}
	
	public ShapeAnchor getShapeAnchor()
	{
		// The client converts the client anchor into a ShapeAnchor under the container lock.
		getLock();
		ShapeAnchor r = m_dg.getClient().getShapeAnchor( clientAnchor );
		releaseLock();
		return r;
	}
	
	public void setShapeAnchor( ShapeAnchor anchor ) throws EncryptionException, InvalidAnchorException
	{
		getLock();
		try
		{
			// The client builds a client anchor from the current one and anchor, which is
			// installed without copying; the lock is released even if the permission check throws.
			setClientAnchorDirect( m_dg.getClient().getClientAnchor( clientAnchor, anchor ) );
		}
		finally
		{
			releaseLock();
		}
	}
	
	public IntRect getChildAnchorReadOnly()
	{
		return childAnchor;
	}	
		
	public Boundable getClientAnchor()
	{
		return getClientAnchor( true );
	}
		
	public Boundable getClientAnchor( boolean notifyClient_ )
	{		 
		// With notifyClient_ true the client hears onPlacingShape before the anchor is handed out;
		// releaseClientAnchor(true) sends the matching onPlacedShape.
		if ( notifyClient_ )
			m_dg.getClient().onPlacingShape( this );

		return clientAnchor;
	}	
	
	public Boundable getClientAnchorReadOnly()
	{
		return clientAnchor;
	}
	
	public ShapeClientData getClientData()
	{
		return m_cd;
	}
	
	ShapeIdentity getIdentity()
	{
		return identity;
	}
	
	public int getID()
	{
		return identity.getID();
	}
	
	public void getLock()
	{
		m_dg.getLock();
	}
	
	public void releaseLock()
	{
		m_dg.releaseLock();
	}
	
	public String getName()
	{
		// A default name is built on first read when none has been set.
		if ( identity.getName() == null )
			initDefaultName();

		return identity.getName();
	}

	public String getDefaultName( int id )
	{
		return "";
	}
	
	public void initDefaultName()
	{       
		// Passes the id minus one, so shape id 3 is named with 2.
		identity.setName( getDefaultName(getID() - 1) );
	}
	
	/**
	 * Sets the properties a new shape of this kind starts with; the base shape keeps the
	 * defaults of its property set.
	 */
	public void initProperties()
	{
	}
	
	/**
	 * Gives the shape the default geometry of a freeform: the geometry box 0..21600.
	 */
	void initShapeGeometry()
	{
		add( ShapeGeometry.allocate[0] );
	}
	
	/**
	 * Drops the properties that hold their default value, which need not be written.
	 */
	public void prepareForWrite()
	{
		removeDefaults();
	}
	
	public void getOriginalSizeEMUs( EmuSize size )
	{
		// The client derives the size from the client anchor and writes it into size.
		m_dg.getClient().getSizeEMUs( clientAnchor, size );
	}
	
	public GroupShape getParentGroupShape()
	{
		return parentGroup;
	}
	
	protected SharedContext getGroup()
	{
		return getDrawingGroup().getGroup();
	}
	
	protected DrawingGroup getDrawingGroup()
	{
		return m_dg.m_dgg;
	}
	
	public void setName( String name )
	{
		identity.setName( name );
	}
	
	public short getType()
	{
		return m_eType;
	}

	public void initClientAnchor( Boundable wc )
	{
		clientAnchor = wc;
	}	
	
	public void initChildAnchor( IntRect ia )
	{
		childAnchor = ia;
	}
	
	@Override
	public void invalidate()
	{
		super.invalidate();
		
		// Besides the property set, each view still alive is invalidated; entries whose view was
		// reclaimed yield null and are skipped.
		WeakShapeViewRef r = getFirstShapeViewRef();
		while ( r != null )
			{
			ShapeView v = r.getShapeView();
			if ( v != null )
				v.invalidate();
			r = r.getNextRef();
			}
	}
	
	public void invalidateObjLayout()
	{
		// Each live view gets invalidateView, then the whole container layout is invalidated.
		WeakShapeViewRef r = getFirstShapeViewRef();
		while ( r != null )
			{
			ShapeView v = r.getShapeView();
			if ( v != null )
				v.invalidateView();
			r = r.getNextRef();
			}
 
		m_dg.invalidateObjLayout();
	}

	public boolean isAllowSelection()
	{		
		try
		{
			// Any Throwable from the selection check means the shape is not selectable.
			m_dg.getClient().checkAllowSelection( this, (short) 0 );
			return true;
		}
			catch ( Throwable e ) 
			{ }
			
		return false;		
	}

	public boolean isAllowText()
	{
		return false;
	}

	public boolean isAllowTransform()
	{
		// Transforms are allowed unless boolean property 119 is set.
		return !getBool( (short) 119 );
	}
	
	boolean isGroupable()
	{
		return false;
	}
	
	boolean canRegroup()
	{
		return true;
	}
	
	public boolean isGroup()
	{
		// Type code 4 marks a group.
		return m_eType == 4;
	}
		
	public boolean isPatriarchGroup()
	{
		return getParentGroupShape() == null;
	}
	
	public boolean isTopLevel()
	{
		// True for the patriarch itself and its direct children; shapes nested deeper are not top
		// level.
		return isPatriarchGroup() || parentGroup.isPatriarchGroup();
	}

	public boolean hasAnchor()
	{
		return clientAnchor != null || childAnchor != null;
	}	
	
	public boolean hasClientTextbox()
	{
		return m_ct != null;
	}
		
	public String getText()
	{
		return hasClientTextbox() ? m_ct.getText() : null;
	}
	
	public void setParentGroupShape( GroupShape group )
	{
		parentGroup = group;
	}
	
	public void setText( String text_ )
	{
		// Ignored when text is not allowed; otherwise makes sure a textbox exists, sets the text
		// and re-lays out the views.
		if ( isAllowText() )
		{
			createClientTextbox();
			m_ct.setText( text_ );
			invalidateObjLayout();
		}
	}
	
	public void createClientTextbox()
	{
		// The textbox is created once through the client, together with property 139 set to 2;
		// later calls leave both untouched.
		if ( !hasClientTextbox() )
		{
			m_ct = m_dg.getClient().createClientTextbox();
			putInt( (short) 139, 2 );
		}
	}

    public boolean isDeleted() 
    {
		return deleted;
	}
    
    public boolean isTransient()
    {
    	return transientShape;
    }
    
    public boolean isHitTestAsFilled()
    {
    	// Counts as filled for hit tests when it has a textbox or boolean property 443 or 447 is
    	// set.
    	return hasClientTextbox() || getBool( (short) 443 ) || getBool( (short) 447 );
    }
    
    public short pickSelectionType( short st, short r, boolean clip_ )
    {
    	// Only promotes r from 0 to st when st is 1: st 1, r 0 gives 1; st 2, r 0 gives 0. clip_
    	// is not read.
    	if ( r == 0 && st == 1 )
    		r = st;
    		  	
    	return r;
    }
    
	public void releaseClientAnchor()
	{
		releaseClientAnchor( true );
	}
    
    public void releaseClientAnchor( boolean notifyClient_ )
    {
    	if ( notifyClient_ )
			m_dg.getClient().onPlacedShape( this );
    }
    
	
	public GroupShape regroupShapes(RegroupContext rc) throws SheetException
    {
		// Finds the regroup record for this shape's id and moves each container shape whose
		// regroup id equals the record's new id into a fresh group, deleting it from the patriarch
		// list; i steps back after each delete so the shape shifted into slot i is still checked.
		// The group goes where the last match sat, no match throws RegroupUnavailableError, the
		// record is removed, the group takes the old id when positive, and when this shape's id is
		// positive and differs from the new id the method recurses.
		int id= getRegroupID();
		RegroupItem rg= m_dg.getRegroupItem(id);
		int nPos=0;
		int i=0;
		GroupShape shapeParent= new GroupShape(m_dg);
		nPos=m_dg.getShapeCount();
		for(i=0;i<m_dg.getShapeCount();i++)
		{
			ShapeImpl impl= m_dg.getShapeImpl(i);
			if(rg.m_fridNew==impl.getRegroupID())
			{
				nPos=i;
				m_dg.getPatriarchGroupShape().m_shapes.delete(i--, 1);
				shapeParent.addShape(impl ,rc);
			}
		}
		if(shapeParent.getShapeCount()==0)
			throw new RegroupUnavailableError(RegroupUnavailableError.eRegroupUnavailable);
		m_dg.addShape( shapeParent, nPos );
		m_dg.removeRegroupItem(rg);
		if(rg.m_fridOld>0)
			shapeParent.setRegroupID(rg.m_fridOld);
		if(id>0&&id!=rg.m_fridNew)
			shapeParent= regroupShapes(rc);
		return shapeParent;
	}
	// end of regroupShapes
	
	
	
	public void setChildAnchor( int left_, int top_, int right_, int bottom_ )
	{
		// The existing rect is reused when present; afterwards the client anchor is null.
		if ( childAnchor == null )
			childAnchor = new IntRect();
			
		childAnchor.set( left_, top_, right_, bottom_ );
		
		clientAnchor = null;
	}
	
	public void setChildAnchor( IntRect c ) 
	{
		childAnchor = c;
		clientAnchor = null;
	}	
	
	public void setClientAnchor( Boundable wc ) throws EncryptionException
	{
		m_dg.getClient().checkAllowChanges( this );
		invalidate();
		
		m_dg.getClient().onPlacingShape( this );

		// wc is copied into the existing anchor, or cloned when none exists, between the placing
		// and placed notifications; the child anchor is then dropped.
		if ( clientAnchor == null )
			clientAnchor = (Boundable) wc.clone( m_dg.m_dgg.getNullCopyInfo() );
		else 
			clientAnchor.copy( wc, m_dg.m_dgg.getNullCopyInfo() );
		
		m_dg.getClient().onPlacedShape( this );
		
		childAnchor = null;
		
		invalidateObjLayout();
	}
	
	public void setClientAnchorDirect( Boundable wc ) throws EncryptionException
	{
		m_dg.getClient().checkAllowChanges( this );
		invalidate();
		
		m_dg.getClient().onPlacingShape( this );
		// Unlike setClientAnchor, wc itself is kept instead of being copied.
		clientAnchor = wc;
		m_dg.getClient().onPlacedShape( this );
		
		childAnchor = null;
		
		invalidateObjLayout();
	}
	
	public double getRotation()
	{
		// Property 4 holds degrees, returned as radians: 90 gives PI/2.
		return getDouble( (short) 4 ) * Math.PI * 2 / 360;
	}
	
	public void setRotation( double angle )
	{
		invalidate();
		
        // Radians are stored as degrees, so PI becomes 180.
        putDouble( (short) 4, angle * 360 / (Math.PI * 2) );
        
		invalidateObjLayout();
	}
	
	public int getRegroupID()
	{
		// Regroup id held in int property 904; regroupShapes matches shapes on it.
		return getInt( (short) 904 );
	}
	
	public void setRegroupID( int id )
	{
		putInt( (short) 904, id  );
	}

	public void ungroupShapes( RegroupContext rc ) throws SheetException
	{
        //	only group can be ungrouped
	}

	public boolean usesArrowFormat()
	{
		return getBool( (short) 507 );
	}
	
	public void addShapeView( ShapeView s )
	{
		drainReferenceQueue();
		// The WeakShapeViewRef constructor links itself at the head of the list, so nothing is
		// kept here.
		new WeakShapeViewRef( s );
	}	
	
	public void removeShapeView( ShapeView s )
	{
		drainReferenceQueue();
		// Cleared entries are purged first, then the entry for s is unlinked.
		WeakShapeViewRef r = findShapeViewRef( s );
		r.unlink();
	}
	
	WeakShapeViewRef getFirstShapeViewRef()
	{
		// Purging first lets iteration start from live entries, though a view can still be
		// reclaimed later, which is why callers check getShapeView for null.
		drainReferenceQueue();
		return firstShapeViewRef;
	}		
	
	public void setFontsAsUsed()
	{
		if ( hasClientTextbox() )
			m_ct.setFontsAsUsed();
	}

	private WeakShapeViewRef findShapeViewRef( ShapeView shapeView )
	{
		WeakShapeViewRef r = firstShapeViewRef;
		while ( r != null )
		{	
			// Matches by identity; returns null when shapeView is not registered.
			if ( shapeView == r.get() )
				break;

			r = r.next;
		}
		
		return r;
	} 
	
	private void drainReferenceQueue()
	{
		// The queue is shared by all shapes in the same SharedContext, so this can unlink
		// references owned by other shapes; unlink updates the owning shape's list through its
		// outer instance.
		ReferenceQueue rq = getReferenceQueue();
		WeakShapeViewRef r;
		while ( ( r = (WeakShapeViewRef) rq.poll() ) != null )
		{
			// drop references whose shape views have been reclaimed
			r.unlink();
		}
	}
	
	private ReferenceQueue getReferenceQueue()
	{
		return (ReferenceQueue) referenceQueueFactory.get( getGroup() );	
	}	
	
	public byte[] getLinkedFormulaBuffer()
	{
		return linkedFormulaBuffer;
	}
	
	public ResolvableFormula getLinkedCalcformula()
	{
		return linkedCalcFormula;
	}
	
	public void setLinkedFormulaBuffer( byte[] buffer, ResolvableFormula byf )
	{
		// Raw formula bytes and their resolved form are stored and returned as given.
		linkedFormulaBuffer = buffer;
		linkedCalcFormula = byf;
	}
	
	public boolean usesFillFormat()
	{
		return getBool( (short) 383 );
	}
	
	public boolean usesLineFormat()
	{
		return getBool( (short) 380 );
	}


	public int getFillColor()
	{
		// An exact RGB from setFillColor wins; when none is set, or it is index-only, property 385
		// is turned into RGB through the palette.
		if ( fillColorValue != null && fillColorValue.isIndexOnly() == false )
			return fillColorValue.getRGB();
		else
		{
			int r = getInt( (short) 385 );
			return ColorConverter.getRGB( m_dg.m_dgg.m_client.getPalette(), r, r );
		}
	}
	
	public void setFillColor( int color )
	{
		// Keeps both the exact RGB and its palette index, so getFillColor returns the exact color
		// while property 385 holds the index.
		int index = ColorConverter.getMsoColor( m_dg.m_dgg.m_client.getPalette(), color );   
		fillColorValue = new ColorValue( color, index );
		putInt( (short) 385, index );
	}
	
	public int getLineColor()
	{
		// Only the palette index in property 448 is stored, so the RGB read back is the palette's
		// version of the color set.
		int r = getInt( (short) 448 );
		return ColorConverter.getRGB( m_dg.m_dgg.m_client.getPalette(), r, r );
	}
	
	public void setLineColor( int color )
	{
		int index = ColorConverter.getMsoColor( m_dg.m_dgg.m_client.getPalette(), color );
		putInt( (short) 448, index );
	}
	
	public int getLineWidth()
	{
		return getInt( (short) 459 );
	}
	
	public void setLineWidth( int width )
	{
		putInt( (short) 459, width );
	}
	
	public ArrayList getPreservePicRels()
	{
		// Created on first request, so callers never receive null.
		if ( preservePicRels == null )
			preservePicRels = new ArrayList();
		
		return preservePicRels;
	}

	private WeakShapeViewRef firstShapeViewRef = null;
	public short m_eType;
	
	public ShapeClientData m_cd;
	private Boundable clientAnchor;
	private IntRect childAnchor;
	RichTextProperties properties;

    private byte[] linkedFormulaBuffer;
    private ResolvableFormula linkedCalcFormula;
    private ArrayList preservePicRels;
    private ColorValue fillColorValue;
    
	/**
	 * -1 until a subclass assigns a variant.
	 */
	public short m_eShape = -1;
	public boolean m_bFlipH = false;
	public boolean m_bFlipV = false;
	
	/**
	 * Default bounds 0,0 to 21600,21600; sharedCopy copies into this rect by value.
	 */
	IntRect groupBounds = new IntRect( 0, 0, 21600, 21600 );
	public TextObject m_ct;
	
	public final ShapeContainer m_dg;
	private GroupShape parentGroup;
	
	private final ShapeIdentity identity;
	boolean deleted = false;
	final boolean transientShape;
		
	/**
	 * Weak reference node in a doubly linked list headed by firstShapeViewRef; registering with
	 * the shared queue lets reclaimed views be found and unlinked.
	 */
	class WeakShapeViewRef extends WeakReference
	{ 
		WeakShapeViewRef( ShapeView sb )
		{
			super( sb, getReferenceQueue() );
			
			next = ShapeImpl.this.firstShapeViewRef;
			
			if ( next != null )
				next.prev = this;
			
			ShapeImpl.this.firstShapeViewRef = this;
		}
		
		ShapeView getShapeView()
		{
			return (ShapeView) get();
		}

		WeakShapeViewRef getNextRef()
		{
			return next;
		}
		
		void unlink()
		{
			// Handles head, middle and tail positions, then clears its own links, so a second
			// unlink leaves the list untouched.
			if ( ShapeImpl.this.firstShapeViewRef == this )
				ShapeImpl.this.firstShapeViewRef = next;
			 
			if ( prev != null )
				prev.next = next;
			
			if ( next != null )
				next.prev = prev;
			
			next = prev = null;
		}
		
		private WeakShapeViewRef prev;
		private WeakShapeViewRef next;
	};

	/**
	 * Supplies a new ReferenceQueue as the initial value for each SharedContext.
	 */
	private static class ReferenceQueueFactory extends ContextLocal
	{
		@Override
		protected Object initialValue( SharedContext c ) 
		{
			return new ReferenceQueue();
		}
	}

	private static final ReferenceQueueFactory referenceQueueFactory = new ReferenceQueueFactory();
}
