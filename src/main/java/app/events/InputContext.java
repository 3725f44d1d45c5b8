package app.events;

import sheet.core.ShortValue;

/**
 * Where input is given, as far as the context menu it opens is concerned.
 */
public interface InputContext {
    /**
     * A context menu's context: which menu a right click or a double click opens.
     */
    final class EContext extends ShortValue {
        /**
         * Wraps the short code that picks the menu.
         */
        public EContext(short value) {
            super(value);
        }
    }
}
