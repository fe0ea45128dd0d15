/*
 * Runs sGeo calls against Robolectric's shadow LocationManager with the GPS and network providers
 * enabled. For each call it waits until the service listens on the provider the requested accuracy
 * selects, pushes fixes with simulateLocation and checks the replies. It also covers a cached last
 * known fix, a timeout with no fix, and a disabled provider.
 */
package com.yahoo.platform.mobile.crt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class GeoTest {

    private static final String GPS = LocationManager.GPS_PROVIDER;
    private static final String NET = LocationManager.NETWORK_PROVIDER;

    /**
     * Each fix has an altitude and an accuracy but no bearing or speed. It is stamped with the
     * current time, so it counts as fresh for any positive maximumAge.
     */
    private static Location fix(String provider, double lat, double lon) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(12.5);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void getAndWatchLocationReplyWithTheDeviceFixes() throws Exception {
        Page page = new Page();
        ShadowLocationManager device = shadowOf((LocationManager) Page.app()
                .getSystemService(Context.LOCATION_SERVICE));
        device.setProviderEnabled(GPS, true);
        device.setProviderEnabled(NET, true);

        // getLocation: one reply with every field the IDL requires (the kernel checks the reply
        // against the IDL, so a success also means the doubles went out as doubles).
        page.send("sGeo", "getLocation", "g", new JSONObject().put("enableHighAccuracy", true));
        // A high-accuracy get is expected on the GPS provider, while the default watch below is
        // expected on the network provider.
        Page.waitFor(() -> !device.getLocationUpdateListeners(GPS).isEmpty());
        device.simulateLocation(fix(GPS, 37.5, -122.25));
        JSONObject got = page.reply("g");
        assertEquals(got.toString(), "success", got.getString("c"));
        JSONObject a = got.getJSONObject("a");
        assertEquals(37.5, a.getDouble("latitude"), 0);
        assertEquals(-122.25, a.getDouble("longitude"), 0);
        assertEquals(12.5, a.getDouble("altitude"), 0);
        assertEquals(5.0, a.getDouble("accuracy"), 0);
        // No bearing was set, so the heading comes back as -1.0.
        assertEquals(-1.0, a.getDouble("heading"), 0);
        assertTrue(a.has("altitudeAccuracy") && a.has("speed"));
        assertTrue(a.getLong("timestamp") > 978307200000L);

        // watchLocation: a reply on each new fix until cancelled.
        page.send("sGeo", "watchLocation", "w", new JSONObject());
        Page.waitFor(() -> !device.getLocationUpdateListeners(NET).isEmpty());
        device.simulateLocation(fix(NET, 1.5, 2.5));
        assertEquals(1.5, page.reply("w").getJSONObject("a").getDouble("latitude"), 0);
        device.simulateLocation(fix(NET, 3.5, 4.5));
        assertEquals(3.5, page.reply("w").getJSONObject("a").getDouble("latitude"), 0);
        // After the cancel, the watch's provider listener must be gone, and the get still has its
        // single reply.
        page.call("sGeo", "cancelMethod", "x", new JSONObject().put("i", "w"));
        Page.waitFor(() -> device.getLocationUpdateListeners(NET).isEmpty());
        assertEquals(1, page.replies("g").size());

        // A cached fix is used only within maximumAge; with no fix in time, timeout gives failure.
        device.setLastKnownLocation(NET,
                fix(NET, 7.5, 8.5));
        // The cached fix is only moments old, well inside a maximumAge of 60000 ms, so it answers
        // the call without any simulated update.
        assertEquals(7.5, page.call("sGeo", "getLocation", "cached", new JSONObject()
                .put("maximumAge", 60000)).getJSONObject("a").getDouble("latitude"), 0);
        // No fix is pushed, and the earlier cached fix is older than the default maximumAge of 0,
        // so only the timeout of 50 can end this call.
        page.send("sGeo", "getLocation", "late", new JSONObject().put("timeout", 50));
        // The timeout task runs on the main looper's clock, so each poll moves that clock forward
        // 10 ms until the failure reply shows up.
        Page.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // the device's clock
            return !page.replies("late").isEmpty();
        });
        assertEquals("failure", page.reply("late").getString("c"));

        // A disabled provider gives failure.
        device.setProviderEnabled(GPS, false);
        // With GPS turned off, a high-accuracy request fails with code 1.
        JSONObject off = page.call("sGeo", "getLocation", "off",
                new JSONObject().put("enableHighAccuracy", true));
        assertEquals("failure", off.getString("c"));
        assertEquals(1, off.getJSONObject("a").getInt("code"));
    }
}
