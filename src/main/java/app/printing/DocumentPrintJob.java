/*
 * Connects a document's print settings and page overlays to a print or preview job. The
 * constructor gets a preview or print job from ChartSetup, has the BaseView build its overlays and
 * keeps a printer-side overlay for each non-null result in a growable slot array. Getters and
 * setters convert between the points callers use and the inches (margins) or twips (paper size)
 * held in PrintDriverSettings, each inside the BaseView's lock, and swap paper dimensions when
 * landscape. print then gives every overlay the device context and page in slot order.
 */
package app.printing;

import app.richtext.DeviceContext;

import sheet.core.Collection2;
import sheet.core.PrintException;
import sheet.core.SheetException;

import javax.print.attribute.PrintRequestAttributeSet;

public abstract class DocumentPrintJob  extends Collection2 implements PrintConfig, PrintPageInfo {
	
	public DocumentPrintJob(ChartSetup p,BaseView pd,PrintDriverSettings cfg,
			boolean preview,Object toaDoc) {
		if(preview)
			m_PrintJob=p.createPreviewJob(this);
		else
			m_PrintJob=p.createPrintJob(this,toaDoc);
	   m_PrintDriver=pd;
	   m_PrintDriver.createOverlaysForPrinter();
	   // Walks the driver's occupied overlay slots in order; each printer overlay is stored at the
	   // same slot index it had on the driver.
	   for(int iter=m_PrintDriver.overlayIter();iter >= 0;iter=m_PrintDriver.overlayIter(iter)) {
		   PageOverlay om=m_PrintDriver.getOverlay(iter).createPrinter(cfg,preview,toaDoc,this);
           if(om!=null) addOverlay(iter,om);		  
	   }
	   // -1 marks the page range as unset; PrintJobBase.applyDefaultSettings replaces any negative
	   // start or end page with its defaults.
	   m_StartPage=m_EndPage=-1;
	   this.settings=cfg;
	}
	
	public void filePrint(boolean preview,boolean print, PrintRequestAttributeSet attributes) throws SheetException {
        // Throws PrintException when the constructor got no job back from ChartSetup.
        if(m_PrintJob==null) throw new PrintException();
		m_PrintJob.filePrint(preview,print,attributes);
	}
	
	public void finished(Throwable printException) {
		
	}
	
	public double getBottomMargin() {
		getLock();
		// Margins are stored in inches and converted at 72 points each, so 0.75 in returns 54
		// points.
		double ans=convertInchesToPoints(settings.getBottomMargin());
		releaseLock();
		return ans;		
	}
	public double getLeftMargin() {
		getLock();
		double ans=convertInchesToPoints(settings.getLeftMargin());
		releaseLock();
		return ans;		
	}
	public void getLock() {
		m_PrintDriver.getLock();
	}
	
	public int getNumCopies() {
		getLock();
		int ans=settings.getNumCopies();
		releaseLock();
		return ans;
	}
	
	public int getOrientation() {
		getLock();
		// Only two values come back: 1 for landscape, 0 otherwise.
		int ans=settings.isLandscape() ? 1 : 0;
		releaseLock();
		return ans;
	}
	
	public double getPaperHeight() {
		getLock();
		// Paper size is stored in portrait terms and twips, so landscape reports the stored width
		// as the height; a stored 12240 twips gives 612 points.
		double ans=convertTwipsToPoints(settings.isLandscape() ? settings.getPaperWidth() : settings.getPaperHeight());
		releaseLock();
		return ans;
	}
	
	public double getPaperWidth() {
		getLock();
		double ans=convertTwipsToPoints(settings.isLandscape() ? settings.getPaperHeight() : settings.getPaperWidth());
		releaseLock();
		return ans;
	}
	
	public double getRightMargin() {
		getLock();
		double ans=convertInchesToPoints(settings.getRightMargin());
		releaseLock();
		return ans;
	}
	
	public double getTopMargin() {
		getLock();
		double ans=convertInchesToPoints(settings.getTopMargin());
		releaseLock();
		return ans;
	}
	
	public boolean isModified() {
		return m_Modified;
	}
    /**
     * Holds the driver lock while every occupied overlay prints the page, in slot order.
     */
    public void print(DeviceContext context,int page) {
    	getLock();
    	for(int iter=overlayIter();iter >= 0;iter=overlayIter(iter)) {
    	 PageOverlay p=getOverlay(iter);           	    	  
    	  p.print(context,page);
    	}
    	releaseLock();    	
    }
    
    public void releaseLock() {
    	m_PrintDriver.releaseLock();    	
    }
    
    public void setBottomMargin(double margin) {
    	getLock();
    	settings.setBottomMargin(convertPointsToInches(margin));
    	releaseLock();
    }
    
    public void setModified(boolean mod) {
    	getLock();
    	m_Modified=mod;
    	// m_bNew is kept as the inverse of the modified flag.
    	settings.m_bNew=!mod;
    	releaseLock();
    }
    
