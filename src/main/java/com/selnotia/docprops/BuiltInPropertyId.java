/*
 * Maps the numeric ids of built-in document properties to enum constants. getBuiltInProperty finds
 * a constant by its id with a linear scan over values().
 */
package com.selnotia.docprops;

/*
 * Built-in document property ids.
 */
public enum BuiltInPropertyId {
	Title(0x2),
	Subject(0x3),
	Author(0x4),
	Keywords(0x5),
	Comments(0x6),
	Template(0x7),
	LastAuthor(0x8),
	RevisionNumber(0x9),
	EditTime(0x0A),
	LastPrinted(0x0B),
	CreationDate(0x0C),
	LastSaveDate(0x0D),
	PageCount(0x0E),
	WordCount(0x0F),
	CharCount(0x10),
	Thumbnail(0x11),
	ApplicationName(0x12),
	Security(0x13),
	
	/**
	 * Ids in the second group start at 0x3E8 (1000), not after 0x13.
	 */
	Category(0x3E8),
	PresentationTarget(0x3E9),
	ByteCount(0x3EA),
	LineCount(0x3EB),
	ParagraphCount(0x3EC),
	SlideCount(0x3ED),
	NoteCount(0x3EE),
	HiddenCount(0x3EF),
	MultimediaClipCount(0x3F0),
	ScaleCrop(0x3F1),	
	HeadingPair(0x3F2),
	DocParts(0x3F3),
	Manager(0x3F4),
	Company(0x3F5),
	LinksDirty(0x3F6);
	
	
	public int propertyId;
	
	BuiltInPropertyId(int value){
		this.propertyId = value;
	}
	
	private int getValue(){
		return this.propertyId;
	}

	/**
	 * Returns null for any id with no constant, for example 0x14 or 1.
	 */
	public static BuiltInPropertyId getBuiltInProperty(int propId) {
        for(BuiltInPropertyId bip : values()){
            if(bip.propertyId == propId){
                return bip;
            }
        }
        return null;
    }
}
