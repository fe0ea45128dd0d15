/*
 * Reports the device's current network as a small integer code, either once or on every
 * connectivity broadcast. getConnection reads the active NetworkInfo inside a task and answers one
 * listener. watchConnection adds a listener to mListeners and, for the first listener, registers a
 * receiver whose broadcasts start a task that sends the new code to every listener.
 * tryCancelWatchConnection removes a listener and unregisters the receiver once the list is empty.
 * getConnectionInfo and getType turn a NetworkInfo into one of the TYPE_* codes.
 */
package com.yahoo.platform.mobile.crt.service.connectionmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.yahoo.platform.mobile.crt.RTError;
import com.yahoo.platform.mobile.crt.RTGroup;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;
import com.yahoo.platform.mobile.crt.service.IDL.RTConnectionMonitorServiceIDL;
import com.yahoo.platform.mobile.crt.service.RTService;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A Runtime service for monitoring network connection information.
 */
public class RTConnectionMonitorService extends RTService {
    /**
     * Key under which createInterfaces registers the interface; it is also the first argument to
     * the superclass constructor, together with the IDL string.
     */
    public static final String HANDLE_CONNECTION_MONITOR = "sConnectionMonitor";

    public static final int INTERNAL_ERROR = -1;

    /**
     * Lower-case names that getType compares against the type and subtype names reported by
     * NetworkInfo.
     */
    private static final String WIFI = "wifi";

    private static final String ETHERNET = "ethernet";

    private static final String WIMAX = "wimax";

    private static final String MOBILE = "mobile";

    private static final String GSM = "gsm";

    private static final String GPRS = "gprs";

    private static final String EDGE = "edge";

    private static final String CDMA = "cdma";

    private static final String UMTS = "umts";

	private static final String HSPA = "hspa";

	private static final String HSUPA = "hsupa";

	private static final String HSDPA = "hsdpa";
    
    private static final String ONEXRTT = "1xrtt";

    private static final String EHRPD = "ehrpd";

    private static final String LTE = "lte";

    private static final String UMB = "umb";

    private static final String HSPA_PLUS = "hspa+";

    /**
     * Codes handed to listeners: TYPE_NONE means there is no active network or it isn't connected,
     * and TYPE_UNKNOWN means a connected network that getType couldn't classify.
     */
    private static final int TYPE_UNKNOWN = 0;

    private static final int TYPE_ETHERNET = 1;

    private static final int TYPE_WIFI = 2;

    private static final int TYPE_2G = 3;

    private static final int TYPE_3G = 4;

    private static final int TYPE_4G = 5;

    private static final int TYPE_NONE = 6;

    private static final String TAG = "RTConnectionMonitorService";

    /**
     * Both the context and the connectivity manager are read once, when the object is built; field
     * initializers run after the superclass constructor, so sEnvironment must already hold the
     * application by then.
     */
    private Context mApp = sEnvironment.getApplication();

    private ConnectivityManager mConnectivityManager = (ConnectivityManager)mApp.getSystemService(
            Context.CONNECTIVITY_SERVICE);

    private BroadcastReceiver mReceiver;

    /**
     * Listeners fed by the receiver, changed and read only inside asyncExecute tasks; duplicates
     * are allowed, and a listener added twice is notified twice per broadcast.
     */
    private LinkedList<RTConnectionMonitorListener> mListeners = new LinkedList<RTConnectionMonitorListener>();

    /**
     * Receives one of the TYPE_* codes: once from getConnection, and on each broadcast after
     * watchConnection.
     */
    public static interface RTConnectionMonitorListener {

        public abstract void onConnectionMonitorResult(int type);
    }

    public RTConnectionMonitorService() {
        super(HANDLE_CONNECTION_MONITOR, RTConnectionMonitorServiceIDL.connectionMonitorServiceIDLString);
    }

    @Override
    public HashMap<String, RTServiceInterface> createInterfaces() {
        HashMap<String, RTServiceInterface> interfaces = new HashMap<String, RTServiceInterface>();
        // A single interface object under HANDLE_CONNECTION_MONITOR, wired to this service and its
        // domain.
        interfaces.put(HANDLE_CONNECTION_MONITOR, new RTConnectionMonitorServiceInterface(this, mDomain));
        return interfaces;
    }

