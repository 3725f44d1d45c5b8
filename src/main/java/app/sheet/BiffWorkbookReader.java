package app.sheet;

import data.streams.SeekableInput;
import data.streams.StructuredStorage;

import app.drawing.Boundable;
import app.drawing.ClientShape;
import app.drawing.CommentShape;
import app.drawing.ShapeContainer;
import app.drawing.ShapeEventHandler;
import app.drawing.ShapeImpl;
import app.drawing.ShapeReader;
import app.drawing.ShapeRecordReader;
import app.filter.ComboBoxFilterHandler;
import app.hyperlink.HyperlinkReader;
import app.richtext.ColorValue;
import app.richtext.Font;
import app.richtext.RichText;

import sheet.core.FileException;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.NumberFormatSpec;
import sheet.core.StringParser;

import java.util.ArrayList;

/**
 * Reads a BIFF8 workbook stream: first the globals substream (fonts, number formats, cell
 * formats, sheets, shared strings, external references and defined names), then the substream of
 * each worksheet (rows, columns, cells, formulas, merged cells and window settings).
 */
public class BiffWorkbookReader extends BiffRecordReader implements ShapeReader {

  /**
   * The version word every BOF record must carry.
   */
  private static final int BIFF8 = 0x600;

  // record types
  private static final int EOF = 10;
  private static final int BOF = 2057;
  private static final int FILEPASS = 47;
  private static final int FONT = 49;
  private static final int FORMAT = 1054;
  private static final int XF = 224;
  private static final int BOUNDSHEET = 133;
  private static final int SST = 252;
  private static final int WINDOW1 = 61;
  private static final int EXTERNSHEET = 23;
  private static final int NAME = 24;
  private static final int SUPBOOK = 430;
  private static final int ROW = 520;
  private static final int COLINFO = 125;
  private static final int NUMBER = 515;
  private static final int RK = 638;
  private static final int MULRK = 189;
  private static final int LABELSST = 253;
  private static final int LABEL = 516;
  private static final int RSTRING = 214;
  private static final int BOOLERR = 517;
  private static final int BLANK = 513;
  private static final int MULBLANK = 190;
  private static final int FORMULA = 6;
  private static final int STRING = 519;
  private static final int SHRFMLA = 1212;
  private static final int ARRAY = 545;
  private static final int MERGECELLS = 229;
  private static final int WINDOW2 = 574;
  private static final int SCL = 160;
  private static final int DV = 446;

  /** Formula options: a cell formula, and one that is part of an array formula. */
  private static final int CELL_FORMULA = 0x2000;
  /**
   * ARRAY_FORMULA holds the CELL_FORMULA bit as well: 0x6000 is 0x2000 plus 0x4000.
   */
  private static final int ARRAY_FORMULA = 0x6000;

  final StructuredStorage storage;
  final SubReader subReader;
  private final SubReader hyperlinks;

  /**
   * A record type that is read as the continuation of the previous record in place of CONTINUE;
   * -1 when only CONTINUE records continue a record.
   */
  int continueRecordType = -1;

  private ExternalReferenceReader calcReader;
  private Sheet currentSheet;
  private int activeSheet;

  // font records in file order; the file has no font 4, so that slot repeats font 0
  private final ArrayList fonts = new ArrayList();
  /**
   * Indexed by XF number: the nth XF record is entry n.
   */
  private final ArrayList cellFormats = new ArrayList();
  /**
   * Indexed by the SST index of LABELSST records.
   */
  private final ArrayList sharedStrings = new ArrayList();
  /**
   * These four lists run in step, one entry per BOUNDSHEET record, at the sheet's index.
   */
  private final ArrayList sheetOffsets = new ArrayList();
  private final ArrayList sheetNames = new ArrayList();
  private final ArrayList sheetStates = new ArrayList();
  private final ArrayList sheetTypes = new ArrayList();

  public BiffWorkbookReader(Workbook wb, SeekableInput input, SubReader subReader, boolean isCompressed,
                            ReadOptions options, StructuredStorage storage, Object recoveryCookie) {
    super(wb, input, isCompressed, options, recoveryCookie);
    // The pivot tables and their caches are read by the pivot reader unless another is given.
    this.subReader = subReader != null ? subReader : new pivot.PivotTableReader(wb, this);
    this.storage = storage;
    // The hyperlink reader sees every sheet record before the switch in readSheet.
    this.hyperlinks = new HyperlinkReader(wb, this);
  }

  public Sheet getSheet() {
    return currentSheet;
  }

  public CalcEngine getCalcEngine() {
    return workbook.getCalcEngine();
  }

  public StructuredStorage getRootStorage() {
    return storage;
  }

  public ExternalReferenceReader getCalcReader() {
    return calcReader;
  }

  /**
   * Maps a color index read from a record to the application's index, as the style readers do.
   */
  public static int fixClr(int color, int def) {
    return StyleReader.fixClr(color, def);
  }

  /**
   * Reads the whole stream into the workbook.
   */
  public FileFormat readWorkbook() throws Exception {
    // The globals substream has type 5.
    readBOF(5);
    calcReader = workbook.getCalcEngine().getReader(workbook, (short) 5, false);
    // the cell formats read refer to validation rule 0, which the cleared book lacks until its
    // defaults are made
    if (workbook.getValidationRuleCount() < 1) {
      workbook.m_validationRules.growSize(1);
      workbook.m_validationRules.setObject(0, new FormulaRecord());
    }
    // The calc reader is released in finally, also when reading throws.
    try {
      readGlobals();

      int count = sheetNames.size();
      // At least one sheet, even when the file names none.
      workbook.setNumSheets(Math.max(count, 1));
      for (int i = 0; i < count; i++) {
        Sheet sheet = workbook.getSheetImpl(i);
        sheet.setAltSheetName((String) sheetNames.get(i), false, false);
        sheet.setHiddenState(((Integer) sheetStates.get(i)).shortValue());
      }
      // the references read in the globals bind to the sheets by the names just set
      calcReader.finishGlobals();
      for (int i = 0; i < count; i++) {
        int type = ((Integer) sheetTypes.get(i)).intValue();
        // Type 0 is read as a worksheet and 2 as a chart sheet; a sheet of any other type keeps
        // only its name and state.
        if (type != 0 && type != 2)
          continue;    // macro sheets are not read here
        currentSheet = workbook.getSheetImpl(i);
        // An absolute stream position from the BOUNDSHEET record.
        long position = ((Long) sheetOffsets.get(i)).longValue();
        stream.seek(position);
        if (encrypted) {
          // the key stream runs with the file position, so it is moved to the sheet's start
          cipher.reset();
          cipher.cycle((int) position);
        }
        if (type == 2) {
          readChartSheet(currentSheet);
          continue;
        }
        // A worksheet substream has type 0x10.
        readBOF(16);
        readSheet(currentSheet);
        calcReader.finishSheet(currentSheet);
      }
      // activeSheet comes from WINDOW1 and starts at 0; an index outside the sheets read is
      // ignored.
      if (activeSheet >= 0 && activeSheet < count)
        workbook.getHeadlessBookViewInfo().setActiveSheet(activeSheet);
      // the window settings read go to the views open on the book
      workbook.propagateViewInfo(workbook.getHeadlessBookViewInfo());
      hyperlinks.onBookFinished();
      if (subReader != null)
        subReader.onBookFinished();
      // getSheet returns the active sheet once reading ends.
      if (activeSheet >= 0 && activeSheet < workbook.getSheetCount())
        currentSheet = workbook.getSheetImpl(activeSheet);
      // the built-in number formats, fonts and cell formats the file left to the defaults
      workbook.onNewBook();
    }
    finally {
      workbook.getCalcEngine().release(calcReader);
      calcReader = null;
    }
    return FileFormat.EXCEL_97_WORKBOOK;
  }

