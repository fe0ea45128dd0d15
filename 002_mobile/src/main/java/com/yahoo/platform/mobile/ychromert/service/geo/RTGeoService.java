/*
 * Delivers device location to in-process listeners, using GPS for fine-accuracy requests and the
 * network provider for every other accuracy. getLocation and removeListener run as AsyncExecute
 * tasks that update two listener lists and the mActiveProvider bit mask. A provider is started
 * when its first listener arrives and stopped when its last one leaves. Starting and stopping is
 * done by posting messages to GeoHandler on a dedicated HandlerThread, where ListenerImp objects
 * are registered with LocationManager. Their callbacks hop back through AsyncExecute to reach the
 * matching list, and the thread's looper quits once no provider bit remains.
 */
package com.yahoo.platform.mobile.ychromert.service.geo;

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

import com.yahoo.platform.mobile.ychromert.RTAtomic;
import com.yahoo.platform.mobile.ychromert.RTError;
import com.yahoo.platform.mobile.ychromert.RTFinal;
import com.yahoo.platform.mobile.ychromert.RTGroup;
import com.yahoo.platform.mobile.ychromert.context.RTNativeKernelContext;
import com.yahoo.platform.mobile.ychromert.dispatch.RTTask;
import com.yahoo.platform.mobile.ychromert.kernel.RTHandle;
import com.yahoo.platform.mobile.ychromert.kernel.RTKernel;
import com.yahoo.platform.mobile.ychromert.service.IDL.RTGeoServiceIDL;
import com.yahoo.platform.mobile.ychromert.service.RTIDLCreator;
import com.yahoo.platform.mobile.ychromert.service.RTService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONObject;

public class RTGeoService extends RTService
{
    private static final String TAG = "RTGeoService";
    
    public static final String HANDLE_GEO = "sGeo";
    public static final int ERR_INTERNAL_ERROR = -1;
    public static final int ERR_LOCATION_UNKNOWN = 1;
    
    private static final String[] ERROR_MESSAGES = {"no error",
        "Unable to determine the current location of the user."};
    
    /**
     * Bit flags, not indexes: they are combined in mActiveProvider and sent as a message's arg1.
     * GeoHandler tests each bit separately, so a value of 3 would act on both providers.
     */
    private static final int PROVIDER_GPS = 0x01;
    private static final int PROVIDER_NETWORK = 0x02;
    
    /**
     * Message codes handled by GeoHandler on the geo thread.
     */
    private static final int MSG_START_LOCATION_SERVICE = 1;
    private static final int MSG_STOP_LOCATION_SERVICE = 2;
    private static final int MSG_STOP_LOOPER = 3;
    
    /**
     * Created once, in the first enterSetup.
     */
    @RTFinal
    private RTHandle mMainHandle;
    
    /**
     * Every callback is invoked from inside an AsyncExecute task, either directly in getLocation
     * or via locationChanged and notifyStatusChange.
     */
    public interface RTGeoListener 
    {
        /**
         * PROVIDER_NOT_AVAILABLE is sent only by getLocation when the needed provider is disabled.
         * The other values come from ListenerImp callbacks.
         */
        public enum ProviderStatus
        {
            PROVIDER_NOT_AVAILABLE,
            PROVIDER_DISABLED,
            PROVIDER_ENABLED,
            PROVIDER_OUT_OF_SERVICE,
            PROVIDER_IN_SERVICE,
        };
        
        void onLastKnownLocation(Location location);
        void onLocationChanged(Location location);
        void onProviderStatusChanged(RTGeoListener.ProviderStatus status);
    }
    
    /**
     * Listener lists and mActiveProvider are changed only inside AsyncExecute tasks.
     * notifyStatusChange and locationChanged read the lists inside AsyncExecute tasks as well.
     */
    private List<RTGeoListener> mFineListenerList = new ArrayList<RTGeoListener>();
    private List<RTGeoListener> mCoarseListenerList = new ArrayList<RTGeoListener>();
    /**
     * One bit is set for each provider with updates requested; for example, 1 means GPS only and 3
     * means both.
     */
    private int mActiveProvider;
    
    @RTAtomic
    private LocationManager mLocationManager = (LocationManager) sEnvironment.getApplication()
            .getSystemService(Context.LOCATION_SERVICE);
    
    /**
     * Both are created lazily by startProvider. stopProvider resets mGeoThread to null so that the
     * next start builds a new thread and a new handler.
     */
    private GeoHandler mGeoHandler;
    private HandlerThread mGeoThread;
    
    @Override
    public String getID() {
        
        return HANDLE_GEO;
    }

    @Override
    public RTHandle getMainInterfaceHandle() 
    {
        return mMainHandle;
    }

