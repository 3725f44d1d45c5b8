/*
 * Turns a book model into the XML parts of a spreadsheet package and their relationship parts.
 * writeAll drives the work in a fixed order. The document properties come first, because the root
 * relations need their relation list. The external links come before the sheets, because they
 * number the other books the formulas name. Then come the sheets, the workbook part and its
 * relations. While the sheets are written, their cells fill the shared string table and the cell
 * format, font, fill, border, number format and differential format lists held in the instance, so
 * the styles and shared strings parts can only be written after every sheet. Each style list is
 * deduplicated through a map from the entry's XML text to its position.
 */
package app.sheet;

import ooxml.opc.Package;
import app.filter.AutoFilterManager;
import app.filter.AutoFilterRecord;
import app.hyperlink.Hyperlink;
import app.richtext.BorderStyle;
import app.richtext.ColorValue;
import app.richtext.ExcelPalette;
import app.richtext.Font;
import app.richtext.RTree;
import com.selnotia.docprops.BuiltInDocProperties;
import com.selnotia.docprops.BuiltInPropertyName;
import com.selnotia.docprops.CustomDocProperties;
import formula.FormulaEngine;
import formula.SupBook;
import sheet.core.MutableText;
import sheet.core.NumberFormatSpec;
import sheet.core.SheetException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.awt.Color;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Writes a book as an XLSX package: the workbook part with its sheet list and defined names, one
 * worksheet part a sheet with the cell values and formulas, column widths, row heights, merged
 * cells, the view (zoom, frozen panes, active cell), the autofilter, the conditional formats, the
 * data validations, the hyperlinks, the page setup and the comments, the shared strings, and the
 * style sheet with the number formats, fonts, fills, borders, alignment and protection of the
 * cells and the differential formats of the conditional formats.
 */
public class XlsxWriter extends StyleWriter
{
    static final String NS_MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    static final String NS_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    static final String NS_PKG_REL = "http://schemas.openxmlformats.org/package/2006/relationships";
    /**
     * Prefix of every relationship type this writer uses; the type's own name, such as "worksheet"
     * or "styles", is appended to it.
     */
    static final String REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";

    /** With inline mode, text cells hold their text instead of an index into the shared strings. */
    boolean inlineMode;
    /**
     * Maps each text to its position in sharedStrings; together they keep each distinct text once
     * in the shared string table.
     */
    private final HashMap sharedIndex = new HashMap();
    /**
     * The distinct texts in first-use order, so a text's position here is the index a cell's value
     * refers to.
     */
    final ArrayList sharedStrings = new ArrayList();
    /**
     * Counts every reference to a shared string, duplicates included, and is written as the
     * table's count, while the list size gives uniqueCount.
     */
    int sharedCount;
    /** The cell formats met, by their index in the cell formats part; 0 is the default. */
    private final IdentityHashMap xfIndex = new IdentityHashMap();
    /**
     * The xf elements appended so far; xfCount is both how many there are and the index the next
     * one will get.
     */
    private final StringBuilder cellXfs = new StringBuilder();
    private int xfCount;
    /**
     * Maps the serialized XML of each font to its index; fonts holds those elements in the same
     * order, and every style list below works the same way.
     */
    private final HashMap fontIndex = new HashMap();
    private final StringBuilder fonts = new StringBuilder();
    /**
     * Custom number format codes, keyed by their text, with ids counted from 164 upward.
     */
    private final HashMap numFmtIndex = new HashMap();
    private final StringBuilder numFmts = new StringBuilder();
    /**
     * The fill and border lists are seeded by the initializer below, so their first entries are
     * taken before any cell format is added.
     */
    private final HashMap fillIndex = new HashMap(), borderIndex = new HashMap();
    private final StringBuilder fills = new StringBuilder(), borders = new StringBuilder();
    /** The differential formats of the conditional formats, by their index in the dxfs list. */
    private final HashMap dxfIndex = new HashMap();
    /**
     * Holds the dxf elements in index order, deduplicated by their XML text.
     */
    private final StringBuilder dxfs = new StringBuilder();
    {
        // Seeds the fill list with two fixed pattern fills, so index 0 is the empty fill that
        // addXf uses for formats without a pattern. A cell format's own fill therefore gets index
        // 2 or higher.
        entryIndex(fillIndex, fills, "<fill><patternFill patternType=\"none\"/></fill>");
        entryIndex(fillIndex, fills, "<fill><patternFill patternType=\"gray125\"/></fill>");
        // Border index 0 is a border with all sides empty, which addXf uses where no side has a
        // style.
        entryIndex(borderIndex, borders, "<border><left/><right/><top/><bottom/><diagonal/></border>");
    }

    /** The names the format gives the model's fill patterns, border styles, alignments and panes, by code. */
    static final String[] PATTERNS = {"none", "solid", "mediumGray", "darkGray", "lightGray", "darkHorizontal",
        "darkVertical", "darkDown", "darkUp", "darkGrid", "darkTrellis", "lightHorizontal", "lightVertical",
        "lightDown", "lightUp", "lightGrid", "lightTrellis", "gray125", "gray0625"};
    /**
     * Indexed by the model's border style code; borderSide writes an empty side for code 0 or for
     * any code outside this table.
     */
    static final String[] BORDER_STYLES = {"none", "thin", "medium", "dashed", "dotted", "thick", "double", "hair",
        "mediumDashed", "dashDot", "mediumDashDot", "dashDotDot", "mediumDashDotDot", "slantDashDot"};
    static final String[] H_ALIGN = {"general", "left", "center", "right", "fill", "justify", "centerContinuous",
        "distributed"};
    /**
     * Code 2 (bottom) is never written by alignment, so a cell without a vertical alignment
     * element keeps the format's bottom default.
     */
    static final String[] V_ALIGN = {"top", "center", "bottom", "justify", "distributed"};
    /**
     * Indexed by the view's active pane code masked to its low two bits.
     */
    static final String[] PANES = {"bottomRight", "topRight", "bottomLeft", "topLeft"};
    /** The names of the autofilter operators, of the conditional format types, operators, icon sets and value
     *  kinds, and of the validation types, operators and error styles, by the codes the readers give them. */
    static final String[] FILTER_OPS = {null, "lessThan", "equal", "lessThanOrEqual", "greaterThan", "notEqual",
        "greaterThanOrEqual"};
    /**
     * Null entries mark type codes that have no name here; writeConditionalFormats skips rules of
     * those types, and of codes outside the table.
     */
    static final String[] CF_TYPES = {null, "cellIs", "expression", "colorScale", "dataBar", null, "iconSet",
        "aboveAverage", "containsBlanks", "containsErrors", "containsText", "duplicateValues", "endsWith",
        "notContainsBlanks", "notContainsErrors", "notContainsText", "timePeriod", "top10", "uniqueValues", "beginsWith"};
    static final String[] CF_OPS = {null, "between", "notBetween", "equal", "notEqual", "greaterThan", "lessThan",
        "greaterThanOrEqual", "lessThanOrEqual", "beginsWith", "containsText", "endsWith", "notContains"};
    static final String[] ICON_SETS = {"3Arrows", "3ArrowsGray", "3Flags", "3TrafficLights1", "3TrafficLights2",
        "3Signs", "3Symbols", "3Symbols2", "4Arrows", "4ArrowsGray", "4RedToBlack", "4Rating", "4TrafficLights",
        "5Arrows", "5ArrowsGray", "5Rating", "5Quarters"};
    /**
     * A value kind outside this table is clamped to its first or last entry by cfvo.
     */
    static final String[] CFVO_TYPES = {"num", "min", "max", "percent", "formula", "percentile"};
    /**
     * Code 0 is never written, because the type attribute is left out for it; an absent type means
     * none in the format.
     */
    static final String[] DV_TYPES = {"none", "whole", "decimal", "list", "date", "time", "textLength", "custom"};
    /**
     * Code 0 is likewise left out by writeValidations, which leaves the operator at the format's
     * default of between.
     */
    static final String[] DV_OPS = {"between", "notBetween", "equal", "notEqual", "greaterThan", "lessThan",
        "greaterThanOrEqual", "lessThanOrEqual"};
    /**
     * Code 0 is left out as well, and stop is the format's default error style.
     */
    static final String[] DV_STYLES = {"stop", "warning", "information"};

    /** Rows and columns a sheet of the format holds. */
    static final int MAX_ROWS = 1048576, MAX_COLS = 16384;

    /** The package's relations to the document properties parts written, for the root relations. */
    private String docPropsRelations = "";

    /**
     * The package and the engine go to the superclass and are reached as archive and context by
     * every part written here.
     */
    public XlsxWriter(Package archive, BookEngine context)
    {
        super(archive, context);
    }

    /**
     * Decides both how text cells are written and whether the shared strings part and its relation
     * exist. It has to be set before writeAll, or those would disagree.
     */
    public void setInlineMode(boolean inline)
    {
        this.inlineMode = inline;
    }

    /** Builds the package: for the writing side, constructing it is writing it. */
    @Override
    public void Construct() throws IOException
    {
        writeAll();
    }

