package xml.binding;

import app.xmlreader.XmlDataReader;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;

/**
 * A factory for XmlReader objects.
 */
public class XmlReaderFactory {

  /**
   * Creates a empty factory instance.
   *
   */
  public XmlReaderFactory () {

  }

  /**
   * Creates a new XML factory.
   *
   */
  private XMLInputFactory newFactory() {
    XMLInputFactory xf;
    try {
      xf = XMLInputFactory.newInstance();
    }
    catch (Throwable e) {
      // Falls back to loading the factory through this class's loader when the default lookup
      // fails, for example under a different context class loader.
      xf = XMLInputFactory.newInstance("javax.xml.stream.XMLInputFactory", getClass().getClassLoader());
    }
    // do not resolve external entities
    try {
      // External entities are disabled so parsed input cannot pull in outside resources;
      // implementations that reject the property are used unchanged.
      xf.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }
    catch (IllegalArgumentException e) {
      // property not supported by this implementation
    }
    return xf;
  }

  /**
   * Creates a xml reader for the xml stream.
   *
   * @param namespaces the namespaces.
   * @param elementTokenType   the element token type.
   * @param attributeTokenType the attribute token type.
   * @param inputStream        the input stream.
   * @return the new xml reader.
   * @throws XmlException
   */
  public <E extends Enum<E>, A extends Enum<A>> XmlReader<E, A> createXMLReader(NamespaceContext namespaces, Class<E> elementTokenType, Class<A> attributeTokenType, InputStream inputStream) throws XmlException {

    // Create an enum token map for the elements and attributes.
    EnumTokenMap elementMap = this.getTokenMap(elementTokenType,    namespaces, false);
    EnumTokenMap attributeMap = this.getTokenMap(attributeTokenType, namespaces, true);

    // Create a xml reader factory.
    XMLInputFactory factory = this.newFactory();

    // Return a xml data reader for the parameters.
    return new XmlDataReader<E, A>(this, elementMap, attributeMap, inputStream, factory, namespaces);

  }

  /**
   * Builds a token map for the specified namespaces and token type.
   *
   * @param tokenType  the token type.
   * @param namespaces the namespaces.
   * @param attribute  is a token type deriving from attribute.
   * @return the token map.
   */
  public EnumTokenMap getTokenMap(Class tokenType, NamespaceContext namespaces, boolean attribute) {
    return new EnumTokenMap(tokenType, namespaces, attribute);
  }

}
