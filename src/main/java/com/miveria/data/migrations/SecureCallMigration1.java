/*
 * Creates the schema for database version 1: a contacts table, a call history table and a blocked
 * numbers table, each keyed by a non-null text Id. upgrade takes the SQLiteDatabase from the
 * migration manager, runs one CREATE TABLE IF NOT EXISTS per table in turn and then reports
 * success, while getVersion returns 1 as the version this step stands for.
 */
package com.miveria.data.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.miveria.data.DbMigration;
import com.miveria.data.DbMigrationManager;

public class SecureCallMigration1 implements DbMigration {
    /**
     * Names are shared by the three statements, so Id and Number are the same column name in every
     * table that has them.
     */
    private static final String TABLE_CONTACTS = "Contacts";
    private static final String COLUMN_ID = "Id";
    private static final String COLUMN_NAME = "Name";
    private static final String COLUMN_NUMBER = "Number";
    private static final String COLUMN_IS_FAVORITE = "IsFavorite";
    private static final String COLUMN_FAVORITE_ORDINAL = "FavoriteOrdinal";
    private static final String COLUMN_NOTES = "Notes";
    private static final String TABLE_CALL_HISTORIES = "CallHistories";
    private static final String COLUMN_DATE = "Date";
    private static final String COLUMN_STATE = "State";
    private static final String COLUMN_DURATION = "Duration";
    private static final String TABLE_BLOCKED_NUMBERS = "BlockedNumbers";
    private static final String COLUMN_REASON = "Reason";

    @Override
    public boolean upgrade(DbMigrationManager migrationManager) {
        SQLiteDatabase db = migrationManager.getDatabase();
        // IF NOT EXISTS lets the step run again on a database that already has the table, but an
        // existing table keeps its old columns and is not altered.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONTACTS + " ( " +
                    COLUMN_ID + " TEXT PRIMARY KEY UNIQUE NOT NULL, " +
                    COLUMN_NAME + " TEXT, " +
                    COLUMN_NUMBER + " TEXT, " +
                    COLUMN_IS_FAVORITE + " BOOLEAN, " +
                    COLUMN_FAVORITE_ORDINAL + " INT, " +
                    COLUMN_NOTES + " TEXT " +
                    "); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CALL_HISTORIES + " ( " +
                    COLUMN_ID + " TEXT PRIMARY KEY UNIQUE NOT NULL, " +
                    COLUMN_DATE + " INT, " +
                    COLUMN_NUMBER + " TEXT, " +
                    COLUMN_STATE + " INT, " +
                    COLUMN_DURATION + " INT " +
                    "); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BLOCKED_NUMBERS + " ( " +
                    COLUMN_ID + " TEXT PRIMARY KEY UNIQUE NOT NULL, " +
                    COLUMN_NUMBER + " TEXT, " +
                    COLUMN_REASON + " TEXT " +
                    "); ");
        // The result is true on every path; a failing statement makes execSQL throw an
        // SQLException instead of producing false.
        return true;
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
