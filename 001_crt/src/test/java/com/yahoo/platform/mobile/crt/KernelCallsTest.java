/*
 * Exercises the kernel as a page would. It covers the list of registered service ids, creating the
 * sDummy counter handle, calling it and destroying it, cancelling delayed calls, argument checks
 * against the IDL, sUI's showWebView, and the test handles that sTest creates. Framework errors
 * come back under the domain cocktailsrt and IDL errors under IDLValidator, each with a code that
 * the tests compare.
 */
package com.yahoo.platform.mobile.crt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Kernel routing as the page sees it: available services, handles, cancel, IDL checks, sUI, sTest. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class KernelCallsTest {

    /**
     * Every service id the kernel must report as available. The test also checks the count, so
     * adding a service means adding its id here.
     */
    private static final List<String> SERVICES = Arrays.asList("sLogging", "sPackage", "sUI", "sDummy", "sGeo",
            "sConnectionMonitor", "sNotification", "sAccelerometer", "sCamera", "sCompass", "sTest", "sSQLite",
            "sProxy", "sLogin");

    /**
     * The texts passed in use org.json's lenient syntax, with unquoted keys and single-quoted
     * strings.
     */
    static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /**
     * Each assertion prints the whole reply when it fails.
     */
    static void assertFailure(JSONObject reply, String domain, int code) throws Exception {
        assertEquals(reply.toString(), "failure", reply.getString("c"));
        assertEquals(reply.toString(), domain, reply.getJSONObject("a").getString("domain"));
        assertEquals(reply.toString(), code, reply.getJSONObject("a").getInt("code"));
    }

    @Test
    public void checkAvailableServicesListsRegisteredAndUnknownIds() throws Exception {
        Page page = new Page();
        // Without filterBy, every registered service is listed and the unavailable key is left out
        // entirely.
        JSONObject all = page.call("sDummy", "checkAvailableServices", "1", null).getJSONObject("a");
        assertEquals(SERVICES.size(), all.getJSONObject("available").length());
        for (String id : SERVICES) {
            assertTrue(id, all.getJSONObject("available").has(id));
        }
        assertFalse(all.has("unavailable"));

        JSONObject some = page.call("sDummy", "checkAvailableServices", "2",
                json("{filterBy:['sDummy','sNope']}")).getJSONObject("a");
        assertEquals("{\"sDummy\":{}}", some.getJSONObject("available").toString());
        assertEquals("{\"sNope\":{}}", some.getJSONObject("unavailable").toString());
    }

    @Test
    public void handleIsCreatedCalledAndDestroyedWithFrameworkErrors() throws Exception {
        Page page = new Page();
        // o names the new handle, t gives its type and a its setup. The counter starts at c = 5,
        // so adding 3 and then 2 gives 8 and 10.
        assertEquals("success",
                page.call("sDummy", "createHandle", "1", json("{o:'c1',t:'tCounter',a:{c:5}}")).getString("c"));
        JSONObject r = page.call("c1", "increment", "2", json("{a:3}"));
        assertEquals("success", r.getString("c"));
        assertEquals(8, r.getJSONObject("a").getInt("c"));
        assertEquals(10, page.call("c1", "increment", "3", json("{a:2}")).getJSONObject("a").getInt("c"));

        // Reusing c1 is reported as a duplicate. An unknown service, or a missing o or t, fails
        // without creating a handle.
        assertFailure(page.call("sDummy", "createHandle", "4", json("{o:'c1',t:'tCounter'}")),
                "cocktailsrt", RTFrameworkError.DUPLICATE);
        assertFailure(page.call("sNope", "createHandle", "5", json("{o:'c2',t:'tCounter'}")),
                "cocktailsrt", RTFrameworkError.SERVICE_NOT_EXIST);
        assertFailure(page.call("sDummy", "createHandle", "6", json("{t:'tCounter'}")),
                "cocktailsrt", RTFrameworkError.INVALID_ARGUMENT);
        assertFailure(page.call("sDummy", "createHandle", "7", json("{o:'c3'}")),
                "cocktailsrt", RTFrameworkError.INVALID_ARGUMENT);

        // destroyHandle is sent to the handle itself. After that, calls to c1 fail with
        // HANDLE_NOT_EXIST.
        assertEquals("success", page.call("c1", "destroyHandle", "8", json("{o:'c1'}")).getString("c"));
        assertFailure(page.call("c1", "increment", "9", json("{a:1}")), "cocktailsrt",
                RTFrameworkError.HANDLE_NOT_EXIST);
    }

    @Test
    public void cancelledDelayGetsNoSuccessAndAnotherOneRepliesLater() throws Exception {
        Page page = new Page();
        // Both delays run at the same time. Cancelling "slow" answers it with METHOD_CANCELED,
        // while "kept" finishes normally.
        page.send("sDummy", "delay", "slow", json("{time:400}"));
        page.send("sDummy", "delay", "kept", json("{time:900}"));
        JSONObject cancel = page.call("sDummy", "cancelMethod", "c", json("{i:'slow'}"));
        assertEquals("success", cancel.getString("c"));
        assertFailure(page.reply("slow"), "cocktailsrt", RTFrameworkError.METHOD_CANCELED);
        assertEquals("success", page.reply("kept").getString("c"));
        assertEquals(1, page.replies("slow").size()); // its 400 ms passed before "kept" came

        // Cancelling an id that was never sent fails with CANCEL_METHOD_FAILED.
        assertFailure(page.call("sDummy", "cancelMethod", "c2", json("{i:'gone'}")), "cocktailsrt",
                RTFrameworkError.CANCEL_METHOD_FAILED);
    }

    @Test
    public void callBreakingTheIdlGetsTheValidatorsFailure() throws Exception {
        Page page = new Page();
        // The expected codes are 1 for a wrong type, 4 for a missing argument, 3 for an extra
        // argument, 7 for a method the IDL lacks, and 5 for sLogging.log with these arguments.
        assertFailure(page.call("sDummy", "add", "1", json("{a:1,b:'two'}")), "IDLValidator", 1);
        assertFailure(page.call("sDummy", "add", "2", json("{a:1}")), "IDLValidator", 4);
        assertFailure(page.call("sDummy", "add", "3", json("{a:1,b:2,c:3}")), "IDLValidator", 3);
        assertFailure(page.call("sDummy", "nothing", "4", null), "IDLValidator", 7);
        assertFailure(page.call("sLogging", "log", "5", json("{component:'x',severity:1,message:'m'}")),
                "IDLValidator", 5);
    }

    @Test
    public void showWebViewRepliesOk() throws Exception {
        Page page = new Page();
        JSONObject r = page.call("sUI", "showWebView", "1", json("{s:true}"));
        assertEquals("success", r.getString("c"));
        assertEquals("ok", r.getJSONObject("a").getString("r"));
    }

    @Test
    public void enableTestCreatesTestHandlesUntilCancelled() throws Exception {
        Page page = new Page();
        // Each listed service gets a test handle named h plus the service id plus Test in the
        // page's context, for example hsCameraTest.
        JSONObject enabled = page.call("sTest", "enableTest", "on",
                json("{services:['sCamera','sNotification','sPackage']}"));
        assertEquals(enabled.toString(), "success", enabled.getString("c"));
        assertEquals(3, enabled.getJSONObject("a").getJSONArray("services").length());
        JSONArray listed = page.call("sTest", "enabledServices", "l1", null).getJSONObject("a")
                .getJSONArray("services");
        assertEquals(Arrays.asList("sCamera", "sNotification", "sPackage"), sorted(listed));
        // The handle map is read directly from the kernel, keyed by the page's context id.
        assertTrue(Page.kernel().getmContextHandleMap().get(page.contextId).containsKey("hsCameraTest"));

        // Cancelling the enableTest call removes the test handles after the cancel has replied,
        // which is why the test waits.
        assertEquals("success", page.call("sTest", "cancelMethod", "off", json("{i:'on'}")).getString("c"));
        Page.waitFor(() -> !Page.kernel().getmContextHandleMap().get(page.contextId).containsKey("hsPackageTest"));
        assertEquals(0, page.call("sTest", "enabledServices", "l2", null).getJSONObject("a")
                .getJSONArray("services").length());

        // An empty services list fails in sTest's own domain with code 2.
        assertFailure(page.call("sTest", "enableTest", "none", json("{services:[]}")), "sTest", 2);
    }

    /**
     * Sorting makes the check independent of the order in which the service lists the names.
     */
    private static List<String> sorted(JSONArray a) throws Exception {
        String[] s = new String[a.length()];
        for (int i = 0; i < s.length; i++) {
            s[i] = a.getString(i);
        }
        Arrays.sort(s);
        return Arrays.asList(s);
    }
}
