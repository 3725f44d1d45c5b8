/*
 * Formula token for a defined name reached either directly through a DefinedName or through an
 * external name reference, with the sheet reference inherited from Item naming the book. When
 * m_externName is set it decides identity, hashing, sheet scope, text and the written index;
 * otherwise m_definedName supplies them. evaluate and look resolve the name and evaluate its
 * formula against a sheet chosen from the name's scope, unless the evaluator already contains the
 * name. clone rebinds the name when a copy crosses workbooks.
 */
package formula;

import app.sheet.CopyOptions;
import app.sheet.DefinedName;
import app.sheet.Sheet;
import app.sheet.Workbook;
import sheet.core.MutableText;
import sheet.core.SheetException;

public class ExternalNameToken extends Item {

    public ExternalNameToken(ExternalSheetRef xs, DefinedName n, DefinedNameRef ref, short token, int attrs) {
        super(xs, token, attrs);
        m_definedName = n;
        m_externName = ref;
    }

    public ExternalNameToken(SupBook sup, DefinedName n, DefinedNameRef ref, short token, int attrs) {
        // Gets the sheet reference through the sup book's engine, passing -2 for both sheet
        // arguments.
        this(sup.engine.findSheetRef(sup, -2, -2), n, ref, token, attrs);
    }

    @Override
    public Token clone(CopyOptions options) {
        ExternalSheetRef newXs = copyExternSheet(options);
        DefinedName n = null;
        DefinedNameRef r = null;
        Workbook d = options.getDstBook();
        if (d != null) {
            // The target is the destination book itself, so the copy must hold a DefinedName of
            // that book.
            if (newXs.workbook.book == d) {
                if (m_externName == null) {
                    n = NameToken.copyDefinedName(m_definedName, options);
                } else {
                    if (m_definedName != null && m_definedName.getBook() == d) {
                        n = m_definedName;
                    } else {
                        String name = m_externName.name;
                        int externSheet = m_externName.sheetIndex;
                        if (externSheet >= 0)
                            name = m_externSheet.workbook.getSheetNameAt(externSheet) + '!' + name;
                        n = d.findDefinedName(name);
                        if (n == null)
                            try {
                                // If the destination has no such name, one is created and looked
                                // up again; a SheetException leaves n null.
                                d.setDefinedName(null, null, 0, 0, name, null,
                                        d.getGroup().getBasicLocaleInfo(536870912), true);
                                n = d.findDefinedName(name);
                            }
                            catch (SheetException ex) {
                            }
                    }
                }
            }
            else {
                // The target is another book, so the copy holds an external name reference into
                // the new sup book, added if absent.
                if (m_externName == null) {
                    // A workbook-level name is passed with sheet index -1.
                    int iSheet = m_definedName.m_sheet != null ? m_definedName.m_sheet.getSheetNumber() : -1;
                    r = newXs.workbook.getSupNameOrAdd(d.getGroup(), m_definedName.getName(), iSheet);
                }
                else if (newXs.workbook != m_externSheet.workbook) {
                    int idx = m_externName.sheetIndex;
                    if (idx != -1)
                        idx = newXs.workbook.findSheetIndex(m_externSheet.workbook.getSheetNameAt(idx));
                    r = newXs.workbook.getSupNameOrAdd(d.getGroup(), m_externName.name, idx);
                } else {
                    r = m_externName;
                }
            }
        }
        else {
            // Without a destination book the copy shares both name objects.
            n = m_definedName;
            r = m_externName;
        }
        return new ExternalNameToken(newXs, n, r, getToken(), getAttributes());
    }

    @Override
    public boolean equals(Token t) {
        if (!super.equals(t))
            return false;
        ExternalNameToken t2 = (ExternalNameToken)t;
        // Names compare by object identity, not by their text.
        if (m_externName == null)
            return t2.m_externName == null && m_definedName == t2.m_definedName;
        else
            return m_externName == t2.m_externName;
    }

    @Override
    public boolean isNameToken() { return true; }

    @Override
    public void evaluate(FormulaEvaluator fe) throws InterruptedException {
        fe.m_calcToken = m_next;
        SupBook s = m_externSheet.workbook;
        int iNameSheet;
        DefinedName n;
        boolean hasRef;
        hasRef = m_externName != null;
        if (hasRef) {
            iNameSheet = m_externName.sheetIndex;
            n = m_externName.definedName;
        }
        else {
            iNameSheet = m_definedName.getSheetNumber();
            n = m_definedName;
        }
        // A name with a formula is evaluated only when fe.containsDefinedName reports false for
        // it; otherwise the branch below produces the result.
        if (n != null && n.getFormula() != null && !fe.containsDefinedName(n)) {
            if (s.addin)
                fe.getPreIncVal().setText(m_externName.name);
            else {
                Workbook b = s.book;
                Sheet sheet = fe.m_sheet;
                // The sheet is the name's own sheet when it is sheet-scoped. Otherwise it is the
                // first sheet when the name lives in a book other than the evaluator's, and the
                // evaluator's current sheet if not.
                if (iNameSheet >= 0)
                    sheet = b.getSheetImpl(iNameSheet);
                else if (b != fe.getBook())
                    sheet = b.getSheetImpl(0);
                fe.evaluateDefinedName(n, sheet, isValueOperand());
            }
        }
        else {
            // An add-in name with a registered function pushes that function; the other cases pass
            // fe.evaluate a fixed code, 0x03 for add-ins and 0x05 otherwise.
            if (s.addin) {
                FormulaFunction2 func = m_externName.addin;
                if (func != null)
                    fe.getPreIncVal().setValue(func);
                else
                    fe.evaluate((short)0x03);
            }
            else
                fe.evaluate((short)0x05);
        }
    }