    /**
     * The null check means a repeated setup keeps the first handle rather than replacing it.
     */
    @Override
    protected void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> flags, RTGroup group)
    {
        if (mMainHandle == null) {
            JSONObject idl = RTIDLCreator.createIDLWithString(RTGeoServiceIDL.geoServiceIDLString);
            mMainHandle = new RTHandle(new RTGeoServiceInterface(this, idl),
                    RTNativeKernelContext.getNativeKernelContext().getContextID());
        }
        
    }
    
    /**
     * Suppose the request is fine accuracy with GPS enabled and mActiveProvider at 0. The listener
     * joins the fine list, receives any last known GPS fix, bit 1 is set and GPS is started. A
     * second fine listener finds the bit already set, so GPS is not started again. If the provider
     * is disabled, the listener only gets PROVIDER_NOT_AVAILABLE and is not added, and
     * requiredProvider stays 0.
     */
    public void getLocation(final Criteria criteria, final RTGeoListener listener) 
    {
        AsyncExecute(new RTTask(this) {

            @Override
            public void run() {
                int requiredProvider = 0;
                Location lastLocation = null;
                
                if(criteria.getAccuracy() == Criteria.ACCURACY_FINE) {
                    // Fine providers are only for FINE location.
                    if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                        requiredProvider = PROVIDER_GPS;
                        mFineListenerList.add(listener);
                        lastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    } else {
                        listener.onProviderStatusChanged(RTGeoListener.ProviderStatus.PROVIDER_NOT_AVAILABLE);
                        Log.e(TAG, "getLocation() : gps is not enabled!");
                    }
                } else {
                    // Coarse providers are for all kinds of location.
                    if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        requiredProvider = PROVIDER_NETWORK;
                        mCoarseListenerList.add(listener);
                        lastLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    } else {
                        listener.onProviderStatusChanged(RTGeoListener.ProviderStatus.PROVIDER_NOT_AVAILABLE);
                        Log.e(TAG, "getLocation() : network is not enabled!");
                    }
                }
                
                // A cached fix is handed over right away, before any live update can arrive.
                if(lastLocation != null){
                    Log.d(TAG, "getLocation() : onLocatonChanged use last location : " + lastLocation);
                    listener.onLastKnownLocation(lastLocation);
                }
                
                // Starts a provider only when one was chosen and its bit is not yet set, so
                // repeated requests never queue duplicate start messages.
                if((mActiveProvider & requiredProvider) == 0 && requiredProvider != 0){
                    mActiveProvider |= requiredProvider;
                    startProvider(requiredProvider);
                }
            }
            
        });
    }
    
    /**
     * The criteria must have the same accuracy as in getLocation, because accuracy alone picks
     * which list to edit. For example, removing the last fine listener while GPS is active clears
     * bit 1 and calls stopProvider(1). Removing a listener that is not in the list leaves the list
     * as it was.
     */
    public void removeListener(final Criteria criteria, final RTGeoListener listener)
    {
        AsyncExecute(new RTTask(this) {

            @Override
            public void run() {
                int needStopProvider = 0;
                
                if(criteria.getAccuracy() == Criteria.ACCURACY_FINE) {
                    // Fine providers are only for FINE location.
                    mFineListenerList.remove(listener);
                    
                    if(mFineListenerList.size() == 0 && (mActiveProvider & PROVIDER_GPS) != 0){
                        needStopProvider = PROVIDER_GPS;
                        mActiveProvider &= ~PROVIDER_GPS;
                    }
                } else {
                    // Coarse providers are for all kinds of location.
                    mCoarseListenerList.remove(listener);
                   
                    if(mCoarseListenerList.size() == 0 && (mActiveProvider & PROVIDER_NETWORK) != 0){
                        needStopProvider = PROVIDER_NETWORK;
                        mActiveProvider &= ~PROVIDER_NETWORK;
                    }
                }
                
                if(needStopProvider != 0){
                    stopProvider(needStopProvider);
                }
            }
        
        });
    }
    
    /**
     * HandlerThread.getLooper blocks until the new thread's looper is ready, so the handler is
     * bound to a live looper before the start message is sent.
     */
    private void startProvider(int provider)
    {
        if (mGeoThread == null) {
            // Location updates are delivered on a thread with a Looper.
            mGeoThread = new HandlerThread("RTGeoServiceThread");
            mGeoThread.start();
            
            // Create GeoHandler on the thread's looper
            mGeoHandler = new GeoHandler(mGeoThread.getLooper());
        }
        
        Message msg = Message.obtain(mGeoHandler, MSG_START_LOCATION_SERVICE, provider, 0);
        msg.sendToTarget();
    }
    
    /**
     * Called on the geo thread by ListenerImp. It defers reading the list to an AsyncExecute task,
     * following the rule on the list fields. A provider value of PROVIDER_GPS selects the fine
     * list, and any other value selects the coarse list.
     */
    private void locationChanged(final int provider, final Location location)
    {
        AsyncExecute(new RTTask(this){

            @Override
            public void run() {
                List<RTGeoListener> list = (provider==PROVIDER_GPS) ? mFineListenerList: mCoarseListenerList;
                int len = list.size();
                for (int i=0; i<len; i++) {
                    list.get(i).onLocationChanged(location);
                }
            }
            
        });
        
    }
    
    /**
     * Called on the geo thread; the listeners are reached through AsyncExecute.
     */
    private void notifyStatusChange(final int provider, final RTGeoListener.ProviderStatus status)
    {
        AsyncExecute(new RTTask(this){

            @Override
            public void run() {
                List<RTGeoListener> list = (provider==PROVIDER_GPS) ? mFineListenerList: mCoarseListenerList;
                int len = list.size();
                
                for(int i=0; i<len; i++){
                    list.get(i).onProviderStatusChanged(status);
                }
            }
            
        });
    }
    
    /**
     * Expects the caller to have already cleared the provider's bit. Messages sent to a Handler
     * are handled in order, so updates are removed before the looper quits. Dropping mGeoThread
     * lets the next startProvider create a fresh thread.
     */
    private void stopProvider(int provider)
    {
        Message msg = Message.obtain(mGeoHandler, MSG_STOP_LOCATION_SERVICE, provider, 0);
        msg.sendToTarget();
        
        // If there is no active provider remaining, quit looper.
        if(mActiveProvider == 0){
            msg = Message.obtain(mGeoHandler, MSG_STOP_LOOPER);
            msg.sendToTarget();
            
            mGeoThread = null;
        }
    }
    
    /**
     * Runs on the geo thread. LocationManager.requestLocationUpdates without an explicit looper
     * delivers callbacks on the calling thread's looper, which is why the calls happen here. The
     * same two ListenerImp objects are used for both requestLocationUpdates and removeUpdates, so
     * removal targets the listener that was registered.
     */
    private class GeoHandler extends Handler
    {
        public GeoHandler(Looper looper)
        {
            super(looper);
            mFineListener = new ListenerImp(PROVIDER_GPS);
            mCoarseListener = new ListenerImp(PROVIDER_NETWORK);
        }
        
        private ListenerImp mFineListener;
        private ListenerImp mCoarseListener;

        @Override
        public void handleMessage(Message msg)
        {
            Log.d(TAG, "GeoHandler.handleMessage() : what = " + msg.what + ", arg1 = " + msg.arg1);
            
            switch(msg.what){
                case MSG_START_LOCATION_SERVICE:
                    if((msg.arg1 & PROVIDER_GPS) != 0){
                        // A minimum time of 0 and a minimum distance of 0 ask for every update the
                        // provider produces.
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mFineListener);
                    }
                    
                    if((msg.arg1 & PROVIDER_NETWORK) != 0) {
                        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mCoarseListener);
                    }
                    break;
                    
                case MSG_STOP_LOCATION_SERVICE:
                    if((msg.arg1 & PROVIDER_GPS) != 0){
                        mLocationManager.removeUpdates(mFineListener);
                    }
                    
                    if((msg.arg1 & PROVIDER_NETWORK) != 0) {
                        mLocationManager.removeUpdates(mCoarseListener);
                    }
                    break;
                    
                case MSG_STOP_LOOPER:
                    // Ends the geo thread's loop. Any message still queued after this one is not
                    // handled.
                    getLooper().quit();
                    break;
            }
        }
    }
    
    /**
     * Tags each system callback with the provider bit it was created for, so the update reaches
     * the list for that provider.
     */
    private class ListenerImp implements LocationListener
    {
        int mProvider;
        
        ListenerImp(int provider)
        {
            mProvider = provider;
        }
        
        @Override
        public void onLocationChanged(Location location) 
        {
            Log.d(TAG, "onLocationChanged() : location = " + location);
            locationChanged(mProvider, location);
        }

        @Override
        public void onProviderDisabled(String provider) 
        {
            Log.d(TAG, "onProviderDisabled() : provider = " + provider);
            notifyStatusChange(mProvider, RTGeoListener.ProviderStatus.PROVIDER_DISABLED);
        }

        @Override
        public void onProviderEnabled(String provider) 
        {
            Log.d(TAG, "onProviderEnabled() : provider = " + provider);
            notifyStatusChange(mProvider, RTGeoListener.ProviderStatus.PROVIDER_ENABLED);
        }

        /**
         * Only OUT_OF_SERVICE and AVAILABLE are passed on; any other status code, such as
         * temporarily unavailable, is only logged.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) 
        {
            Log.d(TAG, "onStatusChanged() : provider = " + provider + ", status = " + status);
            if(status == LocationProvider.OUT_OF_SERVICE) {
                notifyStatusChange(mProvider, RTGeoListener.ProviderStatus.PROVIDER_OUT_OF_SERVICE);
            } else if(status == LocationProvider.AVAILABLE) {
                notifyStatusChange(mProvider, RTGeoListener.ProviderStatus.PROVIDER_IN_SERVICE);
            }
            
        }
        
    }

    /**
     * Builds errors with this service's ID and messages; nothing in this class calls it.
     */
    RTError getGeoError(int errorCode, JSONObject errorDetail)
    {
        return new RTError(HANDLE_GEO, errorCode, ERROR_MESSAGES, errorDetail);
    }
}
