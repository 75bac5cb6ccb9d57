package tv.fenlebex.library.managers.messaging.model.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.fenlebex.library.managers.messaging.model.StreamType;

/**
 * Model object for item of messaging options response.
 */
public class MessagingOption implements Serializable
{
    /**
     * Server address where client will try to connect to fetch messages.
     */
    @SerializedName("address") private String address;

    /**
     * Streaming type.
     */
    @SerializedName("type") private StreamType streamType;

    /**
     * Brief constructor.
     */
    public MessagingOption()
    {
        // Default object constructor
    }

    /**
     * Returns server address that is meant to be connected with.
     *
     * @return server address
     */
    public String getAddress()
    {
        // MessagingClient appends query parameters to this value directly, so it must not already
        // carry a query string.
        return address;
    }

    /**
     * Returns anticipated streaming protocol - optional value.
     *
     * @return anticipated streaming protocol - optional value
     */
    public StreamType getStreamType()
    {
        // Gson leaves this null for a type name that StreamType does not list. MessagingClient
        // then skips the option.
        return streamType;
    }
}
