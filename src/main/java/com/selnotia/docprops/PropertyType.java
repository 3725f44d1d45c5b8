package com.selnotia.docprops;

/**
 * Variant types of OLE property values; a value is the VARTYPE written before the property data.
 */
public enum PropertyType {
	Empty(0x0),
	Null(0x1),
	Int16(0x2),
	Int32(0x3),
	Double(0x5),
	Bool(0xB),
	Object(0xC),
	UInt32(0x13),
	Int(0x16),
	AsciiString(0x1E),
	String(0x1F),
	DateTime(0x40),
	Blob(0x41),
	/**
	 * A vector type is this flag ORed with its element type; 0x1000 | 0x1E gives AsciiStringArray,
	 * 0x101E.
	 */
	Vector(0x1000),
	ObjectArray(0x100C),
	AsciiStringArray(0x101E),
	StringArray(0x101F);

	public final int value;

	PropertyType(int value) {
		this.value = value;
	}

	/**
	 * Returns the type written as the given VARTYPE, or Empty for a type not in this list.
	 */
	public static PropertyType getPropertyType(int value) {
		for (PropertyType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		// A type missing from the list cannot be told apart from a real Empty.
		return Empty;
	}
}
