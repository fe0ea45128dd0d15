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
    public void getAndWatchLocationReplyWithTheDeviceFixAndADisabledProviderFails() throws Exception {
        Page page = new Page();
        ShadowLocationManager device = shadowOf((LocationManager) Page.app()
                .getSystemService(Context.LOCATION_SERVICE));
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // getLocation: one reply with every field the IDL requires (the kernel checks the reply
        // against the IDL, so a success also means the doubles went out as doubles).
        page.send("sGeo", "getLocation", "g", new JSONObject().put("enableHighAccuracy", true));
        Page.waitFor(() -> !device.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        device.simulateLocation(fix(LocationManager.GPS_PROVIDER, 37.5, -122.25));
        JSONObject got = page.reply("g");
        assertEquals(got.toString(), "success", got.getString("c"));
        JSONObject a = got.getJSONObject("a");
        assertEquals(37.5, a.getDouble("latitude"), 0);
        assertEquals(-122.25, a.getDouble("longitude"), 0);
        assertEquals(12.5, a.getDouble("altitude"), 0);
        assertEquals(5.0, a.getDouble("accuracy"), 0);
        assertEquals(-1.0, a.getDouble("heading"), 0);
        assertTrue(a.has("altitudeAccuracy") && a.has("speed") && a.getLong("timestamp") > 978307200000L);

        // watchLocation: a reply on each new fix until cancelled.
        page.send("sGeo", "watchLocation", "w", new JSONObject());
        Page.waitFor(() -> !device.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        device.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 1.5, 2.5));
        assertEquals(1.5, page.reply("w").getJSONObject("a").getDouble("latitude"), 0);
        device.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 3.5, 4.5));
        assertEquals(3.5, page.reply("w").getJSONObject("a").getDouble("latitude"), 0);
        page.call("sGeo", "cancelMethod", "x", new JSONObject().put("i", "w"));
        Page.waitFor(() -> device.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertEquals(1, page.replies("g").size());

        // A cached fix is used only within maximumAge; with no fix in time, timeout gives failure.
        device.setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, 7.5, 8.5));
        assertEquals(7.5, page.call("sGeo", "getLocation", "cached", new JSONObject()
                .put("maximumAge", 60000)).getJSONObject("a").getDouble("latitude"), 0);
        page.send("sGeo", "getLocation", "late", new JSONObject().put("timeout", 50));
        Page.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // the device's clock
            return !page.replies("late").isEmpty();
        });
        assertEquals("failure", page.reply("late").getString("c"));

        // A disabled provider gives failure.
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        JSONObject off = page.call("sGeo", "getLocation", "off", new JSONObject().put("enableHighAccuracy", true));
        assertEquals("failure", off.getString("c"));
        assertEquals(1, off.getJSONObject("a").getInt("code"));
    }
}
