package app.sheet;

import app.drawing.ShapeContainer;
import app.filter.AutoFilterManager;
import app.hyperlink.HyperlinkCollection;
import app.richtext.RTree;
import app.richtext.RichText;
import sheet.core.CellGrid;
import sheet.core.CellValue;
import sheet.core.EncryptionException;
import sheet.core.ExcelDateTime;
import sheet.core.FormatBuffer;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.NumberFormatSpec;
import sheet.core.ObjectHolder;
import sheet.core.StrategyCopyable;
import sheet.core.StringException;
import sheet.core.StringParser;
import workbook.WorkbookResources;

public class Sheet extends StrategyCopyable implements WorkSheet, Operand {
    public final Workbook m_book;

    public final int getRowCount() {
        return m_rows.getSize();
    }

    public void copyToArray(int row1, int col1, int row2, int col2, CellGrid grid) {
        // Bounds are inclusive, so rows 2 to 4 and columns 1 to 3 give a 3 by 3 grid. Missing rows
        // or cells become empty values, so every grid slot is overwritten.
        int nRows = row2 - row1 + 1;
        int nCols = col2 - col1 + 1;
        grid.setSize(nRows, nCols);
        for (int r = 0; r < nRows; r++) {
            Row rd = getRow(row1 + r);
            CellValue[] values = grid.getRow(r);
            for (int c = 0; c < nCols; c++) {
                SheetCell cd = rd == null ? null : rd.getCell(col1 + c);
                if (cd != null) {
                    values[c].copy(cd);
                } else {
                    values[c].setEmpty();
                }
            }
        }
    }

    public SheetCell getCell(int row, int col) {
        // Returns null past the stored rows or past the row's cell count.
        if (row < m_rows.getSize()) {
            Row rd = m_rows.get(row);
            if (rd != null && col < rd.getSize())
                return rd.m_cells[col];
        }
        return null;
    }

    public void getFormattedText(int row, int col, boolean autoRecalc, FormatBuffer fmt) {
        fmt.clear();

        SheetCell cd = getCell(row, col);
        if (cd != null) {
            // Recalculation runs only for formula cells, and only when asked.
            if (autoRecalc && cd.isFormula()) {
                m_book.checkRecalc(true);
            }

            cd.getFormattedText(fmt, getGroup());
        }
    }

    public void getCellText(int row, int col, boolean addInResult, MutableText buf) {
        // Lotus evaluation is switched off while the text is built and restored afterwards.
        boolean bSaveLotus = m_bLotusEvaluation;
        m_bLotusEvaluation = false;

        SheetCell cd = getCell(row, col);
        buf.clear();

        if (cd != null) {
            // display formatted text
            CellFormat df = cd.m_format;
            // A cell with a hidden format on a protected sheet yields empty text.
            if (!df.m_bHidden || !isProtected()) {
                // see if it's a formula
                if (cd.isFormula()) {
                    buf.append('=');
                    buf.append(unparse(cd, row, col, m_book.getGroup().getBasicLocaleInfo()));

                    // The braces wrap the whole text, giving {=...} for array formulas.
                    if (addInResult && cd.isArrayFormula()) {
                        buf.insert('{', 0);
                        buf.append('}');
                    }
                } else if (cd.isText()) {
                    if (df.has123Prefix())
                        buf.append('\'');

                    buf.append(cd.m_text);
                } else {
                    if (cd.isNumber()) {
                        NumberFormatSpec ofs = df.m_valueFormat;
                        if (ofs.isDateOrTime()) {
                            FormatBuffer sTmp = new FormatBuffer();
                            // The date part uses value format 14 with four-digit years; a time
                            // part follows after a space.
                            sTmp.setAllYearsYYYY();

                            if (ExcelDateTime.hasDisplayableDateComponent(cd.m_nNumber)) {
                                m_book.getValueFormat(14).format(getGroup(), cd, sTmp);
                                buf.append(sTmp);
                            }
                            // Time formats always get a time part, even when the value has no
                            // valid time component.
                            if (ofs.isTime() || ExcelDateTime.hasValidTimeComponent(cd.m_nNumber)) {
                                m_book.getValueFormat(m_book.getGroup().getExtendedLocaleInfo().
                                        getPreferredTimeFormatIndex(true)).format(getGroup(), cd, sTmp);

                                if (buf.getLength() != 0) {
                                    buf.append(' ');
                                }
                                buf.append(sTmp);
                            }
                        } else if (ofs.getType() == 5) {
                            // format percentage
                            double dRand = cd.m_nNumber * 100.0;
                            // Percent formats show the value times 100, followed by '%'.
                            getGroup().append(dRand, buf, getGroup().getBasicLocaleInfo().m_ctDecimalSeparator);
                            buf.append('%');
                        }
                    }
                    // Anything not handled above, including a date value with neither part shown,
                    // falls back to the cell's own text.
                    if (buf.getLength() == 0) {
                        cd.getText(buf, getGroup());
                    }
                }
            }
        }
        m_bLotusEvaluation = bSaveLotus;
    }

