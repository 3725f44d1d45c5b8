package app.sheet;

import ooxml.opc.Package;

import app.richtext.BorderStyle;
import app.richtext.ColorValue;
import app.richtext.Font;
import app.richtext.RTree;
import sheet.core.MutableText;
import sheet.core.NumberFormatSpec;
import sheet.core.SheetException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * Writes a book as an XLSB package: the same parts as the XLSX writer, with the workbook, the
 * worksheets (with column widths, row heights and merged cells), the defined names, the shared
 * strings and the style sheet held as binary record streams. A record is
 * its type and its size, each stored 7 bits a byte with the high bit set on every byte but the
 * last, followed by its data in little-endian order.
 */
public class XlsbWriter extends XlsxWriter
{
    /** Record types. */
    static final int ROW_HDR = 0, CELL_BLANK = 1, CELL_ERROR = 3, CELL_BOOL = 4, CELL_REAL = 5, CELL_ST = 6,
        CELL_ISST = 7, FMLA_STRING = 8, FMLA_NUM = 9, FMLA_BOOL = 10, FMLA_ERROR = 11, SST_ITEM = 19,
        FMT = 44, BEGIN_FMTS = 615, END_FMTS = 616, BEGIN_EXTERNALS = 353, END_EXTERNALS = 354, SUP_SELF = 357, EXTERN_SHEET = 362, FONT = 43, FILL = 45, BORDER = 46, XF = 47, STYLE = 48,
        BEGIN_SHEET = 129, END_SHEET = 130, BEGIN_BOOK = 131, END_BOOK = 132, BEGIN_BUNDLE_SHS = 143,
        END_BUNDLE_SHS = 144, BEGIN_SHEET_DATA = 145, END_SHEET_DATA = 146, WS_DIM = 148, BUNDLE_SH = 156,
        BEGIN_SST = 159, END_SST = 160, BEGIN_STYLE_SHEET = 278, END_STYLE_SHEET = 279, BEGIN_FILLS = 603,
        END_FILLS = 604, BEGIN_FONTS = 611, END_FONTS = 612, BEGIN_BORDERS = 613, END_BORDERS = 614,
        BEGIN_CELL_XFS = 617, END_CELL_XFS = 618, BEGIN_STYLES = 619, END_STYLES = 620,
        BEGIN_CELL_STYLE_XFS = 626, END_CELL_STYLE_XFS = 627, NAME = 39, COL_INFO = 60, BEGIN_COL_INFOS = 390,
        END_COL_INFOS = 391, MERGE_CELL = 176, BEGIN_MERGE_CELLS = 177, END_MERGE_CELLS = 178, DRAWING = 550,
        LEGACY_DRAWING = 551;

    /**
     * Bytes of the part being written: finished records, each with its header.
     */
    private final ByteArrayOutputStream part = new ByteArrayOutputStream();
    /**
     * Body of the record being built. record moves it into part and empties it.
     */
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    /** Turns formulas into their BIFF12 tokens. */
    private FormulaSerializer formulas;
    /**
     * The cell formats met, by index; each entry holds its number format, font, fill and border
     * index, its rotation, indent, alignment and protection.
     */
    private final IdentityHashMap xfIndex = new IdentityHashMap();
    /**
     * Each entry is an int[8] in the order writeXf writes it. Entry 0 is the default format.
     */
    private final ArrayList xfs = new ArrayList();
    /**
     * List position is the font id. fontIndex maps a font's key to that id.
     */
    private final ArrayList fonts = new ArrayList();
    private final HashMap fontIndex = new HashMap();
    /**
     * Number format text mapped to its id. Ids are assigned from 164 upward.
     */
    private final HashMap numFmtIndex = new HashMap();
    /** The fills and borders met beyond the two required fills and the empty border, by their key. */
    private final ArrayList fillFormats = new ArrayList(), borderFormats = new ArrayList();
    private final HashMap fillIndex = new HashMap(), borderIndex = new HashMap();

    public XlsbWriter(Package archive, BookEngine context)
    {
        super(archive, context);
    }

