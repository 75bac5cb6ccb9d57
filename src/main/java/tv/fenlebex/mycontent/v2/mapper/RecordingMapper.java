/*
 * Maps one RecordingItem to a Recording row, resolving the channel name and hiding the title when
 * parental control locks the item.
 */
package tv.fenlebex.mycontent.v2.mapper;

import tv.fenlebex.android.mycontent.module.lib.model.Recording;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.messages.MessageKey;
import tv.fenlebex.library.messages.ParentalControl;

public class RecordingMapper {
    public Recording toItem(RecordingItem recordingItem, UserChannel channel) {
        boolean isItemLocked = ParentalControl.isContentLocked(recordingItem);

        String channelName;

        // A null channel falls back to the channel id, so the row still shows a channel label.
        if (channel != null) {
            channelName = channel.getChannelName();
        } else {
            channelName = recordingItem.getChannelId();
        }

        // getStart() must be non-null: it is passed as the date and, through getTime(), as epoch
        // milliseconds.
        return new Recording(
                recordingItem.getRecordingId(),
                recordingItem.getStart(),
                recordingItem.getStart().getTime(),
                recordingItem.getMediaDuration(),
                channelName,
                lockedTitle(recordingItem, isItemLocked),
                isItemLocked
        );
    }

    private String lockedTitle(RecordingItem recordingItem, boolean isItemLocked) {
        String title = recordingItem.getTitle();
        // A locked item gets the localized lock title, and an unlocked item with no title gets an
        // empty string.
        return isItemLocked ? LocalizationManager.getInstance().translate(MessageKey.BEETV_PARENTAL_LOCK_VOD_TITLE.getKey()) : (title != null ? title : "");
    }
}
