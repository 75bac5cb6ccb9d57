package tv.fenlebex.library.managers.events;

/**
 * Server resources a push message can report as changed (RESOURCE_CHANGED).
 */
public enum ResourceType {
    USER_INFO,
    USER_LIST,
    CHANNELS,
    CHANNEL_CATEGORIES,
    RECORDINGS,
    SERIES,
    REMINDERS,
    ACTIVE_SUBSCRIPTIONS,
    PURCHASED_PRODUCTS,
    FAVOURITE_MOVIES,
    FAVOURITE_PRODUCTS
}