    @Override
    public void writeAll() throws IOException
    {
        // The formula writer must exist before the book and the sheets are written, since both
        // write formulas. Styles and shared strings come last, because writing the cells is what
        // fills the cell formats and strings.
        Workbook book = context.bookImpl();
        int count = book.getSheetCount();
        writeRootRelations("xl/workbook.bin");
        StringBuilder rels = new StringBuilder();
        formulas = book.getCalcEngine().getWriter(book, (short) 3, false);
        try
        {
            formulas.prepareAllTablesForWrite();
            writeBinaryBook(book, rels);
            for (int i = 0; i < count; i++)
                writeBinarySheet((Sheet) book.getSheet(i), "/xl/worksheets/sheet" + (i + 1) + ".bin");
        }
        finally
        {
            book.getCalcEngine().release(formulas);
            formulas = null;
        }
        // Sheets take rId1 to rIdcount, so styles and shared strings follow them. Example: with 3
        // sheets, styles is rId4 and shared strings rId5.
        int next = count + 1;
        rels.append("<Relationship Id=\"rId").append(next++).append("\" Type=\"").append(REL_TYPE)
            .append("styles\" Target=\"styles.bin\"/>");
        rels.append("<Relationship Id=\"rId").append(next).append("\" Type=\"").append(REL_TYPE)
            .append("sharedStrings\" Target=\"sharedStrings.bin\"/>");
        writePart("/xl/_rels/workbook.bin.rels", null,
            "<Relationships xmlns=\"" + NS_PKG_REL + "\">" + rels + "</Relationships>");
        writeBinaryStyles();
        writeBinarySharedStrings();
    }

    /** The workbook part: the sheets with their relations, and the sheets 3-D references index. */
    private void writeBinaryBook(Workbook book, StringBuilder rels) throws IOException
    {
        begin();
        record(BEGIN_BOOK);
        record(BEGIN_BUNDLE_SHS);
        for (int i = 0; i < book.getSheetCount(); i++)
        {
            Sheet sheet = (Sheet) book.getSheet(i);
            String rid = "rId" + (i + 1);
            // Each BUNDLE_SH holds the hidden state, sheet id i+1, the relationship id and the
            // name. The relationship id must match the entry added to rels just below.
            putInt(sheet.getHiddenState());
            putInt(i + 1);
            putString(rid);
            putString(sheet.getName());
            record(BUNDLE_SH);
            rels.append("<Relationship Id=\"").append(rid).append("\" Type=\"").append(REL_TYPE)
                .append("worksheet\" Target=\"worksheets/sheet").append(i + 1).append(".bin\"/>");
        }
        record(END_BUNDLE_SHS);
        int[][] externs = formulas.getExternSheetTable();
        if (externs.length > 0)
        {
            record(BEGIN_EXTERNALS);
            record(SUP_SELF);
            // The entry count goes in the same EXTERN_SHEET record, ahead of the entries.
            putInt(externs.length);
            for (int i = 0; i < externs.length; i++)
            {
                putInt(0);
                putInt(externs[i][0]);
                putInt(externs[i][1]);
            }
            record(EXTERN_SHEET);
            record(END_EXTERNALS);
        }
        // the defined names: flags, no shortcut key, the sheet they belong to, name, formula, no comment
        for (int i = 0; i < book.getDefinedNameCount(); i++)
        {
            DefinedName name = book.getDefinedName(i);
            // Names with no formula, or with a null or empty name, are skipped.
            if (name == null || name.m_formula == null || name.getName() == null || name.getName().length() == 0)
                continue;
            // Bit 0 marks a hidden name and 0x20 a built-in one.
            putInt((name.hidden ? 1 : 0) | (name.isBuiltIn() ? 0x20 : 0));
            data.write(0);
            // -1 for a name that belongs to the book rather than to a sheet.
            putInt(name.getSheet() == null ? -1 : name.getSheet().getSheetNumber());
            // Built-in names are written with the "_xlnm." prefix.
            putString((name.isBuiltIn() ? "_xlnm." : "") + name.getName());
            formulas.prepareFormula(name.m_formula, 0, 0, 0, 2048);
            putFormula();
            putInt(0);
            record(NAME);
        }
        record(END_BOOK);
        writeBinaryPart("/xl/workbook.bin", "application/vnd.ms-excel.sheet.binary.macroEnabled.main", part.toByteArray());
    }

