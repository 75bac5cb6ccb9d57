package tv.fenlebex.sharedviews;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.fenlebex.library.messages.ImageType;
import tv.fenlebex.library.managers.content.model.YoutubeVideo;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.image.ThemeFontKey;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.mycontent.views.RectRibbonDrawable;
import tv.fenlebex.mycontent.views.WaveRibbonDrawable;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.fasternet.stb.R;

/**
 * Builds YouTube video grid cells in a normal or a search variant and binds video data into them.
 */
public class ProgramGridItems {

	/**
	 * item holds the video most recently passed to bindView.
	 */
	public static class ProgramGridHolder {
		public PosterImageView image;
		public PlayContentFocusOverlay focusOverlay;
		public TextView name;
		public TextView subtitle;
		public TextView time;
		public ImageView icon;
		public YoutubeVideo item;
	}

	/**
	 * Creates a program grid view item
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
		// Uses columnRatio 1, which selects the normal layout and full sizes.
		return createView(context, parent, width, columnCount, 1);
	}

	/**
	 * Creates a program grid view item
	 * @param context Context in which the view is created
	 * @param parent Parent view group
	 * @param width Total available width
	 * @param columnCount Columns which is used
	 * @param columnRatio Values above 1 use the search layout and smaller sizes
	 * @return Created item view
	 */
	public static View createView(Context context,
								  final ViewGroup parent,
								  final int width,
								  final int columnCount,
								  final int columnRatio) {
		View view;
		// Only whether columnRatio exceeds 1 matters, so 2 and 5 give the same layout and sizes.
		// The same test picks the ribbon below and the shrink in computeSize, so keep all three in
		// step.
		if (columnRatio > 1) {
			view = LayoutInflater.from(context).inflate(R.layout.layout_program_grid_item_search, parent, false);
		} else {
			view = LayoutInflater.from(context).inflate(R.layout.layout_program_grid_item, parent, false);
		}
		final ProgramGridHolder holder = new ProgramGridHolder();
		final ProgramGridSize size = computeSize(context, width, columnCount, columnRatio);

		holder.image = view.findViewById(R.id.program_grid_item_image);
		holder.focusOverlay = view.findViewById(R.id.program_grid_item_focus_overlay);
		holder.name = view.findViewById(R.id.program_grid_item_content_name);
		holder.subtitle = view.findViewById(R.id.program_grid_item_content_subtitle);
		holder.time = view.findViewById(R.id.program_grid_item_time);
		holder.icon = view.findViewById(R.id.program_grid_item_content_icon);

		// Set sizes
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		// These root layout params come from parent through inflate, so parent must not be null.
		layoutParams.width = size.width;
		layoutParams.height = size.height;
		view.setLayoutParams(layoutParams);

		// Set image sizes
		RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
		// The image and the focus overlay get the same size and centering, so the overlay covers
		// the poster exactly.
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

		// Reset background of poster
		holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The cell shows the default poster until bindView loads a thumbnail.
		holder.image.setImageDrawable(ThemeHelper.getBitmapDrawable(ImageType.DEFAULT_POSTER));
		holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);


		// Setting custom themes
		if (columnRatio > 1) {
			// Search items use a rectangular ribbon behind the time, and normal items use a wave
			// ribbon.
			ThemeHelper.setBackground(holder.time, new RectRibbonDrawable(context));
		} else {
			ThemeHelper.setBackground(holder.time, new WaveRibbonDrawable(context));
		}

		ThemeHelper.applyTheme(holder.name, ThemeConfig.create()
				.setTextColorKey("color-text")
				.setTextSizeResId(R.dimen.font_size_xl));

		ThemeHelper.applyTheme(holder.time, ThemeConfig.create()
				.setTextColorKey("color-text")
				.setTextSizeResId(R.dimen.font_size_l)
				.setTypeface(ThemeFontKey.BOLD));

		View separator = view.findViewById(R.id.vertical_separator);
		ThemeHelper.applyTheme(separator, ThemeConfig.create().setBackgroundColorKey("color-separator"));
		ViewUtils.styleSeparator(separator);

		// Save reference to UI elements
		view.setTag(holder);
		return view;
	}

	/**
	 * Computes all sizes
	 * @param context Context in which the view is created
	 * @param width Total available width
	 * @param columnCount Columns which is used
	 * @param columnRatio Values above 1 shrink the item and image sizes
	 * @return Grid size
	 */
	private static ProgramGridSize computeSize(final Context context, final int width, final int columnCount,
											   final int columnRatio) {
		// columnCount must be positive, and any remainder pixels are dropped.
		final int rowWidth = width/columnCount;
		final float ratio = 0.62f;
		// Example: width 1200, 4 columns, bottom view 60, padding 10. This gives rowWidth 300 and
		// rowHeight 186 + 60 = 246.
		int rowHeight = (int) (rowWidth * ratio + context.getResources().getDimensionPixelSize(R.dimen.my_content_bottom_view_height));

		// Padding is taken from both sides of the width: 300 - 20 = 280. The height loses the
		// bottom view and one padding: 246 - 60 - 10 = 176.
		int imageWidth = rowWidth - context.getResources().getDimensionPixelSize(R.dimen.my_content_image_view_padding) * 2;
		int imageHeight = rowHeight - context.getResources().getDimensionPixelSize(R.dimen.my_content_bottom_view_height)
				- context.getResources().getDimensionPixelSize(R.dimen.my_content_image_view_padding);

		// Search cells keep the full width but shrink the rest: height to a third, image width to
		// a quarter and image height to a half. In the example this gives 82, 70 and 88.
		if (columnRatio > 1) {
			rowHeight = rowHeight/3;
			imageWidth = imageWidth / 4;
			imageHeight = imageHeight / 2;
		}

		return new ProgramGridSize(rowWidth, rowHeight, imageWidth, imageHeight);
	}

	/**
	 * Binds the view with object data
	 * @param holder {@link tv.fenlebex.sharedviews.ProgramGridItems.ProgramGridHolder} containing all UI refs
	 * @param item Video to be shown
	 */
	public static void bindView(final ProgramGridHolder holder, final YoutubeVideo item) {
		// item must not be null, since its title is read right away.
		holder.item = item;
		holder.name.setText(item.getTitle());

		// Both branches set visibility, so a holder bound again never keeps the previous video's
		// time. Without a publish date, the time label is removed from the layout.
		if (item.getPublishDate() != null) {
			holder.time.setText(LocalizationManager.getInstance().formatRelativeDate(item.getPublishDate(), true));
			holder.time.setVisibility(View.VISIBLE);
		} else {
			holder.time.setVisibility(View.GONE);
		}
		// The loaded thumbnail replaces the default poster and is cropped to fill the image
		// bounds.
		item.loadThumbnail(holder.image.getImageView(), new ImageCallback() {
			@Override
			public void onLoaded(final BitmapDrawable drawable, ImageView imageView) {
				holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.image.setImageDrawable(drawable);
			}
		});
		// The icon is always the YouTube icon, whatever the video.
		holder.icon.setImageDrawable(ThemeManager.getInstance().getThemedImage(R.drawable.icon_youtube));
	}

	private static class ProgramGridSize {

		int width;
		int height;
		int imageWidth;
		int imageHeight;

		public ProgramGridSize(final int w, final int h, final int iW, final int iH) {
			width = w;
			height = h;
			imageWidth = iW;
			imageHeight = iH;
		}

	}

}
