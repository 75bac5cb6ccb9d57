/*
 * Lists the notifications that managers publish and, for each one, the class name of the payload
 * object expected with it, or none. Constants with an argument store that class's name through the
 * first constructor; bare constants use the no-argument one and carry null. checkEventClassMatch
 * lets dispatch code confirm that an event object fits a constant before delivering it.
 */
package tv.fenlebex.library.managers.events;

public enum ManagerEvent {
    APPLICATION_STARTED,
    APPLICATION_PAUSED,
    APPLICATION_RESUMED,
    APPLICATION_DESTROYED,
    MANAGERS_INITIALIZED,
    MY_FAVORITE_APPS_CHANGED,
    SWITCHED_TO_CHANNEL_NOT_UNDER_SOFT_PARENTAL_LOCK,
    USER_LANGUAGE_CHANGED,
    /**
     * Several constants share one payload class. For example, PLAYER_ERROR and PIP_PLAYER_ERROR
     * both take PlayerErrorEvent, so a payload alone cannot identify its constant.
     */
    LAYOUT_DIRECTION_CHANGED(LayoutDirectionChangedEvent.class.getName()),

    PLAYER_ERROR(PlayerErrorEvent.class.getName()),
    THEME_LOADED(ThemeLoadedEvent.class.getName()),
    PIP_PLAYER_ERROR(PlayerErrorEvent.class.getName()),
    PLAYER_STATUS_CHANGED(PlayerStatusChangedEvent.class.getName()),
    PIP_PLAYER_STATUS_CHANGED(PlayerStatusChangedEvent.class.getName()),
    PLAYER_PROGRESS_CHANGED(PlayerProgressEvent.class.getName()),
    PIP_PLAYER_PROGRESS_CHANGED(PlayerProgressEvent.class.getName()),

    LICENSE_REFRESHED,
    PROGRAMS_REFRESHED(ProgramsRefreshedEvent.class.getName()),
    PROGRAM_REFRESHED(ProgramRefreshedEvent.class.getName()),
    CHANNEL_SET(ChannelSetEvent.class.getName()),
    CATEGORY_SET,

    CHANNEL_LIST_REFRESHED,
    CHANNEL_CATEGORIES_REFRESHED,
    CONFIGURATION_REFRESHED,
    LOCALIZATION_REFRESHED,

    USER_LOGGED_IN,
    USER_LOGGED_OUT,
    CURRENT_USER_AUTHORIZATION_REMOVED(UserUnauthorizedEvent.class.getName()),
    USER_TOKEN_NOT_VALID(UserUnauthorizedEvent.class.getName()),
    /**
     * Expects GenericEvent rather than the UserUnauthorizedEvent of the two constants above, so
     * senders must build that type for a match.
     */
    USER_TOKEN_NOT_VALID_WHILE_LOGGED_OUT(GenericEvent.class.getName()),

    MESSAGING_CLIENT_STATUS_CHANGE(MessagingClientStatusEvent.class.getName()),
    RECORDINGS_REFRESHED,
    SERIES_RECORDINGS_REFRESHED,
    QUOTA_REFRESHED,
    PROMOTIONS_REFRESHED,
    RECORDING_STARTED(RecordingEvent.class.getName()),
    SERIES_SCHEDULED(SeriesScheduledEvent.class.getName()),
    SERIES_CANCELED(SeriesCanceledEvent.class.getName()),
    EPISODE_ADOPTED(EpisodeAdoptedEvent.class.getName()),
    RECORDING_DELETED(RecordingEvent.class.getName()),
    RECORDING_STOPPED(RecordingEvent.class.getName()),
    REMINDER_ADDED(ReminderEvent.class.getName()),
    REMINDER_REMOVED(ReminderEvent.class.getName()),
    PARENTAL_UNLOCKED,
    PARENTAL_LOCKED(ParentalLockEvent.class.getName()),

    CURRENT_USER_UPDATED,
    BOOKMARK_ADDED(BookmarkAddedEvent.class.getName()),
    BOOKMARK_DELETED(BookmarkDeletedEvent.class.getName()),
    BOOKMARK_LIST_REFRESH(BookmarkListRefreshEvent.class.getName()),
    MEDIA_PLAYER_STATE_CHANGED(MediaPlayerStateChangedEvent.class.getName()),
    PRODUCT_PURCHASED(ProductPurchasedEvent.class.getName()),
    RESOURCE_CHANGED(ResourceChangedEvent.class.getName()),
    COMMAND_INVOKE(CommandInvokedEvent.class.getName()),
    PARENTAL_PROGRAM_SHOWN(ParentalProgramShownEvent.class.getName()),
    BARRED_PROGRAM_SHOWN(BarredProgramShownEvent.class.getName()),
    PURCHASE_RESTRICTED_PROGRAM_SHOWN(PurchaseRestrictedProgramShownEvent.class.getName()),
    CAST_DEVICE_ADDED(CastDeviceEvent.class.getName()),
    CAST_DEVICE_REMOVED(CastDeviceEvent.class.getName()),
    EAS_MESSAGE(EasMessageEvent.class.getName()),
    ADVERTISEMENT_WATCHED(AdvertisementWatchedEvent.class.getName()),
    ADVERTISEMENT_PROGRESS_CHANGED(PlayerProgressChangedEvent.class.getName()),
    GEO_BLOCKED, SHOW_DVB_SCAN, SYSTEM_TIME_CHANGED, ACTIVE_SUBSCRIPTION_CHANGED, FAVORITE_MOVIES_CHANGED;

    /**
     * Event payload class name. if it is null then no payload is associated to this event
     */
    private String eventClassName;

    /**
     * Creates an entry with the specified payload class name
     *
     * @param eventClassName - payload class name
     */
    private ManagerEvent(String eventClassName) {
        // Stored through getName(), so this is the fully qualified name, with the package prefix
        // before the simple class name.
        this.eventClassName = eventClassName;
    }

    /**
     * Creates an entry without payload
     */
    private ManagerEvent() {
        this.eventClassName = null;
    }

    /**
     * Checks if the class name of the specified event matches this entry's payload class name
     * (ignoring case); a null event matches only entries without payload.
     */
    public boolean checkEventClassMatch(Event eventObject) {
        if (eventObject == null) {
            return eventClassName == null;
        } else {
            // Compares the exact runtime class name, ignoring case, so a subclass of the payload
            // class does not match. For example, PLAYER_ERROR with new PlayerErrorEvent(t) is
            // true, while APPLICATION_STARTED with that same object compares against null and is
            // false.
            return eventObject.getClass().getName().equalsIgnoreCase(eventClassName);
        }
    }
}