    public void writeAll() throws IOException
    {
        // Works on the book behind the context; the same book is passed down to every step below.
        Workbook book = context.bookImpl();
        int count = book.getSheetCount();
        // Must run before writeRootRelations, which appends the document properties relations this
        // call collects.
        writeDocProperties(book);
        writeRootRelations("xl/workbook.xml");
        StringBuilder sheets = new StringBuilder();
        StringBuilder rels = new StringBuilder();
        // Written before any sheet, so each linked book has its new index set before cell formulas
        // and defined names are turned into text.
        String externalReferences = writeExternalLinks(book, rels);
        for (int i = 0; i < count; i++)
        {
            Sheet sheet = (Sheet) book.getSheet(i);
            // Sheet relations take rId1 to rIdN by sheet position, styles takes rIdN+1 and shared
            // strings rIdN+2. External links use the rIdX prefix, so none of these can collide.
            String rid = "rId" + (i + 1);
            sheets.append("<sheet name=\"").append(encodeXML(sheet.getName())).append("\" sheetId=\"")
                .append(i + 1).append('"');
            // A hidden state of 1 is written as hidden, and any other nonzero value as veryHidden;
            // 0 leaves the attribute out.
            if (sheet.getHiddenState() != 0)
                sheets.append(" state=\"").append(sheet.getHiddenState() == 1 ? "hidden" : "veryHidden").append('"');
            sheets.append(" r:id=\"").append(rid).append("\"/>");
            rels.append("<Relationship Id=\"").append(rid).append("\" Type=\"").append(REL_TYPE)
                .append("worksheet\" Target=\"worksheets/sheet").append(i + 1).append(".xml\"/>");
            // Besides writing the sheet part, this fills the shared string table and the style
            // lists from the sheet's cells.
            writeSheet(sheet, "/xl/worksheets/sheet" + (i + 1) + ".xml");
        }
        // The styles relation takes the first free id after the sheets, e.g. rId4 for three
        // sheets, and shared strings take the next one.
        int next = count + 1;
        rels.append("<Relationship Id=\"rId").append(next++).append("\" Type=\"").append(REL_TYPE)
            .append("styles\" Target=\"styles.xml\"/>");
        // In inline mode no shared strings part is written, so it gets no relation either.
        if (!inlineMode)
            rels.append("<Relationship Id=\"rId").append(next).append("\" Type=\"").append(REL_TYPE)
                .append("sharedStrings\" Target=\"sharedStrings.xml\"/>");
        // The active tab comes from the book view. The calcPr element carries the iteration switch
        // as 1 or 0, together with its count and its largest change.
        writePart("/xl/workbook.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml",
            "<workbook xmlns=\"" + NS_MAIN + "\" xmlns:r=\"" + NS_REL + "\"><bookViews><workbookView activeTab=\""
                + context.getBookViewInfo().getActiveSheetIndex() + "\"/></bookViews><sheets>" + sheets + "</sheets>"
                + externalReferences + definedNames(book) + "<calcPr iterate=\"" + (book.isIterationEnabled() ? 1 : 0)
                + "\" iterateCount=\"" + book.getIterationMax() + "\" iterateDelta=\"" + book.getIterationMaxChange()
                + "\"/></workbook>");
        writePart("/xl/_rels/workbook.xml.rels", null,
            "<Relationships xmlns=\"" + NS_PKG_REL + "\">" + rels + "</Relationships>");
        // Only now are all cell formats known, since writeCell adds them while the sheets are
        // written.
        writeStyles();
        // The shared string table is complete only after the last sheet.
        if (!inlineMode)
            writeSharedStrings();
    }

    /** The book's defined names with their formulas; built-in names carry the reserved prefix. */
    private String definedNames(Workbook book)
    {
        // Names are taken in the book's order; any with a missing name, an empty name or no
        // formula is left out.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < book.getDefinedNameCount(); i++)
        {
            DefinedName name = book.getDefinedName(i);
            if (name == null || name.getFormula() == null || name.getName() == null || name.getName().length() == 0)
                continue;
            // Built-in names get the _xlnm. prefix, so the name "Print_Area" becomes
            // "_xlnm.Print_Area".
            sb.append("<definedName name=\"").append(encodeXML((name.isBuiltIn() ? "_xlnm." : "") + name.getName()))
                .append('"');
            // A name scoped to one sheet carries that sheet's number; a book-level name has no
            // localSheetId.
            if (name.getSheet() != null)
                sb.append(" localSheetId=\"").append(name.getSheet().getSheetNumber()).append('"');
            // The formula is rendered as seen from row 0, column 0, so its relative references
            // read from cell A1.
            sb.append('>').append(encodeXML(name.getFormula(book, 0, 0, book.getGroup().getBasicLocaleInfo(536870912))))
                .append("</definedName>");
        }
        // With no name written, the whole definedNames element is left out.
        return sb.length() == 0 ? "" : "<definedNames>" + sb + "</definedNames>";
    }

    void writeRootRelations(String target) throws IOException
    {
        // The officeDocument relation always has id rId1; the document properties relations follow
        // it, using ids with their own prefix.
        writePart("/_rels/.rels", null, "<Relationships xmlns=\"" + NS_PKG_REL + "\"><Relationship Id=\"rId1\" Type=\""
            + REL_TYPE + "officeDocument\" Target=\"" + target + "\"/>" + docPropsRelations + "</Relationships>");
    }

    /**
     * The book's built-in properties as the core and the application parts, its custom properties
     * as the custom part, each with its relation from the package; dates in UTC.
     */
    private void writeDocProperties(Workbook book) throws IOException
    {
        BuiltInDocProperties props = book.getBuiltInDocumentProperties();
        // Dates are formatted in UTC with a literal Z, e.g. "2020-01-02T03:04:05Z".
        SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dates.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder rels = new StringBuilder();
        // The core and application parts and their two relations are written together, and only
        // when some built-in property is set.
        if (props.hasProppeties())
        {
            // created and modified need the W3CDTF type attribute; this string ends their start
            // tag, where the other properties pass a plain ">".
            String w3c = " xsi:type=\"dcterms:W3CDTF\">";
            writePart("/docProps/core.xml", "application/vnd.openxmlformats-package.core-properties+xml",
                "<cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dcterms=\"http://purl.org/dc/terms/\""
                + " xmlns:dcmitype=\"http://purl.org/dc/dcmitype/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + property(props, BuiltInPropertyName.Title, "dc:title", ">", props.getTitle())
                + property(props, BuiltInPropertyName.Subject, "dc:subject", ">", props.getSubject())
                + property(props, BuiltInPropertyName.Author, "dc:creator", ">", props.getAuthor())
                + property(props, BuiltInPropertyName.Keywords, "cp:keywords", ">", props.getKeywords())
                + property(props, BuiltInPropertyName.Comments, "dc:description", ">", props.getComments())
                + property(props, BuiltInPropertyName.LastAuthor, "cp:lastModifiedBy", ">", props.getLastAuthor())
                + property(props, BuiltInPropertyName.LastPrinted, "cp:lastPrinted", ">",
                    dates.format(props.getLastPrinted()))
                + property(props, BuiltInPropertyName.CreationDate, "dcterms:created", w3c,
                    dates.format(props.getCreationDate()))
                + property(props, BuiltInPropertyName.LastSaveDate, "dcterms:modified", w3c,
                    dates.format(props.getLastSaveDate()))
                + property(props, BuiltInPropertyName.Category, "cp:category", ">", props.getCategory())
                + "</cp:coreProperties>");
            writePart("/docProps/app.xml", "application/vnd.openxmlformats-officedocument.extended-properties+xml",
                "<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/extended-properties\">"
                + property(props, BuiltInPropertyName.Template, "Template", ">", props.getTemplate())
                + property(props, BuiltInPropertyName.Manager, "Manager", ">", props.getManager())
                + property(props, BuiltInPropertyName.Company, "Company", ">", props.getCompany())
                + property(props, BuiltInPropertyName.ApplicationName, "Application", ">", props.getApplicationName())
                + "</Properties>");
            // The core properties relation uses the package-level type, not the officeDocument
            // prefix that the application properties relation uses.
            rels.append("<Relationship Id=\"rIdP1\" Type=\"http://schemas.openxmlformats.org/package/2006/relationships/"
                + "metadata/core-properties\" Target=\"docProps/core.xml\"/><Relationship Id=\"rIdP2\" Type=\"")
                .append(REL_TYPE).append("extended-properties\" Target=\"docProps/app.xml\"/>");
        }
        CustomDocProperties custom = book.getCustomDocumentProperties();
        StringBuilder list = new StringBuilder();
        // Property ids start at 2 and rise by one for each property written; a property with a
        // null value uses no id.
        int pid = 2;
        // Properties come in the order of the keys' enumeration.
        for (Enumeration keys = custom.getPropsKeys(); keys.hasMoreElements(); )
        {
            String name = (String) keys.nextElement();
            Object value = custom.getPropertyValue(name);
            if (value == null)
                continue;
            // Integer is checked before Number, so an Integer becomes i4 and other numbers such as
            // Long or Double become r8. Dates become filetime in UTC, and anything else is written
            // as text through toString.
            String type = value instanceof Boolean ? "bool" : value instanceof Integer ? "i4"
                : value instanceof Number ? "r8" : value instanceof Date ? "filetime" : "lpwstr";
            list.append("<property fmtid=\"{D5CDD505-2E9C-101B-9397-08002B2CF9AE}\" pid=\"").append(pid++)
                .append("\" name=\"").append(encodeXML(name)).append("\"><vt:").append(type).append('>')
                .append(encodeXML(value instanceof Date ? dates.format((Date) value) : value.toString()))
                .append("</vt:").append(type).append("></property>");
        }
        // The custom part and its relation exist only when at least one property had a value.
        if (list.length() > 0)
        {
            writePart("/docProps/custom.xml", "application/vnd.openxmlformats-officedocument.custom-properties+xml",
                "<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/custom-properties\""
                + " xmlns:vt=\"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes\">" + list
                + "</Properties>");
            rels.append("<Relationship Id=\"rIdP3\" Type=\"").append(REL_TYPE)
                .append("custom-properties\" Target=\"docProps/custom.xml\"/>");
        }
        // Kept for writeRootRelations, which runs after this.
        docPropsRelations = rels.toString();
    }

