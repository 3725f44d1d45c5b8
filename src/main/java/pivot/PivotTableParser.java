/*
 * Reads one pivot table definition part from an OPC package into a PivotRangeImpl by walking a
 * stream of binary records. read loops over top-level records and dispatches on the record ID.
 * Each helper either decodes a single record or consumes nested records until its own end record,
 * then hands control back. All helpers share one RecordReader, so each must consume exactly its
 * record's bytes, in order. Fields must be read before axis and data-field records, which look
 * fields up by index, and axis fields before line items, whose bounds check uses the axis set's
 * count.
 */
package pivot;

import app.sheet.CellRange2;
import app.sheet.CellStyle;
import app.sheet.RecordReader;
import app.sheet.Sheet;
import app.sheet.StyleReader;
import app.sheet.XlsbWorkbookReader;

import sheet.core.FileException;
import sheet.core.MutableText;
import sheet.core.SheetException;

import java.io.IOException;
import java.io.InputStream;

public class PivotTableParser {
    /**
     * Source of differential styles; readPivotFormats looks up the style for each format rule
     * here.
     */
    private final StyleReader styleReader;

    /**
     * Gives access to pivot caches by index and to the workbook's value formats.
     */
    private final XlsbPivotCacheReader workbook;

    /**
     * Shared record cursor: fieldReader and each BinaryReferenceReader read from this same
     * instance, so the record position carries across them.
     */
    private RecordReader 				reader;
    private XlsbPivotFieldReader 			fieldReader;

    /**
     * The workbook reader serves both as the style source and as the RecordReader's style reader.
     * The record reader is tied to the sheet's book.
     */
    public PivotTableParser(XlsbWorkbookReader styleReader, Sheet sheet, XlsbPivotCacheReader workbook) {
        this.styleReader  = styleReader;
        this.workbook     = workbook;

        reader      = new RecordReader  (sheet.m_book, styleReader);
        fieldReader = new XlsbPivotFieldReader(this.workbook, reader);
    }

    /**
     * Opens the part at path and feeds each top-level record to its handler until the reader
     * reports ID -1. Returns null as soon as the table info record names a cache index that cannot
     * be resolved, leaving the table unattached. Otherwise the table is attached to its sheet
     * after the last record.
     */
    public PivotRangeImpl read (PivotRangeImpl 		table,
                        				ooxml.opc.Package 		xl,
                        				String 			path) throws SheetException, IOException {
        InputStream is = xl.GetPart(path);
        reader.init(is);

        while (true) {
            reader.readRecord();
            final int flag = reader.getRecordID();
            if (flag == -1) {
                break;
            }

            switch (flag) {
            case 280 :
                // readTableInfo returns false only for an unresolved cache index, and parsing
                // stops there.
                if (!readTableInfo(table)) {
                    return null;
                }
                break;

            case 513 :
                readTableStyle(table);
                break;

            case 314 :
                readLocation(table);
                break;

            case 483 :
                readPivotAreaFormats(table);
                break;

            case 305 :
                readPivotFormats(table);
                break;

            case 287 :
                readFields(table);
                break;

            case 309 :
                readAxisFields(true, table);
                break;

            case 299 :
                readLineItems(true, table);
                break;

            case 311 :
                readAxisFields(false, table);
                break;

            case 301 :
                readLineItems(false, table);
                break;

            case 295 :
                readDataFields(table);
                break;

            // These record IDs are skipped without any handling.
            case 310 :
            case 312 :
            case 313 :
            case 315 :
                break;

             default:
                // Unknown records go to dumpRecord instead of aborting the parse.
                reader.dumpRecord(flag);
            }
        }
        table.attachToSheet();
        return table;
    }

