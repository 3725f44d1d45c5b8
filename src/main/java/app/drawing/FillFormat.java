package app.drawing;

import app.richtext.FillFormat2;
import sheet.core.CopyContext;
import sheet.core.ShortValue;
import sheet.core.ValueComparable;

public interface FillFormat extends FillFormat2
{
	/**
	 * Opacity is a property key, not a value; getOpacity and setOpacity carry the number itself.
	 */
	public FillFormat2.EProperty eOpacity = new FillFormat2.EProperty();
	/**
	 * Pattern codes run from 19 to 49 and each value appears once, so a code alone identifies the
	 * pattern; a new pattern needs a value not already taken.
	 */
	public FillFormat2.EPattern 	ePattern40Percent = new FillFormat2.EPattern((short)20);
	public FillFormat2.EPattern 	ePattern5Percent = new FillFormat2.EPattern((short)19);
	public FillFormat2.EPattern 	ePattern60Percent = new FillFormat2.EPattern((short)21);
	public FillFormat2.EPattern 	ePattern75Percent = new FillFormat2.EPattern((short)22);
	public FillFormat2.EPattern 	ePattern80Percent = new FillFormat2.EPattern((short)23);
	public FillFormat2.EPattern 	ePattern90Percent = new FillFormat2.EPattern((short)24);
	public FillFormat2.EPattern 	ePatternDashedDownwardDiagonal = new FillFormat2.EPattern((short)36);
	public FillFormat2.EPattern 	ePatternDashedHorizontal = new FillFormat2.EPattern((short)33);
	public FillFormat2.EPattern 	ePatternDashedUpwardDiagonal = new FillFormat2.EPattern((short)37);
	public FillFormat2.EPattern 	ePatternDashedVertical = new FillFormat2.EPattern((short)32);
	public FillFormat2.EPattern 	ePatternDiagonalBrick = new FillFormat2.EPattern((short)29);
	public FillFormat2.EPattern 	ePatternDivot = new FillFormat2.EPattern((short)44);
	public FillFormat2.EPattern 	ePatternDottedDiamond = new FillFormat2.EPattern((short)40);
	public FillFormat2.EPattern 	ePatternDottedGrid = new FillFormat2.EPattern((short)27);
	public FillFormat2.EPattern 	ePatternHorizontalBrick = new FillFormat2.EPattern((short)28);
	public FillFormat2.EPattern 	ePatternLargeCheckerBoard = new FillFormat2.EPattern((short)25);
	public FillFormat2.EPattern 	ePatternLargeConfetti = new FillFormat2.EPattern((short)41);
	public FillFormat2.EPattern 	ePatternLargeGrid = new FillFormat2.EPattern((short)26);
	public FillFormat2.EPattern 	ePatternNarrowHorizontal = new FillFormat2.EPattern((short)31);
	public FillFormat2.EPattern 	ePatternNarrowVertical = new FillFormat2.EPattern((short)30);
	public FillFormat2.EPattern 	ePatternOutlinedDiamond = new FillFormat2.EPattern((short)39);
	public FillFormat2.EPattern 	ePatternPlaid = new FillFormat2.EPattern((short)48);
	public FillFormat2.EPattern 	ePatternShingle = new FillFormat2.EPattern((short)46);
	public FillFormat2.EPattern 	ePatternSmallConfetti = new FillFormat2.EPattern((short)42);
	public FillFormat2.EPattern 	ePatternSolidDiamond = new FillFormat2.EPattern((short)38);
	public FillFormat2.EPattern 	ePatternSphere = new FillFormat2.EPattern((short)49);
	public FillFormat2.EPattern 	ePatternWave = new FillFormat2.EPattern((short)45);
	public FillFormat2.EPattern 	ePatternWeave = new FillFormat2.EPattern((short)47);
	public FillFormat2.EPattern 	ePatternWideDownwardDiagonal = new FillFormat2.EPattern((short)34);
	public FillFormat2.EPattern 	ePatternWideUpwardDiagonal = new FillFormat2.EPattern((short)35);
	public FillFormat2.EPattern 	ePatternZigZag = new FillFormat2.EPattern((short)43);
	/**
	 * These type, gradient colour and gradient style constants get no explicit code, so they
	 * differ only by instance and comparing them by reference is what tells them apart.
	 */
	public FillFormat2.EType eFillGradient 	= new FillFormat2.EType();
	public FillFormat2.EType eFillPicture 	= new FillFormat2.EType();
	public FillFormat2.EType eFillTextured 	= new FillFormat2.EType();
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
	 * Texture codes run from 65 to 88 with no gaps and no repeats; the declaration order here does
	 * not follow the codes.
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
	 * must not be swapped for one; several entries are inherited from FillFormat2 rather
	 * than declared here.
	 */
	public FillFormat2.EPattern[]	 m_patterns = new FillFormat2.EPattern[]{app.drawing.FillFormat.ePattern5Percent, app.drawing.FillFormat.ePattern50Percent, app.drawing.FillFormat.ePatternLightDownwardDiagonal, app.drawing.FillFormat.ePatternLightVertical, app.drawing.FillFormat.ePatternDashedDownwardDiagonal, app.drawing.FillFormat.ePatternZigZag, app.drawing.FillFormat.ePatternDivot, app.drawing.FillFormat.ePatternSmallGrid, app.drawing.FillFormat.ePattern10Percent, app.drawing.FillFormat.ePattern60Percent, app.drawing.FillFormat.ePatternLightUpwardDiagonal, app.drawing.FillFormat.ePatternLightHorizontal, app.drawing.FillFormat.ePatternDashedUpwardDiagonal, app.drawing.FillFormat.ePatternWave, app.drawing.FillFormat.ePatternDottedGrid, app.drawing.FillFormat.ePatternLargeGrid, app.drawing.FillFormat.ePattern20Percent, app.drawing.FillFormat.ePattern70Percent, app.drawing.FillFormat.ePatternDarkDownwardDiagonal, app.drawing.FillFormat.ePatternNarrowVertical, app.drawing.FillFormat.ePatternDashedHorizontal, app.drawing.FillFormat.ePatternDiagonalBrick, app.drawing.FillFormat.ePatternDottedDiamond, app.drawing.FillFormat.ePatternSmallCheckerBoard, app.drawing.FillFormat.ePattern25Percent, app.drawing.FillFormat.ePattern75Percent, app.drawing.FillFormat.ePatternDarkUpwardDiagonal, app.drawing.FillFormat.ePatternNarrowHorizontal, app.drawing.FillFormat.ePatternDashedVertical, app.drawing.FillFormat.ePatternHorizontalBrick, app.drawing.FillFormat.ePatternShingle, app.drawing.FillFormat.ePatternLargeCheckerBoard, app.drawing.FillFormat.ePattern30Percent, app.drawing.FillFormat.ePattern80Percent, app.drawing.FillFormat.ePatternWideDownwardDiagonal, app.drawing.FillFormat.ePatternDarkVertical, app.drawing.FillFormat.ePatternSmallConfetti, app.drawing.FillFormat.ePatternWeave, app.drawing.FillFormat.ePatternTrellis, app.drawing.FillFormat.ePatternOutlinedDiamond, app.drawing.FillFormat.ePattern40Percent, app.drawing.FillFormat.ePattern90Percent, app.drawing.FillFormat.ePatternWideUpwardDiagonal, app.drawing.FillFormat.ePatternDarkHorizontal, app.drawing.FillFormat.ePatternLargeConfetti, app.drawing.FillFormat.ePatternPlaid, app.drawing.FillFormat.ePatternSphere, app.drawing.FillFormat.ePatternSolidDiamond};

