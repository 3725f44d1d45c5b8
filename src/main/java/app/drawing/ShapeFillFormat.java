/*
 * Keeps the fill of a drawing shape (solid, pattern, texture, picture or gradient) together with
 * its colours, opacity and per-property defined flags, on top of the shared fill logic of
 * FillFormatImpl. Setters store a value and mark its flag, and the public ones also mark the fill
 * visible. Exchange with a PropertySet runs through three paths: getProperties writes flagged
 * values under numeric ids, putProperties reads them back and flags everything, and addProperties
 * clears each flag whose value differs in another set, so only values common to every merged set
 * stay defined. Pattern fills are tied to the drawing group's image table by a 1-based blip id.
 * Short pattern type codes are split into textures, gradients and plain patterns before anything
 * reaches the base class.
 */
package app.drawing;

import app.richtext.ColorValue;
import app.richtext.FillFormatImpl;
import app.richtext.PaletteMarker;
import app.richtext.PatternTypes;
import com.selnotia.enums.FillType;
import com.selnotia.enums.GradientColorType;
import com.selnotia.enums.GradientFill;
import com.selnotia.enums.GradientStyle;
import com.selnotia.enums.PresetGradient;
import com.selnotia.enums.ShadingVariant;
import sheet.core.CopyContext;
import sheet.core.PropertyFlags;
import sheet.core.ResettableCopyable;
import sheet.core.StringException;
import sheet.core.ValueComparable;

import java.awt.Color;

public class ShapeFillFormat extends FillFormatImpl implements FillFormat , PaletteMarker
{
    /**
     * True only when the texture came from a file through setUserTexture; setPresetTexture sets it
     * back to false.
     */
    protected boolean textureTypeUser;
    protected double gradientDegree;
    protected PresetGradient presetGradient;
    protected EGradient gradientStyle;
    protected EGradientColor gradientColorType;
    protected FillFormat.ETexture presetTexture;
    /**
     * Shading variant; the codes decoded by gradientVariantOf give 1 to 4, and
     * convertGradientVariants treats any other value as 1.
     */
    protected short gradientVariant;
    protected String pictureName;
    protected String textureName;
    /**
     * Held in the form written to property 385: RGB setters pass the value through
     * ColorConverter.flipRGB and index setters through getMsoColor before storing it, and getters
     * convert it back through the palette.
     */
    protected int foreColor;
    /**
     * Same storage rules as foreColor, exchanged under property 387.
     */
    protected int backColor;
    protected double opacity;
    /**
     * The same holder is passed to the superclass; it supplies the drawing group whose image table
     * and stock pattern cache the pattern code reads, so it must not be null once patterns are
     * used.
     */
    protected DrawingGroupHolder drawingSource;
    /**
     * 1-based id of the current pattern image in the drawing group's image table, zero by default;
     * loadBlip subtracts 1 before looking the image up.
     */
    private int blipId;
    public ShapeFillFormat(DrawingGroupHolder holder_) {
        super (holder_);
        drawingSource = holder_;
    }

    public EGradientColor getGradientColorType()
    {
        return gradientColorType;
    }

    public void setGradientColorType(EGradientColor colorType_)
    {
        this.gradientColorType = colorType_;
    }

    public double getGradientDegree()
    {
        return gradientDegree;
    }

    public EGradient getGradientStyle() {
        return gradientStyle;
    }

    public short getGradientVariant() {
        return gradientVariant;
    }

    public double getOpacity() {
        return opacity;
    }

    public String getPatternName() {

        // Only a patterned fill has a name, so any other fill type gives null, as does a pattern
        // that is missing from m_patterns; otherwise the position in m_patterns selects the stock
        // entry in the cache.
        if(fillType != eFillPatterned)
            return null;

        for(int i = 0; i < m_patterns.length; i++) {
            if(pattern == m_patterns[i])
                return getCache().getPattern(i).getName();
        }

        return null;
    }

    /**
     * @return picture file name
     */
    public String getPictureName()
    {
        return this.pictureName;
    }

    public FillFormat.ETexture getPresetTexture() {
        return presetTexture;
    }


    /**
     * @return texture file name
     */
    public String getTextureName()
    {
        return this.textureName;
    }