    /**
     * The cells of a sheet by rows; text goes to the shared strings, formula cells hold their
     * tokens after the current value.
     */
    void writeBinarySheet(Sheet sheet, String partName) throws IOException
    {
        // Must run before any formula of this sheet is prepared.
        formulas.startSheet(sheet);
        begin();
        record(BEGIN_SHEET);
        int rows = sheet.m_rows.getSize();
        int lastCol = 0;
        for (int r = 0; r < rows; r++)
        {
            Row row = sheet.getRow(r);
            if (row != null && row.getCell2() > lastCol)
                lastCol = row.getCell2();
        }
        putInt(0);
        // Dimension is first row, last row, first column, last column. Example: 10 rows whose
        // widest row ends at column 5 give 0..9 and 0..5. An empty sheet gives 0..0.
        putInt(Math.max(rows - 1, 0));
        putInt(0);
        putInt(lastCol);
        record(WS_DIM);
        // columns whose width, visibility or outline level differ from the default
        int defWidth = sheet.getDefaultColWidth();
        record(BEGIN_COL_INFOS);
        // Column infos starting at or past MAX_COLS are ignored, and a run's end is clamped to
        // MAX_COLS-1.
        for (ColumnInfo info = sheet.m_colInfo.getFirst(); info != null && info.firstRC < MAX_COLS; info = info.next)
        {
            if (info.width == defWidth && !info.hidden && info.outlineLevel == 0)
                continue;
            putInt(info.firstRC);
            putInt(Math.min(info.lastRC, MAX_COLS - 1));
            putInt(info.width);
            putInt(binaryStyleIndex(sheet.m_book, info.format));
            // Bit 0 is hidden, bit 1 is always set, the outline level starts at bit 8 and 0x1000
            // is collapsed. Example: a hidden column at level 2 gives 0x203.
            putShort((info.hidden ? 1 : 0) | 2 | info.outlineLevel << 8 | (info.collapsed ? 0x1000 : 0));
            record(COL_INFO);
        }
        record(END_COL_INFOS);
        record(BEGIN_SHEET_DATA);
        int defHeight = defaultRowHeight(sheet);
        for (Object o : rowsToWrite(sheet, defHeight))
        {
            int r = ((Integer) o).intValue();
            // A row at or past the row count still gets a header, carrying its height and flags,
            // but has no cells.
            Row row = r < rows ? sheet.getRow(r) : null;
            ColumnInfo info = sheet.getRowInfo(r);
            putInt(r);
            putInt(0);
            putShort(info.width);
            // outline level, collapsed, hidden, height set
            putShort(info.outlineLevel << 8 | (info.collapsed ? 0x800 : 0) | (info.hidden ? 0x1000 : 0)
                | (info.width != defHeight ? 0x2000 : 0));
            data.write(0);
            putInt(0);
            record(ROW_HDR);
            // Columns run up to getCell2 inclusive. Empty slots are skipped.
            for (int c = 0; row != null && c <= row.getCell2(); c++)
            {
                SheetCell cell = row.getCell(c);
                if (cell != null)
                    writeBinaryCell(sheet, cell, r, c);
            }
        }
        record(END_SHEET_DATA);
        ArrayList merged = new ArrayList();
        RTree.Iterator it = sheet.getMergedCellsIterator();
        while (it.next())
            merged.add(it.get());
        // Ranges are collected first, because the count must be written before BEGIN_MERGE_CELLS.
        it.release();
        if (!merged.isEmpty())
        {
            putInt(merged.size());
            record(BEGIN_MERGE_CELLS);
            for (Object o : merged)
            {
                CellRange2 range = (CellRange2) o;
                putInt(range.getRow1());
                putInt(range.getRow2());
                putInt(range.getCol1());
                putInt(range.getCol2());
                record(MERGE_CELL);
            }
            record(END_MERGE_CELLS);
        }
        StringBuilder rels = new StringBuilder();
        // Written before END_SHEET so the drawing records sit inside the sheet.
        if (sheet.hasDrawing() && sheet.getDrawingImpl().getShapeCount() > 0)
            writeBinaryDrawing(sheet, rels);
        record(END_SHEET);
        writeBinaryPart(partName, "application/vnd.ms-excel.worksheet", part.toByteArray());
        // Example: "/xl/worksheets/sheet1.bin" gives "/xl/worksheets/_rels/sheet1.bin.rels". That
        // part is written only when some relation exists.
        int slash = partName.lastIndexOf('/');
        if (rels.length() > 0)
            writePart(partName.substring(0, slash) + "/_rels/" + partName.substring(slash + 1) + ".rels", null,
                "<Relationships xmlns=\"" + NS_PKG_REL + "\">" + rels + "</Relationships>");
    }

