/*
 * Stacks the notification panels and decides which one is shown, using a priority map where a
 * lower key wins. Each panel gets this container as its callback. Panels ask to be shown through
 * showNotification, and when one hides, onHidden picks the first panel whose canFocus is true
 * unless a panel with a lower key is already visible. Showing a panel hides every panel with a
 * higher key. pause and resume toggle the active flag that gates that automatic pick, and the
 * container handler holds the timed hides it posts.
 */
package tv.fenlebex.video.notifications;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.TreeMap;

import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.utils.DeviceUtils;
import tv.fasternet.stb.R;

public class NotificationsContainerLayout extends FrameLayout implements NotificationCallback {

  private NextProgramNotificationLayout nextProgramLayout;
  private LiveRecordingsLayout liveRecordingsLayout;
  private CustomReminderNotificationLayout customReminderLayout;
  private ResumeTimeshiftLayout resumeTimeshiftLayout;
  private Handler handler;

  /**
   * Keys must stay contiguous from 0 to 3, because the loops call get(i) for every integer in the
   * range and a gap would return null.
   */
  private TreeMap<Integer, NotificationPanel> notificationsByPriority;

  /**
   * While false, showFirstReady does nothing, so a panel that hides during a pause brings up no
   * other panel.
   */
  private boolean active;

  public NotificationsContainerLayout(Context context) {
    super(context);
    construct();
  }

