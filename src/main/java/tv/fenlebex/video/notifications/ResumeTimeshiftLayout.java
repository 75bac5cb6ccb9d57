/*
 * Offers to resume a timeshifted program from a stored history entry as the lowest-priority
 * notification. showHistory stores the entry and asks the container for priority 3 with a 5-second
 * hide. show writes the localized label and program title and schedules its own 5-second hide, and
 * hide clears the entry so canFocus turns false until a new history arrives. applyTheme builds the
 * rounded background and the OK badge once, after inflation.
 */
package tv.fenlebex.video.notifications;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.TimeshiftHistory;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class ResumeTimeshiftLayout extends LinearLayout implements NotificationPanel {

  private static final String TAG = ResumeTimeshiftLayout.class.getSimpleName();

  private TextView resumeText;

  private TimeshiftHistory timeshiftHistory;
  private NotificationCallback callback;

  private View container;
  private View okImage;

  public ResumeTimeshiftLayout(Context context) {
    super(context);
  }

  public ResumeTimeshiftLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ResumeTimeshiftLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    container = findViewById(R.id.resume_timeshift_layout);
    resumeText = findViewById(R.id.resume_catchup_text);
    okImage = findViewById(R.id.resume_catchup_ok_image);

    applyTheme();
  }

  public void showHistory(TimeshiftHistory timeshiftHistory) {
    this.timeshiftHistory = timeshiftHistory;
    // The callback must be set first, which the container does in its onFinishInflate; 5 * 1000 is
    // in milliseconds.
    callback.showNotification(3, 5 * 1000);
  }

  private void applyTheme() {
    GradientDrawable box = new GradientDrawable();
    box.setColor(ThemeHelper.resolveColor("color-player"));

    // Halved as an int before becoming a float, so a 45 px item height gives 22.
    float radius = getResources().getDimensionPixelSize(R.dimen.instant_recording_item_height) / 2;

    if (DeviceUtils.isRtl()) {
      // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so RTL
      // rounds the right-hand corners and LTR the left-hand ones.
      box.setCornerRadii(new float[] {
          0, 0,
          radius, radius,
          radius, radius,
          0, 0 });
    } else {
      box.setCornerRadii(new float[] {
          radius, radius,
          0, 0,
          0, 0,
          radius, radius });
    }

    // The same box for focused, pressed, selected and the wild-card fallback, so the background
    // does not change with state.
    StateListDrawable stateDrawable = new StateListDrawable();
    stateDrawable.addState(new int[] { android.R.attr.state_focused }, box);
    stateDrawable.addState(new int[] { android.R.attr.state_pressed }, box);
    stateDrawable.addState(new int[] { android.R.attr.state_selected }, box);
    stateDrawable.addState(StateSet.WILD_CARD, box);

    ThemeHelper.setBackground(container, stateDrawable);

    // The OK badge with its translucent circle appears only on these builds; elsewhere it is GONE
    // and takes no space.
    if (DeviceUtils.isUnsupportedBuild()) {
      ThemeHelper.applyTheme(okImage, ThemeConfig.create().setImageResId(R.drawable.video_ok_icon));
      ShapeDrawable circle = new ShapeDrawable(new OvalShape());
      circle.getPaint().setColor(ThemeHelper.resolveColor("color-background-transparent-light"));
      ThemeHelper.setBackground(okImage, circle);
    } else {
      okImage.setVisibility(GONE);
    }
  }

  @Override
  public void setNotificationCallback(NotificationCallback callback) {
    this.callback = callback;
  }

  @Override
  public boolean canFocus() {
    // True only while a history entry is held; hide clears it.
    return timeshiftHistory != null;
  }

  @Override
  public boolean isShowing() {
    return container.getVisibility() == VISIBLE;
  }

  @Override
  public void show() {
    // A null history only logs and leaves visibility unchanged.
    if (timeshiftHistory == null) {
      Logger.debug(TAG, "Not displaying notification because it is null");
      return;
    }

    String resumeLabel = LocalizationManager.getInstance().get(TextKey.BEETV_RESUME, String.class);
    // Label and program title go on two lines.
    resumeText.setText(resumeLabel + "\n" + timeshiftHistory.getProgramTitle());
    setVisibility(VISIBLE);
    // Separate from any timed hide the container posts through hideAfter; either one hides the
    // panel and calls onHidden.
    postDelayed(new Runnable() {
      @Override
      public void run() {
        hide();
        callback.onHidden();
      }
    }, 5 * 1000);
  }

  @Override
  public void hide() {
    setVisibility(INVISIBLE);
    // Clearing here makes canFocus false, so showFirstReady will not pick this panel again once it
    // has hidden.
    timeshiftHistory = null;
  }

  /**
   * Nothing is removed here, so the self-hide posted by show() stays queued.
   */
  @Override
  public void cancelPending() {

  }

  public TimeshiftHistory getTimeshiftHistory() {
    // Null once the panel has been hidden.
    return timeshiftHistory;
  }

  @Override
  public View getView() {
    return this;
  }

}
