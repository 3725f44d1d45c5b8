/*
 * Static helpers for reading package XML. parseXML strips any byte order mark through
 * EncodingDetectingStream and builds a namespace-aware DOM with external entities and external DTD
 * loading switched off. The other methods take children, attributes and text from that DOM and
 * convert them to numbers, booleans or Calendar values. getValue resolves entity references from a
 * small table built once in the static block. One DocumentBuilderFactory is created lazily and
 * shared by every parse, and a last overload reads an attribute through an XmlReader instead of
 * the DOM.
 */
package ooxml.opc;

import xml.binding.XmlException;

import xml.binding.XmlReader;

import sheet.core.XmlEscaper;
import sheet.core.SharedContext;
import sheet.core.RangeParser;
import sheet.core.MutableText;
import sheet.core.StringParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DomUtil {
	/**
	 * Maps each entity form in the first row of entityPairs to the text in the same column of the
	 * second row; getValue looks entity reference nodes up here.
	 */
	private static Hashtable entityMap;
	/**
	 * Created on the first parse and then reused, with its settings applied again on each call.
	 */
	static DocumentBuilderFactory factory = null;

	/**
	 * Two parallel rows: row 0 holds the entity forms and row 1 the replacement at the same index,
	 * so both rows must keep the same length and order.
	 */
	private final static String entityPairs[][] = { { "&amp;", "&lt;", "&gt;", "&quot;",
			"&#RE;", "&#RS;" },
			{ "&", "<", ">", "\"", "\r", "\n" } };

	static {
		entityMap = new Hashtable();
		for (int i = 0; i < entityPairs[0].length; i++)
			entityMap.put(entityPairs[0][i], entityPairs[1][i]);
	}

	public static Document parseXML(InputStream in) throws SAXException,
			IOException, ParserConfigurationException {
		// A null stream gives a null document rather than an exception.
		if (in == null) {
			return null;
		}
		// Peeks at up to four bytes and keeps every byte that is not part of a byte order mark for
		// the parser; utf-8 is used when no mark is found.
		EncodingDetectingStream em = new EncodingDetectingStream(in, "utf-8");
		// consumes a byte order mark, if any
		String encoding = em.getEncoding();

		return parseXML(em, encoding);
	}

	public static Document parseXML(InputStream in, String encoding)
			throws SAXException, IOException, ParserConfigurationException {
		// Only the creation of the shared factory is guarded by the class lock.
		synchronized (DomUtil.class) {
			if (factory == null) {
				factory = DocumentBuilderFactory.newInstance();
			}
		}
		factory.setNamespaceAware(true);
		factory.setValidating(false);
		factory.setIgnoringElementContentWhitespace(true);
		// Stops the parser from fetching external entities and DTDs; a parser without these
		// features throws ParserConfigurationException, which is ignored so parsing still goes
		// ahead.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// the parser does not support these features
		}
		DocumentBuilder db = factory.newDocumentBuilder();
		// The bytes are decoded by a Reader with the given encoding, so an encoding declared
		// inside the XML does not decide the decoding.
		return db.parse(new InputSource(new BufferedReader(
				new InputStreamReader(in, encoding))));
	}

	/**
	 * Returns the first direct child element whose qualified name, prefix included, equals
	 * tagName, or null; deeper descendants are not searched.
	 */
	public static Element getChildNodeByTagName(Element parent, String tagName) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node childNode = children.item(i);
			if (childNode instanceof Element) {
				if (tagName.equals(childNode.getNodeName())) {
					return (Element) childNode;
				}
			}
		}
		return null;
	}

	/**
	 * Same search but by local name, so a prefixed child such as x:row matches "row"; this relies
	 * on a namespace-aware DOM, where getLocalName is set.
	 */
	public static Element getElementByLocalName(Element parent, String tagName) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node childNode = children.item(i);
			if (childNode instanceof Element) {
				if (tagName.equals(childNode.getLocalName())) {
					return (Element) childNode;
				}
			}
		}
		return null;
	}

	/**
	 * Collects every direct child element with the given tag name into a Vector-backed NodeList;
	 * when the parent has no children at all, the parent's own empty child list is returned.
	 */
	public static NodeList getChildNodesByTagName(Element parent, String tagName) {
		NodeList children = parent.getChildNodes();

		int len = children.getLength();
		if (len > 0) {
			class nodeListImpl implements NodeList {

				Vector items = new Vector(len);

				public int getLength() {
					return items.size();
				}

				public Node item(int i) {
					return ((Node) items.elementAt(i));
				}

				public void addItem(Node n) {
					items.addElement(n);
				}
			}
			nodeListImpl nli = new nodeListImpl();

			for (int i = 0; i < len; i++) {
				if (children.item(i) instanceof Element) {
					Element childNode = (Element) children.item(i);
					if (childNode.getTagName().equals(tagName)) {
						nli.addItem(childNode);
					}
				}
			}
			return nli;

		} else {
			return children;
		}
	}

	/**
	 * A null element counts as having no attribute.
	 */
	public static boolean hasAttribute(Element node, String attname) {
		if (node == null) {
			return false;
		}

		return node.getAttributeNode(attname) == null ? false : true;
	}

	public static boolean hasAttributeNS(Element node, String attname, String uri) {
		return node.getAttributeNodeNS(uri, attname) == null ? false : true;

	}

	/**
	 * Returns null, not an empty string, when the attribute is absent.
	 */
	public static String getAttribute(Element node, String attname) {
		Attr att = node.getAttributeNode(attname);

		return att == null ? null : att.getValue();

	}

	public static String getAttributeNS(Element node, String attname, String uri) {
		Attr att = node.getAttributeNodeNS(uri, attname);

		return att == null ? null : att.getValue();

	}

	/**
	 * A missing attribute reaches Double.parseDouble as null and throws NullPointerException;
	 * non-numeric text throws NumberFormatException.
	 */
	public static double getAttributeAsDouble(Element node, String attname) {
		String value = getAttribute(node, attname);

		return Double.parseDouble(value);
	}

	public static short getAttributeAsHexShort(Element node, String attname) {
		String value = getAttribute(node, attname);

		// The cast keeps only the low 16 bits of the int getHexInt returns, so an int of 0xFFFF
		// comes back as -1.
		return (short) RangeParser.getHexInt(value);
	}

	public static int getAttributeAsInt(Element node, String attname) {
		String value = getAttribute(node, attname);

		// Integer.parseInt throws NumberFormatException for a missing attribute as well as for
		// non-numeric text.
		return Integer.parseInt(value);
	}

	public static long getAttributeAsLong(Element node, String attname) {
		String value = getAttribute(node, attname);

		return Long.parseLong(value);
	}

	public static boolean getAttributeAsBoolean(Element node, String attname) {
		String value = getAttribute(node, attname);

		// Only "1" and "true" in any case count as true; "0", "false", other text or a missing
		// attribute give false.
		return (value != null && (value.equalsIgnoreCase("1") || value
				.equalsIgnoreCase("true")));
	}

	public static double getValueAsDouble(Node valTag) {
		String value = DomUtil.getValue(valTag);
		return Double.parseDouble(value);
	}

	/**
	 * Takes the first text or CDATA child as the value and stops there. Entity reference children
	 * met before it are replaced from entityMap, a later one overwriting an earlier one, and
	 * unknown entities are ignored. Child elements are skipped, so only direct text is read, and
	 * the chosen text then goes through XmlEscaper.unescapeString.
	 */
	public static String getValue(Node node) {

		if (node == null) {
			return null;
		}

		String value = "";

		NodeList nl = node.getChildNodes();
		int len = nl.getLength();
		for (int i = 0; i < len; i++) {
			Node elem = nl.item(i);
			short type = elem.getNodeType();
			if (type == Node.TEXT_NODE) {
				value = elem.getNodeValue();
				break;
			} else if (type == Node.CDATA_SECTION_NODE) {
				value = elem.getNodeValue();
				break;
			} else if (type == Node.ENTITY_REFERENCE_NODE) {
				String wholeEntity = "&" + elem.getNodeName() + ";";
				String replacement = (String) entityMap.get(wholeEntity);
				if (replacement != null) {
					value = replacement;
				}
			}
		}

		if (value == null) {
			return null;
		}

		value = XmlEscaper.unescapeString(value);

		return value;
	}

	/*
	 * to get attribute as date
	 */

	public static Calendar getAttributeAsDate(Element node, String attname) {
		String value = getAttribute(node, attname);
		return getStringAsDate(value);
	}

	/**
	 * Parses the fixed layout YYYY-MM-DDThh:mm:ss, reporting a wrong separator with
	 * IllegalArgumentException and a number out of range with AssertionError, and returns a
	 * Calendar in the default time zone.
	 */
	public static Calendar getStringAsDate(String value) {

		// quick test
		if (value == null || value.length() == 0) {
			// Null or empty input yields null rather than an exception.
			return null;
		}

		// construct a text
		MutableText text = new MutableText(value);
		MutableText m_temp = new MutableText();
		// Reused for every field: each init points it at the next substring, and clipInt leaves
		// the number in m_nInt.
		StringParser m_parser3 = new StringParser((SharedContext) null);

		// must be length 19
		if (!(text.m_nLength == 19)) {
			// Any other length is rejected before a field is read, so a trailing Z or fractional
			// seconds make the value fail.
			throw new IllegalArgumentException();
		}

		// get year first
		int year = -1;
		m_temp.init(text.substring(0, 4));
		m_parser3.init(m_temp);
		m_parser3.clipInt();
		year = m_parser3.m_nInt;
		if (!(year >= 0)) {
			throw new AssertionError();
		}

		// remove separator
		m_temp.init(text.substring(4, 5));
		if (!(m_temp.getChar(0) == '-')) {
			throw new IllegalArgumentException();
		}

		// get month
		int month = -1;
		m_temp.init(text.substring(5, 7));
		m_parser3.init(m_temp);
		m_parser3.clipInt();
		month = m_parser3.m_nInt;
		if (!(1 <= month)) {
			throw new AssertionError();
		}
		if (!(month <= 12)) {
			throw new AssertionError();
		}

		// Calendar months count from zero, so a month field of 03 becomes 2.
		month -= 1;

		// remove separator
		m_temp.init(text.substring(7, 8));
		if (!(m_temp.getChar(0) == '-')) {
			throw new IllegalArgumentException();
		}

		// get day
		int day = -1;
		m_temp.init(text.substring(8, 10));
		m_parser3.init(m_temp);
		m_parser3.clipInt();
		day = m_parser3.m_nInt;
		if (!(day >= 0)) {
			throw new AssertionError();
		}

		// remove separator
		m_temp.init(text.substring(10, 11));
		if (!(m_temp.getChar(0) == 'T')) {
			throw new IllegalArgumentException();
		}

		// get hour
		int hour = -1;
		m_temp.init(text.substring(11, 13));
		m_parser3.init(m_temp);
		m_parser3.clipInt();
		hour = m_parser3.m_nInt;
		if (!(hour >= 0)) {
			throw new AssertionError();
		}

		// remove separator
		m_temp.init(text.substring(13, 14));
		if (!(m_temp.getChar(0) == ':')) {
			throw new IllegalArgumentException();
		}

		// get minute
		int minute = -1;
		m_temp.init(text.substring(14, 16));
		m_parser3.init(m_temp);
		m_parser3.clipInt();
		minute = m_parser3.m_nInt;
		if (!(minute >= 0)) {
			throw new AssertionError();
		}

		// remove separator
		m_temp.init(text.substring(16, 17));
		if (!(m_temp.getChar(0) == ':')) {
			throw new IllegalArgumentException();
		}

		// get second
		int second = -1;
		m_temp.init(text.substring(17, 19));
		m_parser3.init(m_temp);
		m_parser3.clipInt();
		second = m_parser3.m_nInt;
		if (!(second >= 0)) {
			throw new AssertionError();
		}

		Calendar date = Calendar.getInstance();

		// Calendar is lenient by default, so a day or hour that passes the checks above but
		// exceeds its field rolls into the next one; day 32 of month 01 lands in the following
		// month.
		date.set(year, month, day, hour, minute, second);

		return date;

	}

	/**
	 * Only the first item returned by attributes(attr) is looked at; it must be the same enum
	 * constant as attr, and the reader's current text is then returned as the value, or null when
	 * there is no item.
	 */
	public static String getAttribute(XmlReader rdr, Enum attr) throws XmlException {

		@SuppressWarnings("unchecked")
		Iterator it = rdr.attributes(attr).iterator();
		if (it.hasNext()) {
			Enum a = (Enum) it.next();
			if (!(a == attr)) {
				throw new AssertionError();
			}
			return rdr.getText();
		} else {
			return null;
		}
	}

}