    @Override
    public int getFormulaFlags() {
        int flags = super.getFormulaFlags() | 0x100;
        if (m_externSheet.workbook.addin) {
            FormulaFunction2 func = m_externName.addin;
            if (func != null)
                flags |= func.getFormulaFlags();
        }
        return flags;
    }

    @Override
    public void hashCode(FormulaRef ref) {
        super.hashCode(ref);
        ref.addHash((m_externName != null ? m_externName : m_definedName).hashCode());
    }

    @Override
    public void look(FormulaEvaluator fe) {
        fe.m_lookToken = m_next;
        int iNameSheet;
        DefinedName n;
        SupBook sup = m_externSheet.workbook;
        if (!sup.addin) {
            boolean hasRef = m_externName != null;
            if (hasRef) {
                iNameSheet = m_externName.sheetIndex;
                n = m_externName.definedName;
            }
            else {
                iNameSheet = m_definedName.getSheetNumber();
                n = m_definedName;
            }
            if (n != null) {
                if (n.getFormula() == null || fe.containsDefinedName(n)) {
                    // When the name is not evaluated here, only its change count is folded into
                    // the maximum: 7 against a current 5 raises it to 7.
                    if (n.getLastChangeCount() > fe.m_iMaxChangeCount)
                        fe.m_iMaxChangeCount = n.getLastChangeCount();
                }
                else {
                    Workbook b = sup.book;
                    Sheet sheet = fe.m_sheet;
                    if (iNameSheet >= 0) {
                        sheet = b.getSheetImpl(iNameSheet);
                    } else
                    if (b != fe.getBook())
                        sheet = b.getSheetImpl(0);
                    fe.evaluateDefinedName(n, sheet, isValueOperand());
                }
            }
        }
    }

    @Override
    public boolean needsCopyWithinGroup(CopyOptions options) {
        // True only when copying between books and this token's sup book is the source or the
        // destination book.
        return options.isCopyBetweenBooks() && ((m_externSheet.workbook.book == options.getSrcBook()) ||
            (m_externSheet.workbook.book == options.getDstBook()));
    }

    @Override
    public void setUsed() {
        super.setUsed();
        if (m_externName != null)
            m_externName.setUsedIndexFlag();
        else if (m_definedName != null)
            m_definedName.setUsedIndexFlag();
    }

    @Override
    public void unparse(FormulaUnparser fu) {
        // txt is the slot above the current buffer, taken before any sheet prefix is written; the
        // add-in branch only advances m_iBuf to it.
        MutableText txt = fu.m_bufs[fu.m_iBuf + 1];
        DefinedName n = null;
        boolean hasRef = m_externName != null;
        if (hasRef)
            n = m_externName.definedName;
        else
            n = m_definedName;
        if (!m_externSheet.workbook.addin) {
            int iSheet = hasRef ? m_externName.sheetIndex : m_definedName.getSheetNumber();
            String sheet = iSheet < 0 ? null : (hasRef ? m_externSheet.workbook.getSheetNameAt(iSheet) :
                m_definedName.getBook().getSheet(iSheet).getName());
            // The book name is dropped only when a sheet name is present and the sup book is the
            // unparser's context book.
            String book = sheet != null && m_externSheet.workbook.book == fu.context ? null : m_externSheet.workbook.getName();
            appendSheetReference(fu, book, sheet, null);
        }
        else {
            fu.m_iBuf++;
        }
        txt.append(hasRef ? m_externName.name : m_definedName.getName());
    }

    public DefinedName m_definedName;
    public DefinedNameRef m_externName;

    @Override
    public void write(RecordBuffer buffer) {
        // Legacy indexes are written one-based, so index 0 is written as 1.
        int index = (m_externName != null ? m_externName : m_definedName).getLegacyNewIndex();
        index++;
        if (buffer.wideStrings) {
            super.write(buffer);
            buffer.putShort(index);
            buffer.putShort(0);
        }
        else {
            SupBook b = m_externSheet.workbook;
            int supBook = b.getLegacyNewIndex();
            supBook++;
            // The sup book index is also one-based and is negated when it is the writer's own
            // book, so index 0 gives -1.
            if (b.book == buffer.writer)
                supBook = -supBook;
            // Narrow layout: token, sup book word, putZeros(8), name index word, then
            // putZeros(12).
            buffer.putOperandToken(getToken());
            buffer.putWord(supBook);
            buffer.putZeros(8);
            buffer.putWord(index);
            buffer.putZeros(12);
        }
    }

}
