package com.yahoo.platform.mobile.ychromert.dispatch;

import com.yahoo.platform.mobile.ychromert.RTDomain;
import com.yahoo.platform.mobile.ychromert.RTGroup;
import com.yahoo.platform.mobile.ychromert.RTObject;

import java.lang.ref.WeakReference;

/**
 * RTTask is the actual task to be executed by RTDispatcher when run() is called.
 *
 * A RTTask will not be executed if its unique target is garbage collected.
 *
 */
public abstract class RTTask {

    /**
     * The group the task belongs to
     */
    public RTGroup mGroup;

    /**
     * The task domain
     */
    public RTDomain mDomain;

    /**
     * Each RTTask has a unique target, who dispatch a task to RTDispatcher.
     */
    public WeakReference<RTObject> mTarget;

    /**
     * Class constructor.
     *
     * @param object
     *            The target who dispatches the task
     * @param para
     *            Extra parameters
     */
    public RTTask(RTObject object, Object...para) {

        // initParams() in a subclass may read mTarget, so the target must be set first. It is held
        // weakly so a pending task does not keep its target alive.
        mTarget = new WeakReference<RTObject>(object); // must before initParams()
        initParams(para);

        // The domain is assigned by RTDispatcher on dispatch, overwriting any value initParams()
        // set.
        mDomain = null;
        mGroup = null;
    }

    @Override
    public String toString() {
        return "RTTask:@" + mDomain;
    }

    /**
     * Implemented by subclass if any extra params is to be used
     * @param para
     *            Extra parameters
     */
    protected void initParams(Object... para) {
    }

    abstract public void run();
}
