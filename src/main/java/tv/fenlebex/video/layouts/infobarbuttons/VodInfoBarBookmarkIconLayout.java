/*
 * Bookmark button of an info bar with one fixed look: after inflation it shows the bookmark
 * drawable and is clickable. The attribute constructors still call readAttributes so the wave side
 * is known, while updateIcons has nothing to build.
 */
package tv.fenlebex.video.layouts.infobarbuttons;

import android.content.Context;
import android.util.AttributeSet;

import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

public class VodInfoBarBookmarkIconLayout extends AbstractChannelInfoBarLayout {

    public VodInfoBarBookmarkIconLayout(Context context) {
        super(context);
    }

    public VodInfoBarBookmarkIconLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    public VodInfoBarBookmarkIconLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Applied without a type check, so the iconType attribute has no effect on this look.
        ThemeHelper.applyTheme(icon, ThemeConfig.create().setImageResId(R.drawable.bookmark_icon));
        setClickable(true);
    }

    @Override
    protected void updateIcons() {
        //nothing to do
    }
}
