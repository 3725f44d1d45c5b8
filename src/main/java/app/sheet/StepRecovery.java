package app.sheet;

/**
 * Package-private. A visit may stop with InterruptedException, and callers must handle it.
 */
interface StepRecovery {

    /**
     * Visit all the formulas stored in this data source.
     *
     */
    public void visitAllFormulas(boolean sameSheet, boolean otherOnly, boolean crossWorkbook, 
    		                  short controlFlags)  throws InterruptedException;

}
