package com.yahoo.platform.mobile.crt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The page's SQL databases through sSQLite: tDatabase, tTransaction, tResultSet, listing and
 * deleting. Names and handle ids differ per test because the service keeps them in static maps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class SQLiteTest {

    /** createHandle on sSQLite as the page sends it; tDatabase also takes the upgrade callback. */
    static JSONObject create(Page page, String id, String type, JSONObject a, String inv) throws Exception {
        JSONArray callbacks = new JSONArray().put("success").put("failure");
        if ("tDatabase".equals(type)) {
            callbacks.put("upgrade");
        }
        JSONObject msg = new JSONObject().put("s", new JSONArray().put(page.contextId)).put("h", "sSQLite")
                .put("m", "createHandle").put("i", inv).put("c", callbacks)
                .put("a", new JSONObject().put("o", id).put("t", type).put("a", a));
        page.sendRaw(new JSONArray().put(msg).toString());
        return page.reply(inv);
    }

    static JSONObject db(String name, int version) throws Exception {
        return new JSONObject().put("name", name).put("version", version);
    }

    static JSONObject sql(String query, Object... params) throws Exception {
        JSONArray p = new JSONArray();
        for (Object o : params) {
            p.put(o);
        }
        return new JSONObject().put("query", query).put("parameters", p);
    }

    /** Opens a new database: upgrade, then an upgrade transaction runs the statements and commits. */
    static void createDatabase(Page page, String id, String name, String... statements) throws Exception {
        JSONObject open = create(page, id, "tDatabase", db(name, 1), id + "-open");
        assertEquals("upgrade", open.getString("c"));
        assertEquals(id, open.getJSONObject("a").getString("connectionId"));
        JSONObject tx = create(page, id + "-up", "tTransaction",
                new JSONObject().put("connectionId", id).put("type", "upgrade"), id + "-tx");
        assertEquals("success", tx.getString("c"));
        for (String s : statements) {
            assertEquals("success", page.call(id + "-up", "executeQuery", id + s, sql(s)).getString("c"));
        }
        assertEquals("success", page.call(id + "-up", "commit", id + "-commit", null).getString("c"));
        assertEquals("success", page.reply(id + "-open").getString("c"));
    }

    static JSONArray rows(JSONObject reply) throws Exception {
        assertEquals(reply.toString(), "success", reply.getString("c"));
        return reply.getJSONObject("a").getJSONArray("result");
    }

    @Test
    public void newDatabaseUpgradesQueriesWaitForTheCommitAndReopenSucceeds() throws Exception {
        Page page = new Page();
        JSONObject open = create(page, "db1", "tDatabase", db("notes", 1), "open");
        assertEquals("upgrade", open.getString("c"));
        assertEquals("db1", open.getJSONObject("a").getString("connectionId"));

        page.send("db1", "executeQuery", "early", sql("INSERT INTO notes(body, n) VALUES(?, ?)", "first", 1));
        assertEquals("success", create(page, "up1", "tTransaction",
                new JSONObject().put("connectionId", "db1").put("type", "upgrade"), "tx").getString("c"));
        assertEquals("success", page.call("up1", "executeQuery", "ddl",
                sql("CREATE TABLE notes(body TEXT, n INTEGER)")).getString("c"));
        assertTrue(page.replies("early").isEmpty());
        assertTrue(page.replies("open").size() == 1);

        assertEquals("success", page.call("up1", "commit", "commit", null).getString("c"));
        assertEquals("success", page.reply("open").getString("c"));
        assertEquals(1, page.reply("early").getJSONObject("a").getInt("rowsAffected"));

        JSONObject insert = page.call("db1", "executeQuery", "ins",
                sql("INSERT INTO notes(body, n) VALUES(?, ?)", "it's; DROP TABLE notes", 2));
        assertEquals(2, insert.getJSONObject("a").getInt("insertedRowId"));
        JSONArray found = rows(page.call("db1", "executeQuery", "sel", sql("SELECT body FROM notes WHERE n = ?", 2)));
        assertEquals(1, found.length());
        assertEquals("it's; DROP TABLE notes", found.getJSONObject(0).getString("body"));

        // The same database at the same version opens at once, on a second connection and after
        // the first is destroyed.
        assertEquals("success", create(page, "db2", "tDatabase", db("notes", 1), "open2").getString("c"));
        assertEquals("success", page.call("sSQLite", "destroyHandle", "d1", new JSONObject().put("o", "db1")).getString("c"));
        assertEquals("success", page.call("sSQLite", "destroyHandle", "d2", new JSONObject().put("o", "db2")).getString("c"));
        assertEquals("success", create(page, "db3", "tDatabase", db("notes", 1), "open3").getString("c"));
        assertEquals(2, rows(page.call("db3", "executeQuery", "all", sql("SELECT * FROM notes"))).length());
    }
}
