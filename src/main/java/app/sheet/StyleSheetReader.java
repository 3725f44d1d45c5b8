/*
 * Reads a spreadsheet package into the book engine. Construct loads the theme, then styles.xml,
 * then the shared strings, then the workbook part and every worksheet part, and last the document
 * properties, so colors, cell formats and strings exist before any cell refers to them by index.
 * Style reading fills the font, fill, border and number-format tables first and then builds cell
 * formats and differential formats that point into them; readRows later picks formats and shared
 * strings by each cell's s and v values. Before each worksheet is streamed through an XmlReader,
 * the context's current sheet is switched, and each top-level element goes to its own reader
 * method. Shared state lives in fields: the DOM document being parsed, which is cleared after each
 * DOM read, the per-column array-formula table reset for each sheet, the external-book table that
 * resolveString uses, and the pivot-cache registry shared by workbook and sheet readers.
 */
package app.sheet;

import sheet.core.FileException;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.NumberFormatSpec;
import sheet.core.StringParser;
import formula.FormulaRef;
import ooxml.opc.DomUtil;
import ooxml.opc.Package;
import ooxml.opc.Relation;
import ooxml.opc.RelationSet;
import pivot.CacheRegistry;
import pivot.SheetCache;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import sheet.core.SheetException;
import xml.binding.XmlException;
import xml.binding.XmlReader;
import pivot.PivotRangeImpl;
import pivot.XmlPivotTableReader;
import java.io.IOException;
import java.lang.reflect.Array;
import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.SAXException;
import sheet.core.RangeParser;
import xml.binding.NamespaceContext;
import xml.binding.XmlReaderFactory;
import app.richtext.RichText;
import java.util.Iterator;
import java.util.Map;
import sheet.core.SharedContext;
import app.filter.AutoFilterManager;
import app.filter.AutoFilterRecord;
import app.richtext.ColorValue;
import app.richtext.Font;
import app.richtext.FontRun;
import app.richtext.FontRuns;
import java.awt.Color;
import java.util.Arrays;
import java.util.Comparator;
import com.selnotia.docprops.BuiltInDocProperties;
import com.selnotia.docprops.CustomDocProperties;
import com.selnotia.docprops.PropertyType;
import com.selnotia.docprops.PropertyValue;
import formula.SupBook;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import sheet.core.SharedContext;



/**
 * Extends StyleReader and uses its inherited archive, context and helper fields and its conversion
 * helpers such as CombinePath, StringToFillPattern and ConvertColorByTint. Methods that read sheet
 * content act on context.sheetImpl(), so they give the right result only while readSheets() has
 * made the intended sheet current.
 */
public class StyleSheetReader extends StyleReader {

    private ArrayList sheetElements;

    private ArrayList docPropertyAttributes;
    private ArrayList docPropertyElements;

    private HashMap pendingMap;

    /**
     * Differential formats (CellStyle objects) in the order of the dxf elements in styles.xml. The
     * same list is also reached through dxfList and dxfStyles, so a dxfId from a
     * conditional-format rule is simply a position in it.
     */
    private ArrayList styleAttributes;

    /**
     * Cache from an integer format id to the NumberFormatSpec made for it by
     * getDxfValueFormat(int, String); once an id is cached, later lookups return that spec and
     * ignore any other format code given for the id.
     */
    private HashMap styleIdMap;

    /**
     * DOM of the part the DOM-based readers are parsing; each of them sets it and clears it again
     * in a finally block, so no parsed tree is kept once that method returns or throws.
     */
    private Document document = null;
    private ArrayList sheetAttributes;
    /**
     * Number of sheet elements found in workbook.xml; set by readSheets(Hashtable) just before the
     * sheets are created.
     */
    int sheetCount;
    private ArrayList flags;
    /**
     * Starts as an empty model so getTheme never returns null; readTheme replaces it only after
     * the theme part has parsed, so a missing or unreadable theme part leaves this one in place.
     */
    private ThemeModel theme = new ThemeModel();
    /**
     * Zero-based index of the active tab from workbookView, 0 when absent; readSheets() makes this
     * sheet current again after all worksheets are read.
     */
    private int activeTab;
    /**
     * Maps the one-based position of each external reference, as text ("1", "2", ...), to the
     * resolved path of that external book; filled by readExternalReferences and read by
     * resolveString.
     */
    private Hashtable codeNames;
    /**
     * Registry of pivot caches keyed by cacheId; created while the workbook part is read, filled
     * by Add, and handed to each XmlPivotTableReader so pivot tables can find their caches.
     */
    private CacheRegistry pivotReader;
    /**
     * Indexed by column: slot c holds the array formula whose range covers column c in the rows
     * being read, or null. It is reset for every worksheet and grown on demand by readRows and
     * readCellFormula.
     */
    private ArrayFormulaInfo[] arrayFormulas;

    /**
     * Pairs an array formula with the range it spans; contains, inherited from CellRange2, tells
     * whether a later cell falls inside that range.
     */
    private static final class ArrayFormulaInfo extends CellRange2 {
        final FormulaRef formula;

        ArrayFormulaInfo(FormulaRef formula, CellRange2 range) {
            super(range);
            this.formula = formula;
        }
    }

    /**
     * Only sets up empty tables; nothing is read until Construct runs.
     */
    public StyleSheetReader(Package pkg, BookEngine context) {
		super(pkg, context);
        this.flags = new ArrayList();
        this.sheetElements = new ArrayList();
        this.docPropertyElements = new ArrayList();
        this.docPropertyAttributes = new ArrayList();
        this.sheetAttributes = new ArrayList();
        this.styleAttributes = new ArrayList();
        this.pendingMap = new HashMap();
        this.styleIdMap = new HashMap();
        // The lists that one part of the reader fills under one name and another reads under
        // another are one list each: the cell formats, the shared strings and the dxfs.
        this.cellFormats = new ArrayList();
        this.formatList = this.cellFormats;
        this.xfFormats = this.cellFormats;
        this.sharedStrings = new ArrayList();
        this.richTextList = this.sharedStrings;
        this.dxfList = this.styleAttributes;
        this.dxfStyles = this.styleAttributes;
        this.fontList = new ArrayList();
        this.fillList = new ArrayList();
        this.borderList = new ArrayList();
        this.numFmtCodes = new HashMap();
	}

    /**
     * Returns the differential style at position i as readDxfs stored it; an index outside the
     * list makes ArrayList throw IndexOutOfBoundsException.
     */
    @Override
    public CellStyle getDxf(int i) {
        return ((CellStyle) this.styleAttributes.get(i));
    }

	/**
	 * Returns the value format for a DXF record index.
	 */
    @Override
    public NumberFormatSpec getDxfValueFormat(int i) {
        NumberFormatSpec valueFormat = (NumberFormatSpec) this.styleIdMap.get(i);
        Workbook workbookImpl = this.context.bookImpl();
        if (valueFormat != null) {
            return valueFormat;
        }
        if (i != -1) {
            return workbookImpl.getValueFormat(i);
        }
        return null;
    }

	/**
	 * Returns the value format for a DXF record index, parsing the format code and caching the result.
	 */
    public NumberFormatSpec getDxfValueFormat(int i, String formatCode) {
        NumberFormatSpec valueFormat = (NumberFormatSpec) this.styleIdMap.get(i);
        Workbook workbookImpl = this.context.bookImpl();
        if (valueFormat != null) {
            return valueFormat;
        }
        if (i == -1 || formatCode == null) {
            return workbookImpl.getValueFormat(i);
        }
        NumberFormatSpec spec = new NumberFormatSpec();
        // Same locale settings as readNumberFormats and readCellFormat use, so a format code
        // parses the same way wherever it is read.
        NumberFormatSettings localeInfo = workbookImpl.getGroup().getBasicLocaleInfo(1073741825);
        StringParser parser = new StringParser(workbookImpl.getGroup(), new MutableText(formatCode));
        spec.parse(workbookImpl.getGroup(), parser, null, localeInfo);
        NumberFormatSpec newValueFormat = workbookImpl.newValueFormat(spec);
        this.styleIdMap.put(i, newValueFormat);
        return newValueFormat;
    }

