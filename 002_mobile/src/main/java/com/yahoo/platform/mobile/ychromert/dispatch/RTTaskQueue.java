/*
 * Holds one domain's pending tasks in FIFO order, plus a weak reference to the target of the task
 * it was created for. RTDispatcher appends tasks, or puts them back at the head after a rejection,
 * and drains them through nextTask.
 */
package com.yahoo.platform.mobile.ychromert.dispatch;

import com.yahoo.platform.mobile.ychromert.RTDomain;
import com.yahoo.platform.mobile.ychromert.RTObject;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

class RTTaskQueue {
    private List<RTTask> mTaskList;
    private WeakReference<RTObject> mRTObject;
    public RTDomain mDomain;

    RTTaskQueue(RTDomain domain, RTObject object) {
        mDomain = domain;
        mRTObject = new WeakReference<RTObject>(object);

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
        // After the queue's own target is collected, null is returned and the tasks stay in the
        // list.
        if (mRTObject.get() != null) {
            // skip tasks whose target has been garbage collected
            while (mTaskList.size() > 0) {
                // Tasks with collected targets are discarded until a live one is found, e.g.
                // [dead, live] drops the first task and returns the second.
                if ((task = mTaskList.remove(0)) == null
                        || task.mTarget.get() != null) {
                    break;
                }
                task = null;
            }
        }

        return task;
    }
}
