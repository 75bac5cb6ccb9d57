/*
 * Shows the detail dialog for one video item or collection: it fetches the item by the id stored
 * in its arguments, binds title, poster, ratings, metadata and price, and builds a row of actions
 * plus a bottom strip of tabbed item lists. Data flows from onStart through openContentById or
 * openContent, which fetch details on a background task and hand them to loadContent; loadContent
 * fills the views and calls refreshContent, whose background result reaches ActionsCallback to
 * build the click listeners. The fields content, alternateContent and categoryId hold the current
 * container and, optionally, the chosen item inside it, and are read later by navigation, tab
 * loading, fling and the action listeners. contentWidth and contentHeight come from the strip's
 * size callback and size the items of the recommendation and collection lists, and the web hit
 * images. onCreateView must bind the views before any load runs, since the load steps write into
 * them.
 */
package tv.fenlebex.video.options;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import tv.fenlebex.fling.FlingInfo;
import tv.fenlebex.fling.FlingLayerLayout;
import tv.fenlebex.helpscreen.HelpScreenLayout;
import tv.fenlebex.library.managers.content.api.PageSourceType;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.content.impl.ContentOptionsProvider;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.search.impl.SearchProviderImpl;
import tv.fenlebex.library.managers.content.model.ContentWebResourceHit;
import tv.fenlebex.library.managers.store.api.model.ProductState;
import tv.fenlebex.library.managers.subscription.api.model.Subscription;
import tv.fenlebex.library.managers.subscription.api.model.Subscription2;
import tv.fenlebex.library.managers.subscription.impl.SubscriptionManager;
import tv.fenlebex.library.managers.image.ImageCache;
import tv.fenlebex.library.managers.image.ThemeFontKey;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.model.ContentType;
import tv.fenlebex.library.managers.vod.model.VideoQuality;
import tv.fenlebex.library.managers.vod.model.VodCategoryType;
import tv.fenlebex.library.managers.vod.dto.MediaDto;
import tv.fenlebex.library.managers.vod.dto.PriceDto;
import tv.fenlebex.library.managers.vod.dto.PurchaseInfoDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.library.messages.ImageType;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.mycontent.views.CornerRibbonDrawable;
import tv.fenlebex.mycontent.views.WaveRibbonDrawable;
import tv.fenlebex.settings.views.dialogs.ConfirmDialogs;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.listeners.KeyEventListener;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.video.adapters.HitsAdapter;
import tv.fenlebex.video.adapters.PosterListAdapter;
import tv.fenlebex.video.adapters.VodPosterAdapter;
import tv.fenlebex.video.detail.format.MetadataFormatter;
import tv.fenlebex.video.layouts.ContentOptionsActionsLayout;
import tv.fenlebex.video.layouts.ContentOptionsRecyclerView;
import tv.fenlebex.video.layouts.ContentOptionsScrollView;
import tv.fenlebex.video.layouts.ProgramOptionsMainContentLayout;
import tv.fenlebex.video.layouts.recycler.RecyclerTouchHandler;
import tv.fenlebex.video.layouts.recycler.SpacingDecoration;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.fenlebex.widgets.FullScreenProgressOverlay;
import android.content.Intent;
import java.util.Iterator;
import tv.fenlebex.MainActivity;
import tv.fenlebex.library.managers.media.impl.MediaResourceProvider;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.model.ApiError;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;
import tv.fenlebex.library.managers.store.api.ContentInfo;
import tv.fenlebex.library.managers.store.manager.StoreManager;
import tv.fenlebex.library.messages.PreferenceKey;
import tv.fenlebex.playout.multivariant.MultiVariantDialogFragment;
import tv.fenlebex.playout.multivariant.PlayableSelectionListener;
import tv.fenlebex.purchase.PurchaseDialogLauncher;
import tv.fenlebex.purchase.PurchaseListener;
import tv.fenlebex.utils.ShareImageUtils;
import tv.fenlebex.utils.helpers.ContentSharingIntents;
import tv.fenlebex.video.layouts.ClickAction;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fasternet.stb.R;

/**
 * Many view fields assigned in onCreateView, such as contentTitle, bottomStripRecyclerView and
 * arrowLeftView, are not declared in this class and so come from the superclass. The fragment
 * registers itself as the dialog's key listener in onCreateView.
 */
public class ProductOptionsFragment extends AbstractContentOptionsAppDialogFragment implements DialogInterface.OnKeyListener {
    /**
     * Log tag used by the Logger calls in this class.
     */
    static final String TAG2 = ProductOptionsFragment.class.getSimpleName();

    /**
     * The item whose details are bound, or the container when alternateContent is set. It is
     * written only in loadContent and stays null until the first fetch succeeds;
     * onParentalStatusChanged passes it back into loadContent, which returns at once on null.
     */
    private VodContentDetailsDto content;
    /**
     * When non-null, an item fetched by media id alongside content; its title, poster,
     * description, ratings, media rows and price replace those of content, and navigateContent
     * then steps through content's related contents instead of asking the navigator.
     */
    VodContentDetailsDto alternateContent;
    /**
     * Category id passed to the detail fetches and to playback calls; null when newInstance was
     * given none.
     */
    String categoryId;

    private View castHolder;
    private LinearLayout subtitlesHolder;
    private ThemedTextView subtitlesText;
    private LinearLayout directorHolder;
    private ThemedTextView directorText;
    private ThemedTextView castText;
    private ThemedTextView notInSubscriptionText2;
    private ThemedTextView availableFromText;
    private View imdbRatingHolder;
    private ThemedTextView imdbRatingText;
    private View rottenTomatoesRatingHolder;
    private ThemedTextView rottenTomatoesRatingText;
    private ThemedTextView preOrderText;
    private ThemedTextView packageText;
    private LinearLayout availableAudiosHolder;
    private ThemedTextView availableAudiosText;
    private LinearLayout qualitiesHolder;
    private LinearLayout qualityIconsHolder;

    /**
     * Bound only on tablets, so it is null elsewhere; ActionsCallback.onSuccess reads it only
     * inside its tablet branch.
     */
    ContentOptionsScrollView optionsEntireHolder;
    ContentOptionsActionsLayout actionsLayout;

    /**
     * The three adapters take turns on bottomStripRecyclerView; itemClickListener dispatches by
     * whichever adapter class is installed at click time.
     */
    private VodPosterAdapter productContentsAdapter;
    private PosterListAdapter recommendedAdapter;
    private HitsAdapter webHitsAdapter;

    private ThemedTextView priceText;

    /**
     * Last size reported by bottomStripRecyclerView through onSizeChanged. Both are 0 until that
     * first report, and the strip item sizes computed from them are then 0 as well.
     */
    private int contentWidth;
    private int contentHeight;

    /**
     * Set only by newInstance and not kept in the arguments bundle, so an instance built through
     * the empty constructor has a null navigator: no arrows are set up and navigateContent does
     * nothing for a plain item.
     */
    private ContentNavigator navigator;

    private void setNavigator(ContentNavigator navigator) {
        this.navigator = navigator;
    }

    /**
     * Forwarded from onDismiss after the superclass has handled the dismissal.
     */
    private DialogInterface.OnDismissListener dismissListener2;