    /**
     * The sheet's shapes as the XLSX writer writes them: pictures and charts in a drawing part, form
     * controls and notes in a VML part, each named by a record the sheet's rels part resolves.
     */
    private void writeBinaryDrawing(Sheet sheet, StringBuilder rels) throws IOException
    {
        try
        {
            // More shapes than comments means there is something besides notes to put in the
            // drawing part.
            if (sheet.getDrawingImpl().getShapeCount() > sheet.getCommentsCount())
            {
                String drawingPart = helper.GenerateDrawingsName();
                helper.SerializeDrawings(archive, context, sheet);
                putString("rId1");
                record(DRAWING);
                rels.append(relation("rId1", "drawing", drawingPart));
            }
            if (helper.countVmlShapes(sheet) > 0)
            {
                String vmlPart = helper.GenerateVmlDrawingsName();
                helper.SerializeVmlDrawings(archive, sheet, vmlPart);
                putString("rId3");
                record(LEGACY_DRAWING);
                rels.append(relation("rId3", "vmlDrawing", vmlPart));
            }
        }
        catch (SheetException e)
        {
            // Drawing failures reach the caller as IOException.
            throw new IOException(e);
        }
    }

    private void writeBinaryCell(Sheet sheet, SheetCell cell, int row, int col)
    {
        // Every cell record starts with its column and its cell format index. The row comes from
        // the preceding ROW_HDR.
        putInt(col);
        putInt(binaryStyleIndex(sheet.m_book, cell.getFormat()));
        if (cell.isFormula())
        {
            writeBinaryFormula(sheet, cell, row, col);
            return;
        }
        if (cell.isNumber())
        {
            putDouble(cell.getNumber());
            record(CELL_REAL);
        }
        else if (cell.isLogical())
        {
            data.write(cell.getLogical() ? 1 : 0);
            record(CELL_BOOL);
        }
        else if (cell.isError())
        {
            data.write(cell.getExcelError());
            record(CELL_ERROR);
        }
        else if (cell.isText())
        {
            String text = cell.getCharBuffer(sheet.m_book.getGroup()).toString();
            // Inline text goes into the cell record itself. Otherwise the cell holds an index into
            // the shared strings.
            if (inlineMode)
            {
                putString(text);
                record(CELL_ST);
            }
            else
            {
                putInt(sharedStringIndex(text));
                record(CELL_ISST);
            }
        }
        else
            record(CELL_BLANK);
    }

    /** A formula cell: its value as the record kind tells, the flags, then the parsed formula. */
    private void writeBinaryFormula(Sheet sheet, SheetCell cell, int row, int col)
    {
        int type;
        if (cell.isText())
        {
            // A formula record holds the cached value, then the flags, then the formula.
            putString(cell.getCharBuffer(sheet.m_book.getGroup()).toString());
            type = FMLA_STRING;
        }
        else if (cell.isLogical())
        {
            data.write(cell.getLogical() ? 1 : 0);
            type = FMLA_BOOL;
        }
        else if (cell.isError())
        {
            data.write(cell.getExcelError());
            type = FMLA_ERROR;
        }
        else
        {
            // Any value that is not text, logical or error is written as a number.
            putDouble(cell.getNumber());
            type = FMLA_NUM;
        }
        putShort(cell.isAlwaysCalc() ? 1 : 0);
        formulas.prepareFormula(cell.getFormula(), row, col, 0x2000, 2048);
        putFormula();
        record(type);
    }

