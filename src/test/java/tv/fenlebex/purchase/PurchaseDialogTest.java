package tv.fenlebex.purchase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import tv.fenlebex.MainActivity;
import tv.fenlebex.home.DashboardFragment;
import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.graphQL.impl.GraphQLClient;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.media.impl.playerview.NativeSurfaceView;
import tv.fenlebex.library.managers.user.StandInSession;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.settings.views.dialogs.PinDialogFragment;
import tv.fenlebex.utils.helpers.PlayerDialogs;
import tv.fenlebex.video.layouts.ClickAction;
import tv.fenlebex.video.layouts.ContentOptionsActionsLayout;
import tv.fenlebex.video.options.ProductOptionsFragment;
import tv.fasternet.stb.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.fenlebex.Flows.background;
import static tv.fenlebex.Flows.find;
import static tv.fenlebex.Flows.runUntil;

/**
 * Renting a film from its details: the purchase action, the offer rows, the system PIN, then the
 * store of the stand-in middleware, which sells nothing by itself: it answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDialogTest {

    private Core.Session session;
    private ActivityController<MainActivity> controller;

    @Before
    public void login() throws Exception {
        session = Core.login();
        // A fresh start of the app: the VOD client learns this middleware's address anew.
        StandInSession.forget(GraphQLClient.class, "instance");
    }

    @After
    public void logout() throws Exception {
        // the screens of one test must not call the middleware of the next
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        session.close();
    }

    /** J24: the purchase action of a film lists the subscriber's offers, checks the PIN and shows the store's refusal. */
    @Test
    public void purchaseActionReachesTheStore() throws Exception {
        // The film is sold in "basic" (rent) and included in "movies"; the subscriber has basic only.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        session.middleware.setSubscribed("basic");
        MainActivity main = startMain();
        // the host makes the surface of the channel that plays behind the dashboard
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        runUntil("the channel", () -> player.getMediaUrl() != null);
        NativeSurfaceView surface = (NativeSurfaceView) player.getPlayerSurface();
        surface.surfaceCreated(surface.getHolder());
        VodContentDto film = background(() -> VodManagerImpl.getInstance().getContentsForCategory("c11").get(0));
        PlayerDialogs.showVodDialog(film, main);
        runUntil("the details", () -> fragment(main, ProductOptionsFragment.class) != null && fragment(main, ProductOptionsFragment.class).getView() != null);
        ContentOptionsActionsLayout actions = fragment(main, ProductOptionsFragment.class).getView().findViewById(R.id.actions_container);
        runUntil("the purchase action", () -> action(actions, ContentAction.PURCHASE) != null);
        // the price this subscriber pays: the rent of its package, not the film included in another
        TextView price = fragment(main, ProductOptionsFragment.class).getView().findViewById(R.id.product_price_text);
        runUntil("the price", () -> price.getText().toString().contains("3.99"));

        action(actions, ContentAction.PURCHASE).getClickListener().onClick(actions);
        runUntil("the purchase dialog", () -> fragment(main, PurchaseDialogFragment.class) != null && fragment(main, PurchaseDialogFragment.class).getView() != null);
        LinearLayout rows = fragment(main, PurchaseDialogFragment.class).getView().findViewById(R.id.purchase_dialog_purchaseable_items_holder);
        runUntil("the offer rows", () -> rows.getChildCount() > 0);
        assertEquals(1, rows.getChildCount());
        String rowPrice = ((TextView) rows.getChildAt(0).findViewById(R.id.purchaseable_item_price)).getText().toString();
        assertTrue(rowPrice, rowPrice.contains("3.99"));

        rows.getChildAt(0).performClick();
        runUntil("the PIN dialog", () -> fragment(main, PinDialogFragment.class) != null && fragment(main, PinDialogFragment.class).getDialog() != null);
        PinDialogFragment pin = fragment(main, PinDialogFragment.class);
        enterPin(pin, "9999");
        runUntil("the wrong PIN message", () -> "Security PIN validation error".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pin.isAdded());
        enterPin(pin, "0000");
        runUntil("the store's refusal", () -> "Purchase error general".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(fragment(main, PurchaseDialogFragment.class).isAdded());
    }

    private static void enterPin(PinDialogFragment pin, String systemPin) {
        AlertDialog pinDialog = (AlertDialog) pin.getDialog();
        find(pinDialog.getWindow().getDecorView(), EditText.class).setText(systemPin);
        pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static ClickAction action(ContentOptionsActionsLayout actions, ContentAction wanted) {
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            ClickAction action = (ClickAction) actions.getAdapter().getItem(i);
            if (action.getItem() == wanted) {
                return action;
            }
        }
        return null;
    }

    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    private MainActivity startMain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("IS_AUTHORIZATION", true);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        runUntil("Home", () -> main.getSupportFragmentManager().findFragmentById(R.id.dashboard_content) instanceof DashboardFragment);
        return main;
    }
}
