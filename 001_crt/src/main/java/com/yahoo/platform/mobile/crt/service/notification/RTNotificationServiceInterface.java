/*
 * Turns script-side "alert" and "confirm" calls into dialogs shown by the notification service.
 * Each method takes the activity from the call and returns early, with only a log line, when that
 * activity is gone or finishing. Otherwise it builds a listener bound to the call and passes the
 * title, message and labels to the service. When a button is picked, the listener queues a task
 * through asyncExecute that completes the call with "success" and the button index. Before any
 * dialog is shown, confirm checks the label array and completes with "failure" if it is missing,
 * empty or holds a non-string entry.
 */
package com.yahoo.platform.mobile.crt.service.notification;

import android.util.Log;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.RTError;
import com.yahoo.platform.mobile.crt.app.RTActivity;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class RTNotificationServiceInterface extends RTServiceInterface {
    private static final String TAG = "RTNotificationServiceInterface";

    /**
     * Shows the dialogs and builds the error objects used in failure results. It is the same
     * service object passed to the superclass.
     */
    private RTNotificationService mService;

    public RTNotificationServiceInterface(RTNotificationService service, RTDomain domain) {
        super(service, domain);

        mService = service;
    }

    public void alert(RTCall call, JSONObject params) {
        // The reference can come back null once the activity has been reclaimed. In that case the
        // method returns without ever completing the call's callback.
        RTActivity activity = call.mActivity.get();
        if (activity == null) {
            Log.d(TAG, "activity has been recycled");

            return;
        }

        // A finishing activity also ends the call silently, so no dialog is attached to a screen
        // that is closing.
        if (activity.isFinishing()) {
            Log.d(TAG, "activity has been destoryed");

            return;
        }

        // The listener keeps the call, and it is the only path by which the pressed button reaches
        // the caller.
        final RTNotificationListenerImpl listener = new RTNotificationListenerImpl(call);

        // optString returns "" for a missing key, so an absent title, message or label reaches the
        // service as an empty string rather than null.
        String title = params.optString("title");
        String msg = params.optString("message");
        String buttonLabel = params.optString("buttonLabel");

        mService.showAlert(activity, listener, title, msg, buttonLabel);
    }

    public void confirm(RTCall call, JSONObject params) {
        RTActivity activity = call.mActivity.get();
        if (activity == null) {
            Log.d(TAG, "activity has been recycled");

            return;
        }

        if (activity.isFinishing()) {
            Log.d(TAG, "activity has been destoryed");

            return;
        }

        final RTNotificationListenerImpl listener = new RTNotificationListenerImpl(call);

        // optJSONArray gives null both when "buttonLabels" is absent and when it is not an array,
        // for example a plain string. Both cases take the failure branch below.
        JSONArray prepareButtonLabelJSONArray = params.optJSONArray("buttonLabels");
        if (prepareButtonLabelJSONArray == null) {
            // A null array and an empty array both produce the same MISSING_LABEL failure result,
            // and neither shows a dialog.
            RTError tError = mService.getNotificationError(RTNotificationService.MISSING_LABEL, null);

            RTCallResult result = new RTCallResult();
            result.mResultName = "failure";
            result.mResultValue = tError.createErrorJSONObject();

            call.mCallback.onComplete(result);

            return;
        }

        if (prepareButtonLabelJSONArray.length() == 0) { // there should be at least one button
            RTError tError = mService.getNotificationError(RTNotificationService.MISSING_LABEL, null);

            RTCallResult result = new RTCallResult();
            result.mResultName = "failure";
            result.mResultValue = tError.createErrorJSONObject();

            call.mCallback.onComplete(result);

            return;
        }

        // The labels are read from the array one entry at a time, so ["OK","Cancel"] gives "OK"
        // and "Cancel".
        String[] buttonLabels = new String[prepareButtonLabelJSONArray.length()];
        for (int i = 0; i < buttonLabels.length; i++) {
            Object buttonLabel = prepareButtonLabelJSONArray.opt(i);
            // Any entry that is not a string, such as a number, ends the call with
            // error 1, and no dialog is shown.
            if (!(buttonLabel instanceof String)) {
                RTError tError = mService.getNotificationError(RTNotificationService.INVALID_LABEL, null);

                RTCallResult result = new RTCallResult();
                result.mResultName = "failure";
                result.mResultValue = tError.createErrorJSONObject();

                call.mCallback.onComplete(result);

                return;
            }

            buttonLabels[i] = (String) buttonLabel;
        }

        String title = params.optString("title");
        String msg = params.optString("message");

        // The labels keep the order they had in the JSON array.
        mService.showConfirm(activity, listener, title, msg, buttonLabels);
    }

    /**
     * Builds the success value with the index under "buttonIndex", for example 2 gives
     * {"buttonIndex":2}.
     */
    private JSONObject createNotificationResult(int buttonIndex) {
        // {"buttonIndex": 2}

        JSONObject ret = new JSONObject();

        JSONHelper.writeJONObject(ret, "buttonIndex", buttonIndex);

        return ret;
    }
    
    /**
     * One listener is created per call, so each dialog result completes exactly the call that
     * opened it.
     */
    class RTNotificationListenerImpl implements RTNotificationService.RTNotificationListener {
        private RTCall mCall;

        public RTNotificationListenerImpl(RTCall call) {
            mCall = call;
        }

        @Override
        public void onNotificationResult(final int buttonIndex) {
            // The completion is queued as a task owned by this interface instead of running inline
            // in the service's callback.
            asyncExecute(new RTTask(RTNotificationServiceInterface.this) {
                @Override
                public void run() {
                    RTCallResult ret = new RTCallResult();
                    ret.mResultName = "success";
                    ret.mResultValue = createNotificationResult(buttonIndex);

                    mCall.mCallback.onComplete(ret);
                }
            });
        }
        
    }
}