    /** The formula last prepared: its tokens, then the extra data they refer to, each after its size. */
    private void putFormula()
    {
        byte[] tokens = formulas.getPostfix();
        int size = formulas.getPostfixSize();
        int total = formulas.getTotalSize();
        // Two blocks, each preceded by its size. Example: total 20 and size 12 give 12 token
        // bytes, then 8 bytes of extra data.
        putInt(size);
        data.write(tokens, 0, size);
        putInt(total - size);
        data.write(tokens, size, total - size);
    }

    private void writeBinarySharedStrings() throws IOException
    {
        begin();
        // Total number of references first, then the number of distinct strings.
        putInt(sharedCount);
        putInt(sharedStrings.size());
        record(BEGIN_SST);
        for (int i = 0; i < sharedStrings.size(); i++)
        {
            data.write(0);
            putString((String) sharedStrings.get(i));
            record(SST_ITEM);
        }
        record(END_SST);
        writeBinaryPart("/xl/sharedStrings.bin", "application/vnd.ms-excel.sharedStrings", part.toByteArray());
    }

    /**
     * The index of a cell format among the cell formats, added on first use with its number
     * format and font; the first entry is the default, the book's default font in General.
     */
    private int binaryStyleIndex(Workbook book, CellFormat format)
    {
        // The default entry is added on the first call, so index 0 is always the default. A null
        // format maps to it.
        if (xfs.isEmpty())
            addBinaryXf(book, null, book.getDefaultFont(), null);
        if (format == null)
            return 0;
        Integer index = (Integer) xfIndex.get(format);
        if (index == null)
        {
            index = Integer.valueOf(addBinaryXf(book, format, format.getFont(), format.getValueFormat()));
            xfIndex.put(format, index);
        }
        return index.intValue();
    }

    private int addBinaryXf(Workbook book, CellFormat format, Font font, NumberFormatSpec valueFormat)
    {
        int numFmt = 0;
        if (valueFormat != null)
        {
            MutableText code = new MutableText();
            valueFormat.unparse(book.getGroup(), book.getGroup().getBasicLocaleInfo(536870912), code);
            String text = code.toString();
            // Empty and "General" formats keep id 0. Other formats are numbered from 164 in order
            // of first use, so the first is 164 and the next 165.
            if (text.length() > 0 && !"General".equalsIgnoreCase(text))
            {
                Integer id = (Integer) numFmtIndex.get(text);
                if (id == null)
                {
                    id = Integer.valueOf(164 + numFmtIndex.size());
                    numFmtIndex.put(text, id);
                }
                numFmt = id.intValue();
            }
        }
        int fontId = 0;
        if (font != null)
        {
            // Fonts that share name, height, style flags and charset get one id.
            String key = font.m_name + '/' + font.m_nHeight + '/' + font.m_bBold + font.m_bItalic + font.m_bUnderline
                + font.m_bStrikeout + font.m_bSubscript + font.m_bSuperscript + '/' + font.m_iCharSet;
            Integer id = (Integer) fontIndex.get(key);
            if (id == null)
            {
                id = Integer.valueOf(fonts.size());
                fontIndex.put(key, id);
                fonts.add(font);
            }
            fontId = id.intValue();
        }
        // the default: no fill or border, bottom aligned, locked
        int fillId = 0, borderId = 0, rotation = 0, indent = 0, align = 2 << 3, flags = 0x10;
        if (format != null)
        {
            // Ids 0 and 1 belong to the two fills every style sheet starts with, so fills met here
            // start at 2. Borders start at 1, after the empty border.
            if (format.m_nFillPattern != 0)
                fillId = 2 + entryIndex(fillIndex, fillFormats, format, format.m_nFillPattern + "/"
                    + colorKey(format.m_nFGColor) + colorKey(format.m_nBGColor) + (format.m_nFillPattern == 51 ? format.gradientStyle : 0));
            BorderStyle b = format.m_border;
            if (b != null && (b.m_nLeftStyle | b.m_nRightStyle | b.m_nTopStyle | b.m_nBottomStyle | b.m_nDiagonalStyle) != 0)
                borderId = 1 + entryIndex(borderIndex, borderFormats, b, b.m_nTopStyle + colorKey(b.m_nTopColor)
                    + b.m_nBottomStyle + colorKey(b.m_nBottomColor) + b.m_nLeftStyle + colorKey(b.m_nLeftColor)
                    + b.m_nRightStyle + colorKey(b.m_nRightColor) + b.m_nDiagonalStyle + colorKey(b.m_nDiagonalColor)
                    + b.m_bDiagonalUp + b.m_bDiagonalDown);
            // 91 stands for vertical text, below zero for angles downwards
            int r = format.m_eOrientation;
            // Example: 45 stays 45, -30 becomes 120, and 91 becomes 255.
            rotation = r == 91 ? 255 : r < 0 ? 90 - r : r;
            indent = format.getIndent();
            // Horizontal alignment in bits 0-2, vertical in bits 3-5, and 0x40 for wrap.
            align = (format.getHorizontalAlignment() & 7) | (format.m_eVAlignment & 7) << 3 | (format.m_bWrap ? 0x40 : 0);
            // 1 is shrink to fit, bits 2-3 the reading order, 0x10 locked and 0x20 hidden.
            flags = (format.m_bShrinkToFit ? 1 : 0) | (format.m_eReadingOrder & 3) << 2 | (format.m_bLocked ? 0x10 : 0)
                | (format.m_bHidden ? 0x20 : 0);
        }
        xfs.add(new int[] {numFmt, fontId, fillId, borderId, rotation, indent, align, flags});
        return xfs.size() - 1;
    }

