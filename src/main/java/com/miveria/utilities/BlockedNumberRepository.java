/*
 * Gives the base repository the table, columns and sort order for BlockedNumber, and adds a lookup
 * by number. The lookup opens a read-only context under the data source's sync lock and disposes
 * of it in a finally block, whether the query returns or throws.
 */
package com.miveria.utilities;

import com.miveria.data.DataContext;
import com.miveria.data.DataSource;
import com.miveria.data.Repository;
import com.miveria.models.storage.BlockedNumber;

/**
 * Blocked numbers, ordered by number.
 */
public class BlockedNumberRepository extends Repository<BlockedNumber> {
    public BlockedNumberRepository(DataSource dataSource, DataChangeListener listener) {
        super(dataSource, BlockedNumber.class, listener);
    }

    @Override
    protected String[] getColumnNames() {
        return BlockedNumber.COLUMN_NAMES;
    }

    @Override
    protected String getTableName() {
        return BlockedNumber.TABLE_NAME;
    }

    @Override
    protected String getDefaultOrder() {
        return BlockedNumber.COLUMN_NAME_NUMBER + " ASC";
    }

    /**
     * Returns null when this number (formatted or not) is not blocked.
     */
    public BlockedNumber findByNumber(String number) {
        if (number == null) {
            return null;
        }

        // Holding syncRoot keeps other users of the same data source from interleaving with this
        // read.
        synchronized (getDataSource().syncRoot()) {
            DataContext dc = getDataSource().createReadOnlyContext();

            try {
                // The number is unformatted before matching, so formatted input is compared with
                // the column in its unformatted form.
                return getSingleEntity(dc, BlockedNumber.COLUMN_NAME_NUMBER, Utils.unformatFormattedSecureCallNumber(number));
            } finally {
                dc.dispose();
            }
        }
    }

    public boolean isNumberBlocked(String number) {
        // Any match counts as blocked; a null number gives no match, so it is never blocked.
        return findByNumber(number) != null;
    }
}
