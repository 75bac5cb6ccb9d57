/*
 * Builds the ordered list of playable media resources for a content request, and filters channel
 * maps down to what this device can play. findResources gets raw resources by media type and
 * rewrites radio playlist and multicast URLs in place. It then keeps resources that match the
 * device type and the protocol list given to setProtocols, and applyRules sorts them by the
 * configured protocol order and by orchestration rules fetched from the server. mapChannels and
 * validate use a stricter test that needs both a device profile and a supported protocol. All of
 * this state lives in a lazily created singleton: a static protocol order read from configuration,
 * the protocols list, and orchestration rules fetched once per process and cached.
 */
package tv.fenlebex.library.managers.media.impl;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.channel.ChannelType2;
import tv.fenlebex.library.managers.content.api.channel.info.ChannelInfo;
import tv.fenlebex.library.managers.content.api.channel.info.UserChannelInfo;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.media.api.MediaResourceOrchestrationBody;
import tv.fenlebex.library.managers.media.api.MediaResourceOrchestrationRules;
import tv.fenlebex.library.managers.media.api.resource.DeviceType;
import tv.fenlebex.library.managers.media.api.resource.MediaResourceSource;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.api.resource.ProtocolStack;
import tv.fenlebex.library.managers.media.api.resource.model.MediaResource;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestResponse2;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.managers.store.api.ProductNotFoundException;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.ProductState;
import tv.fenlebex.library.managers.store.api.model.ProductType;
import tv.fenlebex.library.managers.store.manager.StoreManager;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.Predicate;

public class MediaResourceProvider implements MediaResourceSource {
    private static final String TAG = MediaResourceProvider.class.getName();

    /**
     * Static, but assigned in the private constructor; during sorting each resource's protocol
     * stack is looked up in it with indexOf.
     */
    private static List<String> protocolOrder;

    private static MediaResourceProvider instance;

    /**
     * Stays null until a fetch succeeds; a failed fetch leaves it null, so the next findResources
     * call tries again.
     */
    private MediaResourceOrchestrationRules orchestrationService;

    /**
     * setProtocols must be called before findResources, mapChannels or validate, since all three
     * call contains on this list directly.
     */
    private List<ProtocolStack> protocols;

    private MediaResourceProvider() {
        // Each configured entry has '|' replaced by ',', so an entry written as A|B becomes A,B
        // before it is matched against protocol stack values.
        protocolOrder = ConfigurationManagerImpl.getInstance().get("local.MEDIA_RESOURCE_PROTOCOL_ORDER", List.class);
        if(!protocolOrder.isEmpty()){
            for (int i = 0; i < protocolOrder.size(); i++)
                protocolOrder.set(i, protocolOrder.get(i).replace('|', ','));
        }
    }

    private MediaResourceOrchestrationRules getOrchestrationService() throws NoUserLoggedInException, RestApiException {
        if (orchestrationService == null) {
            UserProfile loggedInUser = UserManager.getInstance().getLoggedInUser();
            // The URL carries the logged-in user's region and profile ids, and the response data
            // is cast straight to the rules type.
            orchestrationService = (MediaResourceOrchestrationRules)
                    OkHttpRestApi.getInstance().getObject(MediaResourceOrchestrationRules.class,
                            buildOrchestrationUrl(loggedInUser), null).getData();

            Logger.info(TAG, orchestrationService.toString());
        }

        return orchestrationService;
    }

    /**
     * Created on the first call; the constructor reads the protocol order from configuration, so
     * configuration must be loaded by then.
     */
    public static MediaResourceSource getInstance() {
        if (instance == null)
            instance = new MediaResourceProvider();

        return instance;
    }