    private void getDefinedName(CellRegion range, int nIndex) {
        DefinedName vd = m_book.findBestDefinedName(DefinedName.builtinName(nIndex), this);
        // When no matching name exists, the region is cleared.
        if (vd != null)
            vd.getReferencedRegion(this, range);
        else
            range.clear();
    }

    public void getCriteriaRegion(CellRegion range) {
        getDefinedName(range, 5);
    }

    public void getExtractRegion(CellRegion range) {
        getDefinedName(range, 3);
    }

    public void getDatabaseRegion(CellRegion range) {
        getDefinedName(range, 13);
    }

    public void setDefinedNameForFilter(int index, ResolvableFormula formula) throws sheet.core.SheetException {
        DefinedName name = DefinedName.builtinName(index);
        // Only index 13 passes true as the last argument.
        m_book.setDefinedName(this, formula, name, false, index == 13);
    }

    public void setDefinedNameForFilter(int index, String s) throws sheet.core.SheetException {
        setDefinedNameForFilter(index, m_book.getCalcEngine().parse(s, m_book, this, 0, 0,
                1085440,
                null, getGroup().getBasicLocaleInfo(536870912)));
    }

    /**
     * Gets the print titles region of the sheet.
     *
     * @param range - receives result
     */
    public void getPrintTitles(CellRegion range) {
        DefinedName vd = m_book.findBestDefinedName(DefinedName.builtinName(7), this);
        if (vd != null)
            vd.getReferencedRegion(this, range);
        else
            range.clear();
    }

    public void getPrintRegionFromName(CellRegion range) {
        DefinedName vd = m_book.findBestDefinedName(DefinedName.builtinName(6), this);
        if (vd != null)
            vd.getReferencedRegion(this, range);
        else
            range.clear();
    }

    public PageHeaderFooter getPrintInfo() {
        return psptInfo;
    }

    public void getPrintRegion(CellRegion range) {
        getPrintRegion(range, false);
    }

