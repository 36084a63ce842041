/*
 * Process-wide singleton around a cached thread pool; run hands each task to it, and the pool
 * creates new threads when none are idle.
 */
package com.example.yinleme.zhuanzhuandashi.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程池
 */
public class ThreadManager {
    private static final ThreadManager instance = new ThreadManager();
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public static ThreadManager getInstance() {
        return instance;
    }

    public void run(Runnable runnable) {
        pool.execute(runnable);
    }
}
