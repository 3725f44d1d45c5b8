/*
 * Walks an XML document forward through a StAX XMLStreamReader for the data reader above, keeping
 * one ElementInfo node per nesting depth, with elementInfo pointing at the current depth. The
 * child iterators pull events through nextEvent, which moves one level down on each start tag and
 * back up on each end tag. readText and getElementText consume the current element up to its end
 * tag and then move back up themselves. Attribute iterators never move the stream: while one is
 * active, attributeMode makes the text methods return the current attribute value instead of
 * element content. Because the stream only goes forward, callers must read attributes and children
 * in document order.
 */
package app.xmlreader;

import xml.binding.EnumTokenMap;
import xml.binding.XmlException;

import sheet.core.MutableText;

import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

class XmlElementReader
{
  private final XMLStreamReader reader;

  // linked list of child element states
  private class ElementInfo
  {
    /**
     * Each node is created once per depth and then reused for every later sibling at that depth,
     * together with the iterator objects it holds.
     */
    final ElementInfo parent;
    ElementInfo(ElementInfo parent) { this.parent=parent; }
    ElementInfo child = null;

    /**
     * The last event seen at this level, which nextEvent's callers compare against START_ELEMENT.
     */
    int eventType = -1;

    ElementIterator elementIterator = null;
    RawElementIterator rawElementIterator = null;
    /**
     * Cleared when the level is left or its iteration finishes; childElements and rawChildElements
     * require it to be false.
     */
    boolean closing = false;

    AttributeIterator attributeIterator = null;
    RawAttributeIterator rawAttributeIterator = null;
    /**
     * True while an attribute iteration is active on this level; getText, getRawText and readText
     * then return the attribute value instead of reading element text.
     */
    boolean attributeMode = false;

    /**
     * Set false when this level's end tag is consumed, which ends the child-iteration loops;
     * enterElement sets it true again when the node is reused.
     */
    boolean open = true;
  }

  /**
   * The root level; the constructor leaves the stream on the document's first start element.
   */
  private ElementInfo elementInfo = new ElementInfo(null);

  /**
   * Shared by getText and getRawText, so the returned strings are copies taken before the next
   * read.
   */
  private final MutableText textBuffer = new MutableText();

  XmlElementReader(InputStream in,XMLInputFactory factory) throws XmlException
  {
    try
    {
      reader = factory.createXMLStreamReader(in);

      int event = -1;
      // Skips prolog events such as comments, processing instructions and whitespace until the
      // root element's start tag.
      while (true)
      {
        event = reader.next();
        if (event==XMLStreamReader.START_ELEMENT) break;
      }
      elementInfo.eventType = event;
    }
    catch (XMLStreamException ex)
    {
      throw new XmlException(ex);
    }

  }

  void close() throws XmlException
  {
    try
    {
      reader.close();
    }
    catch (XMLStreamException ex)
    {
      throw new XmlException(ex);
    }
  }

  Iterable childElements(EnumTokenMap tokenMap)
  {
    return childElements(tokenMap,null);
  }

  Iterable childElements(EnumTokenMap tokenMap,Enum filter)
  {
    if (elementInfo.closing) throw new AssertionError();

    // The iterator is cached on the level and reset on later calls, so two loops over the same
    // element share one iterator and its position.
    if (elementInfo.elementIterator==null)
      elementInfo.elementIterator = new ElementIterator(elementInfo,tokenMap,filter);
    else
      elementInfo.elementIterator.reset(tokenMap,filter);

    return elementInfo.elementIterator;
  }

  Iterable rawChildElements()
  {
    if (elementInfo.closing) throw new AssertionError();

    if (elementInfo.rawElementIterator==null)
      elementInfo.rawElementIterator = new RawElementIterator(elementInfo);
    else
      elementInfo.rawElementIterator.reset();

    return elementInfo.rawElementIterator;
  }


  Iterable attributes(EnumTokenMap tokenMap)
  {
    return attributes(tokenMap,null);
  }

