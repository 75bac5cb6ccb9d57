/*
 * Builds the VOD grid cells. The constructor derives one set of pixel sizes from the grid width
 * and column count. getView inflates, sizes and themes a cell once, caches its child views in a
 * ViewHolder tag, and then on every call binds the item's poster, masked title and ribbons. Locked
 * items get a themed locked poster in place of a cached image. The first newly inflated cell at
 * position 0 may also start a help overlay when displayMode is 1 and
 * MainActivity.handleHelpSection returns true for the video section.
 */
package tv.fenlebex.vod.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.MainActivity;
import tv.fenlebex.helpscreen.HelpConfig;
import tv.fenlebex.helpscreen.HelpScreenLayout;
import tv.fenlebex.helpscreen.HelpUtils;
import tv.fenlebex.helpscreen.callback.GlobalLayoutCallback;
import tv.fenlebex.library.messages.ImageType;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.image.ImageCache;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.store.api.model.ProductState;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.library.managers.vod.model.ContentType;
import tv.fenlebex.mycontent.views.CornerRibbonDrawable;
import tv.fenlebex.mycontent.views.WaveRibbonDrawable;
import tv.fenlebex.sharedviews.DisplayContentOptionsFocusOverlay;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.fasternet.stb.R;

public class VodGridAdapter extends BaseAdapter {

	private Context context;
	private List<VodContentDto> items;
	private GridSize gridSize;
	private int displayMode;

