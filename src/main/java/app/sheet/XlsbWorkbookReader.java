/*
 * Reads a binary spreadsheet package into the workbook model held by the BookEngine context, one
 * part at a time: theme, styles, shared strings, the workbook part and then each sheet part. Every
 * binary part is a stream of records that a RecordReader delivers as an ID plus payload. A loop
 * switches on the ID, reads the fields it needs, passes unknown IDs to dumpRecord, and stops at ID
 * -1. The styles and shared-string lists are filled by position, and later row, cell, column and
 * conditional-format records refer to them by number, so Construct must keep its fixed order. The
 * part readers catch their own exceptions, so a damaged part leaves partial results rather than
 * ending the load.
 */
package app.sheet;

import app.richtext.ColorValue;
import app.richtext.Font;
import app.richtext.RichText;
import app.richtext.RichText2;
import app.filter.AutoFilterManager;
import app.filter.AutoFilterRecord;
import app.drawing.CommentShape;
import app.drawing.ShapeImpl;
import formula.FormulaRef;
import pivot.XlsbPivotCacheReader;
import pivot.PivotRangeImpl;
import pivot.PivotTableParser;
import pivot.SheetCache;

import ooxml.opc.DomUtil;
import ooxml.opc.Package;
import ooxml.opc.Relation;
import ooxml.opc.RelationSet;

import sheet.core.FileException;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.NumberFormatSpec;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.StringParser;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The reader keeps its state for one load in instance fields. The style lists are only appended to
 * and never cleared, so a list index equals the order in which the matching record appeared in the
 * styles part. Helpers such as CombinePath, GetCorrespondingRelations, fixClr, ConvertColorByTint
 * and the drawing helper come from StyleReader.
 */
public class XlsbWorkbookReader extends StyleReader
{
	/**
	 * Border definitions in styles-part order, filled when border records are read. A cell
	 * format's border number indexes this list, and readXf ignores number 0.
	 */
	private ArrayList borders;
	/**
	 * Cell formats built by readXf in record order. Rows, cells and column ranges look up their
	 * style number here and always copy the entry through Workbook.newFormat, so the stored
	 * prototype is never attached to a cell directly.
	 */
	private ArrayList cellFormats;
	/**
	 * Differential styles built by readDxf. The dxf id that conditional-format rules carry indexes
	 * this list, and getDxf exposes the same list to other readers.
	 */
	private ArrayList dxfs;
	/**
	 * FillPatternData entries in fill-record order. A cell format's fill number indexes this list,
	 * and readXf ignores number 0.
	 */
	private ArrayList fills;
	/**
	 * Fonts in font-record order. Entry 0 becomes the context's default font once the styles
	 * stream ends, and readXf copies entries through Workbook.newFont.
	 */
	private ArrayList fonts;
	/**
	 * Number of sheet entries counted when the workbook part's record 144 is reached.
	 */
	int sheetCount;
	/**
	 * Maps a number-format id to its format text. readNumberFormat stores MutableText values here
	 * and readDxf stores String values, both keyed by the same id space.
	 */
	private HashMap numFormats;
	/**
	 * Shared strings in record order. A cell of type 7 holds an index into this list, and entries
	 * may be RichText when the string carries runs.
	 */
	private ArrayList sharedStrings;
	/**
	 * Scratch DOM document reused by the theme reader and the relation loaders. Each of them sets
	 * it back to null in its finally block, so it never holds a document between calls.
	 */
	private Document themeDoc = null;
	/**
	 * Stream of the part being read. It is set to null after each part reader finishes, whether or
	 * not the read failed.
	 */
	private InputStream stream = null;
	private ThemeModel theme = new ThemeModel();
	/**
	 * Index of the sheet to select after loading, taken from the workbook window record 158.
	 * readSheet resets it to 0, which is why readWorkbookParts saves it first.
	 */
	private int activeSheet;
	/**
	 * Maps a numeric external-book key such as "1" to that book's file target. readExternalBook
	 * fills it and resolveString uses it to rewrite bracketed numbers in defined-name formulas.
	 */
	private Hashtable externalRelations;
	/**
	 * Pivot-cache reader created when record 384 appears in the workbook part. It is then passed
	 * to every PivotTableParser so that pivot tables can resolve their caches.
	 */
	private XlsbPivotCacheReader pivotCaches;
	/**
	 * Array formulas indexed by column for the sheet being read. One ArrayFormulaInfo fills every
	 * column slot it spans. The array is replaced with an empty one at the start of each sheet.
	 */
	private ArrayFormulaInfo arrayFormulas[];
	/**
	 * The single record reader shared by the main parts: styles, shared strings, workbook and
	 * sheets. init rebinds it to each new stream. Comments, tables and external books create their
	 * own RecordReader so this one keeps its position.
	 */
	private RecordReader recordReader;
	/**
	 * Formula reader from the calculation engine. It decodes formula bytes straight from a record
	 * buffer and reports where decoding ended through getEndPos.
	 */
	ExternalReferenceReader externalReader = null;
	
	/**
	 * Sets up the empty style and string lists. It builds the shared RecordReader against the
	 * context's workbook and gets the formula reader from that workbook's calculation engine.
	 */
	public XlsbWorkbookReader(Package archive, BookEngine context){
		super(archive, context);
		this.sharedStrings = new ArrayList();
		this.fonts = new ArrayList();
		this.fills = new ArrayList();
		this.borders = new ArrayList();
		this.cellFormats = new ArrayList();
		this.dxfs = new ArrayList();
		this.numFormats = new HashMap();
		Workbook wb = context.bookImpl();
		recordReader = new RecordReader(wb, this);
		externalReader = wb.getCalcEngine().getReader(wb, (short)3, false);
	}
	
	/**
	 * Returns the formula reader created in the constructor, which other parsers can use to decode
	 * formula bytes.
	 */
	public ExternalReferenceReader getCalcReader()
	{
		return externalReader;
	}

	public Workbook getBook()
	{
		return context.bookImpl();
	}

	public Sheet getSheet()
	{
		return context.sheetImpl();
	}

	/**
	 * Runs the part readers in dependency order. The theme comes first because readColor resolves
	 * theme colors through it. Styles come before sheets because cells, rows and conditional
	 * formats index the style lists. Shared strings must exist before type-7 cells are read. Any
	 * exception that escapes a reader is wrapped in an IOException.
	 */
	@Override
	public void Construct() throws IOException {

		try
		{
			readTheme();
			readStyles();
			readSharedStrings();
			readWorkbookParts();
			context.bookImpl().invalidateOrder();
		}
		catch (Exception ex)
		{
			throw new IOException(ex);
		}
	}

	/**
	 * Parses the first theme part into a ThemeModel, then serializes the theme element back to XML
	 * text and stores that text on the workbook.
	 */
	private void readTheme() {
		try
		{
			Element docElement;

			themeDoc = DomUtil.parseXML(archive.GetPart("/xl/theme/theme1.xml"));
	  
			docElement = themeDoc.getDocumentElement();

			this.theme = new ThemeModel();
			theme.load(docElement);
			
			StringWriter sw = new StringWriter();

			try
			{
				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer trans = tf.newTransformer();
				// The identity transform turns the DOM element back into markup. A failure here is
				// only printed, and the ThemeModel loaded just before stays in use.
				trans.transform(new DOMSource(docElement), new StreamResult(sw));
				String buffer = sw.toString();
				context.bookImpl().setThemeContent(buffer);
			}
			catch (Exception xx)
			{
				xx.printStackTrace();
			}
		}
		catch (Exception ex)
		{
			// If the theme part is missing or cannot be parsed, the reader returns quietly and
			// readColor works with whatever ThemeModel the field holds at that point.
			return;
		}
		finally
		{
			themeDoc = null;
		}
	}

	@Override
	public ThemeModel getTheme()
	{
		return this.theme;
	}

	/**
	 * Returns the font at position i in styles-part order. ArrayList.get throws
	 * IndexOutOfBoundsException for an id that was never read.
	 */
	public Font getFont(int i) {
		return ((Font)this.fonts.get(i));
	}

	/**
	 * Fills sharedStrings from the shared-strings part. If the part is absent, the list stays
	 * empty and the method returns.
	 */
	private void readSharedStrings() {

		try
		{
			stream = archive.GetPart("/xl/sharedStrings.bin");
			if (stream == null)
			{
				return;
			}
			
			recordReader.init(stream);
			while (true)
			{
				recordReader.readRecord();
				int rid = recordReader.getRecordID();
				if (rid == -1)
					return;
				
				switch (rid)
				{
				case 19:
					{					
						// A null string is replaced by an empty MutableText so the list position
						// still matches the string index that cells use.
						MutableText mt = recordReader.readString();
						if (mt == null)
							mt = new MutableText();
						
						sharedStrings.add(mt);
						continue;
					}
				case 159:
					recordReader.getInt();
					recordReader.getInt();
					continue;
				case 160:
					continue;

				default:
					recordReader.dumpRecord(rid);
					continue;
				}
			}
		}
		catch (Exception lException)
		{
			lException.printStackTrace();
		}
		finally
		{
			this.stream = null;
		}
	}

