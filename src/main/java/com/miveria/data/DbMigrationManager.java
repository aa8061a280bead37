/*
 * Runs schema migrations in order against one database, and creates a new database by upgrading it
 * from version 0.
 */
package com.miveria.data;

import android.database.sqlite.SQLiteDatabase;

import com.miveria.data.migrations.SecureCallMigration1;
import com.miveria.data.migrations.SecureCallMigration2;

public class DbMigrationManager {
    private SQLiteDatabase _db;
    private final DbMigration[] _migrations;

    public DbMigrationManager(SQLiteDatabase database) {
        _db = database;
        // A migration's position gives the version it brings the schema to: index 0 is version 1
        // and index 1 is version 2.
        _migrations = new DbMigration[] {
                new SecureCallMigration1(),
                new SecureCallMigration2()
        };
    }

    public SQLiteDatabase getDatabase() {
        return _db;
    }

    public boolean create(int targetVersion) {
        return upgrade(0, targetVersion);
    }

    public boolean upgrade(int currentVersion, int targetVersion) {
        // Runs each migration after currentVersion through the last one in the array, and stops at
        // the first that returns false. Example: upgrade(1, 2) runs only _migrations[1].
        for (int version = currentVersion + 1; version <= _migrations.length; version++) {
            if (!_migrations[version - 1].upgrade(this)) {
                return false;
            }
        }

        return true;
    }
}
