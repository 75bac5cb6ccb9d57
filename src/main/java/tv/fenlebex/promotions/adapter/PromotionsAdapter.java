/*
 * Builds the cells of the promotion grid from a list of ContentItem. Each cell is sized from the
 * container width and the column count passed in by the caller. getView inflates, sizes and themes
 * a cell only once and caches its child views in a ViewHolder tag. On every call it then fills in
 * the title and description and asks the item to load its picture. List positions also serve as
 * item ids.
 */
package tv.fenlebex.promotions.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.library.managers.content.api.contentlist.dto.ContentItem;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewUtils;
import tv.fasternet.stb.R;

public class PromotionsAdapter extends BaseAdapter {

    /**
     * Width in pixels, captured when the adapter is built. Cells keep this size even if the grid's
     * width changes later.
     */
    private final int containerWidth;
    private final int columnCount;
    private Context context;
    private List<ContentItem> items;

    /**
     * The list is stored by reference, not copied, so later changes to it show up in getCount and
     * getItem.
     */
    public PromotionsAdapter(Context context, List<ContentItem> items,
                             int containerWidth, int numColumns) {
        this.context = context;
        this.items = items;
        this.containerWidth = containerWidth;
        this.columnCount = numColumns;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Sizing, border, theming and the holder are set up only for newly inflated cells;
        // recycled cells keep them.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_promotions_grid_item, parent, false);
            // A 1200 px container with 3 columns gives cells 400 px wide.
            int width = containerWidth / columnCount;
            int bottomViewHeight = context.getResources().getDimensionPixelSize(R.dimen.my_content_bottom_view_height);
            // Height is 62% of the width plus the bottom strip, truncated. A 400 px width with an
            // 80 px strip gives 248 + 80 = 328 px.
            int height = (int) (width * 0.62f + bottomViewHeight);
            // Inflating against the parent without attaching gives the root layout params that can
            // be resized here.
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.height = height;
            layoutParams.width = width;
            convertView.setLayoutParams(layoutParams);

            RelativeLayout promoResultContainer = convertView.findViewById(R.id.promo_result_container);
            // A transparent fill with a stroke in the theme's border colour frames the result
            // container.
            GradientDrawable shapeBorders = new GradientDrawable();
            shapeBorders.setColor(Color.TRANSPARENT);
            shapeBorders.setStroke(context.getResources().getDimensionPixelSize(R.dimen.vod_item_image_border),
                    ThemeHelper.resolveColor("color-border"));
            ThemeHelper.setBackground(promoResultContainer, shapeBorders);
            ViewHolder holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.promo_image);
            holder.titleView = convertView.findViewById(R.id.promo_title);
            holder.descriptionView = convertView.findViewById(R.id.promo_description);
            ThemeHelper.applyTheme(holder.titleView, ThemeConfig.create()
                    .setTextColorKey("color-text"));
            ThemeHelper.applyTheme(holder.descriptionView, ThemeConfig.create()
                    .setTextColorKey("color-text"));
            View separator = convertView.findViewById(R.id.promotion_separator);
            ViewUtils.prepareSeparator(separator);
            ThemeHelper.applyTheme(separator,
                    ThemeConfig.create().setBackgroundColorKey("color-border"));
            // The holder is stored as the tag, so recycled cells skip the findViewById lookups.
            convertView.setTag(holder);
        }

        // Runs for both new and recycled cells and rebinds all content for this position.
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        ContentItem promo = items.get(position);
        holder.titleView.setText(promo.getTitle());
        holder.descriptionView.setText(promo.getDescription());
        promo.loadPicture(holder.imageView, new ImageCallback() {
            @Override
            public void onLoaded(BitmapDrawable bitmapDrawable) {
                holder.imageView.setImageDrawable(bitmapDrawable);
            }
        });
        return convertView;
    }

    /**
     * Holds the per-cell child views that getView fills on each bind.
     */
    private class ViewHolder {
        public ImageView imageView;
        public TextView titleView;
        public TextView descriptionView;
    }

}
