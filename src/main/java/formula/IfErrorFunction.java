package formula;

/**
 * IFERROR: the value of the first argument, or the second argument when the first is an error.
 */
public class IfErrorFunction extends FormulaFunction2 {
    byte kind;

    public IfErrorFunction(byte kind, String name, int flags, int minargs, int maxargs) {
        super(name, flags, true, 255, minargs, maxargs, (short) -1);
        this.kind = kind;
    }

    @Override
    public void evaluate(FormulaEvaluator evaluator, int nargs) {
        Operand value = evaluator.getCurVal();
        Operand alternative = value.getNext();
        // A reference gives the value of its cell first; only then is the error test made.
        if (!value.checkValue(evaluator)) {
            // When the first argument is an error, the alternative replaces it and is checked in
            // turn, so a reference there also yields its cell's value.
            value.copy(alternative);
            value.checkValue(evaluator);
        }
    }
}
