/*
 * Decides whether content or titles must be hidden from the logged-in profile and holds the global
 * lock state. isContentLocked combines an age check, where isRatingRestricted derives a rating per
 * content type and isRestrictedForAge compares it with the profile limit, with a lookup of the
 * name in the sub-user permission list. The static enabled flag switches the checks off after
 * unlock with the parental PIN and back on with lock, and lockedTitle names one title that
 * maskTitle leaves visible. Masking swaps text for a localized lock title.
 */
package tv.fenlebex.library.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.managers.content.api.channel.ChannelNotFoundException;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.ParentalLockEvent;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.impl.ResourcedContentRequest;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.store.api.ContentInfo;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.PinType;
import tv.fenlebex.library.managers.user.api.SubUserPermissionException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.managers.vod.dto.VodCategoryDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.library.i18n.TranslationKey;

public final class ParentalControl {

    private static final String TAG = ParentalControl.class.getSimpleName();

    /**
     * Shared by every check; false after a successful unlock until lock is called.
     */
    private static boolean enabled = true;
    /**
     * Empty when no title is exempt; matched by exact string equality.
     */
    private static String lockedTitle = "";

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Masks by rating alone; the enabled check happens inside isRestrictedForAge.
     */
    public static String maskTitle(String title, int ageRating) {

        if (isRestrictedForAge(ageRating)) {
            title = getLockTitleFromConfig();
        }
        return title;
    }

    public static String maskTitle(String text, Object content) {
        return maskTitle(text, content, null);
    }

    /**
     * Returns text unchanged when controls are off or when title equals lockedTitle; otherwise
     * masks when the content is locked or the channel looked up by title is locked.
     */
    public static String maskTitle(String text, Object content, String title) {
        if (!enabled) {
            return text;
        }

        if ((isContentLocked(content, title) || isLockedByName(title)) && !isLockedTitle(title)) {
            return getLockTitleFromConfig();
        }
        return text;
    }

    /**
     * Lookup failures of the listed kinds are printed and treated as unlocked.
     */
    public static boolean isLockedByName(String channelName) {
        try {
            UserChannel channel = ChannelManagerImpl.getInstance().getChannel(channelName);

            return isContentLocked(channel, channelName);
        } catch (RestApiException | NoUserLoggedInException | ChannelNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    private static boolean isLockedTitle(String title) {
        return lockedTitle.equals(title);
    }

    /**
     * Fetches the profile's sub-user permission list on a new single-thread pool and waits at most
     * 10 seconds. Any failure or timeout returns true, so the title counts as listed and gets
     * locked; the pool is shut down either way.
     */
    private static boolean isTitleInUserList(final String title) throws NoUserLoggedInException {

        final UserProfile profile = UserManager.getInstance().getLoggedInUser();

        FutureTask<List<String>> task;
        task = new FutureTask<List<String>>(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                return fetchPermissions();
            }

            public List<String> fetchPermissions() throws SubUserPermissionException, RestApiException, NoUserLoggedInException {
                return UserManager.getInstance().getSubUserPermissions(profile.getProfileId());
            }
        });

        ExecutorService executorService = Executors.newFixedThreadPool(1);
        executorService.execute(task);

        List<String> result = new ArrayList<>();
        try {
            result = task.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            Logger.error(TAG,e);
            return true;
        } finally {
            executorService.shutdown();
        }

        return result.contains(title);

    }

    private static String getLockTitleFromConfig() {
        return LocalizationManager.getInstance()
                .get(TranslationKey.BEETV_PARENTAL_LOCK_CHANNEL_TITLE.getKey(), String.class);
    }

    public static boolean isContentLocked(Object content) {
        return isContentLocked(content, null);
    }

    /**
     * Only channels, programs and recordings count as lockable here; other types are still
     * rating-checked in isContentLocked.
     */
    public static boolean isLockableType(Object content) {
        return (content instanceof UserChannel |
                content instanceof Program |
                content instanceof RecordingItem);
    }

    /**
     * Locked when controls are on and isRatingRestricted says so, or when a non-blank channelName
     * is in the permission list and is not the locked title. A type isRatingRestricted does not
     * handle, including null, throws IllegalArgumentException while enabled. No logged-in user
     * during the list check is logged and treated as unlocked.
     */
    public static boolean isContentLocked(Object content, String channelName) {

        if (isLockableType(content) && channelName != null && !matchesLockedTitle(channelName)) {
            if (enabled && isRatingRestricted(content)) {
                return true;
            }
        }

        if (enabled && isRatingRestricted(content)) {
            return true;
        }

        if (StringUtils.isNotBlank(channelName)) {
            try {
                if (enabled && isTitleInUserList(channelName) && !matchesLockedTitle(channelName)) {
                    return true;
                }
            } catch (NoUserLoggedInException e) {
                Logger.error(TAG, e);
            }
        }

        return false;
    }

