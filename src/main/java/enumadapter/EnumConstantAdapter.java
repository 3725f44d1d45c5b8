package enumadapter;

/** Objects of this class represent the exportable features of one enum
    constant, as given by @PublishOrdinalBase, @PublishOrdinal, @PublishName
    and/or @UnpublishName.
**/
public final class EnumConstantAdapter {

    private final Enum enumConstant;

    private Integer publishedOrdinal;
    private String publishedName;

    /**
     * Every constant starts published under its own name and with no ordinal, until EnumAdapter
     * applies the annotations.
     */
    EnumConstantAdapter(Enum enumConstant) {
	this.enumConstant = enumConstant;
	this.publishedOrdinal = null;
	this.publishedName = enumConstant.name();
    }

    void setPublishedOrdinal(int ordinal) {
	publishedOrdinal = ordinal;
    }

    void setPublishedName(String name) {
	publishedName = name;
    }

    /**
     * After this, hasPublishedName() is false and getPublishedName() throws.
     */
    void clearPublishedName() {
	publishedName = null;
    }

    // Getters

    /** Return the enum constant. **/
    public Enum getEnumValue() {
	return enumConstant;
    }

    /** Return true if this enum constant has a published ordinal. **/
    public boolean hasPublishedOrdinal() {
	return publishedOrdinal != null;
    }

    /** Return the published ordinal for this enum constant **/
    public int getPublishedOrdinal() {
	if (publishedOrdinal == null) {
	    throw new RuntimeException("No published ordinal");
	}
	return publishedOrdinal;
    }

    /** Return true if this enum constant has a published name. **/
    public boolean hasPublishedName() {
	return publishedName != null;
    }

    /** Return the published name for this enum constant **/
    public String getPublishedName() {
	if (publishedName == null) {
	    throw new RuntimeException("No published name");
	}
	return publishedName;
    }
}