    public void getPrintRegion(CellRegion range, boolean bIgnoreNamedPrintRegion) {
        if (!bIgnoreNamedPrintRegion)
            getPrintRegionFromName(range);

        getPrintRegionFromName(range);
        // With no named print area, one is built from the data extent and the far corners of all
        // shapes.
        if (range.getAreaCount() == 0) {
            // no print range, so make a print range from the data and
            // drawing info
            CellRange2 rangeData = new CellRange2();
            getActiveRange(rangeData);
            CellRange2 rangeDrawing = new CellRange2();

            if (hasDrawing()) {
                ShapeContainer sk = getDrawingImpl();
                for (int i = 0; i < sk.getShapeCount(); i++) {
                    DrawingAnchor da = (DrawingAnchor) sk.getShapeImpl(i).getClientAnchorReadOnly();
                    // Only the far corner of each anchor matters, since the start is forced to 0,
                    // 0 below.
                    if (da.getRow2() > rangeDrawing.getRow2())
                        rangeDrawing.setRow2(da.getRow2());
                    if (da.getCol2() > rangeDrawing.getCol2())
                        rangeDrawing.setCol2(da.getCol2());
                }
            }
            if (!rangeDrawing.isInvalid()) {
                if (rangeData.isInvalid()) {
                    rangeData.copy(rangeDrawing);
                } else {
                    if (rangeDrawing.getRow2() > rangeData.getRow2())
                        rangeData.setRow2(rangeDrawing.getRow2());
                    if (rangeDrawing.getCol2() > rangeData.getCol2())
                        rangeData.setCol2(rangeDrawing.getCol2());
                }
            }
            // The built area always starts at row 0, column 0. E.g. data in rows 5 to 10 and
            // columns 2 to 4, plus a shape ending at row 20, column 3, give rows 0 to 20 and
            // columns 0 to 4.
            if (!rangeData.isInvalid()) {
                rangeData.setCol1(0);
                rangeData.setRow1(0);

                range.add(rangeData);
            }

        }

    }

    public void getLock() {
        m_book.getLock();
    }

    public ZAxis parseEntry(String sTmp, int row, int col, int nFlags, ZAxis pAxis,
                               NumberFormatSettings nfs) throws sheet.core.SheetException {
        return parseEntry_Exception(new MutableText(sTmp), row, col, nFlags, pAxis, nfs);
    }

    public ZAxis parseEntry_Exception(MutableText sTmp, int row, int col, int nFlags, ZAxis pAxis,
                               NumberFormatSettings nfs) throws sheet.core.SheetException {
        try {
            return parseEntry(sTmp, row, col, nFlags, pAxis, nfs);
        } catch (RuntimeException si) {
            throw new sheet.core.SheetException(si);
        }
    }

    public ZAxis parseEntry(MutableText szInput, int row, int col, int nFlags, ZAxis lweIn, NumberFormatSettings nfs) throws FormulaException {
        StringParser spRaw = getGroup().getStringParser(szInput);
        ZAxis lwe;
        // A passed-in holder is cleared and reused, so its previous contents are lost.
        if (lweIn == null) {
            lwe = new ZAxis();
        } else {
            lwe = lweIn;
            lwe.clear();
        }

        // init destinations;
        Workbook gbl = m_book;
        // Bits: any of 0x1f asks for array parsing, 0x80000000 requires a leading '=', 8 lets a
        // failed array parse be stored as a value, 0x10 tries a brace-wrapped array parse, and
        // 0x20000000 turns a plain value into a formula.
        boolean arraySet = (nFlags & 0x1f) != 0;
        boolean requireEquals = (nFlags & 0x80000000) != 0;
        boolean allowBadFormula = (nFlags & 8) != 0;
        boolean stealth = (nFlags & 0x10) != 0;
        boolean forceNumeric = (nFlags & 0x10000000) != 0;
        // Formula parsing needs 0x40000000 set and 0x10000000 clear, so 0x10000000 also blocks
        // formulas.
        boolean nameFormula = (nFlags & 0x50000000) == 0x40000000;
        boolean nameToValue = (nFlags & 0x20000000) != 0;

        // With requireEquals, the input is a formula only when it starts with '=', which is
        // clipped first; without it, the whole input is parsed as a formula.
        if (nameFormula && !forceNumeric && (spRaw.clipChar((short) '=')
                || !requireEquals)) {
            lwe.setFormula(m_book.getCalcEngine().parse(spRaw, gbl, this, row, col, nFlags,
                    lwe.m_valueFormatIndex, nfs));
        } else {
            if (arraySet && stealth) {
                try {
                    MutableText tmpNameFormula = new MutableText();
                    tmpNameFormula.append('{');
                    tmpNameFormula.append(szInput);
                    tmpNameFormula.append('}');
                    spRaw.init(tmpNameFormula);
                    lwe.setFormula(m_book.getCalcEngine().parse(spRaw, gbl, this, row, col, nFlags, lwe.m_valueFormatIndex, nfs));
                } catch (RuntimeException ex) {
                    lwe.setFormula(null);
                }
                if (lwe.m_formula == null) {
                    spRaw.init(szInput); // if we failed to parse as an array formula, try parsing it without the {}
                }
            }
            if (lwe.m_formula == null) {
                // An array entry that failed to parse is an error unless flag 8 allows storing it
                // as a value.
                if (arraySet && !allowBadFormula) {
                    throw new FormulaException(FormulaException.eBadFormula);
                }
                lwe.m_b123Prefix = spRaw.clipChar((short) '\'');

                // Text longer than 32767 characters is rejected before it is stored.
                if (spRaw.getNrCharsLeft() > 32767) {
                    // do not allow strings this long
                    throw new FormulaException(StringException.eStringTooLong);
                }

                // The text path is taken for a leading apostrophe, for 0x10000000, or when the
                // input does not convert to a number. The -1 index then drops any number format a
                // conversion picked.
                if (lwe.m_b123Prefix || forceNumeric
                        || !lwe.m_value.stringToNumber(gbl.m_context, spRaw, lwe.m_valueFormatIndex)) {
                    lwe.m_value.setValue(spRaw);
                    lwe.m_runs = RichText.getTextRuns(szInput);

                    // save off word wrap info
                    spRaw.restart();
                    lwe.m_bWordWrap = spRaw.findChar((short) '\n') >= 0;

                    lwe.m_valueFormatIndex[0] = -1;
                }
            }
            // With 0x20000000, a plain value becomes a constant formula; empty input stays empty.
            if (nameToValue && lwe.m_formula == null && !lwe.m_value.isEmpty()) {
                lwe.setFormula(m_book.getCalcEngine().valueToFormula(lwe.m_value));
            }

        }
        gbl.m_context.release(spRaw);

        return lwe;
    }