  Iterable attributes(EnumTokenMap tokenMap,Enum filter)
  {
    // A new attribute iteration cannot start while one is still running on this level. The flag
    // clears when the previous iteration runs out or the element is left.
    if (elementInfo.attributeMode) throw new AssertionError();

    if (elementInfo.attributeIterator==null)
      elementInfo.attributeIterator = new AttributeIterator(elementInfo,tokenMap,filter);
    else
      elementInfo.attributeIterator.reset(tokenMap,filter);

    return elementInfo.attributeIterator;
  }

  Iterable rawAttributes()
  {
    if (elementInfo.attributeMode) throw new AssertionError();

    if (elementInfo.rawAttributeIterator==null)
      elementInfo.rawAttributeIterator = new RawAttributeIterator(elementInfo);
    else
      elementInfo.rawAttributeIterator.reset();

    return elementInfo.rawAttributeIterator;

  }


  String getText() throws XmlException
  {
    // The value at the enum attribute iterator's current index; getRawText uses the raw attribute
    // iterator instead.
    if (elementInfo.attributeMode) return elementInfo.attributeIterator.readValue();
    readText(textBuffer);
    return textBuffer.toString();
  }

  String getRawText() throws XmlException
  {
    if (elementInfo.attributeMode) return elementInfo.rawAttributeIterator.getAttributeValue();
    readText(textBuffer);
    return textBuffer.toString();
  }


  /**
   * Extract the contents of the element as XML text
   * @param relIds a map that receives the relationship IDs found in the element
   * @return a String containing the text
   * @throws XmlException
   */
  String getElementText(Iterator elements,HashMap relIds) throws XmlException
  {
    // namespaces for this element
    HashMap localNamespaces = new HashMap();

    // read the current element name
    String localName = reader.getLocalName();
    String namespaceURI = reader.getNamespaceURI();
    String prefix = reader.getPrefix();

    MutableText sb = new MutableText();

    // write the initial element start tag
    writeStartElement(sb,localNamespaces,relIds);

    // Counts open tags including this one, so the matching end tag brings it to zero. For example,
    // in <a><b/></a> the depth goes 1, 2 at b, 1 at b's end and 0 at a's end, where the loop
    // stops.
    int elementDepth = 1;

    try
    {
      while (reader.hasNext() && elementDepth>0)
      {
        int ev = reader.next();

        // start of an element?
        if (ev==XMLStreamReader.START_ELEMENT)
        {
          ++elementDepth;

          // write the start tag
          writeStartElement(sb,localNamespaces,relIds);
        }

        // text between tags?
        if (ev==XMLStreamReader.CHARACTERS)
        {
          // Text is trimmed and whitespace-only runs are dropped, so "  x " is written as "x" and
          // spacing between inline content is lost.
          String s = reader.getText().trim();

          // lose any whitespace
          if (!s.equals("")) sb.append(escape(s));
        }

        if (ev==XMLStreamReader.END_ELEMENT)
        {
          --elementDepth;

          // write the end element
          String eName = reader.getLocalName();
          String ePrefix = reader.getPrefix();

          // The prefix is added back so the end tag matches the prefixed start tag written by
          // writeStartElement.
          if (ePrefix!=null && ePrefix.length()>0)
            eName = ePrefix+":"+eName;

          sb.append("</"+eName+">");

          if (elementDepth==0)
          {
            // Pops the level, as readText does, so the parent's iterator continues after this
            // element.
            leaveElement(ev);
            break;
          }
        }
      }
    }
    catch (XMLStreamException e)
    {
      // Stream errors are reported to the caller.
      throw new XmlException(e);
    }

    return sb.toString();
  }

  private static String escape(String s)
  {
    // The ampersand is replaced first so the entities produced by the later replacements are not
    // escaped again; "a<b" becomes "a&lt;b".
    return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
  }


