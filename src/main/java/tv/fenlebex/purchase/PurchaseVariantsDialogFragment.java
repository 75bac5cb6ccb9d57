/*
 * Shows a fullscreen dialog that loads one subscription by the id in its arguments, displays its
 * title, headers, poster and one selectable option, and then runs a subscription call after the
 * user passes a system PIN check. onCreateDialog reads the id and prepares the loader;
 * onCreateView starts it with the overlay shown, and only its success binds content and shows the
 * option. Selecting the option opens the PIN dialog, whose verification calls handlePurchase,
 * which picks a recurring or single-purchase call from the loaded status. The subscription and its
 * status are written by the loader task and read by the later callbacks, and a successful call
 * notifies the listener and then dismisses the dialog.
 */
package tv.fenlebex.purchase;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.subscription.api.model.Subscription;
import tv.fenlebex.library.managers.subscription.api.model.Subscription2;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionOption;
import tv.fenlebex.library.managers.subscription.impl.SubscriptionManager;
import tv.fenlebex.library.managers.user.api.PinType;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.purchase.layouts.PurchaseSubscriptionSelectionLayout;
import tv.fenlebex.purchase.layouts.SubscriptionSelectionCallback;
import tv.fenlebex.settings.views.dialogs.PinDialogFragment;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.fenlebex.widgets.FullScreenProgressOverlay;
import tv.fasternet.stb.R;

/**
 * Dialog for subscribing to a subscription after PIN confirmation
 */
public class PurchaseVariantsDialogFragment extends DialogFragment implements SubscriptionSelectionCallback {
    /**
     * Used as the log tag when the initial load fails.
     */
    public static final String TAG = PurchaseVariantsDialogFragment.class.getName();
    private ThemedTextView titleText;
    private ThemedTextView rentalPeriodHeader;
    private ThemedTextView priceHeader;
    private ThemedTextView audiosHeader;
    private ThemedTextView qualityHeader;
    private PurchaseSubscriptionSelectionLayout subscriptionSelectionLayout;
    private FullScreenProgressOverlay loadingOverlay;
    private PosterImageView posterImage;
    private ThemedTextView disclaimerText;
    /**
     * Set by onCreateDialog only when the arguments carry an id; otherwise it stays null and is
     * passed as is to the task in runRequest.
     */
    private Task<Boolean> subscriptionLoader = null;
    /**
     * Optional; when it is null a successful purchase still shows the message and dismisses, but
     * nobody is notified.
     */
    private PurchaseListener listener;

    /**
     * Both fields are filled by loadSubscriptions and are only read by code that runs after that
     * load has reported success.
     */
    private Subscription2 subscription;
    private Subscription subscriptionInfo;

