/*
 * Checks that BackgroundTask runs its work on a thread other than the main looper's and hands the
 * outcome to the RestCallback on the main thread: a returned value through start(), a thrown
 * exception through execute(). Core.waitFor idles the main looper while it polls, which lets a
 * result posted there reach the callback.
 */
package tv.fenlebex.library.async;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.rest.api.RestCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BackgroundTaskTest {

    @Test
    public void workRunsOnAWorkerAndTheOutcomeArrivesOnTheMainThread() throws Exception {
        AtomicReference<Thread> worker = new AtomicReference<>();
        AtomicReference<Object> outcome = new AtomicReference<>();
        AtomicReference<Thread> caller = new AtomicReference<>();
        // One callback serves both runs; each method records its thread before the outcome, so
        // once the outcome is seen the caller thread is already set.
        RestCallback<String> callback = new RestCallback<String>() {
            @Override
            public void onSuccess(String result) {
                caller.set(Thread.currentThread());
                outcome.set(result);
            }

            @Override
            public void onFailure(Throwable error) {
                caller.set(Thread.currentThread());
                outcome.set(error);
            }
        };

        new BackgroundTask<>(() -> {
            worker.set(Thread.currentThread());
            return "done";
        }, callback).start();
        // The outcome is set only inside the callback, so this returns once the main looper has
        // delivered it.
        Core.waitFor(() -> outcome.get() != null);
        assertEquals("done", outcome.get());
        assertNotSame(Looper.getMainLooper().getThread(), worker.get());
        assertSame(Looper.getMainLooper().getThread(), caller.get());

        // Cleared so the second wait sees the failure rather than the earlier "done".
        outcome.set(null);
        new BackgroundTask<String>(() -> {
            throw new IllegalStateException("no");
        }, callback).execute();
        Core.waitFor(() -> outcome.get() != null);
        assertEquals("no", ((Throwable) outcome.get()).getMessage());
    }
}
