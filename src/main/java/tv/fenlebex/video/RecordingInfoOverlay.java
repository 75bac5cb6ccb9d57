/*
 * Overlay for recording playback. playContent checks the request, auto-shows the info bar on a
 * normal start and fetches the recording in the background. showRecording stores it, sets the
 * title and the share button according to the recording type, sets the duration and starts from
 * the beginning. INSTANT recordings get the channel name as their title and no share button. Other
 * recordings get the masked program title and can be shared by looking up their program and
 * channel. Until the recording loads, the share and play/pause paths depend on a null field.
 */
package tv.fenlebex.video;

import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.utils.helpers.ContentSharingIntents;
import tv.fenlebex.utils.helpers.PlayerDialogs;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.video.playback.PlayConfig;

public class RecordingInfoOverlay extends VodInfoOverlay {

    /**
     * Null until the first fetch succeeds; set in showRecording.
     */
    private RecordingItem recording;

    @Override
    public void playContent(final PlayConfig playConfig) {
        super.playContent(playConfig);

        // content still holds the previous request here, so a repeated type and id fetches
        // nothing.
        if (content != null && content.getContentType() == playConfig.getContentType() && content.getContentId().equals(playConfig.getContentId())) {
            return; //skip if we get the request to repeat same content
        }

        // The parent has already processed the config before this check can throw.
        if (playConfig.getContentType() != MediaType2.RECORDING) {
            throw new IllegalArgumentException("contentType should be RECORDING");
        }

        if (playConfig.getType() == PlayConfig.StartMode.NORMAL) {
            showInfoBar(PlayerControlsFragment.InfoBarShowMode.AUTO);
        }

        new BackgroundTask<>(new Task<RecordingItem>() {
            @Override
            public RecordingItem run() throws Exception {
                return ContentManager.getInstance().getRecordingById(playConfig.getContentId());
            }
        }, new RestCallback<RecordingItem>() {
            @Override
            public void onSuccess(RecordingItem recordingDto) {
                showRecording(recordingDto);
            }
        }).execute();

        content = playConfig;
    }

    @Override
    protected void updatePlaybackInfo(Long pos, Long percent, Long duration, String uri, String subuuid) {
        updateProgress(pos, duration, uri);
    }

    @Override
    void showShareDialog() {
        // Sharing is skipped for INSTANT recordings, which matches showRecording hiding the share
        // button for them.
        if (recording.getRecordingType() != RecordingType.INSTANT) {
            new BackgroundTask<>(new Task<Pair<Program, UserChannel>>() {
                @Override
                public Pair<Program, UserChannel> run() throws Exception {
                    // Both lookups run in one background task, one after the other. Sharing needs
                    // both, so a null program or channel makes the callback do nothing.
                    Program program = EpgManager.getInstance().getProgram(recording.getProgramId());
                    UserChannel channel = ChannelManagerImpl.getInstance().getChannel(recording.getChannelId());
                    return new Pair<>(program, channel);
                }
            }, new RestCallback<Pair<Program, UserChannel>>() {
                @Override
                public void onSuccess(Pair<Program, UserChannel> pair) {
                    if (pair.first != null && pair.second != null) {
                        Intent shareIntent = ContentSharingIntents.buildProgramShareIntent(pair.first, pair.second, null);
                        if (shareIntent != null) {
                            startActivity(Intent.createChooser(shareIntent, null));
                        } else {
                            // The toast appears only when both lookups returned values but no
                            // share intent could be built.
                            Toast.makeText(getContext(), LocalizationManager.getInstance().translate(TextKey.BEETV_EPG_NO_PROGRAM_AVAILABLE.getKey()), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }).execute();
        }
    }

    private void showRecording(final RecordingItem recordingDto) {
        seekBarLayout.setProgress(0);
        recording = recordingDto;

        // Non-instant recordings show their own title, masked for parental control using the
        // recording and its channel id.
        if (recordingDto.getRecordingType() != RecordingType.INSTANT) {
            shareImage.setVisibility(View.VISIBLE);
            contentName.setText(ParentalControl.maskTitle(recordingDto.getTitle(), recordingDto, recordingDto.getChannelId()));
        } else {
            shareImage.setVisibility(View.INVISIBLE);
            new BackgroundTask<>(new Task<UserChannel>() {
                @Override
                public UserChannel run() throws Exception {
                    return ChannelManagerImpl.getInstance().getChannel(recordingDto.getChannelId());
                }
            }, new RestCallback<UserChannel>() {
                @Override
                public void onSuccess(UserChannel userChannel) {
                    // The channel name becomes the title; a null channel or a failed lookup falls
                    // back to "recording".
                    contentName.setText(userChannel != null ? userChannel.getChannelName() : "recording");
                }

                @Override
                public void onFailure(Throwable t) {
                    contentName.setText("recording");
                }
            }).execute();
        }
        // Recordings never show the HD badge.
        hdCapabilityImage.setVisibility(View.GONE);

        // The cast binds before the division, so the millisecond value is narrowed to int first;
        // 5,400,000 ms gives 5400 s, which fills both the runtime text and the seek bar duration.
        int durationSec = (int) recordingDto.getMediaDuration() / 1000;
        totalRuntime.setText(formatDuration(durationSec));
        setDuration(durationSec);

        playFromStart();
    }

    @Override
    protected void togglePlayPause() {
        if (recording == null) {
            return;
        }
        PlayerDialogs.showRecordingDialog(recording.getRecordingId(), 0L, recording.getSeriesUid(), recording.getRecordingId(), getActivity(), null);
    }

    @Override
    public void refreshContent() {
    }

}
