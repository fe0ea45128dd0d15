/*
 * Robolectric tests that build a Page, take its kernel and call services through generated typed
 * handles, checking each reply's result name and value. Every call takes two callbacks, and one
 * Reply serves as both so the test can wait for whichever result comes first. The first test
 * covers plain results, cancellation, a handle's lifecycle and argument validation. The second
 * opens a database, writes inside a transaction with list arguments and reads the row back.
 */
package com.yahoo.platform.mobile.crt;

import static org.junit.Assert.assertEquals;

import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;
import com.yahoo.platform.mobile.crt.service.IDL.RTSCameraHandle;
import com.yahoo.platform.mobile.crt.service.IDL.RTSDummyHandle;
import com.yahoo.platform.mobile.crt.service.IDL.RTSNotificationHandle;
import com.yahoo.platform.mobile.crt.service.IDL.RTSPackageHandle;
import com.yahoo.platform.mobile.crt.service.IDL.RTTCounterHandle;
import com.yahoo.platform.mobile.crt.service.IDL.RTTDatabaseHandle;
import com.yahoo.platform.mobile.crt.service.IDL.RTTTransactionHandle;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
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
        /**
         * Holds only the first result: compareAndSet from null ignores any later one, so passing
         * the same Reply as both callbacks is harmless.
         */
        final AtomicReference<RTCallResult> result = new AtomicReference<RTCallResult>();

        @Override
        public void onComplete(RTCallResult r) {
            result.compareAndSet(null, r);
        }

        /**
         * Blocks through Page.waitFor until a result is set; repeated calls return that same first
         * result.
         */
        RTCallResult get() throws Exception {
            Page.waitFor(() -> result.get() != null);
            return result.get();
        }
    }

    /**
     * optString and optInt give an empty string or 0 for missing fields, so a result without
     * domain or code fails the assertions instead of throwing.
     */
    private static void assertResult(RTCallResult r, String name, String domain, int code) {
        assertEquals(name, r.mResultName);
        assertEquals(domain, r.mResultValue.optString("domain"));
        assertEquals(code, r.mResultValue.optInt("code"));
    }

    @Test
    public void typedHandlesCallTheirServicesAndGetTheResult() throws Exception {
        // A Page is constructed before its kernel is read; the instance itself is not kept.
        new Page();
        RTKernel kernel = Page.kernel();

        Reply sum = new Reply();
        RTSDummyHandle.INTERFACE dummy = RTSDummyHandle.createHandle(kernel, null, null, null, null);
        // Adding 2 and 3 must yield a success whose value holds r = 5.
        dummy.add(2, 3, sum, sum);
        assertEquals("success", sum.get().mResultName);
        assertEquals(5, sum.get().mResultValue.getInt("r"));
        Reply delayed = new Reply();
        Reply cancelled = new Reply();
        // The value returned by delay is handed to cancelMethod; the 5000 delay keeps the call
        // pending, so the cancel succeeds and the delayed call ends as a METHOD_CANCELED failure.
        dummy.cancelMethod(dummy.delay(5000, delayed, delayed), cancelled, cancelled);
        assertEquals("success", cancelled.get().mResultName);
        assertResult(delayed.get(), "failure", "cocktailsrt", RTFrameworkError.METHOD_CANCELED);

        Reply created = new Reply();
        // The counter starts from c = 5 given at creation, so incrementing by 3 must report c = 8;
        // the fourth argument receives the creation result.
        RTTCounterHandle.INTERFACE counter = RTTCounterHandle.createHandle(kernel, new JSONObject("{c:5}"), null,
                null, created);
        Reply count = new Reply();
        counter.increment(3, count, count);
        assertEquals("success", created.get().mResultName);
        assertEquals(8, count.get().mResultValue.getInt("c"));
        Reply destroyed = new Reply();
        // Once the handle is destroyed, any later call through it must fail with HANDLE_NOT_EXIST.
        counter.destroyHandle(destroyed, destroyed);
        assertEquals("success", destroyed.get().mResultName);
        Reply gone = new Reply();
        counter.increment(1, gone, gone);
        assertResult(gone.get(), "failure", "cocktailsrt", RTFrameworkError.HANDLE_NOT_EXIST);

        // these reach their services' IDLs (a missing and a mistyped argument), not "no such service"
        Reply alert = new Reply();
        // Each handle is made with every optional argument null; the expected failures come from
        // the IDLValidator domain with the codes asserted below.
        RTSNotificationHandle.createHandle(kernel, null, null, null, null).alert("m", null, null, alert, alert);
        assertResult(alert.get(), "failure", "IDLValidator", 4);
        Reply launch = new Reply();
        RTSCameraHandle.createHandle(kernel, null, null, null, null).launch(1.5, null, null, null, false, null,
                null, null, null, null, launch, launch);
        assertResult(launch.get(), "failure", "IDLValidator", 1);
        Reply packages = new Reply();
        RTSPackageHandle.createHandle(kernel, null, null, null, null).queryPackages(null, null, false, false,
                packages, packages);
        // The value text is the assertion message, so a failure shows what the service returned.
        assertEquals(packages.get().mResultValue.toString(), "success", packages.get().mResultName);
        assertEquals("orange", packages.get().mResultValue.getJSONArray("packages").getJSONObject(0).getString("name"));
    }

    @Test
    public void listArgumentsReachTheServiceAsArrays() throws Exception {
        new Page();
        RTKernel kernel = Page.kernel();
        Reply opened = new Reply();
        // The third argument lists the result names the open may report; a fresh database at
        // version 1 must report upgrade, whose value carries the connectionId used next.
        RTTDatabaseHandle.INTERFACE db = RTTDatabaseHandle.createHandle(kernel,
                new JSONObject("{name:'shelf',version:1}"), new JSONArray("['success','upgrade','failure']"), null,
                opened);
        assertEquals("upgrade", opened.get().mResultName);
        // The transaction is bound to that connection and opened as an upgrade transaction, the
        // kind in which the table can be created.
        RTTTransactionHandle.INTERFACE tx = RTTTransactionHandle.createHandle(kernel,
                new JSONObject().put("connectionId", opened.get().mResultValue.getString("connectionId"))
                        .put("type", "upgrade"), new JSONArray("['success','failure']"), null, null);
        Reply table = new Reply();
        tx.executeQuery("CREATE TABLE book(title TEXT, pages INTEGER)", null, table, table);
        assertEquals("success", table.get().mResultName);
        Reply insert = new Reply();
        // The Java list reaches the service as an array of two bound parameters.
        tx.executeQuery("INSERT INTO book(title, pages) VALUES(?, ?)", Arrays.asList("Dune", 412), insert, insert);
        assertEquals(insert.get().mResultValue.toString(), "success", insert.get().mResultName);
        Reply commit = new Reply();
        tx.commit(commit, commit);
        assertEquals("success", commit.get().mResultName);

        Reply select = new Reply();
        // Read through the database handle after the commit, the row with 412 pages matches pages
        // > 400 and only its title is returned.
        db.executeQuery("SELECT title FROM book WHERE pages > ?", Arrays.asList(400), select, select);
        assertEquals("success", select.get().mResultName);
        assertEquals("[{\"title\":\"Dune\"}]", select.get().mResultValue.getJSONArray("result").toString());
    }
}