	/**
	 * Decodes an 8-byte color: flags, index, a 16-bit tint, then r, g, b, a. Bit 0 of flags is the
	 * auto flag. Bits 1 and 2 choose the kind: 0 none, 1 indexed, 2 RGB, 3 theme. For example,
	 * flags 5 gives auto = true and kind 2, so the RGB bytes are used.
	 */
	ColorValue readColor() throws FileException, IOException{
		int idx = 0;
		byte flags = recordReader.getByte();
		byte colorIndex = recordReader.getByte();
		short colorTint = recordReader.getShort();
		byte r = recordReader.getByte();
		byte g = recordReader.getByte();
		byte b = recordReader.getByte();
		byte a = recordReader.getByte();

		byte typeFlags = (byte)(flags >> 1);
		boolean auto = ((flags & 1) != 0);
		boolean none = ((typeFlags & 3) == 0);
		boolean indexed = (typeFlags & 3) == 1;
		boolean rgb = (typeFlags & 3) == 2;
		boolean isTheme = (typeFlags & 3) == 3;
		
		try{
			if (none)
				return new ColorValue(idx);
			
			int rgbColor = -1;
			if (rgb)
			{
				// The bytes are packed as ARGB. For example, a=0xFF, r=0x10, g=0x20, b=0x30 gives
				// 0xFF102030, which is then matched to the nearest palette index.
				rgbColor = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF) << 0;
				idx = context.getBook().getPalette().getNearestPaletteIndex(rgbColor,  8);
			}
			else
			{
				// Indexed colors return at once through fixClr, so a tint on an indexed color is
				// never applied.
				if (indexed)
					return new ColorValue(fixClr(colorIndex,0));
				if (isTheme)
				{
					Color color = this.theme.getThemeColor(colorIndex);
					rgbColor = color.getRGB();
					idx = context.getBook().getPalette().getNearestPaletteIndex(rgbColor, 8);
				}
			}
			
			// The tint is scaled from a signed 16-bit value. For example, colorTint 16383 gives
			// about 0.5 and -32767 gives -1.0. Auto colors and a zero tint skip this step and keep
			// the decoded value.
			if (!auto && colorTint != 0)
			{
				double tint = colorTint / 32767.0;
				double factor = 1-tint;

				int iRed = context.getBook().getPalette().getRed(idx);
				int iGrn = context.getBook().getPalette().getGreen(idx);
				int iBlu = context.getBook().getPalette().getBlue(idx);

				// The base for tinting is the palette RGB of idx. It is replaced by the exact
				// decoded rgbColor when one exists, so the tint works on the real color rather
				// than its nearest palette entry. The tinted result is mapped to a palette index
				// again.
				iRed = context.getBook().getPalette().getRGB(idx);
				if (rgbColor!=-1)iRed = rgbColor;
				Color clr = new Color(iRed);
				clr = this.ConvertColorByTint(clr, tint);
				rgbColor = clr.getRGB();
				idx = context.getBook().getPalette().getNearestPaletteIndex(rgbColor,8);
				return new ColorValue(rgbColor,idx);
			}
			else
				return new ColorValue(rgbColor,idx);
		}
		catch (NumberFormatException numberformatexception)
		{
			numberformatexception.printStackTrace();
			return new ColorValue(idx);
		}
	}

	/**
	 * Reads one border edge: a style byte, one skipped byte, then an 8-byte color. edge is the
	 * slot in BordersData: 0 top, 1 bottom, 2 left, 3 right, as readXf maps them.
	 */
	private void readBorderColor(StyleReader.BordersData bd, int edge) throws FileException, IOException{
		bd.BorderStyle[edge] = recordReader.getByte();
		recordReader.skip(1);
		bd.BorderColorIndex[edge] = readColor();
	}

	/**
	 * Same layout as readBorderColor for the diagonal slot. It also records the up and down
	 * diagonal flags taken from the border record's leading byte.
	 */
	private void readBorderSide(StyleReader.BordersData bd, int edge,
			boolean diagUp, boolean diagDown) throws FileException,
			IOException {
		bd.BorderStyle[edge] = recordReader.getByte();
		recordReader.skip(1);
		bd.BorderColorIndex[edge] = readColor();
		bd.m_bDiagonalUp = diagUp;
		bd.m_bDiagonalDown = diagDown;
	}

	/**
	 * Reads a font record: height, a flags word, weight, escapement, underline, family and
	 * charset. These are followed by one skipped byte, a color, a scheme byte and a
	 * length-prefixed name. The font is appended to fonts, so its position is its font id.
	 */
	private void readFont() throws FileException, IOException{

		short height = recordReader.getShort();
		short flags = recordReader.getShort();
		short weight = recordReader.getShort();
		short escapement = recordReader.getShort();
		byte uline = recordReader.getByte();
		byte family = recordReader.getByte();
		byte charset = recordReader.getByte();

		recordReader.skip(1);
		
		ColorValue color = readColor();
		
		byte scheme = recordReader.getByte();
		int nName = recordReader.getInt();
		MutableText name = recordReader.readString(null, 0, nName);

		Font font = new Font((SharedContext) null);

		font.m_name = name.toString();
		font.m_nHeight = height;
		font.m_iCharSet = charset & 255;
		font.m_iFamily = family & 255;
		font.m_iScheme = scheme & 255;

		// Escapement bit 0 sets superscript and bit 1 sets subscript. In the flags word, bit 1 is
		// italic, bit 3 is strikeout and bit 5 is shadow.
		if ((escapement & 1) != 0)
			font.m_bSuperscript = true;
		if ((escapement & 2) != 0)
			font.m_bSubscript = true;
		// Any weight other than 400 marks the font bold. For example, 700 is bold and 400 is not.
		if (weight != 400)
			font.m_bBold = true;
		if ((flags & 2) != 0)
			font.m_bItalic = true;
		if (uline != 0) {
			font.m_bUnderline = true;
			font.m_iUnderline = uline;
		}

		if ((flags & 8) != 0)
			font.m_bStrikeout = true;
		if ((flags & 32) != 0)
			font.m_bShadow = true;
		font.setColor(color);
		this.fonts.add(font);
	}

	/**
	 * Stores a number-format string under its id and parses it into the workbook's value-format
	 * slot with the same id. Cell formats and dxfs can then refer to it by number.
	 */
	private void readNumberFormat() throws FileException,
			IOException{
		short nFormat = recordReader.getShort();
		int nFormatStr = recordReader.getInt();
		MutableText str = recordReader.readString(null, 0, nFormatStr);    
		this.numFormats.put((int)nFormat, str);
		
		if (nFormat != -1)
		{
			Workbook wb = context.bookImpl();
			// Every slot from 0 up to the id is created when it does not yet exist, so
			// getValueFormat(nFormat) below is never null. For example, id 164 makes sure slots 0
			// to 164 exist.
			for (int i = 0; i <= nFormat; i++)
			{
				if (wb.getValueFormat(i) == null)
					wb.makeValueFormat(i, i, false);
			}
			NumberFormatSpec nfs = context.bookImpl().getValueFormat(nFormat);
			
			// The format text is parsed with a fixed basic-locale setting from the workbook group,
			// so parsing does not depend on the current locale.
			NumberFormatSettings numSettings = wb.getGroup().getBasicLocaleInfo(1073741825);

			StringParser sp = new StringParser(wb.getGroup(),new MutableText(str));
			
			nfs.parse(wb.getGroup(), sp, null, numSettings);
		}
	}

	/**
	 * Reads a fill: a pattern number and the foreground and background colors. Pattern 40 means a
	 * gradient, which is decoded further. The result is appended to fills, so its position is its
	 * fill id.
	 */
	private void readFill() throws FileException, IOException{

		int streamType = recordReader.getInt();
		ColorValue fgColor = readColor();
		ColorValue bgColor = readColor();
		
		StyleReader.FillPatternData fpData = new StyleReader.FillPatternData();
		fpData.pattern = streamType;
		fpData.foreground = fgColor;
		fpData.background = bgColor;
		
		// Gradient layout: a type int and an angle double. A type 1 gradient then has a
		// left/right/top/bottom box of four doubles, and other types have 32 bytes that are
		// skipped. Next come a stop count and the stops themselves.
		if(streamType == 40)
		{
			// gradient fill
			int type = recordReader.getInt();
			double angle = recordReader.getDouble();
			// The box values choose the style. All 0.5 gives From_Center variant 1. All 1 gives
			// From_Corner variant 4. Top and bottom 1 gives variant 3. Left and right 1 gives
			// variant 2. All 0 gives variant 1. Any other box leaves the style unset.
			if(type == 1)
			{
				double left = recordReader.getDouble();
				double right = recordReader.getDouble();			
				double top = recordReader.getDouble();
				double bottom = recordReader.getDouble();
				
				if(top == 0.5 && bottom == 0.5 &&
				left == 0.5 && right == 0.5)
				{
						fpData.GradientStyle = StringToExcelGradientStyle("From_Center");
						fpData.GradientVariant =1;	
				}
				else if(top == 1 && bottom == 1 &&
						left == 1 && right == 1 )
				{
							fpData.GradientStyle = StringToExcelGradientStyle("From_Corner");
							fpData.GradientVariant =4;	
				}
				else if(top == 1 && bottom == 1 )
				{
						fpData.GradientStyle = StringToExcelGradientStyle("From_Corner");
						fpData.GradientVariant =3;						
				}
				else if( left == 1 && right == 1 )
				{
					fpData.GradientStyle = StringToExcelGradientStyle("From_Corner");
					fpData.GradientVariant =2;
					
				}
				else if( top == 0 && bottom ==0 && right ==0 && left ==0)
				{
					fpData.GradientStyle = StringToExcelGradientStyle("From_Corner");
					fpData.GradientVariant =1;				
				}
			}
			else
				recordReader.skip(32);	// the fill-to box, used by path gradients only
			recordReader.getInt();	// the number of stops
			List<ColorValue> colorList = new ArrayList();
			// Each stop is an 8-byte color followed by an 8-byte position, so stops are read while
			// at least 16 bytes remain instead of trusting the stored count.
			while(recordReader.bytesLeft() >= 16)
			{
				colorList.add(readColor());
				recordReader.getDouble();	// the stop's position
			}
			
			// A linear gradient with exactly three stops gets variant 3, and its style follows the
			// angle: 90, 135, 0 or 45. Other stop counts go to SetGradientStyleVariant with the
			// angle.
			if(type == 0)
			{
				if(colorList.size() == 3)
				{
					fpData.GradientVariant =3;
					if(angle == 90)
						fpData.GradientStyle = StringToExcelGradientStyle("Horizontal");
					if(angle == 135)
						fpData.GradientStyle = StringToExcelGradientStyle("Diagonl_Down");
					if(angle == 0)
						fpData.GradientStyle = StringToExcelGradientStyle("Vertical");
					if(angle == 45)
						fpData.GradientStyle = StringToExcelGradientStyle("Diagonl_Up");
				}
				else
					SetGradientStyleVariant(fpData,angle);
			}
			
			// The first two stops become the fill's foreground and background, and the pattern
			// becomes 51 in place of 40. This assumes at least two stops were read.
			fpData.foreground = colorList.get(0);
			fpData.background = colorList.get(1);
			fpData.pattern = 51;
		}
		
		this.fills.add(fpData);
	}

	/**
	 * Builds one cell format from an xf record. It starts from workbook defaults and overrides
	 * only the parts whose ids are above zero, then appends the format to cellFormats so its
	 * position is the style id.
	 */
	private void readXf() throws SheetException, IOException
	{
		Workbook wb = this.context.bookImpl();
		CellFormat format = new CellFormat();
		
		// Default values apply when a part id is 0: vertical alignment 2, workbook font 0, value
		// format 0, validation rule 0, locked and not hidden.
		format.m_eVAlignment = 2;
		format.setFont(wb.getFont(0));
		format.assignValueFormat(wb.getValueFormat(0));
		format.setValidationRule(wb.getValidationRule(0));
		format.m_bLocked = true;
		format.m_bHidden = false;
		
		// Record layout: a skipped short; format, font, fill and border ids; then rotation,
		// indent, an alignment byte, a flags byte and one more skipped byte.
		recordReader.getShort();
		short nFmt = recordReader.getShort();
		short nFont = recordReader.getShort();
		short nFill = recordReader.getShort();
		short nBorder = recordReader.getShort();
		
		byte rotation = recordReader.getByte();
		byte indent = recordReader.getByte();
		byte align = recordReader.getByte();
		byte flags = recordReader.getByte();
		recordReader.getByte();
		
		if (nFmt > 0)
		{
			// A format id seen in the styles part is parsed from its stored text into a new
			// workbook value format. An id with no stored text falls back to the workbook's
			// built-in slot of that number.
			format.m_bUseFormat = true;
			MutableText nfs = (MutableText)this.numFormats.get((int)nFmt);

			if (nfs != null)
			{
				NumberFormatSpec nfSpec = new NumberFormatSpec(0,false);
				NumberFormatSettings numSettings = wb.getGroup().getBasicLocaleInfo(1073741825);

				StringParser sp = new StringParser(wb.getGroup(), nfs);
				
				nfSpec.parse(wb.getGroup(), sp, null, numSettings);
				
				format.assignValueFormat(wb.newValueFormat(nfSpec));
			}
			
			else
				format.assignValueFormat(wb.getValueFormat(nFmt));
		}
			
		// The font is copied through newFont, so later changes to this format do not reach the
		// shared font list. A color whose index is 4 is reset to ColorValue(0) on the copy.
		if (nFont > 0)
		{
				format.m_bUseFont = true;
				Font font = wb.newFont((Font)this.fonts.get(nFont));
				format.setFont(font);
				if (font.getColor().getIndex() == 4)
					format.m_font.setColor(new ColorValue(0));
		}
			
		if (nFill > 0) 
		{
				StyleReader.FillPatternData fp = (StyleReader.FillPatternData)this.fills.get(nFill);
				format.gradientStyle = fp.GradientStyle;
				format.gradientVar = fp.GradientVariant;
				format.setPattern(fp.pattern, fp.foreground, fp.background);
				format.m_bUsePattern = true;
		}
			
		// Only edges whose style is nonzero are copied, so an empty edge keeps the CellFormat's
		// own default. The diagonal slot 4 is not copied here.
		if (nBorder > 0)
		{
				format.m_bUseBorder = true;
				
				StyleReader.BordersData bd = (StyleReader.BordersData)this.borders.get(nBorder);
				
				if (bd.BorderStyle[0] != 0)
				{
					format.m_border.m_nTopStyle = (byte)bd.BorderStyle[0];
					format.m_border.m_nTopColor = bd.BorderColorIndex[0];
				}
				if (bd.BorderStyle[1] != 0)
				{
					format.m_border.m_nBottomStyle = (byte)bd.BorderStyle[1];
					format.m_border.m_nBottomColor = bd.BorderColorIndex[1];
				}
				if (bd.BorderStyle[2] != 0)
				{
					format.m_border.m_nLeftStyle = (byte)bd.BorderStyle[2];
					format.m_border.m_nLeftColor = bd.BorderColorIndex[2];
				}
				if (bd.BorderStyle[3] != 0)
				{
					format.m_border.m_nRightStyle = (byte)bd.BorderStyle[3];
					format.m_border.m_nRightColor = bd.BorderColorIndex[3];
				}
		}

		format.m_bUseAlignmentAndWrap = true;
	
		// The alignment byte packs horizontal alignment in bits 0 to 2, vertical in bits 3 to 5,
		// and wrap in bit 6. For example, 0x4A gives horizontal 2, vertical 1 and wrap on.
		int iHorAlign = align & 0x07;
		int iVerAlign = align >> 3 & 0x07;
		if (iVerAlign > -1)
		{
			if (iVerAlign == 0)
				format.m_eVAlignment = 0;
			else if(iVerAlign == 1)
				format.m_eVAlignment = 1;
			else if(iVerAlign == 2)			
				format.m_eVAlignment = 2;
			else if(iVerAlign == 3)			
				format.m_eVAlignment = 3;
		}
		if (iHorAlign > -1)
		{
			if (iHorAlign == 0)
				format.setHorizontalAlignment((short)0);
			else if(iHorAlign == 1)
				format.setHorizontalAlignment((short)1);
			else if(iHorAlign == 2)			
				format.setHorizontalAlignment((short)2);
			else if(iHorAlign == 3)			
				format.setHorizontalAlignment((short)3);
			else if(iHorAlign == 4)			
				format.setHorizontalAlignment((short)4);
			else if(iHorAlign == 5)			
				format.setHorizontalAlignment((short)5);
			else if(iHorAlign == 6)			
				format.setHorizontalAlignment((short)6);
		}

		if (indent != 0)
			format.setIndent(indent);
	
		if ((align & 0x40) != 0)
			format.m_bWrap = true;
		
		if ((flags & 1) != 0)
			format.m_bShrinkToFit = true;
		
		// Rotation is read unsigned and converted by convertRotation. Zero keeps the default
		// orientation.
		if (rotation != 0) {
			format.m_eOrientation = (short)convertRotation(rotation & 0xFF);
		}
		
		// Flags bit 0 is shrink-to-fit, bits 2 and 3 hold the reading order, and bits 4 and 5 hold
		// locked and hidden.
		format.m_eReadingOrder = (short) (flags >> 2 & 3);

		// Lock and hide settings are recorded only when they differ from locked and visible. For
		// example, flags 0x10 leaves m_bUseLockedAndHidden false, while 0x00 records an unlocked
		// cell and 0x30 a locked hidden one.
		if ((flags & 0x30) != 0x10)
		{
			format.m_bUseLockedAndHidden = true;
			format.m_bLocked = (flags&0x10)!=0;
			if ((flags&0x20)!=0) format.m_bHidden = true;	
		}

		this.cellFormats.add(format);
	}

	/**
	 * Maps a stored rotation to an orientation. Values up to 90 pass through, for example 45 gives
	 * 45. Values from 91 to 180 become negative, for example 135 gives -45. 255 gives 91, and any
	 * other value above 180 gives 0.
	 */
	private int convertRotation(int extRotation)
	{
		int res;
		
		if (extRotation > 90)
		{
			if (extRotation > 180)
				res = extRotation != 255 ? 0 : 91;

			else
				res = 90 - extRotation;
		}
		else
			res = extRotation;
		
		return res;
	}

	/**
	 * Builds a differential style from a list of typed properties and appends it to dxfs, so its
	 * position is the dxf id that conditional formats use.
	 */
	private void readDxf() throws SheetException,
			IOException{
		Sheet sh = this.context.sheetImpl();
		CellStyle style = new CellStyle(sh);
		
		short nFlags = recordReader.getShort();
		boolean showAutoColor = (nFlags & 256) != 0;
		short nFormat = 0;
		recordReader.skip(2);
		
		// After the flags and two skipped bytes comes a property count. Each property starts with
		// a type short and a short that is read past, followed by a payload whose shape depends on
		// the type.
		short nSize = recordReader.getShort();
		for (int i = 0; i < nSize; i++)
		{
			short type = recordReader.getShort();
			recordReader.getShort();
			switch (type)
			{
				// These types carry a single byte. Type 0 sets the fill pattern, 28 italic and 29
				// strikeout (both when the byte is 1), 20 wrap, 17 rotation, 19 reading order, 16
				// vertical and 15 horizontal alignment.
				case 0:
				case 15:
				case 16:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 37:
				case 43:
				case 44:{
					byte sNum = recordReader.getByte();
					if (type == 0)
					{
						style.setIsPatternDefined(true);
						style.setIsFillPatternDefined(true);
						style.setFillPattern(sNum);
					}
					if (type == 28 && sNum ==1)
					{
						style.setIsFontDefined(true);
						style.setIsFontStyleDefined(true);
						style.setIsFontItalicDefined(true);
						style.setIsFontItalic(true);
					}
					if (type == 29 && sNum ==1)
					{
						style.setIsFontDefined(true);
						style.setIsFontStrikeoutDefined(true);
						style.setIsFontStrikeout(true);
					}
					if (type == 20 && sNum == 1)
					{
						style.setIsAlignDefined(true);
						style.setIsWrapDefined(true);
						style.setIsWrap(true);
					}
					if (type == 17)
					{
						style.setIsAlignDefined(true);
						style.setIsRotateDefined(true);
						style.setRotation(sNum);
					}
					if (type == 19)
					{
						 style.setIsAlignDefined(true);
						 style.setIsReadingOrderDefined(true);
						 style.setReadingOrder(sNum);
					}
					if (type == 16)
					{
						byte iVal = sNum;
						style.setIsAlignDefined(true);
						style.setIsVAlignDefined(true);
						if (iVal == 0)
						{
							style.setVAlignment(0);
						}
						else if(iVal == 1)
						{
							style.setVAlignment(1);
						}
						else if(iVal == 2)
						{
							style.setVAlignment(2);
						}
						else if(iVal == 3)
						{
							style.setVAlignment(3);
						}
					}

					if (type == 15)
					{
						byte iVal = sNum;
						style.setIsAlignDefined(true);
						style.setIsHAlignDefined(true);
						if (iVal == 0)
						{
							style.setHAlignment(0);
						}
						else if(iVal == 1)
						{
							style.setHAlignment(1);
						}
						else if(iVal == 2)
						{
							style.setHAlignment(2);
						}
						else if(iVal == 3)
						{
							style.setHAlignment(3);
						}
						else if(iVal == 4)
						{
							style.setHAlignment(4);
						}
						else if(iVal == 5)
						{
							style.setHAlignment(5);
						}
						else if(iVal == 6)
						{
							style.setHAlignment(6);
						}
					}
					break;
				}
				// These types carry a color. Type 5 sets the font color and type 1 the pattern
				// foreground.
				case 1:
				case 2: 
				case 5:
				{
					ColorValue color = readColor();
					if (type == 5)
					{
						style.setIsFontDefined(true);
						style.setIsFontColorDefined(true);
						style.setFontColor(color);
					}
					if (type == 1)
					{
						style.setIsPatternDefined(true);
						style.setIsPatternFGDefined(true);
						style.setFGColor(color);
					}
					if (type == 2)
					{
						style.setIsPatternDefined(true);
						// A type 2 color goes to the foreground when the pattern is already 1, and
						// to the background otherwise. The result therefore depends on a type 0
						// property having come earlier in the same record.
						if (style.getFillPattern() == 1)
						{
							style.setIsPatternFGDefined(true);
							style.setFGColor(color);
						}
						else
						{
							style.setIsPatternBGDefined(true);
							style.setBGColor(color);
						}
					}
					break;
				}
				// Border types carry a color followed by a style short. Types 6 to 9 fill top,
				// bottom, left and right, while types 10 to 14 are read and only mark the border
				// as defined.
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:{
					ColorValue color = readColor();
					short borderStyle = recordReader.getShort();
					style.setIsBorderDefined(true);
					if (type == 6)
					{
						style.setIsTopBorderDefined(true);
						style.getBorder().m_nTopStyle = (byte)borderStyle;
						style.getBorder().m_nTopColor = color;
					}
					if (type == 7){
						style.setIsBottomBorderDefined(true);
						style.getBorder().m_nBottomStyle = (byte)borderStyle;
						style.getBorder().m_nBottomColor = color;
					}
					if (type == 8){
						style.setIsLeftBorderDefined(true);
						style.getBorder().m_nLeftStyle = (byte)borderStyle;
						style.getBorder().m_nLeftColor = color;
					}
					if (type == 9){
						style.setIsRightBorderDefined(true);
						style.getBorder().m_nRightStyle = (byte)borderStyle;
						style.getBorder().m_nRightColor = color;
					}
					break;
				}
				// These types carry a short. Type 18 sets the indent, 25 sets bold when the value
				// is not 400, and 26 sets underline when the value is nonzero. Type 41 saves a
				// format id for a type 38 string that follows.
				case 18:
				case 25:
				case 26:
				case 27:
				case 41:
				case 42:{				
					short value = recordReader.getShort();
					if (type == 18)
					{
						style.setIsAlignDefined(true);
						style.setIsIndentDefined(true);
						style.setIndent(value);
					}
					if (type == 41)
						nFormat = value;
					if ((type == 25) && (value != 400))
					{
						style.setIsFontDefined(true);
						style.setIsFontStyleDefined(true);
						style.setIsFontBoldDefined(true);
						style.setIsFontBold(true);
					}
					if ((type == 26) && (value != 0))
					{
						style.setIsFontDefined(true);
						style.setIsFontUnderlineDefined(true);
						style.setFontUnderline((short) (1));
					}
					break;
				}
				// String properties have a short length and then the text. Type 38 is format text
				// filed under the id from an earlier type 41. Without one, nFormat stays 0 and the
				// text replaces format 0.
				case 24:
				case 38:{
					short nStringLength = recordReader.getShort();
					MutableText str = recordReader.readString(null, 0, nStringLength);
					if (type == 38){
						style.setIsValueFormatDefined(true);
						
						String nfs = str.toString();
						// The format is registered the same way readNumberFormat does it: missing
						// slots up to the id are created, the text is parsed into that slot, and
						// the slot is attached to the style.
						this.numFormats.put((int)nFormat, nfs);
						if (nFormat != -1){
							Workbook wb = context.bookImpl();
							for (int i1 = 0; i1 <= nFormat; i1++){
								if (wb.getValueFormat(i1) == null)
								{
									wb.makeValueFormat(i1, i1, false);
								}
							}
							NumberFormatSpec nfSpec = context.bookImpl().getValueFormat(nFormat);
							
							NumberFormatSettings numSettings = wb.getGroup().getBasicLocaleInfo(1073741825);

							StringParser sp = new StringParser(wb.getGroup(),new MutableText(nfs));
							
							nfSpec.parse(wb.getGroup(), sp, null, numSettings);
							
							style.setValueFormat(nfSpec);
						}
					}
					break;
				}
				// Type 36 carries one int that is read past.
				case 36:{
					recordReader.getInt();
					break;
				}
				default:
					break;
			}
		}
		this.dxfs.add(style);
	}

	/**
	 * Reads the styles part into fonts, numFormats, fills, borders, cellFormats, dxfs and the
	 * workbook palette. A failure is printed and leaves these lists holding whatever was read
	 * before it.
	 */
	private void readStyles(){
		try
		{
			this.stream = this.archive.GetPart("/xl/styles.bin");
			
			recordReader.init(stream);
			
			int rgbToIndex = 0;
			int dxfSection = 0;

			while (true)
			{
				recordReader.readRecord();
				int rid = recordReader.getRecordID();
				if (rid == -1)
				{
					// At the end of the stream, the first font, if any, sets the context's default
					// font name and height.
					if (this.fonts.size() >= 1)
					{
						Font font = (Font)this.fonts.get(0);
						
						context.setDefaultFont(font.m_name,font.m_nHeight);
					}
					return;
				}
				switch (rid)
				{
				case 43:
					readFont();
					continue;
				case 44:
					readNumberFormat();
					continue;
				case 45:
					readFill();
					continue;
				// A border record begins with a byte whose bit 0 marks the diagonal up and bit 1
				// the diagonal down. Four edges and the diagonal follow, filling slots 0 to 4 in
				// that order.
				case 46:
					{
						boolean du = false;boolean dd = false;
						byte bitField = recordReader.getByte();
						if ((bitField & 1)!=0) du = true;
						if ((bitField & 2)!=0) dd = true;
						BordersData bd = new BordersData();
						readBorderColor(bd, 0);
						readBorderColor(bd, 1);
						readBorderColor(bd, 2);
						readBorderColor(bd, 3);
						readBorderSide(bd, 4, du, dd);
						this.borders.add(bd);
						continue;
					}
				// xf records between records 626 and 627 are skipped, so they never enter
				// cellFormats and do not shift the style ids of the other xf records.
				case 47:
					if (dxfSection!=0) continue;
					readXf();
					continue;
				case 48:
				case 278:
				case 279:
				case 473:
				case 474:
				case 505:
				case 506:
				case 509:
				case 565:
				case 566:
				case 569:
				case 570:
				case 572:
				case 604:
				case 612:
				case 614:
				case 616:
				case 618:
				case 619:
				case 620:
					continue;
				// Each palette record overwrites the next palette entry, starting at index 0. The
				// fourth byte is read past.
				case 475:
					{
						byte r = recordReader.getByte();
						byte g = recordReader.getByte();
						byte b = recordReader.getByte();
						recordReader.getByte();
						context.getBook().getPalette().setRGB(rgbToIndex++,r, g, b);
						continue;
					}
				case 507:
					readDxf();
					continue;
				// This record holds an int, a length and a string, then another int and a second
				// string. The second string reuses the first length.
				case 508:
					{												
						recordReader.getInt();
						int nName = recordReader.getInt();
						recordReader.readString(null, 0, nName);
						recordReader.getInt();
						recordReader.readString(null, 0, nName);
						continue;
					}
				case 603:
				case 611:
				case 613:
				case 615:
				case 617:
					recordReader.getInt();
					continue;
				case 626:
					recordReader.getInt();
					dxfSection = 1;
					continue;
				case 627:
					dxfSection = 0;
					continue;
				default:
					recordReader.dumpRecord(rid);
					continue;
				}
			}
		}
		catch (Exception lException)
		{
			lException.printStackTrace();
		}
		finally
		{
			this.stream = null;
		}
	}

	/**
	 * Reads the workbook relationships and returns the kept ones keyed by relationship Id. As a
	 * side effect it stores the macro project bytes and the connections target on the workbook.
	 * Both are cleared first, so a package without them leaves null.
	 */
	private Hashtable readWorkbookRelations() {
		Hashtable relations = new Hashtable();
		Workbook wb = context.bookImpl();
		wb.setConnectionTarget(null);
		wb.setMacroZipItem(null);
		
		try
		{
			themeDoc = DomUtil.parseXML(this.archive.GetPart("/xl/_rels/workbook.bin.rels"));
			
			NodeList nodes = DomUtil.getChildNodesByTagName(themeDoc.getDocumentElement(), "Relationship");
			Element node;
			for (int i = 0; i < nodes.getLength(); i++) {
				
				node = (Element)nodes.item(i);
				
				String type = DomUtil.getAttribute(node,"Type");

				// Only worksheet, chartsheet, macro sheet, external link and pivot cache
				// definition relations are kept. Sheet entries, external book records and pivot
				// caches later look them up by Id.
				if (type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet") || 
						type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet") || 
						type.equalsIgnoreCase("http://schemas.microsoft.com/office/2006/relationships/xlMacrosheet") || 
						type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/externalLink") || 
						type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheDefinition"))
				{
					String rid = DomUtil.getAttribute(node,"Id");
					String value = DomUtil.getAttribute(node,"Target");

					relations.put(rid, new Relation(value, type));
				}
				else {
					if (type.equalsIgnoreCase("http://schemas.microsoft.com/office/2006/relationships/vbaProject")) {
						DomUtil.getAttribute(node,"Id");
						String value = DomUtil.getAttribute(node,"Target");
						
						// A relative macro target is placed under /xl/. For example,
						// vbaProject.bin becomes /xl/vbaProject.bin before the zip entry and
						// stream are opened.
						if (!value.startsWith("/xl/")) {
							value = "/xl/" + value;
						}
						
						ZipEntry ze = this.archive.GetZipEntry(value);
						InputStream is = this.archive.GetPart(value);
						
						int iClen = is.available();
						byte data[] = new byte[iClen];
						
						int read = 0;
						// Reads into a buffer sized by available() until the stream returns no
						// more bytes or the buffer is full.
						while (true) {
							int numRead = is.read(data, read, iClen - read);
							if (numRead <= 0)
								break;
							read = read + numRead;
						}
						
						wb.setMacroZipItem(new StyleReader.ZipArchiveItem(ze.getName(),data));
					} else {
						if (type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/connections")) {
							DomUtil.getAttribute(node,"Id");
							wb.setConnectionTarget(DomUtil.getAttribute(node,"Target"));
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return relations;
		}
		finally {
			themeDoc = null;
		}
		return relations;
	}

	/**
	 * Reads the workbook part to get the sheet part paths, then reads each sheet with the context
	 * pointed at its index. Afterwards it selects the saved active sheet and saves the view
	 * information.
	 */
	private void readWorkbookParts() throws SheetException {
		
		String[] sheetParts = readWorkbook(readWorkbookRelations());
		// The active index is copied now because readSheet sets activeSheet back to 0.
		int active = activeSheet;

		for (int i = 0; i < sheetParts.length; i++)
		{
			context.setSheet(i);
			readSheet(sheetParts[i]);
		}
		
		context.setSheet(active);
		context.saveViewInfo();
	}

	/**
	 * Turns a parsed formula back into text relative to the given cell, using a fixed basic-locale
	 * setting from the workbook group.
	 */
	private String formatFormula(ResolvableFormula formula, int row, int col) {
		Workbook wb = context.bookImpl();

		return wb.m_cache.getCalcEngine().unparse(formula, wb, null, row, col, wb.getGroup().getBasicLocaleInfo(536870912)).toString();
	}

	/**
	 * Same as formatFormula but relative to cell (0, 0). Relative references are therefore written
	 * as seen from the top-left cell.
	 */
	public String getFormulaString(ResolvableFormula formula) {
		Workbook wb = context.bookImpl();

		return wb.m_cache.getCalcEngine().unparse(formula, wb, null, 0, 0, wb.getGroup().getBasicLocaleInfo(536870912)).toString();
	}

	/**
	 * Reads a length-prefixed formula. A length of 0 or -1 means no formula and returns null; any
	 * other length is consumed and parsed.
	 */
	private ResolvableFormula readFormula() throws FileException, IOException{
		int nbLenth = recordReader.getInt();
		if (nbLenth != -1 && nbLenth != 0)
		{
			return parseFormulaBytes(recordReader.getBuffer(nbLenth), 0, 0, 0);
		}
		return null;
	}

	// The bytes have already been consumed from the record buffer; the formula is parsed in place.
	private ResolvableFormula parseFormulaBytes(byte[] buffer, int row, int col, int flags)
	{
		Sheet sh = context.sheetImpl();
		
		int byteLength = buffer.length;
		// The formula reader starts byteLength bytes back, where the consumed bytes began, and is
		// told that bytesLeft plus byteLength bytes remain from there. For example, after
		// getBuffer(20) moves m_nPos to 120, parsing starts at 100. m_nPos is then set to the end
		// the formula reader reports.
		ResolvableFormula formula = externalReader.readFormula(recordReader.m_buf, recordReader.m_nPos-byteLength, byteLength, recordReader.bytesLeft()+byteLength, sh, row, col, flags);
		recordReader.m_nPos = externalReader.getEndPos();
		return formula;
	}

	/**
	 * Reads a length and decodes the formula in place. The formula reader may read data that
	 * follows the formula bytes, so the record position comes from getEndPos rather than from the
	 * length.
	 */
	private ResolvableFormula readFormulaRecord(int row, int col, int flags) throws FileException, IOException{
		Sheet sh = context.sheetImpl();
		
		int byteLength = recordReader.getInt();
		ResolvableFormula formula = externalReader.readFormula(recordReader.m_buf, recordReader.m_nPos, byteLength, recordReader.bytesLeft(), sh, row, col, flags);
		recordReader.m_nPos = externalReader.getEndPos();
		return formula;
	}

	/**
	 * Reads a defined name: flags, a skipped byte, a sheet index (negative for book scope), the
	 * name, the formula, and an extension string. Names that are both macro and command carry four
	 * more strings. The name is registered on the context and its flags are copied to it.
	 */
	private void readDefinedName() throws FileException, IOException{
		Workbook wb = context.bookImpl();
		int flags = recordReader.getInt();
		recordReader.getByte();
		int iTab = recordReader.getInt();
		int nName = recordReader.getInt();
		
		MutableText name = recordReader.readString(null,0,nName);

		if ((name.equals("wrm.pri.")))
		{
			iTab = iTab + 1 - 1;
		}

		String formulaStr = getFormulaString(readFormulaRecord(0,0,0));
		
		int nExtensionInfo = recordReader.getInt();
		recordReader.readString(null,0,nExtensionInfo);
		
		boolean isHidden = (flags & 1) != 0;
		boolean isFunction = (flags & 2) != 0;
		boolean isCommand = (flags & 4) != 0;
		boolean isMacro = (flags & 8) != 0;
		boolean isComplex = (flags & 16) != 0;
		boolean isBuiltIn = (flags & 32) != 0;
		// Bit 0 marks the name hidden, bit 1 a function, bit 2 a command, bit 3 a macro and bit 5
		// built-in. Bits 6 to 10 hold the function group; for example, flags 0x1C0 give group 7.
		int functionGroup = (flags >> 6) & 31;
		if (isMacro && isCommand)
		{
			int sizeSomething = recordReader.getInt();
			recordReader.readString(null,0,sizeSomething);
			sizeSomething = recordReader.getInt();
			recordReader.readString(null,0,sizeSomething);
			sizeSomething = recordReader.getInt();
			recordReader.readString(null,0,sizeSomething);
			sizeSomething = recordReader.getInt();
			recordReader.readString(null,0,sizeSomething);
		}
		
		String name2 = name.toString();
		// The built-in prefix is removed. For example, _xlnm.Print_Area is registered as
		// Print_Area.
		if (name2.startsWith("_xlnm.")) 
			name2 = name2.substring(6);
		
		// Bracketed external book numbers in the text are replaced with file names. This relies on
		// externalRelations already being filled by an earlier record 355 in the workbook stream.
		formulaStr = resolveString(formulaStr);
		try
		{
			// A missing formula, or one containing #REF anywhere, is stored as the plain #REF!
			// value.
			if (formulaStr == null || formulaStr.indexOf("#REF") != -1)
			{
				formulaStr = "#REF!";
			}
			if (name2.equalsIgnoreCase("BoundsCheck.IPM.RAWR.LOAD.ON"))
			{
				int i = 0; 	
				i++;
			}

			this.context.setDefinedName(name2, formulaStr);
			// setDefinedName has to create the name before findDefinedName can return it so that
			// the flags can be applied.
			DefinedName dn = wb.findDefinedName(name2);
			dn.setBuiltIn(isBuiltIn);
			dn.setHidden(isHidden);
			dn.setFunction(isFunction);
			dn.setFunctionGroup(functionGroup);
			dn.setProc(isMacro);
			dn.setProc(isMacro);
			
			// A sheet index of 0 or more ties the name to that sheet. A negative index leaves it
			// at workbook scope.
			if (iTab > -1)
			{
				dn.m_sheet = wb.getSheetImpl(iTab);
			}
		}
		catch (SheetException lException)
		{
			lException.printStackTrace();
		} 
	}

	// Replaces numeric external book references like [1] by the referenced file name.
	@Override
	String resolveString(String str) {
		int index = 0;
		boolean bnum = false;
		String rid;
		while (true)
		{
			bnum = false;
			rid = "";
			// Each loop looks for the first [ and ] at or after index. For example, with "1"
			// mapped to Book2.xlsx, the text [1]Sheet1!A1 becomes [Book2.xlsx]Sheet1!A1.
			int open = str.indexOf("[", index);
			int close = str.indexOf("]", index);
			if (open != -1 && close != -1 && (open <= close))
			{
				try
				{
					rid = str.substring(open + 1, close);
					Integer.parseInt(rid);
					bnum = true;
				}
				
				catch(NumberFormatException e){}
			}
			
			// The loop ends at the first bracket pair that is not a whole integer, or when no pair
			// remains. Later numeric pairs after such a pair are left unchanged.
			if (!bnum) break;
				rid = (String)this.externalRelations.get(rid);
			str = str.substring(0, open + 1) + rid + str.substring(close);
			// The search resumes past the inserted name. In the example, close 2 plus name length
			// 10 gives 12, just past the new ].
			index = close + rid.length();
		}
		return str;
	}

	/**
	 * Reads the workbook part and returns the sheet part paths in tab order. Along the way it
	 * registers defined names, the view, protection, external references and pivot caches. It
	 * returns null if reading fails.
	 */
	private String[] readWorkbook(Hashtable relations) {
		
		// The per-sheet arrays are sized by the number of kept relations, because every sheet
		// entry names one of those relations.
		int size = relations.size();
		int n = 0;
		String[] names = new String[size];
		String[] targets = new String[size];
		int[] visibilities = new int[size];
		int[] isChartsheets = new int[size];
		String[] sheets= null;
		
		try
		{
			this.stream = archive.GetPart("/xl/workbook.bin");
			
			recordReader.init(stream);
			
			this.activeSheet = 0;
			
			Workbook wb = context.bookImpl();
			while (true){
				recordReader.readRecord();
				int rid = recordReader.getRecordID();
				if (rid == -1)
					return sheets;
				
				switch (rid)
				{
				case 39:
					readDefinedName();
					continue;
				case 128:
				case 131:
				case 132:
				case 135:
				case 136:
				case 143:
				case 353:
				case 354:
					continue;
				// Record 144 closes the sheet list. The workbook gets n sheets, each named, given
				// its visibility and turned into a chart sheet where needed, and the path array is
				// trimmed to n. Sheet entries therefore have to come before this record.
				case 144:{
					sheetCount = n;
					sheets = new String[n];
					context.book().setNumSheets(n);
					for (int iPreservedTab = 0; iPreservedTab < n; iPreservedTab++)
					{
						Sheet sheet = context.bookImpl().getSheetImpl(iPreservedTab);
						
						sheet.setAltSheetName(names[iPreservedTab], false, false);
						
						sheet.setHiddenState ((short) visibilities[iPreservedTab]);
						
						sheets[iPreservedTab] = targets[iPreservedTab];
						if (isChartsheets[iPreservedTab] == 1)
						{
							sheet.initChartSheet();
						}
					}
					
					// The context is pointed at the active sheet from the window record, which has
					// to come before record 144 for this to take effect.
					context.setSheet(this.activeSheet);
					continue;
				}
				case 153:
					{
						recordReader.getInt();
						recordReader.getInt();
						int nLength = recordReader.getInt();
						MutableText codeName = recordReader.readString(null, 0,nLength);
						if (codeName != null)
							wb.setCodeName(codeName.toString());
						continue;
					}
				case 154:
				case 155:
					{
						recordReader.getByte();
						continue;
					}
				// A sheet entry holds its visibility, a skipped int, a relationship Id and the
				// sheet name. The Id is turned into a part path under /xl/, and a chartsheet
				// relation type marks the entry as a chart sheet.
				case 156:
					{						
						int visibility = recordReader.getInt();
						recordReader.getInt();
						int nRelID = recordReader.getInt();
						MutableText nRId = recordReader.readString(null, 0, nRelID);
						int nSheetName = recordReader.getInt();
						MutableText sheetName = recordReader.readString(null, 0, nSheetName);
						String relId = nRId.toString();
						visibilities[n] = visibility;
						names[n] = sheetName.toString();																						
						Relation rel = (Relation)relations.get(relId);
						targets[n] = "/xl/" + rel.getTarget();
						if (rel.getType().equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet"))
							isChartsheets[n] = 1;
						n++;
						continue;
					}
				case 157:
					{
						recordReader.getInt();
						recordReader.getInt(); 
						recordReader.getInt();
						recordReader.getDouble();
						recordReader.getInt();
						recordReader.getByte();
						recordReader.getByte();
						continue;
					}
				// The window record gives position, size, zoom, first tab, active tab and flags.
				// The zoom is divided by 1000, so a stored 1000 gives 1.0. Flag bit 2 and bit 5
				// are passed on as the tab bar and unsynced settings.
				case 158:
					{
						int x = recordReader.getInt();
						int y = recordReader.getInt();
						int dx = recordReader.getInt();
						int dy = recordReader.getInt();
						int zoom = recordReader.getInt();
						int firstTab = recordReader.getInt();
						int iTab = recordReader.getInt();
						byte vflags = recordReader.getByte();
						
						this.activeSheet = iTab;
	
						boolean isHTabbar = (vflags & 0x4) != 0;
						boolean ishUnsynced = (vflags & 0x20) != 0;
						boolean isTabSelected = false;
						this.context.getBookViewInfo().init(x, y, x+dx,y+dy,this.activeSheet,firstTab,zoom/1000.0, isTabSelected, isHTabbar, (short)(ishUnsynced ? 1 : 0));
						continue;
					}
				// An external book record names a relationship. readExternalBook adds its book
				// names to externalRelations under the next free numbers.
				case 355:
					{
						int nName = recordReader.getInt();
						externalRelations = readExternalBook(recordReader.readString(null, 0, nName).toString(), relations);
						continue;
					}
				// This record registers the workbook itself as a supporting book for the formula
				// reader, using the workbook name and its current sheet names.
				case 357:
					{
						String tempName = wb.getName();
						int ns = wb.getSheetCount();
						String names2[] = new String[ns];
						for(int i=0;i<ns;i++){
							names2[i] = wb.getSheet(i).getName();	
						}
						externalReader.readSupBook(true, false, tempName, names2);
						continue;
					}
				// Each external sheet entry holds a supporting-book index and a first and last
				// sheet, and is passed to the formula reader in order.
				case 362:
					{
						int nREF = recordReader.getInt();
						for(int i=0;i<nREF;i++){
							int ixSupBook =  recordReader.getInt();
							int iSheetFirst = recordReader.getInt();
							int iSheetLast = recordReader.getInt();		
							externalReader.readExternSheet(nREF, i, ixSupBook, iSheetFirst, iSheetLast);
						}
						continue;
					}
				// The pivot cache list is read from the same stream by readPivotCaches until
				// record 385, and then each cache definition part is loaded.
				case 384:
					pivotCaches = new XlsbPivotCacheReader(wb, this);
					readPivotCaches(wb,relations);			
					continue;
				// Bit 0 of the third short locks the structure and bit 1 locks the windows. When
				// neither is set, protection is not changed. For example, 0x0003 sets both
				// protection bits on the workbook.
				case 534:
					{
						recordReader.getShort();
						recordReader.getShort();
						short iFlags = recordReader.getShort();
						boolean lockStructure = (iFlags & 0x0001)!=0;
						boolean lockWindow = (iFlags & 0x0002)!=0;
						boolean lockRevision = (iFlags & 0x0004)!=0;
						if (!lockStructure && !lockWindow)
							continue;
						wb.setProtection(true, null, (lockStructure ? Integer.MIN_VALUE : 0) | (lockWindow ? 1073741824 : 0));
						continue;
					}
				default:
					recordReader.dumpRecord(rid);
					continue;
				}
			}
		}
		catch (Exception lException)
		{
			lException.printStackTrace();
			return null;
		}
		finally
		{
			this.stream = null;
		}
	}

	/**
	 * Parses an OPC relationships part into a RelationSet keyed by Id. A null parse result returns
	 * null, while a parse failure is printed and returns the entries read so far.
	 */
	private RelationSet loadRelations(String relpartpath) {
		RelationSet rs = new RelationSet();

		try
		{
			themeDoc = DomUtil.parseXML(this.archive.GetPart(relpartpath));
			if (themeDoc == null)
				return null;
			NodeList relations = DomUtil.getChildNodesByTagName(themeDoc.getDocumentElement(), "Relationship");
			
			Element node;
			for (int i = 0; i < relations.getLength(); i++) {
				node = (Element)relations.item(i);
				
				String type = DomUtil.getAttribute(node,"Type");
				
				String id = DomUtil.getAttribute(node,"Id");
				
				String value = DomUtil.getAttribute(node,"Target");
				
				rs.Add(id, new Relation(value, type));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return rs;
		}
		finally
		{
			this.themeDoc = null;
		}

		return rs;
	}

	/**
	 * Reads sheet properties: a flags word, a skipped byte, the tab color, two skipped ints and a
	 * length-prefixed code name.
	 */
	private void addSheetProperties() throws SheetException, IOException {
		Sheet sheet = context.sheetImpl();
		Sheet.RWSheetImpl s = sheet.getRWSheet();

		short flags = recordReader.getShort();
		recordReader.getByte();
		ColorValue clrTab = readColor();
		recordReader.getInt();
		recordReader.getInt();		
		int nlen = recordReader.getInt();
		MutableText codeName = recordReader.readString(null,0,nlen);

		// A clear bit 6 puts summary rows before detail, a clear bit 7 puts summary columns before
		// detail, and bit 8 turns on fit-to-page printing.
		if ((flags & 0x40) == 0)
			s.setSummaryRowsBeforeDetail(true);
		
		if ((flags & 0x80) == 0)
			s.setSummaryColsBeforeDetail(true);

		sheet.getPrintInfo().setFitToPage((flags & 256) != 0);
	
		if (codeName != null)
			sheet.setCodeNameDirect(codeName.toString());

		// The tab color is set only when its palette index is nonzero.
		if (clrTab.getIndex() != 0)
			sheet.setSheetTabColor(clrTab.getIndex());
	}

	/**
	 * Reads the sheet view: flags, view kind, top-left visible cell, zoom values and a trailing
	 * int. The flags and the top-left cell go to the context's view state in one call.
	 */
	private void readSheetView() throws SheetException, IOException{
		Sheet sheet = context.sheetImpl();
		
		short shtFlags = recordReader.getShort();
		int view = recordReader.getInt();
		int firstVisibleRow = recordReader.getInt();
		int firstVisibleCol = recordReader.getInt();
		recordReader.getInt();
		short nColIdZoom = recordReader.getShort();
		recordReader.getShort(); 
		recordReader.getShort(); 
		short nZoomNormal = recordReader.getShort();
		recordReader.getInt();

		boolean isProtected = (shtFlags & 0x0001) != 0;
		boolean showFormulas = (shtFlags & 0x002) != 0;
		boolean showGridLines = (shtFlags & 0x0004) != 0;
		boolean showSheetHeaders = (shtFlags & 0x0008) != 0;
		boolean showAutoColor = (shtFlags & 0x0010) != 0;
		boolean showEmptyZeroes = (shtFlags & 0x0020) != 0;
		boolean showPageView = (shtFlags & 0x0040) != 0;
		boolean showOutlineSym = (shtFlags & 0x0100) != 0;
		boolean showFPageBrk = (shtFlags & 0x0200) != 0;

		int topNr = firstVisibleRow;
		int leftNr = firstVisibleCol;

		if (isProtected)
			sheet.setEnableProtection(true);

		SheetViewState viewInfo = this.context.getSheetViewInfo();
		viewInfo.restoreViewFlagsWithTop(showFormulas, showGridLines, showSheetHeaders, false, showAutoColor, showFPageBrk, showEmptyZeroes,
			showOutlineSym, false, showPageView, topNr, leftNr, null);

		// A zoom other than 100 is applied as the view scale.
		if (nColIdZoom != 100) {
			viewInfo.setScaleFromState(nColIdZoom, null);
		}

		// View kind 1 sets isPageView and kind 2 sets isPageBrkPreview. A stored normal zoom of 0
		// means 100.
		boolean isPageView = view == 1;
		boolean isPageBrkPreview = view == 2;
		short zoomNormal = 100;
		if (nZoomNormal != 0)
			zoomNormal = nZoomNormal;

		if (isPageBrkPreview) {
			viewInfo.setEndAndGet(true, isPageBrkPreview);
		}

		if (isPageView || zoomNormal != 100) {
			viewInfo.setActiveCellFlag(zoomNormal, isPageView);
		}
	}

	private void readSelection() throws SheetException, IOException {
		SheetViewState sh = this.context.getSheetViewInfo();
		int type = recordReader.getInt();
		int row = recordReader.getInt();
		int col = recordReader.getInt();
		recordReader.getInt();
		SelectionModel selection = sh.getSelectionDirect(type);
		selection.setActive(row, col);
		int cRefs = recordReader.getInt();
		for (int j = 0; j < cRefs; j++)
		{
			int rw1 = recordReader.getInt();
			int rw2 = recordReader.getInt();
			int c1 = recordReader.getInt();
			int c2 = recordReader.getInt();
			selection.setSelection(rw1, c1, rw2, c2);
		}
	}

	/**
	 * Reads the pane: split sizes, first visible cell, active pane and a flag byte. The first
	 * argument to setPane is false only when bit 0 is clear and bit 1 is set. For example, flags 1
	 * gives true and frozen, and flags 2 gives false and not frozen.
	 */
	private void readPane() throws SheetException, IOException
    {
	    SheetViewState sh = context.getSheetViewInfo();
	    double xSplit = recordReader.getDouble();
	    double ySplit = recordReader.getDouble();
	    int firstRow = recordReader.getInt(); 
	    int firstCol = recordReader.getInt(); 
	    int activePane = recordReader.getInt();
	    Byte flags = recordReader.getByte();
	    boolean frozen = ((flags & 0x1) != 0); 
	    boolean freezeNoSplit = ((flags & 0x2) == 0);
        
        sh.setPane(frozen || freezeNoSplit, frozen, (int)xSplit, (int)ySplit, firstRow, firstCol, activePane);
    }

	/**
	 * Reads the default sheet format. The column width is multiplied by 256, so 8 becomes 2048. A
	 * clear bit 0 makes the default row height automatic.
	 */
	private void readSheetFormat() throws SheetException, IOException{
		Sheet sheet = this.context.sheetImpl();
		
		recordReader.getInt();
		short defaultColWidth = recordReader.getShort();
		short drh = recordReader.getShort();
		short flags = recordReader.getShort();
		recordReader.getByte();
		recordReader.getByte();

		sheet.setDefRowHeightAuto((flags & 0x1) == 0);

		sheet.setDefaultColumnWidth((int) (defaultColWidth * 256.0));
		sheet.setDefaultRowHeight(drh);
		// Bit 1 hides every row up to 1073741823. readRow later unhides each row whose record
		// lacks the zero-height bit.
		if ((flags & 0x2) != 0)
			sheet.setRowHidden(0, 1073741823, true);
	}

	/**
	 * Reads a password hash and sixteen ints in fixed order, and sets each lock to true only when
	 * its int is exactly 1. This record overrides the defaults set earlier by lockSheet.
	 */
	private void readSheetProtection() throws FileException, IOException{

		short sheetPassword = recordReader.getShort();
		int sheetProtected = recordReader.getInt();
		int objectsProtected = recordReader.getInt();
		int scenariosProtected = recordReader.getInt();
		int formatCellsProtected = recordReader.getInt();
		int formatColumnsProtected = recordReader.getInt();
		int formatRowsProtected = recordReader.getInt();
		int insertColumnsProtected = recordReader.getInt();
		int insertRowsProtected = recordReader.getInt();
		int insertHyperlinksProtected = recordReader.getInt();
		int deleteColumnsProtected = recordReader.getInt();
		int deleteRowsProtected = recordReader.getInt();
		int selectLockedProtected = recordReader.getInt();
		int sortProtected = recordReader.getInt();
		int autoFilterProtected = recordReader.getInt();
		int pivotTablesProtected = recordReader.getInt();
		int selectUnlockedProtected = recordReader.getInt();
		
		Sheet.RWSheetImpl s = this.context.sheetImpl().getRWSheet();
		
		s.setAutoFilterLocked(autoFilterProtected==1);
		s.setDeleteColumnsLocked(deleteColumnsProtected==1);
		s.setDeleteRowsLocked(deleteRowsProtected==1);
		s.setFormatCellsLocked(formatCellsProtected==1);		
		s.setFormatColumnsLocked(formatColumnsProtected==1);
		s.setFormatRowsLocked(formatRowsProtected==1);
		s.setInsertColumnsLocked(insertColumnsProtected==1);
		s.setInsertHyperlinksLocked(insertHyperlinksProtected==1);
		s.setInsertRowsLocked(insertRowsProtected==1);
		boolean objectsLocked = objectsProtected == 1;
		s.setObjectsLocked(objectsLocked);
		s.setProtectionPassword(sheetPassword);
		s.setPivotTablesLocked(pivotTablesProtected==1);  
		boolean scenariosLocked = scenariosProtected == 1;
		s.setScenariosLocked(scenariosLocked);
		s.setSelectLockedCellsLocked(selectLockedProtected==1);
		s.setSelectUnlockedCellsLocked(selectUnlockedProtected==1);
		s.setSheetLocked(sheetProtected==1);
		s.setSortLocked(sortProtected==1);
		
		if (s.isSheetLocked()){
			if (!objectsLocked)
				s.setObjectsLocked(false);
			if (!scenariosLocked)
				s.setScenariosLocked(false);
		}
	}

	/**
	 * Reads a row record: index, style id, height, flags, and a list of column spans. It sizes the
	 * row's cell array and stores the row's height, format, outline level and hidden state. It
	 * returns the row index so that following cell records attach to this row.
	 */
	private int readRow() throws SheetException, IOException{
		
		int index = recordReader.getInt();
		int xfIndex = recordReader.getInt();
		short height = recordReader.getShort();
		recordReader.getByte();
		byte flags = recordReader.getByte();
		recordReader.getByte();
		
		int cCellsReusable = recordReader.getInt();
		
		int maxCell = 0;
		// Each span is two ints, and only the end column is kept. maxCell becomes the largest end,
		// so spans 0-3 and 10-12 give 12 and a row array of size 13.
		for (int j = 0; j < cCellsReusable; j++)
		{
			recordReader.getInt();
			int s1 = recordReader.getInt();
			maxCell  = maxCell > s1 ? maxCell : s1;
		}
		
		Sheet sheet = this.context.sheetImpl();
		Workbook wb = this.context.bookImpl();
	
		// Bit 3 marks a custom height, bit 4 a zero height, and bits 0 to 2 hold the outline
		// level.
		boolean hasCustHeight = (flags & 0x0008) != 0;
		boolean zeroHeight = (flags & 0x0010) != 0;
		int outlineLevel = flags & 0x0007;

		sheet.initRow(index).setSize(maxCell+1,false);
		if (!zeroHeight)
		{
			sheet.setRowHidden(index, index, false);
		}

		// Heights are compared with the sheet's default row height, which readSheetFormat may have
		// set earlier.
		boolean isModified = height != sheet.getDefaultRowHeight();
		CellFormat format = wb.newFormat((CellFormat)this.cellFormats.get(xfIndex));
		sheet.setRowInfo(index, index, !isModified, sheet.getDefaultRowHeight() == height, height, format, outlineLevel, hasCustHeight, zeroHeight);

		// The per-column array-formula slots grow when the row reaches further than the current
		// array.
		if (this.arrayFormulas.length <= maxCell)
		{
			this.arrayFormulas = (ArrayFormulaInfo[])growArray(this.arrayFormulas, maxCell);
		}
		
		return index;		
	}

	/**
	 * Returns a new array of the same component type and the given length, with entries copied up
	 * to the shorter length. For example, growing length 3 to 10 keeps entries 0 to 2 and fills
	 * the rest with null.
	 */
	private static Object[] growArray(Object[] array, int size)
	{
		Object[] temp = (Object[])java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), size);
		System.arraycopy(array, 0, temp, 0, Math.min(array.length, size));
		return temp;
	}

	/**
	 * Returns the formula of the first stored range that contains the cell, or null. HashMap
	 * iteration order is unspecified, so overlapping ranges have no defined winner.
	 */
	private ResolvableFormula findSharedFormula(HashMap sharedFormulas, int row, int col){
		
		for (CellRange2 range : (Set<CellRange2>) sharedFormulas.keySet()){
			if (range.contains(row, col)){
				return ((ResolvableFormula)sharedFormulas.get(range));
			}
		}
		
		return null;
	}

	/**
	 * Reads one cell record of the given type and stores it in the current row. Types 2 to 7 are
	 * plain values. Types 8 to 11 are formula versions of string, number, boolean and error, and
	 * are followed by formula data.
	 */
	private void readCell(Workbook wb, Sheet sheet, int curRow, CellArray curRowArray, int type, HashMap sharedFormulas) throws SheetException, IOException{
		double num = 0;
		byte flagByte = 0;
		int iStr = 0;
		MutableText text = null;
		ResolvableFormula formula = null;
	
		int wColumn = recordReader.getInt();
		// Only the low 12 bits of the second int are kept as the style id. For example, 0x1005
		// gives style 5.
		int styleIndex = recordReader.getInt() & 0x0FFF;
		if(wColumn==14 && (type==6||type==8))
			wColumn = 14;

		// Value payloads by type: 2 is an RK-encoded number; 5 and 9 are doubles; 6 and 8 are
		// length-prefixed strings; 3, 11, 4 and 10 are one byte; 7 is a shared-string index.
		if (type == 2)
		{
			num = recordReader.getRK();
		}
		else {
			switch(type){
				case 8:
				case 6:
					int nline = recordReader.getInt();
					text = recordReader.readString(null, 0,nline);
					if (text == null)
						text = new MutableText();
					break;
				case 3:
				case 11:
					flagByte = recordReader.getByte();
					break;
				case 5:
				case 9:
					num = recordReader.getDouble();
					break;
				case 4:
				case 10:
					flagByte = recordReader.getByte();
					break;
				case 7:
					iStr = recordReader.getInt();
					break;
				default:
					break;					
			}
		}

		if ((type==8)||(type==9)||(type==10)||(type==11))
		{
			recordReader.getShort();
			int braw = recordReader.getInt();
			byte[] catchRaw= recordReader.getBuffer(braw);
			// the formula is shared or part of an array formula
			if (catchRaw[0] == 1)
			{
				// A cell inside a range already read is given that range's formula. Otherwise the
				// next record is read at once, because it holds the array or shared definition
				// this cell starts.
				formula = findSharedFormula(sharedFormulas, curRow, wColumn);
				if (formula == null)
				{
					recordReader.readRecord();
					int nextType = recordReader.getRecordID();
					if (nextType == 426)
					{
						CalcEngine calcEngine = wb.getCalcEngine();

						int index1 = recordReader.getInt();
						int index2 = recordReader.getInt();
						int col1 = recordReader.getInt();
						int col2 = recordReader.getInt();
						recordReader.getByte();
						
						// Record 426 defines an array formula over rows index1 to index2 and
						// columns col1 to col2. The formula is decoded with different flags than
						// the shared case.
						formula = readFormulaRecord(curRow, wColumn, 24576);
						formatFormula(formula, curRow, wColumn);
						if (col1 < 0 || col2 < col1)
							throw new IOException("Invalid array formula range");
						// The column slots grow to col2 + 1 when needed, so that every column of
						// the range can hold the shared ArrayFormulaInfo.
						if (this.arrayFormulas.length <= col2)
						{
							ArrayFormulaInfo[] temp = new ArrayFormulaInfo[col2 + 1];
							if (this.arrayFormulas.length > 0)
							{
								System.arraycopy(this.arrayFormulas, 0, temp, 0, this.arrayFormulas.length);
							}
							this.arrayFormulas = temp;
						}
						formula.setArrayRange(calcEngine, index1, col1, index2, col2);
						
						ArrayFormulaInfo afi = new ArrayFormulaInfo((FormulaRef)formula, new CellRange2(index1, col1, index2, col2));
						for (int i = col1; i <= col2; i++)
						{
							arrayFormulas[i] = afi;
						}
					}
					else
					{
						if (nextType == 427)
						{
							wb.getCalcEngine();
							int index1 = recordReader.getInt();
							int index2 = recordReader.getInt();
							int col1 = recordReader.getInt();
							int col2 = recordReader.getInt();
							
							formula = readFormulaRecord(curRow, wColumn, 8192);
							formatFormula(formula, curRow, wColumn);
							// Record 427 stores a shared formula under its range, so that later
							// cells in the range find it through findSharedFormula.
							sharedFormulas.put(new CellRange2(index1, col1, index2, col2), formula);
						}
						else
						{
							recordReader.getRecordID();
						}
					}
				}
			}
			else
				formula = parseFormulaBytes(catchRaw,curRow, wColumn, 8192);
		}

		ArrayFormulaInfo arrayInfo = null;
		// A column slot holding an array formula overrides the cell's own formula while the cell
		// lies inside that range. Once a row falls outside it, the slot is cleared so the range
		// stops applying.
		if ((this.arrayFormulas.length > wColumn) && ((arrayInfo = this.arrayFormulas[wColumn]) != null))
		{
			if (arrayInfo.contains(curRow, wColumn))
				formula = arrayInfo.formula;
			else
				arrayFormulas[wColumn] = null;
		}
				
		CellFormat format = wb.newFormat((CellFormat)this.cellFormats.get(styleIndex));

		SheetCell cell = null;
		// Types below 8 become plain cells. Formula types become calculated cells that carry the
		// formula, with the format set afterwards.
		if (type < 8)
			cell = new SheetCell(sheet, format);
		else
		{
			cell = newFormulaCell(sheet, curRow, wColumn, (FormulaRef)formula);
			cell.setFormat(format);
		}

		if ((text == null) && ((type == 8) || (type == 6)))
			text = null;

		switch(type){
			case 2:
				cell.setValue(num);
				break;
			case 8:
			case 6:
				cell.setValue(text);
				break;
			case 3:
			case 11:
				cell.setExcelError(flagByte);
				break;
			case 5:
			case 9:
				cell.setValue(num);
				break;
			case 4:
			case 10:
				cell.setValue((flagByte != 0));
				break;
			case 7:
				// Type 7 looks up the shared string. RichText keeps its runs through
				// setMFCharBuffer, and other strings are stored as plain values.
				MutableText bdValue = (MutableText)this.sharedStrings.get(iStr);
				if ((bdValue instanceof RichText))
					cell.setMFCharBuffer((RichText)bdValue);
				else {
					cell.setValue(bdValue);
				}
				break;
			default:
				break;			
		}
		
		// The row array is grown to reach the column before the cell is set, because row spans may
		// be narrower than the actual cells.
		curRowArray.growCells(wColumn);
		curRowArray.setCell(wColumn, cell);
	}

	/**
	 * Handles a standalone shared-formula record. The formula is decoded relative to the range's
	 * top-left cell, stored in sharedFormulas, and attached to a new formula cell at every
	 * position of the range, creating rows as needed.
	 */
	public void readSharedFormula(Workbook wb, Sheet sheet, int curRow, CellArray curRowArray, int type, HashMap sharedFormulas) throws SheetException, IOException {

		int index1 = recordReader.getInt();
		int index2 = recordReader.getInt();
		int col1 = recordReader.getInt();
		int col2 = recordReader.getInt();
		
		ResolvableFormula formula = readFormulaRecord(index1, col1, 0);
		sharedFormulas.put(new CellRange2(index1, col1, index2, col2), formula);
		for (int row = index1; row <= index2; row++) {
			CellArray cellArray = sheet.initRow(row);
			cellArray.growCells(col2);
			int col = col1;
			while (col <= col2) {
				cellArray.setCell(col, newFormulaCell(sheet, row, col, (FormulaRef)formula));
				col++;
			}
		}
	}

	/**
	 * Handles a standalone array-formula record. The formula gets its array range and is attached
	 * to new formula cells across the whole rectangle. Unlike readSharedFormula, it does not
	 * record the range anywhere for later lookups.
	 */
	public void readArrayFormula(Workbook wb, Sheet sheet, int curRow, CellArray curRowArray, int type) throws SheetException, IOException {
		CalcEngine calcEngine = wb.getCalcEngine();

		int index1 = recordReader.getInt();
		int index2 = recordReader.getInt();
		int col1 = recordReader.getInt();
		int col2 = recordReader.getInt();
		recordReader.getByte();
	
		ResolvableFormula formula = readFormulaRecord(index1, col1, 0); 
		formula.setArrayRange(calcEngine, index1, col1, index2, col2);
		for (int row = index1; row <= index2; row++) {
			CellArray cellArray = sheet.initRow(row);
			cellArray.growCells(col2);
			int col = col1;
			while (col <= col2) {
				cellArray.setCell(col, newFormulaCell(sheet, row, col, (FormulaRef)formula));
				col++;
			}
		}
	}

	/**
	 * Creates a calculated cell at the position through the sheet and attaches the formula.
	 */
	private SheetCell newFormulaCell(Sheet sheet, int curRow, int curCol, FormulaRef formula) {
		SheetCell sheetCell = sheet.newCalcCell(curRow, curCol, false, true, false);
		sheetCell.setFormula(formula);
		
		return sheetCell;		
	}

	/**
	 * Reads a hyperlink: a cell range and four length-prefixed strings (relationship Id, display,
	 * tooltip, and one more string that is read past). Each string may be empty.
	 */
	private void readHyperlink(RelationSet rs) throws SheetException, IOException{

		Sheet sheet = (Sheet)this.context.sheet();
		
		int index1 = recordReader.getInt();
		int index2 =recordReader.getInt(); 
		int col1 = recordReader.getInt();
		int col2 =recordReader.getInt();
		
		int nLength = recordReader.getInt();
		String id=null;
		if (nLength > 0)
		{
			id = recordReader.readString(null, 0, nLength).toString();
		}
		nLength = recordReader.getInt();
		String display=null;
		if (nLength > 0)
		{
			display = recordReader.readString(null, 0, nLength).toString();
		}
		nLength = recordReader.getInt();
		String tooltip=null;
		if (nLength > 0)
		{
			tooltip = recordReader.readString(null, 0, nLength).toString();
		}
		nLength = recordReader.getInt();	
		if (nLength > 0)
		{
			recordReader.readString(null, 0, nLength).toString();
		}
		
		int type;
		String link = display;
		if (id != null)
		{
			link = rs.getTarget(id);
			if (link.startsWith("file:///"))
			{
				link = link.substring("file:///".length());
				type = 3;
			}
			else if (!link.startsWith("mailto:") && link.indexOf("://") < 0)
				type = 4;
			else
				type = 1;
		}
		else
		{
			type = 0;
		}
	
		// Encoded spaces are decoded before the link is stored, so %20 becomes a space.
		sheet.addHyperlink(index1, col1, index2, col2, link.replaceAll("%20", " "), type, tooltip);
	}

	/**
	 * Bit 0 centers horizontally and bit 1 vertically. Bit 2 controls both row and column
	 * headings, and bit 3 controls gridlines.
	 */
	private void readPrintOptions() throws SheetException, IOException {

		PageHeaderFooter printInfo = this.context.sheetImpl().getPrintInfo();
		short flags = recordReader.getShort();
		boolean hCentered = (flags & 0x0001) != 0;
		boolean vCentered = (flags & 0x0002) != 0;
		boolean rowColHeadings = (flags & 0x0004) != 0;
		boolean gridlines = (flags & 0x0008) != 0;
		boolean blackWhite = (flags & 0x0010) != 0;

		printInfo.setShowRowHeadings(rowColHeadings);
		printInfo.setShowColHeadings(rowColHeadings);
		printInfo.setShowGridLines(gridlines);
		printInfo.setHorizontalCentered(hCentered);
		printInfo.setVerticalCentered(vCentered);
	}

	/**
	 * The six margins come in the order left, right, top, bottom, header, footer, and are stored
	 * in the sheet's print information.
	 */
	private void readPageMargins() throws SheetException, IOException{
	
		PageHeaderFooter printInfo = this.context.sheetImpl().getPrintInfo();
		double left= recordReader.getDouble();
		double right= recordReader.getDouble();
		double top= recordReader.getDouble();
		double bottom= recordReader.getDouble();
		double header= recordReader.getDouble();
		double footer= recordReader.getDouble();

		printInfo.setBottomPageMargin(bottom);
		printInfo.setFooterPageMargin(footer);
		printInfo.setHeaderPageMargin(header);
		printInfo.setLeftPageMargin(left);
		printInfo.setRightPageMargin(right);
		printInfo.setTopPageMargin(top);
	}

	/**
	 * After a skipped short there are six length-prefixed strings. Only the first two, header and
	 * footer, are stored, and only when they are non-empty.
	 */
	private void readHeaderFooter() throws SheetException, IOException{

		PageHeaderFooter printInfo = this.context.sheetImpl().getPrintInfo();
	
		recordReader.getShort();
		String headerString=null, footerString=null;

		int len = recordReader.getInt();
		if (len > 0)
			headerString = recordReader.readString(null, 0, len).toString();
		len = recordReader.getInt();
		if (len > 0)
			footerString = recordReader.readString(null, 0, len).toString();
		
		len = recordReader.getInt();
		if (len > 0) //headerEven
			recordReader.readString(null, 0, len).toString();
		len = recordReader.getInt();
		if (len > 0) //footerEven
			recordReader.readString(null, 0, len).toString();
		len = recordReader.getInt();
		if (len > 0) //headerFirst
			recordReader.readString(null, 0, len).toString();
		len = recordReader.getInt();
		if (len > 0) //footerFirst
			recordReader.readString(null, 0, len).toString();
		if (headerString != null)
			printInfo.setFullHeaderString(headerString);
		if (footerString != null)
			printInfo.setFullFooterString(footerString);
	}

	/**
	 * Reads page setup: paper size, scale, copies, first page number, fit-to sizes, flags and a
	 * printer-settings relationship Id. When that Id is present, it is saved as a control and its
	 * target path is kept in the workbook's preserved relations.
	 */
	private void readPageSetup(RelationSet rs) throws SheetException, IOException{
		
		String s;
					
		int paperSize = recordReader.getInt();
		int scale = recordReader.getInt();
		recordReader.getInt();
		recordReader.getInt();
		int copies = recordReader.getInt();
		int startNumber = recordReader.getInt();
		int fitPagesWide = recordReader.getInt();
		int fitPagesTall = recordReader.getInt();
		short flags = recordReader.getShort();
		int nLength = recordReader.getInt();
		MutableText printerSettingsKey =  recordReader.readString(null, 0, nLength);

		boolean leftToRight = (flags & 0x0001) != 0;
		boolean portrait = (flags & 0x0002) != 0;
		boolean blackWhtLike = (flags & 0x0008) != 0;
		
		Sheet sheet = this.context.sheetImpl();
		Workbook wb = this.context.bookImpl();
		
		final PageHeaderFooter printInfo = sheet.getPrintInfo();
		// Paper sizes above 41 or at most 0 become 1. For example, 9 stays 9, while 50 and 0 both
		// become 1.
		if(paperSize > 41)
			paperSize = 1;
		printInfo.setPaperSize( paperSize <= 0 ? (short)1 : (short)paperSize );
		printInfo.setScale( scale );
		printInfo.setFirstPageNumber(startNumber);
		printInfo.setFitToWidth(fitPagesWide);
		printInfo.setFitToHeight(fitPagesTall);
		printInfo.setLeftToRight(leftToRight);
		printInfo.setLandscape( portrait );
		printInfo.setNoColor( blackWhtLike );
		printInfo.setNumberOfCopies( copies );
		
		if (printerSettingsKey != null)
		{
			s = printerSettingsKey.toString();
			Relation rl = rs.getRelation(s);
			printInfo.setRID(s);
			StyleReader.Control cm = new StyleReader.Control();
			cm.caption = s;
			cm.target = rl;
			sheet.getControls().add(cm);
			String ps = CombinePath("xl/worksheets",rl.getTarget());
			wb.getPreserveRelTarget().add(ps);
		}
	}

	/**
	 * Reads one conditional-format rule into cfs[CFIndex]: type, dxf id, priority, operator,
	 * flags, and up to three formulas plus a text field. The flags, priority and style are applied
	 * to the rule.
	 */
	private void readConditionalFormat(CellRange2[] valueRects, ConditionalRule2[] cfs, int CFIndex) throws SheetException, IOException{
	
		Sheet sh = this.context.sheetImpl();
		int cRows = cfs.length;
		// Formulas are decoded and turned back into text relative to the top-left cell of the
		// first range, which is the anchor for relative references in the rule.
		int row = valueRects[0].getRow1();
		int col = valueRects[0].getCol1();
		cfs[CFIndex] = new ConditionalRule2(sh);
		int type = recordReader.getInt();
		recordReader.getInt();
		int dxfId = recordReader.getInt();
		int priority = recordReader.getInt();
		int operator = recordReader.getInt();
		recordReader.skip(8);
		short flags = recordReader.getShort();
		int size0 = recordReader.getInt();
		int size1 = recordReader.getInt();
		int size2 = recordReader.getInt();
		int size3 = recordReader.getInt();
		
		boolean stopIfTrue = (flags & 2) != 0;
		String formula1 = null;
		String formula2 = null;
		// The four sizes only say whether each part is present. The text part comes first, and
		// each formula then repeats its own length and is followed by 4 skipped bytes.
		if (size3 > 0)
		{
			recordReader.readString(null, 0, size3);
		}
		if (size0 > 0)
		{
			size0 = recordReader.getInt();
			formula1 = formatFormula(parseFormulaBytes(recordReader.getBuffer(size0), row, col, 0), row,col);
			recordReader.skip(4);
		}
		
		if (size1 > 0)
		{
			size1 = recordReader.getInt();
			formula2 = formatFormula(parseFormulaBytes(recordReader.getBuffer(size1), row, col, 0), row, col);
			recordReader.skip(4);
		}
		
		if (size2 > 0)
		{
			size2 = recordReader.getInt();
			formatFormula(parseFormulaBytes(recordReader.getBuffer(size2), row, col, 0), row, col);
			recordReader.skip(4);
		}
		
		cfs[CFIndex].setType((short)type);
		cfs[CFIndex].m_priority = priority;
		cfs[CFIndex].m_stopIfTrue = stopIfTrue;
		
		// A dxf id of -1 means the rule has no custom style. Other ids index dxfs, which
		// readStyles filled earlier.
		if (dxfId > -1)
		{
			CellStyle style = (CellStyle)this.dxfs.get(dxfId);
			cfs[CFIndex].setCustomFormat(style);
		}
		
		if (type > 0)
		{
			cfs[CFIndex].setOperatorDrectly((short)operator);
		}
		if (formula1 != null)
		{
		  	cfs[CFIndex].setFormula1(formula1, row, col);
		}
		
		if (formula2 != null)
		{
		  	cfs[CFIndex].setFormula2(formula2, row, col);
		}
	}

	/**
	 * Reads a threshold value for a color scale, data bar or icon set: a type, a double, two
	 * skipped ints and an optional formula. The formula is decoded only to move past it. The value
	 * is stored as text, so 50 becomes "50.0".
	 */
	private void readCfValue(CfValue cf) throws FileException, IOException {
		int dataType = recordReader.getInt();
		double lValue = recordReader.getDouble();
		recordReader.getInt();
		recordReader.getInt();
		int fSize = recordReader.getInt();
		if (fSize > 0)
		{
			getFormulaString(parseFormulaBytes(recordReader.getBuffer(fSize), 0, 0, 0));
		}
		
		cf.setType(dataType);
		cf.setValue(String.valueOf(lValue));
	}

	/**
	 * Reads a column range with its width, style id and flags, and stores them on the sheet. Bit 0
	 * hides the columns, bits 8 to 10 hold the outline level and bit 12 marks them collapsed.
	 */
	private void readColumnInfo() throws SheetException, IOException{
		int colFirst = recordReader.getInt(); 
		int colLast = recordReader.getInt();
		int colWidth = recordReader.getInt();
		int xfIdx = recordReader.getInt();
		short flags = recordReader.getShort();
		boolean isHidden = (flags & 0x1) != 0;
		boolean bestFit = (flags & 0x2) != 0;
		boolean hasCustomWidth = (flags & 0x4) != 0;
		boolean isPhonetic = (flags & 0x8) != 0;
		int outlineLevel = (flags >> 8) & 0x07;
		boolean isCollapsed = (flags & 0x1000) != 0;

		Sheet sheet = (Sheet)this.context.sheet();
		Workbook wb = this.context.bookImpl();
		double w = sheet.getDefaultColWidth() / 256.0D;

		sheet.setColFormat(colFirst, colLast, false, colWidth, wb.newFormat((CellFormat)this.cellFormats.get(xfIdx)), outlineLevel, isCollapsed, isHidden);
	}

	/**
	 * Reads the validation header and then consumes the following records until record 574, adding
	 * one DataValidation per record 64. It leaves the shared reader just after the closing record.
	 */
	private void readDataValidations() throws SheetException, IOException
	{
		Sheet sheet = this.context.sheetImpl();
		short flags = recordReader.getShort();
		int ph = recordReader.getInt();
		int pv = recordReader.getInt();
		recordReader.skip(4);
		recordReader.getInt();
		boolean showInputMessage = (flags & 1) != 0;
		
		ValidationPrompt prompt = new ValidationPrompt();

		prompt.setPromtBoxVisible(showInputMessage);
		prompt.setPromtBoxHPos(ph);
		prompt.setPromtBoxVPos(pv);
		
		while (true)
		{
			recordReader.readRecord();
			int type = recordReader.getRecordID();
			if (type == -1)
				return;
			switch(type){
				case 574:
					return;
				case 64:
					// The flags pack type in bits 0 to 3, error style in bits 4 to 6, and operator
					// in bits 20 to 23. For example, 0x00100083 gives type 3, error style 0,
					// formula 1 present and operator 1.
					int dvFlags = recordReader.getInt();
					int dataType = dvFlags & 0xF;
					int errorStyle = (dvFlags & 0x70) >> 4;
					boolean hasFormula1 = (dvFlags & 0x80) != 0;
					boolean hasFormula2 = (dvFlags & 0x100) != 0;
					boolean hasDimSelection = (dvFlags & 0x200) != 0;
					int nExtLenOfName = (dvFlags & 0x0002fc00) >> 10;
					boolean showErrorBox = (dvFlags & 0x40000) != 0;
					boolean unsynced = (dvFlags & 0x80000) != 0;
					int operator = (dvFlags & 0x00f00000) >> 20;
					int nNumberOfSqref = recordReader.getInt();
					
					CellRegion ruleRanges = new CellRegion();
					for (int i = 0; i < nNumberOfSqref; i++)
					{
						int r1 = recordReader.getInt();
						int r2 = recordReader.getInt();
						int c1 = recordReader.getInt();
						int c2 = recordReader.getInt();
						ruleRanges.add(new CellRange2(r1, c1, r2, c2));
					}
					DataValidation dv = new DataValidation(sheet);
					dv.addAreas(ruleRanges);
					dv.setType(dataType);
					dv.setErrorStyle(errorStyle);
					dv.setOperator(operator);
					int strlen = recordReader.getInt();
					if (strlen > 0)
						dv.setErrorBoxTitle(recordReader.readString(null,0,strlen).toString());
					strlen = recordReader.getInt();
					if (strlen > 0)
						dv.setErrorBoxText(recordReader.readString(null,0,strlen).toString());
					strlen = recordReader.getInt();
					if (strlen > 0)
						dv.setPromtBoxTitle(recordReader.readString(null,0,strlen).toString());
					strlen = recordReader.getInt();
					if (strlen > 0)
						dv.setPromtBoxText(recordReader.readString(null,0,strlen).toString());
					// Each formula is length-prefixed, with an empty length meaning none, and is
					// followed by 4 skipped bytes. Formulas are turned back into text relative to
					// (0, 0).
					ResolvableFormula formula1 = readFormula();
					recordReader.skip(4);
					String formula1str = null;
					if (formula1 != null)
					{
						formula1str = getFormulaString(formula1);
					}
					ResolvableFormula formula2 = readFormula();
					recordReader.skip(4);
					String formula2str = null;
					if (formula2 != null)
					{
						formula2str = getFormulaString(formula2);
					}

					if (formula1str != null)
					{
						dv.setFormula1(formula1str,0,0);
					}
					if (formula2str != null)
					{
						dv.setFormula2(formula2str, 0, 0);
					}
					sheet.addValidation(dv);
					continue;
				default:
					recordReader.dumpRecord(type);
					continue;
			}
		}
	}

	/**
	 * Reads a top-10 filter from the shared reader by calling the overload below.
	 */
	private void readTop10Filter(AutoFilterRecord filter) throws SheetException, IOException{
		readTop10Filter(recordReader, filter);
	}

	/**
	 * Bit 0 marks top rather than bottom, and bit 1 marks percent. The first double is cut to an
	 * int count, and the second double is passed on as text.
	 */
	private void readTop10Filter(RecordReader r, AutoFilterRecord filter) throws SheetException, IOException{

		byte flags1 = r.getByte();
		double filterValue = r.getDouble();
		double mLogicalVal = r.getDouble();

		boolean top = (flags1 & 1) != 0;
		boolean percent = (flags1 & 2) != 0;
		boolean fVal = (flags1 & 4) != 0;

		filter.initializeTop10Filter(String.valueOf(mLogicalVal), top, percent, (int)filterValue);
	}

	/**
	 * Starts the sheet's auto filter over the given range and consumes the following records until
	 * record 162. Column records choose which filter later value and condition records apply to,
	 * so record 163 has to come before them.
	 */
	private void readAutoFilter() throws SheetException, IOException
    {
        Sheet sheet = this.context.sheetImpl();
        int row1 = recordReader.getInt();
        int row2 = recordReader.getInt();
        int col1 = recordReader.getInt();
        int col2 = recordReader.getInt();
        
        AutoFilterManager afm = sheet.getDataFilter();
        afm.startAutoFilter(new CellRange2(row1, col1, row2, col2));
      
        AutoFilterRecord filter = null;
        int[] conditions = new int[]{0, 0};
        String[] values = new String[]{null, null};
        boolean isAnd = false;
        int nCustom = 0;
        int nValues = 0;
        for (;;)
        {
            recordReader.readRecord();
            int recordId = recordReader.getRecordID();
            if (recordId == -1)
            {
                return;
            }
            switch(recordId){
                case 162:
                	return;
                case 164:
                case 530:
                case 531:
                case 532:
                case 533:
                	continue;
                // Record 166 closes a value list. A single value still waiting is applied with
                // null as the second value, for example East and null.
                case 166:
                	if (nValues == 1)
                	{
                		filter.initializeFilterCriteriaValues(values[0], null);
                		nValues = 0;
                	}
                	continue;
                case 173:
                	if (nCustom == 1)
                	{
                		filter.initializeCustomFilter(conditions[0], 0, values[0], null, isAnd);
                		nCustom = 0;
                	}
                	continue;
			case 163:
				{
					int iCol = recordReader.getInt();
					short sFlag = recordReader.getShort();
					boolean hiddenButton = (sFlag & 1) != 0;
					boolean showButton = (sFlag & 2) != 0;
					filter = afm.getAutoFilter(iCol);
					continue;
				}
			// An int of 1 adds a null value, which fills one of the two value slots.
			case 165:
				{
					if (recordReader.getInt() == 1)
					{
						values[nValues] = null;
						nValues ++;
					}
					continue;
				}
			// Each value string fills the next slot. When two are collected they are applied as a
			// pair and the count restarts.
			case 167:
				{
					int len = recordReader.getInt();
				    values[nValues] = recordReader.readString(null,0,len).toString();
				    nValues ++;
				    if (nValues == 2)
				    {
				    	filter.initializeFilterCriteriaValues(values[0], values[1]);
				    	nValues = 0;
				    }
				    continue;
				}
			case 170:
				readTop10Filter(filter);
				continue;
			case 172:
				isAnd = recordReader.getInt() == 1;
				continue;
			// A custom condition is an operator with either a number or a string. For a string,
			// the text is read past and the value becomes "0.0". Conditions are applied in pairs
			// using the and/or choice from record 172, and a lone one is applied when record 173
			// arrives.
			case 174:
				{
					byte dataType = recordReader.getByte();
					byte operator = recordReader.getByte();
					double value = 0.0D;
					if (dataType == 6)
					{
						recordReader.getByte();
						recordReader.getByte();
						int len2 = recordReader.getInt();
						recordReader.readString(null,0,len2);
					}
					else
					{
						value = recordReader.getDouble();
					}
					
					conditions[nCustom] = operator;
					values[nCustom] = String.valueOf(value);
					nCustom ++;
			        if (nCustom == 2)
			        {
			        	filter.initializeCustomFilter(conditions[0], conditions[1], values[0], values[1], isAnd);
			        	nCustom = 0;
			        }
					continue;
				}
			default:
				recordReader.dumpRecord(recordId);
				continue;
            }
        }
    }

	/**
	 * Sets the sheet's protection defaults before its records are read: most actions locked, cell
	 * selection allowed, and the sheet itself unlocked. readSheetProtection overrides all of them
	 * when the sheet has that record.
	 */
	private void lockSheet(Sheet sheet)
	{
		Sheet.RWSheetImpl s = sheet.getRWSheet();
		
		s.setObjectsLocked(true);
		s.setScenariosLocked(true);
		s.setAutoFilterLocked(true);
		s.setDeleteColumnsLocked(true);
		s.setDeleteRowsLocked(true);
		s.setFormatCellsLocked(true);
		s.setFormatColumnsLocked(true);
		s.setFormatRowsLocked(true);
		s.setInsertColumnsLocked(true);
		s.setInsertHyperlinksLocked(true);
		s.setInsertRowsLocked(true);
		s.setPivotTablesLocked(true);
		s.setSelectLockedCellsLocked(false);
		s.setSelectUnlockedCellsLocked(false);
		s.setSheetLocked(false);
		s.setSortLocked(true);
	}

	/**
	 * Reads one external link part. Each external book target is mapped to the next free number,
	 * the external sheet names are passed to the formula reader, and the map is returned.
	 * readWorkbook stores that map in externalRelations.
	 */
	private Hashtable readExternalBook(String rid, Hashtable rs) throws Exception {
		Workbook wb = this.context.bookImpl();
		
		wb.setGroupName("NameGroup");
		String part = ((Relation)rs.get(rid)).getTarget();
		String strPartFullName = "/xl/" + part;
		int slash = part.lastIndexOf('/');
		// The relations path follows OPC naming. For example, externalLinks/externalLink1.bin
		// gives /xl/externalLinks/_rels/externalLink1.bin.rels.
		RelationSet relations = loadRelations("/xl/" + part.substring(0, slash) + "/_rels/" + part.substring(slash + 1) + ".rels");
		
		Workbook externalBook = new BookEngine().bookImpl();
		Hashtable mapSheetIDs = externalRelations != null ? externalRelations : new Hashtable();
		// Numbering continues after the books already mapped, so the first external book gets "1"
		// and a second call's first book gets the number after the last one.
		int n = mapSheetIDs.size() + 1;
		String lastSupBook = null;
		InputStream strm = this.archive.GetPart(strPartFullName);
		RecordReader r = new RecordReader(wb, this);
		r.init(strm);
		
		while (true)
		{
			r.readRecord();
			int rid2 = r.getRecordID();
			if (rid2==-1)
				return mapSheetIDs;
			switch (rid2)
			{
			case 359:
				{
					int numsheets = r.getInt();
					// Every sheet name needs at least a 4-byte length, so a count above bytesLeft
					// / 4 cannot fit in the record and is rejected before any array is allocated.
					if (numsheets < 0 || numsheets > r.bytesLeft() / 4)
						throw new IOException("Invalid sheet count in external book: " + numsheets);
					externalBook.setNumSheets(numsheets);
					String[] names = new String[numsheets];
					for (int i = 0; i < numsheets; i++)
					{
						MutableText sheetName = r.readString(null,0,r.getInt());
						externalBook.getSheet(i).setName(names[i] = sheetName.toString());
					}
					externalBook.setGroupName(wb.getGroupName());
					externalReader.readSupBook(false, false, lastSupBook, names);
					continue;
				}
			// Type 0 names a relationship whose target becomes the current supporting book and
			// gets the next number. Every type reads two strings in total, and types 1 and 2 only
			// read past theirs.
			case 360:
				{
					short type = r.getShort();

					if (type==0)
					{
						lastSupBook = relations.getTarget(r.readString(null,0,r.getInt()).toString());
						externalBook.setName(lastSupBook);
						mapSheetIDs.put(String.valueOf(n++), lastSupBook);
					}
					if (type==1)
						r.readString(null,0,r.getInt());
					if (type==2)
						r.readString(null,0,r.getInt());
					if (type==0)
						r.readString(null,0,r.getInt());
					if (type==1)
						r.readString(null,0,r.getInt());
					if (type==2)
						r.readString(null,0,r.getInt());
					continue;
				}
			case 363:
			case 364:
			case 366:
			case 368:
			case 371:
			case 586:
			case 587:
			case 588:
				continue;
			// External defined names are added to the external book with the fixed formula "1".
			case 577:
				externalBook.setDefinedName(r.readString(null,0,r.getInt()).toString(), "1", 0, 0);
				continue;
			// The formula is decoded so the record can be read past. Its text is computed but not
			// stored.
			case 585:
				{
					int len = r.getInt();
					ResolvableFormula form = externalReader.readFormula(r.m_buf, r.m_nPos, len, r.bytesLeft(), context.sheetImpl(), 0, 0, 0);
					r.m_nPos = externalReader.getEndPos();
					String myFormula = form != null ? getFormulaString(form) : null;
					continue;
				}
			default:
				r.dumpRecord(rid2);
				continue;
			}
		}
	}
	
	/**
	 * Resolves the drawing relationship Id, stored without a length prefix, to a part path and
	 * parses those drawings into the current sheet.
	 */
	private void readDrawingRef(RelationSet rs) throws SheetException, IOException{
		String drawingsPath = rs.getTarget(recordReader.readStringNoLen().toString());
		helper.ParseDrawings(archive,context,drawingsPath);		
	}

	/**
	 * Parses the VML shapes, then reads comment text when the sheet has a comments relation.
	 * Without one, all comments are cleared from the sheet.
	 */
	private void readCommentsRef(RelationSet rs) throws SheetException, IOException
	{
		Sheet sheet = this.context.sheetImpl();
		
		String drawingsPath = rs.getTarget(recordReader.readStringNoLen().toString());
		helper.ParseVmlShapes(archive, context, drawingsPath);
		String commentRelId = rs.FindRelationByContentType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
		if (commentRelId != null)
		{
			readComment(commentRelId);
		}
		else
			sheet.clearAllComments();
	}

    /**
     * Reads one sheet part into the sheet that the context currently points to. It resets
     * per-sheet state, applies protection defaults, loads the sheet relations, and dispatches each
     * record. Conditional formats, breaks and filters keep state across records, so their records
     * must arrive in stream order.
     */
    private void readSheet(String sheetname){
        try
        {
            Workbook wb = context.bookImpl();
            Sheet sheet = this.context.sheetImpl();
            arrayFormulas = new ArrayFormulaInfo[0];

            lockSheet(sheet);
            
           	sheet.getPrintInfo().setHeader("");
          	sheet.getPrintInfo().setFooter("");
          	int slash = sheetname.lastIndexOf("/");
          	// The relations path follows OPC naming. For example, /xl/worksheets/sheet1.bin gives
          	// /xl/worksheets/_rels/sheet1.bin.rels.
          	RelationSet rs = loadRelations(sheetname.substring(0,slash) + "/_rels" + sheetname.substring(slash)+".rels");
              
            stream = this.archive.GetPart(sheetname);
            recordReader.init(stream);
            activeSheet = 0;
            CellArray currentRowArray = null;
            int curRow = 0;
            int nRuleIdx = 0;
            CellRange2[] cfValueRects = null;
            ConditionalRule2[] cfs = null;
            ConditionalColorScale cs = null;
            DataBarRule dr = null;
            IconSetRule vs = null;
            ArrayList cfvs = new ArrayList();
            int cfvIndex  = 0;
            int nnCol = 0;
            int nCol = 0;
			int[] breaks = null;
			int iBreak = 0;
			HashMap sharedFormulas = new HashMap();

            while (true)
            {
                recordReader.readRecord();
                int rid = recordReader.getRecordID();

                // At the end of the stream, shared formulas are dropped, row and column info are
                // relinked, and pivot tables from the sheet relations are read.
                if (rid == -1)
                {
                	sharedFormulas.clear();
                	sheet.m_rowInfo.relink();
                	sheet.m_colInfo.relink();
                	readPivotTables(sheet,rs);
                	return;
                }
            
                switch (rid)
                {
                	// A row record sets the current row. The cell records that follow attach to it
                	// until the next row record.
                	case 0:
                        curRow = readRow();
                        currentRowArray = sheet.initRow(curRow); 
                        continue;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    	readCell(wb, sheet, curRow, currentRowArray, rid, sharedFormulas);
                        continue;
                    case 60:
                        readColumnInfo();
                        continue;
                    case 129:
                    case 130:
                    case 133:
                    case 134:
                    case 138:
                    case 139:
                    case 140:
                    case 141:
                    case 142:
                    case 145:
                    case 146:
                    case 178:
                    case 390:
                    case 391:
                    case 480:
                    case 530:
                    case 531:
                    case 532:
                    case 533:
                    case 537:
                    case 643:
                    case 645:
                    case 662:
                        continue;
                    case 137:
                    	readSheetView();
                        continue;
                    case 147:
                    	addSheetProperties();
                        continue;  
                    // Record 148 gives the used range, and the sheet's row list is sized to its
                    // last row plus one.
                    case 148:
                    	{
                    		recordReader.getInt();
                    		int iEnd = recordReader.getInt();
                    		recordReader.getInt();
                    		recordReader.getInt();
                    		sheet.m_rows.setSize(iEnd + 1, false);
                    		continue;
                    	}
                    case 151:
                    	readPane();
                        continue;
                    case 152:
                    	readSelection();
                    	continue;
                    case 161:
                    	readAutoFilter();
                    	continue;
                    // Merge ranges are stored as first row, last row, first column, last column,
                    // and passed on in row, column order.
                    case 176:
                    	{
                    		int rowFirst = recordReader.getInt();
                    		int rowLast = recordReader.getInt();
                    		sheet.mergeCellsDirect(rowFirst, recordReader.getInt(), rowLast, recordReader.getInt(), false);
                    		continue;
                    	}
                    case 177:
                    	recordReader.getInt();
                    	continue;
                    // Break list headers allocate an array sized by the larger of two counts. The
                    // break entries fill it, and the closing record 393 or 395 hands it to the row
                    // or column breaks.
                    case 392:
                    case 394:
                        breaks = new int[Math.max(recordReader.getInt(), recordReader.getInt())];
                        continue;
                    case 393:
                        sheet.getPrintInfo().getRowBreaks().setBreaks(breaks);
                        iBreak = 0;
                        continue;
                    case 395:
                        sheet.getPrintInfo().getColBreaks().setBreaks(breaks);
                        iBreak = 0;
                        continue;
                    // Each break entry stores only its first int and reads the other four past.
                    // iBreak counts entries and is reset when the list closes.
                    case 396:
                    	{
                    		int row = recordReader.getInt(); 
                    		recordReader.getInt(); 
                    		recordReader.getInt(); 
                    		recordReader.getInt(); 
                    		recordReader.getInt(); 
                    		breaks[iBreak++] = row;
                    		continue;
                    	}
                    case 426:
                    	readArrayFormula(wb, sheet, curRow, currentRowArray, rid);
                    	continue;
                    case 427:
                    	readSharedFormula(wb, sheet, curRow, currentRowArray, rid, sharedFormulas);
                    	continue;
                    // The block header gives the rule count and the ranges. cfs and cfValueRects
                    // are allocated here, and the rules that follow fill cfs by nRuleIdx. A range
                    // count above bytesLeft / 16 cannot fit, since each range is 16 bytes.
                    case 461:
                    	{
                    		int cCRCond = recordReader.getInt();
                    		recordReader.getInt();
                    		int cFml = recordReader.getInt();
                    		if (cCRCond < 0 || cFml < 0 || cFml > recordReader.bytesLeft() / 16)
                    			throw new IOException("Invalid conditional format header");
                    		cfs = new ConditionalRule2[cCRCond];
                    		cfValueRects = new CellRange2[cFml];
                    		for (int iCol = 0; iCol < cFml; iCol++)
                    		{
                    			int rowStart = recordReader.getInt();
                    			int rowEnd = recordReader.getInt();
                    			int colStart =  recordReader.getInt();
                    			int colEnd = recordReader.getInt();
                    			cfValueRects[iCol] = new CellRange2(rowStart, colStart, rowEnd, colEnd);
                    		}
                    		continue;
                    	}
                    // At the end of the block, the rules are sorted by ascending priority and
                    // added with their ranges, and the rule counter restarts for the next block.
                    case 462:
                    	Arrays.sort(cfs,new Comparator(){
                            public int compare(Object o1, Object o2) {
                              ConditionalRule2 p1 = (ConditionalRule2)o1;
                              ConditionalRule2 p2 = (ConditionalRule2)o2;
                              if ((p1).m_priority > (p2).m_priority) 
                                return 1;
                              
                              if ((p1).m_priority < (p2).m_priority) 
                                return -1;
                              
                              return 0;
                    	}});
                    	sheet.addConditionalFormatsWithoutShrink(cfs, cfValueRects);
                    	nRuleIdx = 0;
                        continue;
                    case 463:
                    	readConditionalFormat(cfValueRects, cfs, nRuleIdx);
                        continue;
                    // Record 464 ends one rule, so records that follow apply to the next slot in
                    // cfs.
                    case 464:
                    	nRuleIdx ++;
                        continue;
					// Starts the icon set of the current rule. The int is the icon set kind, bit 1
					// of the short shows icons only and bit 2 reverses the order. Value records
					// that follow fill its criteria from 0 upward.
					case 465:
						{
							vs = cfs[nRuleIdx].getIconSet();
							nCol = 0;
							int is = recordReader.getInt();
							short is0 = recordReader.getShort();
							boolean showiconsonly = (is0 & 2) !=0;
							boolean reverse = (is0 & 4) !=0;
							vs.setIconSet(is);
							vs.setReverseOrder(reverse);
							vs.setShowIconOnly(showiconsonly);
							continue;
						}
                    case 466:
			            vs = null;
	                    continue;
					// Starts the data bar of the current rule with its minimum and maximum percent
					// and whether the value is shown. The next two value records become the
					// minimum and then the maximum point.
					case 467:
						{
							dr = cfs[nRuleIdx].getDatabar();
							nnCol = 0;
							byte pmin = recordReader.getByte();
							byte pmax = recordReader.getByte();
							byte showval = recordReader.getByte();
							dr.setPercentMin(pmin);
							dr.setPercentMax(pmax);
							dr.setShowValue(showval == 1);
							continue;
						}
					case 468:
			        	dr = null;
	                    continue;
                    // Starts the color scale of the current rule and clears its criteria list,
                    // which value records and color records then fill.
                    case 469:
                    	cs = cfs[nRuleIdx].getColorScale();
			            cfvs = cs.getCriteria();
		    			cfvs.clear();
                        continue;
					case 470:
                    	cs = null;
                        continue;
                    // A value record goes to every open color scale, data bar and icon set. The
                    // close records 466, 468 and 470 set those to null. For a color scale, the
                    // color index restarts at 0 after each value.
                    case 471:
                    	{
                    		ColorFormatItem cfv = new ColorFormatItem();
                    		readCfValue(cfv);
                    		if (cs != null){
                    			cfvs.add(cfv);                 		
                    			cfvIndex =0;
                    		}                      	                                         
                    		if (dr != null)
                    		{
                    			if (nnCol++ ==0)
                    			{
                    				dr.setMinPoint(cfv);
                    			}
                    			else
                    				dr.setMaxPoint(cfv);
                    		}
                    		if (vs!=null)
                    		{	
                    			vs.getIconCriteria()[nCol++] = cfv;
                    		}
                    		continue;
                    	}
                    case 476:
                    	readPageMargins();
                    	continue;
                    case 477:
                    	readPrintOptions();
                    	continue;
                    case 478:
                    	readPageSetup(rs);
                    	continue;
                    case 479:
                    	readHeaderFooter();
                    	continue;
                    case 485:
                    	readSheetFormat();             	 
                        continue;
                    case 494:
                    	readHyperlink(rs);
                    	continue;
                    case 535:
                    	readSheetProtection();
                        continue;
                    case 550:
                    	readDrawingRef(rs);
                    	continue;
        			case 551:
        				readCommentsRef(rs);
        				continue;
        			case 552:
        				readVmlRef(rs);
        				continue;        				
        			// Color records match color-scale criteria one by one from cfvIndex. For a
        			// data bar, the color becomes the bar color.
        			case 564:
        				{
        					ColorValue cvcs = readColor();
        					if (cs != null)
        					{
        						((ColorFormatItem) cfvs.get(cfvIndex++)).setFormatColorRGB(cvcs);
        					}	
        					if(dr != null)
        						dr.setBarColor(new Color(cvcs.getRGB()));
        					continue;
        				}
        			case 573:
        				readDataValidations();
        				continue;
                    case 644:
                    	readControl(sheet, rs);
                        continue;
                    // This record holds a short, a color and a length-prefixed string, all read
                    // past.
                    case 651:
                    	{
                    		recordReader.getShort();
                    		readColor();
                    		int len = recordReader.getInt();
                    		recordReader.readString(null, 0, len);
                    		continue;
                    	}
        			case 660:
        				recordReader.getInt();
        				continue;
                    case 661:
                    	readTablePartsRef(rs);
                        continue;
                    default:
                    	recordReader.dumpRecord(rid);
                    	continue;
        		}
        	}
        } catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            stream = null;
        }
    }

	/**
	 * Reads a form control: type, caption and name. The caption is also used as the relationship
	 * Id that gives the control's target.
	 */
	private void readControl(Sheet sheet, RelationSet rs) throws SheetException, IOException {
		int type = recordReader.getInt();
		int nCaptionLength = recordReader.getInt();
		MutableText caption = recordReader.readString(null, 0, nCaptionLength);
		int nNameLength = recordReader.getInt();
		MutableText name = recordReader.readString(null, 0, nNameLength);
		
		StyleReader.Control cm = new StyleReader.Control();
		cm.controlType = type;
		cm.caption = caption.toString();
		cm.name = name.toString();
		cm.target = rs.getRelation(cm.caption);
		sheet.getControls().add(cm);
	}

	/**
	 * Finds the comment shape anchored at the given cell by scanning all sheet shapes. It returns
	 * null when no comment shape has that row and column.
	 */
	private CommentShape findCommentShape(int row, int col){
		ShapeDrawing draw = this.context.sheetImpl().getDrawingImpl();
		int size = draw.getShapeCount();
		for (int i = 0; i < size; i++)
		{
			ShapeImpl shape = draw.getShapeImpl(i);
			if ((shape instanceof CommentShape) && (shape.m_eShape == 4))
			{
				short sRow = ((CommentShape)shape).getRow();
				short sCol = ((CommentShape)shape).getCol();
				if ((row == sRow) && (col == sCol))
				{
					return (CommentShape)shape;
				}
			}
		}
		return null;
	}

	/**
	 * Reads a comments part, taking its path relative to xl/worksheets/. Author records build an
	 * index list, each comment header finds the VML comment shape for its cell and sets its
	 * author, and the text record that follows fills that shape.
	 */
	public void readComment(String commentsPath)
	{
		Workbook wb = this.context.bookImpl();
		String cmRelID = CombinePath("xl/worksheets/",commentsPath);
		ArrayList authors = new ArrayList();
		CommentShape cs = null;
		
		try 
		{
			InputStream is = this.archive.GetPart("/"+cmRelID);
			RecordReader r = new RecordReader(wb, this);
			r.init(is);

			while (true)
			{
				r.readRecord();
				int rid = r.getRecordID();
				if (rid == -1)
					return;
				switch (rid)
				{
				case 628:
				case 629:
				case 630:
				case 631:
				case 633:
				case 634:
				case 636:
					continue;
				case 632:
					authors.add(r.readStringNoLen());
					continue;
				// The comment header holds an author index, the row, a skipped int, the column and
				// another skipped int. The author list must already hold that index.
				case 635:
					{
						int nAuthor = r.getInt();
						int nRow = r.getInt();
						r.getInt();
						int nCol = r.getInt();
						r.getInt();
						cs = findCommentShape(nRow,nCol);
						cs.setAuthor(((MutableText)authors.get(nAuthor)).toString());
						continue;
					}
				// The text is copied into the shape's rich-text buffer, and its runs are copied
				// too when the text is RichText.
				case 637:
					{
						MutableText mt = r.readString();
						RichText2 rt = cs.m_ct.getMFText();
						rt.setCharBuffer(mt);
						if (mt instanceof RichText)
							rt.setRuns(((RichText)mt).getTextRuns());
						continue;
					}
				default:
					r.dumpRecord(rid);
					continue;
				}
			}
		}
		catch (Exception lException)
		{
			lException.printStackTrace();
	    }	
	}
	
	/**
	 * Resolves the VML relationship Id, stored without a length prefix, and parses the VML shapes
	 * into the current sheet.
	 */
	private void readVmlRef(RelationSet rs) throws SheetException, IOException{
		String drawingsPath = rs.getTarget(recordReader.readStringNoLen().toString());
		helper.ParseVmlShapes(archive, context, drawingsPath);
	}

	/**
	 * Resolves the table relationship Id, stored without a length prefix, and reads that table
	 * part.
	 */
	private void readTablePartsRef(RelationSet rs) throws SheetException, IOException{
		readTableParts(rs.getTarget(recordReader.readStringNoLen().toString()));
	}

	/**
	 * Reads a table's auto filter with the table part's own reader. It works like readAutoFilter
	 * but uses a separate AutoFilterManager, and the records 166 and 173 are skipped, so a lone
	 * value or condition is never applied. The range is saved on the table as autoFilter markup.
	 */
	private void readAutoFilterInTable(RecordReader r, Table table) throws SheetException, IOException
    {
        Sheet sheet = this.context.sheetImpl();
        
        int row1 = r.getInt();
        int row2 = r.getInt();
        int col1 = r.getInt();
        int col2 = r.getInt();
        
        AutoFilterManager afm = new AutoFilterManager(sheet);
        CellRange2 range = new CellRange2(row1, col1, row2, col2);
        afm.startAutoFilter(range);
      
        String autoFitlerString = "<autoFilter ref=\"" + range.toString() + "\" />";
        
        AutoFilterRecord filter = null;
        int[] conditions = new int[] { 0, 0 };
        String[] values = new String[] { null, null };
        boolean isAnd = false;
        int nCustom = 0;
        int nValues = 0;
        records:
        for (;;)
        {
            r.readRecord();
            int recordId = r.getRecordID();
            if (recordId == -1)
            {
                break;
            }
            switch(recordId){
                case 162:
                	break records;
                case 164:
                case 166:
                case 173:
                case 530:
                case 531:
                case 532:
                case 533:
                	continue;
			case 163:
				{
					int iCol = r.getInt();
					short sFlag = r.getShort();
					boolean hiddenButton = (sFlag & 1) != 0;
					boolean showButton = (sFlag & 2) != 0;
					filter = afm.getAutoFilter(iCol);
					continue;
				}
			case 165:
				{
					if (r.getInt() == 1)
					{
						values[nValues] = null;
						nValues ++;
					}
					continue;
				}
			case 167:
				{
				    values[nValues] = r.readString(null,0,r.getInt()).toString();
				    nValues ++;
				    if (nValues == 2)
				    {
				    	filter.initializeFilterCriteriaValues(values[0], values[1]);
				    	nValues = 0;
				    }
				    continue;
				}
			case 170:
				readTop10Filter(r, filter);
				continue;
			case 172:
				isAnd = r.getInt() == 1;
				continue;
			case 174:
				{
					byte dataType = r.getByte();
					byte operator = r.getByte();
					double value = 0.0D;
					if (dataType == 6)
					{
						r.getByte();
						r.getByte();
						r.readString(null,0,r.getInt());
					}
					else
					{
						value = r.getDouble();
					}
					
					conditions[nCustom] = operator;
					values[nCustom] = String.valueOf(value);
					nCustom ++;
			        if (nCustom == 2)
			        {
			        	filter.initializeCustomFilter(conditions[0], conditions[1], values[0], values[1], isAnd);
			        	nCustom = 0;
			        }
					continue;
				}
			default:
				r.dumpRecord(recordId);
				continue;
            }
        }
        
        table.AutoFilterStream = autoFitlerString;
    }

	/**
	 * Reads one table part. Record 343 creates the table. Column records fill its columns in
	 * order, formula and style records change the current table or column, and record 161 reads
	 * the table's filter. Failures are printed.
	 */
	public void readTableParts(String tablePartsPath){
		Workbook wb = this.context.bookImpl();
		Sheet sheet = this.context.sheetImpl();
		String cmRelID = StyleReader.CombinePath("xl/worksheets/",tablePartsPath);

		try {
			String relsPath = GetCorrespondingRelations(cmRelID);
			loadRelations("/"+relsPath);
	
			InputStream strm = this.archive.GetPart("/"+cmRelID);
			RecordReader r = new RecordReader(wb, this);
			r.init(strm);

			Table table = null;
			int columnIndex = 0;
			ArrayList columns = null;
			TableColumn tc = null;
			
			while (true)
				{
					r.readRecord();
					int rid = r.getRecordID();
					if (rid == -1)
						return;
					switch (rid)
					{
						case 161:
							readAutoFilterInTable(r,table);							
							continue;
						// The header holds the table range, its id, total row count and flags,
						// then name and display name, followed by four strings that are read past.
						// Flag bit 0 shows the totals row and bit 3 sets the insert-row shift to
						// 1.
						case 343:
							{
								int rs1 = r.getInt();
								int rs2 = r.getInt();
								int cs1 = r.getInt();
								int cs2 = r.getInt();
								r.getInt();
								int id = r.getInt();
								r.getInt();
								int totalsRowCount = r.getInt();
								int flags = r.getInt();
								r.getInt();
								r.getInt();
								r.getInt();
								r.getInt();
								r.getInt();
								r.getInt();
								r.getInt();
								MutableText name = r.readString(null, 0, r.getInt());
								MutableText displayName = r.readString(null, 0, r.getInt());
								r.readString(null, 0, r.getInt());
								r.readString(null, 0, r.getInt());
								r.readString(null, 0, r.getInt());
								r.readString(null, 0, r.getInt());
								
								boolean hasToggleTotals = (flags & 1) != 0;
								boolean isInsRow = (flags & 8) != 0;
								
								String tableName = name != null ? name.toString() : "";
								table = sheet.getListObjects().Create(tableName, new CellRange4(rs1,cs1,rs2,cs2, sheet));
				
								table.setIndex(id);
								if (displayName!=null)
									table.setDisplayName(displayName.toString());
								table.setTotalRowCount(totalsRowCount);
								if (hasToggleTotals)
									table.setTotalRowShown(hasToggleTotals);
								table.setInsertRowShift(isInsRow?1:0);
								columns = table.getColumns();
								continue;
							}
						case 344:
						case 346:
						case 348:
							continue;
						case 345:
							r.getInt();
							continue;
						case 347:
							{
								// Column records are matched to the table's columns by position
								// through columnIndex. The name is used if present, otherwise the
								// caption. A nonzero total function is stored by its name.
								int column = r.getInt();
								int totalFunction = r.getInt();
								r.getInt();
								r.getInt();
								r.getInt();
								r.getInt();
								MutableText name = r.readString(null, 0, r.getInt());
								MutableText caption = r.readString(null, 0, r.getInt());
								MutableText totalLabel = r.readString(null, 0, r.getInt());
								r.readString(null, 0, r.getInt());
								r.readString(null, 0, r.getInt());
								r.readString(null, 0, r.getInt());
							
								tc = (TableColumn)columns.get(columnIndex++);
								tc.setId(column);
								
								String colName = name != null ? name.toString() : caption != null ? caption.toString() : null;
								if (colName != null)
									tc.setName(colName);
								if (totalLabel != null)
									tc.setTotalRowLabel(totalLabel.toString());
								if (totalFunction != 0)
									tc.setTotalcalculation(totalFunctionName(totalFunction));
								continue;
							}
						// A calculated-column formula is decoded from the table reader's buffer
						// and stored as text on the most recent column.
						case 351:
							{
								r.getByte();
								int len = r.getInt();
								ResolvableFormula formula = externalReader.readFormula(r.m_buf, r.m_nPos, len, r.bytesLeft(), sheet, 0, 0, 0);
								r.m_nPos = externalReader.getEndPos();
								String myFormula = getFormulaString(formula);
								if (myFormula != null)
								{
									tc.setCalculatedFormula(myFormula);
								}
								continue;
							}
						// Style info: bit 2 of the short turns on row stripes and bit 3 column
						// stripes. The style name is stored when present.
						case 513:
							{
								short ts = r.getShort();
								MutableText styleName = r.readString(null, 0, r.getInt());
								boolean isPivottable = (ts & 1) != 0;
								boolean isTableStyle = (ts & 2) != 0;
								boolean shownRowStripes = (ts & 4) != 0;
								boolean showColumnStripes = (ts & 8) != 0;
								
								if (styleName != null)
									table.setTableBuiltInStyles(styleName.toString());
								table.setRowStripes( shownRowStripes);
								table.setColumnStripes (showColumnStripes);
								continue;
							}
						default:
							r.dumpRecord(rid);
							continue;
					}
				}
			}
			catch (Exception ex){
				ex.printStackTrace();
		}
	}

	/**
	 * Maps a stored total function number to its name. For example, 6 gives sum and 9 gives
	 * custom, and any value outside 0 to 9 gives none.
	 */
	private String totalFunctionName(int val){
		switch(val)
		{
		case 0:
			return "none";
		case 1:
			return "average";
		case 2:
			return "count";
		case 3:
			return "countNums";
		case 4:
			return "max";
		case 5:
			return "min";
		case 6:
			return "sum";
		case 7:
			return "stdDev";
		case 8:
			return "var";
		case 9:
			return "custom";
		default:
			return "none";
		}
	}

	/**
	 * Reads the pivot cache list from the shared reader until record 385, creating one workbook
	 * cache per entry. It then loads each cache definition part and removes any cache whose part
	 * cannot be read. Exceptions in the loading phase are dropped.
	 */
	private void readPivotCaches(Workbook wb,Hashtable rs) throws SheetException, IOException
	{
		ArrayList<String> cacheNames = new ArrayList<String>();
		ArrayList<Integer> cCaches = new ArrayList<Integer>();

		records:
		while (true){
			recordReader.readRecord();
			int rid = recordReader.getRecordID();
			if (rid==-1)
				break;
			switch(rid){
				case 385:
					break records;
				case 386:
					{
						int nCache = recordReader.getInt();
						int len = recordReader.getInt();
						String name = recordReader.readString(null, 0,len).toString();
						SheetCache cache = wb.makePivotCache();
						pivotCaches.add(nCache, cache);
						cCaches.add(Integer.valueOf(nCache));
						int index = cache.getIndex();
						// Names are stored at the cache's own index, with the list padded with
						// nulls, so position i matches wb.getPivotCache(i) in the loading loop.
						while (cacheNames.size() <= index)
							cacheNames.add(null);
						cacheNames.set(index, name);
						continue;
					}
				case 387:
					continue;	
				default:
					recordReader.dumpRecord(rid);
					continue;
			}
		}
		try{
			for(int i=0;i<cacheNames.size();i++){
				SheetCache cache = wb.getPivotCache(i);
				String tablePath = CombinePath("xl/",((Relation)rs.get(cacheNames.get(i))).getTarget());
				String relsPath = GetCorrespondingRelations(tablePath);
				RelationSet rs2 = loadRelations("/"+relsPath);
				if (pivotCaches.read(cache,rs2,this.archive,"/"+tablePath) == null){
					wb.removePivotCache(cache);
					pivotCaches.removeCache(cCaches.get(i));
				}
			}
		}
		catch(Exception opex){
		}
	}

	/**
	 * Parses every pivot table the sheet relations point to into a new pivot range on the sheet,
	 * using the caches read from the workbook part. Nothing is read when the sheet has no
	 * relations.
	 */
	private void readPivotTables(Sheet sheet, RelationSet ptrs) throws Exception{
		
		if (ptrs==null)
			return;
		
		List pv = ptrs.FindRelationByContentTypes("http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable");
		context.bookImpl();
		for (String partPath : (List<String>) pv) {
			PivotRangeImpl rg = sheet.makePivotRange();
			PivotTableParser ptp = new PivotTableParser(this, sheet,pivotCaches);

			partPath = CombinePath("xl/pivotCache/",partPath);
			String relsPath = GetCorrespondingRelations(partPath);
			loadRelations("/"+relsPath);
			
			ptp.read(rg, this.archive,"/"+partPath);
		}
	}

	@Override
	public CellStyle getDxf(int id) {
		return (CellStyle)dxfs.get(id);
	}
	
	/**
	 * A cell range paired with the formula that fills it. One instance is placed in every column
	 * slot of arrayFormulas that the range covers.
	 */
	private static final class ArrayFormulaInfo extends CellRange2
	{
		final FormulaRef formula;

		ArrayFormulaInfo(FormulaRef formula, CellRange2 range)
		{
			super(range);
			this.formula = formula;
		}
	}

}
