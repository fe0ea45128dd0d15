/*
 * Drives the sLogging service from a page and through a component handle, then checks
 * Robolectric's captured log. Severities set per component are read back, and a component that was
 * never set reads 6. Under a component set to 2, a message at severity 1 is written and one at 4
 * is not. A tComponent handle created for KT2 logs under that tag.
 */
package com.yahoo.platform.mobile.crt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Log;

import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.service.IDL.RTTComponentHandle;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** sLogging: per-component severities, the console logger, and tComponent handles. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class LoggingServiceTest {

    /** log declares no callbacks, so the page sends none. */
    private static void log(Page page, String handle, String args) throws Exception {
        // Invoke ids get a nanoTime suffix so repeated logs never share one; the message goes out
        // as a one-element batch array.
        JSONObject msg = new JSONObject().put("s", new JSONArray().put(page.contextId)).put("h", handle)
                .put("m", "log").put("i", "log" + System.nanoTime()).put("a", new JSONObject(args))
                .put("c", new JSONArray());
        page.sendRaw(new JSONArray().put(msg).toString());
    }

    private static ShadowLog.LogItem logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Matches the message followed by an opening bracket, the form these entries take, so
            // a message is not confused with a longer one that starts with the same text.
            if (item.msg.startsWith(message + "[")) {
                return item;
            }
        }
        return null;
    }

    private static int severity(JSONObject reply) throws Exception {
        assertEquals(reply.toString(), "success", reply.getString("c"));
        return reply.getJSONObject("a").getInt("severity");
    }

    @Test
    public void logsPassTheComponentSeverityAndComponentHandlesLogUnderTheirName() throws Exception {
        Page page = new Page();
        assertEquals(2, severity(page.call("sLogging", "setSeverityForComponent", "1",
                new JSONObject("{component:'KT',severity:2}"))));
        assertEquals(2, severity(page.call("sLogging", "severityForComponent", "2",
                new JSONObject("{component:'KT'}"))));
        assertEquals(6, severity(page.call("sLogging", "severityForComponent", "3",
                new JSONObject("{component:'unset'}"))));

        log(page, "sLogging", "{component:'KT',severity:4,message:'quiet'}");
        log(page, "sLogging", "{component:'KT',severity:1,message:'loud'}");
        Page.waitFor(() -> logged("KT", "loud") != null);
        // Severity 1 is written at Log.ERROR, and further down severity 3 is written at Log.WARN.
        assertEquals(Log.ERROR, logged("KT", "loud").type);
        // Checked only after loud has appeared, since quiet was sent before it.
        assertNull(logged("KT", "quiet"));

        AtomicReference<RTCallResult> created = new AtomicReference<RTCallResult>();
        // The handle is created straight on the kernel with no page involved; the callback keeps
        // the creation result for the check after logging.
        RTTComponentHandle.INTERFACE component = RTTComponentHandle.createHandle(Page.kernel(),
                new JSONObject("{component:'KT2'}"), null, null, new RTICallback() {
                    @Override
                    public void onComplete(RTCallResult result) {
                        created.set(result);
                    }
                });
        component.log(3, "fromHandle");
        Page.waitFor(() -> logged("KT2", "fromHandle") != null);
        assertEquals("success", created.get().mResultName);
        assertEquals(Log.WARN, logged("KT2", "fromHandle").type);
    }
}
