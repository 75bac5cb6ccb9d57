/*
 * Shows centered platform toasts with plain text, and custom overlay toasts built from a shared
 * success layout. The two overlay methods differ only in the icon. Each inflates the layout with
 * the activity's toast root as container, sets the message, and themes the icon and text. It then
 * gives the layout a rounded opaque background and shows it as a long toast through the
 * application context.
 */
package tv.fenlebex.utils.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

/**
 * Helpers class used to generate popups notifications.
 */
public class ToastHelper {

    /**
     * Shows a toast
     * @param context         application context
     * @param text            message to display
     */
    public static void showToast(Context context, String text) {
        // Defaults to Toast.LENGTH_LONG.
        showToast(context, text, Toast.LENGTH_LONG);
    }

    /**
     * Shows a toast
     * @param context         application context
     * @param text            message to display
     * @param length          Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static void showToast(Context context, String text, int length) {
        Toast toast = Toast.makeText(context, text, length);

        // Gravity CENTER with zero offsets places the toast in the middle of the screen.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Shows overlay notification with a saved icon
     * @param activity reference to application activity
     * @param text show message inside notification
     */
    public static void showSuccessToast(Activity activity, String text) {

        // If the activity has no view with this id, the container is null and the layout is
        // inflated without a parent.
        View root = activity.findViewById(R.id.toast_layout_root);

        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup container = (ViewGroup) root;
        final View toastLayout = inflater.inflate(R.layout.partial_layout_success_view, container);
        toastLayout.setVisibility(View.VISIBLE);
        TextView textView = toastLayout.findViewById(R.id.action_overlay_text);
        textView.setText(text);

        Resources resources = activity.getResources();
        // Corner radius in pixels, converted by getDimensionPixelSize from the dimension resource.
        int radius = resources.getDimensionPixelSize(R.dimen.full_screen_progress_overlay_corner_radius);

        GradientDrawable shape =  new GradientDrawable();

        // OR-ing with 0xFF000000 forces full opacity, so a theme color 0x40112233 becomes
        // 0xFF112233.
        shape.setColor((0xFF000000 | ThemeHelper.resolveColor("color-player")));
        // The eight floats are x and y radii for the four corners, all equal here.
        shape.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        ThemeHelper.applyThemeToChild(toastLayout, R.id.action_icon, ThemeConfig.create().setImageResId(R.drawable.icon_saved));
        // Text color comes from the theme key color-text and size from the font_size_l dimension.
        ThemeHelper.applyTheme(textView, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.setBackground(toastLayout, shape);

        // A custom-view toast: the layout becomes its view, vertically centered and shown for the
        // long duration.
        Toast toast = new Toast(activity.getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastLayout);
        toast.show();
    }

    /**
     * Shows overlay notification with a close icon
     * @param activity reference to application activity
     * @param text show message inside notification
     */
    public static void showCloseToast(Activity activity, String text) {

        View root = activity.findViewById(R.id.toast_layout_root);

        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup container = (ViewGroup) root;
        final View toastLayout = inflater.inflate(R.layout.partial_layout_success_view, container);
        toastLayout.setVisibility(View.VISIBLE);
        TextView textView = toastLayout.findViewById(R.id.action_overlay_text);
        textView.setText(text);

        Resources resources = activity.getResources();
        int radius = resources.getDimensionPixelSize(R.dimen.full_screen_progress_overlay_corner_radius);

        GradientDrawable shape =  new GradientDrawable();

        shape.setColor((0xFF000000 | ThemeHelper.resolveColor("color-player")));
        shape.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        // Only the drawable differs from showSuccessToast: close_icon instead of icon_saved.
        ThemeHelper.applyThemeToChild(toastLayout, R.id.action_icon, ThemeConfig.create().setImageResId(R.drawable.close_icon));
        ThemeHelper.applyTheme(textView, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.setBackground(toastLayout, shape);

        Toast toast = new Toast(activity.getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastLayout);
        toast.show();
    }
}
