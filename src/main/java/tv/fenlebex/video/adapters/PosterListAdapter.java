/*
 * Shows VOD content items as poster tiles in a RecyclerView, with each tile and its poster sized
 * from constructor values. Each holder forces the item size on its root view and horizontally
 * centers a poster and an overlay of the same poster size. Binding either loads the synopsis image
 * as a poster through the shared image cache or, when ParentalControl reports the item locked,
 * shows the themed locked placeholder. Focus is mirrored into the view's selected state.
 */
package tv.fenlebex.video.adapters;

import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tv.fenlebex.library.managers.image.ImageCache;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.library.messages.ImageType;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.sharedviews.DisplayContentOptionsFocusOverlay;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.fasternet.stb.R;

public class PosterListAdapter extends RecyclerView.Adapter {

    private int itemWidth, itemHeight;
    /**
     * The poster and its overlay share this size, while itemWidth and itemHeight size the whole
     * tile. There is no -1 case as in the hits tiles, so both pairs are applied to every holder.
     */
    private int posterWidth, posterHeight;
    private int itemLayout;

    private List<VodContentDto> items;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createHolder, so the cast to PosterViewHolder holds.
        bindHolder((PosterViewHolder)holder, position);
    }

    public PosterListAdapter(int itemLayout, List<VodContentDto> items, int itemWidth, int itemHeight, int posterWidth, int posterHeight) {
        this.itemLayout = itemLayout;
        this.items = items;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.posterWidth = posterWidth;
        this.posterHeight = posterHeight;
    }

    public PosterViewHolder createHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        return new PosterViewHolder(itemView);
    }

    public void bindHolder(PosterViewHolder holder, int position)
    {
        VodContentDto item = items.get(position);

        // Clearing first keeps a recycled tile from showing the previous item's poster while the
        // cache loads or the placeholder is set.
        holder.poster.setImageDrawable(null);
        // Locked content shows a placeholder instead of its poster
        if ( !ParentalControl.isContentLocked(item))
        {
            // The image keyed by the item's synopsis is loaded as a POSTER into the poster
            // widget's inner ImageView, which the callback receives and fills.
            ImageCache.getInstance().loadImage(item.getSynopsis(), ImageType.POSTER, holder.poster.getImageView(), new ImageCallback() {
                @Override
                public void onLoaded(BitmapDrawable drawable, ImageView imageView) {
                    imageView.setImageDrawable(drawable);
                }
            });
        }
        else
        {
            BitmapDrawable drawable = ThemeManager.getInstance().getThemedImage(ImageType.LOCKED_PLACEHOLDER);
            holder.poster.getImageView().setImageDrawable(drawable);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<VodContentDto> getItems() {
        return items;
    }

    public class PosterViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener
    {

        public PosterImageView poster;
        public DisplayContentOptionsFocusOverlay overlay;


        public PosterViewHolder(View itemView) {
            super(itemView);

            poster = itemView.findViewById(R.id.movie_options_list_item_image);
            overlay = itemView.findViewById(R.id.movie_options_list_item_overlay);


            // The root's layout params come from inflating with a parent, so they exist here and
            // are resized in place.
            final ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = itemWidth;
            params.height = itemHeight;

            itemView.setLayoutParams(params);

            // The casts need poster and overlay to have RelativeLayout params. CENTER_HORIZONTAL
            // centers them inside a wider tile; with itemWidth 200 and posterWidth 150, 25 px
            // remain on each side.
            final RelativeLayout.LayoutParams posterParams = (RelativeLayout.LayoutParams)poster.getLayoutParams();
            posterParams.width = posterWidth;
            posterParams.height = posterHeight;
            posterParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE );
            poster.setLayoutParams(posterParams);

            final RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams)overlay.getLayoutParams();
            overlayParams.width = posterWidth;
            overlayParams.height = posterHeight;
            overlayParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE );
            overlay.setLayoutParams(overlayParams);

            itemView.setFocusable(true);
            itemView.setOnFocusChangeListener(this);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Mirrors focus into the selected state so the tile's selected styling follows focus.
            v.setSelected(hasFocus);
        }
    }

}