    /** An element of a document properties part holding a built-in property, nothing where it is not set. */
    private static String property(BuiltInDocProperties props, BuiltInPropertyName name, String tag, String open,
        String value)
    {
        // A property is written only when the set contains it and its value is not null; open
        // completes the start tag before the encoded value.
        return !props.Contains(name) || value == null ? "" : "<" + tag + open + encodeXML(value) + "</" + tag + ">";
    }

    void writeSheet(Sheet sheet, String partName) throws IOException
    {
        // The whole worksheet is built in memory. The blocks are appended in the element order the
        // worksheet schema fixes, so moving one could make the part invalid.
        StringBuilder sb = new StringBuilder();
        sb.append("<worksheet xmlns=\"").append(NS_MAIN).append("\" xmlns:r=\"").append(NS_REL).append("\">");
        PageHeaderFooter print = sheet.getPrintInfo();
        int tabColor = sheet.getSheetTabColor();
        // sheetPr appears only for fit-to-page printing or a tab colour, where 0 means no tab
        // colour.
        if (print.isFitToPage() || tabColor != 0)
            sb.append("<sheetPr>").append(tabColor == 0 ? "" : color("tabColor", new ColorValue(tabColor)))
                .append(print.isFitToPage() ? "<pageSetUpPr fitToPage=\"1\"/>" : "").append("</sheetPr>");
        // The sheet's view is taken relative to the book view.
        writeSheetView(sheet.getViewInfo(context.getBookViewInfo()), sb);
        // Heights are in twentieths of a point, so a default of 300 is written as 15.
        int defHeight = defaultRowHeight(sheet);
        sb.append("<sheetFormatPr defaultRowHeight=\"").append(formatNumber(defHeight / 20.0)).append("\"/>");
        // columns whose width, visibility or outline level differ from the default
        StringBuilder cols = new StringBuilder();
        // Widths are in 1/256 of a character, so 2560 becomes width 10.
        int defWidth = sheet.getDefaultColWidth();
        // Column runs are walked in order until one starts past the last column the format allows.
        for (ColumnInfo info = sheet.m_colInfo.getFirst(); info != null && info.firstRC < MAX_COLS; info = info.next)
        {
            // A run at the default width, visible and not outlined needs no col element.
            if (info.width == defWidth && !info.hidden && info.outlineLevel == 0)
                continue;
            // min and max are 1-based and max is clamped, so a run from 0 to 2 becomes min 1 and
            // max 3.
            cols.append("<col min=\"").append(info.firstRC + 1).append("\" max=\"")
                .append(Math.min(info.lastRC, MAX_COLS - 1) + 1).append("\" width=\"")
                .append(formatNumber(info.width / 256.0)).append("\" customWidth=\"1\"");
            if (info.hidden)
                cols.append(" hidden=\"1\"");
            if (info.outlineLevel != 0)
                cols.append(" outlineLevel=\"").append(info.outlineLevel).append('"');
            cols.append("/>");
        }
        if (cols.length() > 0)
            sb.append("<cols>").append(cols).append("</cols>");
        // Rows at or past this size have no Row object, only row info.
        int rows = sheet.m_rows.getSize();
        sb.append("<sheetData>");
        // rowsToWrite gives row numbers in ascending order, which sheetData needs.
        for (Object o : rowsToWrite(sheet, defHeight))
        {
            int r = ((Integer) o).intValue();
            Row row = r < rows ? sheet.getRow(r) : null;
            StringBuilder cells = new StringBuilder();
            // Cells run from column 0 up to getCell2 inclusive; null cells are skipped.
            for (int c = 0; row != null && c <= row.getCell2(); c++)
            {
                SheetCell cell = row.getCell(c);
                if (cell != null)
                    writeCell(sheet, cell, r, c, cells);
            }
            // Row info uses its width field for the height, in twentieths of a point, so 400 gives
            // ht 20.
            ColumnInfo info = sheet.getRowInfo(r);
            StringBuilder attrs = new StringBuilder();
            if (info.width != defHeight)
                attrs.append(" ht=\"").append(formatNumber(info.width / 20.0)).append("\" customHeight=\"1\"");
            if (info.hidden)
                attrs.append(" hidden=\"1\"");
            if (info.outlineLevel != 0)
                attrs.append(" outlineLevel=\"").append(info.outlineLevel).append('"');
            // A row with neither cells nor attributes is dropped, for instance one whose cells are
            // all empty.
            if (cells.length() > 0 || attrs.length() > 0)
                sb.append("<row r=\"").append(r + 1).append('"').append(attrs).append('>').append(cells).append("</row>");
        }
        sb.append("</sheetData>");
        // The protection element is written only for a protected sheet.
        if (sheet.isProtected())
            writeProtection(sheet.getRWSheet(), sb);
        // An autofilter is written only when the filter has a range.
        if (sheet.hasDataFilter() && sheet.getDataFilter().getAutoFilterRef() != null)
            writeAutoFilter(sheet.getDataFilter(), sb);
        StringBuilder merged = new StringBuilder();
        int mergedCount = 0;
        // The merged ranges are collected first because mergeCells needs their count. The iterator
        // is released once it is used up.
        RTree.Iterator it = sheet.getMergedCellsIterator();
        while (it.next())
        {
            CellRange2 range = (CellRange2) it.get();
            merged.append("<mergeCell ref=\"").append(cellName(range.getRow1(), range.getCol1())).append(':')
                .append(cellName(range.getRow2(), range.getCol2())).append("\"/>");
            mergedCount++;
        }
        it.release();
        if (mergedCount > 0)
            sb.append("<mergeCells count=\"").append(mergedCount).append("\">").append(merged).append("</mergeCells>");
        // Conditional formats may add entries to the dxf list, which writeStyles writes later.
        writeConditionalFormats(sheet, sb);
        writeValidations(sheet, sb);
        StringBuilder rels = new StringBuilder();
        // Hyperlinks add their relations to rels, which also receives the drawing relations.
        writeHyperlinks(sheet, sb, rels);
        writePageSetup(print, sb);
        // Drawings and notes are written only when the sheet has at least one shape.
        if (sheet.hasDrawing() && sheet.getDrawingImpl().getShapeCount() > 0)
            writeDrawing(sheet, sb, rels);
        sb.append("</worksheet>");
        writePart(partName, "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml", sb.toString());
        // The rels part sits in a _rels folder beside the part, so "/xl/worksheets/sheet1.xml"
        // gets "/xl/worksheets/_rels/sheet1.xml.rels".
        int slash = partName.lastIndexOf('/');
        // Without relations no rels part is written.
        if (rels.length() > 0)
            writePart(partName.substring(0, slash) + "/_rels/" + partName.substring(slash + 1) + ".rels", null,
                "<Relationships xmlns=\"" + NS_PKG_REL + "\">" + rels + "</Relationships>");
    }

    /** A1-style reference of an area within the sheet's bounds, a single cell by its name alone. */
    static String areaRef(CellArea area)
    {
        // Each corner is clamped to the last row and column, so an area reaching row 2,000,000 in
        // column A gives "A1:A1048576".
        String first = cellName(Math.min(area.getRow1(), MAX_ROWS - 1), Math.min(area.getCol1(), MAX_COLS - 1));
        String last = cellName(Math.min(area.getRow2(), MAX_ROWS - 1), Math.min(area.getCol2(), MAX_COLS - 1));
        return first.equals(last) ? first : first + ":" + last;
    }

    /** An attribute with its encoded value, or nothing where the value is missing or empty. */
    static String attribute(String name, String value)
    {
        // A null value, an empty string or a single NUL character all count as missing and leave
        // the attribute out.
        return value == null || value.length() == 0 || value.equals("\0") ? "" : " " + name + "=\"" + encodeXML(value) + '"';
    }

