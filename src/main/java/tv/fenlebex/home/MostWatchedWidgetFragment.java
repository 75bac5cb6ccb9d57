/*
 * Builds a dashboard widget with two rows of fixed slots: one shows each visible channel's next
 * program and one shows top video-on-demand titles. onCreateView inflates and themes the
 * container, then checks the VOD license and feature flag in a background task. That task's
 * callback may grow the live TV row from three to six slots, and it inflates the item layouts into
 * every slot. onResume starts two runnables on a main-looper handler that repost themselves: one
 * reloads both lists every hour, and one refreshes each channel slot's program every five minutes.
 * onPause removes both runnables. Both sections share movieItemIds for their slot ids, so its
 * length caps how many channels and titles appear.
 */
package tv.fenlebex.home;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.LocalTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.MainActivity;
import tv.fenlebex.helpscreen.HelpUtils;
import tv.fenlebex.helpscreen.callback.GlobalLayoutCallback;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.license.api.LicenseType;
import tv.fenlebex.library.managers.license.impl.LicenseManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.image.ImageCache;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.store.api.ContentInfo;
import tv.fenlebex.library.managers.store.manager.StoreManager;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.library.messages.ImageType;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.mycontent.views.WaveRibbonDrawable;
import tv.fenlebex.utils.AbstractEventFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.click.ClickHandler;
import tv.fenlebex.utils.click.ClickListener;
import tv.fenlebex.utils.helpers.PlayerDialogs;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.fasternet.stb.R;

/**
 * Fragment that show most watched content (TV and Movies)
 */
public class MostWatchedWidgetFragment extends AbstractEventFragment {

    /**
     * Created in onCreateView, so onResume and onPause need onCreateView to have run first; both
     * refresh runnables are posted on it.
     */
    private Handler handler;

    /**
     * Spinners shown while each section loads; setSectionVisible always hides them, and
     * showChannels checks the live TV one to tell whether a full load is still running.
     */
    private ProgressBar movieProgress;
    private ProgressBar liveTvProgress;

    private View movieView;
    private View liveTvView;

    /**
     * Written on the background thread by the license task and read on the main thread by
     * loadContent. Because it starts true, a loadContent that runs before the check finishes still
     * requests VOD.
     */
    private boolean vodEnabled = true;

    /**
     * Not final because the license callback may concatenate extraMovieItemIds onto it, turning
     * three slots into six; every loop over slots in both sections uses its current length.
     */
    private int[] movieItemIds = new int[]{R.id.most_watched_item_0, R.id.most_watched_item_1, R.id.most_watched_item_2};
    /**
     * Used only on non-tablets when VOD is off, and only as the tail appended to movieItemIds.
     */
    private int[] extraMovieItemIds = new int[]{R.id.most_watched_item_3, R.id.most_watched_item_4, R.id.most_watched_item_5};
    private int[] movieDividerIds = new int[]{R.id.most_watched_divider_0, R.id.most_watched_divider_1, R.id.most_watched_divider_2};
    private int[] movieSpacerIds = new int[]{R.id.most_watched_spacer_0, R.id.most_watched_spacer_1, R.id.most_watched_spacer_2};
    /**
     * Appended to the base divider and spacer ids at the same time as the extra items, so the base
     * three become five.
     */
    private int[] extraMovieDividerIds = new int[]{R.id.most_watched_divider_3, R.id.most_watched_divider_4};
    private int[] extraMovieSpacerIds = new int[]{R.id.most_watched_spacer_3, R.id.most_watched_spacer_4};

    /**
     * Last non-empty channel list from loadContent, reused by the five-minute refresh; it stays
     * null until a load returns channels, and showChannels returns early on null.
     */
    private List<UserChannel> channels;
    /**
     * VOD slot last clicked, handed to the dialog together with the list.
     */
    private View focusedView;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Bound to the main looper, so posted runnables run on the UI thread and can touch views.
        handler = new Handler(Looper.getMainLooper());
        View containerView = inflater.inflate(R.layout.fragment_widget_most_watched_container, container, false);
        liveTvView = containerView.findViewById(R.id.most_watched_live_tv);
        movieView = containerView.findViewById(R.id.most_watched_video);

