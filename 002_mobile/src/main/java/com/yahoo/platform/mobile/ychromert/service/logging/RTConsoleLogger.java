/*
 * Writes log messages to the Android log, dropping any whose severity number is above the
 * threshold mLevel, which starts at VERBOSE so every level passes. log adds a timestamp and the
 * severity to the text, then picks the Android log call by level; FATAL and ERROR both go to the
 * error stream.
 */
package com.yahoo.platform.mobile.ychromert.service.logging;

import android.util.Log;

import java.util.Date;

/**
 * Logger that writes to the Android log.
 */

  public class RTConsoleLogger implements RTLogger {

    public int mLevel;

    public RTConsoleLogger() {

    	mLevel = RTLoggingServiceConst.VERBOSE;
    }

    private String getPosInfo() {
        StackTraceElement ste = new Throwable().getStackTrace()[1];

        String szFileName = ste.getFileName();
        int nLineNum = ste.getLineNumber();

        String msg = String.format("%s:%d", szFileName, nLineNum);

        return msg;
    }

    @Override
    public boolean log(String component, int severity, String msg) {
    	// For example, msg "ready" with severity 4 becomes "ready[<Date.toString() text>]<4>". The
    	// severity is shown as its number, not its name.
    	Date timeStamp = new Date();

    	// append timestamp and severity
    	msg = String.format("%s[%s]<%s>", msg, timeStamp.toString(), severity);

    	// Smaller numbers are more severe. With mLevel at WARN (3), an INFO (4) message returns
    	// false here, while an ERROR (2) message is written and returns true.
    	if (severity > mLevel) {
    		return false;
    	}

    	switch(severity) {
    	case RTLoggingServiceConst.FATAL:
    	case RTLoggingServiceConst.ERROR:
    		e(component, msg);
    		break;
    	case RTLoggingServiceConst.WARN:
    		w(component, msg);
    		break;
    	case RTLoggingServiceConst.INFO:
    		i(component, msg);
    		break;
    	case RTLoggingServiceConst.DEBUG:
    		d(component, msg);
    		break;
    	default: //verbose
    		v(component, msg);
    	}

    	return true;
    }

    /**
     * Same test as log: true when logLevel is at or below mLevel.
     */
    public boolean isLoggable(int logLevel) {
    	return logLevel <= mLevel;
    }

    private void v(String tag, String s)
    {
        if (RTLoggingServiceConst.VERBOSE <= mLevel)
            Log.v(tag, s);
    }

    private void d(String tag, String s)
    {
        if (RTLoggingServiceConst.DEBUG <= mLevel)
            Log.d(tag, s);
    }

    private void i(String tag, String s)
    {
        if (RTLoggingServiceConst.INFO <= mLevel)
            Log.i(tag, s);
    }

    private void w(String tag, String s)
    {
        if (RTLoggingServiceConst.WARN <= mLevel)
            Log.w(tag, s);
    }

    private void e(String tag, String s)
    {
        if (RTLoggingServiceConst.ERROR <= mLevel)
            Log.e(tag, s);
    }
}
