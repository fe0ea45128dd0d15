/*
 * Runs tasks off the caller's thread: every instance hands its RTTask, together with its own
 * domain, to one static RTDispatcher, and null tasks are dropped. QueryReq bundles a SQL string,
 * its parameters and one of two kinds of callback.
 */
package com.yahoo.platform.mobile.crt.service.SQLite.util;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.RTObject;
import com.yahoo.platform.mobile.crt.dispatch.RTDispatcher;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.service.SQLite.RTICursorCallback;
import com.yahoo.platform.mobile.crt.service.SQLite.RTIQueryCallback;

import java.util.concurrent.TimeUnit;

public class QueryExecutor extends RTObject {

    private static final int CORE_THREAD_SIZE = 1;
    private static final int MAX_POOL_SIZE = 4;
    private static final int KEEP_ALIVE_TIME = 5;
    /**
     * Shared by all executors and subclasses, including every cursor: one core thread, at most
     * four threads, and extra threads kept alive for five idle minutes.
     */
    private static RTDispatcher sDispatcher = new RTDispatcher(CORE_THREAD_SIZE, MAX_POOL_SIZE,
            KEEP_ALIVE_TIME, TimeUnit.MINUTES);

    public static class QueryReq {
        int type;
        String sql;
        String[] params;
        RTIQueryCallback callback;
        RTICursorCallback cursorCallback;

        static final int QF_GET_CURSOR = 0x01;

        int flag;

        public QueryReq(String sql, String[] params, RTIQueryCallback callback) {
            this.sql = sql;
            this.params = params;
            this.callback = callback;
        }

        /**
         * This form sets QF_GET_CURSOR in flag. The other form leaves flag at 0 and sets callback
         * instead, so each request fills only one of the two callback fields.
         */
        public QueryReq(String sql, String[] params, RTICursorCallback callback) {
            this.sql = sql;
            this.cursorCallback = callback;
            this.params = params;
            flag = QF_GET_CURSOR;
        }
    }

    public QueryExecutor() {
        super();
    }

    public QueryExecutor(RTDomain domain) {
        super(domain);
    }

    @Override
    public void asyncExecute(RTTask r)
    {
        if (r != null) {
            sDispatcher.dispatch(mDomain, r);
        }
    }

    @Override
    public void asyncExecuteDelay(RTTask r, long delay)
    {
        if (r != null) {
            sDispatcher.dispatchDelayed(mDomain, r, delay);
        }
    }
}
