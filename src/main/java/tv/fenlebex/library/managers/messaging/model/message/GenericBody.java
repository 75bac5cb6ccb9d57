package tv.fenlebex.library.managers.messaging.model.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Class that models generic body object of the message.
 *
 */
public class GenericBody implements Serializable
{
    /**
     * Formatted body string.
     */
    @SerializedName("bodyString") private String content;

    /**
     * Brief constructor.
     */
    public GenericBody()
    {
        // Default object constructor
    }

    @Override
    public String toString()
    {
        // Content is read from the JSON key bodyString and is null when that key is absent.
        return String.format("GenericBody [content: %s]", content);
    }
}