    /**
     * Call before the dialog is shown so a completed purchase reaches the caller.
     */
    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }

    /**
     * Kept public and empty because the platform recreates fragments through a no-argument
     * constructor; data comes in through the arguments bundle.
     */
    public PurchaseVariantsDialogFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_purchase_multi_variants, container);
        titleText = view.findViewById(R.id.purchase_dialog_content_title);
        rentalPeriodHeader = view.findViewById(R.id.purchase_dialog_rental_period_header);
        priceHeader = view.findViewById(R.id.purchase_dialog_price_header);
        audiosHeader = view.findViewById(R.id.purchase_dialog_audios_header);
        qualityHeader = view.findViewById(R.id.purchase_dialog_quality_header);
        disclaimerText = view.findViewById(R.id.purchase_disclaimer);
        subscriptionSelectionLayout = view.findViewById(R.id.purchase_dialog_purchase_subscription_holder);
        posterImage = view.findViewById(R.id.purchase_dialog_content_image);
        loadingOverlay = view.findViewById(R.id.puchase_dialog_loading_overlay);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Covers the dialog until the load callback hides it or replaces it with an error message.
        loadingOverlay.show();

        // Success binds texts first and then builds the option list, so the views are filled
        // before the overlay is removed; failure logs, hides the overlay and shows the
        // unpurchasable message in its place.
        runRequest(new RestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                bindContent();
                showSubscriptionOptions();
                loadingOverlay.hide();
            }

            @Override
            public void onFailure(Throwable exception) {
                Logger.error(TAG, exception);
                loadingOverlay.hide();
                loadingOverlay.showMessage(TextKey.BEETV_PURCHASE_ERROR_PRODUCT_UNPURCHASABLE);
            }
        });

        return view;
    }

    /**
     * Wraps the loader prepared in onCreateDialog; the framework calls onCreateDialog before
     * onCreateView, so the loader is already assigned when this runs.
     */
    private void runRequest(RestCallback<Boolean> callback) {
        BackgroundTask<Boolean> task = new BackgroundTask<>(subscriptionLoader, callback);
        task.execute();
    }

    private void bindContent() {
        // Fills the %SUBSCRIPTION_TITLE% placeholder, e.g. a localized "Subscribe to
        // %SUBSCRIPTION_TITLE%" with title "Sports" becomes "Subscribe to Sports".
        String titleTextValue = LocalizationManager.getInstance().get(TextKey.BEETV_SUBSCRIPTION_SUBSCRIBE_TO, String.class).replace("%SUBSCRIPTION_TITLE%", subscription.getTitle());
        // When loading finishes, onLoaded puts the returned drawable into the poster view.
        subscription.loadPoster(posterImage.getImageView(), new ImageCallback() {
            @Override
            public void onLoaded(BitmapDrawable drawable) {
                posterImage.setImageDrawable(drawable);
            }
        });

        ThemeHelper.applyTheme(titleText, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_xxxl));
        titleText.setText(titleTextValue);

        String rentalPeriodText = LocalizationManager.getInstance().get(TextKey.BEETV_PURCHASE_PRODUCT_RENTAL_PERIOD_HEADER, String.class);
        ThemeHelper.applyTheme(rentalPeriodHeader, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_xl));
        rentalPeriodHeader.setText(rentalPeriodText);

        String priceHeaderText = LocalizationManager.getInstance().get(TextKey.BEETV_PURCHASE_PRODUCT_PRICE_HEADER, String.class);
        ThemeHelper.applyTheme(priceHeader, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_xl));
        priceHeader.setText(priceHeaderText);

        String disclaimerTextHeader = LocalizationManager.getInstance().get(TextKey.BEETV_PURCHASE_DISCLAIMER, String.class);
        ThemeHelper.applyTheme(disclaimerText, ThemeConfig.create().setTextColorKey("color-text").setBackgroundColorKey("color-background-transparent-light").setTextSizeResId(R.dimen.font_size_m));
        disclaimerText.setText(disclaimerTextHeader);

        // Sets the lock image resource on the poster view through the theme helper.
        ThemeHelper.applyTheme(posterImage, ThemeConfig.create().setImageResId(R.drawable.lock_image));
    }


    /**
     * Clearing first means a repeated call doesn't stack duplicate rows; passing this as the
     * callback routes a selection to onSubscriptionSelected.
     */
    private void showSubscriptionOptions() {
        subscriptionSelectionLayout.clearItems();
        subscriptionSelectionLayout.addSubscription(subscription, this);
        subscriptionSelectionLayout.focusFirstEnabled();
        // Quality and audio columns are hidden, leaving only the rental period and price headers.
        qualityHeader.setVisibility(View.GONE);
        audiosHeader.setVisibility(View.GONE);
    }

    /**
     * Callers pass isPinValid as true only from onPinVerified. An existing status of CANCELED
     * takes the recurring path. Any other status, or missing info, takes the single-purchase path.
     */
    private void handlePurchase(Boolean isPinValid, Subscription2 subscription) {
        // A status of CANCELED in the loaded info sends the call through subscribeRecurring; a
        // null info or any other status uses purchaseOnce.
        if (isPinValid) {
            if (subscriptionInfo != null && subscriptionInfo.getStatus() == SubscriptionOption.CANCELED) {
                new BackgroundTask<>(() -> subscribeRecurring(subscription), new RestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isPurchased) {
                        // Any completion without an exception counts as success here: the Boolean
                        // handed to onSuccess is not read.
                        loadingOverlay.showMessage(TextKey.BEETV_PURCHASE_COMPLETE_OK);
                        if (listener != null) {
                            listener.onPurchaseComplete();
                        }
                        // The one-second delay keeps the completion message on screen before the
                        // dialog closes.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> dismissDialog(), 1000);
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        // The dialog stays open after a failed call, so the user can pick the
                        // option and try again.
                        loadingOverlay.hide();
                        ToastHelper.showToast(getActivity(), LocalizationManager.getInstance().get(TextKey.BEETV_SUBSCRIPTION_SUBSCRIBE_ERROR, String.class));
                    }

                    private void dismissDialog() {
                        dismiss();
                    }
                }).execute();
            } else {
                // Same success and failure handling as the recurring branch, only the background
                // call differs.
                new BackgroundTask<>(() -> purchaseOnce(subscription), new RestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isPurchased) {
                        loadingOverlay.showMessage(TextKey.BEETV_PURCHASE_COMPLETE_OK);
                        if (listener != null) {
                            listener.onPurchaseComplete();
                        }
                        new Handler(Looper.getMainLooper()).postDelayed(() -> dismissDialog(), 1000);
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        loadingOverlay.hide();
                        ToastHelper.showToast(getActivity(), LocalizationManager.getInstance().get(TextKey.BEETV_SUBSCRIPTION_SUBSCRIBE_ERROR, String.class));
                    }

                    private void dismissDialog() {
                        dismiss();
                    }
                }).execute();
            }
        } else {
            // Reached only if false is passed; the overlay is hidden and a PIN-invalid toast is
            // shown with no background call.
            loadingOverlay.hide();
            ToastHelper.showToast(getActivity(), LocalizationManager.getInstance().get(TextKey.BEETV_PURCHASE_ERROR_PIN_INVALID, String.class));
        }
    }

    /**
     * Static, so it reads nothing from the fragment; it returns what the manager's canSubscribe
     * reports for the RECURRING option.
     */
    private static Boolean subscribeRecurring(Subscription2 subscription) throws Exception {
        tv.fenlebex.library.managers.subscription.api.SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
        return subscriptionManager.canSubscribe(subscription, SubscriptionOption.RECURRING);
    }

    /**
     * Static as well; it returns the manager's isSubscribed answer for the given subscription.
     */
    private static Boolean purchaseOnce(Subscription2 subscription) throws Exception {
        tv.fenlebex.library.managers.subscription.api.SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
        return subscriptionManager.isSubscribed(subscription);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() must be non-null here; a missing key gives null, which leaves
        // subscriptionLoader unset.
        String subscriptionId = getArguments().getString("SUBSCRIPTION_ID", null);
        if (subscriptionId != null) {
            // The lambda only captures the id; the manager lookups happen later, when runRequest
            // executes it.
            subscriptionLoader = () -> loadSubscriptions(subscriptionId);
        }

        // A plain Dialog with a no-action-bar theme, and no title and fullscreen flags set on its
        // window.
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Light_NoActionBar);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The background comes from the theme helper's image drawable instead of the theme's
        // default window background.
        dialog.getWindow().setBackgroundDrawable(ThemeHelper.getDrawable(R.drawable.image_background, false));
        return dialog;
    }

    /**
     * Returns true whenever both lookups return without throwing; the value carries no further
     * information, and any failure arrives as the thrown exception.
     */
    private Boolean loadSubscriptions(String subscriptionId) throws Exception {
        this.subscription = SubscriptionManager.getInstance().getSubscriptionById(subscriptionId);
        this.subscriptionInfo = SubscriptionManager.getInstance().getSubscriptionInfo(subscriptionId);
        return true;
    }

    @Override
    public void onSubscriptionSelected(Subscription2 subscription) {
        // Each selection builds a fresh system PIN dialog, so no PIN state is carried between
        // attempts.
        PinDialogFragment pinDialog = PinDialogFragment.newInstance(PinType.SYSTEM, "SUBSCRIPTION_PIN_DIALOG");
        pinDialog.setListener(new PinDialogFragment.PinDialogListener() {
            @Override
            public void onPinVerified() {
                // The subscription passed in is the one the layout reported, not necessarily the
                // field of the same name.
                handlePurchase(true, subscription);
            }

            // Cancelling leaves this dialog open with no message, so the user can select again.
            @Override
            public void onPinCancelled() {
                // Do nothing
            }
        });

        // Requires the fragment's context to be a FragmentActivity; any other context type makes
        // the cast throw.
        pinDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), PinDialogFragment.TAG);

    }
}
