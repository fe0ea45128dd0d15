package com.yahoo.platform.mobile.crt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import com.yahoo.platform.mobile.crt.app.RTLauncherActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class StartTest {

    @Test
    public void appStartsLoadsTheStartPageAndAnswersTheBridge() throws Exception {
        Page page = new Page();
        assertTrue(page.shadow.loadedUrls.contains(RTLauncherActivity.START_URL));
        assertFalse(page.contextId.isEmpty());

        WebResourceResponse start = page.fetch(RTLauncherActivity.START_URL);
        assertNotNull(start);
        assertEquals("text/html", start.getMimeType());
        assertTrue(read(start.getData()).contains("<html>"));

        page.sendRaw("[{\"s\":[\"" + page.contextId + "\"],\"h\":\"sDummy\",\"m\":\"add\",\"i\":\"1\","
                + "\"a\":{\"a\":1,\"b\":2},\"c\":[\"success\",\"failure\"]}]");
        JSONObject reply = page.reply("1");
        assertEquals("success", reply.getString("c"));
        assertEquals(3, reply.getJSONObject("a").getInt("r"));

        // The first launch imports the app's asset package.
        JSONObject packages = page.call("sPackage", "queryPackages", "2", new JSONObject());
        assertEquals(packages.toString(), "success", packages.getString("c"));
        assertEquals("orange", packages.getJSONObject("a").getJSONArray("packages").getJSONObject(0).getString("name"));
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
