/*
 * Adapts an XmlElementReader to the XmlReader interface. Two EnumTokenMap instances turn child
 * element and attribute names into enum tokens, and typed getters turn the current element's or
 * attribute's text into strings, ints, doubles, booleans, GUIDs and Calendars. All readers derived
 * through getSubReader share one element reader, and so one position in the stream; only the
 * reader built from an InputStream closes it. The typed getters read through the shared buffer and
 * parser fields, so each call overwrites the text held by the previous one.
 */
package app.xmlreader;

import xml.binding.EnumTokenMap;
import xml.binding.NamespaceContext;
import xml.binding.XmlException;
import xml.binding.XmlReader;
import xml.binding.XmlReaderFactory;

import sheet.core.Guid;
import sheet.core.MutableText;
import sheet.core.SharedContext;
import sheet.core.StringParser;
import sheet.core.XmlEscaper;

import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.stream.XMLInputFactory;

public final class XmlDataReader<E extends Enum<E>, A extends Enum<A>> implements XmlReader<E, A>
{
  private final XmlReaderFactory source;
  private final EnumTokenMap childTag,attributeTag;
  private final XmlElementReader elementReader;

  /**
   * True only for the instance that created the element reader; close() on a sub-reader leaves the
   * shared stream open.
   */
  private final boolean ownsReader;

  /**
   * Scratch text for the typed getters; its content is valid only until the next getter call.
   */
  private final MutableText buffer = new MutableText();

  // reuse this!
  private StringParser parser = new StringParser((SharedContext) null);

  private NamespaceContext namespaceContext;

  public XmlDataReader(XmlReaderFactory source,EnumTokenMap childTag,EnumTokenMap attributeTag,InputStream in,XMLInputFactory factory,NamespaceContext namespaceContext) throws XmlException
  {
    this(source,childTag,attributeTag,new XmlElementReader(in,factory),true,namespaceContext);
  }



  private XmlDataReader(XmlReaderFactory source,EnumTokenMap childTag,EnumTokenMap attributeTag,XmlElementReader elementReader,boolean ownsReader,NamespaceContext namespaceContext)
  {
    // The attribute map must report attribute tokens and the child map must not, otherwise
    // construction fails with AssertionError.
    if (!attributeTag.isAttributeToken() || childTag.isAttributeToken()) throw new AssertionError();

    this.source = source;
    this.childTag = childTag;
    this.attributeTag = attributeTag;
    this.elementReader = elementReader;
    this.ownsReader = ownsReader;
    this.namespaceContext = namespaceContext;
  }

  public <E2 extends Enum<E2>, A2 extends Enum<A2>> XmlReader<E2, A2> getSubReader(NamespaceContext nc,Class<E2> childClass,Class<A2> attributeClass) throws XmlException
  {
    // The caller's context is merged into this reader's, and both new token maps are built from
    // the merged result, so prefixes declared in outer scopes can still be resolved.
    nc = namespaceContext.merge(nc);

    // Passes the same element reader with ownsReader false, so the sub-reader continues from the
    // current stream position and its close() does nothing.
    return new XmlDataReader<E2, A2>
    (
      source,source.getTokenMap(childClass,nc,false),source.getTokenMap(attributeClass,nc,true),
      elementReader,false,nc
    );
  }

  public void close() throws XmlException
  {
    if (ownsReader) elementReader.close();
  }

  public Iterable<E> childElements()
  {
    return elementReader.childElements(childTag);
  }

  public Iterable rawChildElements()
  {
    return elementReader.rawChildElements();
  }

  public Iterable<E> childElements(Enum filter)
  {
    return elementReader.childElements(childTag,filter);
  }

  public Iterable<A> attributes()
  {
    return elementReader.attributes(attributeTag);
  }
  public Iterable rawAttributes()
  {
    return elementReader.rawAttributes();
  }

  public Iterable<A> attributes(Enum filter)
  {
    return elementReader.attributes(attributeTag,filter);
  }

  public String getText() throws XmlException
  {
    // Entity text in the value read by the element reader is unescaped here; getRawText returns
    // the value unchanged.
    return XmlEscaper.unescapeString(elementReader.getText());
  }

  public String getRawText() throws XmlException
  {
    return elementReader.getRawText();
  }

  public String getElementText(Iterator iterator,HashMap relIds) throws XmlException
  {
    return elementReader.getElementText(iterator,relIds);
  }

