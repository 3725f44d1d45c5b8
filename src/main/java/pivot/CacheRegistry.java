package pivot;

import app.sheet.CellRange2;
import app.sheet.CellRange4;
import app.sheet.DataCache;
import app.sheet.DefinedName;
import app.sheet.FormulaException;
import app.sheet.Sheet;
import app.sheet.StyleReader;
import app.sheet.Workbook;
import app.sheet.WorkbookReader;

import ooxml.opc.DomUtil;
import ooxml.opc.RelationSet;

import sheet.core.FileException;
import sheet.core.SheetException;
import sheet.core.TypedError;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads pivot cache definitions and keeps track of the pivot caches of a workbook.
 */
public class CacheRegistry {

    /**
     * Reference to the style reader we are using.  This is necessary to grab references to DXFs
     */
    private final StyleReader styleReader;

    /**
     * Reference to the workbook we belong to.  This is necessary for sheet source stuff.
     */
    private final Workbook workbook;

    /**
     * Pivot caches keyed by the string form of their ID
     */
    private final Map caches = new HashMap();

    /**
     * CacheRegistry constructor
     *
     * @param styleReader sheet format style reader
     * @param workbook sheet format workbook reference
     */
    public CacheRegistry(StyleReader styleReader, Workbook workbook) {

        this.styleReader = styleReader;
        this.workbook = workbook;
    }

    /**
     * Add a SheetCache to this cache registry
     *
     * @param id key of the SheetCache to be added
     * @param cache the SheetCache to be added to the registry
     */
    public void add(int id, SheetCache cache) {

        // IDs are stored under their decimal string form, so 7 and "7" refer to the same entry. A
        // second add under an ID already present fails with an AssertionError rather than
        // replacing the first cache.
        if (caches.containsKey(String.valueOf(id))) {
            throw new AssertionError();
        }

        caches.put(String.valueOf(id), cache);
    }

    /**
     * Remove a SheetCache from this cache registry
     *
     * @param id key of the SheetCache to be removed
     */
    public void removeCache(int id) {

        // Removing an ID that was never added, or was already removed, fails with an
        // AssertionError instead of being ignored.
        if (!caches.containsKey(String.valueOf(id))) {
            throw new AssertionError();
        }

        caches.remove(String.valueOf(id));
    }

    /**
     * Grab a SheetCache by ID
     *
     * @param id key of the SheetCache to grab
     * @return the requested SheetCache
     */
    SheetCache getCache(int id) {

        // Returns null when no cache was added under this ID. The cast relies on add being the
        // only way entries get into the map.
        return (SheetCache) caches.get(String.valueOf(id));
    }

