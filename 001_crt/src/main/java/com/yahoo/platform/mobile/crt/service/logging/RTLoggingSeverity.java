/*
 * Mutable threshold for one logging component, VERBOSE by default; checkSeverity passes any
 * severity number at or below it.
 */
package com.yahoo.platform.mobile.crt.service.logging;

public class RTLoggingSeverity {
	public int mLevel;
	
	public RTLoggingSeverity() {
		mLevel = RTLoggingServiceConst.VERBOSE;
	}

	public void setSeverity(int severity) {
		mLevel = severity;
	}
	public boolean checkSeverity(int severity) {
		return (severity <= mLevel) ? true : false;
	}
	public int getSeverity() {
		return mLevel;
	}
}