        // Both sections inflate layouts with the same child ids, so every lookup is scoped to the
        // section's own root.
        liveTvProgress = liveTvView.findViewById(R.id.progressBar);
        movieProgress = movieView.findViewById(R.id.progressBar);

        ThemeConfig separatorBg = ThemeConfig.create().setBackgroundColorKey("color-separator");
        ThemeHelper.applyThemeToChild(liveTvView, R.id.line_title, separatorBg);
        ThemeHelper.applyThemeToChild(liveTvView, R.id.line_bottom, separatorBg);
        ThemeHelper.applyThemeToChild(movieView, R.id.line_title, separatorBg);
        ThemeHelper.applyThemeToChild(movieView, R.id.line_bottom, separatorBg);
        ThemeHelper.applyThemeToChild(liveTvView, R.id.title_text, ThemeConfig.create().setTextFromKey(TextKey.BEETV_DASHBOARD_MOST_WATCHED_LIVE_TV).setTextColorKey("color-text-highlighted"));
        ThemeHelper.applyThemeToChild(liveTvView, R.id.no_content_text, ThemeConfig.create().setTextFromKey(TextKey.BEETV_NO_CONTENT).setTextColorKey("color-text-disabled"));
        ThemeHelper.applyThemeToChild(movieView, R.id.title_text, ThemeConfig.create().setTextFromKey(TextKey.BEETV_DASHBOARD_MOST_WATCHED_VIDEO).setTextColorKey("color-text-highlighted"));
        ThemeHelper.applyThemeToChild(movieView, R.id.no_content_text, ThemeConfig.create().setTextFromKey(TextKey.BEETV_NO_CONTENT).setTextColorKey("color-text-disabled"));

        // On unsupported builds the spacers also take the separator colour; updateDividers later
        // hides spacers on such builds and shows dividers instead.
        if (DeviceUtils.isUnsupportedBuild()) {
            ThemeHelper.applyThemeToChild(liveTvView, R.id.most_watched_spacer_0, separatorBg);
            ThemeHelper.applyThemeToChild(liveTvView, R.id.most_watched_spacer_1, separatorBg);
            ThemeHelper.applyThemeToChild(liveTvView, R.id.most_watched_spacer_2, separatorBg);
            ThemeHelper.applyThemeToChild(liveTvView, R.id.most_watched_spacer_3, separatorBg);
            ThemeHelper.applyThemeToChild(liveTvView, R.id.most_watched_spacer_4, separatorBg);
            ThemeHelper.applyThemeToChild(movieView, R.id.most_watched_spacer_0, separatorBg);
            ThemeHelper.applyThemeToChild(movieView, R.id.most_watched_spacer_1, separatorBg);
            ThemeHelper.applyThemeToChild(movieView, R.id.most_watched_spacer_2, separatorBg);
            ThemeHelper.applyThemeToChild(movieView, R.id.most_watched_spacer_3, separatorBg);
            ThemeHelper.applyThemeToChild(movieView, R.id.most_watched_spacer_4, separatorBg);
        }

        Resources resources = getResources();
        int liveTvHeight = resources.getDimensionPixelSize(R.dimen.dashboard_most_watched_livetv_container_height);
        int hMargin = resources.getDimensionPixelSize(R.dimen.dashboard_main_content_horizontal_margin);
        int tMargin = resources.getDimensionPixelSize(R.dimen.dashboard_widget_top_margin);

        // The view is inflated with the container but not attached, which gives it layout params
        // of the container's type; the cast therefore needs that container to be a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) containerView.getLayoutParams();
        lp.setMargins(hMargin, tMargin, hMargin, 0);
        containerView.setLayoutParams(lp);

