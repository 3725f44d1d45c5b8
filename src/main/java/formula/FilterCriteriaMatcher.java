/*
 * Decides whether a sheet cell passes one filter criterion for a given column. A criterion is set
 * up either from a cell value by initFromValue, which strips a leading comparison prefix and keeps
 * the rest as a number, logical, error or text, or from a formula by initFromReference;
 * markNoMatch makes every test fail. matches then reads the cell at the stored column and compares
 * it with the criterion under the chosen operator. A text criterion takes a string comparator slot
 * from the shared AdvancedFilter, and its index is kept in calcEngineIndex. A formula criterion is
 * evaluated for each tested row, and its result stands in as the criterion for that one
 * comparison.
 */
package formula;

import app.filter.AdvancedFilter;
import app.sheet.ResolvableFormula;
import app.sheet.Sheet;
import app.sheet.SheetCell;
import sheet.core.CellValue;
import sheet.core.CopyableBase;
import sheet.core.LocaleUtils;
import sheet.core.SharedContext;
import sheet.core.StringComparator;
import sheet.core.StringParser;

/**
 * Matches cells against a criterion: a value with an optional comparison operator prefix, or a formula.
 */
class FilterCriteriaMatcher extends CopyableBase {
    private final AdvancedFilter engine;
    private final SharedContext context;
    // Index into GROUPS; 6 for a formula criterion, 7 for never matching
    private short operator;
    private short column;
    private CriteriaValue criteria;
    private StringParser parser;
    /**
     * Result of the comparator's preparse of the criterion text; set only on the text path of
     * initFromValue.
     */
    private boolean compared;
    /**
     * True when a text criterion carried no operator prefix.
     */
    private boolean copied;
    private boolean evaluate;
    /**
     * Slot in the filter's comparator array reserved for this criterion's text, or -1 when none is
     * held; it is also -1 while a formula result is being compared.
     */
    private int calcEngineIndex;
    private FormulaRef formula;
    /**
     * Hold the formula state while matches lets a formula result act as the criterion; a non-null
     * savedFormula tells the finally block to restore all three.
     */
    private FormulaRef savedFormula;
    private short savedOperator;
    private int savedCalcEngineIndex;
    // Operator prefixes in index order: <=, >=, <>, <, =, >
    private static final short[][] GROUPS;

    FilterCriteriaMatcher(AdvancedFilter engine, SharedContext context) {
        this.engine = engine;
        this.context = context;
        // -1 until one of the init methods picks an operator.
        this.operator = -1;
        this.criteria = new CriteriaValue(this);
        this.parser = new StringParser(context);
        this.formula = null;
        this.savedFormula = null;
        this.savedOperator = 0;
        this.calcEngineIndex = -1;
    }

    @Override
    public void clear() {
        this.operator = -1;
        this.criteria.clear();
        this.parser.clear();
        this.formula = null;
    }

