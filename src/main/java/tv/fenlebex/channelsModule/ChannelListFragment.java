/*
 * Shows the channels of one category, each paired with two programs from the EPG, and keeps that
 * pairing current while the fragment is resumed. On creation a background task builds the channel
 * list and binds it to the layout. If the list is empty or the load fails, a no-content message is
 * shown instead. While resumed, a main-thread runnable refreshes the layout once a minute and
 * starts a background pass; for each channel whose current program has ended, that pass moves the
 * next program up and fetches a new one. The pass only marks the list dirty, and the layout
 * receives the changed list on the following refresh.
 */
package tv.fenlebex.channelsModule;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.managers.content.api.epg.ProgramDateLimitReachedException;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.mycontent.listener.SelectionListener;
import tv.fenlebex.utils.AbstractEventFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

/**
 * Its arguments are written by the category pager adapter in ChannelsMenuFragment, one fragment
 * per category page.
 */
public class ChannelListFragment extends AbstractEventFragment implements SelectionListener {

    private static final String TAG = ChannelListFragment.class.getSimpleName();

    /**
     * The most recent EPG update pass, kept so that a new pass starts only after the previous one
     * has finished.
     */
    private BackgroundTask<Boolean> updateTask;
    private ChannelsModuleLayout channelsLayout;
    private ProgressBar progressBar;
    private ProgressBar loadingSpinner;
    private TextView noContentView;

    /**
     * Shared by the load task, the update pass and the refresh runnable; loadChannelPrograms
     * replaces it and applyEpgUpdates mutates its pairs in place.
     */
    private List<Pair<UserChannel, ChannelProgramPair>> channelPrograms;
    private long categoryId;
    private int position;
    private boolean isMostLeft;
    private boolean isMostRight;
    /**
     * Set by the update pass when at least one pair changed, and cleared once the list has been
     * handed to the layout.
     */
    private boolean datasetDirty;
    /**
     * Bound to the main looper so the periodic refresh runs on the UI thread.
     */
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handler = new Handler(Looper.getMainLooper());
        // Defaults of -1 and false apply when an argument is missing; a position of -1 never
        // triggers the initial focus after loading.
        categoryId = getArguments().getLong("CATEGORY_ID", -1L);
        position = getArguments().getInt("POSITION", -1);
        isMostLeft = getArguments().getBoolean("IS_MOST_LEFT", false);
        isMostRight = getArguments().getBoolean("IS_MOST_RIGHT", false);
        datasetDirty = false;

        View rootView = inflater.inflate(R.layout.fragment_channels, container, false);
        progressBar = rootView.findViewById(R.id.progress_bar_main_activity);
        channelsLayout = rootView.findViewById(R.id.channelsLayoutRecyclerView);
        loadingSpinner = rootView.findViewById(R.id.channels_fragment_loading_spinner);
        noContentView = rootView.findViewById(R.id.channels_fragment_no_content);
        
