/*
 * Shows a full-screen purchase dialog for a live channel, a pay-per-view program or on-demand
 * content, and runs the buy flow. onCreateDialog reads the arguments and sets the purchase type,
 * or prepares a loader Task that fetches the Product. onCreateView binds title, poster and
 * headers, then fills the selection layout from a background fetch of subscriptions and offers.
 * Picking an item calls onPurchaseSelected, which asks for the system PIN and then buys on a
 * background thread, notifies the PurchaseListener and dismisses.
 */
package tv.fenlebex.purchase;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.image.ImageCache;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.store.api.model.AvailableProduct;
import tv.fenlebex.library.managers.store.api.model.PriceItem;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.ProductState;
import tv.fenlebex.library.managers.store.api.model.ProductType;
import tv.fenlebex.library.managers.store.api.model.PurchaseInfo;
import tv.fenlebex.library.managers.store.manager.StoreManager;
import tv.fenlebex.library.managers.subscription.impl.SubscriptionManager;
import tv.fenlebex.library.managers.subscription.api.model.Subscription;
import tv.fenlebex.library.managers.user.api.PinType;
import tv.fenlebex.library.managers.vod.dto.MediaDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.library.managers.vod.model.ContentType;
import tv.fenlebex.library.messages.ImageType;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.purchase.layouts.PurchaseItemsSelectionLayout;
import tv.fenlebex.purchase.layouts.PurchaseSelectionListener;
import tv.fenlebex.settings.views.dialogs.PinDialogFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.fenlebex.widgets.FullScreenProgressOverlay;
import tv.fasternet.stb.R;

public class PurchaseDialogFragment extends DialogFragment implements PurchaseSelectionListener {

    public static final String TAG = PurchaseDialogFragment.class.getName();

    /**
     * Set only for channel and program arguments; running it fills product and purchaseType, so
     * bindContent and loadVariantItems must wait until it finishes.
     */
    private Task<Boolean> loader;
    private Product product;       //PayPerView, Live
    private List<MediaDto> variants;       //Multimedia

    private ThemedTextView contentTitleView;
    private ThemedTextView rentalPeriodHeaderView;
    private ThemedTextView priceHeaderView;
    private ThemedTextView audiosHeaderView;
    private ThemedTextView qualityHeaderView;
    private ThemedTextView disclaimerView;
    private PurchaseItemsSelectionLayout itemsSelectionLayout;
    private PosterImageView posterImageView;
    private FullScreenProgressOverlay loadingOverlay;

    private VodContentDetailsDto contentDetails;
    private PurchaseListener listener;
    private ProductType saleType;
    /**
     * Chooses the branch taken in bindContent and fetchPurchaseOptions; PRODUCT is set only by the
     * loader, VOD and VOD_VARIANTS in onCreateDialog.
     */
    private PurchaseType purchaseType;

    /**
     * The listener is held in a field, not in the arguments, and is told of a purchase only after
     * purchaseItem returns true.
     */
    public void setPurchaseListener(PurchaseListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.dialog_fragment_purchase_multi_variants, container);

        contentTitleView = parentView.findViewById(R.id.purchase_dialog_content_title);
        rentalPeriodHeaderView = parentView.findViewById(R.id.purchase_dialog_rental_period_header);
        priceHeaderView = parentView.findViewById(R.id.purchase_dialog_price_header);
        audiosHeaderView = parentView.findViewById(R.id.purchase_dialog_audios_header);
        qualityHeaderView = parentView.findViewById(R.id.purchase_dialog_quality_header);
        disclaimerView = parentView.findViewById(R.id.purchase_disclaimer);
        itemsSelectionLayout = parentView.findViewById(R.id.purchase_dialog_purchaseable_items_holder);
        posterImageView = parentView.findViewById(R.id.purchase_dialog_content_image);
        loadingOverlay = parentView.findViewById(R.id.puchase_dialog_loading_overlay);