    protected void initFromValue(Sheet sheet, CellValue value, short column, boolean evaluate) {
        this.evaluate = evaluate;
        // Equality is the default, so it stays in force when the text carries no prefix.
        this.operator = 4;
        this.column = column;
        this.formula = null;
        // A null value leaves a cleared criterion with the = operator.
        if (value == null) {
            this.criteria.clear();
        } else if (value.isNumber()) {
            this.criteria.setValue(value.m_nNumber);
        } else if (value.isLogical()) {
            this.criteria.setValue(value.m_nNumber != 0.0D);
        } else {
            if (!value.isError()) {
                boolean matched = false;
                this.parser.init(value.m_text);

                // The two-character prefixes come first in GROUPS, so "<=" is not clipped as "<"
                // with "=5" left behind.
                for (short index = 0; index < 6; ++index) {
                    if (this.parser.clipToken(GROUPS[index])) {
                        this.operator = index;
                        matched = true;
                        break;
                    }
                }

                // The text path is taken when Lotus evaluation sees no prefix, when the operator
                // is = and evaluate is set, or when the remaining text does not parse as a number;
                // otherwise nothing more is done here.
                if (sheet.m_bLotusEvaluation && !matched || this.operator == 4 && evaluate || !this.criteria.stringToNumber(sheet.m_book.getGroup(), this.parser, null)) {
                    AdvancedFilter filter = this.getEngine();
                    int numComparators = filter.getNumComparators();
                    int numComparatorsUsed = filter.getNumComparatorsUsed();
                    // A new array is needed when there is none or no spare slot: with 2 used and 2
                    // allocated, a 3-slot array gets the 2 old comparators plus a new one at index
                    // 2.
                    if (numComparators == 0 || numComparators <= numComparatorsUsed) {
                        StringComparator[] comparators = new StringComparator[numComparatorsUsed + 1];
                        if (numComparators > 0 && numComparatorsUsed >= 0) {
                            System.arraycopy(filter.getComparators(), 0, comparators, 0, numComparatorsUsed);
                        }

                        comparators[numComparatorsUsed] = LocaleUtils.getStringComparator(null, this.context.getFormatLocale(), this.context.getUILocale());
                        filter.setComparators(comparators);
                    }

                    // This criterion owns the slot just past the used ones, and the used count
                    // grows by one.
                    this.calcEngineIndex = numComparatorsUsed;
                    filter.setNumComparatorsUsed(numComparatorsUsed + 1);
                    // Only the text after the clipped operator prefix is preparsed, so "<>abc"
                    // passes "abc".
                    char[] chars = new char[this.parser.getNrCharsLeft()];
                    if (this.parser.getNrCharsLeft() > 0) {
                        System.arraycopy(this.parser.m_chars, this.parser.m_nNext, chars, 0, this.parser.getNrCharsLeft());
                    }

                    this.compared = filter.getComparator(this.calcEngineIndex).preparse(chars, chars.length, true);
                    this.copied = !matched;
                    this.criteria.setValue(this.parser);
                }

            } else {
                // The error code is carried in m_nNumber.
                this.criteria.setError((short)((int)value.m_nNumber));
            }
        }
    }

    protected void initFromValueDefault(Sheet sheet, CellValue value, short column) {
        this.initFromValue(sheet, value, column, false);
    }

    /**
     * Operator 6 makes matches evaluate this formula at each tested row instead of comparing a
     * stored value.
     */
    protected void initFromReference(ResolvableFormula reference, short column) {
        this.operator = 6;
        this.formula = (FormulaRef)reference;
        this.column = column;
        this.evaluate = false;
    }

    protected void markNoMatch() {
        this.operator = 7;
    }

    protected short getOperator() {
        return this.operator;
    }

    protected boolean isEvaluate() {
        return this.evaluate;
    }

    protected boolean isCompared() {
        return this.compared;
    }

    protected boolean isCopied() {
        return this.copied;
    }

    protected int getCalcEngineIndex() {
        return this.calcEngineIndex;
    }