    @Override
    public boolean isAuto()
    {
        // Only the fore colour decides this; the back colour is never consulted.
        return ColorConverter.isAutomaticColor(getPalette(), foreColor);
    }

    public boolean isTextureTypeUser()
    {
        return this.textureTypeUser;
    }

    @Override
    public void setAuto(boolean auto_) {
        // Marks the fill visible before the branch, so switching auto off also leaves the fill
        // visible.
        this.setVisible (true);
        if (auto_)
        {
            // Turning auto on forces a solid fill and sets both colours to palette index 1.
            this.setSolid ();
            setForeColorIndex (new ColorValue(1));
            setBackColorIndex (new ColorValue(1));
        }
        else if (this.isAuto ())
        {
            // When auto is turned off on a fill that is still automatic, each colour is rewritten
            // as an explicit RGB taken from the palette at its current index, so the visible
            // colours stay the same but stop following the automatic colour.
            this.setForeColor (new ColorValue(getPalette ().getRGB (getForeColorIndex ().getIndex ()), getForeColorIndex ().getIndex ()));
            this.setBackColor (new ColorValue(getPalette ().getRGB (getBackColorIndex().getIndex ()), getBackColorIndex ().getIndex ()));
        }
        // The flag is set in all three cases, including auto_ false on a fill that was not
        // automatic.
        this.setDefineProp (eAuto, true);
        
    }

    public void setOpacity(double opacity_) {
        this.opacity = opacity_;
        setDefineProp(eOpacity, true);
    }

    @Override
    public void setPattern(EPattern pattern_) {
        super.setPattern (pattern_);
        // Each call adds a new entry to the drawing group's image table through updatePatternImage
        // and moves blipId to it; previous entries are not removed.
        updatePatternImage(pattern_);
    }

    public void setPresetTexture(ETexture texture_){
        this.setVisible (true);
        presetTexture = texture_;
        // Switching to a preset texture changes the fill type but keeps the current colours, which
        // addPattern and setPattern set afterwards when they are given.
        this.fillType = eFillTextured;
        textureTypeUser = false;
        this.setDefineProp (eFillType, true);
    }

    public void setTwoColorGradient(EGradient grad_, short variant_) {
        this.setVisible (true);
        // setAuto(false) runs first so any automatic colours become explicit before the gradient
        // takes them over.
        this.setAuto (false);
        gradientStyle = grad_;
        gradientVariant = variant_;
        
        this.fillType = eFillGradient;
        // Every gradient built here is two-colour; one-colour and preset types only arrive through
        // setGradientColorType or copy.
        this.setGradientColorType (eGradientTwoColors);
        this.setDefineProp (eFillType, true);
    }
    
    public boolean isGradient() {
    	return this.fillType == eFillGradient;
    }
    
    public void setUserTexture(String fileName_) {
        this.textureName = fileName_;
        // A null name hides the fill but leaves fillType and textureTypeUser as they were, while
        // still clearing textureName.
        if(fileName_ == null)
        	this.setVisible (false);
        else {
        	this.textureTypeUser = true;
        	this.fillType = eFillTextured;
        	this.setDefineProp (eFillType, true);
        	this.setVisible (true);
        }
        
    }

    @Override
    public ColorValue getBackColor() {
        // Resolves the stored value to RGB through the palette, passing 0xffffff to
        // ColorConverter.getRGB; the raw stored value is kept alongside as the index part.
        return new ColorValue(ColorConverter.getRGB (getPalette(),backColor, 0xffffff), backColor);
    }
    
    @Override
    public ColorValue getBackColorIndex() {
        // Reverse of getBackColor: the raw stored value goes in the first slot and the palette
        // index found by ColorConverter is the index part.
        return new ColorValue(backColor, ColorConverter.getPaletteIndex(getPalette(), backColor, 5));
    }

    @Override
    public ColorValue getForeColor() {
        return new ColorValue(ColorConverter.getRGB (getPalette(),foreColor, 0xffffff), foreColor);
    }

    @Override
    public ColorValue getForeColorIndex() {
        return new ColorValue(foreColor, ColorConverter.getPaletteIndex(getPalette(), foreColor, 5));
    }