    /**
     * The autofilter's range with one filterColumn for each column filtered: its top or bottom
     * count, or its one or two criteria joined by and or or.
     */
    private static void writeAutoFilter(AutoFilterManager filter, StringBuilder sb)
    {
        // colId is the record's position in the filter's list; null records and records that show
        // all give no filterColumn.
        sb.append("<autoFilter ref=\"").append(areaRef(filter.getAutoFilterRef())).append("\">");
        for (int i = 0; i < filter.getAutoFilterCount(); i++)
        {
            AutoFilterRecord column = filter.getAutoFilter(i);
            if (column == null || column.isShowAll())
                continue;
            sb.append("<filterColumn colId=\"").append(i).append("\">");
            // A top or bottom filter writes its direction, its percent flag, its count and, if
            // set, its first value as filterVal.
            if (column.isTopTenFilter())
                sb.append("<top10 top=\"").append(column.isTop() ? 1 : 0).append("\" percent=\"")
                    .append(column.isPercent() ? 1 : 0).append("\" val=\"").append(column.getTopValue()).append('"')
                    .append(attribute("filterVal", column.getFirstFilterValue())).append("/>");
            else
                sb.append("<customFilters").append(column.isAndOperation() ? " and=\"1\"" : "").append('>')
                    .append(customFilter(column.getFirstOperation(), column.getFirstFilterValue()))
                    .append(column.getSecondFilterValue() == null ? ""
                        : customFilter(column.getSecondOperation(), column.getSecondFilterValue()))
                    .append("</customFilters>");
            sb.append("</filterColumn>");
        }
        sb.append("</autoFilter>");
    }

    /** The sheet's protection: its password hash and, for each action, whether it is locked. */
    private static void writeProtection(Sheet.RWSheetImpl ws, StringBuilder sb)
    {
        // A zero password means none, so the attribute is left out; otherwise the low 16 bits are
        // written as four uppercase hex digits, e.g. 0xCE4B as "CE4B".
        sb.append("<sheetProtection");
        if (ws.getProtectionPassword() != 0)
            sb.append(" password=\"").append(String.format("%04X", ws.getProtectionPassword() & 0xFFFF)).append('"');
        // sheet="1" turns protection on, and each action's flag is written as 1 when the model
        // locks it and 0 otherwise.
        sb.append(" sheet=\"1\" objects=\"").append(ws.isObjectsLocked() ? 1 : 0)
            .append("\" scenarios=\"").append(ws.isScenariosLocked() ? 1 : 0)
            .append("\" formatCells=\"").append(ws.isFormatCellsLocked() ? 1 : 0)
            .append("\" formatColumns=\"").append(ws.isFormatColumnsLocked() ? 1 : 0)
            .append("\" formatRows=\"").append(ws.isFormatRowsLocked() ? 1 : 0)
            .append("\" insertColumns=\"").append(ws.isInsertColumnsLocked() ? 1 : 0)
            .append("\" insertRows=\"").append(ws.isInsertRowsLocked() ? 1 : 0)
            .append("\" insertHyperlinks=\"").append(ws.isInsertHyperlinksLocked() ? 1 : 0)
            .append("\" deleteColumns=\"").append(ws.isDeleteColumnsLocked() ? 1 : 0)
            .append("\" deleteRows=\"").append(ws.isDeleteRowsLocked() ? 1 : 0)
            .append("\" selectLockedCells=\"").append(ws.isSelectLockedCellsLocked() ? 1 : 0)
            .append("\" sort=\"").append(ws.isSortLocked() ? 1 : 0)
            .append("\" autoFilter=\"").append(ws.isAutoFilterLocked() ? 1 : 0)
            .append("\" pivotTables=\"").append(ws.isPivotTablesLocked() ? 1 : 0)
            .append("\" selectUnlockedCells=\"").append(ws.isSelectUnlockedCellsLocked() ? 1 : 0).append("\"/>");
    }

    private static String customFilter(int operation, String value)
    {
        // Only operator codes 1 to 6 give an element, so 3 becomes lessThanOrEqual; a null value
        // leaves val out.
        return operation <= 0 || operation >= FILTER_OPS.length ? "" : "<customFilter operator=\""
            + FILTER_OPS[operation] + '"' + (value == null ? "" : " val=\"" + encodeXML(value) + '"') + "/>";
    }

    /**
     * The conditional formats: their ranges, and their rules in order of priority with their
     * differential formats, operators, texts and formulas (relative to the first range's top left
     * cell), colour scales, data bars and icon sets.
     */
    private void writeConditionalFormats(Sheet sheet, StringBuilder sb)
    {
        // One counter serves every format of the sheet. Rules without their own positive priority
        // get 1, 2, 3 and so on in writing order, so rules with priorities 0, 5 and 0 are written
        // as 1, 5 and 2.
        int priority = 0;
        for (int i = 0; i < sheet.getConditionalFormatInfoCount(); i++)
        {
            ConditionalFormatting format = sheet.getConditionalFormatInfo(i);
            // A format without areas is skipped, since its formulas are placed relative to its
            // first area.
            if (format.getAreaCount() == 0)
                continue;
            StringBuilder sqref = new StringBuilder();
            // The areas are joined by spaces, e.g. "A1:B2 D4".
            for (int a = 0; a < format.getAreaCount(); a++)
                sqref.append(a == 0 ? "" : " ").append(areaRef(format.getArea(a)));
            CellRange2 first = format.getArea(0);
            sb.append("<conditionalFormatting sqref=\"").append(sqref).append("\">");
            for (int k = 0; k < format.getConditionalFormatCount(); k++)
            {
                ConditionalRule2 rule = format.getConditionalFormat(k);
                int type = rule.getType(), op = rule.getOperator();
                // Rules of unknown types, or of types without a name in CF_TYPES, are left out
                // along with their formats and formulas.
                if (type <= 0 || type >= CF_TYPES.length || CF_TYPES[type] == null)
                    continue;
                // The rule serves as the style here. Equal dxf XML shares one index, and an empty
                // one leaves dxfId out.
                String dxf = dxf(rule);
                sb.append("<cfRule type=\"").append(CF_TYPES[type]).append('"');
                if (dxf.length() > 0)
                    sb.append(" dxfId=\"").append(entryIndex(dxfIndex, dxfs, dxf)).append('"');
                sb.append(" priority=\"").append(rule.m_priority > 0 ? rule.m_priority : ++priority).append('"');
                if (rule.m_stopIfTrue)
                    sb.append(" stopIfTrue=\"1\"");
                // An operator is written only for cellIs rules or for the text operators from code
                // 9 up, e.g. a containsText rule with code 10.
                if (op > 0 && op < CF_OPS.length && (type == 1 || op >= 9))     // cell values and texts
                    sb.append(" operator=\"").append(CF_OPS[op]).append('"');
                sb.append(attribute("text", rule.getContainText())).append('>');
                // Both formulas are rendered as seen from the top left cell of the first area; a
                // null formula gives no formula element.
                String f1 = rule.getFormula1(first.getRow1(), first.getCol1());
                String f2 = rule.getFormula2(first.getRow1(), first.getCol1());
                if (f1 != null)
                    sb.append("<formula>").append(encodeXML(f1)).append("</formula>");
                if (f2 != null)
                    sb.append("<formula>").append(encodeXML(f2)).append("</formula>");
                // Every cfvo is written before any colour because the schema wants them grouped,
                // so the criteria are walked twice, once as values and once as colours.
                if (type == 3)
                {
                    sb.append("<colorScale>");
                    for (Object item : rule.getColorScale().getCriteria())
                        sb.append(cfvo((CfValue) item));
                    for (Object item : rule.getColorScale().getCriteria())
                        sb.append(color("color", ((ColorFormatItem) item).getFormatColorRGB()));
                    sb.append("</colorScale>");
                }
                else if (type == 4)
                {
                    DataBarRule bar = rule.getDatabar();
                    // Bars without a colour are blue. The colour goes out as ARGB with full alpha,
                    // so plain blue, 0x0000FF, is written as "FF0000FF".
                    Color barColor = bar.getBarColor() == null ? Color.BLUE : bar.getBarColor();
                    // Lengths are the model's minimum and maximum percents, and showValue is
                    // written only when the value is hidden.
                    sb.append("<dataBar minLength=\"").append(bar.getPercentMin()).append("\" maxLength=\"")
                        .append(bar.getPercentMax()).append(bar.getShowValue() ? "\">" : "\" showValue=\"0\">")
                        .append(cfvo(bar.getMinPoint())).append(cfvo(bar.getMaxPoint())).append("<color rgb=\"")
                        .append(String.format("FF%06X", barColor.getRGB() & 0xFFFFFF)).append("\"/></dataBar>");
                }
                else if (type == 6)
                {
                    IconSetRule icons = rule.getIconSet();
                    // The icon set code is clamped into the table, so 20 becomes 5Quarters and -1
                    // becomes 3Arrows.
                    sb.append("<iconSet iconSet=\"").append(ICON_SETS[Math.max(0, Math.min(icons.getIconSet(),
                        ICON_SETS.length - 1))]).append("\" percent=\"").append(icons.getPercentileValues() ? 1 : 0)
                        .append(icons.getReverseOrder() ? "\" reverse=\"1\">" : "\">");
                    for (CfValue value : icons.getIconCriteria())
                        sb.append(cfvo(value));
                    sb.append("</iconSet>");
                }
                sb.append("</cfRule>");
            }
            sb.append("</conditionalFormatting>");
        }
    }

