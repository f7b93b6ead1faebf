/*
 * Wraps a ThreadPoolExecutor whose threads are created only when the first task arrives;
 * ensureExecutor builds the pool under the instance lock on that first execute call.
 */
package com.cydeza.meicloud.executor;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LazyExecutor {
    private ThreadPoolExecutor executor;
    private int coreSize, maxSize;
    private long keepAliveMs;

    public LazyExecutor(int coreSize, int maxSize, long keepAliveMs) {
        this.coreSize = coreSize;
        this.maxSize = maxSize;
        this.keepAliveMs = keepAliveMs;
    }

    private void ensureExecutor() {
        if (executor == null) {
            synchronized (this) {
                if (executor == null) {
                    // The queue has no capacity bound, so tasks beyond coreSize wait in it and no
                    // threads past coreSize are started. The discard-oldest policy only applies if
                    // the queue refuses a task.
                    executor = new ThreadPoolExecutor(
                            coreSize,
                            maxSize,
                            keepAliveMs,
                            TimeUnit.MILLISECONDS,
                            new LinkedBlockingQueue<Runnable>(),
                            Executors.defaultThreadFactory(),
                            new ThreadPoolExecutor.DiscardOldestPolicy());
                }
            }
        }
    }

    public void execute(Runnable r) {
        ensureExecutor();
        executor.execute(r);
    }
}
