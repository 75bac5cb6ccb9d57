/*
 * Starts the app logged in through the LoggedInMain rule and opens the details of one film from
 * category c12. The test then follows the film's purchase action through the offer rows and the
 * system PIN dialog to the store's answer. Toasts report each outcome. A wrong PIN keeps the PIN
 * dialog. The right PIN reaches the store, whose general error leaves the purchase dialog open.
 */
package tv.fenlebex.purchase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.fenlebex.LoggedInMain;
import tv.fenlebex.MainActivity;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.settings.views.dialogs.PinDialogFragment;
import tv.fenlebex.video.layouts.ContentOptionsActionsLayout;
import tv.fenlebex.video.options.ProductOptionsFragment;
import tv.fasternet.stb.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.fenlebex.Flows.background;
import static tv.fenlebex.Flows.find;
import static tv.fenlebex.Flows.runUntil;
import static tv.fenlebex.LoggedInMain.choose;
import static tv.fenlebex.LoggedInMain.details;
import static tv.fenlebex.LoggedInMain.fragment;

/**
 * Renting a film from its details: the purchase action, the offer rows, the system PIN, then the
 * store of the stand-in middleware, which sells nothing by itself: it answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDialogTest {

    /**
     * app.start() gives the MainActivity that the test drives.
     */
    @Rule
    public final LoggedInMain app = new LoggedInMain();

    /** J24: the purchase action of a film lists the subscriber's offers, checks the PIN and shows the store's refusal. */
    @Test
    public void purchaseActionReachesTheStore() throws Exception {
        // Night Ferry is rented to every subscriber; the test sets no subscription and pays nothing.
        MainActivity main = app.start();
        // get() on the Optional throws if no film titled Night Ferry is in c12, so the test fails
        // at this line rather than later.
        VodContentDto nightFerry = background(() -> VodManagerImpl.getInstance().getContentsForCategory("c12").stream()
                .filter(film -> film.getTitle().equals("Night Ferry")).findFirst().get());
        ContentOptionsActionsLayout actions = details(main, nightFerry);
        // The price shown in the product options must contain "3.49" before the purchase action is
        // chosen.
        TextView price = fragment(main, ProductOptionsFragment.class).getView().findViewById(R.id.product_price_text);
        runUntil("the price", () -> price.getText().toString().contains("3.49"));

        choose(actions, ContentAction.PURCHASE);
        runUntil("the purchase dialog", () -> fragment(main, PurchaseDialogFragment.class) != null && fragment(main, PurchaseDialogFragment.class).getView() != null);
        LinearLayout rows = fragment(main, PurchaseDialogFragment.class).getView().findViewById(R.id.purchase_dialog_purchaseable_items_holder);
        runUntil("the offer rows", () -> rows.getChildCount() > 0);
        // The film has exactly one offer for this subscriber, and its row must carry the same
        // "3.49".
        assertEquals(1, rows.getChildCount());
        String rowPrice = ((TextView) rows.getChildAt(0).findViewById(R.id.purchaseable_item_price)).getText().toString();
        assertTrue(rowPrice, rowPrice.contains("3.49"));

        // Clicking the offer row is what brings up the system PIN dialog.
        rows.getChildAt(0).performClick();
        runUntil("the PIN dialog", () -> fragment(main, PinDialogFragment.class) != null && fragment(main, PinDialogFragment.class).getDialog() != null);
        PinDialogFragment pin = fragment(main, PinDialogFragment.class);
        // "9999" is not the system PIN, and the toast awaited next is the app's wrong-PIN message.
        enterPin(pin, "9999");
        runUntil("the wrong PIN message", () -> "Security PIN validation error".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the same dialog is still added, so the second PIN goes into it without
        // reopening anything.
        assertTrue(pin.isAdded());
        // "0000" is the system PIN; with it the purchase reaches the store, which answers unpaid
        // and shows the general purchase error.
        enterPin(pin, "0000");
        runUntil("the store's refusal", () -> "Purchase error general".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(fragment(main, PurchaseDialogFragment.class).isAdded());
    }

    /**
     * Fills the EditText that Flows.find returns from the dialog's view tree and presses the
     * positive button; wrong and right PINs take the same path.
     */
    private static void enterPin(PinDialogFragment pin, String systemPin) {
        AlertDialog pinDialog = (AlertDialog) pin.getDialog();
        find(pinDialog.getWindow().getDecorView(), EditText.class).setText(systemPin);
        pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
