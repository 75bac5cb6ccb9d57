/*
 * Walks the subscription manager through the extra subscription movies. Before the middleware
 * marks it subscribed, it is listed as purchased, has no subscription info, and isSubscribed
 * throws RestApiException. After setSubscribed and an ACTIVE_SUBSCRIPTIONS announcement, it must
 * be available, accept CANCELED, and report that status. The first offMain block returns the
 * Subscription2 it fetched, so the second block's contains checks compare against that instance.
 */
package tv.fenlebex.library.managers.subscription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.fenlebex.library.managers.LoggedInApp;
import tv.fenlebex.library.managers.events.ResourceType;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.subscription.api.model.Subscription2;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionOption;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionType;
import tv.fenlebex.library.managers.subscription.impl.SubscriptionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Subscriptions: the list comes from the middleware; an extra subscription is not active and
 * buying it is refused until the test sets it; its renewal can then be changed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SubscriptionManagerTest {

    @Test
    public void listSubscribeAndChangeRenewal() throws Exception {
        LoggedInApp app = LoggedInApp.get();
        // The interface is written fully qualified because its simple name clashes with the
        // imported implementation class SubscriptionManager.
        tv.fenlebex.library.managers.subscription.api.SubscriptionManager subscriptions = SubscriptionManager.getInstance();

        Subscription2 movies = LoggedInApp.offMain(() -> {
            Subscription2 extra = subscriptions.getSubscriptionById("movies");
            assertEquals(SubscriptionType.EXTRA, extra.getType());
            assertTrue(subscriptions.getPurchasedSubscriptions().contains(extra));
            // No info exists for movies until the middleware reports it as subscribed.
            assertEquals(null, subscriptions.getSubscriptionInfo("movies"));
            try {
                subscriptions.isSubscribed(extra);
                fail("the stand-in refuses to sell a subscription");
            } catch (RestApiException expected) {
            }
            return extra;
        });

        app.middleware.setSubscribed("movies");
        LoggedInApp.announce(ResourceType.ACTIVE_SUBSCRIPTIONS);
        LoggedInApp.offMain(() -> {
            assertTrue(subscriptions.getAvailableSubscriptions().contains(movies));
            // The next assertion reads CANCELED back from getSubscriptionInfo, so it relies on
            // this call having changed the renewal option.
            assertTrue(subscriptions.canSubscribe(movies, SubscriptionOption.CANCELED));
            assertEquals(SubscriptionOption.CANCELED, subscriptions.getSubscriptionInfo("movies").getStatus());
            return null;
        });
    }
}
