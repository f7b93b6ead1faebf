/*
 * Hands out process-wide thread pools: four LazyExecutor pools with fixed sizes and one growing
 * ThreadPoolExecutor, each built on the first call to its getter and returned again on every later
 * call. It also offers a factory for single-thread pools that drop tasks when full. All getters
 * take the same class lock, and only while their field is still null, so callers that arrive
 * together on the first call share one instance.
 */
package com.cydeza.meicloud.executor;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorPools {
    //线程池大小定为3的线程池
    private static LazyExecutor pool3;
    //线程池大小定为2的线程池
    private static LazyExecutor pool2;
    //线程池大小定为2的线程池
    private static LazyExecutor secondaryPool;
    //线程池大小定为1的线程池
    private static LazyExecutor singlePool;
    //核心线程为3、线程数不限的线程池
    private static ThreadPoolExecutor cachedPool;

    //未使用不创建
    public static LazyExecutor getPool3() {
        if (pool3 == null) {
            synchronized (ExecutorPools.class) {
                if (pool3 == null) {
                    pool3 = new LazyExecutor(3, 3, 2000);
                }
            }
        }
        return pool3;
    }

    //未使用不创建
    public static LazyExecutor getPool2() {
        if (pool2 == null) {
            synchronized (ExecutorPools.class) {
                if (pool2 == null) {
                    pool2 = new LazyExecutor(2, 2, 2000);
                }
            }
        }
        return pool2;
    }

    //未使用不创建
    public static LazyExecutor getSecondaryPool() {
        if (secondaryPool == null) {
            synchronized (ExecutorPools.class) {
                if (secondaryPool == null) {
                    secondaryPool = new LazyExecutor(2, 2, 2000);
                }
            }
        }
        return secondaryPool;
    }

    //未使用不创建
    public static LazyExecutor getSinglePool() {
        if (singlePool == null) {
            synchronized (ExecutorPools.class) {
                if (singlePool == null) {
                    singlePool = new LazyExecutor(1, 1, 2000);
                }
            }
        }
        return singlePool;
    }

    /**
     * 创建线程数量为1的线程池，队列满时丢弃新任务
     */
    public static ThreadPoolExecutor createBoundedPool() {
        // At most four tasks are held at once: one running and three waiting in the queue. A fifth
        // task submitted while all are busy reaches the handler below, which does nothing, so the
        // task is dropped without an error. Each call builds a new pool that the caller owns.
        return new ThreadPoolExecutor(
                1, 1, 1, TimeUnit.MINUTES,
                new ArrayBlockingQueue<Runnable>(3),
                Executors.defaultThreadFactory(),
                new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        //抛弃
                    }
                });
    }

    public static ThreadPoolExecutor getCachedPool() {
        if (cachedPool == null) {
            synchronized (ExecutorPools.class) {
                if (cachedPool == null) {
                    // The SynchronousQueue stores no tasks, so each submission either goes to an
                    // idle thread or starts a new one. Threads beyond the three core ones stop
                    // after 60 seconds without work.
                    cachedPool = new ThreadPoolExecutor(
                            3,
                            Integer.MAX_VALUE,
                            60L,
                            TimeUnit.SECONDS,
                            new SynchronousQueue<Runnable>(),
                            Executors.defaultThreadFactory(),
                            new RejectedExecutionHandler() {
                                @Override
                                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                                    //抛弃
                                }
                            });
                }
            }
        }
        return cachedPool;
    }
}