    private static String cfvo(CfValue value)
    {
        // A null value gives nothing. The kind is clamped, so 9 becomes percentile, and a missing
        // or empty value leaves val out.
        return value == null ? "" : "<cfvo type=\"" + CFVO_TYPES[Math.max(0, Math.min(value.getType(),
            CFVO_TYPES.length - 1))] + '"' + attribute("val", value.getValue()) + "/>";
    }

    /** The differential format of a conditional rule: the font, fill and border parts it defines. */
    private static String dxf(CellStyle style)
    {
        // Only the font parts the style defines are written, in the order bold, italic, strike,
        // colour, underline; any nonzero underline code gives a plain u element.
        StringBuilder sb = new StringBuilder();
        if (style.isFontDefined())
            sb.append("<font>").append(style.isFontBoldDefined() && style.isFontBold() ? "<b/>" : "")
                .append(style.isFontItalicDefined() && style.isFontItalic() ? "<i/>" : "")
                .append(style.isFontStrikeoutDefined() && style.isFontStrikeout() ? "<strike/>" : "")
                .append(style.isFontColorDefined() ? color("color", style.getFontColor()) : "")
                .append(style.isFontUnderlineDefined() && style.getFontUnderline() != 0 ? "<u/>" : "").append("</font>");
        // Other patterns keep the foreground as fgColor and the background as bgColor; an unknown
        // pattern code is named solid.
        int pattern = style.getFillPattern();
        if (style.isPatternDefined())     // a solid fill shows its colour as the background colour
            sb.append("<fill><patternFill").append(style.isFillPatternDefined() ? " patternType=\""
                + (pattern >= 0 && pattern < PATTERNS.length ? PATTERNS[pattern] : "solid") + '"' : "").append('>')
                .append(style.isPatternFGDefined() ? color(pattern == 1 ? "bgColor" : "fgColor", style.getFGColor()) : "")
                .append(style.isPatternBGDefined() && pattern != 1 ? color("bgColor", style.getBGColor()) : "")
                .append("</patternFill></fill>");
        // Only defined sides are written; differential borders here carry no diagonal.
        BorderStyle b = style.getBorder();
        if (style.isBorderDefined())
            sb.append("<border>")
                .append(style.isLeftBorderDefined() ? borderSide("left", b.m_nLeftStyle, b.m_nLeftColor) : "")
                .append(style.isRightBorderDefined() ? borderSide("right", b.m_nRightStyle, b.m_nRightColor) : "")
                .append(style.isTopBorderDefined() ? borderSide("top", b.m_nTopStyle, b.m_nTopColor) : "")
                .append(style.isBottomBorderDefined() ? borderSide("bottom", b.m_nBottomStyle, b.m_nBottomColor) : "")
                .append("</border>");
        // An empty result tells the caller to give the rule no dxfId.
        return sb.length() == 0 ? "" : "<dxf>" + sb + "</dxf>";
    }

    /**
     * The data validations: type, operator, error style, the texts of the error and prompt boxes,
     * the ranges and the formulas, which the format keeps relative to the first cell of the sheet.
     */
    private static void writeValidations(Sheet sheet, StringBuilder sb)
    {
        // The validations are collected first because the wrapper needs the count of those
        // written; validations without areas are skipped.
        StringBuilder list = new StringBuilder();
        int count = 0;
        for (int i = 0; i < sheet.getValidationCount(); i++)
        {
            DataValidation validation = sheet.getValidation(i);
            int type = validation.getType(), op = validation.getOperator(), style = validation.getErrorStyle();
            if (validation.getAreaCount() == 0)
                continue;
            count++;
            // allowBlank, showInputMessage and showErrorMessage are always 1. The box titles and
            // texts appear only where set.
            list.append("<dataValidation").append(type > 0 && type < DV_TYPES.length ? " type=\"" + DV_TYPES[type] + '"' : "")
                .append(style > 0 && style < DV_STYLES.length ? " errorStyle=\"" + DV_STYLES[style] + '"' : "")
                .append(op > 0 && op < DV_OPS.length ? " operator=\"" + DV_OPS[op] + '"' : "")
                .append(" allowBlank=\"1\" showInputMessage=\"1\" showErrorMessage=\"1\"")
                .append(attribute("errorTitle", validation.getErrorBoxTitle()))
                .append(attribute("error", validation.getErrorBoxText()))
                .append(attribute("promptTitle", validation.getPromtBoxTitle()))
                .append(attribute("prompt", validation.getPromtBoxText())).append(" sqref=\"");
            // Areas are joined by spaces into one sqref.
            for (int a = 0; a < validation.getAreaCount(); a++)
                list.append(a == 0 ? "" : " ").append(areaRef(validation.getArea(a)));
            list.append("\">");
            // Each formula element is written only when its formula is not null.
            String f1 = validation.getFormula1(0, 0), f2 = validation.getFormula2(0, 0);
            if (f1 != null)
                list.append("<formula1>").append(encodeXML(f1)).append("</formula1>");
            if (f2 != null)
                list.append("<formula2>").append(encodeXML(f2)).append("</formula2>");
            list.append("</dataValidation>");
        }
        if (count > 0)
            sb.append("<dataValidations count=\"").append(count).append("\">").append(list).append("</dataValidations>");
    }

    /**
     * The hyperlinks: a link inside the book by its location, the others by a relation of the
     * sheet to their external target (a local file as a file URL), with tooltip and display text.
     */
    private static void writeHyperlinks(Sheet sheet, StringBuilder sb, StringBuilder rels)
    {
        // With no links, no hyperlinks element is written.
        int count = sheet.getHyperlinkCount();
        if (count == 0)
            return;
        sb.append("<hyperlinks>");
        for (int i = 0; i < count; i++)
        {
            Hyperlink link = sheet.getHyperlink(i);
            // A null link string is treated as empty.
            String target = link.getLinkString() == null ? "" : link.getLinkString();
            sb.append("<hyperlink ref=\"").append(areaRef(link.getBounds())).append('"');
            // Type 0 is a link inside the book and needs no relation.
            if (link.getType() == 0)
                sb.append(" location=\"").append(encodeXML(target)).append('"');
            else
            {
                // The relation id follows the link's position, so rIdL3 always means the third
                // link even where internal links leave gaps; the prefix keeps these ids apart from
                // the drawing ids.
                sb.append(" r:id=\"rIdL").append(i + 1).append('"');
                rels.append("<Relationship Id=\"rIdL").append(i + 1).append("\" Type=\"").append(REL_TYPE)
                    .append("hyperlink\" Target=\"").append(encodeXML((link.getType() == 3 ? "file:///" : "")
                    + target.replace(" ", "%20"))).append("\" TargetMode=\"External\"/>");
            }
            sb.append(attribute("tooltip", link.getToolTipString())).append(attribute("display", link.getLinkShowString()))
                .append("/>");
        }
        sb.append("</hyperlinks>");
    }

    /** The height of the rows past the last one set, which stands as the sheet's default. */
    static int defaultRowHeight(Sheet sheet)
    {
        // The last row's info stands for every row past those set. If that row is hidden, its
        // width cannot serve as a visible default, so the sheet's own default height is used.
        ColumnInfo tail = sheet.getRowInfo(MAX_ROWS - 1);
        return tail.hidden ? sheet.getDefaultRowHeight() : tail.width;
    }

    /** The rows holding cells, and those of another height, hidden or outlined, in order. */
    static TreeSet rowsToWrite(Sheet sheet, int defHeight)
    {
        // A sorted set makes rows in both sources appear once and in ascending order.
        TreeSet rowSet = new TreeSet();
        // Every row with a Row object is included, even one whose cells later turn out empty.
        for (int r = 0; r < sheet.m_rows.getSize(); r++)
            if (sheet.getRow(r) != null)
                rowSet.add(Integer.valueOf(r));
        // Row runs are walked until one starts past the last row; a run that differs from the
        // default adds each of its rows, clamped to the sheet.
        for (ColumnInfo info = sheet.m_rowInfo.getFirst(); info != null && info.firstRC < MAX_ROWS; info = info.next)
        {
            if (info.width != defHeight || info.hidden || info.outlineLevel != 0)
                for (int r = info.firstRC; r <= Math.min(info.lastRC, MAX_ROWS - 1); r++)
                    rowSet.add(Integer.valueOf(r));
        }
        return rowSet;
    }