    @Override
    public boolean isBackColorIndex() {
        // Reports whether the stored value carries a palette index, according to ColorConverter,
        // rather than a direct colour.
        return ColorConverter.hasPaletteIndex(backColor);
    }

    @Override
    public boolean isForeColorIndex() {
        return ColorConverter.hasPaletteIndex(foreColor);
    }

    public boolean isCustomColorAllowed()
    {
        return true;
    }    
    
    @Override
    public void setBackColor(ColorValue sz) {
    	// The public colour setters mark the fill visible and then delegate to the NoSetVisible
    	// variants, which only store the colour and set its flag.
    	this.setVisible (true);
        this.setBackColorNoSetVisible (sz.getRGB());
    }

    @Override
    public void setBackColorIndex(ColorValue color_) {
    	this.setVisible (true);
        this.setBackColorIndexNoSetVisible (color_.getIndex());
    }

    @Override
    public void setForeColor(ColorValue sz) {
    	this.setVisible (true);
        this.setForeColorNoSetVisible (sz.getRGB());
    }

    @Override
    public void setForeColorIndex(ColorValue sz) {
    	this.setVisible (true);
        this.setForeColorIndexNoSetVisible (sz.getIndex());
    }

    @Override
    public void setVisible(final boolean visible_) {
        // The eVisible flag is set even when hiding, so getProperties still writes the hidden
        // state under 443.
        this.visible = visible_;
        this.setDefineProp (eVisible, true);
    }

    @Override
	public ResettableCopyable newInstance(CopyContext context_) {
		// Returns an empty fill that shares this holder; copy must follow to carry the values
		// across.
		return new ShapeFillFormat(drawingSource);
	}

	@Override
	public void copy(ValueComparable source_, CopyContext context_) {
		super.copy (source_, context_);
		// Throws ClassCastException unless the source is a ShapeFillFormat; the fields declared here
		// are copied here, the rest comes from super.copy.
		ShapeFillFormat vi = (ShapeFillFormat)source_;
		blipId = vi.blipId;
        foreColor = vi.foreColor;
        backColor = vi.backColor;
        textureTypeUser = vi.textureTypeUser;
        gradientDegree = vi.gradientDegree;
        presetGradient = vi.presetGradient;
        gradientStyle = vi.gradientStyle;
        gradientColorType = vi.gradientColorType;
        presetTexture = vi.presetTexture;
        gradientVariant = vi.gradientVariant;
        pictureName = vi.pictureName;
        textureName = vi.textureName;
        opacity = vi.opacity;
	}
	
    public final DrawingGroup getDrawingGroup() {
        // Both the image table and the stock pattern cache are reached through this call.
        return drawingSource.getDrawingGroup();
    }
    
    @Override
	public void addPattern(final short type_, final ColorValue fore_, final ColorValue back_) throws StringException {
        // Texture and gradient codes are handled here and take the colours as palette indexes; all
        // other codes go to the base class unchanged.
        if(PatternTypes.isStandardTexture (type_)){
            this.setPresetTexture (textureOf(type_));
            this.setForeColorIndex (fore_);
            this.setBackColorIndex (back_);
        }
        else if (PatternTypes.isNamedTexture(type_) ){
            // A named texture code only hides the fill; fore_ and back_ are ignored.
            this.setUserTexture (null);
        }
        else if(PatternTypes.isGradient (type_) ){
            this.setTwoColorGradient(gradientStyleOf (type_), gradientVariantOf(type_));
            this.setForeColorIndex (fore_);
            this.setBackColorIndex (back_);
        }
        else
            super.addPattern (type_, fore_, back_);		
	}   
	
