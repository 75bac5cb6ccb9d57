/*
 * Wraps a Task in an AsyncTask. start picks an executor, and doInBackground turns the task's
 * return value or thrown exception into a TaskResult. onPostExecute passes that result through
 * deliver, which may drop it, to dispatchResult, which calls the callback on the main thread. When
 * a view is given, the constructor stamps it with the tag, so a later task on the same view makes
 * earlier results stale.
 */
package tv.fenlebex.library.async;

import android.os.AsyncTask;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import tv.fenlebex.library.R;
import tv.fenlebex.library.managers.executor.impl.DefaultExecutorProvider;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.Logger;

/**
 * Runs a Task off the main thread and hands its result or exception to the optional callback in
 * onPostExecute. When built with a view, results are dropped unless the view still carries this
 * task's tag. Its parameters are Objects, so a task held as a raw BackgroundTask can be executed too.
 */
public class BackgroundTask<T> extends AsyncTask<Object, Void, TaskResult<T>> {

    private final Task<T> task;

    /**
     * Stays null unless the view constructor is used, and only then does deliver compare tags.
     */
    private Object tag;

    /**
     * Held weakly so a pending task does not keep its view alive.
     */
    private WeakReference<View> viewRef;

    private final RestCallback<T> callback;

    public BackgroundTask(Task<T> task, RestCallback<T> callback) {
        this.task = task;
        this.callback = callback;
    }

    public BackgroundTask(Task<T> task) {
        this.task = task;
        this.callback = null;
    }

    /**
     * AsyncTask allows only one execution per instance, so start may be called once.
     */
    public void start() {

        ThreadPoolExecutor executorService = DefaultExecutorProvider.getInstance().getExecutor();

        int remaining = executorService.getQueue().remainingCapacity();

        // With five or fewer free queue slots, the task goes to AsyncTask's serial executor, which
        // runs tasks one after another, instead of to the pool.
        if (remaining <= 5) {
            Logger.warn("AsyncLibraryTask", "Thread limit will be reached soon ! (remaining: " + executorService.getQueue().remainingCapacity() + ")");

            super.executeOnExecutor(SERIAL_EXECUTOR, new Void[]{});
        } else {
            try {
                super.executeOnExecutor(executorService, new Void[]{});
            } catch (RejectedExecutionException e) {
                // The rejected task never runs and its callback is never called.
                Logger.error("AsyncLibraryTask", "RejectedExecutionException caught, discarding task...");
            }

        }

    }

    public BackgroundTask(View view, Object tag, Task<T> task, RestCallback<T> callback) {
        this.task = task;
        this.callback = callback;
        this.tag = tag;

        // Overwrites any tag left by an earlier task: if task A and then task B are built for the
        // same view, A's result is dropped in deliver because the view now carries B's tag.
        view.setTag(R.id.controller_view_tag, tag);
        viewRef = new WeakReference<>(view);
    }

    @Override
    protected TaskResult<T> doInBackground(Object... aVoid) {
        return runTask(aVoid);
    }

    @Override
    protected void onPostExecute(TaskResult<T> result) {
        deliver(result);
    }

    protected TaskResult<T> runTask(Object... aVoid) {

        try {
            return new TaskResult<>(this.task.run());
        } catch (Exception exception) {
            exception.printStackTrace();

            return new TaskResult<>(exception);
        }
    }

    protected void deliver(TaskResult<T> result) {
        try {
            if (viewRef != null && viewRef.get() != null) {

                if (result != null && viewRef.get().getTag(R.id.controller_view_tag) != null && tag != null) {

                    if (viewRef.get().getTag(R.id.controller_view_tag).equals(tag)) {
                        dispatchResult(result);
                    }

                }

            } else {
                // No view was given, or it has been collected, so the result is passed on
                // unchecked.
                dispatchResult(result);
            }
        } catch (Exception e) {

            // Exceptions thrown by the callbacks end here instead of propagating.
            Logger.error("AsyncLibraryTask", e);

            e.printStackTrace();
        }
    }

    private void dispatchResult(TaskResult<T> result) {
        if (result.getError() != null) {
            Logger.warn("AsyncLibraryTask", result.getError().getMessage());

            if (callback != null) {
                callback.onFailure(result.getError());
            }
        } else {
            if (this.isCancelled()) {
                if (callback != null) {
                    callback.onFailure(new CancellationException("Async lib task has been cancelled"));
                }
            } else if (callback != null) {
                callback.onSuccess(result.getResult());
            }
        }
    }
}