  public NotificationsContainerLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    construct();
  }

  public NotificationsContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    construct();
  }

  private void construct() {
    active = true;
    handler = new Handler();
    notificationsByPriority = new TreeMap<>();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    liveRecordingsLayout = findViewById(R.id.live_recordings_layout);
    nextProgramLayout = findViewById(R.id.next_program_notification_layout);
    customReminderLayout = findViewById(R.id.custom_notification_layout);
    resumeTimeshiftLayout = findViewById(R.id.resume_timeshift_layout);
    // Rebuilt here with the inflated panels, replacing the empty map from construct.
    notificationsByPriority = new TreeMap<>();

    // Lower keys take precedence over higher ones.
    notificationsByPriority.put(0, customReminderLayout);
    notificationsByPriority.put(1, nextProgramLayout);
    notificationsByPriority.put(2, liveRecordingsLayout);
    notificationsByPriority.put(3, resumeTimeshiftLayout);

    // Must happen before any panel calls showNotification or onHidden.
    for (NotificationPanel panel : notificationsByPriority.values()) {
      panel.setNotificationCallback(this);
    }
  }

  public void resume() {
    active = true;
    // Drops timed hides still pending from before the pause.
    handler.removeCallbacksAndMessages(null);
    showFirstReady();
  }

  private void showFirstReady() {
    if (!active) {
      return;
    }

    int index = -1;
    // Takes the lowest key whose panel can focus; the next-program panel always reports false, so
    // it is skipped here.
    for (int i = notificationsByPriority.firstKey(); i <= notificationsByPriority.lastKey(); i++) {
      if (notificationsByPriority.get(i).canFocus()) {
        index = i;
        break;
      }
    }

    if (index != -1 && !hasVisibleBefore(index)) {
      showAt(index);
    }
  }

  public void pause() {
    active = false;
    // Hidden panels come back on resume only if canFocus still holds; ResumeTimeshiftLayout clears
    // its history in hide, so it does not.
    for (NotificationPanel panel : notificationsByPriority.values()) {
      panel.hide();
    }
  }

  /**
   * The panels show and hide together with the info bar.
   */
  public void show() {
    setVisibility(VISIBLE);
  }

  public void hide() {
    setVisibility(INVISIBLE);
  }

  public void showNextProgram(UserChannel channel) {
    nextProgramLayout.showForChannel(channel);
  }

  public void dismissCustomReminder() {
    customReminderLayout.subscribeEvents();
  }

  public void showCustomReminder() {
    // Shown at priority 0 with no timed hide, then the panel is suspended.
    showNotification(0, 0);
    customReminderLayout.suspend();
  }

  public void hideCustomReminder() {
    customReminderLayout.resume();
  }

  public void clearScheduled() {
    for (NotificationPanel panel : notificationsByPriority.values()) {
      panel.cancelPending();
    }
    // The container's own timed hides are cleared after each panel's pending work.
    handler.removeCallbacksAndMessages(null);
  }

  public boolean focusFirstVisible(CustomReminderNotificationLayout.FocusLostListener focusLostListener) {
    // Checks the custom reminder, live recordings and resume timeshift in that order; returns
    // false on other builds or when none can focus and is showing.
    if (DeviceUtils.isUnsupportedBuild()) {
      if (customReminderLayout.canFocus() && customReminderLayout.isShowing()) {
        customReminderLayout.setFocusLostListener(focusLostListener);
        customReminderLayout.getView().requestFocus();
        // Removing the container's callbacks keeps a timed hide from closing the reminder while it
        // has focus.
        handler.removeCallbacksAndMessages(null);
        return true;
      }

      if (liveRecordingsLayout.canFocus() && liveRecordingsLayout.isShowing()) {
        liveRecordingsLayout.getView().requestFocus();
        return true;
      }

      if (resumeTimeshiftLayout.canFocus() && resumeTimeshiftLayout.isShowing()) {
        resumeTimeshiftLayout.getView().requestFocus();
        return true;
      }
    }
    return false;
  }

  public boolean isCustomReminderActive() {
    return customReminderLayout.canFocus() && customReminderLayout.isShowing();
  }

  public boolean isCustomReminderVisible() {
    return customReminderLayout.isShowing();
  }

  @Override
  public void showNotification(int priority, int hideAfter) {
    // Priority 0 always passes, since hasVisibleBefore then checks no keys.
    if (!hasVisibleBefore(priority)) {
      final NotificationPanel panel = showAt(priority);
      // The focus request and the timed hide are set up only when the panel still reports not
      // showing after showAt.
      if (!panel.isShowing()) {
        if (priority == 0 && DeviceUtils.isUnsupportedBuild()) {
          // Posted so focus is requested on a later pass of the looper, after the current call
          // returns.
          new Handler().post(new Runnable() {
            @Override
            public void run() {
              panel.getView().requestFocus();
            }
          });
        }
        // hideAfter is in milliseconds; 0 leaves the panel up until it hides itself.
        // ResumeTimeshiftLayout passes 5000.
        if (hideAfter > 0) {
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              panel.hide();
              // Lets the next ready panel take the slot.
              onHidden();
            }
          }, hideAfter);
        }
      }
    }
  }

  private boolean hasVisibleBefore(int priority) {
    for (int i = 0; i < priority; i++) {
      NotificationPanel panel = notificationsByPriority.get(i);
      if (panel.isShowing()) {
        return true;
      }
    }
    return false;
  }

  private NotificationPanel showAt(int priority) {
    // Hides every panel with a higher key, so after this only the target and lower keys can be
    // visible.
    for (int i = priority + 1; i <= notificationsByPriority.lastKey(); i++) {
      NotificationPanel panel = notificationsByPriority.get(i);
      if (panel.isShowing()) {
        panel.hide();
      }
    }

    NotificationPanel panel = notificationsByPriority.get(priority);
    if (!panel.isShowing()) {
      panel.show();
    }

    return panel;
  }

  @Override
  public void onHidden() {
    showFirstReady();
  }

  public void refreshLiveRecordings() {
    liveRecordingsLayout.loadRecordings();
  }

  public boolean isAnyVisible() {
    // Reads each panel view's own visibility rather than calling isShowing.
    return nextProgramLayout.getVisibility() == VISIBLE
        || liveRecordingsLayout.getVisibility() == VISIBLE
        || customReminderLayout.getVisibility() == VISIBLE
        || resumeTimeshiftLayout.getVisibility() == VISIBLE;
  }

}