    public short getCompatGradient(){
    	// Encodes the gradient style and variant back into a type code, reversing gradientStyleOf
    	// and gradientVariantOf: horizontal with variant 3 gives 55, which decodes to horizontal
    	// and 3 again, while horizontal with variant 2 gives 51, which decodes to variant 1.
    	if(gradientStyle == eGradientHorizontal)
        	return (short)(gradientVariant >= 3 ? 55 : 51) ;
        else if(gradientStyle == eGradientVertical)
            return (short)(gradientVariant >= 3 ? 56 : 52);
        else if (gradientStyle == eGradientDiagonalUp)
            return (short)(gradientVariant >= 3 ? 57 : 53);
        else if(gradientStyle == eGradientDiagonalDown)
            return (short)(gradientVariant >= 3 ? 58 : 54);
        else if(gradientStyle == eGradientFromCorner){
            // Corner gradients map each of the four variants to its own code, from 59 to 62; an
            // unmatched variant falls through to 63.
            if(gradientVariant == 1)
                return 59;
            else if(gradientVariant == 2)
                return 61;
            else if(gradientVariant == 3)
                return 62;
            else if(gradientVariant == 4)
                return 60;
        }
        // From-center gradients, a null style and unmatched corner variants all end here; 63
        // decodes to from-center with variant 2.
        return 63;
    }		
	
	
	public void setBackColorNoSetVisible(int sz) {
        // Only the colour and its flag change; visibility is left alone, so code that restores
        // colours can do so without showing a hidden fill.
        this.backColor = ColorConverter.flipRGB(sz) ;
        this.setDefineProp (eBackColor, true);
    }

    public void setBackColorIndexNoSetVisible(int index_) {
        // The palette index is turned into the stored colour form through getMsoColor, so later
        // palette lookups on this value go through the same palette.
        backColor = ColorConverter.getMsoColor(getPalette(), index_);
        this.setDefineProp (eBackColor, true);
    }
    
    public void setForeColorNoSetVisible(final int color_){
        this.foreColor = ColorConverter.flipRGB(color_);
        this.setDefineProp (eForeColor, true);
    }

    public void setForeColorIndexNoSetVisible(final int index_) {
        foreColor = ColorConverter.getMsoColor(getPalette(), index_);
        this.setDefineProp (eForeColor, true);
    }
    
    @Override
    public void setPattern(final short type_) throws StringException {
        // Same dispatch as addPattern, but the colours are left untouched.
        if(PatternTypes.isStandardTexture (type_)){
            this.setPresetTexture (textureOf(type_));
        }
        else if (PatternTypes.isNamedTexture(type_) ){
            this.setUserTexture (null);
        }
        else if(PatternTypes.isGradient (type_) ){
            this.setTwoColorGradient(gradientStyleOf (type_), gradientVariantOf(type_));
        }
        else
            super.setPattern(type_);
    }
    
    @Override
    public void setPattern(final short type_, final ColorValue fore_, final ColorValue back_) throws StringException {
        // Same dispatch as addPattern: textures and gradients take the given colours, named
        // textures ignore them and hide the fill.
        if(PatternTypes.isStandardTexture (type_)){
            this.setPresetTexture (textureOf(type_));
            this.setForeColorIndex (fore_);
            this.setBackColorIndex (back_);
        }
        else if (PatternTypes.isNamedTexture(type_) ){
            this.setUserTexture (null);
        }
        else if(PatternTypes.isGradient (type_) ){
            this.setTwoColorGradient(gradientStyleOf (type_), gradientVariantOf(type_));
            this.setForeColorIndex (fore_);
            this.setBackColorIndex (back_);
        }
        else
            super.setPattern(type_, fore_, back_);
    }    

    @Override
	public void validateProperty(PropertyFlags.EProperty property_) throws StringException {
		try{
			// Errors for properties of app.richtext.FillProperties are swallowed, since the base
			// check does not know them; all others are rethrown.
			super.validateProperty(property_);
		}catch (StringException pc){
			if (!(property_ instanceof app.richtext.FillProperties.EProperty))
				throw pc;
		}
	}
	
	/**
	 * Looks up the stock pattern entry for pattern_, wraps it in a new ImageBlip and stores the
	 * resulting table id in blipId.
	 */
	protected void updatePatternImage(EPattern pattern_) {
		// blip ids are stored 1-based
		blipId = 1 + getDrawingGroup().m_imageTable.makeNewIndex (new ImageBlip(getCache().getPattern(getPatternImageIndex(pattern_))));
    }
	
