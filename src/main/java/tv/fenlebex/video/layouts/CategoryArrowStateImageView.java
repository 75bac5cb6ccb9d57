/*
 * Gives the arrow icon a state list in which pressed, focused, selected and activated show the
 * selected arrow, and every other state shows a fallback chosen by DeviceUtils.isUnsupportedBuild.
 * Every constructor rebuilds the drawable and sets it after the superclass constructor has run,
 * replacing any image set earlier.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;

import tv.fenlebex.sharedviews.FlippableImageView;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

public class CategoryArrowStateImageView extends FlippableImageView {
    public CategoryArrowStateImageView(Context context) {
        super(context);
        initFlip();
    }

    public CategoryArrowStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFlip();
    }

    public CategoryArrowStateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFlip();
    }

    private void initFlip() {
        Drawable regular = ThemeHelper.getDrawable(R.drawable.cil_arrow_right, true);
        Drawable selected = ThemeHelper.getDrawable(R.drawable.cil_arrow_right_selected, true);
        Drawable stbSpecific = ThemeHelper.getDrawable(R.drawable.cil_arrow_right_stb_unselected, true);
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first entry that matches, so these specific states come
        // before the wildcard.
        drawable.addState(new int[]{android.R.attr.state_pressed}, selected);
        drawable.addState(new int[]{android.R.attr.state_focused}, selected);
        drawable.addState(new int[]{android.R.attr.state_selected}, selected);
        drawable.addState(new int[]{android.R.attr.state_activated}, selected);

        // The wildcard entry is added last and matches whatever state none of the earlier entries
        // did.
        if (DeviceUtils.isUnsupportedBuild()) {
            drawable.addState(StateSet.WILD_CARD, stbSpecific);
        } else {
            drawable.addState(StateSet.WILD_CARD, regular);
        }

        setImageDrawable(drawable);
    }
}