  /** A chart sheet's substream is its chart's; the chart is the sheet's first shape. */
  private void readChartSheet(Sheet sheet) throws Exception {
    // A chart substream has type 0x20; setting offset to the record length marks the rest of the
    // BOF as read.
    readBOF(0x20);
    offset = m_nRecordLength;
    sheet.initChartSheet();
    ChartObject2 chart = new ChartObject2(sheet, new DrawingAnchor());
    new ChartBiffReader(chart, this, true).readChart();
    // The chart is added as shape 0 only when reading has not made it the sheet's own chart.
    if (sheet.getChartSheetFcChartImpl() != chart)
      sheet.getDrawingImpl().addShape(chart, 0);
  }

  /**
   * Reads a BOF record of the given substream type; only BIFF8 is accepted.
   */
  private void readBOF(int substreamType) throws Exception {
    // Every substream must open with BOF; a version other than BIFF8 or a wrong substream type
    // throws eInvalidFile.
    if (readRecord() != BOF)
      throwCorruptFile();
    int version = getWord();
    int type = getWord();
    if (version != BIFF8 || type != substreamType)
      throw new FileException(FileException.eInvalidFile);
  }

  private void readGlobals() throws Exception {
    while (true) {
      int type = readRecord();
      switch (type) {
      case EOF:
        return;
      case FILEPASS:
        readFilePass();
        break;
      case FONT:
        readFont();
        break;
      case FORMAT:
        readNumberFormat();
        break;
      case XF:
        readXF();
        break;
      case BOUNDSHEET:
        readBoundSheet();
        break;
      case SST:
        readSharedStrings();
        break;
      case WINDOW1:
        // The active sheet index comes after the first 10 bytes of WINDOW1.
        skip(10);
        activeSheet = getWord();
        break;
      case 146: {  // PALETTE: the colours of indexes 8 and up
        int count = getWord();
        // Each entry takes 4 bytes, the last of them unused; entry 0 sets index 8, entry 1 sets
        // index 9.
        for (int i = 0; i < count; i++) {
          int red = get();
          int green = get();
          int blue = get();
          get();
          workbook.getPalette().setRGB(8 + i, red, green, blue);
        }
        break;
      }
      case SUPBOOK:
        readSupBook();
        break;
      case EXTERNSHEET:
        readExternSheets();
        break;
      case NAME:
        readName();
        break;
      case 235: {  // MSODRAWINGGROUP: the pictures and shape ids of the book
        // The whole record counts as read; the drawing reader takes its bytes from m_buf.
        int start = offset;
        offset = m_nRecordLength;
        // While the group is read, further MSODRAWINGGROUP records count as its continuation;
        // resetting to -1 afterwards keeps other records from being taken as one.
        continueRecordType = 235;
        drawingReader = new ShapeRecordReader(this);
        drawingReader.read(workbook.getDrawingGroupImpl(), this, m_buf, start, m_nRecordLength);
        continueRecordType = -1;
        break;
      }
      case 213: // SXIDSTM: a pivot cache stream and the source records after it
        // Read with no sheet, since this comes in the globals.
        subReader.read(type, null);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Sets up decryption from the FILEPASS record; the cipher asks for the password when the
   * default one does not open the file, and refuses a wrong one.
   */
  private void readFilePass() throws Exception {
    // The start of the FILEPASS payload: a stream position of 1000 after a 54-byte record gives
    // 946.
    int dataPos = (int) stream.getPosition() - m_nRecordLength;
    cipher = new CipherState(workbook.getGroup(), dataPos, m_buf, offset,
        m_nRecordLength - offset, dataFormat);
    encrypted = true;
    // The password the cipher opened the file with is kept in the read results.
    workbook.readResults.openPassword = cipher.m_strPassword;
  }

  private void readFont() throws Exception {
    int height = getWord();
    int flags = getWord();
    int icv = getWord();
    int weight = getWord();
    int escapement = getWord();
    int underline = get();
    int family = get();
    int charSet = get();
    skip(1);
    MutableText name = readString(null, get());

    Font font = new Font(workbook.getGroup());
    font.m_name = name.toString();
    font.m_nHeight = height;
    font.m_bItalic = (flags & 0x2) != 0;
    font.m_bStrikeout = (flags & 0x8) != 0;
    font.m_bOutline = (flags & 0x10) != 0;
    font.m_bShadow = (flags & 0x20) != 0;
    // Weights of 700 and up count as bold.
    font.m_bBold = weight >= 700;
    // Escapement 1 is superscript, 2 subscript; any other value sets neither.
    font.m_bSuperscript = escapement == 1;
    font.m_bSubscript = escapement == 2;
    font.m_bUnderline = underline != 0;
    font.m_iUnderline = underline;
    font.m_iFamily = family;
    font.m_iCharSet = charSet;
    // 0x7FFF is the window text color, kept as index 0
    font.setColor(new ColorValue(icv == 0x7FFF ? 0 : fixClr(icv, 0)));

    // font index 4 is never written: its book slot stays reserved, so no font read lands there
    if (fonts.size() == 4) {
      // Reserves the book's slot 4 before the fifth FONT record is added.
      workbook.makeFont(4);
      // The list index then matches the file's font index: the fifth FONT record read becomes
      // index 5.
      fonts.add(fonts.get(0));
    }
    fonts.add(workbook.newFont(font));
  }

  private void readNumberFormat() throws Exception {
    int index = getWord();
    String text = readString();
    // Every format from 0 to index is made, so gaps below an index the file defines get defaults.
    for (int i = 0; i <= index; i++) {
      if (workbook.getValueFormat(i) == null)
        workbook.makeValueFormat(i, i, false);
    }
    NumberFormatSpec spec = workbook.getValueFormat(index);
    NumberFormatSettings settings = workbook.getGroup().getBasicLocaleInfo(1073741825);
    StringParser parser = new StringParser(workbook.getGroup(), new MutableText(text));
    // Text that does not parse is kept in m_cbBadFormat.
    if (!spec.parse(workbook.getGroup(), parser, null, settings))
      spec.m_cbBadFormat = new MutableText(text);
  }

  private void readXF() throws Exception {
    int fontIndex = getWord();
    int formatIndex = getWord();
    int prot = getWord();
    int align = getWord();
    int flags = getWord();
    int borderStyles = getWord();
    int borderColors = getWord();
    int colors = getInt();
    int fill = getWord();

    CellFormat format = new CellFormat();
    // Rule 0 always exists here; readWorkbook makes it before the globals are read.
    format.setValidationRule(workbook.getValidationRule(0));
    // A font index beyond the fonts read falls back to the book's font 0.
    if (fontIndex < fonts.size())
      format.setFont((Font) fonts.get(fontIndex));
    else
      format.setFont(workbook.getFont(0));
    // A format index the file never defined is made on demand.
    format.assignValueFormat(workbook.getValueFormat(formatIndex) != null
        ? workbook.getValueFormat(formatIndex) : workbook.makeValueFormat(formatIndex, formatIndex, false));

    format.m_bLocked = (prot & 0x1) != 0;
    format.m_bHidden = (prot & 0x2) != 0;
    format.styleFormat = (prot & 0x4) != 0;
    // Bits 4 to 15 hold the parent XF; only a cell XF takes one, and only a parent already read.
    int parent = (prot >>> 4) & 0xFFF;
    if (!format.styleFormat && parent < cellFormats.size())
      format.baseFormat = (CellFormat) cellFormats.get(parent);

    format.setHorizontalAlignment((short) (align & 0x7));
    format.m_bWrap = (align & 0x8) != 0;
    format.m_eVAlignment = (short) ((align >>> 4) & 0x7);
    int rotation = (align >>> 8) & 0xFF;
    // 255 is stored as 91; 91 to 180 become -1 to -90, so 135 gives -45; 0 to 90 are kept.
    if (rotation == 0xFF)
      format.m_eOrientation = 91;
    else if (rotation > 90)
      format.m_eOrientation = (short) (90 - rotation);
    else
      format.m_eOrientation = (short) rotation;

    format.setIndent(flags & 0xF);
    format.m_bShrinkToFit = (flags & 0x10) != 0;
    format.m_eReadingOrder = (short) ((flags >>> 6) & 0x3);
    // Bits 10 to 15 tell which attribute groups this XF sets.
    format.m_bUseFormat = (flags & (1 << 10)) != 0;
    format.m_bUseFont = (flags & (1 << 11)) != 0;
    format.m_bUseAlignmentAndWrap = (flags & (1 << 12)) != 0;
    format.m_bUseBorder = (flags & (1 << 13)) != 0;
    format.m_bUsePattern = (flags & (1 << 14)) != 0;
    format.m_bUseLockedAndHidden = (flags & (1 << 15)) != 0;

    // Four bits per edge: left, right, top, bottom from the low bits up.
    format.m_border.m_nLeftStyle = (byte) (borderStyles & 0xF);
    format.m_border.m_nRightStyle = (byte) ((borderStyles >>> 4) & 0xF);
    format.m_border.m_nTopStyle = (byte) ((borderStyles >>> 8) & 0xF);
    format.m_border.m_nBottomStyle = (byte) ((borderStyles >>> 12) & 0xF);
    // Border colours take 7 bits each.
    format.m_border.m_nLeftColor = new ColorValue(fixClr(borderColors & 0x7F, 0));
    format.m_border.m_nRightColor = new ColorValue(fixClr((borderColors >>> 7) & 0x7F, 0));
    format.m_border.m_bDiagonalDown = (borderColors & 0x4000) != 0;
    format.m_border.m_bDiagonalUp = (borderColors & 0x8000) != 0;
    format.m_border.m_nTopColor = new ColorValue(fixClr(colors & 0x7F, 0));
    format.m_border.m_nBottomColor = new ColorValue(fixClr((colors >>> 7) & 0x7F, 0));
    format.m_border.m_nDiagonalColor = new ColorValue(fixClr((colors >>> 14) & 0x7F, 0));
    format.m_border.m_nDiagonalStyle = (byte) ((colors >>> 21) & 0xF);
    format.m_bExtXF = (colors & (1 << 25)) != 0;

    // The pattern is bits 26 to 31 of the colour word.
    int pattern = (colors >>> 26) & 0x3F;
    int foreground = fixClr(fill & 0x7F, 64);
    int background = fixClr((fill >>> 7) & 0x7F, 65);
    format.setPattern(pattern, new ColorValue(foreground), new ColorValue(background));

    // Added last, so the list position equals the XF index.
    cellFormats.add(workbook.newFormat(format));
  }

  private void readBoundSheet() throws Exception {
    // Masked as unsigned: 0xFFFFFFFF gives 4294967295, not -1.
    long position = getInt() & 0xFFFFFFFFL;
    // Only the low 2 bits are kept as the hidden state.
    int state = get() & 0x3;
    int type = get();
    MutableText name = readString(null, get());
    sheetOffsets.add(Long.valueOf(position));
    sheetStates.add(Integer.valueOf(state));
    sheetTypes.add(Integer.valueOf(type));
    sheetNames.add(name.toString());
  }

  /**
   * Reads the shared string table; strings run on across CONTINUE records.
   */
  private void readSharedStrings() throws Exception {
    // The total count of references is not needed; only unique strings are stored.
    getInt();    // total count of references
    int unique = getInt();
    for (int i = 0; i < unique; i++) {
      // Each string has a 16-bit length; readString follows it across CONTINUE records.
      MutableText text = readString(null, getWord());
      sharedStrings.add(text);
    }
  }

  private void readSupBook() throws Exception {
    int sheetCount = getWord();
    int cch = getWord();
    // These two values stand in place of a name length: 0x0401 passes the sheet names read so far,
    // 0x3A01 passes none.
    if (cch == 0x0401) {
      String[] names = new String[sheetNames.size()];
      sheetNames.toArray(names);
      calcReader.readSupBook(true, false, null, names);
    }
    else if (cch == 0x3A01) {
      calcReader.readSupBook(false, true, null, null);
    }
    else {
      // Otherwise cch is the length of the encoded book path, and sheetCount sheet names follow.
      String link = readString(cch);
      String[] names = new String[sheetCount];
      for (int i = 0; i < sheetCount; i++)
        names[i] = readString();
      calcReader.readSupBook(false, false, decodePath(link), names);
    }
  }

  /** The book path of a SUPBOOK, its drive, root, directory and parent marks turned back into text. */
  private static String decodePath(String link) {
    // An empty link, or one whose first char is above 1, is kept as it is; a leading 0 or 1 is
    // dropped.
    if (link.isEmpty() || link.charAt(0) > 1)
      return link;
    StringBuilder path = new StringBuilder();
    for (int i = 1; i < link.length(); i++) {
      char c = link.charAt(i);
      // Char 1 then '@' gives two backslashes; char 1 then a letter gives a drive, so 1, 'C' gives
      // "C:\"; a final char 1 is kept as it is.
      if (c == 1 && i + 1 < link.length())
        path.append(link.charAt(++i) == '@' ? "\\\\" : link.charAt(i) + ":\\");
      else if (c == 2 || c == 3)
        path.append('\\');
      else if (c == 4)
        path.append("..\\");
      else if (c == 5 && i + 1 < link.length()) {
        // A counted run: 5, 3, 'a', 'b', 'c' gives "abc"; a count past the end is cut at the
        // link's end.
        int end = Math.min(link.length(), i + 2 + link.charAt(i + 1));
        path.append(link, i + 2, end);
        i = end - 1;
      }
      else
        path.append(c);
    }
    return path.toString();
  }

  private void readExternSheets() throws Exception {
    int count = getWord();
    for (int i = 0; i < count; i++) {
      int supBook = getWord();
      // The sheet indexes are read signed, unlike the SUPBOOK index.
      int first = getShort();
      int last = getShort();
      // The count and position go with each entry, so the reader can size its table on the first.
      calcReader.readExternSheet(count, i, supBook, first, last);
    }
  }

  /**
   * Reads a defined name: its flags, sheet scope, name text and formula.
   */
  private void readName() throws Exception {
    int flags = getWord();
    get();    // keyboard shortcut
    int cch = get();
    int cce = getWord();
    skip(2);
    int itab = getWord();
    skip(4);
    MutableText text = readString(null, cch);
    String name = text.toString();
    // A built-in name is one code char, turned into its name; codes above 13 stay as the char.
    if ((flags & 0x20) != 0 && name.length() == 1)
      name = builtInName(name.charAt(0));

    // the globals are read before the sheets are made; a name scoped to a later sheet makes them
    if (itab > workbook.getSheetCount() && itab <= sheetNames.size())
      workbook.setNumSheets(sheetNames.size());
    // itab is 1-based and 0 means book scope: itab 3 scopes the name to sheet index 2.
    Sheet scope = itab > 0 && itab <= workbook.getSheetCount() ? workbook.getSheetImpl(itab - 1) : null;
    ResolvableFormula formula = null;
    if (cce > 0) {
      // The formula is parsed in place; getEndPos then moves past its tokens and the data after
      // them.
      formula = calcReader.readFormula(m_buf, offset, cce, bytesLeft(), scope, 0, 0, 0);
      offset = calcReader.getEndPos();
    }

    DefinedName definedName = new DefinedName(workbook);
    definedName.initName(name, false);
    definedName.m_sheet = scope;
    if (formula != null)
      definedName.setFormula(formula);
    definedName.setHidden((flags & 0x1) != 0);
    definedName.setFunction((flags & 0x2) != 0);
    definedName.setProc((flags & 0x8) != 0);
    definedName.setBuiltIn((flags & 0x20) != 0);
    // The function group is bits 6 to 11.
    definedName.setFunctionGroup((flags >>> 6) & 0x3F);
    workbook.definedNames.add(definedName);
  }

  private static String builtInName(char code) {
    switch (code) {
    case 0: return "Consolidate_Area";
    case 1: return "Auto_Open";
    case 2: return "Auto_Close";
    case 3: return "Extract";
    case 4: return "Database";
    case 5: return "Criteria";
    case 6: return "Print_Area";
    case 7: return "Print_Titles";
    case 8: return "Recorder";
    case 9: return "Data_Form";
    case 10: return "Auto_Activate";
    case 11: return "Auto_Deactivate";
    case 12: return "Sheet_Title";
    case 13: return "_FilterDatabase";
    default: return String.valueOf(code);
    }
  }

  /**
   * Reads the records of one worksheet up to its EOF.
   */
  private void readSheet(Sheet sheet) throws Exception {
    // Only the FORMULA just before a STRING receives it: each FORMULA replaces this, with null
    // unless its result is text.
    SheetCell pendingStringCell = null;
    while (true) {
      int type = readRecord();
      // A record the hyperlink or pivot reader takes is not read again here.
      if (hyperlinks.read(type, sheet) || subReader != null && subReader.read(type, sheet))
        continue;
      switch (type) {
      case EOF:
        return;
      case ROW:
        readRowInfo(sheet);
        break;
      case COLINFO:
        readColInfo(sheet);
        break;
      case NUMBER: {
        int row = getWord();
        int col = getWord();
        SheetCell cell = newCell(sheet, row, col, getWord());
        cell.setValue(getDouble());
        break;
      }
      case RK: {
        int row = getWord();
        int col = getWord();
        SheetCell cell = newCell(sheet, row, col, getWord());
        cell.setValue(getRK());
        break;
      }
      case MULRK: {
        // With two entries the payload is 4 + 2 × 6 + 2 = 18; after both, 2 bytes remain and the
        // loop stops.
        int row = getWord();
        int col = getWord();
        // each entry is an XF index and an RK value; the last column closes the record
        while (bytesLeft() > 2) {
          SheetCell cell = newCell(sheet, row, col++, getWord());
          cell.setValue(getRK());
        }
        break;
      }
      case LABELSST: {
        int row = getWord();
        int col = getWord();
        SheetCell cell = newCell(sheet, row, col, getWord());
        // An SST index beyond the table throws IndexOutOfBoundsException.
        setText(cell, (MutableText) sharedStrings.get(getInt()));
        break;
      }
      case LABEL:
      case RSTRING: {
        int row = getWord();
        int col = getWord();
        SheetCell cell = newCell(sheet, row, col, getWord());
        setText(cell, readString(null, getWord()));
        break;
      }
      case BOOLERR: {
        int row = getWord();
        int col = getWord();
        SheetCell cell = newCell(sheet, row, col, getWord());
        int value = get();
        // The second byte tells an error code (non-zero) from a boolean (zero).
        if (get() != 0)
          setErrorCode(cell, (byte) value);
        else
          cell.setValue(value != 0);
        break;
      }
      case BLANK: {
        int row = getWord();
        int col = getWord();
        newCell(sheet, row, col, getWord());
        break;
      }
      case MULBLANK: {
        int row = getWord();
        int col = getWord();
        // MULBLANK entries are XF indexes only, 2 bytes each, with the last column after them.
        while (bytesLeft() > 2)
          newCell(sheet, row, col++, getWord());
        break;
      }
      case FORMULA:
        pendingStringCell = readFormulaCell(sheet);
        break;
      case STRING:
        // A STRING with no pending formula cell is skipped.
        if (pendingStringCell != null)
          setText(pendingStringCell, readString(null, getWord()));
        pendingStringCell = null;
        break;
      case SHRFMLA:
        readSharedFormula(sheet);
        break;
      case ARRAY:
        readArrayFormula(sheet);
        break;
      case MERGECELLS: {
        int count = getWord();
        for (int i = 0; i < count; i++) {
          int row1 = getWord();
          int row2 = getWord();
          int col1 = getWord();
          int col2 = getWord();
          // The file gives rows before columns; the call takes the top-left corner first.
          sheet.mergeCellsDirect(row1, col1, row2, col2, false);
        }
        break;
      }
      case 432:  // CONDFMT, with the CF records of its rules after it
        readConditionalFormats(sheet);
        break;
      case 157:  // AUTOFILTERINFO: the filters of the _FilterDatabase range, one a column
        sheet.getDataFilter().createAutoFilters(getWord());
        break;
      case 158:  // AUTOFILTER: the criteria of one column
        sheet.getDataFilter().read(this);
        break;
      case DV: {
        DataValidation validation = new DataValidation(sheet);
        validation.ParseStructure(this);
        sheet.addValidation(validation);
        break;
      }
      case WINDOW2:
        readSheetView(workbook, sheet);
        break;
      case SCL:
        readZoom(sheet);
        break;
      case 20:    // HEADER
      case 21:    // FOOTER
      case 38:    // LEFTMARGIN
      case 39:    // RIGHTMARGIN
      case 40:    // TOPMARGIN
      case 41:    // BOTTOMMARGIN
      case 42:    // PRINTHEADERS
      case 43:    // PRINTGRIDLINES
      case 129:   // WSBOOL
      case 131:   // HCENTER
      case 132:   // VCENTER
      case 161:   // SETUP
      case 26:    // VERTICALPAGEBREAKS
      case 27:    // HORIZONTALPAGEBREAKS
        readPageSetup(sheet, type);
        break;
      case 12:    // CALCCOUNT
        workbook.m_nMaxIterations = getWord();
        break;
      case 17:    // ITERATION
        workbook.m_bIteration = getWord() != 0;
        break;
      case 16:    // DELTA
        workbook.m_nMaxChange = getDouble();
        break;
      case 65:    // PANE
        readPane(sheet);
        break;
      case 18:    // PROTECT
        if (getWord() != 0)
          sheet.dirty = true;
        break;
      case 19:    // PASSWORD
        // The cast keeps the 16-bit hash as it is.
        sheet.passwordHash = (short) getWord();
        break;
      case 2151:  // FEATHEADR: the protection flags when its feature is the sheet's protection
        skip(10);    // the rest of the header after the record type
        if (getWord() == 2) {
          skip(5);
          sheet.protectionFlags = getInt();
          sheet.protectionFlagSet = true;
        }
        break;
      case 2146:  // SHEETEXT: the tab colour
        skip(14);
        // Only the low 7 bits are taken as the colour index.
        sheet.setSheetTabColor(fixClr(getInt() & 0x7F, 0));
        break;
      case 28: {  // NOTE: the cell, visibility and author of a comment shape read before
        int row = getWord();
        int col = getWord();
        int flags = getWord();
        int objectId = getWord();
        String author = readString();
        ShapeDrawing drawing = sheet.getDrawingImpl();
        // The note is matched by shape id against comment shapes already read; a note with no
        // match changes nothing.
        for (int i = 0; drawing != null && i < drawing.getShapeCount(); i++) {
          ShapeImpl shape = drawing.getShapeImpl(i);
          if (shape instanceof CommentShape && shape.m_cd != null && shape.m_cd.shapeId == objectId) {
            CommentShape note = (CommentShape) shape;
            note.setRow((short) row);
            note.setCol((short) col);
            note.setAuthor(author);
            note.visibility = (flags & 0x2) != 0;
          }
        }
        break;
      }
      case 236: {  // MSODRAWING: the sheet's shapes; their OBJ and TXO records follow in turn
        int start = offset;
        // As with the drawing group: the record counts as read, and records of this type continue
        // it while the drawing is read.
        offset = m_nRecordLength;
        continueRecordType = 236;
        ShapeDrawing drawing = (ShapeDrawing) getDrawingReader().readDrawing(sheet, sheet.getDrawingClient(),
            m_buf, start, m_nRecordLength);
        sheet.setDrawing(drawing, this);
        // the shapes read enter the sheet's index of shapes once the drawing is the sheet's
        for (int i = 0; i < drawing.getShapeCount(); i++)
          if (drawing.getShapeImpl(i).m_cd != null)
            sheet.getDrawingClient().onAddShape(drawing.getShapeImpl(i));
        continueRecordType = -1;
        break;
      }
      default:
        break;
      }
    }
  }

  private CellFormat getCellFormat(int xf) {
    // An XF index outside those read gives the book's format 0.
    if (xf >= 0 && xf < cellFormats.size())
      return (CellFormat) cellFormats.get(xf);
    return workbook.getFormat(0);
  }

  /** The font of a font index in the file, as a chart's font record gives it. */
  Font getFileFont(int index) {
    // A font index beyond those read is made by the book.
    return index < fonts.size() ? (Font) fonts.get(index) : workbook.makeFont(index);
  }

  private SheetCell newCell(Sheet sheet, int row, int col, int xf) {
    SheetCell cell = new SheetCell(sheet, getCellFormat(xf));
    putCell(sheet, row, col, cell);
    return cell;
  }

  private static void putCell(Sheet sheet, int row, int col, SheetCell cell) {
    Row cells = sheet.initRow(row);
    // The row is grown first so that setCell has room at col.
    cells.growCells(col);
    cells.setCell(col, cell);
  }

  /**
   * Sets an error value given by its code in the file: #NULL!, #DIV/0!, #VALUE!, #REF!, #NAME?,
   * #NUM! and #N/A in that order.
   */
  private static void setErrorCode(SheetCell cell, byte code) {
    // Codes 0x00 to 0x24 map to 1 to 6; any other code, 0x2A among them, gives 7.
    switch (code) {
    case 0x00: cell.setError((short) 1); break;
    case 0x07: cell.setError((short) 2); break;
    case 0x0F: cell.setError((short) 3); break;
    case 0x17: cell.setError((short) 4); break;
    case 0x1D: cell.setError((short) 5); break;
    case 0x24: cell.setError((short) 6); break;
    default: cell.setError((short) 7); break;
    }
  }

  private static void setText(SheetCell cell, MutableText text) {
    // Rich text keeps its runs; plain text is set as a value.
    if (text instanceof RichText)
      cell.setMFCharBuffer((RichText) text);
    else
      cell.setValue(text);
  }

  /**
   * Reads a FORMULA record. The cached result is kept on the cell; a string result follows in a
   * STRING record, so the cell is returned to receive it.
   */
  private SheetCell readFormulaCell(Sheet sheet) throws Exception {
    int row = getWord();
    int col = getWord();
    int xf = getWord();
    byte[] result = new byte[8];
    get(result, 0, 8);
    int flags = getWord();
    skip(4);
    int cce = getWord();

    SheetCell cell;
    int token = m_buf[offset];
    // The first token is looked at without moving the position.
    if (cce == 5 && (token == 1 || token == 2)) {
      // a PtgExp or PtgTbl: the cell belongs to the shared or array formula that the following
      // SHRFMLA or ARRAY record sets up, or already set up for this cell
      skip(cce);
      Row cells = sheet.getRow(row);
      // A formula cell already there keeps its formula and takes this XF; otherwise a placeholder
      // carries the XF until SHRFMLA or ARRAY replaces it and keeps its format.
      cell = cells != null && col < cells.getColCount() ? cells.getCell(col) : null;
      if (cell != null && cell.isFormula())
        cell.setFormat(getCellFormat(xf));
      else
        cell = newCell(sheet, row, col, xf);
    }
    else {
      ResolvableFormula formula = readFormula(sheet, row, col, offset, cce, bytesLeft(), CELL_FORMULA);
      cell = workbook.getCalcEngine().getFormulaCell(sheet, getCellFormat(xf), row, col, formula);
      putCell(sheet, row, col, cell);
    }

    // an 0xFFFF marker in the last two bytes tells a non-numeric result
    if ((result[6] & 0xFF) == 0xFF && (result[7] & 0xFF) == 0xFF) {
      // Type 0 is text, 1 boolean, 2 error; any other type leaves no cached value.
      switch (result[0]) {
      case 0:
        // Only a text result returns the cell, so the next STRING can set it.
        return cell;    // the text follows in a STRING record
      case 1:
        cell.setValue(result[2] != 0);
        break;
      case 2:
        setErrorCode(cell, result[2]);
        break;
      default:
        break;
      }
    }
    else {
      long bits = 0;
      // Little-endian IEEE bits: bytes 0, 0, 0, 0, 0, 0, 0xF0, 0x3F give 0x3FF0000000000000, which
      // is 1.0.
      for (int i = 7; i >= 0; i--)
        bits = (bits << 8) | (result[i] & 0xFF);
      cell.setValue(Double.longBitsToDouble(bits));
    }
    // Null clears any pending STRING target in readSheet.
    return null;
  }

  private void readSharedFormula(Sheet sheet) throws Exception {
    int row1 = getWord();
    int row2 = getWord();
    // Columns are one byte each here, unlike the two-byte rows.
    int col1 = get();
    int col2 = get();
    skip(2);
    int cce = getWord();
    // Every cell parses the same bytes from start, each at its own row and column.
    int start = offset;
    for (int row = row1; row <= row2; row++) {
      for (int col = col1; col <= col2; col++) {
        ResolvableFormula formula = readFormula(sheet, row, col, start, cce, m_nRecordLength - start, 0);
        Row cells = sheet.getRow(row);
        SheetCell old = cells != null && col < cells.getColCount() ? cells.getCell(col) : null;
        // The placeholder FORMULA cell gives the format; without one, the book's format 0.
        SheetCell cell = workbook.getCalcEngine().getFormulaCell(sheet,
            old != null ? old.getFormat() : workbook.getFormat(0), row, col, formula);
        cell.setSharedFormula();
        putCell(sheet, row, col, cell);
      }
    }
  }

  private void readArrayFormula(Sheet sheet) throws Exception {
    int row1 = getWord();
    int row2 = getWord();
    int col1 = get();
    int col2 = get();
    skip(6);
    int cce = getWord();
    // One formula object is shared by every cell of the range.
    ResolvableFormula formula = readFormula(sheet, row1, col1, offset, cce, bytesLeft(), ARRAY_FORMULA);
    formula.setArrayRange(workbook.getCalcEngine(), row1, col1, row2, col2);
    for (int row = row1; row <= row2; row++) {
      for (int col = col1; col <= col2; col++) {
        Row cells = sheet.getRow(row);
        SheetCell old = cells != null && col < cells.getColCount() ? cells.getCell(col) : null;
        SheetCell cell = workbook.getCalcEngine().getFormulaCell(sheet,
            old != null ? old.getFormat() : workbook.getFormat(0), row, col, formula);
        putCell(sheet, row, col, cell);
      }
    }
  }

  /**
   * Parses cce bytes of formula tokens starting at start of the current record, with the data
   * that follows them; the record position is left where it was. No tokens give no formula.
   */
  public ResolvableFormula readFormula(Sheet sheet, int row, int col, int start, int cce, int dataLength, int options)
      throws FileException {
    // Callers may pass cce 0 and get null, as the second formula of a conditional rule does.
    if (cce == 0)
      return null;
    return calcReader.readFormula(m_buf, start, cce, dataLength, sheet, row, col, options);
  }

  private void readRowInfo(Sheet sheet) throws Exception {
    int row = getWord();
    skip(4);    // first and last column
    int height = getWord();
    skip(4);
    int flags = getInt();
    // The low 3 bits are the outline level; bit 0x80 says bits 16 to 27 hold the row's XF.
    int outlineLevel = flags & 0x7;
    boolean hidden = (flags & 0x20) != 0;
    boolean customHeight = (flags & 0x40) != 0;
    CellFormat format = (flags & 0x80) != 0 ? getCellFormat((flags >>> 16) & 0xFFF) : null;
    // The row exists afterwards even when it keeps the defaults.
    sheet.initRow(row);
    // Row settings are stored only when something differs from the default; bit 15 of the height
    // is cleared, so 0x8120 gives 288 twips.
    if (customHeight || hidden || format != null || outlineLevel != 0)
      sheet.setRowInfo(row, row, false, !customHeight, height & 0x7FFF,
          format != null ? format : workbook.getDefaultFormat(), outlineLevel, false, hidden);
  }

  private void readColInfo(Sheet sheet) throws Exception {
    int first = getWord();
    // The last column is clamped to 255: 256 gives 255. Each column range gets its own copy of the
    // format.
    int last = getWord();
    int width = getWord();
    int xf = getWord();
    int flags = getWord();
    // width, format, outline level, collapsed and hidden, as the package readers set them
    sheet.setColFormat(first, Math.min(last, 255), false, width, workbook.newFormat(getCellFormat(xf)),
        (flags >> 8) & 0x7, (flags & 0x1000) != 0, (flags & 0x1) != 0);
  }

  /**
   * Reads a differential format, as writeCustomFormat of the writer lays it out: three bytes of
   * "not defined" flags, a byte telling which blocks follow, then the number format, font,
   * alignment, border, pattern and protection blocks that are present.
   */
  public void readCustomFormat(CellStyle format) throws Exception {
    int alignFlags = get();
    int borderFlags = get();
    int patternFlags = get();
    int blocks = get();
    // Bit 0 of this word says the number format block holds its own format text.
    boolean customNumberFormat = (getWord() & 0x1) != 0;

    // A set bit means not defined, so each flag is inverted.
    format.setIsHAlignDefined((alignFlags & 0x1) == 0);
    format.setIsVAlignDefined((alignFlags & 0x2) == 0);
    format.setIsWrapDefined((alignFlags & 0x4) == 0);
    format.setIsRotateDefined((alignFlags & 0x8) == 0);
    format.setIsJustifyDefined((alignFlags & 0x10) == 0);
    format.setIsIndentDefined((alignFlags & 0x20) == 0);
    format.setIsShrinkToFitDefined((alignFlags & 0x40) == 0);
    format.setIsLockedDefined((borderFlags & 0x1) == 0);
    format.setIsHiddenDefined((borderFlags & 0x2) == 0);
    format.setIsLeftBorderDefined((borderFlags & 0x4) == 0);
    format.setIsRightBorderDefined((borderFlags & 0x8) == 0);
    format.setIsTopBorderDefined((borderFlags & 0x10) == 0);
    format.setIsBottomBorderDefined((borderFlags & 0x20) == 0);
    format.setIsFillPatternDefined((patternFlags & 0x1) == 0);
    format.setIsPatternBGDefined((patternFlags & 0x2) == 0);
    format.setIsPatternFGDefined((patternFlags & 0x4) == 0);

    // Block bits: 0x2 number format, 0x4 font, 0x8 alignment, 0x10 border, 0x20 pattern, 0x40
    // protection.
    if ((blocks & 0x2) != 0) {
      if (customNumberFormat) {
        getWord();    // size of the block
        String text = readString();
        NumberFormatSpec spec = new NumberFormatSpec();
        NumberFormatSettings settings = workbook.getGroup().getBasicLocaleInfo(1073741825);
        if (!spec.parse(workbook.getGroup(), new StringParser(workbook.getGroup(), new MutableText(text)), null, settings))
          spec.m_cbBadFormat = new MutableText(text);
        format.setValueFormat(workbook.newValueFormat(spec));
      }
      else {
        get();
        // The first byte is skipped; the second is the index of a format already in the book.
        int index = get();
        format.setValueFormat(workbook.getValueFormat(index));
      }
      format.setIsCustomValueFormat(customNumberFormat);
      format.setIsValueFormatDefined(true);
    }

    if ((blocks & 0x4) != 0) {
      skip(64);
      int height = getInt();
      int style = get();
      get();
      getWord();
      int weight = getWord();
      getWord();
      int underline = get();
      skip(3);
      int color = getInt();
      getInt();
      int notDefined = get();
      get();
      getWord();
      getInt();
      boolean underlineNotDefined = getInt() != 0;
      skip(18);

      format.setIsFontDefined(true);
      // A height of -1 means the size is not set.
      format.setIsFontSizeDefined(height != -1);
      if (height != -1)
        format.setFontSizeTwips(height);
      // One bit covers italic and bold together.
      boolean styleDefined = (notDefined & 0x2) == 0;
      format.setIsFontStyleDefined(styleDefined);
      format.setIsFontItalicDefined(styleDefined);
      format.setIsFontBoldDefined(styleDefined);
      format.setIsFontItalic((style & 0x2) != 0);
      format.setIsFontBold(weight >= 700);
      format.setIsFontStrikeoutDefined((notDefined & 0x80) == 0);
      format.setIsFontStrikeout((style & 0x80) != 0);
      format.setIsFontUnderlineDefined(!underlineNotDefined);
      format.setFontUnderline((short) underline);
      format.setIsFontColorDefined(color != -1);
      if (color != -1)
        format.setFontColor(new ColorValue(fixClr(color, 0)));
    }

    if ((blocks & 0x8) != 0) {
      int alignment = getWord();
      int indent = getWord();
      skip(4);
      format.setIsAlignDefined(true);
      format.setHAlignment(alignment & 0x7);
      format.setIsWrap((alignment & 0x8) != 0);
      format.setVAlignment((alignment >>> 4) & 0x7);
      format.setRotation((alignment >>> 8) & 0xFF);
      format.setIndent(indent & 0xF);
      format.setIsShrinkToFit((indent & 0x10) != 0);
    }

    if ((blocks & 0x10) != 0) {
      int styles = getWord();
      int colors = getWord();
      int moreColors = getInt();
      format.setIsBorderDefined(true);
      app.richtext.BorderStyle border = format.getBorder();
      border.m_nLeftStyle = (byte) (styles & 0xF);
      border.m_nRightStyle = (byte) ((styles >>> 4) & 0xF);
      border.m_nTopStyle = (byte) ((styles >>> 8) & 0xF);
      border.m_nBottomStyle = (byte) ((styles >>> 12) & 0xF);
      border.m_nLeftColor = new ColorValue(fixClr(colors & 0x7F, 0));
      border.m_nRightColor = new ColorValue(fixClr((colors >>> 7) & 0x7F, 0));
      border.m_bDiagonalDown = (colors & 0x4000) != 0;
      border.m_bDiagonalUp = (colors & 0x8000) != 0;
      border.m_nTopColor = new ColorValue(fixClr(moreColors & 0x7F, 0));
      border.m_nBottomColor = new ColorValue(fixClr((moreColors >>> 7) & 0x7F, 0));
      border.m_nDiagonalColor = new ColorValue(fixClr((moreColors >>> 14) & 0x7F, 0));
      border.m_nDiagonalStyle = (byte) ((moreColors >>> 21) & 0xF);
    }

    if ((blocks & 0x20) != 0) {
      // The pattern is the top 6 bits of the word.
      int pattern = getWord() >>> 10;
      int colors = getWord();
      // The pattern counts as defined unless all three pattern flags are set.
      format.setIsPatternDefined((patternFlags & 0x7) != 0x7);
      format.setFillPattern((byte) pattern);
      // the first color is the pattern's and the second its background, but a solid fill's own
      // color comes second; the rule's format takes the colors as values, from the palette
      boolean solid = pattern == 1;
      // Raw colours 1160 give low bits 8 and high bits 9: a solid fill takes 8 as background and 9
      // as foreground; other patterns take the reverse.
      int background = fixClr(solid ? colors & 0x7F : (colors >>> 7) & 0x7F, 1);
      int foreground = fixClr(solid ? (colors >>> 7) & 0x7F : colors & 0x7F, 0);
      // A solid fill keeps the flags set above (0x2 background, 0x4 foreground); other patterns
      // swap them.
      if (!solid) {
        format.setIsPatternFGDefined((patternFlags & 0x2) == 0);
        format.setIsPatternBGDefined((patternFlags & 0x4) == 0);
      }
      // Each colour is stored with its palette RGB and its index.
      format.setBGColor(new ColorValue(workbook.getPalette().getRGB(background), background));
      format.setFGColor(new ColorValue(workbook.getPalette().getRGB(foreground), foreground));
    }

    if ((blocks & 0x40) != 0) {
      int protection = getWord();
      format.setIsProtectDefined(true);
      format.setIsLocked((protection & 0x1) != 0);
      format.setIsHidden((protection & 0x2) != 0);
    }
  }

  /**
   * Reads a CONDFMT record and the CF records that follow it: each rule's type, operator,
   * differential format and formulas, set on the record's ranges. The formulas are read at A1, as
   * the writer writes them.
   */
  private void readConditionalFormats(Sheet sheet) throws Exception {
    int count = getWord();
    skip(10);    // recalculation flag and bounds
    CellRange2[] areas = new CellRange2[getWord()];
    for (int i = 0; i < areas.length; i++) {
      int row1 = getWord();
      int row2 = getWord();
      int col1 = getWord();
      int col2 = getWord();
      areas[i] = new CellRange2(row1, col1, row2, col2);
    }
    ConditionalRule2[] rules = new ConditionalRule2[count];
    for (int i = 0; i < count; i++) {
      // Each rule must be the next record, a CF (433); anything else is a corrupt file.
      if (peekRecord() != 433)
        throwCorruptFile();
      readRecord();
      ConditionalRule2 rule = new ConditionalRule2(sheet);
      rule.setType((short) get());
      rule.setOperatorDrectly((short) get());
      int cce1 = getWord();
      int cce2 = getWord();
      // The differential format comes before the formulas.
      readCustomFormat(rule);
      rule.m_formula1.m_formula = readFormula(sheet, 0, 0, offset, cce1, bytesLeft(), 0);
      // readFormula leaves the position, so it is moved past the first formula's tokens here; the
      // second starts right after them.
      offset += cce1;
      rule.m_formula2.m_formula = readFormula(sheet, 0, 0, offset, cce2, bytesLeft(), 0);
      rules[i] = rule;
    }
    sheet.addConditionalFormatsWithoutShrink(rules, areas);
  }

  /**
   * Reads a WINDOW2 record into the sheet's view settings.
   */
  public void readSheetView(Workbook book, Sheet sheet) throws Exception {
    int flags = getWord();
    int topRow = getWord();
    int leftCol = getWord();
    SheetViewState view = sheet.getViewInfo(book.getHeadlessBookViewInfo());
    view.setShowGridLines((flags & 0x2) != 0);
    // One bit sets both headings.
    view.setShowRowHeading((flags & 0x4) != 0);
    view.setShowColHeading((flags & 0x4) != 0);
    view.setShowZeroValues((flags & 0x10) != 0);
    view.setShowOutlines((flags & 0x80) != 0);
    view.setCopyMode((flags & 0x200) != 0, false);
    // frozen panes: the PANE record that follows gives their split
    if ((flags & 0x8) != 0)
      view.setPane(true, (flags & 0x100) != 0, 0, 0, topRow, leftCol, 0);
    // The split is set to zero first; a following PANE record gives it.
    view.setSplitTopRow(topRow);
    view.setSplitLeftCol(leftCol);
  }

  /**
   * Reads an SCL record: the zoom as a fraction, kept as a percentage.
   */
  public void readZoom(Sheet sheet) throws Exception {
    int numerator = getWord();
    int denominator = getWord();
    // Integer division: 3/4 gives 75; a zero denominator leaves the zoom unchanged.
    if (denominator != 0)
      sheet.getViewInfo(workbook.getHeadlessBookViewInfo()).setScale(numerator * 100 / denominator);
  }

  /**
   * Reads a page setup record of a sheet into its print settings, as the writer takes them out.
   */
  private void readPageSetup(Sheet sheet, int type) throws Exception {
    PageHeaderFooter print = sheet.getPrintInfo();
    switch (type) {
    case 20:
      // An empty record gives an empty header or footer.
      print.setHeaderImpl(bytesLeft() > 0 ? readString() : "");
      break;
    case 21:
      print.setFooterImpl(bytesLeft() > 0 ? readString() : "");
      break;
    case 38:
      print.m_dLeftMargin = getDouble();
      break;
    case 39:
      print.m_dRightMargin = getDouble();
      break;
    case 40:
      print.m_dTopMargin = getDouble();
      break;
    case 41:
      print.m_dBottomMargin = getDouble();
      break;
    case 42: {
      boolean show = getWord() != 0;
      print.setHeadingFlags(show, show);
      break;
    }
    case 43:
      print.setShowGridLines(getWord() != 0);
      break;
    case 129:
      // Only bit 0x100 of WSBOOL is read.
      print.m_bFitToPage = (getWord() & 0x100) != 0;
      break;
    case 131:
      print.m_bHCenter = getWord() != 0;
      break;
    case 132:
      print.m_bVCenter = getWord() != 0;
      break;
    case 161: {
      print.m_sPaperSize = (short) getWord();
      print.m_sScale = (short) getWord();
      print.m_iPageStart = getShort();
      print.m_iFitWidth = getWord();
      print.m_iFitHeight = getWord();
      int flags = getWord();
      print.m_bLeftToRight = (flags & 0x1) != 0;
      // Landscape when bit 0x2 is clear.
      print.m_bLandscape = (flags & 0x2) == 0;
      print.m_bNew = (flags & 0x4) != 0;
      print.m_bNoColor = (flags & 0x8) != 0;
      // Bit 0x80 set turns automatic page numbering off.
      print.m_bAutoPageNumbering = (flags & 0x80) == 0;
      print.m_sRes = (short) getWord();
      print.m_sVRes = (short) getWord();
      print.m_dHeaderMargin = getDouble();
      print.m_dFooterMargin = getDouble();
      print.m_iNumCopies = getWord();
      break;
    }
    default: {
      // the breaks: each the first row (or column) of a new page, then the span it covers
      PageBreaks breaks = type == 27 ? print.getRowBreaks() : print.getColBreaks();
      // Type 27 gives row breaks and 26 column breaks; each entry is 6 bytes, of which only the
      // first word is kept.
      int count = getWord();
      for (int i = 0; i < count; i++) {
        breaks.add(getWord());
        skip(4);
      }
      break;
    }
    }
  }

  /**
   * Reads a PANE record: the split, the first row and column of the lower and right panes and
   * the active pane; the panes are frozen when WINDOW2 said so.
   */
  private void readPane(Sheet sheet) throws Exception {
    int splitX = getWord();
    int splitY = getWord();
    int topRow = getWord();
    int leftCol = getWord();
    int activePane = getWord();
    SheetViewState view = sheet.getViewInfo(workbook.getHeadlessBookViewInfo());
    // The frozen flags come from WINDOW2, so this relies on WINDOW2 coming first.
    view.setPane(view.isFrozenPanes(), view.isFrozenWithoutSplit(), splitX, splitY, topRow, leftCol, activePane);
  }

  // ====================== drawing objects =============================

  private ShapeRecordReader drawingReader;

  /** The reader of drawing records, for the drawing group of the book. */
  ShapeRecordReader getDrawingReader() {
    // Made on first use, unless the drawing group record already made one, which the sheets then
    // share.
    if (drawingReader == null) {
      drawingReader = new ShapeRecordReader(this);
      drawingReader.m_dgg = workbook.getDrawingGroupImpl();
    }
    return drawingReader;
  }

  /** A little-endian integer of size bytes (1 to 4) at offset of data. */
  int getInt(byte[] data, int offset, int size) {
    int value = 0;
    // Little-endian: bytes 0x34, 0x12 with size 2 give 0x1234; size 4 with a high bit set gives a
    // negative int.
    for (int i = size - 1; i >= 0; i--)
      value = (value << 8) | (data[offset + i] & 0xFF);
    return value;
  }

  /**
   * Loads the next part of drawing data: the following CONTINUE record, or a record of the type
   * that continues drawing data, into the record buffer.
   *
   * @return the end of the data in the buffer
   */
  public int getMoreBytes(Object cookie) throws Exception {
    int type = peekRecord();
    // Only a CONTINUE (60) or the record type set in continueRecordType may continue drawing data;
    // anything else is a corrupt file.
    if (type != 60 && type != continueRecordType)
      throwCorruptFile();
    readRecord();
    int start = offset;
    // The whole record counts as read; the caller takes its bytes straight from m_buf.
    offset = m_nRecordLength;
    return m_nRecordLength - start;
  }

  public void initDrawingClient(ShapeEventHandler drawing, ShapeContainer container) {
    // the sheet's drawing is set by the caller once it has been read
  }

  /** A client anchor of a sheet: flags, then column, offset, row, offset of both corners. */
  public Boundable readClientAnchor(Object cookie, byte[] data, int offset, int length) throws Exception {
    // 18 bytes: a flags word and eight words for the two corners.
    if (length < 18)
      throwCorruptFile();
    DrawingAnchor anchor = new DrawingAnchor();
    int flags = getInt(data, offset, 2);
    anchor.m_bDontMove = (flags & 0x1) != 0;
    anchor.m_bDontSize = (flags & 0x2) != 0;
    anchor.setCol1(getInt(data, offset + 2, 2));
    anchor.m_nC1 = (short) getInt(data, offset + 4, 2);
    anchor.setRow1(getInt(data, offset + 6, 2));
    anchor.m_nR1 = (short) getInt(data, offset + 8, 2);
    anchor.setCol2(getInt(data, offset + 10, 2));
    anchor.m_nC2 = (short) getInt(data, offset + 12, 2);
    anchor.setRow2(getInt(data, offset + 14, 2));
    anchor.m_nR2 = (short) getInt(data, offset + 16, 2);
    return anchor;
  }

  /** The client data of a shape stands in the OBJ record that follows the drawing record. */
  public ShapeImpl readClientData(Object cookie, ShapeImpl shape, byte[] data, int offset, int length) throws Exception {
    // 93 is OBJ; when none follows, the shape is returned as it is.
    if (peekRecord() == 93) {
      readRecord();
      // a chart's OBJ: the placeholder shape becomes the chart, read from the substream after it
      int objectType = getWord(this.offset + 4);
      if (objectType == 5 && shape instanceof ClientShape.Stub)
        shape = new ChartObject2(currentSheet, (ClientShape.Stub) shape);
      // a check box, list box or drop-down becomes a form control, its text read with it; a
      // filter's drop-down is linked to its column's filter once the book is read
      else if ((objectType == 11 || objectType == 18 || objectType == 20) && shape instanceof ClientShape.Stub) {
        // The control takes the placeholder's place, and its type comes from the OBJ record.
        ComboShape control = new ComboShape(currentSheet, (ClientShape.Stub) shape);
        control.m_eControl = (short) objectType;
        // A filter's drop-down gets the filter handler and does not read its link or list data.
        if (objectType == 20 && isFilterDropDown()) {
          ComboShape.Model model = (ComboShape.Model) control.getModel();
          control.setUsedByFilter(true);
          model.setType(2);
          model.setHandler(new ComboBoxFilterHandler(model));
        }
        else
          readControlData(control);
        shape = control;
      }
      readObjectRecords(shape);
    }
    return shape;
  }

  /**
   * Whether the list data of the current OBJ record tells a filter's drop-down (list type 3). The
   * list data is the last part of the record; its formula comes before its flags.
   */
  private boolean isFilterDropDown() throws Exception {
    // Subrecords are a type word and a size word, then the data; list data (0x13) is the last one,
    // so its size word is never used to step over it.
    for (int pos = this.offset; pos + 4 <= m_nRecordLength; pos += 4 + getWord(pos + 2))
      if (getWord(pos) == 0x13)
        return (getWord(pos + 10 + getWord(pos + 4)) >> 8) == 3;
    return false;
  }

  /**
   * Reads the settings of a form control from the parts of the current OBJ record: its linked
   * cell, check state, and list range and selection.
   */
  private void readControlData(ComboShape control) throws Exception {
    ComboShape.Model model = (ComboShape.Model) control.getModel();
    for (int pos = this.offset; pos + 4 <= m_nRecordLength; pos += 4 + getWord(pos + 2)) {
      switch (getWord(pos)) {
      case 0x0E:    // the linked cell of a list
      case 0x14:    // the linked cell of a check box
        // An empty subrecord has no link; the formula tokens start at pos + 10, with their length
        // at pos + 4.
        if (getWord(pos + 2) > 0)
          model.setLinkFormula(readFormula(currentSheet, 0, 0, pos + 10, getWord(pos + 4),
              m_nRecordLength - pos - 10, CELL_FORMULA), false);
        break;
      case 0x12:    // check box data
        model.setCheckState((byte) getWord(pos + 4));
        break;
      case 0x13: {  // list data, the last part: range, item count and selection
        // The end of the list formula; the selection is the word 2 bytes after it.
        int end = pos + 6 + getWord(pos + 4);
        if (getWord(pos + 4) > 0)
          model.setSourceFormula(readFormula(currentSheet, 0, 0, pos + 12, getWord(pos + 6),
              m_nRecordLength - pos - 12, CELL_FORMULA), true);
        model.setSelection(getWord(end + 2), false);
        // List data ends the record, so nothing after it is read.
        return;
      }
      default:
        break;
      }
    }
  }

  /**
   * Reads the common object data of the current OBJ record into the shape: the object type, id
   * and flags.
   */
  void readObjectRecords(ShapeImpl shape) throws Exception {
    // The first subrecord must be the common object data (0x15); otherwise nothing is read and the
    // position stays.
    if (getWord() != 0x15)
      return;
    // The size word of the subrecord is skipped.
    getWord();
    // a shape read from the file gets its sheet data here
    if (shape.m_cd == null)
      shape.m_cd = new ShapeClientData(shape);
    ShapeClientData cd = shape.m_cd;
    cd.shapeType = getShort();
    cd.shapeId = getWord();
    int flags = getWord();
    cd.alwaysLocked = (flags & 0x1) != 0;
    cd.uiObject = (flags & 0x100) != 0;
    cd.autoFill = (flags & 0x2000) != 0;
    cd.autoLine = (flags & 0x4000) != 0;
    // The rest of the OBJ record counts as read.
    offset = m_nRecordLength;
    // a note is drawn as a text box; the object type tells it
    if (cd.shapeType == 25 && shape instanceof CommentShape)
      shape.m_eShape = 4;
    // a chart's own substream follows its OBJ
    if (cd.shapeType == 5 && peekRecord() == BOF && shape instanceof ChartObject2) {
      // The BOF is read, so the chart reader starts after it.
      readRecord();
      offset = m_nRecordLength;
      new ChartBiffReader((ChartObject2) shape, this, false).readChart();
    }
    else if (cd.shapeType == 5 && peekRecord() == BOF) {
      // A chart OBJ whose shape is not a chart object has its substream skipped: BOF, BOF, EOF,
      // EOF take depth to 1, 2, 1, 0.
      int depth = 0;
      do {
        int type = readRecord();
        offset = m_nRecordLength;
        if (type == BOF)
          depth++;
        else if (type == EOF)
          depth--;
      } while (depth > 0);
    }
  }

  /** The text of a text box stands in the TXO record and its CONTINUE records. */
  public void readClientTextbox(Object cookie, ShapeImpl shape, byte[] data, int offset, int length) throws Exception {
    // 438 is TXO; without one the shape gets no text.
    if (peekRecord() != 438)
      return;
    readRecord();
    // The text length and the size of the runs follow the first 10 bytes.
    skip(10);
    int cch = getWord();
    int cbRuns = getWord();
    this.offset = m_nRecordLength;
    if (cch > 0 && peekRecord() == 60) {
      readRecord();
      // Bit 0 of the flag byte picks 16-bit chars; reading stops at the record end even short of
      // cch.
      boolean wide = (get() & 0x1) != 0;
      StringBuilder text = new StringBuilder(cch);
      for (int i = 0; i < cch && this.offset < m_nRecordLength; i++)
        text.append((char) (wide ? getWord() : get()));
      this.offset = m_nRecordLength;
      shape.setText(text.toString());
    }
    // The formatting runs are skipped, not read.
    if (cbRuns > 0 && peekRecord() == 60) {
      readRecord();
      this.offset = m_nRecordLength;
    }
  }
}