    @Override
    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener2 = listener;
    }

    public ProductOptionsFragment() {
    }

    /**
     * The ids are stored in the arguments bundle and read back in onStart, where the fetch starts.
     * MEDIA_ID is written only when playbackMediaId is non-null, so onStart then reads null and
     * fetches the single item without an alternate.
     */
    public static ProductOptionsFragment newInstance(VodContentDto content, @Nullable String playbackMediaId, String categoryId, ContentNavigator navigator) {
        ProductOptionsFragment fragment = new ProductOptionsFragment();
        Bundle args = new Bundle();
        args.putString("VOD_CONTENT_ID", content.getId());
        args.putString("VOD_CATEGORY_ID", categoryId);
        if (playbackMediaId != null) {
            args.putString("MEDIA_ID", playbackMediaId);
        }
        fragment.setArguments(args);
        fragment.setNavigator(navigator);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_product_options, container);
        // Arrows are set up only when the layout has them, a navigator exists and its current
        // index is above 1; with an index of 1 or no navigator, arrowLeftView and arrowRightView
        // stay null, which setArrowsFocusable, the focus-left link below and
        // ActionsCallback.onSuccess all check.
        if (view.findViewById(R.id.arrow_left_view) != null && navigator != null && navigator.getCurrentIndex() > 1) {
            arrowLeftView = view.findViewById(R.id.arrow_left_view);
            arrowRightView = view.findViewById(R.id.arrow_right_view);
            setupArrowTag(arrowLeftView, "ARROW_LEFT_TAG");
            setupArrowTag(arrowRightView, "ARROW_RIGHT_TAG");

            // The left and right arrow images receive the same two drawable ids in opposite order.
            ThemeHelper.applyThemeToChild(view, R.id.arrow_left_image
                    , ThemeConfig.create().setImageResId(ThemeHelper.selectIfRtl(R.drawable.cib_previous_show_arrow, R.drawable.cib_next_show_arrow)));
            ThemeHelper.applyThemeToChild(view, R.id.arrow_right_image
                    , ThemeConfig.create().setImageResId(ThemeHelper.selectIfRtl(R.drawable.cib_next_show_arrow, R.drawable.cib_previous_show_arrow)));
        }

        flingLayerLayout = view.findViewById(R.id.fling_view_layout);
        helpScreenLayout = view.findViewById(R.id.help_view_layout);

        this.contentTitle = view.findViewById(R.id.content_title);
        this.contentProperties = view.findViewById(R.id.content_properties);
        this.contentDescription = view.findViewById(R.id.content_description);
        this.contentDescriptionTitle = view.findViewById(R.id.content_description_title);
        this.contentImage = view.findViewById(R.id.content_image);
        this.contentLoadingAnimation = view.findViewById(R.id.program_options_content_loading_animation);

        this.actionsLayout = view.findViewById(R.id.actions_container);
        this.actionsLoadingAnimation = view.findViewById(R.id.actions_container_loading_animation);

        this.contentDescriptionContainer = view.findViewById(R.id.content_description_container);

        this.bottomStripNoContentText = view.findViewById(R.id.bottom_strip_no_content_text);
        this.recommendationsTitle = view.findViewById(R.id.content_recommendations_title);
        this.relatedWebHitsTitle = view.findViewById(R.id.content_related_web_hits_title);
        this.productContentsTitle = view.findViewById(R.id.product_contents_title);
        this.bottomStripRecyclerView = view.findViewById(R.id.content_options_bottom_strip_recycler_view);
        this.bottomStripHolder = view.findViewById(R.id.content_options_bottom_strip_holder);
        this.loadingSpinner = view.findViewById(R.id.loading_spinner);
        this.actionLoadingOverlay = view.findViewById(R.id.action_loading_overlay);
        this.contentTitleLayout = view.findViewById(R.id.content_title_layout);
        this.mainProgramOptionsContent = view.findViewById(R.id.main_program_options_content);
        this.contentOptionsHolder = view.findViewById(R.id.content_options_holder);
        this.imdbRatingText = view.findViewById(R.id.imdb_rating_text);
        this.rottenTomatoesRatingText = view.findViewById(R.id.rottentomatoes_rating_text);
        ImageView imdbRatingIcon = view.findViewById(R.id.imdb_icon);
        ImageView rottenTomatoesRatingIcon = view.findViewById(R.id.rottentomatoes_icon);
        this.imdbRatingHolder = view.findViewById(R.id.imdb_rating_holder);
        this.rottenTomatoesRatingHolder = view.findViewById(R.id.rottentomatoes_rating_holder);
        this.notInSubscriptionText2 = view.findViewById(R.id.content_not_in_your_subscription_text);
        this.availableFromText = view.findViewById(R.id.content_available_from_text);
        // Both rating rows start hidden; updateImdbRating and updateRottenTomatoesRating show them
        // only for a non-zero value.
        this.imdbRatingHolder.setVisibility(View.GONE);
        this.rottenTomatoesRatingHolder.setVisibility(View.GONE);
        this.recommendedSeparator1 = view.findViewById(R.id.recommended_separator1);
        this.recommendedSeparator2 = view.findViewById(R.id.recommended_separator2);

        ThemeHelper.applyTheme(recommendedSeparator1, ThemeConfig.create().setBackgroundColorKey("color-separator"));
        ThemeHelper.applyTheme(recommendedSeparator2, ThemeConfig.create().setBackgroundColorKey("color-separator"));

        ThemeConfig themeConfig = ThemeConfig.create().setTextColorKey("color-text-highlighted");
        ThemeHelper.applyTheme(contentTitle, themeConfig);

        ThemeHelper.applyTheme(notInSubscriptionText2, themeConfig.setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.applyTheme(availableFromText, themeConfig.setTextSizeResId(R.dimen.font_size_l));

        ThemeConfig themeConfig2 = ThemeConfig.create().setTextColorKey("color-text");
        ThemeHelper.applyTheme(contentProperties, themeConfig2);
        ThemeHelper.applyTheme(contentDescription, themeConfig2);
        ThemeHelper.applyTheme(contentDescriptionTitle, themeConfig2);
        ThemeHelper.applyTheme(contentOptionsHolder, ThemeConfig.create().setBackgroundColorKey("color-background-transparent-light"));

        ThemeHelper.applyTheme(imdbRatingText, themeConfig2.setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.applyTheme(rottenTomatoesRatingText, themeConfig2.setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.applyTheme(imdbRatingIcon, ThemeConfig.create().setImageResId(R.drawable.imdb_icon));
        ThemeHelper.applyTheme(rottenTomatoesRatingIcon, ThemeConfig.create().setImageResId(R.drawable.rottentomatoes_icon));

        // On tablets a swipe over the scroll view moves through the content: a right swipe calls
        // navigateContent(false), a left swipe navigateContent(true).
        if (DeviceUtils.isTablet()) {
            this.optionsEntireHolder = view.findViewById(R.id.content_options_entire_holder);
            this.optionsEntireHolder.setOnFlingListenerAndContainer(new ContentOptionsScrollView.SwipeCallback() {
                @Override
                public void onSwipeRight() {
                    navigateContent(false);
                }

                @Override
                public void onSwipeLeft() {
                    navigateContent(true);
                }
            }, mainProgramOptionsContent);
            // Lets the children take focus first while the holder itself can still hold focus in
            // touch mode.
            this.optionsEntireHolder.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            this.optionsEntireHolder.setFocusable(true);
            this.optionsEntireHolder.setFocusableInTouchMode(true);
        }

        // When the description container loses focus, onFocusChanged may move focus to the first
        // action.
        contentDescriptionContainer.setOnFocusChangeListener((v, hasFocus) -> onFocusChanged(v, hasFocus));

        // From the description, moving left goes to the left arrow when arrows exist.
        if (arrowLeftView != null) {
            contentDescriptionContainer.setNextFocusLeftId(arrowLeftView.getId());
        }
        // Routes the dialog's key events to onKey, which defers to the superclass.
        getDialog().setOnKeyListener(this);

        // One transparent drawable with a themed border serves as the focus outline of the
        // description container and the three tab titles.
        GradientDrawable focusBackground1 = new GradientDrawable();
        focusBackground1.setColor(Color.TRANSPARENT);
        int strokeWidth = getResources().getDimensionPixelSize(R.dimen.program_options_content_description_selector_stroke_width);
        focusBackground1.setStroke(strokeWidth, ThemeHelper.resolveColor("color-border"));

        // A StateListDrawable uses the first entry whose states match, so the empty catch-all
        // entry must stay last; placed earlier it would match every state and the border would
        // never show.
        StateListDrawable currentShowBgDrawable1 = new StateListDrawable();

        if (null != this.contentDescriptionContainer) {
            currentShowBgDrawable1.addState(new int[]{android.R.attr.state_pressed}, focusBackground1);
            currentShowBgDrawable1.addState(new int[]{android.R.attr.state_focused}, focusBackground1);
            currentShowBgDrawable1.addState(new int[]{android.R.attr.state_selected}, focusBackground1);
            currentShowBgDrawable1.addState(new int[]{android.R.attr.state_activated}, focusBackground1);
            currentShowBgDrawable1.addState(new int[]{}, null);
            ThemeHelper.setBackground(contentDescriptionContainer, currentShowBgDrawable1);
        }

        // The tab titles show the border only while focused, not when selected or pressed.
        StateListDrawable currentShowBgDrawable2 = new StateListDrawable();
        currentShowBgDrawable2.addState(new int[]{android.R.attr.state_focused}, focusBackground1);
        currentShowBgDrawable2.addState(new int[]{}, null);
        ThemeHelper.setBackground(recommendationsTitle, currentShowBgDrawable2);

        StateListDrawable currentShowBgDrawable3 = new StateListDrawable();
        currentShowBgDrawable3.addState(new int[]{android.R.attr.state_focused}, focusBackground1);
        currentShowBgDrawable3.addState(new int[]{}, null);
        ThemeHelper.setBackground(relatedWebHitsTitle, currentShowBgDrawable3);

        StateListDrawable currentShowBgDrawable4 = new StateListDrawable();
        currentShowBgDrawable4.addState(new int[]{android.R.attr.state_focused}, focusBackground1);
        currentShowBgDrawable4.addState(new int[]{}, null);
        ThemeHelper.setBackground(productContentsTitle, currentShowBgDrawable4);

        // Focus chain for the strip: titles go up to the description and down into the list, and
        // moving up out of the list lands on the holder, whose focus listener passes focus on to a
        // tab title.
        recommendationsTitle.setNextFocusUpId(R.id.content_description_container);
        relatedWebHitsTitle.setNextFocusUpId(R.id.content_description_container);
        productContentsTitle.setNextFocusUpId(R.id.content_description_container);
        recommendationsTitle.setNextFocusDownId(R.id.content_options_bottom_strip_recycler_view);
        relatedWebHitsTitle.setNextFocusDownId(R.id.content_options_bottom_strip_recycler_view);
        productContentsTitle.setNextFocusDownId(R.id.content_options_bottom_strip_recycler_view);
        bottomStripRecyclerView.setNextFocusUpId(R.id.content_options_bottom_strip_holder);
        bottomStripHolder.setFocusable(true);
        // When the holder gains focus it hands focus to the first tab that is both shown and
        // selected, checked in the order recommendations, web hits, product contents; if none
        // qualifies the holder clears its own focus.
        bottomStripHolder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (showRecommendations && recommendationsTitle.isSelected()) {
                        recommendationsTitle.requestFocus();
                    } else if (showRelatedWebHits && relatedWebHitsTitle.isSelected()) {
                        relatedWebHitsTitle.requestFocus();
                    } else if (showProductContents && productContentsTitle.isSelected()) {
                        productContentsTitle.requestFocus();
                    } else {
                        v.clearFocus();
                    }
                }
            }
        });

        // Text sizes and tab labels are applied after the colour settings above, on the same
        // views.
        ThemeHelper.applyTheme(contentTitle, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_xxl));
        ThemeHelper.applyTheme(contentProperties, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_m));
        ThemeHelper.applyTheme(contentDescription, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.applyTheme(recommendationsTitle, ThemeConfig.create().setTextFromKey(TextKey.BEETV_CONTENT_OPTION_RECOMMENDATIONS).setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.applyTheme(relatedWebHitsTitle, ThemeConfig.create().setTextFromKey(TextKey.BEETV_CONTENT_RELATED_WEB_SEARCH).setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.applyTheme(productContentsTitle, ThemeConfig.create().setTextFromKey(TextKey.BEETV_PRODUCT_CONTENTS_TEXT).setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.applyTheme(bottomStripNoContentText, ThemeConfig.create().setTextFromKey(TextKey.BEETV_NO_CONTENT).setTextSizeResId(R.dimen.font_size_l).setTextColorKey("color-text-disabled"));

        if (contentDescriptionTitle != null) {
            ThemeHelper.applyTheme(contentDescriptionTitle, ThemeConfig.create().setTextFromKey(TextKey.BEETV_CONTENT_OPTION_DESCRIPTION).setTextSizeResId(R.dimen.font_size_m).setTypeface(ThemeFontKey.BOLD));
        }

        // Called last, so the views bound by this method are ready when the hook binds the rest.
        onViewCreatedHook(view);
        return view;
    }

    /**
     * Only acts when the actions layout has at least one action and already holds focus; focus is
     * requested on it again and the first action selected.
     */
    private void onFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus && actionsLayout.getCount() > 0 && actionsLayout.hasFocus()) {
            actionsLayout.requestFocus();
            actionsLayout.setSelection(0);
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return super.onKey(dialog, keyCode, event);
    }

    /**
     * Derives the three tab flags and applies them to the strip. The product contents tab appears
     * only for VIDEO_COLLECTION content.
     */
    private void updateOptionVisibility(VodContentDetailsDto content) {
        showProductContents = content.getType().equals(ContentType.VIDEO_COLLECTION);
        showRelatedWebHits = false;
        showRecommendations = false;
        try {
            // The theme value is an integer bit set: bit 1 (value 1) enables recommendations and
            // bit 2 (value 2) web hits. For "3" both are on, for "2" only web hits, for "0"
            // neither; a missing or non-numeric value turns both on in the catch block.
            String optionsLayout = ThemeManager
                    .getInstance()
                    .get("content-options-layout", String.class);
            int layoutFlags = Integer.parseInt(optionsLayout);
            showRecommendations = (layoutFlags & 0x01) > 0;
            showRelatedWebHits = (layoutFlags & 0x02) > 0;
        } catch (Exception e) {
            // parsing failed or value missing
            showRecommendations = true;
            showRelatedWebHits = true;
            Logger.error(String.format("Exception while parsing theme value for %s : %s", "content-options-layout", e.getMessage()));
        }

        // A collection never shows web hits, and web hits also need the search provider to report
        // ready.
        if (showProductContents) {
            showRelatedWebHits = false;
        }
        showRelatedWebHits &= SearchProviderImpl.getInstance().isReady();
        // Recommendations need a logged-in user with a consumer id. When no user is logged in, the
        // exception is only logged and the flag keeps the value from the theme step.
        try {
            if (!UserManager.getInstance().getLoggedInUser().hasConsumerId()) {
                showRecommendations = false;
            }
        } catch (NoUserLoggedInException e) {
            Logger.error(TAG2, e.getMessage());
        }

        // With no tab enabled the whole strip is hidden; otherwise each title is focusable and
        // clickable only while its tab is enabled, and a disabled title loses its click listener.
        if (!showProductContents && !showRecommendations && !showRelatedWebHits) {
            this.bottomStripRecyclerView.setVisibility(View.GONE);
            this.loadingSpinner.setVisibility(View.GONE);
            this.bottomStripNoContentText.setVisibility(View.GONE);
            this.bottomStripHolder.setVisibility(View.GONE);
        } else {
            this.bottomStripHolder.setVisibility(View.VISIBLE);
            if (showProductContents) {
                this.productContentsTitle.setFocusable(true);
                this.productContentsTitle.setOnClickListener(this::selectTab);
            } else {
                this.productContentsTitle.setFocusable(false);
                this.productContentsTitle.setOnClickListener(null);
            }

            if (showRecommendations) {
                this.recommendationsTitle.setFocusable(true);
                this.recommendationsTitle.setOnClickListener(this::selectTab);
            } else {
                this.recommendationsTitle.setFocusable(false);
                this.recommendationsTitle.setOnClickListener(null);
            }

            if (showRelatedWebHits) {
                this.relatedWebHitsTitle.setFocusable(true);
                this.relatedWebHitsTitle.setOnClickListener(this::selectTab);
            } else {
                this.relatedWebHitsTitle.setFocusable(false);
                this.relatedWebHitsTitle.setOnClickListener(null);
            }
        }
        // In right-to-left layouts the title and properties align to the end and the description
        // gets padding on its right.
        if (DeviceUtils.isRtl()) {
            this.contentTitle.setGravity(Gravity.END);
            this.contentProperties.setGravity(Gravity.END);
            this.contentDescriptionContainer.setPadding(
                    0, 0, (int) getResources().getDimension(R.dimen.program_options_content_properties_margin_top), 0);
        }
        // The separators are only ever made visible here, so once shown they stay visible for
        // later items that have no tabs.
        if (showRelatedWebHits || showRecommendations || showProductContents) {
            this.recommendedSeparator1.setVisibility(View.VISIBLE);
            this.recommendedSeparator2.setVisibility(View.VISIBLE);
        }
        // Title visibility mirrors the flags; focusFirstAvailableOption relies on it to pick the
        // starting tab.
        this.relatedWebHitsTitle.setVisibility(showRelatedWebHits ? View.VISIBLE : View.GONE);
        this.recommendationsTitle.setVisibility(showRecommendations ? View.VISIBLE : View.GONE);
        this.productContentsTitle.setVisibility(showProductContents ? View.VISIBLE : View.GONE);
    }

    /**
     * Selects the first visible tab in the order product contents, recommendations, web hits,
     * which also starts that tab's load through selectTab. With none visible nothing is loaded.
     */
    private void focusFirstAvailableOption() {
        if (this.productContentsTitle.getVisibility() == View.VISIBLE) {
            this.selectTab(this.productContentsTitle);
        } else if (this.recommendationsTitle.getVisibility() == View.VISIBLE) {
            this.selectTab(this.recommendationsTitle);
        } else if (this.relatedWebHitsTitle.getVisibility() == View.VISIBLE) {
            this.selectTab(this.relatedWebHitsTitle);
        }
    }

    /**
     * Binds the detail rows (director, cast, subtitles, audio, qualities, price and ribbons),
     * themes their labels and sets up the bottom strip list.
     */
    @Override
    protected void onViewCreatedHook(View view) {
        this.directorHolder = view.findViewById(R.id.content_director_holder);
        this.directorText = view.findViewById(R.id.content_director);
        ThemedTextView directorTitle = view.findViewById(R.id.content_director_title);

        this.castHolder = view.findViewById(R.id.content_cast_holder);
        this.castText = view.findViewById(R.id.content_cast);
        ThemedTextView castTitle = view.findViewById(R.id.content_cast_title);

        this.subtitlesHolder = view.findViewById(R.id.content_available_subtitles_holder);
        this.subtitlesText = view.findViewById(R.id.content_options_available_subtitles);
        ThemedTextView subtitlesTitle = view.findViewById(R.id.content_available_subtitles_title);

        this.availableAudiosHolder = view.findViewById(R.id.content_options_available_audios_holder);
        this.availableAudiosText = view.findViewById(R.id.content_options_available_audios);
        ThemedTextView audiosTitle = view.findViewById(R.id.content_options_available_audios_title_text);
        this.qualitiesHolder = view.findViewById(R.id.content_qualities_holder);
        this.qualityIconsHolder = view.findViewById(R.id.content_options_available_qualities_icon_holder);
        ThemedTextView qualitiesTitle = view.findViewById(R.id.content_qualities_title);
        this.packageText = view.findViewById(R.id.package_text);
        this.preOrderText = view.findViewById(R.id.dialog_fragment_item_pre_order_text);

        // The package and pre-order ribbons are optional in the layout, hence the null checks here
        // and wherever they are used.
        ThemeConfig themeConfig = ThemeConfig.create().setTextColorKey("color-text-highlighted").setTextSizeResId(R.dimen.font_size_m);
        if (this.packageText != null) {
            ThemeHelper.applyTheme(packageText, themeConfig);
            ThemeHelper.setBackground(this.packageText, new WaveRibbonDrawable(view.getContext()));
            packageText.setText(LocalizationManager.getInstance().translate(TextKey.BEETV_PACKAGE.getKey()));
        }
        if (this.preOrderText != null) {
            ThemeHelper.applyTheme(preOrderText, themeConfig);
            ThemeHelper.setBackground(this.preOrderText, new CornerRibbonDrawable(view.getContext()));
            preOrderText.setText(LocalizationManager.getInstance().translate(TextKey.BEETV_PURCHASE_PREORDER.getKey()).toUpperCase());
        }

        this.directorHolder = view.findViewById(R.id.content_director_holder);
        this.castHolder = view.findViewById(R.id.content_cast_holder);
        this.priceText = view.findViewById(R.id.product_price_text);

        ThemeHelper.applyTheme(contentDescription, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.applyTheme(directorText, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.applyTheme(castText, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.applyTheme(qualitiesTitle, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_l));


        ThemeHelper.applyTheme(contentDescriptionTitle, ThemeConfig.create()
                .setTextFromKey(TextKey.BEETV_CONTENT_OPTION_DESCRIPTION)
                .setTextSizeResId(R.dimen.font_size_l)
                .setTypeface(ThemeFontKey.BOLD)
                .setTextColorKey("color-text"));
        ThemeHelper.applyTheme(castTitle, ThemeConfig.create()
                .setTextFromKey(TextKey.BEETV_CONTENT_OPTION_CASTING)
                .setTextSizeResId(R.dimen.font_size_l)
                .setTypeface(ThemeFontKey.BOLD)
                .setTextColorKey("color-text"));
        ThemeHelper.applyTheme(qualitiesTitle, ThemeConfig.create()
                .setTextFromKey(TextKey.BEETV_CONTENT_OPTIONS_AVAILABLE_QUALITIES)
                .setTextSizeResId(R.dimen.font_size_l)
                .setTypeface(ThemeFontKey.BOLD)
                .setTextColorKey("color-text"));
        ThemeHelper.applyTheme(directorTitle, ThemeConfig.create()
                .setTextFromKey(TextKey.BEETV_CONTENT_OPTION_DIRECTOR)
                .setTextSizeResId(R.dimen.font_size_l)
                .setTypeface(ThemeFontKey.BOLD)
                .setTextColorKey("color-text"));
        ThemeHelper.applyTheme(audiosTitle, ThemeConfig.create()
                .setTextFromKey(TextKey.BEETV_CONTENT_OPTIONS_AVAILABLE_AUDIOS)
                .setTextSizeResId(R.dimen.font_size_l)
                .setTypeface(ThemeFontKey.BOLD)
                .setTextColorKey("color-text"));
        ThemeHelper.applyTheme(subtitlesTitle, ThemeConfig.create()
                .setTextFromKey(TextKey.BEETV_CONTENT_OPTIONS_AVAILABLE_SUBTITLES)
                .setTextSizeResId(R.dimen.font_size_l)
                .setTypeface(ThemeFontKey.BOLD)
                .setTextColorKey("color-text"));

        // Cast and director rows start hidden and appear only when loadContent finds text for
        // them.
        this.castHolder.setVisibility(View.GONE);
        this.directorHolder.setVisibility(View.GONE);

        // Taps and key presses on strip items both reach itemClickListener; size changes update
        // contentWidth and contentHeight.
        bottomStripRecyclerView.addOnItemTouchListener(new RecyclerTouchHandler(getContext(), this.itemClickListener));
        bottomStripRecyclerView.setOnKeyEventPressed(this.keyEventListener);
        bottomStripRecyclerView.setOnSizeChangedListener((w, h, wOld, hOld) -> this.onSizeChanged(w, h, wOld, hOld));
        // dividerSize is the gap added by SpacingDecoration and also part of every item width
        // computed for the strip.
        this.dividerSize = getResources().getDimensionPixelSize(R.dimen.dashboard_current_next_channel_divider_item);
        this.layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false);
        this.bottomStripRecyclerView.setLayoutManager(this.layoutManager);
        this.bottomStripRecyclerView.setItemAnimator(new DefaultItemAnimator());
        this.bottomStripRecyclerView.addItemDecoration(new SpacingDecoration(this.dividerSize));
        // An empty placeholder adapter with zero sizes, replaced once a tab finishes loading.
        this.recommendedAdapter = new PosterListAdapter(R.layout.layout_movie_products_recomended_list_item, new ArrayList(), 0, 0, 0, 0);
        this.bottomStripRecyclerView.setAdapter(this.recommendedAdapter);

        // Posted about 50 ms later on the main thread, after this method has returned, to reset
        // the description to its top.
        if (contentDescriptionContainer != null && contentDescriptionContainer instanceof ScrollView) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    contentDescriptionContainer.setScrollY(0);
                }
            }, 50);
        }

        // Also delayed, so the title takes focus after the views set up here.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                contentTitle.requestFocus();
            }
        }, 50);
    }

    /**
     * Dispatches on the adapter currently installed. A PosterListAdapter item is opened by id with
     * no media id; a HitsAdapter hit goes to onItemSelected; a VodPosterAdapter item opens with
     * the current collection as container and the item's id as media id, so the detail view shows
     * that item inside its collection.
     */
    private final RecyclerTouchHandler.ClickListener itemClickListener = new RecyclerTouchHandler.ClickListener() {
        public void onItemClick(View v, int position) {
            if (bottomStripRecyclerView.getAdapter() instanceof PosterListAdapter) {
                VodContentDto item = ((PosterListAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(position);
                openContentById(item.getId(), null, null);
            } else if (bottomStripRecyclerView.getAdapter() instanceof HitsAdapter) {
                onItemSelected(((HitsAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(position));
            } else if (bottomStripRecyclerView.getAdapter() instanceof VodPosterAdapter) {
                VodContentDetailsDto item = ((VodPosterAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(position);
                openContent(content, item.getId(), categoryId);
            } else {
                // Any other adapter class only logs.
                Logger.debug(TAG2, "need to support click for " + String.valueOf(bottomStripRecyclerView.getAdapter().getClass()));
            }
        }

        // A long click behaves exactly like a click.
        public void onItemLongClick(View v, int position) {
            ProductOptionsFragment.this.itemClickListener.onItemClick(v, position);
        }
    };

    /**
     * Called from the strip's size listener; the stored size is read when strip items are laid out
     * after a tab load.
     */
    private void onSizeChanged(int w, int h, int wOld, int hOld) {
        this.contentWidth = w;
        this.contentHeight = h;
    }

    /**
     * Key presses on strip items act as clicks with a null view, so itemClickListener must not
     * rely on its View argument.
     */
    private final KeyEventListener<Object> keyEventListener = new KeyEventListener<Object>() {
        public void onKeyPressed(Object item, int listIndex) {
            itemClickListener.onItemClick(null, listIndex);
        }

        public void onKeyPressed(int listIndex) {
            itemClickListener.onItemClick(null, listIndex);
        }

        // Moving up from the strip focuses the holder, whose listener then forwards focus to the
        // selected tab title.
        public void onNavigateUp() {
            bottomStripHolder.requestFocus();
        }
    };

    /**
     * Rebinding reapplies the ParentalControl title masks and locked poster, then selects the
     * first visible tab again, which restarts its load.
     */
    @Override
    protected void onParentalStatusChanged(ManagerEvent event) {
        this.loadContent(this.content, this.alternateContent, this.categoryId);
        this.focusFirstAvailableOption();
    }

    /**
     * Central binding step. Every optional row is hidden and the actions spinner shown first, so
     * rows from the previous item never linger when the new one lacks that data.
     */
    private void loadContent(VodContentDetailsDto content, @Nullable VodContentDetailsDto alternateContent, @Nullable String categoryId) {
        if (content == null) {
            return;
        }

        this.subtitlesHolder.setVisibility(View.GONE);
        this.availableAudiosHolder.setVisibility(View.GONE);
        this.qualitiesHolder.setVisibility(View.GONE);
        this.notInSubscriptionText2.setVisibility(View.GONE);
        this.availableFromText.setVisibility(View.GONE);
        this.actionsLayout.setVisibility(View.GONE);
        this.rottenTomatoesRatingHolder.setVisibility(View.GONE);
        this.directorHolder.setVisibility(View.GONE);
        this.imdbRatingHolder.setVisibility(View.GONE);
        this.castHolder.setVisibility(View.GONE);
        this.actionsLoadingAnimation.setVisibility(View.VISIBLE);

        // contentChanged is computed before this.content is overwritten: it is true on the first
        // load or when the id differs ignoring case. Moving from item A to item B inside the same
        // collection X keeps X as content, so it is false and the current tab is left alone.
        boolean contentIsVideoCollection = content.getType() == ContentType.VIDEO_COLLECTION;
        boolean contentChanged = this.content == null || !content.getId().equalsIgnoreCase(this.content.getId());

        this.content = content;
        this.alternateContent = alternateContent;
        this.categoryId = categoryId;
        // With an alternate, the description and ratings come from the alternate; the actions
        // below still receive both.
        if (alternateContent == null) {
            this.setDescription(content, false);
            this.updateRatings(content);
        } else {
            this.setDescription(alternateContent, true);
            this.updateRatings(alternateContent);
        }


        // For collections the people rows stay hidden.
        if (!contentIsVideoCollection) {
            this.setDirectors(content.getCast());
            this.setCast(content.getDirectors());
        }

        // Without an alternate, the package ribbon appears only for collections; with one it is
        // always hidden.
        if (alternateContent == null) {
            if (this.packageText != null) {
                packageText.setVisibility(content.getType() == ContentType.VIDEO_COLLECTION ? View.VISIBLE : View.GONE);
            }

            this.contentTitle.setText(ParentalControl.maskTitle(content.getTitle(), content));
            this.loadPoster(content);
            this.updateTitleAndDescription(content);
            this.updateMediaInfo(content);
            this.bindPurchaseInfo(content);
        } else {
            if (this.packageText != null) {
                packageText.setVisibility(View.GONE);
            }

            this.contentTitle.setText(ParentalControl.maskTitle(alternateContent.getTitle(), alternateContent.getDuration()));
            this.loadPoster(alternateContent);
            this.updateTitleAndDescription(alternateContent);
            this.updateMediaInfo(alternateContent);
            this.bindPurchaseInfo(alternateContent);
        }

        // Starts the background load of the action row for this pair.
        this.refreshContent(content, alternateContent);

        // Scrolls the description back to the top for the new item.
        if (contentDescriptionContainer != null && contentDescriptionContainer instanceof ScrollView) {
            this.contentDescriptionContainer.scrollTo(0, 0);
        }
        // Tab visibility and the tab selection run only when the container changes, never when
        // only the alternate changes.
        if (contentChanged) {
            this.updateOptionVisibility(this.content);
            this.focusFirstAvailableOption();
        }


    }

    /**
     * Maps the offer state of the shown item to the price text, the pre-order ribbon and the
     * availability text.
     */
    private void bindPurchaseInfo(final VodContentDetailsDto content) {
        boolean preOrdered = false;
        final PurchaseInfoDto purchaseInfo = content.getPurchaseInfo();
        // Only PRE_ORDER shows the pre-order ribbon and the availability line; every other state
        // hides both.
        if (purchaseInfo.getOffer() == ProductState.PRE_ORDER) {
            preOrdered = true;
            preOrderText.setVisibility(View.VISIBLE);
        } else {
            preOrderText.setVisibility(View.GONE);
        }
        availableFromText.setVisibility(preOrdered ? View.VISIBLE : View.GONE);

        // FREE shows the translated free label; PURCHASED and PRE_ORDERED show the formatted rent
        // price at small size. A null anywhere in the price chain throws NullPointerException,
        // which is caught and turned into the general error text.
        ProductState productState = purchaseInfo.getOffer();
        if (productState == ProductState.FREE || productState == ProductState.PURCHASED || productState == ProductState.PRE_ORDERED) {

            try {
                if (productState == ProductState.FREE) {
                    this.priceText.setText(LocalizationManager.getInstance().translate(TextKey.BEETV_CONTENT_PRICE_FREE.getKey()));
                } else {
                    this.priceText.setText(LocalizationManager.getInstance().formatPrice(purchaseInfo.getPrices().getRentPrice().getCurrency(), purchaseInfo.getPrices().getRentPrice().getAmount().floatValue()));
                }
                ThemeHelper.applyTheme(priceText, ThemeConfig.create().setTextColorKey("color-text-disabled").setTextSizeResId(R.dimen.font_size_s));
                if (productState == ProductState.PRE_ORDERED) {
                    // The offer id is parsed with Long.valueOf as a millisecond count; a
                    // non-numeric value throws NumberFormatException, which this catch does not
                    // handle.
                    String availableDate = LocalizationManager.getInstance().formatDateTime(new Date(Long.valueOf(purchaseInfo.getOfferId())));
                    this.availableFromText.setText(LocalizationManager.getInstance().translate(TextKey.BEETV_PURCHASE_PREORDER_AVAILABLE_AT.getKey()).replace("%DATE_TIME%", availableDate));
                }
            } catch (NullPointerException e) {
                Logger.error(TAG2, "NPE while trying to determine display price for product" + this.content.getId(), e);
                ThemeHelper.applyTheme(priceText, ThemeConfig.create().setTextColorKey("color-text-disabled").setTextSizeResId(R.dimen.font_size_s));
                this.priceText.setText(LocalizationManager.getInstance().translate(TextKey.BEETV_GENERAL_ERROR.getKey()));
            }
        } else if (productState == ProductState.UNAVAILABLE || productState == ProductState.IN_OTHER_SUBSCRIPTION) {
            this.priceText.setText("");
            this.loadSubscriptionInfo();
        } else if (productState == ProductState.CALL_OPERATOR) {
            this.priceText.setText(LocalizationManager.getInstance().get(TextKey.BEETV_PURCHASE_CALL_OPERATOR, String.class));
        } else {
            // preOrdered is reassigned above, so it is not effectively final; the copy lets the
            // anonymous callback capture it.
            boolean isPreOrdered = preOrdered;
            new BackgroundTask<>(new Task<List<Subscription>>() {
                public List<Subscription> run() throws Exception {
                    return SubscriptionManager.getInstance().getSubscriptionInfoList();
                }
            }, new RestCallback<List<Subscription>>() {
                public void onSuccess(List<Subscription> subscriptions) {
                    this.showSubscriptionPrice(subscriptions);
                }

                // For a pre-order the availability line is filled here, after the fetch, from the
                // same millisecond offer id.
                public void showSubscriptionPrice(List<Subscription> subscriptions) {
                    PriceDto firstPrice = purchaseInfo.getPrices().getRentPrice();
                    priceText.setText(LocalizationManager.getInstance().formatPrice(firstPrice.getCurrency(), firstPrice.getAmount().floatValue()));
                    ThemeHelper.applyTheme(priceText, ThemeConfig.create().setTextColorKey("color-text-disabled").setTextSizeResId(R.dimen.font_size_xxl));
                    if (isPreOrdered) {
                        String availableDate = LocalizationManager.getInstance().formatDateTime(new Date(Long.valueOf(purchaseInfo.getOfferId())));
                        availableFromText.setText(LocalizationManager.getInstance().translate(TextKey.BEETV_PURCHASE_PREORDER_AVAILABLE_AT.getKey()).replace("%DATE_TIME%", availableDate));
                    }
                }

                // A failed fetch logs the error and shows the general error text in small size.
                public void onFailure(Throwable exception) {
                    Logger.error(TAG2, exception);
                    priceText.setText(LocalizationManager.getInstance().translate(TextKey.BEETV_GENERAL_ERROR.getKey()));
                    ThemeHelper.applyTheme(priceText, ThemeConfig.create().setTextColorKey("color-text-disabled").setTextSizeResId(R.dimen.font_size_s));
                }
            }).execute();
        }
    }

    /**
     * Runs on every start, so the item from the arguments is fetched again each time the fragment
     * starts; the arguments never change, so that is always the item given to newInstance.
     */
    @Override
    public void onStart() {
        super.onStart();

        Bundle args = getArguments();
        String vodContentId = null;
        String categoryId = null;
        if (args != null) {
            vodContentId = args.getString("VOD_CONTENT_ID");
            categoryId = args.getString("VOD_CATEGORY_ID");
        }
        // vodContentId can only be non-null when args is non-null, so args is safe to read here.
        if (vodContentId != null) {
            String mediaId = args.getString("MEDIA_ID", null);
            this.openContentById(vodContentId, mediaId, categoryId);
        }
    }

    /**
     * Shows the spinner, hides the no-content text and installs an empty adapter so the previous
     * tab's items vanish while the new tab loads; the spinner is hidden again by the load
     * callbacks.
     */
    @Override
    public void selectTab(View v) {
        this.loadingSpinner.setVisibility(View.VISIBLE);
        this.bottomStripNoContentText.setVisibility(View.GONE);
        this.bottomStripRecyclerView.setAdapter(new PosterListAdapter(R.layout.layout_movie_products_recomended_list_item, new ArrayList(), 0, 0, 0, 0));
        super.selectTab(v);
        // Any view other than the two titles loads the collection items, provided content has been
        // loaded.
        if (v == this.recommendationsTitle) {
            this.loadRecommendations();
        } else if (v == this.relatedWebHitsTitle) {
            this.loadRelatedWebHits();
        } else if (this.content != null) {
            this.loadProductContents();
        }
    }

    /**
     * Fetches up to 20 recommended items on a background task and shows them sorted by title,
     * ignoring case.
     */
    private void loadRecommendations() {
        Task t = () -> this.fetchRecommendedContent();
        new BackgroundTask(t, new RestCallback<List<VodContentDto>>() {

            public void onSuccess(List<VodContentDto> vodContentDtos) {
                this.onRecommendationsLoaded(vodContentDtos);
            }

            public void onRecommendationsLoaded(List<VodContentDto> recommendedContents) {
                // When isAdded() is false the result is dropped, and the spinner is left as it is.
                if (!isAdded()) {
                    return;
                }
                // A null or empty list shows the no-content text instead of the list.
                boolean contentsLoaded = recommendedContents != null && recommendedContents.size() > 0;
                if (contentsLoaded) {
                    // Items keep the portrait poster proportion at the strip's height: width =
                    // height × (portrait width ÷ portrait height). For a 300 px strip with a 160 px
                    // portrait width and a 240 px portrait height, an item is 200 px wide, and the
                    // spacing passed on is 200 + dividerSize. Until the strip has reported its
                    // size, contentHeight is 0.
                    int sourceImageHeight = contentHeight;
                    float portraitHeight = ProductOptionsFragment.this.getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_height);
                    float portraitWidth = ProductOptionsFragment.this.getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_width);
                    int scaledImageWidth = (int) ((float) sourceImageHeight * (portraitWidth / portraitHeight));
                    int itemWidth = scaledImageWidth + ProductOptionsFragment.this.dividerSize;
                    // Sorting needs non-null titles; a null title would make compareToIgnoreCase
                    // throw.
                    Collections.sort(recommendedContents, (firstContent, secondContent) -> this.compareByTitle(firstContent, secondContent));
                    ProductOptionsFragment.this.bottomStripRecyclerView.setVisibility(View.VISIBLE);
                    ProductOptionsFragment.this.recommendedAdapter = new PosterListAdapter(R.layout.layout_movie_products_recomended_list_item, recommendedContents, itemWidth, sourceImageHeight, scaledImageWidth, sourceImageHeight);
                    ProductOptionsFragment.this.bottomStripRecyclerView.setAdapter(ProductOptionsFragment.this.recommendedAdapter);
                } else {
                    ProductOptionsFragment.this.showNoContent();
                }

                // Hidden in both branches once the result is handled.
                ProductOptionsFragment.this.loadingSpinner.setVisibility(View.GONE);
            }

            private int compareByTitle(VodContentDto o1, VodContentDto o2) {
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }

            // On failure the strip shows the no-content text.
            public void onFailure(Throwable t) {
                ProductOptionsFragment.this.loadingSpinner.setVisibility(View.GONE);
                ProductOptionsFragment.this.showNoContent();
            }
        }).execute();
    }

    /**
     * The request does not depend on the current item, so every item is given the same recommended
     * list; null results are treated as no content by the caller.
     */
    @Nullable
    private static List fetchRecommendedContent() throws Exception {
        return VodManagerImpl.getInstance().getContentsByTypes(Collections.singletonList(VodCategoryType.RECOMMENDED), 20);
    }

    /**
     * Searches web pages matching the current title on a background task and shows them as image
     * tiles.
     */
    private void loadRelatedWebHits() {
        new BackgroundTask(new Task<List<ContentWebResourceHit>>() {
            public List<ContentWebResourceHit> run() throws Exception {
                return this.loadWebHits();
            }

            public List<ContentWebResourceHit> loadWebHits() {
                // With no content loaded, or content locked by parental control, the task returns
                // null, which the callback turns into the no-content state.
                if (content == null) {
                    return null;
                }

                if (ParentalControl.isContentLocked(content)) {
                    return null;
                }

                // The title of the container is used even when an alternate item is shown.
                return SearchProviderImpl.getInstance().getContentHits(content.getTitle(), PageSourceType.MOVIE);
            }
        }, new RestCallback<List<ContentWebResourceHit>>() {
            public void onSuccess(List<ContentWebResourceHit> webResourceHits) {
                this.onWebHitsLoaded(webResourceHits);
            }

            public void onWebHitsLoaded(List<ContentWebResourceHit> webResourceHits) {
                // Null or empty results take the failure path with a null Throwable, which hides
                // the spinner and shows the no-content text.
                if (webResourceHits == null || webResourceHits.size() == 0) {
                    this.onFailure(null);
                    return;
                }
                loadingSpinner.setVisibility(View.GONE);
                bottomStripRecyclerView.setVisibility(View.VISIBLE);
                // Tiles split the strip width into equal columns: (contentWidth − dividerSize ×
                // (columns − 1)) / columns. A 1000 px strip with a 10 px divider and 5 columns
                // gives (1000 − 40) / 5 = 192 px; with 3 columns on a tablet (1000 − 20) / 3 = 326
                // px, the remainder dropped by integer division.
                int columnCount = ProductOptionsFragment.this.getColumnCount();
                int imageWidth = (contentWidth - dividerSize * (columnCount - 1)) / columnCount;
                int imageHeight = contentHeight;
                // The spinner is already hidden at this point, so when getActivity() is null the strip stays
                // visible with the adapter it already had.
                if (ProductOptionsFragment.this.getActivity() != null) {
                    Collections.sort(webResourceHits, (firstHit, secondHit) -> this.compareByTitle(firstHit, secondHit));
                    ProductOptionsFragment.this.webHitsAdapter = new HitsAdapter(R.layout.layout_content_related_web_hit_item, webResourceHits, imageWidth, imageHeight);
                    ProductOptionsFragment.this.bottomStripRecyclerView.setAdapter(ProductOptionsFragment.this.webHitsAdapter);

                }
            }

            private int compareByTitle(ContentWebResourceHit o1, ContentWebResourceHit o2) {
                return o1.getText().compareToIgnoreCase(o2.getText());
            }

            public void onFailure(Throwable exception) {
                loadingSpinner.setVisibility(View.GONE);
                showNoContent();
            }
        }).execute();
    }

    /**
     * Shows the items of the current collection, taken from content.getRelatedContents() on a
     * background task, as posters sized like the recommendations.
     */
    private void loadProductContents() {
        new BackgroundTask<>(new Task<List<VodContentDetailsDto>>() {
            public List<VodContentDetailsDto> run() throws Exception {
                return this.loadProducts();
            }

            public List<VodContentDetailsDto> loadProducts() {
                return content.getRelatedContents();
            }
        }, new RestCallback<List<VodContentDetailsDto>>() {
            public void onSuccess(List<VodContentDetailsDto> contents) {
                this.onProductContentsLoaded(contents);
            }

            public void onProductContentsLoaded(List<VodContentDetailsDto> products) {
                if (!isAdded()) {
                    return;
                }
                // Null or empty lists show the no-content text.
                boolean contentsLoaded = products != null && products.size() > 0;
                if (contentsLoaded) {
                    int sourceImageHeight = contentHeight;
                    float portraitHeight = ProductOptionsFragment.this.getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_height);
                    float portraitWidth = ProductOptionsFragment.this.getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_width);
                    int scaledImageWidth = (int) ((float) sourceImageHeight * (portraitWidth / portraitHeight));
                    int itemWidth = scaledImageWidth + ProductOptionsFragment.this.dividerSize;
                    // The list is sorted in place by title ignoring case; a null title would
                    // throw.
                    Collections.sort(products, (firstContent, secondContent) -> this.compareByTitle(firstContent, secondContent));
                    ProductOptionsFragment.this.productContentsAdapter = new VodPosterAdapter(R.layout.layout_product_contents_list_item, products, itemWidth, sourceImageHeight, scaledImageWidth, sourceImageHeight);
                    ProductOptionsFragment.this.bottomStripRecyclerView.setAdapter(ProductOptionsFragment.this.productContentsAdapter);
                    ProductOptionsFragment.this.bottomStripRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    ProductOptionsFragment.this.showNoContent();
                }

                ProductOptionsFragment.this.loadingSpinner.setVisibility(View.GONE);
            }

            private int compareByTitle(VodContentDetailsDto o1, VodContentDetailsDto o2) {
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }

            // Failure hides both the spinner and the list before showing the no-content text.
            public void onFailure(Throwable t) {
                ProductOptionsFragment.this.loadingSpinner.setVisibility(View.GONE);
                ProductOptionsFragment.this.bottomStripRecyclerView.setVisibility(View.GONE);
                ProductOptionsFragment.this.showNoContent();
            }
        }).execute();
    }

    /**
     * The spinner is left to the callers, which hide it themselves.
     */
    private void showNoContent() {
        this.bottomStripRecyclerView.setVisibility(View.GONE);
        this.bottomStripNoContentText.setVisibility(View.VISIBLE);
    }

    /**
     * The built string is rendered with Html.fromHtml into the properties line under the title.
     */
    private void setDescription(VodContentDetailsDto content, boolean isAlternate) {
        String description = this.buildDescription(content, isAlternate);
        this.contentProperties.setText(Html.fromHtml(description));
    }

    /**
     * Collects extra sections and lets MetadataFormatter combine them with the values it reads
     * through the anonymous source.
     */
    private String buildDescription(final VodContentDetailsDto content, boolean isAlternate) {
        ArrayList sectionContents = new ArrayList();
        Integer episodeNumber = content.getEpisodeNumber();
        // Episode number 0 is treated like a missing one and adds no section.
        if (episodeNumber != null && episodeNumber != 0) {
            sectionContents.add(String.valueOf(episodeNumber));
        }
        // For an alternate, the translated template has %PACKAGE_TITLE% replaced by the parentally
        // masked title of the item passed in.
        if (isAlternate) {
            String title = ParentalControl.maskTitle(content.getTitle(), content);
            String translatedFormat = LocalizationManager.getInstance().translate(TextKey.BEETV_CONTENT_PART_OF_PACKAGE.getKey());
            sectionContents.add(translatedFormat.replace("%PACKAGE_TITLE%", title));
        } else {
            // A collection without an alternate gets the translated several-items notice.
            String packageWarning = content.getType() == ContentType.VIDEO_COLLECTION ? LocalizationManager.getInstance().translate(TextKey.BEETV_PRODUCT_CONTAINS_SEVERAL_MOVIES.getKey()) : null;
            if (packageWarning != null) {
                sectionContents.add(packageWarning);
            }
        }
        return MetadataFormatter.formatMetadata(sectionContents, new MetadataFormatter.MetadataSource() {

            public int getDuration() {
                return content.getYear() != null ? content.getYear() : 0;
            }

            public Integer getAgeRating() {
                return content.getDuration();
            }

            public List<String> getGenres() {
                return content.getLanguages();
            }
        });
    }

    /**
     * Null content leaves both rating rows as they were.
     */
    private void updateRatings(VodContentDetailsDto content) {
        if (content != null) {
            this.updateImdbRating(content);
            this.updateRottenTomatoesRating(content);
        }
    }

    /**
     * Text is set for any non-null score, but the row shows only when it is non-zero: 7.5 appears
     * as "7.5", 0.0 keeps the row hidden; a null score leaves it hidden as loadContent left it.
     */
    private void updateImdbRating(VodContentDetailsDto content) {
        Double imdbRatingValue = content.getScore();
        if (imdbRatingValue != null) {
            this.imdbRatingText.setText(String.valueOf(imdbRatingValue));
            this.imdbRatingHolder.setVisibility(imdbRatingValue != 0.0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same rule as the IMDb row, with a percent sign appended: 85.0f becomes "85.0%".
     */
    private void updateRottenTomatoesRating(VodContentDetailsDto content) {
        Float rottenTomatoesRatingValue = content.getAverageRating();
        if (rottenTomatoesRatingValue != null) {
            String ratingDisplayValue = rottenTomatoesRatingValue + "%";
            this.rottenTomatoesRatingText.setText(ratingDisplayValue);
            this.rottenTomatoesRatingHolder.setVisibility(rottenTomatoesRatingValue != 0.0f ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * StringUtils.join returns null for a null list, which TextUtils.isEmpty treats as empty, so
     * the row stays hidden. ["A", "B"] becomes ": A, B", the colon following the row's label.
     */
    private void setDirectors(List<String> directors) {
        String formattedDirectors = StringUtils.join(directors, ", ");
        if (!TextUtils.isEmpty(formattedDirectors)) {
            this.directorHolder.setVisibility(View.VISIBLE);
            this.directorText.setText(": " + formattedDirectors);
        }
    }

    private void setCast(List<String> cast) {
        String castString = StringUtils.join(cast, ", ");
        if (!TextUtils.isEmpty(castString)) {
            this.castHolder.setVisibility(View.VISIBLE);
            this.castText.setText(": " + castString);
        }
    }

    /**
     * Locked content shows the themed locked image instead of loading anything.
     */
    private void loadPoster(VodContentDetailsDto content) {
        boolean restricted = ParentalControl.isContentLocked(content);
        if (!restricted) {
            // The image loads asynchronously; the callback sets it on the ImageView it was given.
            ImageCache.getInstance().loadImage(content.getDescription(), ImageType.POSTER, this.contentImage.getImageView(), new ImageCallback() {
                public void onLoaded(BitmapDrawable drawable, ImageView imageView) {
                    imageView.setImageDrawable(drawable);
                }
            });
        } else {
            BitmapDrawable drawable = (BitmapDrawable) ThemeManager.getInstance().getThemedDrawable(ImageType.LOCKED_CONTENT);
            this.contentImage.setImageDrawable(drawable);
        }
    }

    /**
     * Text is masked by ParentalControl before use; an empty result hides the heading and clears
     * the text so the previous item's text does not remain.
     */
    private void updateTitleAndDescription(VodContentDetailsDto content) {
        String description = content.getGenre();
        description = ParentalControl.maskTitle(description, content.getDuration());
        if (StringUtils.isNotEmpty(description)) {
            if (this.contentDescriptionTitle != null) {
                this.contentDescriptionTitle.setVisibility(View.VISIBLE);
            }
            this.contentDescription.setText(description);
        } else {
            if (this.contentDescriptionTitle != null) {
                this.contentDescriptionTitle.setVisibility(View.GONE);
            }
            this.contentDescription.setText("");
        }
    }

    /**
     * Media rows are built only for plain VIDEO items; collections and every other type only log.
     */
    private void updateMediaInfo(VodContentDetailsDto content) {
        if (content.getType() == ContentType.VIDEO) {
            // LinkedHashSet drops repeats and keeps first-seen order, so two media with the same
            // language add it once.
            LinkedHashSet<String> qualities = new LinkedHashSet<String>();
            LinkedHashSet<String> audioLanguages = new LinkedHashSet<String>();
            LinkedHashSet<String> subtitlesLanguages = new LinkedHashSet<String>();
            List<MediaDto> itemMedias = content.getMediaList();
            if (itemMedias != null) {
                for (MediaDto itemMediaInfo : itemMedias) {
                    if (itemMediaInfo.isAvailable()) {
                        qualities.add("3D");
                    }
                    // Quality names are the enum names upper-cased; a null type or NOT_AVAILABLE
                    // adds nothing.
                    if (itemMediaInfo.getType() != null && itemMediaInfo.getType() != VideoQuality.NOT_AVAILABLE) {
                        qualities.add(itemMediaInfo.getType().name().toUpperCase());
                    }
                    for (String subtitleLanguageCounry : itemMediaInfo.getAudioLanguages()) {
                        // LocaleUtils.toLocale parses codes such as "en" or "en_US" and throws
                        // IllegalArgumentException on other formats; getDisplayLanguage names the
                        // language in the device's default locale.
                        subtitlesLanguages.add(LocaleUtils.toLocale(subtitleLanguageCounry).getDisplayLanguage());
                    }
                    for (String audioLanguageCounry : itemMediaInfo.getSubtitleLanguages()) {
                        audioLanguages.add(LocaleUtils.toLocale(audioLanguageCounry).getDisplayLanguage());
                    }
                }
                // With a null media list none of the three rows is touched, so they stay hidden.
                this.setLanguages(this.availableAudiosText, this.availableAudiosHolder, audioLanguages);
                this.setLanguages(this.subtitlesText, this.subtitlesHolder, subtitlesLanguages);
                this.setQualities(this.qualityIconsHolder, this.qualitiesHolder, qualities);
            }
        } else {
            Logger.debug(TAG2, "Not showing media info for video collection!");
        }
    }

    /**
     * Only ever shows the row; hiding is left to loadContent's reset.
     */
    private void setLanguages(ThemedTextView languagesText, LinearLayout languagesLayout, LinkedHashSet<String> languages) {
        if (!languages.isEmpty()) {
            languagesText.setText(StringUtils.join(languages, "\n"));
            languagesLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Old icons are removed first so repeated loads do not stack them. Icons are added in the
     * fixed order UHD, HD, SD, 3D whatever the set order; names outside those four add no icon but
     * still show the row, so {"FHD"} gives a visible row without icons.
     */
    private void setQualities(LinearLayout qualityIconsLayout, LinearLayout qualitiesLayout, LinkedHashSet<String> qualities) {
        if (!qualities.isEmpty()) {
            qualityIconsLayout.removeAllViews();
            // The height dimension is used for both sides of each square icon.
            int qualityImageWidth = getResources().getDimensionPixelSize(R.dimen.quality_icon_image_height);
            if (qualities.contains("UHD")) {
                this.addQualityIcon(qualityIconsLayout, R.drawable.icon_quality_uhd, qualityImageWidth);
            }
            if (qualities.contains("HD")) {
                this.addQualityIcon(qualityIconsLayout, R.drawable.icon_quality_hd, qualityImageWidth);
            }
            if (qualities.contains("SD")) {
                this.addQualityIcon(qualityIconsLayout, R.drawable.icon_quality_sd, qualityImageWidth);
            }
            if (qualities.contains("3D")) {
                this.addQualityIcon(qualityIconsLayout, R.drawable.icon_content_3d, qualityImageWidth);
            }
            qualitiesLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each icon is a square of the given size with 5 raw pixels of horizontal padding, scaled to
     * fit inside.
     */
    private void addQualityIcon(LinearLayout iconsLayout, int iconResource, int qualityImageWidth) {
        ImageView qualityIcon = new ImageView(iconsLayout.getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(qualityImageWidth, qualityImageWidth);
        qualityIcon.setLayoutParams(layoutParams);
        qualityIcon.setPadding(5, 0, 5, 0);
        qualityIcon.setImageDrawable(ThemeManager.getInstance().getThemedDrawable(iconResource));
        qualityIcon.setAdjustViewBounds(true);
        qualityIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconsLayout.addView(qualityIcon);
    }

    /**
     * Looks up one subscription per id listed by the container's purchase info and shows their
     * names in the not-in-subscription text.
     */
    private void loadSubscriptionInfo() {
        new BackgroundTask<>(new Task<List<Subscription2>>() {
            public List<Subscription2> run() throws Exception {
                return this.loadSubscriptions();
            }

            public List<Subscription2> loadSubscriptions() throws Exception {
                ArrayList result = new ArrayList();
                // Reads the content field when the task runs, one subscription request per id, in
                // list order.
                for (String subsciption : content.getPurchaseInfo().getCountries()) {
                    result.add(SubscriptionManager.getInstance().getSubscriptionById(subsciption));
                }
                return result;
            }
        }, new RestCallback<List<Subscription2>>() {
            public void onSuccess(List<Subscription2> subscription2s) {
                this.onSubscriptionsLoaded(subscription2s);
            }

            public void onSubscriptionsLoaded(List<Subscription2> subscriptions) {
                // An empty result shows the short text; a non-empty one lists the names. The text
                // row is shown in every success case, a null list included, where it keeps
                // whatever text it had.
                if (subscriptions != null && subscriptions.size() == 0) {
                    notInSubscriptionText2.setText(LocalizationManager.getInstance().translate(TextKey.BEETV_CONTENT_NOT_IN_SUBSCRIPTION_TEXT_SHORT.getKey()));
                } else if (subscriptions != null) {
                    ArrayList names = new ArrayList();
                    for (Subscription2 subscription : subscriptions) {
                        names.add(subscription.getTitle());
                    }
                    // Names sort with String.compareTo, which is case-sensitive: "Zeta" comes
                    // before "alpha" because upper-case letters sort first.
                    Collections.sort(names, new Comparator<String>() {
                        public int compare(String first, String second) {
                            return this.compareNames(first, second);
                        }

                        private int compareNames(String lhs, String rhs) {
                            return lhs.compareTo(rhs);
                        }
                    });
                    ThemeHelper.applyTheme(priceText, ThemeConfig.create().setTextColorKey("color-text-disabled").setTextSizeResId(R.dimen.font_size_s));
                    String textTemplate = LocalizationManager.getInstance().translate(TextKey.BEETV_CONTENT_NOT_IN_SUBSCRIPTION_TEXT_LONG.getKey());
                    notInSubscriptionText2.setText(textTemplate.replace("%SUBSCRIPTION_LIST%", StringUtils.join(names, "\n")));
                }
                notInSubscriptionText2.setVisibility(View.VISIBLE);
            }
        }).execute();
    }

    /**
     * Two modes. A plain item with a navigator opens the navigator's neighbour by id. With an
     * alternate, it steps through the container's related contents, wrapping at the ends, and
     * reopens the container with the neighbour as media id.
     */
    @Override
    protected void navigateContent(boolean next) {
        if (alternateContent == null && navigator != null) {
            VodContentDto neighbour = navigator.getNeighbour(next);
            if (neighbour != null) {
                this.openContentById(neighbour.getId(), null, this.categoryId);
            }
            return;
        } else if (alternateContent == null || content.getRelatedContents() == null) {
            return;
        } else if (content.getRelatedContents().size() <= 0) {
            return;
        }
        // An alternate not found among the related contents stops navigation.
        int currentContent = this.indexOfContent(content, alternateContent);
        if (currentContent == -1) {
            return;
        }
        String nextId = this.findNeighbourId(content, currentContent, next);
        // When no neighbour id was found the container's own id is used as media id.
        if (nextId == null) {
            nextId = content.getId();
        }
        openContentById(content.getId(), nextId, this.categoryId);
    }

    /**
     * Starting from currentContent, steps by +1 or −1 and returns the first non-null id, trying at
     * most as many positions as the list holds. With 3 items, next from index 2 reaches 0;
     * previous from 0 reaches 2. If every id is null the loop stops after 3 tries and returns
     * null.
     */
    private String findNeighbourId(VodContentDetailsDto content, int currentContent, boolean next) {
        String nextId = null;
        int step = next ? 1 : -1;
        int searchCount = 0;
        int contentCount = content.getRelatedContents().size();
        while (nextId == null) {
            if (searchCount++ >= contentCount) {
                break;
            }
            // wraps around at both ends of the list
            currentContent += step;
            if (currentContent == -1) {
                currentContent = content.getRelatedContents().size() - 1;
            } else if (currentContent == content.getRelatedContents().size()) {
                currentContent = 0;
            }
            nextId = content.getRelatedContents().get(currentContent).getId();
        }
        return nextId;
    }

    /**
     * Linear scan comparing ids ignoring case; the loop does not stop at a match, so the last
     * matching index wins (matches at 1 and 4 give 4), and −1 means none.
     */
    private int indexOfContent(VodContentDetailsDto parent, VodContentDetailsDto content) {
        int currentContent = -1;
        for (int i = 0; i < parent.getRelatedContents().size(); ++i) {
            if (!parent.getRelatedContents().get(i).getId().equalsIgnoreCase(content.getId())) continue;
            currentContent = i;
        }
        return currentContent;
    }

    /**
     * Without a media id the given details are bound directly, with no fetch; with one, both the
     * container and the item are fetched again by id.
     */
    private void openContent(VodContentDetailsDto content, @Nullable String playbackMediaId, @Nullable String categoryId) {
        this.showLoading();

        if (playbackMediaId == null) {
            loadContent(content, null, categoryId);
        } else {
            // The two fetches run one after the other on the background task; a failure of either
            // reaches onFailure.
            new BackgroundTask(new Task<Pair<VodContentDetailsDto, VodContentDetailsDto>>() {
                public Pair<VodContentDetailsDto, VodContentDetailsDto> run() throws Exception {
                    return this.loadPair();
                }

                public Pair<VodContentDetailsDto, VodContentDetailsDto> loadPair() throws Exception {
                    VodContentDetailsDto container = VodManagerImpl.getInstance().getContentDetailsFor(content.getId(), categoryId);

                    VodContentDetailsDto product = VodManagerImpl.getInstance().getContentDetailsFor(playbackMediaId, categoryId);

                    return new Pair<>(container, product);
                }
            }, new ContentLoadCallback<Pair<VodContentDetailsDto, VodContentDetailsDto>>() {
                @Override
                protected void onContentLoaded(Pair<VodContentDetailsDto, VodContentDetailsDto> pair) {
                    loadContent(pair.first, pair.second, categoryId);
                }

                @Override
                public void onFailure(Throwable exception) {
                    super.onFailure(exception);
                    Logger.error(TAG2, exception);
                    showError(TextKey.BEETV_GENERAL_ERROR);
                }
            }).execute();
        }
    }

    /**
     * Fetches the container and, when mediaId is set, the item inside it; pair.first becomes
     * content and pair.second alternateContent in loadContent.
     */
    private void openContentById(String vodContentOfferId, @Nullable String mediaId, @Nullable String categoryId) {
        // A null id is ignored before the loading state is shown. A failed fetch shows an error.
        if (vodContentOfferId == null) {
            return;
        }

        this.showLoading();

        new BackgroundTask<>(new Task<Pair<VodContentDetailsDto, VodContentDetailsDto>>() {
            public Pair<VodContentDetailsDto, VodContentDetailsDto> run() throws Exception {
                return this.loadPair();
            }

            public Pair<VodContentDetailsDto, VodContentDetailsDto> loadPair() throws Exception {
                if (mediaId != null) {
                    VodContentDetailsDto container = VodManagerImpl.getInstance().getContentDetailsFor(vodContentOfferId, categoryId);

                    VodContentDetailsDto product = VodManagerImpl.getInstance().getContentDetailsFor(mediaId, categoryId);
                    return new Pair<>(container, product);
                }
                // Without a media id the pair carries null as its second value, so loadContent
                // binds the item on its own.
                return new Pair<>(VodManagerImpl.getInstance().getContentDetailsFor(vodContentOfferId, categoryId), null);
            }
        }, new ContentLoadCallback<Pair<VodContentDetailsDto, VodContentDetailsDto>>() {
            @Override
            protected void onContentLoaded(Pair<VodContentDetailsDto, VodContentDetailsDto> pair) {
                loadContent(pair.first, pair.second, categoryId);
            }

            @Override
            public void onFailure(Throwable exception) {
                super.onFailure(exception);
                Logger.error(TAG2, exception);
                showError(TextKey.BEETV_GENERAL_ERROR);
            }
        }).execute();
    }

    @Override
    protected FlingInfo getContentFlingInfo() {
        // The first media of a single item is flung when there is one: the alternate item, or a
        // content with no sub-items. A collection with no chosen item yields null.
        if (this.alternateContent != null) {
            return new FlingInfo(this.alternateContent.getMediaList().get(0).getMediaId(), MediaType2.MOVIE, null);
        }
        // getRelatedContents() must not be null here; an empty list marks a single item. An empty
        // media list makes get(0) throw IndexOutOfBoundsException.
        if (this.content != null && this.content.getRelatedContents().isEmpty()) {
            return new FlingInfo(this.content.getMediaList().get(0).getMediaId(), MediaType2.MOVIE, null);
        }
        Logger.error(TAG2, "Cannot provide fling info, content either multi-item product or no certain media provided");
        return null;
    }

    /**
     * Column count used only to size the web hit tiles: 3 on tablets, 5 elsewhere.
     */
    private int getColumnCount() {
        if (DeviceUtils.isTablet()) {
            return 3;
        }
        return 5;
    }

    /**
     * Makes the arrows unfocusable while the actions load, so navigation cannot start mid-load;
     * ActionsCallback makes them focusable again on success or failure.
     */
    private void refreshContent(VodContentDetailsDto offer, VodContentDetailsDto alternateContent) {
        this.setArrowsFocusable(false);
        // clear focus from next-prev arrows
        this.contentTitle.requestFocus();
        this.actionsLayout.setVisibility(View.GONE);
        this.actionsLoadingAnimation.setVisibility(View.VISIBLE);
        // The action row stays hidden with its spinner shown until ActionsCallback receives the
        // result.
        this.loadAlternativeContent(offer, alternateContent);
    }

    private void setArrowsFocusable(boolean focusable) {
        if (this.arrowLeftView != null) {
            this.arrowLeftView.setFocusable(focusable);
            this.arrowRightView.setFocusable(focusable);
        }
    }

    /**
     * The provider call runs on a background task; ActionsCallback keeps the same pair to build
     * its click listeners.
     */
    private void loadAlternativeContent(VodContentDetailsDto offer, VodContentDetailsDto alternateContent) {
        Task<List<ContentAction>> t = () -> loadRelatedContent(offer, alternateContent);
        new BackgroundTask<>(t, new ActionsCallback(offer, alternateContent)).execute();
    }

    /**
     * With an alternate the provider gets the alternate first and the container second; without
     * one it gets the container and null. ContentOrderSorter is given to the provider in both
     * cases.
     */
    private List<ContentAction> loadRelatedContent(VodContentDetailsDto offer, VodContentDetailsDto alternateContent) {
        return alternateContent != null ? ContentOptionsProvider.getInstance().findRelatedContent(alternateContent, offer, new ContentOrderSorter()) : ContentOptionsProvider.getInstance().findRelatedContent(offer, null, new ContentOrderSorter());
    }

    /**
     * Returns false and shows the pre-order dialog when the item's offer is PRE_ORDER; any other
     * offer returns true. The fling and play listeners proceed only on true.
     */
    private boolean checkPreOrderAvailable(VodContentDetailsDto content) {
        String availabilityDate = content.getPurchaseInfo().getOfferId();
        // The offer id is parsed as a millisecond count only inside this branch, so other offers
        // never parse it.
        if (content.getPurchaseInfo().getOffer() == ProductState.PRE_ORDER) {
            Date dateTime = new Date(Long.valueOf(availabilityDate));
            String formattedDate = LocalizationManager.getInstance().formatDateTime(dateTime);
            showPreOrderDialog(formattedDate, content);

            return false;
        }
        return true;
    }

    /**
     * An informational dialog: masked title plus the availability text; confirming does nothing
     * further.
     */
    private void showPreOrderDialog(String availabilityDate, VodContentDetailsDto content) {
        ConfirmDialogs.show(this.getFragmentManager()
                , ParentalControl.maskTitle(content.getTitle(), content)
                , LocalizationManager.getInstance().translate(TextKey.BEETV_PURCHASE_PREORDER_AVAILABLE_AT.getKey()).replace("%DATE_TIME%", availabilityDate)
                , new ConfirmDialogs.ConfirmListener() {
            @Override
            public void onConfirm() {
            }
        }
                , false);
    }

    /**
     * The listener set through setDismissListener is told after the superclass has handled the
     * dismissal.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener2 != null) {
            dismissListener2.onDismiss(dialog);
        }
    }

    /**
     * Supplied by the caller of newInstance to move between neighbouring items.
     */
    public interface ContentNavigator {
        /**
         * Returns the next or previous item, or null when there is none, in which case navigation
         * does nothing.
         */
        public VodContentDto getNeighbour(boolean next);

        /**
         * Used only in onCreateView: arrows are set up when it is above 1.
         */
        int getCurrentIndex();
    }

    /**
     * Receives the actions for one content pair and turns each into a ClickAction whose listener
     * works on that pair. Here content is the container passed to refreshContent and alternate the
     * optional item inside it.
     */
    private class ActionsCallback extends RestCallback<List<ContentAction>> {
        final VodContentDetailsDto alternate;
        final VodContentDetailsDto content;

        ActionsCallback(VodContentDetailsDto content, VodContentDetailsDto alternate) {
            this.content = content;
            this.alternate = alternate;
        }

        /**
         * Actions handled by the switch become ClickActions in list order; any other action is
         * passed to bindParentalAction with the actions layout and adds nothing to the returned
         * list.
         */
        private ArrayList<ClickAction> buildActionItems(List<ContentAction> actions) {
            ArrayList<ClickAction> items = new ArrayList<>();
            Iterator iterator = actions.iterator();

            while (iterator.hasNext()) {
                ContentAction action = (ContentAction) iterator.next();
                // Purchase-like actions share one listener. Favorite and share actions prefer the
                // content and fall back to the alternate; purchase and the trailer prefer the
                // alternate and fall back to the content.
                switch (action) {
                    case PURCHASE:
                    case PRE_ORDER:
                    case PURCHASE_PACKAGE:
                        // When no alternate exists the content is passed in both places, so the
                        // purchase dialog always has an item.
                        items.add(new ClickAction(action, this.createPurchaseClickListener(this.content, this.alternate != null ? this.alternate : this.content)));
                        continue;
                    case PLAY:
                        // Play receives the pair unchanged; PlayClickListener decides which one to
                        // play.
                        items.add(new ClickAction(action, this.createPlayClickListener(this.content, this.alternate)));
                        continue;
                    case WATCH_TRAILER:
                        items.add(new ClickAction(action, this.createTrailerClickListener(this.alternate != null ? this.alternate : this.content)));
                        continue;
                    case FLING:
                        // Fling needs no item here; the fling layer asks getContentFlingInfo when
                        // it starts.
                        items.add(new ClickAction(action, new FlingClickListener()));
                        continue;
                    case MARK_FAVORITE:
                        // Favorite actions prefer the container and fall back to the alternate,
                        // which may itself be null.
                        if (this.content != null) {
                            items.add(new ClickAction(action, this.createFavoriteClickListener(this.content, true)));
                            continue;
                        }

                        items.add(new ClickAction(action, this.createFavoriteClickListener(this.alternate, true)));
                        continue;
                    case UNMARK_FAVORITE:
                        if (this.content != null) {
                            items.add(new ClickAction(action, this.createFavoriteClickListener(this.content, false)));
                            continue;
                        }

                        items.add(new ClickAction(action, this.createFavoriteClickListener(this.alternate, false)));
                        continue;
                    case SHARE:
                        if (this.content != null) {
                            items.add(new ClickAction(action, this.createShareClickListener(this.content)));
                            continue;
                        }

                        if (this.alternate != null) {
                            items.add(new ClickAction(action, this.createShareClickListener(this.alternate)));
                            continue;
                        }

                        // With neither item available the share action is logged and left out of
                        // the row.
                        Logger.error(ProductOptionsFragment.TAG2, "Failed to share content. Video item is null");
                        continue;
                    default:
                        bindParentalAction(action, actionsLayout);
                }
            }

            return items;
        }

        private View.OnClickListener createFavoriteClickListener(VodContentDetailsDto details, boolean favorite) {
            return new FavoriteClickListener(details, favorite);
        }

        private View.OnClickListener createPlayClickListener(VodContentDetailsDto content, VodContentDetailsDto alternate) {
            return new PlayClickListener(content, alternate);
        }

        /**
         * Arguments are swapped to match the PurchaseClickListener constructor, which takes the
         * alternate first.
         */
        private View.OnClickListener createPurchaseClickListener(VodContentDetailsDto content, VodContentDetailsDto alternate) {
            return new PurchaseClickListener(alternate, content);
        }

        private View.OnClickListener createShareClickListener(VodContentDetailsDto details) {
            return new ShareClickListener(details);
        }

        private View.OnClickListener createTrailerClickListener(VodContentDetailsDto details) {
            return new TrailerClickListener(details);
        }

        /**
         * Fetches fresh details for the pair and passes them to refreshContent, which rebuilds the
         * action row; price, title and poster are not rebound.
         */
        final void refreshPurchaseState(VodContentDetailsDto content, VodContentDetailsDto alternate) {
            (new BackgroundTask<>(new PurchaseStateTask(content, alternate), new PurchaseStateCallback())).execute();
        }

        /**
         * The action row stays hidden, as refreshContent left it, while the arrows become
         * focusable again.
         */
        @Override
        public void onFailure(Throwable error) {
            Logger.error(TAG2, error);
            setArrowsFocusable(true);
            actionsLoadingAnimation.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(List<ContentAction> actions) {
            // Clearing first keeps repeated refreshes from adding the same options twice.
            actionsLayout.clear();
            actionsLayout.setContentType(PageSourceType.MOVIE);
            int visibility;
            // An empty list hides the whole options holder.
            if (actions.size() == 0) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }

            contentOptionsHolder.setVisibility(visibility);
            ArrayList<ClickAction> items = this.buildActionItems(actions);
            actionsLayout.addOptions(items);
            actionsLoadingAnimation.setVisibility(View.GONE);
            // Visibility follows the layout's count after addOptions, not the size of the
            // incoming list.
            if (actionsLayout.getCount() > 0) {
                actionsLayout.setVisibility(View.VISIBLE);
            } else {
                actionsLayout.setVisibility(View.GONE);
            }

            // Tablets scroll the whole view back to the top; other devices request focus on the
            // title and then on the actions layout, leaving focus in the action row when it
            // accepts it.
            if (DeviceUtils.isTablet()) {
                optionsEntireHolder.scrollTo(0, 0);
            } else {
                contentTitle.requestFocus();
                actionsLayout.requestFocus();
            }

            // When there are no actions on builds that DeviceUtils reports as unsupported, focus
            // goes to the description instead.
            if (!actionsLayout.hasActions() && contentDescriptionContainer != null && contentDescriptionContainer instanceof ScrollView && DeviceUtils.isUnsupportedBuild()) {
                contentDescriptionContainer.requestFocus();
            }

            // Re-enables the arrows that refreshContent made unfocusable.
            if (arrowLeftView != null) {
                arrowLeftView.setFocusable(true);
                arrowRightView.setFocusable(true);
            }
        }

        /**
         * Starts a fling unless the item is a pre-order, in which case the pre-order dialog is
         * shown instead.
         */
        private class FlingClickListener implements View.OnClickListener {

            @Override
            public void onClick(View view) {
                // The pre-order check uses the container when present, otherwise the alternate.
                boolean available;
                if (ActionsCallback.this.content != null) {
                    available = checkPreOrderAvailable(ActionsCallback.this.content);
                } else {
                    available = checkPreOrderAvailable(ActionsCallback.this.alternate);
                }

                if (available) {
                    // Passed as a lambda, so getContentFlingInfo runs when the fling layer calls
                    // it, not at click time.
                    flingLayerLayout.startFling(() -> this.getFlingSession());
                }
            }

            private FlingInfo getFlingSession() {
                return getContentFlingInfo();
            }
        }

        /**
         * Adds or removes the item's media as favorites in the background behind the action
         * overlay, then rebuilds the action row.
         */
        private class FavoriteClickListener implements View.OnClickListener {
            final VodContentDetailsDto dto;
            final boolean favorite;

            FavoriteClickListener(VodContentDetailsDto dto, boolean favorite) {
                this.dto = dto;
                this.favorite = favorite;
            }

            @Override
            public void onClick(View view) {
                showActionOverlay();
                (new BackgroundTask<>(new FavoriteSyncTask(), new FavoriteSyncCallback())).execute();
            }

            private class FavoriteSyncTask implements Task<Boolean> {

                @Override
                public Boolean run() throws Exception {
                    return this.syncFavorite();
                }

                public Boolean syncFavorite() throws Exception {
                    // A null item or one without media makes no request, yet still reports
                    // success, so the callback refreshes the row anyway.
                    if (dto != null && !dto.getMediaList().isEmpty()) {
                        List<String> mediaIds = new ArrayList<>();
                        Iterator iterator = dto.getMediaList().iterator();

                        while (iterator.hasNext()) {
                            mediaIds.add(((MediaDto) iterator.next()).getMediaId());
                        }

                        if (favorite) {
                            VodManagerImpl.getInstance().addFavorites(mediaIds);
                        } else {
                            VodManagerImpl.getInstance().removeFavorites(mediaIds);
                        }
                    }

                    // The result carries no information; failures arrive as exceptions instead.
                    return Boolean.valueOf(true);
                }
            }

            private class FavoriteSyncCallback extends RestCallback<Boolean> {

                /**
                 * Hides the overlay and refreshes the pair from the server, which rebuilds the
                 * action row from the fresh details.
                 */
                public void onFavoriteSynced(Boolean result) {
                    hideActionOverlay();
                    refreshPurchaseState(ActionsCallback.this.content, dto);
                }

                @Override
                public void onFailure(Throwable error) {
                    if (error instanceof RestApiException) {
                        Iterator iterator = ((RestApiException) error).getErrors().iterator();

                        while (iterator.hasNext()) {
                            ApiError apiError = (ApiError) iterator.next();
                            if (apiError.getCode() == 71) {
                                showError(TextKey.BEETV_CONTENT_OPTION_FAVORITE_MOVIE_NOT_FOUND);
                            } else if (apiError.getCode() == 70) {
                                showError(TextKey.BEETV_CONTENT_OPTION_FAVORITE_MOVIE_EXISTS);
                            }
                        }

                        if (isActionOverlayVisible()) {
                            if (favorite) {
                                showError(TextKey.BEETV_CONTENT_OPTION_SET_FAVORITE_MOVIE_ERROR);
                                return;
                            }

                            showError(TextKey.BEETV_CONTENT_OPTION_REMOVE_FAVORITE_ERROR);
                        }
                    } else if (favorite) {
                        showError(TextKey.BEETV_CONTENT_OPTION_SET_FAVORITE_MOVIE_ERROR);
                    } else {
                        showError(TextKey.BEETV_CONTENT_OPTION_REMOVE_FAVORITE_ERROR);
                    }
                }

                @Override
                public void onSuccess(Boolean result) {
                    this.onFavoriteSynced(result);
                }
            }
        }

        /**
         * Records that sharing was used, fetches share details for the item's external URL in the
         * background, then opens the system chooser with a share intent carrying a snapshot of the
         * poster.
         */
        private class ShareClickListener implements View.OnClickListener {
            final VodContentDetailsDto dto;

            ShareClickListener(VodContentDetailsDto dto) {
                this.dto = dto;
            }

            @Override
            public void onClick(View view) {
                // The flag is written before the fetch, so a failed fetch still records the press;
                // success writes it again.
                SharedPreferenceStore.create().putBoolean(true, PreferenceKey.SHARE_BUTTON_PRESSED_KEY.name(), getContext());
                actionLoadingOverlay.show();
                (new BackgroundTask<>(new ShareInfoTask(), new ShareInfoCallback())).execute();
            }

            private class ShareInfoTask implements Task<ContentInfo> {

                @Override
                public ContentInfo run() throws Exception {
                    return this.fetchShareInfo();
                }

                public ContentInfo fetchShareInfo() throws Exception {
                    return StoreManager.getInstance().getContentInfo(dto.getExternalUrl());
                }
            }

            private class ShareInfoCallback extends RestCallback<ContentInfo> {

                @Override
                public void onFailure(Throwable error) {
                    actionLoadingOverlay.hide();
                    Logger.error(ProductOptionsFragment.TAG2, error);
                }

                @Override
                public void onSuccess(ContentInfo info) {
                    actionLoadingOverlay.hide();
                    SharedPreferenceStore.create().putBoolean(true, PreferenceKey.SHARE_BUTTON_PRESSED_KEY.name(), getContext());
                    // The poster view is saved to a Uri when the result arrives, so it captures
                    // whatever image is shown at that moment.
                    Intent intent = ContentSharingIntents.buildVodShareIntent(info, ShareImageUtils.saveViewToUri(contentImage.getImageView(), getContext()));
                    // A null intent opens nothing; otherwise the chooser opens with no title.
                    if (intent != null) {
                        intent = Intent.createChooser(intent, null);
                        startActivity(intent);
                    }
                }
            }
        }

        /**
         * Opens the purchase dialog for the alternate, which buildActionItems sets to the content
         * when no alternate exists, and refreshes the pair once the purchase completes.
         */
        private class PurchaseClickListener implements View.OnClickListener {
            final VodContentDetailsDto alternate;
            final VodContentDetailsDto content;

            PurchaseClickListener(VodContentDetailsDto alternate, VodContentDetailsDto content) {
                this.alternate = alternate;
                this.content = content;
            }

            @Override
            public void onClick(View view) {
                PurchaseDialogLauncher.showVodPurchase(this.alternate, new PurchaseCompleteListener(), getActivity());
            }

            private class PurchaseCompleteListener implements PurchaseListener {

                @Override
                public void onPurchaseComplete() {
                    refreshPurchaseState(PurchaseClickListener.this.content, PurchaseClickListener.this.alternate);
                }
            }
        }

        /**
         * Plays the container's first media when a container is present; otherwise checks the
         * alternate for pre-order and plays its free or purchased media.
         */
        private class PlayClickListener implements View.OnClickListener {
            final VodContentDetailsDto alternate;
            final VodContentDetailsDto content;

            PlayClickListener(VodContentDetailsDto content, VodContentDetailsDto alternate) {
                this.content = content;
                this.alternate = alternate;
            }

            /**
             * Keeps media whose own offer is FREE or PURCHASED. A media with a null offer makes
             * the enum switch throw NullPointerException.
             */
            private List<MediaDto> filterPlayable(VodContentDetailsDto details) {
                List<MediaDto> playable = new ArrayList<>();
                Iterator iterator = details.getMediaList().iterator();

                while (iterator.hasNext()) {
                    MediaDto media = (MediaDto) iterator.next();
                    switch (media.getPurchaseInfo().getOffer()) {
                        case FREE:
                        case PURCHASED:
                            playable.add(media);
                            break;
                    }
                }

                return playable;
            }

            /**
             * The picker lists the alternate's media; MultiVariantListener plays the one chosen.
             */
            private void openMultivariantPicker() {
                MultiVariantDialogFragment.show(this.alternate, new MultiVariantListener(), getActivity());
            }

            /**
             * Plays the first media in the list regardless of its offer; nothing happens when the
             * fragment has no activity. getActivity() must be a MainActivity or the cast throws.
             */
            private void playFirstMedia(VodContentDetailsDto details) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    MediaDto media = details.getMediaList().get(0);
                    int startPosition;
                    if (details.getYear() == null) {
                        startPosition = 0;
                    } else {
                        startPosition = details.getYear().intValue() * 60;
                    }

                    activity.playMovie(media.getMediaId(), categoryId, null, details.getDuration(), startPosition, media.getSources(), details.getExternalUrl(), PlayConfig.StartMode.NORMAL);
                }
            }

            /**
             * Exactly one playable media plays directly; zero or several open the picker. With 3
             * media of which 2 are purchased, the picker opens; with 1 purchased it plays at once.
             */
            private void playFreeOrPurchased(VodContentDetailsDto details) {
                List<MediaDto> playable = this.filterPlayable(details);
                if (playable.size() == 1) {
                    this.playMedia(details, playable.get(0));
                } else {
                    this.openMultivariantPicker();
                }
            }

            /**
             * Casts getActivity() without a null check, so the fragment must still be attached
             * when this runs.
             */
            private void playMedia(VodContentDetailsDto details, MediaDto media) {
                int startPosition;
                if (details.getYear() == null) {
                    startPosition = 0;
                } else {
                    startPosition = details.getYear().intValue() * 60;
                }

                ((MainActivity) getActivity()).playMovie(media.getMediaId(), categoryId, null, details.getDuration(), startPosition, media.getSources(), details.getExternalUrl(), PlayConfig.StartMode.NORMAL);
            }

            @Override
            public void onClick(View view) {
                if (this.content != null) {
                    this.playFirstMedia(this.content);
                } else if (checkPreOrderAvailable(this.alternate)) {
                    this.playFreeOrPurchased(this.alternate);
                }
            }

            /**
             * Plays the selected media with the alternate's details for duration and external URL.
             */
            private class MultiVariantListener implements PlayableSelectionListener {

                @Override
                public void onPlayableSelected(MediaDto media) {
                    int startPosition;
                    if (PlayClickListener.this.alternate.getYear() == null) {
                        startPosition = 0;
                    } else {
                        startPosition = PlayClickListener.this.alternate.getYear().intValue() * 60;
                    }

                    ((MainActivity) getActivity()).playMovie(media.getMediaId(), categoryId, null, PlayClickListener.this.alternate.getDuration(), startPosition, media.getSources(), PlayClickListener.this.alternate.getExternalUrl(), PlayConfig.StartMode.NORMAL);
                }
            }
        }

        /**
         * Plays a trailer. With a related list and an alternate shown it plays the fragment's
         * current alternate; a single item searches its media for valid previews in the
         * background; a container with no alternate shows a playback error.
         */
        private class TrailerClickListener implements View.OnClickListener {
            final VodContentDetailsDto content;

            TrailerClickListener(VodContentDetailsDto content) {
                this.content = content;
            }

            /**
             * Returns the first media whose previews are non-empty and pass
             * MediaResourceProvider.validate, or null when none does. It runs inside
             * TrailerMediaTask, off the main thread.
             */
            final MediaDto findFirstAvailableMedia(VodContentDetailsDto details) {
                Iterator iterator = details.getMediaList().iterator();

                MediaDto media;
                do {
                    if (!iterator.hasNext()) {
                        return null;
                    }

                    media = (MediaDto) iterator.next();
                } while (media.getPreviews().isEmpty() || !MediaResourceProvider.getInstance().validate(media.getPreviews()));

                return media;
            }

            /**
             * Plays the chosen media's previews as the trailer, identified by the item's id.
             */
            final void playMediaItem(VodContentDetailsDto details, MediaDto media) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    int startPosition;
                    if (details.getYear() == null) {
                        startPosition = 0;
                    } else {
                        startPosition = details.getYear().intValue() * 60;
                    }

                    activity.playMovieTrailer(details.getId(), categoryId, null, details.getDuration(), startPosition, media.getPreviews(), details.getExternalUrl(), PlayConfig.StartMode.NORMAL);
                }
            }

            /**
             * Passes the sources of the first media, not its previews, to playMovieTrailer.
             */
            private void playResume(VodContentDetailsDto details) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    int startPosition;
                    if (details.getYear() == null) {
                        startPosition = 0;
                    } else {
                        startPosition = details.getYear().intValue() * 60;
                    }

                    activity.playMovieTrailer(details.getId(), categoryId, null, details.getDuration(), startPosition, details.getMediaList().get(0).getSources(), details.getExternalUrl(), PlayConfig.StartMode.NORMAL);
                }
            }

            @Override
            public void onClick(View view) {
                // Reads the fragment's alternateContent at click time, not a value captured when
                // the row was built.
                if (!this.content.getRelatedContents().isEmpty() && alternateContent != null) {
                    this.playResume(alternateContent);
                } else if (this.content.getRelatedContents().isEmpty()) {
                    (new BackgroundTask<>(new TrailerMediaTask(), new TrailerMediaCallback())).execute();
                } else {
                    showError(TextKey.BEETV_VIDEO_PLAYBACK_FAILED_GENERAL_ERROR);
                }
            }

            private class TrailerMediaTask implements Task<MediaDto> {

                @Override
                public MediaDto run() throws Exception {
                    return this.findPlayableMedia();
                }

                public MediaDto findPlayableMedia() {
                    return findFirstAvailableMedia(TrailerClickListener.this.content);
                }
            }

            /**
             * Both a failed search and a null result show the playback error.
             */
            private class TrailerMediaCallback extends RestCallback<MediaDto> {

                @Override
                public void onFailure(Throwable error) {
                    showError(TextKey.BEETV_VIDEO_PLAYBACK_FAILED_GENERAL_ERROR);
                }

                public void onMediaResolved(MediaDto media) {
                    if (media != null) {
                        playMediaItem(TrailerClickListener.this.content, media);
                    } else {
                        showError(TextKey.BEETV_VIDEO_PLAYBACK_FAILED_GENERAL_ERROR);
                    }
                }

                @Override
                public void onSuccess(MediaDto media) {
                    this.onMediaResolved(media);
                }
            }
        }

        /**
         * Runs on a background thread and fetches fresh details by id, without a category. When
         * content is null only the alternate is fetched, so alternate must then be non-null.
         */
        private class PurchaseStateTask implements Task<Pair<VodContentDetailsDto, VodContentDetailsDto>> {
            final VodContentDetailsDto alternate;
            final VodContentDetailsDto content;

            PurchaseStateTask(VodContentDetailsDto content, VodContentDetailsDto alternate) {
                this.content = content;
                this.alternate = alternate;
            }

            @Override
            public Pair<VodContentDetailsDto, VodContentDetailsDto> run() throws Exception {
                return this.loadVodPair();
            }

            /**
             * The fetched alternate comes first in the pair and the content second, and
             * PurchaseStateCallback passes them to refreshContent in that order.
             */
            public Pair<VodContentDetailsDto, VodContentDetailsDto> loadVodPair() throws Exception {
                return this.content != null ? new Pair<>(VodManagerImpl.getInstance().getContentDetails(this.alternate.getId()), VodManagerImpl.getInstance().getContentDetails(this.content.getId())) : new Pair<>(VodManagerImpl.getInstance().getContentDetails(this.alternate.getId()), null);
            }
        }

        /**
         * A successful fetch rebuilds the action row through refreshContent; a failure only prints
         * the stack trace, leaving the row as it was.
         */
        private class PurchaseStateCallback extends ContentLoadCallback<Pair<VodContentDetailsDto, VodContentDetailsDto>> {

            @Override
            protected void onContentLoaded(Pair<VodContentDetailsDto, VodContentDetailsDto> pair) {
                refreshContent(pair.first, pair.second);
            }

            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
            }
        }
    }
}
