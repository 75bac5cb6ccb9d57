package tv.fenlebex.feature.epg.data;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.List;

import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;

/**
 * The host of the EPG grid: it loads what the grid and its side panes show and is told what the
 * user does in them.
 */
public interface IEPGDataProvider {

    void onEpgDataRequested(Date[] dates, List<String> channelIds, boolean notifyPlayback);

    void onCategorySelected();

    void onProgramSelected(UserChannel channel, int channelPosition, Program program, boolean programIsBeingViewed,
                           boolean canUseReminderDataProvider);

    void updateNavigationArrows(int currentIdx, int maxIdx);

    void onChannelLogoLoaded(UserChannel channel, Bitmap logoBitmap);

    void showProgramDetails(Program program);

    void updateRecordingStatus(String channelId, String programId);

    void loadRecording(String recordingId);

    void reloadChannels();
}
