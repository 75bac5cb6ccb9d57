package tv.fenlebex.gallery;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import tv.fenlebex.LoggedInMain;
import tv.fenlebex.MainActivity;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionOption;
import tv.fenlebex.library.managers.subscription.impl.SubscriptionManager;
import tv.fenlebex.mainMenu.AbstractContentMenuItemView;
import tv.fenlebex.promotions.PromotionOptionsFragment;
import tv.fenlebex.promotions.PromotionsFragment;
import tv.fenlebex.purchase.PurchaseVariantsDialogFragment;
import tv.fenlebex.settings.views.dialogs.PinDialogFragment;
import tv.fasternet.stb.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.fenlebex.Flows.background;
import static tv.fenlebex.Flows.find;
import static tv.fenlebex.Flows.press;
import static tv.fenlebex.Flows.runUntil;
import static tv.fenlebex.Flows.shows;
import static tv.fenlebex.LoggedInMain.fragment;

/** The Subscriptions and Promotions screens of the main menu, for a subscriber without a basic subscription. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsAndPromotionsTest {

    @Rule
    public final LoggedInMain app = new LoggedInMain();

    /** Issue 15.6: the Basic tab lists the public subscriptions, and OK on one opens its details. */
    @Test
    public void basicTabListsSubscriptionsWhoseDetailsOpen() {
        MainActivity main = app.start();
        open(main, SubscriptionsMenuFragment.class);
        runUntil("the basic tab's subscriptions", () -> grid(content(main).getView(), R.id.rtl_gridView) != null
                && shows(grid(content(main).getView(), R.id.rtl_gridView), "Basic TV"));
        GridView grid = grid(content(main).getView(), R.id.rtl_gridView);

        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        runUntil("the details", () -> fragment(main, SubscriptionDetailsFragment.class) != null
                && fragment(main, SubscriptionDetailsFragment.class).getView() != null
                && shows(fragment(main, SubscriptionDetailsFragment.class).getView(), "Basic TV"));
    }

    /** Issue 15.6: Movies extra (Extra tab): Subscribe, its variant, a wrong PIN refused, the right one; the store's refusal shows. */
    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi") // the box's screen, as in the start: the variant's row fits under the poster
    public void extraSubscriptionPurchaseShowsTheStoresRefusal() {
        MainActivity main = app.start();
        EditText pin = pinOfVariant(main);
        pin.setText("1111");
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("the wrong PIN message", () -> "Security PIN validation error".equals(ShadowToast.getTextOfLatestToast()));
        pin.setText("0000");
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("the store's refusal", () -> "Subscription subscribe error".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(fragment(main, PurchaseVariantsDialogFragment.class).getDialog().isShowing());
    }

    /** Issue 15.6: a held Movies extra whose renewal was cancelled: Subscribe again renews it; the variant confirms and closes. */
    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    public void cancelledExtraSubscriptionRenews() throws Exception {
        app.session.middleware.setSubscribed("movies");
        background(() -> SubscriptionManager.getInstance().canSubscribe(
                SubscriptionManager.getInstance().getSubscriptionById("movies"), SubscriptionOption.CANCELED));
        MainActivity main = app.start();
        EditText pin = pinOfVariant(main);
        // the details tell until when the held subscription runs
        assertTrue(shows(fragment(main, SubscriptionDetailsFragment.class).getView(), "Subscription available till: "));
        pin.setText("0000");
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("the confirmation", () -> shows(fragment(main, PurchaseVariantsDialogFragment.class).getView(), "Purchase complete ok"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the confirmation's second on screen
        runUntil("the variant closes, the details show it renewing", () -> fragment(main, PurchaseVariantsDialogFragment.class) == null
                && shows(fragment(main, SubscriptionDetailsFragment.class).getView(), "Unsubscribe call operator"));
    }

    /** From Home: Subscriptions, the Extra tab, Movies extra's details, Subscribe, its variant; the PIN field it asks with. */
    private static EditText pinOfVariant(MainActivity main) {
        open(main, SubscriptionsMenuFragment.class);
        runUntil("the subscriptions", () -> shows(content(main).getView(), "Movies extra"));
        // down to the tabs, down to the basic grid, right to the extra tab's grid, OK
        press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("the details' Subscribe", () -> fragment(main, SubscriptionDetailsFragment.class) != null
                && fragment(main, SubscriptionDetailsFragment.class).getView() != null
                && shows(fragment(main, SubscriptionDetailsFragment.class).getView(), "Subscription subscribe")
                && fragment(main, SubscriptionDetailsFragment.class).getView().findFocus() != null);
        assertTrue(shows(fragment(main, SubscriptionDetailsFragment.class).getView(), "Movies extra"));
        // as in the start: the first OK brings the focus from the actions onto Subscribe, the second presses it
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("the variant in focus", () -> fragment(main, PurchaseVariantsDialogFragment.class) != null
                && shows(fragment(main, PurchaseVariantsDialogFragment.class).getView(), "Subscription subscribe to: Movies extra")
                && shows(fragment(main, PurchaseVariantsDialogFragment.class).getView(), "EUR 4.99")
                && fragment(main, PurchaseVariantsDialogFragment.class).getDialog().getCurrentFocus() != null);
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("the PIN dialog", () -> fragment(main, PinDialogFragment.class) != null
                && fragment(main, PinDialogFragment.class).getDialog() != null);
        return find(fragment(main, PinDialogFragment.class).getDialog().getWindow().getDecorView(), EditText.class);
    }

    /** Issue 15.7: the promotion's title shows as plain text; its web page loads from the middleware. */
    @Test
    public void promotionShowsPlainTitleAndItsWebPage() {
        MainActivity main = app.start();
        open(main, PromotionsFragment.class);
        runUntil("the promotions", () -> shows(content(main).getView(), "Movies extra this month"));
        GridView grid = grid(content(main).getView(), R.id.promotions_gridView);

        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        runUntil("the web page", () -> fragment(main, PromotionOptionsFragment.class) != null
                && fragment(main, PromotionOptionsFragment.class).getView() != null
                && shadowOf(find(fragment(main, PromotionOptionsFragment.class).getView(), WebView.class)).getLastLoadedUrl() != null);
        assertEquals(app.session.middleware.base() + "/web/promotions/1",
                shadowOf(find(fragment(main, PromotionOptionsFragment.class).getView(), WebView.class)).getLastLoadedUrl());
    }

    private static void open(MainActivity main, Class<? extends Fragment> screen) {
        ViewGroup items = main.findViewById(R.id.main_menu_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            AbstractContentMenuItemView item = (AbstractContentMenuItemView) items.getChildAt(i);
            if (item.getMainContentFragmentClass() == screen) {
                item.performClick();
            }
        }
        runUntil(screen.getSimpleName(), () -> screen.isInstance(content(main)) && content(main).isResumed());
    }

    private static GridView grid(View view, int id) {
        return view == null ? null : (GridView) view.findViewById(id);
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.dashboard_content);
    }
}
