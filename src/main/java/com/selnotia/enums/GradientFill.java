/*
 * Holds a shape's gradient-fill settings and turns them into two outputs: numbered integer
 * properties written into a PropertySet, and a GradientStops list for the XML writer. Setters
 * store style, colour type, variant and colours. SerializeGradient picks base properties by style,
 * then adds one-colour and blend data, a rotation and preset markers. getGradientStops builds
 * stops from the colours, may invert and double them, and attaches angle, fill rectangle and path
 * type. The byte blobs and corner rectangles are static and set by the constructor, so every
 * instance shares them.
 */
package com.selnotia.enums;

import app.drawing.PropertySet;

import app.richtext.IntRect;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.util.Map;

public class GradientFill {
  /**
   * Only Gradient makes getGradientStops return stops; null until setFillType is called.
   */
  protected FillType fillType;
  private GradientStyle gradientStyle;
  private GradientColorType colorType;
  private PresetTexture presetTexture;
  private PresetGradient presetGradient;
  private ShadingVariant shadingVariant;
  private Color foreColor;
  private Color backColor;
  /**
   * Fraction in 0..1, read by applyBlend and by the OneColor branch of getGradientStops.
   */
  private double blend;
  
/**
 * Property numbers passed to SerializeForte, which narrows each to a short; all of them fit in
 * that range.
 */
private int papyrusTag = 0x18b;
private int pictureTag = 0x18c;
private int presetTag = 0x18d;
private int rectTag = 0x18e;
private int serializeForteTag = 0x18f;
private int shadingTag1 = 0x190;
private int shadingTag2 = 0x19c;
private int shadingTag3 = 0x197;
private int shadingTag4 = 0x183;
/**
 * Four-byte blobs that SerializeForte packs as little-endian ints; being static, each new instance
 * rewrites them for all instances.
 */
private static byte[] gradientBlob;
private static byte[] horizontalBlob;
private static byte[] shadeBlob;
private static byte[] invertBlob;
private static byte[] liniarBlob;
/**
 * Raw map from PresetGradient to byte[] stop data, filled lazily by GetPresetGradientStopsData.
 */
private static Map textureMap;

/**
 * Fill rectangle for From_Center; boundsOf returns this shared instance, not a copy.
 */
static public IntRect RectangleFromCenter;


/**
 * One fill rectangle per corner variant, indexed by variant value minus one.
 */
public static IntRect[] RectanglesCorner;


/**
 * Sets the static blobs and rectangles; they stay null until a first instance is built, so
 * boundsOf and the serializers need one to exist.
 */
public GradientFill() {
    gradientBlob = new byte[]{100, 0, 0, 0};
    horizontalBlob = new byte[]{(byte)206, (byte)255, (byte)255, (byte)255};

    invertBlob = new byte[]{50, 0, 0, 0};

    liniarBlob = new byte[]{0, (byte)128, 0, 0};
    shadeBlob = new byte[]{0, 0, 1, 0};
    RectangleFromCenter = new IntRect(50000, 50000, 50000, 50000);
    RectanglesCorner = new IntRect[]{
	new IntRect(0, 0, 100000, 100000),
	new IntRect(100000, 0, 0, 100000),
	new IntRect(0, 100000, 100000, 0),
	new IntRect(100000, 100000, 0, 0)
    };
}

/**
 * Acts only when the type changes; Texture picks Papyrus, and Gradient resets the variant to 1 so
 * that later serialization has a variant to read.
 */
public void setFillType(FillType value) {    
    if (fillType != value) {
        if (value == FillType.Picture) {
        }
        if (value == FillType.Texture) {
			 presetTexture = PresetTexture.Papyrus;
        }
        if (value == FillType.Gradient) {
			shadingVariant = ShadingVariant.ShadingVariants_1;
        }
        fillType = value;
        refresh();        
    }
}

private void refresh() {
}

private void reset() {
}


/**
 * Also switches the colour type to Preset, so SerializeGradient adds preset markers and
 * getGradientStops looks the stops up in the stored table.
 */
public void setPresetGradientType(PresetGradient presetGrad) {    
    reset();
    colorType = GradientColorType.Preset;
    presetGradient = presetGrad;
   refresh();
}


public void setGradientStyle(GradientStyle gradStyle) {
    reset();
    gradientStyle = gradStyle;
    refresh();    
}

public void setGradientColorType(GradientColorType gradColorType) {
    reset();
    colorType = gradColorType;
		refresh();
}

/**
 * The variant is stored for every style, including From_Center with variant 3 or 4.
 */
public void setGradientVariant(ShadingVariant gradVariant) {
    reset();
    boolean variant3or4 = gradVariant == ShadingVariant.ShadingVariants_3 ||
		gradVariant == ShadingVariant.ShadingVariants_4;
    
    if (gradientStyle == GradientStyle.From_Center && variant3or4) {
    }
    shadingVariant = gradVariant;
    
    refresh();
}

/**
 * Colour of the first stop; for OneColor it also colours the end stop.
 */
public void setForeColorIndex(Color foreclr) {
    foreColor = foreclr;
}


/**
 * Colour of the end stop, used only by the TwoColor case of getGradientStops.
 */
public void setBackColorIndex(Color backclr) {
    backColor = backclr;
}

/**
 * Writes into the same PropertySet it returns, in this order: base by style, one-colour data,
 * rotation unless Horizontal, then preset markers. gradientStyle and shadingVariant must be set,
 * because applyRotation switches on the style and the linear styles read the variant.
 */
public PropertySet SerializeGradient(PropertySet props) {
		PropertySet p = selectBase(props);
		p = applyOneColor(p);
		if (this.gradientStyle != GradientStyle.Horizontal) {
			p = applyRotation(p);
		}
		if (colorType == GradientColorType.Preset) {
			p = applyPreset(p);
		}
		return p;
}

/**
 * From_Corner and From_Center have their own writers; the four linear styles write one blob at
 * pictureTag, or none. For variants 1 and 2, Diagonl_Down writes gradientBlob only for variant 2
 * and the other styles only for variant 1. Variants 3 and 4 always write something: Horizontal
 * picks horizontalBlob for 4 and invertBlob for 3, and the other styles do the reverse.
 */
private PropertySet selectBase(PropertySet props) {
    if (gradientStyle == GradientStyle.From_Corner) {
        return applyGradientData(props);
	} else if (gradientStyle == GradientStyle.From_Center) {
		return applyLinear(props);
	} else {
		int iLow = shadingVariant.getValue();
		if (iLow < ShadingVariant.ShadingVariants_3.getValue()) { 
			boolean bl = 
				gradientStyle == GradientStyle.Diagonl_Down? 
				shadingVariant == ShadingVariant.ShadingVariants_2
				: shadingVariant != ShadingVariant.ShadingVariants_2;
            if (bl == true) {
                SerializeForte(props, pictureTag, gradientBlob);
			}
        } else {
            boolean bl2 = 
				gradientStyle == GradientStyle.Horizontal? 
				shadingVariant != ShadingVariant.ShadingVariants_3:
				shadingVariant == ShadingVariant.ShadingVariants_3;            
            if (bl2 == true) {
                SerializeForte(props, pictureTag, horizontalBlob);
            } else {
                SerializeForte(props, pictureTag, invertBlob);    
			}
        }
	}
    return props;
}

private PropertySet applyOneColor(PropertySet props) {
	if (colorType == GradientColorType.OneColor) {
        // A fixed int at shadingTag2, then blend data; applyPreset writes 0 to the same tag, but
        // the two never run together since they need different colour types.
        SerializeForte(props, shadingTag2, 0x4000000B);
        props = applyBlend(props);
    }
    return props;
}

/**
 * Only Vertical and the two diagonals write a value; every other style returns unchanged, so
 * From_Corner and From_Center get no rotation even though SerializeGradient calls this for them.
 */
private PropertySet applyRotation(PropertySet props) {
    //rotation angle as 16.16 fixed point, the integer part in the upper two bytes
    byte[] bs = new byte[]{0, 0, 0, (byte)255};    
    switch (gradientStyle) {
        case Vertical: bs[2] = (byte)0xa6; break;
        case Diagonl_Up: bs[2] = 0x79; break;
        case Diagonl_Down: bs[2] = (byte)0xd3; break;
        default: return props;
    }
    SerializeForte(props, papyrusTag, bs);      
    return props;    
}
	
/**
 * Folds blend about 0.5 into byte 2, with byte 1 telling which half it came from. Blend 0.25 gives
 * 1 and (int)127.5 = 127; blend 0.75 gives 2 and, from 1 - 0.75 = 0.25, 127 again; blend 0.5 gives
 * 2 and 255, stored as byte -1.
 */
private PropertySet applyBlend(PropertySet props) {
    byte[] bs = new byte[]{(byte)0xf0, 1, 0, 0x10};

    double d = blend;
    
    if (d >= 0.5) { bs[1] = 2; 
		d = 1.0 - d;}
    
    bs[2] = (byte)(int)(d * 255.0 * 2.0);
    
    SerializeForte(props, shadingTag4, bs);
    return props;
}

/**
 * Each call goes to an int overload with a null suffix, so it just stores 0.
 */
private PropertySet applyPreset(PropertySet props) {
    SerializeForte(props, shadingTag3, 0, null, true);
    SerializeForte(props, shadingTag2, 0);
    return props;
}

/**
 * gradientBlob is always written and variant 1 stops there. Variant 2 adds presetTag and
 * serializeForteTag, variant 3 adds rectTag and shadingTag1, and variant 4 adds all four, each
 * holding shadeBlob and written in tag order.
 */
private PropertySet applyGradientData(PropertySet props) {
    SerializeForte(props, pictureTag, gradientBlob);

    if (shadingVariant == ShadingVariant.ShadingVariants_1) return props;
    if (shadingVariant == ShadingVariant.ShadingVariants_2 || shadingVariant == ShadingVariant.ShadingVariants_4) {
        SerializeForte(props, presetTag, shadeBlob);
	}
    if (shadingVariant == ShadingVariant.ShadingVariants_3 || shadingVariant == ShadingVariant.ShadingVariants_4) {
        SerializeForte(props, rectTag, shadeBlob);
	}
    if (shadingVariant == ShadingVariant.ShadingVariants_2 || shadingVariant == ShadingVariant.ShadingVariants_4) {
        SerializeForte(props, serializeForteTag, shadeBlob);
	}
    if (shadingVariant == ShadingVariant.ShadingVariants_3 || shadingVariant == ShadingVariant.ShadingVariants_4) {
        SerializeForte(props, shadingTag1, shadeBlob);
    }
    return props;
}

/**
 * Only variant 1 gets gradientBlob at pictureTag; every variant writes liniarBlob to the same four
 * tags that applyGradientData uses.
 */
private PropertySet applyLinear(PropertySet props) {
    if (shadingVariant == ShadingVariant.ShadingVariants_1) {
        SerializeForte(props, pictureTag, gradientBlob);
	}
    SerializeForte(props, presetTag, liniarBlob);
    SerializeForte(props, rectTag, liniarBlob);
    SerializeForte(props, serializeForteTag, liniarBlob);
    SerializeForte(props, shadingTag1, liniarBlob);
    return props;    
}

//Helper methods
public static void SerializeForte(PropertySet ps, int tag, int value) {
	// Int values go straight to the full overload with no suffix.
	SerializeForte(ps, tag, value, null, false);
}
public static void SerializeForte(PropertySet ps, int tag, byte[] value) {
	SerializeForte(ps, tag, value, null, false);
}
/**
 * Packs the first four bytes into an int and forwards it; value needs at least four bytes or toInt
 * throws ArrayIndexOutOfBoundsException.
 */
public static void SerializeForte(PropertySet ps, int tag, byte[] value, byte[] suffix, boolean hack) {
	int vl = toInt(value, 0);
	SerializeForte(ps, tag, vl, suffix, hack);
}
/**
 * Little-endian, with byte 0 lowest. Masking with 0xff stops sign extension, so {1, 2, 0, 0} gives
 * 0x0201 = 513 and (byte)206 adds 206, not -50.
 */
private static int toInt(byte[] bytes, int offset) {
  return
	(bytes[0 + offset] & 0xff) << 0  |
	(bytes[1 + offset] & 0xff) << 8  |
	(bytes[2 + offset] & 0xff) << 16 |
	(bytes[3 + offset] & 0xff) << 24;
}
/**
 * Always stores value under tag. With a suffix it then stores the suffix length under the same
 * tag, copies the suffix into a buffer obtained from PropertySet and hands that buffer back for
 * the same tag.
 */
public static void SerializeForte(PropertySet ps, int tag, int value, byte[] suffix, boolean hack) {
	ps.putInt((short)tag, value);
    if (suffix != null) {
		byte[] hack2 = suffix; 
		ps.putInt((short)tag, suffix.length);
		ByteBuffer buff = ps.initByteBuffer((short)tag, suffix.length);
		buff.put(hack2);
		ps.putByteBufferDirect((short)tag, buff);
    }
}

private static void initTextures() {
}

public static byte[] GetPresetGradientStopsData(PresetGradient gradient) {
	// Fills textureMap on first use; the result is cast to byte[], and Map.get gives null for a
	// preset that has no entry.
	if (textureMap == null) initTextures();
	return (byte[])textureMap.get(gradient);
}
public static GradientStops GetPresetGradientStops(PresetGradient gradient) {
	return new GradientStops(GetPresetGradientStopsData(gradient));
}
/**
 * Returns null unless the fill type is Gradient. Stops are built by colour type, then inverted,
 * then doubled, and finally get the angle, fill rectangle and path type that GradientFillWriter
 * reads.
 */
public GradientStops getGradientStops() {
	GradientStops gradientStops = null;
	if (this.fillType == FillType.Gradient){
		if (this.colorType == GradientColorType.Preset){
			gradientStops = GetPresetGradientStops(this.presetGradient);
		}else if (this.colorType == GradientColorType.OneColor){
			gradientStops= new GradientStops();
			gradientStops.Add(new GradientStop(this.foreColor, 0,100000));
			// Blend is scaled to a byte and turned into an amount in 0..100000. Blend 0.25 gives v
			// = 63 and b1 = 63*100000/255 = 24705; b2 goes in as tint and b1 as shade, so tint
			// stays -1 and shade is 24705.
			byte v = (byte)(int)(blend * 255.0);  
			int b1 = -1;
			int b2 = -1;
			if (v <= 0x7F){
				b1 = (v * 100000) / 255; 
			}
			if (v > 0x7F){ 
				b2 = ((255-v) * 100000) / 255;
			}    //Tint And Shade
			gradientStops.Add(new GradientStop(this.foreColor, 100000, 100000, b2, b1));
		}else if (this.colorType == GradientColorType.TwoColor){
			gradientStops= new GradientStops();
			gradientStops.Add(new GradientStop(this.foreColor, 0,100000));
			gradientStops.Add(new GradientStop(this.backColor, 100000,100000));
		}
                
		if (needsInvert(gradientStyle, shadingVariant)){
			gradientStops.InvertGradientStops();
		}
		if (needsDoubling(gradientStyle, shadingVariant)){
			gradientStops.DoubleGradientStops();
		}
		gradientStops.setAngle(angleOf(gradientStyle));
		gradientStops.setFillToRect(boundsOf(gradientStyle, shadingVariant));
		gradientStops.setGradientType(pathTypeOf(gradientStyle));
	}

	return gradientStops;
}
/**
 * Variants 3 and 4 double every style except From_Corner; the trailing return satisfies the
 * compiler, which doesn't count an enum switch as covering all cases.
 */
private static boolean needsDoubling(GradientStyle gradientStyle,
		ShadingVariant shadingVariant) {
	switch (gradientStyle) {
	case Horizontal:
	case From_Center:
	case Vertical:
	case Diagonl_Down:
	case Diagonl_Up: {
		return isVariant3Or4(shadingVariant);
	} 
	case From_Corner: {
		return false;
    }
	}
	return false;
}
/**
 * Variants 2 and 4 invert most styles, Diagonl_Down uses variants 1 and 4 instead, and From_Corner
 * never inverts.
 */
private static boolean needsInvert(GradientStyle gradientStyle,
		ShadingVariant shadingVariant) {
	switch (gradientStyle) {
	case Horizontal:
	case From_Center:
	case Vertical:
	case Diagonl_Up:{
		return isVariant2Or4(shadingVariant);
	}
	case Diagonl_Down:{
		return isVariant1Or4(shadingVariant);
    }
	case From_Corner: {
		return false;
    }
	}
	return false;
}

private static boolean isVariant3Or4(ShadingVariant shadingVariant) {
	return shadingVariant == ShadingVariant.ShadingVariants_3 || shadingVariant == ShadingVariant.ShadingVariants_4;
}
private static boolean isVariant2Or4(ShadingVariant shadingVariant) {
	return shadingVariant == ShadingVariant.ShadingVariants_2 || shadingVariant == ShadingVariant.ShadingVariants_4;
}
private static boolean isVariant1Or4(ShadingVariant shadingVariant) {
	return shadingVariant == ShadingVariant.ShadingVariants_1 || shadingVariant == ShadingVariant.ShadingVariants_4;
}
/**
 * The two path styles get -1; GradientFillWriter writes the angle only for Liniar, which
 * pathTypeOf gives to the four linear styles alone.
 */
private static int angleOf(GradientStyle gradStyle) {
	switch (gradStyle) {
	case From_Center:
	case From_Corner:{
      return -1;
    }
	case Horizontal:{
      return 5400000;
    }
	case Vertical:{
      return 0;
    }
	case Diagonl_Up: {
      return 2700000;
    }
	case Diagonl_Down: {
      return 18900000;
    }
	}

	return 0;
}
/**
 * From_Corner picks a shared corner rectangle by variant, so variant 2 gives RectanglesCorner[1];
 * From_Center gets the shared centre rectangle; linear styles get a fresh empty IntRect.
 */
private static  IntRect boundsOf(GradientStyle gradStyle,
		ShadingVariant shadingVariant) {

	IntRect empty = new IntRect();
	if (gradStyle == GradientStyle.From_Corner) {
		//shading variants are numbered from 1
		return RectanglesCorner[shadingVariant.getValue() - 1];
	} else if (gradStyle == GradientStyle.From_Center) {
		return RectangleFromCenter;
	}
	return empty;
}
/**
 * From_Center and From_Corner become Rect, which the writer outputs as a:path; the other four
 * become Liniar.
 */
private static GradientPathType pathTypeOf(GradientStyle gradStyle) {
	switch (gradStyle) {
	case From_Center:
	case From_Corner:{
		return GradientPathType.Rect;
	}
	case Horizontal:
	case Vertical:
	case Diagonl_Up:
	case Diagonl_Down:{
		return GradientPathType.Liniar;
    }
	}
	return null;
}

}
