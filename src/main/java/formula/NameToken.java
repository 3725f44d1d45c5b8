/*
 * A formula token that refers to a defined name. Cloning remaps the name into the copy's
 * destination book or sheet, and creates the name there if it is missing. Evaluation turns SUMIFS,
 * IFERROR, AVERAGEIF, AVERAGEIFS and COUNTIFS, with or without the "_xlfn." prefix, into function
 * objects. Any other name has its formula evaluated, or falls back to an add-in lookup. Writing
 * stores the name's index, and unparsing appends its text.
 */
package formula;

import app.sheet.CopyOptions;
import app.sheet.DefinedName;
import app.sheet.Workbook;
import sheet.core.SharedContext;
import sheet.core.SheetException;

public class NameToken extends Token {
    
    public DefinedName m_definedName;
    
    public NameToken(DefinedName name, short token, int attributes) {
        super(token, attributes);
        m_definedName = name;
    }
    
    /**
     * A whole-book copy maps the name by its legacy index. A copy between sheets looks the name up
     * in the destination, first scoped to the destination sheet and then book-wide. If neither
     * lookup finds it, a new name is created there. Any other copy keeps the same name object.
     */
    static DefinedName copyDefinedName(DefinedName name, CopyOptions options) {
        DefinedName newName = name;
        if (options.isCopyEntireBook())
            newName = options.getDstBook().getDefinedName(name.getLegacyNewIndex());
        else if (options.isCopyBetweenSheets()) {
            String sName = name.getName();
            // Within one book, the destination is the book that owns the destination sheet.
            Workbook book = options.isCopyBetweenBooks() ? options.getDstBook() : options.getDstSheet().m_book;
            newName = book.findDefinedName(sName, options.getDstSheet());
            if (newName == null)
                newName = book.findDefinedName(sName);
            if (newName == null) {
                // The caller's local-name flag is saved here and restored below, even when
                // creating the name throws. If creation throws, the exception is swallowed and
                // newName stays null.
                boolean bSaved = options.isLocalName();
                try {
                    book.setDefinedName(null, null, 0, 0, sName, null, book.getGroup().getBasicLocaleInfo(0x20000000), true);
                    newName = book.findDefinedName(sName);
                    // The flag is set from whether the source name was scoped to the source sheet.
                    // Such a name is moved to the destination sheet, and its formula is cloned
                    // below while the flag is set.
                    boolean isLocal = options.setIsLocalName(name.m_sheet == options.getSrcSheet());
                    if (isLocal)
                        newName.m_sheet = options.getDstSheet();
                    // The formula is cloned with the same options, so references inside it are
                    // remapped as well.
                    if (name.m_formula != null)
                        newName.m_formula = name.m_formula.clone(options);
                }
                catch (SheetException ignore) {
                }
                options.setIsLocalName(bSaved);
            }
        }
        return newName;
    }

    @Override
    public Token clone(CopyOptions options) {
        return new NameToken(copyDefinedName(m_definedName, options), getToken(), getAttributes());
    }

    @Override public int getFormulaFlags() {
        return 256;
    }

    @Override
    public boolean needsCopyWithinGroup(CopyOptions options) {
        // Names are looked up per book, so only copies that cross books need this token copied.
        return options.isCopyBetweenBooks();
    }