    boolean hasHiddenCells() {
        // True when m_anchorsEx holds any object.
        return m_anchorsEx.getItemCount() != 0;
    }

    ZAxis borrowed;

    /**
     * Offers the entry to the anchored objects covering the cell.
     *
     * @return true if one of them took the entry
     */
    boolean absorbEntry(int row, int col, ZAxis lwe, boolean isSmartFills) throws EncryptionException,
            SheetException, sheet.core.SheetException {
        // The first object under the cell that accepts the entry wins; the iterator is released on
        // both exits.
        RTree.Iterator iterator = m_anchorsEx.getIterator(null, row, col, row, col);
        while (iterator.next()) {
            PasteHandler entry = (PasteHandler) iterator.get();
            if (entry.onEntry(row, col, lwe, isSmartFills)) {
                iterator.release();
                return true;
            }
        }
        iterator.release();
        return false;
    }

    /**
     * Enters text into a cell, checking it against the cell's validation rule.
     *
     * @param handler - receives validation messages, may be null
     * @param row
     * @param col
     * @param text
     * @return flags describing what was changed
     */
    public int enter(Polygon handler, NumberFormatSettings nfs, int row, int col, MutableText text)
            throws EncryptionException, SheetException, FormulaException2, sheet.core.SheetException {
        checkLocked(row, col, row, col, (short) 8);
        int nRet = 0;
        Workbook gbl = m_book;
        boolean readVFR = getValueFormatType(row, col) == 8;
        // 0xc0003000 includes 0x80000000 and 0x40000000, so text starting with '=' becomes a
        // formula. A cell whose value format type is 8 adds 0x10000000, which keeps any entry as
        // text. The holder in borrowed is reused across calls.
        borrowed = parseEntry(text, row, col,
                0xc0003000 | (readVFR ? 0x10000000 : 0), borrowed, nfs);
        // The entry is offered to anchored objects first; if one takes it, the cell is left as it
        // was and 0 is returned.
        ZAxis lwe = borrowed;
        // try to absorb
        if (absorbEntry(row, col, lwe, false))
            return 0;

        if (nRet == 0) {
            CellFormat format = getTmpFormat(getCell(row, col), row, col, 0);
            ValidationRule validation = format.m_validation;

            if (lwe.isFormula()) {
                // A formula cannot go into a cell with a validation rule; the error differs by
                // whether the rule has message text.
                if (validation.m_formula != null) {
                    if (validation.text == null
                            || validation.text.length() == 0) {
                        throw new FormulaException2(
                                FormulaException2.eNoFormulaWithRule);
                    } else {
                        throw new FormulaException2(
                                FormulaException2.eBadValidationRule);
                    }
                }

                nRet |= enterFormula(row, col, lwe.getFormula(), lwe.getValueFormatIndex());
                // This relies on enterFormula having created the row and the cell.
                Row rowData = m_rows.get(row);
                SheetCell cd = rowData.m_cells[col];

                // remove rich text when converting to formula
                cd.setTextRuns(null);
            } else {
                boolean bFirstPass = true;
                SheetCell cd;

                entryLoop:
                for (; ;) {
                    nRet |= 0x40;
                    // Each pass rebuilds the cell from the parsed entry. m_savedCell is taken and
                    // cleared here, and it is what gets put back if validation fails.
                    cd = newCell(row, col, true, true, true);
                    SheetCell savedCell = m_savedCell;
                    m_savedCell = null;

                    // we need to check the existing value format,
                    // so that autofill does not change it.
                    NumberFormatSpec ofsResult = cd.m_format.m_valueFormat;

                    lwe.moveValue(cd);

                    if (lwe.isWordWrap()) {
                        CellFormat fmt = (CellFormat) cd.m_format.clone(m_book.getNullCopyInfo());
                        fmt.m_bWrap = true;
                        cd.m_format = gbl.newFormat(fmt);
                        nRet |= 0x20;
                    } else {
                        // lets change the value format to one of the same category
                        short sOldVFR = lwe.getValueFormatIndex();
                        // The entry's parsed number format is applied only when its type differs
                        // from the cell's current format and the current type is not 1.
                        if (sOldVFR >= 0) {
                            NumberFormatSpec oldOfsResult = gbl.getValueFormat(sOldVFR);
                            if (oldOfsResult != ofsResult
                                    && oldOfsResult.getType() != ofsResult.getType()
                                    && ofsResult.getType() != 1) {
                                setValFormat(new CellRange2(row, col, row, col), oldOfsResult);
                                nRet |= 0x20;
                            }
                        }
                    }
                    nRet |= cd.set123Prefix(lwe.is123Prefix());

                    // check if valid and possibly fixup style:
                    if (!bFirstPass || validation.m_formula == null)
                        break;

                    // The rule is evaluated at this cell with the new value in place. It is
                    // skipped when there is no rule, or on the pass after action 2.
                    MutableText sValidation = new MutableText(validation.text);

                    RawResult op = gbl.getCalcEngine().evaluate(validation.m_formula, this, row, col, true);
                    // if invalid text, the reason is in "sValidation"
                    boolean bValid;
                    // A text result means the value is invalid and supplies the message; any other
                    // result is judged by its truth value.
                    if (op.isText()) {
                        op.getText(sValidation);
                        bValid = false;
                    } else {
                        bValid = op.isTrue();
                    }

                    if (bValid)
                        break;
                    // put the previous cell back
                    Row rd = getRow(row);
                    // Undo the entry by putting back the cell that was there before this pass.
                    rd.clear(col);
                    rd.putCell(col, savedCell);

                    // store entry text, because it's about to get cleared
                    RichText rtsLastEntry = new RichText(text,
                            RichText.getTextRuns(text));

                    short sAction = gbl.fireValidationFailed(this, row, col, (short) 1,
                            text, sValidation);

                    // re-parse if the entry text was changed
                    if (!rtsLastEntry.equals(text)) {
                        text = rtsLastEntry;
                        // The re-parse omits 0x40000000, so the changed entry is never taken as a
                        // formula.
                        borrowed = parseEntry(rtsLastEntry, row, col,
                                0x80000000 | (readVFR ? 0x10000000 : 0),
                                borrowed, nfs);
                        lwe = borrowed;
                    }

                    // Actions: 0 rejects; 1 rejects after showing a message; 2 stores the entry
                    // again and accepts it unchecked; 3 stores and checks it again; any other
                    // value leaves the loop without throwing, with the previous cell back in
                    // place.
                    switch (sAction) {
                        case 0:
                            break;

                        case 1:
                            // With no rule text and no message from the listener, a generic
                            // message naming the rule's formula is shown.
                            if (sValidation.getLength() == 0) {
                                WorkbookResources resources = WorkbookResources.getResources(getBook().getGroup(), nfs.m_lcidUI);
                                // generic message naming the validation formula
                                sValidation.init(resources.formatString(1073741857,
                                        validation.unparseFormula(gbl, row, col, m_book.getGroup().getBasicLocaleInfo())));
                            }

                            if (handler != null) {
                                String message = sValidation.toString();
                                handler.showError(message);
                            }
                            break;

                        case 2:
                            bFirstPass = false;
                            continue;

                        case 3:
                            continue;

                        default:
                            break entryLoop;
                    }
                    // Actions 0 and 1 end here; the error type depends on whether the rule has
                    // message text.
                    if (validation.text != null && validation.text.length() != 0) {
                        throw new FormulaException2(FormulaException2.eBadValidationRule);
                    }
                    throw new FormulaException2();
                } // end for loop to enter txt that needs to be verified

                if (gbl.isPrecisionAsDisplayed()) {
                    cd.m_format.m_valueFormat.setPrecisionAsDisplayed(gbl.m_context, cd);
                    nRet |= 0x20;
                }
            }
        }
        return nRet;
    }

