package app.sheet;

import core.FontOwner;
import sheet.core.MutableText;
import sheet.core.RangeParser;
import core.SheetException;

import app.filter.AutoFilterManager;
import app.filter.AutoFilterRecord;

import app.richtext.ColorValue;
import app.richtext.Font;
import app.richtext.FontRun;
import app.richtext.FontRuns;
import app.richtext.RichText;

import java.awt.Color;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Reads sheet-level XML parts and applies them to the current sheet and workbook taken from
 * LocaleFactory.
 */
public class StyleSheetReader extends StyleReader {
    // Cell formats, looked up by style index for columns
    private ArrayList xfFormats;
    // Shared strings read from sharedStrings.xml
    private ArrayList sharedStrings;
    /**
     * Resolves theme color indices in color elements.
     */
    private ThemePalette themePalette = new ThemePalette();
    private ArrayFormulaInfo[] arrayFormulas;

    /**
     * Applies the codeName attribute and the tabColor and outlinePr children to the current sheet;
     * everything else is skipped.
     */
    private void addConditionalFormatsWithoutShrink(XmlParsing.XmlReader reader) throws SheetException, XmlParsing.XmlException {
        Sheet sheet = LocaleFactory.sheetImpl();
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
                    // Only the nearest palette index of the tab color is kept, not its ARGB value.
                    sheet.setSheetTabColor(addHyperlink(reader).getIndex());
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
     * The file states where summary rows and columns sit (below, right), while the sheet stores
     * whether they come before the detail. Each flag is therefore inverted, and an absent
     * attribute leaves the setting unchanged.
     */
    private void addExternalBook(Sheet sheet, XmlParsing.XmlReader reader) throws XmlParsing.XmlException {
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
     * Resolves a color element in a fixed precedence. auto="1" wins and returns index 0. indexed
     * comes next and returns at once, ignoring rgb, theme and tint. A theme color replaces any rgb
     * value because it is read later. A tint is then applied to whichever explicit color is left.
     */
    ColorValue addHyperlink(XmlParsing.XmlReader reader) throws XmlParsing.XmlException {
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
            // -1 means no explicit ARGB was read, so a tint falls back to the palette color at the
            // current index.
            int argb = -1;
            if (rgbText != null) {
                // Parsed as a long because ARGB hex such as "FFFF0000" exceeds the int range; the
                // cast keeps the low 32 bits, so that value becomes -65536 (opaque red).
                argb = (int) Long.parseLong(rgbText, 16);
                index = LocaleFactory.getBook().getPalette().getNearestPaletteIndex(argb, 8);
            }
            if (themeText != null) {
                argb = themePalette.getThemeColor(Integer.parseInt(themeText)).getRGB();
                index = LocaleFactory.getBook().getPalette().getNearestPaletteIndex(argb, 8);
            }
            // A tint is applied on top of the palette or explicit color
            if (tintText != null) {
                double tintValue = Double.parseDouble(tintText);
                LocaleFactory.getBook().getPalette().getRed(index);
                LocaleFactory.getBook().getPalette().getGreen(index);
                LocaleFactory.getBook().getPalette().getBlue(index);
                int baseRgb = LocaleFactory.getBook().getPalette().getRGB(index);
                if (argb != -1) {
                    baseRgb = argb;
                }
                new Color(baseRgb);
                int tintedRgb = ConvertColorByTint(new Color(baseRgb), tintValue).getRGB();
                index = LocaleFactory.getBook().getPalette().getNearestPaletteIndex(tintedRgb, 8);
                return new ColorValue(tintedRgb, index);
            }
            return new ColorValue(argb, index);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return new ColorValue(index);
        }
    }

    /**
     * Reads one si item. Plain t text is appended directly, and each r element becomes a run over
     * the same RichText.
     */
    private RichText addNames(XmlParsing.XmlReader reader) throws XmlParsing.XmlException, SheetException {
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
        // FontRuns takes an array, so the collected runs are copied in order.
        FontRun[] runArray = new FontRun[runs.size()];
        for (int i = 0; i < runs.size(); i++) {
            runArray[i] = runs.get(i);
        }
        text.m_textRuns = new FontRuns(runArray);
        return text;
    }

    /**
     * Reads one r element, appending its text to the shared RichText and filling the given run.
     */
    private void addSheets(XmlParsing.XmlReader reader, RichText text, FontRun run) throws XmlParsing.XmlException, SheetException {
        Iterator attributes = reader.attributes().iterator();
        while (attributes.hasNext()) {
            switch (((Attribute4Sheet) attributes.next())) {
                default:
                    break;
            }
        }
        Workbook book = (Workbook) LocaleFactory.getBook();
        // The font starts as a copy of the workbook default, so any property rPr leaves out keeps
        // the default's value.
        Font font = new Font((FontOwner) null);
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
                    book.registerFont(font);
                    run.m_font = font;
                    // The run starts where the text ends at the moment rPr is read. This relies on
                    // rPr coming before the run's t element, which would otherwise make the
                    // position point past the run's own text.
                    run.m_iPos = text.length();
                    break;
                default:
                    break;
            }
        }
        // A run without rPr gets the default-font copy, and that copy is never passed to
        // registerFont.
        if (run.m_font == null) {
            run.m_font = font;
        }
    }

    /**
     * Reads run properties into the font. b, i, strike, shadow and outline are switched on by
     * their presence alone, without reading a val attribute.
     */
    private void addValidation(XmlParsing.XmlReader reader, Font font) throws XmlParsing.XmlException, SheetException {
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
                    Iterator valueAttributes = reader.attributes().iterator();
                    while (valueAttributes.hasNext()) {
                        Attribute4Sheet attribute = (Attribute4Sheet) valueAttributes.next();
                        switch (attribute) {
                            case val: {
                                int underline = StringToUnderLine(reader.getText());
                                // Any nonzero underline code counts as underlined, and the code
                                // itself is also kept.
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
                // Both name and rFont set the font name, and the one read last wins.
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
                                // The scheme is kept both as text and as the code from getScheme.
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
                        font.setColor(addHyperlink(reader));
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
                                // Matching ignores case. Any other value, such as "baseline",
                                // clears both flags.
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
     * Reads the mergeCells list and merges each referenced range on the current sheet.
     */
    private void append(XmlParsing.XmlReader reader) throws XmlParsing.XmlException, SheetException {
        Sheet sheet = (Sheet) LocaleFactory.sheet();
        Iterator elements = reader.childElements().iterator();
        while (elements.hasNext()) {
            Element4Sheet element = (Element4Sheet) elements.next();
            switch (element) {
                // A mergeCell without ref is skipped.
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
                        CellRange area = new RangeParser().getArea(reference);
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
     * Reads the cols list, applying width, style, outline level, collapsed and hidden flags to
     * each column span.
     */
    private void arraycopy(XmlParsing.XmlReader reader) throws XmlParsing.XmlException, SheetException {
        Sheet sheet = (Sheet) LocaleFactory.sheet();
        Workbook book = LocaleFactory.bookImpl();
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
                    // The default width is divided by 256 here so that the scaling below restores
                    // it. For example, 2048 becomes 8.0 and then 2048 again.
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
                                // bestFit and customWidth are read and discarded.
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
                    // Outline levels above 7 are clamped to 7; smaller values pass unchanged.
                    if (level > 7) {
                        level = 7;
                    }
                    // Columns are 1-based in the file, widths are stored in 1/256 characters
                    if (firstColumn > 0 && lastColumn > 0) {
                        // A col element without both min and max is dropped. An entry with min=1,
                        // max=3, width=9.140625 covers columns 0..2 at 2340 units, and the cast
                        // truncates any fraction. Without a style attribute, entry 0 of xfFormats
                        // is used, so xfFormats must already hold an entry at styleIndex.
                        sheet.setColumnInfo(firstColumn - 1, lastColumn - 1, false, (int) (columnWidth * 256.0),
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
     * Reads page margins into the sheet's print info; any margin that is absent keeps its current
     * value.
     */
    private void attributes(XmlParsing.XmlReader reader) throws XmlParsing.XmlException, SheetException {
        PageHeaderFooter printInfo = LocaleFactory.sheetImpl().getPrintInfo();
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
     * Fills sharedStrings, which must already be created, from sharedStrings.xml.
     */
    private void available() {
        try {
            // A workbook without a shared-strings part leaves sharedStrings untouched.
            InputStream stream = LocalizedInstances.GetPart("/xl/sharedStrings.xml");
            if (stream == null) {
                return;
            }
            XmlParsing.XmlReaderFactory factory = new XmlParsing.XmlReaderFactory();
            // The default namespace is SpreadsheetML main, with the r and mc prefixes registered
            // for relationship and compatibility attributes.
            XmlParsing.NamespaceContext namespaceContext = new XmlParsing.NamespaceContext("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            namespaceContext.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            namespaceContext.add("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
            XmlParsing.XmlReader reader = factory.createXMLReader(namespaceContext, Element4Sheet.class, Attribute4Sheet.class, stream);
            Iterator elements = reader.childElements().iterator();
            while (elements.hasNext()) {
                Element4Sheet element = (Element4Sheet) elements.next();
                switch (element) {
                    // Items are appended in file order, so a position in sharedStrings is the
                    // index that cells use. Items with no runs are wrapped in MutableText, and
                    // rich items stay RichText.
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
     * Reads an autoFilter element. The ref attribute starts the filter on its range before any
     * filterColumn child is read, because those children look up records by column id.
     */
    private void bookImpl(XmlParsing.XmlReader reader) throws XmlParsing.XmlException, SheetException {
        AutoFilterManager dataFilter = LocaleFactory.sheetImpl().getDataFilter();
        Iterator attributes = reader.attributes().iterator();
        while (attributes.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) attributes.next();
            switch (attribute) {
                case ref: {
                    String text = reader.getText();
                    RangeRef range = LocaleFactory.formulaToRangeRef(text);
                    dataFilter.startAutoFilter(new CellRange(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2()));
                    break;
                }
                default:
                    break;
            }
        }
        Iterator elements = reader.childElements().iterator();
        while (elements.hasNext()) {
            Element4Sheet element = (Element4Sheet) elements.next();
            switch (element) {
                case filterColumn:
                    border(reader, dataFilter);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads one filterColumn and dispatches its child element to the matching criteria reader.
     */
    private void border(XmlParsing.XmlReader reader, AutoFilterManager dataFilter) throws XmlParsing.XmlException, SheetException {
        // A filterColumn without colId passes null to the handlers below.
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
     * Reads a customFilters element; isAnd joins the two criteria of each pair.
     */
    private void childElements(AutoFilterRecord autoFilter, XmlParsing.XmlReader reader) throws XmlParsing.XmlException, SheetException {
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
                                // The operator code from Int32 is shifted up by one, so a 0 in a
                                // slot only ever means no operator.
                                operators[count] = Int32(reader.getText()) + 1;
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
        // With a single customFilter, the second slot is passed as operator 0 and a null value.
        if (count == 1) {
            autoFilter.initializeCustomFilter(operators[0], operators[1], values[0], values[1], isAnd);
        }
    }

    /**
     * Reads a filters element: an optional blank criterion plus listed values.
     */
    private void clear(AutoFilterRecord autoFilter, XmlParsing.XmlReader reader) throws XmlParsing.XmlException, SheetException {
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
                                // Values are collected two at a time; an odd one left over is
                                // flushed after the loop.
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
     * Reads a top10 element into the given filter record.
     */
    private void color(AutoFilterRecord autoFilter, XmlParsing.XmlReader reader) throws XmlParsing.XmlException, SheetException {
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
        // filterVal is passed as text, so 5 becomes "5.0", and an absent filterVal becomes "0.0".
        // val is truncated to an int, so 10.9 becomes 10. top defaults to true.
        autoFilter.initializeTop10Filter(String.valueOf(filterValue), isTop, isPercent, (int) value);
    }
}