    @Override public void evaluate(FormulaEvaluator eng) throws InterruptedException {
        // The cursor advances first, so the early returns below still continue with the next
        // token.
        eng.m_calcToken = m_next;
        DefinedName name = m_definedName;
        String sName = name.getName();
        if (sName.equalsIgnoreCase("BoundsCheck.IPM.RAWR.LOAD.ON")) {
            int foo = 0;
            foo++;
        }
        // Each branch builds a function object, marks every argument as a reference and as an
        // aggregate, and stores it in the pre-increment value. It then returns without evaluating
        // the name.
        if (sName.equalsIgnoreCase("SUMIFS") || sName.equalsIgnoreCase("_xlfn.SUMIFS")) {
            FormulaFunction2 formFunVar = new SumIfsFunction((byte)0, "SumIFS", 1073742169, 3, 30);
            formFunVar.setAllRefArgs();
            formFunVar.setAllAggregate();
            eng.getPreIncVal().setValue(formFunVar);
            return;
        }
        if (sName.equalsIgnoreCase("IFERROR") || sName.equalsIgnoreCase("_xlfn.IFERROR")) {
            FormulaFunction2 formFunVar = new IfErrorFunction((byte)0, "IFERROR", 1073742167, 2, 2);
            formFunVar.setAllRefArgs();
            formFunVar.setAllAggregate();
            eng.getPreIncVal().setValue(formFunVar);
            return;
        }
        if (sName.equalsIgnoreCase("AVERAGEIF") || sName.equalsIgnoreCase("_xlfn.AVERAGEIF")) {
            FormulaFunction2 formFunVar = new AverageIf((byte)0, "AverageIF", 1073742168, 2, 3);
            formFunVar.setAllRefArgs();
            formFunVar.setAllAggregate();
            eng.getPreIncVal().setValue(formFunVar);
            return;
        }
        if (sName.equalsIgnoreCase("AVERAGEIFS") || sName.equalsIgnoreCase("_xlfn.AVERAGEIFS")) {
            FormulaFunction2 formFunVar = new AverageIfsFunction((byte)0, "AverageIFS", 1073742168, 3, 30);
            formFunVar.setAllRefArgs();
            formFunVar.setAllAggregate();
            eng.getPreIncVal().setValue(formFunVar);
            return;
        }
        if (sName.equalsIgnoreCase("COUNTIFS") || sName.equalsIgnoreCase("_xlfn.COUNTIFS")) {
            FormulaFunction2 formFunVar = new CountIfsFunction((byte)0, "CountIFSFunc", 1073742170, 2, 32);
            formFunVar.setAllRefArgs();
            formFunVar.setAllAggregate();
            eng.getPreIncVal().setValue(formFunVar);
            return;
        }
        // A name that has a formula is evaluated unless the evaluator already contains it.
        // Otherwise the add-in lookup may replace the current value that evaluate(5) leaves.
        if (!eng.containsDefinedName(m_definedName) && m_definedName.getFormula() != null)
            eng.evaluateDefinedName(m_definedName, eng.m_sheet, isValueOperand());
        else {
            eng.evaluate((short) 5);
            resolveAddin(eng, name);
        }
        
    }
    
    private void resolveAddin(FormulaEvaluator eng, DefinedName name) {
        SharedContext context = eng.m_calcEngine.m_group;
        String sName = name.getName();
        // When no add-in matches, the current value is left unchanged.
        FormulaFunction2 formFunVar = FormulaFunction2.getAddin(FunctionLists.getFuncLists(context), sName, context);
        if (formFunVar != null)
            eng.getCurVal().setValue(formFunVar);
    }
    
    @Override public boolean equals(Token token) {
        if (!super.equals(token))
            return false;
        NameToken other = (NameToken)token;
        // Equality is by object identity, so two different names with the same text are not equal.
        return m_definedName == other.m_definedName;
    }

    @Override public void hashCode(FormulaRef formula) {
        super.hashCode(formula);
        formula.addHash(m_definedName.hashCode());
    }

    @Override public int getUnparseParens() {
        int parens = super.getUnparseParens();
        // One parenthesis is added only when the base adds none, another token follows, the name
        // needs parentheses and the nearest operator is 17.
        if (parens == 0 && m_next != null && m_definedName != null && m_definedName.requiresParens() &&
                findNearestOperator() == 17)
            ++parens;
        return parens;
    }

    @Override public void write(RecordBuffer buf) {
        buf.putOperandToken(getToken());
        // The index is stored one-based: legacy index 0 is written as 1.
        buf.putShort(m_definedName.getLegacyNewIndex() + 1);
        buf.putShort(0);
        if (!buf.wideStrings)
            buf.putZeros(10);
    }

    @Override
    public boolean isNameToken() {
        return true;
    }

    @Override public void look(FormulaEvaluator eng) {
        eng.m_lookToken = m_next;
        DefinedName name = m_definedName;
        // Unlike evaluate, there are no function-name cases here. A name that is not evaluated
        // raises the change count instead: a name count of 7 against a maximum of 5 makes the
        // maximum 7.
        if (name.getFormula() != null && !eng.containsDefinedName(name))
            eng.evaluateDefinedName(name, eng.m_sheet, isValueOperand());
        else
            if (name.getLastChangeCount() > eng.m_iMaxChangeCount) {
                eng.m_iMaxChangeCount = name.getLastChangeCount();
                // When the count reaches 0xFFFF, it is replaced by the forced-recalc count.
                if (eng.m_iMaxChangeCount == 0xFFFF)
                    eng.m_iMaxChangeCount = eng.m_iChangeCountForForcedRecalc;
            }
    }

    @Override public void setUsed() {
        m_definedName.setUsedIndexFlag();
    }

    @Override public void unparse(FormulaUnparser form) {
        // m_iBuf is pre-incremented, so the name goes into a new buffer slot.
        form.m_bufs[++form.m_iBuf].append(m_definedName.getName());
    }
    
}