    /**
     * No setup is needed here: the manager is obtained at construction and the receiver only when
     * watching starts.
     */
    @Override
    protected void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> flags, RTGroup serviceRTGroup) {
    }

    public void getConnection(final RTConnectionMonitorListener listener) {
        asyncExecute(new RTTask(this) {

            @Override
            public void run() {
                // Read inside the task, so the answer reflects the network when the task runs, not
                // when getConnection was called.
                NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
                int type = getConnectionInfo(info);
                listener.onConnectionMonitorResult(type);
            }
        });
    }

    public void watchConnection(final RTConnectionMonitorListener listener) {
        asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                mListeners.add(listener);
                // The receiver is created and registered only for the first listener; later
                // listeners reuse it until tryCancelWatchConnection removes the last one.
                if (mReceiver == null) {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    mReceiver = new BroadcastReceiver() {
                        public void onReceive(Context context, Intent intent) {
                            // onReceive hands the work back to asyncExecute before touching
                            // mListeners; the intent's contents are ignored and the current active
                            // network is read instead.
                            asyncExecute(new RTTask(RTConnectionMonitorService.this) {
                                @Override
                                public void run() {
                                    int type = getConnectionInfo(mConnectivityManager.getActiveNetworkInfo());
                                    Log.d(TAG, "type is " + type);
                                    for (RTConnectionMonitorListener l : mListeners) {
                                        l.onConnectionMonitorResult(type);
                                    }
                                }
                            });
                        }
                    };
                    mApp.registerReceiver(mReceiver, intentFilter);
                    Log.d(TAG, "Register the network Receiver");
                }

            }
        });
    }

    public void tryCancelWatchConnection(final RTConnectionMonitorListener listener) {
        asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                // LinkedList.remove drops only the first occurrence, so a listener added twice
                // needs two cancels before the list can empty.
                mListeners.remove(listener);
                if (mListeners.isEmpty()) {
                    if (mReceiver != null) {
                        mApp.unregisterReceiver(mReceiver);
                        Log.d(TAG, "Unregister the network Receiver");
                        // Cleared so that the next watchConnection registers a new receiver.
                        mReceiver = null;
                    }
                }
            }
        });
    }

    /**
     * Null info (no active network) and a network that isn't connected both give TYPE_NONE;
     * otherwise getType classifies it.
     */
    private int getConnectionInfo(NetworkInfo info) {
        int type = TYPE_NONE;

        if (info != null) {
            if (!info.isConnected()) {
                type = TYPE_NONE;
            } else {
                type = getType(info);
            }
        }

        return type;
    }

    /**
     * Names are compared without regard to case. Mobile subtypes are grouped into 2G, 3G or 4G.
     * Anything unlisted gives TYPE_UNKNOWN.
     */
    private int getType(NetworkInfo info) {
        // Maps the network type and subtype names to a connection type.
        String typename = info.getTypeName().toLowerCase(Locale.US);
        if (typename.toLowerCase().equals(WIFI)) {
            return TYPE_WIFI;
        } else if (typename.toLowerCase().equals(ETHERNET)) {
            return TYPE_ETHERNET;
        } else if (typename.toLowerCase().equals(MOBILE)) {
            // For mobile networks the subtype name decides the generation, e.g. "EDGE" gives
            // TYPE_2G, "HSDPA" TYPE_3G and "LTE" TYPE_4G.
            typename = info.getSubtypeName();
            if (typename.toLowerCase().equals(GSM) || typename.toLowerCase().equals(GPRS)
                    || typename.toLowerCase().equals(EDGE)) {
                return TYPE_2G;
            } else if(typename.toLowerCase().startsWith(CDMA) 
                        || typename.toLowerCase().equals(UMTS)|| typename.toLowerCase().equals(ONEXRTT)
                        || typename.toLowerCase().equals(EHRPD)
 						|| typename.toLowerCase().equals(HSPA)
 						|| typename.toLowerCase().equals(HSUPA)
 						|| typename.toLowerCase().equals(HSDPA)) {
                        // CDMA is matched by prefix, so any subtype name starting with "cdma"
                        // counts as 3G; "hspa" must match exactly, so "hspa+" falls through to the
                        // 4G test.
                        return TYPE_3G;
                    } else if (typename.toLowerCase().equals(LTE) || typename.toLowerCase().equals(UMB)
                        || typename.toLowerCase().equals(HSPA_PLUS)) {
                        return TYPE_4G;
                    }
        }

        // Reached for other type names, such as wimax, and for mobile subtypes that none of the
        // lists name.
        return TYPE_UNKNOWN;
    }

    /**
     * Wraps a code in an RTError tagged with this service's ID, with no message array.
     */
    RTError getConnectionMonitorError(int code, JSONObject detailedError) {
        return new RTError(getID(), code, null, detailedError);
    }
}
