/*
 * Gives the base repository the CallHistory table, its columns and a date-descending order, and
 * adds filtered queries for missed, outgoing, incoming and per-number calls. Each query goes
 * through one private helper, which takes the data source lock, opens a read-only context, runs
 * the selection with the default order and disposes of the context.
 */
package com.miveria.utilities;

import com.miveria.data.DataContext;
import com.miveria.data.DataSource;
import com.miveria.data.Repository;
import com.miveria.models.storage.CallHistory;

import java.util.List;

/**
 * Call histories, newest first.
 */
public class CallHistoryRepository extends Repository<CallHistory> {
    /**
     * Selections use ? placeholders, so state codes and numbers are bound as arguments rather than
     * pasted into the SQL text.
     */
    private static final String STATE_SELECTION = CallHistory.COLUMN_NAME_STATE + "=?";
    /**
     * The two placeholders take the success state and the failed state of one call direction.
     */
    private static final String TWO_STATES_SELECTION = CallHistory.COLUMN_NAME_STATE + " IN (?, ?)";
    /**
     * COLLATE NOCASE makes the comparison ignore letter case.
     */
    private static final String NUMBER_SELECTION = CallHistory.COLUMN_NAME_NUMBER + "=? COLLATE NOCASE";

    public CallHistoryRepository(DataSource dataSource, DataChangeListener listener) {
        super(dataSource, CallHistory.class, listener);
    }

    @Override
    protected String[] getColumnNames() {
        return CallHistory.COLUMN_NAMES;
    }

    @Override
    protected String getTableName() {
        return CallHistory.TABLE_NAME;
    }

    @Override
    protected String getDefaultOrder() {
        return CallHistory.COLUMN_NAME_DATE + " DESC";
    }

    public List<CallHistory> getMissedCalls() {
        return getEntities(STATE_SELECTION, Integer.toString(CallHistory.STATE_MISSED));
    }

    public List<CallHistory> getOutgoingCalls() {
        return getEntities(TWO_STATES_SELECTION,
                Integer.toString(CallHistory.STATE_OUTGOING_SUCCESS),
                Integer.toString(CallHistory.STATE_OUTGOING_FAILED));
    }

    public List<CallHistory> getIncomingCalls() {
        return getEntities(TWO_STATES_SELECTION,
                Integer.toString(CallHistory.STATE_INCOMING_SUCCESS),
                Integer.toString(CallHistory.STATE_INCOMING_FAILED));
    }

    /**
     * The calls with this number (formatted or not).
     */
    public List<CallHistory> getByNumber(String number) {
        // The argument is unformatted first, so formatted input matches numbers stored in their
        // unformatted form.
        return getEntities(NUMBER_SELECTION, Utils.unformatFormattedSecureCallNumber(number));
    }

    private List<CallHistory> getEntities(String selection, String... selectionArgs) {
        synchronized (getDataSource().syncRoot()) {
            DataContext dc = getDataSource().createReadOnlyContext();

            try {
                // The base overload that takes a context runs the query; this wrapper only adds
                // locking, the default order and disposal.
                return getEntities(dc, selection, selectionArgs, getDefaultOrder());
            } finally {
                dc.dispose();
            }
        }
    }
}
