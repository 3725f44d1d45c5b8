/*
 * Pairs a cell value with a number derived from it. assignValue stores the value and recomputes
 * the number, while setNumericValue changes only the number, so the two can differ until the next
 * assignValue. Copying by constructor or by copy assigns the same CellValue reference and the same
 * number.
 */
package chart;

import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * Holds a single cell value and its numeric form.
 */
public class NumericValueItem extends CopyableBase {
    /**
     * May be null. A null, empty or NA value counts as empty.
     */
    private CellValue value;
    /**
     * Zero whenever the value is empty or its type is anything other than 1 or 3.
     */
    private double numericValue;


    NumericValueItem() {
    }

    /**
     * The copy constructor copies the base state, the value and numericValue.
     */
    protected NumericValueItem(NumericValueItem other, CopyContext context) {
        super(other, context);
        this.value = other.value;
        this.numericValue = other.numericValue;
    }


    // 
    //  Interface implementation
    //

    @Override
    public ResettableCopyable newInstance(CopyContext context) {
        // Delegates to the copy constructor, so the new item starts with this item's value and
        // number.
        return new NumericValueItem(this, context);
    }

    @Override
    public void copy(ValueComparable source, CopyContext context) {
        super.copy(source, context);
        // If the source is not a NumericValueItem, only the base state is copied and both fields
        // keep their current contents.
        if (source instanceof NumericValueItem) {
            NumericValueItem other = (NumericValueItem) source;
            this.value = other.value;
            this.numericValue = other.numericValue;
        }
    }


    // 
    //  Access
    //

    double getNumericValue() {
        return this.numericValue;
    }

    void setNumericValue(double value) {
        this.numericValue = value;
    }

    CellValue getValue() {
        return value;
    }

    /**
     * Returns true only when the new value is non-empty. For example, assigning an NA value
     * returns false and sets the number to 0.
     */
    boolean assignValue(CellValue value) {
        this.value = value;
        return updateNumericFromValue();
    }

    boolean isEmptyValue() {
        return value == null || value.isEmpty() || value.isNA();
    }

    private boolean updateNumericFromValue() {
        final boolean hasValue = !isEmptyValue();
        if (hasValue) {
            // Types 1 and 3 take the value's m_nNumber. Every other type yields 0 while still
            // reporting that a value is present.
            switch (value.getType()) {
                case 1:
                    // fall through
                case 3:
                    numericValue = value.m_nNumber;
                    break;
                default:
                    numericValue = 0;
                    break;
            }
        } else {
            numericValue = 0;
        }
        return hasValue;
    }
}
