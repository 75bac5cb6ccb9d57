/*
 * Checks the store manager of a logged-in app. Renting a film through purchaseProduct must throw
 * PurchaseException while the film reads PAYABLE. Once the middleware marks that film paid, it
 * must appear among the purchased products and read PURCHASED. Each store call runs through
 * LoggedInApp.offMain, and each change to the middleware's data is followed by
 * LoggedInApp.announce of the matching ResourceType before the next block reads it.
 */
package tv.fenlebex.library.managers.store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.fenlebex.library.managers.LoggedInApp;
import tv.fenlebex.library.managers.events.ResourceType;
import tv.fenlebex.library.managers.store.api.PurchaseException;
import tv.fenlebex.library.managers.store.api.model.AvailableProduct;
import tv.fenlebex.library.managers.store.api.model.PriceItem;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.ProductState;
import tv.fenlebex.library.managers.store.api.model.PurchaseInfo;
import tv.fenlebex.library.managers.store.api.model.PurchasedProduct;
import tv.fenlebex.library.managers.store.manager.StoreManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Store: a rental stays unpaid when bought here; a product the test sets paid reads as purchased. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoreManagerTest {

    @Test
    public void rentalIsRefusedAndOnlyTheTestsPaymentCounts() throws Exception {
        LoggedInApp app = LoggedInApp.get();
        // The basic subscription is set and announced before any store call, so the purchase
        // status below is worked out against that subscription set.
        app.middleware.setSubscribed("basic");
        LoggedInApp.announce(ResourceType.ACTIVE_SUBSCRIPTIONS);
        StoreManager store = (StoreManager) StoreManager.getInstance();

        LoggedInApp.offMain(() -> {
            AvailableProduct film = (AvailableProduct) store.getProduct("vod-v1");
            // The status is stored back on the product before getState is read, so the assertion
            // checks what getPurchaseStatus returned.
            film.setState(store.getPurchaseStatus(film));
            assertEquals(ProductState.PAYABLE, film.getState());
            PurchaseInfo offer = film.getPurchaseInfo().get(0);
            PriceItem rent = offer.getPriceList().get(0);
            try {
                store.purchaseProduct(film, offer, rent);
                fail("the stand-in store answers unpaid");
            } catch (PurchaseException expected) {
            }
            return null;
        });

        // The paid mark is announced as PURCHASED_PRODUCTS so that the second block reads the
        // purchased list after the change.
        app.middleware.setPaid("vod-v1");
        LoggedInApp.announce(ResourceType.PURCHASED_PRODUCTS);
        LoggedInApp.offMain(() -> {
            boolean bought = false;
            for (PurchasedProduct p : store.getPurchasedProducts()) {
                // The flag is OR-accumulated over the whole list, so the position of vod-v1 and
                // any repeats of it do not matter.
                bought |= p.getId().equals("vod-v1");
            }
            assertTrue(bought);
            Product owned = store.getProduct("vod-v1");
            assertEquals(ProductState.PURCHASED, store.getPurchaseStatus(owned));
            return null;
        });
    }
}