    /**
     * The order is required: readColor needs the theme for theme colors, cells and columns index
     * cellFormats and dxfs from readStyles, and type s cells index the list readSharedStrings
     * fills. Theme, style, shared-string and property readers catch their own errors; anything
     * that escapes is wrapped in IOException.
     */
    @Override
    public void Construct() throws IOException {
        try {
            readTheme();
            readStyles();
            readSharedStrings();
            readSheets();
            readDocumentProperties();
            // Runs after every sheet and name exists, so the book can rebuild whatever order it
            // keeps over them.
            this.context.bookImpl().invalidateOrder();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Parses /xl/theme/theme1.xml into a ThemeModel and hands the book the part serialized back to
     * text. A failure while serializing is printed and the loaded model is kept; a failure while
     * parsing or loading is dropped without output.
     */
    private void readTheme() {
        try {
            this.document = DomUtil.parseXML(this.archive.GetPart("/xl/theme/theme1.xml"));
            Element documentElement = this.document.getDocumentElement();
            // A fresh model is created only after the part parsed, so a failed parse leaves the
            // previous theme untouched.
            this.theme = new ThemeModel();
            this.theme.load(documentElement);
            StringWriter stringWriter = new StringWriter();
            try {
            	// An identity transform of the root element gives the part's XML as a string.
            	TransformerFactory.newInstance().newTransformer()
					.transform(new DOMSource(documentElement), new StreamResult(stringWriter));
                String content = stringWriter.toString();
                this.context.bookImpl().setThemeContent(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e2) {
        } finally {
            this.document = null;
        }
    }

	/**
	 * Returns the workbook theme.
	 */
    @Override
    public ThemeModel getTheme() {
        return this.theme;
    }

	/**
	 * Maps a border style name to its numeric code.
	 */
    private static int parseBorderStyle(String style) {
        if (style == null || style.equalsIgnoreCase("none")) {
            return 0;
        }
        HashMap hashMap = new HashMap();
        hashMap.put("none", "0");
        hashMap.put("thin", "1");
        hashMap.put("medium", "2");
        hashMap.put("dashed", "3");
        hashMap.put("dotted", "4");
        hashMap.put("thick", "5");
        hashMap.put("double", "6");
        hashMap.put("hair", "7");
        hashMap.put("mediumdashed", "8");
        hashMap.put("dashdot", "9");
        hashMap.put("mediumdashdot", "10");
        hashMap.put("dashdotdot", "11");
        hashMap.put("mediumdashdotdot", "12");
        hashMap.put("slantdashdot", "13");
        return Integer.parseInt((String) hashMap.get(style.toLowerCase()));
    }

    /**
     * Builds a table from relationship Id to Relation for the four kinds the workbook reader
     * needs: worksheets, chart sheets, external links and pivot cache definitions. A VBA project
     * relationship is not put in the table; its bytes are loaded into the book as the macro item
     * instead. Every other type is skipped. Errors are printed and whatever was collected is
     * returned.
     */
    private Hashtable readWorkbookRelations() {
        Hashtable hashtable = new Hashtable();
        Workbook workbookImpl = this.context.bookImpl();
        // Cleared first so a book without a VBA relationship ends with no macro item.
        workbookImpl.setMacroZipItem(null);
        try {
            this.document = DomUtil.parseXML(this.archive.GetPart("/xl/_rels/workbook.xml.rels"));
            NodeList relationNodes = DomUtil.getChildNodesByTagName(this.document.getDocumentElement(), "Relationship");
            for (int i = 0; i < relationNodes.getLength(); i++) {
                Element element = (Element) relationNodes.item(i);
                String type = DomUtil.getAttribute(element, "Type");
                // The negated test sends everything except the four kept types into this branch;
                // the else branch records the kept ones.
                if (!type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet") && !type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet") && !type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/externalLink") && !type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheDefinition")) {
                    if (type.equalsIgnoreCase("http://schemas.microsoft.com/office/2006/relationships/vbaProject")) {
                        DomUtil.getAttribute(element, "Id");
                        String target = DomUtil.getAttribute(element, "Target");
                        // Relative targets are taken as relative to /xl/, so "vbaProject.bin"
                        // becomes "/xl/vbaProject.bin".
                        if (!target.startsWith("/xl/")) {
                            target = "/xl/" + target;
                        }
                        ZipEntry entry = this.archive.GetZipEntry(target);
                        InputStream stream = this.archive.GetPart(target);
                        // The buffer is sized by available(); the loop keeps reading until the
                        // stream reports no more bytes or the buffer is full, at which point the
                        // requested length is 0 and read returns 0.
                        int available = stream.available();
                        byte[] bytes = new byte[available];
                        int offset = 0;
                        while (true) {
                            int read = stream.read(bytes, offset, available - offset);
                            if (read <= 0) {
                                break;
                            }
                            offset += read;
                        }
                        workbookImpl.setMacroZipItem(new StyleReader.ZipArchiveItem(entry.getName(), bytes));
                    }
                } else {
                    String id = DomUtil.getAttribute(element, "Id");
                    String target = DomUtil.getAttribute(element, "Target");
                    hashtable.put(id, new Relation(target, type));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.document = null;
        }
        return hashtable;
    }

    /**
     * Returns every relationship of the given .rels part, whatever its type, keyed by Id. A null
     * document gives null; any exception is printed and the set read so far, possibly empty, is
     * returned. The finally block clears the document on every path, including the early return.
     */
    private RelationSet readRelations(String partName) {
        RelationSet relationSet = new RelationSet();
        try {
            this.document = DomUtil.parseXML(this.archive.GetPart(partName));
            if (this.document == null) {
                return null;
            }
            NodeList relationNodes = DomUtil.getChildNodesByTagName(this.document.getDocumentElement(), "Relationship");
            for (int i = 0; i < relationNodes.getLength(); i++) {
                Element element = (Element) relationNodes.item(i);
                String type = DomUtil.getAttribute(element, "Type");
                String id = DomUtil.getAttribute(element, "Id");
                String target = DomUtil.getAttribute(element, "Target");
                relationSet.Add(id, new Relation(target, type));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.document = null;
        }
        return relationSet;
    }

	/**
	 * Reads the sheet list, book view, file version, protection, defined names and pivot caches
	 * from the workbook part and returns the part names of the sheets.
	 */
    private String[] readSheets(Hashtable hashtable) {
        int size = hashtable.size();
        int index = 0;
        int count = 0;
        int selectedSheet = 0;
        String[] names = new String[size];
        String[] paths = new String[size];
        int[] states = new int[size];
        int[] chartFlags = new int[size];
        try {
            try {
                this.document = DomUtil.parseXML(this.archive.GetPart("/xl/workbook.xml"));
                Element documentElement = this.document.getDocumentElement();
                // Sheet elements are taken in file order, and that order becomes the sheet index
                // in the book.
                NodeList sheetNodes = DomUtil.getChildNodesByTagName(DomUtil.getChildNodeByTagName(documentElement, "sheets"), "sheet");
                for (int j = 0; j < sheetNodes.getLength(); j++) {
                    Element element = (Element) sheetNodes.item(j);
                    String name = DomUtil.getAttribute(element, "name");
                    String state = DomUtil.getAttribute(element, "state");
                    String sheetId = DomUtil.getAttribute(element, "sheetId");
                    String relationId = DomUtil.getAttribute(element, "r:id");
                    int sheetNumber = Integer.parseInt(sheetId) - 1;
                    states[j] = parseSheetState(state);
                    names[j] = name;
                    Relation relation = (Relation) hashtable.get(relationId);
                    // The relationship target is combined with the xl folder and given a leading
                    // slash, giving the absolute part name GetPart expects.
                    paths[j] = "/" + CombinePath("xl/", relation.getTarget());
                    // Chart sheets are only marked here; they are initialised as chart sheets
                    // after the book has created its sheets.
                    if (relation.getType().equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet")) {
                        chartFlags[j] = 1;
                    }
                    count++;
                }
                this.activeTab = 0;
                Element bookViews = DomUtil.getChildNodeByTagName(documentElement, "bookViews");
                if (bookViews != null) {
                    Element workbookView = DomUtil.getChildNodeByTagName(bookViews, "workbookView");
                    if (workbookView != null) {
                        this.activeTab = 0;
                        int firstSheet = 0;
                        boolean minimized = false;
                        boolean showSheetTabs = true;
                        // Defaults used when the workbookView leaves an attribute out.
                        int tabRatio = 600;
                        int windowHeight = 100;
                        int windowWidth = 100;
                        int xWindow = 0;
                        int yWindow = 0;
                        if (DomUtil.hasAttribute(workbookView, "activeTab")) {
                            this.activeTab = DomUtil.getAttributeAsInt(workbookView, "activeTab");
                        }
                        if (DomUtil.hasAttribute(workbookView, "firstSheet")) {
                            firstSheet = DomUtil.getAttributeAsInt(workbookView, "firstSheet");
                        }
                        if (DomUtil.hasAttribute(workbookView, "minimized")) {
                            minimized = DomUtil.getAttributeAsBoolean(workbookView, "minimized");
                        }
                        if (DomUtil.hasAttribute(workbookView, "showSheetTabs")) {
                            showSheetTabs = DomUtil.getAttributeAsBoolean(workbookView, "showSheetTabs");
                        }
                        if (DomUtil.hasAttribute(workbookView, "tabRatio")) {
                            tabRatio = DomUtil.getAttributeAsInt(workbookView, "tabRatio");
                        }
                        if (DomUtil.hasAttribute(workbookView, "windowHeight")) {
                            windowHeight = DomUtil.getAttributeAsInt(workbookView, "windowHeight");
                        }
                        if (DomUtil.hasAttribute(workbookView, "windowWidth")) {
                            windowWidth = DomUtil.getAttributeAsInt(workbookView, "windowWidth");
                        }
                        if (DomUtil.hasAttribute(workbookView, "xWindow")) {
                            xWindow = DomUtil.getAttributeAsInt(workbookView, "xWindow");
                        }
                        if (DomUtil.hasAttribute(workbookView, "yWindow")) {
                            yWindow = DomUtil.getAttributeAsInt(workbookView, "yWindow");
                        }
                        // The window is passed as left, top, right and bottom, with right and
                        // bottom derived from the size: xWindow 120 with windowWidth 1000 gives
                        // right 1120. tabRatio is in thousandths, so 600 becomes 0.6.
                        this.context.getBookViewInfo().init(xWindow, yWindow, xWindow + windowWidth, yWindow + windowHeight, this.activeTab, firstSheet, tabRatio / 1000.0d, false, minimized, showSheetTabs ? (short) 1 : (short) 0);
                    }
                }
                this.sheetCount = count;
                String[] result = new String[count];
                // The book creates count sheets first; the loop then names each one, sets its
                // hidden state and marks chart sheets by position.
                this.context.setNumSheets(count);
                while (index < count) {
                    Sheet sheetImpl = this.context.bookImpl().getSheetImpl(index);
                    sheetImpl.setAltSheetName(names[index], false, false);
                    sheetImpl.setHiddenState((short) states[index]);
                    result[index] = paths[index];
                    if (chartFlags[index] == 1) {
                        sheetImpl.initChartSheet();
                    }
                    index++;
                }
                // Sheet 0 is made current here; readSheets() later walks through all sheets and
                // ends on the active tab.
                this.context.setSheet(selectedSheet);
                Workbook workbookImpl = this.context.bookImpl();
                Element fileVersionElement = DomUtil.getChildNodeByTagName(documentElement, "fileVersion");
                if (fileVersionElement != null) {
                    Workbook.FileVersion fileVersion = workbookImpl.getFileVersion();
                    if (DomUtil.hasAttribute(fileVersionElement, "rupBuild")) {
                        fileVersion.BuildVersion = DomUtil.getAttribute(fileVersionElement, "rupBuild");
                    }
                    if (DomUtil.hasAttribute(fileVersionElement, "lowestEdited")) {
                        fileVersion.LowestEdited = DomUtil.getAttribute(fileVersionElement, "lowestEdited");
                    }
                    if (DomUtil.hasAttribute(fileVersionElement, "lastEdited")) {
                        fileVersion.LastEdited = DomUtil.getAttribute(fileVersionElement, "lastEdited");
                    }
                    if (DomUtil.hasAttribute(fileVersionElement, "codeName")) {
                        fileVersion.CodeName = DomUtil.getAttribute(fileVersionElement, "codeName");
                    }
                }
                Element workbookPr = DomUtil.getChildNodeByTagName(documentElement, "workbookPr");
                if (workbookPr != null && DomUtil.hasAttribute(workbookPr, "codeName")) {
                    workbookImpl.setCodeName(DomUtil.getAttribute(workbookPr, "codeName"));
                }
                Element calcPr = DomUtil.getChildNodeByTagName(documentElement, "calcPr");
                if (calcPr != null) {
                    // Iteration count and delta are set only when present, so the book keeps its
                    // own defaults for the missing ones.
                    workbookImpl.setIterationEnabled(DomUtil.getAttributeAsBoolean(calcPr, "iterate"));
                    if (DomUtil.hasAttribute(calcPr, "iterateCount")) {
                        workbookImpl.setIterationMax(DomUtil.getAttributeAsInt(calcPr, "iterateCount"));
                    }
                    if (DomUtil.hasAttribute(calcPr, "iterateDelta")) {
                        workbookImpl.setIterationMaxChange(DomUtil.getAttributeAsDouble(calcPr, "iterateDelta"));
                    }
                }
                Element protection = DomUtil.getChildNodeByTagName(documentElement, "workbookProtection");
                if (protection != null) {
                    boolean lockStructure = false;
                    boolean lockWindows = false;
                    int passwordHash = 0;
                    if (DomUtil.hasAttribute(protection, "lockStructure")) {
                        lockStructure = DomUtil.getAttributeAsBoolean(protection, "lockStructure");
                    }
                    if (DomUtil.hasAttribute(protection, "lockWindows")) {
                        lockWindows = DomUtil.getAttributeAsBoolean(protection, "lockWindows");
                    }
                    if (DomUtil.hasAttribute(protection, "workbookPassword")) {
                        // The password is hexadecimal text: "CC1A" parses to 52250, and the later
                        // cast to short stores it as -13286.
                        passwordHash = (int) Long.parseLong(DomUtil.getAttribute(protection, "workbookPassword"), 16);
                    }
                    // Protection is applied only when at least one lock is set. Structure sets the
                    // top bit (Integer.MIN_VALUE) and windows sets 0x40000000, so both together
                    // give 0xC0000000. The book keeps the password's hash.
                    if (lockStructure || lockWindows) {
                        workbookImpl.setProtection(true, null, (lockStructure ? Integer.MIN_VALUE : 0) | (lockWindows ? 1073741824 : 0));
                        workbookImpl.passwordHash = (short) passwordHash;
                    }
                }
                // The registry must exist before Add reads pivot caches, and the
                // external-reference table must be built before the defined names, because
                // resolveString needs it to rewrite their formulas.
                this.pivotReader = new CacheRegistry(this, workbookImpl);
                this.codeNames = readExternalReferences(documentElement, hashtable);
                Element definedNames = DomUtil.getChildNodeByTagName(documentElement, "definedNames");
                if (definedNames != null) {
                    NodeList nameNodes = DomUtil.getChildNodesByTagName(definedNames, "definedName");
                    for (int j = 0; j < nameNodes.getLength(); j++) {
                        Element nameElement = (Element) nameNodes.item(j);
                        String name = DomUtil.getAttribute(nameElement, "name");
                        // "_xlnm.Print_Area" becomes "Print_Area"; the prefix marks built-in
                        // names, and the book gets them without it.
                        if (name.startsWith("_xlnm.")) {
                            name = name.substring(6);
                        }
                        // -1 marks a name that belongs to the whole book; otherwise the name is
                        // bound to the sheet at that zero-based position.
                        int localSheetId = -1;
                        if (DomUtil.hasAttribute(nameElement, "localSheetId")) {
                            localSheetId = DomUtil.getAttributeAsInt(nameElement, "localSheetId");
                        }
                        // External-book numbers in brackets are replaced by the book paths first;
                        // then a formula that is null or contains #REF anywhere is replaced as a
                        // whole by "#REF!".
                        String formulaText = resolveString(DomUtil.getValue(nameElement));
                        try {
                            if (formulaText == null || formulaText.indexOf("#REF") != -1) {
                                formulaText = "#REF!";
                            }
                            if (name.equalsIgnoreCase("BoundsCheck.IPM.RAWR.LOAD.ON")) {
                                int marker = 0 + 1;
                            }
                            Sheet sheet = null;
                            if (localSheetId != -1) {
                                sheet = (Sheet) workbookImpl.getSheet(localSheetId);
                            }
                            // The name entry is created at the next free index before its formula
                            // is parsed; if parsing throws FormulaException, only the name and
                            // text are printed, and the entry stays without name or formula while
                            // the flags below are still applied.
                            DefinedName definedName = workbookImpl.makeDefinedName(workbookImpl.getDefinedNameCount());
                            try {
                                StringParser stringParser = workbookImpl.getGroup().getStringParser(formulaText);
                                definedName.setFormula(workbookImpl.getCalcEngine().parse(stringParser, workbookImpl, null, 0, 0, 4198400, null, workbookImpl.getGroup().getBasicLocaleInfo(536870912)));
                                definedName.setName(name);
                                definedName.m_sheet = sheet;
                            } catch (FormulaException e) {
                                System.out.println("name:" + name + " nameFormula:" + formulaText);
                            }
                            if (DomUtil.hasAttribute(nameElement, "hidden")) {
                                definedName.setHidden(DomUtil.getAttributeAsBoolean(nameElement, "hidden"));
                            }
                            if (DomUtil.hasAttribute(nameElement, "function")) {
                                definedName.setFunction(DomUtil.getAttributeAsBoolean(nameElement, "function"));
                            }
                            if (DomUtil.hasAttribute(nameElement, "functionGroupId")) {
                                definedName.setFunctionGroup(DomUtil.getAttributeAsInt(nameElement, "functionGroupId"));
                            }
                            if (DomUtil.hasAttribute(nameElement, "vbProcedure")) {
                                definedName.setProc(DomUtil.getAttributeAsBoolean(nameElement, "vbProcedure"));
                            }
                        } catch (RuntimeException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
                // Pivot caches come last, since Add needs both the relationship table and the
                // registry made above.
                Element pivotCaches = DomUtil.getChildNodeByTagName(documentElement, "pivotCaches");
                if (pivotCaches != null) {
                    Add(workbookImpl, pivotCaches, hashtable);
                }
                return result;
            } catch (Exception e3) {
                e3.printStackTrace();
                return null;
            }
        } finally {
            this.document = null;
        }
    }

    /**
     * Maps visible to 0, hidden to 1 and veryHidden to 2, ignoring case; null or any other text
     * counts as visible.
     */
    private int parseSheetState(String state) {
        if (state != null) {
            if (state.equalsIgnoreCase("visible")) {
                return 0;
            }
            if (state.equalsIgnoreCase("hidden")) {
                return 1;
            }
            if (state.equalsIgnoreCase("veryHidden")) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Works in two passes. The first registers a book cache for every pivotCache element and notes
     * its relationship id at the cache's own index, failing with FileException if cacheId or r:id
     * is missing. The second loads each cache definition part with its relationships and removes
     * the cache from book and registry when the registry's read returns null.
     */
    private void Add(Workbook workbook, Element element, Hashtable hashtable) throws Exception {
        ArrayList relationIds = new ArrayList();
        ArrayList cacheIds = new ArrayList();
        NodeList cacheNodes = DomUtil.getChildNodesByTagName(element, "pivotCache");
        for (int i = 0; i < cacheNodes.getLength(); i++) {
            Element cacheElement = (Element) cacheNodes.item(i);
            int cacheId = -1;
            String relationId = null;
            if (DomUtil.hasAttribute(cacheElement, "cacheId")) {
                cacheId = DomUtil.getAttributeAsInt(cacheElement, "cacheId");
            }
            if (DomUtil.hasAttribute(cacheElement, "r:id")) {
                relationId = DomUtil.getAttribute(cacheElement, "r:id");
            }
            // A cacheId below 0 or a missing r:id stops the whole pivot-cache read, and with it
            // readSheets(Hashtable).
            if (cacheId < 0 || relationId == null) {
                throw new FileException();
            }
            SheetCache cache = workbook.makePivotCache();
            this.pivotReader.add(cacheId, cache);
            cacheIds.add(Integer.valueOf(cacheId));
            int index = cache.getIndex();
            // Pads with nulls so set works for any index: with an empty list and index 2, two
            // nulls are added and then a third slot is added and set.
            while (relationIds.size() <= index) {
                relationIds.add(null);
            }
            relationIds.set(index, relationId);
        }
        for (int i = 0; i < relationIds.size(); i++) {
            SheetCache pivotCache = workbook.getPivotCache(i);
            Relation relation = (Relation) hashtable.get((String) relationIds.get(i));
            String target = relation.getTarget();
            // The part name is resolved against the xl folder, and its relationships part is read
            // from the matching _rels location.
            String partName = CombinePath("xl/", target);
            String relsName = GetCorrespondingRelations(partName);
            RelationSet relations = readRelations("/" + relsName);
            Element documentElement = DomUtil.parseXML(this.archive.GetPart("/" + partName)).getDocumentElement();
            if (this.pivotReader.read(pivotCache, documentElement, relations, this.archive, "/" + partName) == null) {
                workbook.removePivotCache(pivotCache);
                this.pivotReader.removeCache((Integer) cacheIds.get(i));
            }
        }
    }

	/**
	 * Replaces bracketed numeric indices in the text with the names they stand for.
	 */
    @Override
    String resolveString(String text) {
        String key = "";
        int from = 0;
        while (true) {
            int open = text.indexOf("[", from);
            int close = text.indexOf("]", from);
            boolean numeric = false;
            // The pair counts only if "]" does not come before "["; a text like "]x[" stops at
            // once.
            if (open != -1 && close != -1 && open <= close) {
                try {
                    key = text.substring(open + 1, close);
                    Integer.parseInt(key);
                    numeric = true;
                } catch (NumberFormatException e) {
                }
            }
            if (!numeric) {
                return text;
            }
            // Keys are the one-based external reference numbers written as text by
            // readExternalReferences.
            String name = (String) this.codeNames.get(key);
            if (name == null) {
                return text;
            }
            text = text.substring(0, open + 1) + name + text.substring(close);
            from = close + name.length();
        }
    }
   /**
    * Element names of styles.xml that the style readers switch on; the constants are spelled as
    * the tags they stand for.
    */
   public static enum Element4Style { styleSheet ,
                                      numFmts ,
                                      numFmt ,
                                      borders ,
                                      border ,
                                      bottom, diagonal, left, right, top, color, fills ,
                                      fill ,
                                      patternFill ,
                                      bgColor, fgColor, fonts ,
                                      font ,
                                      b, charset, condense, extend, family, name, i, outline, scheme, shadow, strike, sz, u ,
                                      vertAlign ,
                                      cellStyleXfs ,
                                      xf ,
                                      alignment ,
                                      protection ,
                                      cellStyles ,
                                      cellStyle ,
                                      cellXfs ,
                                      colors ,
                                      indexedColors ,
                                      rgbColor ,
                                      dxfs ,
                                      dxf ,
                                      extLst ,
                                      rFont ,
                                      gradientFill ,
                                      stop
                                      }

   /**
    * Attribute names of styles.xml that the style readers switch on, spelled as in the file.
    */
   public static enum Attribute4Style { numFmtId, formatCode, count,
                                        diagonalDown, diagonalUp, outline, style, patternType, val, applyAlignment,
                                        applyBorder, applyFill, applyFont, applyNumberFormat, applyProtection, borderId, fillId, fontId, pivotButton, quotePrefix, xfId, name, builtinId, iLevel, hidden, customBuiltin, horizontal, indent, justifyLastLine, readingOrder, relativeIndent, shrinkToFit, textRotation, vertical, wrapText, locked, rgb, type, top, bottom, left, right, degree
                                      }
   private ArrayList sheetAttributeNames;
   /**
    * Same list object as styleAttributes and dxfStyles, so readDxfs fills the list getDxf and
    * conditional-format rules read.
    */
   private ArrayList dxfList;
   private ArrayList docPropertyParts;
   private ArrayList sheetNames;
   private CacheRegistry pivotCacheReader;

   /**
    * Each dxf element becomes one CellStyle bound to the current sheet and appended in file order,
    * so its list position equals its dxfId.
    */
   private void readDxfs(XmlReader<Element4Style, Attribute4Style> reader) throws SheetException, XmlException
      {
      Sheet sheet = context.sheetImpl();
      DomUtil.getAttribute(reader, Attribute4Style.count );
      for (Element4Style child : reader.childElements(Element4Style.dxf))
         {
         CellStyle cellStyle = new CellStyle(sheet);
         readDxf(reader, cellStyle);
         dxfList.add(cellStyle);
         }
      }

   // Reads one dxf element (alignment, font, fill, border, number format) into the style.
   private void readDxf(XmlReader<Element4Style, Attribute4Style> reader, CellStyle cellStyle) throws SheetException, XmlException
      {
      // Each branch sets the matching "defined" flag, so a differential format only overrides the
      // properties the element actually carries.
      context.bookImpl();
      for (Element4Style child : reader.childElements())
         {
         switch (child)
            {
            case alignment:
               cellStyle.setIsAlignDefined(true);
               String valign = null;
               String halign = null;
               String indent = null;
               String wrap = null;
               String shrinkToFit = null;
               String rotate = null;
               String readingOrder = null;
               // Attributes are collected as text first, then mapped, so their order in the file
               // does not matter.
               for (Attribute4Style attr : reader.attributes())
                  {
                  switch (attr)
                     {
                     case vertical: valign = reader.getText(); break;
                     case horizontal: halign = reader.getText(); break;
                     case indent: indent = reader.getText(); break;
                     case wrapText: wrap = reader.getText(); break;
                     case shrinkToFit:shrinkToFit = reader.getText(); break;
                     case textRotation:rotate = reader.getText(); break;
                     case readingOrder:readingOrder = reader.getText(); break;
                     } // switch
                  } // for
               // Top 0, Center 1, Bottom 2, justify 3, distributed 4, ignoring case; any other
               // text marks vertical alignment defined but leaves its value unchanged.
               if (valign != null)
                  {
                  cellStyle.setIsVAlignDefined(true);
                  if (valign.equalsIgnoreCase("Top"))
                     {
                     cellStyle.setVAlignment(0);
                     }
                  else if (valign.equalsIgnoreCase("Center"))
                     {
                     cellStyle.setVAlignment(1);
                     }
                  else if (valign.equalsIgnoreCase("Bottom"))
                     {
                     cellStyle.setVAlignment(2);
                     }
                  else if (valign.equalsIgnoreCase("justify"))
                     {
                     cellStyle.setVAlignment(3);
                     }
                  else if (valign.equalsIgnoreCase("distributed"))
                     {
                     cellStyle.setVAlignment(4);
                     }
                  } // if (valign != null)
               // General 0, Left 1, Center 2, Right 3, Fill 4, Justify 5, Across or
               // centerContinuous 6, distributed 7; unknown text is marked defined without a
               // value.
               if (halign != null)
                  {
                  cellStyle.setIsHAlignDefined(true);
                  if (halign.equalsIgnoreCase("General"))
                     {
                     cellStyle.setHAlignment(0);
                     }
                  else if (halign.equalsIgnoreCase("Left"))
                     {
                     cellStyle.setHAlignment(1);
                     }
                  else if (halign.equalsIgnoreCase("Center"))
                     {
                     cellStyle.setHAlignment(2);
                     }
                  else if (halign.equalsIgnoreCase("Right"))
                     {
                     cellStyle.setHAlignment(3);
                     }
                  else if (halign.equalsIgnoreCase("Fill"))
                     {
                     cellStyle.setHAlignment(4);
                     }
                  else if (halign.equalsIgnoreCase("Justify"))
                     {
                     cellStyle.setHAlignment(5);
                     }
                  else if (halign.equalsIgnoreCase("Across") ||
                           halign.equalsIgnoreCase("centerContinuous"))
                     {
                     cellStyle.setHAlignment(6);
                     }
                  else if (halign.equalsIgnoreCase("distributed"))
                     {
                     cellStyle.setHAlignment(7);
                     }
                  } // if (halign != null)
               // Wrapping is switched on whenever wrapText is present, whatever its value, so
               // wrapText="0" also wraps.
               if (wrap != null)
                  {
                  cellStyle.setIsWrapDefined(true);
                  cellStyle.setIsWrap(true);
                  } // if (wrap != null)
               if (rotate != null)
                  {
                  cellStyle.setIsRotateDefined(true);
                  // textRotation is converted through convertRotation, so 135 is stored as -45 and
                  // 255 as 91.
                  cellStyle.setRotation((short) convertRotation(Integer.parseInt(rotate)));
                  } // if (rotate != null)
               if (indent != null)
                  {
                  cellStyle.setIsIndentDefined(true);
                  cellStyle.setIndent(Integer.parseInt(indent));
                  } // if (indent != null)
               if (readingOrder != null)
                  {
                  cellStyle.setIsReadingOrderDefined(true);
                  cellStyle.setReadingOrder((short) Integer.parseInt(readingOrder));
                  } // if (readingOrder != null)
               break;

            // Each side of the border element is read the same way: its style attribute through
            // parseBorderStyle and its color through readColor on a sub-reader.
            case border:
               {
               cellStyle.setIsBorderDefined(true);
               int lineStyle = 0;
               String style = null;// edge line style
               for (Element4Style e4 : reader.childElements())
                  {
                  // Reset for every side, so a side without a style attribute gets style 0 instead
                  // of the previous side's style.
                  style = null;
                  for (Attribute4Style attr : reader.attributes())
                     {
                     switch (attr)
                        {
                        case style: style = reader.getText(); break;
                        }
                     }
                  // Only the four edges are mapped; any other child, such as a diagonal, is read
                  // past without effect.
                  switch (e4)
                     {
                     case left:
                        {
                        cellStyle.setIsLeftBorderDefined(true);
                        lineStyle = parseBorderStyle(style);
                        cellStyle.getBorder().m_nLeftStyle = (byte) lineStyle;
                        XmlReader r2 = null;
                        for (Element4Style e5 : reader.childElements())
                           {
                           switch (e5)
                              {
                              case color:
                                 // The sub-reader uses the sheet enums because readColor switches
                                 // on Attribute4Sheet constants.
                                 r2 = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
                                 cellStyle.getBorder().m_nLeftColor = readColor(r2);
                                 break;
                              }
                           }
                        break;
                        }
                     case right:
                        {
                        cellStyle.setIsRightBorderDefined(true);
                        lineStyle = parseBorderStyle(style);
                        cellStyle.getBorder().m_nRightStyle = (byte) lineStyle;
                        XmlReader r2 = null;
                        for (Element4Style e5 : reader.childElements())
                           {
                           switch (e5)
                              {
                              case color:
                                 r2 = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
                                 cellStyle.getBorder().m_nRightColor = readColor(r2);
                                 break;
                              }
                           }
                        break;
                        }
                     case top:
                        {
                        cellStyle.setIsTopBorderDefined(true);
                        lineStyle = parseBorderStyle(style);
                        cellStyle.getBorder().m_nTopStyle = (byte) lineStyle;
                        XmlReader r2 = null;
                        for (Element4Style e5 : reader.childElements())
                           {
                           switch (e5)
                              {
                              case color:
                                 r2 = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
                                 cellStyle.getBorder().m_nTopColor = readColor(r2);
                                 break;
                              }
                           }
                        break;
                        }
                     case bottom:
                        {
                        cellStyle.setIsBottomBorderDefined(true);
                        lineStyle = parseBorderStyle(style);
                        cellStyle.getBorder().m_nBottomStyle = (byte) lineStyle;
                        XmlReader r2 = null;
                        for (Element4Style e5 : reader.childElements())
                           {
                           switch (e5)
                              {
                              case color:
                                 r2 = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
                                 cellStyle.getBorder().m_nBottomColor = readColor(r2);
                                 break;
                              }
                           }
                        break;
                        }
                     } // switch
                  } // for

               break;
               } // border

            case fill:
            {
            cellStyle.setIsPatternDefined(true);
            for (Element4Style e4 : reader.childElements())
               {
               switch (e4)
                  {
                  case patternFill:
                     {
                     cellStyle.setIsFillPatternDefined(true);
                     // A patternFill without patternType gets pattern 1, the same value the
                     // bgColor branch below treats as solid.
                     String patternTypeName = DomUtil.getAttribute(reader, Attribute4Style.patternType);
                     if (patternTypeName != null)
                        {
                        cellStyle.setFillPattern((byte) StringToFillPattern(patternTypeName));
                        }
                     else
                        {
                        cellStyle.setFillPattern((byte) 1);
                        }
                     // Colors are read after the pattern is known, because with pattern 1 the
                     // background color is stored as the foreground.
                     XmlReader r2 = null;
                     for (Element4Style e5 : reader.childElements())
                        {
                        switch (e5)
                           {
                           case fgColor:
                              cellStyle.setIsPatternFGDefined(true);
                              r2 = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
                              cellStyle.setFGColor(readColor(r2));
                              break;
                           case bgColor:
                              r2 = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
                              // with a solid pattern the background color is the visible fill color
                              if (cellStyle.getFillPattern() == 1)
                                 {
                                 cellStyle.setIsPatternFGDefined(true);
                                 cellStyle.setFGColor(readColor(r2));
                                 }
                              else
                                 {
                                 cellStyle.setIsPatternBGDefined(true);
                                 cellStyle.setBGColor(readColor(r2));
                                 }
                              break;
                           }
                        } // for
                     break;
                     } // patternFill
                  } // switch
               } // for
            break;
            } // fill


            // Bold, italic, underline and strikeout are set by the element's presence alone;
            // underline is always stored as 1, a single line, here.
            case font:
               cellStyle.setIsFontDefined(true);
               for (Element4Style e4 : reader.childElements())
                  {
                  switch (e4)
                     {
                     case b:
                        cellStyle.setIsFontStyleDefined(true);
                        cellStyle.setIsFontBoldDefined(true);
                        cellStyle.setIsFontBold(true);
                        break;
                     case i:
                        cellStyle.setIsFontStyleDefined(true);
                        cellStyle.setIsFontItalicDefined(true);
                        cellStyle.setIsFontItalic(true);
                        break;
                     case u:
                        cellStyle.setIsFontUnderlineDefined(true);
                        cellStyle.setFontUnderline((short) 1);
                        break;
                     case strike:
                        cellStyle.setIsFontStrikeoutDefined(true);
                        cellStyle.setIsFontStrikeout(true);
                        break;
                     case color:
                        cellStyle.setIsFontColorDefined(true);
                        cellStyle.setFontColor(readColor(reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class)));
                        break;
                     } // switch
                  } // for
               break;

            // A numFmtId that is missing or not a number leaves format at -1, so getDxfValueFormat
            // uses the book's value format lookup instead of parsing formatCode.
            case numFmt:
               {
               cellStyle.setIsValueFormatDefined(true);
               String numFmtId = null; // number format ID
               String formatCode = null;
               for (Attribute4Style attr : reader.attributes())
                  {
                  switch (attr)
                     {
                     case numFmtId: numFmtId = reader.getText();break;
                     case formatCode: formatCode = reader.getText();break;
                     }
                  }
               int format = -1;// number format ID
               try
                  {
                  format = Integer.parseInt(numFmtId);
                  }
               catch (Exception exc)
                  {
                  }
               cellStyle.setValueFormat(getDxfValueFormat(format, formatCode));
               break;
               }
            }
         }
      }


   /**
    * Reads the workbook relationships, then the workbook part, which creates and names the sheets,
    * then every sheet part in workbook order with that sheet current, and finally restores the
    * active tab and saves the view settings.
    */
   private void readSheets() throws SheetException, IOException, XmlException, SAXException, ParserConfigurationException
      {
      Hashtable map = readWorkbookRelations();
      String[] sheetPaths = readSheets(map);
      for (int sheetId = 0; sheetId < sheetPaths.length; ++sheetId)
         {
         // The current sheet is switched before each part is read, so the sheet index is the
         // zero-based position in sheetPaths, not any id from the workbook. The sheets read before
         // keep their selection, and the sheet is left unselected until its view says otherwise.
         context.getBookViewInfo().setSheetSelected(sheetId, true, false, false);
         context.setSheet(sheetId);
         context.getBookViewInfo().setSheetSelected(sheetId, false, false, false);
         readWorksheet(sheetPaths[sheetId]);
         }
      // The loop leaves the last sheet current; the active tab from the workbook view is made
      // current again here.
      context.setSheet(activeTab);
      // The active sheet is also selected, so that it takes the edits where the file leaves it
      // unselected.
      context.getBookViewInfo().setActiveSheet(activeTab);
      // Saved last, after every sheet view and the active sheet have been set.
      context.saveViewInfo();
      }

   /**
    * Default lock flags applied before each sheet part is read; everything is locked except
    * selecting cells and the sheet itself. readSheetProtection later overwrites only the flags the
    * file names.
    */
   private void lockSheet(Sheet sheet)
      {
      Sheet.RWSheetImpl rwSheet = sheet.getRWSheet();
      rwSheet.setObjectsLocked(true);
      rwSheet.setScenariosLocked(true);
      rwSheet.setAutoFilterLocked(true);
      rwSheet.setDeleteColumnsLocked(true);
      rwSheet.setDeleteRowsLocked(true);
      rwSheet.setFormatCellsLocked(true);
      rwSheet.setFormatColumnsLocked(true);
      rwSheet.setFormatRowsLocked(true);
      rwSheet.setInsertColumnsLocked(true);
      rwSheet.setInsertHyperlinksLocked(true);
      rwSheet.setInsertRowsLocked(true);
      rwSheet.setPivotTablesLocked(true);
      rwSheet.setSelectLockedCellsLocked(false);
      rwSheet.setSelectUnlockedCellsLocked(false);
      rwSheet.setSheetLocked(false);
      rwSheet.setSortLocked(true);
      }

   /**
    * For each pivotTable relationship of the sheet, makes a new pivot range and feeds the parsed
    * pivot table part to an XmlPivotTableReader that shares the cache registry. Without
    * relationships it does nothing.
    */
   private void readPivotTables(Sheet sheet, RelationSet relations) throws SheetException, IOException, SAXException, ParserConfigurationException
      {
      if (relations == null)
         return;
      ArrayList p = relations.FindRelationByContentTypes("http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable");
      for (Object pivotTablePart : p)
         {
         PivotRangeImpl pivotRange = sheet.makePivotRange();
         XmlPivotTableReader pivotReader = new XmlPivotTableReader(this, sheet, this.pivotReader);
         String uName = "";

         // The target is combined with the pivotCache folder to get the part name inside the
         // package.
         String uNewPart = CombinePath("xl/pivotCache/", (String) pivotTablePart);
         String relsuNewPart = GetCorrespondingRelations(uNewPart);
         readRelations("/" + relsuNewPart);
         Document pivotDoc = DomUtil.parseXML(archive.GetPart("/" + uNewPart));
         pivotReader.read(pivotRange, pivotDoc.getDocumentElement());
         }
      }

   /**
    * Maps the activePane name to 0 bottomRight, 1 topRight, 2 bottomLeft, 3 topLeft, ignoring
    * case; unknown names give 0. The text must not be null.
    */
   int parseAnchorPosition(String anchor)
      {
      if (anchor.equalsIgnoreCase("bottomRight"))
         return 0;
      if (anchor.equalsIgnoreCase("topRight"))
         return 1;
      if (anchor.equalsIgnoreCase("bottomLeft"))
         return 2;
      if (anchor.equalsIgnoreCase("topLeft"))
         return 3;
      return 0;
      }


   /**
    * Maps auto-filter operator names to 0 through 5; null or unknown text gives 0, the same as
    * lessThan. childElements adds 1 to the result.
    */
   private int parseOperator(String op)
      {
      if (op != null)
         {
         if (op.equalsIgnoreCase("lessThan"))
            {
            return 0;
            }
         else if (op.equalsIgnoreCase("equal"))
            {
            return 1;
            }
         else if (op.equalsIgnoreCase("lessThanOrEqual"))
            {
            return 2;
            }
         else if (op.equalsIgnoreCase("greaterThan"))
            {
            return 3;
            }
         else if (op.equalsIgnoreCase("notEqual"))
            {
            return 4;
            }
         else if (op.equalsIgnoreCase("greaterThanOrEqual"))
            {
            return 5;
            }
         }
      return 0;
      }

   /**
    * Data-validation operator names to DataValidation codes; a missing operator means between, and
    * unknown text gives -1.
    */
   private int parseConditionOperator(String operator)
      {
      if (operator == null)
         {
         return DataValidation.eBetween;
         }

      if (operator.equalsIgnoreCase("between"))
         {
         return DataValidation.eBetween;
         }
      if (operator.equalsIgnoreCase("notBetween"))
         {
         return DataValidation.eNotBetween;
         }
      if (operator.equalsIgnoreCase("equal"))
         {
         return DataValidation.eEqual;
         }
      if (operator.equalsIgnoreCase("notEqual"))
         {
         return DataValidation.eNotEqual;
         }
      if (operator.equalsIgnoreCase("greaterThan"))
         {
         return DataValidation.eGreater;
         }
      if (operator.equalsIgnoreCase("lessThan"))
         {
         return DataValidation.eLess;
         }
      if (operator.equalsIgnoreCase("greaterThanOrEqual"))
         {
         return DataValidation.eGreaterOrEqual;
         }
      if (operator.equalsIgnoreCase("lessThanOrEqual"))
         {
         return DataValidation.eLessOrEqual;
         }
      return -1;
      }

   /**
    * Error style names to DataValidation codes; missing means stop, unknown text gives -1.
    */
   private int parseErrorStyle(String error)
      {
      if (error == null)
         {
         return DataValidation.eStop;
         }

      if (error.equalsIgnoreCase("stop"))
         {
         return DataValidation.eStop;
         }
      if (error.equalsIgnoreCase("warning"))
         {
         return DataValidation.eWarning;
         }
      if (error.equalsIgnoreCase("information"))
         {
         return DataValidation.eInfo;
         }
      return -1;
      }

   /**
    * Validation type names to DataValidation codes; list maps to eUser and custom to eFormula,
    * while null, none and unknown text all give eAny.
    */
   private int parseValidationType(String type)
      {
      if (type == null)
         {
         return DataValidation.eAny;
         }

      if (type.equalsIgnoreCase("none"))
         {
         return DataValidation.eAny;
         }
      if (type.equalsIgnoreCase("whole"))
         {
         return DataValidation.eInteger;
         }
      if (type.equalsIgnoreCase("decimal"))
         {
         return DataValidation.eDecimal;
         }
      if (type.equalsIgnoreCase("list"))
         {
         return DataValidation.eUser;
         }
      if (type.equalsIgnoreCase("date"))
         {
         return DataValidation.eDate;
         }
      if (type.equalsIgnoreCase("time"))
         {
         return DataValidation.eTime;
         }
      if (type.equalsIgnoreCase("textLength"))
         {
         return DataValidation.eTextLength;
         }
      if (type.equalsIgnoreCase("custom"))
         {
         return DataValidation.eFormula;
         }
      return DataValidation.eAny;
      }

   /**
    * Maps the 17 icon-set names in order to 0 through 16, ignoring case; unknown names give 0, the
    * same as 3Arrows. The name must not be null.
    */
   private int parseIconSet(String iconSet)
      {
      if (iconSet.equalsIgnoreCase("3Arrows"))
         {
         return 0;
         }
      else if (iconSet.equalsIgnoreCase("3ArrowsGray"))
         {
         return 1;
         }
      else if (iconSet.equalsIgnoreCase("3Flags"))
         {
         return 2;
         }
      else if (iconSet.equalsIgnoreCase("3TrafficLights1"))
         {
         return 3;
         }
      else if (iconSet.equalsIgnoreCase("3TrafficLights2"))
         {
         return 4;
         }
      else if (iconSet.equalsIgnoreCase("3Signs"))
         {
         return 5;
         }
      else if (iconSet.equalsIgnoreCase("3Symbols"))
         {
         return 6;
         }
      else if (iconSet.equalsIgnoreCase("3Symbols2"))
         {
         return 7;
         }
      else if (iconSet.equalsIgnoreCase("4Arrows"))
         {
         return 8;
         }
      else if (iconSet.equalsIgnoreCase("4ArrowsGray"))
         {
         return 9;
         }
      else if (iconSet.equalsIgnoreCase("4RedToBlack"))
         {
         return 10;
         }
      else if (iconSet.equalsIgnoreCase("4Rating"))
         {
         return 11;
         }
      else if (iconSet.equalsIgnoreCase("4TrafficLights"))
         {
         return 12;
         }
      else if (iconSet.equalsIgnoreCase("5Arrows"))
         {
         return 13;
         }
      else if (iconSet.equalsIgnoreCase("5ArrowsGray"))
         {
         return 14;
         }
      else if (iconSet.equalsIgnoreCase("5Rating"))
         {
         return 15;
         }
      else if (iconSet.equalsIgnoreCase("5Quarters"))
         {
         return 16;
         }
      else
         {
         return 0;
         }
      }

   /**
    * cfvo types: num 0, min 1, max 2, percent 3, formula 4, percentile 5; unknown text gives 0,
    * the same as num. The type must not be null.
    */
   private int parseCfvoType(String type)
      {
      if (type.equalsIgnoreCase("num"))
         {
         return 0;
         }
      else if (type.equalsIgnoreCase("min"))
         {
         return 1;
         }
      else if (type.equalsIgnoreCase("max"))
         {
         return 2;
         }
      else if (type.equalsIgnoreCase("percent"))
         {
         return 3;
         }
      else if (type.equalsIgnoreCase("formula"))
         {
         return 4;
         }
      else if (type.equalsIgnoreCase("percentile"))
         {
         return 5;
         }
      else
         {
         return 0;
         }
      }


   /**
    * Creates an array of the same component type, so the result can be cast back to the caller's
    * array type, and copies the first min(old, new) elements: growing a length-3 array to 5 leaves
    * slots 3 and 4 null, shrinking to 2 drops the last element.
    */
   public static Object[] makeNewArray(Object[] array, int newSize)
      {
      Object destArray [] = (Object []) Array.newInstance(array.getClass().getComponentType(), newSize);
      System.arraycopy(array, 0, destArray, 0, Math.min(array.length, newSize));
      return destArray;
      }

   /**
    * Creates a calculated cell at the given zero-based position and attaches the formula; readRows
    * gives it its format afterwards.
    */
   private SheetCell createFormulaCell(Sheet sheet, int nRow, int nCol, FormulaRef formulaRef)
      {
      SheetCell sheetCellB = sheet.newCalcCell(nRow, nCol, false, true, false);
      sheetCellB.setFormula(formulaRef);
      return sheetCellB;
      }

   /**
    * array 0, dataTable 1, normal 2, shared 3, ignoring case; unknown text gives 0, the same as
    * array. readCellFormula uses 2 when the t attribute is absent.
    */
   int parseFormulaType(String t)
      {
      if (t.equalsIgnoreCase("array"))
         {
         return 0;
         }
      else if (t.equalsIgnoreCase("dataTable"))
         {
         return 1;
         }
      else if (t.equalsIgnoreCase("normal"))
         {
         return 2;
         }
      else if (t.equalsIgnoreCase("shared"))
         {
         return 3;
         }
      else
         {
         return 0;
         }
      }

   /**
    * The argument is compared against bare names such as "DIV0" and standard forms such as
    * "#DIV/0!", and give the cell error codes 1 (#NULL!) to 7 (#N/A); unknown names return 7,
    * the same as NA. It must not be null.
    */
   int parseErrorValue(String error)
      {
      if (error.equalsIgnoreCase("NULL") || error.equalsIgnoreCase("#NULL!"))
         {
         return 1;
         }
      else if (error.equalsIgnoreCase("DIV0") || error.equalsIgnoreCase("#DIV/0!"))
         {
         return 2;
         }
      else if (error.equalsIgnoreCase("VALUE") || error.equalsIgnoreCase("#VALUE!"))
         {
         return 3;
         }
      else if (error.equalsIgnoreCase("REF") || error.equalsIgnoreCase("#REF!"))
         {
         return 4;
         }
      else if (error.equalsIgnoreCase("NAME") || error.equalsIgnoreCase("#NAME?"))
         {
         return 5;
         }
      else if (error.equalsIgnoreCase("NUM") || error.equalsIgnoreCase("#NUM!"))
         {
         return 6;
         }
      else if (error.equalsIgnoreCase("NA") || error.equalsIgnoreCase("#N/A"))
         {
         return 7;
         }
      else
         {
         return 7;
         }
      }

   /**
    * Cell type codes: b 0, e 1, inlineStr 2, n 3, s 4, str 5; unknown text counts as a number (3).
    * The text must not be null.
    */
   int parseCellType(String ct)
      {
      if (ct.equalsIgnoreCase("b"))
         {
         return 0;
         }
      else if (ct.equalsIgnoreCase("e"))
         {
         return 1;
         }
      else if (ct.equalsIgnoreCase("inlineStr"))
         {
         return 2;
         }
      else if (ct.equalsIgnoreCase("n"))
         {
         return 3;
         }
      else if (ct.equalsIgnoreCase("s"))
         {
         return 4;
         }
      else if (ct.equalsIgnoreCase("str"))
         {
         return 5;
         }
      else
         {
         return 3;
         }
      }

   // 91..180 stand for angles below the horizontal, 255 for vertical text
   private int convertRotation(int rotation)
      {
      if (rotation > 90)
         {
         if (rotation > 180)
            {
            if (rotation == 255)
               {
               return 91;
               }
            else
               {
               return 0;
               }
            }
         else
            {
            return 90 - rotation;
            }
         }
      else
         {
         return rotation;
         }
      }   

	/**
	 * Same list object as cellFormats, filled by readCellFormats; row and cell style indexes point
	 * into it.
	 */
	private ArrayList formatList;
	private ArrayList colorList;
    /**
     * Same list object as sharedStrings; a type s cell's value is a position in it.
     */
    private ArrayList richTextList;
    
    /**
     * Reads one worksheet part into the current sheet: resets the per-sheet array-formula table,
     * sets default locks and an empty header and footer, loads the part's relationships, then
     * streams the part and sends each top-level element to its reader in file order. Row and
     * column info are relinked and pivot tables read once the stream is done.
     */
    private void readWorksheet( final String URN ) throws SheetException, XmlException, IOException, SAXException, ParserConfigurationException {
        try {
            final Sheet sheet = context.sheetImpl();
            arrayFormulas = new ArrayFormulaInfo[0];
            
            // Defaults come first so that the sheetProtection element, read later, can overwrite
            // them.
            lockSheet( sheet );
            
            // empty header/footer by default
            sheet.getPrintInfo().setHeader("");
            sheet.getPrintInfo().setFooter("");            
            
            int nSlash = URN.lastIndexOf("/");
            // The relationships part sits in a _rels folder next to the part:
            // "/xl/worksheets/sheet1.xml" gives "/xl/worksheets/_rels/sheet1.xml.rels".
            String relsName = URN.substring(0, nSlash) +"/_rels"+ URN.substring(nSlash) + ".rels";
            RelationSet relations = readRelations( relsName );            	
            final InputStream inStream = archive.GetPart( URN );
            XmlReaderFactory rf = new XmlReaderFactory();
            // SpreadsheetML is the default namespace, and the r and mc prefixes are registered so
            // attributes and elements in those namespaces can be resolved.
            NamespaceContext namespaceContext = new NamespaceContext("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            namespaceContext.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            namespaceContext.add("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
            XmlReader xmlReader = rf.createXMLReader( namespaceContext, Element4Sheet.class, Attribute4Sheet.class, inStream );
            
            // Stays 0 unless a sheetProtection element is met; the value suspendProtection returns
            // is handed back to resumeProtection after the rest of the part and the pivot tables
            // are read.
            int state = 0;
            
            for( final Iterator iter = xmlReader.childElements().iterator(); iter.hasNext(); ) {
                final Element4Sheet element = (Element4Sheet)( iter.next() );
                switch( element ) {
                case sheetPr:
                        readSheetProperties( xmlReader );
                    break;
                case dimension:
                    readDimension( xmlReader );
                    break;
                case sheetViews:
                    readSheetViews( xmlReader );
                    break;
                case sheetFormatPr:
                    readSheetFormat( xmlReader );
                    break;
                case cols:
                    readColumns( xmlReader );
                    break;

                case sheetData:
                    readRows( xmlReader );
                    break;
                case sheetProtection:
                    readSheetProtection( sheet, xmlReader );
                    // Protection is suspended right after it is read, so the elements that follow
                    // are applied while it is suspended.
                    state = sheet.suspendProtection();
                    break;
                case mergeCells:
                    readMergeCells( xmlReader );
                    break;
                case conditionalFormatting:
                    readConditionalFormatting( xmlReader );
                    break;
                case dataValidations:
                    readDataValidations( xmlReader );
                    break;
                case hyperlinks:
                    readHyperlinks( xmlReader, relations );                    
                    break;
                case pageMargins:
                    readPageMargins( xmlReader );
                    break;
                case pageSetup:
                    readPageSetup( xmlReader, relations );
                    break;
                case printOptions:
                    readPrintOptions( xmlReader );
                    break;
                case headerFooter:
                    readHeaderFooter( xmlReader );
                    break;                    
                case drawing:
                    readDrawing(xmlReader, relations);
                    break;
                case legacyDrawing:
					readLegacyDrawing(xmlReader, relations);
                    break;
                case legacyDrawingHF:
					readLegacyDrawingHeaderFooter(xmlReader, relations);
                    break;
                case rowBreaks:
                    readRowBreaks( xmlReader );
                    break;
                case colBreaks:
					readColumnBreaks(xmlReader );
                    break;
                case autoFilter:
					readAutoFilter(xmlReader );
                    break;
				case controls:
					readControls(sheet, xmlReader, relations);
					break;
                }
            }
            
            // Relinked only once all columns and rows are known.
            sheet.m_rowInfo.relink();            
            sheet.m_colInfo.relink();

            // Pivot tables are read after the sheet content, still with protection suspended.
            readPivotTables( sheet, relations );
            sheet.resumeProtection( state );
        }
        finally {
            document = null;
        }
    }
 
    /**
     * Walks sheetData row by row. Each row sets its row info and cell array size, then each c
     * element becomes one SheetCell. Formats are cached per style index in backup, so every cell
     * with the same s in this sheet gets the same CellFormat object. Shared formulas are kept by
     * si, and array ranges are tracked so cells inside them are not parsed again.
     */
    private void readRows( final XmlReader xmlReader ) throws SheetException, XmlException {
        final Sheet sheet = context.sheetImpl();
        final Workbook book = context.bookImpl();
        final RangeParser rp = new RangeParser();
        // ------------------------    
        // formulas in the sheet
        final ArrayList sharedFormulas = new ArrayList();
        final Map arrayRanges = new HashMap();
        // formats already created, by style index
        final Map backup = new HashMap();
        
        for( final Iterator lIt = xmlReader.childElements().iterator(); lIt.hasNext(); ) {
            // Switches on the enum ordinal: 7 is Element4Sheet.row, and the cell loop below uses 9
            // for f, 10 for is and 11 for v. Adding or moving a constant before v in Element4Sheet
            // changes these numbers.
            switch( ( (Element4Sheet)( lIt.next() ) ).ordinal() ) {
              case 7 /*row*/ :
                SheetCell cell;
                CellFormat dXF;
                boolean isCustomFormat = false;
                boolean isCustomHeight = false;
                boolean isCollapsed = false;
                boolean isHidden = false;
                int row = -1;
                int col = 0;
                // A row without ht keeps the sheet's default height, in twips.
                int heightInTwips = sheet.getDefaultRowHeight();
                int outlineLevel = 0;
                int s = 0;

                for( final Iterator iter = xmlReader.attributes().iterator(); iter.hasNext(); ) {
                    switch( (Attribute4Sheet)( iter.next() ) ) {
                      case s :
                        s = xmlReader.getInt(); 
                        break;
                      case r :
                        row = xmlReader.getInt();
                        break;
                      // Only the part before the first space is used, "1:5" from "1:5 7:9". After
                      // parsing and transposing, the second column of that area is taken as the
                      // highest cell index and sizes the row's cell array.
                      case spans : {
                        String token = xmlReader.getText();
                        final int pos = token.indexOf(' ');
                        if( pos != -1 ) {
                            token = token.substring( 0, pos );
                        }
                        final CellRange2 range = rp.getArea( token );
                        range.transpose();
                        col = range.getCol2();
                        break;
                      }
                      case collapsed :
                        isCollapsed = xmlReader.getBoolean();
                        break;
                      case customFormat :
                        isCustomFormat = xmlReader.getBoolean();
                        break;
                      case customHeight :
                        isCustomHeight = xmlReader.getBoolean();
                        break;
                      case hidden :
                          isHidden = xmlReader.getBoolean();
                        break;
                      case ht :
                          // Points to twips: ht 15 gives 300.
                          heightInTwips = (int)(xmlReader.getDouble() * 20d);
                          break;
                      case outlineLevel :
                          outlineLevel = xmlReader.getInt();
                          break;
                    }
                }
                // Rows without r are skipped together with their cells. Rows in the file are
                // 1-based, so row 1 initialises sheet row 0.
                if( row >= 0 ) {
                    final CellArray cells = sheet.initRow( row - 1 );
                    final int rowLim = 5000;
                    int maxRows = sheet.m_rows.getSize();
                    // Growth in blocks of 5000: reaching row 6001 while the sheet holds 1000 rows
                    // resizes it to 11001, so later rows need no resize until then.
                    if( row > rowLim && row > maxRows ) {
                        sheet.m_rows.setSize( row + rowLim, false );
                    }
                    cells.setSize( col + 1, false );
                    // maxRows is reused here for the number of cell formats, the bound for a valid
                    // style index.
                    maxRows = formatList.size();
                    // Row info is only written when the row carries a custom attribute. An
                    // out-of-range s becomes 0, and the row's own style is used only with
                    // customFormat; otherwise format 0 is copied.
                    if( isCustomHeight || isCustomFormat || isHidden || isCollapsed || outlineLevel != 0 ) {
                        if( s < 0 || s >= maxRows ) {
                          s = 0;
                        }
                        dXF = book.newFormat( (CellFormat)( formatList.get( isCustomFormat ? s : 0 ) ) );
                        // The fourth argument is true when the height equals the sheet default,
                        // the third when the height is not custom.
                        sheet.setRowInfo( row-1, row-1,!isCustomHeight, sheet.getDefaultRowHeight() == heightInTwips, heightInTwips, dXF,  outlineLevel, isCollapsed, isHidden );                         
                        
                    }

                    if( arrayFormulas.length <= col ) {
                        // extend array for new cells
                        arrayFormulas = (ArrayFormulaInfo[])( makeNewArray( arrayFormulas, col + 1 ) );
                    }
                    
                    for( final Iterator it = xmlReader.childElements().iterator(); it.hasNext(); )
                        switch( (Element4Sheet)( it.next() ) ) {
                          case c : {
                              String token = null;
                              String typeName = null;
                              cell = null;
                              // Reset for each cell, so a cell without s uses format 0 rather than
                              // the row's style.
                              s = 0;
                              
                              for( final Iterator iter = xmlReader.attributes().iterator(); iter.hasNext(); ) {
                                  switch( (Attribute4Sheet)( iter.next() ) ) {
                                    case t :
                                      typeName = xmlReader.getText();
                                      break;
                                    case r :
                                      token = xmlReader.getText();
                                      break;
                                    case s :
                                      s = xmlReader.getInt();
                                      break;
                                  }
                              }
                              CellPosition cellFromtokenPos;
                              try {
                                  // A cell whose r cannot be parsed is skipped, and the loop goes
                                  // on with the next child of the row.
                                  cellFromtokenPos = rp.getCell( token );
                              } 
                              catch( final FileException fe ) {
                                  continue;
                              }
                             
                              // value type code; a cell without a type holds a number (3)
                              int type = 3;
                              if( typeName != null ) {
                                  type = parseCellType( typeName );
                              }
                              
                              // An out-of-range style index falls back to format 0.
                              if( s < 0 || s >= formatList.size() ) {
                                  s = 0;
                              }
                              // backup lives for one readRows call, so newFormat runs once per
                              // distinct style index in this sheet's data.
                              if( backup.containsKey(  new Integer( s ) ) ) {
                                  dXF = (CellFormat)backup.get( new Integer( s ) );
                              }
                              else {
                                    dXF = book.newFormat( (CellFormat)( formatList.get( s ) ) );
                                  backup.put( new Integer( s ), dXF );
                              }
                               // dkaIndexAliasClass holds the numeric reading of v: a number, a
                               // boolean as 0 or 1, a shared-string index or an error code from
                               // parseErrorValue, depending on type. Font records whether a value
                               // was read at all.
                               double dkaIndexAliasClass = Double.NaN;
                              boolean Font = false;
                              cell = null;
                            MutableText richBuffer= new MutableText();
                              if( token.equalsIgnoreCase( "C5" ) ){
                                int test;
                                test = 0;
                              }
                              for( final Iterator itCell = xmlReader.childElements().iterator(); itCell.hasNext(); ) {
                                  switch( ( (Element4Sheet)( itCell.next() ) ).ordinal() ) {
                                    // Any exception while reading the formula is dropped, leaving
                                    // cell null, so the cached value read below is still stored as
                                    // a plain cell.
                                    case 9 /*f*/ :                                
                                        try{
                                            cell = readCellFormula( sheet, xmlReader, sharedFormulas, cellFromtokenPos, arrayRanges );
                                        }catch(Exception e){
                                            ;
                                        }
                                        break; 
                                    // Inline string: the rich text built from the is element
                                    // becomes the value.
                                    case 10 /*is*/ : 
                                         richBuffer = addNames( xmlReader );
                                      Font = true;
                                      break;
                                    case 11 /*v*/ :
                                      Font = true;
                                      // Booleans, inline strings, numbers and shared-string
                                      // indexes are read as doubles; errors go through
                                      // parseErrorValue; str keeps the text. Any other type code
                                      // marks no value.
                                      switch( type ) {
                                        case 0 :
                                        case 2 :
                                        case 3 :
                                        case 4 :
                                          dkaIndexAliasClass = xmlReader.getDouble();
                                          break;
                                        case 1 :
                                          dkaIndexAliasClass = parseErrorValue( xmlReader.getText() );
                                          break;
                                        case 5 :
                                          richBuffer = new MutableText( xmlReader.getText() );
                                          break;
                                        default:
                                           Font = false;
                                      }
                                      break;
                                  }
                              }
                             // A cell with no formula of its own checks the array formula noted
                             // for its column. Inside that range it gets a formula cell sharing
                             // that formula; outside it, the slot is cleared, so later cells in
                             // the column no longer match the old range.
                             if( cell == null) {
                                 final ArrayFormulaInfo arrayInfo;
                                 if( arrayFormulas.length > cellFromtokenPos.getCol() && (arrayInfo = arrayFormulas[cellFromtokenPos.getCol()]) != null
                                    ) {
                                    if( arrayInfo.contains( cellFromtokenPos ) ) {
										cell = createFormulaCell( sheet, cellFromtokenPos.getRow(), cellFromtokenPos.getCol(), arrayInfo.formula );                                    }
                                    else {
                                        arrayFormulas[cellFromtokenPos.getCol()] = null;
                                    }
                                }
                            }
                            // A value is stored only when v or is was present; a formula cell
                            // keeps its formula and also gets the cached value.
                            if( Font ){
                                if( cell == null ) {
                                    cell = new SheetCell( sheet, dXF );
                                }
                                switch( type ) {
                                  case 0: // boolean
                                    // Any non-zero value is true.
                                    cell.setValue( dkaIndexAliasClass != 0.0d );
                                    break;
                                  case 1: // error
                                    cell.setError( (short)dkaIndexAliasClass );
                                    break;
                                  case 2:
                                     cell.setValue( richBuffer );
									 break;
                                  case 3: // number
                                     cell.setValue( dkaIndexAliasClass );
                                     break;
                                  // An index outside the shared-string list stores no value. Rich
                                  // text with runs is attached through setMFCharBuffer, plain text
                                  // through setValue.
                                  case 4: { // index into the shared strings
                                            final int sharedIndex = (int)dkaIndexAliasClass;
                                            if( sharedIndex >= 0 && sharedIndex < richTextList.size() ) {
                                                final MutableText rt = (MutableText)( richTextList.get( sharedIndex ) );
                                                if(rt instanceof RichText){
                                                   cell.setMFCharBuffer( (RichText) rt );
                                                }
                                                else{
                                                     cell.setValue( rt );
                                                }
                                            }
                                     break;
                                  }
                                  case 5:                                     
                                     cell.setValue( richBuffer );
                                 break;
                                }
                            }
                            // Every cell ends with the format of its style index, formula cells
                            // included.
                            if( cell == null ) {
                                cell = new SheetCell( sheet, dXF );
                            }
                            else {
                                cell.setFormat( dXF );
                            }
                            // The cell array is grown to cover the column before the cell is
                            // placed.
                            cells.growCells( cellFromtokenPos.getCol() );
                            cells.setCell(cellFromtokenPos.getCol(), cell);
                            break;
                          }
                        }
                    // Shrunk after each row, so trailing unused slots from the spans sizing are
                    // dropped.
                    cells.shrink();
                }
            
            }
        }
    }       
  
	/**
	 * Returns the formula cell for one f element, or null when the cell lies in an array range
	 * already handled or its shared slot holds no formula. As a side effect it stores shared
	 * formulas by si and array formulas in the per-column table.
	 */
	private SheetCell readCellFormula( final Sheet sheet, final XmlReader xmlReader, final ArrayList sharedFormulas, final CellPosition cellPos, final Map arrayRanges )
            throws FileException, IOException, FormulaException, XmlException 
    {                
        CellRange2 arrayFormulaRange = null;
        int sharedIndex = -1;
        // formula type: 0 array, 2 normal (default), 3 shared
        int frmType = 2;
        String frmString;
        final RangeParser rp = new RangeParser();
        final Workbook workbook = context.bookImpl(); 
        ResolvableFormula frmRef = null;        
        
        for( final Iterator iter = xmlReader.attributes().iterator(); iter.hasNext(); ) {
            switch( (Attribute4Sheet)iter.next() ) {
              case t:
                frmType = parseFormulaType( xmlReader.getText() );
                break;
              case ref:
                arrayFormulaRange = rp.getArea( xmlReader.getText() );
                break;
              case si:
                sharedIndex = xmlReader.getInt();
                break;
            }
        }
        // The formula text is the element's text; cells that only refer to a shared formula by si
        // usually have none.
        frmString = xmlReader.getText();

        
        // A shared formula seen before is given to this cell without parsing its text. With si 0
        // the first cell finds an empty list, so 0 < 0 fails and its text is parsed and stored at
        // slot 0; the next cell with si 0 finds 0 < 1 and reuses it.
        if( frmType == 3 && sharedIndex < sharedFormulas.size() ) {
            final FormulaRef frm = (FormulaRef)sharedFormulas.get( sharedIndex );
            return frm != null ? createFormulaCell( sheet, cellPos.getRow(), cellPos.getCol(), frm ) : null;
        }
   
        boolean goon = true;
        // Non-array formulas inside a recorded array range are skipped; an array formula records
        // its range, keyed by a copy of the ref area.
        if( frmType != 0 ) {
            for( final Iterator it = arrayRanges.keySet().iterator(); it.hasNext();){
                // If the current cell is in an array formula range,
                // we have already parsed the formula for this cell -
                // we can skip the rest of the work.
                if( ((CellRange2)it.next()).contains( cellPos ) ) {
                    goon = false;
                }
            }
        }
        else {
            arrayRanges.put( new CellRange2( arrayFormulaRange ), frmString );
        }
        if( !goon ) {
            return null;
        }
        
		// External-book numbers are replaced by paths, then any #REF turns the whole formula into
		// "#REF!", the same rule the defined names follow.
		String opCode = resolveString( frmString );
        
        // unresolved references become #REF!
        if( opCode == null || opCode.indexOf( "#REF" ) != -1 ) {
			opCode = "#REF!";
        }

        if( opCode.equalsIgnoreCase( "+P40*0.485" ) ){
            int test=0;
            test++; 
        }
		final StringParser symbols = workbook.getGroup().getStringParser( opCode );
        final CalcEngine xlFormulaEngine = workbook.getCalcEngine(); // Formula parser
        
		try {
            // An array formula is parsed with one extra flag bit, 16384; the other flag bits are
            // the same for every formula type.
            frmRef = xlFormulaEngine.parse( symbols, workbook, 
                    sheet, cellPos.getRow(), cellPos.getCol(), 
                    0x3000
                    | 
                    ( (frmType == 0)  ? 16384 : 0 )
                    | 0x400000,
                    null, 
                    workbook.getGroup().getBasicLocaleInfo( 1073741828 ) );
        } catch ( FormulaException fe ) {
            System.err.println( "Cell address:"+cellPos.toString() + " Formula:" + opCode );
            throw fe;
        } finally {
            // The parser is released in finally, so it is given back even when parsing throws.
            workbook.getGroup().release( symbols );
        }
        
        
        // Pads with nulls up to si, so for si 3 on an empty list four slots exist before slot 3 is
        // set.
        if( frmType == 3 ) {
            // save this for later reuse
            while( sharedFormulas.size() <= sharedIndex ) {
                sharedFormulas.add( null );
            }
			sharedFormulas.set( sharedIndex, frmRef );
               }
        // save for array formula range
        if( frmType == 0 ) {
            // With range B2:D4 the columns are 1 to 3, so the table is grown to four slots and
            // slots 1 to 3 point to the same info; readRows then builds formula cells for C2, D3
            // and the rest from it.
            if( arrayFormulas.length <= arrayFormulaRange.getCol2() ) {
                final ArrayFormulaInfo[] arrayInfos = new ArrayFormulaInfo[arrayFormulaRange.getCol2() + 1];
                if( arrayFormulas.length > 0 ) {
                    java.lang.System.arraycopy( arrayFormulas, 0, arrayInfos, 0, arrayFormulas.length );
                }
                arrayFormulas = arrayInfos;
            }
            
			((FormulaRef) frmRef).setArrayRange( xlFormulaEngine, arrayFormulaRange.getRow1(), arrayFormulaRange.getCol1(),
                	arrayFormulaRange.getRow2(), arrayFormulaRange.getCol2() );
            final ArrayFormulaInfo info = new ArrayFormulaInfo( (FormulaRef) frmRef, arrayFormulaRange );
            for( int i = arrayFormulaRange.getCol1(); i <= arrayFormulaRange.getCol2(); i += 1 ) {
                arrayFormulas[i] = info;
            }
        }
        // A normal formula and the top-left cell of an array formula get their own formula cell
        // here.
        return frmRef != null ? createFormulaCell( sheet, cellPos.getRow(), cellPos.getCol(), (FormulaRef) frmRef ) : null;
    }
    
    /**
     * defaultColWidth is in characters and stored in 1/256 units, so 8.43 gives 2158;
     * defaultRowHeight is in points and stored in twips, so 15 gives 300.
     */
    private void readSheetFormat( final XmlReader xmlReader ) throws SheetException, XmlException {
        final Sheet sheet = context.sheetImpl();
        for( final Iterator iter = xmlReader.attributes().iterator(); iter.hasNext(); ) {
            switch( (Attribute4Sheet)( iter.next() ) ) {
              case customHeight:
                sheet.setDefRowHeightAuto( !xmlReader.getBoolean() ); // in xml logic of condition is opposite. 
                break;
              case defaultColWidth:
                sheet.setDefaultColumnWidth( (int)( xmlReader.getDouble() * 256d ) );
                break;
              case defaultRowHeight:
                sheet.setDefaultRowHeight( (int)( xmlReader.getDouble() * 20d ) );
                break;
            }
        }
    }
    
    /**
     * Calls itself for each sheetView, so pane and selection are handled both inside a sheetView
     * and directly under sheetViews.
     */
    private void readSheetViews( final XmlReader xmlReader ) throws SheetException, XmlException {
        final Sheet sheet = context.sheetImpl();
        final SheetViewState viewPositions = context.getSheetViewInfo();
        final RangeParser rp =  new RangeParser();
        for( final Iterator lIt = xmlReader.childElements().iterator(); lIt.hasNext(); ) {
            switch( (Element4Sheet)( lIt.next() ) ) {
                 case pane: {
                    // Without activePane the position is 3, the code parseAnchorPosition gives
                    // topLeft.
                    int position = 3;
                    int horzSplit = 0, vertSplit = 0, xZoomOffset = 0, yZoomOffset = 0;
                    String paneState = "";
                    for( final Iterator iter = xmlReader.attributes().iterator(); iter.hasNext(); ) {
                        switch( (Attribute4Sheet)( iter.next() ) ) {
                          case xSplit:
                            horzSplit = xmlReader.getInt();
                            break;
                          case ySplit:
                            vertSplit = xmlReader.getInt();                            
                            break;
                          case topLeftCell: {
                              // The row of topLeftCell goes into xZoomOffset and its column into
                              // yZoomOffset, the order setPane and restoreViewFlagsWithTop take
                              // them in.
                              final CellPosition ref = rp.getCell( xmlReader.getText() );
                              xZoomOffset = ref.getRow();
                              yZoomOffset = ref.getCol();                            
                            break;
                          }
                          case activePane:
                            position = parseAnchorPosition( xmlReader.getText() );
                            break;
                          case state:
                            paneState = xmlReader.getText();
                            break;
                        }
                    }
                    if( paneState == null )  paneState = "";
                    // frozen and frozenSplit both set the first flag; only frozen sets the second.
                    // A split or missing state clears both.
                    viewPositions.setPane( paneState.equalsIgnoreCase( "frozen" ) || paneState.equalsIgnoreCase( "frozenSplit" ), 
                    		paneState.equalsIgnoreCase( "frozen" ), horzSplit, vertSplit,
                    		xZoomOffset, yZoomOffset, position );      
                    break;
                 }
                 case sheetView : {
                    int xZoomOffset = 0;
                    int yZoomOffset = 0;
                    int zoom = 100;
                    boolean pageLayoutView = false;
                    boolean pageBreakView = false;                    
                    boolean haveShowGridlinesFlag, showZeros, showRowColumnHdr, showOutlineOff,
                            showFormulas, convertArgbColors, frozenWarningShown,
                            setDefaultGridColor, mirroredWindow, viewTabSelected, 
                            mfPasswordProtected;
                    haveShowGridlinesFlag = true;       //Default
                    showZeros = true;                   //Default
                    showRowColumnHdr = true;            //Default
                    showOutlineOff = false;
                    showFormulas = false;
                    convertArgbColors = false;
                    frozenWarningShown = false;
                    setDefaultGridColor = true;
                    mirroredWindow = false;
                    viewTabSelected = false;
                    mfPasswordProtected = false;
                    
                    for( final Iterator iter = xmlReader.attributes().iterator(); iter.hasNext(); ) {
                        switch( (Attribute4Sheet)( iter.next() ) ) {
                          case windowProtection:
                            mfPasswordProtected = xmlReader.getBoolean();
                            break;
                          case showFormulas :
                            showFormulas = xmlReader.getBoolean();
                            break;
                          case showGridLines:
                            haveShowGridlinesFlag = xmlReader.getBoolean();
                            break;
                          case showRowColHeaders:
                            showRowColumnHdr = xmlReader.getBoolean();
                            break;
                          case showZeros:
                            showZeros = xmlReader.getBoolean();
                            break;
                          case defaultGridColor:
                            setDefaultGridColor = xmlReader.getBoolean();
                            break;
                          case rightToLeft:
                            mirroredWindow = xmlReader.getBoolean();
                            break;
                          case tabSelected:
                            viewTabSelected = xmlReader.getBoolean();
                            break;
                          case zoomScale:
                            // Applied at once; zoomScalePageLayoutView and the view attribute
                            // change only the local zoom, and view resets it to 100, so with view
                            // given after zoomScale the local value ends at 100.
                            zoom = xmlReader.getInt();                          
                            context.getSheetViewInfo().setScaleFromState( (short)zoom, null );
                            break;
                          case zoomScalePageLayoutView:
                            zoom = xmlReader.getInt();
                            break;
                          case topLeftCell: {
                            final CellPosition ref = rp.getCell( xmlReader.getText() );
                            xZoomOffset = ref.getRow();
                            yZoomOffset = ref.getCol();                            
                            break;
                          }
                         case view: {
                            final String viewStr = xmlReader.getText();
                            pageLayoutView = viewStr.equalsIgnoreCase( "pageLayout" );
                            pageBreakView = viewStr.equalsIgnoreCase( "pageBreakPreview" );
                            zoom = 100;
                            break;
                         }
                        }
                    }
                    if( pageBreakView ) {
                        viewPositions.setEndAndGet(true, pageBreakView );
                    }
                    
                    // Written only when the zoom differs from 100 or the page layout view is on.
                    if( pageLayoutView || zoom != 100 ) {
                        viewPositions.setActiveCellFlag( (short)zoom, pageLayoutView );
                    }
                    
                    if( mfPasswordProtected ) {
                        sheet.setEnableProtection( true );
                    }
                    // Defaults show gridlines, zeros and headers and use the default grid color
                    // unless the attributes say otherwise.
                    viewPositions.restoreViewFlagsWithTop( showFormulas, haveShowGridlinesFlag, 
                        showRowColumnHdr, convertArgbColors, showZeros, setDefaultGridColor,
                    	mirroredWindow, frozenWarningShown, showOutlineOff, viewTabSelected,
                        xZoomOffset, yZoomOffset, null );
                    if( mfPasswordProtected ) {
                        sheet.setEnableProtection(true);
                    }
                    // the view's own pane and selections
                    readSheetViews( xmlReader );
                    break;
                 }
                // Only the first range of sqref is kept when it lists several: "A1:B2 D4" selects
                // A1:B2. activeCell sets the active cell separately.
                case selection: {
                    CellPosition cellPos = null;
                    CellRange2 range = null;
                    for( final Iterator iter = xmlReader.attributes().iterator(); iter.hasNext(); ) {
                        switch( (Attribute4Sheet)( iter.next() ) ) {
                          case activeCell:
                            cellPos = rp.getCell( xmlReader.getText() );
                            break;
                          case sqref: {
                            String rString = xmlReader.getText();
                            final String[] str = rString.split(" ");
                            if( str.length > 1 ) {
                                rString = str[0];
                            }
                            range = rp.getArea( rString );
                            break;
                          }
                        }
                    }
                    if (range != null)
                      viewPositions.getSelection().setSelection( range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2() );
                    if (cellPos != null)
                      viewPositions.getSelection().setActive( cellPos.getRow(), cellPos.getCol() );
                    break;
                }
            }
        }
    }
    
      
    /**
     * The sheet's row capacity is set to one past the last row of ref, so every row the dimension
     * names fits without growing.
     */
    private void readDimension( final XmlReader xmlReader ) throws SheetException, XmlException {
        final Sheet sheet = context.sheetImpl();        
        for( final Iterator iter = xmlReader.attributes().iterator(); iter.hasNext(); ) {
            switch( (Attribute4Sheet)( iter.next() ) ) {
              case ref: {
                final String rString = xmlReader.getText();
                final CellRange2 range = new RangeParser().getArea( rString );
                sheet.m_rows.setSize( range.getRow2() + 1, false ); // (row2 is inclusive)
                break;
              }
            }
        }  
    }
    // Cell formats, looked up by style index for columns
    private ArrayList xfFormats;
    // Shared strings read from sharedStrings.xml
    private ArrayList sharedStrings;
    /**
     * codeName goes straight to the sheet; tabColor is reduced to a palette index through
     * readColor; outlinePr goes to addExternalBook, which reads the summary placement.
     */
    private void readSheetProperties(XmlReader reader) throws SheetException, XmlException {
        Sheet sheet = context.sheetImpl();
        Iterator attributes = reader.attributes().iterator();
        while (attributes.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) attributes.next();
            switch (attribute) {
                case codeName:
                    sheet.setCodeNameDirect(reader.getText());
                    break;
                default:
                    break;
            }
        }
        Iterator elements = reader.childElements().iterator();
        while (elements.hasNext()) {
            Element4Sheet element = (Element4Sheet) elements.next();
            switch (element) {
                case tabColor:
                    sheet.setSheetTabColor(readColor(reader).getIndex());
                    break;
                case outlinePr:
                    addExternalBook(sheet, reader);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The flags are stored inverted: summaryBelow="1" sets summary rows before detail to false.
     */
    private void addExternalBook(Sheet sheet, XmlReader reader) throws XmlException {
        Sheet.RWSheetImpl rwSheet = sheet.getRWSheet();
        Iterator attributes = reader.attributes().iterator();
        while (attributes.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) attributes.next();
            switch (attribute) {
                case summaryBelow:
                    rwSheet.setSummaryRowsBeforeDetail(!reader.getBoolean());
                    break;
                case summaryRight:
                    rwSheet.setSummaryColsBeforeDetail(!reader.getBoolean());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * auto="1" gives color 0, and an indexed color gives the palette index from fixClr. Otherwise
     * rgb and theme each give an ARGB value and its nearest palette index, theme winning when both
     * are present. A tint then recolours the explicit color, or the palette color when there is
     * none. A number that fails to parse prints the trace and returns the index found so far.
     */
    ColorValue readColor(XmlReader reader) throws XmlException {
        int index = 0;
        String autoText = null;
        String indexedText = null;
        String rgbText = null;
        String themeText = null;
        String tintText = null;
        Iterator attributes = reader.attributes().iterator();
        while (attributes.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) attributes.next();
            switch (attribute) {
                case auto:
                    autoText = reader.getText();
                    break;
                case indexed:
                    indexedText = reader.getText();
                    break;
                case rgb:
                    rgbText = reader.getText();
                    break;
                case theme:
                    themeText = reader.getText();
                    break;
                case tint:
                    tintText = reader.getText();
                    break;
                default:
                    break;
            }
        }
        try {
            if (autoText != null && autoText.equalsIgnoreCase("1")) {
                return new ColorValue(0);
            }
            if (indexedText != null) {
                index = fixClr(Integer.parseInt(indexedText), 0);
                return new ColorValue(index);
            }
            // Stays -1 when neither rgb nor theme is given, which makes the tint start from the
            // palette color at index.
            int argb = -1;
            if (rgbText != null) {
                // Parsed as a long to accept eight hex digits: "FF0000FF" is 4278190335 and
                // becomes -16776961 as an int.
                argb = (int) Long.parseLong(rgbText, 16);
                index = context.getBook().getPalette().getNearestPaletteIndex(argb, 8);
            }
            if (themeText != null) {
                argb = theme.getThemeColor(Integer.parseInt(themeText)).getRGB();
                index = context.getBook().getPalette().getNearestPaletteIndex(argb, 8);
            }
            // A tint is applied on top of the palette or explicit color
            if (tintText != null) {
                double tintValue = Double.parseDouble(tintText);
                context.getBook().getPalette().getRed(index);
                context.getBook().getPalette().getGreen(index);
                context.getBook().getPalette().getBlue(index);
                int baseRgb = context.getBook().getPalette().getRGB(index);
                // An explicit color from rgb or theme takes precedence over the palette color as
                // the base for the tint.
                if (argb != -1) {
                    baseRgb = argb;
                }
                new Color(baseRgb);
                int tintedRgb = ConvertColorByTint(new Color(baseRgb), tintValue).getRGB();
                index = context.getBook().getPalette().getNearestPaletteIndex(tintedRgb, 8);
                // Both the tinted RGB and its nearest palette index are kept.
                return new ColorValue(tintedRgb, index);
            }
            return new ColorValue(argb, index);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return new ColorValue(index);
        }
    }

    /**
     * Builds one string from an si or is element. Plain t text is appended directly, and each r
     * element appends its text and becomes a FontRun through addSheets. The runs collected in
     * order become the text's FontRuns, so text without r elements has no runs.
     */
    private RichText addNames(XmlReader reader) throws XmlException, SheetException {
        RichText text = new RichText();
        Iterator attributes = reader.attributes().iterator();
        while (attributes.hasNext()) {
            switch (((Attribute4Sheet) attributes.next())) {
                default:
                    break;
            }
        }
        ArrayList<FontRun> runs = new ArrayList<>();
        Iterator elements = reader.childElements().iterator();
        while (elements.hasNext()) {
            Element4Sheet element = (Element4Sheet) elements.next();
            switch (element) {
                case t:
                    text.append(reader.getText());
                    break;
                case r: {
                    FontRun run = new FontRun();
                    addSheets(reader, text, run);
                    runs.add(run);
                    break;
                }
                default:
                    break;
            }
        }
        FontRun[] runArray = new FontRun[runs.size()];
        for (int i = 0; i < runs.size(); i++) {
            runArray[i] = runs.get(i);
        }
        text.m_textRuns = new FontRuns(runArray);
        return text;
    }

    /**
     * The run's font starts as a copy of the book's default font. An rPr sets its properties,
     * registers it with the book and records the run's start as the text length at that moment.
     * With "Hello" already present, a run whose rPr precedes its t text starts at 5. A run without
     * rPr keeps the default copy.
     */
    private void addSheets(XmlReader reader, RichText text, FontRun run) throws XmlException, SheetException {
        Iterator attributes = reader.attributes().iterator();
        while (attributes.hasNext()) {
            switch (((Attribute4Sheet) attributes.next())) {
                default:
                    break;
            }
        }
        Workbook book = (Workbook) context.getBook();
        Font font = new Font((SharedContext) null);
        font.copy(book.getDefaultFont());
        Iterator elements = reader.childElements().iterator();
        while (elements.hasNext()) {
            Element4Sheet element = (Element4Sheet) elements.next();
            switch (element) {
                case t:
                    text.append(reader.getText());
                    break;
                case rPr:
                    addValidation(reader, font);
                    book.addFont(font);
                    run.m_font = font;
                    // Correct as a start position only when rPr comes before the run's t, as it
                    // does in the file layout read here.
                    run.m_iPos = text.length();
                    break;
                default:
                    break;
            }
        }
        if (run.m_font == null) {
            run.m_font = font;
        }
    }

    /**
     * Applies font properties from a run's rPr or a styles.xml font element to the given font.
     * Bold, italic, strikeout, shadow and outline are switched on by the element's presence.
     */
    private void addValidation(XmlReader reader, Font font) throws XmlException, SheetException {
        Iterator attributes = reader.attributes().iterator();
        while (attributes.hasNext()) {
            switch (((Attribute4Sheet) attributes.next())) {
                default:
                    break;
            }
        }
        Iterator elements = reader.childElements().iterator();
        while (elements.hasNext()) {
            Element4Sheet element = (Element4Sheet) elements.next();
            switch (element) {
                case b:
                    font.m_bBold = true;
                    break;
                case i:
                    font.m_bItalic = true;
                    break;
                case u: {
                    // without a val attribute the underline is single
                    font.m_bUnderline = true;
                    font.m_iUnderline = 1;
                    Iterator valueAttributes = reader.attributes().iterator();
                    while (valueAttributes.hasNext()) {
                        Attribute4Sheet attribute = (Attribute4Sheet) valueAttributes.next();
                        switch (attribute) {
                            case val: {
                                int underline = StringToUnderLine(reader.getText());
                                font.m_bUnderline = underline != 0;
                                font.m_iUnderline = underline;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    break;
                }
                case strike:
                    font.m_bStrikeout = true;
                    break;
                case shadow:
                    font.m_bShadow = true;
                    break;
                case outline:
                    font.m_bOutline = true;
                    break;
                case sz: {
                    Iterator valueAttributes = reader.attributes().iterator();
                    while (valueAttributes.hasNext()) {
                        Attribute4Sheet attribute = (Attribute4Sheet) valueAttributes.next();
                        switch (attribute) {
                            case val:
                                // Point size to twips
                                font.m_nHeight = (int) (reader.getDouble() * 20.0);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                case name:
                case rFont: {
                    Iterator valueAttributes = reader.attributes().iterator();
                    while (valueAttributes.hasNext()) {
                        Attribute4Sheet attribute = (Attribute4Sheet) valueAttributes.next();
                        switch (attribute) {
                            case val:
                                font.m_name = reader.getText();
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                case charset: {
                    Iterator valueAttributes = reader.attributes().iterator();
                    while (valueAttributes.hasNext()) {
                        Attribute4Sheet attribute = (Attribute4Sheet) valueAttributes.next();
                        switch (attribute) {
                            case val:
                                font.m_iCharSet = reader.getInt();
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                case family: {
                    Iterator valueAttributes = reader.attributes().iterator();
                    while (valueAttributes.hasNext()) {
                        Attribute4Sheet attribute = (Attribute4Sheet) valueAttributes.next();
                        switch (attribute) {
                            case val:
                                font.m_iFamily = reader.getInt();
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                case scheme: {
                    Iterator valueAttributes = reader.attributes().iterator();
                    while (valueAttributes.hasNext()) {
                        Attribute4Sheet attribute = (Attribute4Sheet) valueAttributes.next();
                        switch (attribute) {
                            case val:
                                font.m_scheme = reader.getText();
                                // The scheme is kept both as text and as the code getScheme gives
                                // it.
                                font.m_iScheme = getScheme(reader.getText());
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                case color:
                    try {
                        font.setColor(readColor(reader));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
                case vertAlign: {
                    Iterator valueAttributes = reader.attributes().iterator();
                    while (valueAttributes.hasNext()) {
                        Attribute4Sheet attribute = (Attribute4Sheet) valueAttributes.next();
                        switch (attribute) {
                            case val: {
                                String alignment = reader.getText();
                                // Only subscript or superscript sets a flag; baseline or any other
                                // value clears both.
                                font.m_bSubscript = alignment != null && alignment.equalsIgnoreCase("subscript");
                                font.m_bSuperscript = alignment != null && alignment.equalsIgnoreCase("superscript");
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Each mergeCell ref is parsed as an area and merged on the current sheet; elements without
     * ref are skipped.
     */
    private void readMergeCells(XmlReader reader) throws XmlException, SheetException {
        Sheet sheet = (Sheet) context.sheet();
        Iterator elements = reader.childElements().iterator();
        while (elements.hasNext()) {
            Element4Sheet element = (Element4Sheet) elements.next();
            switch (element) {
                case mergeCell: {
                    String reference = null;
                    Iterator attributes = reader.attributes().iterator();
                    while (attributes.hasNext()) {
                        Attribute4Sheet attribute = (Attribute4Sheet) attributes.next();
                        switch (attribute) {
                            case ref:
                                reference = reader.getText();
                                break;
                            default:
                                break;
                        }
                    }
                    if (reference != null) {
                        CellRange2 area = new RangeParser().getArea(reference);
                        sheet.mergeCellsDirect(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), false);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Columns in the file are 1-based, so min 2 and max 4 set columns 1 to 3. Width 10.5
     * characters is stored as 2688 in 1/256 units, and the default is the sheet's default width.
     * The style index picks a cell format, copied with newFormat. Outline levels above 7 are
     * capped at 7, and a col without min or max is skipped.
     */
    private void readColumns(XmlReader reader) throws XmlException, SheetException {
        Sheet sheet = (Sheet) context.sheet();
        Workbook book = context.bookImpl();
        Iterator elements = reader.childElements().iterator();
        while (elements.hasNext()) {
            Element4Sheet element = (Element4Sheet) elements.next();
            switch (element) {
                case col: {
                    int firstColumn = -1;
                    int lastColumn = -1;
                    boolean isCollapsed = false;
                    boolean isHidden = false;
                    int level = 0;
                    int styleIndex = 0;
                    double columnWidth = sheet.getDefaultColWidth() / 256.0;
                    Iterator attributes = reader.attributes().iterator();
                    while (attributes.hasNext()) {
                        Attribute4Sheet attribute = (Attribute4Sheet) attributes.next();
                        switch (attribute) {
                            case collapsed:
                                isCollapsed = reader.getBoolean();
                                break;
                            case hidden:
                                isHidden = reader.getBoolean();
                                break;
                            case outlineLevel:
                                level = reader.getInt();
                                break;
                            case min:
                                firstColumn = reader.getInt();
                                break;
                            case max:
                                lastColumn = reader.getInt();
                                break;
                            case bestFit:
                                reader.getBoolean();
                                break;
                            case customWidth:
                                reader.getBoolean();
                                break;
                            case style:
                                styleIndex = reader.getInt();
                                break;
                            case width:
                                columnWidth = reader.getDouble();
                                break;
                            default:
                                break;
                        }
                    }
                    if (level > 7) {
                        level = 7;
                    }
                    // Columns are 1-based in the file, widths are stored in 1/256 characters
                    if (firstColumn > 0 && lastColumn > 0) {
                        sheet.setColFormat(firstColumn - 1, lastColumn - 1, false, (int) (columnWidth * 256.0),
                                book.newFormat((CellFormat) xfFormats.get(styleIndex)),
                                level, isCollapsed, isHidden);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Each margin attribute present is passed on unchanged; missing ones keep the print settings'
     * values.
     */
    private void readPageMargins(XmlReader reader) throws XmlException, SheetException {
        PageHeaderFooter printInfo = context.sheetImpl().getPrintInfo();
        Iterator attributes = reader.attributes().iterator();
        while (attributes.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) attributes.next();
            switch (attribute) {
                case bottom:
                    printInfo.setBottomPageMargin(reader.getDouble());
                    break;
                case header:
                    printInfo.setHeaderPageMargin(reader.getDouble());
                    break;
                case footer:
                    printInfo.setFooterPageMargin(reader.getDouble());
                    break;
                case left:
                    printInfo.setLeftPageMargin(reader.getDouble());
                    break;
                case right:
                    printInfo.setRightPageMargin(reader.getDouble());
                    break;
                case top:
                    printInfo.setTopPageMargin(reader.getDouble());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each si becomes one entry, so its position is the index type s cells use. Strings without
     * runs are stored as plain MutableText, so readRows takes the setValue path for them; strings
     * with runs stay RichText. A missing part adds nothing; errors are printed and the strings
     * read so far kept.
     */
    private void readSharedStrings() {
        try {
            InputStream stream = archive.GetPart("/xl/sharedStrings.xml");
            if (stream == null) {
                return;
            }
            XmlReaderFactory factory = new XmlReaderFactory();
            NamespaceContext namespaceContext = new NamespaceContext("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            namespaceContext.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            namespaceContext.add("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
            XmlReader reader = factory.createXMLReader(namespaceContext, Element4Sheet.class, Attribute4Sheet.class, stream);
            Iterator elements = reader.childElements().iterator();
            while (elements.hasNext()) {
                Element4Sheet element = (Element4Sheet) elements.next();
                switch (element) {
                    case si: {
                        RichText text = addNames(reader);
                        if (text.getTextRuns().isEmpty()) {
                            sharedStrings.add(new MutableText(text));
                        } else {
                            sharedStrings.add(text);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ref starts the filter over its range; each filterColumn sets one column's criteria. The
     * filter is applied only if at least one column had criteria.
     */
    private void readAutoFilter(XmlReader reader) throws XmlException, SheetException {
        AutoFilterManager dataFilter = context.sheetImpl().getDataFilter();
        Iterator attributes = reader.attributes().iterator();
        while (attributes.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) attributes.next();
            switch (attribute) {
                case ref: {
                    String text = reader.getText();
                    CellRange4 range = context.formulaToRangeRef(text);
                    dataFilter.startAutoFilter(new CellRange2(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2()));
                    break;
                }
                default:
                    break;
            }
        }
        boolean criteria = false;
        Iterator elements = reader.childElements().iterator();
        while (elements.hasNext()) {
            Element4Sheet element = (Element4Sheet) elements.next();
            switch (element) {
                case filterColumn:
                    border(reader, dataFilter);
                    criteria = true;
                    break;
                default:
                    break;
            }
        }
        // without criteria the rows stay as the file has them
        if (criteria) {
            dataFilter.applyAutoFilters();
        }
    }

    /**
     * colId picks the column's filter record before the children are read; customFilters, filters
     * and top10 each fill that record.
     */
    private void border(XmlReader reader, AutoFilterManager dataFilter) throws XmlException, SheetException {
        AutoFilterRecord autoFilter = null;
        Iterator attributes = reader.attributes().iterator();
        while (attributes.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) attributes.next();
            switch (attribute) {
                case colId:
                    autoFilter = dataFilter.getAutoFilter(reader.getInt());
                    break;
                default:
                    break;
            }
        }
        Iterator elements = reader.childElements().iterator();
        while (elements.hasNext()) {
            Element4Sheet element = (Element4Sheet) elements.next();
            switch (element) {
                case customFilters:
                    childElements(autoFilter, reader);
                    break;
                case filters:
                    clear(autoFilter, reader);
                    break;
                case top10:
                    color(autoFilter, reader);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Up to two custom criteria are passed per call. Operators are shifted by one, so 0 can mean
     * none: lessThan becomes 1 and equal 2. A single criterion is passed with an empty second
     * operator and a null second value.
     */
    private void childElements(AutoFilterRecord autoFilter, XmlReader reader) throws XmlException, SheetException {
        int[] operators = {0, 0};
        String[] values = {null, null};
        boolean isAnd = false;
        int count = 0;
        Iterator attributes = reader.attributes().iterator();
        while (attributes.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) attributes.next();
            switch (attribute) {
                case and:
                    isAnd = reader.getBoolean();
                    break;
                default:
                    break;
            }
        }
        Iterator elements = reader.childElements().iterator();
        while (elements.hasNext()) {
            Element4Sheet element = (Element4Sheet) elements.next();
            switch (element) {
                case customFilter: {
                    Iterator filterAttributes = reader.attributes().iterator();
                    while (filterAttributes.hasNext()) {
                        Attribute4Sheet attribute = (Attribute4Sheet) filterAttributes.next();
                        switch (attribute) {
                            case val:
                                values[count] = reader.getText();
                                break;
                            case operator:
                                operators[count] = parseOperator(reader.getText()) + 1;
                                break;
                            default:
                                break;
                        }
                    }
                    // Criteria are passed on in pairs
                    if (++count == 2) {
                        autoFilter.initializeCustomFilter(operators[0], operators[1], values[0], values[1], isAnd);
                        count = 0;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (count == 1) {
            autoFilter.initializeCustomFilter(operators[0], operators[1], values[0], values[1], isAnd);
        }
    }

    /**
     * A blank criterion takes the first slot as null, so blank="1" followed by a filter "a" passes
     * (null, "a"). Values are passed in pairs, and a leftover single value is passed with an empty
     * second slot.
     */
    private void clear(AutoFilterRecord autoFilter, XmlReader reader) throws XmlException, SheetException {
        boolean isBlank = false;
        Iterator attributes = reader.attributes().iterator();
        while (attributes.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) attributes.next();
            switch (attribute) {
                case blank:
                    isBlank = reader.getBoolean();
                    break;
                default:
                    break;
            }
        }
        int count = 0;
        String[] values = new String[2];
        // A blank criterion takes the first slot
        if (isBlank) {
            values[count] = null;
            count++;
        }
        Iterator elements = reader.childElements().iterator();
        while (elements.hasNext()) {
            Element4Sheet element = (Element4Sheet) elements.next();
            switch (element) {
                case filter: {
                    Iterator filterAttributes = reader.attributes().iterator();
                    while (filterAttributes.hasNext()) {
                        Attribute4Sheet attribute = (Attribute4Sheet) filterAttributes.next();
                        switch (attribute) {
                            case val:
                                values[count++] = reader.getText();
                                if (count == 2) {
                                    autoFilter.initializeFilterCriteriaValues(values[0], values[1]);
                                    count = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (count == 1) {
            autoFilter.initializeFilterCriteriaValues(values[0], values[1]);
        }
    }

    /**
     * The filter value goes on as text, val is truncated to an int, and top defaults to true.
     */
    private void color(AutoFilterRecord autoFilter, XmlReader reader) throws XmlException, SheetException {
        double filterValue = 0.0;
        boolean isPercent = false;
        boolean isTop = true;
        double value = 0.0;
        Iterator attributes = reader.attributes().iterator();
        while (attributes.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) attributes.next();
            switch (attribute) {
                case val:
                    value = reader.getDouble();
                    break;
                case top:
                    isTop = reader.getBoolean();
                    break;
                case filterVal:
                    filterValue = reader.getDouble();
                    break;
                case percent:
                    isPercent = reader.getBoolean();
                    break;
                default:
                    break;
            }
        }
        autoFilter.initializeTop10Filter(String.valueOf(filterValue), isTop, isPercent, (int) value);
    }

	/**
	 * Same list object as styleAttributes, so dxfId values from conditional-format rules index the
	 * dxfs read from styles.xml.
	 */
	private ArrayList dxfStyles; // differential formats, indexed by dxfId


	/**
	 * headings sets row and column headings together.
	 */
	private void readPrintOptions(XmlReader<Element4Sheet, Attribute4Sheet> xr) throws XmlException, SheetException {
		Sheet sheet = context.sheetImpl();
		PageHeaderFooter ph = sheet.getPrintInfo();

		for (Attribute4Sheet aa : xr.attributes()) {
			switch (aa) {
			case gridLines:
				ph.setShowGridLines(xr.getBoolean());
				break;
			case headings:
				boolean b = xr.getBoolean();
				ph.setShowRowHeadings(b);
				ph.setShowColHeadings(b);
				break;
			case horizontalCentered:
				ph.setHorizontalCentered(xr.getBoolean());
				break;
			case verticalCentered:
				ph.setVerticalCentered(xr.getBoolean());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Attributes override the defaults; pageOrder overThenDown means left to right and orientation
	 * landscape means landscape, while missing attributes give false. An r_id is recorded as a
	 * control and its target kept as a preserved relationship.
	 */
	private void readPageSetup(XmlReader<Element4Sheet, Attribute4Sheet> xr, RelationSet rels) throws XmlException,
		SheetException {

		int paperSize = 1;
		int scale = 100;
		int firstPageNumber = 1;
		int fitToWidth = 1;
		int fitToHeight = 1;
		String pageOrder = "", orientation = "";
		boolean blackAndWhite = false;
		int copies = 1;

		Workbook wi = context.bookImpl();
		Sheet sheet = context.sheetImpl();
		PageHeaderFooter ph = sheet.getPrintInfo();

		for (Attribute4Sheet a : xr.attributes()) {
			switch (a) {
			case paperSize:
				paperSize = xr.getInt();
				// values above 41 fall back to the default size
				if (paperSize > 41)
					paperSize = 1;
				break;
			case scale:
				scale = xr.getInt();
				break;
			case firstPageNumber:
				firstPageNumber = xr.getInt();
				break;
			case fitToWidth:
				fitToWidth = xr.getInt();
				break;
			case fitToHeight:
				fitToHeight = xr.getInt();
				break;
			case blackAndWhite:
				blackAndWhite = xr.getBoolean();
				break;
			case copies:
				copies = xr.getInt();
				break;
			case pageOrder:
				pageOrder = xr.getText();
				break;
			case orientation:
				orientation = xr.getText();
				break;
			// The relationship id is stored as both the print settings' id and a control caption,
			// and the combined target path is kept so the part is not lost.
			case r_id:
				String r_id = xr.getText();
				Relation rel = rels.getRelation(r_id);
				ph.setRID(r_id);
				StyleReader.Control c = new StyleReader.Control();
				c.caption = r_id;
				c.target = rel;
				sheet.getControls().add(c);

				String rName = rel.getTarget();
				rName = CombinePath("xl/worksheets", rName);
				wi.getPreserveRelTarget().add(rName);

				break;
			default:
				break;
			}
		}
		// Paper sizes of 0 or less fall back to 1 as well, the same as sizes above 41.
		ph.setPaperSize((short)(paperSize <= 0 ? 1: paperSize));
		ph.setScale(scale);
		ph.setFirstPageNumber(firstPageNumber);
		ph.setFitToWidth(fitToWidth);
		ph.setFitToHeight(fitToHeight);
		ph.setLeftToRight(pageOrder.equalsIgnoreCase("overThenDown"));
		ph.setLandscape(orientation.equalsIgnoreCase("landscape"));
		ph.setNoColor(blackAndWhite);
		ph.setNumberOfCopies(copies);
	}

	/**
	 * Only the odd-page header and footer are read; other header and footer elements are skipped.
	 */
	private void readHeaderFooter(XmlReader<Element4Sheet, Attribute4Sheet> xr) throws XmlException, SheetException {
		Sheet sheet = context.sheetImpl();
		PageHeaderFooter ph = sheet.getPrintInfo();

		for (Element4Sheet ea : xr.childElements()) {
			switch (ea) {
			case oddHeader:
				ph.setFullHeaderString(xr.getText());
				break;
			case oddFooter:
				ph.setFullFooterString(xr.getText());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Row breaks; readColumnBreaks below reads column breaks in the same form.
	 */
	private void readRowBreaks(XmlReader xr) throws XmlException, SheetException {
		Sheet sheet = context.sheetImpl();
		PageHeaderFooter ph = sheet.getPrintInfo();
		PageBreaks pb = ph.getRowBreaks();
		decode(pb, xr);
	}

	private void readColumnBreaks(XmlReader xr) throws XmlException, SheetException {
		Sheet sheet = context.sheetImpl();
		PageHeaderFooter ph = sheet.getPrintInfo();
		PageBreaks pb = ph.getColBreaks();
		decode(pb, xr);
	}

	/**
	 * Collects the id of each brk in file order and replaces the breaks with that list; with no
	 * brk elements the breaks become an empty array.
	 */
	private void decode(PageBreaks pb, XmlReader<Element4Sheet, Attribute4Sheet> xr) throws XmlException, SheetException {
		int count = 0;
		int manualBreakCount = 0;
		for (Attribute4Sheet a : xr.attributes()) {
			switch (a) {
			case count:
				count = xr.getInt();
				break;
			case manualBreakCount:
				manualBreakCount = xr.getInt();
				break;
			default:
				break;
			}
		}
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Element4Sheet ea : xr.childElements()) {
			switch (ea) {
			case brk:
				for (Attribute4Sheet a : xr.attributes()) {
					switch (a) {
					case id:
						ids.add(xr.getInt());
						break;
					}
				}
				break;
			default:
				break;
			}
		}
		int[] array = new int[ids.size()];
		for (int id_idx = 0; id_idx < array.length; id_idx++)
			array[id_idx] = ids.get(id_idx);
		pb.setBreaks(array);
	}

	/**
	 * Each hyperlink covers the range in ref. Without a relationship id the location attribute is
	 * an address inside the workbook (type 0). With one, the relationship target decides the type.
	 */
	private void readHyperlinks(XmlReader<Element4Sheet, Attribute4Sheet> xr, RelationSet rels) throws XmlException,
		SheetException {
		Sheet sheet = (Sheet) context.sheet();

		for (Element4Sheet ea : xr.childElements()) {
			switch (ea) {
			case hyperlink:
				String ref = null;
				String id = null;
				String tooltip = null;
				String display = null;
				String location = "";
				for (Attribute4Sheet a : xr.attributes()) {
					switch (a) {
					case ref:
						ref = xr.getText();
						break;
					case id:
					case r_id:
						id = xr.getText();
						break;
					case tooltip:
						tooltip = xr.getText();
						break;
					case display:
						display = xr.getText();
						break;
					case location:
						location = xr.getText();
						break;
					default:
						break;
					}
				}
				CellRange4 xe = context.formulaToRangeRef(ref);
				int row1 = xe.getRow1();
				int col1 = xe.getCol1();
				int row2 = xe.getRow2();
				int col2 = xe.getCol2();

				// link type: 0 inside the workbook, 1 URL or mail, 3 local file, 4 relative path
				int linkType = 0;
				if (id != null) {
					location = rels.getTarget(id);
					if (location.startsWith("file:///")) {
						location = location.substring("file:///".length());
						linkType = 3;
					}
					else if (location.startsWith("mailto:")
						|| location.indexOf("://") >= 0)
						linkType = 1;
					else
						linkType = 4;
				}
				// Only %20 is turned back into a space; other escapes stay as written.
				if (location != null)
					location = location.replaceAll("%20", " ");
				sheet.addHyperlink(row1, col1, row2,
					col2, location, linkType, tooltip, false, false).setLinkShowString(display);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * sqref may list several areas separated by spaces; all of them share the rules, and the first
	 * area's top-left cell is the anchor for relative rule formulas. Rules are sorted by ascending
	 * priority before they are added, so priorities 3, 1, 2 are added as 1, 2, 3.
	 */
	private void readConditionalFormatting(XmlReader<Element4Sheet, Attribute4Sheet> xr) throws XmlException, SheetException {
		Sheet sheet = context.sheetImpl();
		String sqref = null;
		for (Attribute4Sheet a : xr.attributes()) {
			switch (a) {
			case sqref:
				sqref = xr.getText();
				break;
			default:
				break;
			}
		}
		int anchorRow = 0;
		int anchorCol = 0;

		String[] sqrefs = sqref.split(" ");
		int scount = sqrefs.length;
		CellArea[] srs = new CellArea[scount];
		for (int i = 0; i < scount; i++) {
			String sq = sqrefs[i];
			CellRange4 xe = context.formulaToRangeRef(sq);
			srs[i] = new CellRange2(xe.getRow1(), xe.getCol1(), xe.getRow2(),
				xe.getCol2());
			if (i == 0) {
				anchorRow = xe.getRow1();
				anchorCol = xe.getCol1();
			}
		}

		ArrayList<ConditionalRule2> list = new ArrayList<ConditionalRule2>();
		for (Element4Sheet ea : xr.childElements()) {
			switch (ea) {
			case cfRule:
				ConditionalRule2 rb = new ConditionalRule2(sheet);
				eBetween(xr, rb, anchorRow, anchorCol);
				list.add(rb);
				break;
			}
		}
		int count = list.size();
		ConditionalRule2[] rbs = new ConditionalRule2[count];
		for (int i = 0; i < count; i++)
			rbs[i] = list.get(i);
		// Arrays.sort on objects is stable, so rules with equal priority keep their file order.
		Arrays.sort(rbs, new Comparator<ConditionalRule2>(){

			public int compare(ConditionalRule2 rb1, ConditionalRule2 rb2) {
				if (rb1.m_priority > rb2.m_priority)
					return 1;
				if (rb1.m_priority < rb2.m_priority)
					return -1;
				return 0;
			}

		});
		sheet.addConditionalFormatsWithoutShrink(rbs, srs);
	}

	/**
	 * Fills one rule from its attributes and children. The first two formula elements become
	 * formula 1 and 2, relative to the anchor; further formulas are ignored.
	 */
	private void eBetween(XmlReader<Element4Sheet, Attribute4Sheet> xr, ConditionalRule2 rb, int anchorRow, int anchorCol)
		throws XmlException, SheetException {
		for (Attribute4Sheet a : xr.attributes()) {
			switch (a) {
			case operator:
				rb.setOperatorDrectly(getCFOperator(xr.getText()));
				break;
			case priority:
				rb.m_priority = xr.getInt();
				break;
			case type:
				rb.setType(getCFType(xr.getText()));
				break;
			case text:
				rb.setContainText(xr.getText());
				break;
			case dxfId:
				String text = xr.getText();
				// dxfId indexes the differential formats read from styles.xml, and paletteFill
				// adapts that style before it becomes the rule's format.
				if (text != null)
					rb.setCustomFormat(paletteFill((CellStyle)dxfStyles.get(Integer
						.parseInt(text))));
				break;
			default:
				break;
			}
		}

		int formulaCount = 0;
		for (Element4Sheet ea : xr.childElements()) {
			switch (ea) {
			case colorScale:
				eDate(xr, rb.getColorScale());
				break;
			case dataBar:
				eEqual(xr, rb.getDatabar());
				break;
			case formula:
				if (formulaCount == 0) {
					rb.setFormula1(xr.getText(), anchorRow, anchorCol);

					formulaCount++;
				}
				else if (formulaCount == 1) {
					rb.setFormula2(xr.getText(), anchorRow, anchorCol);
					formulaCount++;
				}
				break;
			case iconSet:
				eFormula(xr, rb.getIconSet());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The scale's criteria are rebuilt from the file: each cfvo appends one item, and each color
	 * is given to the criteria in order, first color to first cfvo.
	 */
	private void eDate(XmlReader<Element4Sheet, Attribute4Sheet> xr, ConditionalColorScale bb) throws XmlException,
		SheetException {
		ArrayList criteria = bb.getCriteria();
		criteria.clear();
		int index = 0;
		for (Element4Sheet ea : xr.childElements()) {
			switch (ea) {
			case cfvo:
				ColorFormatItem it = new ColorFormatItem();
				eDecimal(xr, it);
				criteria.add(it);
				break;
			case color:
				ColorFormatItem cfi = (ColorFormatItem)criteria.get(index);
				ColorValue uc = readColor(xr);
				cfi.setFormatColorRGB(new Color(uc.getRGB()));
				index++;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sets the cfvo type through parseCfvoType and keeps the value as text.
	 */
	private void eDecimal(XmlReader<Element4Sheet, Attribute4Sheet> xr, CfValue ob) throws XmlException, SheetException {
		String type = null;
		String val = null;
		for (Attribute4Sheet a : xr.attributes()) {
			switch (a) {
			case val:
				val = xr.getText();
				break;
			case type:
				type = xr.getText();
				break;
			default:
				break;
			}
		}
		ob.setType(parseCfvoType(type));
		ob.setValue(val);
	}

	/**
	 * The first cfvo becomes the bar's minimum and the second its maximum; further ones are read
	 * but not kept. The color sets the bar color.
	 */
	private void eEqual(XmlReader<Element4Sheet, Attribute4Sheet> xr, DataBarRule rd) throws XmlException, SheetException {
		for (Attribute4Sheet a : xr.attributes()) {
			switch (a) {
			case minLength:
				rd.setPercentMin(xr.getInt());
				break;
			case maxLength:
				rd.setPercentMax(xr.getInt());
				break;
			case showValue:
				rd.setShowValue(xr.getBoolean());
				break;
			default:
				break;
			}
		}

		int index = 0;
		for (Element4Sheet ea : xr.childElements()) {
			switch (ea) {
			case cfvo:
				CfValue ob = new CfValue();
				eDecimal(xr, ob);
				switch (index) {
				case 0:
					rd.setMinPoint(ob);
					break;
				case 1:
					rd.setMaxPoint(ob);
					break;
				}
				index++;
				break;
			case color:
				ColorValue uc = readColor(xr);
				rd.setBarColor(new Color(uc.getRGB()));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Thresholds are stored in cfvo order into the rule's criteria array, so there must be no more
	 * cfvo elements than that array holds. The showValue flag is passed as read to
	 * setShowIconOnly.
	 */
	private void eFormula(XmlReader<Element4Sheet, Attribute4Sheet> xr, IconSetRule vs) throws XmlException,
		SheetException {
		for (Attribute4Sheet a : xr.attributes()) {
			switch (a) {
			case iconSet:
				vs.setIconSet(parseIconSet(xr.getText()));
				break;
			case percent:
				vs.setPercentileValues(xr.getBoolean());
				break;
			case reverse:
				vs.setReverseOrder(xr.getBoolean());
				break;
			case showValue:
				vs.setShowIconOnly(xr.getBoolean());
				break;
			default:
				break;
			}
		}

		int index = 0;
		CfValue[] items = vs.getIconCriteria();
		for (Element4Sheet ea : xr.childElements()) {
			switch (ea) {
			case cfvo:
				CfValue ob = new CfValue();
				eDecimal(xr, ob);
				items[index++] = ob;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Each dataValidation becomes one DataValidation on the current sheet, covering every
	 * space-separated area of its sqref. Its two formulas are read relative to cell 0,0.
	 */
	private void readDataValidations(XmlReader<Element4Sheet, Attribute4Sheet> xr) throws XmlException, SheetException {
		Sheet sheet = context.sheetImpl();
		ValidationPrompt it = new ValidationPrompt();

		for (Attribute4Sheet a : xr.attributes()) {
			switch (a) {
			case disablePrompts:
				it.setPromtBoxVisible(xr.getBoolean());
				break;
			case xWindow:
				it.setPromtBoxHPos(xr.getInt());
				break;
			case yWindow:
				it.setPromtBoxVPos(xr.getInt());
				break;
			}
		}

		for (Element4Sheet ea : xr.childElements()) {
			switch (ea) {
			case dataValidation:
				DataValidation pd = new DataValidation(sheet);

				for (Attribute4Sheet a : xr.attributes()) {
					switch (a) {
					case sqref:
						CellRegion dg = new CellRegion();
						String range = xr.getText();
						String[] ranges = range.split(" ");
						int count = ranges.length;
						for (int i = 0; i < count; i++) {
							String sq = ranges[i];
							CellRange4 xe = context.formulaToRangeRef(sq);
							CellRange2 sr = new CellRange2(xe.getRow1(), xe.getCol1(),
								xe.getRow2(), xe.getCol2());
							dg.add(sr);
						}
						pd.addAreas(dg);
						break;
					case type:
						String xType = xr.getText();
						pd.setType(parseValidationType(xType));
						break;
					case allowBlank:
						xr.getText();
						break;
					case showDropDown:
						xr.getText();
						break;
					case showInputMessage:
						xr.getText();
						break;
					case showErrorMessage:
						xr.getText();
						break;
					case promptTitle:
						String promptTitle = xr.getText();
						pd.setPromtBoxTitle(promptTitle);
						break;
					case prompt:
						String prompt = xr.getText();
						pd.setPromtBoxText(prompt);
						break;
					case errorTitle:
						String errorTitle = xr.getText();
						pd.setErrorBoxTitle(errorTitle);
						break;
					case error:
						String error = xr.getText();
						pd.setErrorBoxText(error);
						break;
					case operator:
						pd.setOperator(parseConditionOperator(xr.getText()));
						break;
					case errorStyle:
						pd.setErrorStyle(parseErrorStyle(xr.getText()));
						break;
					}
				}
				for (Element4Sheet _ea : xr.childElements()) {
					switch (_ea) {
					case formula1:
						pd.setFormula1(xr.getText(), 0, 0);
						break;
					case formula2:
						pd.setFormula2(xr.getText(), 0, 0);
						break;
					}
				}
				sheet.addValidation(pd);
				break;
			}
		}
	}

	/**
	 * The VML part named by the relationship is parsed first; the sheet's comments part is parsed
	 * only when that left the sheet with comments, and only if a comments relationship exists.
	 */
	private void readLegacyDrawing(XmlReader<Element4Sheet, Attribute4Sheet> xr, RelationSet rels) throws XmlException,
		SheetException {
		Sheet sheet = context.sheetImpl();

		for (Attribute4Sheet a : xr.attributes()) {
			switch (a) {
			case r_id:
				String target = rels.getTarget(xr.getText());
				helper.ParseVmlShapes(archive, context, target);

				if (sheet.getCommentsCount() > 0) {
					String commentRef = rels.FindRelationByContentType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
					if (commentRef != null)
						helper.ParseComments(archive, context,
							commentRef, this);
				}
				break;
			}
		}
	}

	/**
	 * The header and footer drawing is parsed as VML shapes, the same way as the legacy drawing,
	 * but comments are not looked for.
	 */
	private void readLegacyDrawingHeaderFooter(XmlReader<Element4Sheet, Attribute4Sheet> xr, RelationSet rels) throws XmlException, SheetException {
		for (Attribute4Sheet a : xr.attributes()) {
			switch (a) {
			case r_id:
				String target = rels.getTarget(xr.getText());
				helper.ParseVmlShapes(archive, context, target);
				break;
			}
		}
	}

	/**
	 * The drawing part named by the relationship is handed to the helper.
	 */
	private void readDrawing(XmlReader<Element4Sheet, Attribute4Sheet> xr, RelationSet rels) throws XmlException,
		SheetException {
		for (Attribute4Sheet a : xr.attributes()) {
			switch (a) {
			case r_id:
				String target = rels.getTarget(xr.getText());
				helper.ParseDrawings(archive, context, target);
				break;
			}
		}
	}
	
	/**
	 * Element names of worksheet, shared-string and external-link parts. readRows switches on
	 * ordinals (row 7, f 9, is 10, v 11), so the constants before v must keep their positions.
	 */
	public static enum Element4Sheet {
		worksheet,chartsheet,
		dimension,
		sheetViews,sheetView,sheetFormatPr,
		sheetData,row,c,f,is,v,
		pageMargins,drawing,conditionalFormatting,cfRule,formula,
		cols,col,
		hyperlinks,hyperlink,
		pane,selection,
		autoFilter,filterColumn,customFilters,customFilter,filters,filter,top10,
		pageSetup,
		sheetPr,pageSetUpPr,outlinePr,
		rowBreaks,colBreaks,brk,
		headerFooter,oddFooter,oddHeader,
		printOptions,mergeCells,mergeCell,
		sheetProtection,tabColor,
		r,rPr,t,color,b,i,u,strike,shadow,sz, name, charset,rFont,
		si,
		colorScale,dataBar,iconSet,cfvo,
		dataValidations, dataValidation, formula1, formula2,  
		legacyDrawing, legacyDrawingHF,
		controls, control,
		externalBook,sheetNames,sheetName,sheetDataSet, definedNames,definedName,
		mc_AlternateContent,
		vertAlign,family,scheme,outline,
	}
	
	/**
	 * Attribute names read from worksheet and related parts; constants such as r_id are switched
	 * on for the prefixed id attributes.
	 */
	public static enum Attribute4Sheet{
		ref,
		tabSelected,workbookViewId,
		defaultRowHeight,defaultColWidth,
		r,spans,
		t, left,right,top,bottom,header,footer,
		aca,bx,ca,del1,del2,dt2D,dtr,
		r1,r2,si,r_id,sqref,dxfId,operator,type,priority,stopIfTrue,
		bestFit, collapsed,customWidth,customHeight,hidden,max,min,outlineLevel,style,width,
		tooltip,location,
		showFormulas,showGridLines,showZeros,showRowColHeaders,showOutlineSymbols,zoomScale,
		topLeftCell, rightToLeft,defaultGridColor, activePane,state,xSplit,ySplit,
		activeCell,activeCellId, 
		pane, 
		ht,s,customFormat,
		colId,blank, val,
		and,filterVal,percent,
		blackAndWhite,copies, firstPageNumber,fitToHeight,fitToWidth,orientation,pageOrder,paperSize,scale,codeName,
		enableFormatConditionsCalculation,filterMode,published,syncHorizontal,syncRef,syncVertical,transitionEntry,transitionEvaluation,
		autoPageBreaks,fitToPage,
		applyStyles,summaryBelow,summaryRight,
		count,manualBreakCount,
		id,display,gridLines,gridLinesSet,headings,horizontalCentered,verticalCentered,
		
		//spreadsheet protection
		password,autoFilter,
		deleteColumns, deleteRows, formatCells, formatColumns, formatRows, insertColumns, insertHyperlinks, insertRows,
		objects, pivotTables, scenarios, selectLockedCells, selectUnlockedCells, sheet, sort, zoomToFit, windowProtection,
		indexed, rgb, theme, tint,
		minLength,maxLength,showValue, 
		iconSet, reverse, 
		disablePrompts, xWindow, yWindow, allowBlank, error, errorStyle, errorTitle, prompt, promptTitle, showDropDown, showErrorMessage, showInputMessage,
		name, shapeId, 
		
		text, 
		view, zoomScalePageLayoutView,
		auto
	}

	/**
	 * Each protection attribute overwrites the default lockSheet set. On a locked sheet the
	 * password hash is saved before setProtection and written back after it, so the sheet keeps
	 * the file's hash whatever that call does to it.
	 */
	private void readSheetProtection(Sheet sheet, XmlReader reader)
			throws XmlException, SheetException {
		Sheet.RWSheetImpl ws = sheet.getRWSheet();
		
		boolean objects = false;
		boolean scenarios = false;

		for (Iterator<Attribute4Sheet> it2 = reader.attributes().iterator(); it2.hasNext();) {
			Attribute4Sheet attr = it2.next();
			switch (attr) {
			case password:
				ws.setProtectionPassword((short) RangeParser.getHexInt(reader.getText()));
				break;
			case sheet:
				ws.setSheetLocked(reader.getBoolean());
				break;
			case objects:
				objects = true;
				ws.setObjectsLocked(reader.getBoolean());
				break;
			case scenarios:
				scenarios = true;
				ws.setScenariosLocked(reader.getBoolean());
				break;
			case formatCells:
				ws.setFormatCellsLocked(reader.getBoolean());
				break;
			case formatColumns:
				ws.setFormatColumnsLocked(reader.getBoolean());
				break;
			case formatRows:
				ws.setFormatRowsLocked(reader.getBoolean());
				break;
			case insertColumns:
				ws.setInsertColumnsLocked(reader.getBoolean());
				break;
			case insertRows:
				ws.setInsertRowsLocked(reader.getBoolean());
				break;
			case insertHyperlinks:
				ws.setInsertHyperlinksLocked(reader.getBoolean());
				break;
			case deleteColumns:
				ws.setDeleteColumnsLocked(reader.getBoolean());
				break;
			case deleteRows:
				ws.setDeleteRowsLocked(reader.getBoolean());
				break;
			case selectLockedCells:
				ws.setSelectLockedCellsLocked(reader.getBoolean());
				break;
			case selectUnlockedCells:
				ws.setSelectUnlockedCellsLocked(reader.getBoolean());
				break;
			case sort:
				ws.setSortLocked(reader.getBoolean());
				break;
			case autoFilter:
				ws.setAutoFilterLocked(reader.getBoolean());
				break;
			case pivotTables:
				ws.setPivotTablesLocked(reader.getBoolean());
				break;
			}
		}
		// on a locked sheet, objects and scenarios that are not given are unlocked; the sheet is
		// protected with the flags read and keeps the password's hash
		if(ws.isSheetLocked()) {
			if(!objects)ws.setObjectsLocked(false);
			if(!scenarios)ws.setScenariosLocked(false);
			short hash = ws.getProtectionPassword();
			sheet.setProtection(true, null, sheet.getProtectionFlags());
			ws.setProtectionPassword(hash);
		}

	}
	
	/**
	 * Each control element becomes a Control holding its relationship id as caption, its
	 * relationship, shape id and name. An mc:AlternateContent block is kept whole as one Control's
	 * tag, every relationship id getElementText collects from it becomes a further Control, and
	 * the sheet is marked to use alternate content.
	 */
	private void readControls(Sheet sheet, XmlReader reader, RelationSet book_rels)
			throws XmlException, SheetException {
		for (Iterator<Element4Sheet> it = reader.childElements().iterator(); it.hasNext();) {
			Element4Sheet cc = it.next();
			switch (cc) {
			case control:
				Control ctrl = new Control();
				for (Iterator<Attribute4Sheet> it2 = reader.attributes().iterator(); it2
						.hasNext();) {
					Attribute4Sheet attr = it2.next();
					switch (attr) {
					case r_id:
						ctrl.caption = reader.getText();
						ctrl.target = book_rels.getRelation(ctrl.caption);
						break;
					case shapeId:
						ctrl.controlType = reader.getInt();
						break;
					case name:
						ctrl.name = reader.getText();
						break;
					}
				}
				sheet.getControls().add(ctrl);
				break;
			case mc_AlternateContent:
				HashMap<String,String> r_ids = new HashMap<String, String>();
				String ctrlText = reader.getElementText(it, r_ids);
				ctrl = new Control();
				ctrl.tag = ctrlText;
				sheet.getControls().add(ctrl);
				sheet.setUseAlternateContent(true);
				for(String rid : r_ids.keySet()) {
					ctrl = new Control();
					ctrl.caption = rid;
					ctrl.target = book_rels.getRelation(ctrl.caption);
					
					sheet.getControls().add(ctrl);
				}
				break;
			}
		}
	}
	
	/**
	 * Each externalReference, in file order, gets the next number starting at 1, and its external
	 * link part is read to find the book path. The result maps "1", "2", ... to paths and becomes
	 * codeNames. Without externalReferences the table is empty.
	 */
	private Hashtable<String,String> readExternalReferences(Element ele, Hashtable<String, Relation> book_rels) throws Exception {
		ele = DomUtil.getChildNodeByTagName(ele, "externalReferences");
		if(ele == null)return new Hashtable<String, String>();
		final Workbook book = context.bookImpl();
        final CalcEngine engine = book.getCalcEngine();
		engine.getReader(book, (short) 11, false);
		
		Hashtable<String,String> result = new Hashtable<String, String>();
		NodeList nodes = DomUtil.getChildNodesByTagName(ele, "externalReference");
		int id = 1;// ids start from 1
		for(int i = 0; i < nodes.getLength(); i++) {
			Element e2 = (Element)nodes.item(i);
			String rid = DomUtil.getAttribute(e2, "r:id");
			Relation rel = book_rels.get(rid);
			String fileName = rel.getTarget();
			if(!fileName.startsWith("/xl/")) {
				fileName = "/xl/" + fileName;
			}
			// Splitting at the last slash gives the relationships part:
			// "/xl/externalLinks/externalLink1.xml" gives
			// "/xl/externalLinks/_rels/externalLink1.xml.rels".
			int pos = fileName.lastIndexOf('/');
			String p = fileName.substring(0, pos);
			String f = fileName.substring(pos+1);
			RelationSet ext_book_rels = readRelations(p + "/_rels/" + f + ".rels");
			
			String path = readExternalBookPart(fileName, ext_book_rels);
			
			result.put(String.valueOf(id++), path);
		}
		return result;
		
	}
	
	/**
	 * Returns the path of the last externalBook element in the part, or null when there is none.
	 */
	private String readExternalBookPart(String fileName, RelationSet book_rels) throws SheetException,XmlException, IOException, SAXException, ParserConfigurationException {
		String path = null;
		try{
			
			final Workbook book = context.bookImpl();
            final CalcEngine engine = book.getCalcEngine();
	        
			InputStream inputStream = archive.GetPart(fileName);
	
			XmlReaderFactory factory = new XmlReaderFactory();		
			NamespaceContext context = new NamespaceContext("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
			context.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			context.add("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
			XmlReader reader = factory.createXMLReader(context, Element4Sheet.class,Attribute4Sheet.class,inputStream);
						 
			for (Iterator<Element4Sheet> it = reader.childElements().iterator(); it.hasNext();) {
				Element4Sheet ele = it.next();
				
				switch (ele) {
				
				case externalBook:
					path = readExternalBook(reader, book, engine, book_rels);
					break;
				}
			}	
		}catch(Throwable t) {
			throw t;
		}
		return path;
	}
		
	/**
	 * Creates an external book in the calculation engine, names it by its resolved path, adds the
	 * sheet names and defined names found, and registers it with the engine for this book.
	 */
	private String readExternalBook(XmlReader reader, Workbook book, CalcEngine engine, RelationSet book_rels) throws XmlException, SheetException {
		SupBook.RWExternalBook ext_sup = engine.makeExternalBook().getRWExternalBook();
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> defined_names = new ArrayList<String>();
		String path = null;
		for (Iterator<Attribute4Sheet> it2 = reader.attributes().iterator(); it2
				.hasNext();) {
			Attribute4Sheet attr = it2.next();
			switch (attr) {
			case r_id:
				path = book_rels.getTarget(reader.getText());
				break;
			}
		}
		
		for (Iterator<Element4Sheet> it = reader.childElements().iterator(); it.hasNext();) {
			Element4Sheet cc = it.next();
			switch (cc) {
			case sheetNames:
				readSheetNames(reader, names);
				break;
			case definedNames:
				readDefinedNames(reader, defined_names);
				break;
			}
		}
		
		String zipFilePath = archive.getZipFilePath();
		path = resolveExternalPath(zipFilePath, path);
		ext_sup.setName(path);
		ext_sup.addSheets(names);
		ext_sup.addNames(book.getGroup(), defined_names);
		engine.addExternalBook(ext_sup.getSupBook(), book);
		
		return path;
	}
	
	/**
	 * Resolves the path of an external book; a path that is not a file URL names the
	 * book as the file gives it, wherever the file is read from.
	 */
	private String resolveExternalPath(String zipFilePath, String path) {
		File f = null;
		boolean isLocal = false;
		try {
			path = new File(new URL(path).toURI()).getPath();
		}catch(Exception e) {
			isLocal = true;
			//maybe local path
			try {
				path = URLDecoder.decode(path.replace("+", "%2B"),"UTF-8");
			} catch (UnsupportedEncodingException e1) {
				
			}
		}
		if(path == null) {
			throw new AssertionError();
		}
		if(isLocal) {
			return path;
		}else {
			f = new File(path);
		}
		
		try {
			return f.getCanonicalPath();
		} catch (IOException e) {
			return f.getAbsolutePath();
		}
	}
	
	/**
	 * Collects the val of every sheetName in file order.
	 */
	private void readSheetNames(XmlReader reader,ArrayList<String> names) throws XmlException, SheetException{
		
		for (Iterator<Element4Sheet> it = reader.childElements().iterator(); it.hasNext();) {
			Element4Sheet cc = it.next();
			switch (cc) {
			case sheetName:
				for (Iterator<Attribute4Sheet> it2 = reader.attributes().iterator(); it2
						.hasNext();) {
					Attribute4Sheet attr = it2.next();
					switch (attr) {
					case val:
						names.add(reader.getText());
						break;
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Collects the name attribute of every definedName in file order.
	 */
	private void readDefinedNames(XmlReader reader,ArrayList<String> names) throws XmlException, SheetException{
		
		for (Iterator<Element4Sheet> it = reader.childElements().iterator(); it.hasNext();) {
			Element4Sheet cc = it.next();
			switch (cc) {
			case definedName:
				for (Iterator<Attribute4Sheet> it2 = reader.attributes().iterator(); it2
						.hasNext();) {
					Attribute4Sheet attr = it2.next();
					switch (attr) {
					case name:
						names.add(reader.getText());
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Core, app and custom properties are read in that order; each reader skips its part when it
	 * is missing.
	 */
	private void readDocumentProperties() {
		context.bookImpl();
		readCoreProperties();
		readAppProperties();
		readCustomProperties();
	}
	
	/**
	 * Element names of the three document property parts; names with a cp_, dc_, dcterms_ or vt_
	 * start stand for the elements in the namespaces registered under those prefixes below.
	 */
	public enum Element4DocProperties {
		cp_category, dcterms_created, dc_creator, dc_description	, cp_keywords, cp_lastModifiedBy, cp_lastPrinted, dcterms_modified, dc_subject, dc_title,
		Template, Manager, Company, Application,
		Properties,property,
		vt_lpwstr,vt_filetime,vt_r8,vt_i4,vt_int,vt_bool
	}
	public enum Attribute4DocProperties {
		name
	}
	
	/**
	 * Each property element adds one named custom property; other elements print a message. Errors
	 * are printed and the properties read so far kept.
	 */
	private void readCustomProperties() {
		try {
			InputStream stream = archive.GetPart("/docProps/custom.xml");
			if (stream == null)return;
			
			XmlReaderFactory factory = new XmlReaderFactory();		
			NamespaceContext ctx = new NamespaceContext("http://schemas.openxmlformats.org/officeDocument/2006/custom-properties");
			ctx.add("cp","http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
			ctx.add("dc","http://purl.org/dc/elements/1.1/");
			ctx.add("dcterms","http://purl.org/dc/terms/");
			ctx.add("dcmitype","http://purl.org/dc/dcmitype/");
			ctx.add("xsi","http://www.w3.org/2001/XMLSchema-instance");
			ctx.add("vt","http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");
			XmlReader reader = factory.createXMLReader(ctx, Element4DocProperties.class,Attribute4DocProperties.class,stream);
			
			CustomDocProperties property = context.bookImpl().getCustomDocumentProperties();
			
			for (Iterator<Element4DocProperties> it = reader.childElements().iterator(); it.hasNext();) {
				Element4DocProperties ele = it.next();
				
				switch (ele) {
				case property:
					ParseCustomProperty(reader,property);
					break;
				default:
					System.out.println("core element need to be handled");
				}
			}	
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The name attribute creates the property first, so it must come before the value; the value
	 * element then sets both the type and the value.
	 */
	public void ParseCustomProperty(XmlReader reader, CustomDocProperties customDocumentProperties) throws XmlException {
		PropertyValue property = null;
		for (Iterator<Attribute4DocProperties> it2 = reader.attributes().iterator(); it2
				.hasNext();) {
			Attribute4DocProperties attr = it2.next();
			switch (attr) {
			case name:
				property = customDocumentProperties.Add(reader.getText());
				break;
			}
		}
		for (Iterator<Element4DocProperties> it = reader.childElements().iterator(); it.hasNext();) {
			Element4DocProperties cc = it.next();
			
			switch (cc) {
			case vt_lpwstr:
				property.setPropertyType(PropertyType.String);
				property.setText(reader.getText());
				break;
			case vt_filetime:
				property.setPropertyType(PropertyType.DateTime);
				property.setDateTime(parseDate(reader.getText()));
				break;
			case vt_r8:
				property.setPropertyType(PropertyType.Double);
				property.setDouble(reader.getDouble());
				break;
			case vt_i4:
				property.setPropertyType(PropertyType.Int32);
				property.setInt32(reader.getInt());
				break;
			case vt_int:
				property.setPropertyType(PropertyType.Int);
				property.setInteger(reader.getInt());
				break;
			case vt_bool:
				property.setPropertyType(PropertyType.Bool);
				property.setBoolean(reader.getBoolean());
				break;
			}
		}
	}
	
	/**
	 * Only template, manager, company and application name are copied; errors are dropped without
	 * output.
	 */
	private void readAppProperties() {
		try {
			InputStream stream = archive.GetPart("/docProps/app.xml");
			if (stream == null)return;
			
			XmlReaderFactory factory = new XmlReaderFactory();		
			NamespaceContext ctx = new NamespaceContext("http://schemas.openxmlformats.org/officeDocument/2006/extended-properties");
			ctx.add("cp","http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
			ctx.add("dc","http://purl.org/dc/elements/1.1/");
			ctx.add("dcterms","http://purl.org/dc/terms/");
			ctx.add("vt","http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");
			XmlReader reader = factory.createXMLReader(ctx, Element4DocProperties.class,Attribute4DocProperties.class,stream);
			
			BuiltInDocProperties property = context.bookImpl().getBuiltInDocumentProperties();
			
			for (Iterator<Element4DocProperties> it = reader.childElements().iterator(); it.hasNext();) {
				switch (it.next()) {
				case Template:
					property.setTemplate(reader.getText());
					break;
				case Manager:
					property.setManager(reader.getText());
					break;
				case Company:
					property.setCompany(reader.getText());
					break;
				case Application:
					property.setApplicationName(reader.getText());
					break;
				default:
					break;
				}
			}	
		}catch(Exception e) {
			
		}
		
	}
	
	/**
	 * Each known core element sets the matching built-in property; dates go through parseDate.
	 * Errors are dropped without output.
	 */
	private void readCoreProperties() {
		try {
			InputStream stream = archive.GetPart("/docProps/core.xml");
			if (stream == null)return;
			
			XmlReaderFactory factory = new XmlReaderFactory();		
			NamespaceContext ctx = new NamespaceContext("http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
			ctx.add("cp","http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
			ctx.add("dc","http://purl.org/dc/elements/1.1/");
			ctx.add("dcterms","http://purl.org/dc/terms/");
			ctx.add("dcmitype","http://purl.org/dc/dcmitype/");
			ctx.add("xsi","http://www.w3.org/2001/XMLSchema-instance");
			ctx.add("vt","http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");
			XmlReader reader = factory.createXMLReader(ctx, Element4DocProperties.class,Attribute4DocProperties.class,stream);
			
			BuiltInDocProperties property = context.bookImpl().getBuiltInDocumentProperties();
			
			for (Iterator<Element4DocProperties> it = reader.childElements().iterator(); it.hasNext();) {
				Element4DocProperties ele = it.next();
				
				switch (ele) {
				case cp_category:
					property.setCategory(reader.getText());
					break;
				case cp_keywords:
					property.setKeywords(reader.getText());
					break;
				case dc_creator:
					property.setAuthor(reader.getText());
					break;
				case dc_description:
					property.setComments(reader.getText());
					break;
				case dcterms_created:
					property.setCreationDate(parseDate(reader.getText()));
					break;
				case cp_lastModifiedBy:
					property.setLastAuthor(reader.getText());
					break;
				case cp_lastPrinted:
					property.setLastPrinted(parseDate(reader.getText()));
					break;
				case dcterms_modified:
					property.setLastSaveDate(parseDate(reader.getText()));
					break;
				case dc_title:
					property.setTitle(reader.getText());
					break;
				case dc_subject:
					property.setSubject(reader.getText());
					break;
				default:
					System.out.println("core element need to be handled");
				}
			}	
		}catch(Exception e) {
			
		}
		
	}
	
	/**
	 * Accepts only whole seconds followed by a literal Z, read as UTC; text with fractional
	 * seconds or a numeric offset fails, prints the trace and gives null.
	 */
	private Date parseDate(String text) {
		try {
			SimpleDateFormat   format   =   new   SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); 
			format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));	// the Z stands for UTC
			return format.parse(text); 
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}
    /**
     * Namespace URIs used by readStyles; the other stream readers repeat the same URIs as
     * literals.
     */
    private static final String SPREAD_SHEET_NS_URI
            = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    private static final String RELATIONSHIPS_NS_URI
            = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final String MARKUP_COMPATIBILITY_NS_URI
            = "http://schemas.openxmlformats.org/markup-compatibility/2006";

    /**
     * Fonts in styles.xml order; a cell format's fontId is a position in this list.
     */
    private ArrayList fontList;
    /**
     * Fills in the order readFills creates them; fillId indexes this list.
     */
    private ArrayList fillList;
    /**
     * Borders in styles.xml order; borderId indexes this list.
     */
    private ArrayList borderList;
    /**
     * Cell formats in cellXfs order; a cell's s attribute is a position in this list.
     */
    private ArrayList cellFormats;
    /**
     * Maps the numFmtId text to its format code, as read from numFmts.
     */
    private HashMap numFmtCodes;

    private int count;
    private Hashtable table;

    /**
     * 从xml文件中读取所有font, fill, border和format.
     */
    private void readStyles() {
        try {
            InputStream inputStream = archive.GetPart("/xl/styles.xml");
            XmlReaderFactory xmlReaderFactory = new XmlReaderFactory();
            NamespaceContext namespaceCtx = new NamespaceContext(
                    SPREAD_SHEET_NS_URI);
            namespaceCtx.add("r", RELATIONSHIPS_NS_URI);
            namespaceCtx.add("mc", MARKUP_COMPATIBILITY_NS_URI);
            XmlReader xmlReader = xmlReaderFactory.createXMLReader(namespaceCtx,
                    Element4Style.class, Attribute4Style.class, inputStream);
            // Sections are handled in file order; cellXfs depends on numFmts, fonts, fills and
            // borders, which the SpreadsheetML schema places before it.
            for (Element4Style element : (Iterable<Element4Style>) xmlReader.childElements()) {
                switch (element) {
                    case numFmts:
                        readNumberFormats(xmlReader);
                        break;
                    case fonts:
                        readFonts(xmlReader);
                        break;

                    case fills:
                        readFills(xmlReader);
                        break;

                    case borders:
                        readBorders(xmlReader);
                        break;

                    case cellXfs:
                        readCellFormats(xmlReader);
                        break;

                    case dxfs:
                        readDxfs(xmlReader);
                        break;

                    case colors:
                        readIndexedColors(xmlReader);
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Palette slots are set in rgbColor order from 0; the alpha byte is dropped, so "FF00FF00"
     * sets 0x00FF00. A missing rgb leaves its slot unchanged but still uses up its index.
     */
    private void readIndexedColors(XmlReader parentReader)
            throws XmlException, FileException {
        int index = 0;
        for (Element4Style element4Range : (Iterable<Element4Style>) parentReader
                .childElements(Element4Style.indexedColors)) {
            if (element4Range != Element4Style.indexedColors) {
                throw new AssertionError();
            }
            for (Element4Style element : (Iterable<Element4Style>) parentReader
                    .childElements(Element4Style.rgbColor)) {
                if (element != Element4Style.rgbColor) {
                    throw new AssertionError();
                }
                String rgbString = DomUtil.getAttribute(parentReader,
                        Attribute4Style.rgb);
                if (rgbString != null) {
                    long rgb = Long.parseLong(rgbString, 16);
                    context.getBook().getPalette().setRGB(index, (int) rgb & 0xFFFFFF);
                }
                index++;
            }

        }
    }

    /*
     * Read all number formats definitions from xml. fill the valueFormat.
     */
    private void readNumberFormats(XmlReader parentReader) throws XmlException {
        for (Element4Style element : (Iterable<Element4Style>) parentReader
                .childElements(Element4Style.numFmt)) {
            if (element != Element4Style.numFmt) {
                throw new AssertionError();
            }
            String id = null;
            // A numFmt without formatCode gets the text format "@".
            String formatCode = "@";
            for (Attribute4Style attribute : (Iterable<Attribute4Style>) parentReader.attributes()) {
                switch (attribute) {
                    case numFmtId:
                        id = parentReader.getText();
                        break;

                    case formatCode:
                        formatCode = parentReader.getText();
                        break;

                    default:
                        break;
                }
            }
            // Every code is stored by its id text, so readCellFormat can find custom codes later.
            numFmtCodes.put(id, formatCode);
            int nId = -1;
            try {
                nId = Integer.parseInt(id);
            } // 如果id不是数字则解析失败，nId保持为-1
            catch (Exception e) {

            }
            if (nId != -1) {
                Workbook book = context.bookImpl();
                // Makes sure the book has value formats 0 through nId, creating missing ones,
                // before parsing the code into slot nId: id 164 leaves slots up to 164 present.
                for (int i = 0; i <= nId; i++) {
                    if (book.getValueFormat(i) == null) {
                        book.makeValueFormat(i, i, false);
                    }

                }
                NumberFormatSpec spec = book.getValueFormat(nId);
                NumberFormatSettings settings = book.getGroup()
                        .getBasicLocaleInfo(1073741825);
                StringParser str = new StringParser(book.getGroup(),
                        new MutableText(formatCode));
                spec.parse(book.getGroup(), str, null, settings);
            }
        }
    }

    /*
     * Read all fonts from xml, add it to fontList. these fonts will be used in
     * readCellFormat
     */
    private void readFonts(XmlReader parentReader) throws XmlException,
            SheetException {
        for (Element4Style element : (Iterable<Element4Style>) parentReader
                .childElements(Element4Style.font)) {
            Font font = new Font((SharedContext) null);
            // Arial is the name a font element without name keeps.
            font.m_name = "Arial";
            // Font children are read by the same code as rich-text run properties, through a
            // sub-reader with the sheet enums.
            addValidation(parentReader.getSubReader(null,
                    Element4Sheet.class, Attribute4Sheet.class), font);
            fontList.add(font);
        }
        // The first font becomes the book's default name and height in twips.
        if (fontList.size() >= 1) {
            Font font = (Font) fontList.get(0);
            context.setDefaultFont(font.m_name, font.m_nHeight);
        }
    }

    /*
     * Read all fills from xml, add it to fillList. these fills will be used in
     * readCellFormat
     */
    private void readFills(XmlReader parentReader) throws XmlException {
        for (Element4Style element : (Iterable<Element4Style>) parentReader
                .childElements(Element4Style.fill)) {
            // Each child of a fill, patternFill, gradientFill or any other, adds exactly one
            // entry, so fillId indexes match the file when every fill has one child.
            for (Element4Style tag : (Iterable<Element4Style>) parentReader.childElements()) {
                FillPatternData fillPatternData = new FillPatternData();
                switch (tag) {
                    case patternFill:
                        fillPatternData.pattern = StringToFillPattern(DomUtil
                                .getAttribute(parentReader,
                                        Attribute4Style.patternType));
                        for (Element4Style location : (Iterable<Element4Style>) parentReader
                                .childElements()) {
                            switch (location) {
                                case fgColor:
                                    fillPatternData.foreground = readColor(parentReader
                                            .getSubReader(null,
                                                    Element4Sheet.class,
                                                    Attribute4Sheet.class));
                                    break;

                                case bgColor:
                                    fillPatternData.background = readColor(parentReader
                                            .getSubReader(null,
                                                    Element4Sheet.class,
                                                    Attribute4Sheet.class));
                                    break;

                                default:
                                    break;
                            }
                        }
                        break;

                    case gradientFill:
                        readGradientFill(parentReader, fillPatternData);
                        break;

                    default:
                        break;
                }
                fillList.add(fillPatternData);
            }
        }
    }

    /*
     * gradient fill definition.
     */
    private void readGradientFill(XmlReader parentReader,
                                  FillPatternData fillPatternData) throws XmlException {
        double top = 0.0;
        double bottom = 0.0;
        double left = 0.0;
        double right = 0.0;
        double deg = 0.0;
        String type = null;
        for (Attribute4Style attribute : (Iterable<Attribute4Style>) parentReader.attributes()) {
            switch (attribute) {
                case type:
                    type = parentReader.getText();
                    break;

                case top:
                    top = parentReader.getDouble();
                    break;

                case bottom:
                    bottom = parentReader.getDouble();
                    break;

                case left:
                    left = parentReader.getDouble();
                    break;

                case right:
                    right = parentReader.getDouble();
                    break;

                case degree:
                    deg = parentReader.getDouble();
                    break;

                default:
                    break;
            }
        }

        ArrayList list = new ArrayList();
        // Each stop adds its color, so list holds the stop colors in order.
        for (Element4Style element : (Iterable<Element4Style>) parentReader
                .childElements(Element4Style.stop)) {
            for (Element4Style element2 : (Iterable<Element4Style>) parentReader
                    .childElements(Element4Style.color)) {
                list.add(readColor(parentReader.getSubReader(null,
                        Element4Sheet.class, Attribute4Sheet.class)));
            }

        }
        if (type != null && type.equalsIgnoreCase("path")) {
            if (top == 0.5 && bottom == 0.5 && left == 0.5 && right == 0.5) {
                fillPatternData.GradientStyle = StringToExcelGradientStyle("From_Center");
                fillPatternData.GradientVariant = 1;
            } else if (top == 1 && bottom == 1 && left == 1 && right == 1) {
                fillPatternData.GradientStyle = StringToExcelGradientStyle("From_Corner");
                fillPatternData.GradientVariant = 4;
            } else if (top == 1 && bottom == 1) {
                fillPatternData.GradientStyle = StringToExcelGradientStyle("From_Corner");
                fillPatternData.GradientVariant = 3;
            } else if (left == 1 && right == 1) {
                fillPatternData.GradientStyle = StringToExcelGradientStyle("From_Corner");
                fillPatternData.GradientVariant = 2;
            } else if (top == 0 && bottom == 0 && left == 0 && right == 0) {
                fillPatternData.GradientStyle = StringToExcelGradientStyle("From_Corner");
                fillPatternData.GradientVariant = 1;
            }
        } else {
            if (list.size() == 3) {
                fillPatternData.GradientVariant = 3;
                if (deg == 90) {
                    fillPatternData.GradientStyle = StringToExcelGradientStyle("Horizontal");
                }
                if (deg == 135) {
                    fillPatternData.GradientStyle = StringToExcelGradientStyle("Diagonl_Down");
                }
                if (deg == 0) {
                    fillPatternData.GradientStyle = StringToExcelGradientStyle("Vertical");
                }
                if (deg == 45) {
                    fillPatternData.GradientStyle = StringToExcelGradientStyle("Diagonl_Up");
                }
            } else {
                SetGradientStyleVariant(fillPatternData, deg);
            }
        }
        // The first two stop colors become foreground and background, so a gradient needs at least
        // two stops; the pattern is set to 51.
        fillPatternData.foreground = (ColorValue) list.get(0);
        fillPatternData.background = (ColorValue) list.get(1);
        fillPatternData.pattern = 51;
    }

    /**
     * Read all CellBorder definition from xml, add it to borderList. these
     * border definition will be used in readCellFormat.
     */
    private void readBorders(XmlReader parentReader) throws XmlException {
        for (Element4Style element : (Iterable<Element4Style>) parentReader
                .childElements(Element4Style.border)) {
            BordersData borders = new BordersData();
            boolean diagonalUp = false;
            boolean diagonalDown = false;
            boolean bDefaultDiagonal = true;
            for (Attribute4Style attribute : (Iterable<Attribute4Style>) parentReader.attributes()) {
                switch (attribute) {
                    case diagonalUp:
                        diagonalUp = parentReader.getBoolean();
                        bDefaultDiagonal = false;
                        break;

                    case diagonalDown:
                        diagonalDown = parentReader.getBoolean();
                        bDefaultDiagonal = false;
                        break;
                    default:
                        break;
                }
            }
            if (bDefaultDiagonal) {
                diagonalUp = true;
                diagonalDown = true;
            }
            for (Element4Style element2 : (Iterable<Element4Style>) parentReader.childElements()) {
                switch (element2) {
                    case left:
                        readBorderSide(parentReader, borders, 2);
                        break;
                    case right:
                        readBorderSide(parentReader, borders, 3);
                        break;

                    case top:
                        readBorderSide(parentReader, borders, 0);
                        break;

                    case bottom:
                        readBorderSide(parentReader, borders, 1);
                        break;

                    case diagonal:
                        readDiagonalBorder(parentReader, borders, diagonalUp,
                                diagonalDown);
                        break;

                    default:
                        break;
                }
            }
            borderList.add(borders);
        }
    }

    /**
     * A missing or none style leaves the slot's style as BordersData created it; the color, if
     * any, is stored either way.
     */
    private void readBorderSide(XmlReader parentReader, BordersData bd,
                                int side) throws XmlException {
        String value = DomUtil
                .getAttribute(parentReader, Attribute4Style.style);
        if (value != null) {
            if (!value.equalsIgnoreCase("none")) {
                bd.BorderStyle[side] = parseBorderStyle(value);
            }

        }
        for (Element4Style element : (Iterable<Element4Style>) parentReader
                .childElements(Element4Style.color)) {
            XmlReader subReader = parentReader.getSubReader(null,
                    Element4Sheet.class, Attribute4Sheet.class);
            bd.BorderColorIndex[side] = readColor(subReader);
        }
    }

    /**
     * Same as readBorderSide for slot 4, and also records the up and down flags on the border
     * data.
     */
    private void readDiagonalBorder(XmlReader parentReader, BordersData bd,
                                    boolean bDiagonalUp, boolean bDiagonalDown) throws XmlException {
        int nSideIndex = 4;
        String value = DomUtil
                .getAttribute(parentReader, Attribute4Style.style);
        if (value != null) {
            if (!value.equalsIgnoreCase("none")) {
                bd.BorderStyle[nSideIndex] = parseBorderStyle(value);
            }

        }
        for (Element4Style element : (Iterable<Element4Style>) parentReader
                .childElements(Element4Style.color)) {
            XmlReader subReader = parentReader.getSubReader(null,
                    Element4Sheet.class, Attribute4Sheet.class);
            bd.BorderColorIndex[4] = readColor(subReader);
        }
        // set to object
        bd.m_bDiagonalUp = bDiagonalUp;
        bd.m_bDiagonalDown = bDiagonalDown;
    }

    /*
     * 读取cellFormat定义，每个xf标签是一个cellFormat
     */
    private void readCellFormats(XmlReader parentReader) throws SheetException, XmlException {
        // Each xf starts from defaults: vertical alignment 2 (Bottom in readAlignment's mapping),
        // book font 0, value format 0, validation rule 0, locked. The xf's attributes and children
        // then override them, and its list position becomes the s index cells use.
        Workbook book = context.bookImpl();
        for (Element4Style element : (Iterable<Element4Style>) parentReader.childElements(Element4Style.xf)) {
            CellFormat csEntry = new CellFormat();
            csEntry.m_eVAlignment = 2;
            csEntry.setFont(book.getFont(0));
            csEntry.assignValueFormat(book.getValueFormat(0));
            csEntry.setValidationRule(book.getValidationRule(0));
            csEntry.m_bLocked = true;
            readCellFormat(parentReader, csEntry);
            cellFormats.add(csEntry);
        }
    }

    /*
     * Fill one cell format from an xf element, using the number formats, fonts,
     * fills and borders read before.
     */
    private CellFormat readCellFormat(XmlReader parentReader, CellFormat cellFormat)
            throws SheetException, XmlException {
        Workbook book = context.bookImpl();
        String numFmtId = null;
        String fontId = null;
        String fillId = null;
        String borderId = null;
        String quotePrefix = null;
        for (Attribute4Style attribute : (Iterable<Attribute4Style>) parentReader.attributes()) {
            switch (attribute) {
                case numFmtId:
                    numFmtId = parentReader.getText();
                    break;

                case fontId:
                    fontId = parentReader.getText();
                    break;

                case fillId:
                    fillId = parentReader.getText();
                    break;

                case borderId:
                    borderId = parentReader.getText();
                    break;

                case xfId:
                    parentReader.getText();
                    break;

                case quotePrefix:
                    quotePrefix = parentReader.getText();
                    break;

                case applyNumberFormat:
                    parentReader.getText();
                    break;

                case applyFont:
                    parentReader.getText();
                    break;

                case applyFill:
                    parentReader.getText();
                    break;

                case applyBorder:
                    parentReader.getBoolean();
                    break;

                case applyAlignment:
                    parentReader.getText();
                    break;

                default:
                    break;
            }
        }
        // An absent id or id "0" keeps value format 0. A custom code from numFmtCodes is parsed
        // into a new value format; an id without a code, such as 14, takes the book's value format
        // at that id.
        if (numFmtId != null && !numFmtId.equalsIgnoreCase("0")) {
            cellFormat.m_bUseFormat = true;
            String formatCode = (String) numFmtCodes.get(numFmtId);
            if (formatCode != null) {
                NumberFormatSpec spec = new NumberFormatSpec(0, false);
                NumberFormatSettings settings = book.getGroup()
                        .getBasicLocaleInfo(1073741825);
                StringParser str = new StringParser(book.getGroup(),
                        new MutableText(formatCode));
                spec.parse(book.getGroup(), str, null, settings);
                cellFormat.assignValueFormat(book.newValueFormat(spec));
            } else {
                cellFormat.assignValueFormat(book.getValueFormat(Integer.parseInt(numFmtId)));
            }
        }
        if (fontId != null) {
            cellFormat.m_bUseFont = true;
            int index = Integer.parseInt(fontId);
            // The font from fontList is registered as a new book font; when its color has palette
            // index 4, the cell format's font gets color 0 instead.
            Font font = book.newFont((Font) fontList.get(index));
            cellFormat.setFont(font);
            if (font.getColor().getIndex() == 4) {
                cellFormat.m_font.setColor(new ColorValue(0));
            }
        }
        if (fillId != null) {
            int index = Integer.parseInt(fillId);
            FillPatternData fill = (FillPatternData) fillList.get(index);
            // Gradient style and variant are copied along with pattern and colors, so gradient
            // fills keep their geometry.
            cellFormat.gradientStyle = fill.GradientStyle;
            cellFormat.gradientVar = fill.GradientVariant;
            cellFormat.setPattern(fill.pattern, fill.foreground, fill.background);
            cellFormat.m_bUsePattern = true;
        }
        if (borderId != null) {
            cellFormat.m_bUseBorder = true;
            context.bookImpl().getPalette();
            int index = Integer.parseInt(borderId);
            BordersData borders = (BordersData) borderList.get(index);
            // Only sides whose style is not 0 are copied; the others keep the cell format's
            // default border.
            if (borders.BorderStyle[0] != 0) {
                cellFormat.m_border.m_nTopStyle = (byte) borders.BorderStyle[0];
                cellFormat.m_border.m_nTopColor = borders.BorderColorIndex[0];
            }
            if (borders.BorderStyle[1] != 0) {
                cellFormat.m_border.m_nBottomStyle = (byte) borders.BorderStyle[1];
                cellFormat.m_border.m_nBottomColor = borders.BorderColorIndex[1];
            }
            if (borders.BorderStyle[2] != 0) {
                cellFormat.m_border.m_nLeftStyle = (byte) borders.BorderStyle[2];
                cellFormat.m_border.m_nLeftColor = borders.BorderColorIndex[2];
            }
            if (borders.BorderStyle[3] != 0) {
                cellFormat.m_border.m_nRightStyle = (byte) borders.BorderStyle[3];
                cellFormat.m_border.m_nRightColor = borders.BorderColorIndex[3];
            }
            if (borders.BorderStyle[4] != 0) {
                cellFormat.m_border.m_nDiagonalStyle = (byte) borders.BorderStyle[4];
                cellFormat.m_border.m_nDiagonalColor = borders.BorderColorIndex[4];
                cellFormat.m_border.m_bDiagonalUp = borders.m_bDiagonalUp;
                cellFormat.m_border.m_bDiagonalDown = borders.m_bDiagonalDown;
            }
        }
        for (Element4Style element : (Iterable<Element4Style>) parentReader.childElements()) {
            switch (element) {
                case alignment:
                    readAlignment(parentReader, cellFormat);
                    break;

                case protection:
                    // Locked and hidden apply only when a protection element is present; locked
                    // otherwise keeps its default of true.
                    cellFormat.m_bUseLockedAndHidden = true;
                    for (Attribute4Style attribute : (Iterable<Attribute4Style>) parentReader.attributes()) {
                        switch (attribute) {
                            case locked:
                                cellFormat.m_bLocked = parentReader.getBoolean();
                                break;

                            case hidden:
                                cellFormat.m_bHidden = parentReader.getBoolean();
                                break;

                            default:
                                break;
                        }
                    }
                    break;

                default:
                    break;
            }
        }
        // Only the text "1" sets the apostrophe flag.
        if (quotePrefix != null && quotePrefix.equalsIgnoreCase("1")) {
            cellFormat.IsFirstSymbolApostrophe = true;
        }
        return cellFormat;
    }

    /*
     * Read the alignment element of a cell format.
     */
    private void readAlignment(XmlReader parentReader, CellFormat cellFormat)
            throws SheetException, XmlException {
        cellFormat.m_bUseAlignmentAndWrap = true;
        String vertical = null;
        String horizontal = null;
        String indent = null;
        String wrapText = null;
        String textRotation = null;
        String readingOrder = null;
        for (Attribute4Style attribute : (Iterable<Attribute4Style>) parentReader.attributes()) {
            switch (attribute) {
                case vertical:
                    vertical = parentReader.getText();
                    break;

                case horizontal:
                    horizontal = parentReader.getText();
                    break;

                case indent:
                    indent = parentReader.getText();
                    break;

                case wrapText:
                    wrapText = parentReader.getText();
                    break;

                case shrinkToFit:
                    String shrink = parentReader.getText();
                    cellFormat.m_bShrinkToFit = shrink.equals("1") || shrink.equalsIgnoreCase("true");
                    break;

                case textRotation:
                    textRotation = parentReader.getText();
                    break;

                case readingOrder:
                    readingOrder = parentReader.getText();
                    break;

                default:
                    break;
            }
        }
        if (vertical != null) {
            if (vertical.equalsIgnoreCase("Top")) {
                cellFormat.m_eVAlignment = 0;
            } else if (vertical.equalsIgnoreCase("Center")) {
                cellFormat.m_eVAlignment = 1;
            } else if (vertical.equalsIgnoreCase("Bottom")) {
                cellFormat.m_eVAlignment = 2;
            } else if (vertical.equalsIgnoreCase("justify")) {
                cellFormat.m_eVAlignment = 3;
            } else if (vertical.equalsIgnoreCase("distributed")) {
                cellFormat.m_eVAlignment = 4;
            }
        }
        if (horizontal != null) {
            if (horizontal.equalsIgnoreCase("General")) {
                cellFormat.setHorizontalAlignment((short) 0);
            } else if (horizontal.equalsIgnoreCase("Left")) {
                cellFormat.setHorizontalAlignment((short) 1);
            } else if (horizontal.equalsIgnoreCase("Center")) {
                cellFormat.setHorizontalAlignment((short) 2);
            } else if (horizontal.equalsIgnoreCase("Right")) {
                cellFormat.setHorizontalAlignment((short) 3);
            } else if (horizontal.equalsIgnoreCase("Fill")) {
                cellFormat.setHorizontalAlignment((short) 4);
            } else if (horizontal.equalsIgnoreCase("Justify")) {
                cellFormat.setHorizontalAlignment((short) 5);
            } else if (horizontal.equalsIgnoreCase("Across")
                    || horizontal.equalsIgnoreCase("centerContinuous")) {
                cellFormat.setHorizontalAlignment((short) 6);
            } else if (horizontal.equalsIgnoreCase("distributed")) {
                cellFormat.setHorizontalAlignment((short) 7);
            }
        }
        if (wrapText != null) {
            cellFormat.m_bWrap = true;
        }
        if (textRotation != null) {
            // Rotation goes through convertRotation, so 135 becomes -45 and 255 becomes 91.
            cellFormat.m_eOrientation = (short) convertRotation(Integer.parseInt(textRotation));
        }
        if (indent != null) {
            cellFormat.setIndent(Integer.parseInt(indent));
        }
        if (readingOrder != null) {
            cellFormat.m_eReadingOrder = (short) Integer.parseInt(readingOrder);
        }
    }

}