        // The text colour follows focus: the focus colour while focused, the disabled colour
        // otherwise.
        noContentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    ThemeHelper.applyTheme(noContentView, ThemeConfig.create().setTextColorKey("color-focus"));
                } else {
                    ThemeHelper.applyTheme(noContentView, ThemeConfig.create().setTextColorKey("color-text-disabled"));
                }
            }
        });

        loadingSpinner.setVisibility(View.VISIBLE);

        // Channel and program lookups run off the main thread; the callbacks below update the
        // views with the result.
        new BackgroundTask<>(ChannelListFragment.this::loadChannelPrograms, new RestCallback() {
            @Override
            public void onSuccess(Object data) {
                onChannelsLoaded((List<Pair<UserChannel, ChannelProgramPair>>) data);
            }

            @Override
            public void onFailure(Throwable exception) {
                loadingSpinner.setVisibility(View.GONE);
                showNoContent();
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            public void onChannelsLoaded(List<Pair<UserChannel, ChannelProgramPair>> channelProgramPairs) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                channelsLayout.bind(channelProgramPairs, categoryId, isMostLeft, isMostRight);
                // A null or empty list is still bound first, and then the message replaces the
                // list.
                if (channelProgramPairs == null || channelProgramPairs.size() == 0) {
                    showNoContent();
                } else {
                    showChannelList();
                }
                // Only the fragment created with position 0 moves focus to its first child after
                // loading.
                if (position == 0) {
                    channelsLayout.focusChildWithRetry(0, 0);
                }

                loadingSpinner.setVisibility(View.GONE);
            }
        }).execute();

        return rootView;
    }

    /**
     * Builds one entry per channel of the category, in the order the channel manager returns them.
     * A program lookup that throws leaves that side of the pair null instead of failing the whole
     * load; for the second lookup this holds only for the four exception types it catches.
     */
    private List loadChannelPrograms() throws Exception {
        List<UserChannel> channels = ChannelManagerImpl.getInstance().getChannels(categoryId, true);
        // The field and the list returned to onChannelsLoaded are the same object, so later
        // in-place EPG updates reach both.
        channelPrograms = new ArrayList<>();
        for (UserChannel channel : channels) {
            Program currentProgram;
            Program nextProgram;

            try {
                currentProgram = EpgManager.getInstance().getNextProgram(channel.getChannelId());
            } catch (Exception e) {
                e.printStackTrace();
                currentProgram = null;
            }

            // Without a first program there is nothing to look up, so both sides stay null and
            // applyEpgUpdates skips this channel on every pass.
            if (currentProgram != null) {
                try {
                    nextProgram = EpgManager.getInstance().getProgramById(currentProgram.getProgramId());
                } catch (RestApiException | NoUserLoggedInException | ProgramNotFoundException | ProgramDateLimitReachedException e) {
                    nextProgram = null;
                    Logger.error(TAG, e);
                }
            } else {
                nextProgram = null;
            }

            channelPrograms.add(new Pair<>(channel, new ChannelProgramPair(currentProgram, nextProgram)));
        }

        return channelPrograms;
    }

    private void showNoContent() {
        this.noContentView.setVisibility(View.VISIBLE);
        ThemeHelper.applyTheme(noContentView, ThemeConfig
                .create()
                .setTextColorKey("color-text-disabled")
                .setTextFromKey(TextKey.BEETV_NO_CONTENT));
        this.channelsLayout.setVisibility(View.GONE);
    }

    private void showChannelList() {
        this.noContentView.setVisibility(View.GONE);
        this.channelsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes at once and schedules the next run; onPause removes the pending run so that no
        // refresh happens while paused.
        refreshRunnable.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onParentalLockChanged() {
        // A parental lock change re-renders immediately instead of waiting for the next minute.
        refreshDataSet();
    }

    /**
     * Refreshes channels dataset adapter
     */
    private void refreshDataSet() {
        // Changes found by the previous pass are pushed here, so an ended program is replaced on
        // screen up to a minute after the pass. Example: a pass started at 0 s sets the flag, and
        // the refresh at 60 s calls setDataSet and then starts the next pass.
        if (datasetDirty) {
            channelsLayout.setDataSet(channelPrograms);
            datasetDirty = false;
        }
        channelsLayout.refresh();

        // On set-top boxes, focus is restored after the refresh if the list held it.
        if (DeviceUtils.isStb() && channelsLayout.hasFocus()) {
            channelsLayout.focusCurrentDelayed();
        }
        startDatasetUpdate(channelPrograms);
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshDataSet();
            // Reposts itself after 60 000 ms (1000 × 60), giving a one-minute cycle.
            handler.postDelayed(refreshRunnable, 1000 * 60);
        }
    };

    @Override
    public void onSelected(final int dir) {
        // Touch devices keep their focus; only set-top boxes move focus to the first child.
        if (DeviceUtils.isStb()) {
            channelsLayout.focusChildWithRetry(0, 0);
        }
    }

    /**
     * Runs a background task on list of channels to update epg on every channel
     * if needed
     *
     * @param channelsDataList list of channel together with its programs
     */
    private void startDatasetUpdate(List<Pair<UserChannel, ChannelProgramPair>> channelsDataList) {
        // At most one update pass runs at a time; a refresh that comes while a pass is running
        // starts none.
        if (updateTask == null || updateTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            runDatasetUpdate(channelsDataList);
        }
    }

    private void runDatasetUpdate(List<Pair<UserChannel, ChannelProgramPair>> channelsDataList) {
        updateTask = new BackgroundTask<>(() -> applyEpgUpdates(channelsDataList), new RestCallback() {

            @Override
            public void onSuccess(Object data) {
                setDatasetDirty((Boolean) data);
            }

            @Override
            public void onFailure(Throwable exception) {
                // A failed pass is only logged; the flag keeps its value and the next refresh
                // starts a new pass.
                Logger.debug(TAG, "Error updating channels dataset.");
            }

            public void setDatasetDirty(Boolean found) {
                datasetDirty = found;
            }
        });

        updateTask.execute();
    }

    /**
     * Advances each channel by at most one program per call. When the current program has ended,
     * the stored next program becomes current, and a lookup by that program's id supplies the new
     * next. If two programs have ended since the last pass, the second is advanced on the pass a
     * minute later. Returns true if any pair changed.
     */
    private static Boolean applyEpgUpdates(List channelsDataList) throws Exception {
        boolean found = false;

        for (final Pair<UserChannel, ChannelProgramPair> channelProgramPair : (List<Pair>) channelsDataList) {
            ChannelProgramPair programPair = channelProgramPair.second;
            // channels without loaded programs are skipped
            if (programPair.getCurrentProgram() != null && programPair.getNextProgram() != null
                    && programPair.getCurrentProgram().hasEnded()) {

                Program oldNextProgram = programPair.getNextProgram();
                // An exception here ends the loop and the method, so no result is returned for
                // pairs already shifted in this pass.
                Program nextProgram = EpgManager.getInstance().getProgramById(oldNextProgram.getProgramId());

                // The shared pair is changed in place; setDataSet later passes on the same list
                // objects.
                programPair.setCurrentProgram(oldNextProgram);
                programPair.setNextProgram(nextProgram);

                found = true;
            }
        }
        return found;
    }
}