  /**
   * Writes the start tag the stream is on. An empty prefix is treated as none, and unprefixed
   * elements get no xmlns declaration.
   */
  void writeStartElement(MutableText sb,HashMap localNamespaces,HashMap relIds)
  {
    String localName = reader.getLocalName();
    String namespaceURI = reader.getNamespaceURI();
    String prefix = reader.getPrefix();

    if (prefix!=null && prefix.length()==0) prefix = null;

    // Cleared per element, so every prefixed start tag carries its own declaration and each tag
    // can stand alone in the output fragment.
    localNamespaces.clear();

    if (prefix!=null)
      localName = prefix+":"+localName;

    sb.append("<"+localName);

    if (prefix!=null)
    {
      // write the namespace declarations 
      sb.append(" xmlns:"+prefix+"=\""+namespaceURI+"\"");

      // remember the namespace for the element
      localNamespaces.put(prefix,namespaceURI);
    }

    // write the attributes
    writeAttributes(sb,localNamespaces,relIds);


    // finish start tag
    sb.append(">");

  }


  /**
   * Copies the current start tag's attributes, declaring any attribute prefix not already declared
   * on this tag.
   */
  void writeAttributes(MutableText sb,HashMap localNamespaces,HashMap relIds)
  {
    int numAttributes = reader.getAttributeCount();
    for (int i = 0; i < numAttributes; i++)
    {
      String attributePrefix = reader.getAttributePrefix(i);

      if (attributePrefix!=null && attributePrefix.length()==0)
        attributePrefix = null;

      String attributeName = reader.getAttributeLocalName(i);
      String attributeValue = reader.getAttributeValue(i);
      String attributeNamespace = reader.getAttributeNamespace(i);

      if (attributePrefix!=null)
      {
        if (!localNamespaces.containsKey(attributePrefix))
          sb.append(" xmlns:"+attributePrefix+"=\""+attributeNamespace+"\"");

        // remember in case any attribute refers to the namespace
        localNamespaces.put(attributePrefix,attributeNamespace);

        // prepend to the attribute name
        attributeName = attributePrefix+":"+attributeName;
      }

      // save the relationship ID for the element 
      if (attributeName.equalsIgnoreCase("r:id"))
        relIds.put(attributeValue,attributeValue);

      // write the attribute
      sb.append(" "+attributeName+"=\""+escape(attributeValue)+"\"");
    }
  }


  /**
   * In attribute mode this only copies the current attribute value, without moving the stream.
   * Otherwise the stream must be on START_ELEMENT. Text, CDATA, space and entity events are joined
   * until the end tag, comments and processing instructions are skipped, and a nested start tag is
   * an error.
   */
  void readText(MutableText sb) throws XmlException
  {

    try
    {
      if (elementInfo.attributeMode)
      {
        String text = elementInfo.attributeIterator.readValue();
        sb.init(text);

        return;
      }

      // The XMLStreamReader on START_ELEMENT ignores any attributes and 
      // reads text bounded only by this element. 

      int nEventType = reader.getEventType();

      if (nEventType!=XMLStreamReader.START_ELEMENT)
        throw new XMLStreamException("parser must be on START_ELEMENT to read next text",reader.getLocation());

      //reset the length
      sb.clear();

      // iterate over events
      while (true)
      {
        int event = reader.next();

        switch (event)
        {
          case XMLStreamReader.START_ELEMENT:
            throw new XMLStreamException("element text content may not contain START_ELEMENT",reader.getLocation());

          case XMLStreamReader.CHARACTERS:
          case XMLStreamReader.CDATA:
          case XMLStreamReader.SPACE:
          case XMLStreamReader.ENTITY_REFERENCE:
            // The character array is shared by the reader and is only valid until the next next()
            // call, so the range is copied at once.
            sb.append(reader.getTextCharacters(),reader.getTextStart(),reader.getTextLength());
            break;

          case XMLStreamReader.PROCESSING_INSTRUCTION:
          case XMLStreamReader.COMMENT:
            break; // skipped

          case XMLStreamReader.END_DOCUMENT:
            throw new XMLStreamException("unexpected end of document when reading element text content",reader.getLocation());

          case XMLStreamReader.END_ELEMENT:

            // Pops the level so the enclosing iterator resumes after this element.
            leaveElement(event);

            return;

          default:
            throw new XMLStreamException("Unexpected event type "+event,reader.getLocation());
        }
      }
    }
    catch (XMLStreamException xmlex)
    {
      throw new XmlException(xmlex);
    }
  }


