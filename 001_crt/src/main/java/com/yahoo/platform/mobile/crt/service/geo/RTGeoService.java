/*
 * Tracks device location for runtime clients: callers register RTGeoListener objects by requested
 * accuracy, with fine requests using the GPS provider and everything else using the network
 * provider. Registration and removal run as asyncExecute tasks, which keep the two listener lists
 * and the mActiveProvider bitmask. The first listener for a provider starts it, and removing the
 * last one stops it. Starting and stopping are sent as messages to GeoHandler on a dedicated
 * HandlerThread, which owns the LocationManager subscriptions, so ListenerImp callbacks arrive on
 * that thread and are posted back through asyncExecute before reaching the listeners of the
 * matching list.
 */
package com.yahoo.platform.mobile.crt.service.geo;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.yahoo.platform.mobile.crt.RTAtomic;
import com.yahoo.platform.mobile.crt.RTError;
import com.yahoo.platform.mobile.crt.RTGroup;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;
import com.yahoo.platform.mobile.crt.service.IDL.RTGeoServiceIDL;
import com.yahoo.platform.mobile.crt.service.RTService;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * This is the geo-location service, which uses the runtime to report location updates.
 *
 */
public class RTGeoService extends RTService {

    private static final String TAG = "RTGeoService";

    /**
     * Handle under which createInterfaces publishes the service interface; getGeoError also passes
     * it to RTError.
     */
    public static final String HANDLE_GEO = "sGeo";

    /**
     * Created lazily by startProvider and set back to null by stopProvider once no provider is
     * active, so the next start builds a fresh thread and handler.
     */
    private HandlerThread mGeoThread;

    /**
     * In the shown code these callbacks are only invoked from inside asyncExecute tasks, never
     * directly from the geo thread.
     */
    public interface RTGeoListener {
        enum ProviderStatus {
            PROVIDER_NOT_AVAILABLE,
            PROVIDER_DISABLED,
            PROVIDER_ENABLED,
            PROVIDER_OUT_OF_SERVICE,
            PROVIDER_IN_SERVICE
        }

        /**
         * Called when the status of the location provider changes.
         *
         * @param what the new status of the provider
         */
        public void onProviderStatusChanged(ProviderStatus what);

        /**
         * Called when the location has changed.
         *
         * @param location The new location, as a Location object.
         */
        public void onLocationChanged(Location location);

        /**
         * called when the last known location is retrieved
         * @param location
         */
        public void onLastKnownLocation(Location location);
    }

    // Listeners that have requested location updates
    private List<RTGeoListener> mFineListenerList = new ArrayList<RTGeoListener>();
    /**
     * The coarse list receives network-provider events and the fine list GPS events. Neither list
     * removes duplicates: adding the same listener twice delivers each event to it twice, and each
     * removeListener drops one occurrence.
     */
    private List<RTGeoListener> mCoarseListenerList = new ArrayList<RTGeoListener>();

    /**
     * Bit flags combined in mActiveProvider and in Message.arg1: 1 for GPS, 2 for network, 3 for
     * both.
     */
    private final static int PROVIDER_GPS = 1;
    private final static int PROVIDER_NETWORK = 1 << 1;
    /**
     * Bitmask of providers whose updates have been requested; 0 means no provider is running and
     * stopProvider lets the geo thread go.
     */
    private int mActiveProvider;

    /**
     * Message codes understood by GeoHandler; for start and stop, arg1 carries the provider bits.
     */
    private final static int MSG_START_LOCATION_SERVICE = 1;
    private final static int MSG_STOP_LOCATION_SERVICE = 2;
    private final static int MSG_STOP_LOOPER = 3;
    private GeoHandler mGeoHandler;
    /**
     * Fetched once in the constructor and shared by the dispatch tasks (enabled checks, last known
     * location) and the geo thread (subscribing and unsubscribing).
     */
    @RTAtomic
    private LocationManager mLocationManager;

