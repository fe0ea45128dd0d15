/*
 * Application entry that starts the runtime in onCreate. It gives RTObject an environment, creates
 * and initializes the kernel, and hands the kernel to the native kernel context. It then builds
 * the logging service and the other services and registers them with the kernel as one list. After
 * that it sends calls and quit-status updates from activities to the kernel. It also exposes the
 * package service that web views use to answer resource requests.
 */
package com.yahoo.platform.mobile.ychromert.app;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.yahoo.platform.mobile.ychromert.RTObject;
import com.yahoo.platform.mobile.ychromert.context.RTNativeKernelContext;
import com.yahoo.platform.mobile.ychromert.kernel.RTCall;
import com.yahoo.platform.mobile.ychromert.kernel.RTIEnvironment;
import com.yahoo.platform.mobile.ychromert.kernel.RTKernel;
import com.yahoo.platform.mobile.ychromert.service.Package.RTPackageService;
import com.yahoo.platform.mobile.ychromert.service.RTService;
import com.yahoo.platform.mobile.ychromert.service.accelerometer.RTAccelerometerService;
import com.yahoo.platform.mobile.ychromert.service.camera.RTCameraService;
import com.yahoo.platform.mobile.ychromert.service.compass.RTCompassService;
import com.yahoo.platform.mobile.ychromert.service.connectionmonitor.RTConnectionMonitorService;
import com.yahoo.platform.mobile.ychromert.service.dummy.RTDummyService;
import com.yahoo.platform.mobile.ychromert.service.geo.RTGeoService;
import com.yahoo.platform.mobile.ychromert.service.logging.RTConsoleLogger;
import com.yahoo.platform.mobile.ychromert.service.logging.RTLoggingService;
import com.yahoo.platform.mobile.ychromert.service.notification.RTNotificationService;
import com.yahoo.platform.mobile.ychromert.service.ui.RTUIService;

import java.util.ArrayList;
import java.util.List;

public class RTApplication extends Application{
	
	private static final String TAG = "RTApplication";
	private RTKernel mRTKernel;
	private RTPackageService mPackageService;
	public static final boolean sDebug = true;
	
	
	
	/**
	 * An inner class, so getKernel reads mRTKernel each time: it returns null until onCreate
	 * assigns the kernel just after this environment is handed to RTObject.
	 */
	class RTEnvironment implements RTIEnvironment{
		public RTKernel getKernel(){
			return mRTKernel;
		}
		
		public Context getApplication(){
			return RTApplication.this;
		}
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		Log.d(TAG, "RTApplication() : entry");
		// Done first so the kernel and every service built below can reach the shared environment.
		RTObject.init(new RTEnvironment());
		mRTKernel = new RTKernel();
		mRTKernel.init(this);

		// Passed on only after init, so the native context receives an initialized kernel.
		RTNativeKernelContext.getNativeKernelContext().init(mRTKernel);
		
		// initialize logging service
        RTLoggingService loggingService = new RTLoggingService();
        RTConsoleLogger logger = new RTConsoleLogger();
        // The console logger is attached before the first log call below.
        loggingService.registerLogger(logger);
        mRTKernel.log("yChromeRT", 5, "logging service is registered.");
        
		//initialize package manager
		mPackageService = new RTPackageService();
		RTUIService      uiService    = new RTUIService();
		RTDummyService   dummyService = new RTDummyService();
		RTGeoService geoService = new RTGeoService();
		RTConnectionMonitorService connectionMonitorService = new RTConnectionMonitorService();
		RTNotificationService	notificationService = new RTNotificationService();
		RTAccelerometerService accelerometer = new RTAccelerometerService();
		RTCameraService	   camera            = new RTCameraService();
		RTCompassService   compass           = new RTCompassService();
		
		// Logging comes first in the list, and registerService receives the whole list in one
		// call.
		List<RTService> services = new ArrayList<RTService>();
		services.add(loggingService);
		services.add(mPackageService);
		services.add(uiService);
		services.add(dummyService);
        services.add(geoService);
        services.add(connectionMonitorService);
	    services.add(notificationService);
	    services.add(accelerometer);
	    services.add(camera);
	    services.add(compass);
		mRTKernel.registerService(services);
		
	}
	
	/*
	 * Returns the package service, used to serve web view requests
	 * */
	public RTPackageService getRTPackageService(){
		// Null until onCreate has run.
		return mPackageService;
	}
	
	/**
	 * This method and the two quit-status setters need onCreate to have assigned mRTKernel; before
	 * that they throw NullPointerException.
	 */
	public void invokeCall(RTCall call){
		mRTKernel.invokeCall(call);
	}
	
	/**
	 * Some Activity call this method to set app's status to abnormal quit.
	 * 
	 */
	public void setAppAbnormalQuit() {
		mRTKernel.setAppAbnormalQuit();
	}

	/**
	 * Some Activity call this method to set app's status to normally quit.
	 * 
	 */
	public void setAppNormalQuit() {
		mRTKernel.setAppNormalQuit();
	}

}