    public void enterArrayFormula(Polygon handler, int row, int col, int col2,
                                  int row2, MutableText pszText) throws sheet.core.SheetException {
        StringParser pf = getGroup().getStringParser(pszText);
        // Text without a leading '=' is ignored. The end coordinates arrive column first, as col2
        // and then row2.
        if (pf.clipChar((short) '=')) {
            setArrayFormula(row, col, col2, row2, pf, m_book.getGroup()
                    .getBasicLocaleInfo());
        }
        getGroup().release(pf);
    }

    public void getActiveRange(CellRange2 range2) {
        computeActiveRange(range2, false);
    }

    private void computeActiveRange(CellRange2 range2, boolean bCol) {
        // Row1/col1 start one past the largest index (1073741824, 32768) and row2/col2 start at
        // -1, so the first anchor or row found replaces all four bounds.
        range2.set(1 << 30, 1 << 15, -1, -1);

        // do anchor records
        RTree.Iterator iterator = m_anchors.getIterator();
        while (iterator.next()) {
            Anchor anchor = (Anchor) iterator.get();
            // Only anchors whose type occupies cells widen the range.
            if (anchor.getType().isCellOccupant())
                range2.union(anchor.getRow1(), anchor.getCol1(), anchor.getRow2(), anchor.getCol2());
        }
        iterator.release();

        int r2 = getRow2();
        if (r2 >= 0) {
            for (int r = getRow1(); r <= r2; r++) {
                Row lr = m_rows.get(r);
                if (lr == null)
                    continue;

                int maxcol, mincol;
                // bCol picks each row's getUsedCell1/getUsedCell2 extent instead of
                // getCell1/getCell2; -1 marks a row with nothing in that extent.
                if (!bCol) {
                    maxcol = lr.getCell2();
                    if (maxcol == -1)
                        continue;
                    mincol = lr.getCell1();
                } else {
                    maxcol = lr.getUsedCell2();
                    if (maxcol == -1)
                        continue;
                    mincol = lr.getUsedCell1();
                }

                if (mincol < range2.getCol1())
                    range2.setCol1(mincol);
                if (maxcol > range2.getCol2())
                    range2.setCol2(maxcol);

                if (r < range2.getRow1())
                    range2.setRow1(r);
                if (r > range2.getRow2())
                    range2.setRow2(r);
            }
        }

        // If nothing widened the range, col1 is still 32768, so all four bounds are set to -1.
        if (range2.getCol1() > range2.getCol2())
            range2.set(-1, -1, -1, -1);
    }

