/*
 * Feeds the rows of an external query into a pivot data sink. setQuery registers this object as
 * the query's row listener. refresh checks that a query is set and that the sink passed in is the
 * stored target, then runs the query through the inner Context. The query reports each row through
 * onRow and the end through onEnd. Context turns these into one start call with column names, a
 * startRow plus typed put calls for each row, and a closing done call. Context also keeps the
 * per-refresh state: whether start is still pending, whether a refresh is running, and the column
 * count.
 */
package pivot;

import app.sheet.DataSink;
import app.sheet.ExternalRefreshable;
import app.sheet.Workbook;

import com.selnotia.data.CacheValue;
import com.selnotia.data.DataRow;
import com.selnotia.data.RowListener;
import com.selnotia.data.RowMetaData;
import com.selnotia.data.SXQuery;

import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.ListenerBinding;
import sheet.core.MutableText;
import sheet.core.ObjectCopier;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

public class QueryPivotSource extends DstCopyable implements ExternalRefreshable, RowListener {
    private final transient MutableText rowReader = new MutableText();
    private final Context context = new Context(this);
    private final ListenerBinding binding;
    private transient String sqlText;
    private transient String sourceKey;
    private final Workbook workbook;
    private DataSink pivotTarget;
    SXQuery query;

    private static class Context {
        private final MutableText rowReader;
        private final QueryPivotSource owner;
        /**
         * True from the start of refreshQuery until the query's refresh returns normally. finish
         * reports it to the sink.
         */
        private boolean refreshing;
        /**
         * Makes start reach the sink once per refresh, either before the first row or in finish
         * when no row arrived.
         */
        private boolean needsStart;
        /**
         * Set by columnNames from the metadata, and bounds the per-row loop. feedRow sets it on
         * the first row before reading any values.
         */
        private int columnCount;

        void refreshQuery(ListenerBinding listenerBinding) throws SheetException {
            this.refreshing = true;
            this.needsStart = true;
            try {
                getQuery().refresh();
            } catch (Exception e) {
                // Any failure of the query refresh is rethrown as ExternalQueryException with an
                // empty message and the original exception as its cause.
                throw new ExternalQueryException(ExternalQueryException.eExternalQueryFailed, "", e);
            }
            this.refreshing = false;
        }

        void feedRow(DataRow dataRow, DataSink dataSink) {
            if (this.needsStart) {
                this.needsStart = false;
                // The first row's metadata supplies both the column names and the column count.
                dataSink.start(columnNames(dataRow.getMetaData()), null);
            }
            dataSink.startRow();
            int i = 0;
            while (true) {
                try {
                    if (i >= this.columnCount) {
                        return;
                    }
                    CacheValue fieldValue = dataRow.getFieldValue(i);
                    if (fieldValue.isString()) {
                        // All text values go through the same rowReader buffer, which is
                        // reinitialized for each value.
                        dataSink.putText(i, this.rowReader.init(fieldValue.getString()));
                    } else if (fieldValue.isNumber()) {
                        dataSink.putDouble(i, fieldValue.getDouble());
                    } else if (fieldValue.isDate()) {
                        // Dates arrive as a double and are passed on unchanged as a date-time.
                        dataSink.putDateTime(i, fieldValue.getDouble());
                    } else if (fieldValue.isBoolean()) {
                        dataSink.putBoolean(i, fieldValue.getBoolean());
                    } else if (fieldValue.isNull()) {
                        // Null maps to an empty cell. A value of any other kind gets no put call
                        // for that column.
                        dataSink.putEmpty(i);
                    }
                    i++;
                } catch (SheetException e) {
                    // A SheetException stops the rest of this row. Later rows are still fed.
                    e.printStackTrace();
                    return;
                }
            }
        }

        void finish(DataSink dataSink) {
            MutableText[] mutableTextArr;
            if (this.needsStart) {
                try {
                    // No row arrived, so the column names come from the query's own metadata. If
                    // that fails, the sink starts with no columns.
                    mutableTextArr = columnNames(getQuery().getMetaData());
                } catch (Exception e) {
                    mutableTextArr = new MutableText[0];
                }
                dataSink.start(mutableTextArr, null);
            }
            // Passes true when the end is reported while refreshQuery is still running, and false
            // otherwise.
            dataSink.done(isRefreshing());
        }

