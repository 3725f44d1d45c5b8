/*
 * Declares a copyable object that is refreshed into a DataSink and told when reading finishes.
 */
package app.sheet;

import sheet.core.DstCopyable2;
import sheet.core.SheetException;

public interface ExternalRefreshable extends DstCopyable2 {
    void refresh(DataSink dataSink) throws SheetException;

    void finishRead();
}
