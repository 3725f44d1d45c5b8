package chart;

import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

/**Base class for chart elements formatted by a {@link LineStyle}.
 */
public abstract class LineFormat extends DstCopyable {
	/**
	 * Pen object.
	 */
	public LineStyle m_line;


    /*
     * Initializes a new instance of this class.
     */
    LineFormat() {
    	this.m_line = new LineStyle();
	}


	/**
	 * Shallow copy constructor.
	 * @param src source of information
	 * @param ctxSrc
	 */
	protected LineFormat (LineFormat src, CopyContext ctxSrc) {
		// m_line is not set here; sharedCopy fills it.
		super (src, ctxSrc);
	}


	/** 
	 * Not supported.
	 */
	@Override
	public ResettableCopyable sharedNewInstance (CopyContext ctxSrc) {
    	throw new UnsupportedOperationException();
	}


    // ======================================================================
    //  ValueComparable
    // ======================================================================

    /*
     * @param src source of information
     * @param ctxSrc
     */
    @Override
    public void sharedCopy(ValueComparable src, CopyContext ctxSrc) {
    	// The style is cloned through the copy context so source and copy do not share it.
    	this.m_line = (LineStyle) ChartValidator.clone(((LineFormat)src).m_line, ctxSrc);
    	super.sharedCopy (src, ctxSrc);
    }


	/**
	 * @return the Chart2 that uses this pen
	 */
	abstract Chart2 getChart();


    /**
     * Deletes this line.
     */
    public void delete() {
    	// Deleting only hides the line; the object stays.
    	setVisible (false);
    }


    /**
     * Gets a format object that describes this line style.
     * @return a new format object
     */
	public SeriesFormat getFormat() {
		SeriesFormat docLine = new SeriesFormat (getChart());
		
		saveLineTo (docLine);
		return docLine;
	}
    /**
     * @return this.m_line
     */
    public LineStyle getLineStyle() {return this.m_line;}


	/**
	 * @return true: line is null and has default weight and color
	 */
	public boolean isDefaultFormat() {
		// Default means a null line with weight 0 and color 0.
		return m_line.isNull() && isDefaultWeight() && isDefaultColor();
	}


    /**
     * @return true: line color is 0
     */
    private boolean isDefaultColor() {return this.m_line.getColor() == 0;}


    /**
     * @return true: line weight is 0
     */
    private boolean isDefaultWeight() {return this.m_line.getWeight() == 0;}


    /**
     * line visibility
     * @return true: visible
     */
    public boolean isVisible() {return !this.m_line.isNull();}


    /**
     * Sets the format that describes this line style.
     * @param line format definition
     * @throws SheetException thrown if definition is invalid
     */
	public void setFormat(SeriesFormat line) throws SheetException {
		// Values are converted to indexes before loading, and may throw for an invalid definition.
		line.values2Indexes();
		loadLineFrom (line);
		onVisibilityChanged();
	}


    /**
     * Sets line visibility.
     * @param bVisible true: visible
     */
    public void setVisible(boolean bVisible) {
    	if (isVisible() != bVisible) {
    		// Showing restores the automatic style and hiding sets it to none; subclasses learn of
    		// the change only on a real change.
    		if (bVisible)
    			this.m_line.setAuto();
    		else
    			this.m_line.setNone();
			onVisibilityChanged();
    	}
    }


	void resetLine() {this.m_line.reset (true);}


	/** restores the automatic line */
	void reset() {resetLine();}


	/**
	 * @param lineStyle
	 */
	void copyLineFrom(LineFormat lineStyle) {
		this.m_line.init (lineStyle.m_line);
	}


	/**
	 * To be overriden by classes that cascade line visibility changes.
	 * Does nothing by default.
	 */
	void onVisibilityChanged() {}


	/**
	 * @param docLine
	 */
	void saveLineTo(SeriesFormat docLine) {
		docLine.lineFormat.readFrom (this.m_line);
	}


	/**
	 * @param docLine format definition
	 */
	void loadLineFrom(SeriesFormat docLine) {
		docLine.lineFormat.applyTo (this.m_line);
	}


	/**
	 * @return a new line wrapper for this line style
	 */
	public RWLineImpl getRWLine() {
		return new RWLineImpl();
	}


	public class RWLineImpl extends ShapeFormat {

		/**
		 * @param bVisible true: visible
		 */
		public void setVisible (boolean bVisible) {
			LineFormat.this.setVisible(bVisible);
		}


		protected int getDefaultColor ()
		{
			return 0;
		}


		@Override
		public void setExcel2007ShapePropertiesDefaults() {
			getPen().setDefaultColor(getDefaultColor());
			// The defaults set weight 15 on the owning line style.
			LineFormat.this.getLineStyle().setWeight (15);
		}


		protected RWLineImpl() {
			// The default wrapper edits this format's own style.
			this(LineFormat.this.m_line);
		}

		protected RWLineImpl(LineStyle line){
			super(LineFormat.this.getChart(), null, line);
		}
	}
}
