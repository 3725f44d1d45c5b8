package formula;

/**
 * <code>LinearTransform</code> replaces the value at the given index with
 * intercept + slope * value, using the fit of the following arguments.
 */
class LinearTransform extends LinearFit {
    
    @Override
    public void evaluate(FormulaEvaluator evaluator, Operand[] operands, int i) {
        Operand operand = operands[i];
        if (operand.checkNumber(evaluator)) {
            // Fits on the operands after index i, then rewrites operands[i] in place; a fit error
            // replaces the value with that error.
            super.evaluate(evaluator, operands, i + 1);
            
            if (!arrayACell.isError())
                operand.setValue(intercept + slope * operand.m_nNumber);
            else operand.setError((short) ((int) arrayACell.m_nNumber));
        }
    }
}
