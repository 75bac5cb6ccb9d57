/*
 * Declares the subscription queries a client makes for the logged-in user. They cover listing
 * subscriptions, finding the ones tied to a media item, bundle or store product, and checking
 * whether the user holds one or may take one. Results come in two models: Subscription from the
 * info calls and Subscription2 from the rest, and getSubscriptionStatus returns both together.
 * Every method declares NoUserLoggedInException and RestApiException, so callers must handle both
 * a missing login and a failed server call.
 */
package tv.fenlebex.library.managers.subscription.api;

import java.util.List;

import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.store.api.ProductNotFoundException;
import tv.fenlebex.library.managers.store.api.model.AvailableProduct;
import tv.fenlebex.library.managers.store.api.model.ProductType;
import tv.fenlebex.library.managers.subscription.api.model.Subscription;
import tv.fenlebex.library.managers.subscription.api.model.Subscription2;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionOption;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public interface SubscriptionManager {

    List<Subscription> getSubscriptionInfoList() throws NoUserLoggedInException, RestApiException;

    /**
     * Every subscription of the user's region, basic and extra.
     */
    List<Subscription2> getSubscriptionList() throws NoUserLoggedInException, RestApiException;

    /**
     * Besides the login and REST failures, this also declares ContentNotFoundException and
     * ProductNotFoundException, so a lookup by id can fail in two more ways than the plain list
     * calls.
     */
    List<Subscription2> getSubscriptionsForMedia(String id,
                                                MediaType2 mediaType,
                                                boolean includeBundleSubscriptions)
            throws NoUserLoggedInException, RuntimeException, RestApiException, ContentNotFoundException, ProductNotFoundException;

    /**
     * Same contract as getSubscriptionsForMedia, with the bundle given by id and a ProductType
     * instead of a MediaType2.
     */
    List<Subscription2> getSubscriptionsForBundle(String id,
                                                 ProductType bundleType,
                                                 boolean includeBundleSubscriptions)
            throws NoUserLoggedInException, RuntimeException, RestApiException, ContentNotFoundException, ProductNotFoundException;

    List<Subscription2> getSubscriptionsForProduct(AvailableProduct product) throws NoUserLoggedInException, RestApiException;

    /**
     * The triple is ordered left Subscription2, middle Subscription, right Boolean.
     * SubscriptionNotFoundException is declared here, as on getCurrentSubscription and
     * getSubscriptionById.
     */
    org.apache.commons.lang3.tuple.ImmutableTriple<Subscription2, Subscription, Boolean> getSubscriptionStatus(String subscriptionId) throws NoUserLoggedInException, RestApiException, SubscriptionNotFoundException;

    boolean isSubscribed(Subscription2 subscription) throws NoUserLoggedInException, RestApiException;

    /**
     * Takes a SubscriptionOption alongside the subscription, so the answer can differ between
     * options of the same subscription.
     */
    boolean canSubscribe(Subscription2 subscription, SubscriptionOption subscriptionOption) throws NoUserLoggedInException, RestApiException;

    List<Subscription2> getAllSubscriptions() throws RestApiException, NoUserLoggedInException;

    Subscription getSubscriptionInfo(String id) throws NoUserLoggedInException, RestApiException;

    Subscription2 getCurrentSubscription() throws RestApiException, NoUserLoggedInException, SubscriptionNotFoundException;

    Subscription2 getSubscriptionById(String id) throws RestApiException, NoUserLoggedInException, SubscriptionNotFoundException;

    List<Subscription2> getPurchasedSubscriptions() throws RestApiException, NoUserLoggedInException;

    List<Subscription2> getAvailableSubscriptions() throws RestApiException, NoUserLoggedInException;

    List<Subscription2> getExtraSubscriptions() throws RestApiException, NoUserLoggedInException;
}
