/*
 * Kernel service, registered under the ID "sLogging", that passes each log call to every
 * registered RTLogger in registration order. A per-component RTLoggingSeverity threshold can drop
 * a message first. Components with no entry are not filtered here, and each logger may still apply
 * its own threshold. enterSetup builds the IDL and the main handle wrapping
 * RTLoggingServiceInterface, so getMainInterfaceHandle returns null until setup has run.
 */
package com.yahoo.platform.mobile.ychromert.service.logging;

import com.yahoo.platform.mobile.ychromert.RTFinal;
import com.yahoo.platform.mobile.ychromert.RTGroup;
import com.yahoo.platform.mobile.ychromert.context.RTNativeKernelContext;
import com.yahoo.platform.mobile.ychromert.kernel.RTHandle;
import com.yahoo.platform.mobile.ychromert.kernel.RTKernel;
import com.yahoo.platform.mobile.ychromert.service.IDL.RTLoggingServiceIDL;
import com.yahoo.platform.mobile.ychromert.service.RTIDLCreator;
import com.yahoo.platform.mobile.ychromert.service.RTService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

import org.json.JSONObject;

public class RTLoggingService extends RTService {

    public static final String HANDLE_LOGGER = "sLogging";

    @RTFinal
    private RTHandle mMainHandle = null;
    private ArrayList<RTLogger> mLogs;
    private HashMap<String, RTLoggingSeverity> mComponents;
    private JSONObject loggingServiceIDL;

    public RTLoggingService() {
        mLogs = new ArrayList<RTLogger>();
        mComponents = new HashMap<String, RTLoggingSeverity>();
    }

    /**
     * Changes an existing threshold in place, or creates one for a new component.
     */
    public void setSeverityForComponent(String component, int severity) {
        if (mComponents.containsKey(component)) {
            RTLoggingSeverity s = (RTLoggingSeverity) mComponents.get(component);
            s.setSeverity(severity);
        } else {
            registerComponent(component, severity);
        }
    }

    /**
     * Example: with "JSBridge" registered at WARN (3), a DEBUG (5) message fails checkSeverity and
     * returns early. A message for an unregistered component always reaches the loggers.
     */
    public void log(int severity, String component, String msg) {
        if (mComponents.containsKey(component)) {
            RTLoggingSeverity s = (RTLoggingSeverity) mComponents.get(component);
            if (!s.checkSeverity(severity)) {
                // does not need to be logged
                return;
            }
        }

        // perform log
        for (RTLogger log : mLogs) {
            // Each logger's boolean result is ignored.
            log.log(component, severity, msg);
        }
    }

    public void registerLogger(RTLogger logger) {
        // Duplicates are kept, so a logger added twice receives each message twice.
        mLogs.add(logger);
    }

    public void unregisterLogger(RTLogger logger) {
        if (mLogs.contains(logger)) {
            // Removes only the first matching entry.
            mLogs.remove(logger);
        }
    }

    public void registerComponent(String component, int severity) {
        RTLoggingSeverity s = new RTLoggingSeverity();
        s.setSeverity(severity);

        // Replaces any earlier threshold for the same name with a new object.
        mComponents.put(component, s);
    }

    public void unregisterComponent(String component) {
        if (mComponents.containsKey(component)) {
            mComponents.remove(component);
        }
    }

    @Override
    public String getID() {
        return HANDLE_LOGGER;
    }

    @Override
    public RTHandle getMainInterfaceHandle() {
        return mMainHandle;
    }

    @Override
    public void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> flags, RTGroup group) {
        loggingServiceIDL = RTIDLCreator.createIDLWithString(RTLoggingServiceIDL.loggingServiceIDLString);
        mMainHandle = new RTHandle(new RTLoggingServiceInterface(this, loggingServiceIDL), RTNativeKernelContext.getNativeKernelContext().getContextID());
    }
}
