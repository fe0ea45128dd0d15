/*
 * Exercises the sPackage service against two PackageUpdateServer instances, prod and qa, each
 * serving a temp folder that starts with the orange application at 1.0.0. The App subclass writes
 * the sPackage settings override into the files dir before RTApplication starts, so every request
 * goes to those servers and prod is queried every second. Tests change a server folder with put,
 * then poll with the clock advancing until a page fetches the new content over crt URLs or the
 * watchUpdateState replies reach a state. After each test the servers stop, and the app is waited
 * into idle with an empty dispatcher list.
 */
package com.yahoo.platform.mobile.crt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import com.yahoo.platform.mobile.crt.app.RTApplication;
import com.yahoo.platform.mobile.crt.dispatch.RTDispatcher;
import com.yahoo.platform.mobile.crt.stubs.PackageUpdateServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class, application = PackageServiceTest.App.class)
public class PackageServiceTest {
    /**
     * Start page of the orange package; fetching it shows which version is applied.
     */
    static final String ORANGE = "crt://yahoo.com/orange/index.html";

    /**
     * The app as a previous run left it: the sPackage settings override in the app's files points
     * "prod" at an update server stand-in and "qa" at a second one, each on a free port, serving a
     * folder that starts with the asset packages; the query runs every second.
     */
    public static class App extends RTApplication {
        /**
         * Static so that tests can change the folders and stop the servers this application set
         * up.
         */
        static PackageUpdateServer sServer;
        static PackageUpdateServer sQaServer;
        static File sFolder;
        static File sQaFolder;

        @Override
        public void onCreate() {
            try {
                // Both folders start with the same orange 1.0.0, so neither server has anything
                // newer until a test puts one.
                sFolder = Files.createTempDirectory("packages").toFile();
                sQaFolder = Files.createTempDirectory("qa").toFile();
                put(sFolder, "orange", "application", "1.0.0", "index.html", "<p>CRT start page</p>");
                put(sQaFolder, "orange", "application", "1.0.0", "index.html", "<p>CRT start page</p>");
                sServer = new PackageUpdateServer(sFolder);
                sQaServer = new PackageUpdateServer(sQaFolder);
                // Port 0 takes a free port; start returns the chosen port, which is joined to the
                // loopback address.
                String prod = "http://127.0.0.1:" + sServer.start(0);
                String qa = "http://127.0.0.1:" + sQaServer.start(0);
                JSONObject cfg = new JSONObject();
                // Each request entry maps an environment to a URL template whose %s slots the
                // service fills.
                cfg.put("query_request", env(prod, qa, "/query?snapshot=%s&tag=%s&version=%s"));
                cfg.put("fast_update_request", env(prod, qa, "/fast_update?snapshot=%s&tag=%s&version=%s&required=%s&hash=%s"));
                cfg.put("update_request", env(prod, qa, "/update?snapshot=%s&tag=%s&version=%s"));
                // Packages are fetched from the server root, so the path is empty.
                cfg.put("package_storage_server", env(prod, qa, ""));
                // Query interval in seconds, set for prod only; one second lets the waits below
                // see update cycles quickly.
                cfg.put("updateQueryIntervalSeconds", new JSONObject().put("prod", 1));
                File dir = new File(getFilesDir(), "keyvalue");
                dir.mkdirs();
                // Written before super.onCreate, so the runtime starts with these settings on
                // disk.
                Files.write(new File(dir, "com.yahoo.sPackage.json").toPath(), cfg.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A setup failure stops the application start instead of letting tests run on
                // other settings.
                throw new RuntimeException(e);
            }
            super.onCreate();
        }

        private static JSONObject env(String prod, String qa, String path) throws Exception {
            return new JSONObject().put("prod", prod + path).put("qa", qa + path);
        }
    }