    /**
     * Reads the expected field count, then handles one field per record 285, each created on the
     * table in order and filled by fieldReader from the field records that follow. Record 288 ends
     * the list and requires the table's field count to equal the expected count. If the stream
     * ends first, no check is made.
     */
    private void readFields(PivotRangeImpl table) throws SheetException,
    																								IOException {
        int				count = reader.getInt();

        while (true) {
            reader.readRecord();
            final int flag = reader.getRecordID();
            if (flag == -1) {
                break;
            }

            switch (flag) {
            case 285 :
                PivotField3				field = table.makeField();
                fieldReader.readFieldRecords(field, null);
                break;

            case 286 :
                break;

            case 288 :
                if (count != table.getFieldCount2()) {
                    throw new AssertionError();
                }
                return;

            default:
                reader.dumpRecord(flag);
                break;
            }
        }
    }

    /**
     * Reads the 16-bit flag word and then the length-prefixed style name. Only the name reaches
     * the table, but the flag word still has to be consumed to reach the name.
     */
    private void readTableStyle(PivotRangeImpl table) throws SheetException,
                                                                                                IOException {
        final short  flags = reader.getShort();

        boolean useLargestStyle = (flags & (1 << 0)) != 0;
        boolean  showRows = (flags & (1 << 1)) != 0;
        boolean  showCols      = (flags & (1 << 2)) != 0;
        boolean  showLastCol    = (flags & (1 << 3)) != 0;
        int  count = reader.getInt();
        final MutableText name = reader.readString(null, 0, count);

        table.setTableStyle(name);
    }

