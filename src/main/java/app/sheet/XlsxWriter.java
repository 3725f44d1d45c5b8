package app.sheet;

import ooxml.opc.Package;
import app.richtext.Font;
import app.richtext.RTree;
import sheet.core.MutableText;
import sheet.core.NumberFormatSpec;
import sheet.core.SheetException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.TreeSet;

/**
 * Writes a book as an XLSX package: the workbook part with its sheet list and defined names, one
 * worksheet part a sheet with the cell values and formulas, column widths, row heights and merged
 * cells, the shared strings, and the style sheet with the number formats and fonts of the cells.
 */
public class XlsxWriter extends StyleWriter
{
    static final String NS_MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    static final String NS_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    static final String NS_PKG_REL = "http://schemas.openxmlformats.org/package/2006/relationships";
    static final String REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";

    /** With inline mode, text cells hold their text instead of an index into the shared strings. */
    boolean inlineMode;
    private final HashMap sharedIndex = new HashMap();
    final ArrayList sharedStrings = new ArrayList();
    int sharedCount;
    /** The cell formats met, by their index in the cell formats part; 0 is the default. */
    private final IdentityHashMap xfIndex = new IdentityHashMap();
    private final StringBuilder cellXfs = new StringBuilder();
    private int xfCount;
    private final HashMap fontIndex = new HashMap();
    private final StringBuilder fonts = new StringBuilder();
    private final HashMap numFmtIndex = new HashMap();
    private final StringBuilder numFmts = new StringBuilder();

    /** Rows and columns a sheet of the format holds. */
    static final int MAX_ROWS = 1048576, MAX_COLS = 16384;