    public boolean hasDataFilter() {
        return m_dataFilter.hasObject();
    }

    public AutoFilterManager getDataFilter() {
        return (AutoFilterManager) m_dataFilter.getObject();
    }

    public double getNumber(int row, int col, boolean autoRecalc) {
        // A missing cell reads as 0.0.
        double fRet = 0.0;
        SheetCell cd = getCell(row, col);
        if (cd != null) {
            if (autoRecalc && cd.isFormula())
                m_book.checkRecalc(true);

            fRet = cd.getNumber(getGroup());
        }
        return fRet;
    }

    public boolean getLogical(int row, int col, boolean autoRecalc) {
        // A missing cell reads as false.
        boolean fReturn = false;
        SheetCell cd = getCell(row, col);
        if (cd != null) {
            if (autoRecalc && cd.isFormula())
                m_book.checkRecalc(true);
            fReturn = cd.getLogical(getGroup());
        }
        return fReturn;
    }

    /**
     * Moves pos to the next edge of a block of data in the given direction
     * (0 left, 1 right, 2 up, 3 down).
     */
    public void getNextEdge(short direction, CellPosition pos) {
        int size = m_rows.getSize();
        int row = pos.getRow();
        int col = pos.getCol();
        int dRow = 0;
        int dCol = 0;
        switch (direction) {
            case 0:
                dCol = -1;
                break;
            case 1:
                dCol = 1;
                break;
            case 2:
                dRow = -1;
                break;
            case 3:
                dRow = 1;
                break;
            default:
                break;
        }
        boolean bStartOccupied = hasCellData(row, col);
        int r = row + dRow;
        int c = col + dCol;
        search: {
            // Rows run 0 to 1073741823 and columns 0 to 32767; a first step outside these limits
            // skips the search, and the clamp below puts the result back on the edge.
            if (r >= 0 && r <= 1073741823 && c >= 0 && c <= 32767) {
                // With an empty neighbour, the result is the next occupied cell along the line, or
                // the sheet edge if there is none. The block-end run below is reached only when
                // the neighbour is occupied.
                if (!hasCellData(r, c)) {
                    // skip empty cells up to the next occupied one
                    while (true) {
                        r += dRow;
                        c += dCol;
                        if (r < 0 || r > 1073741823 || c < 0 || c > 32767 || hasCellData(r, c)) {
                            break search;
                        }
                        // Rows at or past the stored row count are not walked one by one. Moving
                        // down jumps straight to the final row. Moving up jumps to size, so the
                        // next step lands on size - 1, the last stored row.
                        if (r >= size && dRow != 0) {
                            r = dRow >= 0 ? 1073741823 : size;
                        }
                    }
                }
                // Start and neighbour are both occupied, so advance to the last occupied cell of
                // this block.
                if (bStartOccupied) {
                    // run to the last occupied cell of the block
                    while (true) {
                        r += dRow;
                        c += dCol;
                        if (r < 0 || r > 1073741823 || c < 0 || c > 32767 || !hasCellData(r, c)) {
                            break;
                        }
                        if (r >= size && dRow != 0) {
                            r = dRow >= 0 ? 1073741823 : size;
                        }
                    }
                    // The loop stops one step past the block, so step back onto its last occupied
                    // cell. E.g. with data in rows 3 to 7, starting at row 3 and moving down, the
                    // loop stops at 8 and the result is 7.
                    r -= dRow;
                    c -= dCol;
                }
            }
        }
        // Clamp into the grid; e.g. moving up from row 0 gives r = -1, which becomes 0.
        if (r < 0) {
            r = 0;
        } else if (r > 1073741823) {
            r = 1073741823;
        }
        if (c < 0) {
            c = 0;
        } else if (c > 32767) {
            c = 32767;
        }
        pos.set(r, c);
    }

