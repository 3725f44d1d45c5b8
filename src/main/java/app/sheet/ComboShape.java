/*
 * Models a combo-box drawing object on a sheet and its on-screen views. ComboShape owns a Model
 * that stores the list settings and forwards list queries to a ListControlProxy handler. It keeps
 * a singly linked chain of View objects, and it reaches the link and range formulas through the
 * model. Each View is built from a SheetTool, registers itself on the shape and creates a
 * Controller. That Controller's ClickerMouser turns a click into a pressed button via onShow, or
 * hands popup and right clicks to the adapter. Type 2 boxes draw only a square button in the
 * bottom-right corner, while other types draw a frame, the selected item text and a full-height
 * button.
 */
package app.sheet;

import app.drawing.Boundable;
import app.drawing.ClientShape;
import app.drawing.ShapeContainer;

import app.printing.BaseView;
import app.printing.MouseHandler;
import app.printing.OverlayDispatcher;

import app.richtext.DeviceContext;
import app.richtext.ExcelPalette;
import app.richtext.Font;
import app.richtext.IntRect;
import app.richtext.Frame2;

import numerics.MathUtil;

import sheet.core.CopyContext;
import sheet.core.LocaleUtils;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

import java.util.HashMap;

/**
 * Combo box shape
 */
public class ComboShape
	extends	SheetObject
	implements Bounded
{
	/**
	 * The unprefixed getters forward to handler, while the super* methods return the CheckBoxModel
	 * results or the stored minWidth and maxLines directly, without going through the handler.
	 */
	public class Model
		extends CheckBoxModel
	{
		/**
		 * Defaults are 8 lines, zero minimum width and type 0; setType keeps type within 0..3.
		 */
		int maxLines = 8,
            minWidth = 0,
            type = 0;
        /**
         * Set by the public constructor; a copied model gets its handler only in sharedCopy, as
         * the copy constructor passes src to the base alone.
         */
        ListControlProxy handler;
        boolean useSpecialColor = false;
          /** Copy ctor */
           protected Model( Model src , CopyContext ctx )
           {
               super( src , ctx );
           }

          /** Creates the copy of this model inside the copied combo box. */
           protected ResettableCopyable sharedNewInstance( CopyContext ctx )
           {
               // The new model is created as an inner instance of the combo box copy found through
               // ctx, so ComboShape.this inside the copy refers to the copied shape, not to this
               // one.
               return (( ComboShape )ComboShape.this.getDstCopy( ctx )).new Model( this, ctx );
           }
		/** Copies the settings of src into this. */
		protected void sharedCopy( ValueComparable src ,
								   CopyContext ctx )
		{
			Model s = ( Model )src;

			maxLines = s.maxLines;
			minWidth = s.minWidth;
			type = s.type;
			useSpecialColor = s.useSpecialColor;
			handler = ( ListControlProxy )s.handler.clone( ctx );
			
			super.sharedCopy( src, ctx );
		}
		public Model( SheetObject fc )
		{
			super( fc );
			// Every public getter below goes through this proxy, so it must exist before the model
			// is queried.
			setHandler(new ListControlProxy(this));
		}
		
		public MutableText superGetItemText( int elem , boolean inDisplayState )
		{
			return super.getItemText( elem , inDisplayState );
		}

		public int superGetNumItems()
		{
			return super.getNumItems();
		}

		public int superGetSelection()
		{
			return super.getSelection( );
		}

		public void superRecalc()
		{
			super.recalc( );
		}

		public void superSetSelection( int index , boolean in_menu )
		{
			super.setSelection( index , in_menu );
		}

		public int superGetMinWidth()
		{
			return minWidth;
		}
		
		public int superGetMaxLines()
		{
			return maxLines;
		}

		public MutableText getItemText( int elem , boolean inDisplayState )
		{
			return handler.getItemText( elem , inDisplayState );
		}

		public int getMinWidth()
		{
			return handler.getMinWidth();
		}

		public int getMaxLines()
		{
			return handler.getMaxLines();
		}

		public int getNumItems()
		{
			return handler.getNumItems();
		}

		public int getSelection()
		{
			return handler.getSelection( );
		}

		public void recalc()
		{
			handler.recalc( );
		}

		public void setSelection( int index , boolean in_menu )
		{
			handler.setSelection( index , in_menu );
		}

		public void setMinWidth( int newVal )
		{
			this.minWidth = newVal;
		}

		public void setMaxLines( int newVal )
		{
			this.maxLines = newVal;
		}

		public int getType()
		{
			return type;
		}
		
		public void setType( int t )
		{
			// Out-of-range values fall back to 0, for example setType(5) stores 0 while setType(3)
			// stores 3.
			if(t < 0 || t > 3)
				t = 0;
			this.type = t;
		}

		/**
		 * Filter color when the special color is used, else color index 3.
		 */
		public int getButtonColor()
		{
			// Sheet.getFilterColor supplies the colour only while useSpecialColor is set.
			return (getUseSpecialColor() ? Sheet.getFilterColor() : 3);
		}
		
		public boolean getUseSpecialColor() {
			return useSpecialColor;
		}
		
		public void setUseSpecialColor(boolean useColor) {
			useSpecialColor = useColor;
		}

		public ListControlProxy getHandler() {
			return handler;
		}

		public void setHandler(ListControlProxy value) {
			handler = value;
		}
	}

	/** Controller of a ComboShape. */
	public static class Controller	
		extends OverlayDispatcher
	{
		/**
		 * The view this controller was built for; the base dispatcher receives the same view in
		 * the constructor.
		 */
		View view;

		/** Overridden so can't be used for copying */
		protected final ResettableCopyable sharedNewInstance( CopyContext ctx )
		{
			throw new UnsupportedOperationException();
		}

		protected final void sharedCopy( ValueComparable src , CopyContext ctx )
		{
			throw new UnsupportedOperationException();
		}

		public ClickerMouser createClickerMouser( ){ return new ClickerMouser( this );
		}
		
	public Controller( View v )
	{
		super( v );
		view = v;
		createClickerMouser = createClickerMouser( );
	}
		/**
		 * Created once in the constructor and offered by pickMouser2 only as a fallback.
		 */
		protected ClickerMouser createClickerMouser;

		protected boolean pickMouser2( MouseHandler[] mouser )
		{
			boolean rc = super.pickMouser2( mouser );

			// Mousers chosen by the base dispatcher take precedence; the click handler fills slot
			// 0 only when none was picked and the pointer hits the box.
			if ( !rc && createClickerMouser.hit( ) )
			{
				mouser[0] = createClickerMouser;
				rc = true;
			}

			return rc;
		}
	}


	/**
	 * Handles clicks on the combo box: a left click shows the list,
	 * popup triggers and right clicks go to the adapter.
	 */
	public static class ClickerMouser
		extends MouseHandler
	{
		public boolean down( )
		{
			// Right or popup clicks return whatever the adapter's userClick returns; any other
			// button presses the box and reports the event as handled.
			if( isPopupTrigger() || getButton() == 3  // button 3= right click
					) 
				return getAdapter( ).userClick( );
			else
			{				
				((View)getView()).onShow( getX( ), getY( ) );
				return( true );
			}
		}

		public boolean hit( )
		{
			// A popup trigger is never a hit, so pickMouser2 does not choose this handler for it.
			if( isPopupTrigger() ) return false;
			View v = ( View )getView( );

			// The cursor is set as a side effect of every hit test, even when the point then
			// misses.
			setCursor( v.getComboBoxModel( ).getType() != 2
			   ? (short)12
			   : (short)0 );
			
			return v.hit( getX( ) , getY( ) );
		}

		
		public boolean move( ){  return true; }

		
		public boolean up( ) { return true; }

	ClickerMouser( Controller c ) 
		{ 
			super( c, (short)12, false );
		}

	}

	/**
	* View of the combo box. 
	*/
	public static class View 
		extends BaseView 
	{
		/**
		 * Next view in the shape's chain, whose head is ComboShape.views.
		 */
		public View			   m_next;
		public ComboShape m_comboBox;
	public	SheetTool	       m_fcv;
		/**
		 * Pressed state: set by onShow, cleared by onCancel, and it shifts the painted arrow by
		 * one pixel.
		 */
		public boolean		   m_bDown = false;

		/** Overridden so can't be used for copying */
		protected ResettableCopyable sharedNewInstance( CopyContext ctx )
		{
			throw new UnsupportedOperationException();
		}

		protected final void sharedCopy( ValueComparable src , CopyContext ctx )
		{
			throw new UnsupportedOperationException();
		}

	public	void			   destroy( )
	{
				// Unlinking first means that ComboShape.recalc no longer invalidates a destroyed
				// view.
				m_comboBox.removeView( this );
			super.destroy( );
	}

		public Model getComboBoxModel()
		{
			return (Model)getModel();
		}

		/** Drawing palette for this combo box view. */
	public ExcelPalette		 getPalette( )
	{
		return( m_fcv.getPainter( ).m_view.getPalette( ) );
	}

		Font paintFont;

		public Font getPaintFont()
		{
			return paintFont;
		}

	public IntRect			getViewRect( )
	{
     return( m_fcv.getRC( ) );
	}

	/**
	 * Coordinates are relative to the view rectangle.
	 */
	public boolean			hit( int x , int y )
	{
			int w = getViewRect().getWidth();
			int h = getViewRect().getHeight();
           
           if(getComboBoxModel().getType() != 2)
           	return(x >= 0 && y >= 0 && x < w && y < h);
           	
			// For type 2 only the bottom-right square counts, e.g. w=100, h=20, sizeB=20 hits x
			// 80..99 and y 0..19.
			int sizeB = getButtonSize( );
			
			return( x >= w - sizeB && y >= h - sizeB && x < w && y < h );
	}

		public void onCancel( )
		{
			// Repaints only when the button was down, so repeated cancels cause no redraw, but the
			// listener is told every time.
			if ( m_bDown )
			{
				m_bDown = false;
				invalidate( );
			}

			if(m_listener != null) {
				m_listener.onCancel();
			}
		}

	/**	Shows the button pressed and notifies the listener.
	*	@param	x	horizontal pointing position
	*	@param	y	vertical pointing position
	*/
	public void onShow( int x , int y )
	{
		m_bDown = true;
		invalidate( );
			// Besides repainting this view, the sheet view is told that its content changed.
			m_fcv.m_ssView.fireViewUpdate( );

			if(m_listener != null) {
				m_listener.onShow(x, y);
			}
	}

		/** Largest button size in device pixels: the default row height. */
		public int getMaxSimpleSize( )
		{
			Sheet		sheet = m_comboBox.m_sheet;

			// Treats the default row size as 1/1440 inch and converts with the painter's vertical
			// pixels per inch, +0.5 rounding: 300 at 96 gives 300*96/1440 = 20.
			return( ( int )( ( double )sheet.m_rowInfo.getDefaultSize( ) * getPainter( ).devPixelsY / 1440.0 + 0.5 ) );
	}

	/**
	*
	* @see GridPainter
	* @return the current painter
	*/
	public GridPainter		getPainter( )
	{
     return( m_fcv.m_ssView.getPainter( m_fcv.m_ssView.getSheetViewInfo( ).
            getActivePane( ) , 123 ) );
	}

		Frame2 textRect = new Frame2();
		/**
		 * Reused across paints; the fourth point repeats the first so the polyline closes the
		 * triangle.
		 */
		int xPoints[] = new int[4];//forms the down arrow
		int yPoints[] = new int[4];

		public void paint( DeviceContext dc , int x , int y , int w , int h )
	{
			int inset = 1;
			// Computed with inset 1 before the 3D branch may raise inset to 2, so a 3D box keeps
			// arrowSize at height-2 and its button moves one pixel further in.
			int arrowSize = getViewRect().getHeight() - inset * 2;
			Model comModel = getComboBoxModel();
			int type = comModel.getType();

			int buttonOffset = getButtonOffset(type);
			
			//inset and arrowSize are changed if the given shape is a comboBox2007
			if(type != 2) {
				if(((Model)getModel()).get3dShading())
				{
					dc.paintThick3dRect(0 , 0 , getViewRect().getWidth() , getViewRect().getHeight() , false , 1 );
					inset = 2;
				}
				else
				{
					dc.setPen(4);
	    		dc.setFill(1);
					dc.rectangle( 0 , 0 , getViewRect().getWidth() , getViewRect().getHeight() );
				}
				paintText( dc , x , y , w , h );
			}
			else {				
				// For type 2 the button takes getButtonSize, and getButtonOffset adds 1 to both
				// corner coordinates.
				inset = 0;			
				arrowSize = getButtonSize();
			}

		// E.g. height 20, no 3D shading: inset 1, arrowSize 18, so the button starts at width-19
		// and y=1.
		int oX = getViewRect().getWidth() - inset - arrowSize + buttonOffset;
		int oY = getViewRect().getHeight() - inset - arrowSize + buttonOffset;

			dc.paintChildButton(oX , oY , arrowSize , arrowSize , m_bDown);
			/**
			 * centers the arrow inside the button.
			 */
			int arrowWidth = (arrowSize - 4) / 4 * 2 | 1; // |1  for odd numbers         
			oX += (arrowSize - arrowWidth - 1) / 2;
			oY += (arrowSize - (arrowWidth + 1) / 2) / 2 + 1;

      if(m_bDown)
			{
				oX++;
				oY++;
			}

			// With arrowSize 18, arrowWidth is 14/4*2|1 = 7, oX moves 5 and oY moves 8, giving
			// points (oX,oY), (oX+4,oY+4), (oX+8,oY): a downward triangle 8 wide and 4 high.
			xPoints[3] = xPoints[0] = oX;//forms the down arrow
			yPoints[3] = yPoints[0] = oY;
			xPoints[1] = oX + (arrowWidth + 1) / 2;
			yPoints[1] = oY + (arrowWidth + 1) / 2;
			xPoints[2] = oX + arrowWidth + 1;
			yPoints[2] = oY;

			int buttoncolor = comModel.getButtonColor();

			dc.setPen(buttoncolor);
	dc.setFill(buttoncolor);	 
	dc.fillPolygon( xPoints , yPoints , 4);
	dc.polyLine( xPoints , yPoints , 4);

			// The base view paints after the box, on top of the drawing.
			super.paint(dc, x, y, w, h);
	}

		void paintText( DeviceContext dc , int x , int y , int w , int h )
	{
			dc.setFont( getPaintFont() );

		// Half the spare height; e.g. h=20 and text height 14 give 3.
		int textOffset = ( h - dc.getTextHeight( ) ) / 2;

		textRect.setBounds( x , y , w , h );
		// The rectangle is shrunk by 8 horizontally and by textOffset vertically, then nudged one
		// pixel down.
		textRect.grow( -8 , -textOffset );
		textRect.y++;

			// Shows the text of the currently selected item in display state, both taken through
			// the handler.
			dc.drawText(getComboBoxModel().getItemText(getComboBoxModel().getSelection( ), true), textRect, 0L);
	}

		protected int getButtonOffset(int type)
		{
			return type != 2 ? 0 : 1;
		}

		protected int getButtonSize( )
		{
			// Smallest of view width, view height and the default-row-height limit, so the button
			// is always square and fits the view.
			return MathUtil.min( getViewRect().getWidth() , getViewRect().getHeight() , getMaxSimpleSize(  ) );
		}

		public PopupListener m_listener;

		public View( SheetTool view )
	{
			// The model comes from the tool's shape, and paintFont is built from the adapter's
			// group before the font is chosen at the end.
			super( ((SheetObject)view.getShape()).getModel(), view.m_adapter );

			paintFont = new Font(view.m_adapter.getGroup());

		m_fcv = view;

			m_comboBox = ( ComboShape )m_fcv.m_fc;
		// Registers on the shape so recalc reaches this view; destroy undoes it.
		m_comboBox.addView( this );

			m_listener = m_fcv.m_ssView.getComboBoxListener( this );
		
		controller = new Controller( this );
		// Undo actions go to the sheet view controller's undo adapter.
		controller.setUndoAdapter( m_fcv.m_ssView.getController( ).getUndoAdapter( )
	 );

			String fontName = LocaleUtils.getUIFont( getGroup( ).getUILocale( ) );
			paintFont.setFont( 160 , fontName , false , false );
	}
	}

	/**
	 * Head of the view chain; addView prepends and removeView unlinks.
	 */
	private View views;

	private	Model model;
	private String xmlBuffer;
	/**
	 * Created lazily by getDrawsRels.
	 */
	private HashMap relations;
	private boolean usedByFilter = false;
	protected ComboShape( ComboShape src , CopyContext ctx )
	{
		super( src , ctx );
	}

	protected ResettableCopyable sharedNewInstance( CopyContext ctx )
	{
		return new ComboShape( this , ctx );
	}

	/** Copy overridden finishing touches and leavings */
	protected void sharedCopy( ValueComparable src , CopyContext ctx )
	{
		ComboShape	s = ( ComboShape )src;

		// The model is cloned before the base copy and xmlBuffer after it; the source's relation
		// entries are put into this shape's own map rather than the map itself being shared.
		this.model = ( Model )CopyUtil.clone( s.model , ctx );

		super.sharedCopy( src , ctx );

		this.xmlBuffer = s.xmlBuffer;

		if(s.relations != null)
			getDrawsRels().putAll(s.relations);

		this.usedByFilter = s.usedByFilter;
	}

	
	public ComboShape( Sheet sheet , Boundable anchor )
	{
		this(sheet, sheet.getDrawingImpl(), anchor, (short)20 , false );
	}

	public ComboShape( Sheet sheet , int shapeId ) throws Exception
	{
		super( sheet , shapeId , sheet.getDrawingImpl( ).getPatriarchGroupShape( ) , (short)20 );
		// Every constructor creates a fresh Model bound to this shape and sets the book's group on
		// it.
		model = new Model(this);
		model.setGroup(sheet.m_book.getGroup());
	}

	public ComboShape( Sheet	  sheet ,
						  ShapeContainer parent ,
						  Boundable boundable ,
						  short type ,
						  boolean bAddComboName )
	{
		super( sheet , parent , boundable , type , bAddComboName );
		model = new Model(this);
		model.setGroup(sheet.m_book.getGroup());
	}

	ComboShape( Sheet sheet , ClientShape.Stub stub )
	{
		super( sheet, stub, (short)20 );
		model = new Model(this);
		model.setGroup(sheet.m_book.getGroup());
	}

	private void addView( View v )
	{
		v.m_next = views;
		views = v;
	}

	public Bounded getCellDecoration( ){ return( this ); }

		public String getDefaultName(int elem)
	{
		return( "" );
	}

	/**
	 * Width and height both equal the default row size, so the decoration is square.
	 */
	public int getHeight( ){ return( m_sheet.m_rowInfo.getDefaultSize( ) ); }

		public int getWidth( ){ return( m_sheet.m_rowInfo.getDefaultSize( ) ); }

	/** True if the cell is the anchor cell of a type 2 combo box. */
	public boolean hit( int row , int col )
	{
		boolean done = false;
		// Only type 2 boxes match, and only on the top-left cell of their drawing anchor; other
		// types always return false.
		if ( model.getType() == 2 )
		{
			DrawingAnchor anchor = m_cd.getDrawingAnchor( );

			done = ( row == anchor.getRow1( ) && col == anchor.getCol1( ) );
		}

		return( done );
	}

	public app.printing.Font getModel( ){ return( model ); }

	/**
	 * Type 2 boxes cannot be selected.
	 */
	public boolean isAllowSelection( ){ return( model.getType() != 2 ); }

	/** Invalidates all views. */
	public void recalc( )
	{
		// Views are invalidated first, then the model and the base class recalculate.
		for ( View v = views ; v != null ; v = v.m_next )
			v.invalidate( );
		model.recalc( );
		super.recalc( );
	}

	private void removeView( View v )
	{
		// Removing the head just advances views; otherwise the predecessor is searched, and a view
		// that is not in the chain leaves it unchanged.
		if ( views != v )
		{
			for ( View p = views ; p != null ; p = p.m_next )
				if ( p.m_next == v )
				{
					p.m_next = v.m_next;
					break;
				}
		}
		else
			views = v.m_next;
	}
	
	public ResolvableFormula getFormula(int index)
    {
    	return this.model.getFormulaAt(index);
    }
	
	public FormulaHolder getFormulaContainer(int index) {
		return model.getFormulaCellAt(index);
	}
	
	public int getFormulaCount()
    {
		return this.model.countFormulas();
    }
	
	//init the shape with the cell link
	public void setCellLink(String cellLink) {
		// Passes true, so the linked cell is updated along with the link.
		setCellLink(cellLink, true);
	}

	// putToCell false leaves the linked cell as it is, as for a link read from a file
	public void setCellLink(String cellLink, boolean putToCell) {
		Workbook book = (Workbook) m_sheet.getBook();
		try {
			// A parse failure is printed and the model's link is left as it was.
			ResolvableFormula r_refFormula = 
				book.m_cache.getCalcEngine().parse(cellLink,
						book, 
						null,
						0, 0,
						4096,
						null, 
						book.getGroup().getBasicLocaleInfo());
			this.model.setLinkFormula(r_refFormula, putToCell);
		} catch (FormulaException e) {
			e.printStackTrace();
		} catch (SheetException e) {
			e.printStackTrace();
		}
	}
	
	//return the cell link for this shape
	public String getCellLink() { 
		Workbook book = (Workbook) m_sheet.getBook();
		String result = null;
		try {
			// Any exception during lookup or unparse is swallowed and null is returned.
			ResolvableFormula refToItem = this.model.getLinkFormula();
			Object obj = book.getCalcEngine().unparse(refToItem, 
					book, 
					null, 
					0, 0, 
					book.getGroup().getBasicLocaleInfo());
			result = obj.toString();
		} catch (Exception e) {}
		
		return result; 
	}
	
	//Set the range for this shape 
	public void setRange(String range) {
		Workbook book = (Workbook) m_sheet.getBook();
		try {
			ResolvableFormula r_refFormula = 
				book.m_cache.getCalcEngine().parse(range, book, null, 0, 0, 4096, null, book.getGroup().getBasicLocaleInfo());
			// Always passes true as setSourceFormula's second argument; parse errors are printed
			// and leave the range unchanged.
			this.model.setSourceFormula(r_refFormula, true);
		} catch (FormulaException e) {
			e.printStackTrace();
		} catch (SheetException e) {
			e.printStackTrace();
		}
		
	}
	
	public String getRange() {
		Workbook book = (Workbook) m_sheet.getBook();
		String result = null;
		try{
			ResolvableFormula refToItem = this.model.getSourceFormula();
			// As in getCellLink, any failure yields null rather than an exception.
			Object obj = book.getCalcEngine().unparse(refToItem, book, null, 0, 0, book.getGroup().getBasicLocaleInfo());
			result = obj.toString();
		} catch (Exception e) {}
		
		return result;
		
	}
	
	public boolean isAllowText() {
		return true;
	}

	public String getOpenXMLStringBuffer() {
		return xmlBuffer;
	}

	public void setOpenXMLStringBuffer(String xmlBuffer) {
		this.xmlBuffer = xmlBuffer;
	}

	public HashMap getDrawsRels() {
		// Never returns null; the first call creates an empty map that later calls share.
		if(this.relations == null)
			this.relations = new HashMap();
		
		return relations;
	}

	public boolean isUsedByFilter() {
		return usedByFilter;
	}

	public void setUsedByFilter(boolean usedByFilter) {
		this.usedByFilter = usedByFilter;
	}
}
