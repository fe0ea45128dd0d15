/*
 * Base class for work sent through RTDispatcher; subclasses store their arguments in initParams
 * and do the work in run. The target is held weakly, so pending tasks do not keep it alive and are
 * dropped once it is collected. mDomain is set by the dispatcher and mGroup by callers.
 */
package com.yahoo.platform.mobile.crt.dispatch;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.RTGroup;
import com.yahoo.platform.mobile.crt.RTObject;

import java.lang.ref.WeakReference;

/**
 * RTDispatch task container base class.
 */
public abstract class RTTask {

    public RTDomain mDomain;
    public RTGroup mGroup;
    public WeakReference<RTObject> mTarget;

    public RTTask(RTObject rtObject, Object... objects) {
        mTarget = new WeakReference<RTObject>(rtObject);
        // Runs before the subclass's own field initializers, which would overwrite values set
        // here.
        initParams(objects);

        mDomain = null;
        mGroup = null;
    }

    protected void initParams(Object... objects) {
    }

    @Override
    public String toString() {
        return "RTTask:@" + mDomain;
    }

    abstract public void run();
}
