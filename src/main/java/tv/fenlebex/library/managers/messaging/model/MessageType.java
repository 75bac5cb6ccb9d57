package tv.fenlebex.library.managers.messaging.model;

/**
 * Type of a push message (the constant name is on the wire); it tells which body class the
 * message carries.
 */
public enum MessageType
{
    GENERIC,

    COMMAND_INVOKE,

    RESOURCE_CHANGED,

    EAS_MESSAGE
}