    /**
     * Decodes the fixed part of the table record (three 32-bit flag words, four bytes, then four
     * ints), followed by up to eleven length-prefixed strings whose presence depends on flag bits.
     * Returns false only when idxCache is not -1 and no cache exists at that index. An idxCache of
     * -1 means no cache reference and leaves hasCache true.
     */
    private boolean readTableInfo (PivotRangeImpl table) throws SheetException,
                                                         IOException {
        // Applies defaults before decoding; each of them is then set again from this record's
        // flags.
        setDefaults(table);
        boolean			hasCache = true;

        final int 	flags1 = reader.getInt();
        final int 	flags2 = reader.getInt();
        final int 	flags3 = reader.getInt();
        final byte      		ofsData = reader.getByte();
        final byte 	      	wrap = reader.getByte();
        final byte 			updated = reader.getByte();
        final byte			minimum = reader.getByte();
        final int     			dataPos = reader.getInt();
        final int   				autoFormat = reader.getInt();
        final int   				chartFormat = reader.getInt();
        final int 		idxCache = reader.getInt();
        // The low byte of the first flag word is passed on as the created version.
        final byte 	created = (byte) (flags1 & 255);
        int         count;

        boolean showItems      = (flags1 & (1 << 8)) != 0;
        boolean allowDrillDown = (flags1 & (1 << 9)) != 0;
        boolean fieldListDisabled = (flags1 & (1 << 10)) != 0;
        boolean showMultipleLabel = (flags1 & (1 << 14)) != 0;
        boolean hideDataDropDown = (flags1 & (1 << 16)) != 0;
        boolean hideDrill  = (flags1 & (1 << 20)) != 0;
        boolean printDrill = (flags1 & (1 << 21)) != 0;
        boolean showTips = (flags1 & (1 << 22)) != 0;
        boolean hideDataTips = (flags1 & (1 << 23)) != 0;
        // Bits 24 to 30 form a 7-bit indent level; for example, a flags1 of 0x05000000 gives 5.
        // Bit 31 is read separately as the hide-headers bit.
        final byte indentLevel = (byte) ((flags1 & (127 << 24)) >> 24);
        boolean hideHeaders = (flags1 & (1 << 31)) != 0;

        boolean showEmptyRow = (flags2 & (1 << 2)) != 0;
        boolean showEmptyCol = (flags2 & (1 << 3)) != 0;
        boolean drillingEnabled = (flags2 & (1 << 5)) != 0;
        boolean fieldProperties = (flags2 & (1 << 6)) != 0;
        boolean fieldButtons = (flags2 & (1 << 7)) != 0;
        boolean autoFormatting = (flags2 & (1 << 8)) != 0;
        boolean useError = (flags2 & (1 << 9)) != 0;
        boolean useMissing = (flags2 & (1 << 10)) != 0;
        boolean pageOver =     (flags2 & (1 << 11)) != 0;
        boolean hiddenItems = (flags2 & (1 << 12)) != 0 ;
        boolean rowTotals =   (flags2 & (1 << 13)) != 0;
        boolean colTotals =  (flags2 & (1 << 14)) != 0;
        boolean fieldPrintTitles = (flags2 & (1 << 15)) != 0;
        boolean itemPrintTitles = (flags2 & (1 << 17)) != 0;
        boolean mergedItems =  (flags2 & (1 << 18)) != 0;
        boolean hasDLabel = (flags2 & (1 << 19)) != 0;
        boolean hasGLabel = (flags2 & (1 << 20)) != 0;
        boolean hasPStyle = (flags2 & (1 << 21)) != 0;
        boolean hasSStyle = (flags2 & (1 << 22)) != 0;
        boolean vacateStyle = (flags2 & (1 << 23)) != 0;
        boolean numberFormats = (flags2 & (1 << 24)) != 0 ;

        boolean fontFormats = (flags2 & (1 << 25)) != 0 ;
        boolean justFormats = (flags2 & (1 << 26)) != 0 ;
        boolean borderFormats = (flags2 & (1 << 27)) != 0;
        boolean patternFormats = (flags2 & (1 << 28)) != 0;
        boolean dimFormats = (flags2 & (1 << 29)) != 0;
        boolean hasTag = (flags2 & (1 << 30)) != 0;

        boolean isCompact    =   (flags3 & (1 << 0)) != 0;
        boolean isOutline = (flags3 & (1 << 1)) != 0;
        boolean outlineData =  (flags3 & (1 << 2)) != 0;
        boolean compactData = (flags3 & (1 << 3)) != 0;
        boolean dropZones =  (flags3 & (1 << 4)) != 0;
        boolean notPublished =   (flags3 & (1 << 5)) != 0;
        boolean noErrorCaption =   (flags3 & (1 << 6)) != 0;
        boolean noMissingCaption =   (flags3 & (1 << 7)) != 0;
        boolean noImmersive =   (flags3 & (1 << 8)) != 0;
        boolean singleFilter = (flags3 & (1 << 9)) != 0;
        boolean hasRowHeader    = (flags3 & (1 << 10)) != 0;
        boolean hasColHeader    = (flags3 & (1 << 11)) != 0;
        boolean sortDescending = (flags3 & (1 << 12)) != 0;
        boolean noCustomSort = (flags3 & (1 << 14)) != 0;

        // An idxCache of -1 means the table names no cache. Any other index that resolves to null
        // makes this method return false.
        if (idxCache != -1) {
            SheetCache			cache = workbook.getCache(idxCache);
            hasCache = cache != null;

            if (hasCache) {
                table.setCache(cache);
            }
        }

        // The strings below appear in this fixed order, each as an int length followed by text,
        // and each optional one only when its flag says so. Reading them in a different order
        // would misplace every later string. A null result is stored as an empty string.
        count = reader.getInt();
        final MutableText name = reader.readString(null, 0, count);
        table.setName (name != null ? name.toString() : "");

        if (hasDLabel) {
            count = reader.getInt();

            final MutableText label = reader.readString(null, 0, count);
            table.setDataCaption(label != null ? label.toString() : "");
        }

        if (hasGLabel) {
            count = reader. getInt();

            final MutableText label = reader.readString(null, 0, count);
            table.setGrandTotalCaption (label != null ? label.toString() : "");
        }

        // The error and missing captions use inverted bits: each is present unless its no-caption
        // bit is set.
        if (!noErrorCaption) {
            count = reader.getInt();

            final MutableText error = reader.readString(null, 0, count);
            table.setErrorCaption (error != null ? error.toString() : "");
        }

        if (!noMissingCaption) {
            count = reader.getInt();

            final MutableText nulls = reader.readString(null, 0, count);
            table.setMissingCaption (nulls != null ? nulls.toString() : "");
        }

        if (hasPStyle) {
            count = reader.getInt();

            final MutableText name1 = reader.readString(null, 0, count);
            table.setPageStyle(name1 != null ? name1.toString() : "");
        }

        if (hasSStyle) {
            count = reader.getInt();

            final MutableText name1 = reader.readString(null, 0, count);
            table.setPivotRangeStyle(name1 != null ? name1.toString() : "");
        }

        if (vacateStyle) {
            count = reader.getInt();

            final MutableText name1 = reader.readString(null, 0, count);
            table.setVacatedStyle(name1 != null ? name1.toString() : "");
        }

        if (hasTag) {
            count = reader.getInt();

            final MutableText name1 = reader.readString(null, 0, count);
            table.setTag(name1 != null ? name1.toString() : "");
        }

        if (hasColHeader) {
            count = reader.getInt();

            final MutableText name1 = reader.readString(null, 0, count);
            table.setColumnHeaderCaption(name1 != null ? name1.toString() : "");
        }

        if (hasRowHeader) {
            count = reader.getInt();

            final MutableText name1 = reader.readString(null, 0, count);
            table.setRowHeaderCaption(name1 != null ? name1.toString() : "");
        }

        // Only a data-offset byte of 1 places data on rows; any other value, such as 0 or 2,
        // leaves it on columns.
        table.setIsDataOnRows(ofsData == 1);
        table.setDataPosition(dataPos);
        // The auto-format id is narrowed to short, keeping its low 16 bits.
        table.setAutoFormat((short) autoFormat);
        table.setApplyNumberFormats(numberFormats);
        table.setApplyBorderFormats(borderFormats);
        table.setApplyFontFormats(fontFormats);
        table.setApplyPatternFormats(patternFormats);
        table.setApplyAlignmentFormats(justFormats);
        table.setApplyWidthHeightFormats(dimFormats);
        table.setUseErrorCaption(useError);
        table.setUseMissingCaption(useMissing);
        table.setUpdatedVersion(updated);
        table.setMinRefreshableVersion(minimum);
        table.setShowItems(showItems);
        table.setIsFieldListDisabled(fieldListDisabled);
        table.setWantShowMultipleLabel(showMultipleLabel);
        // Bits whose names start with hide, no or not are negated here, so a cleared bit turns the
        // feature on.
        table.setShowDataDropDown(hideDataDropDown == false);
        table.setShowDrill(hideDrill == false);
        table.setPrintDrill(printDrill);
        table.setShowMemberPropertyTips(showTips);
        table.setShowDataTips(hideDataTips == false);
        table.setAllowDrillDown(allowDrillDown);
        table.setIsDrillingEnabled(drillingEnabled);
        table.setFieldPropertiesEnabled(fieldProperties);
        table.setEnableFieldButtons(fieldButtons);
        table.setUseAutoFormatting(autoFormatting);
        // wrap is a signed byte, so a stored value above 127 arrives here negative.
        table.setPageWrapCount((int) wrap);
        table.setPageOverThenDown(pageOver);
        table.setSubtotalHiddenItems(hiddenItems);
        table.setWantRowGrandTotals(rowTotals);
        table.setWantColumnGrandTotals(colTotals);
        table.setWantFieldPrintTitles(fieldPrintTitles);
        table.setWantItemPrintTitles(itemPrintTitles);
        table.setWantMergedItems(mergedItems);
        table.setShowDropZones(dropZones);
        table.setCreatedVersion(created);
        table.setIndentLevel(indentLevel);
        table.setShowEmptyRow(showEmptyRow);
        table.setShowEmptyColumn(showEmptyCol);
        table.setShowHeaders(hideHeaders == false);
        table.setWantCompact(isCompact);
        table.setWantOutline(isOutline);
        table.setWantOutlineData(outlineData);
        table.setWantCompactData(compactData);
        table.setIsPublished(notPublished == false);
        table.setWantInGridDropZones(dropZones);
        table.setWantImmersiveUI(noImmersive == false);
        table.setAllowMultipleFieldFilters(singleFilter == false);
        table.setChartFormat(chartFormat);
        table.setIsFieldListSortAscending(sortDescending == false);
        table.setAllowCustomSorting(noCustomSort == false);

        return hasCache;
    }

