/*
 * Drives the horizontal program guide: it builds a view with a channel column, a program grid, an
 * hour timeline and two overlay lines, loads one day of programs in the background, binds them to
 * rows in channel order, then scrolls to the current channel. onShow starts a 30-second refresh
 * loop and subscribes to bus events, and onHide stops both, so the two calls come in pairs.
 * onResume reloads the grid and ends by calling onPause, which only re-centers on the current
 * channel. The grid, timeline and overlays all share minuteWidth, the pixel width of one minute.
 * createView must run before any other method, because it is what assigns the views.
 */
package tv.fenlebex.epg.horizontal;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tv.fenlebex.epg.EpgComponent;
import tv.fenlebex.epg.EpgFragment;
import tv.fenlebex.epg.layouts.horizontal.ChannelListAdapter;
import tv.fenlebex.epg.layouts.horizontal.CurrentTimeLineView;
import tv.fenlebex.epg.layouts.horizontal.HorizontalProgramItem;
import tv.fenlebex.epg.layouts.horizontal.HorizontalTimelineRecyclerView;
import tv.fenlebex.epg.layouts.horizontal.ProgramsRecyclerView;
import tv.fenlebex.epg.layouts.horizontal.SelectedHourLinesView;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.RecordingEvent;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.DeviceUtils;
import tv.fasternet.stb.R;

public class HorizontalEpgManager extends EpgComponent implements EpgPage, HorizontalTimelineRecyclerView.HourSelectionListener, EventListener {
    private HorizontalTimelineRecyclerView timelineRecyclerView;
    private HorizontalScrollView horizontalScrollView;
    private RecyclerView channelsRecyclerView;
    private ProgramsRecyclerView programsRecyclerView;
    /**
     * Main-looper handler that runs the refresh loop; it is created in createView, so onShow
     * depends on that call.
     */
    private Handler handler;
    private CurrentTimeLineView currentTimeLine;
    private SelectedHourLinesView selectedHourLines;
    private EpgFragment epgContext;
    /**
     * Pixels per minute, set in onResume; the grid, timeline, overlays and the hour-centering
     * scroll all scale by it.
     */
    private int minuteWidth;
    private float channelWidthDivisor;
    /**
     * Value passed to the program grid; it stays 1 unless the theme's "epg-images" entry parses as
     * an integer.
     */
    private int imageMode = 1;
    private ManagerEvent[] subscribedEvents = new ManagerEvent[]{ManagerEvent.APPLICATION_DESTROYED, ManagerEvent.PARENTAL_UNLOCKED,
            ManagerEvent.PARENTAL_LOCKED, ManagerEvent.REMINDER_ADDED, ManagerEvent.REMINDER_REMOVED, ManagerEvent.RECORDING_STARTED, ManagerEvent.RECORDING_DELETED};

    /**
     * Runs once per cycle and re-posts itself every 30 s; each removeCallbacks before a post keeps
     * only one chain alive.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateOnHourChange();
            currentTimeLine.updatePosition(timelineRecyclerView.getListScrollX());
            timelineRecyclerView.updateCurrentHour();
            handler.postDelayed(refreshRunnable, 30000);
        }
    };

    /**
     * Returns the neighbouring index, for example 5 becomes 6 when up is true and 4 when it is
     * false, with no range check.
     */
    public static int stepIndex(int position, boolean up) {
        return up ? position + 1 : position - 1;
    }

    /**
     * True when the device's right-to-left setting differs from hFlip, e.g. an RTL device with
     * hFlip false.
     */
    public static boolean isLayoutDirectionMismatch(boolean hFlip) {
        return DeviceUtils.isRtl() != hFlip;
    }

    public HorizontalEpgManager(EpgFragment context) {
        super(context);

        this.epgContext = context;
        // Loads the shared HorizontalProgramItem resources once per manager, before any grid items
        // are built.
        HorizontalProgramItem.loadResources(epgContext.getActivity());
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_horizontal_epg, container, false);
        timelineRecyclerView = view.findViewById(R.id.timeline_recyclerview);
        channelsRecyclerView = view.findViewById(R.id.channelsRecyclerView);
        channelsRecyclerView.setLayoutManager(new LinearLayoutManager(host.getActivity()));
        programsRecyclerView = view.findViewById(R.id.programsRecyclerView);
        selectedHourLines = view.findViewById(R.id.selected_hour_lines);
        currentTimeLine = view.findViewById(R.id.current_time_line);
        horizontalScrollView = view.findViewById(R.id.horizontalScrollView);
        timelineRecyclerView.setOnRequestHorizontalScrollListener(this);
        timelineRecyclerView.setOnHourSelectedListener(this);

        // Forces the time axis to lay out left to right, so the scrollTo offsets computed from the
        // left edge in onHourSelected hold on RTL devices too.
        if (DeviceUtils.isRtl())
            horizontalScrollView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        handler = new Handler(Looper.getMainLooper());
        // Refreshes the cached purchase and recording ids that program items read before the grid
        // is first bound.
        HorizontalProgramItem.refreshPurchasedIds();
        HorizontalProgramItem.refreshRecordingIds();