	/**
	 * The style and the variant are set together, and getGradientStyle and getGradientVariant read
	 * them back as a pair.
	 */
	void setTwoColorGradient(FillFormat.EGradient style, short variant);

	FillFormat.EGradient getGradientStyle();

	short getGradientVariant();

	/**
	 * A preset texture is named by its code, a user texture by a string; isTextureTypeUser reports
	 * which kind is current.
	 */
	void setPresetTexture(FillFormat.ETexture texture);

	void setUserTexture(String name);

	boolean isTextureTypeUser();

	FillFormat.ETexture getPresetTexture();

	double getOpacity();

	void setOpacity(double opacity);

	/**
	 * Copies from a value that is passed as the general comparable type, so an implementation has
	 * to accept any source of that type.
	 */
	void copy(ValueComparable src, CopyContext context);

	/**
	 * Returns the general comparable type, so callers cast the result back.
	 */
	ValueComparable clone(CopyContext context);

	/**
	 * Colours are refreshed from the property set that is passed in, not from state held by the
	 * fill.
	 */
	void updateMSOColors(PropertySet properties);

	String getPatternName();

	FillFormat.EGradientColor getGradientColorType();

	double getGradientDegree();

	String getPictureName();

	boolean isCustomColorAllowed();

	String getTextureName();
	/**
	 * Final so that a texture value cannot be subclassed; the code passed in is kept by
	 * ShortValue.
	 */
	public final static class ETexture extends ShortValue
	{
		public ETexture(short value)
		{
			super(value);
		}
	}

		
	/**
	 * No constructor is declared, so every instance relies on the ShortValue no-argument
	 * constructor and is told apart by identity alone.
	 */
	public final static class EGradientColor extends ShortValue {
		
	}

	
	/**
	 * Like EGradientColor, it takes no code, so equality depends on the instance.
	 */
	public final static class EGradient extends ShortValue { 
		
	}
	
	
}