	public static int getPatternImageIndex(final EPattern pattern_) {

        // A pattern that is not in m_patterns maps to index 0, so the first stock pattern image is
        // used for it.
        for (int i = 0; i < m_patterns.length; i++)
            if (pattern_ == m_patterns[i])
            {
                return i;
            }

        return 0;
    }
	
	protected void loadBlip(final PropertySet kc) {
        // 390: pattern blip id (1-based)
        this.blipId = kc.getInt((short) 390);
        // Subtracting 1 undoes the 1-based storage; the image's primary GUID is then matched to a
        // cache index, which selects the pattern from m_patterns.
        ImageBlip blip = getDrawingGroup().m_imageTable.getImage (blipId-1);
        pattern = m_patterns[getCache().getPatternIndex (blip.getPrimaryGUID())];
    }
	
	protected void putBlipId(final PropertySet kc) {
        // Writes the current 1-based id under the same id 390 that loadBlip reads.
        kc.putBlipID((short) 390, blipId);
    }    
	
	protected EGradient gradientStyleOf(final short type_) throws StringException {
        // Codes 51 to 64 are grouped by direction; codes outside that range throw StringException,
        // as callers only pass codes that PatternTypes.isGradient accepts.
        switch (type_){
            case 51:
            case 55:
                return eGradientHorizontal;
            case 52:
            case 56:
                return eGradientVertical;
            case 53:
            case 57:
                return eGradientDiagonalUp;
            case 54:
            case 58:
                return eGradientDiagonalDown;
            case 59:
            case 60:
            case 61:
            case 62:
                return eGradientFromCorner;
            case 63:
            case 64:
                return eGradientFromCenter;
        }
        throw new StringException();
    }
	
	protected short gradientVariantOf(final short type_) throws StringException {
        // Gives the variant for each code 51 to 64, for example 57 gives 4 and 61 gives 2; any
        // other code throws StringException.
        switch (type_){
            case 51:
            case 52:
            case 53:
            case 59:
                return 1;
            case 54:
            case 61:
            case 63:
            case 64:
                return 2;
            case 55:
            case 62:
                return 3;
            case 56:
            case 57:
            case 58:
            case 60:
                return 4;
        }
        throw new StringException();
    }
    
    @Override
    public EPattern getEPattern(final short type_) throws StringException {
        // Codes 19 to 49 name patterns handled here; every other code is resolved by the base
        // class.
        switch(type_){
            case 19:
                return ePattern5Percent;
            case 20:
                return ePattern40Percent;
            case 21:
                return ePattern60Percent;
            case 22:
                return ePattern75Percent;
            case 23:
                return ePattern80Percent;
            case 24:
                return ePattern90Percent;
            case 25:
                return ePatternLargeCheckerBoard;
            case 26:
                return ePatternLargeGrid;
            case 27:
                return ePatternDottedGrid;
            case 28:
                return ePatternHorizontalBrick;
            case 29:
                return ePatternDiagonalBrick;
            case 30:
                return ePatternNarrowVertical;
            case 31:
                return ePatternNarrowHorizontal;
            case 32:
                return ePatternDashedVertical;
            case 33:
                return ePatternDashedHorizontal;
            case 34:
                return ePatternWideDownwardDiagonal;
            case 35:
                return ePatternWideUpwardDiagonal;
            case 36:
                return ePatternDashedDownwardDiagonal;
            case 37:
                return ePatternDashedUpwardDiagonal;
            case 38:
                return ePatternSolidDiamond;
            case 39:
                return ePatternOutlinedDiamond;
            case 40:
                return ePatternDottedDiamond;
            case 41:
                return ePatternLargeConfetti;
            case 42:
                return ePatternSmallConfetti;
            case 43:
                return ePatternZigZag;
            case 44:
                return ePatternDivot;
            case 45:
                return ePatternWave;
            case 46:
                return ePatternShingle;
            case 47:
                return ePatternWeave;
            case 48:
                return ePatternPlaid;
            case 49:
                return ePatternSphere;
                
        }
        return super.getEPattern(type_);
    }
    