    public XlsxWriter(Package archive, BookEngine context)
    {
        super(archive, context);
    }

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
        Workbook book = context.bookImpl();
        int count = book.getSheetCount();
        writeRootRelations("xl/workbook.xml");
        StringBuilder sheets = new StringBuilder();
        StringBuilder rels = new StringBuilder();
        for (int i = 0; i < count; i++)
        {
            Sheet sheet = (Sheet) book.getSheet(i);
            String rid = "rId" + (i + 1);
            sheets.append("<sheet name=\"").append(encodeXML(sheet.getName())).append("\" sheetId=\"")
                .append(i + 1).append('"');
            if (sheet.getHiddenState() != 0)
                sheets.append(" state=\"").append(sheet.getHiddenState() == 1 ? "hidden" : "veryHidden").append('"');
            sheets.append(" r:id=\"").append(rid).append("\"/>");
            rels.append("<Relationship Id=\"").append(rid).append("\" Type=\"").append(REL_TYPE)
                .append("worksheet\" Target=\"worksheets/sheet").append(i + 1).append(".xml\"/>");
            writeSheet(sheet, "/xl/worksheets/sheet" + (i + 1) + ".xml");
        }
        int next = count + 1;
        rels.append("<Relationship Id=\"rId").append(next++).append("\" Type=\"").append(REL_TYPE)
            .append("styles\" Target=\"styles.xml\"/>");
        if (!inlineMode)
            rels.append("<Relationship Id=\"rId").append(next).append("\" Type=\"").append(REL_TYPE)
                .append("sharedStrings\" Target=\"sharedStrings.xml\"/>");
        writePart("/xl/workbook.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml",
            "<workbook xmlns=\"" + NS_MAIN + "\" xmlns:r=\"" + NS_REL + "\"><sheets>" + sheets + "</sheets>"
                + definedNames(book) + "</workbook>");
        writePart("/xl/_rels/workbook.xml.rels", null,
            "<Relationships xmlns=\"" + NS_PKG_REL + "\">" + rels + "</Relationships>");
        writeStyles();
        if (!inlineMode)
            writeSharedStrings();
    }

    /** The book's defined names with their formulas; built-in names carry the reserved prefix. */
    private String definedNames(Workbook book)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < book.getDefinedNameCount(); i++)
        {
            DefinedName name = book.getDefinedName(i);
            if (name == null || name.getFormula() == null || name.getName() == null || name.getName().length() == 0)
                continue;
            sb.append("<definedName name=\"").append(encodeXML((name.isBuiltIn() ? "_xlnm." : "") + name.getName()))
                .append('"');
            if (name.getSheet() != null)
                sb.append(" localSheetId=\"").append(name.getSheet().getSheetNumber()).append('"');
            sb.append('>').append(encodeXML(name.getFormula(book, 0, 0, book.getGroup().getBasicLocaleInfo(536870912))))
                .append("</definedName>");
        }
        return sb.length() == 0 ? "" : "<definedNames>" + sb + "</definedNames>";
    }

    void writeRootRelations(String target) throws IOException
    {
        writePart("/_rels/.rels", null, "<Relationships xmlns=\"" + NS_PKG_REL + "\"><Relationship Id=\"rId1\" Type=\""
            + REL_TYPE + "officeDocument\" Target=\"" + target + "\"/></Relationships>");
    }

    void writeSheet(Sheet sheet, String partName) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<worksheet xmlns=\"").append(NS_MAIN).append("\" xmlns:r=\"").append(NS_REL).append("\">");
        // columns whose width, visibility or outline level differ from the default
        StringBuilder cols = new StringBuilder();
        int defWidth = sheet.getDefaultColWidth();
        for (ColumnInfo info = sheet.m_colInfo.getFirst(); info != null && info.firstRC < MAX_COLS; info = info.next)
        {
            if (info.width == defWidth && !info.hidden && info.outlineLevel == 0)
                continue;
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
        // the rows holding cells, and those of another height, hidden or outlined
        TreeSet rowSet = new TreeSet();
        int rows = sheet.m_rows.getSize();
        for (int r = 0; r < rows; r++)
            if (sheet.getRow(r) != null)
                rowSet.add(Integer.valueOf(r));
        int defHeight = sheet.getDefaultRowHeight();
        for (ColumnInfo info = sheet.m_rowInfo.getFirst(); info != null && info.firstRC < MAX_ROWS; info = info.next)
        {
            if (info.width != defHeight || info.hidden || info.outlineLevel != 0)
                for (int r = info.firstRC; r <= Math.min(info.lastRC, MAX_ROWS - 1); r++)
                    rowSet.add(Integer.valueOf(r));
        }
        sb.append("<sheetData>");
        for (Object o : rowSet)
        {
            int r = ((Integer) o).intValue();
            Row row = r < rows ? sheet.getRow(r) : null;
            StringBuilder cells = new StringBuilder();
            for (int c = 0; row != null && c <= row.getCell2(); c++)
            {
                SheetCell cell = row.getCell(c);
                if (cell != null)
                    writeCell(sheet, cell, r, c, cells);
            }
            ColumnInfo info = sheet.getRowInfo(r);
            StringBuilder attrs = new StringBuilder();
            if (info.width != defHeight)
                attrs.append(" ht=\"").append(formatNumber(info.width / 20.0)).append("\" customHeight=\"1\"");
            if (info.hidden)
                attrs.append(" hidden=\"1\"");
            if (info.outlineLevel != 0)
                attrs.append(" outlineLevel=\"").append(info.outlineLevel).append('"');
            if (cells.length() > 0 || attrs.length() > 0)
                sb.append("<row r=\"").append(r + 1).append('"').append(attrs).append('>').append(cells).append("</row>");
        }
        sb.append("</sheetData>");
        StringBuilder merged = new StringBuilder();
        int mergedCount = 0;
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
        if (sheet.hasDrawing() && sheet.getDrawingImpl().getShapeCount() > 0)
            writeDrawing(sheet, partName, sb);
        sb.append("</worksheet>");
        writePart(partName, "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml", sb.toString());
    }

    /** The sheet's shapes as a drawing part, which the sheet refers to through its rels part. */
    private void writeDrawing(Sheet sheet, String partName, StringBuilder sb) throws IOException
    {
        String drawingPart = helper.GenerateDrawingsName();
        try
        {
            helper.SerializeDrawings(archive, context, sheet);
        }
        catch (SheetException e)
        {
            throw new IOException(e);
        }
        sb.append("<drawing r:id=\"rId1\"/>");
        int slash = partName.lastIndexOf('/');
        writePart(partName.substring(0, slash) + "/_rels/" + partName.substring(slash + 1) + ".rels", null,
            "<Relationships xmlns=\"" + NS_PKG_REL + "\"><Relationship Id=\"rId1\" Type=\"" + REL_TYPE
            + "drawing\" Target=\"../" + drawingPart.substring(drawingPart.indexOf('/') + 1) + "\"/></Relationships>");
    }

    private void writeCell(Sheet sheet, SheetCell cell, int row, int col, StringBuilder sb)
    {
        String formula = null;
        if (cell.isFormula())
        {
            try
            {
                formula = sheet.getFormula(row, col);
            }
            catch (SheetException e)
            {
                formula = null;
            }
            if (formula != null && formula.startsWith("="))
                formula = formula.substring(1);
        }
        if (formula == null && cell.isEmpty())
            return;
        sb.append("<c r=\"").append(cellName(row, col)).append('"');
        int style = styleIndex(sheet.m_book, cell.getFormat());
        if (style != 0)
            sb.append(" s=\"").append(style).append('"');
        String value = null;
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
            if (formula != null)
            {
                sb.append(" t=\"str\"");
                value = encodeXML(text);
            }
            else if (inlineMode)
            {
                sb.append(" t=\"inlineStr\"><is><t xml:space=\"preserve\">").append(encodeXML(text)).append("</t></is></c>");
                return;
            }
            else
            {
                sb.append(" t=\"s\"");
                value = Integer.toString(sharedStringIndex(text));
            }
        }
        sb.append('>');
        if (formula != null)
            sb.append("<f>").append(encodeXML(formula)).append("</f>");
        if (value != null)
            sb.append("<v>").append(value).append("</v>");
        sb.append("</c>");
    }

    int sharedStringIndex(String text)
    {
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
        sb.append("<sst xmlns=\"").append(NS_MAIN).append("\" count=\"").append(sharedCount)
            .append("\" uniqueCount=\"").append(sharedStrings.size()).append("\">");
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
        if (xfCount == 0)
            addXf(book, book.getDefaultFont(), null, false);
        if (format == null)
            return 0;
        Integer index = (Integer) xfIndex.get(format);
        if (index == null)
        {
            index = Integer.valueOf(addXf(book, format.getFont(), format.getValueFormat(), format.m_bWrap));
            xfIndex.put(format, index);
        }
        return index.intValue();
    }

    private int addXf(Workbook book, Font font, NumberFormatSpec valueFormat, boolean wrap)
    {
        int numFmt = 0;
        if (valueFormat != null)
        {
            MutableText code = new MutableText();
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
        if (font != null)
        {
            StringWriter sw = new StringWriter();
            SerializeFont(sw, font, "font");
            String xml = sw.toString();
            Integer id = (Integer) fontIndex.get(xml);
            if (id == null)
            {
                id = Integer.valueOf(fontIndex.size());
                fontIndex.put(xml, id);
                fonts.append(xml);
            }
            fontId = id.intValue();
        }
        cellXfs.append("<xf numFmtId=\"").append(numFmt).append("\" fontId=\"").append(fontId)
            .append("\" fillId=\"0\" borderId=\"0\" xfId=\"0\"");
        if (numFmt != 0)
            cellXfs.append(" applyNumberFormat=\"1\"");
        if (fontId != 0)
            cellXfs.append(" applyFont=\"1\"");
        if (wrap)
            cellXfs.append(" applyAlignment=\"1\"><alignment wrapText=\"1\"/></xf>");
        else
            cellXfs.append("/>");
        return xfCount++;
    }

    /** The style sheet: the number formats, fonts and cell formats met, the two required fills, one border. */
    private void writeStyles() throws IOException
    {
        styleIndex(context.bookImpl(), null);
        writePart("/xl/styles.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml",
            "<styleSheet xmlns=\"" + NS_MAIN + "\">"
                + (numFmtIndex.isEmpty() ? "" : "<numFmts count=\"" + numFmtIndex.size() + "\">" + numFmts + "</numFmts>")
                + "<fonts count=\"" + fontIndex.size() + "\">" + fonts + "</fonts>"
                + "<fills count=\"2\"><fill><patternFill patternType=\"none\"/></fill>"
                + "<fill><patternFill patternType=\"gray125\"/></fill></fills>"
                + "<borders count=\"1\"><border><left/><right/><top/><bottom/><diagonal/></border></borders>"
                + "<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>"
                + "<cellXfs count=\"" + xfCount + "\">" + cellXfs + "</cellXfs>"
                + "<cellStyles count=\"1\"><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles>"
                + "</styleSheet>");
    }

    void writePart(String partName, String contentType, String xml) throws IOException
    {
        OutputStream os = contentType == null ? archive.CreateNewEntry(partName) : archive.CreatePart(partName, contentType);
        Writer w = new OutputStreamWriter(os, "UTF-8");
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n");
        w.write(xml);
        w.flush();
        os.close();
    }

    /** A1-style name of a cell. */
    static String cellName(int row, int col)
    {
        StringBuilder sb = new StringBuilder();
        for (int c = col + 1; c > 0; c = (c - 1) / 26)
            sb.insert(0, (char) ('A' + (c - 1) % 26));
        return sb.append(row + 1).toString();
    }

    /** Whole numbers without a fraction, others in the shortest form that reads back the same. */
    static String formatNumber(double d)
    {
        if (d == Math.rint(d) && Math.abs(d) < 1e15)
            return Long.toString((long) d);
        return Double.toString(d);
    }

    /** The text of an Excel error code. */
    static String errorText(int code)
    {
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
