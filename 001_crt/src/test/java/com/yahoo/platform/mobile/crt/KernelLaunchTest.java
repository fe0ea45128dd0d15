/*
 * Exercises the kernel's launch flags and key/value store by starting fresh kernels against the
 * same app and files directory. Each relaunch builds a new RTKernel, registers an empty service
 * list and waits for the focused state, so its flags reflect what the previous launch stored. The
 * first test walks through first run, a clean quit, a kill while resumed and a version bump made
 * through Robolectric's package manager. The second checks asset defaults, and checks that a value
 * written through one kernel is read back after a relaunch.
 */
package com.yahoo.platform.mobile.crt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.yahoo.platform.mobile.crt.app.RTApplication;
import com.yahoo.platform.mobile.crt.keyvalue.RTIKeyValue;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;
import com.yahoo.platform.mobile.crt.service.RTService;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Launch state and the key/value store it rests on, across relaunches in one files dir. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class KernelLaunchTest {

    /**
     * Key/value domain under the package service where launch setup records the current app
     * version code.
     */
    private static final String STARTUP = "STARTUP_PREFERENCE";

    /** The next launch as the app would make it: a kernel reading the stores, set up with its services. */
    private static RTKernel relaunch() throws Exception {
        RTKernel kernel = new RTKernel();
        kernel.init(Page.app());
        kernel.registerService(new ArrayList<RTService>());
        // Callers read the launch flags only after this state is reached.
        Page.waitFor(() -> kernel.getCurrentState() == RTKernel.RTState.kRTStateFocused);
        return kernel;
    }

    /** Waits until setup has stored this version code for the next launch. */
    private static void waitForStoredCode(int code) throws Exception {
        Page.waitFor(() -> Page.kernel().getKeyValue(Page.app().getRTPackageService(), STARTUP).getKeyValue()
                .getInt("com.yahoo.crt.currentAppVersionCode") == code);
    }

    private static void assertFlags(RTKernel kernel, boolean first, boolean updated, boolean crashed) {
        assertEquals("first", first, kernel.isFirstLaunch());
        assertEquals("updated", updated, kernel.isUpdated());
        assertEquals("crashed", crashed, kernel.wasCrashed());
    }

    @Test
    public void launchFlagsFollowFirstRunQuitCrashAndUpgrade() throws Exception {
        Page page = new Page();
        RTKernel first = Page.kernel();
        waitForStoredCode(1);
        assertEquals("1.0", first.getCurrentVersion());
        assertFlags(first, true, false, false);
        assertNull(first.getLastRunningVersion());

        // Pausing before the relaunch is what lets the next kernel report no crash; the
        // resume-without-pause case below reports one.
        page.controller.pause(); // normal quit
        RTKernel again = relaunch();
        assertFlags(again, false, false, false);
        assertEquals("1.0", again.getCurrentVersion());
        assertEquals("1.0", again.getLastRunningVersion());

        page.controller.resume(); // running, then killed without onPause
        assertFlags(relaunch(), false, false, true);

        page.controller.pause();
        // The version code goes from 1 to 2 and the name from 1.0 to 2.0 in the shadow package
        // info, so the next kernel sees an upgrade with 1.0 as the last running version.
        PackageInfo info = shadowOf(Page.app().getPackageManager())
                .getInternalMutablePackageInfo(Page.app().getPackageName());
        info.versionCode = 2;
        info.versionName = "2.0";
        RTKernel upgraded = relaunch();
        waitForStoredCode(2);
        assertFlags(upgraded, false, true, false);
        assertEquals("2.0", upgraded.getCurrentVersion());
        assertEquals("1.0", upgraded.getLastRunningVersion());
        // Relaunching again without a pause counts the upgraded run as crashed, and with the
        // stored code already at 2 the updated flag is false again.
        assertFlags(relaunch(), false, false, true);
    }

    @Test
    public void keyValueDefaultsComeFromAssetsAndServiceValuesSurviveARelaunch() throws Exception {
        new Page();
        RTApplication app = Page.app();
        RTKernel kernel = Page.kernel();
        RTService service = app.getRTPackageService();
        // With the kernel itself passed as the service, the lookup finds no startup store and
        // gives null.
        assertNull(kernel.getKeyValue(kernel, STARTUP));

        waitForStoredCode(1); // stored by the first launch over the default
        RTIKeyValue startup = kernel.getKeyValue(service, STARTUP).getKeyValue();
        // Removing the value that launch setup wrote exposes the default the store was seeded
        // with.
        startup.remove("com.yahoo.crt.currentAppVersionCode");
        assertEquals(-1, startup.getInt("com.yahoo.crt.currentAppVersionCode")); // assets/keyvalue default

        RTIKeyValue own = kernel.getKeyValue(service, "KernelLaunchTest").getKeyValue();
        assertNull(own.get("k"));
        own.put("k", "saved");
        // Persisting here is what lets the value be read back after the relaunch below.
        assertTrue(own.synchronize());
        assertTrue(new File(app.getFilesDir(), "keyvalue/KernelLaunchTest.json").isFile());

        relaunch();
        // The first kernel still returns the saved value after another kernel has been started on
        // the same files dir.
        assertEquals("saved", kernel.getKeyValue(service, "KernelLaunchTest").getKeyValue().getString("k"));
    }
}
