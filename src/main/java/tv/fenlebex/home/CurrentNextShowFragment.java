/*
 * Shows a horizontal row of channel cards with their current and next programmes on the dashboard.
 * onCreateView sizes the widget and calls loadChannels, which fetches the channel list in a
 * BackgroundTask. When that list is empty, it fetches up to four channels of the ALL category
 * instead, and either list then goes to showContent and setupAdapter. setupAdapter waits for the
 * recycler to report its width, installs an adapter sized from it and starts a 60-second refresh
 * that onStart restarts and onStop cancels. Taps, long presses and keys look up the channel in
 * whichever adapter is installed, then start playback in the category chosen by channelFilter or
 * show programme details.
 */
package tv.fenlebex.home;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.List;

import tv.fenlebex.MainActivity;
import tv.fenlebex.helpscreen.HelpConfig;
import tv.fenlebex.helpscreen.HelpUtils;
import tv.fenlebex.home.currentnext.CurrentNextShowAdapter;
import tv.fenlebex.home.layouts.CurrentNextShowRecyclerView;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.channel.ChannelType;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelCategory;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.Predicate;
import tv.fenlebex.utils.AbstractEventFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.helpers.PlayerDialogs;
import tv.fenlebex.utils.listeners.ElementSelectedListener;
import tv.fenlebex.utils.listeners.KeyEventListener;
import tv.fenlebex.utils.listeners.SizeChangedListener;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.video.layouts.recycler.RecyclerTouchHandler;
import tv.fenlebex.video.layouts.recycler.SpacingDecoration;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fasternet.stb.R;

public class CurrentNextShowFragment extends AbstractEventFragment {
    private static final String TAG = CurrentNextShowFragment.class.getSimpleName();
    /**
     * Number of cards meant to span the row's width: 2 on tablets, 3 otherwise. It is set in
     * onCreateView before any load can finish, and the size listener in setupAdapter divides the
     * width by it.
     */
    private int columnCount;
    private LinearLayoutManager layoutManager;
    /**
     * Starts as a placeholder with no items and is replaced inside the size listener of
     * setupAdapter. The refresh and onParentalLockChanged notify whichever instance the field
     * holds at that moment.
     */
    private CurrentNextShowAdapter adapter;
    private CurrentNextShowRecyclerView recyclerView;
    private ProgressBar progressBar;
    private View leftArrowView;
    private View rightArrowView;
    private TextView noFavouritesText;
    /**
     * FAVORITES when the channel list itself was shown, ALL when the fallback list was shown.
     * Playback passes it to getCategories to pick a category id, so it stays null until a load
     * succeeds.
     */
    private ChannelType channelFilter;
    /**
     * Main-looper handler that carries the 60-second refresh, the delayed refocus and the arrow
     * updates, so all of them run on the UI thread.
     */
    private Handler handler;

    /**
     * Gap in pixels that SpacingDecoration draws between cards. The same value is subtracted from
     * the width when card widths are worked out, so the two must stay in step.
     */
    private int dividerWidth;
    private boolean layoutRtl;
    /**
     * Set once the sized adapter is installed. onStart checks it so that no refresh is scheduled
     * while only the empty placeholder adapter is present.
     */
    private boolean adapterSized;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before any listener or callback can post to it.
        handler = new Handler(Looper.getMainLooper());
        // layoutRtl holds DeviceUtils.isRtl(); wherever it is true, the left and right arrow
        // visibilities are mirrored.
        layoutRtl = DeviceUtils.isRtl();

