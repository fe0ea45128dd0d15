/*
 * Base for framework objects bound to one dispatch domain, fixed at construction. Its helpers hand
 * tasks, delayed tasks, removals and group work to RTDispatcher under that domain. A static
 * environment set by init is shared by all instances, and verifyDomain tells whether the
 * dispatcher's current domain equals this object's.
 */
package com.yahoo.platform.mobile.ychromert;

import com.yahoo.platform.mobile.ychromert.dispatch.RTDispatcher;
import com.yahoo.platform.mobile.ychromert.dispatch.RTTask;
import com.yahoo.platform.mobile.ychromert.kernel.RTIEnvironment;

public class RTObject {
    protected static RTIEnvironment sEnvironment;
    protected final RTDomain mDomain;

    public RTObject() {
        this(null);
    }

    public RTObject(RTDomain domain) {

        // With no domain given, RTDomainManager decides, and it may read this partly built
        // object's class and toString.
        if (null == domain) {
            this.mDomain = RTDomainManager.getDomanName(this);
        } else {
            this.mDomain = domain;
        }
    }

    public RTDomain getDomain() {
        return mDomain;
    }

    public void AsyncExecute(RTTask task) {
        if (null != task) {
            RTDispatcher.dispatch(mDomain, task);
        }
    }

    public void asyncExecuteDelay(RTTask task, long delayMillis) {
        if (null != task) {
            RTDispatcher.dispatchDelayed(mDomain, task, delayMillis);
        }
    }

    public void removeAsyncTask(RTTask task) {
        if (null != task) {
            RTDispatcher.removeTask(mDomain, task);
        }
    }
    
    public void GroupDispatch(RTGroup group, RTTask task) {
        if (null != group && null != task) {
            group.dispatch(mDomain, task);
        }
    }

    public void GroupRegisterNotify(RTGroup group, RTTask task) {
        if (null != group && null != task) {
            // Stamps this object's domain on the notify task, so RTGroup later dispatches it here
            // through task.mDomain.
            task.mDomain = mDomain;
            group.registerNotify(task);
        }
    }

    /**
     * RTApplication.onCreate calls this before building the kernel and services, so anything
     * created afterwards finds the environment set.
     */
    public static void init(RTIEnvironment environment) {
        sEnvironment = environment;
    }

    /*
     * Check if the dispatcher (dispatch queue) is the same as the current
     * object's dispatcher The check is done by comparing the queue name strings
     */
    public boolean verifyDomain() {
        RTDomain curDomain = RTDispatcher.getDomain();
        // With no current domain there is nothing to match, so the check fails rather than
        // comparing against null.
        if (curDomain == null) {
            return false;
        }
        return curDomain.equals(mDomain);
    }
}
