package xml.binding;

import sheet.core.MutableText;
import sheet.core.Guid;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Interface for XML reading. E is the enum of the element tokens, A that of the attribute tokens.
 */
public interface XmlReader<E extends Enum<E>, A extends Enum<A>> {

  public <E2 extends Enum<E2>, A2 extends Enum<A2>> XmlReader<E2, A2> getSubReader(NamespaceContext namespaces, Class<E2> elementTokenType, Class<A2> attributeTokenType)  throws XmlException;
  public void close() throws XmlException;

  /**
   * The token argument presumably ends the iteration when that element is met; the shown code does
   * not define it.
   */
  public Iterable<E> childElements();
  public Iterable<E> childElements(Enum terminalToken);

  public Iterable<A> attributes();
  public Iterable<A> attributes(Enum terminalToken);

  public String getText() throws XmlException;

  /**
   * Appends the text in this node to the specified mutable text.
   *
   * @param text the text.
   */
  public void getText(MutableText text) throws XmlException;

  public int getInt()  throws XmlException, NumberFormatException;
  public double getDouble()  throws XmlException, NumberFormatException;

  public boolean getBoolean() throws XmlException;

  public Guid getGUID() throws XmlException;

  public Calendar getDate() throws XmlException, IllegalArgumentException;

  public Iterable rawChildElements();

  public Iterable rawAttributes();

  public String getRawText() throws XmlException;

  /**
   * Returns the string value of the element in this node.
   *
   * @param path      the list of names which are used to step down
   *                  the tree to find the element nodes whose text
   *                  is to be appended.
   *                  <p>
   * @param relIds    the map that receives the relationship IDs found in the element.
   *                  <p>
   * @return          the value of the element.
   *                  <p>
   * @throws XmlException
   */
  public String getElementText(Iterator path, HashMap relIds) throws XmlException;

}