    /** The index of an entry of a list of the style sheet by its key, added to the list on first use. */
    private static int entryIndex(HashMap index, ArrayList list, Object entry, String key)
    {
        Integer id = (Integer) index.get(key);
        if (id == null)
        {
            id = Integer.valueOf(list.size());
            index.put(key, id);
            list.add(entry);
        }
        return id.intValue();
    }

    private static String colorKey(ColorValue color)
    {
        // The three prefixes keep automatic, indexed and RGB colours from sharing a key.
        return color == null ? "/a" : color.isIndexOnly() ? "/i" + color.getIndex() : "/r" + color.getRGB();
    }

    /**
     * The style sheet: the number formats and fonts met, the two required fills, the empty border,
     * the fills and borders met and the cell formats.
     */
    private void writeBinaryStyles() throws IOException
    {
        // Makes sure the default cell format exists even when no cell was written.
        binaryStyleIndex(context.bookImpl(), null);
        begin();
        record(BEGIN_STYLE_SHEET);
        if (!numFmtIndex.isEmpty())
        {
            putInt(numFmtIndex.size());
            record(BEGIN_FMTS);
            for (Object o : numFmtIndex.entrySet())
            {
                java.util.Map.Entry e = (java.util.Map.Entry) o;
                // Each record carries its own id, so the entries go out in the map's order.
                putShort(((Integer) e.getValue()).intValue());
                putString((String) e.getKey());
                record(FMT);
            }
            record(END_FMTS);
        }
        putInt(fonts.size());
        record(BEGIN_FONTS);
        for (int i = 0; i < fonts.size(); i++)
        {
            Font font = (Font) fonts.get(i);
            putShort(font.m_nHeight);
            // 2 is italic and 8 strikeout.
            putShort((font.m_bItalic ? 2 : 0) | (font.m_bStrikeout ? 8 : 0));
            putShort(font.m_bBold ? 700 : 400);
            // Superscript wins when both flags are set.
            putShort(font.m_bSuperscript ? 1 : font.m_bSubscript ? 2 : 0);
            data.write(font.m_bUnderline ? 1 : 0);
            data.write(2);          // family
            data.write(font.m_iCharSet);
            data.write(0);
            putColor();
            data.write(0);          // no font scheme
            putString(font.m_name == null ? "" : font.m_name);
            record(FONT);
        }
        record(END_FONTS);
        // The count includes the two fills every style sheet starts with.
        putInt(2 + fillFormats.size());
        record(BEGIN_FILLS);
        writeFill(0);
        writeFill(17);          // gray125
        for (int i = 0; i < fillFormats.size(); i++)
        {
            CellFormat format = (CellFormat) fillFormats.get(i);
            writeFill(format.m_nFillPattern, format.m_nFGColor, format.m_nBGColor, format.gradientStyle);
        }
        record(END_FILLS);
        putInt(1 + borderFormats.size());
        record(BEGIN_BORDERS);
        writeBorder(new BorderStyle());
        for (int i = 0; i < borderFormats.size(); i++)
            writeBorder((BorderStyle) borderFormats.get(i));
        record(END_BORDERS);
        putInt(1);
        record(BEGIN_CELL_STYLE_XFS);
        // The single cell style format reuses entry 0 with parent 0xFFFF. Every cell format below
        // has parent 0.
        writeXf(0xFFFF, (int[]) xfs.get(0));
        record(END_CELL_STYLE_XFS);
        putInt(xfs.size());
        record(BEGIN_CELL_XFS);
        for (int i = 0; i < xfs.size(); i++)
            writeXf(0, (int[]) xfs.get(i));
        record(END_CELL_XFS);
        putInt(1);
        record(BEGIN_STYLES);
        putInt(0);
        putShort(1);            // built in
        data.write(0);          // Normal
        data.write(0xFF);
        putString("Normal");
        record(STYLE);
        record(END_STYLES);
        record(END_STYLE_SHEET);
        writeBinaryPart("/xl/styles.bin", "application/vnd.ms-excel.styles", part.toByteArray());
    }