        private SXQuery getQuery() {
            return this.owner.getQuery();
        }

        private boolean isRefreshing() {
            try {
                return this.refreshing;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        private MutableText[] columnNames(RowMetaData rowMetaData) {
            this.columnCount = rowMetaData.getFieldCount();
            MutableText[] mutableTextArr = new MutableText[this.columnCount];
            for (int i = 0; i < this.columnCount; i++) {
                mutableTextArr[i] = new MutableText(rowMetaData.getFieldName(i));
            }
            return mutableTextArr;
        }

        Context(QueryPivotSource queryPivotSource) {
            this.rowReader = new MutableText();
            this.needsStart = true;
            this.owner = queryPivotSource;
        }
    }

    public static QueryPivotSource create(Workbook workbook, DataSink dataSink, String sqlText, String sourceKey) {
        return new QueryPivotSource(workbook, dataSink, sqlText, sourceKey);
    }

    protected QueryPivotSource(QueryPivotSource queryPivotSource, CopyContext copyContext) {
        super(queryPivotSource, copyContext);
        this.binding = new ListenerBinding(this);
        // The workbook reference is mapped to its counterpart in the copy. The SQL text, binding
        // and target are filled in later by sharedCopy.
        this.workbook = (Workbook) ObjectCopier.getDstCopy(queryPivotSource.workbook, copyContext);
    }

    private QueryPivotSource(Workbook workbook, DataSink dataSink, String sqlText, String sourceKey) {
        this.binding = new ListenerBinding(this);
        this.workbook = workbook;
        this.pivotTarget = dataSink;
        this.sqlText = sqlText;
        this.sourceKey = sourceKey;
    }

    QueryPivotSource(Workbook workbook) {
        // Leaves the target, SQL text and source key null until they are set later.
        this(workbook, null, null, null);
    }

    @Override
    public ResettableCopyable sharedNewInstance(CopyContext copyContext) {
        return new QueryPivotSource(this, copyContext);
    }

    @Override
    public void sharedCopy(ValueComparable valueComparable, CopyContext copyContext) {
        QueryPivotSource queryPivotSource = (QueryPivotSource) valueComparable;
        this.sqlText = queryPivotSource.sqlText;
        this.sourceKey = queryPivotSource.sourceKey;
        this.binding.copy(queryPivotSource.binding, copyContext);
        super.sharedCopy(valueComparable, copyContext);
        // The target is replaced by its copy from the same copy context.
        this.pivotTarget = (DataSink) queryPivotSource.pivotTarget.getDstCopy(copyContext);
    }

    @Override
    public int compare(ValueComparable valueComparable, CopyContext copyContext) {
        // Both branches return 0, so any two sources compare as equal.
        if (this == ((QueryPivotSource) valueComparable)) {
            return 0;
        }
        return 0;
    }

    protected void setTarget(DataSink dataSink) {
        this.pivotTarget = dataSink;
    }

    SXQuery getQuery() {
        return this.query;
    }

    /**
     * Registers this object for the query's row and end events, and drops the stored SQL text and
     * source key.
     */
    void setQuery(SXQuery query) {
        this.query = query;
        query.addRowListener(this);
        this.sqlText = null;
        this.sourceKey = null;
    }

    @Override
    public void refresh(DataSink dataSink) throws SheetException {
        // Both checks are preconditions: a query must have been set through setQuery, and the sink
        // passed in must be the one given at creation or through setTarget.
        if (getQuery() == null) {
            throw new AssertionError();
        } else if (this.pivotTarget != dataSink) {
            throw new AssertionError();
        } else {
            this.context.refreshQuery(this.binding);
        }
    }

    @Override
    public void finishRead() {
        getQuery();
    }

    @Override
    public void onRow(DataRow dataRow) {
        this.context.feedRow(dataRow, this.pivotTarget);
    }

    @Override
    public void onEnd() {
        this.context.finish(this.pivotTarget);
    }
}
