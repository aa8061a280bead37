/*
 * Wraps one opened SQLite database for a DataSource, read-only or writable, and closes the
 * database and its helper in dispose. Opening through the helper makes SQLiteOpenHelper call
 * onCreate for a new file, or onUpgrade when the stored version is lower than DATABASE_VERSION,
 * and both hand the work to DbMigrationManager. getDatabase refuses use after dispose, and dispose
 * may be called more than once.
 */
package com.miveria.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataContext {
    private final DataSource _dataSource;
    private SQLiteConnection _connection;
    private SQLiteDatabase _database;
    private boolean _disposed;
    private static final String DATABASE_NAME = "SecureCall.db";
    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade on existing databases the next time they
     * open.
     */
    private static final int DATABASE_VERSION = 2;

    public DataContext(DataSource dataSource, boolean readonly) {
        _dataSource = dataSource;
        _disposed = false;
        _connection = new SQLiteConnection(_dataSource.getContext());
        // The database is opened here, and created or upgraded when needed, so migrations run
        // inside this constructor.
        _database = readonly ? _connection.getReadableDatabase() : _connection.getWritableDatabase();
    }

    public DataSource getDataSource() {
        return _dataSource;
    }

    public void dispose() {
        if (!_disposed) {
            if (_database != null) {
                _database.close();
                _database = null;
            }

            if (_connection != null) {
                _connection.close();
                _connection = null;
            }

            _disposed = true;
        }
    }

    public SQLiteDatabase getDatabase() {
        if (_disposed) {
            // Each DataContext serves one operation; after dispose, callers create a new one from
            // the DataSource.
            throw new IllegalStateException("Data context was disposed before.");
        }

        return _database;
    }

    private class SQLiteConnection extends SQLiteOpenHelper {
        public SQLiteConnection(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            DbMigrationManager migrationManager = new DbMigrationManager(database);

            migrationManager.create(DATABASE_VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            DbMigrationManager migrationManager = new DbMigrationManager(database);

            migrationManager.upgrade(oldVersion, newVersion);
        }
    }
}
