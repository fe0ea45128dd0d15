/*
 * Writes log entries to Android logcat. log drops entries whose severity number exceeds mLevel,
 * appends a timestamp and the severity to the message, and picks the Log method from the severity.
 */
package com.yahoo.platform.mobile.crt.service.logging;

import android.util.Log;

import java.util.Date;

public class RTConsoleLogger implements RTLogger {
	public int mLevel = RTLoggingServiceConst.VERBOSE;
	
	@Override
	public boolean log(String componentName, int severity, String message) {
		Date tstamp = new Date();
		// The result reads message[timestamp]<severity>; for example, a warning ends in <3>.
		message = String.format("%s[%s]<%s>", message, tstamp.toString(), severity);
		// Larger numbers are less severe: with mLevel at WARN (3), INFO (4) returns false while
		// ERROR (2) goes to Log.e.
		if (severity > this.mLevel) {
			return false;
		}
		switch(severity) {
		case RTLoggingServiceConst.FATAL:
		case RTLoggingServiceConst.ERROR:
			e(componentName,message);
			break;
		case RTLoggingServiceConst.WARN:
			w(componentName,message);
			break;
		case RTLoggingServiceConst.INFO:
			i(componentName,message);
			break;
		case RTLoggingServiceConst.DEBUG:
			d(componentName,message);
			break;
		// NONE and unknown severities go to v, which prints only when mLevel is VERBOSE, yet log
		// still returns true.
		case RTLoggingServiceConst.NONE:
		case RTLoggingServiceConst.VERBOSE:
		default:
			v(componentName,message);
		}
		return true;
	}

	public boolean isLoggable(int severity) {
		return (severity <= mLevel) ? true : false;
	}
	
	/**
	 * Each helper rechecks its own level against mLevel before calling Log.
	 */
	private void v(final String tag, final String msg) {
		if (RTLoggingServiceConst.VERBOSE <= mLevel) {
			Log.v(tag, msg);
		}
	}
	private void d(final String tag, final String msg) {
		if (RTLoggingServiceConst.DEBUG <= mLevel) {
			Log.d(tag, msg);
		}
	}
	private void i(final String tag, final String msg) {
		if (RTLoggingServiceConst.INFO <= mLevel) {
			Log.i(tag, msg);
		}
	}
	private void w(final String tag, final String msg) {
		if (RTLoggingServiceConst.WARN <= mLevel) {
			Log.w(tag, msg);
		}
	}
	
	private void e(final String tag, final String msg) {
		if (RTLoggingServiceConst.ERROR <= mLevel) {
			Log.e(tag, msg);
		}
	}
}
