package tv.fenlebex.library.managers.messaging.model;

import com.google.gson.annotations.SerializedName;

/**
 * Type of a push message; it tells which body class the message carries.
 */
public enum MessageType
{
    @SerializedName("generic") GENERIC,

    @SerializedName("command-invoke") COMMAND_INVOKE,

    @SerializedName("resource-changed") RESOURCE_CHANGED,

    @SerializedName("eas-message") EAS_MESSAGE
}