    /**
     * Read this SheetCache if an element has been passed in.
     *
     * @param cache SheetCache instance which we'll initialize
     * @param element XML element container for pivot cache if there is one
     * @param relationSet reference to the relationship set for the part our pivot cache lives in
     * @param pkg package that holds the parts, including the cache records
     * @param cachePath not used
     * @return resultant SheetCache instance after reading from the passed in element; null
     * if there was no such element passed in or the cache source could not be handled
     * @throws Exception if the pivot cache could not be read
     */
    public SheetCache read(SheetCache cache, Element element, RelationSet relationSet, ooxml.opc.Package pkg,
                           String cachePath)
            throws Exception {

        // A missing element is not an error. The caller gets null and the passed cache is left
        // untouched.
        if (element == null) {
            return null;
        }

        // Defaults...
        String cacheRecordsPath = null;
        // These defaults apply when an attribute is absent. The NaN date, the null refresher and
        // the -1 record count mark required values that must be present.
        boolean saveData = true;
        boolean enableRefresh = true;
        String refreshedBy = null;
        double refreshedDate = Double.NaN;
        int createdVersion = 0;
        int refreshedVersion = 0;
        int minRefreshableVersion = 0;
        int recordCount = -1;

        // The "id" attribute lives in the relationships namespace. Its value is resolved through
        // the relation set and joined to "xl/pivotCache/" to locate the records part.
        if (DomUtil.hasAttributeNS(element, "id",
                "http://schemas.openxmlformats.org/officeDocument/2006/relationships")) {
            cacheRecordsPath = WorkbookReader.CombinePath("xl/pivotCache/",
                    relationSet.getTarget(
                            DomUtil.getAttributeNS(element, "id",
                                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships")));
        }
        if (DomUtil.hasAttribute(element, "saveData")) {
            saveData = DomUtil.getAttributeAsBoolean(element, "saveData");
        }
        if (DomUtil.hasAttribute(element, "enableRefresh")) {
            enableRefresh = DomUtil.getAttributeAsBoolean(element, "enableRefresh");
        }
        if (DomUtil.hasAttribute(element, "refreshedBy")) {
            refreshedBy = DomUtil.getAttribute(element, "refreshedBy");
        }
        if (DomUtil.hasAttribute(element, "refreshedDate")) {
            refreshedDate = DomUtil.getAttributeAsDouble(element, "refreshedDate");
        }
        if (DomUtil.hasAttribute(element, "createdVersion")) {
            createdVersion = DomUtil.getAttributeAsInt(element, "createdVersion");
        }
        if (DomUtil.hasAttribute(element, "refreshedVersion")) {
            refreshedVersion = DomUtil.getAttributeAsInt(element, "refreshedVersion");
        }
        if (DomUtil.hasAttribute(element, "minRefreshableVersion")) {
            minRefreshableVersion = DomUtil.getAttributeAsInt(element, "minRefreshableVersion");
        }
        if (DomUtil.hasAttribute(element, "recordCount")) {
            recordCount = DomUtil.getAttributeAsInt(element, "recordCount");
        }

        // A definition must carry refreshedBy, refreshedDate and a non-negative recordCount. Any
        // one of them missing rejects the whole file before the cache is modified.
        if ((refreshedBy == null) || (Double.isNaN(refreshedDate)) || (recordCount < 0)) {
            // The data is bad.
            throw new FileException();
        }

        // The saveData flag is stored through setBorrowed.
        cache.setBorrowed(saveData);
        cache.setEnableRefresh(enableRefresh);
        cache.setRefreshedBy(refreshedBy);
        cache.setRefreshedDate(refreshedDate);
        cache.setCreatedVersion(createdVersion);
        cache.setRefreshedVersion(refreshedVersion);
        cache.setMinRefreshableVersion(minRefreshableVersion);
        cache.setRecordCount(recordCount);

        // Now process cache source...
        boolean ok = true;
        // Fields and calculated items are read even when the source cannot be handled. Only the
        // record loading and finishCalc below are skipped by a false result.
        Element cacheSourceElement = DomUtil.getChildNodeByTagName(element, "cacheSource");
        if (cacheSourceElement != null) {
            ok = readCacheSource(cache, cacheSourceElement);
        }

        // Next, cache fields...
        Element cacheFieldsElement = DomUtil.getChildNodeByTagName(element, "cacheFields");
        if (cacheFieldsElement != null) {
            readCacheFields(cache, cacheFieldsElement);
        }

        // Next, calculated fields...
        Element calculatedItemsElement = DomUtil.getChildNodeByTagName(element, "calculatedItems");
        if (calculatedItemsElement != null) {
            readFormula(cache, calculatedItemsElement);
        }

        // Bail if we can't finish off this cache...
        if (!ok) {
            return null;
        }

        // Lastly, go read the cache records from the package...
        if (cacheRecordsPath != null) {
            // The part name is made absolute by prefixing "/", for example
            // "/xl/pivotCache/pivotCacheRecords1.xml". Records are read only after the fields
            // exist, because rows refer to them.
            XmlRowReader reader = new XmlRowReader(this);
            reader.readRows(cache, DomUtil.parseXML(pkg.GetPart("/" + cacheRecordsPath)).getDocumentElement());
        }

        // finishCalc runs only on the successful path, after fields, calculated items and records
        // are all in place.
        cache.finishCalc();

        return cache;
    }

    /**
     * Read up the cache source
     *
     * @param cache SheetCache which we'll initialize
     * @param element XML element that has the cache source to be read
     * @return true if we were successful, or false if not
     * @throws SheetException sheet exception class is thrown if there is a problem reading the range
     * @throws java.io.IOException
     */
    private boolean readCacheSource(SheetCache cache, Element element)
            throws SheetException, java.io.IOException {

        // The connection ID is cleared first, so a cache that is re-read from a worksheet source
        // keeps no earlier connection.
        if (cache == null) {
            throw new AssertionError();
        }

        CellRange2 cacheRef = null;
        String sheetName = null;
        String name = null;

        cache.setConnectionID(null);
        // A missing "type" attribute is treated the same as "worksheet". The comparison ignores
        // case.
        if (DomUtil.hasAttribute(element, "type")) {
            String type = DomUtil.getAttribute(element, "type");
            if (!type.equalsIgnoreCase("worksheet")) {
                if (type.equalsIgnoreCase("external")) {
                    // An external source keeps its connection ID. It gets a placeholder range on
                    // the first sheet, and worksheetSource is not examined.
                    cache.setConnectionID(DomUtil.getAttribute(element, "connectionId"));
                    cache.setSheetSource(cache.getWorkbook().getSheet(0).getName(), new CellRange2(0, 1, 0, 1));
                    return true;
                }

                // We only can handle external or worksheet ranges for cache sources.
                // So, if the type isn't external or worksheet, we should leave.
                return false;
            }
        }

        // Get the worksheet source element and evaluate contents
        Element worksheetSourceElement = DomUtil.getChildNodeByTagName(element, "worksheetSource");
        if (worksheetSourceElement != null) {
            if (DomUtil.hasAttribute(worksheetSourceElement, "ref")) {
                String range = DomUtil.getAttribute(worksheetSourceElement, "ref");
                // The ref text is evaluated as a formula against the first sheet, and only its row
                // and column bounds are kept.
                CellRange4 range4 = formulaToRangeRef(range);
                cacheRef = new CellRange2(range4.getRow1(), range4.getCol1(), range4.getRow2(), range4.getCol2());
            }
            if (DomUtil.hasAttribute(worksheetSourceElement, "sheet")) {
                sheetName = DomUtil.getAttribute(worksheetSourceElement, "sheet");
            }
            // A "name" attribute takes precedence over sheet and ref. In that case the ref read
            // above is not used as the source.
            if (DomUtil.hasAttribute(worksheetSourceElement, "name")) {
                name = DomUtil.getAttribute(worksheetSourceElement, "name");
                DefinedName defName = workbook.findDefinedName(name);
                // When the defined name cannot be found, the source falls back to a single-cell
                // range on the named sheet, or on the first sheet if none was written.
                if (defName == null) {
                    // The cache source name no longer exists...
                    if (sheetName == null) {
                        // No sheet name was written out for the source - use first sheet...
                        sheetName = workbook.getSheet(0).getName();
                    }
                    cache.setSheetSource(sheetName, new CellRange2(0, 0));
                } else {
                    String formula = defName.getFormula(workbook, 0, 0, workbook.getGroup().getBasicLocaleInfo());
                    if (formula != null) {
                        // A formula with a "!" and no parenthesis is taken as a plain
                        // sheet-qualified reference. For example, "Data!$A$1:$C$9" gives sheet
                        // "Data" with the range evaluated from the whole text. The defined name is
                        // then set as the source in every case.
                        int locParen = formula.indexOf("(");
                        int locBang = formula.indexOf("!");
                        if (locParen == -1 && locBang != -1) {
                            String localSheetName = formula.substring(0, locBang);
                            CellRange4 range4 = formulaToRangeRef(formula);
                            cache.setSheetSource(localSheetName,
                                    new CellRange2(range4.getRow1(), range4.getCol1(), range4.getRow2(),
                                            range4.getCol2()));
                        }

                        cache.setSheetSource(defName);
                    }
                }
            } else {
                // Without a name, both ref and sheet are needed. Missing either one makes the
                // source unsupported instead of raising an error.
                if (cacheRef == null || sheetName == null) {
                    return false;
                }

                // Set the cache source to the sheet and range that were read
                try {
                    cache.setSheetSource(sheetName, cacheRef);
                } catch (SheetException e) {
                    throw new FileException();
                }
            }
        }

        // A cacheSource with no worksheetSource child is still reported as handled.
        return true;
    }

    /**
     * Evaluates the passed in formula and converts the result it a cell range reference
     *
     * @param formula formula text we need to evaluate
     * @return resultant cell ref from evaluating the formula
     * @throws SheetException if the formula does not evaluate to a range reference
     */
    public CellRange4 formulaToRangeRef(String formula) throws SheetException {

        // For now the sheet name is ignored and the formula is evaluated against the first sheet.
        Sheet sheet0 = (Sheet) workbook.getSheet(0);

        // The evaluation always uses the first sheet at row 0, column 0, so the sheet named inside
        // the formula does not choose which sheet is used.
        DataCache result = workbook.m_cache.getCalcEngine().evaluate(formula, sheet0, 0, 0, false,
                workbook.getGroup().getBasicLocaleInfo(536870912));
        // A null result and a non-range result are reported as different exceptions.
        if (result == null) {
            throw new TypedError();
        }
        CellRange4 ref = result.getRangeRef();
        if (ref == null) {
            throw new SheetException((short) 7);
        }

        return ref;
    }

    /**
     * Grab the formula and store it on the passed in calculated field.
     *
     * @param cache SheetCache which we'll initialize
     * @param element XML element that has the formula info
     * @throws FileException file  exception class is thrown if there is a formula exception problem
     * @throws java.io.IOException
     */
    private void readFormula(SheetCache cache, Element element)
            throws FileException, java.io.IOException {

        if (cache == null) {
            throw new AssertionError();
        }

        // The index starts at -1, so the check below always throws and the formula reading after
        // it is never reached.
        int calculatedItemIndex = -1;
        if (calculatedItemIndex < 0) {
            // Calculated items are not allowed to live in our cache
            throw new FileException();
        }

        try {
            String formula = "";
            if (DomUtil.hasAttribute(element, "formula")) {
                formula = DomUtil.getAttribute(element, "formula");
            }
            cache.setFormula(formula);
        } catch (SheetException e) {
            throw new FileException(e);
        }
    }

    /**
     * Read the cache fields
     *
     * @param cache SheetCache that we'll initialize
     * @param element XML element that has the cache field information
     * @throws FileException file  exception class is thrown if there is a problem reading the cache fields
     * @throws java.io.IOException
     */
    private void readCacheFields(SheetCache cache, Element element)
            throws FileException, java.io.IOException {

        // These values carry over between cacheField elements. A field without "name" or
        // "numFmtId" inherits them from the previous field and fails only if no earlier field
        // supplied them.
        String manifestationTitle = null;
        int nf = -1;
        String formula = null;
        int firstCalculatedField = -1;
        int numberOfDatabaseFields = 0;
        boolean isDatabaseField = true;

        int count = -1;
        if (DomUtil.hasAttribute(element, "count")) {
            count = DomUtil.getAttributeAsInt(element, "count");
        }
        // The count attribute is required and must not be negative. It is not compared with the
        // number of cacheField children.
        if (count < 0) {
            throw new FileException();
        }

        NodeList cacheFieldsNodeList = DomUtil.getChildNodesByTagName(element, "cacheField");
        if (cacheFieldsNodeList != null) {
            for (int i = 0; i < cacheFieldsNodeList.getLength(); i++) {
                Element cacheFieldElement = (Element) cacheFieldsNodeList.item(i);

                if (DomUtil.hasAttribute(cacheFieldElement, "name")) {
                    manifestationTitle = DomUtil.getAttribute(cacheFieldElement, "name");
                }
                if (DomUtil.hasAttribute(cacheFieldElement, "numFmtId")) {
                    nf = DomUtil.getAttributeAsInt(cacheFieldElement, "numFmtId");
                }

                // The first field carrying a databaseField attribute fixes the field count at the
                // number of fields counted before it. This happens whether the attribute is true
                // or false.
                if (DomUtil.hasAttribute(cacheFieldElement, "databaseField")) {
                    isDatabaseField = DomUtil.getAttributeAsBoolean(cacheFieldElement, "databaseField");

                    // We need to keep track of this stuff so we'll have it at the end.
                    if (firstCalculatedField < 0) {
                        firstCalculatedField = numberOfDatabaseFields;
                        cache.setFieldCount(firstCalculatedField);
                    }
                }

                if (DomUtil.hasAttribute(cacheFieldElement, "formula")) {
                    formula = DomUtil.getAttribute(cacheFieldElement, "formula");
                }
                if (manifestationTitle == null || nf < 0) {
                    throw new FileException();
                }

                // Until that point each field adds one to the field count. For example, three
                // plain fields followed by one with databaseField="0" give a field count of 3.
                if (firstCalculatedField < 0) {
                    // We need to keep track of this stuff so we'll have it at the end.
                    numberOfDatabaseFields++;
                    cache.setFieldCount(numberOfDatabaseFields);
                }

                // A field becomes calculated whenever a formula has been seen, including one
                // inherited from an earlier field.
                CacheField item = cache.makeField(manifestationTitle, formula != null);
                if (item.isCalculated()) {
                    try {
                        item.setFormula(formula);
                    } catch (FormulaException e) {
                        throw new FileException(e);
                    }
                }

                // numFmtId is resolved through the style reader's DXF formats.
                item.setValueFormat(styleReader.getDxfValueFormat(nf));

                // Next, go handle shared items...
                Element sharedItemsElement = DomUtil.getChildNodeByTagName(cacheFieldElement, "sharedItems");
                if (sharedItemsElement != null) {
                    readSharedItems(item, sharedItemsElement);
                }

                // Last, date grouping
                Element fieldGroupElement = DomUtil.getChildNodeByTagName(cacheFieldElement, "fieldGroup");
                // isDatabaseField also carries over from earlier fields and is passed on for the
                // base-field check.
                if (fieldGroupElement != null) {
                    readDateGrouping(cache, item, fieldGroupElement, isDatabaseField);
                }
            }
        }
    }

    /**
     * Reads up the shared items information
     *
     * @param item cache filed item that we'll initialize
     * @param element XML element that contains the shared items
     * @throws FileException file  exception class is thrown if there is a problem reading the cache fields
     * @throws IOException
     */
    private void readSharedItems(CacheField item, Element element)
            throws FileException, java.io.IOException {

        // Set the defaults first; the attributes present on the element override them below.
        item.setContainsMixedTypes(true);
        // These defaults reset the type flags before each sharedItems element.
        // containsSemiMixedTypes has no default and is set only when present.
        item.setContainsNonDate(true);
        item.setContainsDate(false);
        item.setContainsString(true);
        item.setContainsBlank(false);
        item.setContainsMixedTypes(false);
        item.setContainsNumber(false);
        item.setContainsInteger(false);

        boolean containsSemiMixedTypes = false;
        if (DomUtil.hasAttribute(element, "containsSemiMixedTypes")) {
            containsSemiMixedTypes = DomUtil.getAttributeAsBoolean(element, "containsSemiMixedTypes");
            item.setContainsSemiMixedTypes(containsSemiMixedTypes);
        }

        if (DomUtil.hasAttribute(element, "containsNonDate")) {
            item.setContainsNonDate(DomUtil.getAttributeAsBoolean(element, "containsNonDate"));
        }
        if (DomUtil.hasAttribute(element, "containsDate")) {
            item.setContainsDate(DomUtil.getAttributeAsBoolean(element, "containsDate"));
        }
        if (DomUtil.hasAttribute(element, "containsString")) {
            item.setContainsString(DomUtil.getAttributeAsBoolean(element, "containsString"));
        }
        if (DomUtil.hasAttribute(element, "containsBlank")) {
            item.setContainsBlank(DomUtil.getAttributeAsBoolean(element, "containsBlank"));
        }
        if (DomUtil.hasAttribute(element, "containsMixedTypes")) {
            item.setContainsMixedTypes(DomUtil.getAttributeAsBoolean(element, "containsMixedTypes"));
        }
        if (DomUtil.hasAttribute(element, "containsNumber")) {
            item.setContainsNumber(DomUtil.getAttributeAsBoolean(element, "containsNumber"));
        }
        if (DomUtil.hasAttribute(element, "containsInteger")) {
            item.setContainsInteger(DomUtil.getAttributeAsBoolean(element, "containsInteger"));
        }
        if (DomUtil.hasAttribute(element, "minDate")) {
            item.setMinDate(DomUtil.getAttributeAsDate(element, "minDate"));
        }
        if (DomUtil.hasAttribute(element, "maxDate")) {
            item.setMaxDate(DomUtil.getAttributeAsDate(element, "maxDate"));
        }
        if (DomUtil.hasAttribute(element, "minValue")) {
            item.setMinValue(DomUtil.getAttributeAsDouble(element, "minValue"));
        }
        if (DomUtil.hasAttribute(element, "maxValue")) {
            item.setMaxValue(DomUtil.getAttributeAsDouble(element, "maxValue"));
        }

        int itemCount = 0;
        if (DomUtil.hasAttribute(element, "count")) {
            itemCount = DomUtil.getAttributeAsInt(element, "count");
        }

        // Items are read only for a positive count. The items read must then match the declared
        // count exactly, so a count of 0 with items present is also rejected.
        if (itemCount > 0) {
            checkItems(item, element);
        }

        if (item.getItemCount() != itemCount) {
            throw new AssertionError();
        }
    }

    /**
     * Read the items from the parent element, where each element may contain actual data items
     *
     * @param item cache filed item that we'll initialize
     * @param element XML element that contains the items
     * @throws FileException file  exception class is thrown if there is a problem reading the cache fields
     * @throws IOException
     */
    private void checkItems(CacheField item, Element element)
            throws FileException, java.io.IOException {

        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // Text and other non-element children are skipped. Unknown tags are skipped silently
            // too, and are not counted.
            Node n = children.item(i);
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            String tagName = n.getNodeName();
            if (tagName.equalsIgnoreCase("n")) {
                double value = Double.NaN;
                if (DomUtil.hasAttribute(e, "v")) {
                    value = DomUtil.getAttributeAsDouble(e, "v");
                }
                // A number item needs a "v" attribute, so a missing or NaN value is rejected.
                if (Double.isNaN(value)) {
                    throw new FileException();
                }

                item.makeNumber(value);
            } else if (tagName.equalsIgnoreCase("s")) {
                String v = null;
                boolean f = false;
                if (DomUtil.hasAttribute(e, "v")) {
                    v = DomUtil.getAttribute(e, "v");
                }
                if (DomUtil.hasAttribute(e, "f")) {
                    f = DomUtil.getAttributeAsBoolean(e, "f");
                }

                if (v == null) {
                    throw new FileException();
                }

                // The f flag marks a calculated item
                if (f) {
                    item.makeCalculated(v);
                } else {
                    item.makeString(v);
                }
            } else if (tagName.equalsIgnoreCase("d")) {
                Calendar v = null;
                if (DomUtil.hasAttribute(e, "v")) {
                    v = DomUtil.getAttributeAsDate(e, "v");
                }
                if (v == null) {
                    throw new FileException();
                }

                item.makeDate(v);
            } else if (tagName.equalsIgnoreCase("b")) {
                // A boolean item is read with no presence check on "v".
                item.makeBoolean(DomUtil.getAttributeAsBoolean(e, "v"));
            } else if (tagName.equalsIgnoreCase("m")) {
                item.makeBlank();
            } else if (tagName.equalsIgnoreCase("e")) {
                String v = null;
                v = DomUtil.getAttribute(e, "v");
                if (v == null) {
                    throw new FileException();
                }

                item.makeError(getSheetErrorValue(v));
            }

        }

        // finishItems runs before checkItems, once all children have been added.
        item.finishItems();
        item.checkItems();
    }

    /**
     * Returns the sheet format sheet error code for the passed in error message string
     *
     * @param err error message
     * @return sheet error code
     */
    public short getSheetErrorValue(String err) {

        // Matching ignores case; bare names such as "DIV0" and standard forms such as "#DIV/0!" give
        // the cell error codes 1 (#NULL!) to 7 (#N/A). Unknown or null text maps to 1, the same code
        // as NULL.
        if (err != null) {
            if (err.equalsIgnoreCase("NULL") || err.equalsIgnoreCase("#NULL!")) {
                return 1;
            }
            if (err.equalsIgnoreCase("DIV0") || err.equalsIgnoreCase("#DIV/0!")) {
                return 2;
            }
            if (err.equalsIgnoreCase("VALUE") || err.equalsIgnoreCase("#VALUE!")) {
                return 3;
            }
            if (err.equalsIgnoreCase("REF") || err.equalsIgnoreCase("#REF!")) {
                return 4;
            }
            if (err.equalsIgnoreCase("NAME") || err.equalsIgnoreCase("#NAME?")) {
                return 5;
            }
            if (err.equalsIgnoreCase("NUM") || err.equalsIgnoreCase("#NUM!")) {
                return 6;
            }
            if (err.equalsIgnoreCase("NA") || err.equalsIgnoreCase("#N/A")) {
                return 7;
            }
        }

        return 1;

    }

    /**
     * Read the date grouping information
     *
     * @param item cache filed item that we'll initialize
     * @param element XML element that contains the date grouping information
     * @param isDatabaseField true if this date grouping refers to a database field; false if not
     * @throws FileException file  exception class is thrown if there is a problem reading the field
     * @throws java.io.IOException
     */
    private void readDateGrouping(SheetCache cache, CacheField item, Element element, boolean isDatabaseField)
            throws FileException, java.io.IOException {

        if (item == null) {
            throw new AssertionError();
        }

        int parentGroupField = -1;
        int baseGroupField = -1;
        if (DomUtil.hasAttribute(element, "par")) {
            parentGroupField = DomUtil.getAttributeAsInt(element, "par");
        }
        if (DomUtil.hasAttribute(element, "base")) {
            baseGroupField = DomUtil.getAttributeAsInt(element, "base");
        }

        // A field is its own base when "base" is absent or names its own index. That must agree
        // with the databaseField flag; otherwise an AssertionError is thrown.
        boolean baseGroupIsBase = (baseGroupField < 0 || baseGroupField == item.getIndex());
        if (baseGroupIsBase != isDatabaseField) {
            throw new AssertionError();
        }

        // A field counts as a text group when its base field holds neither dates nor numbers.
        // Because of this, the base field's shared items must already have been read.
        CacheField baseGroupItem = (baseGroupIsBase ? item : cache.getItem(baseGroupField));
        item.setIsTextGroup(!baseGroupItem.containsDate() && !baseGroupItem.containsNumber());
        item.setHasParent(parentGroupField >= 0);
        item.makeGroup(parentGroupField, baseGroupField);

        // Grab discretePr which is available if this is a text-grouping (vs. date-grouping)
        Element discretePrElement = DomUtil.getChildNodeByTagName(element, "discretePr");
        // discretePr is accepted only for text groups, and rangePr only for non-text groups.
        if (discretePrElement != null) {
            if (!item.isTextGroup()) {
                throw new AssertionError();
            }
            readDiscreteItems(item, discretePrElement);
        }

        // Grab rangePr which is available if this is a date-grouping
        Element rangePrElement = DomUtil.getChildNodeByTagName(element, "rangePr");
        if (rangePrElement != null) {
            if (item.isTextGroup()) {
                throw new AssertionError();
            }
            readRangeGrouping(item, rangePrElement);
        }

        // Grab groupItems which is available for both range and date groupings
        Element groupItemsElement = DomUtil.getChildNodeByTagName(element, "groupItems");
        // groupItems is read last, after the group kind is known, since its count check depends on
        // it.
        if (groupItemsElement != null) {
            readGroupItems(item, groupItemsElement);
        }
    }

    /**
     * Read the discrete items information
     *
     * @param item cache field item that we'll initialize
     * @param element XML element that contains the discrete items information
     * @throws FileException file  exception class is thrown if there is a problem reading the discrete items
     * @throws java.io.IOException
     */
    private void readDiscreteItems(CacheField item, Element element)
            throws FileException, java.io.IOException {

        int count = -1;
        if (DomUtil.hasAttribute(element, "count")) {
            count = DomUtil.getAttributeAsInt(element, "count");
        }

        NodeList xsNodeList = DomUtil.getChildNodesByTagName(element, "x");
        // The count must be non-negative and no larger than the number of "x" children. Each child
        // needs a non-negative "v", and extra children beyond the count are rejected.
        if (count < 0 || count > xsNodeList.getLength()) {
            // The item count does not match the discrete items present
            throw new FileException();
        }

        // When count is smaller than the number of children, the loop throws on the first child
        // past the count.
        int[] discreteItems = new int[count];
        int i = 0;
        for (int j = 0; j < xsNodeList.getLength(); j++) {
            Element coordinate = (Element) xsNodeList.item(j);
            if (coordinate != null) {
                int v = -1;
                if (DomUtil.hasAttribute(coordinate, "v")) {
                    v = DomUtil.getAttributeAsInt(coordinate, "v");
                }
                if (v < 0) {
                    // This is not a valid discrete item
                    throw new FileException();
                }
                if (i >= discreteItems.length) {
                    // More discrete items than the declared count
                    throw new FileException();
                }

                discreteItems[i++] = v;
            }
        }

        item.setDiscreteItems(discreteItems);
    }

    /**
     * Read the range grouping information
     *
     * @param item cache field item that we'll initialize
     * @param element XML element that contains the range grouping information
     * @throws FileException file  exception class is thrown if there is a problem reading the range grouping
     * @throws java.io.IOException
     */
    private void readRangeGrouping(CacheField item, Element element)
            throws FileException, java.io.IOException {

        boolean autoStart = true;
        boolean autoEnd = true;
        Calendar startDate = null;
        Calendar endDate = null;
        double startNum = Double.NaN;
        double endNum = Double.NaN;
        double groupInterval = 1;

        // The defaults are applied to the item first, so attributes that are absent leave auto
        // start, auto end and an interval of 1 in place.
        item.setWantAutoStart(autoStart);
        item.setWantAutoEnd(autoEnd);
        item.setGroupInterval(groupInterval);
        if (DomUtil.hasAttribute(element, "autoStart")) {
            autoStart = DomUtil.getAttributeAsBoolean(element, "autoStart");
            item.setWantAutoStart(autoStart);
        }
        if (DomUtil.hasAttribute(element, "autoEnd")) {
            autoEnd = DomUtil.getAttributeAsBoolean(element, "autoEnd");
            item.setWantAutoEnd(autoEnd);
        }
        if (DomUtil.hasAttribute(element, "groupBy")) {
            short groupBy = parseGroupBy(DomUtil.getAttribute(element, "groupBy"));
            // Code 0 (range, also given for unknown text) is rejected here with an AssertionError;
            // the date units 1 (seconds) to 7 (years) are stored.
            if (groupBy == DateGrouping.eRange) {
                throw new AssertionError(
                        "GroupBy is using 'range'!!! How did we produce this type of grouping" +
                                " in Excel?  --jd");
            }
            item.setGroupBy(groupBy);
        }
        if (DomUtil.hasAttribute(element, "startDate")) {
            startDate = DomUtil.getAttributeAsDate(element, "startDate");
            item.setStartDate(startDate);
        }
        if (DomUtil.hasAttribute(element, "endDate")) {
            endDate = DomUtil.getAttributeAsDate(element, "endDate");
            item.setEndDate(endDate);
        }
        if (DomUtil.hasAttribute(element, "startNum")) {
            startNum = DomUtil.getAttributeAsDouble(element, "startNum");
            item.setStartNum(startNum);
        }
        if (DomUtil.hasAttribute(element, "endNum")) {
            endNum = DomUtil.getAttributeAsDouble(element, "endNum");
            item.setEndNum(endNum);
        }
        if (DomUtil.hasAttribute(element, "groupInterval")) {
            groupInterval = DomUtil.getAttributeAsDouble(element, "groupInterval");
            item.setGroupInterval(groupInterval);
        }
    }

    /**
     * Parse the passed in group-by text into a group-by code
     *
     * @param groupByString string representation of the group by value
     * @return the resultant group-by code; 0 (range) if the text is not recognized
     */
    private short parseGroupBy(String groupByString) {

        if (groupByString != null) {
            if (groupByString.equalsIgnoreCase("range")) {
                return DateGrouping.eRange;
            }
            if (groupByString.equalsIgnoreCase("seconds")) {
                return DateGrouping.eSeconds;
            }
            if (groupByString.equalsIgnoreCase("minutes")) {
                return DateGrouping.eMinutes;
            }
            if (groupByString.equalsIgnoreCase("hours")) {
                return DateGrouping.eHours;
            }
            if (groupByString.equalsIgnoreCase("days")) {
                return DateGrouping.eDays;
            }
            if (groupByString.equalsIgnoreCase("months")) {
                return DateGrouping.eMonths;
            }
            if (groupByString.equalsIgnoreCase("quarters")) {
                return DateGrouping.eQuarters;
            }
            if (groupByString.equalsIgnoreCase("years")) {
                return DateGrouping.eYears;
            }
        }

        return 0;
    }

    /**
     * Read the group-items information
     *
     * @param item cache field item that we'll initialize
     * @param element XML element that contains the group-items information
     * @throws FileException file  exception class is thrown if there is a problem reading the group-items information
     * @throws java.io.IOException
     */
    private void readGroupItems(CacheField item, Element element)
            throws FileException, java.io.IOException {

        int count = -1;
        if (DomUtil.hasAttribute(element, "count")) {
            count = DomUtil.getAttributeAsInt(element, "count");
        }

        // Items are read whatever the count. A missing count stays -1, which never matches.
        checkItems(item, element);

        // Non-text groups are checked against their group label count, and text groups against
        // their item count.
        if (!item.isTextGroup() && item.getGroupLabelCount() != count) {
            throw new AssertionError();
        }
        if (item.isTextGroup() && item.getItemCount() != count) {
            throw new AssertionError();
        }
    }
}
