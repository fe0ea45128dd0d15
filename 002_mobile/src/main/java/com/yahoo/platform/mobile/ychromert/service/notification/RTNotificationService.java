/*
 * Kernel service under the ID "sNotification". Its main handle, built once in enterSetup, wraps
 * RTNotificationServiceInterface. That interface validates calls and then invokes showAlert or
 * showConfirm from a handler on the main looper, the thread Android uses for showing dialogs. Each
 * dialog reports the pressed button's index through an RTNotificationListener. Both dialogs are
 * non-cancelable, so the listener is reached only from a button. getNotificationError turns error
 * codes into RTError objects for the interface's failure results.
 */
package com.yahoo.platform.mobile.ychromert.service.notification;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.yahoo.platform.mobile.ychromert.RTError;
import com.yahoo.platform.mobile.ychromert.RTFinal;
import com.yahoo.platform.mobile.ychromert.RTGroup;
import com.yahoo.platform.mobile.ychromert.app.RTActivity;
import com.yahoo.platform.mobile.ychromert.context.RTNativeKernelContext;
import com.yahoo.platform.mobile.ychromert.kernel.RTHandle;
import com.yahoo.platform.mobile.ychromert.kernel.RTKernel;
import com.yahoo.platform.mobile.ychromert.service.IDL.RTNotificationServiceIDL;
import com.yahoo.platform.mobile.ychromert.service.RTIDLCreator;
import com.yahoo.platform.mobile.ychromert.service.RTService;

import java.util.EnumSet;

import org.json.JSONObject;

/**
 * RTNotificationService shows alert and confirm dialogs and reports the index of the
 * pressed button to a listener. Argument checking and message passing are done by
 * RTNotificationServiceInterface.
 */

public class RTNotificationService extends RTService {

    private static final String TAG = "RTNotificationService";

    public static final String HANDLE_NOTIFICATION = "sNotification";

    @RTFinal
    private RTHandle mMainHandle;

    /**
     * index is 0, 1 or 2: the position of the pressed label among the labels passed to the dialog.
     */
    public static interface RTNotificationListener {
        void onNotificationResult(int index);
    }

    /**
     * Error codes for getNotificationError. Codes 1 to 4 line up with positions in ERROR_MESSAGES,
     * whose slot 0 holds "no error".
     */
    public static final int INTERNAL_ERROR = -1;
    public static final int INVALID_LABEL = 1;
    public static final int MISSING_LABEL = 2;
    public static final int NO_ALERT_WITH_ID = 3;
    public static final int EMPTY_ALERT_STACK = 4;

    private static final String[] ERROR_MESSAGES = {
        "no error",
        "An argument has an incorrect type",
        "At least one button label must be provided",
        "An alert with that ID was not found.",
        "The alert stack is empty."
    };

    @Override
    public String getID() {
        return HANDLE_NOTIFICATION;
    }

    @Override
    public RTHandle getMainInterfaceHandle() {
        return mMainHandle;
    }

    @Override
    protected void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> flags, RTGroup group) {
        // The null check makes setup idempotent: a second call keeps the first handle.
        if (mMainHandle == null) {
            JSONObject idl = RTIDLCreator.createIDLWithString(RTNotificationServiceIDL.notificationServiceIDLString);

            mMainHandle = new RTHandle(new RTNotificationServiceInterface(this, idl),
                    RTNativeKernelContext.getNativeKernelContext().getContextID());
        }
    }

    /**
     * Shows a non-cancelable dialog with a single button; pressing it reports index 0.
     */
    public void showAlert(RTActivity activity, RTNotificationListener listener,
           String title, String message, String buttonLabel) {

        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        dlg.setMessage(message);
        dlg.setTitle(title);
        dlg.setCancelable(false);

        // The platform's which argument is ignored; this dialog dismisses itself and then always
        // reports 0.
        dlg.setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onNotificationResult(0);
            }
        });

        dlg.create();
        dlg.show();
    }

    /**
     * Shows a non-cancelable dialog with up to three buttons (positive, neutral, negative),
     * reporting the label index of the pressed one.
     */
    public void showConfirm(RTActivity activity, RTNotificationListener listener,
           String title, String message, String[] buttonLabels) {

        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        dlg.setMessage(message);
        dlg.setTitle(title);
        dlg.setCancelable(false);

        // Labels map by position: ["OK", "Later", "Cancel"] gives positive OK reporting 0, neutral
        // Later reporting 1 and negative Cancel reporting 2. Labels past the third get no button.
        // An empty or absent array would give a dialog with no buttons, but the interface's
        // confirm rejects both before calling here.
        if (buttonLabels.length > 0) {
            dlg.setPositiveButton(buttonLabels[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    listener.onNotificationResult(0);
                }
            });
        }

        if (buttonLabels.length > 1) {
            dlg.setNeutralButton(buttonLabels[1], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    listener.onNotificationResult(1);
                }
            });
        }

        if (buttonLabels.length > 2) {
            dlg.setNegativeButton(buttonLabels[2], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    listener.onNotificationResult(2);
                }
            });
        }
        dlg.create();
        dlg.show();
    }

    /**
     * Package-private so the interface in this package can build failure results. The service ID,
     * message table and errorDetail all go to RTError.
     */
    RTError getNotificationError(int errorCode, JSONObject errorDetail) {
        return new RTError(HANDLE_NOTIFICATION, errorCode, ERROR_MESSAGES, errorDetail);
    }
}
