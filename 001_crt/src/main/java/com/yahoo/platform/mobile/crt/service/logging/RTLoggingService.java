/*
 * Routes runtime log messages to a list of RTLogger sinks, filtering first by a per-component
 * severity threshold. Components without a threshold pass every severity, while a registered one
 * drops entries whose number is above its level. Each entry that passes goes to every registered
 * logger, which may also apply its own level. Two interfaces are published: the service handle and
 * tComponent.
 */
package com.yahoo.platform.mobile.crt.service.logging;

import com.yahoo.platform.mobile.crt.RTGroup;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;
import com.yahoo.platform.mobile.crt.service.IDL.RTLoggingServiceIDL;
import com.yahoo.platform.mobile.crt.service.RTService;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

public class RTLoggingService extends RTService {
	public static final String HANDLE_LOGGER = "sLogging";
	
	/**
	 * Ordered sinks with duplicates allowed, so a logger registered twice receives each entry
	 * twice.
	 */
	private ArrayList<RTLogger> mLogs;
	/**
	 * Per-component thresholds. setSeverityForComponent updates a stored object in place, while
	 * registerComponent replaces it.
	 */
	private HashMap<String,RTLoggingSeverity> mComponents;
	
	public RTLoggingService() {
		super(HANDLE_LOGGER,RTLoggingServiceIDL.loggingServiceIDLString);
		mLogs = new ArrayList<RTLogger>();
		mComponents = new HashMap<String,RTLoggingSeverity>();
	}
	
	public void setSeverityForComponent(String componentName, int severity) {
		if (mComponents.containsKey(componentName)) {
			RTLoggingSeverity s = mComponents.get(componentName);
			s.setSeverity(severity);
		} else {
			registerComponent(componentName,severity);
		}
	}
	
	/**
	 * Components never registered are not filtered, which is the VERBOSE level.
	 */
	public int severityForComponent(String componentName) {
		RTLoggingSeverity s = mComponents.get(componentName);
		return (s != null) ? s.getSeverity() : RTLoggingServiceConst.VERBOSE;
	}
	
	public void log(int severity, String componentName, String msg) {
		// Example: with JSBridge set to WARN (3), an INFO (4) entry returns here and an ERROR (2)
		// entry goes on to the loggers.
		if (mComponents.containsKey(componentName)) {
			RTLoggingSeverity s = mComponents.get(componentName);
			if (!s.checkSeverity(severity)) {
				return;
			}
		}
		// The loggers' return values are ignored.
		for (RTLogger log : mLogs) {
			log.log(componentName,severity,msg);
		}
	}
	public void registerLogger(RTLogger l) {
		mLogs.add(l);
	}
	/**
	 * Removes one occurrence; a logger that was never registered is left alone.
	 */
	public void unregisterLogger(RTLogger logger) {
		if (mLogs.contains(logger)) {
			mLogs.remove(logger);
		}
	}
	/**
	 * Replaces any existing threshold for the name with a new object.
	 */
	public void registerComponent(String name, int severity) {
		RTLoggingSeverity s = new RTLoggingSeverity();
		s.setSeverity(severity);
		mComponents.put(name, s);
	}
	/**
	 * Afterwards the component is unfiltered again and reported as VERBOSE.
	 */
	public void unregisterComponent(String name) {
		if (mComponents.containsKey(name)) {
			mComponents.remove(name);
		}
	}
	@Override
	public void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> flags, RTGroup group) {
		// intentionally left blank
	}

	@Override
	public HashMap<String, RTServiceInterface> createInterfaces() {
		HashMap<String, RTServiceInterface> result = new HashMap<String, RTServiceInterface>();
		result.put(HANDLE_LOGGER, new RTLoggingServiceInterface(this));
		// The component interface also receives the inherited mDomain.
		result.put("tComponent", new RTLoggingComponentInterface(this, mDomain));
		return result;
	}

}
