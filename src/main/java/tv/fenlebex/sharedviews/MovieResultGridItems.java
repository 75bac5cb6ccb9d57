/*
 * Inflates one movie-result grid cell, sizes it from the available width and column count, and
 * themes it. The container gets a border drawn in the theme's border colour. The cast and director
 * captions take localized bold text, and the separator and all text views take theme colours. A
 * holder with the child views is stored as the view's tag, so callers read it back with getTag()
 * to fill the cell without new findViewById lookups.
 */
package tv.fenlebex.sharedviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.fenlebex.library.managers.image.ThemeFontKey;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

/**
 * Holds only a static factory and the holder type, so it is never instantiated.
 */
public class MovieResultGridItems {

    /**
     * Filled once in createView and attached as the view's tag; castHolder and directorHolder are
     * the views found under the cast and director holder ids, apart from the cast and director
     * text views.
     */
    public static class MovieResultHolder {
        public ImageView image;
        public TextView title;
        public TextView properties;
        public TextView director;
        public TextView cast;
        public View castHolder;
        public View directorHolder;
    }

    /**
     * Creates a movie result grid view item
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
        // attachToRoot is false, so the parent only supplies layout params; parent must be
        // non-null, or getLayoutParams() below returns null and setting its height fails.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_movie_result_grid_item, parent, false);

        // Height of the image area as a fraction of the cell width.
        final float ratio = 0.62f;

        // Set layout params to match calculated size
        final int rowWidth = width/columnCount;
        // Integer division drops any remainder; a columnCount of zero throws ArithmeticException.
        // Example: width 1200 and 4 columns give rowWidth 300, and 300 × 0.62 = 186 plus the
        // bottom-view dimension gives the row height.
        final int rowHeight = (int) (rowWidth * ratio + context.getResources().getDimensionPixelSize(R.dimen.my_content_bottom_view_height));
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = rowHeight;
        layoutParams.width = rowWidth;
        view.setLayoutParams(layoutParams);

        RelativeLayout movieResultContainer = view.findViewById(R.id.movie_result_container);
        // A transparent fill with a stroke draws only a border, leaving the inflated content
        // visible.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.TRANSPARENT);
        gradientDrawable.setStroke(context.getResources().getDimensionPixelSize(R.dimen.vod_item_image_border), ThemeHelper.resolveColor("color-border"));
        ThemeHelper.setBackground(movieResultContainer,gradientDrawable);


        final MovieResultHolder holder = new MovieResultHolder();
        holder.image = view.findViewById(R.id.movie_image);
        holder.title = view.findViewById(R.id.movie_title);
        holder.properties = view.findViewById(R.id.content_properties);
        holder.director = view.findViewById(R.id.content_director);
        holder.cast = view.findViewById(R.id.content_cast);
        holder.castHolder = view.findViewById(R.id.content_cast_holder);
        holder.directorHolder = view.findViewById(R.id.content_director_holder);

        ThemedTextView contentCastTv = view.findViewById(R.id.content_cast_title);
        ThemedTextView contentDirectorTv = view.findViewById(R.id.content_director_title);

        // Caption text comes from localization keys rather than from the layout.
        ThemeHelper.applyTheme(contentCastTv, ThemeConfig.create().setTextFromKey(TextKey.BEETV_CONTENT_OPTION_CASTING)
                .setTextSizeResId(R.dimen.font_size_m)
                .setTypeface(ThemeFontKey.BOLD));
        ThemeHelper.applyTheme(contentDirectorTv, ThemeConfig.create().setTextFromKey(TextKey.BEETV_CONTENT_OPTION_DIRECTOR)
                .setTextSizeResId(R.dimen.font_size_m)
                .setTypeface(ThemeFontKey.BOLD));

        View separator = view.findViewById(R.id.vertical_separator);
        ThemeHelper.applyTheme(separator, ThemeConfig.create().setBackgroundColorKey("color-separator"));
        ViewUtils.styleSeparator(separator);

        // One config object is reused for all four data text views.
        ThemeConfig textColorConfig = ThemeConfig.create().setTextColorKey("color-text");
        ThemeHelper.applyTheme(holder.title, textColorConfig);
        ThemeHelper.applyTheme(holder.properties, textColorConfig);
        ThemeHelper.applyTheme(holder.director, textColorConfig);
        ThemeHelper.applyTheme(holder.cast, textColorConfig);


        view.setTag(holder);
        return view;
    }

}
