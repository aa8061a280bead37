/*
 * Owns the application context and the lock that Repository operations share, and hands out
 * writable or read-only DataContexts. Its constructor opens a writable context and runs a small
 * query, so the database file is created or migrated at once, then disposes that context.
 */
package com.miveria.data;

import android.content.Context;

public class DataSource {
    private final Context _context;
    private final Object _syncRoot = new Object();

    public DataSource(Context context) {
        _context = context;

        synchronized (_syncRoot) {
            DataContext dc = createContext();

            try {
                dc.getDatabase().rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table'", null).close();
            } finally {
                dc.dispose();
            }
        }
    }

    public DataContext createContext() {
        return new DataContext(this, false);
    }

    public DataContext createReadOnlyContext() {
        return new DataContext(this, true);
    }

    /**
     * Repositories lock on this object around each open-query-dispose sequence.
     */
    public Object syncRoot() {
        return _syncRoot;
    }

    public Context getContext() {
        return _context;
    }
}