    /**
     * The sheet's view: zoom, grid lines, the frozen or split panes with the top left cell of the
     * lower right pane, and the active cell with the selected range.
     */
    private void writeSheetView(SheetViewState view, StringBuilder sb)
    {
        sb.append("<sheetViews><sheetView");
        // Grid lines are on by default, so only turning them off is written.
        if (!view.isShowGridLines())
            sb.append(" showGridLines=\"0\"");
        // A zoom of 0, below 0 or exactly 100 leaves zoomScale out.
        if (view.getScale() > 0 && view.getScale() != 100)
            sb.append(" zoomScale=\"").append(view.getScale()).append('"');
        // The view's isCopying flag is what marks the tab as selected.
        if (view.isCopying())
            sb.append(" tabSelected=\"1\"");
        sb.append(" workbookViewId=\"0\">");
        // Masking with 3 keeps the index within the four pane names.
        String pane = PANES[view.getActivePane() & 3];
        // A pane element appears only for split views. Its state is frozen or split, and
        // topLeftCell is the first cell of the lower right pane.
        if (view.isSplit())
            sb.append("<pane xSplit=\"").append(view.getSplitX()).append("\" ySplit=\"").append(view.getSplitY())
                .append("\" topLeftCell=\"").append(cellName(view.getTopRowInLowerPane(), view.getLeftColInRightPane()))
                .append("\" activePane=\"").append(pane).append("\" state=\"")
                .append(view.isFrozenPanes() ? "frozen" : "split").append("\"/>");
        SelectionModel selection = view.getSelection();
        // The selection range defaults to the active cell alone.
        String active = cellName(selection.getActiveRow(), selection.getActiveCol());
        String sqref = active;
        if (selection.getAreaCount() > 0)
        {
            // The current area is clamped to the last one, so a current index of 3 with two areas
            // uses area 1; a single cell is still written as a range such as "B2:B2".
            CellArea area = selection.getAreaConst(Math.min(selection.getCurArea(), selection.getAreaCount() - 1));
            sqref = cellName(area.getRow1(), area.getCol1()) + ":" + cellName(area.getRow2(), area.getCol2());
        }
        // The pane attribute on the selection is written only when the view is split, matching the
        // pane element above.
        sb.append("<selection").append(view.isSplit() ? " pane=\"" + pane + "\"" : "").append(" activeCell=\"")
            .append(active).append("\" sqref=\"").append(sqref).append("\"/></sheetView></sheetViews>");
    }

    /** Print options, margins (in inches), page setup and the header and footer of a sheet. */
    private void writePageSetup(PageHeaderFooter print, StringBuilder sb)
    {
        // Each print option is written as 1 or 0.
        sb.append("<printOptions horizontalCentered=\"").append(print.isHCenter() ? 1 : 0)
            .append("\" verticalCentered=\"").append(print.isVCenter() ? 1 : 0)
            .append("\" headings=\"").append(print.isShowRowHeadings() ? 1 : 0)
            .append("\" gridLines=\"").append(print.isShowGridLines() ? 1 : 0).append("\"/>");
        // Margins are written as the doubles the model holds, e.g. 0.75.
        sb.append("<pageMargins left=\"").append(print.getLeftMargin()).append("\" right=\"").append(print.getRightMargin())
            .append("\" top=\"").append(print.getTopMargin()).append("\" bottom=\"").append(print.getBottomMargin())
            .append("\" header=\"").append(print.getHeaderMargin()).append("\" footer=\"").append(print.getFooterMargin())
            .append("\"/>");
        // The page order is overThenDown when printing left to right; useFirstPageNumber is
        // written only when automatic page numbering is off.
        sb.append("<pageSetup paperSize=\"").append(print.getPaperSize()).append("\" scale=\"").append(print.getScale())
            .append("\" firstPageNumber=\"").append(print.getStartPageNumber())
            .append("\" fitToWidth=\"").append(print.getFitWidth()).append("\" fitToHeight=\"").append(print.getFitHeight())
            .append("\" pageOrder=\"").append(print.isLeftToRight() ? "overThenDown" : "downThenOver")
            .append("\" orientation=\"").append(print.isLandscape() ? "landscape" : "portrait")
            .append("\" blackAndWhite=\"").append(print.isNoColor() ? 1 : 0).append("\" copies=\"")
            .append(print.getNumCopies()).append('"').append(print.isAutoPageNumbering() ? "" : " useFirstPageNumber=\"1\"")
            .append("/>");
        String header = print.getFullHeaderString(), footer = print.getFullFooterString();
        // A header or footer element appears only when one of the two has text, and a null one is
        // written empty.
        if ((header != null && header.length() > 0) || (footer != null && footer.length() > 0))
            sb.append("<headerFooter><oddHeader>").append(encodeXML(header == null ? "" : header))
                .append("</oddHeader><oddFooter>").append(encodeXML(footer == null ? "" : footer))
                .append("</oddFooter></headerFooter>");
        // A row break spans up to the last column index and a column break up to the last row
        // index.
        pageBreaks("rowBreaks", print.getRowBreaks(), MAX_COLS - 1, sb);
        pageBreaks("colBreaks", print.getColBreaks(), MAX_ROWS - 1, sb);
    }

    /** The manual page breaks along one axis, each by the first row or column of its new page. */
    private static void pageBreaks(String tag, PageBreaks breaks, int max, StringBuilder sb)
    {
        // With no breaks the element is left out; only the first count entries of values are read.
        if (breaks.count == 0)
            return;
        // count and manualBreakCount are equal, since every break is written as manual.
        sb.append('<').append(tag).append(" count=\"").append(breaks.count).append("\" manualBreakCount=\"")
            .append(breaks.count).append("\">");
        for (int i = 0; i < breaks.count; i++)
            sb.append("<brk id=\"").append(breaks.values[i]).append("\" max=\"").append(max).append("\" man=\"1\"/>");
        sb.append("</").append(tag).append('>');
    }

    /**
     * The sheet's shapes: its notes as a comments part, the notes and form controls as VML shapes, the
     * other shapes as a drawing part; the sheet refers to them through its rels part.
     */
    private void writeDrawing(Sheet sheet, StringBuilder sb, StringBuilder rels) throws IOException
    {
        // Notes are counted among the shapes, so shapes beyond their count are the ones the
        // drawing part holds.
        int notes = sheet.getCommentsCount();
        try
        {
            // The drawing, comments and VML relations use the fixed ids rId1, rId2 and rId3, which
            // the hyperlinks' rIdL ids cannot collide with.
            if (sheet.getDrawingImpl().getShapeCount() > notes)
            {
                String drawingPart = helper.GenerateDrawingsName();
                helper.SerializeDrawings(archive, context, sheet);
                sb.append("<drawing r:id=\"rId1\"/>");
                rels.append(relation("rId1", "drawing", drawingPart));
            }
            // Notes and form controls go to the VML part, referred to by legacyDrawing.
            if (helper.countVmlShapes(sheet) > 0)
            {
                String vmlPart = helper.GenerateVmlDrawingsName();
                // The comments part is written only when there are notes; it has a relation but no
                // element in the sheet.
                if (notes > 0)
                {
                    String commentsPart = helper.GenerateCommentsName();
                    helper.SerializeCommentNotes(archive, sheet, commentsPart, this);
                    rels.append(relation("rId2", "comments", commentsPart));
                }
                helper.SerializeVmlDrawings(archive, sheet, vmlPart);
                sb.append("<legacyDrawing r:id=\"rId3\"/>");
                rels.append(relation("rId3", "vmlDrawing", vmlPart));
            }
        }
        catch (SheetException e)
        {
            // Wrapped so that writeAll and its callers deal with a single exception type.
            throw new IOException(e);
        }
    }

    /** A relation of a worksheet to a part under xl/. */
    static String relation(String id, String type, String part)
    {
        // The part name loses everything up to its first slash and gains "../", so
        // "xl/drawings/drawing1.xml" becomes "../drawings/drawing1.xml".
        return "<Relationship Id=\"" + id + "\" Type=\"" + REL_TYPE + type + "\" Target=\"../"
            + part.substring(part.indexOf('/') + 1) + "\"/>";
    }

    /**
     * Writes an external link part for each other book the formulas refer to, with the names of its sheets,
     * and numbers these books from 0 in that order, as formulas name them by that number plus one while the
     * book is written; returns the workbook's list of them.
     */
    private String writeExternalLinks(Workbook book, StringBuilder rels) throws IOException
    {
        // The book's calculation engine is taken to be a FormulaEngine.
        FormulaEngine engine = (FormulaEngine) book.getCalcEngine();
        StringBuilder refs = new StringBuilder();
        for (int i = 0, n = 0; i < engine.getSupBookCount(); i++)
        {
            SupBook link = engine.getSupBook(i);
            // Skipped are books without a defined index, the book itself and add-ins.
            if (!link.isLegacyNewIndexDefined() || link.book == book || link.isAddin())
                continue;
            // Indexes run from 0 in the order of the engine's list, while n, once incremented,
            // numbers the parts from 1: the first link gets index 0, externalLink1.xml and
            // relation rIdX1.
            link.setLegacyNewIndex(n++);
            StringBuilder names = new StringBuilder();
            for (int s = 0; s < link.getSupSheetCount(); s++)
                names.append("<sheetName val=\"").append(encodeXML(link.getSheetNameAt(s))).append("\"/>");
            String part = "externalLinks/externalLink" + n + ".xml";
            // the book's name is given as an address, its characters that may not stand in one escaped
            String target = link.getName();
            try
            {
                // A URI built with only a path escapes what an address cannot hold, e.g. "My
                // Book.xlsx" becomes "My%20Book.xlsx"; toASCIIString also escapes non-ASCII
                // characters.
                target = new URI(null, null, target, null).toASCIIString();
            }
            catch (URISyntaxException e)
            {
                // a name whose start reads as the scheme of an address is written as it is
            }
            // The sheetNames element is left out when the linked book lists no sheets.
            writePart("/xl/" + part, "application/vnd.openxmlformats-officedocument.spreadsheetml.externalLink+xml",
                "<externalLink xmlns=\"" + NS_MAIN + "\"><externalBook xmlns:r=\"" + NS_REL + "\" r:id=\"rId1\">"
                    + (names.length() == 0 ? "" : "<sheetNames>" + names + "</sheetNames>")
                    + "</externalBook></externalLink>");
            // Each external link part has its own rels part, whose rId1 points at the book's
            // address as an external target.
            writePart("/xl/externalLinks/_rels/externalLink" + n + ".xml.rels", null, "<Relationships xmlns=\""
                + NS_PKG_REL + "\"><Relationship Id=\"rId1\" Type=\"" + REL_TYPE + "externalLinkPath\" Target=\""
                + encodeXML(target) + "\" TargetMode=\"External\"/></Relationships>");
            // The workbook refers to each link part through its rIdX relation and an
            // externalReference element.
            rels.append("<Relationship Id=\"rIdX").append(n).append("\" Type=\"").append(REL_TYPE)
                .append("externalLink\" Target=\"").append(part).append("\"/>");
            refs.append("<externalReference r:id=\"rIdX").append(n).append("\"/>");
        }
        return refs.length() == 0 ? "" : "<externalReferences>" + refs + "</externalReferences>";
    }

