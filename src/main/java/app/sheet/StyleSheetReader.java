package app.sheet;

import sheet.core.FileException;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.NumberFormatSpec;
import core.SheetException;
import sheet.core.StringParser;
import formula.FormulaRef;
import ooxml.opc.DomUtil;
import ooxml.opc.Package;
import ooxml.opc.Relation;
import ooxml.opc.RelationSet;
import pivot.PivotCacheDefinitionReader;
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

public class StyleSheetReader extends StyleReader {

    private ArrayList sheetElements;

    private ArrayList docPropertyAttributes;
    private ArrayList docPropertyElements;

    private HashMap pendingMap;

    private ArrayList styleAttributes;

    private HashMap styleIdMap;

    /**
     * This holds a parsed part only while one read runs, and each reader clears it in a finally
     * block.
     */
    private Document document = null;
    private ArrayList sheetAttributes;
    int sheetCount;
    private ArrayList flags;
    private ThemeModel theme = new ThemeModel();
    private int activeTab;
    private Hashtable codeNames;
    private PivotCacheDefinitionReader pivotReader;
    private ArrayFormulaInfo[] arrayFormulas;

    /**
     * Pairs an array formula with the cell range it covers.
     */
    private static final class ArrayFormulaInfo extends CellRange2 {
        final FormulaRef formula;