    /**
     * Publishes a single RTGeoServiceInterface bound to this service under HANDLE_GEO.
     */
    @Override
    public HashMap<String, RTServiceInterface> createInterfaces() {
        HashMap<String, RTServiceInterface> interfaces = new HashMap<String, RTServiceInterface>();
        interfaces.put(HANDLE_GEO, new RTGeoServiceInterface(this));
        return interfaces;
    }

    /**
     * The LocationManager is looked up from the application context here, so it is ready before
     * any request task runs.
     */
    public RTGeoService() {
        super(HANDLE_GEO, RTGeoServiceIDL.geoServiceIDLString);
        mLocationManager = (LocationManager)sEnvironment.getApplication().
                getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Asynchronously add a listener for fine and coarse grained location updates. This location
     * updates won't startup the GPS/WiFi radio if they are not currently available.
     *
     * @param criteria the requested precision for the location updates
     * @param listener the handler with the methods to invoke location changes
     */
    public void getLocation(final Criteria criteria, final RTGeoListener listener) {
        // All work happens inside the task, so the listener lists and mActiveProvider change only
        // from asyncExecute tasks; the caller returns at once.
        this.asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                Location lastKnownLocation = null;
                int curProvider = 0;
                // Any accuracy other than ACCURACY_FINE, such as ACCURACY_COARSE, takes the
                // network branch.
                if (criteria.getAccuracy() == Criteria.ACCURACY_FINE) {

                    // A disabled provider is not subscribed: the listener is not stored, it gets
                    // PROVIDER_NOT_AVAILABLE, and curProvider stays 0 so nothing is started.
                    if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        curProvider = PROVIDER_GPS;
                        mFineListenerList.add(listener);
                        // May be null when the provider has no cached fix; the null check below
                        // then skips onLastKnownLocation.
                        lastKnownLocation = mLocationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    } else {
                        listener.onProviderStatusChanged(
                                RTGeoListener.ProviderStatus.PROVIDER_NOT_AVAILABLE);
                        Log.e(TAG, "getLocation() : gps is not enabled!");
                    }
                } else {
                    if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        curProvider = PROVIDER_NETWORK;
                        mCoarseListenerList.add(listener);
                        lastKnownLocation = mLocationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    } else {
                        listener.onProviderStatusChanged(
                                RTGeoListener.ProviderStatus.PROVIDER_NOT_AVAILABLE);
                        Log.e(TAG, "getLocation() : network is not enabled!");
                    }
                }

                // The cached fix is delivered before live updates are started, so a new listener
                // gets a position at once when one is known.
                if (lastKnownLocation != null) {
                    Log.d(TAG, "getLocation() : onLocatonChanged use last location : "
                            + lastKnownLocation);
                    listener.onLastKnownLocation(lastKnownLocation);
                }

