package com.yahoo.platform.mobile.crt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.yahoo.platform.mobile.crt.app.RTWebView;
import com.yahoo.platform.mobile.crt.stubs.LoginServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class LoginTest {
    private static final String LOGIN = "sLogin";
    private LoginServer server;
    private String url;
    private Page page;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the stand-in and writes the app's sLogin settings override, as a previous run would have. */
    private void settings(long cookieValidFor, long tokenValidFor, JSONObject saved) throws Exception {
        server = new LoginServer("ann", "secret", cookieValidFor, tokenValidFor);
        url = server.start(0);
        JSONObject cfg = saved == null ? new JSONObject() : saved;
        cfg.put("server", url);
        File dir = new File(Page.app().getFilesDir(), "keyvalue");
        dir.mkdirs();
        Files.write(new File(dir, "com.yahoo.sLogin.json").toPath(), cfg.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Waits until the app's stored sLogin settings have (or lack) the saved user, and returns them. */
    private JSONObject stored(boolean withUser) throws Exception {
        File f = new File(Page.app().getFilesDir(), "keyvalue/com.yahoo.sLogin.json");
        JSONObject[] read = new JSONObject[1];
        Page.waitFor(() -> {
            try {
                read[0] = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                return false; // being written
            }
            return read[0].has("loggedInUserInfo") == withUser;
        });
        return read[0];
    }

    /** Reads the next replies of an invoke id and checks their callback names, in order; returns the last. */
    private JSONObject expect(String id, String... names) throws Exception {
        JSONObject r = null;
        for (String name : names) {
            r = page.reply(id);
            assertEquals(id + " " + r, name, r.getString("c"));
        }
        return r;
    }

    /** New page watching the native sign-in ("ui") and the session ("ses"), then started. */
    private void startWatching() throws Exception {
        page = new Page();
        watch("watchNativeYahooLogin", "ui", "requireUserNameAndPassword", "loggingIn", "authError", "loggedIn", "cancel");
        watch("watchSession", "ses", "idle", "loggedOut", "acquiringPassword", "authError", "acquiringToken",
                "acquiringCookies", "refreshingCookies", "loggedIn", "cookiesExpired", "defendedCookies");
        expect("ses", "idle");
        assertEquals("success", page.call(LOGIN, "start", "st", null).getString("c"));
    }

    /** Sends a watch call asking for the callbacks the IDL names for it. */
    private void watch(String method, String id, String... callbacks) throws Exception {
        JSONObject msg = new JSONObject().put("s", new JSONArray().put(page.contextId)).put("h", LOGIN)
                .put("m", method).put("i", id).put("a", new JSONObject()).put("c", new JSONArray(callbacks));
        page.sendRaw(new JSONArray().put(msg).toString());
    }

    private void signIn(String password) throws Exception {
        assertEquals("success", page.call(LOGIN, "beginLogin", "b" + password,
                new JSONObject().put("type", "nativeYahoo")).getString("c"));
        expect("ui", "requireUserNameAndPassword");
        expect("ses", "acquiringPassword");
        assertEquals("success", page.call(LOGIN, "setUserNameAndPassword", "p" + password,
                new JSONObject().put("user", "ann").put("password", password)).getString("c"));
        expect("ui", "loggingIn");
        expect("ses", "acquiringToken");
    }

    @Test
    public void startWithASavedUserIsLoggedInWithoutTheNetwork() throws Exception {
        settings(3600, 86400, savedUser());
        server.stop();
        server = null;
        startWatching();
        assertEquals("ann", expect("ui", "loggedIn").getJSONObject("a").getString("user"));
        assertEquals("ann", expect("ses", "loggedIn").getJSONObject("a").getString("user"));
    }

    private static JSONObject savedUser() throws Exception {
        return new JSONObject()
                .put("loggedInUserInfo", new JSONObject().put("user", "ann").put("provider", "yahoo"))
                .put("ann:yahoo", new JSONObject().put("token", "tk").put("ycookie", "Y=1").put("tcookie", "T=1")
                        .put("cookievalidfor", 3600000L).put("timecookiesobtained", System.currentTimeMillis()));
    }

    @Test
    public void nativeSignInFromLoggedOutSavesTheUserAndSetsCookies() throws Exception {
        settings(3600, 86400, null);
        startWatching();
        expect("ui", "cancel");
        expect("ses", "loggedOut");
        JSONObject refused = page.call(LOGIN, "beginLogin", "web", new JSONObject().put("type", "web"));
        assertEquals("failure", refused.getString("c"));
        assertEquals(2, refused.getJSONObject("a").getInt("code"));

        signIn("secret");
        expect("ui", "loggingIn");
        expect("ses", "acquiringCookies");
        assertEquals("ann", expect("ui", "loggedIn").getJSONObject("a").getString("user"));
        assertEquals("ann", expect("ses", "loggedIn").getJSONObject("a").getString("user"));

        JSONObject saved = stored(true);
        assertEquals("ann", saved.getJSONObject("loggedInUserInfo").getString("user"));
        JSONObject account = saved.getJSONObject("ann:yahoo");
        assertTrue(account.getString("ycookie").startsWith("Y="));
        assertFalse(saved.toString().contains("secret"));
        String cookies = CookieManager.getInstance().getCookie(url);
        assertTrue(cookies, cookies.contains(account.getString("ycookie")) && cookies.contains("T="));
    }
}
