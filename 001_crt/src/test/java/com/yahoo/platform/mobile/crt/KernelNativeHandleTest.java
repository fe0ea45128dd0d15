package com.yahoo.platform.mobile.crt;

import static org.junit.Assert.assertEquals;

import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;
import com.yahoo.platform.mobile.crt.service.IDL.RTSCameraHandle;
import com.yahoo.platform.mobile.crt.service.IDL.RTSDummyHandle;
import com.yahoo.platform.mobile.crt.service.IDL.RTSNotificationHandle;
import com.yahoo.platform.mobile.crt.service.IDL.RTTCounterHandle;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Java code calling services through the typed native handles. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class KernelNativeHandleTest {

    /** Catches the first result given to any of its callbacks. */
    private static class Reply implements RTICallback {
        final AtomicReference<RTCallResult> result = new AtomicReference<RTCallResult>();

        @Override
        public void onComplete(RTCallResult r) {
            result.compareAndSet(null, r);
        }

        RTCallResult get() throws Exception {
            Page.waitFor(() -> result.get() != null);
            return result.get();
        }
    }

    private static void assertResult(RTCallResult r, String name, String domain, int code) {
        assertEquals(name, r.mResultName);
        assertEquals(domain, r.mResultValue.optString("domain"));
        assertEquals(code, r.mResultValue.optInt("code"));
    }

    @Test
    public void typedHandlesCallTheirServicesAndGetTheResult() throws Exception {
        new Page();
        RTKernel kernel = Page.kernel();

        Reply sum = new Reply();
        RTSDummyHandle.INTERFACE dummy = RTSDummyHandle.createHandle(kernel, null, null, null, null);
        dummy.add(2, 3, sum, sum);
        assertEquals("success", sum.get().mResultName);
        assertEquals(5, sum.get().mResultValue.getInt("r"));
        Reply delayed = new Reply();
        Reply cancelled = new Reply();
        dummy.cancelMethod(dummy.delay(5000, delayed, delayed), cancelled, cancelled);
        assertEquals("success", cancelled.get().mResultName);
        assertResult(delayed.get(), "failure", "cocktailsrt", RTFrameworkError.METHOD_CANCELED);

        Reply created = new Reply();
        RTTCounterHandle.INTERFACE counter = RTTCounterHandle.createHandle(kernel, new JSONObject("{c:5}"), null,
                null, created);
        Reply count = new Reply();
        counter.increment(3, count, count);
        assertEquals("success", created.get().mResultName);
        assertEquals(8, count.get().mResultValue.getInt("c"));
        Reply destroyed = new Reply();
        counter.destroyHandle(destroyed, destroyed);
        assertEquals("success", destroyed.get().mResultName);
        Reply gone = new Reply();
        counter.increment(1, gone, gone);
        assertResult(gone.get(), "failure", "cocktailsrt", RTFrameworkError.HANDLE_NOT_EXIST);

        // these reach their services' IDLs (a missing and a mistyped argument), not "no such service"
        Reply alert = new Reply();
        RTSNotificationHandle.createHandle(kernel, null, null, null, null).alert("m", null, null, alert, alert);
        assertResult(alert.get(), "failure", "IDLValidator", 4);
        Reply launch = new Reply();
        RTSCameraHandle.createHandle(kernel, null, null, null, null).launch(1.5, null, null, null, false, null,
                null, null, null, null, launch, launch);
        assertResult(launch.get(), "failure", "IDLValidator", 1);
    }
}