    private void writeFill(int pattern)
    {
        writeFill(pattern, null, null, 0);
    }

    /**
     * A fill: a pattern with its two colours, or (pattern 51) a two-colour gradient, linear by the
     * gradient style's angle or from the corner or centre.
     */
    private void writeFill(int pattern, ColorValue fg, ColorValue bg, int style)
    {
        boolean gradient = pattern == 51;
        // A gradient is written as type 40.
        putInt(gradient ? 40 : pattern);
        putColor(fg);
        putColor(bg);
        // Styles 4 and up are the path type. Lower styles are linear, with angles 90, 0, 45 and
        // 135 for styles 0 to 3.
        putInt(gradient && style >= 4 ? 1 : 0);
        putDouble(gradient && style < 4 ? new int[] {90, 0, 45, 135}[Math.max(style, 0)] : 0);
        // Style 5 puts all four bounds at 0.5, which is the centre.
        for (int i = 0; i < 4; i++)
            putDouble(gradient && style == 5 ? 0.5 : 0);
        putInt(gradient ? 2 : 0);
        if (gradient)
        {
            putColor(fg);
            putDouble(0);
            putColor(bg);
            putDouble(1);
        }
        record(FILL);
    }

    /** A border: the diagonal flags, then top, bottom, left, right and diagonal, each its style and colour. */
    private void writeBorder(BorderStyle b)
    {
        // The diagonal direction flags count only when a diagonal style is set: 1 is down and 2 is
        // up.
        data.write((b.m_nDiagonalStyle != 0 && b.m_bDiagonalDown ? 1 : 0) | (b.m_nDiagonalStyle != 0 && b.m_bDiagonalUp ? 2 : 0));
        writeBorderSide(b.m_nTopStyle, b.m_nTopColor);
        writeBorderSide(b.m_nBottomStyle, b.m_nBottomColor);
        writeBorderSide(b.m_nLeftStyle, b.m_nLeftColor);
        writeBorderSide(b.m_nRightStyle, b.m_nRightColor);
        writeBorderSide(b.m_nDiagonalStyle, b.m_nDiagonalColor);
        record(BORDER);
    }

