/*
 * An entity that Repository maps from a cursor row and into column values, keyed by a UUID.
 */
package com.miveria.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.UUID;

public interface IPersistable {
    void mapFrom(Cursor cursor);
    ContentValues mapTo();
    UUID getId();
}
