/*
 * Base class for a table of IPersistable entities keyed by a UUID in the Id column. Subclasses
 * name the table, the columns and the default order, and the entity class needs an accessible
 * no-argument constructor. Each public operation takes the DataSource lock, opens a fresh
 * DataContext, runs one statement and disposes the context in finally. The write operations then
 * notify the DataChangeListener after the lock is released.
 */
package com.miveria.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class Repository<T extends IPersistable> {
    private static final String COLUMN_NAME_ID = "Id";
    private final Class<T> _entityClass;
    private final DataSource _dataSource;
    /**
     * May be null, in which case changes are not reported.
     */
    private final DataChangeListener _listener;

    public interface DataChangeListener {
        <T extends IPersistable>void onDataChange(Repository<T> repository);
    }

    public Repository(DataSource dataSource, Class<T> entityClass, DataChangeListener listener) {
        _dataSource = dataSource;
        _entityClass = entityClass;
        _listener = listener;
    }

    public DataSource getDataSource() {
        return _dataSource;
    }

    /**
     * Reflection needs an accessible no-argument constructor; if that fails, the stack trace is
     * printed and null is returned, so mapped results can contain null entries.
     */
    private T createEntity() {
        try {
            return _entityClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    public T findById(UUID id) {
        // Held across opening, querying and disposing, so operations of repositories that share
        // this DataSource do not overlap.
        synchronized(_dataSource.syncRoot()) {
            DataContext dc = _dataSource.createReadOnlyContext();

            try {
                // The UUID string matches without regard to case through getSingleEntity, and the
                // result is null when no row matches.
                return getSingleEntity(dc, COLUMN_NAME_ID, id.toString());
            } finally {
                dc.dispose();
            }
        }
    }

    public List<T> get() {
        synchronized(_dataSource.syncRoot()) {
            DataContext dc = _dataSource.createReadOnlyContext();

            try {
                return getEntities(dc, null, null, getDefaultOrder());
            } finally {
                dc.dispose();
            }
        }
    }

    public void add(T entity) {
        synchronized(_dataSource.syncRoot()) {
            DataContext dc = _dataSource.createContext();

            try {
                ContentValues values = entity.mapTo();
                dc.getDatabase().insert(getTableName(), null, values);
            } finally {
                dc.dispose();
            }
        }

        // Called after the lock is released, so the listener runs without holding the DataSource
        // lock.
        notifyEntityChanged();
    }

    public void update(T entity) {
        synchronized(_dataSource.syncRoot()) {
            DataContext dc = _dataSource.createContext();

            try {
                ContentValues values = entity.mapTo();
                String whereClause = String.format("%s=?", COLUMN_NAME_ID);

                // Matches the Id column exactly against the entity's UUID string; when no row
                // matches, nothing changes but listeners are still notified.
                dc.getDatabase().update(getTableName(), values, whereClause, new String[] { entity.getId().toString() });
            } finally {
                dc.dispose();
            }
        }

        notifyEntityChanged();
    }

    public void remove(UUID entityId) {
        synchronized(_dataSource.syncRoot()) {
            DataContext dc = _dataSource.createContext();

            try {
                String whereClause = String.format("%s=?", COLUMN_NAME_ID);

                dc.getDatabase().delete(getTableName(), whereClause, new String[] { entityId.toString() });
            } finally {
                dc.dispose();
            }
        }

        notifyEntityChanged();
    }

    public void clear() {
        synchronized(_dataSource.syncRoot()) {
            DataContext dc = _dataSource.createContext();

            try {
                // A null where clause deletes every row in the table.
                dc.getDatabase().delete(getTableName(), null, null);
            } finally {
                dc.dispose();
            }
        }

        notifyEntityChanged();
    }

    /**
     * Passes this repository, so one listener can tell which table changed.
     */
    protected void notifyEntityChanged() {
        if (_listener != null) {
            _listener.onDataChange(Repository.this);
        }
    }

    protected T mapPersistableFrom(Cursor cursor) {
        T result = createEntity();

        if (result != null) {
            result.mapFrom(cursor);
        }

        return result;
    }

    protected abstract String[] getColumnNames();
    protected abstract String getTableName();
    protected abstract String getDefaultOrder();

    /**
     * Table and column names are formatted into the SQL and only the value is bound. COUNT(*)
     * yields a single row, so LIMIT 1 does not cut the count.
     */
    protected boolean entityExists(DataContext dc, String columnName, String columnValue) {
        SQLiteDatabase db = dc.getDatabase();
        String query = String.format(
                "SELECT COUNT(*) FROM %s WHERE %s=? LIMIT 1",
                getTableName(), columnName);
        long count = DatabaseUtils.longForQuery(db, query, new String[] { columnValue });

        return count > 0;
    }

    /**
     * Uses the caller's context, which must not be disposed yet. When several rows match, only the
     * first one is mapped.
     */
    protected T getSingleEntity(DataContext dc, String columnName, String columnValue) {
        SQLiteDatabase db = dc.getDatabase();
        Cursor cursor = db.query(
                getTableName(),
                getColumnNames(),
                columnName + " = ? COLLATE NOCASE",
                new String[] { columnValue },
                null, null, null, null
        );

        try {
            if (cursor != null && cursor.moveToFirst()) {
                return mapPersistableFrom(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A null selection returns every row, and a null orderBy leaves the order to SQLite.
     */
    protected List<T> getEntities(DataContext dc, String selection, String[] selectionArgs, String orderBy) {
        List<T> entities = new ArrayList<T>();
        SQLiteDatabase db = dc.getDatabase();
        Cursor cursor = db.query(
                getTableName(),
                getColumnNames(),
                selection,
                selectionArgs,
                null, null, orderBy
        );

        try {
            // moveToFirst is false for an empty result, which gives an empty list rather than
            // null.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    entities.add(mapPersistableFrom(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return entities;
    }

    public Class<T> getEntityClass() {
        return _entityClass;
    }
}
