/*
 * Opens a database handle for a name and version and wraps it in RTIDatabaseImpl, marking it for
 * upgrade when the first open finds a different stored version; returns null when no handle was
 * obtained.
 */
package com.yahoo.platform.mobile.crt.service.SQLite.util;

import android.database.sqlite.SQLiteDatabase;

import com.yahoo.platform.mobile.crt.service.SQLite.RTIDatabase;

public class DatabaseManager {

    public RTIDatabase getDatabaseInstance(String name, int version) {
        SQLiteDatabase database = null;
        boolean isUpgrade = false;

        try {
            database = DatabaseHelper.getDatabase(name, version);
        } catch (DatabaseVersionException e) {
            database = e.getDatabase();
            isUpgrade = true;
        }

        if (database != null) {
            return new RTIDatabaseImpl(database, isUpgrade, version);
        }

        return null;
    }
}
