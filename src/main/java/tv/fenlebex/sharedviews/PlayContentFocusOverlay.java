/*
 * The play-content focus overlay: an ImageView whose image is a themed nine-patch frame in the
 * pressed, focused, selected and activated states and transparent in any other. All three
 * constructors end in setupOverlay, which installs the state list and the sizing.
 */
package tv.fenlebex.sharedviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

public class PlayContentFocusOverlay extends ImageView {
    public PlayContentFocusOverlay(Context context) {
        super(context);
        setupOverlay();
    }

    public PlayContentFocusOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupOverlay();
    }

    public PlayContentFocusOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupOverlay();
    }

    private void setupOverlay() {
        Drawable focusedBackground = ThemeHelper.getDrawable(R.drawable.play_content_focus_overlay_9_patch, true);
        // A transparent colour keeps the overlay invisible when none of the states below apply.
        ColorDrawable emptyBackground = new ColorDrawable(Color.TRANSPARENT);
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Entries are matched in order and the first match wins; the wild-card entry matches every
        // state, so adding it earlier would hide the frame.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, focusedBackground);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, focusedBackground);
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, focusedBackground);
        stateListDrawable.addState(new int[]{android.R.attr.state_activated}, focusedBackground);

        stateListDrawable.addState(StateSet.WILD_CARD, emptyBackground);

        setImageDrawable(stateListDrawable);
        // FIT_XY stretches the frame to the view's full bounds, and the nine-patch stretches only
        // its inner area, leaving its edges undistorted.
        setScaleType(ScaleType.FIT_XY);
        // These params apply when the view is added without params of its own; a parent that
        // passes params, as layout inflation does, replaces them.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Copying the parent's state lets the overlay react to the item it sits on rather than
        // needing focus itself.
        setDuplicateParentStateEnabled(true);
    }
}
