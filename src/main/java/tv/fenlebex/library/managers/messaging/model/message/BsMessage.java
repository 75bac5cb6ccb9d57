package tv.fenlebex.library.managers.messaging.model.message;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;

import tv.fenlebex.library.managers.messaging.model.MessageType;

/**
 * Base model object that wraps all messages received via push messaging client.
 *
 */
public class BsMessage implements Serializable
{
    /**
     * Type of the message.
     */
    @SerializedName("type") private MessageType type;

    /**
     * Sender of the message.
     */
    @SerializedName("senderId") private String senderId;

    /**
     * Message id.
     */
    @SerializedName("id") private String messageId;

    /**
     * Message body object, converted to its typed body class on first access.
     */
    @SerializedName("body") private Object body;

    /**
     * Returns type of message.
     *
     * @return MessageType enum value
     */
    public MessageType getType()
    {
        return type;
    }

    /**
     * Returns body object, initialised as a body class type.
     *
     * @param <T> any class that was defined as a template body object
     * @return typed body object
     */
    public <T> T getBody()
    {
        // Only a raw LinkedTreeMap is converted. The typed result replaces the map, so later calls
        // skip this block and return the same converted object.
        if(type != null && body instanceof  LinkedTreeMap)
        {
            Gson gson = new Gson();
            Class<?> reference = null;

            if(type == MessageType.GENERIC)
            {
                reference = GenericBody.class;
            }
            else if(type == MessageType.COMMAND_INVOKE)
            {
                reference = Command.class;
            }
            else if(type == MessageType.RESOURCE_CHANGED)
            {
                reference = ResourceChangedBody.class;
            }
            else if(type == MessageType.EAS_MESSAGE)
            {
                reference = EasMessageBody.class;
            }

            if(reference != null)
            {
                // Gson parses an Object field into a map. Serialising it back to JSON lets Gson
                // bind the same data to the concrete body class for this type.
                String bodyJson = gson.toJson(this.body);
                this.body = gson.fromJson(bodyJson, reference);
            }
        }

        // This is an unchecked cast, so the caller's T must match the class chosen for the type or
        // a ClassCastException appears at the call site. Types with no mapped class return the map
        // unchanged.
        return (T) body;
    }

    @Override
    public String toString()
    {
        return String.format("BSMessage [type: %s, senderId: %s, id: %s, body: %s]", type, senderId, messageId, body);
    }
}
