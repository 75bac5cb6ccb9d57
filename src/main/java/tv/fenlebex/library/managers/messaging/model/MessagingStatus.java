package tv.fenlebex.library.managers.messaging.model;

/**
 * State of the push messaging connection.
 */
public enum MessagingStatus
{
    STOPPED,
    STARTING,
    STARTED
}