    /** Puts a package into a server's folder: its package.json and files (path, text, ...). */
    static void put(File folder, String name, String type, String version, String... files) throws Exception {
        // The files argument is path and text in pairs, for example "index.html", "new orange";
        // writing into an existing folder overwrites matching files and leaves the rest.
        File dir = new File(folder, name);
        JSONObject json = new JSONObject().put("name", name).put("type", type).put("version", version);
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(dir, files[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        // package.json is written after the files, with the new version that the server will
        // offer.
        Files.write(new File(dir, "package.json").toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String body(WebResourceResponse rsp) throws Exception {
        // A missing response and one without data both read as null, which the tests treat as not
        // served.
        return rsp == null || rsp.getData() == null ? null : StartTest.read(rsp.getData());
    }

    /** Waits as Page.waitFor does while the device clock runs, so the idle timer fires. */
    static void waitFor(Page.Condition condition) throws Exception {
        // Each poll moves the system clock on by 100 ms, so ten polls pass one update interval.
        Page.waitFor(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            return condition.holds();
        });
    }

    /**
     * Robolectric clears the loopers' queues after each test, the runtime's dispatcher included,
     * and every page context shares one domain of it: with the servers down, the app is let come
     * to rest in idle, so no task is cut halfway and the next test's contexts still run.
     */
    @After
    public void stopServersAndLetTheAppRest() throws Exception {
        App.sServer.stop();
        App.sQaServer.stop();
        // The dispatcher's private list of running tasks is read through reflection; the wait
        // needs both the idle state and an empty list.
        Field executing = RTDispatcher.class.getDeclaredField("mExecutingList");
        executing.setAccessible(true);
        Page.waitFor(() -> "idle".equals(Page.app().getRTPackageService().getStateWatcherStatus().mResultValue
                .optString("state")) && ((List<?>) executing.get(RTObject.sDispatcher)).isEmpty());
    }

    /** The "state" of every status the page got for an invoke id, in order. */
    static List<String> states(Page page, String invokeId) {
        List<String> states = new ArrayList<String>();
        for (JSONObject reply : page.replies(invokeId)) {
            states.add(reply.optJSONObject("a").optString("state"));
        }
        return states;
    }

    static JSONObject args(String key, Object value) throws Exception {
        return new JSONObject().put(key, value);
    }

    /**
     * Keeps queryPackages invoke ids distinct; being static, it keeps counting across tests.
     */
    static int next;

    /** The package rows queryPackages gives for a filter. */
    static String query(Page page, JSONObject filter) throws Exception {
        JSONObject reply = page.call("sPackage", "queryPackages", "q" + next++, filter);
        assertEquals("success", reply.getString("c"));
        return reply.getJSONObject("a").getJSONArray("packages").toString();
    }

    @Test
    public void updateCycleBringsTheServersPackagesToThePage() throws Exception {
        Page page = new Page();
        assertTrue(body(page.fetch(ORANGE)).contains("CRT start page"));
        page.send("sPackage", "watchUpdateState", "w", null);
        put(App.sFolder, "orange", "application", "1.0.1", "index.html", "new orange");
        // spare is on the server but not subscribed, so it must not reach the device.
        put(App.sFolder, "spare", "library", "2.0.0", "spare.js", "not subscribed");
        waitFor(() -> "new orange".equals(body(page.fetch(ORANGE))));
        // Applying the update reloads the page once.
        waitFor(() -> page.shadow.getReloadInvocations() == 1);
        // containsAll rather than equality, because the replies also hold other states such as
        // idle.
        assertTrue(states(page, "w").containsAll(Arrays.asList("query", "started", "updating", "apply", "completed")));
        assertNull(body(page.fetch("crt://yahoo.com/spare/spare.js")));

        // The server knows the app's packages now (by the md5 of its list): a fast update serves.
        int first = page.replies("w").size();
        put(App.sFolder, "orange", "application", "1.0.2", "index.html", "newer orange");
        waitFor(() -> "newer orange".equals(body(page.fetch(ORANGE))));
        // Only the replies after the first cycle are checked.
        assertFalse(states(page, "w").subList(first, page.replies("w").size()).contains("error"));

        // A server that is down: the next query fails and the app stays on its packages, in idle.
        App.sServer.stop();
        int seen = page.replies("w").size();
        waitFor(() -> {
            List<String> later = states(page, "w").subList(seen, page.replies("w").size());
            // An idle after the failed query, not just an earlier one, shows that the cycle
            // finished.
            return later.contains("query") && later.lastIndexOf("idle") > later.indexOf("query");
        });
        assertEquals("newer orange", body(page.fetch(ORANGE)));
    }

    @Test
    public void updateStateIsReportedToWatchersUntilCancelled() throws Exception {
        Page page = new Page();
        JSONObject state = page.call("sPackage", "getUpdateState", "g", null);
        assertEquals("success", state.getString("c"));
        assertEquals("idle", state.getJSONObject("a").getString("state"));
        page.send("sPackage", "watchUpdateState", "w", null);
        // The folder holds what the app has, under another tag: a fast update the server cannot
        // answer is reported as an error, and the general one has nothing to do.
        waitFor(() -> states(page, "w").size() >= 6);
        assertEquals(Arrays.asList("idle", "query", "started", "error", "failed", "idle"), states(page, "w").subList(0, 6));
        assertEquals("cannot_update", page.replies("w").get(3).getJSONObject("a").getJSONArray("error")
                .getJSONObject(0).getString("type"));
        // Cancelling by invoke id w stops its replies; its count is taken after the cancel and
        // must not grow while w2 gets three states.
        page.call("sPackage", "cancelMethod", "x", args("i", "w"));
        int seen = page.replies("w").size();
        page.send("sPackage", "watchUpdateState", "w2", null);
        waitFor(() -> states(page, "w2").size() >= 3);
        assertEquals(seen, page.replies("w").size());
    }

    @Test
    public void blockersHoldDownloadAndApplyAndTheIgnoringPageIsNotReloaded() throws Exception {
        Page page = new Page();
        // Three named holds: blockUpdates stops before the download, applyUpdatesBlocker stops
        // before apply, and ignoreApplyUpdatesReload keeps this page from reloading. Each hold is
        // lifted by cancelling its invoke id, b or a, not by its name.
        assertEquals("success", page.call("sPackage", "blockUpdates", "b", args("name", "b")).getString("c"));
        assertEquals("success", page.call("sPackage", "applyUpdatesBlocker", "a", args("name", "a")).getString("c"));
        assertEquals("success", page.call("sPackage", "ignoreApplyUpdatesReload", "r", args("name", "r")).getString("c"));
        page.send("sPackage", "watchUpdateState", "w", null);
        put(App.sFolder, "orange", "application", "1.0.1", "index.html", "new orange");
        waitFor(() -> states(page, "w").contains("blocked"));
        JSONObject blocked = page.replies("w").get(states(page, "w").indexOf("blocked")).getJSONObject("a");
        // blocked-state names the stage being held, and blockers lists the holds by the names
        // given.
        assertEquals("updating", blocked.getString("blocked-state"));
        assertEquals("[\"b\"]", blocked.getJSONArray("blockers").toString());
        JSONObject state = page.call("sPackage", "getUpdateState", "g", null);
        assertEquals("success", state.getString("c"));
        assertEquals("blocked", state.getJSONObject("a").getString("state"));
        assertEquals("updating", state.getJSONObject("a").getString("blocked-state"));
        File local = new File(Page.app().getFilesDir(), "packages/main/orange_0/index.html");
        File download = new File(Page.app().getFilesDir(), "downloaded_packages/orange");
        assertTrue(!download.exists() && !local.exists());

        // Lifting b lets the download go on; the cycle then blocks again, this time before apply.
        page.call("sPackage", "cancelMethod", "x1", args("i", "b"));
        waitFor(() -> states(page, "w").lastIndexOf("blocked") > states(page, "w").indexOf("blocked"));
        blocked = page.replies("w").get(states(page, "w").lastIndexOf("blocked")).getJSONObject("a");
        assertEquals("apply", blocked.getString("blocked-state"));
        // The package is laid out locally, but the page still gets the old content until apply.
        assertTrue(local.exists());
        assertTrue(body(page.fetch(ORANGE)).contains("CRT start page"));

        page.call("sPackage", "cancelMethod", "x2", args("i", "a"));
        waitFor(() -> "new orange".equals(body(page.fetch(ORANGE))));
        waitFor(() -> states(page, "w").contains("completed"));
        // The ignoring page got the new content without a reload.
        assertEquals(0, page.shadow.getReloadInvocations());
    }

    @Test
    public void subscribedPackagesAreFetchedAndListed() throws Exception {
        Page page = new Page();
        // Each row holds name, type and the subscribed and killed flags as 0 or 1.
        String orange = "{\"name\":\"orange\",\"type\":\"application\",\"subscribed\":1,\"killed\":0}";
        assertEquals("[" + orange + "]", query(page, new JSONObject()));
        put(App.sFolder, "spare", "library", "2.0.0", "spare.js", "spare");
        assertEquals("success", page.call("sPackage", "subscribe", "s1", args("name", "spare")).getString("c"));
        // A duplicate subscribe is refused rather than ignored.
        JSONObject again = page.call("sPackage", "subscribe", "s2", args("name", "spare"));
        assertEquals("failure", again.getString("c"));
        assertEquals(4, again.getJSONObject("a").getInt("code"));

        // Subscribing leads to a fetch, so spare becomes servable from its crt URL.
        waitFor(() -> "spare".equals(body(page.fetch("crt://yahoo.com/spare/spare.js"))));
        String spare = "{\"name\":\"spare\",\"type\":\"library\",\"subscribed\":1,\"killed\":0}";
        assertEquals("[" + spare + "]", query(page, args("type", "library")));
        // Unsubscribing keeps the row, with subscribed at 0, until the server withdraws the
        // package.
        assertEquals("success", page.call("sPackage", "unsubscribe", "u1", args("name", "spare")).getString("c"));
        assertEquals("[" + orange + "]", query(page, args("subscribed", true)));
        // Only a true subscribed or killed filters; no package is killed.
        assertEquals("[]", query(page, args("killed", true)));
        // With no filter applied, both orange and spare are listed.
        assertEquals(2, new JSONArray(query(page, args("subscribed", false))).length());
        assertEquals("[" + spare.replace("\"subscribed\":1", "\"subscribed\":0") + "]", query(page, args("name", "spare")));

        // The server withdraws it: the next update deletes it.
        new File(App.sFolder, "spare/package.json").delete();
        // Deleting package.json takes spare off the server, and the device then drops both its
        // files and its row.
        waitFor(() -> body(page.fetch("crt://yahoo.com/spare/spare.js")) == null);
        assertEquals("[]", query(page, args("name", "spare")));
    }

    @Test
    public void overriddenEnvironmentsSettingsWinUntilCancelled() throws Exception {
        Page page = new Page();
        // Test mode exposes hsPackageTest, whose overrideConfigEnv switches the service to the qa
        // URLs written at start.
        JSONObject enabled = page.call("sTest", "enableTest", "e", args("services", new JSONArray().put("sPackage")));
        assertEquals("success", enabled.getString("c"));
        put(App.sQaFolder, "orange", "application", "2.0.0", "index.html", "qa orange");
        JSONObject over = page.call("hsPackageTest", "overrideConfigEnv", "o", args("environment", "qa"));
        assertEquals("success", over.getString("c"));
        // Only one override at a time: a second is refused with code 10, and its detail names the
        // one in force.
        JSONObject second = page.call("hsPackageTest", "overrideConfigEnv", "o2", args("environment", "dev"));
        assertEquals("failure", second.getString("c"));
        assertEquals(10, second.getJSONObject("a").getInt("code"));
        assertEquals("qa", second.getJSONObject("a").getJSONObject("detail").getString("environment"));
        waitFor(() -> "qa orange".equals(body(page.fetch(ORANGE))));

        // Cancelling the override by invoke id o returns to prod, whose folder still has 1.0.0, so
        // the start page comes back.
        page.call("hsPackageTest", "cancelMethod", "x", args("i", "o"));
        waitFor(() -> "<p>CRT start page</p>".equals(body(page.fetch(ORANGE))));
    }

    @Test
    public void pageContentIsServedByPackageAndPathWithItsMimeType() throws Exception {
        Page page = new Page();
        // The query string does not change which file is served.
        WebResourceResponse index = page.fetch(ORANGE + "?v=1");
        assertEquals("text/html", index.getMimeType());
        assertTrue(body(index).contains("CRT start page"));
        // Mime types follow the extension: json gives text/json, js gives text/javascript, png
        // gives image/x-png, and a file with no extension gets none.
        assertEquals("text/json", page.fetch("crt://yahoo.com/orange/package.json").getMimeType());

        // These files sit in subfolders, and one of them has no extension.
        put(App.sFolder, "orange", "application", "1.0.1", "index.html", "new orange", "js/app.js", "var a;",
                "img/logo.png", "png", "NOTES", "notes");
        waitFor(() -> "new orange".equals(body(page.fetch(ORANGE))));
        WebResourceResponse js = page.fetch("crt://yahoo.com/orange/js/app.js");
        assertEquals("text/javascript", js.getMimeType());
        assertEquals("var a;", body(js));
        assertEquals("image/x-png", page.fetch("crt://yahoo.com/orange/img/logo.png").getMimeType());
        WebResourceResponse notes = page.fetch("crt://yahoo.com/orange/NOTES");
        assertNull(notes.getMimeType());
        assertEquals("notes", body(notes));

        // Paths that climb out with .., using forward or back slashes, are not served.
        assertNull(page.fetch("crt://yahoo.com/orange/js/../index.html"));
        assertNull(page.fetch("crt://yahoo.com/orange/js\\..\\index.html"));
    }
}