  /**
   * Returns the level that was current before the event: the parent for a start tag, the closing
   * level for an end tag, and the unchanged level otherwise. Iterators treat a result equal to
   * their own level as an event directly inside it.
   */
  private ElementInfo nextEvent() throws XMLStreamException
  {
    int event = reader.next();

    switch (event)
    {
      case XMLStreamReader.START_ELEMENT:
        return enterElement(event);

      case XMLStreamReader.END_ELEMENT:
        return leaveElement(event);

      default:
        elementInfo.eventType = event;
        return elementInfo;
    }
  }

  /**
   * Records the start event on the current level and moves down to its reusable child node,
   * reopening it.
   */
  private ElementInfo enterElement(int event)
  {
    ElementInfo e = elementInfo;
    elementInfo.eventType = event;

    if (elementInfo.child==null) elementInfo.child = new ElementInfo(elementInfo);

    elementInfo = elementInfo.child;
    elementInfo.open = true;
    return e;
  }

  /**
   * Resets the level's per-element flags before moving up, so the node is clean when reused for
   * the next sibling.
   */
  private ElementInfo leaveElement(int event)
  {
    ElementInfo e = elementInfo;
    elementInfo.open = false;
    elementInfo.eventType = event;
    elementInfo.closing = false;
    elementInfo.attributeMode = false;

    elementInfo = elementInfo.parent;

    return e;
  }

  /**
   * Yields enum tokens of direct children. Children with no token, or not matching the filter, are
   * skipped whole, because nextEvent returns their own level until their end tag. A returned child
   * the caller never reads is skipped the same way on the next hasNext.
   */
  private class ElementIterator implements Iterable,Iterator
  {
    private boolean started;
    private EnumTokenMap tokens;
    private Enum filter;

    private final ElementInfo elementInfo;

    void reset(EnumTokenMap tokens,Enum filter)
    {
      this.started = false;
      this.tokens = tokens;
      this.filter = filter;
    }

    Enum currentToken;

    public boolean hasNext()
    {
      try
      {
        if (!started)
          while
          (
              elementInfo.open
              && (
                  nextEvent()!=elementInfo // we move to our child...
                  || elementInfo.eventType!=XMLStreamReader.START_ELEMENT // to find a start element event
                  || (currentToken = tokens.getToken(reader.getNamespaceURI(),reader.getLocalName()))==null // we have no token
                  || (filter!=null && currentToken!=filter) // we have a token, but its NOT the token we want
                 )
          );

        started = true;
        if (!elementInfo.open) // if we've reached the end of the child, we take it that the child contents have been handled
          elementInfo.closing = false; // setting to false allows us to use the elem again.

        return elementInfo.open;
      }
      catch (XMLStreamException ex)
      {
        throw new UndeclaredThrowableException(new XmlException(ex));
      }
    }

    public Enum next()
    {
      if (!hasNext()) throw new NoSuchElementException();

      // Clearing started makes the next hasNext advance past the element just returned.
      started = false;
      return currentToken;
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    public Iterator iterator()
    {
      return this;
    }

    ElementIterator(ElementInfo elementInfo,EnumTokenMap tokens,Enum filter)
    {
      this.elementInfo = elementInfo;
      reset(tokens,filter);
    }
  }

  /**
   * Same walk as ElementIterator without token lookup; a prefixed name is joined with an
   * underscore, so w:p is returned as w_p.
   */
  private class RawElementIterator implements Iterable,Iterator
  {
    private boolean started;

    private final ElementInfo elementInfo;

    void reset()
    {
      this.started = false;
    }

    String currentName;

