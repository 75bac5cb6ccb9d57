package tv.fenlebex.library.managers.media.api.resource;

import java.util.List;
import java.util.Map;

import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.managers.content.api.channel.info.ChannelInfo;
import tv.fenlebex.library.managers.content.api.channel.info.UserChannelInfo;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.media.api.resource.model.MediaResource;
import tv.fenlebex.library.managers.media.impl.ContentRequest;

/**
 * Contract for a source of playable media resources: it holds a list of protocol stacks, looks up
 * resources for a content request with a picture-in-picture flag, checks a resource list with
 * validate, and turns channel info maps into UserChannel objects keyed by id.
 */
public interface MediaResourceSource {

    void setProtocols(List<ProtocolStack> protocols);

    List<ProtocolStack> getProtocols();

    /**
     * Gives a boolean verdict on a resource list of the kind findResources returns.
     */
    boolean validate(List<MediaResource> results);

    /**
     * A missing content item is reported through ContentNotFoundException.
     */
    List<MediaResource> findResources(ContentRequest contentRequest, boolean pipMode)
        throws ContentNotFoundException;

    /**
     * Map the provider specific channels to their id.
     */
    Map<String, UserChannel> mapChannels(Map<String, ChannelInfo> channelsInfo, Map<String, UserChannelInfo> userChannelsInfo);

}
