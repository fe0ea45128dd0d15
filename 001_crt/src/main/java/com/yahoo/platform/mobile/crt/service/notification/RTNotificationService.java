/*
 * Shows alert and confirm dialogs for callers and keeps a registry of the ones still open. Each
 * public call packs its arguments into a Message for a Handler on the main looper, created in
 * enterSetup, so enterSetup must run first. The handler's switch on msg.what calls the matching
 * main-thread method, so dialog building and every use of mNotificationInfos and mLastAlertID
 * happen on the main thread. Each dialog takes the next id and is stored with its listener and a
 * JSON description, which a button press or dismissAlertWithID removes.
 */
package com.yahoo.platform.mobile.crt.service.notification;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.yahoo.platform.mobile.crt.RTError;
import com.yahoo.platform.mobile.crt.RTGroup;
import com.yahoo.platform.mobile.crt.app.RTActivity;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;
import com.yahoo.platform.mobile.crt.service.IDL.RTNotificationServiceIDL;
import com.yahoo.platform.mobile.crt.service.RTService;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RTNotificationService
    extends
    RTService
{
    /**
     * Serves as the service name passed to the base class, the key of the main interface in
     * createInterfaces and the first argument of every RTError built here.
     */
    public static final String HANDLE_NOTIFICATION = "sNotification";
    /* Put error codes here */
    public static final int INTERNAL_ERROR = -1;
    /**
     * Each code is also a position in ERROR_MESSAGES, whose entry at that index holds the same
     * text as the note beside it.
     */
    public static final int INVALID_LABEL = 1; // "An argument has an incorrect type";
    public static final int MISSING_LABEL = 2; // "At least one button label must be provided";
    public static final int NO_ALERT_WITH_ID = 3; // "An alert with that ID was not found.";
    public static final int EMPTY_ALERT_STACK = 4; // "The alert stack is empty.";



    /**
     * Values for msg.what, each routed by UIHandler.handleMessage to one main-thread method; any
     * other value is ignored there.
     */
    static final int K_RTALERT = 0;
    static final int K_RTCONFIRM = 1;
    static final int K_STACKINFO = 2;
    static final int K_DISMISS = 3;


    static final String K_RTNOTIFICATION_LISTENER = "notificationListenerImpl";
    static final String K_RTNOTIFICATION_ACTIVITY = "notificationActivity";
    static final String K_RTNOTIFICATION_SERVICE_TITLE_ARG = "title";
    static final String K_RTNOTIFICATION_SERVICE_MESSAGE_ARG = "message";
    static final String K_RTNOTIFICATION_SERVICE_BUTTON_LABEL_ARG = "buttonLabel";
    static final String K_RTNOTIFICATION_SERVICE_BUTTON_LABELS_ARG = "buttonLabels";
    static final String K_RTNOTIFICATION_SERVICE_NOTIFICATION_ID = "notificationid";

    /**
     * Key set to true in the reply to a dismiss request made while no dialog is open.
     */
    static final String KEY_EMPTY_STACK = "emptyStack";

    /**
     * Ordered so that index 0 is "no error" and indexes 1 to 4 match the codes above;
     * INTERNAL_ERROR, being -1, has no entry.
     */
    private static final String ERROR_MESSAGES[] = {
            "no error",
            "An argument has an incorrect type",
            "At least one button label must be provided",
            "An alert with that ID was not found.",
            "The alert stack is empty.",
    };


    /**
     * Bundles the target activity and result listener into one object for msg.obj, while the text
     * arguments travel in the message's Bundle.
     */
    private class RTNotificationMsgObj
    {
        private RTActivity mActivity;
        private RTNotificationListener mListener;
        public RTNotificationMsgObj(RTActivity activity,RTNotificationListener listener)
        {
            mActivity = activity;
            mListener = listener;
        }

        public RTActivity getActivity()
        {
            return mActivity;
        }

        public RTNotificationListener getListener()
        {
            return mListener;
        }

    }


    /**
     * Receives the index of the pressed button (0 positive, 1 neutral, 2 negative) or -1 when the
     * dialog was closed by dismissAlertWithID.
     */
    public interface RTNotificationListener {
        public void onNotificationResult(int buttonLabelIndex);
    }

    /**
     * Receives the array of open dialogs' descriptions, or for a dismiss the removed description,
     * null when the id matched nothing, or the emptyStack reply when nothing was open.
     */
    public interface RTNotificationInfoListener {

        public void onStackNotificationInfos(JSONArray notificationInfos);

        public void onDismissNotificationInfo(JSONObject notificationInfo);

    }

    /**
     * Runs on the looper given to it; enterSetup passes the main looper, which puts dialog work on
     * the UI thread whatever thread posted the message.
     */
    private class UIHandler extends Handler
    {
        public UIHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what){
                case K_RTALERT:
                    Bundle alertData = msg.getData();
                    RTNotificationMsgObj alertMsg = (RTNotificationMsgObj)msg.obj;
                    showAlertInMainThread(alertMsg.getActivity(),
                            alertMsg.getListener(),
                            alertData.getString(K_RTNOTIFICATION_SERVICE_TITLE_ARG),
                            alertData.getString(K_RTNOTIFICATION_SERVICE_MESSAGE_ARG),
                            alertData.getString(K_RTNOTIFICATION_SERVICE_BUTTON_LABEL_ARG));
                    break;
                case K_RTCONFIRM:
                    Bundle confirmData = msg.getData();
                    RTNotificationMsgObj confirmMsg = (RTNotificationMsgObj)msg.obj;
                    showConfirmInMainThread(confirmMsg.getActivity(),
                            confirmMsg.getListener(),
                            confirmData.getString(K_RTNOTIFICATION_SERVICE_TITLE_ARG),
                            confirmData.getString(K_RTNOTIFICATION_SERVICE_MESSAGE_ARG),
                            confirmData.getStringArray(K_RTNOTIFICATION_SERVICE_BUTTON_LABELS_ARG));
                    break;
                case K_STACKINFO:
                    RTNotificationInfoListener infoListener = (RTNotificationInfoListener)msg.obj;
                    stackInfoInMainThread(infoListener);
                    break;
                case K_DISMISS:
                    Bundle dismissData = msg.getData();
                    RTNotificationInfoListener nInfoListener = (RTNotificationInfoListener)msg.obj;
                    dismissAlertWithIDInMainThread(dismissData.getInt(K_RTNOTIFICATION_SERVICE_NOTIFICATION_ID), nInfoListener);
                    break;
            }//~ switch

        }//~ handleMessage

    }//~ UiHandler

    public RTNotificationService() {
        super(HANDLE_NOTIFICATION, RTNotificationServiceIDL.notificationServiceIDLString);
    }
    /**
     * Stays null until enterSetup runs, so calling any public show, stack or dismiss method before
     * then throws NullPointerException.
     */
    private UIHandler mUIHandler = null;


    /**
     * Captures the dialog id when the dialog is built, because mLastAlertID moves on as later
     * dialogs appear; the anonymous subclasses supply onClick, and this base version does nothing.
     */
    private class NotificationOnClickListener implements DialogInterface.OnClickListener
    {

        private int mNotificationId;


        public NotificationOnClickListener(int notificationID)
        {
            mNotificationId = notificationID;
        }

        public int getNotificationId()
        {
            return mNotificationId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    @Override
    protected void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> setupFlags, RTGroup group)
    {
        mUIHandler = new UIHandler(Looper.getMainLooper());
    }

    public void showAlert(RTActivity dlgActivity,
                          final RTNotificationListener listener,
                          String title,
                          String message,
                          String buttonLabel)
    {
        // populate data in bundle and send message to handler
        Bundle data = new Bundle();
        data.putString(K_RTNOTIFICATION_SERVICE_TITLE_ARG,title);
        data.putString(K_RTNOTIFICATION_SERVICE_MESSAGE_ARG,message);
        data.putString(K_RTNOTIFICATION_SERVICE_BUTTON_LABEL_ARG,buttonLabel);

        Message msg = new Message();
        msg.what = K_RTALERT;
        msg.setData(data);
        msg.obj = new RTNotificationMsgObj(dlgActivity,listener);

        // Returns at once; the dialog appears, and the listener is called, later on the main
        // thread.
        mUIHandler.sendMessage(msg);
    }

    //supposed to be run in _main_thread_ for ui manipulation
    private void showAlertInMainThread(RTActivity dlgActivity,
                          final RTNotificationListener listener,
                          String title,
                          String message,
                          String buttonLabel)
    {
        // Incremented before use, and as an int field it starts at 0, so the first dialog gets id
        // 1 and id 0 stays free to mean the newest dialog in removeInfo.
        mLastAlertID++;
        AlertDialog.Builder dlg = new AlertDialog.Builder(dlgActivity);
        dlg.setMessage(message);
        dlg.setTitle(title);
        // Not cancelable, so the back key cannot close it; in this code a button press or
        // dismissAlertWithID is what removes its registry entry.
        dlg.setCancelable(false);

        dlg.setPositiveButton(buttonLabel, new NotificationOnClickListener(mLastAlertID){
            @Override
            public void onClick(DialogInterface dialog, int which){
                // Removes by the id captured at build time rather than mLastAlertID, which may
                // already belong to a newer dialog, then reports button 0.
                removeInfo(getNotificationId());
                listener.onNotificationResult(0);
            }
        });

        AlertDialog alertDialog = dlg.create();
        alertDialog.show();
        JSONArray buttonLabelJsonArray = new JSONArray();
        buttonLabelJsonArray.put(buttonLabel);
        // Description kept for stackInfo and dismiss replies; for id 1 with button "OK" it holds
        // id 1, the title, the message and buttonLabels ["OK"].
        JSONObject info = makeInfoForNotification(mLastAlertID, title, message, buttonLabelJsonArray);

        NotificationInfo notificationInfo = new NotificationInfo(alertDialog, listener, info);
        // Registered after show within the same main-thread call, so no click can be handled
        // before the entry exists.
        mNotificationInfos.put(mLastAlertID, notificationInfo);

    }

    public void showConfirm(RTActivity dlgActivity,
                            final RTNotificationListener listener,
                            String title,
                            String message,
                            final String[] buttonlabels)
    {
        // populate data in bundle and send message to handler
        Bundle data = new Bundle();
        data.putString(K_RTNOTIFICATION_SERVICE_TITLE_ARG,title);
        data.putString(K_RTNOTIFICATION_SERVICE_MESSAGE_ARG,message);
        data.putStringArray(K_RTNOTIFICATION_SERVICE_BUTTON_LABELS_ARG,buttonlabels);

        Message msg = new Message();
        msg.what = K_RTCONFIRM;
        msg.setData(data);
        msg.obj = new RTNotificationMsgObj(dlgActivity,listener);

        mUIHandler.sendMessage(msg);
    }
    //supposed to be run in _main_thread_ for ui manipulation
    private void showConfirmInMainThread(RTActivity dlgActivity,
                            final RTNotificationListener listener,
                            String title,
                            String message,
                            final String[] buttonlabels)
    {
        mLastAlertID++;
        AlertDialog.Builder dlg = new AlertDialog.Builder(dlgActivity);
        dlg.setMessage(message);
        dlg.setTitle(title);
        dlg.setCancelable(false);

        // Labels map in order to the positive, neutral and negative buttons, each reporting its
        // index: for {"Yes","No"}, Yes reports 0 and No, as the neutral button, reports 1. Labels
        // past the third get no button, and an empty array gives a dialog with no buttons that
        // only dismissAlertWithID takes out of the registry.
        if(buttonlabels.length > 0)
        {
            dlg.setPositiveButton(buttonlabels[0], new NotificationOnClickListener(mLastAlertID){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    removeInfo(getNotificationId());
                    listener.onNotificationResult(0);
                }});// positive button 0
        }//~ if button label 0

        if(buttonlabels.length > 1)
        {
            dlg.setNeutralButton(buttonlabels[1], new NotificationOnClickListener(mLastAlertID){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    removeInfo(getNotificationId());
                    listener.onNotificationResult(1);
                }});// neutral button 1
        }

        if(buttonlabels.length > 2)
        {
            dlg.setNegativeButton(buttonlabels[2], new NotificationOnClickListener(mLastAlertID){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    removeInfo(getNotificationId());
                    listener.onNotificationResult(2);
                }});// negative button 2
        }

        AlertDialog confirmDialog = dlg.create();
        confirmDialog.show();

        JSONArray buttonLabelJsonArray = new JSONArray();
        // Every label is recorded, including any past the third that got no button.
        for (int i = 0; i < buttonlabels.length; i++)
            buttonLabelJsonArray.put(buttonlabels[i]);
        JSONObject info = makeInfoForNotification(mLastAlertID, title, message, buttonLabelJsonArray);
        NotificationInfo notificationInfo = new NotificationInfo(confirmDialog, listener, info);
        mNotificationInfos.put(mLastAlertID, notificationInfo);
    }

    /**
     * Registry entry: the dialog is kept so dismissAlertWithID can close it, the listener so it
     * can be told -1, and the JSON description for replies.
     */
    private class NotificationInfo {
        private AlertDialog mDialog;
        private RTNotificationListener mListener;

        private JSONObject mInfo;

        public NotificationInfo(AlertDialog dialog, RTNotificationListener listener, JSONObject info) {
            mDialog = dialog;
            mListener = listener;
            mInfo = info;
        }

        public AlertDialog getDialog() {
            return mDialog;
        }

        public RTNotificationListener getListener() {
            return mListener;
        }

        public JSONObject getInfo() {
            return mInfo;
        }
    }

    private JSONObject makeInfoForNotification(int id, String title, String message, JSONArray buttonLabels) {
        JSONObject info = new JSONObject();
        JSONHelper.writeJONObject(info, "id", id);
        JSONHelper.writeJONObject(info, "title", title);
        JSONHelper.writeJONObject(info, "message", message);
        JSONHelper.writeJONObject(info, "buttonLabels", buttonLabels);
        return info;
    }

    /**
     * TreeMap keys are ids in ascending order and new ids only grow, so stackInfo lists open
     * dialogs oldest first; open ids 3 and 1 are listed as 1, then 3.
     */
    private Map<Integer, NotificationInfo> mNotificationInfos = new TreeMap<Integer, NotificationInfo>();
    /**
     * Id of the most recently built dialog; it is never reset, so ids are not reused while the
     * service lives.
     */
    private int mLastAlertID;

    public void stackInfo(RTNotificationInfoListener listener)
    {
        Message msg = new Message();
        msg.what = K_STACKINFO;
        msg.obj = listener;

        mUIHandler.sendMessage(msg);
    }

    //supposed to be run in _main_thread_ for ui manipulation
    private void stackInfoInMainThread(RTNotificationInfoListener listener)
    {
        JSONArray infos = new JSONArray();
        // Both branches send the array; with no open dialogs the listener gets an empty array.
        if(mNotificationInfos.isEmpty())
        {
            listener.onStackNotificationInfos(infos);
        }
        else
        {
            for(NotificationInfo info : mNotificationInfos.values())
            {
                infos.put(info.getInfo());
            }
            listener.onStackNotificationInfos(infos);
        }
    }

    public void dismissAlertWithID(int alertID, RTNotificationInfoListener infoListener){
        Bundle data = new Bundle();
        data.putInt(K_RTNOTIFICATION_SERVICE_NOTIFICATION_ID,alertID);

        Message msg = new Message();
        msg.what = K_DISMISS;
        msg.setData(data);
        msg.obj = infoListener;
        mUIHandler.sendMessage(msg);
    }

    private void dismissAlertWithIDInMainThread(int alertID, RTNotificationInfoListener infoListener){
        // With nothing open the id is not looked up at all, and the reply is written with
        // emptyStack set to true.
        if(mNotificationInfos.isEmpty()) {
            infoListener.onDismissNotificationInfo(JSONHelper.writeJONObject((JSONObject) null, KEY_EMPTY_STACK, true));
        } else {
            // removeInfo maps id 0 to the newest dialog, so dismissAlertWithID(0, ...) closes the
            // latest one if it is still open.
            NotificationInfo infoBean = removeInfo(alertID);
            if(infoBean != null)
            {
                AlertDialog dialog = infoBean.getDialog();
                // Order: the dialog closes, its own listener gets -1, and then the info listener
                // gets the removed description.
                dialog.dismiss();
                infoBean.getListener().onNotificationResult(-1);
                infoListener.onDismissNotificationInfo(infoBean.getInfo());
            }
            else
            {
                // An id that was never issued, or whose dialog is already closed, gets a null
                // reply.
                infoListener.onDismissNotificationInfo(null);
            }
        }
    }

    // id 0 stands for the most recently shown alert
    private NotificationInfo removeInfo(int infoId) {
        // If the newest dialog is already closed, id 0 finds nothing even when older ones are
        // open: with ids 1 and 2 open and 2 clicked, removeInfo(0) looks up 2 and returns null.
        if(infoId == 0)
        {
            return mNotificationInfos.remove(mLastAlertID);
        }
        else
        {
            return mNotificationInfos.remove(infoId);
        }
    }//~ removeInfo

    @Override
    public HashMap<String, RTServiceInterface> createInterfaces() {
        HashMap<String, RTServiceInterface> interfaces = new HashMap<String, RTServiceInterface>();
        // Two interfaces share this one service instance and its registry: the main one under
        // HANDLE_NOTIFICATION and a test one under "sNotificationTest".
        interfaces.put(HANDLE_NOTIFICATION, new RTNotificationServiceInterface(this,mDomain));
        RTNotificationTestInterface testInterface = new RTNotificationTestInterface(this, mDomain);
        interfaces.put("sNotificationTest", testInterface);
        return interfaces;
    }
    RTError getNotificationError(int errorCode, JSONObject errorDetail) {
        // Wraps an error code with the service name, the message table and the caller's detail
        // object.
        return new RTError(HANDLE_NOTIFICATION, errorCode, ERROR_MESSAGES, errorDetail);
    }

}