    /**
     * Returns true at once for catchup-available programs, recordable recordings and parentally
     * hidden channels; otherwise derives one rating and hands it to isRestrictedForAge.
     */
    private static boolean isRatingRestricted(Object entity) {
        int ageRatingFromContent;
        if (entity instanceof Program) {
            Program program = (Program) entity;
            if (program.isCatchupAvailable()) {
                return true;
            }

            // The channel part comes from getCatchupDays when non-null, else from a channel lookup
            // by id; the larger value wins, so a program value of 12 with a channel value of 16
            // gives 16, and a null program value counts as 0.
            int ageRatingFromChannel = program.getCatchupDays() != null ? program.getCatchupDays() : getChannelAgeRating(program.getChannelId());
            ageRatingFromContent = Math.max(program.getAgeRating() != null ? program.getAgeRating() : 0, ageRatingFromChannel);

        } else if (entity instanceof RecordingItem) {
            RecordingItem recordingItem = (RecordingItem) entity;
            if (recordingItem.isRecordable()) {
                return true;
            }

            // Same maximum rule for recordings, using getChannelNumber when present and the
            // parental rating, null counted as 0.
            int ageRatingFromChannel = recordingItem.getChannelNumber() != null ? recordingItem.getChannelNumber() : getChannelAgeRating(recordingItem.getChannelId());
            ageRatingFromContent = Math.max(
                    recordingItem.getParentalRating() != null ? recordingItem.getParentalRating() : 0,
                    ageRatingFromChannel
            );
        } else if (entity instanceof Product) {
            // The remaining types supply one int getter that is used as the rating directly.
            ageRatingFromContent = ((Product) entity).getAgeRating();
        } else if (entity instanceof ResourcedContentRequest) {
            ageRatingFromContent = ((ResourcedContentRequest) entity).getCount();
        } else if (entity instanceof VodContentDto) {
            ageRatingFromContent = ((VodContentDto) entity).getDuration();
        } else if (entity instanceof VodContentDetailsDto) {
            ageRatingFromContent = ((VodContentDetailsDto) entity).getDuration();
        } else if (entity instanceof ContentInfo) {
            ageRatingFromContent = ((ContentInfo) entity).getAgeRating();
        } else if (entity instanceof UserChannel) {
            UserChannel channelEntity = (UserChannel) entity;
            if (channelEntity.isParentalHidden()) {
                return true;
            }
            ageRatingFromContent = channelEntity.getAgeRating() != null ? channelEntity.getAgeRating() : 0;
        } else if (entity instanceof VodCategoryDto) {
            ageRatingFromContent = ((VodCategoryDto) entity).getDuration();
        } else {
            throw new IllegalArgumentException("Invalid content type!");
        }
        return isRestrictedForAge(ageRatingFromContent);
    }

    /**
     * Returns 0 when the channel has no rating or the lookup fails, and 0 never exceeds a profile
     * limit, so that alone restricts nothing.
     */
    public static int getChannelAgeRating(String channelName) {
        try {
            UserChannel channel = ChannelManagerImpl.getInstance().getChannel(channelName);
            Integer ageRating = channel.getAgeRating();
            if (ageRating != null) {
                return ageRating;
            }
        } catch (RestApiException | NoUserLoggedInException | ChannelNotFoundException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Restricted only when controls are on, the profile limit is positive and the content rating
     * exceeds it: limit 12 locks 16 but not 12, and limit 0 locks nothing. No logged-in user means
     * not restricted.
     */
    public static boolean isRestrictedForAge(int ageRating) {

        if (!enabled) {
            return false;
        }

        try {
            UserProfile profile = UserManager.getInstance().getLoggedInUser();

            return profile.getAgeRating() > 0 && profile.getAgeRating() < ageRating;
        } catch (NoUserLoggedInException e) {
            Logger.error(TAG, e);
        }

        return false;
    }

    /**
     * A correct parental PIN turns all checks off, clears the user session and broadcasts
     * PARENTAL_UNLOCKED; a wrong PIN changes nothing and returns false. Exceptions from these
     * calls propagate to the caller.
     */
    public static boolean unlock(String pin) throws Exception {
        if (UserManager.getInstance().verifyPin(pin, PinType.PARENTAL)) {
            enabled = false;

            UserManager.getInstance().clearSession();
            EventBus.getInstance().dispatch(ManagerEvent.PARENTAL_UNLOCKED);

            return true;
        }

        return false;
    }

    /**
     * Turns checks back on and broadcasts PARENTAL_LOCKED with the lock type; only a HARD lock
     * also clears the exempt title.
     */
    public static void lock(ParentalLockEvent.LockType lockType) {

        if (lockType == ParentalLockEvent.LockType.HARD) {
            clearLockedTitle();
        }
        enabled = true;
        EventBus.getInstance().dispatch(ManagerEvent.PARENTAL_LOCKED, new ParentalLockEvent(lockType));
    }

    public static String getLockedTitle() {
        return lockedTitle;
    }

    public static void setLockedTitle(String title) {
        lockedTitle = title;
    }

    /**
     * The value must not be null, which is why callers test null or blankness before calling.
     */
    public static boolean matchesLockedTitle(String value) {
        return value.equals(getLockedTitle());
    }

    public static void clearLockedTitle() {
        setLockedTitle("");
    }

    /**
     * Keeps the exempt title while a channel or program is playing and clears it for any other
     * media type, including null.
     */
    public static void clearUnlessLiveMedia(MediaType2 mediaType) {
        if (mediaType != MediaType2.CHANNEL && mediaType != MediaType2.PROGRAM) {
            clearLockedTitle();
        }
    }
}