    protected ETexture textureOf(final short type_) throws StringException {
        // Codes 65 to 88 each name one preset texture; anything else throws StringException.
        switch (type_){
            case 65:
                return eTextureNewsprint;
            case 66:
                return eTextureRecycledPaper;
            case 67:
                return eTextureParchment;
            case 68:
                return eTextureStationery;
            case 69:
                return eTextureGreenMarble;
            case 70:
                return eTextureWhiteMarble;
            case 71:
                return eTextureBrownMarble;
            case 72:
                return eTextureGranite;
            case 73:
                return eTextureBlueTissuePaper;
            case 74:
                return eTexturePinkTissuePaper;
            case 75:
                return eTexturePurpleMesh;
            case 76:
                return eTextureBouquet;
            case 77:
                return eTexturePapyrus;
            case 78:
                return eTextureCanvas;
            case 79:
                return eTextureDenim;
            case 80:
                return eTextureWovenMat;
            case 81:
                return eTextureWaterDroplets;
            case 82:
                return eTexturePaperBag;
            case 83:
                return eTextureFishFossil;
            case 84:
                return eTextureSand;
            case 85:
                return eTextureCork;
            case 86:
                return eTextureWalnut;
            case 87:
                return eTextureOak;
            case 88:
                return eTextureMediumWood;
        }
        throw new StringException();
    }
    
    
    public void get(ShapeImpl cb) {
        // Writes this fill into the shape, which is used as the PropertySet, only when the shape
        // uses a fill format; otherwise the shape is left untouched.
        if(cb.usesFillFormat()){
            this.getProperties(cb);  
        }
    }

    public void put(ShapeImpl cb){
        // Reads the fill back from the shape under the same condition as get.
        if(cb.usesFillFormat()){
            this.putProperties(cb);
        }
    }
    
    public void add(ShapeImpl cb) {
        // Merges the shape's fill into the defined flags, so it is called after a first put when
        // several shapes are combined.
        if(cb.usesFillFormat()){                
            this.addProperties(cb);
        }            
    }
    
    public void getProperties(PropertySet kc) {
        // Writes only the properties whose flags are set.
        this.getProperties(kc, false);
    }
	
    // property ids: 443 visible, 384 fill type, 391 pattern name,
    // 385 fore color, 387 back color, 386/388 opacity
    public void getProperties(PropertySet kc, final boolean changed_) {
    	
        // With changed_ true every property is written, whatever its defined flag.
        if(changed_ || isDefineProp(eVisible))
            kc.putBool((short) 443, visible);
        
        // A fill type that matches none of the branches is written as 0, the same as solid.
        if(changed_ || isDefineProp(eFillType)){
    		if(fillType == eFillSolid)
            	kc.putInt((short) 384, 0);
            else if(fillType == eFillPatterned){
                // The blip id is written before the type and pattern name, so readers see the
                // image id together with the patterned type.
                this.putBlipId(kc);
                kc.putInt((short) 384, 1);
                kc.putString((short) 391, this.getPatternName());
            }
            else if(fillType == eFillGradient){
            	// 4 is written first and then overwritten with 5 for corner or 6 for center
            	// gradients; putProperties reads all three back as a gradient.
            	kc.putInt((short) 384, 4);
                if(this.getGradientStyle() == FillFormat.eGradientFromCorner)
                    kc.putInt((short) 384, 5);
                if(getGradientStyle() == FillFormat.eGradientFromCenter)
                    kc.putInt((short) 384, 6);
                
                // Besides the type code, the full gradient description is serialized by
                // GradientFill into the same set.
                GradientFill gradientFill = new GradientFill();
                
                gradientFill.setFillType(FillType.Gradient);
                gradientFill.setPresetGradientType(this.getGradientPresetStyle());                
                gradientFill.setGradientStyle(this.convertGradientStyle (getGradientStyle()));
                gradientFill.setGradientColorType(ShapeFillFormat.convertGradientColor(getGradientColorType()));
                gradientFill.setGradientVariant(ShapeFillFormat.convertGradientVariants(getGradientVariant()));
                // java.awt.Color(int) takes the low 24 bits as red, green and blue and ignores the
                // top byte, so the stored colour ints are passed in unchanged.
                gradientFill.setForeColorIndex(new Color(foreColor));
                gradientFill.setBackColorIndex(new Color(backColor));
                
                gradientFill.SerializeGradient(kc);
            }
            else if(fillType == eFillTextured)
            	kc.putInt((short) 384, 2);
            else if(fillType == eFillPicture)
            	kc.putInt((short) 384, 3);
            else
            	kc.putInt((short) 384, 0);
        }
        
        if(changed_ || isDefineProp(eForeColor))
        	kc.putInt ((short) 385, foreColor);
        
        if(changed_ || isDefineProp(eBackColor)) {
        	kc.putInt ((short) 387, backColor);
        }
        
        if(changed_ || isDefineProp(eOpacity)){
        	// The same opacity goes under both 386 and 388, but putProperties and addProperties
        	// read only 386.
        	kc.putDouble((short) 386, opacity);
            kc.putDouble((short) 388, opacity);
        }
    }
    