    /**
     * Sets a baseline for every display setting that readTableInfo later writes. Captions, styles
     * and the cache are left untouched.
     */
    private void setDefaults(PivotRangeImpl table) {
        table.setIsDataOnRows(false);
        table.setUseErrorCaption(false);
        table.setUseMissingCaption(true);
        table.setShowItems(true);
        table.setIsFieldListDisabled(false);
        table.setWantShowMultipleLabel(true);
        table.setShowDataDropDown(true);
        table.setShowDrill(true);
        table.setPrintDrill(false);
        table.setShowMemberPropertyTips(true);
        table.setShowDataTips(true);
        table.setAllowDrillDown(true);
        table.setIsDrillingEnabled(true);
        table.setFieldPropertiesEnabled(true);
        table.setEnableFieldButtons(true);
        table.setUseAutoFormatting(false);
        table.setPageOverThenDown(false);
        table.setSubtotalHiddenItems(false);
        table.setWantRowGrandTotals(true);
        table.setWantColumnGrandTotals(true);
        table.setWantFieldPrintTitles(false);
        table.setWantItemPrintTitles(false);
        table.setWantMergedItems(false);
        table.setShowDropZones(true);
        table.setIndentLevel(1);
        table.setShowEmptyRow(false);
        table.setShowEmptyColumn(false);
        table.setShowHeaders(true);
        table.setWantCompact(true);
        table.setWantOutline(false);
        table.setWantOutlineData(false);
        table.setWantCompactData(true);
        table.setIsPublished(false);
        table.setWantInGridDropZones(false);
        table.setWantImmersiveUI(true);
        table.setAllowMultipleFieldFilters(true);
        table.setIsFieldListSortAscending(false);
        table.setAllowCustomSorting(true);
    }

