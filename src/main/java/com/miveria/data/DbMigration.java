/*
 * One schema step: upgrade applies it and returns false to stop the steps after it.
 */
package com.miveria.data;

public interface DbMigration {
    int getVersion();
    boolean upgrade(DbMigrationManager migrationManager);
}
