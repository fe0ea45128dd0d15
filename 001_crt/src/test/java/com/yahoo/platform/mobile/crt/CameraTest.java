/*
 * Tests sCamera's launch through the activity's shadow. The page's launch starts an activity for
 * result, the test answers it with receiveResult, and the reply to the page is checked. The shadow
 * ContentResolver plays the media store: it serves the captured photo and records what the service
 * writes back. The second test reaches the cancel methods through the test handle that sTest
 * enables for sCamera.
 */
package com.yahoo.platform.mobile.crt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class CameraTest {

    /**
     * The first four bytes expected at the start of the stored image.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    /**
     * Waits until the service has started an activity for result, then takes it off the shadow's
     * queue, so each call returns the next launch.
     */
    private static IntentForResult started(ShadowActivity device) throws Exception {
        Page.waitFor(() -> device.peekNextStartedActivityForResult() != null);
        return device.getNextStartedActivityForResult();
    }

    @Test
    public void launchPicksFromTheLibraryOrStoresTheCameraPhoto() throws Exception {
        Page page = new Page();
        ShadowActivity device = shadowOf(page.activity);
        ShadowContentResolver media = shadowOf(page.activity.getContentResolver());

        // Photo library: the picker is started for result and its uri is the reply.
        page.send("sCamera", "launch", "p", new JSONObject().put("sourceType", 0));
        IntentForResult picker = started(device);
        // The started intent carries the actual GET_CONTENT request for images in EXTRA_INTENT.
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The result is delivered for the same intent that was started, and the picked uri travels
        // as the result's data.
        device.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        JSONObject r = page.reply("p");
        assertEquals(r.toString(), "success", r.getString("c"));
        assertEquals(picked.toString(), r.getJSONObject("a").getString("result"));

        // Camera: the capture intent writes to a new media row; the photo is stored again in the
        // requested encoding and the stored image's uri is the reply.
        media.setNextDatabaseIdForInserts(40);
        // Inserts are numbered from 40. The capture target row and the stored copy get consecutive
        // ids, which the test predicts below as parseId(output) + 1.
        page.send("sCamera", "launch", "c", new JSONObject().put("sourceType", 1)
                .put("encodingType", 1));
        IntentForResult capture = started(device);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The service has to hand the camera an EXTRA_OUTPUT uri for it to write into.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        // The camera's photo is an 8x6 bitmap compressed to JPEG, served as the content of the
        // output uri.
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, photo);
        media.registerInputStream(output, new ByteArrayInputStream(photo.toByteArray()));
        // The stored copy's uri is the next media id after the capture row. Its output stream is
        // registered so the test can read the bytes the service saves.
        Uri stored = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentUris.parseId(output) + 1);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        media.registerOutputStream(stored, saved);
        // The capture result carries no data, so the service must go by the EXTRA_OUTPUT uri it
        // chose.
        device.receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        r = page.reply("c");
        assertEquals(r.toString(), "success", r.getString("c"));
        assertEquals(stored.toString(), r.getJSONObject("a").getString("result"));
        // The stored copy starts with the PNG bytes even though the camera wrote JPEG, which shows
        // the photo was encoded again.
        assertArrayEquals(PNG, Arrays.copyOf(saved.toByteArray(), 4));
    }

    @Test
    public void cameraTestHandleCancelsTheCameraAndThePicker() throws Exception {
        Page page = new Page();
        ShadowActivity device = shadowOf(page.activity);
        JSONObject enabled = page.call("sTest", "enableTest", "e",
                new JSONObject().put("services", new JSONArray().put("sCamera")));
        assertEquals(enabled.toString(), "success", enabled.getString("c"));
        // enableTest for sCamera gives the page this handle, and its methods cancel the service's
        // open picker or camera.
        String handle = "hsCameraTest";

        // Nothing to cancel yet.
        JSONObject r = page.call(handle, "cancelCamera", "x1", null);
        // With nothing open, cancelCamera fails with code 7 and cancelPhotoPicker with code 8.
        assertEquals(r.toString(), 7, r.getJSONObject("a").getInt("code"));
        assertEquals(8, page.call(handle, "cancelPhotoPicker", "x2", null)
                .getJSONObject("a").getInt("code"));

        page.send("sCamera", "launch", "p", new JSONObject().put("sourceType", 0));
        IntentForResult picker = started(device);
        // One launch at a time.
        assertEquals(6, page.call("sCamera", "launch", "busy",
                new JSONObject().put("sourceType", 0)).getJSONObject("a").getInt("code"));
        // The cancel succeeds while the picker is open. The launch itself is answered only when
        // the activity result comes back.
        assertEquals("success", page.call(handle, "cancelPhotoPicker", "x3", null).getString("c"));
        // The finished picker hands back RESULT_CANCELED: the launch hears the user cancelled.
        device.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // A launch whose activity returns RESULT_CANCELED reports code 0.
        assertEquals(0, page.reply("p").getJSONObject("a").getInt("code"));

        page.send("sCamera", "launch", "c", new JSONObject().put("sourceType", 1));
        // The camera intent is taken off the queue so that it cannot be mistaken for a later
        // launch.
        started(device);
        assertEquals("success", page.call(handle, "cancelCamera", "x4", null).getString("c"));
        // A second cancel finds no camera and fails with 7 again, which shows the first cancel
        // cleared the service's state.
        r = page.call(handle, "cancelCamera", "x5", null);
        assertEquals(7, r.getJSONObject("a").getInt("code"));
    }
}
