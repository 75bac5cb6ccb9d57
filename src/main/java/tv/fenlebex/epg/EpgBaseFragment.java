/*
 * Runs the program guide screen as the parent of four child fragments: categories, the guide grid,
 * program details and a sidebar. It passes data between them. Each data request runs in a
 * BackgroundTask, and its callback pushes the result into whichever child the tag lookup finds at
 * that moment, doing nothing when that child is absent; several failures push an empty list or map
 * instead. Categories load once the activity is created; choosing a category adds the grid and
 * details and loads that category's channels; onEpgDataRequested then fetches programs, and the
 * first delivery adds the sidebar. The ids of the playing program and channel are shared state,
 * read from the arguments and refreshed from the player through notifyPlaybackChanged and
 * restoreState.
 */
package tv.fenlebex.epg;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.fenlebex.feature.epg.data.IEPGDataProvider;
import tv.fenlebex.feature.epg.view.EPGFragment;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.common.ActiveStateProvider;
import tv.fenlebex.library.messages.FirstRowAware;
import tv.fenlebex.library.messages.FragmentCallback;
import tv.fenlebex.library.messages.IndexCallback;
import tv.fenlebex.library.messages.KeyEventHandler;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelCategory;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.recording.info.RecordingInfo2;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.media.impl.ContentRequest;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.mycontent.MyContentDataProvider;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.helpers.PlayerDialogs;
import tv.fenlebex.video.layouts.ChannelNumberSelectionLayout;
import tv.fenlebex.video.options.AbstractProgramOptionsAppDialogFragment;
import tv.fasternet.stb.R;
import app.SystemCategory;
import app.remote.keymap.RemoteKeyMap;

public class EpgBaseFragment extends Fragment implements IEPGDataProvider, FirstRowAware, KeyEventHandler, FragmentCallback, IndexCallback {

    private final String TAG = "EPGBaseFragment";
    /**
     * Every notifyPlaybackChanged call here passes this value, and because it is above -1 it
     * always lands in the timebar extra.
     */
    private final int timebarPercent = 33;
    /**
     * A null or empty value makes isCurrentlyPlayingProgramLive true. Both ids are read in
     * onCreate, overwritten by restoreState and copied into a new EPGFragment by showFragment.
     */
    private String currentProgramId;
    private String currentChannelId;

    /**
     * Set in onViewCreated. onKeyDown appends remote digits to it, and a finished number comes
     * back through channelSelectedListener.
     */
    private ChannelNumberSelectionLayout channelNumberSelection;

    /**
     * A finished number is dropped while the guide grid has not been added yet.
     */
    private void notifyChannelSelected(int number) {
        if (getEpgViewFragment() != null) {
            getEpgViewFragment().onChannelNumberSelected(number);
        }
    }