    private void writeCell(Sheet sheet, SheetCell cell, int row, int col, StringBuilder sb)
    {
        String formula = null, arrayRef = null;
        boolean inArray = false;
        if (cell.isFormula())
        {
            try
            {
                // A formula that cannot be rendered counts as none, so only the cell's value is
                // written.
                formula = sheet.getFormula(row, col);
            }
            catch (SheetException e)
            {
                formula = null;
            }
            // The leading equals sign is dropped, since the f element holds the formula without
            // it.
            if (formula != null && formula.startsWith("="))
                formula = formula.substring(1);
            // an array formula stands on its top left cell with its range; the other cells hold the results
            ResolvableFormula array = cell.getFormula();
            inArray = array.isArrayFormula();
            // The top left cell of an array gets the array's range, e.g. "A1:B3"; the array's
            // other cells drop their formula and keep only their value.
            if (inArray && row == array.getArrayRow1() && col == array.getArrayCol1())
                arrayRef = cellName(row, col) + ":" + cellName(array.getArrayRow2(), array.getArrayCol2());
            else if (inArray)
                formula = null;
        }
        // A cell without a formula and without a value is skipped, empty cells inside an array
        // included.
        if (formula == null && cell.isEmpty())
            return;
        sb.append("<c r=\"").append(cellName(row, col)).append('"');
        // Style index 0 is the default, so s is left out for it.
        int style = styleIndex(sheet.m_book, cell.getFormat());
        if (style != 0)
            sb.append(" s=\"").append(style).append('"');
        String value = null;
        // A number needs no type attribute; this is also how a formula with a numeric result is
        // written.
        if (cell.isNumber())
            value = formatNumber(cell.getNumber());
        else if (cell.isLogical())
        {
            sb.append(" t=\"b\"");
            value = cell.getLogical() ? "1" : "0";
        }
        else if (cell.isError())
        {
            sb.append(" t=\"e\"");
            value = errorText(cell.getExcelError());
        }
        else if (cell.isText())
        {
            String text = cell.getCharBuffer(sheet.m_book.getGroup()).toString();
            // Text from a formula or an array cell is written in place as type str, since such
            // values do not go to the shared string table.
            if (formula != null || inArray)
            {
                sb.append(" t=\"str\"");
                value = encodeXML(text);
            }
            else if (inlineMode)
            {
                // Inline text closes the whole cell at once; no formula can reach this branch,
                // since formula cells take the branch above.
                sb.append(" t=\"inlineStr\"><is><t xml:space=\"preserve\">").append(encodeXML(text)).append("</t></is></c>");
                return;
            }
            else
            {
                sb.append(" t=\"s\"");
                // Each text cell adds to the shared count even when its text is already in the
                // table.
                value = Integer.toString(sharedStringIndex(text));
            }
        }
        sb.append('>');
        if (formula != null)
            sb.append(arrayRef == null ? "<f>" : "<f t=\"array\" ref=\"" + arrayRef + "\">").append(encodeXML(formula))
                .append("</f>");
        // A cell whose value is none of the kinds above gets no v element, only its formula.
        if (value != null)
            sb.append("<v>").append(value).append("</v>");
        sb.append("</c>");
    }

    int sharedStringIndex(String text)
    {
        // The count grows on every call while the table grows only for new texts: "a", "b", "a"
        // give 0, 1, 0 with count 3 and uniqueCount 2.
        sharedCount++;
        Integer index = (Integer) sharedIndex.get(text);
        if (index == null)
        {
            index = Integer.valueOf(sharedStrings.size());
            sharedIndex.put(text, index);
            sharedStrings.add(text);
        }
        return index.intValue();
    }

    private void writeSharedStrings() throws IOException
    {
        StringBuilder sb = new StringBuilder();
        // count and uniqueCount come from the counter and the table's size.
        sb.append("<sst xmlns=\"").append(NS_MAIN).append("\" count=\"").append(sharedCount)
            .append("\" uniqueCount=\"").append(sharedStrings.size()).append("\">");
        // xml:space="preserve" keeps leading and trailing blanks of each text.
        for (int i = 0; i < sharedStrings.size(); i++)
            sb.append("<si><t xml:space=\"preserve\">").append(encodeXML((String) sharedStrings.get(i))).append("</t></si>");
        sb.append("</sst>");
        writePart("/xl/sharedStrings.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml",
            sb.toString());
    }

    /**
     * The index of a cell format in the cell formats part, added on first use with its number
     * format, font and wrapping; the first entry is the default, the book's default font in
     * General.
     */
    private int styleIndex(Workbook book, CellFormat format)
    {
        // The default entry is added on the first call of all, so it takes index 0 before any
        // other format.
        if (xfCount == 0)
            addXf(book, null);
        if (format == null)
            return 0;
        // Formats are keyed by identity, so two equal but distinct CellFormat objects get two xf
        // entries, though their fonts, fills and borders are shared by XML text.
        Integer index = (Integer) xfIndex.get(format);
        if (index == null)
        {
            index = Integer.valueOf(addXf(book, format));
            xfIndex.put(format, index);
        }
        return index.intValue();
    }

    private int addXf(Workbook book, CellFormat format)
    {
        // A null format stands for the default entry, which uses the book's default font and no
        // other settings.
        Font font = format == null ? book.getDefaultFont() : format.getFont();
        NumberFormatSpec valueFormat = format == null ? null : format.getValueFormat();
        int numFmt = 0;
        if (valueFormat != null)
        {
            MutableText code = new MutableText();
            // The format code is rendered as text. An empty code or "General" in any case keeps
            // the built-in id 0; other codes get ids from 164 in first-use order, so the second
            // new code gets 165.
            valueFormat.unparse(book.getGroup(), book.getGroup().getBasicLocaleInfo(536870912), code);
            String text = code.toString();
            if (text.length() > 0 && !"General".equalsIgnoreCase(text))
            {
                Integer id = (Integer) numFmtIndex.get(text);
                if (id == null)
                {
                    id = Integer.valueOf(164 + numFmtIndex.size());
                    numFmtIndex.put(text, id);
                    numFmts.append("<numFmt numFmtId=\"").append(id).append("\" formatCode=\"")
                        .append(encodeXML(text)).append("\"/>");
                }
                numFmt = id.intValue();
            }
        }
        int fontId = 0;
        // The font is serialized by SerializeFont and deduplicated by that text; without a font
        // the entry points at font 0.
        if (font != null)
        {
            StringWriter sw = new StringWriter();
            SerializeFont(sw, font, "font");
            fontId = entryIndex(fontIndex, fonts, sw.toString());
        }
        // Pattern 0 means no fill and uses fill 0; the first new fill gets index 2, after the two
        // seeded ones.
        int fillId = format == null || format.m_nFillPattern == 0 ? 0 : entryIndex(fillIndex, fills, fill(format));
        BorderStyle b = format == null ? null : format.m_border;
        // The OR of the five side styles is zero only when every side is empty, which gives border
        // 0. Otherwise all five sides are written, and the diagonal flags only when the diagonal
        // has a style.
        int borderId = b == null || (b.m_nLeftStyle | b.m_nRightStyle | b.m_nTopStyle | b.m_nBottomStyle
            | b.m_nDiagonalStyle) == 0 ? 0 : entryIndex(borderIndex, borders, "<border"
            + (b.m_nDiagonalStyle != 0 && b.m_bDiagonalUp ? " diagonalUp=\"1\"" : "")
            + (b.m_nDiagonalStyle != 0 && b.m_bDiagonalDown ? " diagonalDown=\"1\"" : "") + ">"
            + borderSide("left", b.m_nLeftStyle, b.m_nLeftColor) + borderSide("right", b.m_nRightStyle, b.m_nRightColor)
            + borderSide("top", b.m_nTopStyle, b.m_nTopColor) + borderSide("bottom", b.m_nBottomStyle, b.m_nBottomColor)
            + borderSide("diagonal", b.m_nDiagonalStyle, b.m_nDiagonalColor) + "</border>");
        String align = format == null ? "" : alignment(format);
        // Locked and not hidden is the default, so it writes nothing. Locked false and hidden
        // false writes locked="0" hidden="0".
        String protect = format == null || (format.m_bLocked && !format.m_bHidden) ? "" : "<protection locked=\""
            + (format.m_bLocked ? 1 : 0) + "\" hidden=\"" + (format.m_bHidden ? 1 : 0) + "\"/>";
        // xfId 0 points at the one cellStyleXfs entry; each apply flag marks a part that differs
        // from the default.
        cellXfs.append("<xf numFmtId=\"").append(numFmt).append("\" fontId=\"").append(fontId)
            .append("\" fillId=\"").append(fillId).append("\" borderId=\"").append(borderId).append("\" xfId=\"0\"");
        if (numFmt != 0)
            cellXfs.append(" applyNumberFormat=\"1\"");
        if (fontId != 0)
            cellXfs.append(" applyFont=\"1\"");
        if (fillId != 0)
            cellXfs.append(" applyFill=\"1\"");
        if (borderId != 0)
            cellXfs.append(" applyBorder=\"1\"");
        if (align.length() > 0)
            cellXfs.append(" applyAlignment=\"1\"");
        if (protect.length() > 0)
            cellXfs.append(" applyProtection=\"1\"");
        // The xf stays a self-closing element when it has no alignment or protection child.
        if (align.length() + protect.length() == 0)
            cellXfs.append("/>");
        else
            cellXfs.append('>').append(align).append(protect).append("</xf>");
        // Returns the index before counting, so the first call returns 0.
        return xfCount++;
    }

