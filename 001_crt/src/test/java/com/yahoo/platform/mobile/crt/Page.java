/*
 * Drives the launcher activity under Robolectric so a test can talk to the runtime the way a
 * loaded page does. The constructor starts the activity, waits for the kernel to reach the focused
 * state, fires the page-start callback by hand and asks the runtime for the page's context id,
 * which every later send() stamps as the message source. Messages go in through the
 * NativeBridgeDelegate object registered on the web view. Replies come back as javascript: URLs
 * that RecordingWebViewShadow records, and replies() parses them and filters them by invoke id.
 * reply() keeps a read cursor for each invoke id, so repeated calls return successive replies.
 * Every wait runs through waitFor, which idles the main looper until a condition holds.
 */
package com.yahoo.platform.mobile.crt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.yahoo.platform.mobile.crt.app.RTApplication;
import com.yahoo.platform.mobile.crt.app.RTLauncherActivity;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * Plays the page in the launcher activity's web view: it starts the app as the host does, loads the
 * start page, sends messages through NativeBridgeDelegate and reads back the sendResponses calls.
 */
public class Page {
    /**
     * The timeout for every waitFor loop, including the one inside each reply() call.
     */
    public static final long WAIT_MS = 10000;
    /**
     * The prefix of each loaded URL that carries replies; the JSON payload starts right after it.
     */
    private static final String RESPONSES = "javascript:YUI.Env._BridgeContext.delegate.sendResponses('";

    public final ActivityController<RTLauncherActivity> controller;
    public final RTLauncherActivity activity;
    public final WebView webView;
    public final RecordingWebViewShadow shadow;
    /**
     * Set once by the constructor from the getContextId reply, and sent as the "s" source of each
     * message from send().
     */
    public String contextId;

    public Page() throws Exception {
        // setup() carries the activity through its creation and resume steps before the views are
        // searched.
        controller = Robolectric.buildActivity(RTLauncherActivity.class).setup();
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The lookup expects the web view to be the first child of the first child of the content
        // view; if the layout nests it differently, this cast fails.
        webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        shadow = Shadow.extract(webView);
        // The kernel must be focused before the page starts; the extra idle after it drains work
        // the state change posted.
        waitFor(() -> kernel().getCurrentState() == RTKernel.RTState.kRTStateFocused);
        idle();
        // Robolectric's web view loads nothing, so the client's page-start callback is called
        // directly with the start URL.
        shadow.getWebViewClient().onPageStarted(webView, RTLauncherActivity.START_URL, null);
        // This message has no source, handle or arguments, only a method, the invoke id "ctx" and
        // a single success callback.
        sendRaw("[{\"m\":\"getContextId\",\"i\":\"ctx\",\"c\":[\"success\"]}]");
        // The context id is the "id" field of the first element of the reply's "a" array.
        contextId = reply("ctx").getJSONArray("a").getJSONObject(0).getString("id");
    }

    public static RTApplication app() {
        return (RTApplication) RuntimeEnvironment.getApplication();
    }

    public static RTKernel kernel() {
        return app().getEnvironment().getKernel();
    }

    /** Fetches a crt:// URL as the web view would, through its client. */
    public WebResourceResponse fetch(String url) {
        return shadow.getWebViewClient().shouldInterceptRequest(webView, url);
    }

    /** Sends one message from this page with its context as source. */
    public void send(String handle, String method, String invokeId, Object args) throws Exception {
        JSONObject msg = new JSONObject();
        msg.put("s", new JSONArray().put(contextId));
        msg.put("h", handle);
        msg.put("m", method);
        msg.put("i", invokeId);
        // A null args value becomes an empty object. Both callbacks are declared, and the reply's
        // "c" field names the one that fired.
        msg.put("a", args == null ? new JSONObject() : args);
        msg.put("c", new JSONArray().put("success").put("failure"));
        sendRaw(new JSONArray().put(msg).toString());
    }

    /** Sends a message and waits for the first reply to its invoke id. */
    public JSONObject call(String handle, String method, String invokeId, Object args) throws Exception {
        send(handle, method, invokeId, args);
        // For a fresh invoke id this is the first reply; a later reply() call with the same id
        // returns the next one.
        return reply(invokeId);
    }

    public void sendRaw(String json) throws Exception {
        // Without a registered bridge, the test fails here rather than with a null pointer at the
        // reflective call.
        Object bridge = shadow.getJavascriptInterface("NativeBridgeDelegate");
        assertNotNull(bridge);
        // Reflection reaches sendMessage without a compile-time type for the bridge, and
        // setAccessible lets the call through even if the bridge's class is not public.
        Method send = bridge.getClass().getMethod("sendMessage", String.class);
        send.setAccessible(true);
        send.invoke(bridge, json);
    }

    /** Waits for the next unread reply to the invoke id and returns it. */
    public JSONObject reply(String invokeId) throws Exception {
        // Example: the first reply("x") waits until one reply to "x" exists and returns index 0,
        // then the count becomes 1; the next call waits for two replies and returns index 1.
        waitFor(() -> replies(invokeId).size() > readCount(invokeId));
        List<JSONObject> all = replies(invokeId);
        // markRead returns the old count as the index, then stores the count plus one.
        return all.get(markRead(invokeId));
    }

    /**
     * Counts, per invoke id, the replies reply() has already handed out; replies() ignores these
     * counts and always returns the full list.
     */
    private final Map<String, Integer> mReadCounts = new HashMap<String, Integer>();

    private int readCount(String invokeId) {
        Integer n = mReadCounts.get(invokeId);
        return n == null ? 0 : n;
    }

    private int markRead(String invokeId) {
        int n = readCount(invokeId);
        mReadCounts.put(invokeId, n + 1);
        return n;
    }

    /** Every reply the page has got so far for an invoke id, in order. */
    public List<JSONObject> replies(String invokeId) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        // Every call re-parses every recorded URL. The list is copy-on-write, so the runtime can
        // add URLs while this loop runs.
        for (String url : shadow.loadedUrls) {
            if (!url.startsWith(RESPONSES)) {
                continue;
            }
            // Takes the text between the prefix and the final two characters, then undoes the
            // escaping of single quotes and backslashes. A payload that does not parse fails the
            // test with the text attached.
            String data = url.substring(RESPONSES.length(), url.length() - 2)
                    .replace("\\'", "'").replace("\\\\", "\\");
            try {
                JSONArray msgs = new JSONArray(data);
                for (int i = 0; i < msgs.length(); i++) {
                    JSONObject msg = msgs.getJSONObject(i);
                    // optString gives an empty string when "i" is absent, so messages without an
                    // invoke id never match a non-empty id.
                    if (invokeId.equals(msg.optString("i"))) {
                        found.add(msg);
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(data, e);
            }
        }
        return found;
    }

    public static void idle() {
        // Runs every task that is queued on the main looper now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A condition may throw, so checks can read JSON directly.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Idles the main looper until the condition holds, failing after WAIT_MS. */
    public static void waitFor(Condition condition) throws Exception {
        // The deadline is wall-clock time. Each pass idles first and then checks, so the condition
        // is tested at least once. After the deadline, fail throws an AssertionError, and the 10
        // ms sleep gives other threads time to post work.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in " + WAIT_MS + " ms");
            }
            Thread.sleep(10);
        }
    }
}
