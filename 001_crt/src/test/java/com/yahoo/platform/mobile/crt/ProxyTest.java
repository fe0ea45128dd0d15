/*
 * Tests the page's HTTP proxy end to end through Page, against a local server that is started
 * before each test and stopped after it. setUp creates the handle "proxy1" of type tProxy through
 * createHandle on sProxy and requires success. Each test then sends sendData or streamData to that
 * handle. One call produces several replies under a single invoke id, so the call helper waits for
 * the one whose callback is "end" and then picks the success or failure reply. The assertions
 * expect /echo to answer with the method, the X-Test header value and the body, joined by bars.
 */
package com.yahoo.platform.mobile.crt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.yahoo.platform.mobile.crt.stubs.ProxyTargetServer;

import java.util.Iterator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The page's HTTP proxy: a tProxy handle created on sProxy, reaching the ProxyTargetServer stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class ProxyTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own server.
     */
    private final ProxyTargetServer server = new ProxyTargetServer();
    private Page page;

    @Before
    public void setUp() throws Exception {
        server.start();
        page = new Page();
        // "o" names the new handle, "t" gives its type and "a" holds its creation arguments, here
        // empty.
        JSONObject created = page.call("sProxy", "createHandle", "create",
                new JSONObject().put("o", "proxy1").put("t", "tProxy").put("a", new JSONObject()));
        // The whole reply is the assertion message, so a failure shows what the runtime sent.
        assertEquals(created.toString(), "success", created.getString("c"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Calls a method on the proxy handle, waits for its closing "end" event and returns the success or failure reply. */
    private JSONObject call(String method, String invokeId, JSONObject args) throws Exception {
        page.send("proxy1", method, invokeId, args);
        // Searches the serialized reply list for an "end" callback. Only after it arrives does the
        // loop take the first success or failure reply; if there is none, the test fails with
        // every reply listed.
        Page.waitFor(() -> page.replies(invokeId).toString().contains("\"c\":\"end\""));
        for (JSONObject reply : page.replies(invokeId)) {
            if (reply.getString("c").equals("success") || reply.getString("c").equals("failure")) {
                return reply;
            }
        }
        throw new AssertionError(page.replies(invokeId).toString());
    }

    private static JSONObject success(JSONObject reply) throws Exception {
        assertEquals(reply.toString(), "success", reply.getString("c"));
        // A success must also carry HTTP status 200 with status text "OK"; the helper returns the
        // "a" payload.
        assertEquals(200, reply.getJSONObject("a").getInt("status"));
        assertEquals("OK", reply.getJSONObject("a").getString("statusText"));
        return reply.getJSONObject("a");
    }

    @Test
    public void sendDataGetAndPostWithBody() throws Exception {
        JSONObject get = success(call("sendData", "get", new JSONObject().put("url", server.url("/echo"))
                .put("headers", new JSONObject().put("X-Test", "hi"))));
        assertEquals("GET|hi|", get.getString("response"));
        String echoed = null;
        // Header names can come back in any case, so X-Echo is matched case-insensitively.
        for (Iterator<String> it = get.getJSONObject("headers").keys(); it.hasNext(); ) {
            String name = it.next();
            if (name.equalsIgnoreCase("X-Echo")) {
                echoed = get.getJSONObject("headers").getString(name);
            }
        }
        assertEquals("hi", echoed);

        JSONObject post = success(call("sendData", "post", new JSONObject().put("url", server.url("/echo"))
                .put("method", "Post").put("data", "a=1&b=2")));
        assertEquals("POST|null|a=1&b=2", post.getString("response"));
    }

    @Test
    public void streamDataSendsTheFetchedBodyToTheUrl() throws Exception {
        JSONObject streamed = success(call("streamData", "stream", new JSONObject().put("url", server.url("/echo"))
                .put("method", "Post").put("data", server.url("/source/fetched-bytes"))));
        assertEquals("POST|null|fetched-bytes", streamed.getString("response"));
    }

    @Test
    public void urlsOutsideTheWhitelistAreDeniedWithCode0() throws Exception {
        // A URL outside the whitelist fails with code 0.
        JSONObject denied = call("sendData", "denied", new JSONObject().put("url", "http://example.com/echo"));
        assertEquals("failure", denied.getString("c"));
        assertEquals(0, denied.getJSONObject("a").getInt("code"));

        // Here the target is allowed but the source URL is not, so streamData fails with code 0
        // and reports no "complete" event.
        JSONObject source = call("streamData", "source", new JSONObject().put("url", server.url("/echo"))
                .put("method", "Post").put("data", "http://example.com/source/x"));
        assertEquals("failure", source.getString("c"));
        assertEquals(0, source.getJSONObject("a").getInt("code"));
        assertFalse(page.replies("source").toString().contains("\"complete\""));
    }
}
