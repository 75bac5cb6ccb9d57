package tv.fenlebex.library.managers.messaging.model.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.fenlebex.library.managers.events.ResourceType;

/**
 * Message body of a RESOURCE_CHANGED message: which resource of the user changed.
 */
public class ResourceChangedBody implements Serializable
{
    @SerializedName("resource") private ResourceType resource;

    public ResourceType getResource()
    {
        return resource;
    }

    @Override
    public String toString()
    {
        return String.format("ResourceChangedBody [resource: %s]", resource);
    }
}
