/*
 * Shape kind whose type code passed to ShapeImpl is always 1, with the variant kept in m_eShape
 * deciding its default name, starting properties and whether it takes text. Both building
 * constructors hand the variant to initShape, which creates a client textbox for variants 3 and 4
 * and then assigns the default name. Copying goes through sharedNewInstance and sharedCopy, which
 * adds row, column, author and the OpenXML string to what ShapeImpl copies.
 */
package app.drawing;

import app.sheet.ShapeAnchor;
import app.sheet.ObjectClientAnchor;

import sheet.core.SheetException;
import sheet.core.CopyContext;
import sheet.core.ValueComparable;
import sheet.core.ResettableCopyable;
import sheet.core.FileRecoverable;

import app.richtext.ExcelPalette;
import app.fillpattern.FillPatternResources;

public class CommentShape extends ShapeImpl
{
    /**
     * Copy constructor reached through sharedNewInstance; the comment-specific fields are filled
     * in sharedCopy, not here.
     */
    protected CommentShape( CommentShape source, CopyContext cc )
    {
        super( source, cc );
    }
    
    /**
     * ShapeImpl takes the id from the container's allocator and stores the result of
     * anchor.clone(null); eType becomes the variant in m_eShape.
     */
    public CommentShape(ShapeContainer container, Boundable anchor, short eType )
    {
        super(container, anchor,(short)1);
        initShape( eType );
    }

    
    /**
     * Builds a non-transient shape with a known id and parent group; er is not read here.
     */
    public CommentShape(ShapeContainer container, int id, GroupShape parent, short eType, FileRecoverable er ) throws Exception
    {
        super( container, id, parent, (short) 1, false );
        initShape( eType );
    }

    @Override
    protected ResettableCopyable sharedNewInstance( CopyContext cc )
    {
        return new CommentShape( this, cc );
    }

    @Override
    protected void sharedCopy( ValueComparable rc, CopyContext cc )
    {
        super.sharedCopy( rc, cc );
        
        CommentShape source = (CommentShape) rc;
        row = source.row;
        col = source.col;
        author = source.author;
        openXMLStringBuffer = source.openXMLStringBuffer;
    }
    
    @Override
    public String getDefaultName( int id )
    {	
        // Fallback resource id for variants without their own case, such as 4 and 9. The chosen id
        // is formatted with the id as its argument, e.g. m_eShape 2 with id 5 formats resource
        // 1073741875 with "5".
        int rec = 1073741872;
        
        switch ( m_eShape )
        {
            case 0 :
                rec = 1073741873; break;
            case 1 :
                rec = 1073741874; break;
            case 2 :
                rec = 1073741875; break;
            case 3 :
                rec = 1073741876; break;
        }
        
        return FillPatternResources.getResources( getGroup() ).formatString( rec, Integer.toString(id) );
    }   
    
    /**
     * Seeds properties by variant; every case that sets colors takes palette entries 0 and 1
     * through ColorConverter.getMsoColor, and variant 9 also receives the default geometry.
     */
    public void initProperties()
    {
        ExcelPalette ep = m_dg.m_dgg.m_client.getPalette();
        
        switch ( m_eShape )
        {
            case 2 :
                putBool( (short) 188, true );
                putInt( (short) 448, ColorConverter.getMsoColor( ep, 0 ) );
                putInt( (short) 324, 4 );                
                putBool( (short) 383, false );
                putBool( (short) 443, false );
                putBool( (short) 507, true );
                break;
                
            case 4 :
                putInt( (short) 385, ColorConverter.getMsoColor( ep, 1 ) );	               
                putInt( (short) 448, ColorConverter.getMsoColor( ep, 0 ) );
                putInt( (short) 447, 1048592 );
                putInt( (short) 959, 131074 );
                break;
                
            case 9 :
                putBool( (short) 188, true );
                putInt( (short) 385, ColorConverter.getMsoColor( ep, 1 ) );
                putInt( (short) 448, ColorConverter.getMsoColor( ep, 0 ) );
            	initShapeGeometry();
                break;
                
            case 19 :
                putBool( (short) 188, true );
                putInt( (short) 385, ColorConverter.getMsoColor( ep, 1 ) );
                putInt( (short) 447, 1048576 );
                putInt( (short) 448, ColorConverter.getMsoColor( ep, 0 ) );
                break;
                
            default :
                putBool( (short) 188, true );
                putInt( (short) 385, ColorConverter.getMsoColor( ep, 1 ) );
                putInt( (short) 448, ColorConverter.getMsoColor( ep, 0 ) );
                break;
        }
    }    
    
    @Override
    public boolean isAllowText()
    {
        // Only variants 0, 1, 3 and 4 accept text; for the rest setText in ShapeImpl does nothing.
        return m_eShape == 0 || m_eShape == 1 || m_eShape == 3 || m_eShape == 4;
    }
    
	private void initShape( short eType )
	{
		// m_eShape must be set before initDefaultName, since getDefaultName switches on it.
		m_eShape = eType;
		if( eType==3|| eType==4)
		{
			createClientTextbox();
		}
        
        initDefaultName();
	}

	public void setRow(short row) {
		this.row = row;
	}

	public short getRow() {
		return row;
	}

	public void setCol(short col) {
		this.col = col;
	}

	public short getCol() {
		return col;
	}

	/**
	 * The author is assigned before the anchor change, so it stays set even when reading or
	 * writing the anchor throws; the anchor is switched to move-and-size placement.
	 */
	public void setAuthor(String author)  {
		this.author = author;
		try {
			ObjectClientAnchor wc = (ObjectClientAnchor) getShapeAnchor();
			wc.setPlacementStyle( ShapeAnchor.eMoveAndSize );
			setShapeAnchor( wc );
		} catch ( SheetException e ) {
			e.printStackTrace();
		}
	}

	public String getAuthor() {
		return author;
	}
	
	public String getOpenXMLStringBuffer() {
		return openXMLStringBuffer;
	}
	
	public void setOpenXMLStringBuffer(String openXMLStringBuffer) {
		this.openXMLStringBuffer = openXMLStringBuffer;
	}
	
	/**
	 * Row and column are held as short, so values above 32767 do not fit.
	 */
	private short row,col;
	private String author;
	
	public boolean visibility;
	private String openXMLStringBuffer;
}