    /**
     * Returns the default width of a character in this sheet.
     */
    public int getDefaultCharWidth(SheetViewState ck) {
        RowColSizer mcs = new RowColSizer(3, this, ck,
                ck, false, m_book.getTextLayout());
        return mcs.colScale;
    }

    public String getFormula(int nRow, int nCol, NumberFormatSettings nfs) {
        SheetCell cd = getCell(nRow, nCol);
        if (cd != null && cd.isFormula()) {
            return unparse(cd, nRow, nCol, nfs).toString();
        } else {
            return "";
        }
    }

    public String getHyperlinkText(int row, int col) throws sheet.core.SheetException {
        SheetCell cell = getCell(row, col);
        // Formula hyperlinks are evaluated for their text. Otherwise exactly one stored hyperlink
        // must cover the cell, or throwBadArgument is called.
        if (cell != null && cell.isFormula()) {
            ResolvableFormula formula = cell.getFormula();
            if (formula != null && formula.isHyperlink()) {
                RawResult rawResult = m_book.getCalcEngine().evaluate(formula, this, row, col,
                        false, true);
                MutableText sTmp = new MutableText();
                rawResult.getText(sTmp);
                return sTmp.toString();
            }
        }
        HyperlinkCollection hyperlinks = getHyperlinks(row, col, row, col);
        if (hyperlinks != null && hyperlinks.getHyperlinkCount() == 1) {
            return hyperlinks.getHyperlink(0).getQualifiedLink();
        }
        throwBadArgument();
        return null;
    }

