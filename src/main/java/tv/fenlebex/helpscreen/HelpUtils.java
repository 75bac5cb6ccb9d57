package tv.fenlebex.helpscreen;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import tv.fenlebex.MainActivity;
import tv.fenlebex.helpscreen.callback.GlobalLayoutCallback;

public class HelpUtils {
    /**
     * Executes a callback once the view has been laid out with a non-zero size, passing its
     * position in the window and its size.
     */
    static public void whenLaidOut(final View view, final GlobalLayoutCallback callback) {
        // The listener stays registered through every layout pass until the view has a non-zero
        // size.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(view.getWidth() ==0 || view.getHeight() ==0)
                    return;
                // Jelly Bean (API 16) renamed the removal method. Removing it first makes the
                // callback fire only once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // These coordinates are relative to the window, not the screen.
                int[] clientRect = new int[2];
                view.getLocationInWindow(clientRect);

                callback.onGlobalLayout(clientRect[0],clientRect[1],view.getWidth(),view.getHeight());
            }
        });
    }

    /**
     * Asks the activity, if any, to show the help overlay for the given tooltip mode.
     */
    public static void showHelp(MainActivity mainActivity, int tooltipMode, HelpConfig config) {
        // A null activity is ignored, and nothing is shown.
        if(mainActivity != null) {
            mainActivity.registerHelpItem(tooltipMode, config);
        }
    }
}
