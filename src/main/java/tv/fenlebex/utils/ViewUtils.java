package tv.fenlebex.utils;

import android.view.View;

/**
 * Small helpers on views.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Draws the view mirrored around its vertical axis.
     */
    public static void mirrorHorizontally(View view) {
        view.setScaleX(-view.getScaleX());
    }

    /**
     * Down from the view goes to the view with this id.
     */
    public static void linkFocus(View view, int nextFocusDownId) {
        view.setNextFocusDownId(nextFocusDownId);
    }

    /**
     * Right from the view goes to the view with this id.
     */
    public static void setNextFocus(View view, int nextFocusRightId) {
        view.setNextFocusRightId(nextFocusRightId);
    }

    /**
     * Shows the view; right from it goes to the view with this id.
     */
    public static void showViewWithId(View view, int nextFocusRightId) {
        view.setVisibility(View.VISIBLE);
        view.setNextFocusRightId(nextFocusRightId);
    }

    /**
     * Right from the view goes to the view with this id.
     */
    public static void applyLayoutId(View view, int nextFocusRightId) {
        view.setNextFocusRightId(nextFocusRightId);
    }

    public static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    public static void disableFocus(View view) {
        view.setFocusable(false);
    }

    /**
     * An icon that acts as a button: it takes focus and clicks.
     */
    public static void applyButtonStyle(View view) {
        view.setFocusable(true);
        view.setClickable(true);
    }

    /**
     * The back icon acts as a button too.
     */
    public static void applyBackButtonStyle(View view) {
        applyButtonStyle(view);
    }

    /**
     * Children are drawn only inside the group and its padding.
     */
    public static void applyClipping(android.view.ViewGroup group) {
        group.setClipChildren(true);
        group.setClipToPadding(true);
    }

    public static void setLeftMargin(android.view.ViewGroup.MarginLayoutParams params, int margin) {
        params.leftMargin = margin;
    }

    public static void setRightMargin(android.view.ViewGroup.MarginLayoutParams params, int margin) {
        params.rightMargin = margin;
    }
    /**
     * Gives a setting's control the theme's text colour; for a group, each of its text children.
     * A check box also shows the theme's focus background while it has the focus.
     */
    public static void applyStyle(View view) {
        if (view instanceof android.widget.TextView) {
            tv.fenlebex.utils.ThemeHelpers.ThemeHelper.applyTheme(view,
                    tv.fenlebex.utils.ThemeHelpers.ThemeConfig.create().setTextColorKey("color-text"));
            if (view instanceof android.widget.CheckBox) {
                setFocusStyle(view);
            }
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyStyle(group.getChildAt(i));
            }
        }
    }

    /**
     * The view shows the theme's focus background while it has the focus.
     */
    public static void setFocusStyle(View view) {
        android.graphics.drawable.StateListDrawable background = new android.graphics.drawable.StateListDrawable();
        background.addState(new int[] {android.R.attr.state_focused}, new android.graphics.drawable.ColorDrawable(
                tv.fenlebex.utils.ThemeHelpers.ThemeHelper.resolveColor("color-focus-background")));
        background.addState(android.util.StateSet.WILD_CARD, new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        view.setBackground(background);
        view.setFocusable(true);
    }

    /**
     * Tints a text field's background with the theme's focus background while it has the focus,
     * and with the separator colour otherwise.
     */
    public static void setFieldTint(View field) {
        field.setBackgroundTintList(new android.content.res.ColorStateList(
                new int[][] {{android.R.attr.state_focused}, android.util.StateSet.WILD_CARD},
                new int[] {tv.fenlebex.utils.ThemeHelpers.ThemeHelper.resolveColor("color-focus-background"),
                        tv.fenlebex.utils.ThemeHelpers.ThemeHelper.resolveColor("color-separator")}));
    }

    /**
     * One line of text, cut with an ellipsis at the end.
     */
    public static void setTextStyle(android.widget.TextView view) {
        view.setSingleLine(true);
        view.setEllipsize(android.text.TextUtils.TruncateAt.END);
    }

    /**
     * A separator line never takes the focus.
     */
    public static void styleSeparator(View separator) {
        separator.setFocusable(false);
    }

    public static void prepareSeparator(View separator) {
        styleSeparator(separator);
    }

    public static void setLeftPadding(View view, int padding) {
        view.setPadding(padding, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    /**
     * Lays the view out right to left when the app's language is written so.
     */
    public static void applyLayoutDirection(View view) {
        view.setLayoutDirection(DeviceUtils.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    /**
     * In a RelativeLayout, places the view before (start of) the view with the given id.
     */
    public static void alignRelativeTo(View view, int anchorId) {
        if (view != null && view.getLayoutParams() instanceof android.widget.RelativeLayout.LayoutParams) {
            ((android.widget.RelativeLayout.LayoutParams) view.getLayoutParams()).addRule(android.widget.RelativeLayout.START_OF, anchorId);
        }
    }
}