        final View view = inflater.inflate(R.layout.fragment_current_next_show, container, false);

        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.current_next_show_recycler_view);
        leftArrowView = view.findViewById(R.id.left_arrow_view);
        rightArrowView = view.findViewById(R.id.right_arrow_view);
        noFavouritesText = view.findViewById(R.id.no_favourites_text);

        ThemeHelper.applyTheme(
                noFavouritesText,
                ThemeConfig.create().setTextFromKey(TextKey.BEETV_DASHBOARD_NO_FAVOURITES).setTextColorKey("color-text-disabled")
        );

        // On the unsupported build the arrows are themed and the recycler gets focus and key
        // listeners. Otherwise the arrows are set to GONE so they take no room.
        if (DeviceUtils.isUnsupportedBuild()) {
            ThemeHelper.applyTheme(
                    leftArrowView,
                    ThemeConfig.create().setImageResId(R.drawable.favourites_arrow_left)
            );

            ThemeHelper.applyTheme(
                    rightArrowView,
                    ThemeConfig.create().setImageResId(R.drawable.favourites_next_arrow_right)
            );

            recyclerView.setOnElementSelectedListener(elementSelectedListener);
            recyclerView.setOnKeyEventPressed(keyEventListener);
        } else {
            leftArrowView.setVisibility(View.GONE);
            rightArrowView.setVisibility(View.GONE);
        }

        // Touch handling is attached on every build, so taps and long presses work whether or not
        // the key listeners were installed.
        recyclerView.addOnItemTouchListener(new RecyclerTouchHandler(getActivity().getBaseContext(), itemClickListener));

        // The cast needs a LinearLayout parent. The view is inflated with the container as root,
        // so it carries parameters of that type when the container, as in DashboardFragment's
        // widget container, is a LinearLayout.
        LinearLayout.LayoutParams childParams = (LinearLayout.LayoutParams) view.getLayoutParams();

        Resources res = this.getResources();
        // Starts as the margin from the layout XML; the unsupported build keeps it, and other
        // builds replace it with the dashboard dimension below.
        int horizontalMargin = childParams.leftMargin;

        // Set the widget height
        int height = res.getDimensionPixelSize(R.dimen.dashboard_current_next_container_height);
        childParams.height = height;

        if (DeviceUtils.isUnsupportedBuild()) {
            view.setPadding(0, 0, 0, 0);
        } else {
            horizontalMargin = res.getDimensionPixelSize(R.dimen.dashboard_main_content_horizontal_margin);
        }

        // Placeholder with null items and a width of -1, so the recycler has an adapter before the
        // load ends. It is replaced in setupAdapter.
        adapter = new CurrentNextShowAdapter(R.layout.fragment_current_next_show_item, null, -1);

        dividerWidth = getResources().getDimensionPixelSize(R.dimen.dashboard_current_next_channel_divider_item);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        recyclerView.addItemDecoration(new SpacingDecoration(dividerWidth));

        // The same horizontal margin goes on both sides; the top margin comes from the widget
        // dimension and the bottom margin is zero.
        childParams.setMargins(horizontalMargin,
                res.getDimensionPixelSize(R.dimen.dashboard_top_widget_top_margin),
                horizontalMargin, 0);

        view.setLayoutParams(childParams);

        columnCount = DeviceUtils.isTablet() ? 2 : 3;

        // Load the channels to show
        loadChannels();

        return view;
    }

    /**
     * showMainContent false leaves only the no-favourites text visible; in both cases the progress
     * bar is hidden. numberOfChannels is compared with columnCount to set the arrows.
     */
    private void showContent(boolean showMainContent, int numberOfChannels) {
        // Show the channel list, or the text when there are no channels
        noFavouritesText.setVisibility(showMainContent ? View.GONE : View.VISIBLE);

        recyclerView.setVisibility(showMainContent ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(View.GONE);

        // The arrows are set to the same state that elementSelectedListener sets for position 0,
        // so the row starts as if its first card were selected.
        if (DeviceUtils.isUnsupportedBuild()) {
            recyclerView.setFocusable(true);

            if (numberOfChannels <= columnCount) {
                leftArrowView.setVisibility(layoutRtl ? View.VISIBLE : View.INVISIBLE);
                rightArrowView.setVisibility(layoutRtl ? View.INVISIBLE : View.VISIBLE);
            } else {
                leftArrowView.setVisibility(layoutRtl ? View.VISIBLE : View.INVISIBLE);
                rightArrowView.setVisibility(layoutRtl ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * Hides the list and shows the progress bar, then fetches the channels in a BackgroundTask and
     * hands the result to the RestCallback below.
     */
    private void loadChannels() {
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        new BackgroundTask<List<UserChannel>>(
                new Task<List<UserChannel>>() {
                    @Override
                    public List<UserChannel> run() throws Exception {
                        return fetchChannels();
                    }

                    public List<UserChannel> fetchChannels() throws Exception {
                        return ChannelManagerImpl.getInstance().getChannelList();
                    }
                },
                new RestCallback<List<UserChannel>>() {
                    @Override
                    public void onSuccess(List<UserChannel> result) {
                        onChannelsLoaded(result);
                    }

                    public void onChannelsLoaded(List<UserChannel> result) {
                        // Nothing below runs, not even the fallback load, unless isAdded() is true.
                        if (!CurrentNextShowFragment.this.isAdded()) {
                            return;
                        }

                        if (result.isEmpty()) {
                            // No favourites: show the channels of the ALL category
                            new BackgroundTask<List<UserChannel>>(
                                    new Task<List<UserChannel>>() {
                                        @Override
                                        public List<UserChannel> run() throws Exception {
                                            return fetchAllCategoryChannels();
                                        }

                                        public List<UserChannel> fetchAllCategoryChannels() throws Exception {
                                            // Find the ALL channel category
                                            UserChannelCategory allCategory = CollectionUtils.find(
                                                    ChannelManagerImpl.getInstance().getAllCategories(),
                                                    new Predicate<UserChannelCategory>() {
                                                        @Override
                                                        public boolean apply(UserChannelCategory t) {
                                                            return isAllCategory(t);
                                                        }

                                                        public boolean isAllCategory(UserChannelCategory item) {
                                                            return item.getType().equals(ChannelType.ALL);
                                                        }
                                                    }
                                            );

                                            return ChannelManagerImpl.getInstance().getChannels(allCategory.getId(), true);
                                        }
                                    },
                                    new RestCallback<List<UserChannel>>() {
                                        @Override
                                        public void onSuccess(List<UserChannel> result) {
                                            onAllCategoryChannelsLoaded(result);
                                        }

                                        public void onAllCategoryChannelsLoaded(List<UserChannel> result) {
                                            // With ten channels the sublist holds positions 0 to
                                            // 3. With three it holds all three. With none,
                                            // showContent(false, 0) shows the no-favourites text.
                                            if (result.isEmpty()) {
                                                showContent(false, 0);
                                            } else {
                                                // Display max 4 channels
                                                List<UserChannel> channels = result.subList(0, Math.min(4, result.size()));

                                                // Taps and keys on this row then take their category
                                                // id from the ALL categories.
                                                channelFilter = ChannelType.ALL;

                                                // showContent makes the recycler visible before
                                                // setupAdapter registers its size listener. The
                                                // sized adapter is installed only from that
                                                // listener.
                                                showContent(true, channels.size());
                                                setupAdapter(channels);
                                            }
                                        }

                                        @Override
                                        public void onFailure(Throwable exceptions) {
                                            // A failed fallback load shows help entry 101, centred
                                            // at 0,0, the same as a failed first load.
                                            MainActivity main = (MainActivity) getActivity();
                                            HelpUtils.showHelp(main, 101,
                                                    new HelpConfig(0, 0, false, HelpConfig.HorizontalAlignment.CENTER));
                                        }
                                    }
                            ).execute();
                        } else {
                            // Favourites are shown in full; the cap of four applies only to the
                            // ALL fallback.
                            channelFilter = ChannelType.FAVORITES;

                            showContent(true, result.size());
                            setupAdapter(result);
                        }
                    }

                    @Override
                    public void onFailure(Throwable exceptions) {
                        MainActivity main = (MainActivity) getActivity();
                        HelpUtils.showHelp(main, 101,
                                new HelpConfig(0, 0, false, HelpConfig.HorizontalAlignment.CENTER));
                    }
                }
        ).execute();
    }

    /**
     * Nothing is bound here. The list is captured and bound only when the recycler reports its
     * width, because each card's width is derived from it.
     */
    private void setupAdapter(final List<UserChannel> channels) {
        recyclerView.setOnSizeChangedListener(new SizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                // Integer division leaves a remainder. With w = 1001, dividerWidth = 20 and
                // columnCount = 3, elementWidth = (1001 - 40) / 3 = 320 and correctWidth = 960 +
                // 40 = 1000.
                int elementWidth = (w - (dividerWidth * (columnCount - 1))) / columnCount;
                int correctWidth = (elementWidth * columnCount) + (dividerWidth * (columnCount - 1));

                // Give the width the items leave unused to the right arrow
                ViewGroup.LayoutParams params = rightArrowView.getLayoutParams();
                // The pixels left over from the integer division are added to the right arrow's
                // width; in the example above the arrow grows by 1.
                params.width += (recyclerView.getWidth() - correctWidth);

                rightArrowView.setLayoutParams(params);

                // Tap, key and refresh code read recyclerView.getAdapter() or the field, so from
                // here on they see this sized adapter and its items.
                adapter = new CurrentNextShowAdapter(R.layout.fragment_current_next_show_item, channels, elementWidth);
                recyclerView.setAdapter(adapter);

                // Schedule the periodic refresh
                adapterSized = true;
                // Removing any pending refresh before posting keeps one refresh pending even when
                // the size changes more than once.
                stopRefresh();
                handler.postDelayed(refreshRunnable, 60000L);
            }
        });
    }

    @Override
    public void onStart() {
        // The refresh is restarted only if the sized adapter is in place. stopRefresh first keeps
        // a second copy from being queued beside one already pending.
        super.onStart();
        if (adapterSized) {
            stopRefresh();
            handler.postDelayed(refreshRunnable, 60000L);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the pending refresh so it does not keep rebinding while the fragment is stopped.
        stopRefresh();
    }

    private void stopRefresh() {
        // removeCallbacks drops every pending post of refreshRunnable, including the repost it
        // makes of itself, which is what ends the loop.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onParentalLockChanged() {
        // Rebinds every visible card so each redraws for the new lock state.
        adapter.notifyDataSetChanged();
    }

    /**
     * Refreshes the items every 60 s. On the unsupported build, the focused position is read
     * before the items are rebound. focusItem is posted 10 ms later, so it runs after the refresh and focus
     * returns to the same position.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (DeviceUtils.isUnsupportedBuild()) {
                final View focusedChild = recyclerView.getFocusedChild();

                if (focusedChild != null) {
                    recyclerView.requestFocus();

                    // The position is read before notifyDataSetChanged, since RecyclerView cannot
                    // report adapter positions for its children after that call until the next
                    // layout.
                    final int pos = recyclerView.getChildAdapterPosition(focusedChild);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.focusItem(pos);
                        }
                    }, 10);
                }
            }

            adapter.notifyDataSetChanged();
            // Reposting itself makes a 60-second loop that runs until stopRefresh removes it.
            handler.postDelayed(this, 60000L);
        }
    };

    /**
     * Tap and long-press handlers, reached through RecyclerTouchHandler on every build.
     */
    RecyclerTouchHandler.ClickListener itemClickListener = new RecyclerTouchHandler.ClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // position indexes the items of the adapter installed now, which after sizing is the
            // one built in setupAdapter.
            final List<UserChannel> channels = ((CurrentNextShowAdapter) recyclerView.getAdapter()).getItems();
            final String channelId = channels.get(position).getChannelId();

            new BackgroundTask<Pair<String, Long>>(
                    new Task<Pair<String, Long>>() {
                        @Override
                        public Pair<String, Long> run() throws Exception {
                            return loadChannelInfo();
                        }

                        public Pair<String, Long> loadChannelInfo() throws Exception {
                            String channelUid = ChannelManagerImpl.getInstance().getChannel(channelId).getUid();
                            // The category id comes from the first entry getCategories returns for
                            // channelFilter, so a tap uses the same category list the row was
                            // loaded from.
                            Long categoryId = ChannelManagerImpl.getInstance().getCategories(channelFilter).get(0).getId();
                            return new Pair<>(channelUid, categoryId);
                        }
                    },
                    new RestCallback<Pair<String, Long>>() {
                        @Override
                        public void onSuccess(Pair<String, Long> result) {
                            onChannelInfoLoaded(result);
                        }

                        public void onChannelInfoLoaded(Pair<String, Long> result) {
                            ((MainActivity) getActivity()).playChannel(channelId, result.first, result.second, null, PlayConfig.StartMode.NORMAL);
                        }

                        // If the lookup fails, playback starts by channel id alone, with no uid or
                        // category.
                        @Override
                        public void onFailure(Throwable exceptions) {
                            ((MainActivity) getActivity()).playChannelById(channelId, PlayConfig.StartMode.NORMAL);
                        }
                    }
            ).execute();
        }

        @Override
        public void onItemLongClick(View view, int position) {
            final String channelId = ((CurrentNextShowAdapter) recyclerView.getAdapter()).getItems().get(position).getChannelId();

            new BackgroundTask<Program>(
                    new Task<Program>() {
                        @Override
                        public Program run() throws Exception {
                            return loadProgram();
                        }

                        public Program loadProgram() throws Exception {
                            return EpgManager.getInstance().getNextProgram(channelId);
                        }
                    },
                    new RestCallback<Program>() {
                        @Override
                        public void onSuccess(Program result) {
                            onProgramLoaded(result);
                        }

                        public void onProgramLoaded(Program result) {
                            // A null programme shows no dialog.
                            if (result != null) {
                                PlayerDialogs.showEpgDialog(result, getActivity());
                            }
                        }
                    }
            ).execute();
        }
    };

    /**
     * Posted to the handler so the arrows change on the main thread. At the first position the
     * back arrow is hidden, at the last (getItemCount() - 1) the forward arrow is hidden, and in between both
     * show; layoutRtl mirrors the first two cases.
     */
    private ElementSelectedListener elementSelectedListener = new ElementSelectedListener() {
        @Override
        public void onElementSelected(final int position) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (position == 0) {
                        leftArrowView.setVisibility(layoutRtl ? View.VISIBLE : View.INVISIBLE);
                        rightArrowView.setVisibility(layoutRtl ? View.INVISIBLE : View.VISIBLE);
                    } else if (position == recyclerView.getAdapter().getItemCount() - 1) {
                        leftArrowView.setVisibility(layoutRtl ? View.INVISIBLE : View.VISIBLE);
                        rightArrowView.setVisibility(layoutRtl ? View.VISIBLE : View.INVISIBLE);
                    } else {
                        leftArrowView.setVisibility(View.VISIBLE);
                        rightArrowView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    };

    /**
     * Installed only on the unsupported build. Pressing a key on a programme opens its EPG dialog,
     * and pressing it on a position starts the same playback lookup as a tap. onNavigateUp does
     * nothing.
     */
    private KeyEventListener<Program> keyEventListener = new KeyEventListener<Program>() {
        @Override
        public void onKeyPressed(Program program, int position) {
            // Show program info
            PlayerDialogs.showEpgDialog(program, getActivity());
        }

        @Override
        public void onKeyPressed(final int position) {
            final String channelId = ((CurrentNextShowAdapter) recyclerView.getAdapter()).getItems().get(position).getChannelId();

            new BackgroundTask<Pair<String, Long>>(
                    new Task<Pair<String, Long>>() {
                        @Override
                        public Pair<String, Long> run() throws Exception {
                            return loadChannelInfo();
                        }

                        public Pair<String, Long> loadChannelInfo() throws Exception {
                            final String channelUid = ChannelManagerImpl.getInstance().getChannel(channelId).getUid();
                            // Same lookup as a tap: the channel's uid plus the first category of
                            // channelFilter. If it fails, onFailure plays by id alone.
                            final Long categoryId = ChannelManagerImpl.getInstance().getCategories(channelFilter).get(0).getId();
                            return new Pair<>(channelUid, categoryId);
                        }
                    },
                    new RestCallback<Pair<String, Long>>() {
                        @Override
                        public void onSuccess(Pair<String, Long> result) {
                            onChannelInfoLoaded(result);
                        }

                        public void onChannelInfoLoaded(Pair<String, Long> result) {
                            ((MainActivity) getActivity()).playChannel(channelId, result.first, result.second, null, PlayConfig.StartMode.NORMAL);
                        }

                        @Override
                        public void onFailure(Throwable exceptions) {
                            ((MainActivity) getActivity()).playChannelById(channelId, PlayConfig.StartMode.NORMAL);
                        }
                    }
            ).execute();
        }

        @Override
        public void onNavigateUp() {
        }
    };
}