    public void putProperties(PropertySet kc) {
        // Reading from a set defines every property, even ones the set may not hold; addProperties
        // later clears flags that disagree.
        this.setDefineProp(eVisible, true);
        this.setDefineProp(eFillType, true);
        this.setDefineProp(eAuto, true);
        this.setDefineProp(eBackColor, true);
        this.setDefineProp(eForeColor, true);
        this.setDefineProp(eOpacity, true);
        
        //fill
        this.visible = kc.getBool((short) 443);
        this.foreColor = kc.getInt((short) 385);
        this.backColor = kc.getInt((short) 387);
        // Types 5 and 6 written for corner and center gradients are read as gradient, as is
        // type 7.
        switch (kc.getInt((short) 384)){
        	// A code outside 0 to 7 matches no case and leaves fillType as it was.
        	case 0:
        		this.fillType = eFillSolid;
        		break;
        	case 1:
        		// loadBlip sets pattern and blipId from the stored image before the type changes
        		// to patterned.
        		this.loadBlip(kc);
        		this.fillType = eFillPatterned;
        		break;
        	case 4:
        	case 5:
        	case 6:
        	case 7:
        		// Only the fill type changes for gradient codes; the gradient style, variant and
        		// colour type keep their current values.
        		this.fillType = eFillGradient;
        		break;
        	case 3:
        		this.fillType = eFillPicture;
        		break;
        	case 2:
        		this.fillType = eFillTextured;
        		break;
        }
        // Only 386 is read; the copy under 388 is ignored.
        opacity = kc.getDouble((short) 386);
    }
    
    public void addProperties(PropertySet kc) {
    	// Each flag is checked only while it is still set, so once a set disagrees the flag stays
    	// cleared for all later sets: after merging two shapes with fore colours 0x0000FF and
    	// 0x00FF00, eForeColor is cleared.
    	if(this.isDefineProp(eVisible))
    		this.setDefineProp(eVisible, visible == kc.getBool((short) 443));
    	
    	int foreIndex = kc.getInt((short) 385);
    	int backIndex = kc.getInt((short) 387);
    	
    	// The stored auto state is compared with whether either colour in the set is automatic,
    	// unlike isAuto, which looks only at the fore colour.
    	if(this.isDefineProp(eAuto))
    		this.setDefineProp(eAuto, this.isAuto() == (ColorConverter.isAutomaticColor(getPalette(), foreIndex) || 
    							ColorConverter.isAutomaticColor(getPalette(), backIndex)));
    	
    	// Colours are compared as raw stored values, with no palette conversion.
    	if(this.isDefineProp(eForeColor))
    		this.setDefineProp(eForeColor, foreColor == foreIndex);
    	
    	if(this.isDefineProp(eBackColor))
    		this.setDefineProp(eBackColor, backColor == backIndex);
    	
    	// The fill type is compared for each known type; for other types the flag is left as is.
    	switch(kc.getInt((short) 384)){
    		// Each case compares the matching fill type only when the flag is still set; all four
    		// gradient codes count as the same gradient type.
    		case 0: if(this.isDefineProp(eFillType))
    					this.setDefineProp(eFillType, this.fillType == eFillSolid);
    				break;
    		case 1: if(this.isDefineProp(eFillType))
    					this.setDefineProp(eFillType, this.fillType == eFillPatterned);
    				break;
    		case 2: if(this.isDefineProp(eFillType))
    					this.setDefineProp(eFillType, this.fillType == eFillTextured);
    				break;
    		case 3: if(this.isDefineProp(eFillType))
    					this.setDefineProp(eFillType, this.fillType == eFillPicture);
    				break;
    		case 4: case 5: case 6: case 7: if(this.isDefineProp(eFillType))
    					this.setDefineProp(eFillType, this.fillType == eFillGradient);
    				break;
	    	default: break;
    	}
    	
    	// Exact double comparison; opacities that differ by rounding clear the flag.
    	if(this.isDefineProp(eOpacity))
    		this.setDefineProp(eOpacity, opacity == kc.getDouble((short) 386));
    }
    
