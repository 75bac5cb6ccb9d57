/*
 * Builds the dialog's view from its arguments, themes the title, content, countdown label and
 * container, and picks whether auto-hide runs. With auto-hide on, two java.util.Timer threads
 * start together. hideTimer fires once: it stops countdownTimer and posts the dismissal to the
 * main looper. countdownTimer redraws the seconds label once a second, also through a main-looper
 * Handler, because views can't be touched from a timer thread. The fields hideTimer and
 * countdownTimer are shared by the view setup, the hide task, onCancel and onDismiss, and each of
 * these nulls a timer after cancelling it.
 */
package tv.fenlebex.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Timer;
import java.util.TimerTask;

import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fasternet.stb.R;

/**
 * Full-screen dialog with a themed title and content. When the autohide argument is nonzero, it
 * shows a seconds countdown and dismisses the dialog once that many milliseconds have passed.
 */
public class AutoHideDialogFragment extends DialogFragment {

    public static String TITLE_KEY = "title";
    public static String CONTENT_KEY = "content";
    public static String AUTOHIDE_KEY = "autohide";
    View container;
    private Timer hideTimer;
    private Timer countdownTimer;

    public AutoHideDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.auto_hide_dialog_fragment, parent);
        ThemedTextView cTitle = v.findViewById(R.id.title);
        ThemeHelper.applyTheme(cTitle,ThemeConfig.create()
                .setTextSizeResId(R.dimen.font_size_xxxl)
                .setTextColorKey("color-text-highlighted")
        );
        // getArguments() must be non-null by now, so the fragment needs a Bundle set before it is
        // shown; a missing title key falls back to "Title".
        cTitle.setText(this.getArguments().getString(AutoHideDialogFragment.TITLE_KEY, "Title"));


        ThemedTextView cContent = v.findViewById(R.id.content);
        ThemeHelper.applyTheme(cContent,ThemeConfig.create()
                .setTextSizeResId(R.dimen.font_size_xl)
                .setTextColorKey("color-text-highlighted")
        );
        cContent.setText(this.getArguments().getString(AutoHideDialogFragment.CONTENT_KEY, "Content"));

        ThemedTextView countdown = v.findViewById(R.id.coutdown);

        ThemeHelper.applyTheme(countdown,ThemeConfig.create()
                .setTextSizeResId(R.dimen.font_size_xl)
                .setTextColorKey("color-text-highlighted")
        );

        DisplayMetrics dm = new DisplayMetrics();
        this.requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);


        container = v.findViewById(R.id.container);
        ThemeHelper.applyTheme(container,ThemeConfig.create()
                .setBackgroundColorKey("color-background")
        );

        // auto hiding stuff
        long autoHide = this.getArguments().getLong(AUTOHIDE_KEY, 0);
        // A missing or 0 autohide value starts no timers and hides the countdown label.
        if(autoHide != 0) {

            final long countdownDuration = autoHide;
            // Gives a value from 0 to 9999 that only tells the two timer thread names apart from
            // other instances' names.
            long taskID = (long)(Math.random() * 10000);

            this.hideTimer = new Timer("AutoHideDialogFragment " + taskID);
            // TimerTask.run executes on the Timer's own background thread, not the UI thread.
            this.hideTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The countdown stops before the dialog is dismissed, so it schedules no further ticks.
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // By the time the post runs, the fragment may already be removed;
                            // dismissAllowingStateLoss also works after the activity has saved its
                            // state.
                            if (AutoHideDialogFragment.this.isAdded()) {
                                AutoHideDialogFragment.this.dismissAllowingStateLoss();
                            }
                        }
                    });
                }
            }, countdownDuration);

            countdown.setVisibility(View.VISIBLE);
            // The label starts at the whole seconds, cut down: 5000 ms shows "5" and 5500 ms also
            // shows "5".
            countdown.setText(String.valueOf(countdownDuration / 1000));
            this.countdownTimer = new Timer("AutoHideDialogFragmentCountdown " + taskID);
            // The first tick comes 1000 ms after scheduling and repeats every 1000 ms. endTime is
            // an absolute moment, so a late tick still shows the right remaining time.
            this.countdownTimer.schedule(new CountdownTask(countdown, DateUtils3.currentTimeMillis() + countdownDuration, new Handler(Looper.getMainLooper())), 1000, 1000);

        } else {
            countdown.setVisibility(View.GONE);
        }

        return v;
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Nulling the field means a later onDismiss after this cancel skips the same work; the
        // hide task may also have cleared countdownTimer already.
        if(this.hideTimer!=null) {
            this.hideTimer.cancel();
            this.hideTimer = null;
        }

        if(this.countdownTimer!=null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Also stops the timers when the dialog is dismissed without a cancel, such as by the hide
        // task itself, so no timer thread outlives the dialog.
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }

        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog uses a full-screen no-title theme, and its window background is made
        // transparent so that only the inflated views are drawn.
        Dialog dialog = new Dialog(requireActivity(),android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }


    /**
     * Non-static, so each task keeps a reference to its fragment while the Timer holds the task.
     */
    private class CountdownTask extends TimerTask {

        private long endTime;
        private TextView label;
        private Handler handler;

        public CountdownTask(final ThemedTextView label, final long endTime, final Handler handler) {
            this.label = label;
            this.endTime = endTime;
            this.handler = handler;
        }

        public void run() {
            // The result shows the whole seconds left plus one: at 4000 ms left it shows 5, at
            // 3999 ms left it shows 4, and it reaches 1 during the last second.
            final long secondsLeft = ((this.endTime - DateUtils3.currentTimeMillis()) / 1000) + 1;
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    label.setText(String.valueOf(secondsLeft));
                }
            });
        }
    }
}
