/*
 * Checks two kernel behaviours on a pair of pages that each create a tCounter handle named c1.
 * Reloading every web view except one context leaves that page unreloaded while the other reloads
 * once. Destroying one page's activity drops that context's entry from the kernel's handle map,
 * and the other context keeps its handle.
 */
package com.yahoo.platform.mobile.crt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yahoo.platform.mobile.crt.kernel.RTKernel;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Page contexts: reloaded on demand but for the named ones, and gone with their activity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class KernelContextTest {

    @Test
    public void reloadSkipsNamedPagesAndDestroyedActivityTakesItsHandles() throws Exception {
        Page kept = new Page();
        Page other = new Page();
        RTKernel kernel = Page.kernel();
        assertEquals("success", kept.call("sDummy", "createHandle", "1",
                new JSONObject("{o:'c1',t:'tCounter'}")).getString("c"));
        assertEquals("success", other.call("sDummy", "createHandle", "1",
                new JSONObject("{o:'c1',t:'tCounter'}")).getString("c"));

        // Only the kept page's context id is excluded, so the other page should see exactly one
        // reload.
        kernel.reloadAllWebViewsExcept(Collections.singleton(kept.contextId));
        Page.waitFor(() -> other.shadow.getReloadInvocations() == 1);
        assertEquals(0, kept.shadow.getReloadInvocations());

        kept.controller.pause().stop().destroy();
        Page.waitFor(() -> !kernel.getmContextHandleMap().containsKey(kept.contextId));
        assertTrue(kernel.getmContextHandleMap().get(other.contextId).containsKey("c1"));
    }
}