        LinearLayout.LayoutParams lpLiveTv = (LinearLayout.LayoutParams) liveTvView.getLayoutParams();
        lpLiveTv.height = liveTvHeight;
        liveTvView.setLayoutParams(lpLiveTv);

        LinearLayout.LayoutParams lpVideos = (LinearLayout.LayoutParams) movieView.getLayoutParams();
        lpVideos.height = resources.getDimensionPixelSize(R.dimen.dashboard_most_watched_movies_container_height);
        movieView.setLayoutParams(lpVideos);

        final View lineSeparator = containerView.findViewById(R.id.line_separator);

        // The license check runs off the UI thread. Any exception is logged and leaves vodEnabled
        // unchanged, which is true by default. The task returns true in every case, so the result
        // carries nothing and the outcome travels through vodEnabled.
        new BackgroundTask<>(new Task<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                try {
                    vodEnabled = LicenseManager.getInstance().hasLicense(LicenseType.VOD) && ThemeHelper.isFeatureEnabled("tab-video");
                } catch (Exception e) {
                    Logger.error("MostWatchedWidgetFragment", e);
                }
                return true;
            }
        }, new RestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // With VOD off, the movie section is hidden and live TV fills the widget; only
                // non-tablets get the three extra slots.
                if (!vodEnabled) {
                    if (!DeviceUtils.isTablet()) {
                        movieItemIds = ArrayUtils.addAll(movieItemIds, extraMovieItemIds);
                        movieDividerIds = ArrayUtils.addAll(movieDividerIds, extraMovieDividerIds);
                        movieSpacerIds = ArrayUtils.addAll(movieSpacerIds, extraMovieSpacerIds);

                        LinearLayout content = liveTvView.findViewById(R.id.most_watched_content);
                        // The weight sum is doubled and 20 is added to make room for the added
                        // slots and dividers; a sum of 30, for example, becomes 80.
                        float weight = content.getWeightSum();
                        weight = weight * 2.0F + 20.0F;
                        content.setWeightSum(weight);
                    }
                    movieView.setVisibility(View.GONE);
                }

                // This must run after the arrays may have been extended. Both sections walk the
                // same arrays, so the hidden movie layout must also contain the extra ids, or
                // findViewById returns null and the call throws.
                updateDividers(liveTvView);
                updateDividers(movieView);

                // Slot contents are inflated only here because the slot count depends on the
                // license result; inflateItems leaves every slot invisible until data fills it.
                inflateItems(inflater, liveTvView, R.layout.layout_widget_most_watched_tv);
                inflateItems(inflater, movieView, R.layout.layout_widget_most_watched_movie);

                // The separator is shown only on phones with VOD on a supported build; other
                // devices with VOD on a supported build keep the layout's own visibility.
                if (lineSeparator != null) {
                    if (!vodEnabled) {
                        lineSeparator.setVisibility(View.GONE);
                    } else if (DeviceUtils.isUnsupportedBuild()) {
                        lineSeparator.setVisibility(View.GONE);
                    } else if (DeviceUtils.isPhone()) {
                        lineSeparator.setVisibility(View.VISIBLE);
                        ThemeHelper.applyTheme(lineSeparator, separatorBg);
                    }
                }
            }
        }).execute();

        return containerView;
    }

    /**
     * Chooses one of two ways to separate slots. Unsupported builds show the dividers, tinted with
     * the separator colour, and hide the spacers; other builds do the reverse. The title and
     * bottom lines are hidden on tablets. Every id must resolve inside root, or the call on the
     * null view throws.
     */
    private void updateDividers(View root) {
        for (int id : movieDividerIds) {
            View divider = root.findViewById(id);
            divider.setVisibility(DeviceUtils.isUnsupportedBuild() ? View.VISIBLE : View.GONE);
            divider.findViewById(R.id.inline_separator).setBackgroundColor(ThemeHelper.resolveColor("color-separator"));
        }

        for (int id : movieSpacerIds) {
            View spacer = root.findViewById(id);
            spacer.setVisibility(DeviceUtils.isUnsupportedBuild() ? View.GONE : View.VISIBLE);
        }
        for (int id : new int[]{R.id.line_title, R.id.line_bottom}) {
            final View line = root.findViewById(id);
            line.setVisibility(DeviceUtils.isTablet() ? View.GONE : View.VISIBLE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Calling run directly loads now and schedules the next run. Content goes first, so
        // loadContent makes the live TV spinner visible and the channel refresh then returns
        // early. On the first resume it also returns early because channels is still null.
        refreshContentRunnable.run();
        refreshChannelsRunnable.run();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The null token removes every callback on this handler, so both repeating runnables stop
        // while paused; onResume starts them again.
        cancelRefreshes();
    }

    private void cancelRefreshes() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Reposts itself after each run, so the lists reload every hour (1000 * 60 * 60 = 3,600,000
     * ms) while the fragment is resumed.
     */
    private Runnable refreshContentRunnable = new Runnable() {
        @Override
        public void run() {
            loadContent();
            handler.postDelayed(refreshContentRunnable, 1000 * 60 * 60);
        }
    };

    /**
     * Every five minutes (300,000 ms) it fetches the next program again for the cached channels,
     * in refresh mode, so a slot is redrawn only when its program id has changed.
     */
    private Runnable refreshChannelsRunnable = new Runnable() {
        @Override
        public void run() {
            showChannels(channels, true);
            handler.postDelayed(refreshChannelsRunnable, 1000 * 60 * 5);
        }
    };

    /**
     * Starts two independent loads, channels and then VOD, each with its own spinner and
     * no-content fallback.
     */
    private void loadContent() {
        liveTvProgress.setVisibility(View.VISIBLE);

        new BackgroundTask<>(new Task<List<UserChannel>>() {
            @Override
            public List<UserChannel> run() throws Exception {
                return ChannelManagerImpl.getInstance().getVisibleChannels();
            }
        }, new RestCallback<List<UserChannel>>() {
            @Override
            public void onSuccess(List<UserChannel> channels) {
                // A null or empty list shows the no-content text and leaves the cached channels
                // untouched, so the five-minute refresh keeps using the previous list.
                boolean hasLiveTv = channels != null && channels.size() > 0;
                setSectionVisible(liveTvView, liveTvProgress, hasLiveTv);
                if (hasLiveTv) {
                    MostWatchedWidgetFragment.this.channels = channels;
                    showChannels(channels, false);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                setSectionVisible(liveTvView, liveTvProgress, false);
            }
        }).execute();

        if (vodEnabled) {
            movieProgress.setVisibility(View.VISIBLE);
            new BackgroundTask<>(new Task<List<VodContentDto>>() {
                @Override
                public List<VodContentDto> run() throws Exception {
                    // Walks store entries in order, resolving each content id to a VOD title and
                    // skipping ids that do not resolve. It stops once the list reaches the slot
                    // count: with three slots and entries A (unresolved), B, C and D, it returns
                    // B, C and D.
                    List<ContentInfo> topRentals = StoreManager.getInstance().getContentInfos();

                    List<VodContentDto> vod = new ArrayList<>();
                    for (ContentInfo topRental : topRentals) {
                        VodContentDto content = VodManagerImpl.getInstance().getContentByCiId(topRental.getContentId());
                        if (content != null) {
                            vod.add(content);
                        }

                        if (vod.size() == movieItemIds.length) {
                            break;
                        }
                    }

                    return vod;
                }
            }, new RestCallback<List<VodContentDto>>() {
                @Override
                public void onSuccess(List<VodContentDto> topVod) {
                    // The fragment may have been detached by the time the load finishes, and its
                    // views and resources would no longer be usable.
                    if (!isAdded()) {
                        return;
                    }

                    boolean hasMovies = topVod != null && topVod.size() > 0;
                    setSectionVisible(movieView, movieProgress, hasMovies);

                    if (hasMovies) {
                        showVodItems(topVod);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    setSectionVisible(movieView, movieProgress, false);
                }
            }).execute();
        } else {
            // With VOD off, no request is made and the whole section and its spinner stay hidden.
            movieView.setVisibility(View.GONE);
            movieProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows either the content row or the no-content text, never both. The spinner is hidden in
     * every case, which is what ends showChannels' early return during a load.
     */
    private void setSectionVisible(View section, ProgressBar progressBar, boolean visible) {
        View content = section.findViewById(R.id.most_watched_content);
        View noContent = section.findViewById(R.id.no_content_text);

        content.setVisibility(visible ? View.VISIBLE : View.GONE);
        noContent.setVisibility(visible ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Inflating with attachToRoot true returns the slot container itself, so the focusable flag
     * goes on the slot. Each slot then receives a fresh item layout, and all slots are hidden
     * until data arrives.
     */
    private void inflateItems(LayoutInflater inflater, View parent, int layout) {
        for (int id : movieItemIds) {
            View root = parent.findViewById(id);
            inflater.inflate(layout, (ViewGroup) root, true).setFocusable(true);
        }

        hideItems(parent);
    }

    private void hideItems(View parent) {
        for (int id : movieItemIds) {
            View root = parent.findViewById(id);
            // INVISIBLE rather than GONE, so empty slots keep their space and the row layout does
            // not shift.
            root.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills up to slot-count channel slots with one background EPG lookup per channel. Each result
     * is written to the slot with the same index as its channel, so the order in which the lookups
     * finish does not matter.
     */
    private void showChannels(List<UserChannel> channels, boolean refresh) {
        if (channels == null || channels.isEmpty()) {
            return;
        }

        // While a full load is running its spinner is visible; the periodic refresh steps aside
        // because that load will call showChannels itself.
        if (liveTvProgress.getVisibility() == View.VISIBLE && refresh) {
            return;
        }

        // A full load hides every slot first, and each slot reappears only when its program
        // arrives. A refresh leaves the current slots in place and only overwrites changed ones.
        if (!refresh) {
            hideItems(liveTvView);
        }

        int size = Math.min(movieItemIds.length, channels.size());
        for (int i = 0 ; i < size ; ++i) {
            final UserChannel channel = channels.get(i);
            final int slot = i;
            new BackgroundTask<>(new Task<Program>() {
                @Override
                public Program run() throws Exception {
                    return EpgManager.getInstance().getNextProgram(channel.getChannelId());
                }
            }, new RestCallback<Program>() {
                @Override
                public void onSuccess(Program p) {
                    // A null program leaves the slot as it was, which after a full load means
                    // hidden.
                    if (p == null) return;
                    if (!isAdded()) {
                        return;
                    }

                    final View itemView = liveTvView.findViewById(movieItemIds[slot]);
                    if (refresh) {
                        // The tag holds the id of the program last drawn in this slot. On refresh
                        // an equal id returns early, so the slot is not rebuilt and its image is
                        // not reloaded; full loads always rebuild.
                        Object objectTag = itemView.getTag();
                        if (objectTag != null && objectTag.equals(p.getProgramId())) {
                            return;
                        }
                    }

                    itemView.setTag(p.getProgramId());
                    itemView.setVisibility(View.VISIBLE);

                    Date startDate = p.getStartDate();
                    String startTime = LocalizationManager.getInstance().formatHour(new LocalTime(startDate));
                    String startSuffix = LocalizationManager.getInstance().formatTime(new LocalTime(startDate), true);
                    Date endDate = p.getEndDate();
                    String endTime = LocalizationManager.getInstance().formatHour(new LocalTime(endDate));
                    String endSuffix = LocalizationManager.getInstance().formatTime(new LocalTime(endDate), true);

                    ThemedTextView timespan = itemView.findViewById(R.id.timespan);
                    // Builds start and end each as an hour followed by a suffix raised in a
                    // smaller font, joined by a dash; Html.fromHtml turns the sup and small tags
                    // into styled spans.
                    String timespanHtml = String.format("%s<sup><small>%s</small></sup>-%s<sup><small>%s</small></sup>", startTime, startSuffix, endTime, endSuffix);
                    timespan.setText(Html.fromHtml(timespanHtml));

                    ThemeConfig timespanTheme = ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_s);
                    ThemeHelper.applyTheme(timespan, timespanTheme);

                    ThemeHelper.setBackground(timespan, new WaveRibbonDrawable(itemView.getContext()));

                    final TextView showName = itemView.findViewById(R.id.show_name);
                    showName.setText(ParentalControl.maskTitle(p.getTitle(), p, p.getChannelId()));
                    final TextView channelName = itemView.findViewById(R.id.channel_name);
                    channelName.setText(channel.getChannelName());
                    final PosterImageView posterView = itemView.findViewById(R.id.image);
                    final ImageView overlayView = itemView.findViewById(R.id.overlay);
                    // The aspect ratio comes from the landscape dimensions. For a 320 by 180
                    // image, the ratio is about 1.78, so a poster laid out 640 px wide gets a
                    // height of 360 px.
                    float height = getResources().getDimensionPixelSize(R.dimen.content_options_landscape_image_height);
                    final float ratio = getResources().getDimensionPixelSize(R.dimen.content_options_landscape_image_width) / height;

                    // The width is known only after layout, so the height is derived from it in
                    // the layout callback. The overlay is resized to the same box.
                    HelpUtils.whenLaidOut(posterView, new GlobalLayoutCallback() {
                        @Override
                        public void onGlobalLayout(int left, int top, int width, int height) {
                            ViewGroup.LayoutParams lp = posterView.getLayoutParams();
                            lp.height = (int) (width / ratio);
                            posterView.setLayoutParams(lp);
                            posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                            RelativeLayout.LayoutParams lpO = (RelativeLayout.LayoutParams) overlayView.getLayoutParams();
                            lpO.width = width;
                            lpO.height = (int) (width / ratio);
                            // The overlay matches the poster's size.
                            lpO.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                            overlayView.setLayoutParams(lpO);
                        }
                    });

                    // The program loads its own image, and the callback puts the bitmap into the
                    // poster's image view.
                    p.loadImage(posterView.getImageView(), new ImageCallback() {
                        @Override
                        public void onLoaded(BitmapDrawable bitmap, ImageView imageView) {
                            imageView.setImageDrawable(bitmap);
                        }
                    });

                    // A click plays the channel through MainActivity, so the host activity must be
                    // one. A long click fetches the channel's next program again and opens the EPG
                    // dialog only when one is found.
                    ClickHandler.attach(itemView, new ClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MainActivity) getActivity()).playChannelById(channel.getChannelId(), PlayConfig.StartMode.NORMAL);
                        }

                        @Override
                        public void onLongClick(View v) {
                            new BackgroundTask<>(new Task<Program>() {
                                @Override
                                public Program run() throws Exception {
                                    return EpgManager.getInstance().getNextProgram(channel.getChannelId());
                                }
                            }, new RestCallback<Program>() {
                                @Override
                                public void onSuccess(Program program) {
                                    if (program != null)
                                        PlayerDialogs.showEpgDialog(program, getActivity());
                                }
                            }).execute();
                        }
                    });

                    // Returns true for both the down and up events of that key so neither reaches
                    // other handlers, but only the down event starts the lookup and opens the
                    // dialog.
                    itemView.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // only the mapped key code 2031 is handled here
                            int key = RemoteKeyMap.translateKey(keyCode);
                            if (key != 2031) return false;
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                new BackgroundTask<>(new Task<Program>() {
                                    @Override
                                    public Program run() throws Exception {
                                        return EpgManager.getInstance().getNextProgram(channel.getChannelId());
                                    }
                                }, new RestCallback<Program>() {
                                    @Override
                                    public void onSuccess(Program program) {
                                        if (program != null)
                                            PlayerDialogs.showEpgDialog(program, getActivity());
                                    }
                                }).execute();
                            }
                            return true;
                        }
                    });

                    // Theming runs after the texts are set, on every rebuild of the slot.
                    ThemeConfig titleTheme = ThemeConfig.create().setTextSizeResId(R.dimen.font_size_l).setTextColorKey("color-text");
                    ThemeHelper.applyTheme(showName, titleTheme);

                    ThemeConfig subtitleTheme = ThemeConfig.create().setTextSizeResId(R.dimen.font_size_m).setTextColorKey("color-text");
                    ThemeHelper.applyTheme(channelName, subtitleTheme);
                }
            }).execute();
        }
    }

    /**
     * Hides all slots, then fills one per title in list order; slots past the end of the list stay
     * invisible. An empty or null list leaves the section as it was.
     */
    private void showVodItems(List<VodContentDto> vod) {
        if (vod == null || vod.isEmpty()) {
            return;
        }

        hideItems(movieView);

        int size = Math.min(movieItemIds.length, vod.size());
        for (int i = 0; i < size; ++i) {
            final VodContentDto item = vod.get(i);
            View itemView = movieView.findViewById(movieItemIds[i]);
            itemView.setVisibility(View.VISIBLE);

            final PosterImageView posterView = itemView.findViewById(R.id.image);
            final ImageView overlayView = itemView.findViewById(R.id.overlay);

            ClickHandler.attach(itemView, new ClickListener() {
                @Override
                public void onClick(View v) {
                    // The view is stored before the dialog opens, so the dialog receives the slot
                    // that was just clicked, along with the full list.
                    rememberFocusedView(v);
                    PlayerDialogs.showVodDialogInList(item, getActivity(), vod, focusedView);
                }

                @Override
                public void onLongClick(View v) {
                    // A long click behaves exactly like a click.
                    onClick(v);
                }
            });

            itemView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // only the mapped key code 2031 is handled here
                    int key = RemoteKeyMap.translateKey(keyCode);
                    if (key != 2031) return false;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // performClick fires the view's click listener, so the key takes the same
                        // path as a click; returning true consumes both the down and up events.
                        itemView.performClick();
                    }
                    return true;
                }
            });

            // Uses the portrait dimensions: for a 200 by 300 image the ratio is about 0.67, so a
            // poster 150 px wide gets a height of 225 px.
            float height = getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_height);
            final float ratio = getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_width) / height;

            HelpUtils.whenLaidOut(posterView, new GlobalLayoutCallback() {
                @Override
                public void onGlobalLayout(int left, int top, int width, int height) {
                    ViewGroup.LayoutParams lp = posterView.getLayoutParams();
                    lp.height = (int) (width / ratio);
                    posterView.setLayoutParams(lp);
                    posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    RelativeLayout.LayoutParams lpO = (RelativeLayout.LayoutParams) overlayView.getLayoutParams();
                    lpO.width = width;
                    lpO.height = (int) (width / ratio);
                    lpO.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    overlayView.setLayoutParams(lpO);
                }
            });

            // Locked titles show the themed locked poster instead of loading their synopsis image.
            if (!ParentalControl.isContentLocked(item)) {
                ImageCache.getInstance().loadImage(item.getSynopsis(), ImageType.POSTER, posterView.getImageView(), new ImageCallback() {
                    @Override
                    public void onLoaded(BitmapDrawable bitmap, ImageView imageView) {
                        imageView.setImageDrawable(bitmap);
                    }
                });
            } else {
                final BitmapDrawable bitmap = ThemeManager.getInstance().getThemedImage(ImageType.LOCKED_POSTER);
                ImageView image = posterView.getImageView();
                image.setImageDrawable(bitmap);
            }
        }
    }

    @Override
    protected void onParentalLockChanged() {
        // Reloads both sections so locked VOD posters and masked program titles are redrawn under
        // the new lock state.
        loadContent();
    }

    /**
     * Stores the clicked view in focusedView for the dialog call that follows, and returns the
     * same view.
     */
    private View rememberFocusedView(View v) {
        focusedView = v;

        return v;
    }
}
