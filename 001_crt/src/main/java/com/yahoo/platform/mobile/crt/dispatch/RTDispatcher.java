/*
 * Runs tasks on a thread pool while keeping each domain's tasks in order and never running two
 * batches of one domain at the same time. Public calls only post messages to a private
 * HandlerThread. DispatcherHandler then changes the queue map and the waiting and executing lists
 * on that thread alone. A domain's RTTaskQueue waits until dispatchQueue drains it into a
 * DispatchRunnable and moves it to the executing list. When the pool reports the runnable
 * finished, the queue is dropped if empty or put back in the waiting list if tasks arrived
 * meanwhile.
 */
package com.yahoo.platform.mobile.crt.dispatch;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.yahoo.platform.mobile.crt.RTDomain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class RTDispatcher {

    private static final String TAG = "RTDispatcher";
    private static final boolean D = false;

    private static final int MSG_ADD_TASK = 1;
    private static final int MSG_TASK_EXECUTED = 2;
    private static final int MSG_REMOVE_TASK = 3;

    /**
     * One task queue per domain; an entry is removed once its queue is found empty.
     */
    private HashMap<RTDomain, RTTaskQueue> mQueueMap;
    /**
     * Queues with pending tasks that are not running. A queue is in at most one of the two lists.
     */
    private LinkedList<RTTaskQueue> mWaitingList;
    /**
     * Queues whose drained batch is running on the pool; tasks added meanwhile wait in the queue
     * until the batch ends.
     */
    private LinkedList<RTTaskQueue> mExecutingList;
    /**
     * Set when the pool rejects a batch; dispatching stops until some batch finishes and
     * onTaskExecute clears it.
     */
    private boolean mIsExecutorOverload;
    private Executor mExecutor;
    private AfterExecteHandler mAfterHandler;

    /**
     * Holds the domain a pool thread is running for; set around each batch in
     * DispatchRunnable.run.
     */
    private static ThreadLocal<RTDomain> sThreadDomain = new ThreadLocal<RTDomain>();

    private static class ThreadDomain extends RTDomain {

        public ThreadDomain() {
            super(Thread.currentThread().toString());
        }
    }

    /**
     * On a pool thread running a batch this returns the batch's domain. Elsewhere it creates and
     * stores a ThreadDomain named after the current thread, which dispatch refuses.
     */
    public static RTDomain getDomain() {
        RTDomain domain = sThreadDomain.get();

        if (domain == null) {
            domain = new RTDispatcher.ThreadDomain();
        }

        sThreadDomain.set(domain);
        return sThreadDomain.get();
    }

    HandlerThread mDispatchThread;
    DispatcherHandler mDispatchHandler;

    public RTDispatcher(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit) {
        init();

        mExecutor = new RTExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, mAfterHandler);
    }

    public RTDispatcher() {
        init();

        mExecutor = new RTExecutor(mAfterHandler);
    }

    private void init() {
        mIsExecutorOverload = false;

        mAfterHandler = new AfterExecteHandler();
        mQueueMap = new HashMap<RTDomain, RTTaskQueue>();
        mWaitingList = new LinkedList<RTTaskQueue>();
        mExecutingList = new LinkedList<RTTaskQueue>();

        mDispatchThread = new HandlerThread(TAG);
        mDispatchThread.start();
        mDispatchHandler = new DispatcherHandler(mDispatchThread.getLooper());
    }

    public void dispatch(RTDomain domain, RTTask task) {
        // Tasks whose target has already been collected are dropped without being queued.
        if (task == null || task.mTarget == null || task.mTarget.get() == null) {
            return;
        }

        // Per-thread domains are refused, so tasks can only be posted to explicitly created
        // domains.
        if (domain instanceof ThreadDomain) {
            Log.e(TAG, "dispatch() : dispatch on a wrong domain = " + domain);
            return;
        }

        task.mDomain = domain;

        submitTask(task);
    }

    public void dispatchDelayed(RTDomain domain, RTTask task, long delayMillis) {
        if (task == null || task.mTarget == null || task.mTarget.get() == null) {
            return;
        }

        if (domain instanceof ThreadDomain) {
            Log.e(TAG, "dispatchDelayed() : dispatch on a wrong domain = " + domain);
            return;
        }

        task.mDomain = domain;

        submitTaskDelayed(task, delayMillis);
    }

    public void removeTask(RTDomain domain, RTTask task) {
        if (task == null || task.mTarget == null || task.mTarget.get() == null) {
            return;
        }

        task.mDomain = domain;

        removeTask(task);
    }

    private void submitTask(RTTask task) {
        Message msg = Message.obtain(mDispatchHandler, MSG_ADD_TASK, task);
        msg.sendToTarget();
    }

    private void submitTaskDelayed(RTTask task, long delayMillis) {
        Message msg = new Message();
        msg.what = MSG_ADD_TASK;
        msg.obj = task;
        mDispatchHandler.sendMessageDelayed(msg, delayMillis);
    }

    private void removeTask(RTTask task) {
        // Cancels add messages for this same task object that are still pending, including delayed
        // ones, then removes copies already queued. Tasks already drained into a running batch are
        // not affected.
        mDispatchHandler.removeMessages(MSG_ADD_TASK, task);
        Message msg = Message.obtain(mDispatchHandler, MSG_REMOVE_TASK, task);
        msg.sendToTarget();
    }

    private RTTaskQueue queueTask(RTTask task) {
        // The queue's weak target is the target of the first task queued for the domain; if that
        // object is collected, nextTask yields nothing for the whole domain.
        RTTaskQueue queue = mQueueMap.get(task.mDomain);
        if (queue == null) {
            queue = new RTTaskQueue(task.mDomain, task.mTarget.get());
            mQueueMap.put(task.mDomain, queue);
        }
        queue.addTask(task);
        return queue;
    }

    private void dispatchQueue() {
        // Starts waiting queues in FIFO order until none remain or the pool refuses one.
        while (!mIsExecutorOverload && mWaitingList.size() > 0) {
            RTTaskQueue queue = mWaitingList.get(0);
            DispatchRunnable r = new DispatchRunnable(queue);
            // An empty batch means every task was skipped or the queue's target is gone, so the
            // queue is discarded instead of run.
            if (r.getTaskCount() > 0) {
                try {
                    mExecutor.execute(r);
                    mExecutingList.add(mWaitingList.remove());
                } catch (RejectedExecutionException e) {
                    mIsExecutorOverload = true;
                    // Re-queue rejected tasks
                    for (int i = r.mTaskList.size() - 1; i > -1; i--) {
                        queue.addTask(0, r.mTaskList.get(i));
                    }
                }
            }
            else {
                mQueueMap.remove(mWaitingList.remove().mDomain);
            }
        }
    }

    private void onStartDispatch(Message msg) {
        RTTask task = (RTTask) msg.obj;
        if (task == null || task.mTarget.get() == null) {
            return;
        }

        RTTaskQueue queue = queueTask(task);
        // If the queue is already waiting, or its batch is running, the new task simply joins it;
        // the running case is picked up by onTaskExecute.
        if (!mExecutingList.contains(queue) && !mWaitingList.contains(queue)) {
            mWaitingList.add(queue);
        }
        dispatchQueue();
    }

    private void onTaskExecute(Message msg) {
        // A batch just finished, so the pool may have room again.
        mIsExecutorOverload = false;
        DispatchRunnable r = (DispatchRunnable)msg.obj;
        // Only batches started by dispatchQueue are in the executing list; the result decides
        // whether the domain needs another turn.
        if (mExecutingList.remove(r.mTaskQueue)) {
            if (r.mTaskQueue.getSize() == 0) {
                mQueueMap.remove(r.mTaskQueue.mDomain);
            }
            else {
                mWaitingList.add(r.mTaskQueue);
            }
        }
        dispatchQueue();
    }

    private void onRemoveTask(Message msg) {
        RTTask task = (RTTask) msg.obj;
        if (task == null || task.mDomain == null) {
            return;
        }

        RTTaskQueue queue = mQueueMap.get(task.mDomain);
        if (queue != null) {
            if (queue.remove(task)) {
                Log.d(TAG, "onRemoveTask() : remove task[" + task + "]@" + task.mDomain);
            }
            else {
                Log.d(TAG, "onRemoveTask() : the task is not in @" + task.mDomain);
            }
        }
        else {
            Log.d(TAG, "onRemoveTask() : no task queue @" + task.mDomain);
        }
    }

    class AfterExecteHandler implements RTExecutor.RTIAfterExecute {
        @Override
        public void afterExecute(Runnable r) {
            // Called on the pool thread; it posts the finished runnable so that all list changes
            // stay on the dispatch thread.
            Message msg = Message.obtain(mDispatchHandler, MSG_TASK_EXECUTED, r);
            msg.sendToTarget();
        }
    }

    private class DispatchRunnable implements Runnable {
        RTTaskQueue mTaskQueue;
        List<RTTask> mTaskList;

        public DispatchRunnable(RTTaskQueue queue) {
            mTaskQueue = queue;
            // Drains the queue at construction, on the dispatch thread, so the batch is fixed
            // before it reaches the pool.
            mTaskList = new ArrayList<RTTask>(mTaskQueue.getSize());
            RTTask task;
            while ((task = mTaskQueue.nextTask()) != null) {
                mTaskList.add(task);
            }
        }

        public int getTaskCount() {
            return mTaskList.size();
        }

        @Override
        public void run() {
            // Saves the thread's domain first so it can be restored after the batch, leaving the
            // pool thread as it was found.
            RTDomain oldDomain = getDomain();
            sThreadDomain.set(mTaskQueue.mDomain);
            for (int i = 0; i < mTaskList.size(); i++) {
                RTTask task = mTaskList.get(i);
                task.run();
                // Each task leaves its group right after its own run, not after the whole batch.
                if (task.mGroup != null) {
                    task.mGroup.leave();
                }
            }
            sThreadDomain.set(oldDomain);
        }
    }

    private class DispatcherHandler extends Handler {
        public DispatcherHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ADD_TASK:
                onStartDispatch(msg);
                break;
            case MSG_TASK_EXECUTED:
                onTaskExecute(msg);
                break;
            case MSG_REMOVE_TASK:
                onRemoveTask(msg);
                break;
            }
        }
    }
}
