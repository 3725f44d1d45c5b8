/*
 * Extends FillProperties with fill constants and with accessors for gradient, texture, opacity,
 * pattern and picture settings. The constants are property keys, pattern codes, fill types,
 * gradient color kinds, gradient styles and texture codes, each a separate instance built once
 * when the interface is initialized. The pattern table reads some of those constants from here and
 * some inherited from FillProperties, so it depends on them being initialized before it.
 */
package app.drawing;

import app.richtext.FillProperties;
import sheet.core.CopyContext;
import sheet.core.ShortValue;
import sheet.core.ValueComparable;

public interface FillFormat extends FillProperties
{
	/**
	 * A property key of FillProperties' EProperty kind; being built with new, it is a separate
	 * object from every other constant here.
	 */
	public FillProperties.EProperty eOpacity = new FillProperties.EProperty();
	/**
	 * The pattern codes declared here cover each number from 19 to 49 exactly once, so reusing one
	 * of them would give two constants the same code; each is cast to short because this EPattern
	 * constructor takes a short, and every such code fits without loss.
	 */
	public FillProperties.EPattern 	ePattern40Percent = new FillProperties.EPattern((short)20);
	public FillProperties.EPattern 	ePattern5Percent = new FillProperties.EPattern((short)19);
	public FillProperties.EPattern 	ePattern60Percent = new FillProperties.EPattern((short)21);
	public FillProperties.EPattern 	ePattern75Percent = new FillProperties.EPattern((short)22);
	public FillProperties.EPattern 	ePattern80Percent = new FillProperties.EPattern((short)23);
	public FillProperties.EPattern 	ePattern90Percent = new FillProperties.EPattern((short)24);
	public FillProperties.EPattern 	ePatternDashedDownwardDiagonal = new FillProperties.EPattern((short)36);
	public FillProperties.EPattern 	ePatternDashedHorizontal = new FillProperties.EPattern((short)33);
	public FillProperties.EPattern 	ePatternDashedUpwardDiagonal = new FillProperties.EPattern((short)37);
	public FillProperties.EPattern 	ePatternDashedVertical = new FillProperties.EPattern((short)32);
	public FillProperties.EPattern 	ePatternDiagonalBrick = new FillProperties.EPattern((short)29);
	public FillProperties.EPattern 	ePatternDivot = new FillProperties.EPattern((short)44);
	public FillProperties.EPattern 	ePatternDottedDiamond = new FillProperties.EPattern((short)40);
	public FillProperties.EPattern 	ePatternDottedGrid = new FillProperties.EPattern((short)27);
	public FillProperties.EPattern 	ePatternHorizontalBrick = new FillProperties.EPattern((short)28);
	public FillProperties.EPattern 	ePatternLargeCheckerBoard = new FillProperties.EPattern((short)25);
	public FillProperties.EPattern 	ePatternLargeConfetti = new FillProperties.EPattern((short)41);
	public FillProperties.EPattern 	ePatternLargeGrid = new FillProperties.EPattern((short)26);
	public FillProperties.EPattern 	ePatternNarrowHorizontal = new FillProperties.EPattern((short)31);
	public FillProperties.EPattern 	ePatternNarrowVertical = new FillProperties.EPattern((short)30);
	public FillProperties.EPattern 	ePatternOutlinedDiamond = new FillProperties.EPattern((short)39);
	public FillProperties.EPattern 	ePatternPlaid = new FillProperties.EPattern((short)48);
	public FillProperties.EPattern 	ePatternShingle = new FillProperties.EPattern((short)46);
	public FillProperties.EPattern 	ePatternSmallConfetti = new FillProperties.EPattern((short)42);
	public FillProperties.EPattern 	ePatternSolidDiamond = new FillProperties.EPattern((short)38);
	public FillProperties.EPattern 	ePatternSphere = new FillProperties.EPattern((short)49);
	public FillProperties.EPattern 	ePatternWave = new FillProperties.EPattern((short)45);
	public FillProperties.EPattern 	ePatternWeave = new FillProperties.EPattern((short)47);
	public FillProperties.EPattern 	ePatternWideDownwardDiagonal = new FillProperties.EPattern((short)34);
	public FillProperties.EPattern 	ePatternWideUpwardDiagonal = new FillProperties.EPattern((short)35);
	/**
	 * Every constant that the pattern table below names must be declared above it: the table uses
	 * qualified names, which compile even for a later field, and that field would still be null
	 * when the table is filled, because interface fields initialize in source order.
	 */
	public FillProperties.EPattern 	ePatternZigZag = new FillProperties.EPattern((short)43);
	/**
	 * Built with the no-argument constructor, so unlike the pattern and texture constants no code
	 * is given for them here.
	 */
	public FillProperties.EType eFillGradient 	= new FillProperties.EType();
	public FillProperties.EType eFillPicture 	= new FillProperties.EType();
	public FillProperties.EType eFillTextured 	= new FillProperties.EType();
	/**
	 * EGradientColor declares no constructor, so these use its implicit no-argument one, which
	 * compiles only because ShortValue offers a no-argument constructor.
	 */
	public FillFormat.EGradientColor 	eGradientPreset = new FillFormat.EGradientColor();
	public FillFormat.EGradientColor 	eGradientOneColor = new FillFormat.EGradientColor();
	public FillFormat.EGradientColor 	eGradientTwoColors = new FillFormat.EGradientColor();
	public FillFormat.EGradient eGradientDiagonalDown = new FillFormat.EGradient();
	public FillFormat.EGradient eGradientDiagonalUp = new FillFormat.EGradient();
	public FillFormat.EGradient eGradientFromCenter = new FillFormat.EGradient();
	public FillFormat.EGradient eGradientFromCorner = new FillFormat.EGradient();
	public FillFormat.EGradient eGradientFromTile = new FillFormat.EGradient();
	public FillFormat.EGradient eGradientHorizontal = new FillFormat.EGradient();
	public FillFormat.EGradient eGradientVertical = new FillFormat.EGradient();
	/**
	 * Texture codes cover each number from 65 to 88 exactly once, a range apart from the pattern
	 * codes 19 to 49, so no texture constant here shares a number with a pattern constant.
	 */
	public FillFormat.ETexture eTextureBouquet = new FillFormat.ETexture((short)76);
	public FillFormat.ETexture eTextureCanvas = new FillFormat.ETexture((short)78);
	public FillFormat.ETexture eTextureDenim = new FillFormat.ETexture((short)79);
	public FillFormat.ETexture eTextureGranite = new FillFormat.ETexture((short)72);
	public FillFormat.ETexture eTextureMediumWood = new FillFormat.ETexture((short)88);
	public FillFormat.ETexture eTextureOak = new FillFormat.ETexture((short)87);
	public FillFormat.ETexture eTexturePapyrus = new FillFormat.ETexture((short)77);
	public FillFormat.ETexture eTexturePinkTissuePaper = new FillFormat.ETexture((short)74);
	public FillFormat.ETexture eTextureRecycledPaper = new FillFormat.ETexture((short)66);
	public FillFormat.ETexture eTextureStationery = new FillFormat.ETexture((short)68);
	public FillFormat.ETexture eTextureWaterDroplets = new FillFormat.ETexture((short)81);
	public FillFormat.ETexture eTextureWovenMat = new FillFormat.ETexture((short)80);
	public FillFormat.ETexture eTextureBlueTissuePaper = new FillFormat.ETexture((short)73);
	public FillFormat.ETexture eTextureBrownMarble = new FillFormat.ETexture((short)71);
	public FillFormat.ETexture eTextureCork = new FillFormat.ETexture((short)85);
	public FillFormat.ETexture eTextureFishFossil = new FillFormat.ETexture((short)83);
	public FillFormat.ETexture eTextureGreenMarble = new FillFormat.ETexture((short)69);
	public FillFormat.ETexture eTextureNewsprint = new FillFormat.ETexture((short)65);
	public FillFormat.ETexture eTexturePaperBag = new FillFormat.ETexture((short)82);
	public FillFormat.ETexture eTextureParchment = new FillFormat.ETexture((short)67);
	public FillFormat.ETexture eTexturePurpleMesh = new FillFormat.ETexture((short)75);
	public FillFormat.ETexture eTextureSand = new FillFormat.ETexture((short)84);
	public FillFormat.ETexture eTextureWalnut = new FillFormat.ETexture((short)86);
	public FillFormat.ETexture eTextureWhiteMarble = new FillFormat.ETexture((short)70);
	/**
	 * The array order is not the numeric code order, so an index into it is not a pattern code and
	 * must not be swapped for one; several entries are inherited from FillProperties rather
	 * than declared here.
	 */
	public FillProperties.EPattern[]	 m_patterns = new FillProperties.EPattern[]{app.drawing.FillFormat.ePattern5Percent, app.drawing.FillFormat.ePattern50Percent, app.drawing.FillFormat.ePatternLightDownwardDiagonal, app.drawing.FillFormat.ePatternLightVertical, app.drawing.FillFormat.ePatternDashedDownwardDiagonal, app.drawing.FillFormat.ePatternZigZag, app.drawing.FillFormat.ePatternDivot, app.drawing.FillFormat.ePatternSmallGrid, app.drawing.FillFormat.ePattern10Percent, app.drawing.FillFormat.ePattern60Percent, app.drawing.FillFormat.ePatternLightUpwardDiagonal, app.drawing.FillFormat.ePatternLightHorizontal, app.drawing.FillFormat.ePatternDashedUpwardDiagonal, app.drawing.FillFormat.ePatternWave, app.drawing.FillFormat.ePatternDottedGrid, app.drawing.FillFormat.ePatternLargeGrid, app.drawing.FillFormat.ePattern20Percent, app.drawing.FillFormat.ePattern70Percent, app.drawing.FillFormat.ePatternDarkDownwardDiagonal, app.drawing.FillFormat.ePatternNarrowVertical, app.drawing.FillFormat.ePatternDashedHorizontal, app.drawing.FillFormat.ePatternDiagonalBrick, app.drawing.FillFormat.ePatternDottedDiamond, app.drawing.FillFormat.ePatternSmallCheckerBoard, app.drawing.FillFormat.ePattern25Percent, app.drawing.FillFormat.ePattern75Percent, app.drawing.FillFormat.ePatternDarkUpwardDiagonal, app.drawing.FillFormat.ePatternNarrowHorizontal, app.drawing.FillFormat.ePatternDashedVertical, app.drawing.FillFormat.ePatternHorizontalBrick, app.drawing.FillFormat.ePatternShingle, app.drawing.FillFormat.ePatternLargeCheckerBoard, app.drawing.FillFormat.ePattern30Percent, app.drawing.FillFormat.ePattern80Percent, app.drawing.FillFormat.ePatternWideDownwardDiagonal, app.drawing.FillFormat.ePatternDarkVertical, app.drawing.FillFormat.ePatternSmallConfetti, app.drawing.FillFormat.ePatternWeave, app.drawing.FillFormat.ePatternTrellis, app.drawing.FillFormat.ePatternOutlinedDiamond, app.drawing.FillFormat.ePattern40Percent, app.drawing.FillFormat.ePattern90Percent, app.drawing.FillFormat.ePatternWideUpwardDiagonal, app.drawing.FillFormat.ePatternDarkHorizontal, app.drawing.FillFormat.ePatternLargeConfetti, app.drawing.FillFormat.ePatternPlaid, app.drawing.FillFormat.ePatternSphere, app.drawing.FillFormat.ePatternSolidDiamond};

