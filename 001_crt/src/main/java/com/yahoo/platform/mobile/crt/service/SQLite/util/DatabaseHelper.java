/*
 * Tracks open SQLite handles per database name in a static map, opening extra handles only when
 * the stored version matches and dropping each handle from its list when it is closed. Also turns
 * Cursor rows into JSON for CursorImpl. A handle closed without closeDatabase stays in the map.
 */
package com.yahoo.platform.mobile.crt.service.SQLite.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.yahoo.platform.mobile.crt.util.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseHelper {
    private static final String TAG = "DatabaseHelper";

    /**
     * Each name maps to a non-empty list, because closeDatabase drops a list once it is empty;
     * that lets getDatabase read element 0 without a size check.
     */
    private static HashMap<String, List<SQLiteDatabase>> sDBMap =
            new HashMap<String, List<SQLiteDatabase>>();

    /**
     * On the first open of a name, the new handle is registered before its version is checked, so
     * on a mismatch the thrown exception hands back a handle that closeDatabase can find. A new
     * file reports version 0, so asking for version 2 throws. Later opens compare against the
     * first handle and return null, without throwing, on a mismatch. An SQLiteException is logged
     * and null is returned.
     */
    public static SQLiteDatabase getDatabase(String name, int version) throws
            DatabaseVersionException {
        List<SQLiteDatabase> dbList = sDBMap.get(name);
        SQLiteDatabase db = dbList == null ? null : dbList.get(0);

        SQLiteDatabase ret = null;

        try {
            int currentVersion = 0;
            if (db == null) {
                ret = SQLiteDatabase.openOrCreateDatabase(name, null);

                dbList = new ArrayList<SQLiteDatabase>();
                dbList.add(ret);
                sDBMap.put(name, dbList);

                currentVersion = ret.getVersion();
                if (currentVersion != version) {
                    throw new DatabaseVersionException(ret);
                }
            } else {
                currentVersion = db.getVersion();
                if (currentVersion == version) {
                    ret = SQLiteDatabase.openOrCreateDatabase(name, null);
                    dbList.add(ret);
                }
            }

        } catch (SQLiteException e) {
            Log.e(TAG, "getDatabase() : exception - " + e);
        }

        return ret;
    }

    /**
     * Closes the handle only if some list contains it; an unknown handle is left open. Only the
     * first list that contains it is changed.
     */
    public static void closeDatabase(SQLiteDatabase db) {
        Set<Map.Entry<String, List<SQLiteDatabase>>> dbSet = sDBMap.entrySet();
        Iterator<Map.Entry<String, List<SQLiteDatabase>>> it = dbSet.iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<SQLiteDatabase>> entry = it.next();
            List<SQLiteDatabase> list = entry.getValue();
            if (list.contains(db)) {
                db.close();
                list.remove(db);
                if (list.isEmpty()) {
                    it.remove();
                }

                break;
            }
        }
    }

    /**
     * Keys each value by column name. NULL columns and unknown types are left out of the object
     * rather than written as null.
     */
    static JSONObject getCursorCurrentRow(Cursor c) {
        JSONObject row = new JSONObject();

        int column = c.getColumnCount();

        for (int i = 0; i < column; i++) {
            switch (c.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    JSONHelper.writeJONObject(row, c.getColumnName(i),
                            c.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    JSONHelper.writeJONObject(row, c.getColumnName(i),
                            c.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    JSONHelper.writeJONObject(row, c.getColumnName(i),
                            c.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    JSONHelper.writeJONObject(row, c.getColumnName(i),
                            c.getBlob(i));
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    break;
                default:
                    break;
            }
        }

        return row;
    }

    /**
     * Starts from the row after the current one, and a count of zero or less reads every remaining
     * row. Running out of rows leaves the cursor after last, while stopping on count leaves it on
     * the last row read. A null cursor gives an empty array.
     */
    static JSONArray getCursorNextRows(Cursor c, int count) {
        JSONArray rows = new JSONArray();

        if (c != null) {
            int num = 0;
            while (c.moveToNext()) {
                rows.put(getCursorCurrentRow(c));
                num++;
                if (count > 0 && num >= count) {
                    break;
                }
            }
        }
        return rows;
    }
}