    private void writeBorderSide(int style, ColorValue color)
    {
        data.write(style);
        data.write(0);
        // A side with no style always gets the automatic colour.
        putColor(style == 0 ? null : color);
    }

    private void writeXf(int parent, int[] xf)
    {
        putShort(parent);
        putShort(xf[0]);        // number format
        putShort(xf[1]);        // font
        putShort(xf[2]);        // fill
        putShort(xf[3]);        // border
        data.write(xf[4]);      // rotation
        data.write(xf[5]);      // indent
        data.write(xf[6]);      // alignment and wrap
        data.write(xf[7]);      // shrink, reading order, locked, hidden
        // a cell format tells which of its parts stand apart from the default
        data.write(parent == 0xFFFF ? 0 : (xf[0] != 0 ? 1 : 0) | (xf[1] != 0 ? 2 : 0)
            | (xf[4] != 0 || xf[5] != 0 || xf[6] != 2 << 3 || (xf[7] & 0xD) != 0 ? 4 : 0) | (xf[3] != 0 ? 8 : 0)
            | (xf[2] != 0 ? 0x10 : 0) | ((xf[7] & 0x30) != 0x10 ? 0x20 : 0));
        data.write(0);
        record(XF);
    }

    /** The automatic color. */
    private void putColor()
    {
        putColor(null);
    }

    /**
     * A colour: an RGB colour by its value, a palette colour by its index, none or index 0 (the
     * automatic colour) as automatic.
     */
    private void putColor(ColorValue color)
    {
        // Palette index 0 counts as automatic.
        int index = color == null ? 0 : color.getIndex() & 0xFF;
        if (color != null && !color.isIndexOnly())
        {
            int rgb = color.getRGB();
            data.write(5);      // valid RGB, type RGB
            data.write(0);
            putShort(0);
            // Red, green and blue, then alpha 0xFF. write keeps only the low 8 bits of each value.
            data.write(rgb >> 16);
            data.write(rgb >> 8);
            data.write(rgb);
            data.write(0xFF);
        }
        else
        {
            data.write(index == 0 ? 1 : 2);     // automatic or indexed
            data.write(index);
            putShort(0);
            // putInt writes the low byte first, so this is 00 00 00 FF.
            putInt(0xFF000000);
        }
    }

    private void begin()
    {
        part.reset();
        data.reset();
    }

    /** Ends a record: its type and size, then the data gathered since the last record. */
    void record(int type)
    {
        // Types below 0x80 take one byte. Others take two: the low 7 bits with the high bit set,
        // then the rest. Example: 617 gives 0xE9, 0x04. Two bytes cover every type below 16384,
        // which includes all the constants here.
        if (type < 0x80)
            part.write(type);
        else
        {
            part.write((type & 0x7F) | 0x80);
            part.write(type >> 7);
        }
        int size = data.size();
        // Example: a size of 200 gives 0xC8, 0x01. An empty record gives a single 0.
        do
        {
            int b = size & 0x7F;
            size >>>= 7;
            part.write(size != 0 ? b | 0x80 : b);
        }
        while (size != 0);
        byte[] bytes = data.toByteArray();
        part.write(bytes, 0, bytes.length);
        data.reset();
    }

    private void putShort(int v)
    {
        // Low byte first. Higher bits are dropped by write.
        data.write(v);
        data.write(v >> 8);
    }

    private void putInt(int v)
    {
        putShort(v);
        putShort(v >> 16);
    }

    private void putDouble(double d)
    {
        long v = Double.doubleToLongBits(d);
        putInt((int) v);
        // Low 32 bits first.
        putInt((int) (v >> 32));
    }

    /** A wide string: its length in characters, then the characters in UTF-16LE. */
    private void putString(String s)
    {
        // The length counts UTF-16 units, so a surrogate pair counts as two.
        putInt(s.length());
        for (int i = 0; i < s.length(); i++)
            putShort(s.charAt(i));
    }

    private void writeBinaryPart(String partName, String contentType, byte[] bytes) throws IOException
    {
        OutputStream os = archive.CreatePart(partName, contentType);
        os.write(bytes);
        os.close();
    }
}