    /**
     * Returns whether the cell at the given row and the stored column satisfies the criterion; row
     * and col are also the position at which a formula criterion is evaluated.
     */
    protected boolean matches(int row, int col, Sheet sheet) {
        boolean lotusEvaluation = sheet.m_bLotusEvaluation;
        // Cleared first, so the finally block restores only state saved during this call.
        this.savedFormula = null;

        try {
            if (this.operator == 6) {
                RecalcEngine relatedBooks = (RecalcEngine) sheet.m_book.m_relatedBooks;
                Operand result;
                if (relatedBooks.evaluator != null) {
                    FormulaEvaluator evaluator = relatedBooks.evaluator;

                    try {
                        evaluator.evaluate(this.formula, sheet, row, col);
                    } catch (InterruptedException e) {
                    }

                    result = evaluator.getPostDecVal();
                    result.checkValue(evaluator);
                } else {
                    result = (Operand)sheet.m_book.getCalcEngine().evaluate(this.formula, sheet, row, col, true);
                }

                // A logical result decides the match directly, and any result other than a number
                // or text rejects the row; a number or text is copied in and compared with
                // equality through case 6.
                int score = this.scoreResult(lotusEvaluation, result);
                if (score > -1) {
                    return score != 0;
                }

                this.criteria.copy(result);

                // The formula result stands in as the criterion until the finally block restores it
                this.savedFormula = this.formula;
                this.savedOperator = this.operator;
                this.savedCalcEngineIndex = this.calcEngineIndex;
                // -1 marks that no comparator slot belongs to the temporary criterion.
                this.calcEngineIndex = -1;
            }

            if (this.operator == 7) {
                return false;
            }

            // An empty text criterion can only pass under = or <>.
            if (this.criteria.isText() && this.criteria.m_text.length() == 0 && this.operator != 4 && this.operator != 2) {
                return false;
            }

            SheetCell cell = sheet.getCell(row, this.column);
            if (cell == null || cell.isEmpty()) {
                // An empty cell matches <> against non-empty text, or = against empty text; every
                // other case fails.
                return this.operator == 2 && this.criteria.isText() && this.criteria.m_text.length() > 0 || this.operator == 4 && this.criteria.isText() && this.criteria.m_text.length() == 0;
            }

            if (!lotusEvaluation) {
                if (cell.getType() != this.criteria.getType()) {
                    if (this.operator == 2) {
                        return true;
                    }
                    // A type mismatch fails, except that <> always passes and an = text criterion
                    // marked evaluate whose preparse returned false goes on to the comparison.
                    if (!this.criteria.isText() || !this.evaluate || this.compared || this.operator != 4) {
                        return false;
                    }
                }
            } else {
                // Under Lotus evaluation each cell type checks only its own compatible criterion
                // types before reaching the comparison.
                switch(cell.getType()) {
                    case 1:
                        if (this.criteria.getType() != 1 && this.criteria.getType() != 3) {
                            return false;
                        }
                        break;
                    case 2:
                        if (this.criteria.getType() != 2) {
                            return false;
                        }
                        break;
                    case 3:
                        if (this.criteria.getType() != 1 && this.criteria.getType() != 3) {
                            return false;
                        }
                        break;
                    case 4:
                        if (this.criteria.getType() != 4) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }

            boolean isMatch;
            // The operator cases read comparison as the criterion against the cell: for <= with
            // criterion 5 and cell 3 the result is positive, so the cell passes.
            int comparison = this.criteria.compare(cell, this.context);
            switch(this.operator) {
                case 0:
                    isMatch = comparison >= 0;
                    break;
                case 1:
                    isMatch = comparison <= 0;
                    break;
                case 2:
                    isMatch = comparison != 0;
                    break;
                case 3:
                    isMatch = comparison > 0;
                    break;
                case 4:
                case 6:
                    isMatch = comparison == 0;
                    break;
                // Index 5 (>) lands here; 7 has already returned.
                default:
                    isMatch = comparison < 0;
            }

            return isMatch;
        } finally {
            // Puts the formula criterion back, so the next row evaluates the formula again.
            if (this.savedFormula != null) {
                this.formula = this.savedFormula;
                this.operator = this.savedOperator;
                this.savedFormula = null;
                this.calcEngineIndex = this.savedCalcEngineIndex;
                this.restoreComparator();
            }

        }
    }

    /**
     * Returns 1 or 0 to decide the match outright, or -1 when the result must be compared as a
     * value.
     */
    private int scoreResult(boolean lotusEvaluation, Operand result) {
        if (result.isLogical()) {
            return result.isTrue() ? 1 : 0;
        } else {
            return !result.isNumber() && !result.isText() ? 0 : -1;
        }
    }

    protected AdvancedFilter getEngine() {
        return this.engine;
    }

    protected void restoreComparator() {
    }

    static {
        GROUPS = new short[][]{{60, 61}, {62, 61}, {60, 62}, {60}, {61}, {62}};
    }
}
