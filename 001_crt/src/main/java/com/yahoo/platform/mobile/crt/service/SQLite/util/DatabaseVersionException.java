/*
 * Carries the already opened and registered database handle out of getDatabase when its stored
 * version differs from the requested one.
 */
package com.yahoo.platform.mobile.crt.service.SQLite.util;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseVersionException extends Exception {

    private SQLiteDatabase mDatabase;

    public DatabaseVersionException(SQLiteDatabase database) {
        super("RTSQLite : Database version doesn't match!");
        mDatabase = database;
    }

    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }
}
