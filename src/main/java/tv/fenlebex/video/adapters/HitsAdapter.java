/*
 * Shows web resource hits in a RecyclerView as titled poster tiles, using a caller-supplied item
 * layout and an optional fixed tile size. Binding sets the hit's text, clears the old poster and
 * asks the hit to load its image. If that load fails, a bundled themed icon chosen by hit type is
 * shown instead. Each holder marks its item view selected while it has focus, so selected-state
 * styling follows focus.
 */
package tv.fenlebex.video.adapters;

import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.content.model.ContentWebResourceHit;
import tv.fenlebex.sharedviews.PlayContentFocusOverlay;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

public class HitsAdapter extends RecyclerView.Adapter {

    /**
     * An itemWidth of -1 keeps the inflated layout's own size; any other value sets both the width
     * and the height of each tile.
     */
    private int itemWidth, itemHeight;
    private int itemLayout;

    private List<ContentWebResourceHit> items;

    /**
     * Web page hits whose image fails to load rotate through these five icons by position.
     */
    private int[] webIcons = {
        R.drawable.icon_web_1,
        R.drawable.icon_web_2,
        R.drawable.icon_web_3,
        R.drawable.icon_web_4,
        R.drawable.icon_web_5
    };

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createHolder, so the cast to HitViewHolder holds.
        bindHolder((HitViewHolder)holder, position);
    }

    public HitsAdapter(int itemLayout, List<ContentWebResourceHit> items, int itemWidth, int itemHeight) {
        this.itemLayout = itemLayout;
        this.items = items;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    public HitViewHolder createHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        return new HitViewHolder(itemView);
    }

    public void bindHolder(final HitViewHolder holder, final int position)
    {
        final ContentWebResourceHit hit = items.get(position);

        holder.title.setText(hit.getText());

        // Clearing the poster first keeps a recycled holder from showing the previous hit's image
        // while the new one loads.
        holder.poster.setImageBitmap(null);
        hit.loadImage(holder.poster, new ImageCallback() {
            @Override
            public void onLoaded(BitmapDrawable drawable) {
                holder.poster.setImageDrawable(drawable);
            }

            @Override
            public void onError(Throwable t) {

                // Fall back to a bundled icon that matches the hit type
                switch (hit.getType())
                {
                    case WEB_PAGE:
                    {
                        // position % 5 picks the icon: positions 0 to 4 use icons 1 to 5, and
                        // position 7 uses icon 3. Hit types not listed in this switch leave the
                        // poster cleared.
                        BitmapDrawable drawable = ThemeManager.getInstance().getThemedImage(webIcons[position % webIcons.length]);
                        holder.poster.setImageDrawable(drawable);
                        break;
                    }

                    case YOUTUBE_VIDEO:
                    {

                        BitmapDrawable drawable = ThemeManager.getInstance().getThemedImage(R.drawable.icon_youtube);
                        holder.poster.setImageDrawable(drawable);
                        break;
                    }

                    case IMDB_PAGE:
                    {
                        BitmapDrawable drawable = ThemeManager.getInstance().getThemedImage(R.drawable.imdb_icon);
                        holder.poster.setImageDrawable(drawable);
                        break;
                    }
                }

            }
        });

        if ( hit.getType() == ContentWebResourceHit.HitType.WEB_PAGE )
        {
            holder.poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        else
        {
            holder.poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<ContentWebResourceHit> getItems() {
        return items;
    }

    public class HitViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener
    {

        public ImageView poster;
        public TextView title;

        public PlayContentFocusOverlay overlay;

        public HitViewHolder(View itemView) {
            super(itemView);

            poster = itemView.findViewById(R.id.hit_image);
            title = itemView.findViewById(R.id.hit_title);
            overlay = itemView.findViewById(R.id.hit_image_overlay);

            // inflate with a parent supplies layout params even when not attaching, so params is
            // available to resize here.
            if ( itemWidth != -1 )
            {
                final ViewGroup.LayoutParams params = itemView.getLayoutParams();
                params.width = itemWidth;
                params.height = itemHeight;
                itemView.setLayoutParams(params);
            }

            // The title is themed once per holder, not on each bind, because its size, color and
            // background do not depend on the hit.
            ThemeHelper.applyTheme(title, ThemeConfig
                    .create()
                    .setTextSizeResId(R.dimen.font_size_m)
                    .setTextColorKey("color-text")
                    .setBackgroundColorKey("color-background-transparent-light"));

            itemView.setFocusable(true);
            itemView.setOnFocusChangeListener(this);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Mirrors focus into the selected state, which the view's drawables can use even where
            // focus is not drawn.
            v.setSelected(hasFocus);
        }
    }

}