    /**
     * Reads nine ints in a fixed order: the table bounds as top, left, bottom and right, then the
     * first header row and column, the first data row index, and the row and column page counts.
     */
    private void readLocation (PivotRangeImpl table) throws SheetException, IOException {
        final int	top = reader.getInt();
        final int	left = reader.getInt();
        final int	bottom = reader.getInt();
        final int	right = reader.getInt();
        final int	row1 = reader.getInt();
        final int	col1 = reader.getInt();
        final int	row2 = reader.getInt();
        final int	 count = reader.getInt();
        final int  plane = reader.getInt();

        table.setBounds (top, left, bottom, right);
        table.setFirstHeaderRow(row1);
        table.setFirstHeaderCol(col1);
        table.setFirstDataRowIndex(row2);
        table.setRowPageCount(count);
        table.setColumnPageCount(plane);
    }

    /**
     * Reads a count and then that many field indexes into the row or column area set. Index -2
     * selects the table's data field. A negative count, or any index the table cannot resolve,
     * throws FileException.
     */
    private void readAxisFields (boolean 		forRows,
                                                    		PivotRangeImpl 			table) throws FileException, IOException {
        AxisFields			set = forRows ? table.getRowAreaSet() : table.getColumnAreaSet();
        final int				size = reader.getInt();

        if (size < 0) {
            throw new FileException();
        }

        for (int i = 0; i < size; i++) {
            FieldReference			field = null;
            final int			idx = reader.getInt();

            if (idx == -2) {
                field = table.getDataField2();
            } else {
                field = table.getFieldAt(idx);
            }
            if (field == null) {
                throw new FileException();
            }
            set.add(field);
        }
        // The set must end up holding exactly size entries, so it has to be empty on entry and add
        // must append each field; otherwise an AssertionError is thrown.
        if (size != set.getCount()) {
            throw new AssertionError();
        }
    }

