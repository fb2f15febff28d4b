package com.zalsalio.oldfix.pool.easythread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks in order on one background thread, which ends once it has been idle for a while.
 */
public class EasyThread {
    private final ThreadPoolExecutor pool;

    private EasyThread() {
        pool = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        pool.allowCoreThreadTimeOut(true);
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }

    public static class Builder {
        public static Builder createSingle() {
            return new Builder();
        }

        public EasyThread build() {
            return new EasyThread();
        }
    }
}
