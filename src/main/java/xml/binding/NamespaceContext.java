package xml.binding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines a namespace scope. The scope is defined by adding namespaces
 * (specifying a prefix and URI pair).
 *
 */
public final class NamespaceContext {

  private final List prefixes = new ArrayList();
  private final List uris = new ArrayList();
  private final int defaultNamespaceIndex;
  private Map mergeCache;

  /**
   * Constructs a namespace context.
   */
  public NamespaceContext() {
    this("");
  }

  /**
   * Constructs a namespace context with the specified URI as the default.
   *
   * @param defaultUri the default uri.
   */
  public NamespaceContext(String defaultUri) {
    add("xml", "http://www.w3.org/XML/1998/namespace");
    add("xmlns", "http://www.w3.org/2000/xmlns/");
    add("", defaultUri);
    // Index 2 is the default namespace when a URI is given; otherwise the first user-added entry
    // at index 3 counts as default.
    defaultNamespaceIndex = defaultUri.length() > 0 ? 2 : 3;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object obj) {

    if (obj.getClass() != getClass()) {
      return false;
    }

    NamespaceContext namespaces = (NamespaceContext)obj;

    return prefixes.equals(namespaces.prefixes) && uris.equals(namespaces.uris) && defaultNamespaceIndex == namespaces.defaultNamespaceIndex;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    // Derived only from the fields compared in equals, so equal contexts hash alike.
    return (prefixes.hashCode() ^ uris.hashCode()) + defaultNamespaceIndex;
  }

  /**
   * Merges this namespace context with another.
   * <p>
   * Adds all prefixes with new URI's from specified namespace context;
   * and prefixes with new URI's from this namespace context.
   * @param namespaces another namespace context. If this namespace
   *                   context is null, it is not merged to the new context
   *                   and this namespace context is returned.
   * @return the merged namespace context.
   */
  public NamespaceContext merge(NamespaceContext namespaces) {

    if (namespaces == null) {
      return this;
    }

    if (mergeCache == null) {
      mergeCache = new HashMap();
    }
    else {
      // Results are cached per other context, keyed by its equality and hash.
      NamespaceContext merged = (NamespaceContext)mergeCache.get(namespaces);
      if (merged != null) {
        return merged;
      }
    }
    // The other context's default URI wins only when it declares a non-empty one.
    String uri = namespaces.defaultNamespaceIndex != 2 ? (String)uris.get(2) : (String)namespaces.uris.get(2);
    NamespaceContext newNamespaces = new NamespaceContext(uri);

    for (int i = 3; i < namespaces.uris.size(); i++) {
      String prefix = (String)namespaces.prefixes.get(i);
      uri = (String)namespaces.uris.get(i);
      newNamespaces.add(prefix, uri);
    }

    // Prefixes from this context are added only when the other context does not already define
    // them, so the other context takes precedence.
    for (int i = 3; i < uris.size(); i++) {
      String prefix = (String)prefixes.get(i);
      if (!newNamespaces.prefixes.contains(prefix)) {
        uri = (String)uris.get(i);
        newNamespaces.add(prefix, uri);
      }
    }

    mergeCache.put(namespaces, newNamespaces);

    return newNamespaces;
  }

  /**
   * Adds a namespace prefix and URI to the map.
   *
   * @param prefix
   * @param uri
   * @return this namespace context.
   */
  public NamespaceContext add(String prefix, String uri) {

    // Duplicate prefixes are kept; findPrefix returns the first match, so the earliest entry wins.
    prefixes.add(prefix);
    uris.add(uri);

    return this;
  }


  /**
   * Returns the namespace URI for specified index.
   *
   * @param index
   * @return the uri.
   */
  public String getURI(int index) {
    return (String)uris.get(index);
  }

  /**
   * Returns the index for the specified prefix.
   *
   * @param prefix the prefix.
   * @return the index, or -1 if not found.
   */
  public int findPrefix(String prefix) {
    for (int i = 0; i < prefixes.size(); i++) {
      if (((String)prefixes.get(i)).equals(prefix)) return i;
    }
    return -1;
  }

}
