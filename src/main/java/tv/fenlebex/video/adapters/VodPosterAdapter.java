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
import tv.fenlebex.library.messages.ImageType;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.sharedviews.DisplayContentOptionsFocusOverlay;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.fasternet.stb.R;

/**
 * VOD poster adapter.
 */
public class VodPosterAdapter extends RecyclerView.Adapter<VodPosterAdapter.PosterViewHolder> {

    /**
     * Layout resource ID.
     */
    private int layoutId;

    /**
     * List of items.
     */
    private List<VodContentDetailsDto> items;

    /**
     * Item width.
     */
    private int itemWidth;

    /**
     * Item height.
     */
    private int itemHeight;

    /**
     * Poster width.
     */
    private int posterWidth;

    /**
     * Poster height.
     */
    private int posterHeight;

    /**
     * Constructor.
     *
     * @param layoutId     Layout resource ID
     * @param items        List of items
     * @param itemWidth    Item view width
     * @param itemHeight   Item view height
     * @param posterWidth  Poster image view width
     * @param posterHeight Poster image view height
     */
    public VodPosterAdapter(int layoutId, List<VodContentDetailsDto> items, int itemWidth, int itemHeight, int posterWidth, int posterHeight) {
        // All four sizes are applied to layout params without any check. LayoutParams constants
        // such as -1 (MATCH_PARENT) therefore pass through unchanged.
        this.layoutId = layoutId;
        this.items = items;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.posterWidth = posterWidth;
        this.posterHeight = posterHeight;
    }
    @Override
    public PosterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
            .inflate(this.layoutId, parent, false);
        return new PosterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PosterViewHolder holder, int position) {
        //Clear drawable:
        final VodContentDetailsDto content = this.items.get(position);
        // The old poster is cleared first so a recycled holder does not show the previous item's
        // image while the new one loads.
        holder.poster.setImageDrawable(null);

        // Only content that passes this lock check starts an image load. Locked content gets the
        // themed locked poster and no request is made.
        if ( !ParentalControl.isContentLocked(content) ) {
            //Load image:
            ImageCache.getInstance().loadImage(content.getDescription(), ImageType.POSTER, holder.poster.getImageView(), new ImageCallback() {
                @Override
                public void onLoaded(BitmapDrawable image, ImageView view) {
                    //Set view drawable:
                    view.setImageDrawable(image);
                }
            });
        } else {
            // The themed drawable must be a BitmapDrawable, or this cast throws.
            BitmapDrawable drawable = ThemeManager.getInstance().getThemedImage(ImageType.LOCKED_POSTER);
            holder.poster.getImageView().setImageDrawable(drawable);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Get list items.
     *
     * @return List items
     */
    public List<VodContentDetailsDto> getItems() {
        return items;
    }

    /**
     * View holder class.
     */
    public class PosterViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener {

        /**
         * Poster view.
         */
        private PosterImageView poster;

        /**
         * Focus overlay.
         */
        private DisplayContentOptionsFocusOverlay overlay;

        /**
         * Constructor.
         *
         * @param itemView Item view
         */
        public PosterViewHolder(View itemView) {
            super(itemView);

            //Get views:
            this.poster = itemView.findViewById(R.id.content_image);
            this.overlay = itemView.findViewById(R.id.content_image_overlay);

            //Resize poster image view:
            RelativeLayout.LayoutParams posterParams = (RelativeLayout.LayoutParams) this.poster.getLayoutParams();
            // The poster and overlay must sit in a RelativeLayout, or these casts throw.
            posterParams.width = posterWidth;
            posterParams.height = posterHeight;
            posterParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            this.poster.setLayoutParams(posterParams);

            //Resize overlay view:
            RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams) this.overlay.getLayoutParams();
            // The overlay gets the same size and centring as the poster so it covers the poster
            // exactly.
            overlayParams.width = posterWidth;
            overlayParams.height = posterHeight;
            overlayParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            this.overlay.setLayoutParams(overlayParams);

            //Resize item view:
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            // These params are non-null because the view was inflated against the parent.
            params.width = itemWidth;
            params.height = itemHeight;
            itemView.setLayoutParams(params);

            //Set focusable:
            itemView.setFocusable(true);

            //Set focus listener:
            itemView.setOnFocusChangeListener(this);
        }

        /**
         * Focus changed event handler.
         *
         * @param view     Item view
         * @param hasFocus Has focus flag
         */
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // The selected state mirrors focus so that state-based drawables react to focus.
            view.setSelected(hasFocus);
        }
    }
}
