/*
 * Pairs a validator with an optional rollback edit. run calls the validator and then marks the
 * action done. finish undoes the rollback only if run never completed, and then releases the
 * rollback.
 */
package pivot;

import app.sheet.EditAction;
import app.sheet.SheetView;
import app.sheet.Workbook;

import sheet.core.SheetException;

public class ValidatedAction
{
    public interface Validator
    {
        void validate() throws SheetException;
    }

    private final Validator validator;
    private final EditAction rollback;
    private boolean undone;

    protected static ValidatedAction create(ValidatedAction.Validator validator, Workbook bookView)
    {
        // Both factories pass a null rollback, so finish does nothing for instances made through
        // them.
        return new ValidatedAction(validator, null);
    }

    protected static ValidatedAction create(ValidatedAction.Validator validator, SheetView view)
    {
        return new ValidatedAction(validator, null);
    }

    private ValidatedAction(Validator validator, EditAction edit)
    {
        this.validator = validator;
        rollback = edit;
    }

    protected void run(ValidatedAction.Validator validator) throws SheetException
    {
        if (validator != null)
            validator.validate();
        // Reached only when validation did not throw, so a failed validation leaves undone false.
        undone = true;
    }

    protected void run() throws SheetException
    {
        run(validator);
    }

    protected void finish()
    {
        if (rollback != null)
        {
            if (!undone)
                rollback.undo();
            rollback.die();
        }
    }
}
