/*
 * Static entry points that open a purchase dialog. Each puts one argument under a key the target
 * fragment reads, attaches the PurchaseListener and shows the fragment through the activity's
 * support fragment manager, so the activity must be a FragmentActivity. The channel, program and
 * VOD keys select the matching branch in PurchaseDialogFragment.onCreateDialog, while
 * subscriptions open PurchaseVariantsDialogFragment.
 */
package tv.fenlebex.purchase;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.subscription.api.model.Subscription2;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;

public class PurchaseDialogLauncher {

    public static void showChannelPurchase(String channelId, PurchaseListener purchasalistener, Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putString("CHANNEL_ID", channelId);
        showPurchaseDialog(bundle, purchasalistener, activity);
    }

    /**
     * The content is passed as a Parcelable, so the dialog can skip the loader and bind right
     * away.
     */
    public static void showVodPurchase(VodContentDetailsDto contentDetails, PurchaseListener purchasalistener, Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("VOD_CONTENT", contentDetails);
        showPurchaseDialog(bundle, purchasalistener, activity);
    }

    /**
     * The listener is set on the instance before show; only the bundle goes into the arguments.
     */
    private static void showPurchaseDialog(Bundle bundle, PurchaseListener purchaseListener, Activity activity) {
        PurchaseDialogFragment purchaseDialog = new PurchaseDialogFragment();
        purchaseDialog.setPurchaseListener(purchaseListener);
        purchaseDialog.setArguments(bundle);
        purchaseDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), PurchaseDialogFragment.TAG);
    }

    /**
     * Stores the product's id string under the VOD_CONTENT key.
     */
    public static void showStoreVodPurchase(Product product, PurchaseListener purchaseListener, Activity activity) {
        PurchaseDialogFragment purchaseDialog = new PurchaseDialogFragment();
        purchaseDialog.setPurchaseListener(purchaseListener);
        Bundle arguments = new Bundle();
        arguments.putString("VOD_CONTENT", product.getId());
        purchaseDialog.setArguments(arguments);
        purchaseDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), PurchaseDialogFragment.TAG);
    }

    public static void showProgramPurchase(String programId, PurchaseListener purchaseListener, Activity activity) {
        PurchaseDialogFragment purchaseDialog = new PurchaseDialogFragment();
        purchaseDialog.setPurchaseListener(purchaseListener);
        Bundle arguments = new Bundle();
        arguments.putString("PROGRAM_ID", programId);
        purchaseDialog.setArguments(arguments);
        purchaseDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), PurchaseDialogFragment.TAG);
    }

    /**
     * Passes the subscription's id under SUBSCRIPTION_ID and shows the dialog under the variants
     * dialog's own TAG.
     */
    public static void showSubscriptionPurchase(Subscription2 subscription, PurchaseListener purchaseListener, Activity activity) {
        PurchaseVariantsDialogFragment variantsDialog = new PurchaseVariantsDialogFragment();
        variantsDialog.setListener(purchaseListener);
        Bundle arguments = new Bundle();
        arguments.putString("SUBSCRIPTION_ID", subscription.getId());
        variantsDialog.setArguments(arguments);
        variantsDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), PurchaseVariantsDialogFragment.TAG);
    }
}
