/*
 * Fills a SheetCache from the record rows of an XML pivot cache. readRows checks the records
 * element's count against the cache's record count, then passes each r element to readRow. readRow
 * maps each child element, in order, to the next cache field and builds an item from its tag: x
 * picks a shared item by index, n, s, d, b and m make number, string, date, boolean and blank
 * items, and e makes an error value looked up through the registry. A missing required attribute
 * or an unknown tag raises FileException.
 */
package pivot;

import ooxml.opc.DomUtil;
import sheet.core.FileException;

import java.io.IOException;
import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlRowReader
{
    CacheRegistry source;

    XmlRowReader(CacheRegistry source)
    {
        this.source = source;
    }

    protected SheetCache readRows(SheetCache cache, Element recordsNode) throws FileException, IOException
    {
        if (cache == null)
            throw new AssertionError();
        // An absent count stays -1, which passes the equality check only if the cache also reports
        // -1, and then fails below as a FileException.
        int count = -1;
        if (DomUtil.hasAttribute(recordsNode, "count"))
            count = DomUtil.getAttributeAsInt(recordsNode, "count");
        if (count != cache.getRecordCount())
            throw new AssertionError();
        if (count < 0)
            throw new FileException();

        NodeList nodeList = DomUtil.getChildNodesByTagName(recordsNode, "r");
        if (nodeList != null)
        {
            for (int i = 0; i < nodeList.getLength(); ++i)
            {
                readRow(cache, (Element) nodeList.item(i));
            }
        }
        return cache;
    }

    private void readRow(SheetCache cache, Element nodeRow) throws FileException, IOException
    {
        int i = 0;
        // getChildNodes also returns text nodes, but only Elements advance the field index i, so
        // whitespace between tags does not shift fields.
        NodeList nodeList = nodeRow.getChildNodes();
        for (int j = 0; j < nodeList.getLength(); ++j)
        {
            Node node = nodeList.item(j);
            if (node instanceof Element)
            {
                Element element = (Element) node;
                CacheField cacheField = cache.getItem(i++);
                CacheItem item = null;
                if ("x".equals(node.getNodeName()))
                {
                    // A missing v stays -1 and is rejected; any value of 0 or more goes to
                    // getCacheItem.
                    int index = -1;
                    if (DomUtil.hasAttribute(element, "v") == true)
                        index = DomUtil.getAttributeAsInt(element, "v");
                    if (index < 0)
                        throw new FileException();
                    item = cacheField.getCacheItem(index);
                }

                else if ("n".equals(node.getNodeName()))
                {
                    // NaN marks a missing v, and a v that parses to NaN is rejected the same way.
                    double value = Double.NaN;
                    if (DomUtil.hasAttribute(element, "v") == true)
                        value = DomUtil.getAttributeAsDouble(element, "v");
                    if(Double.isNaN(value))
                        throw new FileException();
                    item = cacheField.makeNumber(value);
                }

                else if ("s".equals(node.getNodeName()))
                {
                    String value = null;
                    if (DomUtil.hasAttribute(element, "v") == true)
                        value = DomUtil.getAttribute(element, "v");
                    if (null == value)
                        throw new FileException();
                    item = cacheField.makeString(value);

                }

                else if ("d".equals(node.getNodeName()))
                {
                    Calendar dateTime = null;
                    if (DomUtil.hasAttribute(element, "v") == true)
                        dateTime = DomUtil.getAttributeAsDate(element, "v");
                    if (dateTime == null)
                        throw new FileException();
                    item = cacheField.makeDate(dateTime);
                }

                else if ("b".equals(node.getNodeName()))
                {
                    // Unlike the other valued tags, a missing v is accepted here and gives false.
                    boolean value = false;
                    if (DomUtil.hasAttribute(element, "v") == true)
                        value = DomUtil.getAttributeAsBoolean(element, "v");
                    item = cacheField.makeBoolean(value);

                }

                else if ("m".equals(node.getNodeName()))
                {
                    item = cacheField.makeBlank();
                }

                else if ("e".equals(node.getNodeName()))
                {
                    String value = null;
                    if (DomUtil.hasAttribute(element, "v") == true)
                        value = DomUtil.getAttribute(element, "v");
                    if (null == value)
                        throw new FileException();
                    // The registry maps the error text to a sheet error value before the item is
                    // made.
                    item = cacheField.makeError(source.getSheetErrorValue(value));
                }
                // Reached when the tag matched none of the seven known names.
                if (item == null)
                    throw new FileException();
                cacheField.setItem(item);
            }
        }
    }
}
