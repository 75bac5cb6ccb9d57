/*
 * Shows program details in a dialog, built either from ids placed in its arguments or from a
 * Program handed to setProgram. onStart loads whichever is present and then arranges two help
 * screens around laid-out views. Left and right navigation uses an optional ProgramProvider for
 * neighbouring programs and closes the dialog when the provider runs out. Without a provider it
 * fetches the next or previous program from the EPG on a background task, and programCallback
 * displays the result. A parental status change reloads the current program, and an unlock also
 * restarts playback of the currently selected channel in the background.
 */
package tv.fenlebex.video.options;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.MainActivity;
import tv.fenlebex.fling.FlingInfo;
import tv.fenlebex.helpscreen.HelpConfig;
import tv.fenlebex.helpscreen.HelpUtils;
import tv.fenlebex.helpscreen.callback.GlobalLayoutCallback;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelBundle;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.video.playback.PlayConfig;

public class ProgramDetailFragment extends AbstractProgramOptionsAppDialogFragment
{
    /**
     * Used only when the arguments carry no program id.
     */
    protected Program program;
    /**
     * Set to null once it returns no program, so any later moveFocus call falls through to the EPG
     * fetches.
     */
    private ProgramProvider programProvider;
    /**
     * Shared by both EPG fetches in moveFocus. onFailure does nothing, so a failed fetch leaves
     * the current program on screen.
     */
    private RestCallback<Program> programCallback = new RestCallback<Program>()
    {
        public void onSuccess(Program result)
        {
            this.onProgramReceived(result);
        }

        public void onProgramReceived(Program result)
        {
            // The neighbour is shown on currentChannelId rather than on the received program's own
            // channel, because the EPG neighbours were looked up from currentProgramId.
            ProgramDetailFragment.this.showProgramById(result.getProgramId(), ProgramDetailFragment.this.currentChannelId, true);
        }

        public void onFailure(Throwable error)
        {
        }
    };

    public void setProgramProvider(ProgramDetailFragment.ProgramProvider provider)
    {
        this.programProvider = provider;
    }

