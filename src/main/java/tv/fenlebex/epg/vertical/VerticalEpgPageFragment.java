/*
 * Shows one page of a vertical programme guide as three side-by-side channel columns, each a
 * VerticalProgramList with a logo and number header above it. fillChannels asks the owning
 * VerticalEpgFragment for the page's channels and starts one background programme load per
 * channel. applyEpgData collects the results, and once every row has reported it fills the rows
 * with aligned playing positions, sets up the "next day" button and places focus. Results are
 * tagged by the pendingCount counter, so a callback from an older page is dropped. Between
 * onResume and onPause, refreshTask redraws the rows once a minute.
 */
package tv.fenlebex.epg.vertical;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.MainActivity;
import tv.fenlebex.epg.EpgComponent;
import tv.fenlebex.epg.EpgFragment;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.utils.AbstractEventFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.LocaleHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fasternet.stb.R;

public class VerticalEpgPageFragment extends AbstractEventFragment {
    /**
     * Page currently shown, as numbered by the owning VerticalEpgFragment; set by the page arrows,
     * showPage and onStart.
     */
    private int pageIndex;
    /**
     * Passed to every row's populate call; it keeps 1 unless the theme value "epg-images" parses
     * as an integer.
     */
    private int imageSetting = 1;

    /**
     * Cached owner of this page; getEpgManager fills it lazily from the parent fragment when it is
     * still null.
     */
    private VerticalEpgFragment epgManager;
    private View pageLeft;
    private View pageRight;
    private TextView nextDayText;
    private View nextDayContainer;
    private View progressBar;
    private Handler handler;

    /**
     * Built in onCreateView with three rows; the row at position i shows the channel at position i
     * of the current page, matching the header at the same position in channelHeaders.
     */
    private List<VerticalProgramList> channelRows;
    private ArrayList<Pair<ImageView, ThemedTextView>> channelHeaders;

    /**
     * Counter of the newest load started by fillChannels. Callbacks compare their own counter with
     * this one by reference to tell whether they still belong to the page on screen.
     */
    private AtomicInteger pendingCount;

    /**
     * Position within the page of the channel passed to fillChannels, or null when none was passed
     * or it is not on the page.
     */
    private Integer highlightedIndex;

