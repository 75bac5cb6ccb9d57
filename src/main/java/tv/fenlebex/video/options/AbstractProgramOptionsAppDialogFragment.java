/*
 * Fills a program details dialog for one EPG program: title, metadata, description, image, date,
 * channel header, price, a row of action buttons, and a bottom strip of recommended programs or
 * related web hits. Data loading uses BackgroundTask paired with a RestCallback: the Task fetches
 * data and the callback updates views. loadProgram stores the requested id in currentProgramId and
 * passes the fetched program through ProgramDetailsLoader to showProgram. showProgram calls
 * loadProgramOptions, and each action that changes recording or reminder state calls
 * loadProgramOptions again to rebuild the buttons. Strip clicks, key presses and navigateContent
 * feed a chosen program back into loadProgram, with selectedIndex tracking its strip position.
 */
package tv.fenlebex.video.options;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.DensityUtils;
import tv.fenlebex.MainActivity;
import tv.fenlebex.fling.FlingContentProvider;
import tv.fenlebex.fling.FlingInfo;
import tv.fenlebex.library.managers.content.api.PageSourceType;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.epg.json.Reminder;
import tv.fenlebex.library.managers.content.api.recording.QuotaExceededException;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.impl.ContentOptionsProvider;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.rest.api.model.ApiError;
import tv.fenlebex.library.managers.search.impl.SearchProviderImpl;
import tv.fenlebex.library.managers.content.model.ContentWebResourceHit;
import tv.fenlebex.library.managers.store.api.model.AvailableProduct;
import tv.fenlebex.library.managers.store.api.model.Price;
import tv.fenlebex.library.managers.store.api.model.PriceType;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.ProductState;
import tv.fenlebex.library.managers.store.api.model.ProductType;
import tv.fenlebex.library.managers.store.api.model.PurchasedProduct;
import tv.fenlebex.library.managers.store.manager.StoreManager;
import tv.fenlebex.library.managers.subscription.api.model.Subscription2;
import tv.fenlebex.library.managers.subscription.impl.SubscriptionManager;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.FragmentCallback;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.mycontent.views.WaveRibbonDrawable;
import tv.fenlebex.purchase.PurchaseDialogLauncher;
import tv.fenlebex.purchase.PurchaseListener;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ShareImageUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.helpers.ContentSharingIntents;
import tv.fenlebex.utils.listeners.KeyEventListener;
import tv.fenlebex.utils.listeners.SizeChangedListener;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.video.adapters.HitsAdapter;
import tv.fenlebex.video.adapters.ProgramOptionsAdapter;
import tv.fenlebex.video.layouts.ClickAction;
import tv.fenlebex.video.layouts.ContentOptionsScrollView;
import tv.fenlebex.video.layouts.recycler.RecyclerTouchHandler;
import tv.fenlebex.video.detail.format.MetadataFormatter;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fasternet.stb.R;

/**
 * Subclasses supply moveFocus; the views and the showRecommendations, showRelatedWebHits and
 * showProductContents flags used here are inherited from the base fragment.
 */
public abstract class AbstractProgramOptionsAppDialogFragment extends AbstractContentOptionsAppDialogFragment {

    /**
     * Id of the program being shown or fetched; loadProgram compares against it to skip a reload
     * of the same program unless forced.
     */
    protected String currentProgramId = null;
    /**
     * Channel whose name, number and icon the header shows; it is set only inside the channel
     * fetch callback, so showProgram keeps fetching until one channel fetch has succeeded.
     */
    protected String currentChannelId = null;

    /**
     * Item image size passed to strip adapters; both stay 0 until the strip reports its first size
     * change, so an adapter built before that gets zero dimensions.
     */
    private int imageWidth = 0, imageHeight = 0;
    /**
     * Strip position of the last program picked by click, long click or key; -1 means nothing
     * picked yet, and navigateContent then falls back to moveFocus.
     */
    private int selectedIndex = -1;

    protected TextView channelNumberView;
    protected TextView channelNameView;
    protected TextView dateTimeView;
    protected ImageView channelImageView;

    /**
     * Adapter of the recommendations tab, replaced on every successful recommendations load.
     */
    protected ProgramOptionsAdapter recommendedAdapter;

    /**
     * Adapter of the related web hits tab, replaced on every non-empty hits load.
     */
    private HitsAdapter relatedAdapter;

    /**
     * Looked up only on tablets, and loadProgramOptions scrolls it only under the same
     * DeviceUtils.isTablet() check, so the two checks must stay paired.
     */
    private ContentOptionsScrollView contentOptionsScrollView;

