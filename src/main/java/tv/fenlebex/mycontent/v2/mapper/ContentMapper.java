/*
 * Turns EPG programs and recording items into RecordingCollection models, either for one program
 * with its episodes or for a series built from its programs and recordings. Each recording is
 * mapped by RecordingMapper against a channel looked up once per call, and DetailsMapper supplies
 * the details map. When parental control locks the content, localized lock texts replace the title
 * and description. Image paths are prefixed with the configured middleware address.
 */
package tv.fenlebex.mycontent.v2.mapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import tv.fenlebex.android.mycontent.module.lib.model.Recording;
import tv.fenlebex.android.mycontent.module.lib.model.RecordingCollection;
import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.channel.ChannelNotFoundException;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.content.api.recording.series.SeriesRecordingItem;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.messages.MessageKey;
import tv.fenlebex.library.messages.ParentalControl;

public class ContentMapper {
    private RecordingMapper recordingMapper = new RecordingMapper();
    private DetailsMapper detailsMapper = new DetailsMapper();
    private ConfigurationApi configuration = ConfigurationManagerImpl.getInstance();

    /**
     * Wraps the single recording as a one-element list and delegates to the list overload.
     */
    public RecordingCollection toContent(Program program, RecordingItem recordingItem) {
        return toContent(program, Collections.singletonList(recordingItem));
    }

    public RecordingCollection toContent(Program program, List<RecordingItem> episodes) {
        // The lock state of the whole collection comes from the program alone, not from its
        // episodes.
        boolean isContentLocked = ParentalControl.isContentLocked(program);

        UserChannel channel = null;

        try {
            // A failed lookup leaves channel null, and RecordingMapper then shows the channel id
            // instead of a channel name.
            channel = ChannelManagerImpl.getInstance().getChannel(program.getChannelId());
        } catch (RestApiException | NoUserLoggedInException | ChannelNotFoundException e) {
            // ignore
        }

        List<Recording> items = new ArrayList<>();
        for (RecordingItem episode : episodes) {
            items.add(recordingMapper.toItem(episode, channel));
        }

        // The collection id is the program id, and a null image path still yields the bare
        // middleware address.
        return new RecordingCollection(program.getProgramId(), program.getChannelId(),
                lockedTitle(program.getTitle(), isContentLocked),
                middlewareUrl(program.getImageUrl()),
                lockedDescription(program.getDescription(), isContentLocked),
                detailsMapper.buildDetails(program),
                items,
                isContentLocked);
    }

    /**
     * Here the lock state comes only from the recording items: one locked item locks the whole
     * series. Null lists are treated as empty.
     */
    public RecordingCollection toContent(SeriesRecordingItem seriesItem, List<Program> programs, List<RecordingItem> recordingItems) {
        if (recordingItems == null) {
            recordingItems = Collections.emptyList();
        }

        if (programs == null) {
            programs = Collections.emptyList();
        }

        boolean isContentLocked = false;

        List<Recording> recordings = new ArrayList<>();
        // With no recordings, the channel lookup is skipped.
        if (!recordingItems.isEmpty()) {
            UserChannel channel = null;

            try {
                channel = ChannelManagerImpl.getInstance().getChannel(seriesItem.getChannelId());
            } catch (RestApiException | NoUserLoggedInException | ChannelNotFoundException e) {
                // ignore
            }

            for (RecordingItem recordingItem : recordingItems) {
                // The check stops once the flag is set, but every item is still mapped.
                if (!isContentLocked && ParentalControl.isContentLocked(recordingItem)) {
                    isContentLocked = true;
                }

                recordings.add(recordingMapper.toItem(recordingItem, channel));
            }
        }

        HashMap<String, String> details = null;
        String title = null;
        String description = null;
        String imageUrl = null;
        // A series title takes precedence over program titles. When locked, it is already the lock
        // text here, and the second lockedTitle at return yields the same text.
        if (seriesItem.getTitle() != null) {
            title = lockedTitle(seriesItem.getTitle(), isContentLocked);
        }

        // Each field takes the first non-null value in program order. Example: program A with
        // description null and image "a.jpg", then program B with description "d", gives image
        // "a.jpg" and description "d". Details always come from the first program, because
        // buildDetails never returns null.
        for (Program program : programs) {
            if (description == null && program.getDescription() != null) {
                description = program.getDescription();
            }

            if (imageUrl == null && program.getImageUrl() != null) {
                imageUrl = program.getImageUrl();
            }

            if (title == null && program.getTitle() != null) {
                title = program.getTitle();
            }

            if (details == null) {
                details = detailsMapper.buildDetails(program);
            }

            // Stops early once all four values are found; otherwise every program is scanned.
            if (description != null && imageUrl != null && title != null && details != null) {
                break;
            }
        }

        // Reached only when programs is empty.
        if (details == null) {
            details = new HashMap<>();
        }

        // The collection id is the series uid. When any recording is locked, the lock texts
        // replace the title and description, including a title taken from a program.
        return new RecordingCollection(seriesItem.getSeriesUid(), seriesItem.getChannelId(),
                lockedTitle(title, isContentLocked),
                middlewareUrl(imageUrl),
                lockedDescription(description, isContentLocked),
                details,
                recordings,
                isContentLocked);
    }

    private String middlewareUrl(String addr) {
        // Plain concatenation: a null path yields only the configured address, and no separator is
        // added between the two parts.
        return configuration.get("local.MIDDLEWARE_ADDRESS", String.class) + (addr != null ? addr : "");
    }

    private String lockedDescription(String description, boolean isContentLocked) {
        // Locked content always shows the localized lock description; otherwise a null description
        // becomes an empty string.
        return isContentLocked ? LocalizationManager.getInstance().translate(MessageKey.BEETV_PARENTAL_LOCK_VOD_DESCRIPTION.getKey()) : (description != null ? description : "");
    }

    private String lockedTitle(String title, boolean isContentLocked) {
        return isContentLocked ? LocalizationManager.getInstance().translate(MessageKey.BEETV_PARENTAL_LOCK_VOD_TITLE.getKey()) : (title != null ? title : "");
    }
}