    /**
     * Both ids go into the arguments read back in onStart(). Either may be null, and then
     * onStart() falls back to a program given through setProgram.
     */
    public static ProgramDetailFragment newInstance(String programId, String channelId)
    {
        ProgramDetailFragment fragment = new ProgramDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putString("PROGRAM_BUNDLE_ARG", programId);
        arguments.putString("CHANNEL_BUNDLE_ARG", channelId);
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setProgram(Program program)
    {
        this.program = program;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // An id from the arguments takes precedence over a program given through setProgram. If
        // there is neither, nothing is loaded here, but the help screens are still arranged.
        Bundle arguments = this.getArguments();
        String programId = null;
        String channelId;

        if (arguments != null)
        {
            programId = arguments.getString("PROGRAM_BUNDLE_ARG");
            channelId = arguments.getString("CHANNEL_BUNDLE_ARG");
        }
        else
        {
            channelId = null;
        }

        if (programId != null)
        {
            this.showProgramById(programId, channelId, false);
        }
        else if (this.program != null)
        {
            // This path takes the channel id from the stored program itself, not from the
            // arguments.
            this.showProgram(this.program, this.program.getChannelId(), false);
        }

        // Help screen 600 is anchored at the centre of the view from getView(). For example, left 100
        // and width 400 give centerX 300.
        HelpUtils.whenLaidOut(this.getView(), new GlobalLayoutCallback()
        {
            public void onGlobalLayout(int left, int top, int width, int height)
            {
                int centerX = left + width / 2;
                int centerY = top + height / 2;
                ProgramDetailFragment.this.showHelpScreen(600, new HelpConfig(centerX, centerY, true, HelpConfig.HorizontalAlignment.CENTER));
            }
        });
        // Help screen 601 is centred on the bottom strip and placed with VerticalPlacement.TOP,
        // unlike 600.
        HelpUtils.whenLaidOut(this.bottomStripRecyclerView, new GlobalLayoutCallback()
        {
            public void onGlobalLayout(int left, int top, int width, int height)
            {
                int centerX = left + width / 2;
                int centerY = top + height / 2;
                ProgramDetailFragment.this.showHelpScreen(601, new HelpConfig(centerX, centerY, true, HelpConfig.HorizontalAlignment.CENTER, HelpConfig.VerticalPlacement.TOP));
            }
        });

        // The two ids are registered in the order 600, 601, and only when the build is not flagged
        // as unsupported.
        if (!DeviceUtils.isUnsupportedBuild())
        {
            List<Integer> helpScreenIds = new ArrayList<>();
            helpScreenIds.add(Integer.valueOf(600));
            helpScreenIds.add(Integer.valueOf(601));
            this.setHelpScreenIds(helpScreenIds);
        }
    }

    @Override
    protected void moveFocus(boolean forward)
    {
        if (this.programProvider != null)
        {
            // The provider decides which program lies in the given direction. A null return means
            // the list is exhausted, which clears the provider and closes the dialog.
            Program nextProgram = this.programProvider.getProgram(forward);

            if (nextProgram != null)
            {
                this.showProgram(nextProgram, nextProgram.getChannelId(), true);
            }
            else
            {
                this.programProvider = null;
                this.closeDelayed();
            }
        }
        // Without a provider, the neighbouring program is fetched from the EPG.
        else if (forward)
        {
            (new BackgroundTask(new Task()
            {
                public Program fetchNextProgram() throws Exception {
                    return EpgManager.getInstance().getNextProgram(ProgramDetailFragment.this.currentProgramId);
                }
                public Object run() throws Exception {
                    return fetchNextProgram();
                }
            }, this.programCallback)).start();
        }
        else
        {
            (new BackgroundTask(new Task()
            {
                public Program fetchPreviousProgram() throws Exception {
                    return EpgManager.getInstance().getPreviousProgram(ProgramDetailFragment.this.currentProgramId);
                }
                public Object run() throws Exception {
                    return fetchPreviousProgram();
                }
            }, this.programCallback)).start();
        }
    }

    @Override
    protected FlingInfo getContentFlingInfo()
    {
        // If the selected category cannot be read, including when getSelectedCategory returns
        // null, the error is logged and the fling info is still built with a null category.
        Long categoryId;

        try
        {
            categoryId = ChannelManagerImpl.getInstance().getSelectedCategory().getId();
        }
        catch (Exception e)
        {
            Logger.error("ProgramOptionsAppDialogFragment", e);
            categoryId = null;
        }

        return new FlingInfo(this.currentChannelId, MediaType2.CHANNEL, categoryId);
    }

    @Override
    protected void onParentalStatusChanged(ManagerEvent event)
    {
        // Both flags are true, so the current program is reloaded even though its id has not
        // changed. The recommended adapter is then refreshed so its items are redrawn under the
        // new parental state.
        this.loadProgram(this.currentProgramId, this.currentChannelId, true, true);

        if (this.recommendedAdapter != null)
        {
            this.recommendedAdapter.notifyDataSetChanged();
        }

        // Only an unlock restarts playback; a lock just reloads the details.
        if (event == ManagerEvent.PARENTAL_UNLOCKED) {
            (new BackgroundTask(() -> fetchCurrentChannel(), new RestCallback<UserChannelBundle>() {
                @Override
                public void onSuccess(UserChannelBundle object) {
                    startChannelPlayback(object);
                }

                public void startChannelPlayback(UserChannelBundle channelBundle) {
                    // The activity is cast without a check, so a host other than
                    // MainActivity throws ClassCastException here.
                    MainActivity activity = (MainActivity) ProgramDetailFragment.this.getActivity();
                    if (activity == null) {
                        return;
                    }
                    boolean dashboardShown = activity.isDashboardShown();
                    // Playback is skipped when there is no current selection or when the dashboard
                    // is showing. It starts with StartMode.STB_BACKGROUND on the bundle's channel
                    // and category ids.
                    if (channelBundle != null && !dashboardShown) {
                        activity.playChannel(channelBundle.getUserChannel().getChannelId(), null, channelBundle.getUserChannelCategory().getId(), null, PlayConfig.StartMode.STB_BACKGROUND);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    Logger.error("ProgramOptionsAppDialogFragment", error);
                }
            })).start();
        }
    }

    private static UserChannelBundle fetchCurrentChannel() throws Exception
    {
        return ChannelManagerImpl.getInstance().getCurrentSelection();
    }

    /**
     * getProgram returns the neighbour in the given direction, or null when there is none, which
     * ends navigation and closes the dialog.
     */
    public interface ProgramProvider
    {
        Program getProgram(boolean forward);
    }
}
