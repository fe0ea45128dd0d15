/*
 * Shared constants for the logging service: component names, integer severities from NONE (0) to
 * VERBOSE (6) with matching names, JSON argument keys and logger identifiers. A threshold admits a
 * severity at or below it, so a larger threshold lets more messages through.
 */
package com.yahoo.platform.mobile.ychromert.service.logging;

public class RTLoggingServiceConst {
	// Component names
    public static final String kRTComponentNative = "yChromeRT";
    public static final String kRTComponentBridge = "JSBridge";
    
	// Log severity
    public static final int NONE = 0;
    public static final int FATAL = 1;
    public static final int ERROR = 2;
    public static final int WARN = 3;
    public static final int INFO = 4;
    public static final int DEBUG = 5;
    public static final int VERBOSE = 6;
    
    public static final String sNone = "NONE";
    public static final String sFatal = "FATAL";
    public static final String sError = "ERROR";
    public static final String sWarn = "WARN";
    public static final String sInfo = "INFO";
    public static final String sDebug = "DEBUG";
    public static final String sVerbose = "VERBOSE"; 
    
    /**
     * Keys that RTLoggingServiceInterface reads from call arguments.
     */
    public static final String kRTLogComponentNameKey = "component";
    public static final String kRTLogSeverityKey = "severity";
    public static final String kRTLogMessageKey = "message";

    public static final String kRTLoggerName = "logger";
    public static final String kRTLoggerObject = "loggerObject";


    /**
     * Fully qualified name of RTConsoleLogger.
     */
    public static final String cLOGNAME_CONSOLE = "com.yahoo.platform.mobile.ychromert.service.logging.RTConsoleLogger";
    
}
