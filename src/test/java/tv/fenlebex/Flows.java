package tv.fenlebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper while the app's background work goes on, as the start does. */
public final class Flows {

    private Flows() {
    }

    public static void runUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The next activity the app starts. */
    public static Intent nextStarted() {
        final Intent[] next = new Intent[1];
        runUntil("an activity start", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    public static boolean starts(Intent intent, Class<? extends Activity> activity) {
        return intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName());
    }
}
