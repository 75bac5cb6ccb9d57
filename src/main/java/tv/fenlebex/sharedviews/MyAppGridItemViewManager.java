/*
 * Builds and fills grid cells for installed apps. createView inflates a cell, sizes it from the
 * screen width and column count, themes the title and stores a MyAppGridItemHolder as the view's
 * tag; bindView later fills that holder with an app's label, icon and favourite mark. The icon
 * size lives in two static fields written by createView and read by bindView. createView must
 * therefore run before any bindView, and every cell renders icons at the size from the latest
 * createView call.
 */
package tv.fenlebex.sharedviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.fenlebex.library.managers.apps.api.AppItem;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.myapps.MyAppsCategoryType;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.fasternet.stb.R;

public class MyAppGridItemViewManager {
    /**
     * Pixel sizes of one cell and of its icon area, as produced by computeSizes.
     */
    private static class MyAppItemSize {
        int itemWidth;
        int itemHeight;
        int imageWidth;
        int imageHeight;

        public MyAppItemSize(int itemWidth, int itemHeight, int imageWidth, int imageHeight) {
            this.itemWidth = itemWidth;
            this.itemHeight = itemHeight;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
        }
    }

    /**
     * The views of one cell plus the app last bound to it; createView stores it as the view's tag.
     */
    public static class MyAppGridItemHolder {
        public TextView title;
        public PosterImageView poster;
        public AppItem app;
        public PlayContentFocusOverlay overlay;
        public ImageView favoriteMark;

    }

    private static int imageWidth;
    private static int imageHeight;


    public static View createView(Context context, ViewGroup parent, int screenWidth, int columns) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_my_apps_grid_item, parent, false);

        MyAppGridItemHolder holder = new MyAppGridItemHolder();

        MyAppItemSize size = computeSizes(context, screenWidth, columns);

        imageWidth = size.imageWidth;
        imageHeight = size.imageHeight;

        holder.title = view.findViewById(R.id.my_apps_grid_app_title);
        holder.poster = view.findViewById(R.id.my_apps_grid_app_image);
        holder.overlay = view.findViewById(R.id.my_apps_grid_app_image_focus_overlay);
        holder.favoriteMark = view.findViewById(R.id.my_apps_grid_app_favorite_mark);

        ThemeHelper.applyTheme(holder.title, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_m));

        // The poster and the overlay get the same size and horizontal centring so the focus frame
        // sits exactly over the icon; the casts rely on both being children of a RelativeLayout in
        // this layout.
        RelativeLayout.LayoutParams posterParams = (RelativeLayout.LayoutParams) holder.poster.getLayoutParams();
        posterParams.width = size.imageWidth;
        posterParams.height = size.imageHeight;
        posterParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        holder.poster.setLayoutParams(posterParams);

        ViewGroup.LayoutParams mainParams = view.getLayoutParams();
        mainParams.width = size.itemWidth;
        mainParams.height = size.itemHeight;
        view.setLayoutParams(mainParams);

        RelativeLayout.LayoutParams focusParams = (RelativeLayout.LayoutParams) holder.overlay.getLayoutParams();
        focusParams.width = size.imageWidth;
        focusParams.height = size.imageHeight;
        focusParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        holder.overlay.setLayoutParams(focusParams);

        ViewGroup.LayoutParams params = holder.favoriteMark.getLayoutParams();
        // The favourite mark is a third of the icon in each direction, truncated: a 300 by 240
        // icon gives a 100 by 80 mark.
        params.width = size.imageWidth / 3;
        params.height = size.imageHeight / 3;
        holder.favoriteMark.setLayoutParams(params);

        view.setTag(holder);
        return view;
    }

    /**
     * The cell width is an even share of the screen. The height is 0.82 of that width plus the
     * bottom label strip B. The icon loses padding P on both sides and once vertically. For 1920
     * px and 6 columns: width 320, height (int)(262.4 + B) = 262 + B, icon 320 - 2P by 262 - P. A
     * column count of 0 throws ArithmeticException.
     */
    private static MyAppItemSize computeSizes(Context context, int screenWidth, int numItemsInRow) {
        int width = screenWidth / numItemsInRow;
        int height = (int) (width * 0.82f + context.getResources().getDimensionPixelSize(R.dimen.my_content_bottom_view_height));
        int imageWidth = width - context.getResources().getDimensionPixelSize(R.dimen.my_content_image_view_padding) * 2;
        int imageHeight = height
                - context.getResources().getDimensionPixelSize(R.dimen.my_content_bottom_view_height)
                - context.getResources().getDimensionPixelSize(R.dimen.my_content_image_view_padding);

        return new MyAppItemSize(width, height, imageWidth, imageHeight);
    }

    /**
     * Binds one app: the holder remembers it, the title shows its label and the icon is drawn at
     * the size saved by createView.
     */
    public static void bindView(Context context, MyAppGridItemHolder holder, AppItem app, MyAppsCategoryType appsCategoryType) {
        holder.app = app;
        Logger.debug("MyAppGridItemViewManager", app.toString());
        holder.title.setText(app.getLabel());

        // The app icon is drawn into one bitmap at the shared image size, cached under the package name.
        Bitmap iconBitmap = ThemeHelper.renderToBitmap(app.getPackageName(), app.getIcon(), imageWidth, imageHeight);
        holder.poster.setImageDrawable(new BitmapDrawable(context.getResources(), iconBitmap));

        // Only the ALL category shows the mark, with the enabled drawable for favourites. Other
        // categories use GONE, so the mark takes no space.
        if (appsCategoryType == MyAppsCategoryType.ALL) {
            if (app.isFavorite()) {
                holder.favoriteMark.setImageDrawable(ThemeManager.getInstance().getThemedDrawable(R.drawable.content_options_favourite_enabled));
            } else {
                holder.favoriteMark.setImageDrawable(ThemeManager.getInstance().getThemedDrawable(R.drawable.content_options_favourite));
            }

            holder.favoriteMark.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteMark.setVisibility(View.GONE);
        }
    }
}