    public void setLeftMargin(double margin) {
    	getLock();
    	settings.setLeftMargin(convertPointsToInches(margin));
    	releaseLock();
    }
    
    public void setNumCopies(int nCopies) {
    	getLock();
    	settings.setNumCopies(nCopies);
    	releaseLock();
    }
    
    public void setOrientation(int orient) {
    	getLock();
    	// Any value other than 1 selects portrait.
    	settings.setLandscape(orient==1);
    	releaseLock();
    }
    
    public void setPaperHeight(double h) throws SheetException {
    	getLock();
    	// In landscape the caller's height is the stored width, so only that field takes the new
    	// value and the other is passed back unchanged; 72 points becomes 1440 twips.
    	settings.setPaperSize(settings.isLandscape() ? convertPointstoTwips(h) : settings.getPaperWidth(),
    			settings.isLandscape() ? settings.getPaperHeight() : convertPointstoTwips(h));
    	releaseLock();
    }
    
    public void setPaperWidth(double w)  throws PrintException, SheetException{
    	getLock();
    	// Mirror of setPaperHeight: in landscape the caller's width lands in the stored height.
    	settings.setPaperSize(settings.isLandscape() ? settings.getPaperWidth() : convertPointstoTwips(w),
    			settings.isLandscape() ? convertPointstoTwips(w) : settings.getPaperHeight());
    	releaseLock();
    }
    
    public void setRightMargin(double margin) {
    	getLock();
    	settings.setRightMargin(convertPointsToInches(margin));
    	releaseLock();
    }
    
    public void setTopMargin(double margin) {
    	getLock();
    	settings.setTopMargin(convertPointsToInches(margin));
    	releaseLock();
    	
    }
    
    public int getEndPage() {
    	return m_EndPage;
    }
    
    public int getStartPage() {
    	return m_StartPage;
    }
    
    public void setEndPage(int end) {
    	m_EndPage=end;
    }
    
    public void setStartPage(int start) {
    	m_StartPage=start;
    }
	
    public static final double convertInchesToPoints(double in) {
    	return in*72.0;
    }
    
    public static final double convertPointsToInches(double pt) {
    	return pt/72.0;
    }
    
	public static final double convertTwipsToPoints(double t) {
		return t/20.0;
	}
	
	public static final int convertPointstoTwips(double pts) {
		// Rounds to the nearest twip by adding 0.5 before truncating; 10.03 points is 200.6 twips
		// and becomes 201.
		return (int)(pts*20.0+0.5);
	}
	
	public static final int pts2Dev(int res,double pt) {
		// Scales points by dots per inch over 72, rounded; at res 300, 12 points gives 50 device
		// units.
		return (int)(res*pt/72.0+0.5);
	}
	
	public static final int pts2DevX(DeviceContext context,double pt) {
		return pts2Dev(context.getActualPixelsX(),pt);
	}
	
	public static final int pts2DevY(DeviceContext context,double pt) {
		return pts2Dev(context.getActualPixelsY(),pt);
	}
	
	public static final int inch2DevX(DeviceContext context,double inches) {
		// Inches times pixels per inch, rounded; at 96, 1.5 inches gives 144.
		return (int)(context.getActualPixelsX()*inches+.5);
	}
	
	public static final int inch2DevY(DeviceContext context,double inches) {
		return (int)(context.getActualPixelsY()*inches+.5);
	}
	
	private boolean m_Modified;
	protected PrintDriverSettings settings;
	private int m_StartPage;
	private int m_EndPage;
	private BaseView m_PrintDriver;
	private PrintJobBase m_PrintJob;
	public void addOverlay(int xpos,PageOverlay overlay) {
		// A slot past the end grows the array to xpos+4 and copies the old entries; with length 8,
		// slot 10 gives length 14.
		if(xpos >= m_PageOverlays.length) {
			PageOverlay[] page=new PageOverlay[xpos+4];
			System.arraycopy(m_PageOverlays,0,page,0,m_PageOverlays.length);
			m_PageOverlays=page;
		}
		m_PageOverlays[xpos]=overlay;
	}
	
	public final int overlayIter() {
		// Starts from -1 so slot 0 is checked first; with slots 0 and 3 filled, overlayIter()
		// gives 0, overlayIter(0) gives 3 and overlayIter(3) gives -1.
		return overlayIter(-1);
	}
	// Returns the next occupied overlay slot after xpos, or -1 when there is none
	public final int overlayIter(int xpos) {
		while(true) {
			xpos++;
			if(xpos >= m_PageOverlays.length) return -1;
			if(m_PageOverlays[xpos]!=null) return xpos;
		}
	}
	
	public final PageOverlay getOverlay(int xpos) {
		return m_PageOverlays[xpos];
	}
	/**
	 * Starts with 8 empty slots; null entries are skipped by overlayIter.
	 */
	PageOverlay[] m_PageOverlays=new PageOverlay[8];
}