  public void getText(MutableText buffer) throws XmlException
  {
    elementReader.readText(buffer);
    // Unescaping happens in place, in the caller's buffer, after the text has been read into it.
    escaper.unescapeCharBuffer(buffer);
  }

  public int getInt() throws XmlException,NumberFormatException
  {
    elementReader.readText(buffer);
    parser.init(buffer);
    // clipInt reports whether the text parsed as an integer; when it succeeds the value is left in
    // m_nInt.
    if (!parser.clipInt()) throw new NumberFormatException();
    return parser.m_nInt;
  }

  public double getDouble() throws XmlException,NumberFormatException
  {
    return Double.parseDouble(elementReader.getText());
  }

  public boolean getBoolean() throws XmlException
  {
    elementReader.readText(buffer);
    // A single character counts as true only if it is '1', so "0" and "t" both yield false.
    if (buffer.length()==1) return buffer.charAt(0)=='1';
    // This is an exact, case-sensitive match. Other text is tried as an integer and is true only
    // when it equals 1, so non-numeric text gives false rather than an exception.
    if (buffer.equals("true")) return true;
    parser.init(buffer);
    return parser.clipInt() && parser.m_nInt==1;
  }

  private final XmlEscaper escaper = new XmlEscaper();

  public Guid getGUID() throws XmlException
  {
    elementReader.readText(buffer);
    try
    {
      return new Guid(buffer.toString());
    }
    catch (Exception e)
    {
      // Any exception from the Guid constructor, including a parse failure, reaches the caller as
      // XmlException.
      throw new XmlException(e);
    }
  }

  public Calendar getDate() throws XmlException,IllegalArgumentException
  {
    // Each fixed-width field is copied into temp and parsed there, so the shared buffer keeps the
    // whole value for the later substrings.
    MutableText temp = new MutableText();

    // ISO 8601 "yyyy-mm-ddThh:mm:ss"
    // regex: ^(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})$

    elementReader.readText(buffer);
    // Only the 19-character form without fraction or zone suffix is accepted; any other length is
    // rejected before any field is parsed.
    if (buffer.length()!=19) throw new IllegalArgumentException();

    temp.init(buffer.substring(0,4));
    parser.init(temp);
    parser.clipInt();
    int y = parser.m_nInt;
    if (y<0) throw new AssertionError();

    temp.init(buffer.substring(4,5));
    // Separators are checked at offsets 4, 7, 10, 13 and 16; a wrong character there gives
    // IllegalArgumentException.
    if (temp.getChar(0)!='-') throw new IllegalArgumentException();

    temp.init(buffer.substring(5,7));
    parser.init(temp);
    parser.clipInt();
    int m = parser.m_nInt;
    if (m<1) throw new AssertionError();
    if (m>12) throw new AssertionError();
    // Calendar months are zero-based, so a month field of 03 becomes 2.
    --m;

    temp.init(buffer.substring(7,8));
    if (temp.getChar(0)!='-') throw new IllegalArgumentException();

    temp.init(buffer.substring(8,10));
    parser.init(temp);
    parser.clipInt();
    int d = parser.m_nInt;
    if (d<0) throw new AssertionError();

    temp.init(buffer.substring(10,11));
    if (temp.getChar(0)!='T') throw new IllegalArgumentException();

    temp.init(buffer.substring(11,13));
    parser.init(temp);
    parser.clipInt();
    int hr = parser.m_nInt;
    if (hr<0) throw new AssertionError();

    temp.init(buffer.substring(13,14));
    if (temp.getChar(0)!=':') throw new IllegalArgumentException();

    temp.init(buffer.substring(14,16));
    parser.init(temp);
    parser.clipInt();
    int mn = parser.m_nInt;
    if (mn<0) throw new AssertionError();

    temp.init(buffer.substring(16,17));
    if (temp.getChar(0)!=':') throw new IllegalArgumentException();

    temp.init(buffer.substring(17,19));
    parser.init(temp);
    parser.clipInt();
    int s = parser.m_nInt;
    if (s<0) throw new AssertionError();

    // getInstance starts from the current moment in the default time zone; set() replaces the six
    // fields but leaves the milliseconds as they were.
    Calendar c = Calendar.getInstance();

    c.set(y,m,d,hr,mn,s);

    return c;
  }
}
