/*
 * Shows a reminder for the program coming up on the current channel, at the user's lead time
 * before it starts. showForChannel reads the profile settings and fetches the next program in the
 * background. showForChannelId then fetches the latest program for that channel and, depending on
 * where now falls against the reminder moment and the start, schedules the reminder, reloads at
 * once, or retries just after the start. When the reminder fires it asks the container callback to
 * show priority 1, and show() hides the panel after the configured seconds and reports back
 * through onHidden.
 */
package tv.fenlebex.video.notifications;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class NextProgramNotificationLayout extends LinearLayout implements NotificationPanel {

  private ImageView image;
  private TextView title;
  /**
   * Built with the no-argument constructor, so it posts to the looper of the thread that creates
   * the view; every reminder and retry goes through it, which lets cancelPending drop them all at
   * once.
   */
  private Handler handler;
  private boolean reminderEnabled;

  /**
   * The profile value multiplied by 60; stays 0 until a logged-in profile has been read.
   */
  private int reminderLeadSeconds;
  private int autoHideSec;
  private NotificationCallback notificationCallback;

  public NextProgramNotificationLayout(Context context) {
    super(context);
    handler = new Handler();
  }

  public NextProgramNotificationLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    handler = new Handler();
  }

  public NextProgramNotificationLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    handler = new Handler();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    loadUserSettings();

    // Seconds the panel stays visible after show(), turned into milliseconds there.
    autoHideSec = ConfigurationManagerImpl.getInstance().get("local.NEXT_PROGRAM_REMINDER_AUTO_HIDE_SEC", Integer.class);

    image = findViewById(R.id.next_program_notification_image);
    title = findViewById(R.id.next_program_notification_title);

    ThemeHelper.applyTheme(title, ThemeConfig.create().setTextColorKey("color-text"));
    ThemeHelper.applyTheme(this, ThemeConfig.create().setBackgroundColorKey("color-player"));
  }

  private void setData(Program nextProgram) {
    String nextString = LocalizationManager.getInstance().get(TextKey.BEETV_REMINDERS_NEXT_PROGRAM, String.class);
    // The localized prefix and the title returned by ParentalControl.maskTitle are joined with " |
    // ".
    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(nextString + " | " + ParentalControl.maskTitle(nextProgram.getTitle(), nextProgram, nextProgram.getChannelId()));
    // Only the prefix characters, from 0 to its length, are made bold.
    spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, nextString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    title.setText(spannableStringBuilder);

    nextProgram.loadImage(image, new ImageCallback() {
      @Override
      public void onLoaded(BitmapDrawable bitmap) {
        image.setImageDrawable(bitmap);
      }

      // This overload applies centre-crop scaling and does nothing for a null view.
      @Override
      public void onLoaded(BitmapDrawable bitmapDrawable, ImageView imageView) {
        if (imageView != null) {
          imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
          imageView.setImageDrawable(bitmapDrawable);
        }
      }
    });
  }

  private void loadUserSettings() {
    try {
      // Read again on each showForChannel so changed settings apply; with no logged-in user the
      // exception is logged and earlier values stay, so a panel that has never read a profile
      // keeps reminders disabled.
      UserProfile profile = UserManager.getInstance().getLoggedInUser();

      reminderLeadSeconds = profile.getAutoReminderTime() * 60;
      reminderEnabled = profile.isEnabled();
    } catch (NoUserLoggedInException exception) {
      Logger.error("NextProgramNotificationLayout", exception);
    }
  }

  public void showForChannel(final UserChannel channel) {
    loadUserSettings();

    if (!reminderEnabled) {
      return;
    }

    final String channelId = channel.getChannelId();
    new BackgroundTask<>(new Task() {
      @Override
      public Object run() throws Exception {
        return loadNextProgram();
      }

      public Program loadNextProgram() throws Exception {
        return EpgManager.getInstance().getNextProgram(channelId);
      }
    }, new RestCallback() {
      @Override
      public void onSuccess(Object data) {
        onProgramLoaded((Program) data);
      }

      public void onProgramLoaded(Program next) {
        // A null next program schedules nothing.
        if (next != null) {
          showForChannelId(next.getChannelId());
        }
      }
    }).execute();
  }

  private void showForChannelId(final String channelId) {
    new BackgroundTask<>(new Task() {
      @Override
      public Object run() throws Exception {
        return loadLatestProgram();
      }

      public Program loadLatestProgram() throws Exception {
        return EpgManager.getInstance().getLatestProgram(channelId);
      }
    }, new RestCallback() {
      @Override
      public void onSuccess(Object data) {
        onProgramLoaded((Program) data);
      }

      public void onProgramLoaded(final Program program) {
        // diff is now minus the reminder moment (start minus lead). Example: a lead of 300 s and a
        // start 10 minutes away give diff = -600000 + 300000 = -300000, so the first branch waits
        // 300000 ms and fires 5 minutes before the start.
        long diff = DateUtils3.currentTimeMillis() - (program.getStartMillis() - reminderLeadSeconds * 1000);
        if (diff < 0) {
          setData(program);
          // Drops earlier reminders and retries so only one schedule stays active.
          cancelPending();
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              // Locked content skips the notification, but the reload below still runs so the
              // following program gets scheduled.
              if(!ParentalControl.isContentLocked(program, program.getChannelId())){
                notificationCallback.showNotification(1, 0);
              }
              showForChannelId(program.getChannelId());
            }
          }, Math.abs(diff));
        } else if (program.getStartMillis() - DateUtils3.currentTimeMillis() < 0) {
          // The reminder moment has passed and the program has already started, so the latest
          // program is fetched again at once.
          showForChannelId(program.getChannelId());
        } else {
          // Inside the lead window before the start, this works out to start minus now plus 1000.
          // Example: a lead of 300 s and a start 120 s away give diff = 180000 and retry = 300000
          // - 180000 + 1000 = 121000 ms, one second after the start.
          final long retry = (reminderLeadSeconds * 1000) - Math.abs(diff) + 1000;
          cancelPending();
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              showForChannelId(program.getChannelId());
            }
          }, retry);
        }
      }
    }).execute();
  }

  @Override
  public void cancelPending() {
    // A null token removes every callback and message on this handler; the auto-hide from show()
    // is posted on the view, so it is not removed here.
    handler.removeCallbacksAndMessages(null);
  }

  @Override
  public void setNotificationCallback(NotificationCallback callback) {
    this.notificationCallback = callback;
  }

  @Override
  public boolean isShowing() {
    return getVisibility() == VISIBLE;
  }

  @Override
  public void show() {
    setVisibility(VISIBLE);
    // After autoHideSec seconds the panel hides and calls onHidden so the container can show
    // another ready panel.
    postDelayed(new Runnable() {
      @Override
      public void run() {
        hide();
        notificationCallback.onHidden();
      }
    }, autoHideSec * 1000);
  }

  @Override
  public void hide() {
    setVisibility(INVISIBLE);
  }

  @Override
  public View getView() {
    return this;
  }

  @Override
  public boolean canFocus() {
    // Always false, so the container's showFirstReady never picks this panel; it appears only
    // through showNotification.
    return false;
  }
}
