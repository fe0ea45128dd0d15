/*
 * ThreadPoolExecutor with a work queue bounded at QUEUE_SIZE. It throws RejectedExecutionException
 * when that queue and all threads are full, and after each run reports the runnable to an
 * RTIAfterExecute callback. RTDispatcher relies on both: the exception marks the pool as
 * overloaded, and the callback tells it when a batch has ended.
 */
package com.yahoo.platform.mobile.crt.dispatch;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class RTExecutor extends ThreadPoolExecutor {

    private static final int CORE_POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 5;
    private static final long KEEP_ALIVE_TIME = 60;
    /**
     * With 2 CPUs under the defaults there are at most 8 threads, so 13 batches can be in flight
     * before the 14th is rejected.
     */
    private static final int QUEUE_SIZE = 5;

    private static class DispatcherRejectHandler implements RejectedExecutionHandler {

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // Throws on the caller's thread, which is the dispatcher thread inside dispatchQueue.
            throw new RejectedExecutionException("Task " + r.toString() + " rejected from " + executor.toString()
                    + "@thread:" + Thread.currentThread().getName());
        }
    }

    private RTIAfterExecute mIAfterExecute;

    interface RTIAfterExecute {
        public void afterExecute(Runnable r);
    }

    public RTExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            RTIAfterExecute afterHandler) {
        // The maximum passed to the pool is the core size plus maximumPoolSize; the default
        // constructor with 2 CPUs gives core 2 and maximum 2 + 6 = 8.
        super(corePoolSize, corePoolSize + maximumPoolSize, keepAliveTime, unit, new LinkedBlockingQueue<Runnable>(
                QUEUE_SIZE),
                new DispatcherRejectHandler());
        mIAfterExecute = afterHandler;
        // Lets idle core threads end after the keep-alive time as well; ThreadPoolExecutor
        // requires that time to be above zero for this.
        allowCoreThreadTimeOut(true);
    }

    public RTExecutor(RTIAfterExecute afterHandler) {
        this(CORE_POOL_SIZE * CPUInfo.getCPUQuantity(), MAX_POOL_SIZE + 1, KEEP_ALIVE_TIME, TimeUnit.MINUTES,
                afterHandler);
    }

    @Override
    public void setCorePoolSize(int corePoolSize) {
        // Scales the given size by the CPU count, as the default constructor does; 2 with 4 CPUs
        // sets 8.
        super.setCorePoolSize(corePoolSize * CPUInfo.getCPUQuantity());
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        // Runs on the worker thread after the runnable returns, whether or not it threw.
        super.afterExecute(r, t);
        if (mIAfterExecute != null) {
            mIAfterExecute.afterExecute(r);
        }
    }
}
