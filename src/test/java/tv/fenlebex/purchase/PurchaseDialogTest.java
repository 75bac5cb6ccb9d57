package tv.fenlebex.purchase;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

import tv.fenlebex.library.managers.graphQL.impl.GraphQLClient;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.user.StandInSession;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.settings.views.dialogs.PinDialogFragment;
import tv.fasternet.stb.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tv.fenlebex.Flows.find;

/**
 * Renting a film through the purchase dialog: the offer rows, the system PIN, then the store of
 * the stand-in middleware, which sells nothing by itself: a purchase goes through only when the
 * test has marked the product paid (the store then answers "already purchased", which the app
 * counts as bought).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PurchaseDialogTest {

    private StandInSession session;
    private FragmentActivity activity;
    private final AtomicInteger completed = new AtomicInteger();

    @Before
    public void start() throws Exception {
        session = StandInSession.startLoggedIn();
        // A fresh start of the app: the VOD client learns this middleware's address anew.
        StandInSession.forget(GraphQLClient.class, "instance");
        session.middleware.setSubscribed("basic");
        // The player is up, as after the app's start: it tells the VOD backend which streams it plays.
        MediaPlayerManager.getInstance();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        session.stop();
    }

    @Test
    public void storeRefusalBuysNothing() throws Exception {
        rentFilm("0000", false);

        assertEquals(0, completed.get());
    }

    @Test
    public void wrongPinKeepsThePinDialogOpenAndBuysNothing() throws Exception {
        PinDialogFragment pin = rentFilm("9999", true);

        assertEquals(0, completed.get());
        assertTrue(pin.isAdded());
    }

    @Test
    public void onlyOffersOfTheSubscribersPackagesAreListed() throws Exception {
        // The film is sold in "basic" (rent) and included in "movies"; the subscriber has basic only.
        assertEquals(1, openRentDialog().getChildCount());
    }

    private LinearLayout openRentDialog() throws Exception {
        VodContentDetailsDto film = StandInSession.offMain(() -> VodManagerImpl.getInstance().getContentDetails("v1"));
        PurchaseDialogLauncher.showVodPurchase(film, completed::incrementAndGet, activity);
        settle();

        PurchaseDialogFragment dialog = (PurchaseDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PurchaseDialogFragment.TAG);
        return dialog.getView().findViewById(R.id.purchase_dialog_purchaseable_items_holder);
    }

    private PinDialogFragment rentFilm(String systemPin, boolean paid) throws Exception {
        LinearLayout rows = openRentDialog();
        assertTrue("the subscriber is offered the film", rows.getChildCount() > 0);
        if (paid) {
            session.middleware.setPaid("vod-v1");
        }
        rows.getChildAt(0).performClick();
        settle();

        PinDialogFragment pin = (PinDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PinDialogFragment.TAG);
        assertNotNull("buying asks for the system PIN", pin);
        AlertDialog pinDialog = (AlertDialog) pin.getDialog();
        find(pinDialog.getWindow().getDecorView(), EditText.class).setText(systemPin);
        pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 20 && completed.get() == 0; i++) {
            settle();
        }
        return pin;
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            StandInSession.settle();
        }
    }
}
