/*
 * Starts the runtime when the process starts: onCreate installs an environment shared by all
 * RTObjects, builds and initializes the kernel, hands it to the native kernel context, then
 * registers the services returned by customizeServices. Subclasses can override customizeServices
 * to change the service set, keyed by service ID. The application also forwards calls and
 * quit-state flags to the kernel and holds a volatile cookie-callback flag.
 */
package com.yahoo.platform.mobile.crt.app;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.yahoo.platform.mobile.crt.RTObject;
import com.yahoo.platform.mobile.crt.context.RTNativeKernelContext;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTIEnvironment;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;
import com.yahoo.platform.mobile.crt.service.Package.RTPackageService;
import com.yahoo.platform.mobile.crt.service.RTService;
import com.yahoo.platform.mobile.crt.service.SQLite.RTSQLiteService;
import com.yahoo.platform.mobile.crt.service.accelerometer.RTAccelerometerService;
import com.yahoo.platform.mobile.crt.service.camera.RTCameraService;
import com.yahoo.platform.mobile.crt.service.compass.RTCompassService;
import com.yahoo.platform.mobile.crt.service.connectionmonitor.RTConnectionMonitorService;
import com.yahoo.platform.mobile.crt.service.dummy.RTDummyService;
import com.yahoo.platform.mobile.crt.service.geo.RTGeoService;
import com.yahoo.platform.mobile.crt.service.logging.RTConsoleLogger;
import com.yahoo.platform.mobile.crt.service.logging.RTLoggingService;
import com.yahoo.platform.mobile.crt.service.login.RTLoginService;
import com.yahoo.platform.mobile.crt.service.notification.RTNotificationService;
import com.yahoo.platform.mobile.crt.service.proxy.RTProxyService;
import com.yahoo.platform.mobile.crt.service.testservice.RTTestService;
import com.yahoo.platform.mobile.crt.service.ui.RTUIService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RTApplication extends Application {
	private static final String TAG = "RTApplication";
	public static final boolean sDebug = true;
	
	/**
	 * Null until onCreate runs; invokeCall and the quit-state setters rely on it.
	 */
	private RTKernel mRTKernel;
	/**
	 * Assigned inside customizeServices, so it stays null if an override does not call the base
	 * version.
	 */
	private RTPackageService mPackageService;
	private RTIEnvironment mEnvironment;
	/**
	 * Volatile so a write from one thread is seen by reads on others without locking.
	 */
	private volatile boolean mAllowDefendCookieCallback = false;
	
	@Override
	public void onCreate(){
		super.onCreate();

		Log.d(TAG, "RTApplication() : entry");
		
		mEnvironment = new RTEnvironment();
		// Sets the static environment shared by all RTObject instances before the kernel and
		// services are built.
		RTObject.init(mEnvironment);

		mRTKernel = new RTKernel();
		mRTKernel.init(this);
		// The shared context from getNativeKernelContext receives this same kernel instance.
		RTNativeKernelContext.getNativeKernelContext().init(mRTKernel);

		HashMap<String, RTService> customizedServices = customizeServices();
		List<RTService> services = new ArrayList<RTService>();
		// HashMap iteration order is unspecified, so services reach registerService in no fixed
		// order.
		Iterator<String> iter = customizedServices.keySet().iterator();
		while (iter.hasNext()) {
			String serviceID = iter.next();
			services.add(customizedServices.get(serviceID));
		}
		
		mRTKernel.registerService(services);
	}
	
	protected HashMap<String, RTService> customizeServices() {
		RTLoggingService loggingService = new RTLoggingService();
		RTConsoleLogger logger = new RTConsoleLogger();
		// The console logger is attached before the logging service is registered with the kernel.
		loggingService.registerLogger(logger);
		
		mPackageService = new RTPackageService();
		
		RTUIService uiService = new RTUIService();
		RTDummyService dummyService = new RTDummyService();
		RTGeoService geoService = new RTGeoService();
		RTConnectionMonitorService connectionMonitorService = new RTConnectionMonitorService();
		RTNotificationService notificationService = new RTNotificationService();
		RTAccelerometerService accelerometer = new RTAccelerometerService();
		RTCameraService camera = new RTCameraService();
		RTCompassService compass = new RTCompassService();
		RTTestService testService = new RTTestService();
		RTSQLiteService sqliteService = new RTSQLiteService();
		RTProxyService proxyService = new RTProxyService();

		HashMap<String, RTService> services = new HashMap<String, RTService>();
		// Keys come from each service's getID; two services reporting the same ID would leave only
		// the one put last.
		services.put(loggingService.getID(), loggingService);
		services.put(mPackageService.getID(), mPackageService);
		services.put(uiService.getID(), uiService);
		services.put(dummyService.getID(), dummyService);
		services.put(geoService.getID(), geoService);
		services.put(connectionMonitorService.getID(), connectionMonitorService);
		services.put(notificationService.getID(), notificationService);
		services.put(accelerometer.getID(), accelerometer);
		services.put(camera.getID(), camera);
		services.put(compass.getID(), compass);
		services.put(testService.getID(), testService);
		services.put(sqliteService.getID(), sqliteService);
		services.put(proxyService.getID(), proxyService);
		
                RTLoginService loginService = new RTLoginService();
                services.put(loginService.getID(), loginService);
					
		return services;
    }

	public RTPackageService getRTPackageService() {
		return mPackageService;
	}
	
	/**
	 * Delegates directly; calling before onCreate throws a NullPointerException since the kernel
	 * is not yet built.
	 */
	public void invokeCall(RTCall call) {
		mRTKernel.invokeCall(call);
	}
	
	/**
	 * Called from RTActivity.onResume; setAppNormalQuit is called from onPause.
	 */
	public void setAppAbnormalQuit(){
    	mRTKernel.setAppAbnormalQuit();
    }
	
	public void setAppNormalQuit(){
    	mRTKernel.setAppNormalQuit();
    }
	
	public RTIEnvironment getEnvironment(){
		return mEnvironment;
	}
	
	public boolean isAllowDefendCookieCallback(){
		return mAllowDefendCookieCallback;
	}
	
	public void setAllowDefendCookieCallback(boolean allowDefendCookieCallback){
		mAllowDefendCookieCallback = allowDefendCookieCallback;
	}
	
	/**
	 * Reads mRTKernel at each call instead of copying it, so the environment created in onCreate
	 * before the kernel exists still returns the kernel once it is assigned.
	 */
	class RTEnvironment implements RTIEnvironment{
		@Override
		public RTKernel getKernel() {
			return mRTKernel;
		}

		@Override
		public Context getApplication() {
			// Returns the outer application, giving RTObjects an Android Context.
			return RTApplication.this;
		}
		
	}
}