    public boolean hasNext()
    {
      try
      {
        if (!started)
        {
          while
          (
              elementInfo.open
              && (
                  nextEvent()!=elementInfo // we move to our child...
                  || elementInfo.eventType!=XMLStreamReader.START_ELEMENT // to find a start element event
                  || (currentName = reader.getLocalName())==null // we have no name
                 )
          );

          String prefix = reader.getPrefix();
          if (prefix!=null && prefix.length()>0) currentName = prefix+"_"+currentName;
        }

        started = true;
        if (!elementInfo.open) // if we've reached the end of the child, we take it that the child contents have been handled
          elementInfo.closing = false; // setting to false allows us to use the elem again.

        return elementInfo.open;
      }
      catch (XMLStreamException ex)
      {
        throw new UndeclaredThrowableException(new XmlException(ex));
      }
    }

    public String next()
    {
      if (!hasNext()) throw new NoSuchElementException();

      started = false;
      return currentName;
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    public Iterator iterator()
    {
      return this;
    }

    RawElementIterator(ElementInfo elementInfo)
    {
      this.elementInfo = elementInfo;
      reset();
    }
  }

  /**
   * Scans the current start tag's attributes by index without moving the stream, so it must run
   * before the element's children are iterated. Entries with no token, or not matching the filter,
   * are skipped.
   */
  private class AttributeIterator implements Iterable,Iterator
  {
    private boolean searched;
    private int attributeIndex;
    private EnumTokenMap tokens;
    private Enum filter;

    private final ElementInfo elementInfo;

    Enum currentToken;

    void reset(EnumTokenMap tokens,Enum filter)
    {
      this.searched = false;
      // Switches the text methods to attribute values for as long as this iteration runs.
      elementInfo.attributeMode = true;

      this.tokens = tokens;
      this.filter = filter;

      attributeIndex = -1;
      currentToken = null;
    }

    String readValue()
    {
      return reader.getAttributeValue(attributeIndex);
    }

    public boolean hasNext()
    {
      if (!searched)
      {
        currentToken = null;
        // while (more attributes) 
        while
        (
          ++attributeIndex<reader.getAttributeCount()
          && (
              (currentToken = tokens.getToken(reader.getAttributeNamespace(attributeIndex),reader.getAttributeLocalName(attributeIndex)))==null
              || (filter!=null && currentToken!=filter) // we have a token, but its NOT the token we want
             )
        );
        // If the last attribute had a token that failed the filter, currentToken is still set when
        // the index runs past the end, so it is cleared here.
        if (attributeIndex>=reader.getAttributeCount()) currentToken = null;
        searched = true;
      }

      // Running out of attributes ends attribute mode, so the text methods read element content
      // again.
      if (currentToken==null) elementInfo.attributeMode = false;

      return elementInfo.attributeMode;
    }

    public Enum next()
    {
      if (!hasNext()) throw new NoSuchElementException();

      searched = false;
      return currentToken;
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    public Iterator iterator()
    {
      return this;
    }

    AttributeIterator(ElementInfo elementInfo,EnumTokenMap tokens,Enum filter)
    {
      this.elementInfo = elementInfo;
      reset(tokens,filter);
    }

  }


  /**
   * Like AttributeIterator but returns local names without tokens or filtering; getRawText reads
   * the value at its current index.
   */
  private class RawAttributeIterator implements Iterable,Iterator
  {
    protected boolean started;
    ElementInfo elementInfo;
    int attributeIndex;
    String currentName;

    void reset()
    {
      elementInfo.attributeMode = true;
      started = false;

      attributeIndex = -1;
      currentName = null;
    }

    public boolean hasNext()
    {
      if (!started)
      {
        currentName = null;
        // while (more attributes)
        while
        (
          ++attributeIndex<reader.getAttributeCount()
          && (currentName = reader.getAttributeLocalName(attributeIndex))==null
        );
        started = true;
      }

      // A null name means the index ran past the last attribute, which also ends attribute mode.
      if (currentName==null) elementInfo.attributeMode = false;

      return elementInfo.attributeMode;
    }

    public String next()
    {
      if (!hasNext()) throw new NoSuchElementException();

      started = false;
      return currentName;
    }

    public Iterator iterator()
    {
      return this;
    }

    String getAttributeValue()
    {
      return reader.getAttributeValue(attributeIndex);
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    RawAttributeIterator(ElementInfo elementInfo)
    {
      this.elementInfo = elementInfo;
      reset();
    }
  }

}
