package app.sheet;

import app.richtext.Color2;
import app.richtext.Font;

import ooxml.opc.DomUtil;

import sheet.core.FileException;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.NumberFormatSpec;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.StringParser;
import pivot.PivotCacheDefinitionReader;
import xml.binding.NamespaceContext;
import xml.binding.XmlException;
import xml.binding.XmlReader;
import xml.binding.XmlReaderFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.w3c.dom.Document;

// Reads the style sheet of a workbook: colours, fonts, fills, borders and cell formats.
public class StyleReader extends XlsxReaderBase {
    private static final String SPREAD_SHEET_NS_URI
            = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    private static final String RELATIONSHIPS_NS_URI
            = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final String MARKUP_COMPATIBILITY_NS_URI
            = "http://schemas.openxmlformats.org/markup-compatibility/2006";

    private Document document = null;

    private ArrayList fontList;
    private ArrayList fillList;
    private ArrayList borderList;
    private ArrayList cellFormats;

    private ArrayList flags;
    private HashMap numFmtCodes;

    private ThemePalette themePalette = new ThemePalette();
    private HashMap styleIdMap;

    private int count;
    private Hashtable table;
    private PivotCacheDefinitionReader pivotCacheReader;
    private ArrayFormulaInfo[] arrayFormulas;

