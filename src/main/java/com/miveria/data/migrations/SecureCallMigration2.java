/*
 * Adds the Messages table for database version 2, with a text Id key, message text, contact
 * number, an own-message flag and a time. upgrade runs one CREATE TABLE IF NOT EXISTS on the
 * manager's database and reports success, and getVersion returns 2.
 */
package com.miveria.data.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.miveria.data.DbMigration;
import com.miveria.data.DbMigrationManager;

public class SecureCallMigration2 implements DbMigration {
    private static final String TABLE_MESSAGES = "Messages";
    private static final String COLUMN_ID = "Id";
    private static final String COLUMN_MESSAGE = "Message";
    private static final String COLUMN_NUMBER = "Number";
    private static final String COLUMN_IS_OWN_MESSAGE = "IsOwnMessage";
    private static final String COLUMN_TIME = "Time";

    @Override
    public boolean upgrade(DbMigrationManager migrationManager) {
        SQLiteDatabase db = migrationManager.getDatabase();
        // BOOLEAN and LONG are not core SQLite type names, so under SQLite's affinity rules both
        // columns get NUMERIC affinity.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MESSAGES + " ( " +
                COLUMN_ID + " TEXT PRIMARY KEY UNIQUE NOT NULL, " +
                COLUMN_MESSAGE + " TEXT, " +
                COLUMN_NUMBER + " TEXT, " +
                COLUMN_IS_OWN_MESSAGE + " BOOLEAN, " +
                COLUMN_TIME + " LONG " +
                "); ");
        return true;
    }

    @Override
    public int getVersion() {
        return 2;
    }
}
