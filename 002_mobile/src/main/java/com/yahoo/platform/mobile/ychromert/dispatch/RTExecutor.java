package com.yahoo.platform.mobile.ychromert.dispatch;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ThreadPoolExecutor whose reject handler throws and whose afterExecute reports each finished
 * runnable back to RTDispatcher.
 */
class RTExecutor extends ThreadPoolExecutor
{
    private static final String TAG = "DispatchExecutor";

    // Sets the initial pool size to 1
    private static final int CORE_POOL_SIZE = 1;

    // Sets the maximum thread pool size to 5
    private static final int MAX_POOL_SIZE = 5;

    // Sets the amount of time an idle thread will wait for a task before terminating
    private static final long KEEP_ALIVE_TIME = 60;

    // Work queue size
    private static final int QUEUE_SIZE = 5;

    private RTIAfterExecute mIAfterExecute;

    static Executor getExecutor(RTIAfterExecute afterHandler) {
        // The core size equals the CPU count, from 1 to 4, and the maximum is that plus
        // QUEUE_SIZE. For example, 4 CPUs gives a core of 4 and a maximum of 9.
        int CORE_POOL_SIZE = 1 * CPUInfo.getCPUQuantity();
        int MAX_POOL_SIZE = QUEUE_SIZE + CORE_POOL_SIZE;

        ThreadPoolExecutor threadPoolExecutor = new RTExecutor(
                CORE_POOL_SIZE, // Initial pool size
                MAX_POOL_SIZE, // Max pool size
                KEEP_ALIVE_TIME, // Keep alive duration
                TimeUnit.MINUTES, // Time unit of keep alive duration
                new LinkedBlockingQueue<Runnable>(QUEUE_SIZE), // BlockingQueue to use as the task queue
                new DispatcherRejectHandler(),
                afterHandler);

        // Lets even core threads exit after the keep-alive so an idle pool holds no threads; the
        // keep-alive is in minutes, so 60 means an hour.
        threadPoolExecutor.allowCoreThreadTimeOut(true);

        return threadPoolExecutor;
    }

    private RTExecutor(
            int corePoolSize,
            int maximumPoolSize,
            long keepAliveTime,
            TimeUnit unit,
            BlockingQueue<Runnable> workQueue,
            RejectedExecutionHandler handler,
            RTIAfterExecute afterHandler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);


        mIAfterExecute = afterHandler;
    }

    @Override
    public void setCorePoolSize(int corePoolSize) {
        // The given size is scaled by the CPU count, so a value of 2 on a 4-CPU device sets 8.
        corePoolSize *= CPUInfo.getCPUQuantity();
        super.setCorePoolSize(corePoolSize);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if (mIAfterExecute != null) {
            mIAfterExecute.afterExecute(r);
        }
    }

    interface RTIAfterExecute {
        public void afterExecute(Runnable r);
    }

    private static class DispatcherRejectHandler implements RejectedExecutionHandler {
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // Throwing lets RTDispatcher.dispatchQueue catch the rejection and requeue the batch.
            throw new RejectedExecutionException("Task " + r.toString()
                    + " rejected from " + executor.toString() + "@thread:" + Thread.currentThread().getName());
        }

    }
}
