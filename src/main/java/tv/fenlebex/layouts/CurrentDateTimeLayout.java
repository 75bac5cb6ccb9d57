/*
 * Shows today's date and the current hour and minute in three child text views, all styled with
 * the theme's text color. The views are looked up and filled once inflation finishes. From then
 * on, a self-reposting task redraws them every 30 seconds while the window is visible. A
 * language-change event from the event bus, subscribed only while the view is attached, redraws
 * them at once in the new language.
 */
package tv.fenlebex.layouts;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

/**
 * Custom layout with text fields with current date and time.
 * Given layout can be used whenever current date should be displayed.
 * Class refreshes the date and time every 30 seconds while visible.
 *
 * @see LinearLayout
 */
public class CurrentDateTimeLayout extends LinearLayout implements EventListener {
    private TextView dateView;
    private TextView hourView;
    private TextView minuteView;
    /**
     * Built with no looper argument, so it posts to the thread that constructs the view;
     * refreshTask and removeCallbacks must use this same instance.
     */
    private Handler handler = new Handler();
    Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            updateTexts();
            // Re-posts itself after 30 * 1000 = 30000 ms, forming a chain that only
            // removeCallbacks in onWindowVisibilityChanged ends.
            handler.postDelayed(refreshTask, 30 * 1000l);
        }

    };

    public CurrentDateTimeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CurrentDateTimeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CurrentDateTimeLayout(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        dateView = findViewById(R.id.date);
        hourView = findViewById(R.id.time_hour);
        // These ids must exist among the inflated children, because updateTexts relies on all
        // three fields being set here.
        minuteView = findViewById(R.id.time_minute);

        // The separator gets the text color as its background so it matches the text around it.
        ThemeHelper.applyThemeToChild(this, R.id.separator, ThemeConfig.create().setBackgroundColorKey("color-text"));

        ThemeConfig config = ThemeConfig.create().setTextColorKey("color-text");

        ThemeHelper.applyTheme(dateView, config);
        ThemeHelper.applyTheme(hourView, config);
        ThemeHelper.applyTheme(minuteView, config);

        updateTexts();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            // Runs once immediately, which also posts the next refresh, so the clock is current as
            // soon as it becomes visible.
            refreshTask.run();
        } else {
            // Stops the chain while hidden so no updates run off screen.
            this.handler.removeCallbacks(refreshTask);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Subscribing on attach and leaving on detach keeps the bus from calling a view that is no
        // longer in a window.
        EventBus.getInstance().register(this, true, new ManagerEvent[]{ManagerEvent.USER_LANGUAGE_CHANGED});
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getInstance().unregister(this, ManagerEvent.USER_LANGUAGE_CHANGED);
    }

    private void updateTexts() {
        dateView.setText(LocalizationManager.getInstance().formatRelativeDate(DateUtils3.today(), false));
        hourView.setText(LocalizationManager.getInstance().formatHour(org.joda.time.LocalTime.fromDateFields(DateUtils3.now())));
        minuteView.setText(LocalizationManager.getInstance().formatTime(org.joda.time.LocalTime.fromDateFields(DateUtils3.now()), true));
    }

    @Override
    public void onEventReceived(ManagerEvent event, Event eventObject) {
        if (event == ManagerEvent.USER_LANGUAGE_CHANGED) {
            Logger.debug("CurrentDateTimeLayout", "Received user_language_changed, force refresh date and time layout now!");
            updateTexts();
        }
    }

}
