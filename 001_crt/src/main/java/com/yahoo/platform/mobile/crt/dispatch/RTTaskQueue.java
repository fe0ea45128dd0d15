/*
 * FIFO list of one domain's pending tasks. Only the dispatcher's handler thread uses it, so it has
 * no locking. nextTask hands out tasks one at a time, skipping any whose target is gone, and stops
 * at once when the queue's own weakly held object has been collected.
 */
package com.yahoo.platform.mobile.crt.dispatch;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.RTObject;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

class RTTaskQueue {

    public RTDomain mDomain;
    private List<RTTask> mTaskList;
    private WeakReference<RTObject> mRTObject;

    RTTaskQueue(RTDomain domain, RTObject rtObject) {
        mDomain = domain;
        mRTObject = new WeakReference<RTObject>(rtObject);
        mTaskList = new LinkedList<RTTask>();
    }

    public int getSize() {
        return mTaskList.size();
    }

    public void addTask(RTTask task) {
        mTaskList.add(task);
    }

    public void addTask(int location, RTTask task) {
        mTaskList.add(location, task);
    }

    public boolean remove(RTTask task) {
        return mTaskList.remove(task);
    }

    public RTTask nextTask() {
        RTTask task = null;
        // With the queue's object collected, nothing is returned and the remaining tasks stay in
        // the list.
        if (mRTObject.get() != null) {
            while (mTaskList.size() > 0) {
                task = mTaskList.remove(0);
                // Removed tasks with a collected target are discarded. A null entry is also
                // removed, but its null return ends the drain the same way an empty list does.
                if (task == null || task.mTarget.get() != null) {
                    break;
                }
                // skip tasks whose target has been collected
                task = null;
            }
        }

        return task;
    }
}
