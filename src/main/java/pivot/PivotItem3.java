/*
 * Declares the operations on one pivot item, a typed copyable list of items, and API, an abstract
 * FieldProperties facade over one item. Each API getter locks the pivot range, reads through
 * getItem and unlocks. Each setter also rejects an invalid cache and, except setName, wraps the
 * change in a ValidatedAction created before the change and run and finished after it. Subclasses
 * of API supply the item, its shared group and the range.
 */
package pivot;

import sheet.core.CopyableBase;
import sheet.core.CopyableElement;
import sheet.core.CopyableList;
import sheet.core.CopyContext;
import sheet.core.EncryptionException;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.SheetException;

public interface PivotItem3 extends CopyableElement {

    void checkName(MutableText name) throws PivotError;

    MutableText getName();

    boolean isCalculated();

    boolean isHit();

    boolean isNullItem();

    boolean isShowingDetail();

    boolean isSummary();

    boolean isVisible();

    String getFormula(NumberFormatSettings localeInfo);

    SharedContext getGroup();

    int getPosition();

    MutableText getSourceName();

    void setFormula(String formula, NumberFormatSettings localeInfo) throws PivotException, PivotError, SheetException;

    void setName(MutableText name) throws SheetException;

    void setHit();

    void clearHit();

    void setPosition(int position) throws EncryptionException, PivotException, PivotException2, SheetException;

    void setShowDetail(boolean show);

    void setVisibility(boolean visible);

    FieldProperties getItemAPI();

    class Array extends CopyableList {

        /**
         * Typed mirror of the base element array, kept in step by setElements.
         */
        private PivotItem3[] items;

        @Override
        protected ResettableCopyable newCopy(CopyContext context) {
            return new PivotItem3.Array();
        }

        @Override
        protected void setElements(Object[] array) {
            super.setElements(array);
            items = (PivotItem3[])array;
        }

        @Override
        public boolean allowDups() {
            // The same item may appear more than once.
            return true;
        }

        protected PivotItem3 getItem6(int index) {
            // Reads the typed mirror directly; an index outside it throws
            // ArrayIndexOutOfBoundsException.
            return items[index];
        }

        protected PivotItem3 get(int index) {
            return getItem6(index);
        }

        public Array() {
            super(PivotItem3.class);
        }
    }

    abstract class API extends CopyableBase implements FieldProperties {

        final MutableText nameBuffer = new MutableText();

        /**
         * Subclasses bind the facade: getItem gives the item, getGroup its locale source,
         * getPivotRange the range that gets locked.
         */
        protected abstract SharedContext getGroup();

        protected abstract PivotItem3 getItem();

        protected abstract PivotRangeImpl getPivotRange();

        private String getFormulaText(NumberFormatSettings localeInfo) {
            return getItem().getFormula(localeInfo);
        }

        public String getFormula() {
            getLock();
            // getFormula and getFormulaLocal differ only in locale settings, the group's lookup
            // with a fixed argument versus its default basic settings; setFormula and
            // setFormulaLocal pair up the same way.
            String formula = getFormulaText(getGroup().getBasicLocaleInfo(536870912));
            releaseLock();
            return formula;
        }

        public String getFormulaLocal() {
            getLock();
            String formula = getFormulaText(getGroup().getBasicLocaleInfo());
            releaseLock();
            return formula;
        }

        /**
         * Every accessor locks the pivot range. Unless releaseLock runs in a finally block, a
         * throw between getLock and releaseLock leaves the lock held.
         */
        public void getLock() {
            getPivotRange().lockRange();
        }

        public String getName() {
            getLock();
            String name = getItem().getName().toString();
            releaseLock();
            return name;
        }

        public String getSourceName() {
            getLock();
            String name = getItem().getSourceName().toString();
            releaseLock();
            return name;
        }

        public int getPosition() {
            getLock();
            int position = getItem().getPosition();
            releaseLock();
            return position;
        }