    /**
     * 从xml文件中读取所有font, fill, border和format.
     */
    private void readStyles() {
        try {
            InputStream inputStream = LocalizedInstances.GetPart("/xl/styles.xml");
            XmlReaderFactory xmlReaderFactory = new XmlReaderFactory();
            NamespaceContext namespaceCtx = new NamespaceContext(
                    SPREAD_SHEET_NS_URI);
            namespaceCtx.add("r", RELATIONSHIPS_NS_URI);
            namespaceCtx.add("mc", MARKUP_COMPATIBILITY_NS_URI);
            XmlReader xmlReader = xmlReaderFactory.createXMLReader(namespaceCtx,
                    Element4Style.class, Attribute4Style.class, inputStream);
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
                    LocaleFactory.getBook().getPalette().setRGB(index, (int) rgb);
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
            numFmtCodes.put(id, formatCode);
            int nId = -1;
            try {
                nId = Integer.parseInt(id);
            } // 如果id不是数字则解析失败，nId保持为-1
            catch (Exception e) {

            }
            if (nId != -1) {
                Workbook book = LocaleFactory.bookImpl();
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
            font.m_name = "Arial";
            readFontElement(parentReader.getSubReader(null,
                    Element4Sheet.class, Attribute4Sheet.class), font);
            fontList.add(font);
        }
        if (fontList.size() >= 1) {
            Font font = (Font) fontList.get(0);
            LocaleFactory.setDefaultFont(font.m_name, font.m_nHeight);
        }
    }

    /*
     * Read all fills from xml, add it to fillList. these fills will be used in
     * readCellFormat
     */
    private void readFills(XmlReader parentReader) throws XmlException {
        for (Element4Style element : (Iterable<Element4Style>) parentReader
                .childElements(Element4Style.fill)) {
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
                                    fillPatternData.foreground = readColorElement(parentReader
                                            .getSubReader(null,
                                                    Element4Sheet.class,
                                                    Attribute4Sheet.class));
                                    break;

                                case bgColor:
                                    fillPatternData.background = readColorElement(parentReader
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
        for (Element4Style element : (Iterable<Element4Style>) parentReader
                .childElements(Element4Style.stop)) {
            for (Element4Style element2 : (Iterable<Element4Style>) parentReader
                    .childElements(Element4Style.color)) {
                list.add(readColorElement(parentReader.getSubReader(null,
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
        fillPatternData.foreground = (Color2) list.get(0);
        fillPatternData.background = (Color2) list.get(1);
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

    private void readBorderSide(XmlReader parentReader, BordersData bd,
                                int side) throws XmlException {
        String value = DomUtil
                .getAttribute(parentReader, Attribute4Style.style);
        if (value != null) {
            if (!value.equalsIgnoreCase("none")) {
                bd.BorderStyle[side] = stringToBorderStyle(value);
            }

        }
        for (Element4Style element : (Iterable<Element4Style>) parentReader
                .childElements(Element4Style.color)) {
            XmlReader subReader = parentReader.getSubReader(null,
                    Element4Sheet.class, Attribute4Sheet.class);
            bd.BorderColorIndex[side] = readColorElement(subReader);
        }
    }

    private void readDiagonalBorder(XmlReader parentReader, BordersData bd,
                                    boolean bDiagonalUp, boolean bDiagonalDown) throws XmlException {
        int nSideIndex = 4;
        String value = DomUtil
                .getAttribute(parentReader, Attribute4Style.style);
        if (value != null) {
            if (!value.equalsIgnoreCase("none")) {
                bd.BorderStyle[nSideIndex] = stringToBorderStyle(value);
            }

        }
        for (Element4Style element : (Iterable<Element4Style>) parentReader
                .childElements(Element4Style.color)) {
            XmlReader subReader = parentReader.getSubReader(null,
                    Element4Sheet.class, Attribute4Sheet.class);
            bd.BorderColorIndex[4] = readColorElement(subReader);
        }
        // set to object
        bd.m_bDiagonalUp = bDiagonalUp;
        bd.m_bDiagonalDown = bDiagonalDown;
    }

    /*
     * 读取cellFormat定义，每个xf标签是一个cellFormat
     */
    private void readCellFormats(XmlReader parentReader) throws SheetException, XmlException {
        Workbook book = LocaleFactory.bookImpl();
        for (Element4Style element : (Iterable<Element4Style>) parentReader.childElements(Element4Style.xf)) {
            CellFormat csEntry = new CellFormat();
            csEntry.m_eVAlignment = 2;
            csEntry.setFont(book.getFont(0));
            csEntry.assignValueFormat(book.getValueFormat(0));
            csEntry.setValidationRule(book.getValidationRule(0));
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
        Workbook book = LocaleFactory.bookImpl();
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
            Font font = book.newFont((Font) fontList.get(index));
            cellFormat.setFont(font);
            if (font.getColor().getIndex() == 4) {
                cellFormat.m_font.setColor(new Color2(0));
            }
        }
        if (fillId != null) {
            int index = Integer.parseInt(fillId);
            FillPatternData fill = (FillPatternData) fillList.get(index);
            cellFormat.gradientStyle = fill.GradientStyle;
            cellFormat.gradientVar = fill.GradientVariant;
            cellFormat.setPattern(fill.pattern, fill.foreground, fill.background);
            cellFormat.m_bUsePattern = true;
        }
        if (borderId != null) {
            cellFormat.m_bUseBorder = true;
            LocaleFactory.bookImpl().getPalette();
            int index = Integer.parseInt(borderId);
            BordersData borders = (BordersData) borderList.get(index);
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
                    parentReader.getText();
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
            cellFormat.m_eOrientation = (short) toGradientVariant(Integer.parseInt(textRotation));
        }
        if (indent != null) {
            cellFormat.setIndent(Integer.parseInt(indent));
        }
        if (readingOrder != null) {
            cellFormat.m_eReadingOrder = (short) Integer.parseInt(readingOrder);
        }
    }

    public enum Attribute4Style {
        numFmtId,
        formatCode,
        count,
        diagonalDown,
        diagonalUp,
        outline,
        style,
        patternType,
        val,
        applyAlignment,
        applyBorder,
        applyFill,
        applyFont,
        applyNumberFormat,
        applyProtection,
        borderId,
        fillId,
        fontId,
        pivotButton,
        quotePrefix,
        xfId,
        name,
        builtinId,
        iLevel,
        hidden,
        customBuiltin,
        horizontal,
        indent,
        justifyLastLine,
        readingOrder,
        relativeIndent,
        shrinkToFit,
        textRotation,
        vertical,
        wrapText,
        locked,
        rgb,
        type,
        top,
        bottom,
        left,
        right,
        degree,
    }

    public enum Element4Style {
        styleSheet,
        numFmts,
        numFmt,
        borders,
        border,
        bottom,
        diagonal,
        left,
        right,
        top,
        color,
        fills,
        fill,
        patternFill,
        bgColor,
        fgColor,
        fonts,
        font,
        b,
        charset,
        condense,
        extend,
        family,
        name,
        i,
        outline,
        scheme,
        shadow,
        strike,
        sz,
        u,
        vertAlign,
        cellStyleXfs,
        xf,
        alignment,
        protection,
        cellStyles,
        cellStyle,
        cellXfs,
        colors,
        indexedColors,
        rgbColor,
        dxfs,
        dxf,
        extLst,
        rFont,
        gradientFill,
        stop,
    }
}