                // don't register twice for location updates
                if ((mActiveProvider & curProvider) == 0 && curProvider != 0) {
                    // Example: GPS already active (mask 1) when a coarse request arrives: 1 & 2 is
                    // 0, so the mask becomes 3 and only network is started. A second fine request
                    // finds 1 & 1 nonzero and only joins the list.
                    mActiveProvider |= curProvider;
                    startProvider(curProvider);
                }
            }
        });
    }

    /**
     * Asynchronously remove a listener for fine and coarse grained location updates.
     *
     * @param criteria defines the accuracy requested
     * @param listener to be removed
     */
    public void removeListener(final Criteria criteria, final RTGeoListener listener) {
        this.asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                int stopProvider = 0;
                if (criteria.getAccuracy() == Criteria.ACCURACY_FINE) {
                    // ArrayList.remove drops the first matching occurrence and does nothing if the
                    // listener is absent; the provider stops only once the list is empty while its
                    // bit is set.
                    mFineListenerList.remove(listener);
                    if (mFineListenerList.size() == 0
                            && (mActiveProvider & PROVIDER_GPS) != 0) {
                        stopProvider = PROVIDER_GPS;
                        // The bit is cleared before stopProvider so it can see whether any
                        // provider is left. From mask 3, stopping GPS leaves 2 and the geo thread
                        // keeps running; from mask 1 the mask becomes 0 and the looper is quit
                        // too.
                        mActiveProvider &= ~PROVIDER_GPS;
                    }
                } else {
                    mCoarseListenerList.remove(listener);
                    if (mCoarseListenerList.size() == 0
                            && (mActiveProvider & PROVIDER_NETWORK) != 0) {
                        stopProvider = PROVIDER_NETWORK;
                        mActiveProvider &= ~PROVIDER_NETWORK;
                    }
                }

                if (stopProvider != 0) {
                    stopProvider(stopProvider);
                }
            }
        });
    }

    /**
     * Handler running on the geo thread that starts and stops location updates.
     *
     */
    private class GeoHandler extends Handler {

        /**
         * There is one LocationListener per provider, created once so the same instance given to
         * requestLocationUpdates can later be passed to removeUpdates.
         */
        private ListenerImp mFineListener;
        private ListenerImp mCoarseListener;

        public GeoHandler(Looper looper) {
            super(looper);

            mFineListener = new ListenerImp(PROVIDER_GPS);
            mCoarseListener = new ListenerImp(PROVIDER_NETWORK);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "GeoHandler.handleMessage() : what = " + msg.what + ", arg1 = " + msg.arg1);

            // Runs on the geo thread's looper, so messages are handled one at a time in the order
            // they were sent.
            switch (msg.what) {
            case MSG_START_LOCATION_SERVICE:
                if ((msg.arg1 & PROVIDER_GPS) != 0) {
                    // A minTime of 0 and minDistance of 0 ask for every fix the provider produces.
                    // Because this call runs on the geo thread, LocationManager delivers the
                    // callbacks on this looper.
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            0, 0, mFineListener);
                }
                if ((msg.arg1 & PROVIDER_NETWORK) != 0) {
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            0, 0, mCoarseListener);
                }
                
                break;
            case MSG_STOP_LOCATION_SERVICE:
                if ((msg.arg1 & PROVIDER_GPS) != 0) {
                    mLocationManager.removeUpdates(mFineListener);
                }
                if ((msg.arg1 & PROVIDER_NETWORK) != 0) {
                    mLocationManager.removeUpdates(mCoarseListener);
                }

                break;
            // Quitting ends the HandlerThread's loop. stopProvider queues this after the stop
            // message, so removeUpdates has already run.
            case MSG_STOP_LOOPER:
                getLooper().quit();
                break;
            }
        }
    }

    /**
     * The listener interface for receiving location events. It receives location updates in the
     * HandlerThread associated with the handling GeoHandler thread, not on the RT main dispatch
     * thread.
     *
     */
    private class ListenerImp implements LocationListener {

        /**
         * Provider bit this instance reports for. It selects the fine or coarse list, and the
         * provider string passed in by LocationManager is only logged.
         */
        int mProvider;

        ListenerImp(int provider) {
            mProvider = provider;
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "onLocationChanged() : location = " + location);
            locationChanged(mProvider, location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "onProviderDisabled() : provider = " + provider);
            notifyStatusChange(mProvider, RTGeoListener.ProviderStatus.PROVIDER_DISABLED);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "onProviderEnabled() : provider = " + provider);
            notifyStatusChange(mProvider, RTGeoListener.ProviderStatus.PROVIDER_ENABLED);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "onStatusChanged() : provider = " + provider + ", status = " + status);
            // Only OUT_OF_SERVICE and AVAILABLE are forwarded; TEMPORARILY_UNAVAILABLE and any
            // other status codes are logged and dropped.
            if (status == LocationProvider.OUT_OF_SERVICE) {
                notifyStatusChange(mProvider, RTGeoListener.ProviderStatus.PROVIDER_OUT_OF_SERVICE);
            } else if (status == LocationProvider.AVAILABLE) {
                notifyStatusChange(mProvider, RTGeoListener.ProviderStatus.PROVIDER_IN_SERVICE);
            }
        }
    }

    /**
     * Called from dispatch tasks. It builds the geo thread and handler on first use, then posts a
     * start message whose arg1 carries the provider bits.
     */
    private void startProvider(int provider) {

        if (mGeoThread == null) {
            mGeoThread = new HandlerThread("RTGeoServiceThread");
            mGeoThread.start();
            // HandlerThread.getLooper blocks until the started thread has prepared its looper, so
            // the handler is bound to a live looper.
            mGeoHandler = new GeoHandler(mGeoThread.getLooper());
        }
        Message msg = Message.obtain(mGeoHandler, MSG_START_LOCATION_SERVICE, provider, 0);
        msg.sendToTarget();
    }

    /**
     * Route the location update to the Dispatch thread
     *
     * @param provider
     * @param location
     */
    private void locationChanged(final int provider, final Location location) {
        // Hops from the geo thread back to the dispatch side; any provider value other than
        // PROVIDER_GPS selects the coarse list.
        this.asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                List<RTGeoListener> list = (provider == PROVIDER_GPS) ?
                        mFineListenerList : mCoarseListenerList;
                // The size is read once before the loop, and listeners are called in registration
                // order.
                for (int i = 0, len = list.size(); i < len; ++i) {
                    list.get(i).onLocationChanged(location);
                }
            }
        });
    }

    /**
     * Route the location updates to the Dispatch thread
     *
     * @param provider
     * @param status
     */
    private void notifyStatusChange(final int provider,
            final RTGeoListener.ProviderStatus status) {
        // Same routing as locationChanged, carrying a provider status instead of a fix.
        this.asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                List<RTGeoListener> list = (provider == PROVIDER_GPS) ?
                        mFineListenerList : mCoarseListenerList;
                for (int i = 0, len = list.size(); i < len; ++i) {
                    list.get(i).onProviderStatusChanged(status);
                }
            }
        });
    }

    /**
     * Asynchronously stop the specified location provider
     *
     * @param provider
     */
    private void stopProvider(int provider) {
        // Uses the handler created by startProvider; callers reach here only after clearing a bit
        // that an earlier start had set.
        Message msg = Message.obtain(mGeoHandler, MSG_STOP_LOCATION_SERVICE, provider, 0);
        msg.sendToTarget();
        // Order matters: the stop message is queued before the quit message, so updates are
        // removed before the looper ends. Dropping mGeoThread makes the next startProvider build a
        // new thread.
        if (mActiveProvider == 0) {
            msg = Message.obtain(mGeoHandler, MSG_STOP_LOOPER);
            msg.sendToTarget();
            mGeoThread = null;
        }
    }

    /* (non-Javadoc)
     * @see com.yahoo.platform.mobile.crt.service.RTService#enterSetup(java.util.EnumSet, com.yahoo.platform.mobile.crt.RTGroup)
     */
    @Override
    protected void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> flags, RTGroup group) {
        // intentionally left blank.
    }

    
    // Error codes reported by this service and their messages.
    public static final int ERR_INTERNAL_ERROR = -1;
    /**
     * Codes index ERROR_MESSAGES: ERR_LOCATION_UNKNOWN is 1 and matches the second entry, while
     * entry 0 is the no-error text.
     */
    public static final int ERR_LOCATION_UNKNOWN = 1;
    private static final String[] ERROR_MESSAGES = {
            "no error"
            , "Unable to determine the current location of the user."
    };
    
    /**
     * Returns an error corresponding to the given error code.
     *  
     * @param errorCode
     */
    RTError getGeoError(int errorCode, JSONObject detail) {
        // Builds the error under the service handle, with the message table and the JSON detail
        // passed in.
        return new RTError(RTGeoService.HANDLE_GEO, errorCode, ERROR_MESSAGES, detail);
    }

}
