/*
 * Drives the sAccelerometer service from a page using Robolectric's shadow SensorManager. The test
 * registers an accelerometer, pushes sensor events and checks both the replies and the device's
 * listener list. Each step waits on that list, because the service subscribes and unsubscribes
 * after the page's call has been sent.
 */
package com.yahoo.platform.mobile.crt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class AccelerometerTest {

    /**
     * RTApplication looks the sensor up while it builds its services, which Robolectric does
     * before the test method runs unless the application is loaded lazily: so the application is
     * made lazy, the device gets its accelerometer, and then the page starts the app.
     */
    @Test
    @LazyApplication(LazyLoad.ON)
    public void getAndWatchAccelerationFollowTheSensor() throws Exception {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor goes onto the system context's SensorManager, and only afterwards does new
        // Page() bring the application up.
        Context system = ActivityThread.currentActivityThread().getSystemContext();
        ShadowSensorManager device = shadowOf((SensorManager) system
                .getSystemService(Context.SENSOR_SERVICE));
        device.addSensor(sensor);
        // The page is created only after the sensor exists, so the services are built while it is
        // present.
        Page page = new Page();

        page.send("sAccelerometer", "getAcceleration", "g", null);
        // An event pushed before any listener is registered would reach no one, so the test waits
        // for the subscription first.
        Page.waitFor(() -> !device.getListeners().isEmpty());
        device.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {1.5f, -2.5f, 9.75f}).build());
        JSONObject got = page.reply("g");
        assertEquals(got.toString(), "success", got.getString("c"));
        JSONObject a = got.getJSONObject("a");
        assertEquals(1.5, a.getDouble("x"), 0);
        assertEquals(-2.5, a.getDouble("y"), 0);
        assertEquals(9.75, a.getDouble("z"), 0);
        assertTrue(a.getLong("timestamp") > 0);
        // After its single reading the get leaves no listener behind.
        Page.waitFor(() -> device.getListeners().isEmpty());

        page.send("sAccelerometer", "watchAcceleration", "w", null);
        Page.waitFor(() -> !device.getListeners().isEmpty());
        for (float x : new float[] {3f, 4f}) {
            device.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(new float[] {x, 0f, 0f}).build());
            final long sent = System.currentTimeMillis();
            assertEquals(x, page.reply("w").getJSONObject("a").getDouble("x"), 0);
            // The service passes on at most one reading per 16 ms of its wall clock.
            Page.waitFor(() -> System.currentTimeMillis() - sent > 16);
        }
        // Readings 1 ms apart still reach the watch, one per 16 ms.
        int seen = page.replies("w").size();
        long start = System.currentTimeMillis();
        // About 100 ms of readings 1 ms apart, with x alternating between 5 and 6, arrives far
        // faster than the 16 ms rate.
        for (int i = 0; System.currentTimeMillis() - start < 100; i++) {
            device.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(new float[] {5f + i % 2, 0f, 0f}).build());
            Thread.sleep(1);
        }
        // At least two new replies show that the throttle still passes readings on during a burst
        // rather than dropping all of them.
        Page.waitFor(() -> page.replies("w").size() > seen + 1);
        page.call("sAccelerometer", "cancelMethod", "x", new JSONObject().put("i", "w"));
        Page.waitFor(() -> device.getListeners().isEmpty());
        // The get still has exactly one reply after all the watch traffic.
        assertEquals(1, page.replies("g").size());
    }

    @Test
    public void noSensorGivesCodeOne() throws Exception {
        // Without the lazy load, the application builds its services before any accelerometer is
        // added, so both methods fail at once with code 1.
        Page page = new Page();
        for (String method : new String[] {"getAcceleration", "watchAcceleration"}) {
            JSONObject r = page.call("sAccelerometer", method, method, null);
            assertEquals("failure", r.getString("c"));
            assertEquals(1, r.getJSONObject("a").getInt("code"));
        }
    }
}
