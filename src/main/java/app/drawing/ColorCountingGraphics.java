/*
 * Serves as a drawing device that draws nothing. Each fill, frame, line and text call only records
 * colors into a ColorTable, and text metrics are estimated from the font height instead of
 * measured. Counting is switched on by setCountColors with a palette. Fills then add their palette
 * colors as opaque RGB values, and a gradient or texture fill switches counting off, so getColors
 * returns null afterwards. setFnt must run before the metric methods, which read the stored
 * height. DrawingView falls back to this class when it has no device context of its own.
 */
package app.drawing;

import app.richtext.DeviceContext;
import app.richtext.ExcelPalette;
import app.richtext.Font;
import app.richtext.Frame2;
import app.richtext.FontRuns;
import app.richtext.IconProvider;
import app.richtext.ImageProvider;
import app.richtext.IntRect;
import app.richtext.Polygon;
import app.richtext.RichText2;
import app.richtext.TextFormat;
import app.richtext.PanePainter;

import com.selnotia.ImageHolder;

import sheet.core.ColorTable;
import sheet.core.MutableText;
import sheet.core.SharedContext;

/**
 * A graphics device that paints nothing but can count the colors
 * used by the fills, lines and texts of a shape.
 */
public class ColorCountingGraphics extends Renderer
{
    /**
     * Text and layout use a fixed 96 by 96 pixel resolution, since no real device is attached.
     */
    public ColorCountingGraphics(SharedContext sc){
        init(null,null,null,false,sc);
        setPixelRes(96.0,96.0);
    }
    
    /**
     * Null while counting is off; addColorIndex fills it with ARGB values.
     */
    private ColorTable colorSet = null;
    
    private ExcelPalette palette = null;
    
    /**
     * When false, the MutableText and RichText drawText overloads skip layout and only count the
     * text color.
     */
    private boolean doTextLayout = true;
    
    public void setDoTextLayout(boolean b) {
        doTextLayout = b;
    }     
    
    /**
     * A null palette turns counting off and drops the table. Otherwise an existing table is
     * cleared, not replaced, so a caller still holding the result of getColors sees it emptied.
     */
    public void setCountColors(ExcelPalette palette){
        if(null == palette){
            colorSet = null;
        }else if(null == colorSet){
            colorSet = new ColorTable(null, true, false, false);
        }else{
            colorSet.clear();
        }
        
        this.palette = palette;
    }
    
    /**
     * Falls back to the inherited palette while counting is off.
     */
    @Override
    public ExcelPalette getPalette(){
        return (palette != null) ? palette : super.getPalette(); 
    }    
    
    @Override
    public boolean isDefaultInfo(){return true;}        
    
    public ColorTable getColors(){return colorSet;}
    
    /**
     * Palette RGB values get a full alpha byte, so index colors enter the table as opaque ARGB;
     * for example 0x00FF00 becomes 0xFF00FF00.
     */
    private void addColorIndex(int i) {
        if(null != colorSet) {
            colorSet.add(0xFF000000 | palette.getRGB(i));
        }
    }
    
    /**
     * Only solid and pattern fills can be counted. A pattern adds both its fill and its pattern
     * color, and a hollow brush adds none.
     */
    private void countFillColors()
    {
        if(null != colorSet)
        {
            if(currentBrush.isGradient() || currentBrush.isTexture())
            {
                // After this, colorSet is null, so every later call counts nothing and getColors
                // returns null for the rest of the pass.
                setCountColors(null);//disable color counting
            }
            else if(!currentBrush.isHollow())//not NoFill
            {
                addColorIndex(currentBrush.getFillColor());
                if(currentBrush.isPattern())
                    addColorIndex(currentBrush.getPatternColor());;
            }
        }
    }
    
    /**
     * A null pen draws no line, so its color is not counted.
     */
    private void countLineColor() {
        if(null != colorSet && !currentPen.isNull())
            addColorIndex(currentPen.getColor());
    }    
    
    private void countTextColor()
    {
        if(null != colorSet)
        {
            addColorIndex(currentFont.getColor().getIndex());
        }
    }
    
    //============ The following methods only count colors ==============
    
    @Override
    public void setXORMode(){}
    @Override
    public void setPaintMode(){}
    @Override
    public void fillRect(int x, int y, int cx, int cy) {
        countFillColors();
    }
    
    @Override
    public void fillRect(int x, int y, int cx, int cy, int w, int h){
        countFillColors();
    }
    
    @Override
    public void frameRect(int x, int y, int cx, int cy){
        countLineColor();
    }
    
    @Override
    public void fillArc(int nX,int nY,int nW,int nH,int nAP,int nAS){
        countFillColors();
    }
    
    @Override
    public void frameArc(int nX,int nY,int nW,int nH,int nAP,int nAS){
        countLineColor();
    }
    
    @Override
    public void fillOval(int x, int y, int cx, int cy){countFillColors();}
    @Override
    public void frameOval(int x, int y, int cx, int cy){countLineColor();}    
    