    /**
     * Only the two parental events reach the grid; any other event handed to parentalListener is
     * ignored here.
     */
    private void onParentalStatusChanged(ManagerEvent message, Event event) {
        if ((message == ManagerEvent.PARENTAL_UNLOCKED) || (message == ManagerEvent.PARENTAL_LOCKED)) {
            if (getEpgViewFragment() != null) {
                getEpgViewFragment().onParentalEvent(message);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without arguments both ids stay null, which isCurrentlyPlayingProgramLive reads as live
        // playback.
        Bundle extras = getArguments();
        if (extras != null) {
            currentProgramId = extras.getString("CURRENTLY_PLAYING_PROGRAM_ID");
            currentChannelId = extras.getString("CURRENTLY_PLAYING_CHANNEL_ID");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_epg_base, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Made non-focusable while this screen is up. onDestroyView and onIndexSelected with a
        // non-zero index set it back to true.
        MediaPlayerManager.getInstance().getPlayerSurface().setViewFocusable(false);
        // Only the categories child is added here. The grid and details follow in
        // onCategorySelected, and the sidebar follows on the first guide data.
        showFragment(CategoriesFragment.class.getName());
        loadChannels();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Digits from onKeyDown reach channelNumberSelection only after this has run.
        channelNumberSelection = view.findViewById(R.id.fragment_container_epg_channel_number_selection);
        channelNumberSelection.setChannelNumberSelectedListener(channelSelectedListener);
        updateSidebarSpacer();
    }

    /**
     * Relays numbers composed in channelNumberSelection to notifyChannelSelected.
     */
    private final ChannelNumberSelectionLayout.ChannelNumberListener channelSelectedListener = new ChannelNumberSelectionLayout.ChannelNumberListener() {

        @Override
        public void onChannelNumberSelected(final int number) {
            notifyChannelSelected(number);
        }

    };

    /**
     * Registered in onResume and unregistered in onPause, so parental changes reach the grid only
     * while this fragment is resumed.
     */
    private final EventListener parentalListener = new EventListener() {
        @Override
        public void onEventReceived(ManagerEvent message, Event event) {
            onParentalStatusChanged(message, event);
        }
    };

    /**
     * Runs inside the BackgroundTask supplier, not on the calling thread.
     */
    private static List fetchCategories() throws Exception {
        return ChannelManagerImpl.getInstance().getAllCategories();
    }

    /**
     * Fetches all channel categories in the background and gives them to the categories child,
     * preselecting the category with the most channels. On failure the child gets an empty list
     * and index -1; a null or empty result leaves the child untouched.
     */
    public void loadChannels() {
        new BackgroundTask<List>(() -> fetchCategories(), new RestCallback() {
            @Override
            public void onSuccess(Object result) {
                onCategoriesLoaded((List) result);
            }

            public void onCategoriesLoaded(List<UserChannelCategory> result) {
                if (result != null) {
                    if (result.size() > 0) {
                        if (getCategoriesFragment() != null) {
                            // The preselected index comes from the channel-id counts, not from any
                            // earlier user choice.
                            int selectedCategoryIndex = findLargestCategoryIndex(result);
                            getCategoriesFragment().setChannels(result, selectedCategoryIndex);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, String.valueOf(t.getLocalizedMessage()));
                if (getCategoriesFragment() != null) {
                    getCategoriesFragment().setChannels(new ArrayList<UserChannelCategory>(), -1);
                }
            }

            // The strict comparison keeps the first of tied categories: channel counts 3, 7, 7
            // give index 1. If every category is empty, the result is 0.
            private int findLargestCategoryIndex(List<UserChannelCategory> categories) {
                int maxIdx = 0;
                int maxSize = 0;
                for (UserChannelCategory category : categories) {
                    int size = category.getChannelIds().size();
                    if (size > maxSize) {
                        maxSize = size;
                        maxIdx = categories.indexOf(category);
                    }
                }
                return maxIdx;
            }

        }).execute();
    }

    /**
     * Reads the selected category on the calling thread, then loads that category's channels in
     * the background for guide use and hands them to the grid. A failure hands over an empty list
     * instead.
     */
    public void loadPrograms() {
        final UserChannelCategory channelsCategory = getCategoriesFragment().getSelectedChannel();
        new BackgroundTask<List>(() -> fetchChannels(channelsCategory), new RestCallback() {
            @Override
            public void onSuccess(Object result) {
                onChannelsLoaded((List) result);
            }

            public void onChannelsLoaded(List<UserChannel> result) {
                if (getEpgViewFragment() != null) {
                    getEpgViewFragment().receiveChannelsForCategory(result);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (getEpgViewFragment() != null) {
                    getEpgViewFragment().receiveChannelsForCategory(new ArrayList<UserChannel>());
                }
            }
        }).execute();
    }

    private static List fetchChannels(final UserChannelCategory channelsCategory) throws Exception {
        long channelsCategoryId = channelsCategory.getId().longValue();
        // Every call from this class requests the guide variant of the channel list.
        boolean forEpg = true;
        return ChannelManagerImpl.getInstance().getChannels(channelsCategoryId, forEpg);
    }

    private static Map fetchEpgData(final Date[] dates, final List channelIds) throws Exception {
        return EpgManager.getInstance().getProgramsForDates(dates, channelIds);
    }

    /**
     * Loads programs for the given dates and channel ids in the background. The resulting map from
     * string keys to program lists goes to the grid unchanged; a failure sends an empty map.
     */
    @Override
    public void onEpgDataRequested(final Date[] dates, final List<String> channelIds, final boolean notifyPlayback) {

        new BackgroundTask<Map>(() -> fetchEpgData(dates, channelIds), new RestCallback() {
            @Override
            public void onSuccess(Object result) {
                onEpgDataLoaded((Map) result);
            }

            public void onEpgDataLoaded(Map<String, List<Program>> epgData) {
                if (getEpgViewFragment() != null) {
                    // The sidebar is added only by a successful load that finds the grid present;
                    // later loads find it by tag and skip this step.
                    if (getSidebarFragment() == null) {
                        showFragment(SidebarFragment.class.getName());
                    }

                    // we received epg data, send them to the 'epg view'.
                    getEpgViewFragment().receiveEPGData(epgData);

                    // When notifyPlayback is set, the grid is pointed back at the playing content
                    // with the default-channel switch on and the timebar at 33 percent.
                    if (notifyPlayback) {
                        notifyPlaybackChanged(true, timebarPercent);
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (getEpgViewFragment() != null) {
                    getEpgViewFragment().receiveEPGData(new HashMap<String, List<Program>>());
                }
            }
        }).execute();
    }

    /**
     * The first selection adds a grid built with the playing ids. Later selections replace it
     * through hideFragment with a fresh EPGFragment that gets no arguments. The details pane is
     * added only once. Channels for the selected category load after that.
     */
    @Override
    public void onCategorySelected() {
        if (getEpgViewFragment() == null) {
            showFragment(EPGFragment.class.getName());
        } else {
            hideFragment(EPGFragment.class.getName());
        }

        if (getProgramDetailsFragment() == null) {
            showFragment(ProgramDetailsFragment.class.getName());
        }
        loadPrograms();
    }

    /**
     * Skipped entirely while the host activity reports itself inactive. Otherwise the details pane
     * is bound at once with the data the caller supplied, and a background refetch of the program
     * later overwrites its details; a failed refetch is only logged.
     */
    @Override
    public void onProgramSelected(final UserChannel channel, final int channelPosition, final Program program, final boolean programIsBeingViewed,
        final boolean canUseReminderDataProvider) {

        if (!isActive()) {
            return;
        }

        if (getProgramDetailsFragment() != null) {
            // See isCurrentlyPlaying: live playback matches by channel and airing time, any other
            // playback by program id.
            final boolean currentlyPlaying = isCurrentlyPlaying(program);
            getProgramDetailsFragment().bindProgram(channel, channelPosition, program, currentlyPlaying, programIsBeingViewed, canUseReminderDataProvider);
        }

        new BackgroundTask<Program>(() -> fetchProgramDetails(program), new RestCallback() {
            @Override
            public void onSuccess(Object result) {
                onProgramDetailsLoaded((Program) result);
            }

            public void onProgramDetailsLoaded(Program p) {
                if (getProgramDetailsFragment() != null) {
                    getProgramDetailsFragment().updateProgramDetails(p);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Logger.debug(TAG, t.getMessage());
            }

        }).execute();
    }

    private static Program fetchProgramDetails(final Program program) throws Exception {
        // The lookup uses only the selected program's id.
        return EpgManager.getInstance().getCurrentProgram(program.getProgramId());
    }

    @Override
    public void updateNavigationArrows(int currentIdx, int maxIdx) {
        // Nothing happens until the sidebar has been added; the computed pair goes to
        // SidebarFragment.updateArrows.
        SidebarFragment sidebarFragment = getSidebarFragment();
        if (sidebarFragment == null) {
            return;
        }
        boolean upEnabled = false;
        boolean downEnabled = false;
        // Results for (currentIdx, maxIdx): (-1, n) or (x, 0) → both true; (0, 5) → upEnabled
        // only; (4, 5) → downEnabled only; (2, 5) → neither; any pair with maxIdx 1 → both.
        if (currentIdx == -1 || maxIdx == 0) {
            upEnabled = true;
            downEnabled = true;
        } else if (currentIdx == 0 && maxIdx > 1) {
            upEnabled = true;
            downEnabled = false;
        } else if (currentIdx == (maxIdx - 1) && maxIdx > 1) {
            upEnabled = false;
            downEnabled = true;
        } else if ((currentIdx > 0 && currentIdx < maxIdx - 1) && maxIdx > 1) {
            upEnabled = false;
            downEnabled = false;
        } else {
            upEnabled = true;
            downEnabled = true;
        }
        sidebarFragment.updateArrows(upEnabled, downEnabled);
    }

    @Override
    public void onChannelLogoLoaded(UserChannel channel, Bitmap logoBitmap) {
        // Ignored once this fragment is no longer added to its activity.
        if (!isAdded()) {
            return;
        }

        if (getProgramDetailsFragment() != null) {
            getProgramDetailsFragment().updateChannelIcon(channel, logoBitmap);
        }
    }

    @Override
    public void showProgramDetails(Program program) {
        PlayerDialogs.showEpgDialog(program, getActivity());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A non-null index is treated as a digit. It is appended to the channel number input and
        // the key is consumed before the grid sees it.
        Integer digit = RemoteKeyMap.indexForKey(keyCode);
        if (digit != null) {
            channelNumberSelection.appendDigit(digit);
            return true;
        }

        // The grid gets the next chance; if it handles the key, focus moves stop here.
        if (getEpgViewFragment() != null && getEpgViewFragment().onKeyDown(keyCode, event)) {
            return true;
        }

        // DPAD_UP from the grid, or DPAD_DOWN with focus in neither the categories nor the grid,
        // is consumed only when the categories' selected tab is visible.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isEpgViewFocused()) {
            return getCategoriesFragment().isSelectedTabVisible();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !(isCategoriesFocused() || isEpgViewFocused())) {
            return getCategoriesFragment().isSelectedTabVisible();
        }

        return false;
    }

    private boolean isEpgViewFocused() {
        EPGFragment epgViewFragment = getEpgViewFragment();
        if (epgViewFragment != null) {
            View view = getEpgViewFragment().getView();
            return view != null && view.hasFocus();
        }
        return false;
    }

    private boolean isCategoriesFocused() {
        CategoriesFragment fragment = getCategoriesFragment();
        if (fragment != null) {
            View view = getCategoriesFragment().getView();
            return view != null && view.hasFocus();
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up events go only to the grid, and only while this fragment is added.
        if (!isAdded()) {
            return false;
        }

        if (getEpgViewFragment() != null) {
            return getEpgViewFragment().onKeyUp(keyCode, event);
        }
        return false;
    }

    /**
     * Updates the playing ids and forwards the whole bundle to the grid's onReshown. Without a
     * grid nothing changes, not even the ids, and a null bundle is ignored.
     */
    public void restoreState(Bundle extras) {
        if (getEpgViewFragment() == null) {
            return;
        }

        if (extras != null) {
            currentChannelId = extras.getString("CURRENTLY_PLAYING_CHANNEL_ID");
            currentProgramId = extras.getString("CURRENTLY_PLAYING_PROGRAM_ID");
            getEpgViewFragment().onReshown(extras);
        }
    }

    @Override
    public boolean isFirstRow() {
        // True only while focus is inside the categories child's view; false if that child or its
        // view does not exist.
        if (getCategoriesFragment() == null || getCategoriesFragment().getView() == null) {
            return false;
        }
        return getCategoriesFragment().getView().hasFocus();
    }

    /**
     * Paints the sidebar spacer with the deselected theme color; returns early if the view is not
     * created yet.
     */
    private void updateSidebarSpacer() {
        if (getView() == null) {
            return;
        }
        View spacer = getView().findViewById(R.id.fragment_container_epg_sidebar_spacer);
        ThemeHelper.applyTheme(spacer, ThemeConfig.create().setBackgroundColorKey("color-deselected"));
    }

    /**
     * The class name is both the branch key and the tag the getters search for, so the two must
     * stay identical. An unknown name still ends in commit() with nothing added.
     */
    private void showFragment(String name) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (name.equals(CategoriesFragment.class.getName())) {
            transaction.add(R.id.fragment_container_epg_categories, new CategoriesFragment(), CategoriesFragment.class.getName());
        } else if (name.equals(ProgramDetailsFragment.class.getName())) {
            transaction.add(R.id.fragment_container_epg_program_details, new ProgramDetailsFragment(), ProgramDetailsFragment.class.getName());
        } else if (name.equals(EPGFragment.class.getName())) {
            EPGFragment fragment = new EPGFragment();
            Bundle args = new Bundle();
            // The ids travel under the same keys that onCreate(Bundle) reads.
            args.putString("CURRENTLY_PLAYING_PROGRAM_ID", currentProgramId);
            args.putString("CURRENTLY_PLAYING_CHANNEL_ID", currentChannelId);
            fragment.setArguments(args);
            transaction.add(R.id.fragment_container_epg_horizontal, fragment, EPGFragment.class.getName());
        } else if (name.equals(SidebarFragment.class.getName())) {
            transaction.add(R.id.fragment_container_epg_sidebar, new SidebarFragment(), SidebarFragment.class.getName());
        }
        // commit() schedules the transaction, so the getters below can return null for the new
        // child until it has executed.
        transaction.commit();
    }

    /**
     * Each branch swaps the container's fragment for a fresh instance under the same tag. An
     * EPGFragment replacement gets no arguments, and there is no branch for the sidebar, so that
     * name commits an empty transaction.
     */
    private void hideFragment(String name) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (name.equals(CategoriesFragment.class.getName())) {
            transaction.replace(R.id.fragment_container_epg_categories, new CategoriesFragment(), CategoriesFragment.class.getName());
        } else if (name.equals(ProgramDetailsFragment.class.getName())) {
            transaction.replace(R.id.fragment_container_epg_program_details, new ProgramDetailsFragment(), ProgramDetailsFragment.class.getName());
        } else if (name.equals(EPGFragment.class.getName())) {
            transaction.replace(R.id.fragment_container_epg_horizontal, new EPGFragment(), EPGFragment.class.getName());
        }
        transaction.commit();
    }

    /**
     * These getters return null until the matching showFragment transaction has executed, so
     * callers null-check before use.
     */
    private CategoriesFragment getCategoriesFragment() {
        return (CategoriesFragment) getChildFragmentManager().findFragmentByTag(CategoriesFragment.class.getName());
    }

    private ProgramDetailsFragment getProgramDetailsFragment() {
        return (ProgramDetailsFragment) getChildFragmentManager().findFragmentByTag(ProgramDetailsFragment.class.getName());
    }

    private EPGFragment getEpgViewFragment() {
        return (EPGFragment) getChildFragmentManager().findFragmentByTag(EPGFragment.class.getName());
    }

    private SidebarFragment getSidebarFragment() {
        return (SidebarFragment) getChildFragmentManager().findFragmentByTag(SidebarFragment.class.getName());
    }

    /**
     * For live playback, a program matches when it is on the playing channel and the current time
     * is within its bounds. Example: no program id, playing channel c, a program on c from 10:00
     * to 11:00, checked at 10:30, gives true. Otherwise the program id must equal the playing
     * program id.
     */
    private boolean isCurrentlyPlaying(Program program) {

        if (isCurrentlyPlayingProgramLive()) {
            return program.getChannelId().equals(currentChannelId) && isAiringNow(program);
        }
        return program.getProgramId().equals(currentProgramId);

    }

    @Override
    public void onIndexSelected(int index) {

        if (!isAdded()) {
            return;
        }

        // Index 0 takes focus away from the player surface and points the grid back at the playing
        // content without the default-channel switch. Any other index gives focus back to the
        // surface. In both cases the index then goes to the details pane.
        if (index == 0) {
            MediaPlayerManager.getInstance().getPlayerSurface().setViewFocusable(false);
            notifyPlaybackChanged(false, timebarPercent);
        } else {
            MediaPlayerManager.getInstance().getPlayerSurface().setViewFocusable(true);
        }

        if (getProgramDetailsFragment() != null) {
            getProgramDetailsFragment().onIndexSelected(index);
        }
    }

    private boolean isCurrentlyPlayingProgramLive() {
        Logger.debug(TAG, "Method call: currentlyPlayingProgramIsLive()");
        // A null or empty program id counts as live; notifyPlaybackChanged stores an empty id for
        // plain channel playback.
        return currentProgramId == null || currentProgramId.isEmpty();
    }

    private boolean isAiringNow(Program program) {

        long currentTimeMillis = new java.util.Date().getTime();
        // Both bounds are inclusive, so a program also matches at exactly its start or end
        // millisecond.
        return program.getStartMillis() <= currentTimeMillis && program.getEndMillis() >= currentTimeMillis;

    }

    @Override
    public void updateRecordingStatus(final String channelId, final String programId) {

        new BackgroundTask<Boolean>(new Task() {

            @Override
            public Object run() throws Exception {
                return isRecordedOrScheduled();
            }

            public Boolean isRecordedOrScheduled() {
                if (isRecorded(programId)) {
                    return true;
                }
                if (isScheduled(programId)) {
                    return true;
                }
                return false;
            }

            private boolean isRecorded(String programId) {
                List<RecordingItem> recordedItems = getRecordedItems(programId, SystemCategory.SYSTEM_CATEGORY_RECORDED.getId());
                for (RecordingItem recordingItem : recordedItems) {
                    if (recordingItem.getProgramId().equals(programId)) {
                        return true;
                    }
                }
                return false;
            }

            private boolean isScheduled(String programId) {
                List<RecordingItem> scheduledItems = getRecordedItems(programId, SystemCategory.SYSTEM_CATEGORY_SCHEDULED.getId());
                for (RecordingItem recordingItem : scheduledItems) {
                    if (recordingItem.getProgramId().equals(programId)) {
                        return true;
                    }
                }
                return false;
            }

            // Loads every item of the given category. RestApiException and NoUserLoggedInException
            // become an empty list, which reads as not recorded or not scheduled.
            private List<RecordingItem> getRecordedItems(String programId, long categoryId) {
                List<RecordingItem> recordingItems;

                try {
                    recordingItems = MyContentDataProvider.getCategoryItems(categoryId);
                } catch (RestApiException | NoUserLoggedInException exception) {
                    return new ArrayList<RecordingItem>();
                }
                return recordingItems;
            }

        }, new RestCallback() {

            @Override
            public void onSuccess(Object result) {
                onRecordingStatusLoaded((Boolean) result);
            }

            public void onRecordingStatusLoaded(Boolean recordedOrScheduled) {
                // The details pane is updated only when the grid is present too.
                if (getEpgViewFragment() != null) {
                    getEpgViewFragment().receiveProgramRecordingInfo(channelId, programId, recordedOrScheduled);

                    if (getProgramDetailsFragment() != null) {
                        getProgramDetailsFragment().onRecordingChanged(channelId, programId, recordedOrScheduled);
                    }
                }
            }
        }).execute();
    }

    private static RecordingInfo2 fetchRecordingById(final String recordingId) throws Exception {
        return ContentManager.getInstance().getRecordingOptions(recordingId);
    }

    @Override
    public void loadRecording(final String recordingId) {

        new BackgroundTask<RecordingInfo2>(() -> fetchRecordingById(recordingId), new RestCallback() {
            @Override
            public void onSuccess(Object result) {
                onRecordingLoaded((RecordingInfo2) result);
            }

            public void onRecordingLoaded(RecordingInfo2 recording) {
                if (getEpgViewFragment() != null) {
                    getEpgViewFragment().receiveChannelTimeshiftInfo(recordingId, recording);

                    if (getProgramDetailsFragment() != null) {
                        getProgramDetailsFragment().onCatchupChanged(recordingId, recording);
                    }
                }
            }
        }).execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must stay paired with the unregister in onPause() for the same two events.
        EventBus.getInstance().register(parentalListener, true, new ManagerEvent[]{ManagerEvent.PARENTAL_UNLOCKED, ManagerEvent.PARENTAL_LOCKED});
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getInstance().unregister(parentalListener, ManagerEvent.PARENTAL_UNLOCKED, ManagerEvent.PARENTAL_LOCKED);
    }

    @Override
    public void onDestroyView() {
        // Surface focus is restored before super.onDestroyView() runs.
        MediaPlayerManager.getInstance().getPlayerSurface().setViewFocusable(true);
        super.onDestroyView();
    }

    /**
     * A program-options dialog refreshes the grid's selected program. Any dialog change refreshes
     * the categories' quota.
     */
    @Override
    public void onFragmentChanged(androidx.fragment.app.DialogFragment fragment) {

        if (fragment instanceof AbstractProgramOptionsAppDialogFragment) {
            if (getEpgViewFragment() != null) {
                getEpgViewFragment().refreshSelectedProgram();
            }
        }
        if (getCategoriesFragment() != null) {
            getCategoriesFragment().refreshQuota();
        }
    }

    /**
     * Builds a bundle with the keys that onCreate and restoreState read, taken from the player's
     * current content, and passes it to restoreState. Channel content gives its id and an empty
     * program id, which reads as live. Program content gives the player's current channel id and
     * the program id. Any other content type returns with nothing changed.
     */
    private void notifyPlaybackChanged(boolean notifyDefaultChannel, int percentage) {
        Bundle extras = new Bundle();

        ContentRequest currentContent = MediaPlayerManager.getInstance().getCurrentContent();
        String channelId;
        String programId;

        switch (currentContent.getType()) {
            case CHANNEL:
                channelId = currentContent.getContentId();
                programId = "";
                break;
            case PROGRAM:
                channelId = MediaPlayerManager.getInstance().getCurrentChannel().getId().toString();
                programId = currentContent.getContentId();
                break;
            default:
                return;

        }

        extras.putString("CURRENTLY_PLAYING_PROGRAM_ID", programId);
        extras.putString("CURRENTLY_PLAYING_CHANNEL_ID", channelId);
        extras.putBoolean("SWITCH_TO_DEFAULT_CHANNEL", notifyDefaultChannel);
        // A negative percentage leaves the timebar key out of the bundle.
        if (percentage > -1) {
            extras.putInt("PERCENT_OF_PROGRAM_AREA_TO_SHOW_TIMEBAR_LINE_AT", percentage);
        }

        restoreState(extras);
    }

    @Override
    public void reloadChannels() {
        CategoriesFragment categoriesFragment = getCategoriesFragment();
        categoriesFragment.reselectTab();
    }

    /**
     * A missing activity, or one that does not implement ActiveStateProvider, counts as active.
     */
    private boolean isActive() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof ActiveStateProvider) {
            return ((ActiveStateProvider) activity).isActive();
        }
        return true;
    }

}
