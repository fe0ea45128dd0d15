/*
 * Tests the page's databases through the sSQLite service, with a fresh Page in each test. The
 * helpers build arguments and messages: create sends createHandle, db and sql build argument
 * objects, createDatabase runs the whole first-open exchange and rows pulls result rows out of a
 * success reply. Opening a database at a new version replies twice under the open's invoke id. The
 * first reply is "upgrade"; the page then creates a tTransaction of type upgrade on that
 * connection, runs its schema statements and commits, and only then does the second reply,
 * success, arrive. Queries sent to the connection before that commit are held until it.
 */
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
 * deleting. Names and handle ids differ per test because the service keeps them in static maps;
 * handle ids do not start with "s", which the kernel keeps for services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class SQLiteTest {

    /** createHandle on sSQLite as the page sends it; tDatabase also takes the upgrade callback. */
    static JSONObject create(Page page, String id, String type, JSONObject a, String inv) throws Exception {
        // Only tDatabase declares the "upgrade" callback, since that is the callback an open
        // answers with when the schema must be built.
        JSONArray callbacks = new JSONArray().put("success").put("failure");
        if ("tDatabase".equals(type)) {
            callbacks.put("upgrade");
        }
        // The message is built by hand because send() always declares just success and failure.
        JSONObject msg = new JSONObject().put("s", new JSONArray().put(page.contextId)).put("h", "sSQLite")
                .put("m", "createHandle").put("i", inv).put("c", callbacks)
                .put("a", new JSONObject().put("o", id).put("t", type).put("a", a));
        page.sendRaw(new JSONArray().put(msg).toString());
        // Returns the first reply; for a tDatabase that needs an upgrade, a second reply arrives
        // later under the same invoke id.
        return page.reply(inv);
    }

    static JSONObject db(String name, int version) throws Exception {
        return new JSONObject().put("name", name).put("version", version);
    }

    /**
     * Parameters are added in order, matching the ? placeholders from left to right.
     */
    static JSONObject sql(String query, Object... params) throws Exception {
        JSONArray p = new JSONArray();
        for (Object o : params) {
            p.put(o);
        }
        return new JSONObject().put("query", query).put("parameters", p);
    }

    /** Opens a new database: upgrade, then an upgrade transaction runs the statements and commits. */
    static void createDatabase(Page page, String id, JSONObject dbArgs, String... statements) throws Exception {
        // Invoke ids are derived from the handle id so several databases in one test do not
        // collide; for example, "alpha" uses "alpha-open", "alpha-up", "alpha-tx" and
        // "alpha-commit".
        JSONObject open = create(page, id, "tDatabase", dbArgs, id + "-open");
        assertEquals("upgrade", open.getString("c"));
        assertEquals(id, open.getJSONObject("a").getString("connectionId"));
        JSONObject tx = create(page, id + "-up", "tTransaction",
                new JSONObject().put("connectionId", id).put("type", "upgrade"), id + "-tx");
        assertEquals("success", tx.getString("c"));
        for (String s : statements) {
            // The invoke id is the handle id plus the statement text, so each distinct statement
            // gets its own.
            JSONObject r = page.call(id + "-up", "executeQuery", id + s, sql(s));
            assertEquals(r.toString(), "success", r.getString("c"));
        }
        assertEquals("success", page.call(id + "-up", "commit", id + "-commit", null).getString("c"));
        // This is the open's second reply, which arrives only after the upgrade commit.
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

        // Sent to db1 before the table exists; no reply comes before the commit, and after it the
        // insert has run with rowsAffected 1.
        page.send("db1", "executeQuery", "early", sql("INSERT INTO notes(body, n) VALUES(?, ?)", "first", 1));
        assertEquals("success", create(page, "up1", "tTransaction",
                new JSONObject().put("connectionId", "db1").put("type", "upgrade"), "tx").getString("c"));
        assertEquals("success", page.call("up1", "executeQuery", "ddl",
                sql("CREATE TABLE notes(body TEXT, n INTEGER)")).getString("c"));
        assertTrue(page.replies("early").isEmpty());
        // Until the commit, the open has only its "upgrade" reply.
        assertEquals(1, page.replies("open").size());

        assertEquals("success", page.call("up1", "commit", "commit", null).getString("c"));
        assertEquals("success", page.reply("open").getString("c"));
        assertEquals(1, page.reply("early").getJSONObject("a").getInt("rowsAffected"));

        JSONObject insert = page.call("db1", "executeQuery", "ins",
                sql("INSERT INTO notes(body, n) VALUES(?, ?)", "it's; DROP TABLE notes", 2));
        // The row id is 2 because the held early insert took row 1.
        assertEquals(2, insert.getJSONObject("a").getInt("insertedRowId"));
        JSONArray found = rows(page.call("db1", "executeQuery", "sel", sql("SELECT body FROM notes WHERE n = ?", 2)));
        assertEquals(1, found.length());
        assertEquals("it's; DROP TABLE notes", found.getJSONObject(0).getString("body"));

        // The same database at the same version opens at once, on a second connection and after
        // the first is destroyed.
        assertEquals("success", create(page, "db2", "tDatabase", db("notes", 1), "open2").getString("c"));
        // destroyHandle on sSQLite, with "o" naming the handle, closes that connection.
        assertEquals("success", page.call("sSQLite", "destroyHandle", "d1", new JSONObject().put("o", "db1")).getString("c"));
        assertEquals("success", page.call("sSQLite", "destroyHandle", "d2", new JSONObject().put("o", "db2")).getString("c"));
        assertEquals("success", create(page, "db3", "tDatabase", db("notes", 1), "open3").getString("c"));
        // Both inserted rows survive closing every connection and reopening.
        assertEquals(2, rows(page.call("db3", "executeQuery", "all", sql("SELECT * FROM notes"))).length());
    }

    @Test
    public void rolledBackUpgradeFailsTheOpenAndTheNextOpenUpgradesAgain() throws Exception {
        Page page = new Page();
        assertEquals("upgrade", create(page, "try1", "tDatabase", db("undone", 1), "open").getString("c"));
        // The transaction's creation reply is not checked here.
        create(page, "up", "tTransaction", new JSONObject().put("connectionId", "try1").put("type", "upgrade"), "tx");
        page.call("up", "executeQuery", "ddl", sql("CREATE TABLE t(v TEXT)"));
        // The rollback itself succeeds, but the pending open then fails with the message "upgrade
        // failure".
        assertEquals("success", page.call("up", "rollback", "rollback", null).getString("c"));
        JSONObject open = page.reply("open");
        assertEquals("failure", open.getString("c"));
        assertEquals("upgrade failure", open.getJSONObject("a").getString("message"));

        // The same name and version ask for an upgrade again (createDatabase asserts "upgrade"),
        // so the rolled-back upgrade left the version unrecorded. The table exists and is empty
        // afterwards.
        createDatabase(page, "try2", db("undone", 1), "CREATE TABLE t(v TEXT)");
        assertEquals(0, rows(page.call("try2", "executeQuery", "sel", sql("SELECT * FROM t"))).length());
    }

    @Test
    public void transactionCommitKeepsRowsAndRollbackOrCloseDropsThem() throws Exception {
        Page page = new Page();
        createDatabase(page, "ledger", db("ledger", 1), "CREATE TABLE t(v TEXT)");

        // A tTransaction without a "type" is an ordinary transaction on the connection.
        create(page, "keep", "tTransaction", new JSONObject().put("connectionId", "ledger"), "keep");
        page.call("keep", "executeQuery", "k1", sql("INSERT INTO t(v) VALUES(?)", "kept"));
        assertEquals("success", page.call("keep", "commit", "k2", null).getString("c"));

        create(page, "drop", "tTransaction", new JSONObject().put("connectionId", "ledger"), "drop");
        page.call("drop", "executeQuery", "d1", sql("INSERT INTO t(v) VALUES(?)", "dropped"));
        // Inside the open transaction, its own uncommitted row is visible, giving two rows: "kept"
        // and "dropped".
        assertEquals(2, rows(page.call("drop", "executeQuery", "d2", sql("SELECT v FROM t"))).length());
        assertEquals("success", page.call("drop", "rollback", "d3", null).getString("c"));

        // A transaction closed without commit or rollback rolls back and lets the connection go on.
        create(page, "unsaved", "tTransaction", new JSONObject().put("connectionId", "ledger"), "unsaved");
        page.call("unsaved", "executeQuery", "u1", sql("INSERT INTO t(v) VALUES(?)", "unsaved"));
        // Destroying the uncommitted transaction handle counts as a rollback.
        assertEquals("success", page.call("sSQLite", "destroyHandle", "u2", new JSONObject().put("o", "unsaved")).getString("c"));

        JSONArray left = rows(page.call("ledger", "executeQuery", "all", sql("SELECT v FROM t")));
        assertEquals(1, left.length());
        assertEquals("kept", left.getJSONObject(0).getString("v"));
        // Reopening at the stored version succeeds at once, with no upgrade.
        assertEquals("success", create(page, "ledger2", "tDatabase", db("ledger", 1), "again").getString("c"));
    }

    @Test
    public void resultSetGivesTheStoredValuesInOrder() throws Exception {
        Page page = new Page();
        createDatabase(page, "market", db("market", 1), "CREATE TABLE item(name TEXT, qty INTEGER, price REAL)");
        for (int i = 1; i <= 3; i++) {
            // Inserts the rows (item1, 1, 1.25), (item2, 2, 2.25) and (item3, 3, 3.25).
            page.call("market", "executeQuery", "ins" + i,
                    sql("INSERT INTO item VALUES(?, ?, ?)", "item" + i, i, i + 0.25));
        }
        // A tResultSet takes the sql arguments plus a connectionId; its reply echoes the handle id
        // as resultSetId.
        JSONObject rs = create(page, "rs", "tResultSet", sql("SELECT * FROM item WHERE qty > ? ORDER BY qty", 0)
                .put("connectionId", "market"), "rs");
        assertEquals("rs", rs.getJSONObject("a").getString("resultSetId"));
        assertEquals(3, page.call("rs", "getColumnCount", "cc", null).getJSONObject("a").getInt("count"));

        // next returns the current row in a one-element "result" array and a "done" flag. After
        // this call the cursor is on item1, which the column getters below read.
        JSONObject next = page.call("rs", "next", "n1", null).getJSONObject("a");
        assertEquals("item1", next.getJSONArray("result").getJSONObject(0).getString("name"));
        assertFalse(next.getBoolean("done"));
        // The expected codes for the TEXT, INTEGER and REAL columns match Android Cursor's field
        // type constants for string, integer and float.
        int[] types = {3, 1, 2};
        for (int i = 0; i < 3; i++) {
            JSONObject index = new JSONObject().put("index", i);
            assertEquals(types[i], page.call("rs", "getColumnType", "t" + i, index).getJSONObject("a").getInt("type"));
        }
        assertEquals("item1", value(page, "getColumnAsText", 0, "v1").getString("value"));
        assertEquals(1, value(page, "getColumnAsInteger", 1, "v2").getInt("value"));
        assertEquals(1.25, value(page, "getColumnAsDouble", 2, "v3").getDouble("value"), 0);

        // skip with count 1 moves from item1 to item2, and done stays false.
        assertFalse(page.call("rs", "skip", "s1", new JSONObject().put("count", 1)).getJSONObject("a").getBoolean("done"));
        assertEquals("item2", value(page, "getColumnAsText", 0, "v4").getString("value"));
        // item3 is the last row, so this next sets done to true but still leaves the cursor on
        // item3, whose price reads 3.25.
        next = page.call("rs", "next", "n2", null).getJSONObject("a");
        assertEquals(3, next.getJSONArray("result").getJSONObject(0).getInt("qty"));
        assertTrue(next.getBoolean("done"));
        assertEquals(3.25, value(page, "getColumnAsDouble", 2, "v5").getDouble("value"), 0);

        // A next past the last row gives an empty result with done set to true.
        next = page.call("rs", "next", "n3", null).getJSONObject("a");
        assertEquals(0, next.getJSONArray("result").length());
        assertTrue(next.getBoolean("done"));
    }

    /**
     * Reads one column of the current row of the "rs" handle, requiring success.
     */
    static JSONObject value(Page page, String method, int index, String inv) throws Exception {
        JSONObject reply = page.call("rs", method, inv, new JSONObject().put("index", index));
        assertEquals(reply.toString(), "success", reply.getString("c"));
        return reply.getJSONObject("a");
    }

    @Test
    public void listsAndDeletesThePagesDatabases() throws Exception {
        Page page = new Page();
        createDatabase(page, "alpha", db("alpha", 1), "CREATE TABLE a(x)");
        createDatabase(page, "beta", db("beta", 1), "CREATE TABLE b(x)");
        // The "location" argument puts this database on the card; the listing reports
        // InternalFlash for the others.
        createDatabase(page, "card", db("card", 1).put("location", "SDCard"), "CREATE TABLE c(x)");
        // Closing alpha's connection keeps its file, so alpha is still listed.
        page.call("sSQLite", "destroyHandle", "x", new JSONObject().put("o", "alpha"));

        JSONObject list = page.call("sSQLite", "listDatabases", "l1", null).getJSONObject("a");
        JSONArray names = list.getJSONArray("databases");
        for (int i = 0; i < names.length(); i++) {
            // "locations" runs parallel to "databases", one entry per name.
            String where = names.getString(i).equals("card") ? "SDCard" : "InternalFlash";
            assertEquals(where, list.getJSONArray("locations").getString(i));
        }
        assertTrue(names.toString().contains("\"alpha\"") && names.toString().contains("\"beta\"")
                && names.toString().contains("\"card\""));

        // Internal databases are files in this folder, named after the database.
        File folder = Page.app().getDatabasePath("yahoo.com");
        assertTrue(new File(folder, "alpha").exists());
        JSONObject delete = new JSONObject().put("databases", new JSONArray().put("alpha"));
        assertEquals("success", page.call("sSQLite", "deleteDatabases", "del", delete).getString("c"));
        assertFalse(new File(folder, "alpha").exists());
        assertTrue(new File(folder, "beta").exists());
        // Deleting the card database passes its location alongside the name.
        JSONObject onCard = new JSONObject().put("databases", new JSONArray().put("card"))
                .put("locations", new JSONArray().put("SDCard"));
        assertEquals("success", page.call("sSQLite", "deleteDatabases", "del1", onCard).getString("c"));
        list = page.call("sSQLite", "listDatabases", "l2", null).getJSONObject("a");
        names = list.getJSONArray("databases");
        assertTrue(names.toString().contains("\"beta\""));
        assertFalse(names.toString().contains("\"alpha\"") || names.toString().contains("\"card\""));

        // Deleting alpha a second time fails, with the domain "sSQLite".
        JSONObject again = page.call("sSQLite", "deleteDatabases", "del2", delete);
        assertEquals("failure", again.getString("c"));
        assertEquals("sSQLite", again.getJSONObject("a").getString("domain"));
    }

    @Test
    public void badStatementsFailWithTheSqlErrorAndTheConnectionGoesOn() throws Exception {
        Page page = new Page();
        createDatabase(page, "bad", db("bad", 1), "CREATE TABLE t(v TEXT)");
        // A syntax error, a missing table in a read, a missing table in an insert, a duplicate
        // table and an unknown column; each must fail with "query failure".
        String[] bad = {"SELEC * FROM t", "SELECT * FROM missing", "INSERT INTO missing VALUES(1)",
                "CREATE TABLE t(v TEXT)", "UPDATE t SET nope = 1"};
        for (int i = 0; i < bad.length; i++) {
            JSONObject reply = page.call("bad", "executeQuery", "b" + i, sql(bad[i]));
            assertEquals(bad[i], "failure", reply.getString("c"));
            assertEquals("sSQLite", reply.getJSONObject("a").getString("domain"));
            assertEquals("query failure", reply.getJSONObject("a").getString("message"));
        }
        // A bad column makes the result set fail when it is created.
        JSONObject cursor = create(page, "rs-bad", "tResultSet", sql("SELECT nope FROM t").put("connectionId", "bad"), "c");
        assertEquals("failure", cursor.getString("c"));
        assertEquals("sSQLite", cursor.getJSONObject("a").getString("domain"));

        // After all the failures the connection still runs queries.
        assertEquals(1, page.call("bad", "executeQuery", "ok", sql("INSERT INTO t VALUES(?)", "x"))
                .getJSONObject("a").getInt("rowsAffected"));
    }
}
