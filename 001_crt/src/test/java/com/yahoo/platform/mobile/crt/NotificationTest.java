/*
 * Checks sNotification dialogs through Robolectric's shadow alert dialogs. Alerts and confirms
 * sent from a page are shown on that page's activity, and a button press comes back as the call's
 * reply with the button's index. The sTest handle for the service lists open dialogs and dismisses
 * one by id, and the dismissed call is then answered with index -1.
 */
package com.yahoo.platform.mobile.crt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class NotificationTest {

    /**
     * Waits for a showing dialog other than the one passed in, so each call gets the dialog the
     * latest send opened and not an earlier one; passing null accepts the first dialog.
     */
    private static AlertDialog shown(AlertDialog after) throws Exception {
        Page.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != after
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void alertAndConfirmShowOnThePageActivityAndReplyTheButtonPressed() throws Exception {
        Page page = new Page();

        page.send("sNotification", "alert", "a", new JSONObject().put("message", "Saved")
                .put("buttonLabel", "OK").put("title", "Note"));
        AlertDialog alert = shown(null);
        // The dialog's context wraps the page's activity, and one unwrap gives the activity back.
        assertSame(page.activity, ((ContextWrapper) alert.getContext()).getBaseContext());
        assertEquals("Note", shadowOf(alert).getTitle().toString());
        assertEquals("Saved", shadowOf(alert).getMessage().toString());
        assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Pressing the only button answers the alert call with index 0.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject r = page.reply("a");
        assertEquals(r.toString(), "success", r.getString("c"));
        assertEquals(0, r.getJSONObject("a").getInt("buttonIndex"));

        page.send("sNotification", "confirm", "c", new JSONObject().put("message", "Delete?")
                .put("buttonLabels", new JSONArray().put("Yes").put("Maybe").put("No")));
        AlertDialog confirm = shown(alert);
        assertEquals("Maybe", confirm.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(1, page.reply("c").getJSONObject("a").getInt("buttonIndex"));

        page.send("sNotification", "confirm", "c2", new JSONObject().put("message", "Go on?")
                .put("buttonLabels", new JSONArray().put("Yes, go").put("No")));
        // With two labels, the first goes on the positive button.
        assertEquals("Yes, go", shown(confirm).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void notificationTestHandleReportsAndDismissesOpenDialogs() throws Exception {
        Page page = new Page();
        // Enabling test mode for sNotification is what makes the hsNotificationTest handle answer.
        JSONObject enabled = page.call("sTest", "enableTest", "e",
                new JSONObject().put("services", new JSONArray().put("sNotification")));
        assertEquals(enabled.toString(), "success", enabled.getString("c"));
        String handle = "hsNotificationTest";

        JSONObject empty = page.call(handle, "stackInfo", "s0", null);
        assertEquals(empty.toString(), 0, empty.getJSONObject("a").getJSONArray("stack").length());

        page.send("sNotification", "confirm", "c", new JSONObject().put("message", "Go?")
                .put("title", "Q").put("buttonLabels", new JSONArray().put("Yes").put("No")));
        AlertDialog dialog = shown(null);
        // Each stack entry echoes the dialog's message and labels, plus the id that dismiss takes.
        JSONArray stack = page.call(handle, "stackInfo", "s1", null).getJSONObject("a")
                .getJSONArray("stack");
        assertEquals(1, stack.length());
        assertEquals("Go?", stack.getJSONObject(0).getString("message"));
        assertEquals("No", stack.getJSONObject(0).getJSONArray("buttonLabels").getString(1));

        JSONObject dismissed = page.call(handle, "dismiss", "d", new JSONObject()
                .put("id", stack.getJSONObject(0).getInt("id")));
        assertEquals(dismissed.toString(), "success", dismissed.getString("c"));
        // The dismiss reply carries the removed dialog's info, including its title.
        assertEquals("Q", dismissed.getJSONObject("a").getJSONObject("info").getString("title"));
        assertFalse(dialog.isShowing());
        // The dismissed dialog's own call hears that no button was pressed.
        assertEquals(-1, page.reply("c").getJSONObject("a").getInt("buttonIndex"));

        // With the only dialog gone, id 0 finds nothing and fails with code 4.
        JSONObject none = page.call(handle, "dismiss", "d2", new JSONObject().put("id", 0));
        assertEquals("failure", none.getString("c"));
        assertEquals(4, none.getJSONObject("a").getInt("code"));
    }
}
