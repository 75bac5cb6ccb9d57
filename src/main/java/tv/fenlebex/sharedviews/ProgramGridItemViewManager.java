/*
 * Builds and fills grid cells for programmes. createProgramView inflates a layout, sizes the cell,
 * poster and focus overlay from the screen width and column count, and stores a
 * ProgramGridItemHolder as the view's tag. bind fetches the programme, or the channel when no
 * programme id is given, on a background task; bindEpg takes a programme already in hand. Both
 * paths use bindEpgDetails for the text and poster and loadChannelLogo for the icon and lock
 * check. Each bind raises bindGeneration, and every async callback compares the value it captured,
 * so results from an earlier binding of a reused cell are dropped.
 */
package tv.fenlebex.sharedviews;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.DensityUtils;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.messages.ImageType;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.mycontent.views.RectRibbonDrawable;
import tv.fenlebex.mycontent.views.WaveRibbonDrawable;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.fasternet.stb.R;

public class ProgramGridItemViewManager {
    private static class ProgramItemSize {
        int width;
        int height;
        int posterWidth;
        int posterHeight;

        public ProgramItemSize(int width, int height, int posterWidth, int posterHeight) {
            this.width = width;
            this.height = height;
            this.posterWidth = posterWidth;
            this.posterHeight = posterHeight;
        }
    }

    /**
     * The state of one cell, kept as the view's tag. bindGeneration counts the bindings of this
     * cell. posterLocked is cleared at the start of each bind and set once the channel turns out
     * to be locked.
     */
    public static class ProgramGridItemHolder {
        public PosterImageView poster;
        public PlayContentFocusOverlay overlay;

        public TextView title;
        public TextView subtitle;
        public TextView time;
        public ImageView icon;

        public Program epgItem;
        public int bindGeneration;
        public boolean posterLocked;
    }

    /**
     * Lets the caller see the programme fetched by bind before its details are shown.
     */
    public interface EpgResultCallback {
        void onEpgLoaded(Program epgItem);
    }

    /**
     * Receives the channel fetched by loadChannelLogo, but only while the binding that started the
     * fetch is still current.
     */
    public interface ChannelResultCallback {
        void onChannelLoaded(UserChannel userChannel);
    }

    /**
     * A normal-size cell: zoom 1 selects the regular layout and unscaled sizes.
     */
    public static View createView(Context context, ViewGroup parent, int screenWidth, int columns) {
        return createProgramView(context, parent, screenWidth, columns, 1);
    }