    /** The index of an entry of a list of the style sheet, added to the list on first use. */
    private static int entryIndex(HashMap index, StringBuilder list, String xml)
    {
        // A new entry's index is the map size before it is added, which equals its position in the
        // list, since each new text is appended exactly once.
        Integer id = (Integer) index.get(xml);
        if (id == null)
        {
            id = Integer.valueOf(index.size());
            index.put(xml, id);
            list.append(xml);
        }
        return id.intValue();
    }

    /**
     * A fill: a pattern with its two colours, or (pattern 51) a two-colour gradient, linear by the
     * gradient style's angle or from the corner or centre.
     */
    private static String fill(CellFormat format)
    {
        int pattern = format.m_nFillPattern, style = format.gradientStyle;
        // Any pattern but 51 is a pattern fill with both colours; codes outside the table, other
        // than 0, become solid.
        if (pattern != 51)
            return "<fill><patternFill patternType=\"" + (pattern > 0 && pattern < PATTERNS.length ? PATTERNS[pattern]
                : "solid") + "\">" + color("fgColor", format.m_nFGColor) + color("bgColor", format.m_nBGColor)
                + "</patternFill></fill>";
        // Gradient styles 0 to 3 give angles 90, 0, 45 and 135, and negative styles count as 0.
        // Style 4 and up give a path gradient, and style 5 adds 0.5 on every side so it starts
        // from the centre.
        return "<fill><gradientFill" + (style < 4 ? " degree=\"" + new int[] {90, 0, 45, 135}[Math.max(style, 0)] + '"'
            : " type=\"path\"" + (style == 5 ? " left=\"0.5\" right=\"0.5\" top=\"0.5\" bottom=\"0.5\"" : ""))
            + "><stop position=\"0\">" + color("color", format.m_nFGColor) + "</stop><stop position=\"1\">"
            + color("color", format.m_nBGColor) + "</stop></gradientFill></fill>";
    }

    private static String borderSide(String tag, int style, ColorValue color)
    {
        // Style 0 or an unknown code gives an empty side element with no colour.
        if (style <= 0 || style >= BORDER_STYLES.length)
            return "<" + tag + "/>";
        return "<" + tag + " style=\"" + BORDER_STYLES[style] + "\">" + color("color", color) + "</" + tag + ">";
    }

    /** The alignment element of a cell format, empty where all stands at the defaults. */
    private static String alignment(CellFormat format)
    {
        StringBuilder sb = new StringBuilder();
        // A horizontal code of 0 (general) is left out.
        int h = format.getHorizontalAlignment(), v = format.m_eVAlignment, rotation = format.m_eOrientation;
        if (h > 0 && h < H_ALIGN.length)
            sb.append(" horizontal=\"").append(H_ALIGN[h]).append('"');
        // Vertical code 2 is left out as the default.
        if (v != 2 && v >= 0 && v < V_ALIGN.length)
            sb.append(" vertical=\"").append(V_ALIGN[v]).append('"');
        // So 91 becomes 255, -30 becomes 120 and 45 stays 45.
        if (rotation != 0)      // 91 stands for vertical text, below zero for angles downwards
            sb.append(" textRotation=\"").append(rotation == 91 ? 255 : rotation < 0 ? 90 - rotation : rotation).append('"');
        if (format.m_bWrap)
            sb.append(" wrapText=\"1\"");
        // Indent and reading order are written only when nonzero, with the model's values as they
        // are.
        if (format.getIndent() != 0)
            sb.append(" indent=\"").append(format.getIndent()).append('"');
        if (format.m_bShrinkToFit)
            sb.append(" shrinkToFit=\"1\"");
        if (format.m_eReadingOrder != 0)
            sb.append(" readingOrder=\"").append(format.m_eReadingOrder).append('"');
        return sb.length() == 0 ? "" : "<alignment" + sb + "/>";
    }

    /** The style sheet: the number formats, fonts, fills, borders and cell formats met. */
    private void writeStyles() throws IOException
    {
        // Makes sure the default xf exists even in a book without written cells, since cells refer
        // to index 0.
        styleIndex(context.bookImpl(), null);
        // Each count is its map's size, which equals the number of elements in the matching
        // builder. numFmts and dxfs are left out when empty, while fills and borders always hold
        // their seeded entries.
        writePart("/xl/styles.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml",
            "<styleSheet xmlns=\"" + NS_MAIN + "\">"
                + (numFmtIndex.isEmpty() ? "" : "<numFmts count=\"" + numFmtIndex.size() + "\">" + numFmts + "</numFmts>")
                + "<fonts count=\"" + fontIndex.size() + "\">" + fonts + "</fonts>"
                + "<fills count=\"" + fillIndex.size() + "\">" + fills + "</fills>"
                + "<borders count=\"" + borderIndex.size() + "\">" + borders + "</borders>"
                + "<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>"
                + "<cellXfs count=\"" + xfCount + "\">" + cellXfs + "</cellXfs>"
                + "<cellStyles count=\"1\"><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles>"
                + (dxfIndex.isEmpty() ? "" : "<dxfs count=\"" + dxfIndex.size() + "\">" + dxfs + "</dxfs>")
                + indexedColors(context.bookImpl().getPalette()) + "</styleSheet>");
    }

    /** The palette's first 64 colours, where it is not the standard one. */
    private static String indexedColors(ExcelPalette palette)
    {
        // A standard palette writes no colors element.
        if (palette.isStandardPalette())
            return "";
        StringBuilder sb = new StringBuilder("<colors><indexedColors>");
        // All 64 entries are written as ARGB with full alpha, so 0x00FF00 becomes "FF00FF00".
        for (int i = 0; i < 64; i++)
            sb.append("<rgbColor rgb=\"").append(String.format("FF%06X", palette.getRGB(i) & 0xFFFFFF)).append("\"/>");
        return sb.append("</indexedColors></colors>").toString();
    }

    void writePart(String partName, String contentType, String xml) throws IOException
    {
        // A null content type makes a plain entry, as used for the rels parts; otherwise the part
        // is created with its content type.
        OutputStream os = contentType == null ? archive.CreateNewEntry(partName) : archive.CreatePart(partName, contentType);
        Writer w = new OutputStreamWriter(os, "UTF-8");
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n");
        w.write(xml);
        // Flushing pushes the encoder's buffered text into the stream before the stream is closed.
        w.flush();
        os.close();
    }

    /** A1-style name of a cell. */
    static String cellName(int row, int col)
    {
        StringBuilder sb = new StringBuilder();
        // Letters count in base 26 without a zero digit: column 0 is A, 25 is Z and 26 is AA.
        // Column 27 first gives B from 27 % 26, then A, so (0, 27) is "AB1".
        for (int c = col + 1; c > 0; c = (c - 1) / 26)
            sb.insert(0, (char) ('A' + (c - 1) % 26));
        return sb.append(row + 1).toString();
    }

    /** Whole numbers without a fraction, others in the shortest form that reads back the same. */
    static String formatNumber(double d)
    {
        // Whole numbers below 1e15 in size lose their fraction, so 3.0 is "3", while 0.5 stays
        // "0.5" and 1e20 becomes "1.0E20".
        if (d == Math.rint(d) && Math.abs(d) < 1e15)
            return Long.toString((long) d);
        return Double.toString(d);
    }

    /** The text of an Excel error code. */
    static String errorText(int code)
    {
        // Codes not listed, including any other value, are written as "#N/A".
        switch (code)
        {
        case 0: return "#NULL!";
        case 7: return "#DIV/0!";
        case 15: return "#VALUE!";
        case 23: return "#REF!";
        case 29: return "#NAME?";
        case 36: return "#NUM!";
        default: return "#N/A";
        }
    }
}
