package app.sheet;

import data.streams.ChunkedByteStream;
import data.streams.SeekableOutput;
import data.streams.StorageMarker;
import data.streams.StructuredStorage;

import app.drawing.Boundable;
import app.drawing.ClientDataWriter;
import app.drawing.CommentShape;
import app.drawing.DrawingClient;
import app.drawing.DrawingWriter;
import app.drawing.GroupShape;
import app.drawing.PictureImpl;
import app.drawing.ShapeContainer;
import app.drawing.ShapeEventHandler;
import app.drawing.ShapeImpl;
import app.drawing.ShapeSelection;

import app.richtext.ExcelPalette;
import app.richtext.RichText;
import app.richtext.RichText2;
import app.richtext.RTree;
import app.richtext.TextFormat;
import app.richtext.FontRuns;
import app.richtext.IntRect;
import app.richtext.BorderStyle;
import app.richtext.ColorValue;
import app.richtext.FillPatterns;
import app.richtext.Font;

import app.hyperlink.Hyperlink;
import app.hyperlink.HyperlinkWriter;

import app.vml.NumberToken;

import com.selnotia.docprops.BuiltInDocProperties;
import com.selnotia.docprops.CustomDocProperties;
import com.selnotia.docprops.PropertySet;
import com.selnotia.docprops.StorageHeader;
import app.docprops.CrcAccumulator;

import formula.FormulaRef;
import formula.Token;

import pivot.BiffPivotTableWriter;

import sheet.core.CodePage;
import sheet.core.LocaleUtils;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.NumberFormatSpec;
import sheet.core.DateFormatInfo;
import sheet.core.CopyableBase;

import app.io.RecordOutputStream;
import R.ExtendedFormatRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Hashtable;

