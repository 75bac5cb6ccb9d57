/*
 * Inflates one subscription grid cell, computes its pixel sizes from the available width and
 * column count, and themes it. computeSize gives a square cell with a poster 80% of its height,
 * and the image and focus overlay get that same poster size and are centred. The title, separator
 * and an "active" ribbon label are themed, and the label's text is set once from localization. A
 * holder with the child views is stored as the view's tag for later lookup with getTag().
 */
package tv.fenlebex.sharedviews;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.subscription.api.model.Subscription2;
import tv.fenlebex.mycontent.views.WaveRibbonDrawable;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.fasternet.stb.R;

public class SubscriptionGridItems {

    /**
     * Only the view fields are filled here; subscription is left null by createView.
     */
    public static class SubscriptionGridHolder {
        public PosterImageView image;
        public DisplayContentOptionsFocusOverlay focusOverlay;
        public TextView title;
        public ThemedTextView activeText;
        public Subscription2 subscription;
    }

    /**
     * Creates a subscription grid view item
     * @param context Context in which the view is created
     * @param parent Parent view group
     * @param width Total available width
     * @param columnCount Columns which is used
     * @return Created item view
     */
    public static View createView(Context context,
                                  final ViewGroup parent,
                                  final int width,
                                  final int columnCount) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_subscriptions_grid_item, parent, false);
        final SubscriptionGridHolder holder = new SubscriptionGridHolder();
        // Sizes are computed before the lookups, since the layout params of the cell, image and
        // overlay below all read from them.
        final GridSize size = computeSize(context, width, columnCount);

        holder.image = view.findViewById(R.id.subscription_grid_image);
        holder.focusOverlay = view.findViewById(R.id.subscription_grid_focus_overlay);
        holder.title = view.findViewById(R.id.subscription_grid_title);
        holder.activeText = view.findViewById(R.id.subscription_active_text);
        ThemeHelper.applyTheme(holder.title, ThemeConfig.create()
                .setTextColorKey("color-text")
                .setTextSizeResId(R.dimen.font_size_m));

        // Set sizes
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The parent passed to inflate supplies these layout params; with a null parent they would
        // be null.
        layoutParams.width = size.width;
        layoutParams.height = size.height;
        view.setLayoutParams(layoutParams);

        // Set image sizes
        RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
        // The cast requires the image's parent in the layout to be a RelativeLayout. The image and
        // overlay get identical sizes so the overlay exactly covers the poster.
        imageLayoutParams.width = size.imageWidth;
        imageLayoutParams.height = size.imageHeight;
        imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        holder.image.setLayoutParams(imageLayoutParams);

        // Set focus sizes
        RelativeLayout.LayoutParams focusLayoutParams = (RelativeLayout.LayoutParams) holder.focusOverlay.getLayoutParams();
        focusLayoutParams.width = size.imageWidth;
        focusLayoutParams.height = size.imageHeight;
        focusLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        holder.focusOverlay.setLayoutParams(focusLayoutParams);

        View separator = view.findViewById(R.id.vod_grid_item_separator);
        ThemeHelper.applyTheme(separator, ThemeConfig.create().setBackgroundColorKey("color-separator"));
        ViewUtils.styleSeparator(separator);

        // The ribbon drawable sits behind the "active" label, which uses the highlighted text
        // colour.
        ThemeHelper.setBackground(holder.activeText, new WaveRibbonDrawable(context));
        ThemeConfig config = ThemeConfig.create()
                .setTextColorKey("color-text-highlighted")
                .setTextSizeResId(R.dimen.font_size_m);
        ThemeHelper.applyTheme(holder.activeText, config);
        // The text is fixed at creation; each cell shows the same localized string.
        holder.activeText.setText(LocalizationManager.getInstance().get(TextKey.BEETV_SUBSCRIPTION_ACTIVE_TEXT, String.class));

        // Save reference to UI elements
        view.setTag(holder);
        return view;
    }

    /**
     * Computes all sizes
     * @param context Context in which the view is created
     * @param width Total available width
     * @param columnCount Columns which is used
     * @return Grid size
     */
    private static GridSize computeSize(final Context context, final int width, final int columnCount) {
        // The cell is square. Example: width 1000 and 5 columns give 200 × 200; a columnCount of
        // zero throws ArithmeticException.
        final int finalWidth = width/columnCount;
        final int finalHeight = (int) (finalWidth * 1.0);
        // Initialize the paint, set values
        Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.font_size_l));
        Rect bounds = new Rect();
        String testText = "Hyg";
        mTextPaint.getTextBounds(testText, 0, testText.length(), bounds);

        int imageWidth = context.getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_width);
        // Dividing a value by itself gives 1.0 for any nonzero dimension, so the scaled width
        // below equals the image height.
        final float posterBackgroundImageRatio = imageWidth / (float)imageWidth;

        final TypedValue value = new TypedValue();
        context.getResources().getValue(R.dimen.vod_grid_image_height_float_value, value, true);
        // 20% of the height is left for the text below the poster. Example: 200 − (int)(40.0) =
        // 160.
        final int imageHeight = finalHeight - (int)(finalHeight * 0.2);

        // With a ratio of 1.0 the poster is square, for example 160 × 160 inside a 200 × 200 cell.
        final int imageWidthScaled = (int) (imageHeight * posterBackgroundImageRatio);


        return new GridSize(finalWidth, finalHeight, imageWidthScaled, imageHeight);
    }

    /**
     * Carries the four pixel sizes from computeSize to createView.
     */
    private static class GridSize {

        int width;
        int height;
        int imageWidth;
        int imageHeight;

        public GridSize(final int w, final int h, final int iW, final int iH) {
            width = w;
            height = h;
            imageWidth = iW;
            imageHeight = iH;
        }

    }

}