	/**
	 * Takes a style of the type getGradientStyle returns and a short of the type
	 * getGradientVariant returns, so both parts are set in one call but read back through two.
	 */
	void setTwoColorGradient(FillFormat.EGradient style, short variant);

	FillFormat.EGradient getGradientStyle();

	short getGradientVariant();

	/**
	 * Takes one of the ETexture constants; setUserTexture takes a String instead, and
	 * getPresetTexture returns the same ETexture type this accepts.
	 */
	void setPresetTexture(FillFormat.ETexture texture);

	void setUserTexture(String name);

	boolean isTextureTypeUser();

	FillFormat.ETexture getPresetTexture();

	/**
	 * Read and written as a double, with no range fixed by this interface.
	 */
	double getOpacity();

	void setOpacity(double opacity);

	/**
	 * copy takes a source and returns nothing, whereas clone returns a new ValueComparable; both
	 * take a CopyContext supplied by the caller.
	 */
	void copy(ValueComparable src, CopyContext context);

	ValueComparable clone(CopyContext context);

	/**
	 * Takes a PropertySet, the type ShapeGeometry also uses for its default property set, and
	 * returns nothing.
	 */
	void updateMSOColors(PropertySet properties);

	String getPatternName();

	FillFormat.EGradientColor getGradientColorType();

	double getGradientDegree();

	String getPictureName();

	boolean isCustomColorAllowed();

	String getTextureName();
	/**
	 * Final, with only this short constructor, so every texture is an instance of this exact class
	 * carrying one short code.
	 */
	public final static class ETexture extends ShortValue
	{
		public ETexture(short value)
		{
			super(value);
		}
	}

		
	/**
	 * Has no members, so the implicit public no-argument constructor is the only way the constants
	 * above can create one.
	 */
	public final static class EGradientColor extends ShortValue {
		
	}

	
	public final static class EGradient extends ShortValue { 
		
	}
	
	
}