    /**
     * Redraws the row children once a minute so time-dependent states stay current, then posts
     * itself again on the main-thread handler.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            for (VerticalProgramList listView : channelRows) {
                listView.invalidateChildren();
            }

            // 60 * 1000 ms is one minute between refreshes.
            handler.postDelayed(refreshTask, 60 * 1000);
        }
    };

    public void setEpgManager(VerticalEpgFragment epgManager) {
        this.epgManager = epgManager;
    }

    /**
     * On builds flagged by isUnsupportedBuild the cached field is returned as is, even when null.
     * Otherwise the cached owner is used, or it is taken from the parent EpgFragment's getEpgView.
     * A RuntimeException is thrown when the parent is not an EpgFragment or its view is not a
     * VerticalEpgFragment.
     */
    public VerticalEpgFragment getEpgManager() {
        if (DeviceUtils.isUnsupportedBuild()) {
            return epgManager;
        }

        if (epgManager != null) {
            return epgManager;
        }

        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof EpgFragment) {
            EpgComponent epgComponent = ((EpgFragment) parentFragment).getEpgView();
            if (epgComponent != null && epgComponent instanceof VerticalEpgFragment) {
                this.epgManager = (VerticalEpgFragment) epgComponent;
                return epgManager;
            }
            throw new RuntimeException("Current epg manager is null or is not a VerticalEpgManager!");
        } else {
            throw new RuntimeException("Parent fragment is null or is not a EpgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Bound to the main looper so refreshTask runs on the UI thread, where it may touch views.
        handler = new Handler(Looper.getMainLooper());
        View view = inflater.inflate(R.layout.fragment_epg_page, container, false);

        nextDayContainer = view.findViewById(R.id.epg_next_day_container);
        pageLeft = view.findViewById(R.id.epg_page_left);
        pageRight = view.findViewById(R.id.epg_page_right);
        progressBar = view.findViewById(R.id.epg_page_progressbar);

        nextDayText = view.findViewById(R.id.next_day_text);

        ThemeHelper.applyTheme(nextDayContainer, ThemeConfig.create()
                .setBackgroundColorKey("color-background-transparent-dark"));

        ThemeHelper.applyTheme(nextDayText, ThemeConfig.create()
                .setTextColorKey("color-text")
                .setTextSizeResId(R.dimen.font_size_l));

        LinearLayout listsContainer = view.findViewById(R.id.epg_linear_layout_container);
        // Both containers are emptied so they hold only the rows and headers built in the loop
        // below.
        listsContainer.removeAllViews();

        LinearLayout headersContainer = view.findViewById(R.id.epg_channels_container);
        headersContainer.removeAllViews();

        LinearLayout linearLayout;
        ImageView channelLogo = null;
        ThemedTextView channelNumber = null;
        channelRows = new ArrayList<>();
        channelHeaders = new ArrayList<>();
        View channelHeader;
        // Builds the three rows and their headers in matching order; each row's view id comes from
        // channelListViewId so that focus links can name neighbouring rows.
        for (int i = 0; i < 3; i++) {
            linearLayout = (LinearLayout) inflater.inflate(R.layout.partial_layout_vertical_epg_linearlayout, listsContainer, false);
            linearLayout.setId(channelListViewId(i));

            //setup channel list view's focus navigation
            if (!DeviceUtils.isRtl()) {
                if (i == 0) {
                    linearLayout.setNextFocusLeftId(R.id.epg_page_left);
                    linearLayout.setNextFocusRightId(channelListViewId(i + 1));
                } else if (i == 2) {
                    linearLayout.setNextFocusLeftId(channelListViewId(i - 1));
                    linearLayout.setNextFocusRightId(R.id.epg_page_right);
                } else {
                    linearLayout.setNextFocusLeftId(channelListViewId(i - 1));
                    linearLayout.setNextFocusRightId(channelListViewId(i + 1));
                }
            } else {
                if (i == 0) {
                    linearLayout.setNextFocusRightId(R.id.epg_page_left);
                    linearLayout.setNextFocusLeftId(channelListViewId(i + 1));
                } else if (i == 2) {
                    linearLayout.setNextFocusRightId(channelListViewId(i - 1));
                    linearLayout.setNextFocusLeftId(R.id.epg_page_right);
                } else {
                    linearLayout.setNextFocusRightId(channelListViewId(i - 1));
                    linearLayout.setNextFocusLeftId(channelListViewId(i + 1));
                }
            }

            // Read on every pass of the loop; if parsing fails the warning is logged and
            // imageSetting keeps its previous value.
            try {
                String images = ThemeManager.getInstance().get("epg-images", String.class);
                imageSetting = Integer.parseInt(images);
            } catch (Exception e) {
                Logger.warn(String.format("Exception while parsing theme value for %s : %s",
                        "epg-images", e.getMessage()));
            }

            listsContainer.addView(linearLayout);

            // 0 stands for "no selected category".
            long categoryId = (getEpgManager().getSelectedCategory() != null) ?
                    getEpgManager().getSelectedCategory().getId() : 0;

            // create list views
            VerticalProgramList listView = new VerticalProgramList(linearLayout, (MainActivity) getActivity(), categoryId);
            channelRows.add(listView);

            // create headers
            channelHeader = inflater.inflate(R.layout.partial_layout_vertical_epg_channel_header, headersContainer, false);
            channelLogo = channelHeader.findViewById(R.id.channel_image);
            channelNumber = channelHeader.findViewById(R.id.channel_number);
            ThemeHelper.applyTheme(channelNumber, ThemeConfig.create()
                    .setTextSizeResId(R.dimen.font_size_xl));
            // The pair's position in channelHeaders equals its row's position in channelRows,
            // which bindChannelHeaders relies on.
            channelHeaders.add(new Pair<ImageView, ThemedTextView>(channelLogo, channelNumber));

            headersContainer.addView(channelHeader);
        }

        // When the left arrow gains focus, the page moves back (or forward in right-to-left
        // layouts) and reloads without a highlighted channel. The arrow still holds focus when the
        // data arrives, which tells applyEpgData to move focus into the rows.
        pageLeft.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (!DeviceUtils.isRtl()) {
                        pageIndex = getEpgManager().previousPage(pageIndex);
                    } else {
                        pageIndex = getEpgManager().nextPage(pageIndex);
                    }
                    loadPageWithoutChannel(pageIndex);
                }
            }
        });

        pageRight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (!DeviceUtils.isRtl()) {
                        pageIndex = getEpgManager().nextPage(pageIndex);
                    } else {
                        pageIndex = getEpgManager().previousPage(pageIndex);
                    }
                    loadPageWithoutChannel(pageIndex);
                }
            }
        });

        // Selecting the button asks the owner to advance the selected day by one.
        nextDayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getEpgManager().switchDay(true);
            }
        });

        // Up moves focus to the end of the row with the most entries; on a tie the earlier row
        // wins, so counts 4, 7, 7 pick row 1. Left and Right focus the page arrows, whose focus
        // listeners then change page. Returning false lets the event continue to default handling.
        nextDayText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                keyCode = RemoteKeyMap.translateKey(keyCode);
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    int longestRowCount = 0;
                    int longestRowIndex = 0;
                    int count;
                    for (int i = 0; i < channelRows.size(); i++) {
                        count = channelRows.get(i).getCount();
                        if (count > longestRowCount) {
                            longestRowCount = count;
                            longestRowIndex = i;
                        }
                    }
                    channelRows.get(longestRowIndex).requestFocusOnEnd();
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    pageLeft.requestFocus();
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    pageRight.requestFocus();
                }
                return false;
            }
        });

        //set focus style for the "next day" button at the bottom
        GradientDrawable goldCircle = new GradientDrawable();
        goldCircle.setColor(ThemeHelper.resolveColor("color-background-transparent-dark"));
        goldCircle.setStroke(getResources().getDimensionPixelSize(R.dimen.program_options_content_description_selector_stroke_width),
                ThemeHelper.resolveColor("color-focus"));

        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_focused}, goldCircle);
        selector.addState(new int[]{android.R.attr.state_selected}, goldCircle);
        selector.addState(new int[]{}, null);
        ThemeHelper.setBackground(nextDayText, selector);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            ((EpgFragment) getParentFragment())
                    .onEpgLoaded();
        } catch (ClassCastException e) {
            Logger.error("VerticalEpgPageFragment", "Parent fragment should be instance of class " +
                    "EpgFragment", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running the task directly redraws now and schedules the next run.
        refreshTask.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the minute loop so no redraws are posted while the page is paused.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    protected void onParentalLockChanged() {
        for (VerticalProgramList view : channelRows) {
            view.updateImages();
        }
    }

    @Override
    protected void onReminderOrRecordingChanged() {
        for (VerticalProgramList view : channelRows) {
            view.invalidateChildren();
        }
    }

    /**
     * Maps a row position to its layout id; positions above 4 throw IllegalArgumentException.
     */
    private int channelListViewId(int i) {
        switch (i) {
            case 0:
                return R.id.vertical_epg_listview_1;
            case 1:
                return R.id.vertical_epg_listview_2;
            case 2:
                return R.id.vertical_epg_listview_3;
            case 3:
                return R.id.vertical_epg_listview_4;
            case 4:
                return R.id.vertical_epg_listview_5;
            default:
                throw new IllegalArgumentException("invalid index: " + i);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (this.getArguments() != null) {
            // -1 when the argument is missing. This path also updates the pageIndex field.
            pageIndex = getArguments().getInt("PAGE_ARGUMENT", -1);
            // May be null, in which case no channel is highlighted on the filled page.
            String currentChannelId = getArguments().getString("CURRENT_CHANNEL_ARGUMENT");

            fillChannels(pageIndex, currentChannelId);
        }
    }

    /**
     * Shows the first page
     */
    public void showFirstPage() {
        showPage(0, null);
    }

    /**
     * Stores the page index first so applyEpgData later reports the right page to
     * handleFirstFocus.
     */
    public void showPage(int pageIndex, String currentChannelId) {
        this.pageIndex = pageIndex;
        fillChannels(this.pageIndex, currentChannelId);
    }

    /**
     * Callers set the pageIndex field before calling this, so it only fills the rows.
     */
    private void loadPageWithoutChannel(int pageIndex) {
        this.fillChannels(pageIndex, null);
    }

    /**
     * Returns the position of the first channel whose id equals channelId, or null when channelId
     * is null or not found; for ids a, b, c and "c" it returns 2.
     */
    private Integer findChannelIndex(List<UserChannel> channels, String channelId) {
        if (channelId != null) {
            int index = 0;
            for (UserChannel channel : channels) {
                if (channel.getChannelId().equals(channelId)) {
                    return index;
                }
                index++;
            }
            return null;
        }
        return null;
    }

    /**
     * A page with no channels leaves the rows, headers and progress bar unchanged. Otherwise a
     * fresh result map and counter are created, and storing the counter in pendingCount makes this
     * load the current one. Rows without a channel report null at once; the others report from
     * background callbacks. With two channels, row 2 brings the count to 1 synchronously and the
     * two callbacks bring it to 3.
     */
    private void fillChannels(int pageIndex, final String channelId) {
        Logger.debug("VerticalEpgPageFragment", "fillChannelsForPage " + pageIndex + ", " + channelId);

        final List<UserChannel> channels = getEpgManager().getChannelsForPage(pageIndex);
        if (channels != null && !channels.isEmpty()) {
            //show channel numbers and logos
            this.bindChannelHeaders(channels);

            final HashMap<VerticalProgramList, List<Program>> result = new HashMap<>();
            final AtomicInteger loadCount = new AtomicInteger();
            pendingCount = loadCount;
            progressBar.setVisibility(View.VISIBLE);
            highlightedIndex = findChannelIndex(channels, channelId);

            int index = 0;
            for (final VerticalProgramList view : channelRows) {
                // True when the page has fewer channels than rows, so this row gets no channel.
                if (index > channels.size() - 1) {
                    result.put(view, null);
                    applyEpgData(result);
                } else {
                    final UserChannel channel = channels.get(index);
                    new BackgroundTask<List<Program>>(new Task<List<Program>>() {

                        @Override
                        public List<Program> run() throws Exception {
                            return loadPrograms();
                        }

                        public List<Program> loadPrograms() throws Exception {
                            // The selected date is read when the task runs, not when the load is
                            // started.
                            return EpgManager.getInstance().getProgramsForChannel(channel.getChannelId(), getEpgManager().getSelectedDate());
                        }
                    }, new RestCallback<List<Program>>() {
                        @Override
                        public void onSuccess(List<Program> programs) {
                            handleEpgResult(programs);
                        }

                        public void handleEpgResult(List<Program> programs) {
                            // Reference check: if a newer fillChannels has replaced pendingCount,
                            // this result belongs to an older page and must not be counted toward
                            // the new one.
                            if (loadCount != pendingCount) {
                                return;
                            }
                            result.put(view, programs);
                            applyEpgData(result);
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            if (loadCount != pendingCount) {
                                return;
                            }
                            // A failed load is treated like a row without a channel, with null
                            // programmes.
                            result.put(view, null);
                            applyEpgData(result);
                        }
                    }).execute();
                }
                index++;
            }
        }
    }

    private void applyEpgData(HashMap<VerticalProgramList, List<Program>> result) {
        // Only the call that brings the counter to the number of rows (three) applies the data;
        // earlier calls just count.
        int processed = pendingCount.incrementAndGet();
        if (processed == channelRows.size()) {
            Logger.debug("VerticalEpgPageFragment", "All data received");

            // Update the channel rows
            int[] playingIndices = new int[processed];
            int maxChildren = 0, index = 0, maxPlayingIndex = 0, lastIndex = 0;

            //iterate through all program lists and update them
            VerticalProgramList item = null;
            boolean layoutHasFocus = false;
            List<Program> programs;
            for (VerticalProgramList listView : channelRows) {
                programs = result.get(listView);
                listView.setItems(programs);
                playingIndices[index] = listView.getPlayingIndex();

                //remember the index of the last list view that received programs
                if (programs != null) {
                    if (programs.size() > maxChildren) {
                        maxChildren = programs.size();
                    }
                    if (playingIndices[index] > maxPlayingIndex) {
                        maxPlayingIndex = playingIndices[index];
                    }
                    lastIndex = index;
                }

                index++;
            }

            index = 0;
            for (VerticalProgramList listView : channelRows) {
                // The third argument is how far this row's playing position lies behind the
                // largest one: playing positions 2, 5, 3 give 3, 0, 2.
                listView.populate(imageSetting, maxChildren, maxPlayingIndex - playingIndices[index]);
                index++;
            }

            // Shown while the selected day is not the last day. The label is selectedDate plus
            // one day. When that day is near today, the month form is put in front with a bold
            // middle dot, and the whole text is parsed as HTML.
            if (shouldShowNextDay()) {
                Date selectedDate = getEpgManager().getSelectedDate();
                Date nextDay = DateUtils3.add(selectedDate, Calendar.DAY_OF_MONTH, 1);
                String dayString = LocalizationManager.getInstance().formatRelativeDate(nextDay, true);
                if (LocaleHelper.isNearToday(nextDay)) {
                    String nextDayMonthString = LocalizationManager.getInstance().formatRelativeDate(nextDay, false);
                    String separator = "<b>&middot;</b>";
                    dayString = String.format("%s %s %s", nextDayMonthString, separator, dayString);
                }
                nextDayText.setText(Html.fromHtml(dayString));
                nextDayContainer.setVisibility(View.VISIBLE);
            } else {
                nextDayContainer.setVisibility(View.GONE);
            }

            // move the focus into the lists when the page was switched from a page arrow
            if (pageLeft.hasFocus()) {
                layoutHasFocus = true;
                item = channelRows.get(lastIndex);
            } else if (pageRight.hasFocus()) {
                layoutHasFocus = true;
                item = channelRows.get(0);
            }

            // A highlighted channel's row overrides the arrow choice. Otherwise, except on builds
            // flagged by isUnsupportedBuild, the middle row is chosen, or row 0 when only the
            // first row got programmes.
            if (highlightedIndex != null) {
                item = channelRows.get(highlightedIndex);
            } else if (!DeviceUtils.isUnsupportedBuild()) {
                item = channelRows.get(Math.min(1, lastIndex));
            }

            // Focus moves only when a page arrow had focus, so a highlighted row alone does not
            // take focus.
            if (item != null && layoutHasFocus) {
                item.requestFocusOnPlaying();
            }

            // Uses the field directly; on supported builds the getEpgManager calls in fillChannels
            // have already cached it.
            progressBar.setVisibility(View.GONE);
            epgManager.handleFirstFocus(this.pageIndex);
        }
    }


    /**
     * Headers past the page's channel count are hidden. Each remaining header shows the formatted
     * channel number and loads the logo asynchronously: the logo is shown on load, hidden on
     * error, and clicking it plays the channel in normal start mode.
     */
    private void bindChannelHeaders(List<UserChannel> channels) {
        int channelIndex = 0;
        for (Pair<ImageView, ThemedTextView> pair : channelHeaders) {
            if (channelIndex > channels.size() - 1) {
                pair.first.setVisibility(View.INVISIBLE);
                pair.second.setVisibility(View.INVISIBLE);
            } else {
                final UserChannel channel = channels.get(channelIndex);
                pair.second.setText(LocalizationManager.getInstance().formatNumber(channel.getNumber()));
                pair.second.setVisibility(View.VISIBLE);
                channel.loadIcon(pair.first, new ImageCallback() {
                    @Override
                    public void onLoaded(BitmapDrawable bitmap, ImageView view) {
                        // Shows the logo only when the callback supplies a view.
                        if (view != null) {
                            view.setImageDrawable(bitmap);
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        pair.first.setVisibility(View.INVISIBLE);
                    }
                });

                pair.first.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity) getActivity()).playChannelById(channel.getChannelId(), PlayConfig.StartMode.NORMAL);
                    }
                });
            }
            channelIndex++;
        }
    }

    /**
     * rowNumber must be 0 to 2 because it is looked up before the override; a highlighted
     * channel's row then takes its place.
     */
    public void requestFocusOnPlayingChannel(int rowNumber) {
        Logger.debug("VerticalEpgPageFragment", "Request focus on currently played channel with index " + rowNumber);
        VerticalProgramList verticalProgramList = channelRows.get(rowNumber);
        Logger.debug("VerticalEpgPageFragment", "Request focus on currently played channel on vertical layout manager " + verticalProgramList);

        if (highlightedIndex != null) {
            verticalProgramList = channelRows.get(highlightedIndex);
        }

        verticalProgramList.requestFocusOnPlaying();
    }

    /**
     * The button is offered for every selected day except the last one the owner reports.
     */
    private boolean shouldShowNextDay() {
        return !getEpgManager().isLastDay();
    }


}
