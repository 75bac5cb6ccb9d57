/*
 * Draws a round OK button: a RelativeLayout holding one centred, bold, all-caps text view whose
 * text comes from a text key. The button's background and the text colour both switch on focus,
 * and the text copies the layout's drawable state, so focusing the button changes both at once.
 * When focused it shows red text on a white oval; otherwise it shows white text on an oval of
 * OK_BACKGROUND_COLOR.
 */
package tv.fenlebex.sharedviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class OkButtonView extends RelativeLayout {

    private static final int OK_BACKGROUND_COLOR = Color.parseColor("#3E3D3D");

    public OkButtonView(Context context) {
        super(context);
        initViews(context);
    }

    public OkButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public OkButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        ThemedTextView okText = new ThemedTextView(context);
        okText.setGravity(Gravity.CENTER);

        LayoutParams okTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        okTextParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        okText.setLayoutParams(okTextParams);

        okText.setAllCaps(true);
        okText.setTypeface(okText.getTypeface(), Typeface.BOLD);

        ThemeHelper.applyTheme(okText, ThemeConfig.create().setTextFromKey(TextKey.BEETV_OK));

        // getDimensionPixelSize already returns pixels, so the size is given in COMPLEX_UNIT_PX to
        // avoid a second density scaling.
        okText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_size_l));

        // The text view is not focused itself; it takes its state from this layout, so the focused
        // colour applies whenever the button has focus.
        okText.setDuplicateParentStateEnabled(true);

        setStateableTextColor(okText);

        addView(okText);

        ShapeDrawable focusDrawable = new ShapeDrawable(new OvalShape());
        focusDrawable.getPaint().setColor(Color.WHITE);

        ShapeDrawable backgroundDrawable = new ShapeDrawable(new OvalShape());
        backgroundDrawable.getPaint().setColor(OK_BACKGROUND_COLOR);

        // The focused entry must come before WILD_CARD, because a StateListDrawable uses the first
        // matching entry and the wild card matches every state.
        StateListDrawable backgroundStates = new StateListDrawable();
        backgroundStates.addState(new int[]{android.R.attr.state_focused}, focusDrawable);
        backgroundStates.addState(StateSet.WILD_CARD, backgroundDrawable);

        ThemeHelper.setBackground(this, backgroundStates);
    }

    /**
     * States and colours pair by index: focused gives red, any other state gives white. The wild
     * card is last for the same first-match reason.
     */
    private static void setStateableTextColor(TextView okText) {
        int[][] states = new int[][] {

                new int[] { android.R.attr.state_focused, },
                StateSet.WILD_CARD
        };

        int[] colors = new int[] {
                Color.RED,
                Color.WHITE,
        };

        okText.setTextColor(new ColorStateList(states, colors));
    }
}
