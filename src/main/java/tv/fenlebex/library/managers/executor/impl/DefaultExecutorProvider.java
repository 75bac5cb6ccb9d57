/*
 * Lazily creates one process-wide provider and one executor, both on first use and without
 * locking. On Android P and earlier it reuses the platform AsyncTask thread pool; on later
 * versions it builds its own pool.
 */
package tv.fenlebex.library.managers.executor.impl;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tv.fenlebex.library.managers.executor.api.ExecutorProvider;

public class DefaultExecutorProvider implements ExecutorProvider {

    private static DefaultExecutorProvider instance;

    public static ExecutorProvider getInstance() {
        if (instance == null) {
            instance = new DefaultExecutorProvider();
        }
        return instance;
    }

    private ThreadPoolExecutor executor;

    @Override
    public ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            } else {
                // With an unbounded LinkedBlockingQueue, extra tasks wait in the queue once the
                // five core threads are busy, because a pool only grows past its core size when
                // the queue refuses a task.
                executor = new ThreadPoolExecutor(5, 9, 1, TimeUnit.SECONDS,
                        new LinkedBlockingQueue());
            }
        }
        return executor;
    }
}