    /**
     * Resources are returned with device-specific matches first and generic ones after, then
     * sorted by applyRules; ContentNotFoundException is thrown when the lookup fails or yields
     * nothing.
     */
    @Override
    public List<MediaResource> findResources(ContentRequest contentRequest, boolean pipMode) throws ContentNotFoundException {

        Logger.debug(TAG, String.format(Locale.US, "getMediaResources called for content type %s and id %s", contentRequest.getType(), contentRequest.getContentId()));


        List<MediaResource> mrForSpecificDevice = new ArrayList<>();
        List<MediaResource> mrForAllDevices = new ArrayList<>();

        List<MediaResource> resources = null;
        UserChannel channel = null;

        try {
            switch (contentRequest.getType()) {
                case MOVIE:
                case MOVIE_TRAILER:
                    // MOVIE and MOVIE_TRAILER requests must be ResourcedContentRequest instances;
                    // any other class throws ClassCastException here, which the catch below turns
                    // into ContentNotFoundException.
                    ResourcedContentRequest resourcedContentRequest = (ResourcedContentRequest) contentRequest;
                    resources = resourcedContentRequest.getResources();
                    break;
                case CHANNEL:
                    channel = ChannelManagerImpl.getInstance().getChannel(contentRequest.getContentId());
                    // pipMode picks the picture-in-picture stream list instead of the main one;
                    // channel is set only in this branch, and that is what enables the radio
                    // handling below.
                    resources = pipMode ? channel.getChannelInfo().getPipStreams() : channel.getChannelInfo().getStreams();
                    break;
                case PROGRAM:
                    resources = ContentManager.getInstance().getRecordingMedia(contentRequest.getContentId());
                    break;
                case RECORDING:
                    resources = ContentManager.getInstance().getRecordingMediaItems(contentRequest.getContentId());
                    break;
            }
        } catch (Exception e) {
            // Every exception from the lookups ends up here; only its message is logged before it
            // is rethrown as ContentNotFoundException.
            Logger.error(TAG, String.format(Locale.US, "Error retrieving media resources for content type %s and id %s with cause %s", contentRequest.getType(), contentRequest.getContentId(), e.getMessage()), e);
            throw new ContentNotFoundException("Exception while retrieving list of media resources");
        }

        // Also reached when the request type matches no case above, because resources then stays
        // null.
        if (resources == null || resources.isEmpty()) {
            Logger.error(TAG, "getMediaResources List of media resources is empty, cannot filter / sort them!");
            throw new ContentNotFoundException("List of media resources is empty, cannot filter/sort them!");
        }

        DeviceType deviceType = DeviceManagerImpl.getInstance().getDeviceType();
        Logger.debug(TAG, "My protocols: " + protocols);
        for (MediaResource resource : resources) {
            Logger.debug(TAG, "Inspecting " + resource);
            if (resource.getSrc() == null)
                continue;

            // if radio channel, handle different
            if (channel != null) {
                // For audio channels whose src is an .m3u playlist, the playlist is downloaded and
                // the src is replaced by the stream it points to; a non-200 response leaves the
                // src unchanged.
                if ((channel.getType() == ChannelType2.AUDIO) && (resource.getSrc().endsWith(".m3u"))) {

                    try {
                        Logger.debug(TAG, String.format(Locale.US, "Inspecting media resource of radio channel %s, fetching playlist content", contentRequest.getContentId()));
                        RestResponse2 response = OkHttpRestApi.getInstance().fetchUrl(resource.getSrc());
                        String playlistContent = null;
                        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                            playlistContent = response.getBody();
                        }
                        if (playlistContent != null) {

                            Logger.debug(TAG, "Radio playlist fetched, inspecting content");
                            Scanner playlistScanner = new Scanner(playlistContent);
                            String streamUrl = null;
                            // Takes the first line that contains no '#', which skips comment and
                            // directive lines; streamUrl stays null if every line has one.
                            while (playlistScanner.hasNextLine() && streamUrl == null) {
                                streamUrl = playlistScanner.nextLine();
                                if (streamUrl != null && streamUrl.contains("#")) {
                                    streamUrl = null;
                                }
                            }

                            playlistScanner.close();

                            Logger.debug(TAG, "Radio content fetched, resolved to: " + streamUrl);

                            if (streamUrl != null)
                                resource.setSrc(streamUrl.replaceFirst("https", "icy").replaceFirst("http", "icy"));
                        }
                    } catch (RestApiException e) {
                        // On a fetch failure the error is logged and the resource keeps its
                        // playlist URL.
                        Logger.error(TAG, e);
                    }
                }
            }

            /*
             * MCAST url might be in wrong format, lets quickly fix that
			 */
            if ((resource.getProtocolStackType() != null) && (resource.getProtocolStackType() == ProtocolStack.MCAST)) {
                if (!resource.getSrc().startsWith("udp://@")) {
                    Logger.warn(TAG, "Fixing MCAST link... " + resource.getSrc());
                    resource.setSrc(resource.getSrc().replace("igmp://", "udp://@"));
                    Logger.warn(TAG, "MCAST link is now " + resource.getSrc());
                }
            }

            List<DeviceType> profiles = resource.getProfiles();
            // The block is entered when the resource lists profiles or its stack is unsupported;
            // resources with no profiles and a supported stack skip it and go to the generic list.
            if (((profiles !=
                    null) && (!profiles.isEmpty())) || !protocols.contains(resource.getProtocolStackType())) {
                // With an empty protocols list nothing is dropped here for its stack, but only
                // resources whose profiles include this device get through below.
                if (!protocols.isEmpty() && !protocols.contains(resource.getProtocolStackType()))
                    continue;

                // Only resources whose profiles include this device reach the specific list; every
                // other resource that enters this block is dropped by the continue.
                if (profiles != null)
                for (DeviceType item : profiles) {
                    if (deviceType == item) {
                        Logger.debug(TAG, "Adding this MR by condition 1");
                        mrForSpecificDevice.add(resource);
                        break;
                    }
                }
                continue;
            }

            Logger.debug(TAG, "Adding this MR by condition 2");
            mrForAllDevices.add(resource);
        }

