package tv.fenlebex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import tv.fasternet.stb.start.Start;

import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper while the app's background work goes on, as the start does. */
public final class Flows {

    private Flows() {
    }

    /** Runs the main looper until the condition holds (background work may take a while). */
    public static void runUntil(String what, Callable<Boolean> done) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!done.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the work on a worker thread, as the app's screens do, while the main looper keeps running. */
    public static <T> T background(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        runUntil("background work", task::isDone);
        return task.get();
    }

    /** The first view of the type in the tree under the view. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether a shown text view under the view holds the text. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return view.isShown() && ((TextView) view).getText().toString().contains(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Presses a key of the remote as the front window's root delivers it (as the start does): out of
     * touch mode, through the dialog or activity to the focused view; a direction key that nobody
     * handled moves the focus.
     */
    public static void press(Activity activity, int code) {
        Dialog dialog = Start.topDialog();
        Start.press((dialog != null ? dialog.getWindow() : activity.getWindow()), code);
        shadowOf(Looper.getMainLooper()).idle();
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