public class BiffWorkbookWriter extends BiffWriter implements ClientDataWriter, StorageMarker
	{
	Hashtable sharedStringTable;
	boolean compatFlag;
	StructuredStorage rootStorage;
	boolean extraRecords;

	final WorkbookViewState viewInfo;

	AnchorIndex sharedFormulaIndex;
	CellRange2[] sharedFormulaByCol = new CellRange2[256];

	private HyperlinkWriter hyperlinkWriter;
	private BiffPivotTableWriter pivotWriter;
	DrawingWriter drawingWriter;
	DrawingWriter headerFooterDrawingWriter;

	int writtenBytes;

	BiffWorkbookWriter(Workbook book, StructuredStorage rootStorage,
		SeekableOutput output, boolean compatFlag, boolean useOptimizer,
		boolean extraRecords, WorkbookProtection options)
			throws Exception
		{
		super(book, output, compatFlag, true, options);
		WorkbookViewState vi = null;
		this.viewInfo = vi != null && vi.getBook() == book ? vi : book.getHeadlessBookViewInfo();
		this.rootStorage = rootStorage;
		this.compatFlag = useOptimizer;
		this.extraRecords = extraRecords;
		}

	private HyperlinkWriter getHyperlinkWriter()
		{
		if (this.hyperlinkWriter == null)
			this.hyperlinkWriter = new HyperlinkWriter(this);
		return this.hyperlinkWriter;
		}

	private BiffPivotTableWriter getPivotWriter()
		{
		if (this.pivotWriter == null)
			this.pivotWriter = new BiffPivotTableWriter(this);
		return this.pivotWriter;
		}

	public StructuredStorage getRootStorage()
		{
		return rootStorage;
		}

	public void writeBOF(short nType, boolean bUsePropOpt)
		throws Exception
		{
		start(2057);// BOF
		//BIFF8
		putShort((short) 0x600);
		putShort(nType);
		if (!bUsePropOpt)
			{
			putShort((short) 8106);
			putShort((short) 1997);
			putShort((short) 201);
			putShort((short) 1);
			}
		putInt(1030);
		write();
		}

	void writeWorkbook() throws Exception
		{
		int firstRemovedSheet = -1;
		this.writeCodePage();

		NumberFormatSettings nfs = book.getGroup().getBasicLocaleInfo(1073741825);

		Workbook book_ = this.book;
		book_.compactIndexes();
		book_.prepareFormats();
		book_.cacheSheets.setNewIndexToIdentity();
		book_.m_formats.setNewIndexToIdentity();
		book_.m_fonts.setNewIndexToIdentity();
		book_.m_valFormats.setNewIndexToIdentity4ValFormat82();
		book_.m_validationRules.setNewIndexToIdentity();
		if (book_.hasPivotGroup())
			book_.getPivotGroupImpl().resetIndexes();

		this.writeBOF((short) 0x5, false);

		//FilePass in workbook global substream
		if (this.encryptionKey != null && this.encryptionKey.length() > 0)
			{
			this.cipher = new CipherState(book.getGroup(), 8, this.fileKeyInfo,
				(int) (this.output.getPosition() + 4L), this.encryptionKey);
			this.start(47);// FILEPASS
			this.offset += this.cipher.getFILEPASS(this.m_buf, this.offset);
			this.write();
			this.hasCipher = true;//cause all following records to be encrypted
			book.readResults.openPassword = this.encryptionKey;
			book.readResults.encryption = this.fileKeyInfo;
			}

		this.start(225);// INTERFACEHDR
		this.putShort((short) 1200);//code page 1200 (UTF-16)
		this.write();

		this.start(193);// MMS
		this.put((byte) 0);
		this.put((byte) 0);
		this.write();

		this.start(226);// INTERFACEEND
		this.write();

		//WriteAccess record, user name padded with blanks
		this.start(92);
		this.writeString(book.getGroup().getUserName());
		while (this.offset < 116)
			this.put((byte) ' ');
		this.write();

		if (this.savePassword == null || this.savePassword.length() == 0)
			{
			book.readResults.savePasswordHash = 0;
			book.readResults.savePasswordUser = null;
			}
		else
			{
			if (book.readResults.savePasswordHash == 0 || !book.readResults.testSavePassword(this.savePassword))
				{
				CodePage cp = LocaleUtils.getTextConverter(book.getGroup());
				MutableText txt = new MutableText(this.savePassword);
				byte[] bb = new byte[this.savePassword.length() * 2];
				int n = cp.fromUnicode(bb, txt, 0, txt.m_nLength);
				book.readResults.savePasswordHash = PasswordCrypto.encryptPassword(bb, n, true);
				book.readResults.savePasswordUser = book.getGroup().getUserName();
				}

			// FileSharing record
			this.start(91);
			this.putShort((short) 0);
			this.putShort(book.readResults.savePasswordHash);
			this.writeString(book.readResults.getSavePasswordUser());
			this.write();
			}

		this.start(66);// CODEPAGE
		this.putShort((short) 1200);
		this.write();

		this.start(353);// DSF
		this.putShort((short) (compatFlag ? 1 : 0));
		this.write();

		this.start(448);// EXCEL9FILE
		this.write();

		if (this.extraRecords)
			{
			this.start(211);// OBPROJ
			this.write();
			if (book.m_bHadVbaModuleDeleted)
				{
				this.start(445);// OBNOMACROS
				this.write();
				}
			}

		//write code name record
		this.start(442);
		this.writeString(book.codeName);
		this.write();

		FormulaSerializer formulaWriter = this.getCalcWriter();

		this.start(25);// WINDOWPROTECT
		this.putShort((short) (book.protectedFlag
			&& (book.getProtectionFlags() & 0x40000000) != 0 ? 1 : 0));
		this.write();

		this.start(18);// PROTECT
		this.putShort((short) (book.protectedFlag
			&& (book.getProtectionFlags() & 0x80000000) != 0 ? 1 : 0));
		this.write();

		this.start(19);// PASSWORD
		this.putShort(book.protectedFlag ? book.passwordHash : (short) 0);
		this.write();

		short flags;
		flags = 0;
		for (int i = book.getSheetCount(); i-- > 0; )
			{
			Sheet sheet = book.getSheetImpl(i);
			SheetViewState svs = sheet.getViewInfo(this.viewInfo);
			if (svs.getShowVScrollbar() != 0)
				flags |= 0x10;
			if (svs.getShowHScrollbar() != 0)
				flags |= 0x8;
			}
		if (viewInfo.isHidden())
			flags |= 0x1;
		if (viewInfo.isIconic())
			flags |= 0x2;
		if (viewInfo.getShowTabs() != 0)
			flags |= 0x20;
		this.start(61);// WINDOW1

		IntRect rect = this.viewInfo.getWindowRect();
		int win_xT = rect.left;
		int win_yT = rect.top;
		int win_dxT = rect.right - rect.left;
		int win_dyT = rect.bottom - rect.top;

		if (win_dxT == 0 || win_dyT == 0)
			{
			win_dyT = 4320;
			win_dxT = 7200;
			}
		this.putShort((short) win_xT);
		this.putShort((short) win_yT);
		this.putShort((short) win_dxT);
		this.putShort((short) win_dyT);
		this.putShort(flags);

		this.putShort((short) viewInfo.getActiveSheetIndex());
		this.putShort((short) viewInfo.getFirstShownSheetTab());
		this.putShort((short) viewInfo.getSelectedSheetCount());
		this.putShort((short) (int) (viewInfo.getSheetTabRatio() * 1000.0));

		this.write();

		this.start(34);// DATEMODE
		this.putShort((short) 0);
		this.write();

		this.start(14);// PRECISION
		this.putShort((short) b2i(!book.m_bPrecisionAsDisplayed));
		this.write();

		for (int i = 0; i < book.getFontCount(); i++)
			{
			Font font = book.getFont(i);
			if (i == 4)
				;//font index 4 is not written
			else
				{
				short flags_ = 0;
				if (font.m_bItalic)
					flags_ |= 0x2;
				if (font.m_bUnderline)
					flags_ |= 0x4;
				if (font.m_bStrikeout)
					flags_ |= 0x8;
				if (font.m_bOutline)
					flags_ |= 0x10;
				if (font.m_bShadow)
					flags_ |= 0x20;
				this.start(49);// FONT
				this.putShort((short) font.m_nHeight);
				this.putShort(flags_);
				int c = font.getColor().getIndex();
				if (c == 0)
					c = 32767;
				this.putShort((short) c);
				this.putShort((short) (font.m_bBold ? 700 : 400));
				flags_ = 0;
				if (font.m_bSuperscript)
					flags_ |= 0x1;
				else
					if (font.m_bSubscript)
						flags_ |= 0x2;
				this.putShort(flags_);
				this.put((byte) b2i(font.m_bUnderline));
				this.put((byte) 0);
				this.put((byte) font.m_iCharSet);
				this.put((byte) 0);
				this.put((byte) prepareString(font.m_name, 255));
				this.writeString();
				this.write();
				}
			}

		DateFormatInfo nf_ = book.getGroup().getExtendedLocaleInfo();
		byte[] b = nf_.m_valueFormatsToWrite;
		for (int n = 0; n < b.length; n++)
			{
			NumberFormatSpec nfi = book.getValueFormat(b[n]);
			if (!nfi.isHidden())
				{
				nfi.unparse(book.getGroup(), nfs, m_cb);
				this.start(1054);// FORMAT
				this.putShort((short) b[n]);
				this.writeString(m_cb);
				this.write();
				}
			}

		int num = book.getValueFormatCount();
		for (int i = nf_.m_valueFormats.length; i < num; i++)
			{
			NumberFormatSpec nfi = book.getValueFormat(i);
			if (!nfi.m_bHidden)
				{
				nfi.unparse(book.getGroup(), nfs, m_cb);
				if (m_cb.length() != 0)
					{
					this.start(1054);// FORMAT
					this.putShort((short) nfi.getLegacyNewIndex());
					this.writeString(m_cb);
					this.write();
					}
				}
			}

		int xfc = book.getFormatCount();
		int nBytes = 8;
		int crc = 0;//CRC over all XF records
		CrcAccumulator crcAccu = new CrcAccumulator();
		for (int i = 0; i < xfc; i++)
			{
			CellFormat xf = book.getFormat(i);
			for (int k = 0; k < nBytes; k++)
				shortBuffer[k] = 0;
			if (xf.m_bLocked)
				shortBuffer[0] |= 0x1;
			if (xf.m_bHidden)
				shortBuffer[0] |= 0x2;
			if (xf.styleFormat)
				shortBuffer[0] |= 0x4;
			if (xf.isExplicitAlignment())
				shortBuffer[0] |= 0x8;
			int nParentIdx = 0;
			if (xf.baseFormat == null)
				{
				if (xf.styleFormat)
					nParentIdx = 0xFFF;
				}
			else
				nParentIdx = xf.baseFormat.getLegacyNewIndex();
			if (!xf.styleFormat && nParentIdx > 20)
				nParentIdx = 0;
			shortBuffer[0] |= (nParentIdx << 4);
			shortBuffer[1] = xf.getHorizontalAlignment();
			if (xf.m_bWrap)
				shortBuffer[1] |= 0x8;
			shortBuffer[1] |= (xf.m_eVAlignment << 4);
			int nRot = xf.m_eOrientation;
			if (nRot == 91)
				nRot = 0xFF;
			else
				if (nRot < 0)
					nRot = 90 - nRot;
			shortBuffer[1] |= nRot << 8;
			int idx = 2;
			if (xf.m_bShrinkToFit)
				shortBuffer[idx] |= 1 << 4;
			if (xf.m_bUseFormat)
				shortBuffer[idx] |= 1 << 10;
			if (xf.m_bUseFont)
				shortBuffer[idx] |= 1 << 11;
			if (xf.m_bUseAlignmentAndWrap)
				shortBuffer[idx] |= 1 << 12;
			if (xf.m_bUseBorder)
				shortBuffer[idx] |= 1 << 13;
			if (xf.m_bUsePattern)
				shortBuffer[idx] |= 1 << 14;
			if (xf.m_bUseLockedAndHidden)
				shortBuffer[idx] |= 1 << 15;
			int c1 = 65;
			int c2 = 64;
			byte nPattern = xf.m_nFillPattern;
			if (nPattern == 51)
				nPattern = 0x01;
			if (nPattern == 0 || FillPatterns.isPattern(nPattern))
				{
				c1 = 64;
				c2 = 65;
				}
			int cc1 = xf.m_nFGColor.getIndex();
			int cc2 = xf.m_nBGColor.getIndex();
			BorderStyle border = xf.m_border;
			idx = 2;
			shortBuffer[idx++] |= (xf.getIndent() & 0xF) | ((xf.m_eReadingOrder << 6) & 0xC0);
			shortBuffer[idx++] = (short) (border.m_nLeftStyle
				| (border.m_nRightStyle << 4)
				| (border.m_nTopStyle << 8)
				| (border.m_nBottomStyle << 12));
			shortBuffer[idx++] = (short) (borderColorBits((short) border.m_nLeftStyle, (short) border.m_nLeftColor.getIndex())
				| (borderColorBits((short) border.m_nRightStyle, (short) border.m_nRightColor.getIndex()) << 7)
				| (border.m_bDiagonalDown ? 0x4000 : 0x0)
				| (border.m_bDiagonalUp ? 0x8000 : 0x0));
			int cx = borderColorBits((short) border.m_nTopStyle, (short) border.m_nTopColor.getIndex())
				| (borderColorBits((short) border.m_nBottomStyle, (short) border.m_nBottomColor.getIndex()) << 7)
				| (borderColorBits((short) border.m_nDiagonalStyle, (short) border.m_nDiagonalColor.getIndex()) << 14)
				| (border.m_nDiagonalStyle << 21)
				| (nPattern << 26);
			if (xf.m_bExtXF)
				cx |= (1 << 25);
			shortBuffer[idx++] = (short) cx;
			shortBuffer[idx++] = (short) (cx >>> 16);
			shortBuffer[idx++] = (short) (excelColorIndex(cc1, c1) | (excelColorIndex(cc2, c2) << 7));
			if (xf.m_isPivotRangeButton)
				shortBuffer[idx - 1] |= 0x4000;
			this.start(224);// XF
			this.putShort((short) xf.m_font.getLegacyNewIndex());
			this.putShort((short) xf.m_valueFormat.getLegacyNewIndex());
			this.putShorts(shortBuffer, 0, nBytes);
			byte[] bb = new byte[this.offset - 4];
			System.arraycopy(this.m_buf, 4, bb, 0, this.offset - 4);
			crc = crcAccu.update_crc(crc, bb, bb.length);
			this.write();
			}

		int numXF = 0;
		for (int i = 0; i < xfc; i++)
			if (book.getFormat(i).m_extData != null)
				numXF++;
		if (numXF > 0)
			{
			this.start(2172);// XFCRC
			this.putShort((short) 0);
			this.putShort((short) 0);
			this.putInt(0);
			this.putShort((short) 0);
			this.putShort((short) 0);
			this.putShort((short) xfc);//number of XF records
			this.putInt(crc);//CRC calculated over the XF records
			this.write();
			for (int i = 0; i < xfc; i++)
				{
				CellFormat xf = book.getFormat(i);
				byte[] extData = xf.m_extData;
				if (extData != null)
					{
					int idx = i;
					this.start(2173);// XFEXT
					extData[14] = (byte) idx;
					extData[15] = (byte) (idx >> 8);
					this.put(extData, 2, extData.length - 2);
					this.write();
					}
				}
			}

		// built-in STYLE records
		this.start(659);
		this.putShort((short) 0x8010);//Comma
		this.putShort((short) 0xFF03);
		this.write();

		this.start(659);
		this.putShort((short) 0x8011);//Comma [0]
		this.putShort((short) 0xFF06);
		this.write();

		this.start(659);
		this.putShort((short) 0x8012);//Currency
		this.putShort((short) 0xFF04);
		this.write();

		this.start(659);
		this.putShort((short) 0x8013);//Currency [0]
		this.putShort((short) 0xFF07);
		this.write();

		this.start(659);
		this.putShort((short) 0x8000);//Normal
		this.putShort((short) 0xFF00);
		this.write();

		this.start(659);
		this.putShort((short) 0x8014);//Percent
		this.putShort((short) 0xFF05);
		this.write();

		ExcelPalette thePalette = book.getPalette();
		if (!thePalette.isStandardPalette())
			{
			this.start(146);// PALETTE
			this.putShort((short) 56);//colors 8 to 63
			for (int i = 8; i <= 63; i++)
				{
				int q = thePalette.getRGB(i);
				this.put((byte) ExcelPalette.getRValue(q));
				this.put((byte) ExcelPalette.getGValue(q));
				this.put((byte) ExcelPalette.getBValue(q));
				this.put((byte) 0);
				}
			this.write();
			}

		if (book.hasPivotGroup() && book.getPivotGroupImpl().getCacheCount() > 0)
			this.getPivotWriter().writeCaches();

		for (int i = 0; i < book.getSheetCount(); i++)
			{
			Sheet sheet = book.getSheetImpl(i);
			sheet.streamPosition = this.getPosition();
			this.start(133);// BOUNDSHEET
			//The stream position of the sheet's BOF is entered later
			this.putInt(0);
			this.put((byte) sheet.hiddenState);
			byte etype = 0;//worksheet
			switch (sheet.m_eSheetType)
				{
				case 1:
					etype = 0x02;//chart
					break;
				case 2:
					etype = 0x01;//macro sheet
					break;
				case 6:
					etype = 0x06;
					break;
				default:
					break;
				}
			this.put(etype);
			this.put((byte) prepareString(sheet.getName(), 255));
			this.writeString();
			this.write();
			}

		this.sharedStringTable = new Hashtable();
		SharedString sharedStringFirst = null;
		SharedString sharedStringLast = null;

		this.start(140);// COUNTRY
		this.putShort((short) LocaleUtils.getCountryCode(book.getGroup().getUILocale()));
		this.putShort((short) LocaleUtils.getCountryCode(book.getGroup().getFormatLocale()));
		this.write();

		if (formulaWriter != null)
			{
			formulaWriter.prepareAllTablesForWrite();
			formulaWriter.writeSupBooks(this);
			}

		this.writeDefinedNames();

		this.start(449);// RECALCID
		this.putShort((short) 449);
		this.putShort((short) 0);//grbitFrt
		this.putShort((short) -16862);
		this.putShort((short) 1);
		this.write();

		if (book.hasHFGroup() && !book.getHFGroupImpl().isTransient())
			{
			this.start(2150);// HFPICTURE
			this.putShort((short) 2150);
			this.putShort((short) 0);//grbitFrt
			this.putInt(0);
			this.putInt(0);
			this.put((byte) 0x2);
			this.put((byte) 0);
			ByteBuffer buffer = this.getHeaderFooterDrawingWriter().write(book.getHFGroupImpl());
			this.writeByteBuffer(buffer, buffer.limit(), true);
			this.write();
			}

		if (book.hasDrawingGroup() && !book.getDrawingGroupImpl().isTransient())
			{
			this.start(235);// MSODRAWINGGROUP
			ByteBuffer buffer = this.getDrawingWriter().write(book.getDrawingGroupImpl());
			this.writeByteBuffer(buffer, buffer.limit());
			this.write();
			}

		if (!book.m_bInlineCellTextMode)
			{
			//Collect the shared strings in the order of their occurrence
			sharedStringTable.clear();
			int nstrings = 0;
			for (int s = 0; s < book.getSheetCount(); s++)
				{
				Sheet sheet = book.getSheetImpl(s);
				for (int i = 0; i < sheet.getRowCount(); i++)
					{
					if (i > this.maxRow)
						{
						this.setLostData();
						break;
						}
					CellArray row = sheet.getRow(i);
					if (row != null)
						{
						int c1 = row.getCell1();
						int c2 = row.getCell2();
						if (c1 != -1)
							for (; c1 <= c2; c1++)
								{
								SheetCell cell = row.getCell(c1);
								if (c1 > this.maxCol)
									{
									this.setLostData();
									break;
									}
								if (cell != null && !cell.isFormula())
									if (cell.isText())
										{
										nstrings++;
										SharedString ss = (SharedString) sharedStringTable.get(cell.m_text);
										if (ss == null)
											{
											ss = new SharedString();
											ss.text = cell.m_text;
											ss.next = null;
											if (sharedStringLast == null)
												{
												ss.index = 0;
												sharedStringFirst = sharedStringLast = ss;
												}
											else
												{
												ss.index = sharedStringLast.index + 1;
												sharedStringLast.next = ss;
												sharedStringLast = ss;
												}
											sharedStringTable.put(cell.m_text, ss);
											}
										}
								}
						}
					}
				}
			int nunique = sharedStringLast != null ? sharedStringLast.index + 1 : 0;

			//Compute the number and size of the EXTSST buckets
			int nbuckets = nunique != 0 ? (nunique + 14) / 15 : 1;
			if (nbuckets > 127)
				nbuckets = 127;
			int nbucketSize = (nunique + nbuckets - 1) / nbuckets;//round up
			if (nbucketSize < 8)
				nbucketSize = 8;
			if (nunique != 0)
				nbuckets = (nunique + nbucketSize - 1) / nbucketSize;

			int[] ibstFilePos = new int[nbuckets];
			int[] ibstFileOff = new int[nbuckets];
			start(252);// SST
			this.putInt(nstrings);
			this.putInt(nunique);
			SharedString ss = sharedStringFirst;
			ibstFilePos[0] = this.getPosition() + this.offset;
			ibstFileOff[0] = this.offset;
			for (; ss != null; ss = ss.next)
				{
				if ((ss.index % nbucketSize) == 0)
					{
					int j = ss.index / nbucketSize;
					ibstFilePos[j] = this.getPosition() + this.offset;
					ibstFileOff[j] = this.offset;
					}
				MutableText s = ss.text;
				//a string must not be split across records
				int w = s.getLength() * 2 + 3;
				FontRuns fr = RichText.getTextRuns(s);
				if (fr != null && fr.getNumFonts() != 0)
					w += 2 + fr.getNumFonts() * 4;
				int remain = this.recordLimit - offset;
				if ((remain < w))
					this.forceContinue();
				this.putShort((short) prepareString(ss.text));
				this.writeString();
				}
			this.write();

			this.start(255);// EXTSST
			this.putShort((short) nbucketSize);
			for (int j = 0; j < nbuckets; j++)
				{
				this.putInt(ibstFilePos[j]);
				this.putShort((short) ibstFileOff[j]);
				this.putShort((short) 0);
				}
			this.write();
			}

		this.start(10);// EOF
		this.write();

		for (int s = 0; s < book.getSheetCount(); s++)
			{
			Sheet sheet = book.getSheetImpl(s);
			sheet.bofPosition = this.getPosition();
			int type = 0x10;
			switch (sheet.m_eSheetType)
				{
				case 1:
					type = 0x20;
					break;
				case 2:
					type = 0x40;
					break;
				default:
					break;
				}
			this.writeBOF((short) type, false);
			if (type == 0x20)
				{
				this.writeChartSheet(sheet);
				}
			else
				{
				this.writeSheet(sheet, false);
				}
			this.start(10);// EOF
			this.write();
			}

		//write correct stream Positions (offsets, at which place the BOF-Record starts)
		for (int i = 0; i < book.getSheetCount(); i++)
			{
			Sheet sheet = book.getSheetImpl(i);
			this.output.seek(sheet.streamPosition + 4);
			this.offset = 0;
			this.putInt(sheet.bofPosition);
			this.output.write(this.m_buf, 0, 4);
			this.offset = 0;
			}

		//write remaining compressed bytes
		if (this.deflater != null)
			{
			this.deflater.finish();
			while (!this.deflater.finished())
				{
				int n = this.deflater.deflate(this.deflateBuffer);
				if (n > 0)
					this.output.write(this.deflateBuffer, 0, n);
				}
			}

		if (firstRemovedSheet > 0)
			book.deleteSheets(firstRemovedSheet, book.getSheetCount() - firstRemovedSheet);

		if (formulaWriter != null && formulaWriter.hadUnsupportedFeature())
			this.setLostData();

		if (book.m_bDocPropParsing)
			this.writeDocumentProperties();
		}

	void writeDocumentProperties()
		throws IOException
		{
		BuiltInDocProperties docPropSummary = book.getBuiltInDocumentProperties();
		if (docPropSummary == null)
			return;
		CustomDocProperties docProperties = book.getCustomDocumentProperties();

		// Write the SummaryInfo stream
		StorageHeader storage = new StorageHeader();
		PropertySet summaryGuidset = new PropertySet(docPropSummary.GuidSummary, -1);
		storage.getSections().add(summaryGuidset);
		StorageHeader storage2 = new StorageHeader();
		PropertySet docGuidset = new PropertySet(docPropSummary.GuidDocument, -1);
		PropertySet customGuidset = new PropertySet(docProperties.GuidCustom, -1);
		storage2.getSections().add(docGuidset);
		storage2.getSections().add(customGuidset);
		docPropSummary.Serialize(summaryGuidset, docGuidset);
		docProperties.Serialize(customGuidset);
		SeekableOutput stream = null;
		SeekableOutput stream2 = null;
		try
			{
			stream = this.rootStorage.openStream("\u0005SummaryInformation", 18);
			}
		catch (Exception ee)
			{
			stream = this.rootStorage.createStream("\u0005SummaryInformation", 18);
			}
		ChunkedByteStream stream4 = new ChunkedByteStream();
		storage.Serialize(stream4);
		byte[] buffer = stream4.toByteArray();
		stream.write(buffer, 0, buffer.length);
		stream.release();
		stream = stream2 = null;
		try
			{
			stream = this.rootStorage.openStream("\u0005DocumentSummaryInformation", 18);
			}
		catch (Exception ee)
			{
			stream = this.rootStorage.createStream("\u0005DocumentSummaryInformation", 18);
			}
		stream4 = new ChunkedByteStream();
		storage2.Serialize(stream4);
		buffer = stream4.toByteArray();
		stream.write(buffer, 0, buffer.length);
		stream.release();
		stream = null;
		}

	void writeChartSheet(Sheet sheet) throws Exception
		{
		ChartObject2 fc = sheet.getChartSheetFcChartImpl();
		if (fc != null)
			new ChartBiffWriter(fc, this, true).writeChart();
		this.writeSheetView(sheet, true);
		}

	public void buildSharedFormulas(Sheet sheet)
		{
		if (this.sharedFormulaIndex == null)
			this.sharedFormulaIndex = new AnchorIndex();
		else
			this.sharedFormulaIndex.clear();

		CellArray row1 = sheet.getRow(0);
		for (int i = 0; i < sheet.getRowCount(); i++)
			{
			CellArray row0 = row1;
			row1 = (i >= sheet.getRow2()) ? null : sheet.getRow(i + 1);
			if (row0 == null)
				continue;
			int row0c1 = row0.getCell1();
			int row0c2 = row0.getCell2();
			int row1c1 = (row1 != null) ? row1.getCell1() : -1;
			int row1c2 = (row1 != null) ? row1.getCell2() : -1;
			if (row0c1 != -1)
				for (int j = row0c1; j <= row0c2; j++)
					{
					SheetCell cell0 = row0.getCell(j);
					if (cell0 == null || !cell0.isUnsharedFormula())
						continue;
					ResolvableFormula cellFormula = cell0.getFormula();
					if (cellFormula.isNoSharedFormulas())
						continue;
					//First try columns
					int col1Top = 1;
					int col2Top = j;
					int col2i_high = j + 16;//resolve up to max 16 columns
					while (col2Top + col1Top <= row0c2 && col2Top + col1Top < col2i_high)
						{
						SheetCell cell2 = row0.getCell(col2Top + col1Top);
						if (cell2 == null || !cell2.isUnsharedFormula() || cell2.getFormula() != cellFormula)
							break;
						col1Top++;
						}
					col1Top--;
					//Now try rows for same min and max columns
					int row1Top = i;
					int row2Top = i;
					nextRowCheck:
					if (j >= row1c1 && j + col1Top <= row1c2)
						{
						SheetCell cell2 = row1.getCell(j);
						if (cell2 != null && cell2.isUnsharedFormula() && cell2.getFormula() == cellFormula)
							{
							if (col1Top > 0)
								{
								SheetCell cell3 = row1.getCell(j + col1Top);
								if (cell3 != null && cell3.isUnsharedFormula() && cell3.getFormula() == cellFormula)
									{
									for (int k = 1; k < col1Top; k++)
										{
										SheetCell cell4 = row1.getCell(j + k);
										if (cell4 == null || !cell4.isUnsharedFormula() || cell4.getFormula() != cellFormula)
											break nextRowCheck;
										}
									row2Top++;
									}
								}
							else
								{
								row2Top++;
								}
							}
						}
					if (row2Top > row1Top)
						{
						int row2Limit = row1Top + 16;//resolve up to max 16 rows
                        row1:
			                for(row2Top++; row2Top <= sheet.getRowCount() && row2Top < row2Limit; row2Top++)
								{
								CellArray row2 = sheet.getRow(row2Top);
								if (row2 == null || j < row2.getCell1() || j + col1Top > row2.getCell2())
									break;
								SheetCell cell3 = row2.getCell(j);
								if (cell3 == null || !cell3.isUnsharedFormula() || cell3.getFormula() != cellFormula)
									break;
								if (col1Top > 0)
									{
									SheetCell cell4 = row2.getCell(j + col1Top);
									if (cell4 == null || !cell4.isUnsharedFormula() || cell4.getFormula() != cellFormula)
										break;
									for (int k = 1; k < col1Top; k++)
										{
										SheetCell cell5 = row2.getCell(j + k);
										if (cell5 == null || !cell5.isUnsharedFormula() || cell5.getFormula() != cellFormula)
											break row1;
										}
									}
								}
							row2Top--;
							}
					if ((col1Top + 1) * (row2Top - row1Top + 1) < 8)
						continue;
					for (int k = row1Top; k <= row2Top; k++)
						{
						CellArray row2 = sheet.getRow(k);
						for (int l = j; l <= j + col1Top; l++)
							row2.getCell(l).setSharedFormula();
						}
					this.sharedFormulaIndex.insert(new CellRange2(row1Top, j, row2Top, j + col1Top));
					j += col1Top;
					}
			}
		}

	void writeSheet(Sheet sheet, boolean useOptimizer) throws Exception
		{
		this.buildSharedFormulas(sheet);
		if (this.sharedFormulaByCol != null)
			{
			for (int i = this.sharedFormulaByCol.length; i-- > 0; )
				this.sharedFormulaByCol[i] = null;
			}

		PageHeaderFooter psi = sheet.pageBreaks;
		SheetViewState svs = sheet.getViewInfo(this.viewInfo);

		this.start(13);// CALCMODE
		this.putShort((short) b2i(book.autoRecalc));
		this.write();

		this.start(12);// CALCCOUNT
		this.putShort((short) (book.m_nMaxIterations));
		this.write();

		this.start(15);// REFMODE
		this.putShort((short) (1));
		this.write();

		this.start(17);// ITERATION
		this.putShort((short) b2i(book.m_bIteration));
		this.write();

		this.start(16);// DELTA
		this.putDouble(book.m_nMaxChange);
		this.write();

		this.start(95);// SAVERECALC
		this.putShort((short) b2i(book.recalcOnSave));
		this.write();

		this.start(42);// PRINTHEADERS
		this.putShort((short) b2i(psi.showRowHeadings || psi.showColHeadings));
		this.write();

		this.start(43);// PRINTGRIDLINES
		this.putShort((short) b2i(psi.showGridLines));
		this.write();

		this.start(128);// GUTS
		short nCoordinateOffset = 0;
		short nSummaryOffset = 0;
		short nOutLevelRow = (short) sheet.m_rowInfo.maxLevel;
		short nOutLevelCol = (short) sheet.m_colInfo.maxLevel;
		if (nOutLevelRow > 0)
			{
			nOutLevelRow++;
			nCoordinateOffset = (short) (4 + nOutLevelRow * 13);
			}
		if (nOutLevelCol > 0)
			{
			nOutLevelCol++;
			nSummaryOffset = (short) (4 + nOutLevelCol * 13);
			}
		this.putShort(nCoordinateOffset);
		this.putShort(nSummaryOffset);
		this.putShort(nOutLevelRow);
		this.putShort(nOutLevelCol);
		this.write();

		//The row info entry covering the most rows gives the default row settings
		ColumnInfo ce;
		int nMostFields = 0;
		RowInfoList rowInfo = sheet.m_rowInfo;
		int def_width = rowInfo.getDefaultSize();
		boolean def_bestfit = rowInfo.collapsed;
		for (ce = rowInfo.first; ce != null; ce = ce.next)
			{
			int f = ce.getLastRC() - ce.getFirstRC();
			if (f > nMostFields)
				{
				nMostFields = f;
				def_bestfit = ce.autoSize;
				def_width = ce.width;
				}
			}
		boolean containsZeroRow = false;
		this.start(549);// DEFAULTROWHEIGHT
		short flags = 0;//used two times 
		if (!def_bestfit)
			flags |= 0x1;
		ce = sheet.m_rowInfo.getInfo(1073741823);
		if (ce.getFirstRC() <= 536870911 && ce.isHidden())
			{
			flags |= 0x2;
			containsZeroRow = true;
			}
		this.putShort(flags);
		this.putShort((short) def_width);
		this.write();

		this.start(129);// WSBOOL
		short flags_ = psi.m_bFitToPage ? (short) 0x501 : (short) 0x401;
		if (!sheet.m_rowInfo.summaryBeforeDetail)
			flags_ |= 0x40;
		if (!sheet.m_colInfo.summaryBeforeDetail)
			flags_ |= 0x80;
		if (sheet.m_bLotusEvaluation)
			flags_ |= 0x4000;
		this.putShort(flags_);
		this.write();

		//NOTE here follow all Row-Breaks
		this.writePageBreaks(psi.rowBreaks, 27, this.maxCol);
		//NOTE here follow all Column-Breaks
		this.writePageBreaks(psi.colBreaks, 26, this.maxRow);

		this.start(20);// HEADER
		if (psi.header != null && psi.header.length() > 0)
			{
			String s = psi.header;
			if (s.length() > 255)
				{
				s = s.substring(0, 255);
				this.setLostData();
				}
			this.writeString(s);
			}
		this.write();

		this.start(21);// FOOTER
		if (psi.footer != null && psi.footer.length() > 0)
			{
			String s = psi.footer;
			if (s.length() > 255)
				{
				s = s.substring(0, 255);
				this.setLostData();
				}
			this.writeString(s);
			}
		this.write();

		this.start(131);// HCENTER
		this.putShort((short) b2i(psi.m_bHCenter));
		this.write();

		this.start(132);// VCENTER
		this.putShort((short) b2i(psi.m_bVCenter));
		this.write();

		this.start(38);// LEFTMARGIN
		this.putDouble(psi.m_dLeftMargin);
		this.write();

		this.start(39);// RIGHTMARGIN
		this.putDouble(psi.m_dRightMargin);
		this.write();

		this.start(40);// TOPMARGIN
		this.putDouble(psi.m_dTopMargin);
		this.write();

		this.start(41);// BOTTOMMARGIN
		this.putDouble(psi.m_dBottomMargin);
		this.write();

		flags = 0;
		if (psi.m_bLeftToRight)
			flags |= 0x1;
		if (!psi.m_bLandscape)
			flags |= 0x2;
		if (psi.m_bNew)
			flags |= 0x4;
		if (psi.m_bNoColor)
			flags |= 0x8;
		if (!psi.m_bAutoPageNumbering)
			flags |= 0x80;

		this.start(161);// SETUP
		this.putShort(psi.m_sPaperSize);
		this.putShort(psi.m_sScale);
		this.putShort((short) psi.m_iPageStart);
		this.putShort((short) psi.m_iFitWidth);
		this.putShort((short) psi.m_iFitHeight);
		this.putShort(flags);
		this.putShort(psi.m_sRes);
		this.putShort(psi.m_sVRes);
		this.putDouble(psi.m_dHeaderMargin);
		this.putDouble(psi.m_dFooterMargin);
		this.putShort((short) psi.m_iNumCopies);
		this.write();

		if (sheet.isProtected())
			{
			this.start(18);// PROTECT
			this.putShort((short) (sheet.isProtected() ? 1 : 0));
			this.write();
			if (!sheet.isAllowed(1))
				{
				this.start(99);// OBJPROTECT
				this.putShort((short) (sheet.isProtected() ? 1 : 0));
				this.write();
				}
			}

		if (sheet.passwordHash != 0)
			{
			this.start(19);// PASSWORD
			this.putShort(sheet.passwordHash);
			this.write();
			}

		this.start(85);// DEFCOLWIDTH
		this.putShort((short) 8);
		this.write();

		CellRange2 dimension;
		if (sheet.hasDataFilter())
			{
			if (sheet.getDataFilter().isHidingData())
				{
				this.start(155);// FILTERMODE
				this.write();
				}
			sheet.getDataFilter().write(this);
			}
		dimension = new CellRange2();
		sheet.getActiveRange(dimension);
		computeActiveExtent(sheet, dimension);
		if (dimension.getRow1() == -1)
			{
			dimension.setRow1(0);
			dimension.setCol1(0);
			}

		this.start(512);// DIMENSIONS
		if (dimension.getRow2() > this.maxRow)
			{
			this.setLostData();
			dimension.setRow2(this.maxRow);
			}
		if (dimension.getCol2() > this.maxCol)
			{
			this.setLostData();
			dimension.setCol2(this.maxCol);
			}
		this.putInt(0);
		this.putInt(dimension.getRow2() + 1);
		this.putShort((short) 0);
		this.putShort((short) (dimension.getCol2() + 1));
		this.putShort((short) 0);//reserved
		this.write();

		{
		int nEndCol = 0;
		for (ce = sheet.m_colInfo.first; ce != null; ce = ce.next)
			{
			flags_ = (short) (ce.outlineLevel << 8);

			int width = ce.width;
			if (ce.isHidden())
				flags_ |= 0x1;
			if (ce.collapsed)
				flags_ |= 0x1000;
			if (ce.bestFit && ce.format == book.getDefaultFormat() && flags_ == 0)
				;//nothing to write for this column range
			else
				{
				// Scale the width to fit the column widths of the screen
				if (book.m_bScaleWidths)
					{
					RowColSizer sizer = new RowColSizer(3, sheet,
						svs, svs, false, sheet.m_book.getTextLayout());
					width = sizer.convertColWidth(width, false);
					}
				if (nEndCol <= this.maxCol)
					{
					this.start(125);// COLINFO
					this.writeCol(nEndCol);
					this.writeCol(ce.lastRC, true);
					this.putShort((short) width);
					this.putShort((short) ce.format.getLegacyNewIndex());
					this.putShort(flags_);
					this.putShort((short) 0);//reserved
					this.write();
					}
				else
					this.setLostData();
				}
			nEndCol = ce.lastRC + 1;
			}
		}

		//Now write the ROW records of the rows with cells
		int item = 0;
		for (item = 0; item < sheet.getRowCount(); item++)
			{
			if (item < sheet.getRow1())
				continue;
			ce = sheet.m_rowInfo.getInfo(item);
			short nLevelRow = (short) ce.outlineLevel;
			short xfIndex = (short) book.getDefaultFormat().getLegacyNewIndex();
			if (ce.collapsed)
				nLevelRow |= 0x10;
			if (ce.isHidden())
				nLevelRow |= 0x20;
			if (ce.format != book.getDefaultFormat() && ce.format.isUsedIndexFlag())
				{
				xfIndex = (short) ce.format.getLegacyNewIndex();
				nLevelRow |= 0x80;
				}
			int r1 = 0;
			int r2 = -1;

			CellArray row = sheet.getRow(item);
			if (row != null)
				{
				r1 = row.getCell1();
				r2 = row.getCell2();
				if (r1 == -1)
					r1 = 0;
				}

			boolean bWriteRow = !ce.bestFit && !isDefaultSize(def_bestfit, def_width, ce.autoSize, ce.width);
			if (row != null || bWriteRow || nLevelRow != 0)
				{
				if (!ce.autoSize)
					nLevelRow |= 0x40;
				if (item > this.maxRow)
					{
					this.setLostData();
					break;
					}
				this.start(520);// ROW
				this.writeRow(item);
				this.putShort((short) this.clampToByte(r1));
				this.putShort((short) (this.clampToByte(r2) + 1));
				this.putShort((short) (ce.width | 0));
				this.putShort((short) 0);
				this.putShort((short) 0);//reserved
				this.putShort((short) (0x100 | nLevelRow));
				this.putShort(xfIndex);
				this.write();
				}
			}

		//-----------------------
		//create ROW-records for empty, but specially formatted rows
		{
		ColumnInfo defaultSize = sheet.m_rowInfo.getInfo(1073741823);
		int r1 = item;
		for (; r1 <= this.maxRow; r1 = ce.getLastRC() + 1)
			{
			ce = sheet.m_rowInfo.getInfo(r1);
			short nLevelRow = (short) ce.outlineLevel;
			short xfIndex = 15;
			if (ce.collapsed)
				nLevelRow |= 0x10;
			if (ce.isHidden())
				nLevelRow |= 0x20;
			if (ce.format != book.getDefaultFormat() && ce.format.isUsedIndexFlag())
				{
				xfIndex = (short) ce.format.getLegacyNewIndex();
				nLevelRow |= 0x80;
				}
			boolean bIsDefault = isDefaultSize(def_bestfit, def_width, ce.autoSize, ce.width);
			if ((!bIsDefault || nLevelRow != 0 || r1 < defaultSize.getFirstRC() && containsZeroRow)
				&& (ce != defaultSize || !containsZeroRow))
				{
				if (!ce.autoSize)
					nLevelRow |= 0x40;
				for (; r1 <= ce.getLastRC(); r1++)
					{
					if (r1 > this.maxRow)
						{
						this.setLostData();
						break;
						}
					this.start(520);// ROW
					this.writeRow(r1);
					this.putShort((short) 0);//first column with data
					this.putShort((short) 0);//first column after those with data
					this.putShort((short) (ce.width | 0));
					this.putShort((short) 0);
					this.putShort((short) 0);
					this.putShort((short) (0x100 | nLevelRow));
					this.putShort(xfIndex);
					this.write();
					}
				}
			}
		}

		if (Thread.currentThread().isInterrupted())
			throw new Exception();

		int[] xfArray = new int[1];
		for (int row = 0; row < sheet.getRowCount(); row++)
			{
			if (row > this.maxRow)
				{
				this.setLostData();
				break;
				}
			CellArray rowArray = sheet.getRow(row);
			if (rowArray == null)
				continue;
			int nFirstCol = rowArray.getCell1();
			int nLastCol = rowArray.getCell2();
			if (nLastCol >= this.sharedFormulaByCol.length)
				{
				int n = this.sharedFormulaByCol.length;
				while (n <= nLastCol)
					n += 256;
				CellRange2[] b = new CellRange2[n];
				System.arraycopy(this.sharedFormulaByCol, 0, b, 0, this.sharedFormulaByCol.length);
				this.sharedFormulaByCol = b;
				}
			if (nFirstCol == -1)
				continue;
			for (int col = nFirstCol; col <= nLastCol; col++)
				{
				SheetCell cell = rowArray.getCell(col);
				if (col > this.maxCol)
					{
					this.setLostData();
					break;
					}
				if (cell == null)
					continue;
				if (cell.isFormula())
					{
					ResolvableFormula formula = cell.getFormula();
					short nFlags = 0;
					if (cell.isAlwaysCalc())
						nFlags |= 0x1;
					this.start(6);// FORMULA
					this.writeRow(row);
					this.writeCol(col);
					this.putShort((short) cell.m_format.getLegacyNewIndex());
					cell.getExcelValue(this.m_buf, this.offset);
					this.offset += 8;
					boolean bArray = formula.isArrayFormula();
					boolean bShared = cell.isSharedFormula();
					if (!bArray && bShared)
						nFlags |= 0x8;
					this.putShort(nFlags);
					this.putInt(0);
					if (bArray)
						{
						this.putShort((short) 5);
						this.put((byte) 1);
						this.writeRow(formula.getArrayRow1());
						this.writeCol(formula.getArrayCol1());
						this.write();
						if (row == formula.getArrayRow1() && col == formula.getArrayCol1())
							{
							// Write the ARRAY record
							this.start(545);
							this.writeRow(formula.getArrayRow1());
							this.writeRow(formula.getArrayRow2());
							this.put((byte) formula.getArrayCol1());
							this.put((byte) formula.getArrayCol2());
							this.putShort(nFlags);
							this.putInt(0);
							this.putShort((short) prepareFormula(formula, row, col, 0x2000));
							this.writeFormula();
							this.write();
							}
						}
					else
						if (bShared)
							{
							CellRange2 range = this.sharedFormulaByCol[col];
							if (range == null || !range.contains(row, col))
								{
								boolean bFoundLeft = false;
								if (col > 0)
									{
									range = this.sharedFormulaByCol[col - 1];
									bFoundLeft = range != null && range.contains(row, col);
									if (bFoundLeft)
										this.sharedFormulaByCol[col] = range;
									}
								if (!bFoundLeft)
									range = this.sharedFormulaByCol[col] = (CellRange2) this.sharedFormulaIndex.findItem(row, col, null);
								}
							this.putShort((short) 5);
							this.put((byte) 1);
							this.writeRow(range.getRow1());
							this.writeCol(range.getCol1());
							this.write();
							if (row == range.getRow1() && col == range.getCol1())
								{
								this.start(1212);// SHRFMLA
								this.writeRow(range.getRow1());
								this.writeRow(range.getRow2());
								this.put((byte) range.getCol1());
								this.put((byte) range.getCol2());
								this.putShort((short) 0);
								this.putShort((short) prepareFormula(formula, 0, 0, 0));
								this.writeFormula();
								this.write();
								}
							}
						else
							{
							this.putShort((short) prepareFormula(formula, row, col, 0x2000));
							this.writeFormula();
							this.write();
							}
					if (cell.isText())
						{
						this.start(519);// STRING
						this.putShort((short) prepareString(cell.m_text));
						this.writeString();
						this.write();
						}
					continue;
					}
				else
					if (cell.isNumber())
						{
						if (cell.getRK(xfArray))
							{
							int xf = xfArray[0];
							SheetCell cell2 = col < nLastCol && col < this.maxCol ? rowArray.getCell(col + 1) : null;
							if (cell2 != null && !cell2.isFormula() && cell2.getRK(xfArray))
								{
								this.start(189);// MULRK
								this.writeRow(row);
								this.writeCol(col);
								this.putShort((short) cell.m_format.getLegacyNewIndex());
								this.putInt(xf);
								this.putShort((short) cell2.m_format.getLegacyNewIndex());
								this.putInt(xfArray[0]);
								col++;
								while (col < nLastCol && col < this.maxCol)
									{
									SheetCell nextCell = rowArray.getCell(col + 1);
									if (nextCell != null
										&& !nextCell.isFormula()
										&& nextCell.getRK(xfArray))
										{
										this.putShort((short) nextCell.m_format.getLegacyNewIndex());
										this.putInt(xfArray[0]);
										col++;
										}
									else
										break;
									}
								this.putShort((short) col);
								}
							else
								{
								this.start(638);// RK
								this.writeRow(row);
								this.writeCol(col);
								this.putShort((short) cell.m_format.getLegacyNewIndex());
								this.putInt(xf);
								}
							}
						else
							{
							this.start(515);// NUMBER
							this.writeRow(row);
							this.writeCol(col);
							this.putShort((short) cell.m_format.getLegacyNewIndex());
							this.putDouble(cell.m_nNumber);
							}
						this.write();
						continue;
						}
					else
						if (cell.isText())
							{
							if (!book.m_bInlineCellTextMode)
								{
								SharedString ss = (SharedString) this.sharedStringTable.get(cell.m_text);
								this.start(253);// LABELSST
								this.writeRow(row);
								this.writeCol(col);
								this.putShort((short) cell.m_format.getLegacyNewIndex());
								this.putInt(ss.index);
								this.write();
								continue;
								}
							else
								{
								this.start(516);// LABEL
								this.writeRow(row);
								this.writeCol(col);
								this.putShort((short) cell.m_format.getLegacyNewIndex());
								this.putShort((short) prepareString(cell.m_text));
								this.writeString();
								this.write();
								continue;
								}
							}
						else
							if (cell.isLogical() || cell.isError())
								{
								this.start(517);// BOOLERR
								this.writeRow(row);
								this.writeCol(col);
								this.putShort((short) cell.m_format.getLegacyNewIndex());
								if (cell.isLogical())
									this.put((byte) (b2i(cell.getLogical())));
								else
									this.put((byte) cell.getExcelError());
								this.put((byte) (cell.isLogical() ? 0x00 : 0x01));
								this.write();
								continue;
								}
							else
								{
								SheetCell cell2 = col < nLastCol && col < this.maxCol ? rowArray.getCell(col + 1) : null;
								if (cell2 != null && !cell2.isFormula() && cell2.isEmpty())
									{
									this.start(190);// MULBLANK
									this.writeRow(row);
									this.writeCol(col);
									this.putShort((short) cell.m_format.getLegacyNewIndex());
									this.putShort((short) cell2.m_format.getLegacyNewIndex());
									col++;
									while (col < nLastCol && col < this.maxCol)
										{
										SheetCell nextCell = rowArray.getCell(col + 1);
										if (nextCell != null && !nextCell.isFormula() && nextCell.isEmpty())
											{
											this.putShort((short) nextCell.m_format.getLegacyNewIndex());
											col++;
											}
										else
											break;
										}
									this.putShort((short) col);
									}
								else
									{
									this.start(513);// BLANK
									this.writeRow(row);
									this.writeCol(col);
									this.putShort((short) cell.m_format.getLegacyNewIndex());
									}
								this.write();
								continue;
								}
				}
			}

		if (sheet.hasDrawing())
			{
			SelectionModel ms = svs.getSelection();
			ShapeSelection select = ms.isDrawingSelection() ? ms.getDrawingSelection() : null;
			this.writeDrawingObjects(sheet.getDrawingImpl(), select, sheet);
			this.writeComments(sheet);
			}
		if (sheet.hasHFDrawing())
			{
			ShapeDrawing drawingGroup = sheet.getHFDrawingImpl();
			this.start(2150);// HFPICTURE
			this.putShort((short) 2150);
			this.putShort((short) 0);//grbitFrt
			this.putInt(0);
			this.putInt(0);
			this.put((byte) 1);
			this.put((byte) 0);
			int virtualBytes = 0;
			ByteBuffer buffer = this.getHeaderFooterDrawingWriter().write(drawingGroup, sheet);
			this.writeByteBuffer(buffer, buffer.limit() - virtualBytes);
			if (this.position() > 4)
				this.write();
			}

		for (int i = 0; i < sheet.getPivotRangeCount(); i++)
			this.getPivotWriter().write(sheet.getPivotRangeImpl(i));

		this.writeSheetView(sheet, false);

		if (svs.isSplit())
			{
			this.start(65);// PANE
			int splitX = svs.getSplitX();
			int splitY = svs.getSplitY();
			this.putShort((short) splitX);
			this.putShort((short) splitY);
			this.writeRow(svs.getTopRowInLowerPane());
			this.writeCol(svs.getLeftColInRightPane());
			short activePaneIndex = 0;
			if (svs.isFrozenPanes())
				{
				activePaneIndex = (short) (svs.isSplitX() ? svs.isSplitY() ? 0 : 1 : 2);
				}
			else
				{
				activePaneIndex = (short) svs.getActivePane();
				}
			this.putShort(activePaneIndex);
			this.write();
			}
		for (int si = 0; si < 4; si++)
			{
			if (svs.isVisiblePane(si))
				{
				SelectionModel msel = svs.getSelection(svs.isFrozenPanes() ? svs.getActivePane() : si);
				if (msel.getAreaCount() == 0)
					{
					msel = new SelectionModel(svs);
					msel.setSelection(0, 0);
					}

				int nRanges = msel.getAreaCount();
				//number of ranges fitting into one SELECTION record
				int nSELSPLITLIMIT = (this.recordLimit - 13) / 6;
				int nRangeCountOffset = 0;
				while (nRangeCountOffset < nRanges)
					{
					this.start(29);// SELECTION
					this.put((byte) si);
					this.writeRow(msel.getActiveRow());
					this.writeCol(msel.getActiveCol());
 					this.putShort((short) msel.getCurArea());
					int nrec = nRanges - nRangeCountOffset;
					if (nrec > nSELSPLITLIMIT)
						nrec = nSELSPLITLIMIT;
					this.putShort((short) nrec);
					for (int i = 0; i < nrec; i++)
						{
						CellArea mr = msel.getAreaConst(i);
						this.putShort((short) mr.getRow1());
						this.putShort((short) mr.getRow2());
						this.put((byte) mr.getCol1());
						this.put((byte) mr.getCol2());
						}
					this.write();
					nRangeCountOffset += nrec;
					}
				}
			}
		if (sheet.protectionFlagSet)
			{
			this.start(2151);// FEATHEADR
			this.putShort((short) 0);
			this.putInt(0);
			this.putInt(0);
			this.putShort((short) 2);
			this.put((byte) 1);
			this.putInt(-1);
			this.putInt(sheet.protectionFlags);
			this.write();
			}

		this.writeSheetZoom(svs);

		this.start(171);// GCW
		int nf = 32;//256 bits
		this.putShort((short) nf);

		CopyableBase.memset(this.m_buf, this.offset, nf, (byte) 0xFF);
		int k = 0;
		for (ColumnInfo ci = sheet.m_colInfo.first; ci != null; ci = ci.next)
			{
			if (!ci.bestFit || ci.isHidden())
				{
				for (int i = k; i <= ci.lastRC && i < 256; i++)
					this.m_buf[this.offset + i / 8] &= ~(1 << (i & 0x7));
				}
			k = ci.lastRC + 1;
			}
		this.offset += nf;
		this.write();

		this.start(153);// STANDARDWIDTH

		int defWidth = sheet.m_colInfo.getDefaultSize();
		// Scale the default width to fit the column widths of the screen
		if (book.m_bScaleWidths)
			{
			RowColSizer sizer = new RowColSizer(3, sheet,
				svs, svs, false, sheet.m_book.getTextLayout());
			defWidth = sizer.convertColWidth(defWidth, false);
			}

		this.putShort((short) defWidth);
		this.write();

		//------MERGEDCELLS-----
		// concatenate the merged ranges to a single linked list
		Anchor ar = null;
		RTree.Iterator mergedIterator = sheet.getMergedCellsIterator();
		while (mergedIterator.next())
			{
			Anchor a = (Anchor) mergedIterator.get();
			a.setNextHit(ar);
			ar = a;
			}
		mergedIterator.release();
		if (ar != null)
			{
			int numCells = 0;
			for (Anchor a = ar; a != null; a = a.getNextHit())
				numCells++;
			Anchor ab = ar;
			for (int i = 0; i < numCells; )
				{
				int nc = i + 1023;
				if (nc > numCells)
					nc = numCells;
				this.start(229);// MERGEDCELLS
				this.putShort((short) (nc - i));
				for (; i < nc; i++)
					{
					this.writeRow(ab.getRow1());
					this.writeRow(ab.getRow2());
					this.writeCol(ab.getCol1());
					this.writeCol(ab.getCol2());
					ab = ab.getNextHit();
					}
				this.write();
				}
			}
		AnchorIndex.clearAnchorHits(ar);//clear for later users

		//------CONDITIONALFORMATTING----
		int cfSize = sheet.getConditionalFormatInfoCount();
		if (cfSize > 0)
			{
			if (cfSize > 32767)
				{
				cfSize = 32767;
				this.setLostData();
				}
			for (k = 0; k < cfSize; k++)
				{
				ConditionalFormatting csi = sheet.getConditionalFormatInfo(k);
				this.writeConditionalFormats(csi, 0);
				}
			}
		this.writeHyperlinks(sheet);

		//------DATAVALIDATION RECORD-SET---
		int size = sheet.getValidationCount();
		if (size > 0)
			{
			this.writeDataValidations(size, sheet);
			}

		this.start(442);// CODENAME
		this.writeString(sheet.codeName);
		this.write();

		byte[] sheetLayoutData = sheet.getSheetLayoutData();
		int iColor = sheet.getSheetTabColor();
		if (sheetLayoutData != null)
			{
			this.start(2146);// SHEETEXT
			this.put(sheetLayoutData, 2, sheetLayoutData.length - 2);
			this.write();
			}
		else
			if (iColor != 0)
				{
				this.start(2146);// SHEETEXT
				this.putInt(0);
				this.putInt(0);
				this.putShort((short) 0);
				this.putInt(20);
				this.putInt(iColor);
				this.write();
				}

		//end of the Worksheet
		}

	private void computeActiveExtent(Sheet sheet, CellRange2 dimension)
		{
		boolean containsZeroRow = false;
		ColumnInfo ce = sheet.m_rowInfo.getInfo(1073741823);
		if (ce.getFirstRC() <= 536870911 && ce.isHidden())
			containsZeroRow = true;
		int nMostFields = 0;
		int def_width;
		boolean def_bestfit;
		RowInfoList rowInfo = sheet.m_rowInfo;
		def_width = rowInfo.getDefaultSize();
		def_bestfit = rowInfo.collapsed;
		for (ce = rowInfo.first; ce != null; ce = ce.next)
			{
			int f = ce.getLastRC() - ce.getFirstRC();
			if (f > nMostFields)
				{
				nMostFields = f;
				def_bestfit = ce.autoSize;
				def_width = ce.width;
				}
			}
		RowInfoList rowInfoList = sheet.m_rowInfo;
		ColumnInfo defaultSize = rowInfoList.getInfo(1073741823);

		int lastRow = sheet.getLastRow();
		if (lastRow < 0)
			lastRow = 0;
		int r1 = lastRow;
		for (; r1 <= this.maxRow; r1 = ce.getLastRC() + 1)
			{
			ce = rowInfoList.getInfo(r1);
			short nLevelRow = (short) ce.outlineLevel;
			if (ce.collapsed)
				nLevelRow |= 0x10;
			if (ce.isHidden())
				nLevelRow |= 0x20;
			if (ce.format != book.getDefaultFormat() && ce.format.isUsedIndexFlag())
				nLevelRow |= 0x80;
			boolean bIsDefault = isDefaultSize(def_bestfit, def_width, ce.autoSize, ce.width);
			if ((!bIsDefault || nLevelRow != 0 || r1 < defaultSize.getFirstRC() && containsZeroRow)
				&& (ce != defaultSize || !containsZeroRow))
				{
				if (!ce.autoSize)
					nLevelRow |= 0x40;
				for (; r1 <= ce.getLastRC() && r1 <= this.maxRow; r1++)
					lastRow = r1;
				}
			}
		if (lastRow > dimension.getRow2())
			dimension.setRow2(lastRow);
		}

	private void writeDataValidations(int size, Sheet sheet) throws Exception
		{
		ValidationPrompt vp = new ValidationPrompt();
		vp.setOptions((short) 4);
		vp.setDVNumber(size);
		vp.InfillInternalData(this);
		for (int i = 0; i < size; i++)
			{
			DataValidation data = sheet.getValidation(i);
			try
				{
				data.InfillInternalData(this);
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
			}
		}

	private void writeHyperlinks(Sheet sheet) throws Exception
		{
		int linkcount = sheet.getHyperlinkCount();
		for (int j = 0; j < linkcount; j++)
			{
			Hyperlink link = sheet.getHyperlink(j);
			this.getHyperlinkWriter().write(link);
			}
		}

	private void writeConditionalFormats(ConditionalFormatting csi, int idxFr) throws Exception
		{
		int l, n, anchorcount = csi.getAreaCount();
		if (anchorcount == 0)
			return;
		if (anchorcount > 1024)
			{
			//split into parts of at most 1024 ranges
			ConditionalFormatting cloned = (ConditionalFormatting) csi.clone(this.getBook().getNullCopyInfo());
			for (n = anchorcount; n > 0; n -= l)
				{
				if (n < 1024)
					l = n;
				else
					l = 1024;
				ConditionalFormatting delFormat = l != 1024 ? cloned :
					(ConditionalFormatting) cloned.clone(this.getBook().getNullCopyInfo());
				for (int i = n - l; i-- > 0; )
					{
					delFormat.removeAnchor(delFormat.getAnchor(i), false);
					}
				this.writeConditionalFormats(delFormat, 0);
				for (int i = n; i-- > n - l; )
					{
					cloned.removeAnchor(cloned.getAnchor(i), false);
					}
				}
			}
		else
			{
			int size, sizeu = csi.getConditionalFormatCount();
			int sc = 0;
			for (int k = 0; k < sizeu; k++)
				{
				ConditionalRule2 crule = csi.getConditionalFormat(k);
				if (crule.getType() <= 2)
					sc++;
				}

			this.start(432);// CONDFMT
			this.putShort((short) ((size = sc - idxFr) < 3 ? size : 3));
			this.putShort((short) (csi.isClone() ? 1 : 0));
			CellArea bounds = csi.getBounds();
			this.writeRow(bounds.getRow1());
			this.writeRow(bounds.getRow2());
			this.writeCol(bounds.getCol1());
			this.writeCol(bounds.getCol2());
			this.putShort((short) anchorcount);
			for (int i = 0; i < anchorcount; i++)
				{
				CellRange2 anchor = csi.getAnchor(i);
				this.writeRow(anchor.getRow1());
				this.writeRow(anchor.getRow2());
				this.writeCol(anchor.getCol1());
				this.writeCol(anchor.getCol2());
				}
			this.write();

			int k;
			for (k = idxFr; k < sizeu && k < idxFr + 3; k++)
				{
				ConditionalRule2 crule = csi.getConditionalFormat(k);
				short type_ = crule.getType();
				short operator = crule.getOperator();
				FormulaRef emptyFormula = new FormulaRef();
				emptyFormula.m_firstToken = new NumberToken(0);
				if (type_ <= 2)
					{
					this.start(433);// CF
					this.put((byte) type_);//ConditionType
					this.put((byte) operator); //Operator
					int nFmla1 = this.offset;
					this.putInt(0);
					this.writeDifferentialFormat(crule);
					if (crule.m_formula1 != null)
						{
						int leng = prepareFormula(crule.m_formula1.m_formula != null ? crule.m_formula1.m_formula :
							emptyFormula, 0, 0, 0); //1st formula
						this.m_buf[nFmla1] = (byte) leng;
						this.m_buf[nFmla1 + 1] = (byte) (leng >> 8);
						this.writeFormula();
						}
					if (crule.m_formula2 != null)
						{
						int leng2 = prepareFormula(crule.m_formula2.m_formula, 0, 0, 0);//2nd formula
						this.m_buf[nFmla1 + 2] = (byte) leng2;
						this.m_buf[nFmla1 + 3] = (byte) (leng2 >> 8);
						this.writeFormula();
						}
					this.write();
					}
				}
			if (k < sizeu)
				this.writeConditionalFormats(csi, k);
			}
		}

	short borderColorBits(short lineStyle, short colindex)
		{
		return (short) (lineStyle == 0 ? 0x0 : excelColorIndex(colindex, 64));
		}

	protected int excelColorIndex(int appIndex, int defaultColorIndex)
		{
		//indexes below 8 are replaced by the default color
		if (appIndex < 8)
			appIndex = defaultColorIndex;
		return this.getBook().getPalette().f1ToExcel(appIndex);
		}

	void writePageBreaks(PageBreaks breaks, int type, int numCols)
		throws Exception
		{
		int numBreaks = breaks.count;
		if (numBreaks != 0)
			{
			this.start(type);
			this.putShort((short) numBreaks);
			for (int i = 0; i < numBreaks; i++)
				{
				this.putShort((short) breaks.values[i]);
				this.putShort((short) 0); //minRC
				this.putShort((short) numCols); //maxRC
				}
			this.write();
			}
		}

	int clampToByte(int n) throws Exception
		{
		if (n > 255)
			{
			this.setLostData();
			n = 255;
			}
		return n;
		}

	void writeDefinedNames()
		throws Exception
		{
		for (int i = 0; i < this.book.getDefinedNameCount(); i++)
			{
			DefinedName dn = this.book.getDefinedName(i);
			boolean errDef = dn.invalid;
			short flags = 0;
			if (dn.hidden)
				flags |= 0x1;
			if (dn.function)
				flags |= 0x2;
			if (dn.vbaProcedure)
				flags |= 0x4;
			if (dn.macro)
				flags |= 0x8;
			if (dn.complexFormula)
				flags |= 0x10;
			if (dn.builtIn)
				flags |= 0x20;
			short grbit = (short) (flags | dn.functionGroup << 6);
			this.start(24);// NAME
			this.putShort(grbit);
			this.put(dn.keyboardShortcut);
			String text = dn.getNameDirect();
			for (int code = 0; dn.builtIn && code < 14; code++)
				if (text.equalsIgnoreCase(DefinedName.builtInName(code)))
					text = String.valueOf((char) code);// built-in names are stored as their code
			this.put((byte) prepareString(text, 255));
			int irefdefined = prepareFormula(errDef ? null : dn.m_formula, 0, 0, 0);
			this.putShort((short) irefdefined);
			this.putShort((short) 0);
			this.putShort((short) (dn.m_sheet == null ? 0 : (this.book.find(dn.m_sheet) + 1)));
			this.put((byte) 0); //CustomMenu
			this.put((byte) 0); //Description
			this.put((byte) 0); //HelpTopic
			this.put((byte) 0); //Status Bar Text
			this.writeString();
			this.writeFormula();
			this.write();
			}
		}

	void writeSheetView(Sheet sheet, boolean compat) throws Exception
		{
		SheetViewState svs = sheet.getViewInfo(viewInfo);
		svs.setShowOutlines(svs.isShowOutlines());
		short u = (short) (b2i(svs.isShowFormulas()) |
			(b2i(svs.isShowGridLines()) << 1) |
			(b2i(svs.isShowRowHeading() || svs.isShowColHeading()) << 2) |
			(b2i(svs.isFrozenPanes()) << 3) |
			(b2i(svs.isShowZeroValues()) << 4) |
			(b2i(svs.isUseDefaultHdrRGB()) << 5) |
			(b2i(svs.isRightToLeft()) << 6) |
			(b2i(svs.isShowOutlines()) << 7) |
			(b2i(svs.isFrozenWithoutSplit()) << 8) |
			(b2i(svs.isCopying()) << 9) |
			(b2i(svs.isEndingNoNotify()) << 10) |
			(b2i(svs.isGetting()) << 11));
		this.start(574);// WINDOW2
		this.putShort(u);
		this.writeRow(svs.getTopRowInUpperPane());
		this.writeCol(svs.getLeftColInLeftPane());
		this.putShort((short) 0x40);
		this.putShort((short) 0);
		if (!compat)
			{
			this.putShort((short) 0);
			this.putShort((short) 0);
			this.putInt(0);
			}
		this.write();

		if (svs.hasActiveCell() || svs.isGetting())
			{
			this.start(2187);// PLV
			this.putShort((short) 0);
			this.putShort((short) 0);
			this.putShort((short) 0);
			this.putShort((short) 0);
			this.putShort((short) 0);
			this.putShort(svs.getPageBreakScale());
			this.putShort((short) (0x5D23 & (svs.hasActiveCell() ? 1 : 0)));
			this.write();
			}
		}

	void writeSheetZoom(SheetViewState svs) throws Exception
		{
		this.start(160);// SCL
		this.putShort((short) svs.getScale());
		this.putShort((short) 100);
		this.write();
		}

	DrawingWriter getDrawingWriter()
		{
		if (this.drawingWriter == null)
			this.drawingWriter = new DrawingWriter(this);
		return this.drawingWriter;
		}

	DrawingWriter getHeaderFooterDrawingWriter()
		{
		if (this.headerFooterDrawingWriter == null)
			this.headerFooterDrawingWriter = new DrawingWriter(this);
		return this.headerFooterDrawingWriter;
		}

	void writeDrawingObjects(ShapeContainer d, ShapeSelection select, Object owner) throws Exception
		{
		clearShapeOffsets(d.getPatriarchGroupShape());
		this.start(236);// MSODRAWING
		ByteBuffer buffer = this.getDrawingWriter().write(d, owner);
		int virtualBytes = writeShapeRecords(d.getPatriarchGroupShape(), buffer, 0);
		this.writeByteBuffer(buffer, buffer.limit() - virtualBytes);
		if (this.position() > 4)
			this.write();

		if (select != null)
			{
			ByteBuffer selection_buffer = this.getDrawingWriter().write(select);
			while (selection_buffer.hasRemaining())
				{
				this.start(237);// MSODRAWINGSELECTION
				this.writeByteBuffer(selection_buffer, Math.min(selection_buffer.remaining(), this.capacity() - this.position()));
				this.write();
				}
			}
		}

	private void writeComments(Sheet sheet) throws Exception
		{
		for (ShapeObject go = sheet.getFirstGRObject(); go != null; go = go.getNextObject())
			{
			ShapeImpl shape = go.getShapeImpl();
			ShapeClientData clientData = shape.m_cd;
			if (clientData.shapeType == 25)//note
				{
				short row = ((CommentShape) shape).getRow();
				short col = ((CommentShape) shape).getCol();
				int idObj = 0;
				short idAuthor = (short) clientData.getID();
				String author = ((CommentShape) shape).getAuthor();
				this.start(28);// NOTE
				this.putShort(row);
				this.putShort(col);
				this.putShort((short) (((CommentShape) shape).visibility ? 2 : idObj));// flags: 2 = shown
				this.putShort(idAuthor);
				this.writeString(author);
				this.put((byte) 0);// Unused byte
				this.write();
				}
			}
		}

	private void clearShapeOffsets(GroupShape groupObject) throws Exception
		{
		for (int i = 0; i < groupObject.getShapeCount(); i++)
			{
			ShapeImpl c = groupObject.getShapeImpl(i);
			c.m_cd.clientDataOffset = -1;
			if (c.hasClientTextbox())
				c.m_ct.clientTextboxOffset = -1;
			if (c.isGroup())
				{
				clearShapeOffsets((GroupShape) c);
				}
			}
		}

	private int writeShapeRecords(GroupShape groupObject, ByteBuffer buffer, int offset) throws Exception
		{
		//Write the OBJ and TXO records of the shapes at their positions in the drawing buffer
		for (int i = 0; i < groupObject.getShapeCount(); i++)
			{
			ShapeImpl c = groupObject.getShapeImpl(i);
			int pos = c.getClientData().clientDataOffset;
			if (pos >= 0)
				{
				this.writeByteBuffer(buffer, pos - offset);
				offset = pos;
				this.writeObj(c);
				}
			if (c.hasClientTextbox())
				{
				TextObject tb = c.m_ct;
				pos = tb.clientTextboxOffset;
				if (pos >= 0)
					{
					this.writeByteBuffer(buffer, pos - offset);
					offset = pos;
					this.writeTXO(c);
					}
				}
			if (c.isGroup())
				offset = writeShapeRecords((GroupShape) c, buffer, offset);
			}
		return offset;
		}

	public void writeClientAnchor(RecordOutputStream output, Object container, Boundable shapeAnchor, ShapeEventHandler client) throws Exception
		{
		DrawingAnchor da = (DrawingAnchor) shapeAnchor;
		Sheet.fromDrawingClient(client);
		int flags = 0;
		if (da.m_bDontMove)
			flags |= 0x1;
		if (da.m_bDontSize)
			flags |= 0x2;
		output.putShort((short) flags);
		output.putShort((short) da.getCol1());
		output.putShort(da.m_nC1);
		output.putShort((short) da.getRow1());
		output.putShort(da.m_nR1);
		output.putShort((short) da.getCol2());
		output.putShort(da.m_nC2);
		output.putShort((short) da.getRow2());
		output.putShort(da.m_nR2);
		}

	void endPart() throws Exception
		{
		this.writtenBytes += this.offset - 4;
		this.write();
		}

	void beginContinuation() throws Exception
		{
		if (this.writtenBytes < 8228)
			this.start(236, 0, 8228 - this.writtenBytes);// MSODRAWING
		else
			this.start(60);// CONTINUE
		}

	public void writeClientData(RecordOutputStream output, Object prevClient, ShapeImpl object) throws Exception
		{
		object.m_cd.clientDataOffset = output.position();
		}

	public void writeObj(ShapeImpl go) throws Exception
		{
		this.endPart();

		ShapeClientData cd = go.m_cd;
		this.start(93);// OBJ
		this.putShort((short) 0x15);
		this.putShort((short) 0x12);
		this.putShort(cd.shapeType);
		this.putShort((short) cd.shapeId);
		int oflags = (cd.alwaysLocked ? 0x1 : 0)
			| (cd.isPrint() ? 0x10 : 0)
			| (cd.uiObject ? 0x100 : 0)
			| (cd.autoFill ? 0x2000 : 0)
			| (cd.autoLine ? 0x4000 : 0);
		this.putShort((short) oflags);
		this.putZeros(4 * 3);
		if (go.isGroup())
			{
			this.putShort((short) 0x6);
			this.putInt(2);
			}
		if (!this.writeSubrecords(go))
			{
			this.putShort((short) 0);
			this.putShort((short) 0);
			}
		this.write();
		switch (cd.shapeType)
			{
			case 5://chart
				{
				ChartObject2 fc = (ChartObject2) go;
				new ChartBiffWriter(fc, this, false).writeChart();
				break;
				}
			default:
				break;
			}
		this.beginContinuation();
		}

	boolean writeSubrecords(ShapeImpl go) throws Exception
		{
		ShapeClientData cd = go.m_cd;
		switch (cd.shapeType)
			{
			case 8://picture
				if (go instanceof PictureImpl)
					{
					CheckBoxModel model = ((PictureImpl) go).getLbm();
					if (model == null)
						{
						this.putShort((short) 0x7);
						this.putShort((short) 0x2);
						this.putShort((short) 0xffff);
						this.putShort((short) 0x8);
						this.putShort((short) 0x2);
						this.putShort((short) 0x1);
						return false;
						}
					return this.writeListBoxLbm(model);
					}
				return this.writeComboBox((short) 11, go);
			case 11://check box
				return this.writeCheckBox((short) 11, go);
			case 16://spinner
				this.writeScrollbarData(cd.shapeType, go);
				this.writeMacroLink(go);
				this.writeFormulaLink((short) 14, go);
				return false;
			case 18://list box
			case 20://drop-down
				this.writeScrollbarData(cd.shapeType, go);
				this.writeMacroLink(go);
				this.writeFormulaLink((short) 14, go);
				return this.writeListBoxData((short) 20, go);
			case 19://group box
				this.putShort((short) 0xF);
				this.putShort((short) 0x6);
				this.putInt(0);
				this.putShort((short) 1);
				return false;
			case 25://note
				return this.writeFixedSubrecord((short) 26, go);
			default:
				this.writeMacroLink(go);
				return false;
			}
		}

	boolean writeListBoxLbm(CheckBoxModel model) throws Exception
		{
		String caption = model.getFormulaText();
		this.putShort((short) 0x7);
		this.putShort((short) 0x2);
		this.putShort((short) 0xffff);
		this.putShort((short) 0x8);
		this.putShort((short) 0x2);
		this.putShort((short) 0x0);
		int n1 = prepareString(caption); //prepare the string
		boolean bAlign = ((n1 & 0x1) != 0);
		int n9 = 0xf + n1 + (bAlign ? 0 : 1);
		int n2 = n9 + 0x6;
		this.putShort((short) 0x9);
		this.putShort((short) n2);
		this.putShort((short) n9);
		this.putShort((short) 0x5);
		this.putInt(72957360);
		this.putByte((byte) 0x2);
		this.putInt(15355904);
		this.putByte((byte) 0x3);
		this.writeString(caption);
		this.putZeros(bAlign ? 0 : 1);
		this.putInt(model.getStreamStart());
		this.putInt(0);
		return true;
		}

	boolean writeComboBox(short edit_0x0a, ShapeImpl go) throws Exception
		{
		CheckBoxModel model = (CheckBoxModel) go.m_cd.control.getModel();
		ResolvableFormula linkFormula = model.getLinkFormula();
		ResolvableFormula sourceFormula = model.getSourceFormula();
		String caption = model.getFormulaText();
		this.putShort((short) 0x7);
		this.putShort((short) 0x2);
		this.putShort((short) 0x2);
		this.putShort((short) 0x8);
		this.putShort((short) 0x2);
		this.putShort((short) 0x31);
		int n1 = prepareString(caption); //prepare the string
		boolean bAlign = ((n1 & 0x1) != 0);
		int n9 = 0xf + n1 + (bAlign ? 0 : 1);
		int linkSize = linkFormula != null ? (prepareFormula(linkFormula, 0, 0, 0x2000) + 7) & 0xFFFE : 0;
		int sourceSize = sourceFormula != null ? (prepareFormula(sourceFormula, 0, 0, 0x2000) + 7) & 0xFFFE : 0;
		int n2 = n9 + linkSize + sourceSize + 18;
		this.putShort((short) 0x9);
		this.putShort((short) n2);
		this.putShort((short) n9);
		this.putShort((short) 0x5);
		this.putInt(0);
		this.putByte((byte) 0x2);
		this.putInt(0);
		this.putByte((byte) 0x3);
		this.writeString(caption);
		this.putZeros(bAlign ? 0 : 1);
		this.putInt(model.getStreamStart());
		this.putInt(0);
		this.putInt(0);
		if (linkSize > 0)
			this.writeLinkedFormula(linkFormula);
		else
			this.putShort((short) 0);
		if (sourceSize > 0)
			this.writeLinkedFormula(sourceFormula);
		else
			this.putShort((short) 0);
		return false;
		}

	void writeLinkedFormula(ResolvableFormula linkedFormula) throws Exception
		{
		FormulaRef formulaRef = (FormulaRef) linkedFormula;
		Token firstToken = formulaRef.m_firstToken;
		//change value class tokens to their reference class form
		if (firstToken.getToken() == 68)
			firstToken.m_eToken = 36;
		else
			if (firstToken.getToken() == 69)
				firstToken.m_eToken = 37;
		int formulaSize = prepareFormula(linkedFormula, 0, 0, 0x2000);
		boolean bAlign = ((formulaSize & 0x1) != 0);
		int n1 = 0x6 + formulaSize;
		if (bAlign)
			n1++;
		this.putShort((short) n1);
		this.putShort((short) formulaSize);
		this.putShort((short) 0);
		this.putShort((short) 0);
		this.writeFormula();
		if (bAlign)
			this.put((byte) 0);
		}

	void writeMacroLink(ShapeImpl go) throws Exception
		{
		ShapeClientData cd = go.m_cd;
		byte[] bb = cd.getCachedBytes();
		if (bb == null)
			return;

		int formulaSize = prepareFormula(cd.getCachedFormula(), 0, 0, 0);
		boolean bAlign = ((formulaSize & 0x1) != 0);
		int n1 = 0x6 + formulaSize;
		if (bAlign)
			n1++;
		this.putShort((short) 0x04);
		this.putShort((short) n1);
		this.putShort((short) formulaSize);
		this.put(bb);
		this.writeFormula();
		if (bAlign)
			this.put((byte) 0);
		return;
		}

	void writeScrollbarData(int shapeType, ShapeImpl go) throws Exception
		{
		this.putShort((short) 12);
		this.putShort((short) 20/*0x14*/);
		CheckBoxModel model = null;
		ShapeClientData cd = go.m_cd;
		if (cd.control != null)
			{
			model = (CheckBoxModel) cd.control.getModel();
			}
		int su = model.m_scrollbarValue;
		int minSlider = model.m_scrollbarMinValue;
		int maxSlider = model.m_scrollbarMaxValue;
		int increment = model.m_scrollbarIncrement;
		int pageIncrement = model.m_scrollbarPage;
		int link = model.m_scrollbarHorizontal;
		int fields = model.m_scrollbarWidth;
		if (shapeType == 18)
			{
			if (pageIncrement == 0)
				pageIncrement = 5;
			this.putInt(59284100);
			this.putShort((short) su);
			this.putShort((short) minSlider);
			this.putShort((short) maxSlider);
			this.putShort((short) increment);
			this.putShort((short) pageIncrement);
			this.putShort((short) link);
			this.putShort((short) fields);
			this.putShort((short) 0);
			}
		else
			if (shapeType == 20 || shapeType == 16)
				{
				if (maxSlider == 0)
					maxSlider = 64;
				if (pageIncrement == 0)
					pageIncrement = 10;
				if (fields == 0)
					fields = 16;
				this.putInt(0x0);
				this.putShort((short) su);
				this.putShort((short) minSlider);
				this.putShort((short) maxSlider);
				this.putShort((short) increment);
				this.putShort((short) pageIncrement);
				this.putShort((short) link);
				this.putShort((short) fields);
				this.putShort((short) 1);
				}
		}

	boolean writeCheckBox(short edit_0x0a, ShapeImpl go) throws Exception
		{
		boolean checked = false;
		byte checkState = 0;
		ShapeClientData cd = go.m_cd;
		if (cd.control != null)
			{
			CheckBoxModel model = (CheckBoxModel) cd.control.getModel();
			checked = model.get3dShading();
			checkState = model.getCheckState();
			}
		this.putShort((short) (0xa));
		this.putShort((short) (0xc));
		this.putInt(0);
		this.putInt(0);
		this.putShort((short) 0x0);
		this.putShort((short) 0x1);
		this.writeMacroLink(go);
		this.writeFormulaLink((short) 0x14, go);
		this.putShort((short) (0x12));
		this.putShort((short) (0x8));
		this.putByte(checkState);
		this.putByte((byte) 0x0);
		this.putShort((short) 0x0);
		this.putShort((short) 0x0);
		this.putShort((short) (checked ? 0x1 : 0x0));
		return false;
		}

	boolean writeFixedSubrecord(short edit_0x0a, ShapeImpl go) throws Exception
		{
		this.putShort((short) 0xD);
		this.putShort((short) 0x16);
		this.putInt(0);
		this.putInt(0);
		this.putInt(0);
		this.putInt(0);
		this.putShort((short) 0x0);
		this.putShort((short) 0x10);
		this.putShort((short) 0x0);
		return false;
		}

	void writeFormulaLink(short fmt, ShapeImpl go) throws Exception
		{
		if (go instanceof ComboShape && ((ComboShape) go).isUsedByFilter())
			return;
		CheckBoxModel model = (CheckBoxModel) go.m_cd.control.getModel();
		ResolvableFormula linkFormula = model.getLinkFormula();
		this.putShort(fmt);
		if (linkFormula == null)
			this.putShort((short) 0);
		else
			{
			FormulaRef formulaRef = (FormulaRef) linkFormula;
			Token firstToken = formulaRef.m_firstToken;
			if (firstToken.getToken() == 68)
				firstToken.m_eToken = 36;
			else
				if (firstToken.getToken() == 69)
					firstToken.m_eToken = 37;
			this.writeLinkedFormula(linkFormula);
			}
		}

	boolean writeListBoxData(short edit_0x4f0a, ShapeImpl go) throws Exception
		{
		ShapeClientData cd = go.m_cd;
		CheckBoxModel model = (CheckBoxModel) cd.control.getModel();
		this.putShort((short) 0x13);
		this.putShort((short) (this.recordLimit - this.offset));
		ResolvableFormula sourceFormula = model.getSourceFormula();
		if (sourceFormula == null)
			this.putShort((short) 0);
		else
			this.writeLinkedFormula(sourceFormula);
		this.putShort((short) (model.getNumItems()));
		this.putShort((short) (model.getSelection()));
		short s = 0;
		if (!model.get3dShading())
			s |= 8;
		switch (cd.shapeType)
			{
			case 18:
			case 20:
				{
				ComboShape.Model dtb = (ComboShape.Model) model;
				ListControlProxy h = dtb.getHandler();
				int lbsFlags = s | (h.getType() & 0xff) << 8;
				if (h.getType() != 0)
					lbsFlags |= 1;
				this.putShort((short) lbsFlags);
				this.putShort((short) 0);
				if (cd.shapeType == 18)
					break;
				int dropFlags = 0 | dtb.getType();
				if (dtb.getUseSpecialColor())
					dropFlags |= 8;
				this.putShort((short) dropFlags);
				this.putShort((short) dtb.getMaxLines());
				this.putShort((short) dtb.getMinWidth());
				this.putInt(0);
				break;
				}
			default:
				break;
			}
		return true;
		}

	public void writeClientTextbox(RecordOutputStream output, Object prevClient, ShapeImpl object) throws Exception
		{
		object.m_ct.clientTextboxOffset = output.position();
		}

	public void writeTXO(ShapeImpl go) throws Exception
		{
		this.endPart();

		TextObject to = go.m_ct;
		RichText2 rt = to.text;
		this.start(438);// TXO
		this.writeTextAlignment(to);
		this.putZeros(6);
		int cchText = prepareString(rt.getText());
		this.putShort((short) cchText);
		int nFmt = rt.getNumFonts();
		this.putShort((short) (cchText != 0 ? (nFmt + 1) * 8 : 0));
		if (go.getLinkedFormulaBuffer() == null)
			this.putZeros(4);
		else
			{
			this.putZeros(2);
			ResolvableFormula linkedFormula = go.getLinkedCalcformula();
			int formulaSize = prepareFormula(linkedFormula, 0, 0, 0x2000);
			boolean bAlign = ((formulaSize & 0x1) != 0);
			int n1 = 0x6 + formulaSize;
			if (bAlign)
				n1++;
			this.putShort((short) n1);
			this.putShort((short) formulaSize);
			this.putShort((short) 0);
			this.putShort((short) 0);
			this.writeFormula();
			if (bAlign)
				this.put((byte) 0);
			}
		this.write();
		if (cchText > 0)
			{
			this.start(60);// CONTINUE
			this.writeString();
			this.write();
			this.start(60);// CONTINUE
			this.writeTextRuns(to, cchText);
			this.write();
			}
		else
			this.pendingString = null;
		this.beginContinuation();
		}

	private void writeTextAlignment(TextObject to) throws Exception
		{
		RichText2 rt = to.text;
		short grbitText = 0;
		grbitText |= TextFormat.unfixHorzAlignment(rt.getHorizontalAlignment()) << 1;
		grbitText |= TextFormat.unfixVertAlignment(rt.getVerticalAlignment()) << 4;
		if (to.lockText)
			grbitText |= 0x1 << 9;
		this.putShort(grbitText);
		int orientation = rt.getOrientationType();
		this.putShort((short) orientation);
		}

	private void writeTextRuns(TextObject to, int cchText) throws Exception
		{
		RichText2 rt = to.text;
		int nFmt = rt.getNumFonts();
		for (int i = 0; i < nFmt; i++)
			{
			FontRuns runs = rt.getRuns();
			this.putShort((short) runs.getFontPos(i));
			this.putShort((short) runs.getFont(i).getLegacyNewIndex());
			this.putZeros(4/*reserved*/);
			}
		this.putShort((short) cchText);
		this.putShort((short) 0);
		this.putZeros(4/*reserved*/);
		}

	public void writeDifferentialFormat(CellStyle format)
		throws Exception
		{
		buildDxf(this.getBook(), format).write(this);
		}

	public static ExtendedFormatRecord buildDxf(Workbook book, CellStyle format)
		throws IOException
		{
		ExtendedFormatRecord dxf = new ExtendedFormatRecord();
		dxf.dxfnum.ifmt = format.isValueFormatDefined() ? format.getValueFormat() : null;
		dxf.dxffntd.stFontName = null;
		dxf.dxffntd.stxp.twpHeight = format.isFontSizeDefined() ? Integer.valueOf(format.getFontSizeTwips()) : null;
		dxf.dxffntd.stxp.ts.ftsItalic = format.isFontItalicDefined() ? Boolean.valueOf(format.isFontItalic()) : null;
		dxf.dxffntd.stxp.ts.ftsStrikeout = format.isFontStrikeoutDefined() ? Boolean.valueOf(format.isFontStrikeout()) : null;
		dxf.dxffntd.stxp.bls = format.isFontBoldDefined() ? Boolean.valueOf(format.isFontBold()) : null;
		dxf.dxffntd.stxp.uls = format.isFontUnderlineDefined() ? Integer.valueOf(format.getFontUnderline()) : null;
		dxf.dxffntd.stxp.bFamily = null;
		dxf.dxffntd.stxp.bCharSet = null;
		dxf.dxffntd.icvFore = format.isFontColorDefined() ? new ColorValue(paletteIndex(book, format.getFontColor())) : null;
		dxf.dxfalc.alc = format.isHAlignDefined() ? Short.valueOf((short) format.getHAlignment()) : null;
		dxf.dxfalc.fWrap = format.isWrapDefined() ? Boolean.valueOf(format.isWrap()) : null;
		dxf.dxfalc.alcv = format.isVAlignDefined() ? Short.valueOf((short) format.getVAlignment()) : null;
		dxf.dxfalc.trot = format.isRotateDefined() ? Short.valueOf((short) format.getRotation()) : null;
		dxf.dxfalc.cIndent = format.isIndentDefined() ? Integer.valueOf(format.getIndent()) : null;
		dxf.dxfalc.fShrinkToFit = format.isShrinkToFitDefined() ? Boolean.valueOf(format.isShrinkToFit()) : null;
		dxf.dxfalc.fMergeCell = null;
		dxf.dxfalc.iReadingOrder = format.isReadingOrderDefined() ? Short.valueOf((short) format.getReadingOrder()) : null;
		dxf.dxfalc.iIndent = null;
		BorderStyle border = format.getBorder();
		dxf.dxfbdr.dgLeft = format.isLeftBorderDefined() ? Integer.valueOf(border.m_nLeftStyle) : null;
		dxf.dxfbdr.icvLeft = format.isLeftBorderDefined() ?
			new ColorValue(toExcelColor(book, border.m_nLeftColor.getIndex(), 64)) : null;
		dxf.dxfbdr.dgRight = format.isRightBorderDefined() ? Integer.valueOf(border.m_nRightStyle) : null;
		dxf.dxfbdr.icvRight = format.isRightBorderDefined() ?
			new ColorValue(toExcelColor(book, border.m_nRightColor.getIndex(), 64)) : null;
		dxf.dxfbdr.dgTop = format.isTopBorderDefined() ? Integer.valueOf(border.m_nTopStyle) : null;
		dxf.dxfbdr.icvTop = format.isTopBorderDefined() ?
			new ColorValue(toExcelColor(book, border.m_nTopColor.getIndex(), 64)) : null;
		dxf.dxfbdr.dgBottom = format.isBottomBorderDefined() ? Integer.valueOf(border.m_nBottomStyle) : null;
		dxf.dxfbdr.icvBottom = format.isBottomBorderDefined() ?
			new ColorValue(toExcelColor(book, border.m_nBottomColor.getIndex(), 64)) : null;
		dxf.dxfbdr.dgDiag = border.m_nDiagonalStyle != 0 ? Integer.valueOf(border.m_nDiagonalStyle) : null;
		dxf.dxfbdr.icvDiag = border.m_nDiagonalStyle != 0 ?
			new ColorValue(toExcelColor(book, border.m_nDiagonalColor.getIndex(), 64)) : null;
		dxf.dxfbdr.bitDiagDown = border.m_bDiagonalDown ? Boolean.TRUE : null;
		dxf.dxfbdr.bitDiagUp = border.m_bDiagonalUp ? Boolean.TRUE : null;
		dxf.dxfpat.fls = format.isPatternDefined() ? Integer.valueOf(format.getFillPattern()) : null;

		Integer pattern = dxf.dxfpat.fls;
		ColorValue c1 = format.getFGColor();
		ColorValue c2 = format.getBGColor();
		if (pattern != null && pattern.intValue() == 0x01)
			{
			ColorValue c2z = c1;
			c1 = c2;
			c2 = c2z;
			}
		// a rule with no fill has no pattern colours
		if (pattern != null)
			{
			dxf.dxfpat.icvForeground = new ColorValue(toExcelColor(book, paletteIndex(book, c1), 0));
			dxf.dxfpat.icvBackground = new ColorValue(toExcelColor(book, paletteIndex(book, c2), 1));
			}

		dxf.dxfprot.fLocked = format.isLockedDefined() ? Boolean.valueOf(format.isLocked()) : null;
		dxf.dxfprot.fHidden = format.isHiddenDefined() ? Boolean.valueOf(format.isHidden()) : null;
		return dxf;
		}

	// an RGB colour read from .xlsx holds an index taken before the file's palette was read
	private static int paletteIndex(Workbook book, ColorValue color)
		{
		return color.isIndexOnly() ? color.getIndex() : book.getPalette().getNearestPaletteIndex(color.getRGB(), color.getIndex());
		}

	private static int toExcelColor(Workbook book, int appIndex, int defaultColorIndex)
		{
		//indexes below 8 are replaced by the default color
		if (appIndex < 8)
			appIndex = defaultColorIndex;
		return book.getPalette().f1ToExcel(appIndex);
		}

	public void writeCustomFormat(CellStyle format) throws Exception
		{
		// A set bit in the following flags means that the attribute is not defined

		short cflags_1 = 0x80;
		if (!format.isHAlignDefined())
			cflags_1 += 0x1;
		if (!format.isVAlignDefined())
			cflags_1 += 0x2;
		if (!format.isWrapDefined())
			cflags_1 += 0x4;
		if (!format.isRotateDefined())
			cflags_1 += 0x8;
		if (!format.isJustifyDefined())
			cflags_1 += 0x10;
		if (!format.isIndentDefined())
			cflags_1 += 0x20;
		if (!format.isShrinkToFitDefined())
			cflags_1 += 0x40;
		this.put((byte) cflags_1);

		short cflags_2 = 0xC0;
		if (!format.isLockedDefined())
			cflags_2 += 0x1;
		if (!format.isHiddenDefined())
			cflags_2 += 0x2;
		if (!format.isLeftBorderDefined())
			cflags_2 += 0x4;
		if (!format.isRightBorderDefined())
			cflags_2 += 0x8;
		if (!format.isTopBorderDefined())
			cflags_2 += 0x10;
		if (!format.isBottomBorderDefined())
			cflags_2 += 0x20;
		this.put((byte) cflags_2);

		short cflags_3 = 0x38;
		if (!format.isFillPatternDefined())
			cflags_3 += 0x1;
		if (!format.isPatternBGDefined() || (format.isFillPatternDefined() && format.getFillPattern() == 0x0))
			cflags_3 += 0x2;
		if (!format.isPatternFGDefined() || (format.isFillPatternDefined() && format.getFillPattern() == 0x0))
			cflags_3 += 0x4;
		this.put((byte) cflags_3);

		short cflags_a = 0;
		if (format.isValueFormatDefined())
			cflags_a += 0x2;
		if (format.isFontDefined())
			cflags_a += 0x4;
		if (format.isAlignDefined())
			cflags_a += 0x8;
		if (format.isBorderDefined())
			cflags_a += 0x10;
		if (format.isPatternDefined())
			cflags_a += 0x20;
		if (format.isProtectDefined())
			cflags_a += 0x40;
		this.put((byte) cflags_a);

		short cflags_b = 0x02;
		if (format.isCustomValueFormat())
			cflags_b |= 0x01;
		this.putShort(cflags_b);
		if (format.isValueFormatDefined())
			{
			NumberFormatSpec valFormat = format.getValueFormat();
			if (format.isCustomValueFormat())
				{
				NumberFormatSettings nfi = book.getGroup().getBasicLocaleInfo(1073741825);
				valFormat.unparse(book.getGroup(), nfi, m_cb);
				this.putShort((short) (m_cb.length() + 0x2));
				this.writeString(m_cb);
				}
			else
				{
				this.put((byte) 0);
				this.put((byte) valFormat.m_nIndexCode);
				}
			}
		if (format.isFontDefined())
			{
			this.putZeros(10);
			this.putShort((short) 0x3FE0);
			this.putZeros(6);
			this.putShort((short) 0x3FE0);
			this.putShort((short) 0x1);
			this.putShort((short) 80);
			this.putShort((short) 83);
			this.putZeros(28);
			this.putShort((short) 0x401);
			this.putInt(14418944);
			this.putInt(1595080884);

			this.putInt(format.isFontSizeDefined() ?
				format.getFontSizeTwips() : -1);

			int n = 0;
			if (format.isFontItalic())
				n |= 0x2;
			if (format.isFontStrikeout())
				n |= 0x80;
			this.put((byte) n);

			this.put((byte) 0x0);

			this.putShort((short) 0x0);
			this.putShort((short) (format.isFontBold() ? 700 : 400));
			this.putShort((short) 0x0);
			this.put((byte) format.getFontUnderline());
			this.putZeros(3);

			this.putInt(format.isFontColorDefined() ?
				excelColorIndex(format.getFontColor().getIndex(), 0x0) : 0xFFFFFFFF);
			this.putInt(0x0);

			int nFlags = 0x18;
			if (!format.isFontStyleDefined())
				nFlags |= 0x2;
			if (!format.isFontStrikeoutDefined())
				nFlags |= 0x80;
			this.put((byte) nFlags);

			this.put((byte) 0x00);
			this.putShort((short) 0x0);
			this.putInt(0x1);
			this.putInt(format.isFontUnderlineDefined() ? 0x0 : 1);
			this.putInt(0x0);
			this.putInt(0x1);
			this.putInt(0);
			this.putInt(Integer.MAX_VALUE);
			this.putShort((short) 1);
		}
		if (format.isAlignDefined())
			{
			short grbit = 0;
			if (format.isHAlignDefined())
				grbit |= format.getHAlignment();
			if (format.isWrapDefined())
				grbit |= 0x08;
			if (format.isVAlignDefined())
				grbit |= format.getVAlignment() << 4;
			if (format.isRotateDefined())
				grbit |= ((format.getRotation()) << 8);
			this.putShort(grbit);
			short flags_ = 0;
			if (format.isIndentDefined())
				flags_ |= (short) format.getIndent();
			if (format.isShrinkToFitDefined())
				if (format.isShrinkToFit())
					flags_ |= 0x10;
			this.putShort(flags_);
			this.putShort((short) 0);
			this.putShort((short) 0);
			}
		if (format.isBorderDefined())
			{
			BorderStyle bi = format.getBorder();
			//The Border Line Styles
			int leftBorder = bi.m_nLeftStyle | (bi.m_nRightStyle << 4)
				| (bi.m_nTopStyle << 8) | (bi.m_nBottomStyle << 12);
			this.putShort((short) (leftBorder));

			//The corresponding Color-Indexes
			int lc = bi.m_nLeftColor.getIndex();
			int rc = bi.m_nRightColor.getIndex();
			int h = this.borderColorBits((short) bi.m_nLeftStyle, (short) lc);
			int i = this.borderColorBits((short) bi.m_nRightStyle, (short) rc);

			//here we add Diagonal Styles
			int bg1 = h;
			bg1 |= i << 7;
			if (bi.m_bDiagonalUp)
				bg1 |= 0x8000;
			if (bi.m_bDiagonalDown)
				bg1 |= 0x4000;
			this.putShort((short) bg1);
			//then the colors of the other borders
			int tc = bi.m_nTopColor.getIndex();
			int bc = bi.m_nBottomColor.getIndex();
			int dc = bi.m_nDiagonalColor.getIndex();
			h = this.borderColorBits((short) bi.m_nTopStyle, (short) tc);
			i = this.borderColorBits((short) bi.m_nBottomStyle, (short) bc);
			int j = this.borderColorBits((short) bi.m_nDiagonalStyle, (short) dc);
			bg1 = h;
			bg1 |= (i << 7);
			bg1 |= (j << 14);
			bg1 |= (bi.m_nDiagonalStyle << 21);
			this.putInt(bg1);
		}
		if (format.isPatternDefined())
			{
			int pattern = format.getFillPattern();
			ColorValue fgcolor = format.getBGColor();
			ColorValue bgcolor = format.getFGColor();
			this.putShort((short) (pattern << 10));
			this.putShort((short) (this.excelColorIndex(fgcolor.getIndex(), 1)
				| (this.excelColorIndex(bgcolor.getIndex(), 0) << 7)));
		}
		if (format.isProtectDefined())
			{
			short flags_ = 0;
			if (format.isLockedDefined() && format.isLocked())
				flags_ |= 0x1;
			if (format.isHiddenDefined() && format.isHidden())
				flags_ |= 0x2;
			this.putShort(flags_);
		}
		}

	public class SharedString
		{
		MutableText text;
		int index;
		SharedString next;
		}

	}