        if (!mrForAllDevices.isEmpty()) {
            // Device-specific resources go first; Collections.sort is stable, so this order holds
            // among resources that the later sorts rank equally.
            mrForSpecificDevice.addAll(mrForAllDevices);
        }

        // Fallback used when the rules cannot be fetched, so resources are still returned, ordered
        // by whatever a freshly built rules object carries.
        MediaResourceOrchestrationRules mediaOrchestrationService = new MediaResourceOrchestrationRules();

        try {
            mediaOrchestrationService = getOrchestrationService();
        } catch (NoUserLoggedInException | RestApiException e) {
            Logger.error(TAG, String.format("Error fetching mr orchestration rules: %s", e));
        }

        List<MediaResource> finalList = applyRules(mrForSpecificDevice, contentRequest.getType(), mediaOrchestrationService);

        Logger.debug(TAG, "getMediaResources returning list of size " + finalList.size());
        return finalList;
    }

    /**
     * CHANNEL requests use the channel rules body and the listed non-channel types use the other
     * body; any other type comes back unsorted.
     */
    private static List<MediaResource> applyRules(List<MediaResource> mrList, MediaType2 type, MediaResourceOrchestrationRules rules) {
        Logger.debug(TAG, String.format("Initial mrList: %s", mrList));
        switch (type) {
            case CHANNEL:
                mrList = sortResources(mrList, rules.getChannelBody());
                break;
            case PROGRAM:
            case MOVIE:
            case MOVIE_TRAILER:
            case RECORDING:
                mrList = sortResources(mrList, rules.getOtherBody());
                break;
        }

        Logger.debug(TAG, String.format("Final mrList: %s", mrList));
        return mrList;
    }

    private static List<MediaResource> sortResources(List<MediaResource> list, final MediaResourceOrchestrationBody
            orchestrationBody) {
        // Sorts the caller's list in place by each resource's index in protocolOrder.
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareProtocolIndex((MediaResource) o1, (MediaResource) o2);
            }

            public int compareProtocolIndex(MediaResource o1, MediaResource o2) {
                // indexOf gives -1 for a stack missing from the order, so with order [A, B] the
                // stacks B, C, A sort as C, A, B.
                return protocolOrder.indexOf(o1.getProtocolStack()) - protocolOrder.indexOf(o2.getProtocolStack());
            }
        });

        if (orchestrationBody != null) {
            // When orchestration is enabled, resources whose OTag is in the ignore list are
            // removed, and list is replaced by the filtered result.
            if (orchestrationBody.getOrchestrationEnabled()) {
                list = CollectionUtils.filter(list, new Predicate() {
                    @Override
                    public boolean apply(Object o) {
                        return isAllowed((MediaResource) o);
                    }

                    public boolean isAllowed(MediaResource mr) {
                        return !orchestrationBody.getIgnoreList().contains(mr.getOTag());
                    }
                });
            }

            // This second sort runs even when orchestration is disabled; being stable, it keeps
            // the protocol order among resources with equal OTag rank.
            final List<String> order = orchestrationBody.getPreferOrder();

            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareOTagIndex((MediaResource) o1, (MediaResource) o2);
                }

                public int compareOTagIndex(MediaResource o1, MediaResource o2) {
                    // With preferOrder [X, Y], OTags Y, Z, X sort as Z, X, Y, because unlisted
                    // tags get -1.
                    return order.indexOf(o1.getOTag()) - order.indexOf(o2.getOTag());
                }
            });
        }
        return list;
    }

    @Override
    public void setProtocols(List<ProtocolStack> protocols) {
        // The list is stored as given, not copied, so later changes by the caller affect
        // filtering.
        this.protocols = protocols;
    }

    @Override
    public List<ProtocolStack> getProtocols() {
        return protocols;
    }

    /**
     * filter channels which doesnt contain stream for this device
     *
     * @param channelInfos     List of channels to filter
     * @param userChannelInfos user channel data keyed by channel id
     * @return filtered channels only for this device model
     */
    @Override
    public Map<String, UserChannel> mapChannels(
            Map<String, ChannelInfo> channelInfos,
            Map<String, UserChannelInfo> userChannelInfos
    ) {
        // A channel is kept only if it belongs to an available product and at least one stream
        // passes the device-and-protocol test; the first such stream is enough.
        DeviceType deviceType = DeviceManagerImpl.getInstance().getDeviceType();

        final Map<String, UserChannel> result = new HashMap<>();

        for (ChannelInfo channelInfo : channelInfos.values()) {
            if (channelInfo == null)
                continue;

            try {
                // Checking the product first means channels without an available product are
                // skipped before their streams are looked at.
                if (!isProductAvailable(channelInfo.getId())) {
                    Logger.warn(TAG, String.format(
                            "Not adding channel %s to channel list since channel doesnt belong to any product in my subscription or any public subscription!", channelInfo.getName()));
                    continue;
                }

                List<MediaResource> streams = channelInfo.getStreams();
                if (streams == null || streams.isEmpty())
                    continue;

                for (MediaResource resource : streams) {
                    List<DeviceType> profiles = resource.getProfiles();

                    // Stricter than findResources: a stream with no profiles never qualifies, and
                    // an empty protocols list rejects every stream.
                    if (profiles != null && profiles.contains(deviceType) && protocols.contains(resource.getProtocolStackType())) {
                        // Keyed by channel id; if userChannelInfos has no entry for the id, the
                        // UserChannel is built with null user data.
                        result.put(channelInfo.getId(), new UserChannel(userChannelInfos.get(channelInfo.getId()), channelInfo));
                        break;
                    }
                }

            } catch (Exception e) {
                // A failure for one channel, including in the product lookup, is logged, and only
                // that channel is left out.
                Logger.warn(TAG, e.getMessage());
            }
        }
        return result;
    }

    @Override
    public boolean validate(List<MediaResource> resources) {
        // Returns true as soon as one resource has this device in its profiles and a stack in
        // protocols; a null or empty list gives false.
        DeviceType deviceType = DeviceManagerImpl.getInstance().getDeviceType();
        if (resources == null || resources.isEmpty())
            return false;

        for (MediaResource mr : resources) {
            List<DeviceType> profiles = mr.getProfiles();

            if (profiles != null && profiles.contains(deviceType) && protocols.contains(mr.getProtocolStackType()))
                return true;
        }

        return false;
    }

    private boolean isProductAvailable(String channelId) throws NoUserLoggedInException,
            ContentNotFoundException, RestApiException, ProductNotFoundException {

        // check if this channel is part of at least one subscription
        List<Product> allProducts = StoreManager.getInstance().getProducts(channelId, ProductType.LIVE);

        // The channel counts as available when any LIVE product that contains it is in a state
        // other than UNAVAILABLE.
        boolean isAvailable = CollectionUtils.exists(allProducts, new Predicate() {
            @Override
            public boolean apply(Object o) {
                return isAvailable((Product) o);
            }

            public boolean isAvailable(Product product) {
                return (product.getState() != ProductState.UNAVAILABLE);
            }
        });

        return isAvailable;
    }

    private String buildOrchestrationUrl(UserProfile userProfile) {
        ConfigurationApi config = ConfigurationManagerImpl.getInstance();
        String url = config.get("local.MIDDLEWARE_ADDRESS", String.class) +
                config.get("local.MR_ORCHESTRATION_URL", String.class);

        // The middleware address and orchestration path are joined, then the placeholders are
        // filled in, so a path ending in /{regionId}/{userId} with region 3 and profile 42 becomes
        // /3/42.
        url = url.replace("{regionId}", String.valueOf(userProfile.getRegionId()));
        url = url.replace("{userId}", String.valueOf(userProfile.getProfileId()));
        return url;
    }
}
