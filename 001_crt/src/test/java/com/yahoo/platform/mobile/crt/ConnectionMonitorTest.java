/*
 * Checks the connection type codes from sConnectionMonitor against active networks set on the
 * shadow ConnectivityManager. It then checks that a watch registers one broadcast receiver on the
 * application, replies on each connectivity broadcast, and unregisters that receiver once the
 * watch is cancelled.
 */
package com.yahoo.platform.mobile.crt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class ConnectionMonitorTest {

    /** A connected network named as the device names it (e.g. "MOBILE" / "LTE"). */
    private static NetworkInfo network(int type, String typeName, int subtype, String subtypeName) {
        // The network is built as connected and available. The names are set by reflection because
        // this newInstance call takes no names.
        NetworkInfo info = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, subtype,
                true, State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        return info;
    }

    /**
     * Counts the receivers registered on the application, so the test can watch the service's
     * receiver appear and go away.
     */
    private static int receivers() {
        return shadowOf(Page.app()).getRegisteredReceivers().size();
    }

    @Test
    public void getAndWatchConnectionReportTheNetworkType() throws Exception {
        Page page = new Page();
        ShadowConnectivityManager device = shadowOf((ConnectivityManager) Page.app()
                .getSystemService(Context.CONNECTIVITY_SERVICE));

        // 1 ethernet, 2 wifi, 3/4/5 for 2G/3G/4G mobile subtypes, 6 none.
        Object[][] cases = {
                {network(ConnectivityManager.TYPE_WIFI, "WIFI", 0, ""), 2},
                {network(ConnectivityManager.TYPE_ETHERNET, "ETHERNET", 0, ""), 1},
                {network(ConnectivityManager.TYPE_MOBILE, "MOBILE",
                        TelephonyManager.NETWORK_TYPE_EDGE, "EDGE"), 3},
                {network(ConnectivityManager.TYPE_MOBILE, "MOBILE",
                        TelephonyManager.NETWORK_TYPE_UMTS, "UMTS"), 4},
                {network(ConnectivityManager.TYPE_MOBILE, "MOBILE",
                        TelephonyManager.NETWORK_TYPE_LTE, "LTE"), 5},
                {null, 6},
        };
        for (int i = 0; i < cases.length; i++) {
            // A null active network is the case with no connection, and it must report 6.
            device.setActiveNetworkInfo((NetworkInfo) cases[i][0]);
            JSONObject r = page.call("sConnectionMonitor", "getConnection", "g" + i, null);
            assertEquals(r.toString(), "success", r.getString("c"));
            // cases[i][1] is an Integer, so the int from getInt is boxed and compared with equals.
            assertEquals(r.toString(), cases[i][1], r.getJSONObject("a").getInt("type"));
        }

        // A watch gets a new reply on each connectivity broadcast, with the network now active,
        // also when the broadcast tells of the other network, the one that just went down.
        int before = receivers();
        page.send("sConnectionMonitor", "watchConnection", "w", null);
        // The count was taken before the watch, so the wait looks for exactly one new receiver.
        Page.waitFor(() -> receivers() == before + 1);
        for (int i = 0; i < 2; i++) {
            // Round 0 makes wifi active while the broadcast names ethernet, and round 1 does the
            // reverse. Each reply has to follow the active network.
            device.setActiveNetworkInfo((NetworkInfo) cases[i][0]);
            Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, (NetworkInfo) cases[1 - i][0]);
            Page.app().sendBroadcast(change);
            assertEquals(cases[i][1], page.reply("w").getJSONObject("a").getInt("type"));
        }

        // Cancelling the last watch unregisters the receiver.
        page.call("sConnectionMonitor", "cancelMethod", "x", new JSONObject().put("i", "w"));
        // The wait allows the receiver to be removed after cancelMethod has already replied.
        Page.waitFor(() -> receivers() == before);
    }
}
