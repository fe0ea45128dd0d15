/*
 * Runs the sLogin service end to end against a local LoginServer started for user ann, with the
 * app's saved sLogin settings file pointed at that server. A page subscribes to two watch calls,
 * ui and ses. Each step reads the next callback names from those streams in order, so the tests
 * pin the exact state sequence for sign-in, wrong password, logout, cancel, cookie refresh and
 * expiry. Stored settings and CookieManager are checked for what sign-in saves and what logout
 * removes.
 */
package com.yahoo.platform.mobile.crt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.yahoo.platform.mobile.crt.stubs.LoginServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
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
    /**
     * Started by settings and stopped after each test; startSaved stops it early and nulls it so
     * the after hook skips it.
     */
    private LoginServer server;
    /**
     * Base URL of the running server, also the URL whose cookies the tests read.
     */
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
        // The server is built with the user, the password and the two validity periods that
        // settings receives.
        server = new LoginServer("ann", "secret", cookieValidFor, tokenValidFor);
        // Port 0 asks for a free port; start returns the URL the app is pointed at.
        url = server.start(0);
        // A saved settings object is extended in place with the server URL.
        JSONObject cfg = saved == null ? new JSONObject() : saved;
        cfg.put("server", url);
        File dir = new File(Page.app().getFilesDir(), "keyvalue");
        dir.mkdirs();
        // Every test writes this before startWatching creates the page and starts sLogin.
        Files.write(new File(dir, "com.yahoo.sLogin.json").toPath(), cfg.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Waits until the app's stored sLogin settings have (or lack) the saved user, and returns them. */
    private JSONObject stored(boolean withUser) throws Exception {
        File f = new File(Page.app().getFilesDir(), "keyvalue/com.yahoo.sLogin.json");
        JSONObject[] read = new JSONObject[1];
        // Polls until the file parses and has loggedInUserInfo exactly when withUser is set; the
        // one-slot array carries the parsed object out of the lambda.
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
            // Each reply call takes the next reply for the id, so callers must name every callback
            // in the order it arrives or later expects fall out of step.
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
        // watchSession reports idle at once, before start is called.
        expect("ses", "idle");
        // Start gives the watchers their first real states: cancel and loggedOut with no saved
        // user, loggedIn on both with one.
        assertEquals("success", page.call(LOGIN, "start", "st", null).getString("c"));
    }

    /** Sends a watch call asking for the callbacks the IDL names for it. */
    private void watch(String method, String id, String... callbacks) throws Exception {
        JSONObject msg = new JSONObject().put("s", new JSONArray().put(page.contextId)).put("h", LOGIN)
                .put("m", method).put("i", id).put("a", new JSONObject()).put("c", new JSONArray(callbacks));
        page.sendRaw(new JSONArray().put(msg).toString());
    }

    private void signIn(String password) throws Exception {
        // The invoke ids carry the password, so sign-ins with different passwords use distinct
        // ids.
        assertEquals("success", page.call(LOGIN, "beginLogin", "b" + password,
                new JSONObject().put("type", "nativeYahoo")).getString("c"));
        expect("ui", "requireUserNameAndPassword");
        expect("ses", "acquiringPassword");
        assertEquals("success", page.call(LOGIN, "setUserNameAndPassword", "p" + password,
                new JSONObject().put("user", "ann").put("password", password)).getString("c"));
        expect("ui", "loggingIn");
        // Stops at acquiringToken, because what follows depends on the password and callers read
        // the rest.
        expect("ses", "acquiringToken");
    }

    /** From a start with no saved user, signs ann in with the right password. */
    private void signedIn() throws Exception {
        startWatching();
        expect("ui", "cancel");
        expect("ses", "loggedOut");
        signIn("secret");
        // loggingIn comes a second time on ui after the one signIn already read.
        expect("ui", "loggingIn", "loggedIn");
        expect("ses", "acquiringCookies", "loggedIn");
    }

    /** Starts with a saved user as a previous run left it, the stand-in's port closed. */
    private void startSaved() throws Exception {
        settings(3600, 86400, savedUser());
        // Stopping the server shows that the saved user is restored without the network; nulling
        // it keeps stopServer from stopping it again.
        server.stop();
        server = null;
        startWatching();
        assertEquals("ann", expect("ui", "loggedIn").getJSONObject("a").getString("user"));
        assertEquals("ann", expect("ses", "loggedIn").getJSONObject("a").getString("user"));
    }

    @Test
    public void startWithASavedUserIsLoggedInWithoutTheNetwork() throws Exception {
        startSaved();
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
        // Only the native type is accepted; the web type is refused with code 2, and the next
        // expects show the watchers did not move.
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
        // The stored settings hold the user and cookies but not the password text.
        assertFalse(saved.toString().contains("secret"));
        String cookies = CookieManager.getInstance().getCookie(url);
        // The cookie manager holds both cookies for the server URL: the stored Y cookie as it is,
        // and one starting T=.
        assertTrue(cookies, cookies.contains(account.getString("ycookie")) && cookies.contains("T="));
    }

    @Test
    public void wrongPasswordIsAnAuthErrorThenAsksAgain() throws Exception {
        settings(3600, 86400, null);
        startWatching();
        expect("ui", "cancel");
        expect("ses", "loggedOut");
        signIn("wrong");
        // The server's WRONG_PASSWORD code reaches the ui watcher in the authError arguments, and
        // then the flow asks for credentials again.
        assertEquals(LoginServer.WRONG_PASSWORD, expect("ui", "authError").getJSONObject("a").getInt("code"));
        expect("ses", "authError");
        expect("ui", "requireUserNameAndPassword");
        expect("ses", "acquiringPassword");
    }

    @Test
    public void logoutClearsTheUserAndCookiesAndCancelLogsOut() throws Exception {
        settings(3600, 86400, null);
        signedIn();
        // Waits for the save so the logout below has a stored user to clear.
        stored(true);
        assertEquals("success", page.call(LOGIN, "logout", "out", null).getString("c"));
        expect("ses", "loggedOut");
        // Logout removes both the user info and the account entry keyed by user and provider.
        assertFalse(stored(false).has("ann:yahoo"));
        assertNull(CookieManager.getInstance().getCookie(url));

        assertEquals("success", page.call(LOGIN, "beginLogin", "again",
                new JSONObject().put("type", "nativeYahoo")).getString("c"));
        expect("ui", "requireUserNameAndPassword");
        expect("ses", "acquiringPassword");
        // Cancelling mid sign-in ends the way a start with no user does: cancel on ui and
        // loggedOut on ses.
        assertEquals("success", page.call(LOGIN, "cancel", "cancel", null).getString("c"));
        expect("ui", "cancel");
        expect("ses", "loggedOut");
    }

    @Test
    public void cookiesAreRefreshedUntilTheServerCallsThemExpired() throws Exception {
        settings(1, 2, null); // cookies valid for 1 s, a token accepted for 2 s
        signedIn();
        // Each poll moves the main looper clock on by one second so the short validity periods run
        // out; the loop ends once the latest ses reply is cookiesExpired.
        Page.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the device clock moves on
            List<JSONObject> all = page.replies("ses");
            return all.get(all.size() - 1).getString("c").equals("cookiesExpired");
        });
        // Reading on from where signedIn stopped shows that the first cookie lapse ended in a
        // refresh and loggedIn before cookiesExpired came.
        expect("ses", "refreshingCookies", "loggedIn");
        List<JSONObject> all = page.replies("ses");
        // The state just before cookiesExpired was a refresh attempt.
        assertEquals("refreshingCookies", all.get(all.size() - 2).getString("c"));
    }

    @Test
    public void logoutUrlInAPageWithoutContextDefendsCookiesWhileSignedIn() throws Exception {
        startSaved();
        // Adds a second web view to the same parent through the activity; it is the last child,
        // and no page context is set up for it.
        ViewGroup root = (ViewGroup) page.webView.getParent();
        page.activity.createRTWebView(root, new ViewGroup.LayoutParams(1, 1), "about:blank");
        WebView other = (WebView) root.getChildAt(root.getChildCount() - 1);
        ShadowWebView shadow = Shadow.extract(other);
        String logout = "http://login.example/w/login/logout";
        // A true return means the web view is told not to load the logout URL while a user is
        // signed in.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(other, logout));
        expect("ses", "defendedCookies");

        page.call(LOGIN, "logout", "out", null);
        expect("ses", "loggedOut");
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(other, logout));
    }

    @Test
    public void webLoginAndTokenSignInAreUnsupported() throws Exception {
        page = new Page();
        // The watch asks only for failure, which is how the unsupported web login answers.
        watch("watchWebLogin", "web", "failure");
        JSONObject web = page.reply("web");
        JSONObject token = page.call(LOGIN, "setUserNameAndToken", "tok",
                new JSONObject().put("user", "ann").put("token", "t"));
        // Both refusals carry domain sLogin and code 2, the same code the web beginLogin got.
        for (JSONObject r : new JSONObject[] {web, token}) {
            assertEquals(r.toString(), "failure", r.getString("c"));
            assertEquals(LOGIN, r.getJSONObject("a").getString("domain"));
            assertEquals(2, r.getJSONObject("a").getInt("code"));
        }
    }
}
