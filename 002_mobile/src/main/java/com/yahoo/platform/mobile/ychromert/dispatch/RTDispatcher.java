/*
 * Runs tasks serially per domain by handing each domain's batch to a pool thread. The public
 * static calls only post messages to one HandlerThread. That thread's handler alone changes the
 * queue map and the waiting and executing lists. When a task is added, it joins its domain's
 * RTTaskQueue, and that queue joins the waiting list unless it is already waiting or executing.
 * dispatchQueue then drains waiting queues into DispatchRunnables for the executor. When the
 * executor reports a finished runnable, its queue is dropped if empty or requeued, so a domain's
 * batches run one after another.
 */
package com.yahoo.platform.mobile.ychromert.dispatch;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.yahoo.platform.mobile.ychromert.RTDomain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public class RTDispatcher {
    private static final String TAG = "RTDispatcher";

    private static final boolean D = false;

    private static final int MSG_ADD_TASK = 1;
    private static final int MSG_TASK_EXECUTED = 2;
    private static final int MSG_REMOVE_TASK = 3;

    /**
     * Holds the domain of the batch running on the current pool thread. It is written by
     * DispatchRunnable.run and read through getDomain().
     */
    private static ThreadLocal<RTDomain> sThreadDomain;
    private static RTDispatcher sDispatcher;

    /**
     * Set when the executor rejects a runnable. It halts dispatchQueue until the next completion
     * message clears it.
     */
    private boolean mIsExecutorOverload = false;
    private Executor mExecutor;
    /**
     * Queues with pending tasks and no batch in flight, served from the head.
     */
    private LinkedList<RTTaskQueue> mWaitingList;

    /**
     * One queue per domain. An entry is removed when its queue drains empty, so a later task gets
     * a fresh queue bound to that task's target.
     */
    private HashMap<RTDomain, RTTaskQueue> mQueueMap;


    private AfterExecteHandler mAfterHandler = new AfterExecteHandler();

    DispatcherHandler mDispatchHandler;
    HandlerThread mDispatchThread;
    /**
     * Queues whose batch is in the executor. Tasks added to such a queue wait until that batch
     * finishes.
     */
    private LinkedList<RTTaskQueue> mExecutingList;

    static {
        sDispatcher = new RTDispatcher();
        // The dispatcher is built before the executor so that its after-execute handler can be
        // passed in; finished runnables come back through it.
        sDispatcher.setDispatcher(RTExecutor.getExecutor(sDispatcher.mAfterHandler));

        sThreadDomain = new ThreadLocal<RTDomain>();
    }

    public RTDispatcher() {
        mQueueMap = new HashMap<RTDomain, RTTaskQueue>();

        mWaitingList = new LinkedList<RTTaskQueue>();
        mExecutingList = new LinkedList<RTTaskQueue>();
        mDispatchThread = new HandlerThread(TAG);
        mDispatchThread.start();
        mDispatchHandler = new DispatcherHandler(mDispatchThread.getLooper());
    }

    private void setDispatcher(Executor executor) {
        mExecutor = executor;
    }

    public static void dispatch(RTDomain domain, RTTask task) {
        // A task without a live target is dropped silently and never queued.
        if (task == null || task.mTarget == null || task.mTarget.get() == null) {
            return;
        }

        // The domain is written onto the task, and the handler thread uses it to pick the queue.
        task.mDomain = domain;
        sDispatcher.submitTask(task);
    }

    public static void dispatchDelayed(RTDomain domain, RTTask task, long delayMillis) {
        if (task == null || task.mTarget == null || task.mTarget.get() == null) {
            return;
        }

        task.mDomain = domain;
        sDispatcher.submitTaskDelayed(task, delayMillis);
    }

    public static void removeTask(RTDomain domain, RTTask task) {
        if (task == null || task.mTarget == null || task.mTarget.get() == null) {
            return;
        }

        task.mDomain = domain;
        sDispatcher.removeTask(task);
    }

    public static RTDomain getDomain() {
        // Returns null on any thread that is not inside DispatchRunnable.run.
        return sThreadDomain.get();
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
        // Cancels add messages still pending for this exact task object, including delayed ones,
        // then removes it from its domain queue on the handler thread. A task already drained into
        // a batch still runs.
        mDispatchHandler.removeMessages(MSG_ADD_TASK, task);
        Message msg = Message.obtain(mDispatchHandler, MSG_REMOVE_TASK, task);
        msg.sendToTarget();
    }

    private RTTaskQueue queueTask(RTTask task) {
        RTTaskQueue queue = mQueueMap.get(task.mDomain);
        if (queue == null) {
            // The queue's target comes from the first task of the domain. Once that target is
            // collected, nextTask yields nothing, even for later tasks with live targets.
            queue = new RTTaskQueue(task.mDomain, task.mTarget.get());
            mQueueMap.put(task.mDomain, queue);
        }

        queue.addTask(task);

        return queue;
    }

    private void dispatchQueue() {
        DispatchRunnable r;
        RTTaskQueue queue;
        // Each pass takes the head queue and drains all of its runnable tasks into one
        // DispatchRunnable.
        while (!mIsExecutorOverload && mWaitingList.size() > 0) {
            queue = mWaitingList.get(0);
            r = new DispatchRunnable(queue);
            if (r.getTaskCount() > 0) {
                try {
                    mExecutor.execute(r);
                    // The queue moves to the executing list only after execute accepts the
                    // runnable.
                    mExecutingList.add(mWaitingList.remove());
                }
                catch (RejectedExecutionException e) {
                    // The queue stays at the head of the waiting list. Its drained tasks are
                    // reinserted in reverse at index 0, e.g. A,B,C go back as C, then B, then A,
                    // restoring A,B,C.
                    mIsExecutorOverload = true;
                    // add the unexecuted tasks back to waiting queue
                    for (int i = r.mTaskList.size() - 1; i > -1; i--) {
                        queue.addTask(0, r.mTaskList.get(i));
                    }
                }
            }
            else {
                // An empty drain means no live tasks, so the queue leaves both the waiting list
                // and the map.
                RTTaskQueue waste = mWaitingList.remove();
                mQueueMap.remove(waste.mDomain);
            }
        }
    }

    private void onStartDispatch(Message msg) {
        RTTask task = (RTTask) msg.obj;
        if (task != null && task.mTarget.get() != null) {
            RTTaskQueue queue = queueTask(task);

            // A queue that is already waiting or executing keeps its single place.
            if (!mExecutingList.contains(queue) && !mWaitingList.contains(queue)) {
                mWaitingList.add(queue);
            }

            dispatchQueue();
        }
    }

    private void onTaskExecute(Message msg) {
        // A finished runnable frees pool capacity, so dispatching can resume.
        mIsExecutorOverload = false;

        DispatchRunnable r = (DispatchRunnable) msg.obj;
        boolean isExecuting = mExecutingList.remove(r.mTaskQueue);
        if (isExecuting) {
            // Tasks added while the batch ran send the queue to the back of the waiting list.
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
        if (task != null && task.mDomain != null) {
            RTTaskQueue queue = mQueueMap.get(task.mDomain);
            if (queue != null) {
                // RTTask does not override equals, so removal matches the same object.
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
    }

    /**
     * Snapshots the queue's live tasks when built, so tasks queued later wait for the next batch.
     */
    private class DispatchRunnable implements Runnable {
        List<RTTask> mTaskList;
        RTTaskQueue mTaskQueue;

        public DispatchRunnable(RTTaskQueue queue) {
            mTaskQueue = queue;
            mTaskList = new ArrayList<RTTask>(mTaskQueue.getSize());
            RTTask task;
            while ((task = mTaskQueue.nextTask()) != null) {
                mTaskList.add(task);
            }
        }

        public int getTaskCount() {
            return mTaskList.size();
        }

        public void run() {
            // Exposes the batch's domain to tasks through getDomain(), and clears it afterwards
            // because pool threads are reused.
            sThreadDomain.set(mTaskQueue.mDomain);

            RTTask task;
            for (int i = 0; i < mTaskList.size(); i++)
            {
                task = mTaskList.get(i);
                task.run();
                if (task.mGroup != null) {
                    task.mGroup.leave();
                }
            }

            sThreadDomain.set(null);
        }
    }

    class AfterExecteHandler implements RTExecutor.RTIAfterExecute {

        public void afterExecute(Runnable r) {
            // Called on a pool thread. It forwards the runnable to the handler thread, so the
            // lists are only touched there.
            Message msg = Message.obtain(mDispatchHandler, MSG_TASK_EXECUTED, r);
            msg.sendToTarget();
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

            default:
                break;
            }
        }
    };
}