        // Keeps the channel list and the program grid scrolled together; the flag stops the mirrored scroll from echoing back.
        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            boolean isScrolling = false;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (recyclerView.equals(programsRecyclerView) && !isScrolling) {
                    isScrolling = true;
                    channelsRecyclerView.scrollBy(dx, dy);
                } else if (recyclerView.equals(channelsRecyclerView) && !isScrolling) {
                    isScrolling = true;
                    programsRecyclerView.scrollBy(dx, dy);
                }
                // Reset after every callback, so only the scroll nested inside this call is
                // suppressed.
                isScrolling = false;
            }
        };

        programsRecyclerView.setOnScrollListener(onScrollListener);
        channelsRecyclerView.setOnScrollListener(onScrollListener);
        try {
            // If the theme value is missing or not a number, the exception is logged and imageMode
            // keeps its previous value.
            imageMode = Integer.parseInt(ThemeManager.getInstance().get("epg-images", String.class));
        } catch (Exception e) {
            Logger.error(String.format("Exception while parsing theme value for %s : %s", "epg-images", e.getMessage()));
        }

        // Visible minutes across the grid width; see onResume for how minuteWidth is derived from
        // it.
        channelWidthDivisor = 195;

        return view;
    }

    private void updateOnHourChange() {
        long currentTime = System.currentTimeMillis();
        // Minute within the hour, counted from epoch milliseconds; e.g. 90 minutes past the epoch
        // gives 30.
        int minutes = (int) ((currentTime / 60000) % 60);

        // Because the loop runs every 30 s, this branch can fire on more than one tick during
        // minute 0; each run re-centers the timeline and grid on now.
        if (minutes == 0) {
            timelineRecyclerView.scrollToNow();
            timelineRecyclerView.notifyDataChanged();
            programsRecyclerView.scrollToNow();
        }
    }

    @Override
    public void onShow() {
        handler.removeCallbacks(refreshRunnable);
        // The first tick comes 3 s after showing; later ticks follow every 30 s.
        handler.postDelayed(refreshRunnable, 3000);
        EventBus.getInstance().register(this, true, subscribedEvents);
    }

    @Override
    public void onHide() {
        handler.removeCallbacks(refreshRunnable);
        EventBus.getInstance().unregister(this, subscribedEvents);
    }

    /**
     * Jumps to the row of the channel with this number.
     */
    @Override
    public void setPosition(int position) {
        List<UserChannel> channels = host.getChannels();
        // When several channels share the number, each match scrolls, so the last one decides the
        // final row; with no match, nothing moves.
        for (int i = 0; channels != null && i < channels.size(); i++) {
            if (Integer.valueOf(position).equals(channels.get(i).getNumber())) {
                scrollToChannel(i);
                programsRecyclerView.scrollToChannel(i);
            }
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // The visible argument is ignored; the grid is always reloaded.
        onResume();
    }

    @Override
    public void refresh() {
        // Re-centers on the current channel only once the grid has rows to scroll.
        if (programsRecyclerView.getChildCount() > 0)
            onPause();
    }

    @Override
    public void onResume() {
        // Works only while the host and its view exist, because the view width is needed for
        // minuteWidth.
        if (host != null && host.getView() != null) {
            List<UserChannel> channels = host.getChannels();

            if (channels == null || channels.size() == 0) {
                Logger.warn("HorizontalEPGManager", "channels null or size = 0!");
                return;
            }

            final Date date = DateUtils3.startOfDay(host.getSelectedDate());

            // Worked example: a 1920 px wide view with a 360 px channel column gives (1920 - 360)
            // / 195 = 8 px per minute, so one hour is 480 px.
            minuteWidth = (int) ((host.getView().getWidth() - (int) host.getResources().getDimension(R.dimen.h_epg_channels_width)) / channelWidthDivisor);

            new BackgroundTask<Map<String, List<Program>>>(new Task() {
                @Override
                public Map<String, List<Program>> run() throws Exception {
                    return loadPrograms();
                }

                public Map<String, List<Program>> loadPrograms() throws Exception {
                    return EpgManager.getInstance().getProgramsByChannel(date);
                }

            }, new RestCallback<Map<String, List<Program>>>() {
                @Override
                public void onSuccess(Map<String, List<Program>> value) {
                    handlePrograms(value);
                }

                public void handlePrograms(Map<String, List<Program>> epg) {
                    // Overlays and the hour selection are reset before the new adapters are bound,
                    // so no marker from the previous day remains.
                    currentTimeLine.setVisibility(View.INVISIBLE);
                    selectedHourLines.setSelectedHour(null);
                    timelineRecyclerView.clearSelectedHour();
                    selectedHourLines.setMinuteWidth(minuteWidth);
                    currentTimeLine.setMinuteWidth(minuteWidth);
                    channelsRecyclerView.setAdapter(new ChannelListAdapter(host.getActivity(), channels));
                    programsRecyclerView.setPrograms(minuteWidth, host.getActivity(), mapProgramsByChannel(epg, channels), date, epgContext.getSelectedCategory().getId().longValue(), imageMode);

                    // The now-line is shown and the timeline scrolled to now only when the
                    // selected day is today.
                    if (DateUtils3.today().compareTo(date) == 0) {
                        timelineRecyclerView.scrollToNow();
                        currentTimeLine.setVisibility(View.VISIBLE);
                    }

                    timelineRecyclerView.setMinuteWidth(minuteWidth);
                    timelineRecyclerView.setSelectedDate(date);
                    host.onEpgLoaded();
                    // Runs after the grid is bound, so the scroll to the current channel finds its
                    // rows.
                    HorizontalEpgManager.this.onPause();
                }
            }).execute();
        }
    }

    @Override
    public void onPause() {
        new BackgroundTask<UserChannel>(new Task() {
            @Override
            public UserChannel run() throws Exception {
                return loadChannel();
            }

            public UserChannel loadChannel() throws Exception {
                return ChannelManagerImpl.getInstance().getCurrentChannel();
            }
        }, new RestCallback<UserChannel>() {

            @Override
            public void onSuccess(UserChannel value) {
                handleCurrentChannel(value);
            }

            public void handleCurrentChannel(UserChannel userChannel) {
                int index = 0;
                Iterator<UserChannel> iterator = host.getChannels().iterator();

                // Each check consumes one element: a match at position k stops the loop with index
                // k.
                while (iterator.hasNext() && !iterator.next().getChannelId().equals(userChannel.getChannelId())) {
                    index++;
                }

                scrollToChannel(index);

                // Only on builds that DeviceUtils.isUnsupportedBuild reports does the grid also
                // get its own scrollToChannel call.
                if (DeviceUtils.isUnsupportedBuild())
                    programsRecyclerView.scrollToChannel(index);
            }

            @Override
            public void onFailure(Throwable t) {
                Logger.error("HorizontalEPGManager", t);
            }
        }).execute();
    }

    /**
     * Keeps the channel column and the program grid on the same row index.
     */
    public void scrollToChannel(int index) {
        channelsRecyclerView.scrollToPosition(index);
        programsRecyclerView.scrollToPosition(index);
    }

    /**
     * Keys are row positions in the order of channels, looked up by channel id; a channel absent
     * from programMap maps to null, e.g. channels [A, B] with only B in the map give {0: null, 1:
     * B's list}.
     */
    public Map<Integer, List<Program>> mapProgramsByChannel(Map<String, List<Program>> programMap, List<UserChannel> channels) {
        int i = 0;
        Map<Integer, List<Program>> programs = new HashMap<>(channels.size());

        for (UserChannel channel : channels) {
            programs.put(i++, programMap.get(channel.getChannelId()));
        }

        return programs;
    }

    @Override
    public void onScrolled(int scrollPosition, int scrollSource) {
        // Keeps both overlays aligned with the timeline's horizontal scroll offset.
        selectedHourLines.updateOffset(scrollPosition);
        currentTimeLine.updatePosition(scrollPosition);
    }

    @Override
    public void onHourSelected(int hour) {
        // The hour lines move at once to the current offset, and the delayed calls below follow
        // the scroll.
        selectedHourLines.setSelectedHour(hour);
        selectedHourLines.updateOffset(timelineRecyclerView.getListScrollX());
        timelineRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // onScrolled ignores the scrollSource argument, so -10 has no effect. The 250 ms
                // delay matches the scroll below.
                onScrolled(timelineRecyclerView.getListScrollX(), -10);
            }
        }, 250);
        horizontalScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Scroll so that the middle of the selected hour sits in the center of the view
                horizontalScrollView.scrollTo((hour * 60 * minuteWidth) - ((horizontalScrollView.getWidth() / 2) - (30 * minuteWidth)), 0);
            }
        }, 250);
    }

    @Override
    public void onEventReceived(ManagerEvent event, Event eventData) {
        // Parental changes first redraw the grid and then fall through. A recording start that is
        // not of type PROGRAM stops there, and every other case falls into the id refresh below.
        switch (event) {
            case PARENTAL_LOCKED:
            case PARENTAL_UNLOCKED:
                programsRecyclerView.getAdapter().notifyDataSetChanged();
            case RECORDING_STARTED:
                if (eventData instanceof RecordingEvent) {
                    if (((RecordingEvent) eventData).getRecordingType() != RecordingType.PROGRAM) {
                        break;
                    }
                }
            case RECORDING_DELETED:
            case REMINDER_ADDED:
            case REMINDER_REMOVED:
                HorizontalProgramItem.refreshRecordingIds();
                programsRecyclerView.getAdapter().notifyDataSetChanged();
                break;
            case APPLICATION_DESTROYED:
                // Stops the refresh loop; the bus registration is undone only in onHide.
                handler.removeCallbacks(refreshRunnable);
        }
    }
}