    public static View createProgramView(Context context, ViewGroup parent, int screenWidth, int columns, int zoom) {
        View view;
        // Only a zoom greater than 1 selects the search layout, the smaller sizes and the
        // rectangular ribbon; 0 or negative values behave like 1.
        if (zoom > 1) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_program_grid_item_search, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.layout_program_grid_item, parent, false);
        }

        ProgramGridItemHolder holder = new ProgramGridItemHolder();
        ProgramItemSize size = computeSizes(context, screenWidth, columns, zoom);

        holder.poster = view.findViewById(R.id.program_grid_item_image);
        holder.overlay = view.findViewById(R.id.program_grid_item_focus_overlay);

        holder.title = view.findViewById(R.id.program_grid_item_content_name);
        holder.subtitle = view.findViewById(R.id.program_grid_item_content_subtitle);
        holder.time = view.findViewById(R.id.program_grid_item_time);
        holder.icon = view.findViewById(R.id.program_grid_item_content_icon);

        ViewGroup.LayoutParams mainParams = view.getLayoutParams();
        mainParams.width = size.width;
        mainParams.height = size.height;
        view.setLayoutParams(mainParams);

        // The casts rely on the poster and the overlay being children of a RelativeLayout in both
        // layouts.
        RelativeLayout.LayoutParams posterParams = (RelativeLayout.LayoutParams) holder.poster.getLayoutParams();
        posterParams.width = size.posterWidth;
        posterParams.height = size.posterHeight;
        posterParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        holder.poster.setLayoutParams(posterParams);

        // The overlay copies the poster's size and centring so the focus frame lines up with the
        // image.
        RelativeLayout.LayoutParams focusParams = (RelativeLayout.LayoutParams) holder.overlay.getLayoutParams();
        focusParams.width = size.posterWidth;
        focusParams.height = size.posterHeight;
        focusParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        holder.overlay.setLayoutParams(focusParams);

        // The placeholder shows until a poster load or a channel lookup replaces it; the scale
        // type left in effect is CENTER_CROP.
        holder.poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        holder.poster.setImageDrawable(ThemeHelper.getBitmapDrawable(ImageType.PLACEHOLDER));
        holder.poster.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The ribbon text cannot grow wider than the poster.
        holder.time.setMaxWidth(size.posterWidth);
        if (zoom > 1) {
            ThemeHelper.setBackground(holder.time, new RectRibbonDrawable(context));
        } else {
            ThemeHelper.setBackground(holder.time, new WaveRibbonDrawable(context));
        }

        ThemeHelper.applyTheme(holder.title, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_xl));
        ThemeHelper.applyTheme(holder.time, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_m));

        View verticalSeparator = view.findViewById(R.id.vertical_separator);
        ThemeHelper.applyTheme(verticalSeparator, ThemeConfig.create().setBackgroundColorKey("color-separator"));
        ViewUtils.styleSeparator(verticalSeparator);

        view.setTag(holder);

        return view;
    }

    /**
     * The cell width is an even share of the screen. The height is 0.62 of that width plus the
     * bottom text strip B. The poster loses padding P on both sides and once vertically. For 1920
     * px over 6 columns: width 320, height (int)(198.4 + B) = 198 + B, poster 320 - 2P by 198 - P.
     * A column count of 0 throws ArithmeticException.
     */
    private static ProgramItemSize computeSizes(Context context, int screenWidth, int numItemsInRow, int zoom) {
        int width = screenWidth / numItemsInRow;
        int height = (int) (width * 0.62f + context.getResources().getDimensionPixelSize(R.dimen.my_content_bottom_view_height));
        int imageWidth = width - context.getResources().getDimensionPixelSize(R.dimen.my_content_image_view_padding) * 2;
        int imageHeight = height
                - context.getResources().getDimensionPixelSize(R.dimen.my_content_bottom_view_height)
                - context.getResources().getDimensionPixelSize(R.dimen.my_content_image_view_padding);

        // The zoomed search cell keeps the full width but divides the height by 3, the poster
        // width by 4 and the poster height by 2, with integer truncation. In the example the
        // height becomes (198 + B) / 3 and the poster (320 - 2P) / 4 by (198 - P) / 2.
        if (zoom > 1) {
            height /= 3;
            imageWidth /= 4;
            imageHeight /= 2;
        }

        return new ProgramItemSize(width, height, imageWidth, imageHeight);
    }

    /**
     * Binds a programme the caller already has, so no fetch is made and EpgResultCallback is not
     * involved. The generation is raised first, so callbacks still pending from this cell's
     * previous binding ignore their results.
     */
    public static void bindEpg(ProgramGridItemHolder holder, Program epgItem, boolean showDate, ChannelResultCallback channelResultCallback) {
        holder.bindGeneration++;
        holder.posterLocked = false;
        bindEpgDetails(holder, epgItem, showDate);
        loadChannelLogo(holder, epgItem.getChannelId(), channelResultCallback);
    }

    /**
     * Fetches by programme id when one is given, otherwise by channel id. If both are null, the
     * poster is only cleared. The captured generation guards each result, since the cell may be
     * rebound before the background task finishes.
     */
    public static void bind(final ProgramGridItemHolder holder, final String programId, final String channelId, final boolean showDate, final EpgResultCallback callback, final ChannelResultCallback channelResultCallback) {
        // Clears the old poster at once so a reused cell does not show the previous item while the
        // fetch runs.
        holder.poster.getImageView().setImageBitmap(null);
        final int generation = ++holder.bindGeneration;
        holder.posterLocked = false;

        if (programId != null) {
            BackgroundTask<Program> task = new BackgroundTask<>(new Task<Program>() {
                @Override
                public Program run() throws Exception {
                    return EpgManager.getInstance().getProgram(programId);
                }
            }, new RestCallback<Program>() {
                @Override
                public void onSuccess(Program data) {
                    // A stale result is dropped before the callback runs, so the caller never
                    // hears about a programme from an earlier binding.
                    if (generation != holder.bindGeneration) {
                        return;
                    }

                    handleEpg(data);

                }

                // The caller's callback runs before the details are bound, so it sees the
                // programme first.
                public void handleEpg(Program epgItem) {
                    if (callback != null) {
                        callback.onEpgLoaded(epgItem);
                    }
                    bindEpgDetails(holder, epgItem, showDate);

                    loadChannelLogo(holder, epgItem.getChannelId(), channelResultCallback);
                }
            });
            task.execute();
        } else if (channelId != null) {
            BackgroundTask<UserChannel> task = new BackgroundTask<>(new Task<UserChannel>() {
                @Override
                public UserChannel run() throws Exception {
                    return ChannelManagerImpl.getInstance().getChannel(channelId);
                }
            }, new RestCallback<UserChannel>() {
                @Override
                public void onSuccess(UserChannel data) {
                    handleChannel(data);
                }

                public void handleChannel(UserChannel userChannel) {
                    if (generation != holder.bindGeneration) {
                        return;
                    }
                    loadChannelLogo(holder, userChannel.getChannelId(), channelResultCallback);

                    // With only a channel there is no programme image to load, so the placeholder
                    // is shown.
                    holder.poster.setImageDrawable(ThemeHelper.getBitmapDrawable(ImageType.PLACEHOLDER));
                }
            });

            task.execute();

        }
    }

    /**
     * Sets the parental-control-masked title and the date and time range only when showDate is
     * true, records the programme on the holder, then starts the poster load. The generation is
     * read here, not raised, so it belongs to whichever bind called this method.
     */
    private static void bindEpgDetails(final ProgramGridItemHolder holder, Program epgItem, boolean showDate) {
        if (showDate) {
            holder.title.setText(ParentalControl.maskTitle(epgItem.getTitle(), epgItem, epgItem.getChannelId()));

            holder.time.setText(DensityUtils.formatTimeRange(LocalizationManager.getInstance().formatRelativeDate(epgItem.getStartDate(), true), epgItem.getStartDate(), epgItem.getEndDate()));
        }
        holder.epgItem = epgItem;
        final int generation = holder.bindGeneration;

        epgItem.loadImage(holder.poster.getImageView(), new ImageCallback() {
            @Override
            public void onLoaded(BitmapDrawable d, ImageView imageView) {
                // Skips the image if the cell was rebound or the channel turned out to be locked,
                // so a late poster never replaces the locked image.
                if (generation != holder.bindGeneration || holder.posterLocked) {
                    return;
                }
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageDrawable(d);
            }

            @Override
            public void onError(Throwable throwable) {
                if (generation != holder.bindGeneration || holder.posterLocked) {
                    return;
                }
                // On failure the themed placeholder takes the poster's place.
                holder.poster.setImageDrawable(null);
                holder.poster.setImageDrawable(ThemeManager.getInstance().getThemedImage(ImageType.PLACEHOLDER));
            }
        });
    }

    /**
     * Fetches the channel in the background. If the binding is still current, it passes the
     * channel to the caller, loads its icon into holder.icon and applies the parental lock.
     */
    private static void loadChannelLogo(final ProgramGridItemHolder holder, final String channelId, final ChannelResultCallback channelResultCallback) {
        final int generation = holder.bindGeneration;
        BackgroundTask<UserChannel> t = new BackgroundTask<>(new Task<UserChannel>() {
            @Override
            public UserChannel run() throws Exception {
                return ChannelManagerImpl.getInstance().getChannel(channelId);
            }
        }, new RestCallback<UserChannel>() {
            @Override
            public void onSuccess(UserChannel data) {
                handleChannel(data);
            }

            public void handleChannel(UserChannel userChannel) {
                if (generation != holder.bindGeneration) {
                    return;
                }
                if (channelResultCallback != null) {
                    channelResultCallback.onChannelLoaded(userChannel);
                }
                userChannel.loadIcon(holder.icon, new ImageCallback() {
                    @Override
                    public void onLoaded(BitmapDrawable d, ImageView imageView) {
                        // The icon load has its own generation check because it may finish after
                        // the cell has been rebound.
                        if (imageView != null && generation == holder.bindGeneration) {
                            imageView.setImageDrawable(d);
                        }
                    }
                });

                // A locked channel sets posterLocked before showing the locked image. Any poster
                // load for this binding that finishes later is then ignored, and one that already
                // finished is overwritten here.
                if (ParentalControl.isContentLocked(userChannel, userChannel.getChannelId())) {
                    holder.posterLocked = true;
                    holder.poster.setImageDrawable(ThemeHelper.getBitmapDrawable(ImageType.LOCKED));
                }
            }
        });
        t.execute();
    }
}
