/*
 * Subtitles button of the channel info bar with two looks. updateIcons builds enabled and disabled
 * theme configs only for the iconType "subtitles", in any case. onFinishInflate starts the button
 * disabled, and callers then switch it with showEnabled and showDisabled. Each of those sets the
 * icon, clickability and the View's enabled flag together.
 */
package tv.fenlebex.video.layouts.infobarbuttons;

import android.content.Context;
import android.util.AttributeSet;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

/**
 * This class takes care of rendering proper subtitle button in channel
 * info bar and switches it between its enabled and disabled state.
 *
 */
public class InfoBarSubtitlesIconLayout extends AbstractChannelInfoBarLayout {

    private ThemeConfig enabledState = null;
    private ThemeConfig disabledState = null;

    private static SubtitleIconSet icons = new SubtitleIconSet(
            R.drawable.subtitles_icon,
            R.drawable.subtitles_icon_enabled);

    public InfoBarSubtitlesIconLayout(Context context) {
        super(context);
    }

    public InfoBarSubtitlesIconLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    public InfoBarSubtitlesIconLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    @Override
    protected void updateIcons() {
        SubtitleIconSet set = null;
        // Any other type leaves both states null, and the show methods then change only the two
        // flags.
        if (StringUtils.isNotEmpty(type) && type.equalsIgnoreCase("subtitles"))
            set = icons;
        else
            Logger.warn("ChannelInfoBarStatusLayout", "Invalid type: " + (StringUtils.isNotEmpty(type) ? type : "[null]"));

        if (set != null) {
            enabledState = ThemeConfig.create().setImageResId(set.enabledIcon);
            disabledState = ThemeConfig.create().setImageResId(set.disabledIcon);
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

        setClickable(true);
        // Enabled moves with clickable, so isEnabled reflects the visible look.
        setEnabled(true);
    }

    public void showDisabled() {
        if (disabledState != null)
            ThemeHelper.applyTheme(icon, disabledState);

        setClickable(false);
        setEnabled(false);
    }

    private static class SubtitleIconSet {

        public int disabledIcon;
        public int enabledIcon;

        /**
         * Takes the disabled id first and the enabled id second, matching the static instance
         * above.
         */
        public SubtitleIconSet(int disabledResId, int enabledResId) {
            disabledIcon = disabledResId;
            enabledIcon = enabledResId;
        }
    }
}