        public boolean isCalculated() {
            getLock();
            boolean calc = getItem().isCalculated();
            releaseLock();
            return calc;
        }

        public boolean isShowingDetail() {
            getLock();
            boolean detail = getItem().isShowingDetail();
            releaseLock();
            return detail;
        }

        public boolean isSummary() {
            getLock();
            boolean summary = getItem().isSummary();
            releaseLock();
            return summary;
        }

        public boolean isVisible() {
            getLock();
            boolean visible = getItem().isVisible();
            releaseLock();
            return visible;
        }

        public void releaseLock() {
            getPivotRange().unlockRange();
        }

        private void applyFormula(String formula, NumberFormatSettings localeInfo) throws PivotError2, PivotException, PivotError, SheetException {
            // An invalid cache is refused before any action is created or the item changed.
            if(getPivotRange().isCacheInvalid()) {
                throw new PivotError2(PivotError2.eInvalidPivotRange);
            }
            // Created before the item changes and run then finished after, the same order
            // setPosition, setShowDetail and setVisibility use.
            ValidatedAction action = ValidatedAction.create(getPivotRange(), getPivotRange().getBook());
            getItem().setFormula(formula, localeInfo);
            action.run();
            action.finish();
        }

        public void setFormula(String formula) throws PivotError2, PivotException, PivotError, SheetException {
            getLock();
            try {
                applyFormula(formula, getGroup().getBasicLocaleInfo(536870912));
            } finally {
                releaseLock();
            }
        }

        public void setFormulaLocal(String formula) throws PivotError2, PivotException, PivotError, SheetException {
            getLock();
            try {
                applyFormula(formula, getGroup().getBasicLocaleInfo());
            } finally {
                releaseLock();
            }
        }

        public void setName(String name) throws PivotErrors, PivotError2, PivotError, SheetException {
            getLock();
            try {
                if(getPivotRange().isCacheInvalid()) {
                    throw new PivotError2(PivotError2.eInvalidPivotRange);
                }
                // A null name is refused before checkName sees it; checkName runs before setName,
                // so a name it throws on is never applied.
                if(name == null) {
                    throw new PivotErrors(PivotErrors.eInvalidItemName);
                }
                MutableText text = new MutableText(name);
                getItem().checkName(text);
                getItem().setName(text);
            } finally {
                releaseLock();
            }
        }

        public void setPosition(int position) throws EncryptionException, PivotError2, PivotException, PivotException2,
            SheetException
        {
            getLock();
            try {
                if(getPivotRange().isCacheInvalid()) {
                    throw new PivotError2(PivotError2.eInvalidPivotRange);
                }
                // getPosition takes and releases the lock again inside this call; an unchanged
                // position returns at once with no action created.
                if(getPosition() == position) {
                    return;
                }
                ValidatedAction action = ValidatedAction.create(getPivotRange(), getPivotRange().getBook());
                getItem().setPosition(position);
                action.run();
                action.finish();
            } finally {
                releaseLock();
            }
        }

        public void setShowDetail(boolean show) throws PivotError2, SheetException {
            getLock();
            // On an invalid cache the lock is released just before the error is thrown; otherwise
            // it is released after the action finishes.
            if(getPivotRange().isCacheInvalid()) {
                releaseLock();
                throw new PivotError2(PivotError2.eInvalidPivotRange);
            }
            ValidatedAction action = ValidatedAction.create(getPivotRange(), getPivotRange().getBook());
            getItem().setShowDetail(show);
            action.run();
            action.finish();
            releaseLock();
        }

        public void setVisibility(boolean visible) throws PivotError2, SheetException {
            getLock();
            // Same order as setShowDetail, applied to visibility.
            if(getPivotRange().isCacheInvalid()) {
                releaseLock();
                throw new PivotError2(PivotError2.eInvalidPivotRange);
            }
            ValidatedAction action = ValidatedAction.create(getPivotRange(), getPivotRange().getBook());
            getItem().setVisibility(visible);
            action.run();
            action.finish();
            releaseLock();
        }
    }
}