    /**
     * Starts as an unbounded rectangle. getClipBounds returns this same object, so later
     * setClipRect calls change what earlier callers hold.
     */
    private Frame2 clipRect = new Frame2(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
    
    @Override
    public void setClipRect(int nX,int nY,int nW,int nH){
        clipRect.x = nX;
        clipRect.y = nY;
        clipRect.width = nW;
        clipRect.height = nH;        
    }
    
    @Override
    public Frame2 getClipBounds(){
        return clipRect;
    }
    @Override
    public void saveClipArea(){}    
    @Override
    public void restoreClipArea(){}
    
    @Override
    public void fillPolygon(int[] xPointCoords, int[] yPointCoords, int nPoints, int iPoly){
        countFillColors();
    }
    
    @Override
    public void polyLine(int[] xPointCoords, int[] yPointCoords, int nPoints){
        countLineColor();
    }
    
    @Override
    public void fillPolygon(Polygon poly){
        countFillColors();
    }
    
    @Override
    public void framePolygon(Polygon poly){
        countLineColor();
    }
    
    @Override
    public void line(int x1, int y1, int x2, int y2){
        countLineColor();
    }
    
    /**
     * Metrics assume each character is half as wide as the font is high.
     */
    @Override
    public int getAverageCharWidth(){
        return (int)(fontHeight * 0.5);
    }
    
    @Override
    public int getTextWidth(String theText){
        // For example, fontHeight 20 and "abc" give 3 * 20 * 0.5 + 0.5 = 30.5, which is truncated
        // to 30.
        return (int) (theText.length() * fontHeight * 0.5 + 0.5);
    }
    
    @Override
    public int getTextWidth(char[] chars, int offset, int cx) {
        return (int)(cx * fontHeight * 0.5 + 0.5);
    }
    
    @Override
    public int getTextWidth(char chParam){
        return (int)(fontHeight * 0.5);
    }
    @Override
    public int getTextHeight(){
        return fontHeight;
    }
    
    @Override
    public int getTextAscent(){
        // For example, fontHeight 20 gives a descent of (int) 15.5 = 15 and an ascent of 5.
        return fontHeight - getTextDescent();
    }
    
    @Override
    public int getLeading(){
        return 0;
    }
    
    @Override
    public void drawText(char[] chars, int offset, int cx, int x, int y){
        countTextColor();
    }
    
    @Override
    public void drawText(char[] chars, int offset, int cx, int x, int y, double angle){
        countTextColor();
    }    
    
    @Override
    public void drawText(MutableText text, IntRect rbounds, TextFormat format) {
        // With layout on, the inherited text layout runs on this device. Without it, the bounds
        // shrink to a one pixel rectangle at the origin and only the current font color is
        // counted.
        if(doTextLayout) {
            super.drawText(text, rbounds, format);
        }else {
            rbounds.set(0,0,1,1);
            countTextColor();
        }
    }
    
    @Override
    public void drawText(MutableText mtText, IntRect rbounds, TextFormat format, long uFlags) {
        if(doTextLayout) {
            super.drawText(mtText, rbounds, format, uFlags);
        }else {
            rbounds.set(0,0,1,1);
            countTextColor();          
        }        
    }
    
    @Override
    public void drawText(RichText2 richText, IntRect rect, long uFlags) {
        if(doTextLayout) {
            super.drawText(richText, rect, uFlags);
        }else {
            rect.set(0,0,1,1);
            countTextColor();            
        }        
    }
    
    @Override
    public void drawText(MutableText text, IntRect rect, long flags, FontRuns formatRuns) {
        if(doTextLayout) {
            super.drawText(text, rect, flags, formatRuns);
        }else {
            rect.set(0,0,1,1);
            countTextColor();         
        }
    }    
    
    @Override
    public int getTextDescent(){
        return (int)(fontHeight * 0.75 + 0.5);
    }

    @Override
    public void copyArea(int nX,int nY,int nW,int nH,int nDX,int nDY){}

    @Override
    public Object getGraphics()
    {
        return null;
    }

    /**
     * Device height of the last font passed to setFnt; every text metric is derived from it.
     */
    private int fontHeight;
    @Override
    public void setFnt(Font font, int size, int style){
        fontHeight = getFontHeightDevice(font, size, style);
    }
    
    @Override
    public int getTextWidthWithRotation(char[] chars, int offset, int cx, int rotation) {
        return getTextWidth(chars, offset, cx);
    }
    
    @Override
    public DeviceContext createBufferedImageDC() {
        return null;
    }
    // ----------------
    // transform
    // ----------------
    @Override
    public PanePainter getTransform() {
        return null;
    }
    
    @Override
    public PanePainter setTransform(PanePainter transform) {
        // The transform, opacity and antialias setters ignore their argument and return the fixed
        // value the getter reports.
        return null;
    }
    
    @Override
    public float getOpacity() {
        return 1.0f;
    }
    
    @Override
    public float setOpacity(float opacity) {
        return 1.0f;
    }
    
    // ----------------
    // antialias
    // ----------------
    @Override
    public short getAntialiasing() {
        return 2;
    }
    
    @Override
    public short setAntialiasing(short antialiasHint) {
        return 2;
    }
    
    // ----------------
    // draw dbl
    // ----------------
	@Override
	public void fillPieSlice(double x, double y, double width, double height, double startAngle, double sweep) {
        countFillColors();		
	}

	@Override
	public void framePieSlice(double x, double y, double width, double height, double startAngle, double sweep) {
		countLineColor();		
	}  
	
	/**
	 * Images, shapes, icons and polygon clips paint nothing and count no color.
	 */
	@Override
	public void drawImage(ImageHolder imgHolder, IntRect ir) {
	}

    @Override
    public void drawShape(ShapeGeometry shape, IntRect ir) {
    }

    @Override
    public void fillShape(ShapeGeometry shape, IntRect ir) {
    }

	@Override
	public void drawImage(ImageProvider imageProvider, IntRect ir) {
	}

    @Override
    public void drawIcon(IconProvider iconProvider, int x, int y) {
    }

    @Override
    public void clip(int[] xPoints, int[] yPoints, int nPoints) {
    }
    
}