	public VodGridAdapter(Context context, List<VodContentDto> items, int width, int columnCount, int displayMode) {
		super();
		// With a null context nothing is stored, so items stays null and getCount reports 0.
		if (context == null)
			return;
		this.context = context;
		this.items = items;
		this.displayMode = displayMode;

		// Worked sizes: width 1000 and 4 columns give cells 250 wide and 347 tall (1.39 times the
		// width), and dropping 21.5 percent leaves images 347 - 74 = 273 tall.
		int itemWidth = width / columnCount;
		int itemHeight = (int) (itemWidth * 1.39f);
		int imageHeight = itemHeight - (int)((double)itemHeight * 0.215);
		Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		titlePaint.setStyle(Paint.Style.FILL);
		titlePaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.font_size_l));
		Rect bounds = new Rect();
		titlePaint.getTextBounds("Hyg", 0, 3, bounds);

		// We need to calculate the Width with keeping the ratio
		float portraitHeight = context.getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_height);
		float portraitWidth = context.getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_width);
		// Portrait width over portrait height, both from dimension resources, gives the poster's
		// aspect ratio.
		float imageRatio = portraitWidth / portraitHeight;

		TypedValue imageRatioType = new TypedValue();
		context.getResources().getValue(R.dimen.vod_grid_image_height_float_value, imageRatioType, true);
		// Image width is the image height times that ratio, e.g. 273 at a ratio of 0.66 gives 180;
		// getView then centers the image horizontally in the cell.
		int calculatedImageWidth = (int) ((float) (itemHeight - (int) ((itemHeight) * 0.215)) * imageRatio);
		gridSize = new GridSize(itemWidth, itemHeight, calculatedImageWidth, imageHeight);
	}
	@Override
	public int getCount() {
		// A null list counts as empty.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are simply positions.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		View itemView = convertView;
		// Sizing and theming happen only for newly inflated views; recycled views keep them and
		// are just rebound below.
		if (itemView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			itemView = inflater.inflate(R.layout.layout_vod_grid_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.posterImage = itemView.findViewById(R.id.vod_grid_item_image);
			viewHolder.overlay = itemView.findViewById(R.id.vod_grid_item_overlay);
			viewHolder.titleView = itemView.findViewById(R.id.vod_grid_item_title);
			viewHolder.packageView = itemView.findViewById(R.id.vod_grid_item_package_text);
			viewHolder.promotionsLayout = itemView.findViewById(R.id.vod_grid_item_promotions_layout);
			viewHolder.preOrderView = itemView.findViewById(R.id.vod_grid_item_pre_order_text);

			// The layout params from inflating with the parent are overwritten with the computed
			// cell size.
			ViewGroup.LayoutParams lp = itemView.getLayoutParams();
			lp.width = gridSize.itemWidth;
			lp.height = gridSize.itemHeight;
			itemView.setLayoutParams(lp);

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.posterImage.getLayoutParams();
			layoutParams.width = gridSize.imageWidth;
			layoutParams.height = gridSize.imageHeight;
			// Poster and overlay get the same size and centering, so the overlay covers the poster
			// exactly.
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			viewHolder.posterImage.setLayoutParams(layoutParams);

			RelativeLayout.LayoutParams overlayLayoutParams = (RelativeLayout.LayoutParams) viewHolder.overlay.getLayoutParams();
			overlayLayoutParams.width = gridSize.imageWidth;
			overlayLayoutParams.height = gridSize.imageHeight;
			overlayLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			viewHolder.overlay.setLayoutParams(overlayLayoutParams);

			// Title
			ThemeHelper.applyTheme(viewHolder.titleView, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_l));


			View separator = itemView.findViewById(R.id.vod_grid_item_separator);
			ThemeHelper.applyTheme(separator, ThemeConfig.create().setBackgroundColorKey("color-separator"));
			ViewUtils.styleSeparator(separator);

			// Package stream
			viewHolder.packageView.setText(LocalizationManager.getInstance().get(TextKey.BEETV_PACKAGE, String.class));
			viewHolder.packageView.setMaxWidth(gridSize.imageWidth);
			ThemeHelper.setBackground(viewHolder.packageView, new WaveRibbonDrawable(itemView.getContext()));
			ThemeHelper.applyTheme(viewHolder.packageView, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_m));

			// Preorder stream
			viewHolder.preOrderView.setText(LocalizationManager.getInstance().get(TextKey.BEETV_PURCHASE_PREORDER, String.class).toUpperCase());
			viewHolder.preOrderView.setMaxWidth(gridSize.imageWidth);
			ThemeHelper.setBackground(viewHolder.preOrderView, new CornerRibbonDrawable(itemView.getContext()));
			ThemeHelper.applyTheme(viewHolder.preOrderView, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_m));



			itemView.setTag(viewHolder);


			// Only a view created for position 0 can start the help; a recycled view that reaches
			// position 0 does not.
			if (position == 0 && shouldShowHelp()) {
				final View finalItemView = itemView;
				final Handler uiHandler = new Handler(Looper.getMainLooper());
				// Posting delays the layout wait until after getView returns; help entry 300 is
				// anchored at the cell's center and shown only when both center coordinates are
				// positive.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						HelpUtils.whenLaidOut(finalItemView, new GlobalLayoutCallback() {

							@Override
							public void onGlobalLayout(int x, int y, int width, int height) {
								if (finalItemView.getWidth() / 2 + x > 0 && finalItemView.getHeight() / 2 + y > 0) {
									HelpUtils.showHelp((MainActivity) context, 300, new HelpConfig(x + finalItemView.getWidth() / 2, y + finalItemView.getHeight() / 2, true,
											HelpConfig.HorizontalAlignment.LEFT));
								}
							}
						});
					}
				});
			}

		}

		// Binding runs on every call, for new and recycled views.
		VodContentDto item = items.get(position);
		viewHolder = (ViewHolder)itemView.getTag();
		// A null item leaves the cell's previous contents in place.
		if (item != null) {
			// Unlocked items load their poster through ImageCache into the poster's inner
			// ImageView, and the callback sets the image on the view it receives.
			if (!ParentalControl.isContentLocked(item)) {
				ImageCache.getInstance().loadImage(item.getSynopsis(), ImageType.POSTER, viewHolder.posterImage.getImageView(), new ImageCallback() {
					@Override
					public void onLoaded(BitmapDrawable image, ImageView imageView) {
						imageView.setImageDrawable(image);
					}
				});
			} else {
				BitmapDrawable lockedPoster = ThemeManager.getInstance().getThemedImage(ImageType.LOCKED_POSTER);
				viewHolder.posterImage.setImageDrawable(lockedPoster);
			}
			// ParentalControl decides which title is shown, so a lock change takes effect on the
			// next redraw.
			viewHolder.titleView.setText(ParentalControl.maskTitle(item.getTitle(), item));

			// Both ribbons are set to visible or gone on every bind, so a recycled cell never
			// keeps the previous item's ribbon.
			if (item.getType() == ContentType.VIDEO_COLLECTION) {
				viewHolder.packageView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.packageView.setVisibility(View.GONE);
			}
			final boolean isPreorder = item.getOffer() == ProductState.PRE_ORDER;
			if (isPreorder) {
				viewHolder.preOrderView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.preOrderView.setVisibility(View.GONE);
			}
		}
		return itemView;
	}

	/**
	 * Returns the list reference the adapter holds; the grid fragment passes it to the player
	 * dialog.
	 */
	public List<VodContentDto> getItems() {
		return items;
	}

	private boolean shouldShowHelp() {
		// The cast requires the context to be a MainActivity; displayMode 1 comes from the page
		// position the pager adapter assigns.
		return displayMode == 1 && ((MainActivity) context).handleHelpSection(HelpScreenLayout.HelpSection.VIDEO);
	}

	/**
	 * Holds a cell's child views so rebinding skips findViewById; it is stored as the cell's tag.
	 */
	private class ViewHolder {

		private PosterImageView posterImage;
		private TextView titleView;
		private DisplayContentOptionsFocusOverlay overlay;
		private TextView packageView;
		private TextView preOrderView;
		private LinearLayout promotionsLayout;
	}

	/**
	 * Pixel sizes shared by every cell, computed once in the constructor.
	 */
	class GridSize {
		int itemWidth;
		int itemHeight;
		int imageWidth;
		int imageHeight;

		GridSize (int itemWidth, int itemHeight, int imageWidth, int imageHeight) {
			this.itemWidth = itemWidth;
			this.itemHeight = itemHeight;
			this.imageWidth = imageWidth;
			this.imageHeight = imageHeight;
		}
	}
}