    /**
     * Builds the line items of the row or column axis from nested records until end record 300 or
     * 302. Record 297 starts a new line item, and the 388 records after it fill its element
     * positions, starting just past the repeated ones. The leading tuple count is only checked for
     * being non-negative.
     */
    private void readLineItems (boolean 		forRows,
                                                      		PivotRangeImpl 	owner) throws FileException, IOException {
        final int				nTuple = reader.getInt();
        if (nTuple < 0) {
            throw new FileException();
        }

        int						count = 0;
        final
        AxisFields		fields = forRows ? owner.getRowAreaSet() : owner.getColumnAreaSet();
        PivotField2      				current = null;
        int						idx = 0;
        int						i;

        while (true) {
            reader.readRecord();
            final int		 flag = reader.getRecordID();
            if (flag == -1) {
                break;
            }

            switch (flag) {
            case 297 :
                final short		value = reader.getShort();
                final short  	field = reader.getShort();
                count = reader.getInt();
                final int  	assoc = reader.getInt();

                // value is the number of leading positions repeated from the previous line, so
                // explicit elements start at that index. A zero or negative value starts them at
                // 0, though the raw value is still stored.
                current = fields.makeLineItem(field);
                idx = 0;
                if (value > 0) {
                    idx = value;
                }
                current.setRepeatedItemsCount(value);
                current.setDataFieldIndex(assoc);
                break;

            case 388 :
                // Elements need an open line item and must fit in the remaining axis positions.
                // Example: with 3 axis fields and value 1, idx is 1, so a count of 2 is accepted
                // and a count of 3 throws FileException.
                if (current == null || count < 0 || count > fields.getCount() - idx) {
                    throw new FileException();
                }
                for (i = 0; i < count; i++) {
                    int      tuple = reader.getInt();

                    // One reserved tuple value is stored as -5 instead of its raw number.
                    if (tuple == 1048832) {
                        tuple = -5;
                    }
                    // Each element is keyed by its position and paired with the axis entry at that
                    // same position.
                    current.setElement(idx, tuple, fields.getItemAt(idx));
                    ++idx;
                }
                break;

            case 300 :
            case 302 :
                return;

            case 298 :
            case 389 :
            case 498 :
                break;

            default:
                reader.dumpRecord(flag);
                break;
            }
        }
    }

    /**
     * Reads an area-format list in which each record 247 creates a new pivot area on the table and
     * fills it from the reference data that follows. Record 484 ends the list. A negative count
     * throws FileException.
     */
    private void readPivotAreaFormats (PivotRangeImpl table) throws SheetException, IOException {
        final int				nFormats = reader.getInt();
        if (nFormats < 0) {
            throw new FileException();
        }

        final BinaryReferenceReader 	fmts = new BinaryReferenceReader(reader);
        CellStyle			rf = null;

        while (true) {
            reader.readRecord();
            final int			flag = reader.getRecordID();
            if (flag == -1) {
                break;
            }

            switch (flag) {
            case 481 :
                break;

            case 482 :
                break;

            case 484 :
                return;

            case 247 :
                final PivotArea			 fa = table.makePivotArea();
                fmts.readBinaryReferences(fa, null);
                if (rf != null) {
                    table.createFormatRule(rf, fa);
                }
                break;

            default:
                reader.dumpRecord(flag);
            }
        }
    }

