package com.yahoo.platform.mobile.ychromert.service.logging;

/**
 * This class manages what severity level should be logged.
 *
 *
 */
public class RTLoggingSeverity {

	/**
	 * Starts at VERBOSE, so a new entry lets every severity through.
	 */
	public int mLevel;
	
	public RTLoggingSeverity() {
		mLevel = RTLoggingServiceConst.VERBOSE;
	}
	
	public void setSeverity(int severity) {
		mLevel = severity;
	}
	
	/**
	 * True when the severity is at or below the level. For example, level 3 accepts 1, 2 and 3.
	 */
	public boolean checkSeverity(int severity) {
		return severity <= mLevel; 
	}
	
	public int getSeverity() {
		return mLevel;
	}
}
