package com.selnotia.docprops;

/*
 * Names of the built-in document properties; each holds the id of its BuiltInPropertyId.
 */
public enum BuiltInPropertyName {
	Title(0x2),
	Subject(0x3),
	Author(0x4),
	Keywords(0x5),
	Comments(0x6),
	Template(0x7),
	LastAuthor(0x8),
	LastPrinted(0x0B),
	CreationDate(0x0C),
	LastSaveDate(0x0D),
	WordCount(0x0F),
	CharCount(0x10),
	ApplicationName(0x12),
	Category(0x3E8),
	ByteCount(0x3EA),
	LineCount(0x3EB),
	HiddenCount(0x3EF),
	Manager(0x3F4),
	Company(0x3F5);

	/**
	 * The ids are not consecutive, so ordinal() can't stand in for propertyId.
	 */
	public final int propertyId;

	BuiltInPropertyName(int propertyId) {
		this.propertyId = propertyId;
	}
}