    /**
     * Reads the format list until record 306 ends it. Record 303 picks the current differential
     * style by index, and each following 247 record builds a pivot area and attaches a format rule
     * with that style.
     */
    private void readPivotFormats (PivotRangeImpl table) throws SheetException, IOException {
        final int				nFormats = reader.getInt();
        if (nFormats < 0) {
            throw new FileException();
        }

        final BinaryReferenceReader 	fmts = new BinaryReferenceReader(reader);
        CellStyle			rf = null;

        while (true) {
            reader.readRecord();
            final int			flag = reader.getRecordID();
            if (flag == -1) {
                break;
            }

            switch (flag) {
            case 303 :
                final short				actions = reader.getShort();
                final int				idxDXF = reader.getInt();
                final int  type = (actions & 3);

                // This style stays in effect for every later area until the next 303 record
                // replaces it.
                rf = styleReader.getDxf(idxDXF);
                break;

            case 304 :
                break;

            case 306 :
                return;

            case 247 :
                final PivotArea			 fa = table.makePivotArea();
                fmts.readBinaryReferences(fa, null);
                // An area that comes before any 303 record gets a rule with a null style.
                table.createFormatRule(rf, fa);
                break;

            default:
                reader.dumpRecord(flag);
            }
        }
    }

    /**
     * Reads the expected data-field count, then adds one summary per record 293 until record 296,
     * which requires the body's summary count to equal that count. The same check runs if the
     * stream ends first.
     */
    private void readDataFields (PivotRangeImpl table) throws FileException, IOException {
        final PivotTable data = table.getBodyEntrySet();
        DA   summary;
        final int				nItems = reader.getInt();
        if (nItems < 0) {
            throw new FileException();
        }

        while (true) {
            reader.readRecord();
            final int				flag = reader.getRecordID();
            if (flag == -1) {
                break;
            }

            switch (flag) {
            case 293 :
                final int  					hdrIdx = reader.getInt();
                final int			stdSubId = reader.getInt();
                final int			stdOpId = reader.getInt();
                final int   refItemCmd = reader.getInt();
                final int   refItemIdx = reader.getInt();
                final int					idxStyle = reader.getInt();
                // Bit 0 of this byte says whether a length-prefixed display name follows; without
                // it the name stays null.
                final int					hasTag = reader.getByte();
                MutableText 					name = null;
                final int						nChars;
                final int		BLANK = 1048832;

                summary = null;
                if ((hasTag & 0x01) != 0) {
                    nChars = reader.getInt();
                    name = reader.readString(null, 0, nChars);
                }
                // A header index of -1 leaves no summary and throws FileException, so every 293
                // record must name a source field. The chosen field is marked as used in the pivot
                // range.
                if (hdrIdx != -1) {
                    if (summary != null) {
                        throw new AssertionError();
                    }
                    summary = data.addSummary(table.getFieldAt(hdrIdx));
                    summary.getField().getSourceField().setUsedInPivotRange(true);
                }
                if (summary == null) {
                    throw new FileException();
                }
                summary.setSubtotal(stdSubId);
                summary.setShowDataAs(stdOpId);
                summary.setName(name);
                int						field = refItemCmd;
                int						item = refItemIdx;
                // A negative base field leaves the base field unset.
                if (field >= 0) {
                    summary.setBaseField(field);
                }
                // The BLANK value leaves the base item unset. Two other reserved values are mapped
                // to -1 and -2, and any other index passes through unchanged. Example: 1048829 is
                // stored as -2.
                if (item != BLANK) {
                    if (item == 1048828) {
                        item = -1;
                    } else if (item == 1048829) {
                        item = -2;
                    }
                    summary.setBaseItem(item);
                }
                // Only a positive style index looks up a number format; 0 or a negative index
                // leaves the summary without one.
                if (idxStyle > 0) {
                    summary.setFormatRef(workbook.getWorkbookRW().getValueFormat(idxStyle));
                }
                break;

            case 294 :
                break;

            case 296 :
                if (nItems != data.getCount()) {
                    throw new AssertionError();
                }
                return;

            default:
                reader.dumpRecord(flag);
            }
        }
        if (nItems != data.getCount()) {
            throw new AssertionError();
        }
    }

}
