/*
 * Reminder button of the channel info bar, switched between an enabled and a disabled look by
 * updateReminder. Icon sets come from a static registry keyed by the iconType attribute.
 * updateIcons builds the theme configs only when the type is found and both drawable ids are
 * non-zero. isEnabled is overridden to report whether the enabled look is on, which is tracked
 * apart from the View's own enabled flag.
 */
package tv.fenlebex.video.layouts.infobarbuttons;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.managers.content.api.epg.json.Reminder;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

public class ChannelInfoBarReminderIconLayout extends AbstractChannelInfoBarLayout {

    private ThemeConfig enabledState = null;
    private ThemeConfig disabledState = null;

    /**
     * Static registry shared by all instances; lookups are case-sensitive, so only the exact key
     * "reminder" finds a set.
     */
    private static HashMap<String, ReminderIconSet> icons = new HashMap<>();

    static {
        //registry
        icons.put("reminder", new ReminderIconSet(
                                R.drawable.icon_reminder_disabled,
                                R.drawable.icon_reminder_enabled));
    }

    public ChannelInfoBarReminderIconLayout(Context context) {
        super(context);
    }

    public ChannelInfoBarReminderIconLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    public ChannelInfoBarReminderIconLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    @Override
    protected void updateIcons() {
        ReminderIconSet set = null;
        if (StringUtils.isNotEmpty(type) && icons.containsKey(type))
            set = icons.get(type);
        else
            Logger.warn("ChannelInfoBarStatusLayout", "Invalid type: " + (StringUtils.isNotEmpty(type) ? type : "[null]"));

        if (set != null) {
            if (set.hasIcons()) {
                enabledState = ThemeConfig.create().setImageResId(set.enabledIcon);
                disabledState = ThemeConfig.create().setImageResId(set.disabledIcon);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        showDisabled();
    }

    public void showEnabled() {
        if (enabledState != null)
            ThemeHelper.applyTheme(icon, enabledState);
        // Set together with the icon so that isEnabled matches the visible look.
        reminderSet = true;

        setClickable(true);
    }

    private boolean reminderSet = false;

    public void showDisabled() {
        if (disabledState != null)
            ThemeHelper.applyTheme(icon, disabledState);
        setClickable(false);
        reminderSet = false;
    }

    /**
     * Reports reminderSet, not the View's enabled flag, so setEnabled calls do not change the
     * result.
     */
    @Override
    public boolean isEnabled() {
        return reminderSet;
    }

    public void updateReminder(final List<Reminder> reminders) {
        if (type.equals("reminder")) {
            // Example: a list holding one reminder shows the enabled look; an empty list shows the
            // disabled one.
            if (reminders.size() > 0) {
                showEnabled();
            } else {
                showDisabled();
            }
        }
    }

    private static class ReminderIconSet {

        public int disabledIcon;
        public int enabledIcon;

        public ReminderIconSet(int disabledResId, int enabledResId) {
            disabledIcon = disabledResId;
            enabledIcon = enabledResId;
        }

        /**
         * Resource id 0 is never a valid Android resource, so a zero in either slot leaves both
         * states null.
         */
        public boolean hasIcons() {
            return disabledIcon != 0 && enabledIcon != 0;
        }
    }
}