        if (contentDetails != null) {
            bindContent();
            loadVariantItems();
        } else {

            loadingOverlay.show();
            runLoader(new RestCallback() {
                @Override
                public void onSuccess(Object data) {
                    handleLoaded((Boolean) data);
                }

                public void handleLoaded(Boolean loaded) {
                    bindContent();
                    loadVariantItems();
                    loadingOverlay.hide();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Logger.error(TAG, throwable);
                    loadingOverlay.hide();
                    loadingOverlay.showMessage(TextKey.BEETV_PURCHASE_ERROR_PRODUCT_UNPURCHASABLE);
                }
            });
        }

        return parentView;
    }

    /**
     * Runs the loader Task off the main thread and hands its Boolean result to the callback.
     */
    private void runLoader(RestCallback<Boolean> callback) {
        new BackgroundTask<>(loader, callback).execute();
    }

    /**
     * Sets the title and poster for the current purchaseType, then themes the headers and the
     * disclaimer. PRODUCT reads product; every other branch reads contentDetails, so the matching
     * one must be non-null.
     */
    private void bindContent() {
        String text;

        if (purchaseType == PurchaseType.PRODUCT) {
            // The localized template's placeholder token is replaced with the title after
            // ParentalControl.maskTitle has processed it.
            text = LocalizationManager.getInstance().get(TextKey.BEETV_PURCHASE_PRODUCT_TITLE, String.class)
                    .replace("%PRODUCT_TITLE%", ParentalControl.maskTitle(product.getTitle(), product));

            product.loadPoster(posterImageView.getImageView(), new ImageCallback() {
                @Override
                public void onLoaded(BitmapDrawable image) {
                    posterImageView.setImageDrawable(image);
                }
            });

        } else if (purchaseType == PurchaseType.VOD_VARIANTS && variants != null) {
            text = LocalizationManager.getInstance().get(TextKey.BEETV_PURCHASE_MOVIE_TITLE, String.class)
                    .replace("%MOVIE_TITLE%", ParentalControl.maskTitle(contentDetails.getTitle(), contentDetails));

            // Locked content gets the themed placeholder image instead of its real poster.
            if (!ParentalControl.isContentLocked(contentDetails)) {
                ImageCache.getInstance().loadImage(contentDetails.getDescription(), ImageType.POSTER, posterImageView.getImageView(), new ImageCallback() {
                    @Override
                    public void onLoaded(BitmapDrawable image, ImageView imageView) {
                        imageView.setImageDrawable(image);
                    }
                });
            } else {
                BitmapDrawable image = ThemeManager.getInstance().getThemedImage(ImageType.POSTER_PLACEHOLDER);
                posterImageView.getImageView().setImageDrawable(image);
            }

        } else {// single

            // VOD, and VOD_VARIANTS with a null variant list, land here and use the product title
            // template.
            text = LocalizationManager.getInstance().get(TextKey.BEETV_PURCHASE_PRODUCT_TITLE, String.class)
                    .replace("%PRODUCT_TITLE%", ParentalControl.maskTitle(contentDetails.getTitle(), contentDetails));

            if (!ParentalControl.isContentLocked(contentDetails)) {
                ImageCache.getInstance().loadImage(contentDetails.getDescription(), ImageType.POSTER, posterImageView.getImageView(), new ImageCallback() {
                    @Override
                    public void onLoaded(BitmapDrawable image, ImageView imageView) {
                        imageView.setImageDrawable(image);
                    }
                });
            } else {
                BitmapDrawable image = ThemeManager.getInstance().getThemedImage(ImageType.POSTER_PLACEHOLDER);
                posterImageView.getImageView().setImageDrawable(image);
            }
        }

        ThemeHelper.applyTheme(contentTitleView, ThemeConfig.create()
                .setText(text)
                .setTextColorKey("color-text")
                .setTextSizeResId(R.dimen.font_size_xxxl));

        ThemeHelper.applyTheme(rentalPeriodHeaderView, ThemeConfig.create()
                .setTextFromKey(TextKey.BEETV_PURCHASE_PRODUCT_RENTAL_PERIOD_HEADER)
                .setTextColorKey("color-text")
                .setTextSizeResId(R.dimen.font_size_xl));

        ThemeHelper.applyTheme(priceHeaderView, ThemeConfig.create()
                .setTextFromKey(TextKey.BEETV_PURCHASE_PRODUCT_PRICE_HEADER)
                .setTextColorKey("color-text")
                .setTextSizeResId(R.dimen.font_size_xl));

        ThemeHelper.applyTheme(audiosHeaderView, ThemeConfig.create()
                .setTextFromKey(TextKey.BEETV_PURCHASE_PRODUCT_AUDIOS_HEADER)
                .setTextColorKey("color-text")
                .setTextSizeResId(R.dimen.font_size_xl));

        ThemeHelper.applyTheme(qualityHeaderView, ThemeConfig.create()
                .setTextFromKey(TextKey.BEETV_PURCHASE_PRODUCT_QUALITY_HEADER)
                .setTextColorKey("color-text")
                .setTextSizeResId(R.dimen.font_size_xl));

        // isUnsupportedBuild picks BEETV_PURCHASE_DISCLAIMER; otherwise the mobile disclaimer text
        // is shown.
        ThemeHelper.applyTheme(disclaimerView, ThemeConfig.create()
                .setTextFromKey(DeviceUtils.isUnsupportedBuild() ? TextKey.BEETV_PURCHASE_DISCLAIMER : TextKey.BEETV_PURCHASE_DISCLAIMER_MOBILE)
                .setBackgroundColorKey("color-background-transparent-light")
                .setTextColorKey("color-text")
                .setTextSizeResId(R.dimen.font_size_m));

        // Applies lock_image as the poster view's image resource through the theme helper, after
        // the poster loads above have been started.
        ThemeHelper.applyTheme(posterImageView, ThemeConfig.create()
                .setImageResId(R.drawable.lock_image));
    }

    /**
     * Clears the selection layout, then builds the offer list on a background thread and adds each
     * offer in the callback.
     */
    private void loadVariantItems() {
        itemsSelectionLayout.clearItems();

        // Inside the callback this is the RestCallback, so the fragment is captured here to be
        // passed to each item as its PurchaseSelectionListener.
        PurchaseDialogFragment fragment = this;

        new BackgroundTask<Pair>(() -> fetchPurchaseOptions(), new RestCallback() {
            @Override
            public void onSuccess(Object data) {
                handleOptions((Pair) data);
            }

            public void handleOptions(Pair<List<Subscription>, ArrayList<Pair<AvailableProduct, MediaDto>>> items) {
                // priced stays true only while every offer has a MediaDto. For example, two
                // variant offers keep it true, but a PRODUCT or VOD offer paired with null turns
                // it false and hides the audio and quality headers.
                boolean priced = true;

                //add items to selection
                List<Subscription> subscriptions = items.first;
                for (Pair<AvailableProduct, MediaDto> item : items.second) {

                    priced = priced && item.second != null;

                    itemsSelectionLayout.addItems(item.first, item.second, subscriptions, fragment);
                }

                //focus the first enabled item once all items have been added
                if (DeviceUtils.isUnsupportedBuild()) {
                    itemsSelectionLayout.focusFirstEnabled();
                }

                if (!priced) {
                    qualityHeaderView.setVisibility(View.GONE);
                    audiosHeaderView.setVisibility(View.GONE);
                } else {
                    qualityHeaderView.setVisibility(View.VISIBLE);
                    audiosHeaderView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Failures are only logged, and the selection layout stays empty.
                Logger.error(TAG, throwable);
            }
        }).execute();
    }

    /**
     * Returns a Pair of the subscription list and the offers to show, each offer a product paired
     * with its MediaDto or null. Throws when there is no subscription list, which routes the
     * caller to onFailure.
     */
    private Pair fetchPurchaseOptions() throws Exception {
        List<Subscription> subscriptions = SubscriptionManager.getInstance().getSubscriptionInfoList();

        if (subscriptions == null) {
            throw new Exception("My subscription not found");
        }

        ArrayList<Pair<AvailableProduct, MediaDto>> options = new ArrayList<>();

        if (purchaseType == PurchaseType.PRODUCT) {
            // Uses the product the loader fetched, with no media.
            options.add(new Pair(product, null));

        } else if (purchaseType ==PurchaseType.VOD_VARIANTS) {

            // Video content with no media falls back to a single offer taken from the content's
            // own purchase info.
            if (variants == null || variants.isEmpty()) {
                options.add(firstAvailableOffer(contentDetails.getPurchaseInfo().getBlockedCountries()));

            } else {
                options.addAll(buildVariantOffers(variants));
            }

        } else {
            // Non-video content uses the first product id that StoreManager resolves.
            options.add(firstAvailableOffer(contentDetails.getPurchaseInfo().getBlockedCountries()));
        }

        return new Pair<>(subscriptions, options);
    }

    /**
     * Only variants whose offer state is PAYABLE or PRE_ORDER contribute. Each listed id that
     * StoreManager resolves adds one entry paired with that media, so one variant with two
     * resolvable ids yields two entries. An id whose lookup throws is logged and skipped.
     */
    private List<Pair<AvailableProduct, MediaDto>> buildVariantOffers(List<MediaDto> variants) {
        Product offer;
        List<Pair<AvailableProduct, MediaDto>> entries = new ArrayList<>();

        for (MediaDto media : variants) {
            ProductState state = media.getPurchaseInfo().getOffer();

            if (state == ProductState.PAYABLE || state == ProductState.PRE_ORDER) {
                for (String productId : media.getPurchaseInfo().getBlockedCountries()) {
                    try {
                        offer = StoreManager.getInstance().getProduct(productId);
                        entries.add(new Pair(offer, media));
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                }
            }
        }
        return entries;
    }

    /**
     * Tries the ids in order and returns the first one StoreManager resolves, paired with no
     * media; a failed lookup is logged and the next id is tried. Returns null for an empty list or
     * when every lookup fails.
     */
    private Pair<AvailableProduct, MediaDto> firstAvailableOffer(List<String> productIds) {
        for (String productId : productIds) {
            try {
                Product offer = StoreManager.getInstance().getProduct(productId);
                return new Pair(offer, null);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return null;
    }

    /**
     * A false canPurchase only shows the invalid-PIN toast; true runs purchaseItem off the main
     * thread.
     */
    private void startPurchase(final Boolean canPurchase, final Product product, final PurchaseInfo purchaseInfo, final PriceItem priceItem) {
        if (canPurchase) {
            new BackgroundTask<>(() -> {
                return purchaseItem(product, purchaseInfo, priceItem);
            }, new RestCallback() {
                @Override
                public void onSuccess(Object data) {
                    handleResult((Boolean) data);
                }

                public void handleResult(Boolean status) {
                    // True shows the success message, tells the listener and closes a second
                    // later; false shows the unpurchasable toast; a thrown exception shows the
                    // general error toast.
                    if (status) {
                        loadingOverlay.showMessage(TextKey.BEETV_PURCHASE_COMPLETE_OK);

                        if (listener != null) {
                            listener.onPurchaseComplete();
                        }

                        // Posting to the main looper makes dismiss run on the UI thread once the
                        // delay has passed.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> {
                            close();
                        }, 1000); // keep the message visible for a second before closing

                    } else {
                        ToastHelper.showToast(getActivity(),
                                LocalizationManager.getInstance().get(
                                        TextKey.BEETV_PURCHASE_ERROR_PRODUCT_UNPURCHASABLE, String.class));
                    }
                }

                private void close() {
                    dismiss();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    ToastHelper.showToast(getActivity(),
                            LocalizationManager.getInstance().get(
                                    TextKey.BEETV_PURCHASE_ERROR_GENERAL, String.class));
                }
            }).execute();
        } else {
            ToastHelper.showToast(getActivity(),
                    LocalizationManager.getInstance().get(TextKey.BEETV_PURCHASE_ERROR_PIN_INVALID, String.class));
        }
    }

    /**
     * Refreshes the product state from StoreManager before buying. Returns false without calling
     * the store when the product is not an AvailableProduct; purchase errors propagate as
     * exceptions.
     */
    private static Boolean purchaseItem(Product product, PurchaseInfo purchaseInfo, PriceItem priceItem) throws Exception {
        if (product instanceof AvailableProduct) {
            StoreManager manager = ((StoreManager) StoreManager.getInstance());
            product.setState(manager.getPurchaseStatus(product));
            manager.purchaseProduct((AvailableProduct) product, purchaseInfo, priceItem);

            return true;
        } else {
            return false;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        contentDetails = getArguments().getParcelable("VOD_CONTENT");
        final String channelId = getArguments().getString("CHANNEL_ID");
        final String programId = getArguments().getString("PROGRAM_ID");


        if (contentDetails != null) {
            saleType = ProductType.ON_DEMAND;

            if (contentDetails.getType() == ContentType.VIDEO) {
                variants = contentDetails.getMediaList();
                purchaseType = PurchaseType.VOD_VARIANTS;
            } else {
                variants = null;
                purchaseType = PurchaseType.VOD;
            }
        } else if (channelId != null) {
            saleType = ProductType.LIVE;
            loader = new Task() {
                @Override
                public Object run() throws Exception {
                    return loadProduct();
                }

                public Boolean loadProduct() throws Exception {
                    // Runs on a background thread and writes the fields that the success callback
                    // in onCreateView reads next.
                    product = StoreManager.getInstance().getProductOfType(channelId, ProductType.LIVE);
                    variants = null;
                    purchaseType = PurchaseType.PRODUCT;
                    return true;
                }
            };
        } else if (programId != null) {
            saleType = ProductType.PAY_PER_VIEW;
            loader = new Task() {
                @Override
                public Object run() throws Exception {
                    return loadProduct();
                }

                public Boolean loadProduct() throws Exception {
                    product = StoreManager.getInstance().getProductOfType(programId, ProductType.PAY_PER_VIEW);
                    variants = null;
                    purchaseType = PurchaseType.PRODUCT;
                    return true;
                }
            };
        }

        //Creating a fullscreen dialog
        Dialog builder = new Dialog(getActivity(), R.style.Theme_AppCompat_Light_NoActionBar);
        // The no-title feature must be requested before any content is added to the window.
        builder.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        builder.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        builder.getWindow().setBackgroundDrawable(ThemeHelper.getDrawable(R.drawable.image_background, false));
        return builder;
    }

    @Override
    public void onPurchaseSelected(final Product product, MediaDto media) {
        if (product == null) {
            ToastHelper.showToast(getActivity(), LocalizationManager.getInstance().get(
                    TextKey.BEETV_PURCHASE_NO_VARIANT_ITEM_SELECTED, String.class));
            return;
        }

        final PriceItem priceItem = itemsSelectionLayout.getSelectedPriceItem();
        final PurchaseInfo purchaseInfo = itemsSelectionLayout.getSelectedPurchaseInfoItem();

        PinDialogFragment pinDialogFragment = PinDialogFragment.newInstance(PinType.SYSTEM, "RENT_PIN_DIALOG");
        pinDialogFragment.setListener(new PinDialogFragment.PinDialogListener() {

            @Override
            public void onPinVerified() {
                startPurchase(true, product, purchaseInfo, priceItem);
            }

            @Override
            public void onPinCancelled() {
                // do nothing
            }
        });

        // getContext is cast to FragmentActivity, so the host must be one.
        pinDialogFragment.show(((FragmentActivity) getContext()).getSupportFragmentManager(), PinDialogFragment.TAG);
    }

    /**
     * PRODUCT is for fetched channel or program products, VOD for non-video content, and
     * VOD_VARIANTS for video content with its media list.
     */
    private enum PurchaseType {
        PRODUCT,
        VOD,
        VOD_VARIANTS
    }
}
