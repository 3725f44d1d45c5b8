package xml.binding;

import enumadapter.EnumAdapter;
import enumadapter.EnumConstantAdapter;
import sheet.core.MutableText;

import java.util.HashMap;

/**
 * A data structure for mapping xml tokens to enumerated values.
 *
 */
public final class EnumTokenMap {

  private final HashMap tokens = new HashMap();
  private final String[] uris;
  private final String[] prefixes;
  private final String[] localNames;
  private final MutableText[] prefixTexts;
  private final MutableText[] localNameTexts;
  private final NamespaceContext namespaces;
  private final boolean attribute;

  /**
   * Constructs the map.
   *
   * @param tokenEnumType  the class of the tokens (enumerated values).
   * @param namespaces     the namespace context.
   * @param attribute      is attribute token.
   */
  EnumTokenMap(Class tokenEnumType, NamespaceContext namespaces, boolean attribute) {

    EnumConstantAdapter[] enumAdapterConstants = new EnumAdapter(tokenEnumType).getEnumAdapterConstants();
    Enum[] enumConstants = (Enum[]) tokenEnumType.getEnumConstants();
    this.namespaces = namespaces;
    this.uris = new String[enumConstants.length];
    this.prefixes = new String[enumConstants.length];
    this.localNames = new String[enumConstants.length];
    this.prefixTexts = new MutableText[enumConstants.length];
    this.localNameTexts = new MutableText[enumConstants.length];
    this.attribute = attribute;

    for (EnumConstantAdapter field : enumAdapterConstants) {

      if (field.hasPublishedName()) {

        Enum value = field.getEnumValue();
        int ordinal = value.ordinal();
        String name = field.getPublishedName();
        // A published name like "p_local" is split at the first underscore into prefix and local
        // name; an underscore at position 0 is not treated as a separator.
        int index = name.indexOf('_');
        String prefix = index > 0 ? name.substring(0, index) : "";
        String localName = index > 0 ? name.substring(index + 1) : name;
        // Unprefixed attributes get no namespace, while unprefixed elements take the default
        // namespace. An unknown prefix gives index -1, which makes the list lookup throw.
        String uri = index > 0 || !attribute ? namespaces.getURI(namespaces.findPrefix(prefix)) : "";
        MapKey key = new MapKey(uri, localName);

        // A later constant with the same namespace and local name replaces the earlier mapping.
        tokens.put(key, value);

        // The per-ordinal arrays stay null for constants without a published name.
        this.uris[ordinal] = uri;
        this.prefixes[ordinal] = prefix;
        this.localNames[ordinal] = localName;
        this.prefixTexts[ordinal] = new MutableText(prefix);
        this.localNameTexts[ordinal] = new MutableText(localName);
      }
    }
  }

  /**
   * Returns the token for the Qualified XML name.
   *
   * @param uri the namespace uri.
   * @param localName the local name of the name.
   * @return the token found, or null if no mapping exists.
   */
  public Enum getToken(String uri, String localName) {
    // A fresh key per lookup; a null uri is treated like the empty namespace, matching keys built
    // with an empty uri.
    return (Enum) tokens.get(new MapKey().init(uri, localName));
  }

  /**
   * Returns <tt>true</tt>, if the enum constants represent attributes;
   * or <tt>false</tt> if the enum constants represent elements.
   */
  public boolean isAttributeToken() {
    return attribute;
  }

  /**
   * A lookup key for tokens.
   *
   */
  private final static class MapKey {

    private String namespaceUri;
    private String localName;
    private int hashCode;

    MapKey() {}

    MapKey (String namespaceUri, String localName) {
      this.init(namespaceUri, localName);
    }

    /**
     * Initializes this key from the specified namespace uri and local name.
     *
     * @param namespaceUri the namespace uri.
     * @param localName the local name of the key.
     * @return this key.
     */
    MapKey init(String namespaceUri, String localName) {
      this.namespaceUri = namespaceUri != null ? namespaceUri : "";
      this.localName = localName;
      // The hash is computed once because keys are not changed after insertion; a null local name
      // throws here.
      this.hashCode = this.namespaceUri.hashCode() ^ this.localName.hashCode();
      return this;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
      return hashCode;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {

      if (obj == this) {
        return true;
      }

      // The cached hash is compared first as a cheap filter before the type check and string
      // comparison.
      if (obj.hashCode() == hashCode && obj instanceof MapKey) {
        MapKey key = (MapKey)obj;
        return localName.equals(key.localName) && namespaceUri.equals(key.namespaceUri);
      }

      return false;
    }
  }

}
