package pivot;

import sheet.core.NumberFormatProps;
import sheet.core.CopyableBase;
import sheet.core.MutableText;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.UnsupportedFault;

public class PivotField extends CopyableBase implements FieldItemList {

    /**
     * Every public accessor holds this lock while it runs.
     */
    private final SharedContext lock;

    private final DA.Array items = new DA.Array();

    private final MutableText nameBuffer = new MutableText();

    private String name;
    private boolean[] hidden;

    /**
     * Create an object that edits the name and the item visibility of a data
     * field.
     * 
     * @param l
     *            the lock to grab
     */

    PivotField(SharedContext l) {
        lock = l;
    }

    public void getLock() {
        lock.getLock();
    }

    /**
     * Release the lock to allow other threads to use the object.
     */

    public void releaseLock() {
        lock.releaseLock();
    }

    public String getName() {
        getLock();
        String s = name;
        releaseLock();
        return s;
    }

    public void setName(String s) throws PivotErrors {
        getLock();
        try {
            // An empty or null name throws here; the lock is released on the way out.
            if (s == null || s.length() == 0)
                throw new PivotErrors(PivotErrors.eInvalidFieldName);
            name = s;
        } finally {
            releaseLock();
        }
    }

    /**
     * Size of the item list.
     * 
     * @return The number of entries in the item list.
     */

    public int getItemCount() {
        getLock();
        int size = items.getSize();
        releaseLock();
        return size;
    }

    /**
     * Gets the names of the items of the current field.
     * 
     * @return An array holding the item names. The array is generated on each
     *         invocation.
     */

    public String[] getItems() {
        getLock();
        // getItemCount takes the lock again while it is already held, so this relies on the lock
        // being re-entrant.
        String[] list = new String[getItemCount()];
        for (int i = 0; i < list.length; i++) {
            DA item = items.getItem3(i);
            list[i] = item.getName().toString();
        }
        String[] tmp = list;
        releaseLock();
        return tmp;
    }

    /**
     * Returns information about visible state of the specified item.
     * 
     * @param itemIndex
     *            the item index
     * @return true if the item is visible, false if hidden.
     */

    public boolean isVisible(int itemIndex) {
        getLock();
        // hidden exists only after loadFrom has run; an index outside the loaded items throws.
        boolean flag = !hidden[itemIndex];
        releaseLock();
        return flag;
    }

    /**
     * Sets visible state of the specified item.
     * 
     * @param itemIndex
     *            the item index
     * @param visible
     *            true if the item should be visible, false otherwise
     */

    public void setVisibility(int itemIndex, boolean visible) {
        getLock();
        hidden[itemIndex] = !visible;
        releaseLock();
    }

    /**
     * Not supported.
     * 
     * @param cf
     *            cell format containing the number format
     */

    public void setNumberFormat(NumberFormatProps cf) {
        getLock();
        // The lock is released before the throw.
        releaseLock();
        throw new UnsupportedFault();
    }

    /**
     * Not supported.
     */

    public NumberFormatProps getNumberFormat() {
        getLock();
        releaseLock();
        throw new UnsupportedFault();
    }

    /**
     * Check that no other field of the pivot table has the edited name.
     * 
     * @throws PivotError
     *             if there is a duplicate name
     */

    private void checkDuplicate(FieldReference m)
            throws PivotError {
        // Any other field with the edited name is a duplicate; finding the field itself is
        // allowed.
        FieldReference f = m.getPivotRange().findField(
                nameBuffer.init(name));

        if (f != null && f != m)
            throw new PivotError(PivotError.eDuplicateFieldName);
    }

    /**
     * Apply the edited name to the field and remove the items marked hidden.
     */

    protected void removeHidden(PivotTable.DataField m) {
        try {
            /*
             * A duplicate name ends the update without changes.
             */

            checkDuplicate(m);
            m.setName(new MutableText(name));

            PivotTable pt = m.getPivotRange().getDataFieldSet();

            /*
             * Items are visited from the last to the first.
             */

            int size = m.getItemCount();
            // Going from the last item to the first keeps the indexes of the items not yet visited
            // valid while earlier ones are removed.
            for (int i = size; i-- > 0;) {
                DA item = m.getItem(i);
                if (hidden[i])
                    pt.removeField(item);
            }
        } catch (SheetException e) {
        }
    }

    /**
     * Load the name and the items of the field; all items start visible.
     * 
     * @param m
     *            the field to load from
     */

    protected void loadFrom(PivotTable.DataField m) {
        name = m.getName().toString();

        int size = m.getItemCount();
        items.clear();
        // hidden is sized to match the items, so isVisible and setVisibility only accept indexes
        // loaded here.
        hidden = new boolean[size];
        for (int i = 0; i < size; i++) {
            DA item = m.getItem(i);
            items.add(item);
            hidden[i] = false;
        }
    }

}
