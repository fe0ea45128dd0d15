/*
 * Turns alert and confirm calls from the runtime into dialogs. Each method checks the call's
 * activity and arguments on the calling thread. It puts the strings in a Bundle and the activity
 * with a per-call listener in Message.obj, then posts the message to UIHandler on the main looper,
 * which calls showAlert or showConfirm on RTNotificationService. A button press reaches
 * RTNotificationListenerImpl, which completes the original call with "success" and {"buttonIndex":
 * n}. Argument errors complete the call at once with "failure" and an RTError JSON object. A
 * missing or finishing activity returns without completing it.
 */
package com.yahoo.platform.mobile.ychromert.service.notification;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.yahoo.platform.mobile.ychromert.RTError;
import com.yahoo.platform.mobile.ychromert.app.RTActivity;
import com.yahoo.platform.mobile.ychromert.dispatch.RTTask;
import com.yahoo.platform.mobile.ychromert.kernel.RTCall;
import com.yahoo.platform.mobile.ychromert.kernel.RTCallResult;
import com.yahoo.platform.mobile.ychromert.service.RTServiceInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RTNotificationServiceInterface extends RTServiceInterface {

    private static final String TAG = "RTNotificationServiceInterface";

    /**
     * Message.what codes that UIHandler switches on.
     */
    private static final int K_RTALERT = 0;
    private static final int K_RTCONFIRM = 1;

    private static final String K_RTNOTIFICATION_LISTENER = "notificationListenerImpl";
    private static final String K_RTNOTIFICATION_ACTIVITY = "notificationActivity";

    /**
     * Each key names both a JSON parameter and the Bundle entry that carries it to the UI thread.
     */
    private static final String K_RTNOTIFICATION_SERVICE_TITLE_ARG = "title";
    private static final String K_RTNOTIFICATION_SERVICE_MESSAGE_ARG = "message";
    private static final String K_RTNOTIFICATION_SERVICE_BUTTON_LABEL_ARG = "buttonLabel";
    private static final String K_RTNOTIFICATION_SERVICE_BUTTON_LABELS_ARG = "buttonLabels";


    private RTNotificationService mService;
    private UIHandler mUIHandler = null;

    public RTNotificationServiceInterface(RTNotificationService service, JSONObject idl) {
        super(service, idl);
        mService = service;

        // Bound to the main looper, so handleMessage runs on the UI thread whatever thread alert
        // or confirm was called on.
        mUIHandler = new UIHandler(Looper.getMainLooper());
    }

    public void alert(RTCall call, JSONObject params) {
        // get current activity
        RTActivity activity = call.mActivity.get();
        // get yields null once the activity is no longer referenced. This path and the finishing
        // check below both return without completing the callback.
        if (null == activity) {
            Log.d(TAG, "activity has been recycled");
            return;
        }

        if (activity.isFinishing()) {
            Log.d(TAG, "activity has been destoryed");
            return;
        }

        Bundle bundle = new Bundle();
        RTNotificationListenerImpl listener = new RTNotificationListenerImpl(call);

        // optString gives "" when the key is absent, so a missing label and an empty label both
        // produce MISSING_LABEL. A non-string value is turned into its text rather than rejected.
        String buttonLabel = params.optString(K_RTNOTIFICATION_SERVICE_BUTTON_LABEL_ARG);
        if (buttonLabel.isEmpty()) {
            RTError error = mService.getNotificationError(RTNotificationService.MISSING_LABEL, null);

            RTCallResult result = new RTCallResult();
            result.mResultName = "failure";
            result.mResultValue = error.createErrorJSONObject();
            // Failures complete the call here and never post a message; confirm repeats this
            // pattern for each of its checks.
            call.mCallback.onComplete(result);
            return;
        }

        // An absent title or message becomes an empty string.
        bundle.putString(K_RTNOTIFICATION_SERVICE_TITLE_ARG, params.optString(K_RTNOTIFICATION_SERVICE_TITLE_ARG));
        bundle.putString(K_RTNOTIFICATION_SERVICE_MESSAGE_ARG, params.optString(K_RTNOTIFICATION_SERVICE_MESSAGE_ARG));
        bundle.putString(K_RTNOTIFICATION_SERVICE_BUTTON_LABEL_ARG, buttonLabel);

        Message alertMsg = new Message();
        alertMsg.what = K_RTALERT;
        alertMsg.setData(bundle);
        // The activity and listener are object references, so they travel in obj rather than in
        // the Bundle.
        alertMsg.obj = new RTNotificationMsgObj(activity, listener);

        // Returns at once; the call completes later, when a button is pressed.
        mUIHandler.sendMessage(alertMsg);
    }

    public void confirm(RTCall call, JSONObject params) {
        // get current activity
        RTActivity activity = call.mActivity.get();
        if (null == activity) {
            Log.d(TAG, "activity has been recycled");
            return;
        }

        if (activity.isFinishing()) {
            Log.d(TAG, "activity has been destoryed");
            return;
        }

        Bundle bundle = new Bundle();
        RTNotificationListenerImpl listener = new RTNotificationListenerImpl(call);

        bundle.putString(K_RTNOTIFICATION_SERVICE_TITLE_ARG, params.optString(K_RTNOTIFICATION_SERVICE_TITLE_ARG));
        bundle.putString(K_RTNOTIFICATION_SERVICE_MESSAGE_ARG, params.optString(K_RTNOTIFICATION_SERVICE_MESSAGE_ARG));

        // optJSONArray returns null both when the key is absent and when its value is not an
        // array, so "buttonLabels": "OK" is reported as MISSING_LABEL, not INVALID_LABEL.
        JSONArray prepareButtonLabelJSONArray = params.optJSONArray(K_RTNOTIFICATION_SERVICE_BUTTON_LABELS_ARG);
        if (null == prepareButtonLabelJSONArray) {
            RTError error = mService.getNotificationError(RTNotificationService.MISSING_LABEL, null);

            RTCallResult result = new RTCallResult();
            result.mResultName = "failure";
            result.mResultValue = error.createErrorJSONObject();
            call.mCallback.onComplete(result);
            return;
        }

        // An empty array is also MISSING_LABEL, so a posted confirm always has at least one label.
        if (0 == prepareButtonLabelJSONArray.length()) {
            RTError error = mService.getNotificationError(RTNotificationService.MISSING_LABEL, null);

            RTCallResult result = new RTCallResult();
            result.mResultName = "failure";
            result.mResultValue = error.createErrorJSONObject();
            call.mCallback.onComplete(result);
            return;
        }

        // every label must be a string
        String[] buttonLabels = new String[prepareButtonLabelJSONArray.length()];

        // Stops at the first non-string: ["OK", 3] fails at i = 1 with INVALID_LABEL. A JSON null
        // element fails too, because opt returns JSONObject.NULL.
        for (int i = 0; i < buttonLabels.length; i++) {
            Object label = prepareButtonLabelJSONArray.opt(i);
            if (label instanceof String) {
                buttonLabels[i] = (String) label;
            }
            else {
                RTError error = mService.getNotificationError(RTNotificationService.INVALID_LABEL, null);

                RTCallResult result = new RTCallResult();
                result.mResultName = "failure";
                result.mResultValue = error.createErrorJSONObject();
                call.mCallback.onComplete(result);
                return;
            }
        }

        // All labels are passed on; showConfirm uses only the first three.
        bundle.putStringArray(K_RTNOTIFICATION_SERVICE_BUTTON_LABELS_ARG, buttonLabels);

        Message confirmMsg = new Message();
        confirmMsg.what = K_RTCONFIRM;
        confirmMsg.setData(bundle);
        confirmMsg.obj = new RTNotificationMsgObj(activity, listener);

        mUIHandler.sendMessage(confirmMsg);
    }

    /**
     * Holder for the two references UIHandler reads from Message.obj.
     */
    class RTNotificationMsgObj {
        private RTActivity mActivity;
        private RTNotificationListenerImpl mListener;

        public RTNotificationMsgObj(RTActivity activity, RTNotificationListenerImpl listener) {
            mActivity = activity;
            mListener = listener;
        }

        public RTActivity getActivity() {
            return mActivity;
        }

        public RTNotificationListenerImpl getListener() {
            return mListener;
        }
    }

    /**
     * One instance per call. It keeps the RTCall so the result goes back to the caller that opened
     * the dialog.
     */
    class RTNotificationListenerImpl implements RTNotificationService.RTNotificationListener {

        private RTCall mCall;

        public RTNotificationListenerImpl(RTCall call) {
            mCall = call;
        }

        @Override
        public void onNotificationResult(final int index) {
            // The click arrives on the UI thread; completion is handed to AsyncExecute as an
            // RTTask instead of running inside the click handler.
            AsyncExecute(new RTTask(RTNotificationServiceInterface.this) {

                @Override
                public void run() {
                    RTCallResult ret = new RTCallResult();
                    try {
                        ret.mResultName = "success";
                        ret.mResultValue = createNotificationResult(index);
                    } catch (JSONException e) {
                        RTError error = mService.getNotificationError(RTNotificationService.INTERNAL_ERROR, null);

                        ret.mResultName = "failure";
                        ret.mResultValue = error.createErrorJSONObject();
                    } finally {
                        // finally makes each button press complete the call once, with either
                        // success or the INTERNAL_ERROR failure.
                        mCall.mCallback.onComplete(ret);
                    }
                }
            });
        }
     }

    /**
     * Index 1 yields {"buttonIndex": 1}.
     */
    private JSONObject createNotificationResult(int index) throws JSONException {
        JSONObject ret = new JSONObject();

        ret.put("buttonIndex", index);
        return ret;
    }

    class UIHandler extends Handler {

        public UIHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Unknown what codes fall to default and are ignored.
            switch(msg.what) {
            case K_RTALERT:
                Bundle bundle = msg.getData();
                // alert and confirm both set obj to an RTNotificationMsgObj before posting.
                RTNotificationMsgObj obj = (RTNotificationMsgObj)msg.obj;
                mService.showAlert(obj.getActivity(), obj.getListener(),
                        bundle.getString(K_RTNOTIFICATION_SERVICE_TITLE_ARG),
                        bundle.getString(K_RTNOTIFICATION_SERVICE_MESSAGE_ARG),
                        bundle.getString(K_RTNOTIFICATION_SERVICE_BUTTON_LABEL_ARG));
                break;
            case K_RTCONFIRM:
                bundle = msg.getData();
                obj = (RTNotificationMsgObj)msg.obj;
                mService.showConfirm(obj.getActivity(), obj.getListener(),
                        bundle.getString(K_RTNOTIFICATION_SERVICE_TITLE_ARG),
                        bundle.getString(K_RTNOTIFICATION_SERVICE_MESSAGE_ARG),
                        bundle.getStringArray(K_RTNOTIFICATION_SERVICE_BUTTON_LABELS_ARG));
                break;
            default:
            }
        }
    }
}
