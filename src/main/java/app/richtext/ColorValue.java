/*
 * Holds a colour as both an RGB value and a palette index, with a flag telling whether only the
 * index is meaningful. Equality and copying consider all three fields together.
 */
package app.richtext;

import color.ColorUtils;

public class ColorValue extends PackedValue {
	private int rgb;
	private int index;
	boolean indexOnly;

	public ColorValue(int index) {
		super(index);
		rgb = index;
		this.index = index;
		indexOnly = true;
	}

	public ColorValue(ColorValue value) {
		super(value.index);
		rgb = value.rgb;
		index = value.index;
		this.indexOnly = value.indexOnly;
	}

	public ColorValue(int rgb, int index) {
		super(index);
		this.rgb = (rgb & 0xFFFFFFFF);
		this.index = index;
		this.indexOnly = false;
	}

	/**
	 * The base receives rgb with its top byte forced to 0xFF unless index-only, while both fields
	 * keep just the low 24 bits. For example, 0x12345678 stores rgb and index 0x345678.
	 */
	public ColorValue(int rgb, boolean indexOnly) {
		super(indexOnly ? rgb : (rgb | 0xff000000));
		rgb &= 0x00FFFFFF;
		this.rgb = rgb;
		this.index = rgb;
		this.indexOnly = indexOnly;
	}

	public ColorValue(int rgb, int index, boolean indexOnly) {
		super(index);
		this.rgb = (rgb & 0xFFFFFFFF);
		this.index = index;
		this.indexOnly = indexOnly;
	}

	public boolean isIndexOnly() {
		return indexOnly;
	}

	public int getRGB() {
		return (rgb & 0xFFFFFFFF);
	}

	/**
	 * Giving an explicit RGB means the colour is no longer index-only.
	 */
	public void setRGB(int value) {
		rgb = value;
		indexOnly = false;
	}

	/**
	 * Only the low 8 bits of index survive, as a signed byte, so 200 comes back as -56.
	 */
	public byte getIndex() {
		return (byte) index;
	}

	public void setIndex(int value) {
		index = value;
	}

	public boolean equalsColor(ColorValue value) {
		return this.rgb == value.rgb && this.index == value.index
				&& this.indexOnly == value.indexOnly;
	}

	public boolean Equal(ColorValue value) {
		return equalsColor(value);
	}

	public ColorValue copy() {
		return new ColorValue(this.rgb, this.index, this.indexOnly);
	}

	public String toString() {
		return "RGBColor(m_rgb=0x" + ColorUtils.toHexString8(rgb)
				+ ",index=" + index + ",indexOnly=" + indexOnly + ")";
	}
}
