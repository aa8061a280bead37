/*
 * Exposes stored messages through the shared Repository base, which takes its table, columns and
 * default order from the overrides below. findByNumber narrows that to one contact's conversation.
 */
package com.miveria.utilities;

import com.miveria.data.DataContext;
import com.miveria.data.DataSource;
import com.miveria.data.Repository;
import com.miveria.models.storage.Message;

import java.util.List;

/**
 * Messages, oldest first.
 */
public class MessageRepository extends Repository<Message> {
    public MessageRepository(DataSource dataSource, DataChangeListener listener) {
        super(dataSource, Message.class, listener);
    }

    @Override
    protected String[] getColumnNames() {
        return Message.COLUMN_NAMES;
    }

    @Override
    protected String getTableName() {
        return Message.TABLE_NAME;
    }

    @Override
    protected String getDefaultOrder() {
        return Message.COLUMN_NAME_Time + " ASC";
    }

    /**
     * The conversation with this number (formatted or not).
     */
    public List<Message> findByNumber(String number) {
        // The data source's lock is held for the whole read, so the context is created, queried
        // and disposed as one step.
        synchronized (getDataSource().syncRoot()) {
            DataContext dc = getDataSource().createReadOnlyContext();

            try {
                // The number is unformatted before binding, so "1234 abcd" becomes "1234ABCD".
                // COLLATE NOCASE then also matches a stored "1234abcd".
                return getEntities(dc,
                        Message.COLUMN_NAME_CONTACT_NUMBER + "=? COLLATE NOCASE",
                        new String[] { Utils.unformatFormattedSecureCallNumber(number) },
                        getDefaultOrder());
            } finally {
                // Disposed in finally, so the context is released even when the query throws.
                dc.dispose();
            }
        }
    }
}
