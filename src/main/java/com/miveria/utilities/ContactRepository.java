/*
 * Gives the base repository the Contact table, its columns and a case-insensitive name order, and
 * adds lookup by number, text search, a favorites list and favorite toggling. Reads run under the
 * data source's sync lock with a read-only context that is disposed of in a finally block. A
 * favorite change loads the contact by id and writes it back through the base update.
 */
package com.miveria.utilities;

import com.miveria.data.DataContext;
import com.miveria.data.DataSource;
import com.miveria.data.Repository;
import com.miveria.models.storage.Contact;

import java.util.List;
import java.util.UUID;

/**
 * Contacts, ordered by name.
 */
public class ContactRepository extends Repository<Contact> {
    public ContactRepository(DataSource dataSource, DataChangeListener listener) {
        super(dataSource, Contact.class, listener);
    }

    @Override
    protected String[] getColumnNames() {
        return Contact.COLUMN_NAMES;
    }

    @Override
    protected String getTableName() {
        return Contact.TABLE_NAME;
    }

    @Override
    protected String getDefaultOrder() {
        // NOCASE sorts names that differ only in letter case next to each other.
        return Contact.COLUMN_NAME_NAME + " COLLATE NOCASE ASC";
    }

    /**
     * Returns null when no contact has this number (formatted or not).
     */
    public Contact findByNumber(String number) {
        if (number == null) {
            return null;
        }

        synchronized (getDataSource().syncRoot()) {
            DataContext dc = getDataSource().createReadOnlyContext();

            try {
                return getSingleEntity(dc, Contact.COLUMN_NAME_NUMBER, Utils.unformatFormattedSecureCallNumber(number));
            } finally {
                dc.dispose();
            }
        }
    }

    /**
     * Contacts whose name or number contains the text.
     */
    public List<Contact> getBySearchText(String searchText) {
        // The search text fills two LIKE patterns, each wrapped in % so it matches anywhere: the
        // text as typed for the name, and its unformatted form for the number; for example, ab
        // becomes %ab% for the name.
        return getEntities(
                String.format("%s LIKE ? OR %s LIKE ?", Contact.COLUMN_NAME_NAME, Contact.COLUMN_NAME_NUMBER),
                "%" + searchText + "%",
                "%" + Utils.unformatFormattedSecureCallNumber(searchText) + "%");
    }

    public List<Contact> getFavorites() {
        // The flag column is compared with the text 1, so only contacts marked as favorites are
        // returned.
        return getEntities(String.format("%s=?", Contact.COLUMN_NAME_IS_FAVORITE), "1");
    }

    /**
     * Does nothing for an unknown id.
     */
    public void addFavorite(UUID contactId) {
        setIsFavorite(contactId, true);
    }

    /**
     * Does nothing for an unknown id.
     */
    public void removeFavorite(UUID contactId) {
        setIsFavorite(contactId, false);
    }

    private void setIsFavorite(UUID contactId, boolean isFavorite) {
        // The current row is read first, so update writes back its other fields as loaded, with
        // only the flag changed.
        Contact contact = findById(contactId);

        if (contact != null) {
            contact.setIsFavorite(isFavorite);
            update(contact);
        }
    }

    private List<Contact> getEntities(String selection, String... selectionArgs) {
        synchronized (getDataSource().syncRoot()) {
            DataContext dc = getDataSource().createReadOnlyContext();

            try {
                // The lock is held until the list has been built and the context disposed of, the
                // same pattern findByNumber uses.
                return getEntities(dc, selection, selectionArgs, getDefaultOrder());
            } finally {
                dc.dispose();
            }
        }
    }
}
