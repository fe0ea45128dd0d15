package com.yahoo.platform.mobile.crt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;

import com.yahoo.platform.mobile.crt.app.RTApplication;
import com.yahoo.platform.mobile.crt.stubs.PackageUpdateServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebViewShadow.class, PackageServiceTest.Assets.class}, application = PackageServiceTest.App.class)
public class PackageServiceTest {
    static final String ORANGE = "crt://yahoo.com/orange/index.html";

    /**
     * Plays the device's asset listing: AssetManager.list gives the names directly in a folder
     * (Robolectric's gives every file path below it).
     */
    @Implements(value = AssetManager.class, isInAndroidSdk = false)
    public static class Assets extends ShadowArscAssetManager14 {
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            LinkedHashSet<String> names = new LinkedHashSet<String>();
            for (String entry : ShadowArscAssetManager10.nativeList(ptr, path)) {
                names.add(entry.split("/")[0]);
            }
            return names.toArray(new String[0]);
        }
    }

    /**
     * The app as a previous run left it: the update server stand-in runs on a free port with the
     * asset packages in its folder, and the sPackage settings override in the app's files points
     * at it, polling every second.
     */
    public static class App extends RTApplication {
        static PackageUpdateServer sServer;
        static File sFolder;

        @Override
        public void onCreate() {
            try {
                ShadowLog.stream = System.out;
                sFolder = Files.createTempDirectory("packages").toFile();
                writePackage("orange", "application", "1.0.0", "index.html", "old orange");
                sServer = new PackageUpdateServer(sFolder);
                String host = "http://127.0.0.1:" + sServer.start(0);
                JSONObject cfg = new JSONObject();
                cfg.put("query_request", prod(host + "/query?snapshot=%s&tag=%s&version=%s"));
                cfg.put("fast_update_request", prod(host + "/fast_update?snapshot=%s&tag=%s&version=%s&required=%s&hash=%s"));
                cfg.put("update_request", prod(host + "/update?snapshot=%s&tag=%s&version=%s"));
                cfg.put("package_storage_server", prod(host));
                cfg.put("updateQueryIntervalSeconds", prod(1));
                File dir = new File(getFilesDir(), "keyvalue");
                dir.mkdirs();
                Files.write(new File(dir, "com.yahoo.sPackage.json").toPath(), cfg.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            super.onCreate();
        }

        private static JSONObject prod(Object value) throws Exception {
            return new JSONObject().put("prod", value);
        }
    }

    /** Puts a package into the server's folder: package.json and one file. */
    static void writePackage(String name, String type, String version, String file, String text) throws Exception {
        File dir = new File(App.sFolder, name);
        dir.mkdirs();
        JSONObject json = new JSONObject().put("name", name).put("type", type).put("version", version);
        Files.write(new File(dir, "package.json").toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, file).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String body(WebResourceResponse rsp) throws Exception {
        return rsp == null || rsp.getData() == null ? null : StartTest.read(rsp.getData());
    }

    /** Waits as Page.waitFor does while the device clock runs, so the idle timer fires. */
    static void waitFor(Page.Condition condition) throws Exception {
        Page.waitFor(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            return condition.holds();
        });
    }

    @After
    public void stopServer() {
        App.sServer.stop();
    }

    @Test
    public void updateCycleBringsTheServersPackagesToThePage() throws Exception {
        Page page = new Page();
        assertTrue(body(page.fetch(ORANGE)).contains("CRT start page"));
        writePackage("orange", "application", "1.0.1", "index.html", "new orange");
        waitFor(() -> "new orange".equals(body(page.fetch(ORANGE))));
    }
}
