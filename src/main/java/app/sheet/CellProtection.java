package app.sheet;

import sheet.core.SheetException;
import sheet.core.PropertyFlags;
import sheet.core.StringException;

public interface CellProtection extends PropertyFlags {
    /**
     * Positions come from a shared counter in declaration order, so reordering the constants below
     * changes their bit positions.
     */
    public final static class EProperty extends PropertyFlags.EProperty {
        private static int counter = 0;

        @Override
        public int getNextPosition() {
            return counter++;
        }
    };
    public final static EProperty eHidden = new EProperty();
    public final static EProperty eLocked = new EProperty();
    public final static EProperty eLockText = new EProperty();
    /**
     * <p>Checks whether the cell is hidden.</p>
     * @return True if hidden.
     */
    boolean isHidden();
    /**
     * <p>Checks whether the cell is locked.</p>
     * @return True if locked.
     */
    boolean isLocked();
    /**
     * <p>Checks whether the cell's text is locked.</p>
     * @return True if the text is locked.
     */
    boolean isLockText();
    /**
     * <p>Specifies whether the cell is hidden.</p>
     * @param bVal True to hide.
     */
    void setHidden(boolean bVal) throws StringException, SheetException;
    /**
     * <p>Specifies whether the cell is to be locked.</p>
     * @param bVal True to lock.
     */
    void setLocked(boolean bVal);
    /**
     * <p>Specifies whether the cell's text is to be locked.</p>
     * @param bVal True to lock.
     */
    void setLockText(boolean bVal) throws StringException, SheetException;

}
