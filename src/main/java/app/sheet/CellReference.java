package app.sheet;

import sheet.core.ComparableObject;
import sheet.core.ValueComparable;

/**
 * All representations of an absolute cell address
 * should subclass this.
 */
public abstract class CellReference extends ComparableObject {

    /**
     * Equality can be tested against another value, a cell position, or a bare row and column
     * pair.
     */
    @Override
    public abstract boolean equals(ValueComparable obj);
    public abstract boolean equals(CellPosition tc);
    public abstract boolean equals(int r, int c);

    public abstract int compare(CellReference a);
    public abstract int compare(CellPosition ma);

    public abstract int getRow();
    public abstract int getCol();

    /**
     * Validity is reported for the reference as a whole and separately for its row and its column.
     */
    public abstract boolean isInvalid();
    public abstract boolean isRowInvalid();
    public abstract boolean isColInvalid();

    /**
     * Returns a copy of this reference as a cell position.
     */
    public abstract CellPosition cloneTCell();
}