    public String getHyperlinkToolTipText(int row, int col) throws sheet.core.SheetException {
        SheetCell cell = getCell(row, col);
        if (cell != null && cell.isFormula()) {
            ResolvableFormula formula = cell.getFormula();
            if (formula != null && formula.isHyperlink()) {
                RawResult op = m_book.getCalcEngine().evaluate(formula, this, row, col, false, true);
                MutableText sTmp = new MutableText();
                op.getText(sTmp);
                return sTmp.toString();
            }
        }
        HyperlinkCollection hyperlinks = getHyperlinks(row, col, row, col);
        if (hyperlinks != null && hyperlinks.getHyperlinkCount() == 1) {
            return hyperlinks.getHyperlink(0).getToolTipText();
        }
        throwBadArgument();
        return null;
    }

    public int getHyperlinkType(int row, int col) throws sheet.core.SheetException {
        SheetCell cell = getCell(row, col);
        if (cell != null && cell.isFormula()) {
            ResolvableFormula formula = cell.getFormula();
            if (formula != null && formula.isHyperlink()) {
                // Formula hyperlinks report -1 instead of a stored type.
                return -1;
            }
        }
        HyperlinkCollection hyperlinks = getHyperlinks(row, col, row, col);
        if (hyperlinks != null && hyperlinks.getHyperlinkCount() == 1) {
            return hyperlinks.getHyperlink(0).getQualifiedType();
        }
        throwBadArgument();
        return -1;
    }

    public int getHeaderWidth() {
        return m_colInfo.getHeight();
    }

    public int getHeaderHeight() {
        return m_rowInfo.getHeight();
    }

    private SheetCell m_savedCell;
    boolean m_bRows;
    public boolean m_bLotusEvaluation;
    public RowInfoList m_rowInfo;
    public RowInfoList m_colInfo;
    PageHeaderFooter psptInfo;

    public Row.Array m_rows = new Row.Array();

    int displayFlags;

    private final SheetViewInfoCollection m_viewInfos;

    private ObjectHolder m_dataFilter;

    public final AnchorIndex m_anchors;
    public final AnchorIndex m_anchorsEx;

    int m_nMode;
    int[] m_indices;
}