    public void updateMSOColors(final PropertySet kc) {
    	// An automatic fill first gets an explicit fore colour from ColorValue(0), which also
    	// marks the fill visible and clears the auto state as isAuto sees it.
    	if (isAuto ())
			setForeColor (new ColorValue(0));
        // Both colours are written unconditionally, whatever their defined flags, after going
        // through the palette index and back to the stored form.
        kc.putInt ((short) 385, ColorConverter.getMsoColor(getPalette (), getForeColorIndex ().getIndex()));
        kc.putInt ((short) 387, ColorConverter.getMsoColor(getPalette (), getBackColorIndex ().getIndex()));
    }

    /**
     * Stock pattern entries shared by the drawing group; indexes here line up with m_patterns.
     */
    protected StockTextures getCache() {
        return getDrawingGroup().m_cache;
    }

    public static EGradient convertGradientStyle(GradientStyle style) {
        // Unknown or null styles map to horizontal.
        if(style == GradientStyle.Horizontal)
            return FillFormat.eGradientHorizontal;
        else if(style == GradientStyle.Vertical)
            return FillFormat.eGradientVertical;
        else if(style == GradientStyle.Diagonl_Up)
            return FillFormat.eGradientDiagonalUp;
        else if(style == GradientStyle.Diagonl_Down)
            return FillFormat.eGradientDiagonalDown;
        else if(style == GradientStyle.From_Corner)
            return FillFormat.eGradientFromCorner;
        else if(style == GradientStyle.From_Center)
            return FillFormat.eGradientFromCenter;
        else
            return FillFormat.eGradientHorizontal;
    }
    
    public static GradientStyle convertGradientStyle(EGradient style) {
        if(style == FillFormat.eGradientHorizontal)
            return GradientStyle.Horizontal;
        else if(style == FillFormat.eGradientVertical)
            return GradientStyle.Vertical;
        else if(style == FillFormat.eGradientDiagonalUp)
            return GradientStyle.Diagonl_Up;
        else if(style == FillFormat.eGradientDiagonalDown)
            return GradientStyle.Diagonl_Down;
        else if(style == FillFormat.eGradientFromCorner)
            return GradientStyle.From_Corner;
        else if(style == FillFormat.eGradientFromCenter)
            return GradientStyle.From_Center;
        else
            return GradientStyle.Horizontal;
    }
    
    public static GradientColorType convertGradientColor(EGradientColor color) {
        // Any value other than the three known types, null included, maps to two-colour.
        if(color ==  FillFormat.eGradientOneColor)
            return GradientColorType.OneColor;
        else if(color == FillFormat.eGradientTwoColors)
            return GradientColorType.TwoColor;
        else if(color == FillFormat.eGradientPreset)
            return GradientColorType.Preset;
        else
            return GradientColorType.TwoColor;
    }
    
    public static ShadingVariant convertGradientVariants(int variant) {
        // Variants outside 1 to 4, zero included, map to the first variant.
        if(variant == 1)
            return ShadingVariant.ShadingVariants_1;
        else if(variant == 2)
            return ShadingVariant.ShadingVariants_2;
        else if(variant == 3)
            return ShadingVariant.ShadingVariants_3;
        else if(variant == 4)
            return ShadingVariant.ShadingVariants_4;
        else
            return ShadingVariant.ShadingVariants_1;
    }
    
    public PresetGradient getGradientPresetStyle() {
        // Within this class only copy assigns presetGradient, so it is null unless it was copied
        // from an instance that had one.
        return presetGradient;
    }
}
