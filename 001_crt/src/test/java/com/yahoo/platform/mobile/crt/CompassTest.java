/*
 * Checks sCompass against Robolectric's shadow SensorManager. With no orientation sensor,
 * getHeading fails with the service's own error. Once a sensor is added, a get answers one reading
 * and a watch answers every reading until it is cancelled. Replies carry the first sensor value as
 * both the magnetic and the true heading, and the event's accuracy as headingAccuracy.
 */
package com.yahoo.platform.mobile.crt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class CompassTest {

    @Test
    public void getAndWatchHeadingFollowTheOrientationSensorAndNoSensorFails() throws Exception {
        Page page = new Page();
        // The orientation sensor is only added after the page is up, so this passes only if the
        // service looks for the sensor when each call arrives.
        ShadowSensorManager device = shadowOf((SensorManager) Page.app()
                .getSystemService(Context.SENSOR_SERVICE));

        // No orientation sensor: the service's error.
        JSONObject none = page.call("sCompass", "getHeading", "none", null);
        assertEquals("failure", none.getString("c"));
        assertEquals("sCompass", none.getJSONObject("a").getString("domain"));
        assertEquals(1, none.getJSONObject("a").getInt("code"));

        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        device.addSensor(sensor);

        page.send("sCompass", "getHeading", "g", null);
        // The test waits for the subscription so that the event is not sent to an empty listener
        // list.
        Page.waitFor(() -> !device.getListeners().isEmpty());
        device.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {123.5f, 0, 0}).setAccuracy(3).build());
        JSONObject got = page.reply("g");
        assertEquals(got.toString(), "success", got.getString("c"));
        JSONObject a = got.getJSONObject("a");
        assertEquals(123.5, a.getDouble("magneticHeading"), 0);
        assertEquals(123.5, a.getDouble("trueHeading"), 0);
        // The event's accuracy 3 comes back as the double 3.0.
        assertEquals(3.0, a.getDouble("headingAccuracy"), 0);
        assertTrue(a.getLong("timestamp") > 0);
        // The get is answered once and the sensor released.
        Page.waitFor(() -> device.getListeners().isEmpty());

        page.send("sCompass", "watchHeading", "w", null);
        Page.waitFor(() -> !device.getListeners().isEmpty());
        for (float heading : new float[] {10f, 20f}) {
            device.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(new float[] {heading, 0, 0}).build());
            JSONObject w = page.reply("w").getJSONObject("a");
            assertEquals(heading, w.getDouble("magneticHeading"), 0);
        }
        // Cancelling the watch must remove its sensor listener. The get's single reply shows that
        // no watch reading was sent under its id.
        page.call("sCompass", "cancelMethod", "x", new JSONObject().put("i", "w"));
        Page.waitFor(() -> device.getListeners().isEmpty());
        assertEquals(1, page.replies("g").size());
    }
}
