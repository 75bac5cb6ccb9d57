/*
 * Binds AvailableProduct entries to fixed-size, focusable RecyclerView cells inflated from the
 * layout id given by the caller. Each ViewHolder sizes its root to itemWidth by itemHeight, themes
 * an optional type label and mirrors focus into the selected state. onBindViewHolder clears the
 * poster, loads the new one asynchronously and sets the label from the product type and from
 * whether it holds a single item.
 */
package tv.fenlebex.gallery;

import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.store.api.model.AvailableProduct;
import tv.fenlebex.mycontent.views.WaveRibbonDrawable;
import tv.fenlebex.sharedviews.DisplayContentOptionsFocusOverlay;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.fasternet.stb.R;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener {
		public PosterImageView poster;
		public ThemedTextView typeText;
		public DisplayContentOptionsFocusOverlay overlay;

		public ViewHolder(View view) {
			super(view);
			poster = view.findViewById(R.id.content_image);
			overlay = view.findViewById(R.id.content_image_overlay);
			typeText = view.findViewById(R.id.content_type_text);

			// The type label is optional; for layouts that have no such view, theming and label
			// binding are skipped.
			if (typeText != null) {
				ThemeHelper.applyTheme(typeText, ThemeConfig.create()
					.setTextColorKey("color-text-highlighted")
					.setTextSizeResId(R.dimen.font_size_s));

				ThemeHelper.setBackground(typeText, new WaveRibbonDrawable(view.getContext()));
			}

			// The root's size comes from the adapter's fields, so every cell gets the same size
			// whatever the layout declares.
			ViewGroup.LayoutParams posterLayout = view.getLayoutParams();

			posterLayout.width = itemWidth;
			posterLayout.height = itemHeight;
			view.setLayoutParams(posterLayout);

			// The cell can take D-pad focus, and focus is copied into the selected state so that
			// state-based drawables react to it.
			view.setFocusable(true);
			view.setOnFocusChangeListener(this);
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			v.setSelected(hasFocus);
		}
	}

	private int itemWidth;
	private int itemHeight;
	private int itemSpacing;
	private int itemPadding;

	private int layoutId;

	public GalleryAdapter(int layoutId, ArrayList<AvailableProduct> items,
						  int itemWidth, int itemHeight, int itemSpacing, int itemPadding) {
		super();
		this.layoutId = layoutId;
		this.items = items;
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
		this.itemSpacing = itemSpacing;
		this.itemPadding = itemPadding;
	}

	private ArrayList<AvailableProduct> items;

	/**
	 * Swaps the list without notifying RecyclerView; the caller must notify it for the change to
	 * show.
	 */
	public void setItems(ArrayList<AvailableProduct> items) {
		this.items = items;
	}

	@Override
	public GalleryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View layout = LayoutInflater.from(parent.getContext())
			.inflate(layoutId, parent, false);

		return new GalleryAdapter.ViewHolder(layout);
	}


	@Override
	public void onBindViewHolder(final GalleryAdapter.ViewHolder holder, int position) {
		AvailableProduct product = items.get(position);
		// Clears the old image first, so a recycled holder does not show the previous product's
		// poster while the new one loads.
		holder.poster.setImageDrawable(null);

		if (product != null) {

			// Both onLoaded overloads set the drawable on the holder's poster; errors are ignored,
			// which leaves the poster empty.
			product.loadPoster(holder.poster.getImageView(), new ImageCallback() {
				@Override
				public void onLoaded(BitmapDrawable drawable) {
					holder.poster.setImageDrawable(drawable);
				}

				@Override
				public void onLoaded(BitmapDrawable drawable, ImageView view) {
					holder.poster.setImageDrawable(drawable);
				}

				@Override
				public void onError(Throwable error) {
				}
			});

			// LIVE shows channel or channel-package text, and ON_DEMAND shows movie or
			// movie-package text, depending on hasSingleItem. Visibility is set each time because
			// a recycled holder may have been hidden before.
			if (holder.typeText != null) switch (product.getType() ) {
				case LIVE: {
					if (product.hasSingleItem()) {
						holder.typeText.setText(LocalizationManager.getInstance().get(TextKey.BEETV_PRODUCT_CONTENTS_CHANNEL, String.class));
					} else {
						holder.typeText.setText(LocalizationManager.getInstance().get(TextKey.BEETV_PRODUCT_CONTENTS_CHANNEL_PACKAGE, String.class));
					}
					holder.typeText.setVisibility(View.VISIBLE);
				}
				break;
				case ON_DEMAND: {
					if (product.hasSingleItem()) {
						holder.typeText.setText(LocalizationManager.getInstance().get(TextKey.BEETV_PRODUCT_CONTENTS_MOVIE, String.class));
					} else {
						holder.typeText.setText(LocalizationManager.getInstance().get(TextKey.BEETV_PRODUCT_CONTENTS_MOVIE_PACKAGE, String.class));
					}
					holder.typeText.setVisibility(View.VISIBLE);
				}
				break;
				default:
					holder.typeText.setVisibility(View.GONE);
					break;
			}
		} else if (holder.typeText != null) {
			holder.typeText.setVisibility(View.GONE);
		}
	}

	@Override
	public int getItemCount() {
		// items must not be null.
		return items.size();
	}
}