    /**
     * Binds the header views, themes them, and wires the strip's touch, key and size listeners; it
     * runs before any program is shown, so the image starts with the empty background.
     */
    @Override
    protected void onViewCreatedHook(View view) {
        contentImage.setEmptyBackground();
        dateTimeView = view.findViewById(R.id.program_date_time_span);
        channelNameView = view.findViewById(R.id.program_options_channel_name);
        channelNumberView = view.findViewById(R.id.program_options_channel_number);
        channelImageView = view.findViewById(R.id.program_options_channel_image);
        // loadingSpinner is inherited; selectTab shows and hides it around each strip load.
        loadingSpinner = view.findViewById(R.id.loading_spinner);
        if (DeviceUtils.isTablet()) {
            contentOptionsScrollView = view.findViewById(R.id.content_options_entire_holder);
        }
        // One config with the highlighted text color and medium size is shared by the date,
        // channel name and channel number views.
        ThemeConfig bitmapThemeConfig = ThemeConfig.create().setTextColorKey("color-text-highlighted").setTextSizeResId(R.dimen.font_size_m);

        if (dateTimeView != null) {
            ThemeHelper.applyTheme(dateTimeView, bitmapThemeConfig);
        }

        ThemeHelper.applyTheme(channelNameView, bitmapThemeConfig);

        ThemeHelper.applyTheme(channelNumberView, bitmapThemeConfig);

        // itemClickListener and keyEventListener are field initializers, so both exist when this
        // hook runs; getActivity() must be non-null here.
        bottomStripRecyclerView.addOnItemTouchListener(new RecyclerTouchHandler(getActivity().getBaseContext(), itemClickListener));
        bottomStripRecyclerView.setOnKeyEventPressed(keyEventListener);

        if (dateTimeView != null) {
            ThemeHelper.setBackground(dateTimeView, new WaveRibbonDrawable(view.getContext()));
        }

        // reset the description scroll position once the layout has settled
        if (contentDescriptionContainer != null) {
            // Posted to the main looper, so the reset runs after this hook returns and at least 90
            // ms later.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    contentDescriptionContainer.setScrollY(0);
                }
            }, 90);
        }

        // derive the item image size from the height of the strip
        bottomStripRecyclerView.setOnSizeChangedListener(new SizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int height, int oldw, int oldh) {

                // ratio is the landscape image's width over its height, and the item width is 66%
                // of the strip height scaled by it; e.g. with 150 px by 100 px dimens and a 300 px
                // strip, width = (int)(300 × 0.66 × 1.5) + dividerSize = 297 + dividerSize, and
                // height = 300.
                final float ratio = getResources().getDimensionPixelSize(R.dimen.content_options_landscape_image_width) /
                        (float) getResources().getDimensionPixelSize(R.dimen.content_options_landscape_image_height);
                imageWidth = (int) (height * 0.66f * ratio) + dividerSize;
                imageHeight = height;
            }
        });

        // Both the channel container and the options holder get the transparent light background
        // color.
        ThemeHelper.applyTheme(view.findViewById(R.id.show_channel_container), ThemeConfig.create().setBackgroundColorKey("color-background-transparent-light"));
        ThemeHelper.applyTheme(contentOptionsHolder, ThemeConfig.create().setBackgroundColorKey("color-background-transparent-light"));

    }

    /**
     * Clears the strip, delegates tab highlighting to the base class, then loads the strip for
     * that tab in the background: recommendationsTitle loads EPG programs, and any other tab loads
     * web hits searched by the current program's title.
     */
    @Override
    public void selectTab(View tabSpec) {

        loadingSpinner.setVisibility(View.VISIBLE);
        bottomStripNoContentText.setVisibility(View.GONE);

        // add empty adapter to clear the current content already
        bottomStripRecyclerView.setAdapter(new ProgramOptionsAdapter(R.layout.layout_program_options_recomended_list_item, new ArrayList<Program>(), 0, 0));

        // Called after the empty adapter is set, so the old tab's items are gone before the base
        // class switches tabs.
        super.selectTab(tabSpec);

        // Compared by reference against the recommendations tab view; every other view, including
        // relatedWebHitsTitle, takes the web hits branch.
        if (tabSpec == recommendationsTitle) {
            new BackgroundTask<List<Program>>(new Task<List<Program>>() {
                @Override
                public List<Program> run() throws Exception {
                    return EpgManager.getInstance().getPrograms();
                }
            }, new RestCallback<List<Program>>() {
                @Override
                public void onSuccess(List<Program> result) {
                    showRecommended(result);
                }

                public void showRecommended(List<Program> programs) {

                    // The shown-check runs after the fetch because the user may have left the tab
                    // or closed the dialog meanwhile; a null or empty list then shows the
                    // no-content text instead of the strip.
                    final boolean hasPrograms = programs != null && programs.size() > 0;
                    // check whether we're still supposed to show any data
                    if (tabSpec == null || !tabSpec.isShown()) {
                        return;
                    }

                    if (hasPrograms) {
                        bottomStripRecyclerView.setVisibility(View.VISIBLE);
                        // imageWidth and imageHeight are copied as ints at creation, so later size
                        // changes do not reach this adapter.
                        recommendedAdapter = new ProgramOptionsAdapter(R.layout.layout_program_options_recomended_list_item, programs, imageWidth, imageHeight);
                        bottomStripRecyclerView.setAdapter(recommendedAdapter);
                    } else {
                        bottomStripRecyclerView.setVisibility(View.GONE);
                        bottomStripNoContentText.setVisibility(View.VISIBLE);
                    }
                    loadingSpinner.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(Throwable e) {
                    // The strip visibility is left as it was; only the no-content text and spinner
                    // change.
                    bottomStripNoContentText.setVisibility(View.VISIBLE);
                    loadingSpinner.setVisibility(View.GONE);
                }
            }).execute();
        } else {
            new BackgroundTask<List<ContentWebResourceHit>>(new Task<List<ContentWebResourceHit>>() {

                @Override
                public List<ContentWebResourceHit> run() throws Exception {
                    // Runs off the main thread and reads currentProgramId at run time, so it
                    // searches for whichever program is current when the task starts.
                    Program program = EpgManager.getInstance().getProgram(currentProgramId);
                    // A parentally locked program returns null, which showRelatedHits turns into
                    // the no-content state without any search.
                    boolean isLocked = ParentalControl.isContentLocked(program, program.getChannelId());

                    if (isLocked) {
                        return null;
                    }

                    // The search term is the same masked title that the header shows, and results
                    // are tagged as coming from a program page.
                    return SearchProviderImpl.getInstance().getContentHits(
                            ParentalControl.maskTitle(program.getTitle(), program, program.getChannelId()),
                            PageSourceType.PROGRAM);
                }
            }, new RestCallback<List<ContentWebResourceHit>>() {
                @Override
                public void onSuccess(List<ContentWebResourceHit> result) {
                    showRelatedHits(result);
                }

                public void showRelatedHits(List<ContentWebResourceHit> relatedHits) {
                    // Null and empty results go through onFailure with a null throwable, which
                    // only switches views and never reads it.
                    if (relatedHits == null || relatedHits.size() == 0) {
                        onFailure(null);
                        return;
                    }
                    bottomStripRecyclerView.setVisibility(View.VISIBLE);
                    bottomStripNoContentText.setVisibility(View.GONE);
                    // With the fragment detached (getActivity() null) no adapter is set, but the
                    // spinner is still hidden.
                    if (getActivity() != null) {
                        relatedAdapter = new HitsAdapter(R.layout.layout_content_related_web_hit_item, relatedHits, imageWidth, imageHeight);
                        bottomStripRecyclerView.setAdapter(relatedAdapter);
                    }
                    loadingSpinner.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(Throwable e) {
                    bottomStripRecyclerView.setVisibility(View.GONE);
                    loadingSpinner.setVisibility(View.GONE);
                    bottomStripNoContentText.setVisibility(View.VISIBLE);
                }
            }).execute();
        }

    }

    /**
     * Saves whether the related web hits tab was selected into the fragment arguments under
     * RECOMMENDATION_BUNDLE_ARG, so restoreSelectedTab can reopen that tab later.
     */
    @Override
    public void onStop() {
        super.onStop();
        // True only when related hits are enabled and their tab is selected; otherwise false is
        // stored, overwriting an earlier true.
        boolean relatedSelected = showRelatedWebHits && relatedWebHitsTitle.isSelected();
        if (getArguments() != null) {
            getArguments().putBoolean("RECOMMENDATION_BUNDLE_ARG", relatedSelected);
        }
    }

    /**
     * Picks the tab to show: a saved related-tab flag wins, then recommendations if enabled, then
     * related hits if enabled; with none enabled and no flag, no tab is selected.
     */
    public void restoreSelectedTab() {
        final Bundle arguments = getArguments();
        if (arguments != null && arguments.getBoolean("RECOMMENDATION_BUNDLE_ARG")) {
            selectTab(relatedWebHitsTitle);
            // Marked selected so that the next onStop reads it as selected and stores the flag
            // again.
            relatedWebHitsTitle.setSelected(true);
        } else if (showRecommendations) {
            selectTab(recommendationsTitle);
        } else if (showRelatedWebHits) {
            selectTab(relatedWebHitsTitle);
        }
    }

    /**
     * Fills the dialog for an already fetched program: title, metadata, description, image, time
     * range, action buttons, channel header and price. A null program or channel id returns before
     * any view changes. When trySelectRelatedTab is true and the related tab is already selected,
     * that tab is reloaded so its hits match the new program.
     */
    protected void showProgram(Program program, String channelId, boolean trySelectRelatedTab) {
        if (program == null || channelId == null) {
            return;
        }

        // Separators appear once any bottom section is enabled; they are never hidden here.
        if (showRelatedWebHits || showRecommendations || showProductContents) {
            recommendedSeparator1.setVisibility(View.VISIBLE);
            recommendedSeparator2.setVisibility(View.VISIBLE);
        }

        // Keeps the id in step with the shown program when this is called directly rather than
        // through loadProgram.
        currentProgramId = program.getProgramId();
        // Masking uses the program's own channel id, not the channelId argument.
        contentTitle.setText(ParentalControl.maskTitle(program.getTitle(), program, program.getChannelId()));

        // The formatter reads duration, age rating and genres through this source and returns
        // HTML, hence Html.fromHtml below.
        String metadataString = MetadataFormatter.formatMetadata(null, new MetadataFormatter.MetadataSource() {
            @Override
            public int getDuration() {
                return program.getDuration();
            }

            @Override
            public Integer getAgeRating() {
                return program.getAgeRating();
            }

            @Override
            public List<String> getGenres() {
                return program.getGenres();
            }
        });

        // Html.fromHtml without flags is deprecated from API 24 but still parses the string.
        contentProperties.setText(Html.fromHtml(metadataString));
        String description = ParentalControl.maskTitle(program.getDescription(), program, program.getChannelId());
        // When StringUtils.isNotEmpty rejects the description, both the header and the text are cleared.
        // This keeps the previous program's description from lingering.
        if (StringUtils.isNotEmpty(description)) {
            if (contentDescriptionTitle != null) {
                contentDescriptionTitle.setVisibility(View.VISIBLE);
            }
            contentDescription.setText(description);
        } else {
            if (contentDescriptionTitle != null) {
                contentDescriptionTitle.setVisibility(View.GONE);
            }
            contentDescription.setText("");
        }

        // onError does nothing, so a failed load leaves contentImage as it was.
        program.loadImage(contentImage, new ImageCallback() {
            @Override
            public void onLoaded(BitmapDrawable drawable) {
                contentImage.setImageDrawable(drawable);
            }

            @Override
            public void onError(Throwable e) {

            }
        });

        // Only layouts that contain the date view get the relative date and the start–end time
        // range.
        if (dateTimeView != null) {
            String dateString = LocalizationManager.getInstance().formatRelativeDate(program.getStartDate(), true);

            dateTimeView.setText(DensityUtils.formatTimeRange(dateString, program.getStartDate(), program.getEndDate()));
        }

        // replace actions view
        loadProgramOptions(program, false);

        // check whether we need to update channel information
        if (!channelId.equals(currentChannelId)) {
            // The channel lookup runs only when the channel differs from the one in the header;
            // browsing programs of the same channel skips it.
            new BackgroundTask<UserChannel>(new Task<UserChannel>() {
                @Override
                public UserChannel run() throws Exception {
                    return ChannelManagerImpl.getInstance().getChannel(channelId);
                }
            }, new RestCallback<UserChannel>() {
                @Override
                public void onSuccess(UserChannel userChannel) {
                    showChannel(userChannel);
                }

                public void showChannel(UserChannel userChannel) {
                    // The id comes from the returned channel, which later comparisons against
                    // channelId rely on.
                    currentChannelId = userChannel.getChannelId();
                    channelNameView.setText(userChannel.getChannelName());
                    channelNumberView.setText(LocalizationManager.getInstance().formatNumber(userChannel.getNumber()));

                    // The channel icon view is optional in the layout.
                    if (channelImageView != null) {
                        userChannel.loadIcon(channelImageView, new ImageCallback() {
                            @Override
                            public void onLoaded(BitmapDrawable drawable, ImageView view) {
                                channelImageView.setImageDrawable(drawable);
                            }
                        });
                    }
                }
            }).execute();
        }

        // Needs both the flag and the tab already being selected; it never switches away from the
        // recommendations tab.
        if (trySelectRelatedTab && showRelatedWebHits && relatedWebHitsTitle.isSelected()) {
            selectTab(relatedWebHitsTitle);
        }

        // Price lookup for the channel's LIVE product; subscriptions are fetched only when the
        // product is not directly purchasable, otherwise the pair's second value is null.
        new BackgroundTask<Pair<Product, List<Subscription2>>>(new Task<Pair<Product, List<Subscription2>>>() {
            @Override
            public Pair<Product, List<Subscription2>> run() throws Exception {
                // String.valueOf returns the channel id string itself; the early null check above
                // rules out the "null" text.
                final Product product = StoreManager.getInstance().getProductOfType(String.valueOf(channelId), ProductType.LIVE);
                // IN_OTHER_SUBSCRIPTION and UNAVAILABLE are the two states that lead to a
                // subscription hint instead of a price.
                if (product.getState() == ProductState.IN_OTHER_SUBSCRIPTION || product.getState() == ProductState.UNAVAILABLE) {
                    return new Pair<>(product, SubscriptionManager.getInstance().getSubscriptionsForBundle(String.valueOf(channelId), ProductType.LIVE, true));
                } else {
                    return new Pair<>(product, null);
                }
            }
        }, new RestCallback<Pair<Product, List<Subscription2>>>() {
            @Override
            public void onSuccess(Pair<Product, List<Subscription2>> result) {
                showPrice(result);
            }

            public void showPrice(Pair<Product, List<Subscription2>> result) {
                // Hidden first so a previous program's hint does not remain when this product
                // shows a price.
                notInSubscriptionText.setVisibility(View.GONE);
                final Product product = result.first;
                final List<Subscription2> subscriptions = result.second;
                if (product.getState() == ProductState.IN_OTHER_SUBSCRIPTION || product.getState() == ProductState.UNAVAILABLE) {
                    // The price text is emptied because a hint replaces it.
                    productPriceText.setText("");
                    // An empty list shows the short hint; a non-empty list shows the long one, and
                    // a null list leaves the hint's current text and only makes it visible.
                    if (subscriptions != null && subscriptions.size() == 0) {
                        notInSubscriptionText.setText(LocalizationManager.getInstance().get(TextKey.BEETV_CONTENT_NOT_IN_SUBSCRIPTION_TEXT_SHORT, String.class));
                    } else if (subscriptions != null) {
                        final List<String> subscriptionTitles = new ArrayList<>();
                        for (Subscription2 subscription : subscriptions) {
                            subscriptionTitles.add(subscription.getTitle());
                        }
                        // Titles sort by String.compareTo, which is case-sensitive: "Zeta" comes
                        // before "alpha". E.g. ["Sports", "Movies"] becomes "Movies\nSports".
                        Collections.sort(subscriptionTitles, new Comparator<String>() {
                            @Override
                            public int compare(String lhs, String rhs) {
                                return lhs.compareTo(rhs);
                            }
                        });
                        ThemeHelper.applyTheme(productPriceText, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_m));

                        String temp = LocalizationManager.getInstance().get(TextKey.BEETV_CONTENT_NOT_IN_SUBSCRIPTION_TEXT_LONG, String.class);

                        // %SUBSCRIPTION_LIST% is replaced by the titles, one per line.
                        notInSubscriptionText.setText(temp.replace("%SUBSCRIPTION_LIST%", StringUtils.join(subscriptionTitles, "\n")));
                    }
                    notInSubscriptionText.setVisibility(View.VISIBLE);
                } else {
                    // The cheapest price depends on the user's subscription list, so a second
                    // background call fetches it.
                    if (product instanceof AvailableProduct) {
                        final AvailableProduct prod = (AvailableProduct) product;
                        new BackgroundTask<>(new Task<Price>() {
                            @Override
                            public Price run() throws Exception {

                                // The price is read from the cheapest entry returned by the
                                // product.
                                return prod.getCheapestPrice(SubscriptionManager.getInstance().getSubscriptionInfoList()).getPrice();
                            }
                        }, new RestCallback<Price>() {
                            @Override
                            public void onSuccess(Price result) {
                                showPriceText(result);
                            }

                            public void showPriceText(Price priceToShow) {
                                if (priceToShow != null) {
                                    // Currency prices show either the translated free text or the
                                    // formatted amount, both in the xxl size.
                                    if (priceToShow.getType() == PriceType.CURRENCY) {
                                        if (priceToShow.isFree()) {
                                            productPriceText.setText(LocalizationManager.getInstance().translate(TextKey.BEETV_CONTENT_PRICE_FREE.getKey()));
                                        } else {
                                            productPriceText.setText(LocalizationManager.getInstance().formatPrice(priceToShow.getCurrency(), priceToShow.getAmount()));
                                        }
                                        ThemeHelper.applyTheme(productPriceText, ThemeConfig.create()
                                                .setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_xxl));
                                        ThemeHelper.applyTheme(productPriceText, ThemeConfig.create()
                                                .setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_xxl));
                                    } else {
                                        // Non-currency prices use the xl size, and one character
                                        // of the formatted amount is replaced by the themed
                                        // purchase icon.
                                        ThemeHelper.applyTheme(productPriceText, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_xl));
                                        String tempString = LocalizationManager.getInstance().formatPrice(priceToShow.getCurrency(), priceToShow.getAmount());
                                        // The icon covers the character two places from the end;
                                        // e.g. for a 6-character string the span covers index 4
                                        // only, since end 5 is exclusive. The formatted string
                                        // needs at least 2 characters for this index to be valid.
                                        int pointsIndex = tempString.length() - 2;
                                        SpannableStringBuilder builder = new SpannableStringBuilder(tempString);

                                        BitmapDrawable d = ThemeManager.getInstance().getThemedImage(R.drawable.purchase_pp_sign);
                                        // The icon is scaled to the text's line height plus 5 px,
                                        // keeping it in line with the digits.
                                        final int rHeight = productPriceText.getLineHeight() + 5;
                                        Bitmap b = d.getBitmap();
                                        Bitmap newBitmap = ThemeManager.getInstance().scaleBitmap(b, rHeight);
                                        builder.setSpan(new ImageSpan(productPriceText.getContext(), newBitmap), pointsIndex, pointsIndex + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                        productPriceText.setText(builder);
                                    }
                                } else {
                                    // A null price leaves the price text as it was and only logs.
                                    Logger.debug("AbstractProgramOptionsAppDialogFragment", "Can not set the price, because it is null!");
                                }
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                // Any failure of the price lookup shows the general error in the
                                // medium size and logs the throwable.
                                productPriceText.setText(LocalizationManager.getInstance().get(TextKey.BEETV_GENERAL_ERROR, String.class));
                                ThemeHelper.applyTheme(productPriceText, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_m));
                                Logger.error("AbstractProgramOptionsAppDialogFragment", e);
                            }
                        }).execute();
                    } else if (product instanceof PurchasedProduct) {
                        // Any exception in the getter chain, including a null purchase info or
                        // price item, falls through to the general error.
                        PurchasedProduct purchProduct = (PurchasedProduct) product;
                        try {
                            Price pr = purchProduct.getPurchaseInfo().getPriceItem().getPrice();
                            productPriceText.setText(LocalizationManager.getInstance().formatPrice(pr.getCurrency(), pr.getAmount()));
                            ThemeHelper.applyTheme(productPriceText, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_xxl));
                        } catch (Exception e) {
                            ThemeHelper.applyTheme(productPriceText, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_m));
                            productPriceText.setText(LocalizationManager.getInstance().get(TextKey.BEETV_GENERAL_ERROR, String.class));
                            Logger.error("AbstractProgramOptionsAppDialogFragment", e);
                        }
                    }
                }
            }
        }).execute();
    }

    /**
     * Non-forced load, so asking again for the program already shown does nothing.
     */
    protected void showProgramById(String programId, String channelId, boolean trySelectRelatedTab) {
        loadProgram(programId, channelId, false, trySelectRelatedTab);
    }

    /**
     * Fetches a program by id and shows it through ProgramDetailsLoader; null ids return at once.
     */
    protected void loadProgram(final String programId, final String channelId, boolean force, boolean trySelectRelatedTab) {
        if (programId == null || channelId == null) {
            return;
        }

        // currentProgramId is set before the fetch, so a repeat request for the same id while it
        // loads is ignored unless force is true.
        if (force || !programId.equals(currentProgramId)) {
            // Hidden now so the previous program's subscription hint is not visible during the
            // load.
            notInSubscriptionText.setVisibility(View.GONE);
            currentProgramId = programId;

            // request and show program details
            showLoading();
            new BackgroundTask<>(new Task<Program>() {
                @Override
                public Program run() throws Exception {
                    return EpgManager.getInstance().getCurrentProgram(programId);
                }
            }, new ProgramDetailsLoader(this, channelId, trySelectRelatedTab)).execute();

            // The description scroll resets when the load starts, not when it finishes.
            if (contentDescriptionContainer != null) {
                contentDescriptionContainer.scrollTo(0, 0);
            }

            // Turns arrow focus back on in case an action refresh had turned it off; only
            // arrowLeftView is null-checked, so layouts must have both arrows or neither.
            if (arrowLeftView != null) {
                arrowLeftView.setFocusable(true);
                arrowRightView.setFocusable(true);
            }
        }
    }

    /**
     * Rebuilds the action buttons: it clears the container, shows the loading animation, fetches
     * the ordered action list and maps each ContentAction to a ClickAction. disableNaviFocus makes
     * the arrows unfocusable while the list loads and focusable again once it loads or fails;
     * action callbacks pass true when they refresh.
     */
    protected void loadProgramOptions(final Program program, final boolean disableNaviFocus) {
        if (disableNaviFocus && arrowLeftView != null) {
            arrowLeftView.setFocusable(false);
            arrowRightView.setFocusable(false);
        }
        actionsContainer.clear();
        // Focus moves to the title so it does not stay on a button that clear() removed.
        contentTitle.requestFocus();
        actionsContainer.setVisibility(View.GONE);
        actionsLoadingAnimation.setVisibility(View.VISIBLE);

        new BackgroundTask<List<ContentAction>>(new Task<List<ContentAction>>() {
            @Override
            public List<ContentAction> run() throws Exception {
                // The list comes back ordered by ContentOrderSorter, which sets the order of the
                // buttons.
                return ContentOptionsProvider.getInstance().findProgramContent(program.getProgramId(), new ContentOrderSorter());
            }
        }, new RestCallback<List<ContentAction>>() {
            @Override
            public void onSuccess(List<ContentAction> result) {
                showActions(result);
            }

            public void showActions(List<ContentAction> contentActions) {
                actionsContainer.setContentType(PageSourceType.PROGRAM);
                // Set when bindParentalAction adds an action itself, which keeps the holder
                // visible even if the ClickAction list is empty.
                boolean parentalActionsAvailable = false;
                ArrayList<ClickAction> actions = new ArrayList<>();
                for (final ContentAction action : contentActions) {
                    switch (action) {
                        // Play first asks whether the program is recording: if so it plays
                        // timeshifted, otherwise it fetches the program's recording and plays it.
                        case PLAY: {
                            actions.add(new ClickAction(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new BackgroundTask<>(new Task<Boolean>() {
                                        @Override
                                        public Boolean run() throws Exception {
                                            return ContentManager.getInstance().isRecording(program.getProgramId());
                                        }
                                    }, new RestCallback<Boolean>() {
                                        @Override
                                        public void onSuccess(Boolean result) {
                                            handlePlay(result);
                                        }

                                        public void handlePlay(boolean assumePlayable) {
                                            // getActivity() is cast to MainActivity, so this
                                            // dialog must be hosted by MainActivity.
                                            if (assumePlayable) {
                                                ((MainActivity) getActivity()).playTimeshifted(program.getProgramId(), null, PlayConfig.StartMode.NORMAL);
                                            } else {
                                                new BackgroundTask<>(new Task<RecordingItem>() {
                                                    @Override
                                                    public RecordingItem run() throws Exception {
                                                        return ContentManager.getInstance().getRecordingForProgram(program.getProgramId());
                                                    }
                                                }, new RestCallback<RecordingItem>() {
                                                    @Override
                                                    public void onSuccess(RecordingItem result) {
                                                        showRecording(result);
                                                    }

                                                    public void showRecording(RecordingItem recording) {
                                                        // A null recording leaves the click without effect.
                                                        if (recording != null) {
                                                            ((MainActivity) getActivity()).playRecording(recording.getRecordingId(), null, PlayConfig.StartMode.NORMAL);
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Throwable e) {
                                                        showError(TextKey.BEETV_GENERAL_ERROR);
                                                    }
                                                }).execute();
                                            }
                                        }
                                    }).execute();
                                }
                            }));
                            break;
                        }
                        // Watch live and switch to channel both start the program's channel in
                        // normal mode.
                        case WATCH_LIVE: {
                            actions.add(new ClickAction(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((MainActivity) getActivity()).playChannelById(program.getChannelId(), PlayConfig.StartMode.NORMAL);
                                }
                            }));
                            break;
                        }
                        case SWITCH_TO_CHANNEL: {
                            actions.add(new ClickAction(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((MainActivity) getActivity()).playChannelById(program.getChannelId(), PlayConfig.StartMode.NORMAL);
                                }
                            }));
                            break;
                        }
                        // After a completed channel purchase the actions are rebuilt with arrow
                        // focus disabled during the refresh.
                        case PURCHASE: {
                            actions.add(new ClickAction(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    PurchaseDialogLauncher.showChannelPurchase(
                                            program.getChannelId(), new PurchaseListener() {
                                                @Override
                                                public void onPurchaseComplete() {
                                                    loadProgramOptions(program, true);
                                                }
                                            }, getActivity());
                                }
                            }));
                            break;
                        }
                        // The pay-per-view product is looked up by program id, then the store
                        // purchase dialog opens for it.
                        case PAY_PER_VIEW: {
                            actions.add(new ClickAction(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new BackgroundTask<>(new Task<Product>() {
                                        @Override
                                        public Product run() throws Exception {
                                            return StoreManager.getInstance().getProductOfType(String.valueOf(program.getProgramId()), ProductType.PAY_PER_VIEW);
                                        }
                                    }, new RestCallback<Product>() {
                                        @Override
                                        public void onSuccess(Product result) {
                                            showProduct(result);
                                        }

                                        // There is no onFailure override here, so a failed product
                                        // lookup opens no dialog.
                                        public void showProduct(final Product productToPurchsase) {
                                            PurchaseDialogLauncher.showStoreVodPurchase(productToPurchsase, new PurchaseListener() {
                                                @Override
                                                public void onPurchaseComplete() {
                                                    loadProgramOptions(program, true);
                                                }
                                            }, getActivity());
                                        }
                                    }).execute();
                                }
                            }));
                            break;
                        }
                        // The fling content is read when the fling starts, not when the button is
                        // built.
                        case FLING: {
                            actions.add(new ClickAction(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    flingLayerLayout.startFling(new FlingContentProvider() {
                                        @Override
                                        public FlingInfo getFlingContentInfo() {
                                            return getContentFlingInfo();
                                        }
                                    });
                                }
                            }));
                            break;
                        }
                        case SHARE: {
                            // Captured while building the list and used for the toast, which needs
                            // only an application context.
                            final Context applicationContext = getActivity().getApplicationContext();
                            // only add action if we have a program
                            if (program != null) {
                                actions.add(new ClickAction(action, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        actionLoadingOverlay.show();
                                        // The shown image is saved to a Uri on the click thread
                                        // before the channel fetch, so the share intent can
                                        // include it.
                                        final Uri imageUri = ShareImageUtils.saveViewToUri(contentImage.getImageView(), getActivity().getApplicationContext());
                                        new BackgroundTask<UserChannel>(new Task<UserChannel>() {
                                            @Override
                                            public UserChannel run() throws Exception {
                                                return ChannelManagerImpl.getInstance().getChannel(program.getChannelId());
                                            }
                                        }, new RestCallback<UserChannel>() {
                                            @Override
                                            public void onSuccess(UserChannel result) {
                                                showShare(result);
                                            }

                                            public void showShare(UserChannel userChannel) {
                                                Intent chooserIntent = ContentSharingIntents.buildProgramShareIntent(
                                                        program, userChannel, imageUri);
                                                // A null intent means no share content could be
                                                // built, and a long toast is shown instead.
                                                if (chooserIntent != null) {
                                                    startActivity(Intent.createChooser(chooserIntent, null));
                                                } else {
                                                    String notAvailableMsg = LocalizationManager.getInstance()
                                                            .translate(TextKey.BEETV_EPG_NO_PROGRAM_AVAILABLE.getKey());
                                                    Toast.makeText(applicationContext, notAvailableMsg, Toast.LENGTH_LONG).show();
                                                }

                                                actionLoadingOverlay.hide();
                                            }

                                            // The overlay is hidden on both the success and
                                            // failure paths before the base handling runs.
                                            @Override
                                            public void onFailure(Throwable error) {
                                                actionLoadingOverlay.hide();
                                                super.onFailure(error);
                                            }
                                        }).execute();
                                    }
                                }));
                            }
                            break;
                        }
                        // The recording-related buttons get listeners from the factory methods
                        // below, so subclasses can override them.
                        case RECORD: {
                            actions.add(new ClickAction(action, createRecordListener(program)));
                            break;
                        }
                        case RECORD_SERIES: {
                            actions.add(new ClickAction(action, createRecordSeriesListener(program)));
                            break;
                        }
                        case DELETE_RECORDING: {
                            actions.add(new ClickAction(action, createDeleteRecordingListener(program)));
                            break;
                        }
                        case DELETE_RECORDED_SERIES: {
                            actions.add(new ClickAction(action, createDeleteRecordedSeriesListener(program)));
                            break;
                        }
                        case SAVE_EPISODE: {
                            actions.add(new ClickAction(action, createSaveEpisodeListener(program)));
                            break;
                        }
                        case SUSPEND_SERIES_RECORDING: {
                            actions.add(new ClickAction(action, createSeriesRecordingListener(program, false)));
                            break;
                        }
                        case RESUME_SERIES_RECORDING: {
                            actions.add(new ClickAction(action, createSeriesRecordingListener(program, true)));
                            break;
                        }
                        case SAVE_RECORDING: {
                            actions.add(new ClickAction(action, createSaveRecordingListener(program)));
                            break;
                        }
                        // Sets a reminder lead time from the user's setting in minutes, sent as
                        // seconds; e.g. 5 minutes becomes 300.
                        case SET_REMINDER: {
                            actions.add(new ClickAction(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showActionOverlay();
                                    new BackgroundTask<>(new Task<Reminder>() {
                                        @Override
                                        public Reminder run() throws Exception {
                                            final int minutes = UserManager.getInstance().getLoggedInUser().getAutoReminderTime();
                                            return EpgManager.getInstance().setReminder(program.getProgramId(), minutes * 60);
                                        }
                                    }, new RestCallback<Reminder>() {
                                        @Override
                                        public void onSuccess(Reminder result) {
                                            showReminder(result);
                                        }

                                        // The reminder result is not read; the buttons are rebuilt
                                        // so Set becomes Unset.
                                        public void showReminder(Reminder reminder) {
                                            hideActionOverlay();
                                            loadProgramOptions(program, true);
                                        }
                                    }).execute();
                                }
                            }));
                            break;
                        }
                        // Removing a reminder always reports true; an exception goes to the
                        // callback's default failure handling.
                        case UNSET_REMINDER: {
                            actions.add(new ClickAction(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showActionOverlay();
                                    new BackgroundTask<>(new Task<Boolean>() {
                                        @Override
                                        public Boolean run() throws Exception {
                                            EpgManager.getInstance().removeReminder(program);
                                            return true;
                                        }
                                    }, new RestCallback<Boolean>() {
                                        @Override
                                        public void onSuccess(Boolean result) {
                                            handleReminderRemoved(result);
                                        }

                                        public void handleReminderRemoved(boolean removed) {
                                            startActionOverlay();
                                            loadProgramOptions(program, true);
                                        }
                                    }).execute();
                                }
                            }));
                            break;
                        }
                        // Any action not handled above goes to bindParentalAction, which adds it
                        // to the container itself and returns whether it did.
                        default: {
                            parentalActionsAvailable |= bindParentalAction(action, actionsContainer);
                        }
                    }
                }
                contentTitle.requestFocus();
                // With no buttons and no parental action the whole options holder is hidden.
                if (actions.size() > 0 || parentalActionsAvailable) {
                    actionsContainer.addOptions(actions);
                    actionsContainer.setVisibility(View.VISIBLE);
                    contentOptionsHolder.setVisibility(View.VISIBLE);
                } else {
                    contentOptionsHolder.setVisibility(View.GONE);
                }

                // Tablets scroll the options view back to the top; other devices move focus to the
                // actions.
                if (DeviceUtils.isTablet()) {
                    contentOptionsScrollView.scrollTo(0, 0);
                } else {
                    actionsContainer.requestFocus();
                }

                actionsLoadingAnimation.setVisibility(View.GONE);

                // without any focusable action, give focus to the description
                if (!actionsContainer.hasActions() &&
                        contentDescriptionContainer != null &&
                        DeviceUtils.isUnsupportedBuild()) {
                    contentDescriptionContainer.requestFocus();
                }

                // Turns the arrows back on after the refresh that disableNaviFocus turned off.
                if (disableNaviFocus && arrowLeftView != null) {
                    arrowLeftView.setFocusable(true);
                    arrowRightView.setFocusable(true);
                }

            }

            // On failure only the arrow focus disabled above is restored.
            @Override
            public void onFailure(Throwable e) {

                if (disableNaviFocus && arrowLeftView != null) {
                    arrowLeftView.setFocusable(true);
                    arrowRightView.setFocusable(true);
                }
            }
        }).execute();
    }

    /**
     * Steps through the program strip with wrap-around when a program has already been picked
     * there; with no pick, a web hits adapter or an empty strip, focus moves instead. E.g. with 5
     * items, forward from index 4 goes to 0, and backward from 0 goes to 4.
     */
    @Override
    protected void navigateContent(boolean delta) {
        if (selectedIndex != -1 && bottomStripRecyclerView != null && bottomStripRecyclerView.getAdapter() != null
                && bottomStripRecyclerView.getAdapter() instanceof ProgramOptionsAdapter
                && bottomStripRecyclerView.getAdapter().getItemCount() > 0) {
            if (delta) {
                selectedIndex++;
                if (selectedIndex >= bottomStripRecyclerView.getAdapter().getItemCount()) {
                    selectedIndex = 0;
                }
            } else {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = bottomStripRecyclerView.getAdapter().getItemCount() - 1;
                }
            }

            // The newly selected program is shown as a non-forced load that may refresh the
            // related tab.
            final Program program = ((ProgramOptionsAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(selectedIndex);
            showProgramById(program.getProgramId(), program.getChannelId(), true);
        } else {
            moveFocus(delta);
        }
    }

    /**
     * Called by navigateContent when stepping through the strip is not possible; true means
     * forward.
     */
    protected abstract void moveFocus(boolean delta);

    /**
     * Touch handling for strip items; the item type is taken from the current adapter, so clicks
     * follow whichever tab last loaded.
     */
    final RecyclerTouchHandler.ClickListener itemClickListener = new RecyclerTouchHandler.ClickListener() {
        @Override
        public void onItemClick(View view, int position) {

            if (bottomStripRecyclerView.getAdapter() instanceof ProgramOptionsAdapter) {
                final Program program = ((ProgramOptionsAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(position);

                // A program that is airing starts its channel at once; any other program opens in
                // this dialog and becomes the strip selection.
                if (program.isAiring()) {
                    ((MainActivity) getActivity()).playChannelById(program.getChannelId(), PlayConfig.StartMode.NORMAL);
                } else {
                    showProgramById(program.getProgramId(), program.getChannelId(), true);
                    selectedIndex = position;
                }
            } else if (bottomStripRecyclerView.getAdapter() instanceof HitsAdapter) {
                onItemSelected(((HitsAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(position));
            } else {
                Logger.debug("AbstractProgramOptionsAppDialogFragment", "need to support long for " + bottomStripRecyclerView.getAdapter().getClass());
            }
        }

        // A long click always opens the program in the dialog, even when it is airing.
        @Override
        public void onItemLongClick(View view, int position) {
            if (bottomStripRecyclerView.getAdapter() instanceof ProgramOptionsAdapter) {
                final Program program = ((ProgramOptionsAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(position);
                showProgramById(program.getProgramId(), program.getChannelId(), true);
                selectedIndex = position;
            } else if (bottomStripRecyclerView.getAdapter() instanceof HitsAdapter) {
                onItemSelected(((HitsAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(position));
            } else {
                Logger.debug("AbstractProgramOptionsAppDialogFragment", "need to support long for " + bottomStripRecyclerView.getAdapter().getClass());
            }
        }
    };

    /**
     * Key handling for the strip, with a variant that receives the item and one that looks it up
     * by position.
     */
    final KeyEventListener keyEventListener = new KeyEventListener<Object>() {

        // Receives the item directly and always opens a program in the dialog, airing or not.
        @Override
        public void onKeyPressed(Object data, int position) {
            if (data instanceof Program) {
                final Program program = (Program) data;
                showProgramById(program.getProgramId(), program.getChannelId(), true);
                selectedIndex = position;
            } else if (data instanceof ContentWebResourceHit) {
                onItemSelected((ContentWebResourceHit) data);
            } else {
                // data is dereferenced here, so a null item would throw rather than log.
                Logger.debug("AbstractProgramOptionsAppDialogFragment", "need to support key for " + data.getClass());
            }
        }

        // Looks the item up in the current adapter and treats airing programs like a click does.
        @Override
        public void onKeyPressed(int position) {

            if (bottomStripRecyclerView.getAdapter() instanceof ProgramOptionsAdapter) {
                final Program program = ((ProgramOptionsAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(position);

                if (program.isAiring()) {
                    ((MainActivity) getActivity()).playChannelById(program.getChannelId(), PlayConfig.StartMode.NORMAL);
                } else {
                    showProgramById(program.getProgramId(), program.getChannelId(), true);
                    selectedIndex = position;
                }
            } else if (bottomStripRecyclerView.getAdapter() instanceof HitsAdapter) {

                onItemSelected(((HitsAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(position));
            } else {
                Logger.debug("AbstractProgramOptionsAppDialogFragment", "need to support long for " + bottomStripRecyclerView.getAdapter().getClass());
            }
        }

        // Moves focus up to the selected, enabled tab title; failing that, to the description,
        // then to the actions if any exist.
        @Override
        public void onNavigateUp() {
            if (recommendationsTitle.isSelected() && showRecommendations) {
                recommendationsTitle.requestFocus();
            } else if (relatedWebHitsTitle.isSelected() && showRelatedWebHits) {
                relatedWebHitsTitle.requestFocus();
            } else if (contentDescriptionContainer != null) {
                contentDescriptionContainer.requestFocus();
            } else if (actionsContainer.hasActions()) {
                actionsContainer.requestFocus();
            }
        }

    };

    /**
     * Schedules a TIMESHIFT recording of the program and rebuilds the actions on success; failures
     * go through handleRecordError.
     */
    protected View.OnClickListener createSaveRecordingListener(final Program program) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionOverlay();
                new BackgroundTask<>(new Task<RecordingItem>() {
                    @Override
                    public RecordingItem run() throws Exception {
                        return ContentManager.getInstance().scheduleRecording(RecordingType.TIMESHIFT, program.getProgramId());
                    }
                }, new RestCallback<RecordingItem>() {
                    @Override
                    public void onSuccess(RecordingItem result) {
                        showTimeshift(result);
                    }

                    // The returned item is not checked, unlike the record listener below.
                    public void showTimeshift(RecordingItem result) {
                        hideActionOverlay();
                        loadProgramOptions(program, true);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        handleRecordError(e);
                    }
                }).execute();
            }
        };
    }

    /**
     * Schedules a PROGRAM recording; a null result shows the record error and a thrown error goes
     * through handleRecordError.
     */
    protected View.OnClickListener createRecordListener(final Program program) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionOverlay();
                new BackgroundTask<>(new Task<RecordingItem>() {
                    @Override
                    public RecordingItem run() throws Exception {
                        return ContentManager.getInstance().scheduleRecording(RecordingType.PROGRAM, program.getProgramId());
                    }
                }, new RestCallback<RecordingItem>() {
                    @Override
                    public void onSuccess(RecordingItem result) {
                        showRecordResult(result);
                    }

                    public void showRecordResult(RecordingItem result) {
                        if (result != null) {
                            hideActionOverlay();
                            loadProgramOptions(program, true);
                        } else {
                            showError(TextKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        handleRecordError(e);
                    }

                }).execute();
            }
        };
    }

    /**
     * Finds the program's recording and stops it by recording id, then rebuilds the actions; any
     * thrown error shows the remove-record error.
     */
    protected View.OnClickListener createDeleteRecordingListener(final Program program) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionOverlay();
                new BackgroundTask<>(new Task<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        // Two server calls run in sequence in one background task; a failure in
                        // either reaches onFailure.
                        final RecordingItem recordingForProgram = ContentManager.getInstance().getRecordingForProgram(program.getProgramId());
                        ContentManager.getInstance().stopRecording(recordingForProgram.getRecordingId());
                        return true;
                    }
                }, new RestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        handleDeleted(result);
                    }

                    public void handleDeleted(boolean deleted) {
                        if (deleted) {
                            startActionOverlay();
                            loadProgramOptions(program, true);
                        } else {
                            showError(TextKey.BEETV_CONTENT_OPTION_REMOVE_RECORD_ERROR);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        showError(TextKey.BEETV_CONTENT_OPTION_REMOVE_RECORD_ERROR);
                    }
                }).execute();
            }
        };
    }

    /**
     * Records the program's series by program and channel id; the task returns true, or throws
     * into onFailure.
     */
    protected View.OnClickListener createRecordSeriesListener(final Program program) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionOverlay();
                new BackgroundTask<>(new Task<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        ContentManager.getInstance().recordProgram(program.getProgramId(), program.getChannelId());
                        return true;
                    }
                }, new RestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        handleSeriesRecorded(result);
                    }

                    public void handleSeriesRecorded(boolean recorded) {
                        if (recorded) {
                            hideActionOverlay();
                            loadProgramOptions(program, true);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // Each API error in the list is checked, so a list with several matching
                        // codes can show more than one message.
                        if (e instanceof RestApiException) {
                            List<ApiError> apiErrors = ((RestApiException) e).getErrors();
                            for (ApiError apiError : apiErrors) {
                                // check if quota is exceeded
                                if (apiError.getCode() == 159) {
                                    showError(TextKey.BEETV_CONTENT_OPTION_RECORD_QUOTA_EXCEEDED);
                                } else if (apiError.getCode() == 61) {
                                    showError(TextKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
                                }
                            }

                            // fall back to the generic record error while the overlay is still shown
                            if (isActionOverlayVisible()) {
                                showError(TextKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
                            }
                        } else {
                            // Non-API failures always show the generic record error.
                            showError(TextKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
                        }
                    }
                }).execute();
            }
        };
    }

    /**
     * Deletes recordings by the program's series uid and channel; getSeriesInfo() must be non-null
     * or the task fails into onFailure.
     */
    protected View.OnClickListener createDeleteRecordedSeriesListener(final Program program) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionOverlay();
                new BackgroundTask<>(new Task<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        ContentManager.getInstance().deleteRecording(program.getSeriesInfo().getSeriesUid(), program.getChannelId());
                        return true;
                    }
                }, new RestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        handleSeriesDeleted(result);
                    }

                    public void handleSeriesDeleted(boolean deleted) {
                        if (deleted) {
                            startActionOverlay();
                            loadProgramOptions(program, true);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        showError(TextKey.BEETV_CONTENT_OPTION_TRIGGER_ACTION_ERROR);
                    }
                }).execute();
            }
        };
    }

    /**
     * Fetches the program's recording and passes its id to playRecording, then rebuilds the
     * actions on success.
     */
    protected View.OnClickListener createSaveEpisodeListener(final Program program) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionOverlay();
                new BackgroundTask<>(new Task<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        final RecordingItem recordingForProgram = ContentManager.getInstance().getRecordingForProgram(program.getProgramId());
                        ContentManager.getInstance().playRecording(recordingForProgram.getRecordingId());
                        return true;
                    }
                }, new RestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        handleSaved(result);
                    }

                    public void handleSaved(boolean saved) {
                        if (saved) {
                            hideActionOverlay();
                            loadProgramOptions(program, true);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        showError(TextKey.BEETV_CONTENT_OPTION_TRIGGER_ACTION_ERROR);
                    }
                }).execute();
            }
        };
    }

    /**
     * Updates the series recording state by series uid and channel; start is true for resume and
     * false for suspend.
     */
    protected View.OnClickListener createSeriesRecordingListener(final Program program, final boolean start) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionOverlay();
                new BackgroundTask<>(new Task<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        ContentManager.getInstance().updateRecordingState(program.getSeriesInfo().getSeriesUid(), program.getChannelId(), start);
                        return true;
                    }
                }, new RestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        handleUpdated(result);
                    }

                    public void handleUpdated(boolean updated) {
                        if (updated) {
                            hideActionOverlay();
                            loadProgramOptions(program, true);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        showError(TextKey.BEETV_CONTENT_OPTION_TRIGGER_ACTION_ERROR);
                    }
                }).execute();
            }
        };
    }

    /**
     * Shows the error message matching a failed record request.
     *
     * @param e
     */
    private void handleRecordError(Throwable e) {
        // API errors with code 61 show the generic record error, and the overlay check then covers
        // codes not matched; a null or empty error list shows the generic error directly.
        if (e instanceof RestApiException) {
            List<ApiError> apiError = ((RestApiException) e).getErrors();
            if (apiError != null && !apiError.isEmpty()) {
                for (ApiError err : apiError) {
                    if (err.getCode() == 61) {
                        showError(TextKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
                    }
                }
                // fall back to the generic record error while the overlay is still shown
                if (isActionOverlayVisible()) {
                    showError(TextKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
                }
            } else {
                showError(TextKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
            }
        } else if (e instanceof QuotaExceededException) {
            showError(TextKey.BEETV_CONTENT_OPTION_RECORD_QUOTA_EXCEEDED);
        } else {
            showError(TextKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
        }
    }

    /**
     * After the base dismissal the host activity, when it implements FragmentCallback, is told
     * that this fragment changed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof FragmentCallback) {
            ((FragmentCallback) getActivity()).onFragmentChanged(this);
        }
    }
}