        ArrayFormulaInfo(FormulaRef formula, CellRange2 range) {
            super(range);
            this.formula = formula;
        }
    }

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
	}

    @Override
    public CellStyle getDxf(int i) {
        // The index must be within the loaded records, otherwise an IndexOutOfBoundsException is
        // thrown.
        return ((CellStyle) this.styleAttributes.get(i));
    }

	/**
	 * Returns the value format for a DXF record index.
	 */
    @Override
    public NumberFormatSpec getDxfValueFormat(int i) {
        // A format already parsed and cached for this index takes precedence.
        NumberFormatSpec valueFormat = (NumberFormatSpec) this.styleIdMap.get(i);
        Workbook workbookImpl = this.context.bookImpl();
        if (valueFormat != null) {
            return valueFormat;
        }
        // Index -1 gives null here. The two-argument overload instead asks the workbook.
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
        // With index -1 or no format code, the workbook's own format for the index is returned.
        if (i == -1 || formatCode == null) {
            return workbookImpl.getValueFormat(i);
        }
        NumberFormatSpec spec = new NumberFormatSpec();
        NumberFormatSettings localeInfo = workbookImpl.getGroup().getBasicLocaleInfo(1073741825);
        StringParser parser = new StringParser(workbookImpl.getGroup(), new MutableText(formatCode));
        spec.parse(workbookImpl.getGroup(), parser, null, localeInfo);
        NumberFormatSpec newValueFormat = workbookImpl.newValueFormat(spec);
        // The result is cached under the index, so later calls with the same index return it
        // whatever format code they pass.
        this.styleIdMap.put(i, newValueFormat);
        return newValueFormat;
    }

    @Override
    public void Construct() {
        try {
            readTheme();
            readStyles();
            readWorkbook();
            readSheetParts();
            finishReading();
            this.context.bookImpl().invalidateOrder();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readTheme() {
        // A missing or unparsable theme part is ignored without output, and the default theme
        // model stays in place.
        try {
            this.document = DomUtil.parseXML(this.archive.GetPart("/xl/theme/theme1.xml"));
            Element documentElement = this.document.getDocumentElement();
            this.theme = new ThemeModel();
            this.theme.load(documentElement);
            StringWriter stringWriter = new StringWriter();
            // A failure to serialise only loses the stored theme XML text. The loaded theme model
            // is kept.
            try {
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
        // Null or "none" in any case gives 0 without a lookup.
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
        // The lookup ignores case, so "mediumDashed" maps to 8. An unknown name makes
        // Integer.parseInt receive null, which throws NumberFormatException.
        return Integer.parseInt((String) hashMap.get(style.toLowerCase()));
    }

    private Hashtable readWorkbookRelations() {
        Hashtable hashtable = new Hashtable();
        Workbook workbookImpl = this.context.bookImpl();
        // Cleared first so that a workbook with no vbaProject relationship ends up with no macro
        // item.
        workbookImpl.setMacroZipItem(null);
        try {
            this.document = DomUtil.parseXML(this.archive.GetPart("/xl/_rels/workbook.xml.rels"));
            NodeList relationNodes = DomUtil.getChildNodesByTagName(this.document.getDocumentElement(), "Relationship");
            for (int i = 0; i < relationNodes.getLength(); i++) {
                Element element = (Element) relationNodes.item(i);
                String type = DomUtil.getAttribute(element, "Type");
                // Only worksheet, chartsheet, externalLink and pivotCacheDefinition relationships
                // are kept, keyed by Id. A vbaProject part is read into memory, and every other
                // relationship type is dropped.
                if (!type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet") && !type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet") && !type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/externalLink") && !type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheDefinition")) {
                    if (type.equalsIgnoreCase("http://schemas.microsoft.com/office/2006/relationships/vbaProject")) {
                        DomUtil.getAttribute(element, "Id");
                        String target = DomUtil.getAttribute(element, "Target");
                        // A target outside /xl/ is put under it, e.g. "vbaProject.bin" becomes
                        // "/xl/vbaProject.bin".
                        if (!target.startsWith("/xl/")) {
                            target = "/xl/" + target;
                        }
                        ZipEntry entry = this.archive.GetZipEntry(target);
                        InputStream stream = this.archive.GetPart(target);
                        int available = stream.available();
                        byte[] bytes = new byte[available];
                        int offset = 0;
                        // The loop ends at end of stream or once the buffer is full, because a
                        // read of length 0 returns 0.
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

    private RelationSet readRelations(String partName) {
        RelationSet relationSet = new RelationSet();
        try {
            this.document = DomUtil.parseXML(this.archive.GetPart(partName));
            // Returns null when parsing yields no document. On an exception the relationships read
            // so far are returned.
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
        // These arrays are sized by the number of kept relationships, which counts external links
        // and pivot caches as well as sheets. Each sheet element fills one slot.
        String[] names = new String[size];
        String[] paths = new String[size];
        int[] states = new int[size];
        int[] chartFlags = new int[size];
        try {
            try {
                this.document = DomUtil.parseXML(this.archive.GetPart("/xl/workbook.xml"));
                Element documentElement = this.document.getDocumentElement();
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
                    // Every sheet r:id must be among the kept relationships. Otherwise the lookup
                    // yields null, the read fails, and readSheets returns null.
                    Relation relation = (Relation) hashtable.get(relationId);
                    paths[j] = "/" + CombinePath("xl/", relation.getTarget());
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
                        // Window bounds are the origin plus the size. tabRatio is in thousandths,
                        // so the default 600 becomes 0.6.
                        this.context.getBookViewInfo().init(xWindow, yWindow, xWindow + windowWidth, yWindow + windowHeight, this.activeTab, firstSheet, tabRatio / 1000.0d, false, minimized, showSheetTabs ? (short) 1 : (short) 0);
                    }
                }
                this.sheetCount = count;
                String[] result = new String[count];
                // The sheet count must be set before the sheets are fetched by index below.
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
                // selectedSheet is never changed, so the first sheet is always made current here,
                // whatever activeTab says.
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
                        passwordHash = (int) Long.parseLong(DomUtil.getAttribute(protection, "workbookPassword"), 16);
                    }
                    // Protection is applied only when at least one lock is set. Structure sets the
                    // top bit (Integer.MIN_VALUE) and windows sets 0x40000000, so both together
                    // give 0xC0000000.
                    if (lockStructure || lockWindows) {
                        workbookImpl.setProtection(true, null, (lockStructure ? Integer.MIN_VALUE : 0) | (lockWindows ? 1073741824 : 0));
                    }
                }
                // The pivot reader is created here because Add uses it when the pivotCaches
                // element is read further down.
                this.pivotReader = new PivotCacheDefinitionReader(this, workbookImpl);
                // This must run before the definedNames loop, because resolveString looks up the
                // external-link keys in codeNames.
                this.codeNames = readExternalLinks(documentElement, hashtable);
                Element definedNames = DomUtil.getChildNodeByTagName(documentElement, "definedNames");
                if (definedNames != null) {
                    NodeList nameNodes = DomUtil.getChildNodesByTagName(definedNames, "definedName");
                    for (int j = 0; j < nameNodes.getLength(); j++) {
                        Element nameElement = (Element) nameNodes.item(j);
                        String name = DomUtil.getAttribute(nameElement, "name");
                        // Built-in names lose their prefix, e.g. "_xlnm.Print_Area" becomes
                        // "Print_Area".
                        if (name.startsWith("_xlnm.")) {
                            name = name.substring(6);
                        }
                        // A value of -1 means the name has workbook scope and no owning sheet.
                        int localSheetId = -1;
                        if (DomUtil.hasAttribute(nameElement, "localSheetId")) {
                            localSheetId = DomUtil.getAttributeAsInt(nameElement, "localSheetId");
                        }
                        String formulaText = resolveString(DomUtil.getValue(nameElement));
                        try {
                            // Any formula containing "#REF" anywhere, e.g. "Sheet1!#REF!+1", is
                            // replaced as a whole by "#REF!".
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
                            // The index is the current count, so each name is appended after the
                            // existing ones.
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
                        } catch (SheetException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
                // Pivot caches are read last, after the sheets and names exist.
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
            // Drops the parsed DOM, so it is never kept after this read.
            this.document = null;
        }
    }

    /**
     * A null or unrecognised state is treated as visible (0).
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
     * Registers each pivotCache entry, then reads its definition part along with that part's
     * relationships.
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
            // Both a non-negative cacheId and an r:id are required. One bad entry throws
            // FileException and stops loading all pivot caches.
            if (cacheId < 0 || relationId == null) {
                throw new FileException();
            }
            SheetCache cache = workbook.makePivotCache();
            this.pivotReader.add(cacheId, cache);
            cacheIds.add(Integer.valueOf(cacheId));
            // Relationship ids are stored by the cache's own index, padding any gaps with null.
            int index = cache.getIndex();
            while (relationIds.size() <= index) {
                relationIds.add(null);
            }
            relationIds.set(index, relationId);
        }
        for (int i = 0; i < relationIds.size(); i++) {
            SheetCache pivotCache = workbook.getPivotCache(i);
            Relation relation = (Relation) hashtable.get((String) relationIds.get(i));
            String target = relation.getTarget();
            String partName = CombinePath("xl/", target);
            String relsName = GetCorrespondingRelations(partName);
            RelationSet relations = readRelations("/" + relsName);
            Element documentElement = DomUtil.parseXML(this.archive.GetPart("/" + partName)).getDocumentElement();
            // If the definition reader returns null, the cache is removed from both the workbook
            // and the reader.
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
            // Only a '[' that comes before the first ']' from the search start counts. The key
            // between them must parse as an int, so "[1]" is replaced, while "[a]" and "[]" end
            // the loop and return the text as it stands.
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
            // This uses codeNames, so readSheets must set it before resolving defined names. An
            // unknown key ends the loop, and any earlier replacements are kept.
            String name = (String) this.codeNames.get(key);
            if (name == null) {
                return text;
            }
            text = text.substring(0, open + 1) + name + text.substring(close);
            // Worked example: for "[1]Sheet1!A1" with key "1" mapped to "Book2.xlsx", open is 0
            // and close is 2, so the text becomes "[Book2.xlsx]Sheet1!A1". The next search starts
            // at 2 + 10 = 12, which is past the new closing bracket at 11.
            from = close + name.length();
        }
    }

}
